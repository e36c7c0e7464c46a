/*
 * Installs courses 1 and 3 from the portal, opens the Search tab and runs a text search through a
 * globalSearch link. Results are read from the scripts that ScriptRecordingWebView recorded in the
 * page on top; each read clears that list, so every check sees only the scripts since the last
 * read. A separate test checks that a TaskQueue's worker thread ends after its one task.
 */
package ch.miretec.ilp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import ch.miretec.ilp.base.g.TaskQueue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;

/**
 * With two courses installed from the portal, the global search tab finds a word in both, in the
 * courses chosen for the search only, and a hit opens its topic in its course.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class)
public class GlobalSearchTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	/**
	 * The search link fixes the word, plain-text display and or-selection, so the same search can
	 * be repeated after the course choice changes.
	 */
	static final String SEARCH = "link:http://globalSearch/search?searchText=Skonto&searchDataType=text&classification=&selection=or&display=text";

	@Test
	public void searchesTheInstalledCoursesAndOpensAHit() throws Exception {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK",
				"link:http://portalV2/install?courses=1&keepAnnotation=false", "link:http://portalV2/install?courses=3&keepAnnotation=false",
				"tap:Search", SEARCH);
		String results = scripts(activity);
		assertTrue(results, results.contains("Kaufleute f") && results.contains("Lexikon Wirtschaft"));

		// Course 3 alone is chosen and the search is run again, so course 1's title must drop out
		// of the results.
		AppStart.step(activity, "link:http://globalSearch/selectCoursesForSearch?courses=3");
		AppStart.step(activity, SEARCH);
		results = scripts(activity);
		assertTrue(results, results.contains("Lexikon Wirtschaft"));
		assertFalse(results, results.contains("Kaufleute f"));

		// Jumping to index 0 opens the first hit, possibly in another view, so the check looks
		// through every visible page.
		AppStart.step(activity, "link:http://globalSearch/jumpToSearchItem?searchItemIndex=0");
		String[] pages = new String[1];
		AppStart.onMain(() -> pages[0] = pages(activity));
		assertTrue(pages[0], pages[0].contains("Skonto ist ein Preisnachlass"));
	}

	@Test
	public void theSearchQueuesThreadEndsOnceItsSearchIsDone() throws Exception {
		CompletableFuture<Thread> worker = new CompletableFuture<>();
		// The task hands its own thread back through the future. The test then waits up to five
		// seconds for that thread to end.
		new TaskQueue<String>(1) { }.execute(() -> worker.complete(Thread.currentThread()));
		Thread thread = worker.get(5, TimeUnit.SECONDS);
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	/** The scripts the app ran in the page on top since the last look. */
	static String scripts(Activity activity) {
		StringBuilder out = new StringBuilder();
		AppStart.onMain(() -> {
			// The last visible web view is taken as the page on top.
			WebView web = AppStart.visibleWebViews(activity).get(AppStart.visibleWebViews(activity).size() - 1);
			AppStart.ScriptRecordingWebView shadow = Shadow.extract(web);
			out.append(String.join(";\n", shadow.scripts));
			shadow.scripts.clear();
		});
		return out.toString();
	}

	/** The pages the visible web views show. */
	static String pages(Activity activity) {
		StringBuilder out = new StringBuilder();
		for (WebView web : AppStart.visibleWebViews(activity)) {
			// Views with nothing loaded through loadDataWithBaseURL return null and are skipped.
			if (shadowOf(web).getLastLoadDataWithBaseURL() != null) {
				out.append(shadowOf(web).getLastLoadDataWithBaseURL().data);
			}
		}
		return out.toString();
	}
}
