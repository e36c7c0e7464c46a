package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ch.miretec.ilp.android.exercise.toc.BookFixture;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.search.SearchHit;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Reading the catalog's free course after it is installed from the portal, through the app's own
 * path with the servers' stand-in on loopback: the course opens on its dashboard, whose links lead
 * to the topics and to the other issue, and a topic's links to the topic they name and to its document.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class)
public class CourseReadingTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	@Test
	public void installedCourseOpensOnItsDashboardAndReadsTopicAfterTopic() throws Exception {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK",
				"link:http://portalV2/install?courses=1&keepAnnotation=false", "link:http://portalV2/open?course=1");
		follow(activity, "http://dashboard/gotoLastTopic", "Eine gute Ablage spart Zeit");
		follow(activity, "http://localhost/topicTitle/Kommunikation%20im%20B%C3%BCro", "Geschäftliche E-Mails haben einen klaren Betreff");
		// a link to another issue of the course and back
		follow(activity, "http://course/kaufleute-buero/courseReference/2026/issueId/kb-teil2/topicTag/kosten/", "Kosten sind der bewertete Verbrauch");
		// a marker stored on a topic is drawn again when the topic opens
		BookRepository books = BookRepository.getInstance();
		ILPNote marker = BookFixture.sidenote(books.getTopicByTag("buero", books.getIssuesByIssueId("kb-teil1", "kaufleute-buero", "2026").get(0)), "Ablage");
		marker.setNoteType(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT);
		marker.setAccessPath("/html[1]/body[1]/p[1]|4|/html[1]/body[1]/p[1]|10");
		PersistenceManager.getInstance().getNoteDao().update(marker);
		follow(activity, "http://course/kaufleute-buero/courseReference/2026/issueId/kb-teil1/topicTag/buero/", "Eine gute Ablage spart Zeit");
		String scripts = String.join(";", ((AppStart.ScriptRecordingWebView) shadowOf(topPage(activity))).scripts).replace("\\/", "/");
		assertTrue(scripts, scripts.contains("ILP_MarkEncodedRangeHavingText('/html[1]/body[1]/p[1]|4|/html[1]/body[1]/p[1]|10','Ablage'"));
		follow(activity, "http://localhost/topicTitle/Kommunikation%20im%20B%C3%BCro", "Geschäftliche E-Mails haben einen klaren Betreff");
		follow(activity, "http://localhost/topicTag/datenschutz", "Personenbezogene Daten dürfen nur");
		// the topic's document, not yet on the device, is downloaded and handed to another app
		AppStart.step(activity, "link:http://asset/merkblatt-datenschutz.pdf");
		AppStart.step(activity, "dialog:0");
		assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());

		// the dashboard icon first leads back to the topic shown under the dashboard, then to the dashboard
		AppStart.step(activity, "tap:DASHBOARD_ICON");
		AppStart.step(activity, "tap:DASHBOARD_ICON");
		follow(activity, "http://dashboard/gotoIssue?issue=2", "Kosten sind der bewertete Verbrauch");

		// deleted, installed again and opened, the course shows its dashboard, and the views of the
		// course removed meanwhile hear nothing of it
		AppStart.step(activity, "tap:Portal");
		AppStart.step(activity, "link:http://portalV2/delete?courses=1&keepAnnotation=false");
		AppStart.step(activity, "dialog:1");
		AppStart.step(activity, "link:http://portalV2/install?courses=1&keepAnnotation=false");
		AppStart.step(activity, "link:http://portalV2/open?course=1");
		assertTrue(page(activity).contains("http://dashboard/gotoLastTopic"));

		// no exception and no null met in the app's log (Java names that: because "x" is null)
		String log = appLog(activity);
		assertFalse(log, log.contains("Exception") || log.contains("\" is null"));
	}

	@Test
	public void dashboardAndSelectionSearchListTheTypedSearchsHitsAndAHitInAnotherIssueOpens() throws Exception {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK",
				"link:http://portalV2/install?courses=1&keepAnnotation=false", "link:http://portalV2/open?course=1");
		// the dashboard's search form sends the word with the issue the page names
		Matcher issue = Pattern.compile("name=\"issue\" value=\"(\\d+)\"").matcher(page(activity));
		assertTrue(page(activity), issue.find());
		AppStart.step(activity, "link:http://dashboard/search?value=Zweck&issue=" + issue.group(1));
		String dashboardHits = hits(activity);
		AppStart.step(activity, "type:search_field=Zweck");
		assertEquals(hits(activity), dashboardHits);
		assertTrue(dashboardHits, dashboardHits.contains("Datenschutz: ") && dashboardHits.contains("Zahlungsverkehr: "));

		// a hit in the second issue opens at once
		AppStart.step(activity, "pick:list_view=Zahlungsverkehr");
		assertTrue(page(activity), page(activity).contains("Skonto lohnt sich"));
		// the search of a word selected in the page lists the same hits
		AppStart.step(activity, "select:Zweck");
		AppStart.step(activity, "menu:search");
		assertEquals(dashboardHits, hits(activity));
	}

	/** The hits the search lists: each one's topic and text. */
	static String hits(Activity activity) {
		StringBuilder hits = new StringBuilder();
		AppStart.onMain(() -> {
			ListView list = (ListView) AppStart.find(activity, "list_view");
			for (int i = 0; i < list.getCount(); i++) {
				SearchHit hit = (SearchHit) list.getItemAtPosition(i);
				hits.append(hit.getTopic().getTitle()).append(": ").append(hit.getContext()).append('\n');
			}
		});
		return hits.toString();
	}

	@Test
	public void webTabShowsItsPage() {
		Activity activity = AppStartTest.launchWith("tap:Web");
		WebView web = topPage(activity);
		assertTrue(String.valueOf(shadowOf(web).getLastLoadedUrl()), "http://www.google.com".equals(shadowOf(web).getLastLoadedUrl()));
	}

	/** A tap on a link of the page on screen, which must show it; the page it leads to shows the text. */
	static void follow(Activity activity, String url, String text) throws Exception {
		String page = page(activity);
		assertTrue(page, page.contains("href=\"" + url.replace("&", "&amp;") + "\""));
		AppStart.step(activity, "link:" + url);
		page = page(activity);
		assertTrue(page, page.contains(text));
	}

	static WebView topPage(Activity activity) {
		WebView[] top = new WebView[1];
		AppStart.onMain(() -> {
			List<WebView> shown = AppStart.visibleWebViews(activity);
			top[0] = shown.get(shown.size() - 1);
		});
		return top[0];
	}

	/** The app's log so far: its appenders write through a buffer, so they flush first. */
	static String appLog(Activity activity) throws Exception {
		for (Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders(); appenders.hasMoreElements();) {
			Object appender = appenders.nextElement();
			if (appender instanceof WriterAppender) {
				((WriterAppender) appender).setImmediateFlush(true);
			}
		}
		Logger.getRootLogger().info("log read");
		return new String(Files.readAllBytes(AppStart.findLog(activity.getFilesDir().getParentFile()).toPath()), StandardCharsets.UTF_8);
	}

	static String page(Activity activity) {
		return shadowOf(topPage(activity)).getLastLoadDataWithBaseURL().data;
	}
}
