package ch.miretec.ilp;

import static ch.miretec.ilp.CourseReadingTest.page;
import static ch.miretec.ilp.AppStart.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.auth.LoggedIn;
import ch.miretec.ilp.base.cloud.CloudServiceType;
import ch.miretec.ilp.settings.ApplicationSettings;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The phone's drawer (the simple UI, which the mandant grants, on a small screen) in the free course,
 * installed from the portal: a marker colour is chosen, the markings are listed apart from the notes
 * and one opens on the notes board, a bookmarked topic is listed, and the media menu lists the course's videos;
 * the portal's menu lists all courses and opens the settings.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class, qualifiers = "w360dp-h640dp")
public class PhoneDrawerTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	@Test
	public void drawerMenusDoTheirJobs() throws Exception {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "link:http://portalV2/install?courses=1&keepAnnotation=false");
		for (String media : new String[] {"link:http://portalV2/installResources?course=1", "dialog:1", "dialog:0", "link:http://portalV2/open?course=1", "link:http://dashboard/gotoLastTopic"}) {
			step(activity, media);
		}
		assertTrue(ApplicationSettings.getInstance().isSimpleUi());
		step(activity, "tap:contentButton");
		step(activity, "pick:menu_list=Markierungsfarben");
		step(activity, "tap:markerColorsLayout/2");
		assertEquals(2, ApplicationSettings.getInstance().getMarkerIndex());
		step(activity, "tap:primaryButton");

		step(activity, "pick:menu_list=Lesezeichen setzen");
		step(activity, "pick:menu_list=Lesezeichen");
		assertTrue(MarkersBookmarksAndFieldsTest.listed(activity, "TOPIC_LIST").toString().contains("Büroorganisation"));
		step(activity, "pick:TOPIC_LIST=Büroorganisation");

		step(activity, MarkersBookmarksAndFieldsTest.MARK);
		step(activity, "tap:contentButton");
		step(activity, "tap:submenu_container>primary_button");
		step(activity, "pick:menu_list=Notizen");
		assertTrue(!MarkersBookmarksAndFieldsTest.listed(activity, "list_view").toString().contains("NOTE_TYPE_HIGHLIGHT"));
		step(activity, "tap:PRIMARY_BUTTON");
		step(activity, "pick:menu_list=Markierungen");
		step(activity, "pick:list_view=Markierungen (1)");
		assertTrue(page(activity), page(activity).contains("class=\"nHighlight\" data-pk=\"" + MarkersBookmarksAndFieldsTest.markers().get(0).getPk() + "\""));

		step(activity, "tap:contentButton");
		step(activity, "tap:PRIMARY_BUTTON");
		step(activity, "pick:menu_list=Medien");
		step(activity, "pick:submenu_container>menu_list=Videos");
		assertTrue(page(activity), page(activity).contains("ilp://resourceDetail/openResource?resource="));
	}

	/** The simple UI starts on the login page, so no category is chosen when the portal menu lists all courses. */
	@Test
	public void portalMenuListsAllCoursesAndOpensTheSettings() throws Exception {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "tap:contentButton", "pick:menu_list=Alle Kurse");
		assertTrue(page(activity), page(activity).contains("Industriekaufleute") && page(activity).contains("Lexikon Wirtschaft"));
		step(activity, "tap:contentButton");
		step(activity, "pick:menu_list=Einstellungen");
		boolean[] settings = new boolean[1];
		AppStart.onMain(() -> settings[0] = AppStart.showsText(AppStart.find(activity, "settingsView"), "Seitenzahlen anzeigen"));
		assertTrue(settings[0]);
	}

	/** Logged in with the cloud on, the sharing menu's "Zum Teilen vorbereitet" opens the sending being prepared. */
	@Test
	public void sharingMenusDossierOpensTheSendingBeingPrepared() throws Exception {
		LoggedIn.cognitoAt(System.getProperty("ilp.host"));
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "link:http://portalV2/install?courses=1&keepAnnotation=false", "login:anna@example.com");
		CloudJobs.cloudOn(activity);
		step(activity, "tap:contentButton");
		step(activity, "pick:menu_list=Zum Teilen vorbereitet");
		String dossier = page(activity);
		// the cloud unlinked and the user logged out again, as the other cases start without them
		AuthSettings.getInstance().setLinkedCloudService(CloudServiceType.CloudServiceKind.CLOUD_SERVICE_NONE);
		step(activity, "tab:Portal");
		step(activity, "link:http://portalV2/logout?logoutAction=disconnect");
		assertTrue(dossier, dossier.contains("Neue Sendung"));
	}

	@Test
	public void addingAPageOnAnOwnPageOpensAnEmptyEditor() throws Exception {
		Activity activity = AppStartTest.launchWith("link:http://portalV2/membershipSelection?value=IHK", "link:http://portalV2/install?courses=1&keepAnnotation=false",
				"link:http://portalV2/open?course=1", "link:http://dashboard/gotoLastTopic");
		for (String own : new String[] {"tap:contentButton", "pick:menu_list=Inhalt", "tap:NEW_PAGE_BUTTON", "type:title_text=Meine Ablage", "tap:save_button",
				"tap:contentButton", "pick:menu_list=Inhalt", "tap:secondaryButton", "pick:submenu_container>menu_list=Seite hinzufügen"}) {
			step(activity, own);
		}
		String[] title = new String[1];
		AppStart.onMain(() -> {
			for (View root : AppStart.roots()) {
				View field = AppStart.findShownById(root, activity.getResources().getIdentifier("title_text", "id", activity.getPackageName()));
				if (field != null) title[0] = ((TextView) field).getText().toString();
			}
		});
		assertEquals("", title[0]);
	}
}
