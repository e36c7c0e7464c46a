/*
 * PageRenderer's placeholder helpers, page finishing and message box builder are tested on an
 * instance whose layout template is empty. A label.ok text layer, the app code demo and the test
 * class loader are set before each test. The layer is removed after each test.
 */
package ch.miretec.ilp.board.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Template filling: localized placeholders, the page globals and message boxes with commands.
 */
public class PageRendererTest {

    /**
     * Constructed with nulls; the empty layout template means no template file is needed.
     */
    private final PageRenderer renderer = new PageRenderer(null, null) {
        @Override
        protected String getLayoutTemplate() {
            return "";
        }
    };

    @Before
    public void texts() {
        Properties texts = new Properties();
        texts.setProperty("label.ok", "OK");
        Localizer.getCommon().addLayer(texts, "pageRendererTest");
        AppProperties.getInstance().getConfig().setProperty("ILPView.app.code", "demo");
        AppContext.getInstance().setLibClassLoader(getClass().getClassLoader());
    }

    @After
    public void dropTexts() {
        Localizer.getCommon().removeLayer("pageRendererTest");
    }

    @Test
    public void placeholdersTakeLocalizedTexts() {
        // replacePlaceholder fills every occurrence of the key and fillPlaceholder only the first.
        // replaceText replaces only the first literal token, so ${n}-${n} becomes 1-${n}.
        assertEquals("OK and OK", renderer.replacePlaceholder("label.ok", "${label.ok} and ${label.ok}"));
        assertEquals("OK and ${label.ok}", renderer.fillPlaceholder("label.ok", "${label.ok} and ${label.ok}"));
        assertEquals("1-${n}", renderer.replaceText("${n}", "1", "${n}-${n}"));
    }

    @Test
    public void finishedPageHasItsGlobalsAndNoUnfilledPlaceholders() {
        String page = renderer.finishPage("<body class='${app.code} ${cssThemeSuffix}'>${unknown}<img src='http://bundle/a.png'/>${a b}</body>");
        assertEquals("<body class='demo default'><img src='http://localhost/bundle/a.png'/>${a b}</body>", page);
    }

    @Test
    public void messageBoxCarriesItsCommands() {
        // With an empty layout the box comes back alone. The apostrophe is escaped as &apos;, the
        // fifth argument false gives the pHidden class, and each ActionLink becomes a command
        // anchor.
        String box = renderer.buildMessageBox("", "It's done", "Saved", "success", false,
                Arrays.asList(new ActionLink("undo", "Undo"), new ActionLink("redo", "Redo")));
        assertTrue(box.contains("It&apos;s done"));
        assertTrue(box.contains("<span>Saved</span>"));
        assertTrue(box.contains("messageBox success pHidden"));
        assertTrue(box.contains("+'undo';return false;\">Undo</a>"));
        assertTrue(box.contains("+'redo';return false;\">Redo</a>"));
        assertFalse(box.contains("reduced"));

        // With a layout, the box replaces ${messageBox}; the fifth argument true drops pHidden and
        // marks the command as reduced.
        String single = renderer.buildMessageBox("<main>${messageBox}</main>", "t", "m", "info", true,
                Collections.singletonList(new ActionLink("undo", "Undo")));
        assertTrue(single.startsWith("<main><div class=\"messageBox info \">"));
        assertTrue(single.contains("class=\"pCommand reduced\""));
    }
}
