package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.book.dao.BookRepository;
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
import org.robolectric.annotation.LooperMode;

/**
 * The catalog's free course installs from the portal command through the app's own path, from the
 * servers' stand-in on loopback: it gets its course tab, and its topics can be read afterwards from
 * another thread, as the app's views and downloads read them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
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
}
