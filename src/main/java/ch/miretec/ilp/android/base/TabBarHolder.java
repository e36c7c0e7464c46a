/*
 * Tab-bar entry that ties an ImageView to the fragment shown for that tab and stores the
 * perspective id in the inherited url field. select and deselect set the view's selected state and
 * show the matching bitmap. reset takes the held fragment out of its activity at once. The
 * detached flag is only stored here for callers to read.
 */
package ch.miretec.ilp.android.base;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.widget.ImageView;

import ch.miretec.ilp.navigation.ItemInfo;

import org.apache.log4j.Logger;

public class TabBarHolder extends ItemInfo {

    private static Logger log = Logger.getLogger(TabBarHolder.class);

    private Fragment fragment;
    private ImageView imageView;
    private boolean detached = false;
    private Bitmap selectedBitmap;
    private Bitmap normalBitmap;

    public TabBarHolder(ImageView view, String perspectiveId) {
        super();
        // The perspective id lives in the ItemInfo url, so getUrl returns it and toString prints
        // it as getPerspectiveId().
        setUrl(perspectiveId);
        this.imageView = view;
    }

    public TabBarHolder(ImageView view, Bitmap selectedBitmap, Bitmap normalBitmap, String perspectiveId) {
        // With the shorter constructor both bitmaps stay null, so select and deselect pass null to
        // setImageBitmap and the view shows no image.
        this(view, perspectiveId);
        this.selectedBitmap = selectedBitmap;
        this.normalBitmap = normalBitmap;
    }

    public void deselect() {
        imageView.setSelected(false);
        imageView.setImageBitmap(normalBitmap);
    }

    public void select() {
        imageView.setSelected(true);
        imageView.setImageBitmap(selectedBitmap);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public boolean isDetached() {
        return detached;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    @Override
    public void reset() {
        try {
            // Only a fragment still attached to an activity can be removed, because the
            // FragmentManager comes from that activity.
            if (fragment != null && fragment.getActivity() != null) {
                android.app.FragmentManager fm = fragment.getActivity().getFragmentManager();
                android.app.FragmentTransaction tx = fm.beginTransaction();
                tx.remove(fragment);
                // commitAllowingStateLoss lets the removal go through even after the activity
                // saved its state, and executePendingTransactions applies it now rather than
                // later.
                tx.commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so reset never throws; the fragment reference
            // is kept either way.
            log.warn("Could not remove fragment, reason: " + e);
        }
    }

    @Override
    public String toString() {
        // The printed labels name course and perspective fields, while the values are label,
        // description and url.
        return "AndroidTabBarHolder [getCourseId()=" + getLabel() + ", getCourseReference()=" + getDescription()
                + ", getPerspectiveId()=" + getUrl() + "]";
    }

    public Bitmap getSelectedBitmap() {
        return selectedBitmap;
    }

    public Bitmap getNormalBitmap() {
        return normalBitmap;
    }

    public void setSelectedBitmap(Bitmap selectedBitmap) {
        this.selectedBitmap = selectedBitmap;
    }

    public void setNormalBitmap(Bitmap normalBitmap) {
        this.normalBitmap = normalBitmap;
    }
}
