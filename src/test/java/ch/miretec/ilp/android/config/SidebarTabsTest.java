/*
 * Tests that rebuilding the sidebar adds tabs according to a config property and to the
 * environment type. Each test starts the phone activity through PhoneActivityTest.start, changes a
 * setting, calls rebuild and looks the tab holders up by id through the navigator. rebuild casts
 * the current perspective to SidebarTabs, so it relies on start having set that perspective up.
 */
package ch.miretec.ilp.android.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Fragment;
import android.view.ViewGroup;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.phone.PhoneActivityTest;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils.EnvironmentType;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.navigation.AbstractNavigator;
import ch.miretec.ilp.settings.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SidebarTabsTest {

    /**
     * Passes the plain Fragment class in all six fragment positions, so only the set of tabs built
     * matters here.
     */
    private static void rebuild(Activity activity) {
        ((SidebarTabs) AppState.getInstance().getEnvironment().getPerspective()).buildSidebar(Fragment.class, Fragment.class,
                Fragment.class, Fragment.class, Fragment.class, Fragment.class, activity);
    }

    @Test
    public void theGlobalSearchTabFollowsItsProperty() throws Exception {
        // Release is set before start, so the first build runs for the release environment.
        AuthSettings.getInstance().setEnvironmentType(EnvironmentType.ENVIRONMENT_TYPE_RELEASE);
        // false selects the extended UI, which has the nav bar whose children count the tabs.
        Activity activity = PhoneActivityTest.start(false);
        AbstractNavigator environment = AppState.getInstance().getEnvironment();
        ViewGroup navBar = (ViewGroup) activity.findViewById(ResourceIds.ItemIds.nav_bar);
        AppProperties.getInstance().getConfig().setProperty("ILPView.global.search", "false");
        rebuild(activity);
        assertNull(environment.findHolderById("GlobalSearch"));
        // Checks that an image looked up by its path comes back with that path as its name.
        assertEquals("icons/sidebar/home_off.png", AppProperties.getInstance().getImage("icons/sidebar/home_off.png").getName());
        // Tab count with global search off, the base for the check after the rebuild below.
        int tabs = navBar.getChildCount();

        AppProperties.getInstance().getConfig().setProperty("ILPView.global.search", "true");
        rebuild(activity);

        assertNotNull(environment.findHolderById("GlobalSearch"));
        // Turning the property on adds exactly one child to the nav bar.
        assertEquals(tabs + 1, navBar.getChildCount());
    }

    @Test
    public void onlyTestAndDebugEnvironmentsGetTheLogTab() throws Exception {
        AuthSettings.getInstance().setEnvironmentType(EnvironmentType.ENVIRONMENT_TYPE_RELEASE);
        // The log tab is checked with the simple UI here, starting in the release environment.
        Activity activity = PhoneActivityTest.start(true);
        AbstractNavigator environment = AppState.getInstance().getEnvironment();
        assertNull(environment.findHolderById("Debug"));

        AuthSettings.getInstance().setEnvironmentType(EnvironmentType.ENVIRONMENT_TYPE_DEBUG);
        rebuild(activity);
        // The same rebuild now yields the Debug holder in the debug environment.
        assertNotNull(environment.findHolderById("Debug"));

        AuthSettings.getInstance().setEnvironmentType(EnvironmentType.ENVIRONMENT_TYPE_TEST);
        rebuild(activity);
        assertNotNull(environment.findHolderById("Debug"));
        // Puts the shared environment setting back to release once the test is done.
        AuthSettings.getInstance().setEnvironmentType(EnvironmentType.ENVIRONMENT_TYPE_RELEASE);
    }
}
