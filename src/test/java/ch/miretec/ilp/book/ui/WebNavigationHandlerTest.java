/*
 * Checks how WebNavigationHandler routes clicked links from a topic page or an issue page. One
 * dynamic proxy stands in for the navigation listener and another for the page, and both append
 * each call they receive to one shared log, so a test compares the exact calls with an expected
 * list. Setup loads a one-issue catalog with two topics and gives Membranes a tag list and a
 * reference, so links can reach it by title, by tag or by id. Both click helpers clear the log
 * first, so each assertion sees the calls of a single click.
 */
package ch.miretec.ilp.book.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.book.course.BookDbSetup;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.dao.PersistenceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Links clicked in a topic page lead to the topic, anchor or page they name. */
public class WebNavigationHandlerTest extends BookDbSetup {

	/**
	 * Shared by both recorders, so listener calls and page calls land in one ordered list.
	 */
	private final List<String> calls = new ArrayList<>();
	private WebNavigationHandler handler;
	private AnnotationApi page;
	private ILPTopic cells;
	private ILPTopic membranes;

	@SuppressWarnings("unchecked")
	private <T> T recorder(Class<T> type) {
		// A call such as openTopic(handler, membranesTopic) is logged as "openTopic[handler,
		// Membranes]": topics show their title and the handler shows as "handler". Boolean methods
		// answer false and every other method answers null.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			List<Object> shown = new ArrayList<>();
			// A method without parameters gets a null args array, which is read here as an empty
			// one.
			for (Object arg : args != null ? args : new Object[0]) {
				shown.add(arg instanceof ILPTopic ? ((ILPTopic) arg).getTitle() : arg instanceof WebNavigationHandler ? "handler" : arg);
			}
			calls.add(method.getName() + shown);
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	@Before
	public void book() throws Exception {
		ILPCourseDef course = loadCatalog("<catalog mandantId='m1' name='c' version='1'><course courseId='C1' reference='R1'>"
				+ "<issues><issue issueId='I1'><title>Book</title></issue></issues></course></catalog>", "C1", "R1");
		ILPIssueDef issue = issue(course, "I1");
		cells = topic(issue, 1, "Cells and tissues");
		membranes = topic(issue, 2, "Membranes");
		// The bars delimit the tags, and "wall" is what the topicTag/wall links below look for;
		// "m-7" is what the topicId link looks for.
		membranes.setTag("|wall|cell|");
		membranes.setReference("m-7");
		// Writes the tag and the reference back through the topic DAO, so lookups that read the
		// database see them too.
		PersistenceManager.getInstance().getTopicDao().update(membranes);
		handler = new WebNavigationHandler(recorder(WebNavigationHandler.NavigationListener.class));
		page = recorder(AnnotationApi.class);
	}

	private boolean click(String url) throws Exception {
		calls.clear();
		return handler.handleUrlForTopic(page, new UrlRequest(url), SearchUrls.NavigationType.UIWebViewNavigationTypeLinkClicked, cells);
	}

	private boolean clickInIssue(String url) throws Exception {
		calls.clear();
		return handler.handleUrlForIssue(page, new UrlRequest(url), SearchUrls.NavigationType.UIWebViewNavigationTypeLinkClicked, cells.getIssue());
	}

	@Test
	public void bookLinksOpenTheTopicTheyName() throws Exception {
		// A link click the handler deals with returns false; only the reload at the end returns
		// true.
		assertFalse(click("http://topicTitle/Membranes"));
		assertEquals(Arrays.asList("openTopic[handler, Membranes]"), calls);

		assertFalse(click("http://topicTag/wall"));
		assertEquals(Arrays.asList("openTopic[handler, Membranes]"), calls);

		assertFalse(clickInIssue("http://course/C1/courseReference/R1/issueId/I1/topicTag/wall/"));
		// Inside an issue, a tag link opens the topic at an anchor named "topicTag-" plus the tag,
		// while an id link uses the reference itself as the anchor.
		assertEquals(Arrays.asList("openTopicAnchor[handler, Membranes, topicTag-wall, null]"), calls);

		assertFalse(clickInIssue("http://course/C1/courseReference/R1/issueId/I1/topicId/m-7/"));
		assertEquals(Arrays.asList("openTopicAnchor[handler, Membranes, m-7, null]"), calls);
	}

	@Test
	public void anchorsScrollAndUnknownTargetsOpenNothing() throws Exception {
		assertFalse(click("http://localhost/#summary"));
		assertEquals(Arrays.asList("scrollToAnchor[summary]"), calls);

		// An unknown title, like the unknown course C9 below, logs no call at all.
		assertFalse(click("http://topicTitle/Nothing like this at all"));
		assertTrue(calls.isEmpty());

		assertFalse(clickInIssue("http://course/C9/courseReference/R9/topicTag/wall/"));
		assertTrue(calls.isEmpty());

		// The same title link that opens a topic on a click returns true when it arrives as a
		// reload.
		assertTrue(handler.handleUrlForTopic(page, new UrlRequest("http://topicTitle/Membranes"),
				SearchUrls.NavigationType.UIWebViewNavigationTypeReload, cells));
	}

	@Test
	public void anEmbeddedVideoOpensOnceInTheBrowserWhenUrlsOpenExternally() throws Exception {
		// The setting outlives the test, so the finally block sets it back.
		UserDefaults.getDefault().putBoolean(true, "open.urls.externally");
		try {
			assertFalse(click("https://www.youtube.com/embed/abc123"));
			assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			// The first poll finds one started activity and the second finds none, so the video
			// was started exactly once.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			UserDefaults.getDefault().putBoolean(false, "open.urls.externally");
		}
	}
}
