package ch.miretec.ilp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * A user's request from the portal reaches the licence server, here its stand-in on loopback, which
 * refuses it; the page shows the app's own message with the server's reason.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class)
public class AccountRequestTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	@Test
	public void refusedRegistrationShowsTheAppsMessage() {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK",
				"link:http://portalV2/registerUser?username=anna@company.example&password=geheim123&firstName=Anna&lastName=Muster"
						+ "&acceptTermsOfUse=true&avatarUrlOrColor=a45f87");
		String[] scripts = new String[1];
		AppStart.onMain(() -> {
			WebView web = AppStart.visibleWebViews(activity).get(0);
			scripts[0] = String.join("\n", ((AppStart.ScriptRecordingWebView) shadowOf(web)).scripts);
		});
		assertTrue(scripts[0], scripts[0].contains("Das Konto konnte nicht angelegt werden. (Nicht angemeldet.. The licence and sign-in server is not available)"));
	}
}
