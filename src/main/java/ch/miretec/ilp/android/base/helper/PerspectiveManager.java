/*
 * Switches the visible perspective by adding, hiding, showing or removing the fragment of each tab
 * bar holder in the app state's environment. After a switch it deselects every holder, selects the
 * target holder and sends a perspectiveIdChanged event. init must run before any method that
 * touches the activity. start clears the cached bar views so the next getter looks them up again.
 * The class also builds tab bar holders with square icon views, and layout spacers.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TableRow;

import java.util.Map;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.TabBarHolder;
import ch.miretec.ilp.navigation.ItemInfo;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.CourseKeys;

import org.apache.commons.collections.map.HashedMap;
import org.apache.log4j.Logger;

/**
 * Is responsible for changing perspectives (environment) to
 * select a tab bar item and change its icon.
 *
 */
public class PerspectiveManager extends CourseKeys {

	private static Logger logger = Logger.getLogger(PerspectiveManager.class);

	private Activity activity;
	private int containerId;

	private LinearLayout toolBar;
	private LinearLayout navBar;
	private LinearLayout footerBar;

	/**
	 * Call this before startWith, the bar getters or the view factories, which all use the
	 * activity. containerId is the view that perspective fragments are added into.
	 */
	public void init(Activity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
	}

	@Override
	public void start() {
		// Reset cache for new app environment
		navBar = null;
		toolBar = null;
		footerBar = null;
	}

	/**
	 * Lazy lookup. The first found view is cached, but a null result is not kept, so the lookup
	 * repeats on the next call.
	 */
	public LinearLayout getToolBar() {
		if (toolBar == null) {
			toolBar = (LinearLayout) activity.findViewById(ResourceIds.ItemIds.tool_bar);
		}
		return toolBar;
	}

	public LinearLayout getNavBar() {
		if (navBar == null) {
			navBar = (LinearLayout) activity.findViewById(ResourceIds.ItemIds.nav_bar);
		}
		return navBar;
	}

	public LinearLayout getFooterBar() {
		if (footerBar == null) {
			footerBar = (LinearLayout) activity.findViewById(ResourceIds.ItemIds.footer_bar);
		}
		return footerBar;
	}

	/**
	 * Fragments that implement this and are not hidden take the remove-and-re-add path in
	 * startWith instead of the hide-and-show path.
	 */
	public interface PerspectiveFragment {
	}

	/**
	 * Returns early with a log entry when there is no holder or fragment, when the id equals the
	 * current environment type, or when init gave no activity. "Portal" passes the already-active
	 * check every time. Exceptions are logged, not thrown, so callers get no failure signal.
	 */
	@Override
	public void startWith(String perspectiveId) {
		try {
			// Get the holder of the perspective
			TabBarHolder holder = (TabBarHolder) AppState.getInstance().getEnvironment().findHolderById(perspectiveId);
			if (holder == null) {
				logger.error("No holder defined for " + perspectiveId);
				return;
			}
			Fragment fragment = holder.getFragment();
			if (fragment == null) {
				logger.error("No perspective fragment defined for " + perspectiveId);
				return;
			}
			if (perspectiveId.equals(AppState.getInstance().getEnvironmentType()) && !perspectiveId.equals("Portal")) {
				// Already shown
				logger.warn("Perspective with id " + perspectiveId + " is already active");
				return;
			}
			if (activity == null) {
				logger.warn("Returning due to activity null");
				return;
			}
			FragmentManager fragmentManager = activity.getFragmentManager();
			// Every added fragment of a holder that is not detached is removed, the target
			// included. The target is then added fresh, tagged with its perspective id.
			if (fragment instanceof PerspectiveFragment && !fragment.isHidden()) {
				removeInactiveFragments();
				fragmentManager = activity.getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.add(containerId, fragment, perspectiveId);
				ft.commitAllowingStateLoss();
				// Executing now makes the new state visible to later findFragmentByTag and
				// isHidden checks.
				fragmentManager.executePendingTransactions();
			} else {
				// The fragment is added only on its first switch, found again by its tag, and
				// reused after that.
				if (fragmentManager.findFragmentByTag(perspectiveId) == null) {
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.add(containerId, fragment, perspectiveId);
					ft.commitAllowingStateLoss();
					fragmentManager.executePendingTransactions();
				}
				// This also hides the target. Example: switching from A to B when both are added
				// hides both, and the next step shows B.
				hideAllFragments();
				// If the fragment carries a different tag or is not hidden, nothing is shown and
				// an error is logged.
				if (fragmentManager.findFragmentByTag(perspectiveId) != null && fragment.isHidden()) {
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.show(fragment);
					ft.commitAllowingStateLoss();
					fragmentManager.executePendingTransactions();
				} else {
					logger.error("No fragment shown for perspective id " + perspectiveId);
				}
			}
			// The already-active check at the top compares against this value, which is set only
			// after the fragment work.
			AppState.getInstance().setEnvironmentType(perspectiveId);
			
			// Deselect all holders, then select the new one
			refreshHolders();

			// Selection happens after refreshHolders has deselected every holder.
			holder.select();
			// Now tell app state
			Map<String,Object> parameters = new HashedMap();
			parameters.put("id", perspectiveId);
			AppState.getInstance().getEnvironment().sendEvent("perspectiveIdChanged", parameters);
		} catch (Exception e) {
			logger.error("Could not select perpective with id " + perspectiveId + ", reason: ", e);
		}
	}

	/**
	 * Skips holders with no fragment, with a fragment that is not added, or that report detached.
	 * Each removal is committed and executed as its own transaction.
	 */
	private void removeInactiveFragments() {
		for (ItemInfo itemInfo : AppState.getInstance().getEnvironment().getHolders()) {
			TabBarHolder tabBarHolder = (TabBarHolder) itemInfo;
			Fragment fragment = tabBarHolder.getFragment();
			if (fragment == null || !fragment.isAdded() || tabBarHolder.isDetached()) {
				continue;
			}
			FragmentManager fragmentManager = activity.getFragmentManager();
			logger.debug("** Removing perspective with tag " + fragment.getTag());
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}
	}

	/**
	 * All hides go into one transaction committed at the end. deselect runs on every holder, even
	 * one without a fragment.
	 */
	private void hideAllFragments() {
		FragmentManager fragmentManager = activity.getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		for (ItemInfo itemInfo : AppState.getInstance().getEnvironment().getHolders()) {
			TabBarHolder tabBarHolder = (TabBarHolder) itemInfo;
			tabBarHolder.deselect();
			Fragment fragment = tabBarHolder.getFragment();
			if (fragment == null || !fragment.isAdded()) {
				continue;
			}
			ft.hide(fragment);
			logger.debug("** Hiding perspective with tag " + fragment.getTag());
		}
		ft.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
	}

	/**
	 * Weight 1 lets spacers share leftover row space. The height is 20 dp in pixels, e.g. density
	 * 2.0 gives 40 px.
	 */
	public Space createSpacer() {
		float density = activity.getResources().getDisplayMetrics().density;
		Space space;
		space = new Space(activity);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		layoutParams.weight = 1;
		layoutParams.height = (int) (20 * density);
		space.setLayoutParams(layoutParams);
		return space;
	}

	public TabBarHolder createHolder(String id, String contentDescription, Bitmap bitmapSelected, Bitmap bitmapUnselected, String displayName, String url) {
		ImageView icon = createIcon(id, contentDescription, bitmapSelected, bitmapUnselected);
		TabBarHolder tabBarHolder = new TabBarHolder(icon, bitmapSelected, bitmapUnselected, displayName);
		// A non-null url is stored as the holder's icon name; otherwise the holder keeps what its
		// constructor set.
		if (url != null) {
			tabBarHolder.setIconName(url);
		}
		return tabBarHolder;
	}
	
	private ImageView createIcon(	String id,
														String contentDescription,
														Bitmap bitmapSelected,
														Bitmap bitmapUnselected) {
		float density = activity.getResources().getDisplayMetrics().density;
		ImageView iconView;
		iconView = new ImageView(activity);
		iconView.setTag(id);
		iconView.setContentDescription(contentDescription);
		// Append a top margin to the icon
		int marginTop = (int) (1.0f * density);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, marginTop, 0, 0);
		// Width and height both use the ICON_SIZE dimension in pixels, so the icon is square.
		int width = activity.getResources().getDimensionPixelOffset(ResourceIds.Dimens.ICON_SIZE);
		int height = width;
		layoutParams.width = width;
		layoutParams.height = height;
		iconView.setLayoutParams(layoutParams);
		iconView.setImageBitmap(iconView.isSelected() ? bitmapSelected : bitmapUnselected);
		return iconView;
	}
	
	public void removeIcon(String id) {
		final LinearLayout navBar = getNavBar();
		// The view is found by the tag createIcon set from the id. Only the removal is posted to
		// the UI thread.
		final ImageView icon = (ImageView) navBar.findViewWithTag(id);
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				navBar.removeView(icon);
			}
		});
	}

	public void refreshHolders() {
		for (ItemInfo itemInfo : AppState.getInstance().getEnvironment().getHolders()) {
			((TabBarHolder) itemInfo).deselect();
		}
	}

	/**
	 * No executePendingTransactions follows the commit, so the removal waits until the fragment
	 * manager runs its queue.
	 */
	public void removeFragment(TabBarHolder tabBarHolder) {
		Fragment fragment = tabBarHolder.getFragment();
		if (fragment == null || !fragment.isAdded()) {
			return;
		}
		FragmentManager fragmentManager = activity.getFragmentManager();
		logger.debug("** Removing perspective with tag " + fragment.getTag());
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.remove(fragment);
		ft.commitAllowingStateLoss();
	}
	
}
