package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.auth.LoggedIn;
import ch.miretec.ilp.base.auth.ServiceUser;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * A user's request from the portal reaches the licence server, here its stand-in on loopback, which
 * refuses it; the page shows the app's own message with the server's reason. The forms are filled and
 * sent in the page (AppStart's engine); a plain logout leaves no user behind.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class)
public class AccountRequestTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	static final String REFUSED = "(Nicht angemeldet.. The licence and sign-in server is not available)";

	@BeforeClass
	public static void pointCognitoAtTheStandIn() {
		LoggedIn.cognitoAt(System.getProperty("ilp.host"));
	}

	/** No engine, and no user left for the next start (whose login the licence server would refuse). */
	@After
	public void noEngineNoUser() {
		AppStart.engine = false;
		for (ServiceUser user : AuthSettings.getInstance().getServiceCredentials()) {
			AuthSettings.getInstance().clearAuthorization(user.getUserName(), user.getService().getMandantId(), user.getService().getServiceId());
		}
	}

	static String scripts(Activity activity) {
		String[] scripts = new String[1];
		AppStart.onMain(() -> {
			WebView web = AppStart.visibleWebViews(activity).get(0);
			scripts[0] = String.join("\n", ((AppStart.ScriptRecordingWebView) shadowOf(web)).scripts);
		});
		return scripts[0];
	}

	/** The user's input in the page's form, then a tap on its submit button, in the page (AppStart's engine). */
	static void submit(Activity activity, String form, String input) throws Exception {
		AppStart.step(activity, "page:(function (f) { " + input + "f.querySelector('button[type=submit]').click(); })(document.querySelector('" + form + "'))");
	}

	@Test
	public void refusedRegistrationShowsTheAppsMessage() {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK",
				"link:http://portalV2/registerUser?username=anna@company.example&password=geheim123&firstName=Anna&lastName=Muster"
						+ "&acceptTermsOfUse=true&avatarUrlOrColor=a45f87");
		assertTrue(scripts(activity), scripts(activity).contains("Das Konto konnte nicht angelegt werden. " + REFUSED));
	}

	@Test
	public void registrationFromThePageWithAnAgentChosenReachesTheIdentityRequest() throws Exception {
		AppStart.engine = true;
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "link:http://portalV2/detail/registerView?");
		// the agent is picked among the options of the form's select
		submit(activity, "form.pRegister", "f.username.value = 'anna@company.example'; f.password.value = 'geheim123'; "
				+ "f.firstName.value = 'Anna'; f.lastName.value = 'Muster'; f.address.value = 'Weg 1'; f.postcode.value = '10115'; f.city.value = 'Berlin'; "
				+ "f.acceptTermsOfUse.checked = true; [].find.call(f.agent.options, function (o) { return o.text == 'DIHK diginale'; }).selected = true; ");
		assertTrue(scripts(activity), scripts(activity).contains("Das Konto konnte nicht angelegt werden. " + REFUSED));
	}

	@Test
	public void profileSavedWithAcceptedTermsSendsThem() throws Exception {
		AppStart.engine = true;
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "login:anna@example.com",
				"link:http://portalV2/detail/editRegistrationView?");
		// the terms, accepted at the login, are shown checked and can't be unchecked
		submit(activity, "form.pEditRegistration", "f.firstName.value = 'Anna'; f.lastName.value = 'Berger'; ");
		// past the form's checks, the update asks the licence server, which refuses the user's login
		assertFalse(scripts(activity), scripts(activity).contains("Nutzungsbedingungen"));
		assertTrue(scripts(activity), scripts(activity).contains("Die Anmeldung als anna@example.com ist fehlgeschlagen."));
	}

	@Test
	public void lmsPasswordFromThePageArrivesAsTyped() throws Exception {
		AppStart.engine = true;
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "link:http://portalV2/detail/lmsView?");
		// the page's form sends the space as '+' and the plus sign as %2B
		submit(activity, "form.pLms", "f.lmsUsername.value = 'erika'; f.lmsPassword.value = 'Mein Passwort+7'; "
				+ "[].find.call(f.agent.options, function (o) { return o.text == 'DIHK diginale'; }).selected = true; ");
		assertEquals("Mein Passwort+7", AuthSettings.getInstance().getLmsPassword("dihk-app"));
	}

	@Test
	public void plainLogoutLeavesNoUser() throws Exception {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "login:anna@example.com",
				"link:http://portalV2/logout?logoutAction=disconnect");
		assertFalse(AuthSettings.getInstance().hasCredentials());
		assertFalse(AuthSettings.getInstance().isLoggedIn());
		AppStart.step(activity, "link:http://portalV2/detail/accountView?");
		assertFalse(AppStartTest.pageOnScreen(activity), AppStartTest.pageOnScreen(activity).contains("anna@example.com"));
	}
}
