package ch.miretec.ilp.diginale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ch.miretec.ilp.base.browser.StatusUpdaterImpl;
import ch.miretec.ilp.board.render.MessageBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Voucher rules of the diginale membership portal.
 */
@RunWith(RobolectricTestRunner.class)
public class VoucherRulesTest {

    /**
     * Promotion codes ("digi..." in any case) are refused before any booklet check or activation:
     * no login controller is given, so reaching the activation would fail.
     */
    @Test
    public void promotionCodesAreRefusedBeforeActivation() {
        for (String code : new String[] { "digi4711", "DiGi4711" }) {
            PortalMembershipView portal = new PortalMembershipView(new StatusUpdaterImpl(null), null);
            assertFalse(portal.activateCoupon(null, "anna@example.ch", "secret", code, null));
            assertEquals(1, portal.getMessageBoxes().size());
            MessageBox box = portal.getMessageBoxes().get(0);
            assertEquals(MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, box.getState());
            assertEquals("message.activationKey.onlyPromoCode.text", box.getText());
        }
    }

    /** The download voucher is the booklet id followed by the last two characters of the order number. */
    @Test
    public void downloadVoucherJoinsBookletAndOrderNumber() {
        assertEquals("ABCD23", PortalMembershipView.buildVoucherCode("ABCD", "X123"));
        assertEquals("", PortalMembershipView.buildVoucherCode("ABC", "X123"));
        assertEquals("", PortalMembershipView.buildVoucherCode("ABCD", "3"));
        assertEquals("", PortalMembershipView.buildVoucherCode(null, "X123"));
    }
}
