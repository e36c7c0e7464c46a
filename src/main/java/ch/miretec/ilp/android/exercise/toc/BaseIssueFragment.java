/*
 * Base fragment for one course issue's table-of-contents screen. onCreateView inflates the shared
 * layout, loads the session course's current issue, and then calls the subclass hooks and header
 * setup in a fixed order. Most later steps return early when no issue was found. The event bus
 * comes from the host activity in onAttach. Every listener is kept in eventSubscribers so it can
 * be unsubscribed when the view or fragment is destroyed. The filter state and the dashboard icon
 * exclude each other: activating the dashboard turns the filter off, and displaying the filter
 * turns the dashboard off.
 */
package ch.miretec.ilp.android.exercise.toc;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.exercise.R;
import ch.miretec.ilp.android.actionmenu.CourseInfoDialog;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.navigation.AbstractNavigator;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class BaseIssueFragment extends Fragment {

	private static Logger log = Logger.getLogger(BaseIssueFragment.class);

	/**
	 * Each of the three filter states has its own icon in updateFilterStateIcon.
	 */
	public enum ContentFilterState {
		CONTENT_FILTER_STATE_ACTIVE, CONTENT_FILTER_STATE_OFF, CONTENT_FILTER_STATE_DISPLAYED
	}
	
	protected TextView titleView;
	protected TextView issueTitleView;
	protected View rootView;
	protected EventBus eventBroker;
	protected TextView printCodeView;
	protected LinearLayout toolItemContainer;
	protected TextView toolItemLabel;
	protected ImageView	allIssuesIcon;
	protected ImageView dashboardIcon;
	protected ImageView filterIcon;
	protected ILPIssueDef currentIssue;
	protected String courseId;
	protected String courseReference;
	
	/**
	 * Starts OFF and is changed only through setFilterState, which also refreshes the filter icon.
	 */
	private ContentFilterState filterState = ContentFilterState.CONTENT_FILTER_STATE_OFF;

	/**
	 * Holds every listener that subscribeEvents, or a subclass override, creates, so onDestroyView
	 * and onDestroy can unsubscribe them together. A listener is added even when there was no
	 * broker to subscribe it to.
	 */
	protected List<EventListener> eventSubscribers = new ArrayList<EventListener>();;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The broker stays null when the host activity does not provide one. Later methods either
		// check for that and log, or assume a broker exists.
		if (activity instanceof EventBusProvider) {
			this.eventBroker = ((EventBusProvider) activity).getEventBus();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (currentIssue == null) {
			return;
		}
	}
	
	protected AbstractNavigator getSession() {
		return AppState.getInstance().getEnvironment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_issue, container, false);
		// The tool item container and label are looked up before initViews because subclasses
		// inflate their tool items into them.
		toolItemContainer = (LinearLayout) rootView.findViewById(R.id.tool_item_container);
		toolItemLabel = (TextView) rootView.findViewById(R.id.tool_item_label);
		initState();
		// Runs before initViews so courseId, courseReference and currentIssue are already set when
		// subclass hooks and later steps read them.
		loadCurrentIssue();		
		initViews(rootView);
		setupListeners(rootView);
		subscribeEvents();
		updateHeader();
		loadSelectedTopic();
		bindIssueChangeListener();
		return rootView;
	}
	
	/**
	 * The title area opens the issue dialog only when the course's "toolbarIssueChange" property
	 * for the current target type is true. It defaults to true when unset. Nothing is bound when
	 * currentIssue is null.
	 */
	protected void bindIssueChangeListener() {
		if (this.currentIssue == null) {
			return;
		}
		boolean allowIssueChangeInToolbar = 
				this.currentIssue.getCourse().propertyBooleanForTarget_name_defaultValue(
						AppUtils.TargetType.detectCurrent(), "toolbarIssueChange", true);
		RelativeLayout titleArea = (RelativeLayout) rootView.findViewById(R.id.title_area);
		if (allowIssueChangeInToolbar) {
			titleArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showIssueDialog(v);
				}
			});
		}
	}
	
	protected void initState() {
		
	}
	
	protected abstract void initViews(View rootView);
	
	protected abstract void setupListeners(View rootView); 
	
	protected void onRootViewReady(View rootView) {
		
	}
	

	protected void loadCurrentIssue() {
		// courseId and courseReference are assigned before the lookup, so they hold the session
		// course's values even if no issue is found.
		ILPCourseDef course = BookSession.getInstance().getCourse();
		courseId = course.getCourseId();
		courseReference = course.getReference();
		try {
			currentIssue = CourseSettings.getInstance().findIssue(courseId, courseReference, null);
			if (currentIssue == null) {
				log.error("No first issue in course with courseId: " + courseId + ", courseReference = " + courseReference);
			}
		} catch (SchemaException e) {
			// On failure currentIssue keeps its previous value (null on the first load), and the
			// header, selected-topic and issue-change steps then do nothing.
			log.error("Could not retrieve currentIssueFromSetings: " + e.getMessage());
		}
	}
	
	protected void updateHeader() {
		// Runs on the UI thread, immediately if already on it. The issue is checked inside the
		// runnable, so a later change to currentIssue is also seen.
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (currentIssue == null) {
					return;
				}
				ImageView coverView = (ImageView) rootView.findViewById(R.id.course_cover);
				boolean showCourseTitle = AppProperties.getInstance().getBoolean(
						"ILPView.ILPAbstractMasterContentViewController.appeareanceShowCourseTitle", false);
				if (coverView != null) {
					// The cover falls back from the course thumbnail to a generic booklet image.
					// If neither yields a bitmap, an error is logged and the cover is left
					// unchanged.
					ImageResource cover = ApplicationSettings.getInstance().getCourseThumbnail(currentIssue.getCourse());
					if (cover == null) {
						cover = AppProperties.getInstance().getImage("icons/books/booklet_choose_RCP.png");
					}
					Bitmap coverImage = cover != null ? (Bitmap) cover.getImage() : null;
					if (coverImage != null && coverView != null) {
						coverView.setImageBitmap(coverImage);
						// Uses the same course property as bindIssueChangeListener, so the cover
						// and the title area open the issue dialog under the same rule.
						if (currentIssue.getCourse().propertyBooleanForTarget_name_defaultValue(
								AppUtils.TargetType.detectCurrent(), "toolbarIssueChange", true)) {
							coverView.setOnClickListener(new View.OnClickListener() {
	
								@Override
								public void onClick(View v) {
									showIssueDialog(v);
								}
	
							});
	
						}
	
					} else {
						log.error("Could not find image for course: "
								+ currentIssue.getCourse().getCourseId());
					}
				}
				// The course title is shown only when the app property is set. It defaults to
				// false, so normally only the issue title is visible.
				if (showCourseTitle) {
					titleView = (TextView) rootView.findViewById(R.id.course_title);
					titleView.setText(currentIssue.getCourse().getTitle());
					titleView.setVisibility(View.VISIBLE);
				}
				issueTitleView = (TextView) rootView.findViewById(R.id.issue_title);
				issueTitleView.setText(currentIssue.getTitle());
				printCodeView = (TextView) rootView.findViewById(R.id.print_code);
				if (printCodeView != null && currentIssue != null) {
					// An issue print code that is blank or only whitespace falls back to the
					// course's print code, and then to an empty string.
					if ( StringUtils.isNotBlank(currentIssue.getPrintCode()) ) {
						printCodeView.setText(currentIssue.getPrintCode());
					} else {
						printCodeView.setText(currentIssue.getCourse().getPrintCode() != null ? currentIssue.getCourse().getPrintCode() : "");
					}
				}
			}
		});
	}
	
	/**
	 * Order matters: the header and the content reflect currentIssue before the selected topic for
	 * that issue is loaded.
	 */
	protected void refresh() {
		updateHeader();
		reloadContent();
		loadSelectedTopic();
	}	

	public void reloadContent() {
	}
	
	protected abstract void loadSelectedTopic();
	
	protected abstract void applySearch(String searchText);
	
	protected void showIssueDialog(View source) {
		CourseInfoDialog dialog = new CourseInfoDialog();
		Bundle args = new Bundle();
		args.putString("courseId", courseId);
		args.putString("courseReference", courseReference);
		int[] pos = new int[2];
		// The dialog receives the tapped view's top-left corner on screen. For example, a view at
		// (120, 48) yields x=120.0f and y=48.0f.
		source.getLocationOnScreen(pos);
		args.putFloat("x", pos[0]);
		args.putFloat("y", pos[1]);
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "issueDialog");
	}
	
	protected void storeIssueContext(ILPIssueDef issue) {
		Map<String, Object> values = new HashMap<String, Object>();
		// The same map, holding the issue under key "issue", is dispatched twice: first to store
		// the current topic, then to store the current exercise.
		values.put("issue", issue);
		eventBroker.dispatch("storeCurrentTopic", values);
		eventBroker.dispatch("storeCurrentExercise", values);
	}
	
	protected void postIssueChanged(ILPIssueDef issue) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("issue", issue);
		if (eventBroker != null) {
			// TocFragment's listener reacts to "issueChanged" by switching to this issue if it
			// differs from its own.
			eventBroker.publish("issueChanged", values);
		} else {
			log.warn("Event broker null. Could not post event issueChanged. Maybe a dangling object.");
		}
	}

	protected void onTopicChanged(ILPTopic topic) {
		
	}

	protected void subscribeEvents() {
		// One listener serves both events. showDashboard activates the dashboard icon, which in
		// turn sets the filter state OFF. For tabActivated, a tab of this fragment's own course
		// returns early.
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				if ("tabActivated".equals(event.getName())) {
					String courseId = (String) event.getValue("courseId");
					String courseReference = (String) event.getValue("courseReference");
					String fragmentCourseId = BaseIssueFragment.this.courseId;
					String fragmentCourseReference = BaseIssueFragment.this.courseReference;
					if (fragmentCourseId.equals(courseId) && fragmentCourseReference.equals(courseReference)) {
						return;
					}
				} else {
					if ("showDashboard".equals(event.getName())){
						BaseIssueFragment.this.updateDashboardIcon(true);
					}
				}
			}
		};
		if (eventBroker != null) {
			eventBroker.subscribe("tabActivated", listener);
			eventBroker.subscribe("showDashboard", listener);
		} else {
			log.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		eventSubscribers.add(listener);
	}
	
	protected boolean isBookmarksFragment() {
		// TocFragment uses this so that, on a bookmarks list, synchToc only records the topic and
		// does not move the list selection.
		return this instanceof BookmarksFragment;
	}
	
	/**
	 * Flips the icon's selected flag and picks the on or off image from the new value. It does not
	 * write the app property that isAllIssuesSelected reads.
	 */
	protected void toggleAllIssues() {
		allIssuesIcon.setSelected(!allIssuesIcon.isSelected());
		if (allIssuesIcon != null) {
			if ( allIssuesIcon.isSelected() ) {
				allIssuesIcon.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/all_issues_on.png").getImage());
			} else {
				allIssuesIcon.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/all_issues_off.png").getImage());
			}
		}		
	}
	
	/**
	 * allIssuesIcon must already be assigned, as BookmarksFragment.initViews does just before
	 * calling this. The initial state comes from the app property, and each click flips the state
	 * and reloads the content.
	 */
	protected void setupAllIssuesToggle() {
		allIssuesIcon.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/all_issues_off.png").getImage());
		if ( isAllIssuesSelected() ) {
			allIssuesIcon.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/all_issues_on.png").getImage());
			allIssuesIcon.setSelected(true);
		} else {
			allIssuesIcon.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/all_issues_off.png").getImage());
			allIssuesIcon.setSelected(false);
		}
		allIssuesIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAllIssues();
				BaseIssueFragment.this.reloadContent();
			}
		});
	}
	
	protected void setupDashboardButton(String target) {
		// The button is hidden when there is no issue or the course has no dashboard widgets. A
		// click on a selected icon publishes "reloadCurrentTopic" and deactivates it; otherwise
		// the dashboard opens for the given target.
		if (currentIssue != null && CourseAccess.hasDashboardWidgets(currentIssue.getCourse())) {
			Bitmap img = (Bitmap) AppProperties.getInstance().getImage("icons/content/dashboard_off.png").getImage();		
			dashboardIcon.setImageBitmap(img);
			dashboardIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dashboardIcon.isSelected()) {
						eventBroker.publishEmpty("reloadCurrentTopic");
						BaseIssueFragment.this.updateDashboardIcon(false);
					} else {
						BaseIssueFragment.this.openDashboard(target);
					}
				}
				
			});
		} else {
			dashboardIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sends "showDashboard" with the issue and target through the navigator and sets the filter
	 * icon to its off image. filterState itself is not changed here.
	 */
	protected void openDashboard(String target) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("issue", currentIssue);
		values.put("target", target);
		AppState.getInstance().getEnvironment().sendEvent("showDashboard", values);
		updateFilterIcon(false);
	}
	
	/**
	 * Activating also forces the filter state to OFF, so the dashboard and the filter are never
	 * shown as active together. Nothing happens when the icon is absent.
	 */
	protected void updateDashboardIcon(boolean active) {
		if (dashboardIcon != null) {
			final String imagePath = active ? "icons/content/dashboard_on.png" : "icons/content/dashboard_off.png";
			dashboardIcon.setImageBitmap((Bitmap) AppProperties.getInstance().getImage(imagePath).getImage());
			dashboardIcon.setSelected(active);
			if (active) {
				setFilterState(ContentFilterState.CONTENT_FILTER_STATE_OFF);
			}
		}		
	}
	
	/**
	 * Sets only the on/off image and the selected flag. Unlike updateFilterStateIcon, it neither
	 * reads nor changes filterState.
	 */
	protected void updateFilterIcon(boolean active) {
		if (filterIcon != null) {
			final String imagePath = active ? "icons/content/filter_settings_on.png" : "icons/content/filter_settings_off.png";
			filterIcon.setImageBitmap((Bitmap) AppProperties.getInstance().getImage(imagePath).getImage());
			filterIcon.setSelected(active);
		}		
	}
	
	/**
	 * Each state maps to its own icon. As in updateFilterIcon, a fragment without a filter icon
	 * (topic settings not shown) has none to update.
	 */
	protected void updateFilterStateIcon(ContentFilterState state) {
		if (filterIcon == null) {
			return;
		}
		if (state == ContentFilterState.CONTENT_FILTER_STATE_ACTIVE) {
			filterIcon.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/filter_settings_active.png").getImage());
		} else if (state == ContentFilterState.CONTENT_FILTER_STATE_OFF) {
			filterIcon.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/filter_settings_off.png").getImage());
		} else if (state == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
			filterIcon.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/filter_settings_on.png").getImage());
		}
	}

	
	/**
	 * In DISPLAYED the state stays the same. The navigator resets the topic and then the exercise filter of the
	 * session's issue. The icon is then refreshed from whatever state results.
	 */
	protected void toggleFilter() {
		if (this.filterState == ContentFilterState.CONTENT_FILTER_STATE_ACTIVE) {
			changeFilterState(ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED);
		} else if (this.filterState == ContentFilterState.CONTENT_FILTER_STATE_OFF) {
			changeFilterState(ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED);					 
		} else if (this.filterState == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
			AppState.getInstance().getEnvironment().resetTopicFilter(BookSession.getInstance().getIssue());
			AppState.getInstance().getEnvironment().resetExerciseFilter(BookSession.getInstance().getIssue());
		}
		// After the ACTIVE and OFF branches the icon was already set through setFilterState. Here
		// it is set again from the current state, which also covers the DISPLAYED branch.
		updateFilterStateIcon(this.filterState);
	}
	
	/**
	 * The state is read back after applyFilterState because a subclass override may change it.
	 * FilterableIssueFragment's override already turns the dashboard off for DISPLAYED.
	 */
	protected void changeFilterState(ContentFilterState state) {
		applyFilterState(state, null);
		if (this.filterState == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
			updateDashboardIcon(false);
		}
	}
	
	/**
	 * changeFilterState passes a null query, which goes unchanged to the subclass's applySearch.
	 */
	protected void applyFilterState(ContentFilterState state, String query) {
		this.setFilterState(state);
		applySearch(query);
	}
	
	public void setFilterState(ContentFilterState state) {
		this.filterState = state;
		updateFilterStateIcon(this.filterState);
	}
	
	protected void postIssueEvent(String event, String text) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("issue", currentIssue);		
		// "searchWord" is added only for a non-null text. An empty string is still sent.
		if (text != null) {
			parameters.put("searchWord", text);
		}
		eventBroker.publish(event, parameters);
	}
	
	public ContentFilterState getFilterState() {
		return filterState;
	}
	
	protected boolean isAllIssuesSelected() {
		// Read once by setupAllIssuesToggle for the toggle's initial state. The default is false.
		return AppProperties.getInstance().getBoolean("ILPView.toc.allIssues.selected", false);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (eventBroker != null) {
			// The list is cleared afterwards, so a later onDestroy has nothing left to
			// unsubscribe, and a new onCreateView can subscribe fresh listeners.
			eventBroker.unsubscribeAll(eventSubscribers);
		}
		eventSubscribers.clear();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (eventBroker != null) {
			// The broker reference is dropped only here, so later publish calls that check for
			// null become no-ops and log a warning instead.
			eventBroker.unsubscribeAll(eventSubscribers);
			eventBroker = null;
		} else {
			log.warn("Event broker null. Could not unregister. Maybe a dangling object.");
		}
	}	
}
