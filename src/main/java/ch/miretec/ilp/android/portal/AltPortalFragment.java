/*
 * Portal fragment variant that inflates its own layout, attaches the settings fragment in a
 * dedicated settings view, and leaves toolbar setup empty.
 */
package ch.miretec.ilp.android.portal;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import ch.miretec.ilp.android.resources.R;

/**
 * Portal fragment with its own layout and settings container, without toolbar buttons.
 */
public class AltPortalFragment extends PortalFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.f_portal;
    }

    @Override
    protected void showSettingsFragment() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        if (settingsFragment != null && settingsFragment.isAdded()) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Targets settingsView, not the containerView the base class uses. The rest of the steps
        // match the base class.
        fragmentTransaction.add(R.id.settingsView, settingsFragment);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Left empty, so no toolbar buttons get listeners and updateLogo is not called.
     */
    @Override
    protected void initButtons() {
    }
}
