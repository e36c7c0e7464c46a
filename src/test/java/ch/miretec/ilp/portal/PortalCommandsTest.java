package ch.miretec.ilp.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.CatalogItem;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.MandantManager;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.StatusUpdaterImpl;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.book.course.BookDbSetup;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * Portal commands (http://portalV2/...) as the web view hands them to the portal: sort and
 * filter settings, the detail pages it loads into the view, and the course detail's offer to take
 * over the data of an earlier edition.
 */
public class PortalCommandsTest extends BookDbSetup {

    /**
     * Holds the HTML of every loadHtml call on the proxy view, in call order, so each detail
     * command's page can be found by its index.
     */
    private final List<String> loadedPages = new ArrayList<String>();
    private PortalController portal;
    private ResourceStore view;

    @Before
    public void setUp() {
        // Mandant m1 with one enabled agent a1; the agent's back link to its catalog and the map
        // entry are both set by hand.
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

        // The web view: loading an HTML page is loadHtml(html); every other call is ignored.
        view = (ResourceStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ResourceStore.class }, (proxy, method, args) -> {
            if (method.getName().equals("loadHtml")) {
                loadedPages.add((String) args[0]);
            }
            // A proxy that returns null for a primitive return type makes the call throw
            // NullPointerException, so boolean methods get false, int methods get 0, and all other
            // return types get null.
            Class<?> type = method.getReturnType();
            return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
        });
        // The status updater and each handled command are given the same proxy view.
        portal = new PortalController(new StatusUpdaterImpl(view), null);
    }

    private void command(String command) throws Exception {
        // Adds the portal scheme and host; the command string carries its own path and query.
        portal.handleNavigation(view, new UrlRequest("http://portalV2/" + command), null);
    }

    @Test
    public void sortCommandStoresCriteriaOfItsNavigation() throws Exception {
        // The third command has another propertyType and the fourth an empty criteria, and the
        // assertions show that neither replaces "author".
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

        // The main classification is set again so that the language command has both
        // classifications to clear.
        portal.setMainClassification(category);
        command("filter/language?value=EN");
        assertEquals("EN", portal.getLanguage());
        assertNull("a language change clears both classifications", portal.getMainClassification());
        assertNull(portal.getSubClassification());
    }

    @Test
    public void courseDetailOffersTheMigrationFromTheMappedEdition() throws Exception {
        Properties texts = new Properties();
        texts.setProperty("portalV2.message.migrateDataFromEdition", "Daten aus der Auflage %s übernehmen?");
        // Adds a message text with one %s for the edition, layered under its own name so it can be
        // removed after rendering.
        Localizer.getCommon().addLayer(texts, "portalCommandsTest");
        // Two editions of course C1 share issue I1 and are told apart by references R1 and R2; the
        // R1 edition is the source.
        ILPCourseDef source = loadCatalog("<catalog mandantId='m1' name='c' version='1'>"
                + "<course courseId='C1' reference='R1' edition='1'><issues><issue issueId='I1'><title>A</title></issue></issues></course>"
                + "<course courseId='C1' reference='R2' edition='2'><issues><issue issueId='I1'><title>A</title></issue></issues></course></catalog>", "C1", "R1");
        ILPCourseDef target = BookRepository.getInstance().findCourseByIdAndReference("C1", "R2");
        // Gives the source's only issue a sync date and saves it before the offer is rendered.
        ILPIssueDef synced = source.getIssues().iterator().next();
        synced.setLastSync(new Date());
        PersistenceManager.getInstance().getIssueDefDao().update(synced);
        // Writes a mapping into the target's mappings directory that maps R1 edition 1 to R2
        // edition 2.
        FileUtils.writeStringToFile(new File(CourseSettings.getInstance().getMappingsDirectory(target), "map.xml"),
                "<mapping><sourceCourse courseId='C1' reference='R1' edition='1'/><targetCourse courseId='C1' reference='R2' edition='2'/></mapping>",
                StandardCharsets.UTF_8);
        // The placeholder is replaced by a link that carries both primary keys, with & escaped as
        // &amp;, and %s is filled with edition 1.
        String offer = portal.getPageBuilder().renderMigratableActions("${migratableActionItems}", target);
        // The layer is removed before the assertion, so a failed check does not leave the text in
        // the shared Localizer for later tests.
        Localizer.getCommon().removeLayer("portalCommandsTest");
        assertTrue(offer, offer.contains("<a href=\"ilp://portalV2/migrate?fromCourse=" + source.getPk() + "&amp;toCourse=" + target.getPk()
                + "\">Daten aus der Auflage 1 übernehmen?</a>"));
    }

    @Test
    public void detailCommandsLoadTheirPages() throws Exception {
        command("detail/loginView?");
        command("detail/registerView?");
        command("detail/logoutView?");
        // Each detail command loads exactly one page, in the order the commands were sent.
        assertEquals(3, loadedPages.size());
        assertTrue(loadedPages.get(0), loadedPages.get(0).contains("action=\"ilp://portalV2/login\""));
        assertTrue(loadedPages.get(1), loadedPages.get(1).contains("action=\"ilp://portalV2/registerUser\""));
        assertTrue(loadedPages.get(2), loadedPages.get(2).contains("action=\"ilp://portalV2/logout\""));
    }
}
