/*
 * Drives the settings screen under Robolectric. setUp loads the app's properties, opens and hosts
 * a book in a built activity, fixes a few stored values and then attaches the fragment. Each test
 * reads preference rows by key, or flips them and checks that the matching settings singleton
 * changed. Every value a test expects the rows to show is set in setUp before the fragment is
 * committed.
 */
package ch.miretec.ilp.android.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.TextUtils;

import ch.miretec.ilp.android.exercise.toc.BookFixture;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        // Clearing first leaves only the assets file's properties in the shared config, whatever
        // an earlier test loaded.
        AppProperties.getInstance().getConfig().clear();
        AppProperties.getInstance().getConfig().addConfiguration(new PropertiesConfiguration(new File("src/main/assets/resources/application.properties")));
        Activity activity = Robolectric.buildActivity(BookFixture.BusActivity.class).setup().get();
        BookFixture.open(activity);
        // a first start: nothing stored for the switches the app defaults on
        UserDefaults.getDefault().remove("license.autoregister");
        UserDefaults.getDefault().remove("cloud.sync.media");
        BookFixture.host(activity);
        BookSession.getInstance().setCatalog(LicenseManager.createDefault());
        // Set before the fragment exists, so the first test can check that the rows show these
        // stored values rather than defaults.
        ApplicationSettings.getInstance().setSwipeNavigation(true);
        ApplicationSettings.getInstance().setProcessedTopicAction("EBOOK_PROCESSED_MANUALLY_ONLY");

        settings = new SettingsFragment();
        // commitNow attaches the fragment synchronously, so findPreference works as soon as setUp
        // returns.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
    }

    @Test
    public void showsTheStoredSettingsAndStoresWhatTheUserChanges() {
        // Rows are looked up by preference key and cast to their widget type. A wrong key or type
        // fails here, with a null or a ClassCastException.
        SwitchPreference swipe = (SwitchPreference) settings.findPreference("navigateSwipe");
        ListPreference processed = (ListPreference) settings.findPreference("processed");
        assertTrue(swipe.isChecked());
        assertEquals("EBOOK_PROCESSED_MANUALLY_ONLY", processed.getValue());

        // Changing the rows through their own setters must reach ApplicationSettings, or the
        // asserts that follow fail.
        swipe.setChecked(false);
        processed.setValue("EBOOK_PROCESSED_OPEN_TOPIC");

        assertFalse(ApplicationSettings.getInstance().isSwipeNavigation());
        // The stored choice is read back through isOpenTopic, not as the raw string.
        assertTrue(ApplicationSettings.getInstance().isOpenTopic());
    }

    @Test
    public void onAFirstStartTheSwitchesShowWhatTheAppDoes() {
        // With both keys removed in setUp, the stored flag and the switch must both read true, so
        // the screen agrees with what the app does.
        assertTrue(AuthSettings.getInstance().isAutoRegister());
        assertTrue(((SwitchPreference) settings.findPreference("autoRegisterLicenses")).isChecked());
        assertTrue(AuthSettings.getInstance().isCloudSyncMedia());
        assertTrue(((SwitchPreference) settings.findPreference("syncMedia")).isChecked());
    }

    @Test
    public void theDrawingEditorAndDirectAnnotationAreOfferedStoredAndReadBack() {
        ListPreference editor = (ListPreference) settings.findPreference("drawingEditor");
        assertEquals("[EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD, EBOOK_EXERCISE_DRAW_EDITOR_SVG, EBOOK_EXERCISE_DRAW_EDITOR_STANDARD]",
                Arrays.toString(editor.getEntryValues()));

        editor.setValue("EBOOK_EXERCISE_DRAW_EDITOR_SVG");
        ((SwitchPreference) settings.findPreference("directAnnotationMode")).setChecked(true);

        // The SVG choice reads back as isSvgEditor, and the switch turns on direct image
        // annotation.
        assertTrue(ApplicationSettings.getInstance().isSvgEditor());
        assertTrue(ApplicationSettings.getInstance().isDirectImageAnnotation());
    }

    @Test
    public void everyRowHasATitleAndMobileSyncIsKeptForTheNextStart() {
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // Each top-level row is cast to a group, so the screen must hold only categories; the
            // inner loop checks each of their rows.
            PreferenceGroup category = (PreferenceGroup) screen.getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                // The row's key is the failure message, naming the row whose title is empty.
                assertFalse(category.getPreference(j).getKey(), TextUtils.isEmpty(category.getPreference(j).getTitle()));
            }
        }

        ((SwitchPreference) settings.findPreference("syncMobile")).setChecked(true);
        // A separate UserDefaults on the "Default" store, made as an anonymous subclass, reads
        // cloud.sync.3g directly. The switch must therefore have written the stored value, not
        // only its own checked state.
        assertTrue(new UserDefaults("Default") {}.getBoolean("cloud.sync.3g", false));
    }
}
