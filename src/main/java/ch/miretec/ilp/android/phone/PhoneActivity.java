/*
 * Sets up the phone activity in one of two layouts chosen by the simple-UI setting: a split view
 * with a sidebar, or a drawer layout with a left sidebar drawer and a right menu drawer opened
 * from toolbar buttons. setupViews checks whether a logged-in user has courses, subscribes to the
 * global event bus, builds the views, then either shows home or opens the current course and a
 * start URL from the launch intent. The bus listener closes drawers, sets the toolbar title,
 * tracks master view and perspective to pick the right menu fragment, and runs searches from the
 * menu. onPause saves user data and onActivityResult passes login results on.
 */
package ch.miretec.ilp.android.phone;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.config.BaseActivity;
import ch.miretec.ilp.android.config.ConfigResources;
import ch.miretec.ilp.android.config.SidebarTabs;
import ch.miretec.ilp.android.config.SplitViewFragment;
import ch.miretec.ilp.android.config.menu.BaseMenuFragment;
import ch.miretec.ilp.android.config.menu.PhoneEbookFragment;
import ch.miretec.ilp.android.config.menu.PortalMenuFragment;
import ch.miretec.ilp.android.config.menu.SharingMenuFragment;
import ch.miretec.ilp.android.config.menu.SidebarFragment;
import ch.miretec.ilp.android.config.menu.TocMenuFragment;
import ch.miretec.ilp.android.portal.AltPortalFragment;
import ch.miretec.ilp.android.portal.PortalFragment;
import ch.miretec.ilp.android.browser.BrowserFragment;
import ch.miretec.ilp.android.browser.LmsFragment;
import ch.miretec.ilp.android.browser.SharingBrowserFragment;
import ch.miretec.ilp.android.browser.WebContentFragment;
import ch.miretec.ilp.android.topic.ExerciseSectionFragment;
import ch.miretec.ilp.android.topic.TopicSectionFragment;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.cloud.CloudServiceType;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.navigation.ItemInfo;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class PhoneActivity extends BaseActivity implements BaseActivity.IssueListener {

	private static Logger logger = Logger.getLogger(PhoneActivity.class);
	/**
	 * Both fields are set to the same DrawerLayout, which holds the left and right drawers; only
	 * the drawer layout path sets them.
	 */
	private DrawerLayout rightDrawer,leftDrawer;
	ImageButton contentButton;
	ImageButton portalButton;

	private boolean hasCoursesLoaded;

	/**
	 * Last view id from a masterViewChanged event; it decides whether the ebook menu opens on
	 * exercises or resources and is null until the first event.
	 */
	private String currentMasterView;
	/**
	 * rightMenuFragment is the menu chosen for the current state, activeRightFragment the one
	 * actually placed in the right drawer; showRightMenu compares their classes to avoid replacing
	 * a menu of the same kind.
	 */
	private BaseMenuFragment rightMenuFragment, activeRightFragment;

	@Override
	public void setupViews() {
		((AndroidResourceHelper) AppContext.getInstance().getResourceHelper()).setActivity(this);
		// This applies to every WebView in the process and only in debuggable builds.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// navigator must be set before startInit and the build methods below, which use it.
		this.navigator = (SidebarTabs) AppState.getInstance().getEnvironment().getPerspective();
		hasCoursesLoaded = false;
		try {
			List<ILPCourseDef> myCourses = BookRepository.getInstance().findCoursesWithTabOrder();

			// Courses count as loaded only with a non-empty list and a logged-in user; a
			// SchemaException leaves the flag false, so startup goes to home.
			if (myCourses != null && myCourses.size() > 0 && AuthSettings.getInstance().isLoggedIn()) {
				hasCoursesLoaded = true;
			} else {
				hasCoursesLoaded = false;
			}
		} catch (SchemaException e) {
			logger.error("Could not detect courses loaded", e);
		}

		startInit();
		if( ApplicationSettings.getInstance().isSimpleUi() ) {
				setupDrawerLayout();
		} else {
			setupSplitView();
		}

		boolean jumpToPortal = AppProperties.getInstance().getBoolean("ILPView.startup.jump.to.portal");

		// Example: with courses loaded and the jump property false the current course opens and
		// the intent URL is tried; in every other case home is shown and the intent URL is not
		// used.
		if(!hasCoursesLoaded || jumpToPortal) {
			AppState.getInstance().getEnvironment().showHome();
		} else {
			AppState.getInstance().getEnvironment().navigateToCurrent();

			openStartUrl(getIntent());
		}
	}

	/** A launch of the running app (a link with the app's scheme) opens its URL as the first launch does. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent.
		setIntent(intent);
		openStartUrl(intent);
	}

	private void openStartUrl(Intent intent) {
		// open a URL passed in by the intent if it starts with the configured URL prefix
		if(intent !=null) {
			// the applicationUrl extra, or the URL of a link with the app's scheme
			String startUrl = intent.getExtras() != null ? intent.getExtras().getString("applicationUrl") : null;
			// The applicationUrl extra wins over the data URI; a link without extras falls back to
			// getDataString.
			startUrl = startUrl != null ? startUrl : intent.getDataString();
			String urlPrefix = ch.miretec.ilp.base.app.AuthSettings.getInstance().getUrlPrefix();
			// Only URLs starting with the configured prefix are opened; any other URL is ignored
			// without a message.
			if (startUrl != null && startUrl.startsWith(urlPrefix)) {
				AppState.getInstance().getEnvironment().openApplicationUrl(startUrl, true);
			}
		}
	}

	private void setupSplitView() {
		setContentView(ConfigResources.Layouts.splitViewActivity);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout v = (LinearLayout)findViewById(ConfigResources.ViewIds.sidebarContainer);
		// The sidebar is inflated without a parent and then appended, so layout attributes on its
		// root element are not applied.
		v.addView(inflater.inflate( ConfigResources.Layouts.sidebar, null));
		setupSidebarLogo();

		// The split view build passes split view and portal classes; the drawer build passes phone
		// variants for the same slots.
		this.navigator.buildSidebar(PortalFragment.class, SplitViewFragment.class, BrowserFragment.class, WebContentFragment.class, SharingBrowserFragment.class, LmsFragment.class, this);
	}

	private void setupSidebarLogo() {
		ImageView sidebarLogo = (ImageView)  findViewById(ConfigResources.ViewIds.sidebarLogo);
		String sidebarLogoIconPath = AppProperties.getInstance().getString("ILPView.image.sidebar.logo.icon", "");
		Bitmap b = (Bitmap) AppProperties.getInstance().getImage(sidebarLogoIconPath).getImage();
		// A blank property or a missing bitmap hides the logo while keeping its space.
		if (!StringUtils.isNotBlank(sidebarLogoIconPath) ||  b == null) {
			sidebarLogo.setVisibility(View.INVISIBLE);
			return;
		}
		sidebarLogo.setImageBitmap(b);

		int width = b.getWidth();
		int height = b.getHeight();
		final float scale = getResources().getDisplayMetrics().density;
		// Bitmap size is treated as dp and turned into pixels, rounded by adding 0.5 before
		// truncation; example: 100 at density 2.0 gives 200, at 1.5 gives 150.
		int pixWidth = (int) (width * scale + 0.5f);
		int pixHeight = (int) (height * scale + 0.5f);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(pixWidth, pixHeight);
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The bottom margin is 15 raw pixels, not scaled by density.
		param.setMargins(0, 0, 0, 15);
		sidebarLogo.setLayoutParams(param);
	}

	private void setupDrawerLayout() {
		setContentView(ConfigResources.Layouts.drawerActivity);

		navigator.buildSidebar(AltPortalFragment.class, PhoneEbookFragment.class, BrowserFragment.class, TopicSectionFragment.class, ExerciseSectionFragment.class, LmsFragment.class, this);

		final SidebarFragment sidebarFragment = new SidebarFragment();
		Bundle args = new Bundle();
		// The sidebar learns whether courses are loaded; with courses it also gets the current
		// holder's label and description as course id and reference.
		args.putBoolean("hasCoursesLoaded", hasCoursesLoaded);

		if(hasCoursesLoaded) {
			ItemInfo item = AppState.getInstance().getEnvironment().findCurrentHolder();
			args.putString("courseId", item.getLabel());
			args.putString("courseReference", item.getDescription());
		}

		sidebarFragment.setArguments(args);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.add(ConfigResources.ViewIds.leftMenuContainer, sidebarFragment);
		ft.commitAllowingStateLoss();
		// Runs the add at once instead of at a later pass of the main loop.
		fm.executePendingTransactions();

		leftDrawer =  (DrawerLayout) findViewById(ConfigResources.ViewIds.drawerLayout);
		// A transparent scrim leaves the content undimmed while a drawer is open; it is set on the
		// shared DrawerLayout, so it holds for both drawers.
		leftDrawer.setScrimColor(getResources().getColor(android.R.color.transparent));
		rightDrawer = (DrawerLayout) findViewById(ConfigResources.ViewIds.drawerLayout);

		portalButton = (ImageButton) findViewById(ConfigResources.ViewIds.portalButton);
		Bitmap portalIcon = (Bitmap) AppProperties.getInstance().getImage("icons/phone/mainPortal_phone.png").getImage();
		portalButton.setImageBitmap(portalIcon);

		portalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				leftDrawer.openDrawer(Gravity.LEFT);
			}
		});

		contentButton = (ImageButton) findViewById(ConfigResources.ViewIds.contentButton);
		Bitmap contentIcon = (Bitmap) AppProperties.getInstance().getImage("icons/phone/mainContent_phone.png").getImage();
		contentButton.setImageBitmap(contentIcon);
		contentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The menu is chosen again on every tap, so it follows the current perspective and
				// master view.
				selectRightMenuFragment();
				showRightMenu();
			}
		});
	}

	private void showRightMenu() {
		if(rightMenuFragment  == null) {
			selectRightMenuFragment();
		}

		if(rightMenuFragment  == null) {
			return;
		}

		// If a menu of the same class is already in the drawer it is only refreshed and the newly
		// chosen instance goes unused; otherwise the new one replaces it and is committed at once.
		if (activeRightFragment != null && activeRightFragment.getClass().equals(rightMenuFragment.getClass())) {
			activeRightFragment.invalidateMenu();
		} else {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(ConfigResources.ViewIds.rightMenuContainer, rightMenuFragment);
			ft.commitAllowingStateLoss();
			fm.executePendingTransactions();
			activeRightFragment = rightMenuFragment;
		}

		// The drawer opens only when a menu was found; when none is found the method returns above
		// and the drawer stays closed.
		rightDrawer.openDrawer(Gravity.RIGHT);
	}

	private void selectRightMenuFragment() {
		String perspectiveId = AppState.getInstance().getEnvironmentType();
		// Portal and sharing get their own menus; Settings, LMS, GlobalSearch and WebPage get
		// none; every other id is treated as an ebook.
		switch(perspectiveId){
			case "Portal":
				rightMenuFragment =  new PortalMenuFragment();
				break;
			case "Settings":
				rightMenuFragment = null;
				break;
			case "sharing":
				rightMenuFragment = new SharingMenuFragment();
				break;
			case "LMS":
				rightMenuFragment = null;
				break;
			case "GlobalSearch":
				rightMenuFragment = null;
				break;
			case "WebPage":
				rightMenuFragment = null;
				break;
			default: {
				// With the menu disabled by property the content button is hidden and
				// rightMenuFragment keeps whatever it held before.
				boolean disableMenu = AppProperties.getInstance().getBoolean("ILPView.simpleui.right.menu.disabled", false);

				if (disableMenu) {
					//just disable menu
					if (contentButton != null) {
						contentButton.setVisibility(View.INVISIBLE);
					}

				} else {
					// any other perspective is an ebook
					logger.debug("No perspective found with " + perspectiveId + ", take ebook menu");
					rightMenuFragment = new TocMenuFragment();

					Bundle args = new Bundle();
					// Only the exercises and resources views add arguments; any other view, or
					// none received yet, gives the menu no arguments.
					if (currentMasterView == null) {
						// no master view event received yet
					} else if (currentMasterView.equals("MASTER_VIEW_EXERCISES_ID")) {
						// settings for exercises
						args.putBoolean("loadExercise", true);
						rightMenuFragment.setArguments(args);

					} else if (currentMasterView.equals("MASTER_VIEW_RESOURCES_ID")) {
						// settings for resources
						args.putBoolean("loadResources", true);
						rightMenuFragment.setArguments(args);
					}
				}

				break;
			}
		}

		// A null result is logged as an error for every perspective that ends with no menu,
		// including those set to null above.
		if(rightMenuFragment  == null) {
			logger.error("Could not determine phone menu fragment!");
		}
	}

	private void clearRightMenu() {
		if(rightMenuFragment != null) {
			// Hides any open sub menu before dropping both references, so the next showRightMenu
			// builds and places a fresh menu.
			rightMenuFragment.hideCurrentSubMenu();
		}
		rightMenuFragment = null;
		activeRightFragment = null;
	}
	// shows or hides the right menu button for the given perspective
	private void updateMenuForPerspective(String perspectiveId) {
		boolean disableMenu = AppProperties.getInstance().getBoolean("ILPView.simpleui.right.menu.disabled", false);

		// GlobalSearch, WebPage and LMS always hide the button; with the disable property, any id
		// outside the six handled ids hides it too; otherwise it shows. Example: an ebook id with
		// the property true hides it, Portal with it true shows it.
		if ( StringUtils.equalsAny(perspectiveId, "GlobalSearch", "WebPage", "LMS")) {
			setMenuButtonVisible(false);
		} else if (disableMenu && !StringUtils.equalsAny(perspectiveId, "Portal", "Settings", "sharing", "LMS", "GlobalSearch", "WebPage")) {
			// for config without rightMenuFragment set invisible if no sidebar to show
			setMenuButtonVisible(false);
		} else {
			setMenuButtonVisible(true);
		}
	}

	private void setMenuButtonVisible(boolean visible) {
		// Looks the button up each time rather than using contentButton; INVISIBLE keeps its space
		// in the toolbar.
		ImageButton button = (ImageButton) findViewById(ConfigResources.ViewIds.contentButton);
		if(visible) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		onPresentationReady();

		checkForUpdates();
	}

	@Override
    protected void onPause() {
        super.onPause();
        try {
            // User data is saved, and synchronised as the settings ask, on every pause unless the
            // session is read-only. A failure is logged and does not stop the pause.
            if (!BookSession.getInstance().isReadOnly() && AppState.getInstance().getEnvironment() != null) {
                AppState.getInstance().getEnvironment().onApplicationLeave();
            }
        } catch (Exception e) {
            logger.error("Could not save user data of all courses on application exit, reason: ", e);
        }

    }
	
	/* EVENTBUS GLOBAL START */
	protected void startInit() {

		// One listener handles all names; the subscriptions below split them into events taken
		// always and events taken only in simple UI.
		EventListener commandListener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				if(event.getName().equals("cloudSyncStateChanged")) {
					final CloudServiceType.ConnectionState state = (CloudServiceType.ConnectionState )event.getValue("state");

					if(state != null) {
						navigator.updateCloudState(state);
					}
				} else if(event.getName().equals("courseOrderChanged")) {
					reorderTabBar();
				} else if(event.getName().equals("issueChanged")) {
					ILPIssueDef issue = (ILPIssueDef)event.getValue("issue");

				} else if(event.getName().equals("closeRightMenu")) { // close event from right TOC/Portal menu
					// Drawer events are subscribed only in simple UI, the case in which
					// setupDrawerLayout sets the drawers.
					rightDrawer.closeDrawer(Gravity.RIGHT);
				} else if(event.getName().equals("closeLeftMenu")) { // close event from left sidebar menu
					leftDrawer.closeDrawer(Gravity.LEFT);
				} else if(event.getName().equals("menuSearch")) {
					// Clearing activeRightFragment forces showRightMenu to put this new ebook menu
					// into the drawer, which then searches for the event's text.
					activeRightFragment = null;
					rightMenuFragment = new TocMenuFragment();
					showRightMenu();
					String query = (String) event.getValue("text");
					((TocMenuFragment)rightMenuFragment).showSearch(query);

				} else if(event.getName().equals("toolbarTitleCahnged")) {
					String title = (String) event.getValue("title");
					setToolbarTitle(title);

				} else if(event.getName().equals("tabActivated")) {
					// A new tab drops the chosen menu so the next open picks one for that tab.
					clearRightMenu();
				} else if(event.getName().equals("perspectiveIdChanged")) {
					String perspectiveId = (String)event.getValue("id");
					updateMenuForPerspective(perspectiveId);
				} else if(event.getName().equals("masterViewChanged")) {

					String view = (String)event.getValue("view");

					// Only a changed view picks the menu again, building a new instance; the
					// drawer content changes at the next showRightMenu.
					if(!view.equals(currentMasterView)) {

						currentMasterView = view;

						selectRightMenuFragment();
					}
				}
			}
		};

		if(broker !=  null) {
			broker.subscribe("cloudSyncStateChanged", commandListener);
			broker.subscribe("courseOrderChanged", commandListener);
			broker.subscribe("issueChanged", commandListener);
			broker.subscribe("masterViewChanged", commandListener);

			// The drawer, title, tab, perspective and search events are subscribed only when
			// simple UI is set explicitly and turned on.
			if(ApplicationSettings.getInstance().hasSimpleUiSetting() && ApplicationSettings.getInstance().isSimpleUi()) {
				broker.subscribe("closeRightMenu", commandListener);
				broker.subscribe("closeLeftMenu", commandListener);
				broker.subscribe("toolbarTitleCahnged", commandListener);
				broker.subscribe("tabActivated", commandListener);
				broker.subscribe("perspectiveIdChanged", commandListener);
				broker.subscribe("menuSearch", commandListener);
			}
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}

		// The listener is kept in listeners even when no broker was found.
		listeners.add(commandListener);
	}
	/* EVENTBUS GLOBAL END */

	/**
	 * Passes the login result of the browser flow (request code 1001) back to ADAL.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other request code is handled only by the base class.
		if (requestCode == 1001) {
			// pass result back to ADAL
			try {
				((AndroidResourceHelper)AppContext.getInstance().getResourceHelper()).handleActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				logger.error("Could not send login result to ADAL, reason: " + e);
			}
		}
	}

	private void setToolbarTitle(String text) {
		TextView titleView = (TextView) findViewById(ConfigResources.ViewIds.toolbarTitle);
		// Layouts without a toolbar title view leave the title unset.
		if(titleView != null) {
			titleView.setText(text);
		}
	}
}
