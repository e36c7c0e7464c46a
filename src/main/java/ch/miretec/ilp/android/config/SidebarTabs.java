/*
 * Builds and maintains the app's sidebar of tabs. buildSidebar first clears the bars and the
 * environment's shared holder list, then adds the portal tab, one tab per course with loaded
 * content, the web page tab and, depending on settings, the global search, LMS, sharing and debug
 * log entries. Each tab is a TabBarHolder made by the PerspectiveManager bootstrap; its image view
 * goes into the toolbar, nav bar or footer bar, and the holder is registered in AppState's
 * environment holder list. Course tabs are recognised by having both label and description set,
 * which addCourseTab, hasCourseTab and reorderTabs all rely on. In simple UI mode, dividers,
 * clearing of the bars and views placed through addTabAt are skipped, so mostly just the holders
 * are tracked.
 */
package ch.miretec.ilp.android.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.TabBarHolder;
import ch.miretec.ilp.android.base.dialog.BundleDialog;
import ch.miretec.ilp.android.base.helper.PerspectiveManager;
import ch.miretec.ilp.android.browser.TocHostFragment;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.cloud.CloudServiceType;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.Marker;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.navigation.ItemInfo;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.List;

import org.apache.log4j.Logger;

public class SidebarTabs implements Marker {
    private static Logger logger = Logger.getLogger(SidebarTabs.class);

    /**
     * Used for resources, dialogs and posting work to the UI thread; buildSidebar replaces it with
     * the activity it is given.
     */
    private Activity activity;

    public SidebarTabs(Activity activity) {
        this.activity = activity;
    }

    /**
     * The app bootstrap is cast to PerspectiveManager, so every helper call here requires the
     * bootstrap to be one; otherwise the cast throws a ClassCastException on first use.
     */
    private PerspectiveManager getHelper() {
        return (PerspectiveManager) AppState.getInstance().getBootstrap();
    }

    /**
     * Build sidebar
     * @param portalFragmentClass
     * @param splitViewFragmentClass
     * @param webPageFragmentClass
     * @param globalSearchFragmentClass
     * @param sharingFragmentClass
     * @param lmsFragmentClass
     * @param activity
     */
    public void buildSidebar(Class<?> portalFragmentClass, Class<?> splitViewFragmentClass, Class<?> webPageFragmentClass,
                             Class<?> globalSearchFragmentClass, Class<?> sharingFragmentClass, Class<?> lmsFragmentClass,
                             Activity activity) {
        try {
            this.activity = activity;
            // Clearing first empties the holder list, so a rebuild does not keep stale holders and
            // hasCourseTab finds no leftover course tabs, which means every course tab is created
            // again.
            clearSidebar();
            // Each fragment class needs an accessible no-argument constructor; if instantiation
            // fails, the InstantiationException or IllegalAccessException is caught at the end and
            // the rest of the sidebar is not built.
            addPortalTab((Fragment) portalFragmentClass.newInstance());
            addDivider();
            // Courses arrive in tab order, and only those whose content has been loaded get a tab;
            // each course gets its own fragment instance.
            for(ILPCourseDef courseDef : BookRepository.getInstance().findCoursesWithTabOrder()) {
                if (CourseAccess.hasLoadedContent(courseDef)) {
                    Fragment fragment = (Fragment) splitViewFragmentClass.newInstance();
                    // setCourse below runs whether or not addCourseTab actually created a holder
                    // for this fragment; failures there are logged per course so the loop goes on
                    // with the next course.
                    addCourseTab(courseDef, fragment, activity);
                    try {
                        if (fragment instanceof TocHostFragment) {
                            ((TocHostFragment) fragment).setCourse(courseDef);
                        } else {
                            logger.warn("Could not set current course on fragment" + fragment.getClass() + ", reason: Fragment is not an instance of SplitViewFragment");
                        }
                    } catch (Exception e) {
                        logger.error("Could not setCourse for split view fragment on: " + splitViewFragmentClass + ". " + e);
                    }
                }
            }
            addDivider();
            addWebPageTab((Fragment) webPageFragmentClass.newInstance());
            // The global search tab appears only when this property is true; a missing property
            // counts as false.
            if (AppProperties.getInstance().getBoolean("ILPView.global.search", false)) {
                addGlobalSearchTab((Fragment) globalSearchFragmentClass.newInstance());
            }

            // Add LMSTab
            try {
                // The LMS tab is added only when a login URL is configured. Failures here are
                // caught separately, so the sharing and debug entries are still built.
                if (AuthSettings.getInstance().getLmsLoginUrl() != null) {
                    addLmsTab((Fragment) lmsFragmentClass.newInstance());
                }
            } catch (Exception e) {
                logger.error("Could not create perspective for LMS, reason: " + e);
            }

            addDivider();

            // The sharing tab needs S3 to be available.
            if(SyncFolders.isAmazonS3Available()) {
                addSharingTab((Fragment) sharingFragmentClass.newInstance());
            }
            // The log or debug entry exists only in test and debug environments, never in release.
            if (AuthSettings.getInstance().getEnvironmentType() == AppUtils.EnvironmentType.ENVIRONMENT_TYPE_TEST ||
                    AuthSettings.getInstance().getEnvironmentType() == AppUtils.EnvironmentType.ENVIRONMENT_TYPE_DEBUG) {
                TabBarHolder holder = createLogTab();
                // createLogTab returns null in the full UI, where it adds a plain log button, so a
                // holder is registered only in simple UI mode.
                if (ApplicationSettings.getInstance().isSimpleUi() && holder != null) {
                    AppState.getInstance().getEnvironment().getHolders().add(holder);
                }
            }
        } catch (SchemaException e) {
            // A schema error while fetching courses stops the build; the tabs added before the
            // error stay in place.
            logger.error("Could not fetch courses to show", e);
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error("Could not instantiate fragment", e);
        }
    }

    /**
     * Add divider
     */
    private void addDivider() {
        // A divider is a spacer view in the nav bar and is left out in simple UI.
        if (!ApplicationSettings.getInstance().isSimpleUi()) {
            getHelper().getNavBar().addView(getHelper().createSpacer());
        }
    }

    /**
     * Remove all sidebar items
     */
    protected void clearSidebar() {
        // The bars are only touched outside simple UI. The toolbar and footer bar may be absent
        // and are null-checked, while the nav bar is assumed to exist.
        if (!ApplicationSettings.getInstance().isSimpleUi()) {
            LinearLayout vg = getHelper().getToolBar();
            if (vg != null) {
                vg.removeAllViews();
            }
            getHelper().getNavBar().removeAllViews();
            LinearLayout footerBarVG = getHelper().getFooterBar();
            if (footerBarVG != null) {
                footerBarVG.removeAllViews();
            }
        }
        // Every holder is reset before the list is emptied; resetting and clearing happen in both
        // UI modes.
        for (ItemInfo item : AppState.getInstance().getEnvironment().getHolders()) {
            // Help cleanup
            item.reset();
        }
        AppState.getInstance().getEnvironment().getHolders().clear();
    }

    /**
     * Add portal tab
     */
    protected void addPortalTab(Fragment fragment) {
        // The portal goes into the toolbar rather than the nav bar. It is the only tab here that
        // is explicitly enabled, and after a build it is the first holder in the list.
        TabBarHolder holder = createPortalTab(getHelper().getToolBar(), "Portal");
        holder.setDetached(true);
        holder.setEnabled(true);
        holder.setFragment(fragment);
        AppState.getInstance().getEnvironment().getHolders().add(holder);
    }

    /**
     * Add web page fragment tab
     */
    private void addWebPageTab(Fragment fragment) {
        TabBarHolder holder = createWebTab(getHelper().getNavBar(), "WebPage");
        holder.setDetached(true);
        holder.setFragment(fragment);
        AppState.getInstance().getEnvironment().getHolders().add(holder);
    }

    /**
     * Add global search fragment tab
     */
    private void addGlobalSearchTab(Fragment fragment) {
        TabBarHolder holder = createGlobalSearchTab(getHelper().getNavBar(), "GlobalSearch");
        holder.setDetached(true);
        holder.setFragment(fragment);
        AppState.getInstance().getEnvironment().getHolders().add(holder);
    }

    /**
     * Add sharing fragment tab
     */
    private void addSharingTab(Fragment fragment) {
        LinearLayout footerBarVG = getHelper().getFooterBar();
        // The sharing icon goes into the footer bar when there is one, and falls back to the nav
        // bar otherwise.
        TabBarHolder holder = createSharingTab(footerBarVG == null ? getHelper().getNavBar() : footerBarVG, "sharing");
        holder.setDetached(true);
        holder.setFragment(fragment);
        // The holder must be registered before updateCloudState runs, because that method looks
        // the sharing holder up in the environment and does nothing if it is missing.
        AppState.getInstance().getEnvironment().getHolders().add(holder);
        // Initialize cloud state
        if(AuthSettings.getInstance().getLinkedCloudService() == CloudServiceType.CloudServiceKind.CLOUD_SERVICE_NONE) {
            updateCloudState(CloudServiceType.ConnectionState.CLOUD_STATE_NOCLOUD);
        } else if(AppContext.getInstance().getFolders().isConnected()) {
            updateCloudState(CloudServiceType.ConnectionState.CLOUD_STATE_CONNECTED);
        } else {
            updateCloudState(CloudServiceType.ConnectionState.CLOUD_STATE_DISCONNECTED);
        }
    }

    /**
     * Add course tabs
     */
    protected void addCourseTab(ILPCourseDef courseDef, Fragment fragment, Activity activity) {
        // Duplicates are skipped: a course that already has a holder with the same course id and
        // reference gets no second tab.
        if(!hasCourseTab(courseDef)) {
            LinearLayout tabLayout = getHelper().getNavBar();

            List<ItemInfo> currentItems = AppState.getInstance().getEnvironment().getHolders();
            // The nav bar index starts at 1 to skip the divider that follows the portal, and grows
            // by one for each registered course holder. For example, with two course holders
            // present, tabOrder is 3, so the new icon goes after the divider and the two existing
            // course icons.
            int tabOrder = 1;
            for (int i = 0; i < currentItems.size(); i++) {
                ItemInfo item = currentItems.get(i);
                if (item.getLabel() != null && item.getDescription() != null) {
                    // We found a course tab
                    tabOrder++;
                }
            }

            TabBarHolder holder = createCourseTab(courseDef, tabLayout, activity, tabOrder);
            // createCourseTab returns null when the course has no symbol images, and the course
            // then gets no tab.
            if(holder == null) {
                return;
            }
            holder.setFragment(fragment);
            holder.setLabel(courseDef.getCourseId());
            holder.setDescription(courseDef.getReference());

            // Insert before the first item without a reference, or at the end
            int position = AppState.getInstance().getEnvironment().getHolders().size();
            for (int i = 1; i < AppState.getInstance().getEnvironment().getHolders().size(); i++) {
                ItemInfo item = AppState.getInstance().getEnvironment().getHolders().get(i);
                if (item.getDescription() == null) {
                    position = i;
                    break;
                }
            }
            AppState.getInstance().getEnvironment().getHolders().add(position, holder);
        }
    }

    /**
     * Add lms tab
     * @param fragment
     */
    public void addLmsTab(Fragment fragment) {
        // Unlike the other tabs, the LMS holder is not marked detached.
        TabBarHolder holder = createLmsTab(getHelper().getNavBar(), "LMS");
        holder.setFragment(fragment);
        AppState.getInstance().getEnvironment().getHolders().add(holder);
    }

    /**
     * Check if course tab is already present
     * @param courseDef
     * @return
     */
    protected boolean hasCourseTab(ILPCourseDef courseDef) {
        for (ItemInfo item : AppState.getInstance().getEnvironment().getHolders()) {
            // A match needs both the course id and the reference to be equal. The course's own id
            // and reference are dereferenced, so they must not be null.
            if (courseDef.getCourseId().equals(item.getLabel()) && courseDef.getReference().equals(item.getDescription())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the tab of a course
     * @param courseDef
     */
    public void removeCourseTab(ILPCourseDef courseDef) {
        // The icon is removed by course key only outside simple UI, while the holder and its
        // fragment are removed in both modes.
        String key = getHelper().courseKey(courseDef);
        if (!ApplicationSettings.getInstance().isSimpleUi()) {
            getHelper().removeIcon(key);
        }

        // Remove tab item
        final ItemInfo tab = AppState.getInstance().getEnvironment().findHolderByCourse(courseDef.getCourseId(), courseDef.getReference());
        AppState.getInstance().getEnvironment().getHolders().remove(tab);
        getHelper().removeFragment((TabBarHolder) tab);
    }

    /**
     * Create the tab for a course
     * @param courseDef
     * @param synthNameHosting
     * @param activity
     * @param courseIndex
     * @return
     */
    protected TabBarHolder createCourseTab(ILPCourseDef courseDef, LinearLayout synthNameHosting, Activity activity, int courseIndex) {
        // A null course yields no holder, and addCourseTab then adds nothing.
        if (courseDef == null) {
            return null;
        }
        String styleName = getHelper().courseKey(courseDef);

        String courseTitle = courseDef.getTitle();

        // The flag true gives the normal symbol and false the selected one; both are needed, or no
        // holder is made.
        ImageResource normalImageResource = ApplicationSettings.getInstance().getSymbolImage(courseDef, true);
        ImageResource selectImageResource = ApplicationSettings.getInstance().getSymbolImage(courseDef, false);

        if (normalImageResource != null && selectImageResource != null) {
            Bitmap normalImage = (Bitmap) normalImageResource.getImage();
            Bitmap selectImage = (Bitmap) selectImageResource.getImage();

            // The arguments are the style key, title, normal and selected bitmaps, the perspective
            // key and the display title.
            final TabBarHolder holder = getHelper().createHolder(styleName, courseTitle, normalImage, selectImage, getHelper().perspectiveKey(courseDef), courseDef.getTitle());

            holder.getImageView().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only select the tab if it is not selected yet
                    if (!holder.getImageView().isSelected()) {
                        AppState.getInstance().getEnvironment().activateHolder(holder);
                    }
                }
            });

            holder.getImageView().setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View view) {
                    // A long press on any course icon opens the BundleDialog for reordering course
                    // tabs.
                    logger.info("Showing menu for reordering courses.");
                    // Launch dialog
                    showTabOrderDialog(activity);
                    return true;
                }
            });
            // The view is inserted later on the UI thread, so the caller may register the holder
            // before its icon appears; the label and description are set right away, without
            // waiting.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The code appends instead of inserting when the index is negative, the layout
                    // is missing, or the layout has fewer children than the index, since addView
                    // with an index past the child count throws. For example, 2 children and index
                    // 3 appends. addTabAt then uses the nav bar and does nothing in simple UI.
                    if (courseIndex < 0 || synthNameHosting == null || synthNameHosting.getChildCount() < courseIndex) {
                        addTab(holder);
                    } else {
                        addTabAt(holder, courseIndex);
                    }

                }
            });

            holder.setLabel(courseDef.getCourseId());
            holder.setDescription(courseDef.getReference());

            return holder;
        }

        return null;
    }

    /**
     * Show dialog for reordering course tabs
     * @param activity
     */
    protected void showTabOrderDialog(Activity activity) {
        BundleDialog tabOrderDialog = new BundleDialog();
        tabOrderDialog.show(activity.getFragmentManager(), "tabOrderDialog");
    }

    /**
     * Create portal tab
     */
    protected TabBarHolder createPortalTab(LinearLayout synthNameHosting, String perspectiveKey) {
        String homeNameOn = Localizer.getCommon().get("label.portal");
        String iconOff = null;
        String iconOn = null;
        // Outside release builds the debug home icons are tried first. If either one fails to
        // load, or in release, the regular home icons are used instead. Simple UI uses one phone
        // icon for both states.
        if (AuthSettings.getInstance().getEnvironmentType() != AppUtils.EnvironmentType.ENVIRONMENT_TYPE_RELEASE) {
            iconOff = ApplicationSettings.getInstance().isSimpleUi() ? "icons/phone/home_debug_phone.png" : "icons/sidebar/home_debug_off.png";
            iconOn = ApplicationSettings.getInstance().isSimpleUi() ? "icons/phone/home_debug_phone.png" : "icons/sidebar/home_debug_on.png";
        }
        Bitmap homeBitmapOn = iconOn != null ? (Bitmap) AppProperties.getInstance().getImage(iconOn).getImage() : null;
        Bitmap homeBitmapOff = iconOff != null ? (Bitmap) AppProperties.getInstance().getImage(iconOff).getImage() : null;
        if (AuthSettings.getInstance().getEnvironmentType() == AppUtils.EnvironmentType.ENVIRONMENT_TYPE_RELEASE || homeBitmapOff == null || homeBitmapOn == null) {
            iconOff = ApplicationSettings.getInstance().isSimpleUi() ? "icons/phone/home_phone.png" : "icons/sidebar/home_off.png";
            iconOn = ApplicationSettings.getInstance().isSimpleUi() ? "icons/phone/home_phone.png" : "icons/sidebar/home_on.png";
            homeBitmapOn = iconOn != null ? (Bitmap) AppProperties.getInstance().getImage(iconOn).getImage() : null;
            homeBitmapOff = iconOff != null ? (Bitmap) AppProperties.getInstance().getImage(iconOff).getImage() : null;
        }

        final TabBarHolder holder = getHelper().createHolder(perspectiveKey, "Portal", homeBitmapOn, homeBitmapOff, perspectiveKey, homeNameOn);
        holder.getImageView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A portal click turns synchronization back on and shows the home view instead of
                // activating the holder.
                AppContext.getInstance().setSynchronizeEnabled(true);
                AppState.getInstance().getEnvironment().showHome();
            }
        });

        // Add a fixed top offset of 8 dp
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.getImageView().getLayoutParams();
        float scale = activity.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (8 * scale);
        lp.setMargins(0, dpAsPixels, 0, 0);

        // The portal view is added here directly, bypassing addTabAt, so it appears even in simple
        // UI whenever a toolbar exists.
        if (synthNameHosting != null) {
            synthNameHosting.addView(holder.getImageView());
        }
        return holder;
    }

    /**
     * Create web tab
     */
    protected TabBarHolder createWebTab(LinearLayout synthNameHosting, String perspectiveKey) {
        String selectName = "Web";

        // Get image resources
        String normalPath = "icons/sidebar/web_on.png";
        // The "on" icon is passed as the normal image and the "off" icon as the selected image.
        String selectPath = "icons/sidebar/web_off.png";

        Bitmap normalImage = (Bitmap) AppProperties.getInstance().getImage(normalPath).getImage();
        Bitmap selectImage = (Bitmap) AppProperties.getInstance().getImage(selectPath).getImage();

        String synthName = Localizer.getCommon().get("label.web.browser");

        final TabBarHolder holder = getHelper().createHolder(perspectiveKey, selectName, normalImage, selectImage, perspectiveKey, synthName);

        holder.getImageView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.getInstance().getEnvironment().activateHolder(holder);
            }
        });
        // The web tab's long press also opens the course reorder dialog.
        holder.getImageView().setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(final View view) {
                logger.info("Showing menu for reordering courses.");
                // Launch dialog
                showTabOrderDialog(activity);
                return true;
            }
        });

        // addTab always targets the nav bar, regardless of the synthNameHosting argument.
        addTab(holder);

        return holder;
    }

    /**
     * Create global search tab
     */
    protected TabBarHolder createGlobalSearchTab(LinearLayout synthNameHosting, String perspectiveKey) {
        String selectName = "Search";

        // Get image resources
        String normalPath = "icons/sidebar/global_search_on.png";
        String selectPath = "icons/sidebar/global_search_off.png";

        Bitmap normalImage = (Bitmap) AppProperties.getInstance().getImage(normalPath).getImage();
        Bitmap selectImage = (Bitmap) AppProperties.getInstance().getImage(selectPath).getImage();

        String synthName = Localizer.getCommon().get("label.globalSearch");

        final TabBarHolder holder = getHelper().createHolder(perspectiveKey, selectName, normalImage, selectImage, perspectiveKey, synthName);

        holder.getImageView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.getInstance().getEnvironment().activateHolder(holder);
            }
        });

        addTab(holder);

        return holder;
    }

    /**
     * Create sharing tab
     */
    protected TabBarHolder createSharingTab(LinearLayout synthNameHosting, String perspectiveKey) {
        String selectName = "sharing";

        // Get the version with sharing enabled
        String normalPath = "icons/sidebar/sharing_connected_on.png";
        // These connected icons are only the first images; addSharingTab calls updateCloudState
        // right after creation and swaps them for the real state.
        String selectPath = "icons/sidebar/sharing_connected_off.png";

        Bitmap normalImage = (Bitmap) AppProperties.getInstance().getImage(normalPath).getImage();
        Bitmap selectImage = (Bitmap) AppProperties.getInstance().getImage(selectPath).getImage();

        String synthName = Localizer.getCommon().get("sharing.label");

        final TabBarHolder holder = getHelper().createHolder(perspectiveKey, selectName, normalImage, selectImage, perspectiveKey, synthName);

        holder.getImageView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This calls activateSharingHolder, which selects the "sharing" holder, rather than a plain select.
                AppState.getInstance().getEnvironment().activateSharingHolder();
            }
        });

        addTab(holder);

        return holder;
    }

    /**
     * Create LMS tab
     */
    protected TabBarHolder createLmsTab(LinearLayout synthNameHosting, String perspectiveKey) {
        String selectName = "LMS";

        // Get image resources
        String normalPath = "icons/sidebar/LMS_on.png";
        String selectPath = "icons/sidebar/LMS_off.png";

        Bitmap normalImage = (Bitmap) AppProperties.getInstance().getImage(normalPath).getImage();
        Bitmap selectImage = (Bitmap) AppProperties.getInstance().getImage(selectPath).getImage();

        String synthName = Localizer.getCommon().get("portalV2.label.lms");

        final TabBarHolder holder = getHelper().createHolder(perspectiveKey, selectName, normalImage, selectImage, perspectiveKey, synthName);

        holder.getImageView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppState.getInstance().getEnvironment().activateHolder(holder);
            }
        });

        addTab(holder);

        return holder;
    }

    /**
     * Create log holder
     */
    protected TabBarHolder createLogTab() {
        LinearLayout tabsLayout = getHelper().getNavBar();

        // In the full UI the log entry is a plain ImageView button with no holder behind it.
        final ImageView logView = new ImageView(activity);

        // Let's make a "log button":
        int logButtonSize = activity.getResources().getDimensionPixelOffset(R.dimen.action_icon_size);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 10 px margins are raw pixels rather than dp; the button is made a square of the
        // configured action icon size.
        lp.setMargins(0, 10, 0, 10);
        lp.height = logButtonSize;
        lp.width = logButtonSize;
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        logView.setLayoutParams(lp);

        String iconPath = "icons/common/action.png";
        final Bitmap logBitmap = (Bitmap) AppProperties.getInstance().getImage(iconPath).getImage();

        logView.setImageBitmap(logBitmap);

        if (!ApplicationSettings.getInstance().isSimpleUi()) {
            tabsLayout.addView(logView);
            logView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The whole log file is read as HTML and shown as the dialog's message text.
                    builder.setMessage(Html.fromHtml(ProgramInfo.getLogFileHtml()));
                    builder.setTitle("Log");

                    final Dialog logDialog = builder.create();

                    logDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            final TextView messageView = (TextView) logDialog.findViewById(android.R.id.message);
                            // scroll to bottom (posted to the handler):
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    messageView.scrollTo(0, messageView.getBottom());

                                }
                            });
                        }
                    });
                    logDialog.show();

                    // Make message text smaller
                    final TextView textView = (TextView) logDialog.findViewById(android.R.id.message);
                    textView.setTextSize(10);

                    logDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            });
            // The log button is not backed by a tab bar holder
            return null;
        } else {
            // Simple UI: create a "Debug" tab bar holder instead of the log button
            String perspectiveKey = "Debug";
            String normalName = "Debug";
            String selectName = "Debug";
            String synthName = "Debug";

            // The same log bitmap is used for both the normal and the selected state.
            final TabBarHolder holder = getHelper().createHolder(normalName, selectName, logBitmap, logBitmap, perspectiveKey, synthName);

            addTab(holder);

            return holder;
        }
    }

    /**
     * Reorder the course tabs by their tab order
     */
    public void reorderTabs() {
        // Reordering only moves views; the order of the holder list stays unchanged.
        LinearLayout tabLayout = getHelper().getNavBar();

        List<ItemInfo> currentItems = AppState.getInstance().getEnvironment().getHolders();

        // Clear up all views
        for (int i = 0; i < currentItems.size(); i++) {
            ItemInfo item = currentItems.get(i);
            // Only course icons, meaning holders with both label and description, are taken out;
            // the divider at index 0 and the other icons stay.
            if (item.getLabel() != null && item.getDescription() != null) {
                tabLayout.removeView(((TabBarHolder) item).getImageView());
            }
        }
        try {
            List<ILPCourseDef> courses = BookRepository.getInstance().findCoursesWithIssues();
            int offset = 1;
            for (ILPCourseDef courseDef : courses) {
                // Courses with a null or negative tab order are not reinserted, so their icons
                // stay off the nav bar.
                if (courseDef.getTabOrder() != null && courseDef.getTabOrder() >= 0) {
                    // Get corresponding tab holder
                    ItemInfo item = AppState.getInstance().getEnvironment().findHolderForCourse(courseDef);
                    if (item != null) {
                        // Icons are reinserted from index 1, right after the divider; for example,
                        // three ordered courses land at indexes 1, 2 and 3.
                        tabLayout.addView(((TabBarHolder) item).getImageView(), offset++);
                    } else {
                        logger.warn("Inconsistent tab holder found for course " + courseDef);
                    }
                }
            }
        } catch (Exception e) {
            // On failure the removed icons that were not yet reinserted stay off the nav bar.
            logger.warn("Could not reorder tab holders, reason: " + e);
        }
    }

    /**
     * Add a tab at the end.
     * @param holder
     */
    private void addTab(TabBarHolder holder) {
        addTabAt(holder, -1);
    }

    /**
     * Add a tab at the given position, or at the end if the position is negative.
     * @param holder
     * @param tabOrder
     */
    private void addTabAt(TabBarHolder holder, int tabOrder) {
        // In simple UI nothing is added to a bar; a negative index means append at the end.
        if (!ApplicationSettings.getInstance().isSimpleUi()) {
            LinearLayout tabLayout = getHelper().getNavBar();
            if (tabOrder < 0) {
                tabLayout.addView(holder.getImageView());
            } else {
                tabLayout.addView(holder.getImageView(), tabOrder);
            }
        }
    }

    public void updateCloudState(CloudServiceType.ConnectionState connectionState) {
        // If there is no sharing holder, for example when S3 is unavailable, this method does
        // nothing.
        TabBarHolder sharingHolder = (TabBarHolder) AppState.getInstance().getEnvironment().findHolderById("sharing");

        if (sharingHolder != null) {
            Bitmap holderBitmapOff;
            Bitmap holderBitmapOn;

            // CONNECTED only shows the connected icons when the folders are also active. A
            // connected but inactive state falls through to the final branch and shows the "none"
            // icons.
            if (connectionState == CloudServiceType.ConnectionState.CLOUD_STATE_CONNECTED && AppContext.getInstance().getFolders().isActive()) {
                // Cloud is connected and synchronization is active
                holderBitmapOff = (Bitmap) AppProperties.getInstance().getImage("icons/sidebar/sharing_connected_off.png").getImage();
                holderBitmapOn = (Bitmap) AppProperties.getInstance().getImage("icons/sidebar/sharing_connected_on.png").getImage();
            } else if (connectionState == CloudServiceType.ConnectionState.CLOUD_STATE_NOCLOUD) {
                // No cloud
                holderBitmapOff = (Bitmap) AppProperties.getInstance().getImage("icons/sidebar/sharing_none_off.png").getImage();
                holderBitmapOn = (Bitmap) AppProperties.getInstance().getImage("icons/sidebar/sharing_none_on.png").getImage();
            } else if (connectionState == CloudServiceType.ConnectionState.CLOUD_STATE_DISCONNECTED) {
                // Disconnected
                holderBitmapOff = (Bitmap) AppProperties.getInstance().getImage("icons/sidebar/sharing_disconnected_off.png").getImage();
                holderBitmapOn = (Bitmap) AppProperties.getInstance().getImage("icons/sidebar/sharing_disconnected_on.png").getImage();
            } else {
                // Default images
                holderBitmapOff = (Bitmap) AppProperties.getInstance().getImage("icons/sidebar/sharing_none_off.png").getImage();
                holderBitmapOn = (Bitmap) AppProperties.getInstance().getImage("icons/sidebar/sharing_none_on.png").getImage();
            }

            // We set the images for Off and On
            sharingHolder.setNormalBitmap(holderBitmapOff);
            sharingHolder.setSelectedBitmap(holderBitmapOn);

            // The visible image is set directly, to the "on" image when sharing is the current
            // environment type and to the "off" image otherwise.
            if ("sharing".equals(AppState.getInstance().getEnvironmentType())) {
                // sharing is the current tab
                sharingHolder.getImageView().setImageBitmap(holderBitmapOn);
            } else {
                sharingHolder.getImageView().setImageBitmap(holderBitmapOff);
            }
        }
    }
}
