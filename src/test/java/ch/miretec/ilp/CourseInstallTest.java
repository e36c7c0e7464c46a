package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.download.ResourceDownloader;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.navigation.ItemInfo;
import ch.miretec.ilp.settings.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The catalog's free course installs from the portal command through the app's own path, from the
 * servers' stand-in on loopback: it gets its course tab, and its topics can be read afterwards from
 * another thread, as the app's views and downloads read them. A long press on a course tab opens the
 * page that orders the tabs; the order it saves is kept, and the tabs and the page follow it. A
 * download of the course's media that fails is not reported as all media downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class)
public class CourseInstallTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	@Test
	public void freeCourseInstallsFromThePortal() throws Exception {
		AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "link:http://portalV2/install?courses=1&keepAnnotation=false");
		List<String> tabs = new ArrayList<String>();
		for (ItemInfo item : AppState.getInstance().getEnvironment().getHolders()) {
			tabs.add(item.getLabel());
		}
		assertTrue(tabs.toString(), tabs.contains("kaufleute-buero"));

		Future<List<String>> titles = Executors.newSingleThreadExecutor().submit(() -> {
			List<String> found = new ArrayList<String>();
			for (ILPTopic topic : BookRepository.getInstance()
					.getTopicsOfIssue(BookRepository.getInstance().findIssueByIds("kb-teil1", "kaufleute-buero", "2026"))) {
				found.add(topic.getTitle());
			}
			return found;
		});
		assertEquals(Arrays.asList("Büroorganisation", "Kommunikation im Büro", "Datenschutz"), titles.get(60, TimeUnit.SECONDS));
	}

	@Test
	public void longPressOrdersTheCourseTabs() throws Exception {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "link:http://portalV2/install?courses=1&keepAnnotation=false",
				"link:http://portalV2/install?courses=3&keepAnnotation=false", "hold:Kaufleute für Büromanagement");
		String page = CourseReadingTest.page(activity);
		assertTrue(page, page.indexOf("data-course-id=\"kaufleute-buero\"") < page.indexOf("data-course-id=\"LABU\""));
		// the order the page sends when the lexicon is moved up, then the page is closed
		AppStart.step(activity, "link:http://tabBarOrder?1=LABU%24%23%242026&2=kaufleute-buero%24%23%242026");
		AppStart.step(activity, "back");
		List<String> tabs = new ArrayList<String>();
		AppStart.onMain(() -> {
			ViewGroup bar = (ViewGroup) AppStart.find(activity, "nav_bar");
			for (int i = 0; i < bar.getChildCount(); i++) {
				tabs.add(String.valueOf(bar.getChildAt(i).getContentDescription()));
			}
		});
		assertTrue(tabs.toString(), tabs.indexOf("Lexikon Wirtschaft") < tabs.indexOf("Kaufleute für Büromanagement"));
		AppStart.step(activity, "hold:Kaufleute für Büromanagement");
		page = CourseReadingTest.page(activity);
		assertTrue(page, page.indexOf("data-course-id=\"LABU\"") < page.indexOf("data-course-id=\"kaufleute-buero\""));
	}

	@Test
	public void mediaDownloadThatFailsIsNotReportedDone() throws Exception {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "link:http://portalV2/install?courses=1&keepAnnotation=false");
		// a medium the server no longer has
		ILPResource gone = BookRepository.getInstance().getDownloadableResourcesOfCourse(BookRepository.getInstance().findCourseByPk(1)).get(0);
		gone.setDownloadUrl("entfernt.pdf");
		ResourceDownloader.getInstance().saveResource(gone);
		AppStart.step(activity, "link:http://portalV2/installResources?course=1");
		AppStart.step(activity, "dialog:1");
		// the app's notice that the file was not found
		AppStart.step(activity, "dialog:0");
		boolean[] done = new boolean[1];
		AppStart.onMain(() -> {
			for (View root : AppStart.roots()) {
				done[0] |= root.isShown() && AppStart.showsText(root, "Alle Medien wurden heruntergeladen.");
			}
		});
		assertFalse(done[0]);
	}
}
