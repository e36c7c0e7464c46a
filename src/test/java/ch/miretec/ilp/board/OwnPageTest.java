/*
 * Drives the reader on a user's own pages, with the pages run in headless Chromium. Setup creates
 * two own pages under one topic and a TopicView bound to a web view. open() loads a topic through
 * the presenter and polls the engine until the new page has replaced the old one. The tests then
 * script the page, let the presenter handle the page's calls, and read the topic back from the DAO
 * to check saving, sharing and deletion.
 */
package ch.miretec.ilp.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.extensions.ExtendedWebView;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.exercise.toc.BookFixture;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An own page (UserTopicController) in the reader (TopicView), its page run in Chromium: its text
 * edited in the page's editor is stored when the reader leaves the page and shown when it opens
 * again; it is shared from its page and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScriptsTest.ChromiumWebView.class)
public class OwnPageTest {

	final List<String> messages = new ArrayList<>();
	ILPTopic ownPage;
	/**
	 * A second own page, so that ownPage can be left by opening this one.
	 */
	ILPTopic otherPage;
	TopicView presenter;
	WebView webView;

	@ClassRule
	public static ExternalResource engine = PageScriptsTest.engine();

	@Before
	public void addOwnPages() throws Exception {
		BookFixture.BusActivity activity = PageScriptsTest.hostPages(messages);
		// the page's frame comes from the app's bundle
		AppContext.getInstance().setLibClassLoader(getClass().getClassLoader());
		BookSession.getInstance().setCatalog(LicenseManager.createDefault());
		ILPTopic topic = BookFixture.topic(BookFixture.issue(BookFixture.course("C1", "R1"), "I1", 1, "Heft 1"), 1, "Bilanz");
		// as the new page dialog adds them (AddUserTopicDialog)
		ownPage = new UserTopicController(topic).createPageTopic("Meine Ablage", null);
		otherPage = new UserTopicController(topic).createPageTopic("Termine", null);
		webView = new ExtendedWebView(activity, null);
		activity.setContentView(webView);
		presenter = new TopicView();
		presenter.initWithTopic(new IlpJavaScriptBridge(new WebViewController(webView, activity, activity.getEventBus())), topic, PageScriptsTest.host());
	}

	String page(String expression) throws Exception {
		return PageScriptsTest.chromium.evaluate(expression);
	}

	/**
	 * Polls the condition up to 200 times, idling the main looper and sleeping 50 ms in between,
	 * about 10 s in all; on a timeout it returns quietly, and the test's next assertion fails
	 * instead.
	 */
	void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	void open(ILPTopic page) throws Exception {
		// Marks the page shown now. A newly loaded document has no ILPLeft, so the wait below ends
		// only once the new page with its content-topic element is in, not at once on the old
		// page's title.
		page("window.ILPLeft = true");
		// Read back from the DAO by its key, so the topic carries what was stored, not the
		// fixture's state.
		presenter.loadTopic(PersistenceManager.getInstance().getTopicDao().queryForId(page.getPk()), true);
		await(() -> page("window.ILPLeft || !document.getElementById('content-topic') ? null : document.title") != null);
	}

	@Test
	public void ownPageEditedInItsEditorIsStoredWhenLeftAndShownAgain() throws Exception {
		open(ownPage);
		assertEquals("Meine Ablage", page("document.title"));
		// the toolbar's editor button, then the user's text
		page("document.querySelector(\"a[href^='javascript:setupEditor']\").click()");
		// Waits for CKEditor's instance on content-topic to report ready before writing to it.
		await(() -> "ready".equals(page("CKEDITOR.instances['content-topic'] && CKEDITOR.instances['content-topic'].status")));
		page("CKEDITOR.instances['content-topic'].setData('<p>Ordner <strong>rot</strong> f\\u00fcr Rechnungen</p>')");
		// Waits until the editor returns the new text before the page is left.
		await(() -> page("CKEDITOR.instances['content-topic'].getData()").contains("rot"));

		// Leaving the page, by opening the other one, is what stores the edited text.
		open(otherPage);
		// Read fresh from the DAO, because ownPage is still the object from setup.
		String stored = PersistenceManager.getInstance().getTopicDao().queryForId(ownPage.getPk()).getResource().getDataString();
		assertTrue(stored, stored.contains("Ordner <strong>rot</strong>"));

		open(ownPage);
		assertEquals("rot", page("document.querySelector('#content-topic strong').textContent"));
	}

	@Test
	public void ownPageIsSharedFromItsPageInALicensedSession() throws Exception {
		// what a login leaves: the user's licence allows groups
		CourseSettings.getInstance().getLicense().setPermission("permission.sharing.group.create.maxGroups",
				new JSONObject().put("value", "3").put("scope", 3));
		open(ownPage);
		page("document.querySelector(\"a[href^='javascript:shareUserTopic']\").click()");
		// Polled up to 100 times at 50 ms, about 5 s; if no call arrives, calls.get(-1) throws and
		// the test fails there.
		List<String> calls = PageScriptsTest.chromium.calls();
		for (int i = 0; i < 100 && calls.isEmpty(); i++) {
			Thread.sleep(50);
			calls = PageScriptsTest.chromium.calls();
		}
		// The newest call goes to the presenter as a link click.
		presenter.handleUrlLoading(presenter.webView, new UrlRequest(calls.get(calls.size() - 1)), SearchUrls.NavigationType.UIWebViewNavigationTypeLinkClicked);

		ILPTopic shared = PersistenceManager.getInstance().getTopicDao().queryForId(ownPage.getPk());
		assertEquals(AbstractSharingModel.SharingType.SHARING_TYPE_SENT, shared.getSharingTypeEnum());
		assertEquals(1, shared.getSharings().size());
	}

	@Test
	public void ownPageIsDeleted() throws Exception {
		// Deleting keeps the topic's row, flagged as deleted and without its resource, as the
		// assertions check.
		new UserTopicController(ownPage).deleteTopic(ownPage);

		ILPTopic deleted = PersistenceManager.getInstance().getTopicDao().queryForId(ownPage.getPk());
		assertTrue(deleted.getTopicDeleted());
		assertEquals(null, deleted.getResource());
	}
}
