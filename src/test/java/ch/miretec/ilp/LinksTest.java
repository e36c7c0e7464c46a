/*
 * Follows links in the app's pages as the app's WebViewClient handles them, and checks the intent
 * or URL that results. follow registers handler activities in Robolectric's package manager for
 * dialing tel and viewing https. It then opens the course detail page, checks that the link is in
 * the page's recorded scripts, takes it, and returns the next started intent after asserting that
 * some activity resolves it. The other tests copy a topic URL to the clipboard and reopen it
 * through onNewIntent, or hand the seminar link to the client directly and check the URL it loads.
 */
package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

import ch.miretec.ilp.board.NavigatorBase;
import ch.miretec.ilp.book.dao.BookRepository;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Links in the app's pages, followed through the page's WebViewClient from the start, end in intents
 * that an app on the device takes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class)
public class LinksTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	/** The link's intent, once a dialer and a browser are on the device: the link as the course detail in the portal offers it. */
	static Intent follow(String link) {
		installApp(Intent.ACTION_DIAL, "tel");
		installApp(Intent.ACTION_VIEW, "https");
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "link:http://portalV2/detail/courseView?course=1");
		AppStart.onMain(() -> {
			List<String> scripts = ((AppStart.ScriptRecordingWebView) shadowOf(AppStart.visibleWebViews(activity).get(0))).scripts;
			// The scripts carry the page as a JavaScript string with escaped slashes and quotes,
			// so \/ becomes / first and the href is searched with escaped quotes, for example
			// href=\"tel:+4930000000\".
			assertTrue(scripts.toString(), String.join("", scripts).replace("\\/", "/").contains("href=\\\"" + link + "\\\""));
			AppStart.takeStep(activity, "link:" + link);
		});
		AppStart.settle();
		// Read from the application's shadow, which records started activities. If nothing was
		// started, intent is null and the query below throws.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertFalse("no app takes " + intent, packageManager().queryIntentActivities(intent, 0).isEmpty());
		return intent;
	}

	static void installApp(String action, String scheme) {
		// Named after the scheme, for example com.example.tel with class Main;
		// addActivityIfNotPresent lets follow run in several tests without adding the activity
		// twice.
		ComponentName app = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
		ShadowPackageManager packages = shadowOf(packageManager());
		packages.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		// Implicit activity starts match only filters that declare CATEGORY_DEFAULT, so the filter
		// includes it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		packages.addIntentFilterForActivity(app, filter);
	}

	static PackageManager packageManager() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	@Test
	public void telLinkDialsTheNumber() {
		Intent intent = follow("tel:+4930000000");
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:+4930000000", intent.getDataString());
	}

	@Test
	public void externalLinkOpensThePageInTheBrowser() {
		Intent intent = follow("ilp://externalUrl/https://www.company.example/support");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.company.example/support", intent.getDataString());
		// The browser intent carries only data, no MIME type, so apps are matched by the https
		// scheme alone.
		assertNull(intent.getType());
	}

	@Test
	public void copiedTopicUrlOpensTheTopicWhenTheAppIsLaunchedWithIt() throws Exception {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK",
				"link:http://portalV2/install?courses=1&issues=&course=1&keepAnnotation=true");
		// the topic menu's "copy topic URL", which the app confirms with a message
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				BookRepository books = BookRepository.getInstance();
				new NavigatorBase().copyTopicUrl(books.getTopicByTag("kommunikation", books.getIssuesByIssueId("kb-teil1", "kaufleute-buero", "2026").get(0)));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		AppStart.settle();
		// Answers the confirmation that the app shows after copying, so that later steps are not
		// blocked by an open dialog.
		AppStart.answerDialog(0);
		String[] url = new String[1];
		AppStart.onMain(() -> url[0] = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0)
				.getText().toString());
		assertTrue(url[0], url[0].startsWith("diginale://course/kaufleute-buero/courseReference/2026/issueId/kb-teil1/"));

		// a link with the app's scheme launches the running app, which asks before it jumps to the topic
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url[0]));
		// The URL resolves to the running activity's own component, so the app itself declares the
		// scheme the copied URL uses.
		assertEquals(activity.getComponentName(), packageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
		// Delivered through onNewIntent, as to an activity that is already running; the app then
		// asks, and answerDialog(1) lets it go on to the topic.
		new Handler(Looper.getMainLooper()).post(() -> new Instrumentation().callActivityOnNewIntent(activity, link));
		AppStart.settle();
		AppStart.answerDialog(1);
		AppStart.settle();
		String[] page = new String[1];
		// The topic opens in the second visible web view, index 1.
		AppStart.onMain(() -> page[0] = shadowOf(AppStart.visibleWebViews(activity).get(1)).getLastLoadDataWithBaseURL().data);
		assertTrue(page[0], page[0].contains("<h1 id=\"page-12\">Kommunikation im Büro</h1>"));
	}

	@Test
	public void seminarLinkInATopicRegistersTheUserAtTheBookingService() {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK",
				"link:http://portalV2/install?courses=1&issues=&course=1&keepAnnotation=true",
				"link:http://portalV2/open?courses=1&issues=&course=1&keepAnnotation=true");
		// the seminar link as a course page has it, ${ECADIA_GUI_API_ENDPOINT}?postSeminarLogin=true
		String seminar = System.getProperty("ilp.host").replace("http://", "") + "/ecadia/seminar/register";
		String[] loaded = new String[2];
		AppStart.onMain(() -> {
			WebView topicPage = AppStart.visibleWebViews(activity).get(1);
			// shouldOverrideUrlLoading is called directly, as the view would call it for a tap;
			// the last loaded URL and headers then show what the client did with the link.
			shadowOf(topicPage).getWebViewClient().shouldOverrideUrlLoading(topicPage, "http://" + seminar + "?postSeminarLogin=true");
			loaded[0] = shadowOf(topicPage).getLastLoadedUrl();
			loaded[1] = shadowOf(topicPage).getLastAdditionalHttpHeaders().get("Content-Type");
		});
		// The client loads the link over https with registration action, email and sku parameters
		// appended, in that order.
		assertTrue(loaded[0], loaded[0].startsWith("https://" + seminar + "?action=registerDiginale&email=") && loaded[0].endsWith("&sku=KB-2026"));
		// Trimmed before the comparison, so whitespace around the header value does not matter.
		assertEquals("application/x-www-form-urlencoded", loaded[1].trim());
	}
}
