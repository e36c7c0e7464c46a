/*
 * Opens the portal's feedback page and follows each of its navigation links with AppStart.step,
 * reading the intent that the step started from the activity's Robolectric shadow. The ticket form
 * is then filled in field by field and sent, and the outcome is read from the server's log file
 * under target. The server starts once before the class and stops after it through AppStartTest's
 * static methods, so both tests share it. openFeedbackPage also checks that all five commands are
 * linked in the page before any test uses them.
 */
package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The portal's feedback page, from the start with the servers' stand-in on loopback: the support
 * ticket the user types reaches the ticket server, and the other commands hand their mail or page
 * to another app.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FeedbackTest {

	@BeforeClass
	public static void startServer() throws Exception {
		AppStartTest.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppStartTest.stopServer();
	}

	@Test
	public void theFeedbackPagesCommandsHandOnTheirMailOrPageAndSendTheTicketTheUserTyped() throws Exception {
		Activity activity = openFeedbackPage();
		// The empty loop drains every intent queued during launch, so each later
		// getNextStartedActivity returns the intent that the step just before it started.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// the start's permission request
		}

		AppStart.step(activity, "link:http://navigation/Support");
		Intent support = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		assertEquals("https://www.company.example/support.html", support.getDataString());

		AppStart.step(activity, "link:http://navigation/FeedbackGeneral");
		// The started intent carries the ACTION_SEND intent in EXTRA_INTENT, the way a chooser
		// intent does, so it is unwrapped before its action and extras are checked.
		Intent feedback = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		assertEquals("[feedback@company.example]", Arrays.toString(feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Rückmeldung zu diginale, Version 1.0", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

		AppStart.step(activity, "link:http://navigation/Recommend");
		Intent recommend = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Ich empfehle dir diginale, ein Angebot des Herausgebers. Mehr unter https://www.company.example/. Viel Spaß mit diginale!",
				recommend.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		AppStart.step(activity, "link:http://navigation/RateAppStore");
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=ch.miretec.ilp", rate.getDataString());

		// the ticket form: a bad e-mail address keeps the ticket back, a good one sends it
		AppStart.step(activity, "link:http://navigation/FeedbackTechnical");
		AppStart.step(activity, "pick:problemTypeSpinner=Fehler im Inhalt");
		AppStart.step(activity, "type:ticketNameField=Erika Muster");
		AppStart.step(activity, "type:ticketEmailField=erika.example.org");
		AppStart.step(activity, "type:ticketDescriptionField=Kapitel 3 zeigt ein leeres Bild.");
		AppStart.step(activity, "tap:sendButton");
		AppStart.onMain(() -> AppStart.find(activity, "Bitte geben Sie Ihre E-Mail-Adresse an."));
		// No request to the ticket path may appear in the log, so the address without an @ kept
		// the ticket from being sent.
		assertFalse(serverLog(), serverLog().contains("/otrs/ticket"));

		AppStart.step(activity, "type:ticketEmailField=erika@example.org");
		AppStart.step(activity, "tap:sendButton");
		String log = serverLog();
		assertTrue(log, log.contains("customer_email=erika@example.org, customer_user_name=Erika Muster, ione_agent=dihk"));
		// The log shows the ticket's form fields as the server received them; the trailing commas
		// keep a longer value from matching by its start.
		assertTrue(log, log.contains("type_id=8,") && log.contains("description=Kapitel 3 zeigt ein leeres Bild.,"));
		assertTrue(log, log.contains("TICKET STATUS = OK"));
		// After a send the server accepted, the title view shows the app's thanks.
		assertEquals("Vielen Dank, Ihre Meldung wurde gesendet.", text(activity, "titleView"));
	}

	@Test
	public void theHelpPageShowsTheAppsNameVersionAndContact() throws Exception {
		Activity activity = AppStart.launch();
		AppStart.step(activity, "tap:help_button");
		String[] html = new String[1];
		AppStart.onMain(() -> html[0] = AppStartTest.pageOnScreen(activity));
		assertTrue(html[0], html[0].contains("<p>diginale, Version 1.0</p>"));
		assertTrue(html[0], html[0].contains("<a href=\"mailto:support@company.example\">"));
	}

	static Activity openFeedbackPage() throws Exception {
		Activity activity = AppStart.launch();
		AppStart.step(activity, "tap:feedback_button");
		String[] html = new String[1];
		AppStart.onMain(() -> html[0] = AppStartTest.pageOnScreen(activity));
		// All five commands must be linked in the page, so the test fails here if the page lacks
		// one, before any link is followed.
		for (String command : new String[] { "FeedbackTechnical", "Support", "FeedbackGeneral", "Recommend", "RateAppStore" }) {
			assertTrue(html[0], html[0].contains("href=\"http://navigation/" + command + "\""));
		}
		return activity;
	}

	static String serverLog() throws Exception {
		// The log is read whole and afresh on each call, so it includes every request logged up to
		// that moment.
		return new String(Files.readAllBytes(new File("target/asset-server.log").toPath()), StandardCharsets.UTF_8);
	}

	static String text(Activity activity, String id) {
		String[] text = new String[1];
		// The lambda cannot assign a local variable, so the text comes out through a one-element
		// array filled on the main thread.
		AppStart.onMain(() -> text[0] = ((TextView) AppStart.find(activity, id)).getText().toString());
		return text[0];
	}
}
