/*
 * Hosts a split pane with a toolbar of view buttons on the master side and up to six stacked list
 * fragments on the detail side, of which one is shown at a time. onCreateView builds the fragments
 * and buttons, adds them in fragment transactions, subscribes to event-bus events and selects the
 * content button. Clicks and masterViewChanged events both end in setSelectedView, which rebuilds
 * the toolbars, shows the matching fragment and swaps each button icon between its on and off
 * image. A second click on the selected button enters detail mode, where showOnly collapses the
 * master side and the button row moves into the shared toolbar container. Other components add and
 * remove command toolbar items by publishing events, which are applied on the UI thread and cached
 * by item id.
 */
package ch.miretec.ilp.android.config;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.browser.ExerciseFragment;
import ch.miretec.ilp.android.browser.NoteAnnotationFragment;
import ch.miretec.ilp.android.browser.ResourceDetailFragment;
import ch.miretec.ilp.android.browser.TocHostFragment;
import ch.miretec.ilp.android.browser.TopicView;
import ch.miretec.ilp.android.exercise.toc.AnnotationFragment;
import ch.miretec.ilp.android.exercise.toc.BaseIssueFragment;
import ch.miretec.ilp.android.exercise.toc.BookmarksFragment;
import ch.miretec.ilp.android.exercise.toc.CourseTocFragment;
import ch.miretec.ilp.android.exercise.toc.ExerciseListFragment;
import ch.miretec.ilp.android.exercise.toc.SearchFragment;
import ch.miretec.ilp.android.exercise.toc.TopicExerciseFragment;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import com.mobidevelop.widget.SplitPaneLayout;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Relies on the superclass for the event bus, the fragment manager, the tocFragment,
 * bookmarkFragment, searchFragment and notesFragment fields and the shows... feature checks; those
 * fragment fields are assigned here in onCreateView.
 */
public class SplitViewFragment extends TocHostFragment implements View.OnClickListener {
	private static Logger logger = Logger.getLogger(SplitViewFragment.class);

	private LinearLayout masterToolbarContainer;
	private LinearLayout detailToolbarContainer;
	/**
	 * Created in code by initViews rather than inflated, then added into the master and detail
	 * toolbar slots of the layout.
	 */
	private LinearLayout masterToolbar;
	private LinearLayout detailToolbar;
	private View rootView;
	/**
	 * Shared by every toolbar button and handed to the toc and bookmark fragments, so their
	 * toolbar icons get the same size and margins.
	 */
	private LinearLayout.LayoutParams iconLayoutParams;
	/**
	 * Pixel values derived from the screen density in initViews; at density 2.0 they are 20 and
	 * 14.
	 */
	private int spacingLarge;
	private int spacingSmall;

	/**
	 * True while the selected button's view is in detail mode; onClick flips it on a second click
	 * of the already selected button, and setSelectedView reads it.
	 */
	private boolean detailToggled;
	
	/**
	 * Detail-pane list fragments, one per button; mediaFragment stays null unless showsResources()
	 * is true.
	 */
	private CourseTocFragment contentFragment;
	private BookmarksFragment bookmarksFragment;
	private AnnotationFragment notesListFragment;
	private SearchFragment searchListFragment;
	private ExerciseListFragment exercisesFragment;
	private TopicExerciseFragment mediaFragment;
	
	/**
	 * Content and notes buttons always exist after initViews; the others stay null when their
	 * feature check is false, so every use of them checks for null.
	 */
	private ImageView contentButton;
	private ImageView bookmarksButton;
	private ImageView notesButton;
	private ImageView searchButton;
	private ImageView exercisesButton;
	private ImageView mediaButton;
	private LinearLayout titleBar;
	private SplitPaneLayout splitPane;
	/**
	 * Fraction of the pane given to the master side, saved before detail mode collapses the split
	 * and restored when it ends; 0.3 is used if no position was saved yet.
	 */
	private float splitRatio = 0.3f;

	/**
	 * Command toolbar items keyed by itemId, so later add events update the same view instead of
	 * adding another.
	 */
	protected Map<String, View> commandToolItems = new HashMap<String, View>();

	@Override
	public void onResume() {
		super.onResume();
	// The logo is shown only when this property is on and the device is in landscape; portrait and
	// square orientations hide it.
	boolean showLogo = AppProperties.getInstance().getBoolean("ILPView.image.toolbar.mandant.logo", false);
		ImageView logoView = (ImageView) rootView.findViewById(ConfigResources.ViewIds.logoView);
		if (showLogo) {
			int orientation = getActivity().getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_SQUARE) {
				logoView.setVisibility(View.GONE);
			} else {
				logoView.setVisibility(View.VISIBLE);
			}
		} else {
			logoView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Order matters: the attach methods add the fragments created first, and setSelectedView needs
	 * the toolbars and buttons that initViews creates.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(ConfigResources.Layouts.splitView, container, false);

		// Get a reference the FragmentManager
		fragmentManager = getFragmentManager();

		titleBar = (LinearLayout) rootView.findViewById(ConfigResources.ViewIds.titleBar);

		splitPane = (SplitPaneLayout) rootView.findViewById(ConfigResources.ViewIds.splitPane);

		// The ExerciseFragment assigned here is the type updateExercisesButton checks to tell
		// whether exercises are on screen.
		tocFragment = new TopicView(); 
		bookmarkFragment = new ExerciseFragment();
		searchFragment = new NoteAnnotationFragment();

		contentFragment = new CourseTocFragment();
		
		bookmarksFragment = new BookmarksFragment();
		notesListFragment = new AnnotationFragment();
		searchListFragment = new SearchFragment();
		exercisesFragment = new ExerciseListFragment();

		// These two exist only with resources enabled; the attach, hide and layout-change code
		// skip them when null.
		if (showsResources()) {
			notesFragment = new ResourceDetailFragment();		
			mediaFragment = new TopicExerciseFragment();
		}
		
		initViews();
		loadLogo();

		attachMasterDetailFragments();
		attachDetailFragments();

		subscribeEvents();

		// Starts on the content view with the current detailToggled value, which is false unless
		// it was set earlier on this instance.
		setSelectedView(contentButton, detailToggled);

		return rootView;
	}

	/**
	 * Events are handled on the UI thread, whichever thread posted them. The listener is added to
	 * listeners even when no event bus was found.
	 */
	protected void subscribeEvents() {
		commandListener = new EventListener() {

			@Override
			public void onEvent(final Event event) {
				// issueChanged reads both issues inside the Runnable; the other branches read
				// event values first and post only the view work.
				if (event.getName().equals("issueChanged")) {
					getActivity().runOnUiThread(new Runnable() { 
						public void run() {
							// Only a switch to an issue different from the one BookSession reports
							// resets the view; passing null reselects the current button but
							// rebuilds the toolbar for the new issue's visibility flags.
							ILPIssueDef currentIssue = (ILPIssueDef) event.getValue("issue");
							ILPIssueDef lastIssue = BookSession.getInstance().getIssue();
							if (!lastIssue.equals(currentIssue)) {
								// new issue
								setSelectedView(null, false);
								updateExercisesButton(currentIssue);
							}
						}
					});
				} else if (event.getName().equals("masterViewChanged")) {
					String viewId = (String) event.getValue("view");
					// An unknown view id, or one whose button was never created, leaves newButton
					// null, so setSelectedView falls back to the button already selected.
					ImageView newButton = null;
					if (viewId.equals("MASTER_VIEW_TOC_ID")) {
						newButton = contentButton;
					} else if (viewId.equals("MASTER_VIEW_BOOKMARKS_ID")) {
						newButton = bookmarksButton;
					} else if (viewId.equals("MASTER_VIEW_NOTES_ID")) {
						newButton = notesButton;					
					} else if (viewId.equals("MASTER_VIEW_SEARCH_ID")) {
						newButton = searchButton;					
					} else if (viewId.equals("MASTER_VIEW_EXERCISES_ID")) {
						newButton = exercisesButton;
					} else if (viewId.equals("MASTER_VIEW_RESOURCES_ID")) {
						newButton = mediaButton;
					}
					
					// Final copy so the Runnable can capture the chosen button.
					final ImageView selectedButton = newButton;
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							setSelectedView(selectedButton, false);
						}
					});
				} else if (event.getName().equals("addCommandToolItem")) {
					// a copy, as the sender may clear its map before the UI thread runs
					final Map<String, Object> data = new HashMap<String, Object>(event.getData());
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							addCommandToolItem(data);
						}
					});
				} else if (event.getName().equals("removeCommandToolItem")) {
					final String itemId = (String) event.getValue("itemId");
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							removeCommandToolItem(itemId);
						}
					});
				}
			}
		};
		// When no bookHost was set, the hosting activity's event bus is used if the activity
		// provides one.
		if (bookHost == null) {
			if (getActivity() instanceof EventBusProvider) {
				bookHost = ((EventBusProvider)getActivity()).getEventBus();
				logger.info("Trying to fix null eventBroker on SplitViewFragment: " + (bookHost != null ? "fixed" : "could not fix"));
			}
		}
		// One listener serves all four event names and branches on event.getName().
		if (bookHost != null) {
			bookHost.subscribe("masterViewChanged", commandListener);
			bookHost.subscribe("addCommandToolItem", commandListener);
			bookHost.subscribe("removeCommandToolItem", commandListener);
			bookHost.subscribe("issueChanged", commandListener);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		
		listeners.add(commandListener);
	}

	/**
	 * Greys out and disables the exercises button when the issue has no exercises; a null issue or
	 * missing button leaves it unchanged.
	 */
	private void updateExercisesButton(ILPIssueDef currentIssue) {
		if (currentIssue != null && exercisesButton != null) {
			if (currentIssue.getExercises().isEmpty()) {
				exercisesButton.setEnabled(false);
				exercisesButton.setAlpha(0.5f);
				if (getVisibleFragment() instanceof ExerciseFragment) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("view", "MASTER_VIEW_TOC_ID");
					// Publishing lets every masterViewChanged subscriber see the switch, including
					// this fragment's own listener, which then selects the content button.
					bookHost.publish("masterViewChanged", data);
				}
			} else {
				exercisesButton.setEnabled(true);
				exercisesButton.setAlpha(1.0f);
			}
		}
	}
	
	/**
	 * Sets the logo bitmap only when the property is on and the environment config has an image;
	 * visibility is left to onResume and onConfigurationChanged.
	 */
	protected void loadLogo() {
		ImageView logoView = (ImageView) rootView.findViewById(ConfigResources.ViewIds.logoView);
		ImageResource imageResource = AuthSettings.getInstance().getEnvironmentConfig();
		if (AppProperties.getInstance().getBoolean("ILPView.image.toolbar.mandant.logo", false) && imageResource != null) {
			Bitmap image = (Bitmap) imageResource.getImage();
			if (logoView != null && image != null) {
				logoView.setImageBitmap(image);
			}
		}
	}

	private void initViews() {
		// All spacing is given in dp and converted to pixels by truncation; at density 1.5 the
		// values are 15, 10 (from 10.5) and 22 (from 22.5).
		float scale = getResources().getDisplayMetrics().density;
		spacingLarge = (int) (10 * scale);
		spacingSmall = (int) (7 * scale);
		int spacingHuge = (int) (15 * scale);

		splitPane.setSplitterSize(splitPane.getSplitterSize() + (int) (1 * scale)); // 1dp wider splitter

		// This one LayoutParams object is shared by both toolbars, so changing it affects both.
		LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		barLayoutParams.leftMargin = spacingHuge;
		barLayoutParams.rightMargin = spacingHuge;
		int iconDimen = getResources().getDimensionPixelOffset(ConfigResources.Dimens.iconSize);
		iconLayoutParams = new LinearLayout.LayoutParams(iconDimen, iconDimen);
		iconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		iconLayoutParams.leftMargin = iconLayoutParams.rightMargin = spacingSmall;
		masterToolbarContainer = (LinearLayout) rootView.findViewById(ConfigResources.ViewIds.masterToolbarSlot);
		detailToolbarContainer = (LinearLayout) rootView.findViewById(ConfigResources.ViewIds.detailToolbarSlot);
		masterToolbar = new LinearLayout(rootView.getContext());
		masterToolbar.setBackgroundColor(getResources().getColor(ConfigResources.Colors.toolbarBackground));
		masterToolbar.setTag("MasterViewToolbar");
		masterToolbar.setLayoutParams(barLayoutParams);
		masterToolbar.setGravity(Gravity.CENTER_VERTICAL);
		detailToolbar = new LinearLayout(rootView.getContext());
		detailToolbar.setBackgroundColor(getResources().getColor(ConfigResources.Colors.toolbarBackground));
		detailToolbar.setTag("DetailViewToolbar");
		detailToolbar.setLayoutParams(barLayoutParams);
		detailToolbar.setGravity(Gravity.CENTER_VERTICAL);

		masterToolbarContainer.addView(masterToolbar);
		detailToolbarContainer.addView(detailToolbar);

		// Each button starts with its off icon; the update...Icon methods switch to the on icon
		// once it is selected.
		contentButton = new ImageView(rootView.getContext());
		String icon = "icons/content/content_off.png";
		Bitmap image = (Bitmap)AppProperties.getInstance().getImage(icon).getImage();
		contentButton.setImageBitmap(image);
		contentButton.setLayoutParams(iconLayoutParams);
		contentButton.setOnClickListener(this);
		contentButton.setScaleType(ScaleType.FIT_XY);

		if (showsBookmarks()) {
			bookmarksButton = new ImageView(rootView.getContext());
			icon = "icons/content/collection_bookmarks_off.png";
			image = (Bitmap)AppProperties.getInstance().getImage(icon).getImage();
			bookmarksButton.setImageBitmap(image);
			bookmarksButton.setLayoutParams(iconLayoutParams);
			bookmarksButton.setOnClickListener(this);
			bookmarksButton.setScaleType(ScaleType.FIT_XY);
		}
		notesButton = new ImageView(rootView.getContext());
		icon = "icons/content/postit_collection_off.png";
		image = (Bitmap)AppProperties.getInstance().getImage(icon).getImage();
		notesButton.setImageBitmap(image);
		notesButton.setLayoutParams(iconLayoutParams);
		notesButton.setOnClickListener(this);
		notesButton.setScaleType(ScaleType.FIT_XY);

		if (showsSearch()) {
			searchButton = new ImageView(rootView.getContext());
			icon = "icons/content/search_off.png";
			image = (Bitmap)AppProperties.getInstance().getImage(icon).getImage();
			searchButton.setImageBitmap(image);
			searchButton.setLayoutParams(iconLayoutParams);
			searchButton.setOnClickListener(this);
			searchButton.setScaleType(ScaleType.FIT_XY);
		}
		
		if (showsResources()) {
			// media btn
			mediaButton = new ImageView(rootView.getContext());
			icon = "icons/content/media_off.png";
			image = (Bitmap)AppProperties.getInstance().getImage(icon).getImage();
			mediaButton.setImageBitmap(image);
			mediaButton.setLayoutParams(iconLayoutParams);
			mediaButton.setOnClickListener(this);
			mediaButton.setScaleType(ScaleType.FIT_XY);
		}
		
		if (showsExercises()) {
			exercisesButton = new ImageView(rootView.getContext());
			icon = "icons/content/understood_off.png";
			image = (Bitmap)AppProperties.getInstance().getImage(icon).getImage();
			exercisesButton.setImageBitmap(image);
			exercisesButton.setLayoutParams(iconLayoutParams);
			exercisesButton.setOnClickListener(this);
			exercisesButton.setScaleType(ScaleType.FIT_XY);
			
			// Applied right away so the button starts disabled if the current issue has no
			// exercises.
			updateExercisesButton(getCurrentIssue());
		}
	}

	/**
	 * Every selection change passes through here: a null button falls back to the currently
	 * selected one, both toolbars are emptied, a superclass show method runs with the toggled
	 * flag, and unless toggled the matching list fragment is shown; then selection flags and icons
	 * are refreshed and the button row is rebuilt.
	 */
	private void setSelectedView(View selected, boolean toggled) {
		if (selected == null) {
			selected = getSelectedButton();
		}
		// Emptied before the show methods so showToc and showBookmarks rebuild the detail toolbar
		// from scratch instead of appending to it.
		detailToolbar.removeAllViews();
		masterToolbar.removeAllViews();
		// The superclass method chosen here follows this mapping as written: exercises calls
		// showBookmarks, media calls showNotes, notes calls showSearch, and content, bookmarks,
		// search or no button call showToc.
		if (exercisesButton != null && selected == exercisesButton) {
			showBookmarks(toggled); // use toggled state to switch toolbar to detail view
		} else if (mediaButton != null && selected == mediaButton) {
			showNotes(toggled); // use toggled state to switch toolbar to detail view			
		} else if (notesButton != null && selected == notesButton) {
			showSearch(toggled); // use toggled state to switch toolbar to detail view
		} else {
			showToc(toggled); // use toggled state to switch toolbar to detail view
		}
		
		// get the currently visible Fragment
		BaseIssueFragment visibleFragment = null;
		
		// In detail mode the fragment on screen stays as it was; only toolbar and button state
		// change.
		if (!toggled) {
			if (selected == contentButton) {
				visibleFragment = contentFragment;
			} else if (bookmarksButton != null && selected == bookmarksButton) {
				visibleFragment = bookmarksFragment;
			} else if (selected == notesButton) {
				visibleFragment = notesListFragment;
			} else if (searchButton != null && selected == searchButton) {
				visibleFragment = searchListFragment;
			} else if (mediaButton != null && selected == mediaButton) {
				visibleFragment = mediaFragment;
			} else if (exercisesButton != null && selected == exercisesButton) {
				visibleFragment = exercisesFragment;
			} else {
				// Reached when no button is selected, for example after a toggled click left every
				// button unselected.
				visibleFragment = contentFragment;
			}
			showFragment(visibleFragment);
		}

		// Selection is cleared on all buttons and set on the chosen one only when not toggled, so
		// a toggled click leaves every button unselected; onClick relies on this to leave detail
		// mode on the next click.
		clearSelection();
		if (selected != null) {
			selected.setSelected(!toggled);
		}

		// All six icons are recomputed from isSelected(), so the previously selected button
		// returns to its off image.
		updateContentIcon();
		updateBookmarksIcon();
		updateNotesIcon();
		updateSearchIcon();
		updateExercisesIcon();
		updateMediaIcon();

		// The searchFragment presenter is kept only while the media button is selected.
		if (selected != mediaButton && searchFragment != null) {
			searchFragment.clearPresenter();
		}
		
		// A View can have only one parent, so the button row is moved: when not toggled the
		// container is emptied and the buttons go into the master toolbar, when toggled they go
		// into the container itself.
		LinearLayout parent = (LinearLayout)rootView.findViewById(ConfigResources.ViewIds.toolbarContainer);
		if (!toggled) {
			parent.removeAllViews();
			populateToolbar(masterToolbar);
		} else {			
			populateToolbar(parent);
		}
	}

	/**
	 * Picks the on or off image from the button's selected state; a button that was not created is
	 * skipped, and the other update...Icon methods work the same way.
	 */
	private void updateContentIcon() {
		if (contentButton != null) {
			String icon = contentButton.isSelected() ? "icons/content/content_on.png" : "icons/content/content_off.png";
			Bitmap image = (Bitmap) AppProperties.getInstance().getImage(icon).getImage();
			contentButton.setImageBitmap(image);
		}
	}

	private void updateBookmarksIcon() {
		if (bookmarksButton != null) {
			String icon = bookmarksButton.isSelected() ? "icons/content/collection_bookmarks_on.png" : "icons/content/collection_bookmarks_off.png";
			Bitmap image = (Bitmap) AppProperties.getInstance().getImage(icon).getImage();
			bookmarksButton.setImageBitmap(image);
		}
	}

	private void updateNotesIcon() {
		if (notesButton != null) {
			String icon = notesButton.isSelected() ? "icons/content/postit_collection_on.png" : "icons/content/postit_collection_off.png";
			Bitmap image = (Bitmap) AppProperties.getInstance().getImage(icon).getImage();
			notesButton.setImageBitmap(image);
		}
	}

	private void updateSearchIcon() {
		if (searchButton != null) {
			String icon = searchButton.isSelected() ? "icons/content/search_on.png" : "icons/content/search_off.png";
			Bitmap image = (Bitmap) AppProperties.getInstance().getImage(icon).getImage();
			searchButton.setImageBitmap(image);
		}
	}

	private void updateMediaIcon() {
		if (mediaButton != null) {
			String icon = mediaButton.isSelected() ? "icons/content/media_on.png" : "icons/content/media_off.png";
			Bitmap image = (Bitmap) AppProperties.getInstance().getImage(icon).getImage();
			mediaButton.setImageBitmap(image);
		}
	}

	private void updateExercisesIcon() {
		if (exercisesButton != null) {
			String icon = exercisesButton.isSelected() ? "icons/content/understood_on.png" : "icons/content/understood_off.png";
			Bitmap image = (Bitmap) AppProperties.getInstance().getImage(icon).getImage();
			exercisesButton.setImageBitmap(image);
		}
	}

	/**
	 * Adds the superclass fragments to the content container in one transaction;
	 * commitAllowingStateLoss lets this run even after the activity saved its state, at the cost
	 * of the change not being part of that saved state.
	 */
	private void attachMasterDetailFragments() {
		FragmentTransaction tx = fragmentManager.beginTransaction();
		tx.add(ConfigResources.ViewIds.contentContainer, tocFragment);
		tx.add(ConfigResources.ViewIds.contentContainer, bookmarkFragment);
		if (notesFragment != null) {
			tx.add(ConfigResources.ViewIds.contentContainer, notesFragment);
		}
		if (searchFragment != null) {
			tx.add(ConfigResources.ViewIds.contentContainer, searchFragment);
		}
		tx.commitAllowingStateLoss();
	}

	/**
	 * Hides every detail list fragment in its own committed transaction, separate from any
	 * transaction the caller has open.
	 */
	private void hideAllFragments() {
		FragmentTransaction tx = fragmentManager.beginTransaction();
		tx.hide(contentFragment);
		tx.hide(bookmarksFragment);
		tx.hide(notesListFragment);
		tx.hide(searchListFragment);
		tx.hide(exercisesFragment);
		if (mediaFragment != null) {
			tx.hide(mediaFragment);
		}
		tx.commitAllowingStateLoss();
	}
	
	/**
	 * Adds all list fragments to the detail container and hides them, leaving showFragment to
	 * reveal one.
	 */
	private void attachDetailFragments() {
		FragmentTransaction tx = fragmentManager.beginTransaction();
		tx.add(ConfigResources.ViewIds.detailContainer, contentFragment);
		
		tx.add(ConfigResources.ViewIds.detailContainer, bookmarksFragment);
		tx.add(ConfigResources.ViewIds.detailContainer, notesListFragment);
		tx.add(ConfigResources.ViewIds.detailContainer, searchListFragment);
		tx.add(ConfigResources.ViewIds.detailContainer, exercisesFragment);
		if (mediaFragment != null) {
			tx.add(ConfigResources.ViewIds.detailContainer, mediaFragment);
		}
		hideAllFragments();
		tx.commitAllowingStateLoss();
	}

	/**
	 * Hides all list fragments, then shows the given one; setSelectedView passes mediaFragment
	 * only when mediaButton exists, and both are created only when showsResources() is true.
	 */
	private void showFragment(Fragment fragment) {
		FragmentTransaction tx = fragmentManager.beginTransaction();
		hideAllFragments();
		tx.show(fragment);
		tx.commitAllowingStateLoss();
	}

	/**
	 * In detail mode the splitter is locked; the TOC fragment then fills the detail toolbar that
	 * setSelectedView has just emptied.
	 */
	@Override
	protected void showToc(boolean toggled) {
		super.showToc(toggled);
		splitPane.setSplitterMovable(!toggled);
		tocFragment.attachToView(detailToolbar, iconLayoutParams, spacingLarge, spacingSmall, getActivity());
	}

	@Override
	protected void showBookmarks(boolean toggled) {
		super.showBookmarks(toggled);
		splitPane.setSplitterMovable(!toggled);
		bookmarkFragment.buildToolbar(detailToolbar, iconLayoutParams, spacingLarge, spacingSmall, getActivity());
	}

	/**
	 * Only locks or unlocks the splitter; nothing is added to the detail toolbar for this view.
	 */
	@Override
	protected void showNotes(boolean toggled) {
		super.showNotes(toggled);
		splitPane.setSplitterMovable(!toggled);
	}

	/**
	 * Collapses the master view so the detail view fills the split pane when toggled.
	 */
	@Override
	protected void showOnly(Fragment fragment, boolean displayToggled) {
		if (displayToggled) {
			// Saving the current position before collapsing to 0 means leaving detail mode
			// restores where the splitter was, e.g. 0.45 rather than the default 0.3.
			splitRatio = splitPane.getSplitterPositionPercent();
			splitPane.setSplitterPositionPercent(0f, this);
			titleBar.setVisibility(View.GONE);
			splitPane.setSplitterMovable(false);
		} else {
			splitPane.setSplitterPositionPercent(splitRatio, this);
			titleBar.setVisibility(View.VISIBLE);
			splitPane.setSplitterMovable(true);
		}
		// The superclass step runs after the pane has been resized.
		super.showOnly(fragment, displayToggled);
	}

	/**
	 * Per-issue attributes can hide buttons: content, bookmarks, notes and search default to
	 * shown, exercises defaults to hidden, and media depends on the licensed resources feature;
	 * with no current issue nothing is hidden, so every created button is added.
	 */
	private void populateToolbar(ViewGroup parent) {
		// Cleared first, and setSelectedView has already emptied both toolbars, so no button still
		// has another parent when it is added here.
		parent.removeAllViews();
		
		ILPIssueDef currentIssue = getCurrentIssue();
		
		boolean hideContentView = false;
		boolean hideBookmarks = false;
		boolean hideNotes = false;
		boolean hideSearch = false;
		boolean hideResources = false;
		boolean hideExercises = false;
		
		if (currentIssue != null) {
			hideContentView = !currentIssue.attributeOrPropertyBooleanForKey_defaultValue("tocShowContent", true);
			hideBookmarks = !currentIssue.attributeOrPropertyBooleanForKey_defaultValue("tocShowBookmark", true);
			hideNotes = !currentIssue.attributeOrPropertyBooleanForKey_defaultValue("tocShowNotes", true);
			hideSearch = !currentIssue.attributeOrPropertyBooleanForKey_defaultValue("tocShowSearch", true);
			//media appears only if the resources feature is enabled for the issue
			hideResources = !CourseAccess.isFeatureEnabledForIssue(LicenseManager.FeatureAccess.FEATURE_ACCESS_TOC_SHOW_RESOURCES, currentIssue);
			hideExercises = ! currentIssue.attributeOrPropertyBooleanForKey_defaultValue("tocShowExercises", false);
		}
				
		if (!hideContentView) {
			parent.addView(contentButton);
		}
		// showsBookmarks() keeps a null button out, since bookmarksButton exists only when it
		// returns true.
		if (!hideBookmarks && showsBookmarks()) {
			parent.addView(bookmarksButton);
		}
		if (!hideNotes) {
			parent.addView(notesButton);
		}
		if (!hideSearch && showsSearch()) {
			parent.addView(searchButton);
		}
		if (!hideResources && mediaButton != null) {
			parent.addView(mediaButton);
		}
		if (!hideExercises && exercisesButton != null) {
			parent.addView(exercisesButton);
		}
	}

	/**
	 * Example: with content selected and not toggled, clicking content sets detailToggled true and
	 * setSelectedView deselects it; the next click finds it unselected, sets detailToggled false
	 * and restores the normal split. Clicking any other button always leaves detail mode.
	 */
	@Override
	public void onClick(View v) {
		if (v.isSelected()) {
			// toggle back to previous state...
			detailToggled = !detailToggled;
		} else {
			detailToggled = false;
		}
		setSelectedView(v, detailToggled);
	}

	/**
	 * Content and notes buttons are always created, so only the optional ones are null-checked.
	 */
	private void clearSelection() {
		contentButton.setSelected(false);
		if (bookmarksButton != null) {
			bookmarksButton.setSelected(false);
		}
		notesButton.setSelected(false);
		if (searchButton != null) {
			searchButton.setSelected(false);
		}
		if (mediaButton != null) {
			mediaButton.setSelected(false);
		}
		if (exercisesButton != null) {
			exercisesButton.setSelected(false);
		}
	}

	/**
	 * Checks in a fixed order and returns the first selected button, or null when none is.
	 */
	private ImageView getSelectedButton() {
		if (contentButton.isSelected()) {
			return contentButton;
		} else if (bookmarksButton != null && bookmarksButton.isSelected()) {
			return bookmarksButton;
		} else if (notesButton.isSelected()) {
			return notesButton;
		} else if (searchButton != null && searchButton.isSelected()) {
			return searchButton;
		} else if (mediaButton != null && mediaButton.isSelected()) {
			return mediaButton;
		} else if (exercisesButton != null && exercisesButton.isSelected()) {
			return exercisesButton;
		}
		return null;
	}
	
	
	/**
	 * An image path gives an image item, otherwise a text item from label; with no visible
	 * fragment the item stays cached but is neither wired nor attached. It joins the activity's
	 * command toolbar only if it has no parent yet, so a repeated add for the same id updates it
	 * in place.
	 */
	private void addCommandToolItem(Map<String, Object> data) {
		final String itemId = (String) data.get("itemId");
		String label = (String) data.get("label");
		String tooltip = (String) data.get("tooltip");
		String image = (String) data.get("image");
		String replaceValue = (String) data.get("replace");		
		// replace is false when absent or not parseable, so an existing image item keeps its
		// bitmap.
		boolean replace = NumberParser.parseBooleanOr(replaceValue, false);
		final String command = (String) data.get("command");

		View item;
		if (image != null) {
			item = getOrCreateImageItem(itemId, (Bitmap)AppProperties.getInstance().getImage(image).getImage(), replace);
		} else {
			item = getOrCreateTextItem(itemId, label);
		}
		
		if (getVisibleFragment() == null) {
			logger.warn("Could not add command tool item, current visibile fragment is null");
			return;
		}
		
		// An empty command removes any earlier click handler from a reused item.
		if (TextUtils.isEmpty(command)) {			
			item.setOnClickListener(null);
		} else {
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					Map<String, Object> data = new HashMap<String, Object>();
					// The issue is read at click time, so the course sent is the one current when
					// the item is clicked, not when it was added.
					data.put("courseId", getCurrentIssue().getCourse().getCourseId());
					data.put("courseReference", getCurrentIssue().getCourse().getReference());
					data.put("command", command);
					bookHost.publish("handleCommand", data);
				}
			});			
		}
		item.setContentDescription(Localizer.getCommon().get(tooltip));

		LinearLayout parent = (LinearLayout) getActivity().findViewById(ConfigResources.ViewIds.commandToolbar);
		if (parent != null && item.getParent() == null) {
			parent.addView(item);
		}
	}
	
	/**
	 * Text items are cached by itemId and a cached view is cast to TextView, so an id must keep
	 * the same item kind; the label is set on every call, cached item or new. New items use 20 sp
	 * text and a right margin of 20 raw pixels.
	 */
	private View getOrCreateTextItem(final String itemId, final String label) {
		TextView item;
		if (commandToolItems.containsKey(itemId)) {
			item = (TextView) commandToolItems.get(itemId);
		} else {
			item = new TextView(getActivity());
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 20.0);
			item.setTextColor(getResources().getColor(ConfigResources.Colors.textColor));
			item.setGravity(Gravity.CENTER);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lp.setMargins(0, 0, 20, 0);
			item.setLayoutParams(lp);
			commandToolItems.put(itemId, item);
		}
		
		if (item != null) {
			final TextView textView = item;
			// Called from addCommandToolItem, already on the UI thread, where runOnUiThread runs
			// the Runnable at once.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					textView.setText(label);
				}
			});			
		}
		
		return item;
	}
	
	/**
	 * An existing image item gets the new bitmap only when replace is true; a new item always gets
	 * it.
	 */
	private View getOrCreateImageItem(String itemId, Bitmap image, boolean replace) {
		ImageView item;
		if (commandToolItems.containsKey(itemId)) {
			item = (ImageView) commandToolItems.get(itemId);
			if (replace) {				
				item.setImageBitmap(image);
			}
		} else {
			item = new ImageView(getActivity());
			commandToolItems.put(itemId, item);
			LayoutParams lp;
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			lp.setMargins(0, 0, 20, 0);
			item.setLayoutParams(lp);
			item.setImageBitmap(image);
		}
		return item;
	}

	/**
	 * The item leaves the cache only when the command toolbar is found, otherwise it stays cached
	 * and a later add reuses it; unknown ids are ignored.
	 */
	private void removeCommandToolItem(final String itemId) {
		if (commandToolItems.containsKey(itemId)) {
			View item = commandToolItems.get(itemId);
			LinearLayout parent = (LinearLayout) getActivity().findViewById(ConfigResources.ViewIds.commandToolbar);
			if (parent != null) {
				parent.removeView(item);
				commandToolItems.remove(itemId);
			} else {
				logger.warn("Could not remove command tool item from fragment");
			}
		}
	}

	/**
	 * Same logo rule as onResume, applied to the orientation carried by the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ImageView logoView = (ImageView) rootView.findViewById(ConfigResources.ViewIds.logoView);
		boolean showLogo = AppProperties.getInstance().getBoolean("ILPView.image.toolbar.mandant.logo", false);
		if (showLogo && logoView != null) {
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_SQUARE) {
				logoView.setVisibility(View.GONE);
			} else {
				logoView.setVisibility(View.VISIBLE);
			}
		} else {
			logoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the TOC and exercise fragments after a layout change and calls onHide on the
	 * resource detail fragment when it exists.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		tocFragment.refreshLayout();
		bookmarkFragment.refreshLayout();
		if (notesFragment != null) {
			notesFragment.onHide();
		}
	}

}
