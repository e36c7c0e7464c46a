package ch.miretec.ilp.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.dialog.ImageAnnotationDialog;
import ch.miretec.ilp.android.base.extensions.ExtendedWebView;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.exercise.toc.BookFixture;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An image of a topic page is annotated: the page's viewImage call with directEdit opens the image
 * view (ImageAnnotationDialog), whose edit opens the drawing editor the call names (sketchpad or
 * SVG editor); what is drawn there is saved as the image's note, which the image view's preview
 * shows again. The pages run in Chromium.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScriptsTest.ChromiumWebView.class)
public class ImageAnnotationTest {

	@ClassRule
	public static ExternalResource engine = PageScriptsTest.engine();

	static final String IMAGE = "/html[1]/body[1]/p[1]/img[1]";

	BookFixture.BusActivity activity;
	ILPTopic topic;
	TopicView presenter;
	ImageAnnotationDialog imageView;
	/** The page the image view's web view showed at the last pageIn. */
	Object shownPage;

	@Before
	public void topicPageWithAnImage() throws Exception {
		activity = PageScriptsTest.hostPages(new ArrayList<String>());
		// the image view's pages come from the app's bundle
		AppContext.getInstance().setLibClassLoader(getClass().getClassLoader());
		BookSession.getInstance().setCatalog(LicenseManager.createDefault());
		topic = BookFixture.topic(BookFixture.issue(BookFixture.course("C1", "R1"), "I1", 1, "Heft 1"), 1, "Ablage");
		ILPResource image = new ILPResource();
		image.setHref("images/ablage.png");
		image.setMediaType("image/png");
		image.setData(Files.readAllBytes(Paths.get("src/main/assets/resources/icons/common/delete.png")));
		image.setIssue(topic.getIssue());
		PersistenceManager.getInstance().getResourceDao().create(image);
		WebView webView = new ExtendedWebView(activity, null);
		activity.setContentView(webView);
		presenter = new TopicView();
		presenter.initWithTopic(new IlpJavaScriptBridge(new WebViewController(webView, activity, activity.getEventBus())), topic, PageScriptsTest.host());
		BookSession.getInstance().setIssue(topic.getIssue());
	}

	String page(String expression) throws Exception {
		return PageScriptsTest.chromium.evaluate(expression);
	}

	/** The page's call for the image (ILP_ViewImage), with the editor it names; the image view opens. */
	void viewImage(String editor) throws Exception {
		presenter.handleUrlLoading(presenter.webView, new UrlRequest("http://localhost/viewImage/images%2Fablage.png?" + IMAGE
				+ "&x=3&y=4&scale=1.000&directEdit=" + editor), SearchUrls.NavigationType.UIWebViewNavigationTypeLinkClicked);
		Intent started = shadowOf(activity).getNextStartedActivity();
		imageView = Robolectric.buildActivity(ImageAnnotationDialog.class, started).setup().get();
		shownPage = null;
		pageIn();
	}

	/** The image view's page is in: its web view tells its client, as a browser does. */
	void pageIn() throws Exception {
		WebView web = (WebView) imageView.findViewById(ResourceIds.ItemIds.annotationWebView);
		// the app hands the page to its web view from a worker thread, on a busy machine a moment later
		for (int i = 0; i < 100 && shadowOf(web).getLastLoadDataWithBaseURL() == shownPage; i++) {
			idleAWhile();
		}
		shownPage = shadowOf(web).getLastLoadDataWithBaseURL();
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://bundle/");
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idleAWhile() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
	}

	void tap(int id) {
		imageView.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A stroke drawn with the finger over the editor's drawing. */
	void draw(String svg) throws Exception {
		// the editor's page builds its drawing after it loaded, from what the app posts, on a busy machine a moment later
		for (int i = 0; i < 150 && !"true".equals(page("String(document.querySelector('" + svg + "') != null)")); i++) {
			idleAWhile();
		}
		page("(function () { var s = document.querySelector('" + svg + "'), r = s.getBoundingClientRect();"
				+ " function at(t, x, y) { s.dispatchEvent(new PointerEvent(t, {pointerId: 1, clientX: r.left + x, clientY: r.top + y, bubbles: true})); }"
				+ " at('pointerdown', 5, 5); at('pointermove', 30, 20); at('pointerup', 30, 20); })()");
	}

	/** The image view opens with the editor, which draws a stroke and saves it; the image's note holds the drawing. */
	String drawAndSave(String editor, String drawing) throws Exception {
		viewImage(editor);
		tap(ResourceIds.ItemIds.editButton);
		pageIn();
		draw(drawing);
		tap(ResourceIds.ItemIds.saveButton);
		return BookRepository.getInstance().findTopicNote(topic, IMAGE + "&x=3&y=4&scale=1.000", ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE).getText();
	}

	@Test
	public void sketchpadDrawingIsSavedAsTheImagesNoteAndShownInThePreview() throws Exception {
		String svg = drawAndSave("sketchpad", "#sketchArea svg");
		assertTrue(svg, svg.startsWith("<svg") && svg.contains("<path d=\"M"));
		assertTrue(imageView.isFinishing());

		viewImage("preview");
		assertEquals("1", page("String(document.querySelectorAll('#viewerAnnotation path').length)"));
	}

	@Test
	public void svgEditorDrawingIsSavedAsTheImagesNote() throws Exception {
		String svg = drawAndSave("svgEditor", "#svgArea svg");
		assertTrue(svg, svg.contains("<path") && svg.contains("stroke=\"#d32f2f\""));
	}
}
