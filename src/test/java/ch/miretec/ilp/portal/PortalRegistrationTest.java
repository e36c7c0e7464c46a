/*
 * Runs PortalController.doRegisterUser under Robolectric, using a subclass that records message
 * boxes and turns the busy overlay into a flag. Each case starts from a complete form and changes
 * or removes fields. It then builds the register URL and checks whether the flag was set and which
 * single message appeared.
 */
package ch.miretec.ilp.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.StatusUpdaterImpl;
import ch.miretec.ilp.board.render.MessageBox.MessageState;
import ch.miretec.ilp.board.render.MessageBox.MessageTarget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The field checks of the portal's register command (portalV2/register). Message boxes and the
 * busy overlay are recorded here instead of being rendered into a web view; the busy overlay
 * marks the start of the registration at the licence server, which the test stops there.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalRegistrationTest {

    static class RecordingPortal extends PortalController {
        /**
         * Each entry is the title and message joined by "|".
         */
        final List<String> messages = new ArrayList<String>();
        boolean registrationStarted;

        RecordingPortal() {
            // The status updater is given no web view.
            super(new StatusUpdaterImpl(null), null);
        }

        @Override
        protected boolean checkNetwork() {
            return true;
        }

        @Override
        public void clearMessageHistory() {
        }

        @Override
        public void showAt(String title, String message, MessageState state, MessageTarget target) {
            messages.add(title + "|" + message);
        }

        @Override
        protected void showBusy(String message) {
            // The flag is set before the throw, so it stays true even though the throw cuts the
            // registration short.
            registrationStarted = true;
            throw new IllegalStateException("registration reached the licence server");
        }

        @Override
        protected void hideBusy() {
        }
    }

    /**
     * A LinkedHashMap keeps the fields in insertion order in the built URL.
     */
    private Map<String, String> form;

    @Before
    public void setUp() {
        Properties texts = new Properties();
        texts.put("message.field.empty", "empty: %s");
        Localizer.getCommon().addLayer(texts, "registrationTest");
        // agent is left out, and the complete form passes without it, whereas an empty agent is
        // refused below.
        form = new LinkedHashMap<String, String>();
        form.put("username", "anna@example.ch");
        form.put("password", "secret1");
        form.put("firstName", "Anna");
        form.put("lastName", "Muster");
        form.put("gender", "f");
        form.put("address", "Weg 1");
        form.put("postcode", "8000");
        form.put("city", "Bern");
        form.put("function", "Lehrerin");
        form.put("acceptTermsOfUse", "true");
    }

    private RecordingPortal register(boolean hidden) {
        StringBuilder url = new StringBuilder("http://portalV2/register?");
        for (Map.Entry<String, String> field : form.entrySet()) {
            // Values are appended as given, without URL encoding, so "%20" below arrives already
            // encoded; a trailing & stays after the last field.
            url.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        RecordingPortal portal = new RecordingPortal();
        portal.doRegisterUser(url.toString(), hidden);
        return portal;
    }

    private void assertRefused(String field, String value, String expectedMessage) {
        // Rebuilds the form and adds the localizer layer again, so each case changes a single
        // field of an otherwise valid form.
        setUp();
        form.put(field, value);
        RecordingPortal portal = register(false);
        assertFalse(field + " must stop the registration", portal.registrationStarted);
        // With only one bad field, exactly one message is expected.
        assertEquals(1, portal.messages.size());
        assertTrue(portal.messages.get(0), portal.messages.get(0).contains(expectedMessage));
    }

    @Test
    public void completeFormStartsRegistration() {
        RecordingPortal portal = register(false);
        assertTrue(portal.registrationStarted);
        assertTrue(portal.messages.isEmpty());
    }

    @Test
    public void eachInvalidFieldStopsRegistrationWithItsMessage() {
        assertRefused("username", "anna.example.ch", "message.email.invalid");
        // For keys that have no text in the added layer, the check looks for the key itself;
        // message.field.empty has "empty: %s", filled with the field's label key.
        assertRefused("password", "12345", "message.password.invalid");
        assertRefused("agent", "", "message.agent.invalid");
        // "%20" is a single space, which counts as empty.
        assertRefused("firstName", "%20", "empty: portalV2.firstName");
        assertRefused("lastName", "", "empty: portalV2.lastName");
        assertRefused("gender", "", "empty: portalV2.label.salutation");
        assertRefused("address", "", "empty: portalV2.label.address");
        assertRefused("postcode", "", "empty: portalV2.label.postcode");
        assertRefused("city", "", "empty: portalV2.label.city");
        assertRefused("function", "", "empty: portalV2.label.function");
        assertRefused("acceptTermsOfUse", "", "portalV2.text.messageBox.acceptTermsOfUse.incomplete");
    }

    @Test
    public void hiddenFormNeedsNoTermsAndAbsentFieldsAreNotChecked() {
        form.remove("acceptTermsOfUse");
        form.remove("address");
        form.remove("function");
        // With hidden set, the form passes without the terms, address and function fields, but
        // shown as a normal form it is stopped.
        assertTrue(register(true).registrationStarted);
        assertFalse(register(false).registrationStarted);
    }
}
