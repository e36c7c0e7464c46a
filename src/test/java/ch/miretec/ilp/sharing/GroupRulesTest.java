/*
 * Sends createGroup URLs to a SharingController subclass that records every message box and can
 * mark a cloud request as already running. A group without a name or courses gets a warning box
 * and nothing else. While another request runs, not even that warning appears.
 */
package ch.miretec.ilp.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.board.render.MessageBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Group rules of the sharing page (http://sharing/admin/createGroup): a group needs a name and
 * at least one course, and nothing starts while another cloud request is running. Message boxes
 * are recorded instead of being rendered into a web view.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest {

    static class RecordingSharing extends SharingController {
        final List<MessageBox> shown = new ArrayList<MessageBox>();

        RecordingSharing() {
            super(null, null);
        }

        @Override
        protected boolean checkNetwork() {
            return true;
        }

        @Override
        public void showMessageBox(MessageBox messageBox) {
            shown.add(messageBox);
        }

        void startOtherRequest() {
            // Opens a cloud session on this controller, which the later createGroup call sees as a
            // request in progress.
            startCloudSession();
        }
    }

    private static RecordingSharing createGroup(String query, boolean otherRequestRunning) throws Exception {
        RecordingSharing sharing = new RecordingSharing();
        if (otherRequestRunning) {
            sharing.startOtherRequest();
        }
        sharing.handleUrl(null, new UrlRequest("http://sharing/admin/createGroup?" + query), null);
        return sharing;
    }

    @Test
    public void groupNeedsNameAndCourses() throws Exception {
        // "%20" is a space, which counts as a missing name; courses=1 is valid, so only the name
        // message appears.
        RecordingSharing noName = createGroup("groupName=%20&courses=1", false);
        assertEquals(1, noName.shown.size());
        assertEquals("sharing.text.messageBox.create.group.failed.missingName", noName.shown.get(0).getText());
        assertEquals(MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, noName.shown.get(0).getState());

        RecordingSharing noCourse = createGroup("groupName=Klasse&courses=", false);
        assertEquals(1, noCourse.shown.size());
        assertEquals("sharing.text.messageBox.create.group.failed.missingCourse", noCourse.shown.get(0).getText());
    }

    @Test
    public void nothingStartsWhileAnotherCloudRequestRuns() throws Exception {
        // Both fields are empty here, yet no message is shown, so the running request is checked
        // before the fields.
        assertTrue(createGroup("groupName=&courses=", true).shown.isEmpty());
    }
}
