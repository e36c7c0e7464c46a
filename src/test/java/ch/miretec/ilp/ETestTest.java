package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * An e-test runs from the entry page of the free course's e-test issue against the integration
 * server's stand-in on loopback: a wrong password shows the app's message; the user logs in, picks
 * the e-test, starts it (its clock counts down the issue's minutes), ends it with one exercise
 * answered in the page (Chromium, as on a device) and sees the evaluation with its scores, and the
 * result reaches the stand-in, which keeps it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class, qualifiers = "w1280dp-h800dp-land")
public class ETestTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	static final String ETEST = "issueId=kb-etest&exerciseGroup=2&event=Zwischenpruefung Fruehjahr 2026";

	/** The free course installed from the portal and its e-test issue opened on its entry page. */
	static Activity entryPage() throws Exception {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK",
				"link:http://portalV2/install?courses=1&keepAnnotation=false");
		step(activity, "link:http://portalV2/open?issue=" + eTestIssue().getPk());
		return activity;
	}

	static ILPIssueDef eTestIssue() throws Exception {
		return BookRepository.getInstance().findIssueByIds("kb-etest", "kaufleute-buero", "2026");
	}

	/** The step taken as AppStart takes it; the page on top once the app settled. */
	static String step(Activity activity, String step) throws Exception {
		AppStart.step(activity, step);
		String[] html = new String[1];
		AppStart.onMain(() -> {
			List<WebView> webViews = AppStart.visibleWebViews(activity);
			html[0] = shadowOf(webViews.get(webViews.size() - 1)).getLastLoadDataWithBaseURL().data;
		});
		return html[0];
	}

	@Test
	public void eTestRunsFromLoginToTheKeptResult() throws Exception {
		AppStart.engine = true;
		Activity activity = entryPage();
		String page = step(activity, "link:http://etesting/login?username=anna.berger&password=falsch&secureCode=");
		CharSequence[] message = new CharSequence[1];
		AppStart.onMain(() -> message[0] = ((TextView) AppStart.find(activity, "titleView")).getText());
		assertEquals("Das Passwort ist ungültig.", message[0].toString());
		assertTrue(page, page.contains("Nicht angemeldet"));

		page = step(activity, "link:http://etesting/login?username=anna.berger&password=Fruehjahr-2026&secureCode=");
		assertTrue(page, page.contains("Angemeldet") && page.contains("etesting/selectETest?topicId=2&" + ETEST));
		page = step(activity, "link:http://etesting/selectETest?topicId=2&" + ETEST);
		assertTrue(page, page.contains("http://etesting/startETest?" + ETEST) && page.contains("Verbleibende Zeit: 20:00"));
		step(activity, "link:http://etesting/startETest?" + ETEST);
		AppStart.onMain(() -> message[0] = ((TextView) ((ViewGroup) AppStart.find(activity, "commandToolbar")).getChildAt(0)).getText());
		assertTrue("time left of the issue's 20 minutes: " + message[0], message[0].toString().startsWith("19:"));

		// the first exercise, its answers under the question, answered right in the page; the
		// e-test offers no solution (no copy of it in the page, the solution toggle off)
		page = step(activity, "pick:exercise_list=Ablage");
		assertTrue(page, page.contains("/> Nach einem festen Ablageplan</label>"));
		step(activity, "page:document.getElementById('et-1-q1#1').click()");
		page = step(activity, "pick:exercise_list=Fachbegriff");
		assertTrue(page, page.contains("Wie heißt die Zeit") && !page.contains("javascript:copySolution"));
		assertFalse(CourseAccess.canAccessExercise(BookRepository.getInstance().findExercise("E.3", eTestIssue(), ILPExercise.ExerciseGroup.get(2))));
		// nor right or wrong while it runs: the list has no filter (with its counts), the action menu no statistics
		step(activity, "tap:action_button");
		boolean[] shown = new boolean[3];
		AppStart.onMain(() -> {
			for (View root : AppStart.roots()) {
				shown[0] |= AppStart.showsText(root, "Senden");
				shown[1] |= AppStart.showsText(root, "Statistik zeigen");
				shown[2] |= AppStart.findShownById(root, activity.getResources().getIdentifier("filter_button", "id", activity.getPackageName())) != null;
			}
		});
		assertTrue("action menu, statistics, filter: " + Arrays.toString(shown), shown[0] && !shown[1] && !shown[2]);
		step(activity, "back");
		step(activity, "link:http://etesting/evaluateETest");
		page = step(activity, "tap:confirmButton");
		assertTrue(page, page.contains("anna.berger: 2 von 5 Punkten, Note 3") && page.contains("Bearbeitet: 1, nicht bearbeitet: 2"));
		assertTrue(page, page.contains("<p id=\"notTransmitted\" class=\"hide\">"));
		String kept = new String(Files.readAllBytes(Paths.get("target/asset-server.log")), "UTF-8");
		assertTrue(kept, kept.contains("Kept e-test result 1 of dihk/anna.berger: event Zwischenpruefung Fruehjahr 2026, points 2, mark 3"));
	}
}
