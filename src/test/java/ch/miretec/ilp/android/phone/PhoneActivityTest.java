/*
 * Tests that the phone activity builds the simple UI as a drawer layout and the extended UI as a
 * split view with sidebar tabs. start, which SidebarTabsTest also uses, sets the UI flag and
 * reloads the application properties before the activity is created. Only after creation does it
 * install the context helpers, a fresh database and the display configuration, then builds the
 * views. The tests then find views by id, click buttons and publish bus events to check the
 * layouts.
 */
package ch.miretec.ilp.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import ch.miretec.ilp.android.application.dihkdiginale.DIHKdiginaleV2MainActivity;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.provider.DatabaseConnectionProvider;
import ch.miretec.ilp.android.config.ApplicationConfigurator;
import ch.miretec.ilp.android.config.ConfigResources;
import ch.miretec.ilp.android.config.menu.SidebarFragment;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.navigation.ItemInfo;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import com.mobidevelop.widget.SplitPaneLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the diginale activity as far as BaseActivity.onCreate goes without the permission answer,
 * sets up what ApplicationConfigurator.initialize sets up for the views (its configureDisplay, an
 * empty book database, application.properties) and lets PhoneActivity.setupViews build its layout.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneActivityTest {

    public static Activity start(boolean simpleUi) throws Exception {
        // Keeps the user defaults the tests save in a fixed folder under the system temp
        // directory.
        UserDefaults.setDirectory(new File(System.getProperty("java.io.tmpdir"), "shell-test-defaults").getPath());
        ApplicationSettings.getInstance().setSimpleUi(simpleUi);
        // Clearing first drops properties left by earlier tests, so each start sees only
        // application.properties.
        AppProperties.getInstance().getConfig().clear();
        // The relative path resolves against the working directory, so the tests must run from the
        // module root.
        AppProperties.getInstance().getConfig().addConfiguration(new PropertiesConfiguration(new File("src/main/assets/resources/application.properties")));
        // Only create() runs, so start and resume are never reached.
        DIHKdiginaleV2MainActivity activity = Robolectric.buildActivity(DIHKdiginaleV2MainActivity.class).create().get();
        // Resets the default uncaught exception handler to none after the activity has been
        // created.
        Thread.setDefaultUncaughtExceptionHandler(null);

        AppContext.getInstance().setResourceHelper(new AndroidResourceHelper("test", activity));
        AppContext.getInstance().setMandantRegistry(new MandantManager());
        AppContext.getInstance().setDatabaseProvider(new DatabaseConnectionProvider(activity, null));
        PersistenceManager db = PersistenceManager.getInstance();
        // Closes any earlier connection before the database file is deleted and created again.
        db.close();
        activity.deleteDatabase("shell-test.sqlite");
        String dir = activity.getDatabasePath("shell-test.sqlite").getParent();
        db.createDatabase(dir, "shell-test.sqlite", 1);
        db.configure(dir, "shell-test.sqlite", 1);
        // The method is not accessible from here, so it is fetched by name and made accessible
        // before it is invoked.
        Method configureDisplay = ApplicationConfigurator.class.getDeclaredMethod("configureDisplay", Activity.class);
        configureDisplay.setAccessible(true);
        configureDisplay.invoke(ApplicationConfigurator.getInstance(), activity);

        activity.getEventBus();
        activity.setupViews();
        return activity;
    }

    @Test
    public void simpleUiBuildsTheDrawerLayoutWithTheSidebarInTheLeftDrawer() throws Exception {
        DIHKdiginaleV2MainActivity activity = (DIHKdiginaleV2MainActivity) start(true);

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(ConfigResources.ViewIds.drawerLayout);
        assertNotNull(drawer);
        assertTrue(activity.getFragmentManager().findFragmentById(ConfigResources.ViewIds.leftMenuContainer) instanceof SidebarFragment);
        View left = activity.findViewById(ConfigResources.ViewIds.leftMenuContainer);
        // The left drawer starts hidden.
        assertEquals(View.GONE, left.getVisibility());

        activity.findViewById(ConfigResources.ViewIds.portalButton).performClick();
        // The portal button opens the left drawer.
        assertEquals(View.VISIBLE, left.getVisibility());
        activity.getEventBus().publish("closeLeftMenu", new HashMap<String, Object>());
        // The closeLeftMenu event hides the drawer again.
        assertEquals(View.GONE, left.getVisibility());
    }

    @Test
    public void extendedUiBuildsTheSplitViewWithTheSidebarTabs() throws Exception {
        Activity activity = start(false);

        ViewGroup navBar = (ViewGroup) activity.findViewById(ch.miretec.ilp.android.base.ResourceIds.ItemIds.nav_bar);
        assertNotNull(activity.findViewById(ConfigResources.ViewIds.sidebar));
        // The web page tab holder is found by its id.
        ItemInfo web = AppState.getInstance().getEnvironment().findHolderById("WebPage");
        assertNotNull(web);
        // The holder's icon sits in the nav bar, so the tab was placed there.
        assertEquals(navBar, ((ch.miretec.ilp.android.base.TabBarHolder) web).getImageView().getParent());
        // The extended UI builds no drawer layout.
        assertTrue(activity.findViewById(ConfigResources.ViewIds.drawerLayout) == null);
    }
}
