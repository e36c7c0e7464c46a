/*
 * Checks that a notice can be shown again once an earlier notice with the same text has expired.
 */
package ch.miretec.ilp.android.base.helper;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    @Test
    public void aNoticeIsShownAgainAfterTheSameNoticeExpired() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogHelper helper = new DialogHelper(activity);
        helper.showNotice("Gespeichert", null, 1);
        // Advances the main looper's clock two seconds so the first notice's expiry runs before
        // the same text is shown again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        helper.showNotice("Gespeichert", null, 1);
        ShadowLooper.idleMainLooper();
        // The notice appears as a popup window, so the latest window's state tells whether the
        // second call showed it.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }
}
