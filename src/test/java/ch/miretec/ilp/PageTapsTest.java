package ch.miretec.ilp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Taps in the pages, each running in Chromium (AppStart's engine), reach their handlers as a device's
 * web view hands them on, which writes an http host in lower case.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class)
public class PageTapsTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	/** The portal's install and login form, then a hit of the global search, each tapped in its page. */
	@Test
	public void tapsInThePortalAndTheSearchReachTheirHandlers() throws Exception {
		AppStart.engine = true;
		try {
			Activity activity = AppStartTest.launchWith("page:document.querySelector('a[href*=membershipSelection]').click()",
					"page:document.querySelector('a[href*=\"courseView?course=1\"]').click()", "page:document.querySelector('#pDetail .pInstall').click()",
					"page:document.querySelector('a[href*=loginView]').click()", "page:document.querySelector('form[action*=login] button').click()");
			assertTrue(pageOnTop(activity), pageOnTop(activity).contains("Bitte geben Sie gültige Anmeldedaten ein."));

			AppStart.step(activity, "tap:Search");
			AppStart.step(activity, "page:document.querySelector('input[name=searchText]').value = 'Ablage'; document.getElementById('globalSearchForm').requestSubmit()");
			AppStart.step(activity, "page:document.querySelector('a[href*=jumpToSearchItem]').click()");
			assertTrue(pageOnTop(activity), pageOnTop(activity).startsWith("Büroorganisation\n"));
		} finally {
			AppStart.engine = false;
		}
	}

	/** The title and text of the page on top, as it stands. */
	static String pageOnTop(Activity activity) {
		String[] text = new String[1];
		AppStart.onMain(() -> {
			List<WebView> shown = AppStart.visibleWebViews(activity);
			text[0] = ((AppStart.ScriptRecordingWebView) shadowOf(shown.get(shown.size() - 1))).run("document.title + '\\n' + document.body.innerText");
		});
		return text[0];
	}
}
