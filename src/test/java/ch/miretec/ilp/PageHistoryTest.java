/*
 * Opens the free course and reads three topics in turn, then walks the reader's history with the
 * toolbar's back and forward buttons. After each move, assertShows checks both which topic is
 * shown and whether each button is enabled, so the history's position and its ends are checked
 * together.
 */
package ch.miretec.ilp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The topic page's back and forward buttons move through the topics read, and show whether there
 * is a way back or forward.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class)
public class PageHistoryTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	static final String BACK = "detailToolbarSlot/0";
	static final String FORWARD = "detailToolbarSlot/1";

	@Test
	public void backAndForwardMoveThroughTheTopicsRead() throws Exception {
		// The dashboard opens the first topic, and two links read two more, so the history holds
		// three topics with the last one shown.
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK",
				"link:http://portalV2/install?courses=1&keepAnnotation=false", "link:http://portalV2/open?course=1",
				"link:http://dashboard/gotoLastTopic", "link:http://topicTitle/Kommunikation%20im%20B%C3%BCro",
				"link:http://topicTag/datenschutz");
		// On the newest topic only back is enabled.
		assertShows(activity, "Datenschutz", true, false);
		AppStart.step(activity, "tap:" + BACK);
		assertShows(activity, "Kommunikation im Büro", true, true);
		AppStart.step(activity, "tap:" + BACK);
		// On the oldest topic only forward is enabled.
		assertShows(activity, "Büroorganisation", false, true);
		// Two steps forward return to the newest topic.
		AppStart.step(activity, "tap:" + FORWARD);
		AppStart.step(activity, "tap:" + FORWARD);
		assertShows(activity, "Datenschutz", true, false);
	}

	/** The topic page shows that topic only, and the buttons whether there is a way back and forward. */
	static void assertShows(Activity activity, String title, boolean back, boolean forward) {
		AppStart.onMain(() -> {
			String pages = GlobalSearchTest.pages(activity);
			for (String topic : new String[] { "Büroorganisation", "Kommunikation im Büro", "Datenschutz" }) {
				// Each title must appear as a heading exactly when it is the expected one, so a
				// page left showing from an earlier topic also fails.
				assertTrue(title + " shown: " + pages, pages.contains(">" + topic + "</h1>") == topic.equals(title));
			}
			assertTrue("back enabled: " + back, AppStart.find(activity, BACK).isEnabled() == back);
			assertTrue("forward enabled: " + forward, AppStart.find(activity, FORWARD).isEnabled() == forward);
		});
	}
}
