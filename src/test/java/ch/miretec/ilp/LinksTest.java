package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Links in the app's pages, followed through the page's WebViewClient from the start, end in intents
 * that an app on the device takes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LinksTest {

	@BeforeClass
	public static void startServer() throws Exception {
		AppStartTest.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppStartTest.stopServer();
	}

	/** The link's intent, once a dialer and a browser are on the device and the app has started. */
	static Intent follow(String link) {
		installApp(Intent.ACTION_DIAL, "tel");
		installApp(Intent.ACTION_VIEW, "https");
		Activity activity = AppStart.launch();
		AppStart.onMain(() -> AppStart.takeStep(activity, "link:" + link));
		AppStart.settle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertFalse("no app takes " + intent, packageManager().queryIntentActivities(intent, 0).isEmpty());
		return intent;
	}

	static void installApp(String action, String scheme) {
		ComponentName app = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
		ShadowPackageManager packages = shadowOf(packageManager());
		packages.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		packages.addIntentFilterForActivity(app, filter);
	}

	static PackageManager packageManager() {
		return RuntimeEnvironment.getApplication().getPackageManager();
	}

	@Test
	public void telLinkDialsTheNumber() {
		Intent intent = follow("tel:+49 30 000000");
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:+49 30 000000", intent.getDataString());
	}

	@Test
	public void externalLinkOpensThePageInTheBrowser() {
		Intent intent = follow("http://externalUrl/https://www.company.example/support");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.company.example/support", intent.getDataString());
		assertNull(intent.getType());
	}
}
