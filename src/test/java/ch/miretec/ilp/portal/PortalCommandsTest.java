package ch.miretec.ilp.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.CatalogItem;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.StatusUpdaterImpl;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.book.mo.ILPClassification;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Portal commands (http://portalV2/...) as the web view hands them to the portal: sort and
 * filter settings, and the detail pages it loads into the view.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalCommandsTest {

    private final List<String> loadedPages = new ArrayList<String>();
    private PortalController portal;
    private ResourceStore view;

    @Before
    public void setUp() {
        MandantConfig mandant = new MandantConfig();
        mandant.setName("m1");
        mandant.setEnabled(true);
        CatalogItem agent = new CatalogItem();
        agent.setName("a1");
        agent.setEnabled(true);
        agent.setCatalog(mandant);
        mandant.getEnvironments().put("a1", agent);
        MandantManager registry = new MandantManager();
        registry.getMandants().put("m1", mandant);
        AppContext.getInstance().setMandantRegistry(registry);
        AppContext.getInstance().setLibClassLoader(getClass().getClassLoader());
        AppProperties.getInstance().getConfig().setProperty("ILPView.app.code", "test");

        // The web view: loading an HTML page is isEnabled(html); every other call is ignored.
        view = (ResourceStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ResourceStore.class }, (proxy, method, args) -> {
            if (method.getName().equals("isEnabled")) {
                loadedPages.add((String) args[0]);
            }
            Class<?> type = method.getReturnType();
            return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
        });
        portal = new PortalController(new StatusUpdaterImpl(view), null);
    }

    private void command(String command) throws Exception {
        portal.handleNavigation(view, new UrlRequest("http://portalV2/" + command), null);
    }

    @Test
    public void sortCommandStoresCriteriaOfItsNavigation() throws Exception {
        command("userProperty?propertyType=sort&navigationType=my&criteria=title&order=asc");
        command("userProperty?propertyType=sort&navigationType=all&criteria=author");
        command("userProperty?propertyType=other&navigationType=all&criteria=status");
        command("userProperty?propertyType=sort&navigationType=all&criteria=");
        UserDefaults settings = UserDefaults.getDefault();
        assertEquals("title", settings.getString("portalV2.my.sort.criteria"));
        assertEquals("asc", settings.getString("portalV2.my.sort.order"));
        assertEquals("author", settings.getString("portalV2.all.sort.criteria"));
        assertEquals("the order defaults to descending", "desc", settings.getString("portalV2.all.sort.order"));
    }

    @Test
    public void filtersSetLanguageAndClearClassifications() throws Exception {
        ILPClassification category = new ILPClassification();
        ILPClassification location = new ILPClassification();
        portal.setMainClassification(category);
        portal.setSubClassification(location);
        command("filter/category?value=");
        assertNull("an empty category value clears the category", portal.getMainClassification());
        assertSame("and keeps the location", location, portal.getSubClassification());

        portal.setMainClassification(category);
        command("filter/language?value=EN");
        assertEquals("EN", portal.getLanguage());
        assertNull("a language change clears both classifications", portal.getMainClassification());
        assertNull(portal.getSubClassification());
    }

    @Test
    public void detailCommandsLoadTheirPages() throws Exception {
        command("detail/loginView?");
        command("detail/registerView?");
        command("detail/logoutView?");
        assertEquals(3, loadedPages.size());
        assertTrue(loadedPages.get(0), loadedPages.get(0).contains("action=\"ilp://portalV2/login\""));
        assertTrue(loadedPages.get(1), loadedPages.get(1).contains("action=\"ilp://portalV2/registerUser\""));
        assertTrue(loadedPages.get(2), loadedPages.get(2).contains("action=\"ilp://portalV2/logout\""));
    }
}
