/*
 * Runs the topic page's own scripts in a real browser engine while the app's presenter,
 * IlpJavaScriptBridge and WebViewController drive them, then checks both the stored notes and the
 * resulting DOM. The ChromiumWebView shadow sends each page and each javascript: URL to the shared
 * engine in the static chromium field. It then replays the calls the page queued for registered
 * interfaces onto the Java objects by reflection. Before each test, openTopicPage stores PAGE as
 * the topic's resource, builds an ExtendedWebView and a TopicView over a recording activity, and
 * loads the embedded page. Tests then select text, call presenter methods and poll with await
 * until the page's asynchronous work has landed.
 */
package ch.miretec.ilp.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.extensions.ExtendedWebView;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.helper.PerspectiveManager;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.android.config.ActivityNavigator;
import ch.miretec.ilp.android.exercise.toc.BookFixture;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ComponentFactory;
import ch.miretec.ilp.base.browser.CGPoint;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.book.search.SearchHit;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page scripts on a topic page the app rendered (TopicView.embedHtmlPage), run in Chromium
 * through the app's own WebView path: the presenter, IlpJavaScriptBridge, WebViewController and
 * its SynchronousJavascriptInterface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScriptsTest.ChromiumWebView.class)
public class PageScriptsTest {

	/**
	 * The ids, the second paragraph, the editable div and checkbox, the 40 by 30 image and the
	 * 3000px spacer are what the tests select, anchor notes to and scroll past; "Kapital" occurs
	 * once in each of the two paragraphs.
	 */
	static final String PAGE = "<html><head><title>Topic</title></head><body>"
			+ "<h1 id='start'>Grundlagen</h1>"
			+ "<p>Die Bilanz zeigt das Vermögen und das Kapital eines Unternehmens.</p>"
			+ "<p id='second'>Das Kapital steht auf der <b>rechten</b> Seite der Bilanz.</p>"
			+ "<div class='editableField' id='editableDiv1'></div><input type='checkbox' class='editableField' id='editableCheckbox1'/>"
			+ "<img src='http://localhost/bundle/icons/common/delete.png' width='40' height='30'/>"
			+ "<div style='height: 3000px'></div><h2 id='anchor2'>Weiter</h2><p>Ende.</p></body></html>";

	/**
	 * Shared by the shadow and every test; it is set by startChromium or by the rule from
	 * engine(), and it must be set before any shadowed WebView method runs.
	 */
	static Chromium chromium;

	/** Robolectric's WebView, with Chromium as its engine; like a device's, used from its own thread only. */
	@Implements(WebView.class)
	public static class ChromiumWebView extends ShadowWebView {
		/**
		 * Each entry is {object, name} in registration order; loadUrl searches it by name, and if
		 * two entries share a name, each of them receives the call.
		 */
		final List<Object[]> interfaces = new ArrayList<>();

		/**
		 * Makes app code that touches the view from background work fail at once, instead of
		 * passing silently under Robolectric.
		 */
		static void onMainThread() {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
			}
		}

		@Implementation
		@Override
		protected void loadUrl(String url) {
			onMainThread();
			super.loadUrl(url);
			// Only javascript: URLs run in the engine; every other URL reaches only the
			// Robolectric shadow.
			if (url.startsWith("javascript:")) {
				try {
					chromium.evaluate(url.substring("javascript:".length()));
					// splice(0) empties window.ILPTestCalls and returns what it held, so each
					// queued call is delivered exactly once, after the script that queued it.
					JSONArray calls = new JSONArray(chromium.evaluate("JSON.stringify((window.ILPTestCalls || []).splice(0))"));
					for (int i = 0; i < calls.length(); i++) {
						JSONArray call = calls.getJSONArray(i);
						for (Object[] named : interfaces) {
							// A call is [interface name, method name, argument string]; the method
							// is looked up with a single String parameter, so a method with
							// another signature raises NoSuchMethodException here.
							if (named[1].equals(call.getString(0))) {
								named[0].getClass().getMethod(call.getString(1), String.class).invoke(named[0], call.getString(2));
							}
						}
					}
				} catch (Exception e) {
					// Engine and reflection failures are rethrown unchecked, so they surface in
					// the app code that called loadUrl.
					throw new RuntimeException(e);
				}
			}
		}

		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			onMainThread();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			try {
				// The engine receives only the page content; the base URL, MIME type and encoding
				// reach only the Robolectric shadow.
				chromium.show(data);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/** The page gets the object's @JavascriptInterface methods (one string argument each). */
		@Implementation
		@Override
		protected void addJavascriptInterface(Object object, String name) {
			super.addJavascriptInterface(object, name);
			interfaces.add(new Object[] { object, name });
			// For a name N with an annotated method m, the stub reads "window.N = {m: function (v)
			// {...},};", which pushes [N, m, String(v)] onto the queue that loadUrl drains. The
			// trailing comma is valid in a JavaScript object literal.
			StringBuilder script = new StringBuilder("window." + name + " = {");
			// getMethods covers only public methods, inherited ones included; String(v) turns
			// every argument into text, so a number or undefined arrives as its string form.
			for (Method method : object.getClass().getMethods()) {
				if (method.isAnnotationPresent(JavascriptInterface.class)) {
					script.append(method.getName()).append(": function (v) { (window.ILPTestCalls = window.ILPTestCalls || []).push(['")
							.append(name).append("', '").append(method.getName()).append("', String(v)]); },");
				}
			}
			try {
				// The stub is handed to the engine's beforeEachPage and is not evaluated in the
				// page that is currently shown.
				chromium.beforeEachPage(script.append("};").toString());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@BeforeClass
	public static void startChromium() throws Exception {
		chromium = new Chromium();
	}

	@AfterClass
	public static void stopChromium() throws Exception {
		chromium.close();
	}

	BookFixture.BusActivity activity;
	ILPCourseDef course;
	/**
	 * Titles of the messages the app would show;
	 * postItGoesWhereTheUserTapsAndMovesWhereItIsDropped requires it to stay empty.
	 */
	final List<String> messages = new ArrayList<>();
	ILPTopic topic;
	TopicView presenter;
	WebView webView;

	@Before
	public void openTopicPage() throws Exception {
		activity = hostPages(messages);
		course = BookFixture.course("C1", "R1");
		// The course id and reference match those of the fixture course, "C1" and "R1".
		CourseSettings.getInstance().setCourseId("C1");
		CourseSettings.getInstance().setCourseReference("R1");
		ILPIssueDef issue = BookFixture.issue(course, "I1", 1, "Heft 1");
		topic = BookFixture.topic(issue, 1, "Bilanz");
		ILPResource resource = new ILPResource();
		resource.setHref("bilanz.html");
		resource.setMediaType("application/xhtml+xml");
		resource.setDataString(PAGE);
		resource.setIssue(issue);
		resource.setTopic(topic);
		// The resource is created first and the topic is then updated to point at it, so the
		// presenter finds the page through the stored topic.
		PersistenceManager.getInstance().getResourceDao().create(resource);
		topic.setResource(resource);
		PersistenceManager.getInstance().getTopicDao().update(topic);

		// Reads and discards page calls left from earlier work, because deliverCall expects
		// exactly one new call.
		chromium.calls();
		webView = new ExtendedWebView(activity, null);
		activity.setContentView(webView);
		presenter = new TopicView();
		// The bridge wraps a controller on this webView and the activity's event bus, so presenter
		// calls reach the shadowed view.
		presenter.initWithTopic(new IlpJavaScriptBridge(new WebViewController(webView, activity, activity.getEventBus())), topic, host());
		openPage();
	}

	/** Chromium for a test class: {@code @ClassRule public static ExternalResource engine = PageScriptsTest.engine();} */
	static ExternalResource engine() {
		// Another test class can reuse the shadow through this rule; it assigns the same static
		// field, so only one engine is in use at a time.
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				chromium = new Chromium();
			}

			@Override
			protected void after() {
				try {
					chromium.close();
				} catch (Exception e) {
					// after() cannot throw checked exceptions, so a failure to close is wrapped.
					throw new IllegalStateException(e);
				}
			}
		};
	}

	/** An activity that hosts the app's pages over an empty book database; the app's messages are kept. */
	static BookFixture.BusActivity hostPages(List<String> messages) throws Exception {
		BookFixture.BusActivity activity = Robolectric.setupActivity(BookFixture.BusActivity.class);
		BookFixture.open(activity);
		BookFixture.host(activity);
		// the app's messages wait for a tap in a nested main loop: here they are only kept
		AppContext.getInstance().setMenu(new DialogHelper(activity) {
			@Override
			public void showMessageFlag(String title, String message, boolean flag) {
				messages.add(title);
			}
		});
		// The path is relative to the working directory, so the tests must run from the module
		// root to find the app's properties.
		AppProperties.getInstance().getConfig().addConfiguration(new PropertiesConfiguration(new File("src/main/assets/resources/application.properties")));
		AppState.getInstance().setBootstrap(new PerspectiveManager());
		AppState.getInstance().setEnvironment(new ActivityNavigator(activity));
		AppState.getInstance().setFactory(new ComponentFactory());
		return activity;
	}

	/** What the app does when the page opens: the page the app rendered, then onPageLoaded. */
	void openPage() throws Exception {
		openPage(PAGE);
	}

	void openPage(String source) throws Exception {
		// The fixture first passes through presenter.embedHtmlPage, so the engine sees the app's
		// scripts and markup around it, not the raw source.
		webView.loadDataWithBaseURL(AppUtils.getBaseUrl().toExternalForm(), presenter.embedHtmlPage(source), "text/html", "UTF-8", null);
	}

	static TopicView.TopicViewHost host() {
		// Every host method returns false if it returns a boolean and null otherwise, so the
		// presenter sees a host that declines everything.
		return (TopicView.TopicViewHost) Proxy.newProxyInstance(PageScriptsTest.class.getClassLoader(),
				new Class<?>[] { TopicView.TopicViewHost.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
	}

	/** The user selects the text in the element, as in the page. */
	void select(String css, String text) throws Exception {
		// Flattens the element's text nodes into one string while recording a [node, offset] pair
		// per character. It takes the first index of text and ranges from that character to one
		// past its last. For "Kapital steht" in #second, i is 4 and the end is at[16]. The css and
		// text are inserted unescaped, so they must not contain a single quote, and text must
		// occur in the element.
		page("(function () { var nodes = ILPWeb.textNodes(document.querySelector('" + css + "')), all = '', at = [];"
				+ " nodes.forEach(function (n) { for (var i = 0; i < n.length; i++) { all += n.data[i]; at.push([n, i]); } });"
				+ " var i = all.indexOf('" + text + "'), e = at[i + " + (text.length() - 1) + "], r = document.createRange();"
				+ " r.setStart(at[i][0], at[i][1]); r.setEnd(e[0], e[1] + 1); getSelection().removeAllRanges(); getSelection().addRange(r); })()");
	}

	String page(String expression) throws Exception {
		return chromium.evaluate(expression);
	}

	/** Lets the main thread run what the app's background work hands it, until the condition holds. */
	void await(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of 50 ms, about 10 seconds. idle runs what background work posted to
		// the main looper, where the shadow requires WebView calls to happen. It returns quietly
		// on timeout, which is why tests assert the condition again afterwards.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void markerPostItAndDrawingComeBackWhenThePageOpensAgain() throws Exception {
		select("#second", "Kapital steht");
		// The marker is taken from the selection made in the page, stored as a highlight note and
		// wrapped in span.ilpMarker.
		presenter.saveMarkerFromSelection();

		List<ILPNote> notes = BookRepository.getInstance().findTopicNotesOfType(topic, ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT);
		assertEquals(1, notes.size());
		assertEquals("Kapital steht", notes.get(0).getText());
		assertEquals("Kapital steht", page("document.querySelector('span.ilpMarker').textContent"));

		ILPNote postit = BookFixture.sidenote(topic, "Merken");
		// The path points at the second paragraph, #second.
		postit.setAccessPath("/html[1]/body[1]/p[2]");
		PersistenceManager.getInstance().getNoteDao().update(postit);

		ILPNote drawing = BookFixture.sidenote(topic, "Skizze");
		drawing.setNoteType(ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
		// The path adds an offset and a scale to the image's path; with scale 1.000 the overlay
		// should match the image's 40px width, as checked below.
		drawing.setAccessPath("/html[1]/body[1]/img[1]&x=0&y=0&scale=1.000");
		drawing.setText("<svg><circle cx='5' cy='5' r='4'/></svg>");
		PersistenceManager.getInstance().getNoteDao().update(drawing);

		openPage();
		// A freshly loaded page has no markers, so the restoration checked next is the work of
		// refreshView.
		assertEquals("0", page("String(document.querySelectorAll('span.ilpMarker').length)"));
		presenter.refreshView();
		await(() -> page("document.getElementById('note-Merken') && document.querySelector('span.ilpMarker') && 'in'") != null);
		assertEquals("Kapital steht", page("document.querySelector('span.ilpMarker').textContent"));
		// The post-it element, whose id is note- plus the note's key, is inserted right after the
		// paragraph its path names.
		assertEquals("second", page("document.getElementById('note-Merken').previousElementSibling.id"));
		assertEquals("40px", page("document.querySelector('#ilpImageAnnotation-note-Skizze').style.width"));
		assertEquals("1", page("String(document.querySelectorAll('#ilpImageAnnotation-note-Skizze circle').length)"));
	}

	List<ILPNote> notes(ILPNote.NoteType type) throws Exception {
		return BookRepository.getInstance().findTopicNotesOfType(topic, type);
	}

	/** Hands the call the page made to the app's URL handling, as the web view client does. */
	void deliverCall() throws Exception {
		// Waits up to 100 rounds of 50 ms for the page to report a URL. It requires exactly one,
		// and passes that URL as a link click to handleUrlLoading.
		List<String> calls = chromium.calls();
		for (int i = 0; i < 100 && calls.isEmpty(); i++) {
			Thread.sleep(50);
			calls = chromium.calls();
		}
		assertEquals(1, calls.size());
		presenter.handleUrlLoading(presenter.webView, new UrlRequest(calls.get(0)), SearchUrls.NavigationType.UIWebViewNavigationTypeLinkClicked);
	}

	@Test
	public void markerOfTheSelectionIsDeleted() throws Exception {
		select("#second", "Kapital steht");
		presenter.saveMarkerFromSelection();
		// The second selection covers the whole stored marker, so deleting the selected highlights
		// reaches it.
		select("#second", "Das Kapital steht auf der ");

		presenter.deleteSelectedHighlights();

		assertEquals(0, notes(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT).size());
		assertEquals("0", page("String(document.querySelectorAll('span.ilpMarker').length)"));
		// Besides the note and the span, the paragraph's text stays exactly as before.
		assertEquals("Das Kapital steht auf der rechten Seite der Bilanz.", page("document.getElementById('second').textContent"));
	}

	@Test
	public void continuousMarkingStoresEachSelection() throws Exception {
		presenter.setContinuousMarking(true);
		select("h1", "Grund");
		// In continuous marking, the mouseup makes the page report a URL instead of the test
		// calling save; the note is stored asynchronously, hence the await.
		page("document.dispatchEvent(new MouseEvent('mouseup'))");
		deliverCall();

		await(() -> notes(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT).size() == 1);
		assertEquals("Grund", notes(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT).get(0).getText());
		assertEquals("Grund", page("document.querySelector('span.ilpMarker').textContent"));
	}

	@Test
	public void postItGoesWhereTheUserTapsAndMovesWhereItIsDropped() throws Exception {
		// A point 5px inside the left edge of #second, at half its height.
		JSONArray box = new JSONArray(page("JSON.stringify((function (b) { return [b.left + 5, b.top + b.height / 2]; })(document.getElementById('second').getBoundingClientRect()))"));
		presenter.onTouchNote(new CGPoint(box.getDouble(0), box.getDouble(1)));

		assertEquals(new ArrayList<String>(), messages);
		ILPNote note = notes(ILPNote.NoteType.NOTE_TYPE_SIDENOTE).get(0);
		assertEquals("/html[1]/body[1]/p[2]", note.getAccessPath());
		// The new post-it sits right after #second, its element id being the note's key.
		assertEquals("second", page("document.getElementById('" + note.getKey() + "').previousElementSibling.id"));

		// Drops the post-it onto the h1, 5px inside its left edge at half its height; the page
		// reports the move as a URL.
		page("(function (b) { ILP_DropPostit(document.getElementById('" + note.getKey() + "'), b.left + 5, b.top + b.height / 2); })(document.getElementById('start').getBoundingClientRect())");
		deliverCall();
		await(() -> "/html[1]/body[1]/h1[1]".equals(notes(ILPNote.NoteType.NOTE_TYPE_SIDENOTE).get(0).getAccessPath()));
		assertEquals("/html[1]/body[1]/h1[1]", notes(ILPNote.NoteType.NOTE_TYPE_SIDENOTE).get(0).getAccessPath());
	}

	@Test
	public void editableFieldsAreFilledAgainAndSaved() throws Exception {
		// The editableFields property is set before the page opens; the stored note's key
		// editableDiv1 is the div's id.
		BookFixture.property(course, "editableFields", "true");
		ILPNote stored = BookRepository.getInstance().createTopicNote(topic, null, ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD, "editableDiv1");
		stored.setText("<b>Aktiva</b>");
		PersistenceManager.getInstance().getNoteDao().update(stored);
		openPage();

		presenter.refreshView();
		await(() -> page("document.getElementById('editableDiv1').textContent").contains("Aktiva"));
		// CKEditor edits the field in place, and keeps the bold text
		assertEquals("Aktiva", page("document.querySelector('#editableDiv1.cke_editable strong').textContent"));

		page("document.getElementById('editableCheckbox1').click()");
		// The click checks the checkbox, and saving stores "true" under the checkbox's id as the
		// note key.
		presenter.saveEditableFields();
		assertEquals("true", BookRepository.getInstance().findTopicNoteByKey(topic, "editableCheckbox1").getText());
	}

	@Test
	public void searchHitsAreHighlightedAndTheChosenOneShown() throws Exception {
		presenter.setPendingSearchHit(new SearchHit("kapital", 0, "", 1, 1, topic.getPk(), null, null));
		presenter.refreshView();
		await(() -> page("document.querySelector('.ilpSearchHitPositioned') && 'in'") != null);

		// The lower-case search term matches both capitalised occurrences of "Kapital" in PAGE, so
		// matching ignores case.
		assertEquals("2", page("String(document.querySelectorAll('span.ilpSearchHit').length)"));
		assertEquals("1", page("document.querySelector('.ilpSearchHitPositioned').getAttribute('data-hit')"));
		assertTrue(page("document.querySelector('.ilpSearchHitPositioned').getAttribute('style')").contains("#FFB74D"));
	}

	@Test
	public void pageScrollsToThePendingAnchor() throws Exception {
		presenter.setPendingAnchor("anchor2");
		presenter.refreshView();
		// anchor2 comes after the 3000px spacer, so an offset above 1000 shows that the page has
		// scrolled to it.
		await(() -> Double.parseDouble(page("window.pageYOffset")) > 1000);
		assertTrue(Double.parseDouble(page("window.pageYOffset")) > 1000);
	}

	@Test
	public void formulasAreSetByMathJax() throws Exception {
		// useMathJax is set before the MathML page opens; startMathJax then typesets the msup
		// element.
		BookFixture.property(course, "useMathJax", "true");
		openPage("<html><head></head><body><p>Es gilt <m:math xmlns:m='http://www.w3.org/1998/Math/MathML'><m:msup><m:mi>a</m:mi><m:mn>2</m:mn></m:msup></m:math>.</p></body></html>");

		presenter.startMathJax();
		await(() -> page("document.querySelector('.MathJax .msup') && 'set'") != null);
		assertEquals("set", page("document.querySelector('.MathJax .msup') && 'set'"));
	}
}
