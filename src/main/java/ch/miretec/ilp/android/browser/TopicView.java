/*
 * Shows one topic page in a web player and routes user actions to a topic presenter. onInitialize
 * creates the presenter and search controller, and onViewCreated loads the presenter's topic and
 * syncs the table of contents. attachToView builds the toolbar buttons once an owning activity is
 * given. Topic changes also arrive as event-bus messages, handled by one listener registered in
 * onContentReady; loadTopic is the common path that stores the topic, has the presenter load it
 * and refreshes the solution button. URL loads pass first through the presenter, then the search
 * controller, and onDestroyView clears the presenter reference.
 */
package ch.miretec.ilp.android.browser;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ch.miretec.ilp.android.app.R;
import ch.miretec.ilp.android.base.dialog.TopicDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.AbstractNotifier;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.board.SearchController;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.settings.AppState;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TopicView extends ReaderFragment implements ch.miretec.ilp.board.TopicView.TopicViewHost {

	private static Logger logger = Logger.getLogger(TopicView.class);

	/**
	 * Created in onInitialize and set to null in onDestroyView, which is why toolbar setup,
	 * refresh and showDashboard's queued task check it for null first.
	 */
	protected ch.miretec.ilp.board.TopicView topicPresenter;
	/**
	 * The topic currently shown. loadTopic passes the previous value to the presenter before
	 * replacing it, and reloadCurrentTopic clears it first.
	 */
	protected ILPTopic topic;
	private ImageView undoButton;
	private ImageView redoButton;
	private ImageView solutionButton;
	private ImageView bookmarkButton;
	/**
	 * Created in onInitialize; it gets the second say on URL loads and is told the table of
	 * contents is enabled after each page load.
	 */
	private SearchController searchController;
	// The dashboard covers the topic page, so choosing that topic again has to load it.
	private boolean dashboardShown;

	/**
	 * Returns the same object as getTopicModel, which casts the parent's browser to WebPlayer.
	 */
	@Override
	public ResourceStore getBrowser() {
		return getTopicModel();
	}

	@Override
	protected ILPIssueDef getCurrentIssue() {
		if (topic != null) {
			return topic.getIssue();
		}
		return null;
	}

	@Override
	protected void onInitialize() {
		// The presenter comes from the app-wide factory, so its concrete type is decided outside
		// this class.
		super.onInitialize();
		searchController = new SearchController();
		topicPresenter = AppState.getInstance().getFactory().createTopicView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.topic_view, container, false);
		// Hands the menu area of this layout to the app-wide menu.
		AppContext.getInstance().getMenu().setContentView(contentView.findViewById(R.id.topic_menu));
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The initial topic is loaded and the TOC synced before onShowHook runs.
		selectTopic(topicPresenter.getTopic());
		onShowHook();
	}

	/**
	 * Does nothing without an owning activity, because every button is built with activity as its
	 * context. The history arrows are added only when the ILPView.show.page.history property is
	 * true (default false), and before the navigation bar, so they sit to its left.
	 */
	public void attachToView(ViewGroup container, LinearLayout.LayoutParams arrowButtonParams,
	                         int toolbarHeight, int imageButtonWidth, Activity owner) {
		if (owner == null) {
			return;
		}
		toolbarContainer = container;
		activity = owner;
		if (AppProperties.getInstance().getBoolean("ILPView.show.page.history", false)) {
			toolbarContainer.addView(createHistoryButtons(arrowButtonParams, toolbarHeight, imageButtonWidth));
		}
		LinearLayout navigationBarLeft = createNavigationBar(arrowButtonParams, toolbarHeight, imageButtonWidth);
		toolbarContainer.addView(navigationBarLeft);
	}

	/**
	 * Builds the back and forward arrows, both disabled at half opacity; hideLoading later enables
	 * them from the presenter's position tracker.
	 */
	protected LinearLayout createHistoryButtons(LinearLayout.LayoutParams arrowButtonParams, int toolbarHeight, int imageButtonWidth) {
		LinearLayout historyArrows = new LinearLayout(activity);
		LinearLayout.LayoutParams historyArrowsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		historyArrowsParams.gravity = Gravity.LEFT;
		historyArrows.setLayoutParams(historyArrowsParams);
		undoButton = new ImageView(activity);
		undoButton.setLayoutParams(arrowButtonParams);
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				topicPresenter.reloadTopicAndPosition();
			}
		});
		Bitmap myImage = (Bitmap) AppProperties.getInstance().getImage("icons/edit/navigate_undo.png").getImage();
		undoButton.setImageBitmap(myImage);
		undoButton.setEnabled(false);
		undoButton.setAlpha(0.5f);
		historyArrows.addView(undoButton);
		redoButton = new ImageView(activity);
		redoButton.setLayoutParams(arrowButtonParams);
		myImage = (Bitmap) AppProperties.getInstance().getImage("icons/edit/navigate_redo.png").getImage();
		redoButton.setImageBitmap(myImage);
		redoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				topicPresenter.reloadTopicAndFinish();
			}
		});
		redoButton.setEnabled(false);
		redoButton.setAlpha(0.5f);
		historyArrows.addView(redoButton);
		return historyArrows;
	}

	/**
	 * Builds a full-width row whose right-aligned button bar holds, in order, the font-size,
	 * marker, post-it and silent buttons from the parent, then the bookmark and solution buttons.
	 * The marker and post-it buttons receive the issue of the topic loaded at this moment, which
	 * is null if no topic has been loaded yet.
	 */
	protected LinearLayout createNavigationBar(LinearLayout.LayoutParams arrowButtonParams, int toolbarHeight, int imageButtonWidth) {
		LinearLayout mainRow = new LinearLayout(activity);
		final LinearLayout.LayoutParams mainRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mainRowParams.gravity = Gravity.RIGHT;
		mainRow.setLayoutParams(mainRowParams);

		RelativeLayout rightContainer = new RelativeLayout(activity);
		final RelativeLayout.LayoutParams rightContainerLayout = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		rightContainer.setGravity(Gravity.RIGHT);
		rightContainerLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightContainer.setLayoutParams(rightContainerLayout);

		LinearLayout buttonBar = new LinearLayout(activity);
		final LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentParams.gravity = Gravity.RIGHT;
		buttonBar.setLayoutParams(contentParams);
		rightContainer.addView(buttonBar);
		addFontSizeButton(arrowButtonParams, buttonBar);
		addMarkerSettingsButton(arrowButtonParams, buttonBar, getCurrentIssue());
		addPostItButton(arrowButtonParams, buttonBar, getCurrentIssue());
		addSilentButton(arrowButtonParams, buttonBar);
		// The silent icon reflects the presenter's page-ready flag, which onSilentClick toggles.
		if (topicPresenter != null) {
			updateSilentIcon(topicPresenter.getPageReady());
		}
		bookmarkButton = new ImageView(activity);
		Bitmap myImage = (Bitmap) AppProperties.getInstance().getImage("icons/edit/bookmark_off.png").getImage();
		bookmarkButton.setImageBitmap(myImage);
		bookmarkButton.setLayoutParams(arrowButtonParams);
		bookmarkButton.setScaleType(ImageView.ScaleType.FIT_XY);
		// Replaces the default bookmark_off icon with bookmark_on if a topic is loaded and
		// bookmarked.
		clearSelection();
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleBookmark();
			}
		});
		buttonBar.addView(bookmarkButton);
		solutionButton = new ImageView(activity);
		myImage = (Bitmap) AppProperties.getInstance().getImage("icons/exercises/solution_off.png").getImage();
		solutionButton.setImageBitmap(myImage);
		solutionButton.setLayoutParams(arrowButtonParams);
		// Shows, hides or swaps the solution icon for the current topic; without a topic the
		// button keeps the solution_off icon and stays visible.
		updateSolutionButton();
		solutionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				topicPresenter.toggleAssociation();
			}
		});
		buttonBar.addView(solutionButton);
		mainRow.addView(rightContainer);
		return mainRow;
	}


	/**
	 * Writes the inverse of the current topic's bookmark flag to the repository, so a loaded topic
	 * is required. A SchemaException is only logged; the reloadTopics event and the icon refresh
	 * still follow, so the icon shows whatever the topic reports afterwards.
	 */
	public void toggleBookmark() {
		boolean wasBookmarked = !topic.isBookmarked();
		try {
			BookRepository.getInstance().setTopicBookmarked(topic, wasBookmarked);
		} catch (SchemaException e) {
			logger.warn("Could not bookmark current topic: " + topic.getTitle() + ". Reason: " + e);
		}
		publishReloadTopics(topic);
		clearSelection();
	}

	@Override
	public void onSilentClick() {
		stopAudio();
		resetAudio();
		topicPresenter.setPageReady(!topicPresenter.getPageReady());
		updateSilentIcon(topicPresenter.getPageReady());
		reloadCurrentTopic();
	}

	@Override
	protected boolean loadUrl(UrlRequest request) {
		final SearchUrls.NavigationType type = getTopicModel().getNavigationType(request);
		topicPresenter.initWithTopic(getTopicModel(), topic, this);
		boolean result = topicPresenter.handleUrlLoading(getTopicModel(), request, type);
		if (result) {
			result = searchController.handleUrl(getTopicModel(), request, type);
		}
		return result;
	}

	@Override
	protected void onPageLoaded() throws ILPException {
		// While editing, the presenter is not told of the load and the scroll position is kept.
		// Otherwise the presenter processes the page and, 200 ms later, the web view is scrolled
		// to the top if it still exists.
		if (!isEditing()) {
			topicPresenter.onPageLoaded(getTopicModel(), topic);
			searchController.notifyTocEnabled();
			// scroll back to the top
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getWebView() != null) {
						getWebView().scrollTo(0, 0);
					}
				}
			}, 200);
		} else {
			searchController.notifyTocEnabled();
		}
	}

	@Override
	protected void onContentReady() {
		// Registers one listener for fourteen event names and also adds it to listeners. Each
		// event first passes two course checks; most names then have their own branch that returns
		// early. Names without a branch, and topicFilterReset after resetting the filter, fall
		// through to the topic-loading step.
		super.onContentReady();
		final EventListener listener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				final String selectedText = (String) event.getValue("text");
				ILPIssueDef issue = (ILPIssueDef) event.getValue("issue");
				ILPTopic eventTopic = (ILPTopic) event.getValue("topic");
				// When the event does not send the issue, course id or reference explicitly, they
				// are filled in from the event's topic and issue.
				if (issue == null && eventTopic != null) {
					issue = eventTopic.getIssue();
				}
				String courseId = (String) event.getValue("courseId");
				String courseReference = (String) event.getValue("courseReference");
				if (courseId == null && issue != null) {
					courseId = issue.getCourse().getCourseId();
				}
				if (courseReference == null && issue != null) {
					courseReference = issue.getCourse().getReference();
				}
				// While a topic is shown, events about an issue of another course are ignored.
				if (issue != null && topic != null) {
					if (!TopicView.this.topic.getIssue().getCourse().equals(issue.getCourse())) {
						return;
					}
				}
				// Also ignored when the course id and the reference are both given and both differ
				// from the current issue's course; a match on either one lets the event through.
				if (getCurrentIssue() != null && courseId != null
						&& !getCurrentIssue().getCourse().getCourseId().equals(courseId)
						&& courseReference != null
						&& !getCurrentIssue().getCourse().getReference().equals(courseReference)) {
					return;
				}
				if ("tabActivated".equals(event.getName())) {
					topicPresenter.reloadController();
					return;
				}
				if (event.getName().equals("tabDeactivating")) {
					onHideHook();
					return;
				}
				if (event.getName().equals("reloadCurrentTopic")) {
					reloadCurrentTopic();
					return;
				}
				if (event.getName().equals("menuGlossar")) {
					showGlossary();
					return;
				}
				if (event.getName().equals("menuSearchGoogle")) {
					AppState.getInstance().getEnvironment().searchGoogle(selectedText);
					return;
				}
				if (event.getName().equals("menuSearchWiki")) {
					AppState.getInstance().getEnvironment().searchWiki(selectedText);
					return;
				}
				if (event.getName().equals("menuSearchLexikon")) {
					AppState.getInstance().getEnvironment().searchLexikon(selectedText);
					return;
				}
				if (event.getName().equals("showIssueInfo")) {
					showIssueInfo(issue);
					return;
				}
				// Without a topic, storeCurrentTopic does not return here and falls through to the
				// later checks.
				if (event.getName().equals("storeCurrentTopic") && topic != null) {
					topicPresenter.saveEdits();
					return;
				}
				if (event.getName().equals("showTopicFilter")) {
					String searchText = (String) event.getValue("searchWord");
					applySearchFilter(searchText);
					return;
				}
				if (event.getName().equals("topicFilterReset")) {
					// Installs a fresh, empty aggregator and falls through, so a topic carried by
					// the event is still loaded.
					ILPSearchItemAggregator filter = new ILPSearchItemAggregator();
					searchController.setAggregator(filter);
				}
				event.getName().equals("topicChanged");
				// every event that gets here loads the event's topic if it belongs to this view's course
				if (eventTopic != null && eventTopic.getIssue().getCourse().getCourseId().equals(TopicView.this.courseId)
						&& eventTopic.getIssue().getCourse().getReference().equals(TopicView.this.courseReference)) {
					// The search hit, anchor and node index are handed to the presenter before
					// loadTopic so they apply to this load. The search hit is set even when null,
					// while an empty anchor or a missing position leaves the earlier value in
					// place.
					SearchHit searchHit = (SearchHit) event.getValue("searchItem");
					String anchor = (String) event.getValue("anchor");
					Integer scrollPosition = (Integer) event.getValue("scrollPosition");
					// force defaults to false when the event does not carry it.
					boolean force = (Boolean) (event.getValue("force") != null ? event.getValue("force") : Boolean.valueOf(false));
					if (event.getValue("disableScrollToHeading") != null) {
						topicPresenter.setSkipAnchor((Boolean) event.getValue("disableScrollToHeading"));
					}
					topicPresenter.setPendingSearchHit(searchHit);
					if (StringUtils.isNotEmpty(anchor)) {
						topicPresenter.setPendingAnchor(anchor);
					}
					if (scrollPosition != null) {
						topicPresenter.setNodeIndex(scrollPosition);
					}
					loadTopic(eventTopic, force);
				}
				// This path loads through selectTopic, which also publishes synchToc; a topic of
				// this course has by then already been loaded above.
				if (event.getName().equals("loadTopicAndSynchToc")) {
					selectTopic(eventTopic);
				}
			}
		};
		// Without an event bus nothing is subscribed, but the listener is still added to
		// listeners.
		if (eventBus != null) {
			eventBus.subscribe("loadTopicAndSynchToc", listener);
			eventBus.subscribe("topicChanged", listener);
			eventBus.subscribe("reloadCurrentTopic", listener);
			eventBus.subscribe("storeCurrentTopic", listener);
			eventBus.subscribe("menuGlossar", listener);
			eventBus.subscribe("menuSearchGoogle", listener);
			eventBus.subscribe("menuSearchWiki", listener);
			eventBus.subscribe("menuSearchLexikon", listener);
			eventBus.subscribe("showIssueInfo", listener);
			eventBus.subscribe("removeController", listener);
			eventBus.subscribe("tabActivated", listener);
			eventBus.subscribe("tabDeactivating", listener);
			eventBus.subscribe("showTopicFilter", listener);
			eventBus.subscribe("topicFilterReset", listener);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		listeners.add(listener);
	}

	/**
	 * Shows the page with marking on and points the search controller at this web player and the
	 * current issue. A null search text leaves the controller's previous text and selected word
	 * unchanged.
	 */
	private void applySearchFilter(String searchText) {
		reset();
		hideToolbar();
		if (!isEditing()) {
			stopAudio();
		}
		setMarking(true);
		setContentVisibility(true);
		searchController.setView(getTopicModel());
		if (searchText != null) {
			searchController.setSearchText(searchText);
		}
		searchController.setIssue(getCurrentIssue());
		if (searchText != null) {
			searchController.setSelectedWord(searchText);
		}
	}

	@Override
	public Object createModel() {
		return topicPresenter;
	}

	/**
	 * Ignores null. Content is hidden and marking turned off around the load. Any Throwable from
	 * the presenter's load shows a localized alert and is logged, and the solution button is
	 * refreshed either way.
	 */
	public void loadTopic(ILPTopic __topic, boolean forceLoad) {
		if (__topic == null) {
			return;
		}
		// Re-selecting the topic being edited, or any topic over the dashboard, forces a reload.
		if (isEditing() && topic == __topic || dashboardShown) {
			forceLoad = true;
		}
		// Cleared before the load, so later selections are not forced unless the dashboard is
		// shown again.
		dashboardShown = false;
		setContentVisibility(false);
		topicPresenter.initWithTopic(getTopicModel(), topic, this);
		try {
			topic = __topic;
			topicPresenter.loadTopic(topic, forceLoad);
		} catch (Throwable e) {
			AppContext.getInstance().getMenu().showAlertFormatted("message.topic.load.error");
			logger.error("Could not load topic: " + __topic, e);
		}
		setMarking(false);
		refreshSolutionState();
	}

	/**
	 * Skipped when the toolbar was never built, because updateSolutionButton uses the button
	 * directly.
	 */
	private void refreshSolutionState() {
		if (solutionButton != null) {
			updateSolutionButton();
		}
	}

	/**
	 * Clearing topic first means the presenter is initialised with no previous topic; the reload
	 * is forced. If no topic is current, loadTopic returns at once and topic stays null.
	 */
	public void reloadCurrentTopic() {
		ILPTopic currentTopic = topic;
		topic = null;
		loadTopic(currentTopic, true);
	}

	public void showIssueInfo(ILPIssueDef __issue) {
		if (__issue == null) {
			return;
		}
		topicPresenter.openIssue(__issue);
	}

	@Override
	public void selectTopic(ILPTopic topic) {
		loadTopic(topic, false);
		publishSynchToc(topic);
	}

	@Override
	public void displayTopic(ILPTopic topic) {
		TopicDialog popup = new TopicDialog();
		popup.setTopic(topic);
		popup.show(getFragmentManager(), "TopicPopupDialog");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public void showGlossary() {
		topicPresenter.openGlossaryTerm();
	}

	/**
	 * A course solution means the topic's course has an associated course, and a project solution
	 * means the topic's issue has an associated issue. With neither, the button is removed from
	 * layout and dimmed to minZoom. A course solution takes precedence: its icon is solution_on
	 * only when the topic's own course has contentType Workbook-Solution for the current target,
	 * else solution_off. A project solution alone uses solution_off. solutionButton must exist
	 * whenever a topic is set.
	 */
	protected void updateSolutionButton() {
		boolean courseSolution = false;
		boolean projectSolution = false;
		if (topic != null) {
			if (CourseAccess.getAssociatedCourse(topic.getIssue().getCourse()) != null) {
				courseSolution = true;
			}
			if (CourseAccess.getAssociatedIssue(topic.getIssue()) != null) {
				projectSolution = true;
			}
			if (!courseSolution && !projectSolution) {
				solutionButton.setVisibility(View.GONE);
				solutionButton.setEnabled(false);
				solutionButton.setAlpha(minZoom);
			} else {
				String iconName = "icons/exercises/solution_on.png";
				solutionButton.setVisibility(View.VISIBLE);
				if (courseSolution) {
					String contentType = topic.getIssue().getCourse().propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "contentType", null);
					if (!"Workbook-Solution".equals(contentType)) {
						iconName = "icons/exercises/solution_off.png";
					}
					Bitmap myImage = (Bitmap) AppProperties.getInstance().getImage(iconName).getImage();
					solutionButton.setImageBitmap(myImage);
					solutionButton.setEnabled(true);
					solutionButton.setAlpha(maxZoom);
				} else if (projectSolution) {
					Bitmap myImage = (Bitmap) AppProperties.getInstance().getImage("icons/exercises/solution_off.png").getImage();
					solutionButton.setImageBitmap(myImage);
					solutionButton.setEnabled(true);
					solutionButton.setAlpha(maxZoom);
				}
			}
		}
	}

	@Override
	public void clearSelection() {
		if (topic != null && bookmarkButton != null) {
			String iconName;
			if (!topic.isBookmarked()) {
				iconName = "icons/edit/bookmark_off.png";
			} else {
				iconName = "icons/edit/bookmark_on.png";
			}
			Bitmap myImage = (Bitmap) AppProperties.getInstance().getImage(iconName).getImage();
			bookmarkButton.setImageBitmap(myImage);
		}
	}

	@Override
	public void hideLoading() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (undoButton != null) {
					boolean canUndo = topicPresenter.getPositionTracker().canGoBack();
					undoButton.setEnabled(canUndo);
					undoButton.setAlpha(!canUndo ? 0.5f : 1.0f);
				}
				if (redoButton != null) {
					boolean canRedo = topicPresenter.getPositionTracker().canGoForward();
					redoButton.setEnabled(canRedo);
					redoButton.setAlpha(!canRedo ? 0.5f : 1.0f);
				}
			}
		});
	}

	/**
	 * Also asks listeners to mark the previous topic as processed.
	 */
	public void publishSynchToc(ILPTopic __topic) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("topic", __topic);
		parameters.put("markPreviousAsProcessed", Boolean.valueOf(true));
		eventBus.publish("synchToc", parameters);
	}

	/**
	 * Published after a bookmark change with the affected topic.
	 */
	private void publishReloadTopics(ILPTopic __topic) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("topic", __topic);
		eventBus.publish("reloadTopics", parameters);
	}

	@Override
	protected void goPrevious() {
		ILPTopic previousTopic = null;
		try {
			previousTopic = BookRepository.getInstance().getNeighbourTopic(topic, false);
		} catch (SchemaException e) {
			final String message = String.format(Locale.ENGLISH, "Can't fetchTopicWithOrder. Exception: %s", e.getMessage());
			logger.error(message);
		}
		if (previousTopic != null) {
			selectTopic(previousTopic);
		}
	}

	@Override
	protected void goNext() {
		try {
			ILPTopic followingTopic = BookRepository.getInstance().getNeighbourTopic(topic, true);
			if (followingTopic == null) { // end of current issue, check for next
				final ILPIssueDef nextIssue = BookRepository.getInstance().getNextIssue(topic.getIssue());
				if (nextIssue != null) {
					String message = Localizer.getCommon().format("message.navigate.nextIssue", nextIssue.getTitle());
					AppContext.getInstance().getMenu().showWithCallback(message, new AbstractNotifier.Callback() {
						@Override
						public void onConfirm() {
							try {
								AppState.getInstance().getEnvironment().switchIssue(nextIssue, topic.getIssue());
								ILPTopic nextTopic = BookRepository.getInstance().getFirstTopic(nextIssue);
								if (nextTopic != null) {
									selectTopic(nextTopic);
								}
							} catch (Exception e) {
								logger.warn("Could not detect next topic, reason: " + e);
							}
						}

						@Override
						public void onCancel() {

						}
					});
				}
			}
			if (followingTopic != null) {
				selectTopic(followingTopic);
			}
		} catch (Exception e) {
			final String message = String.format(Locale.ENGLISH, "Can't fetchTopicWithOrder. Exception: %s", e.getMessage());
			logger.error(message);
		}
	}

	@Override
	public void openLink(BaseBookPresenter baseBookPresenter, String link) {
		topicPresenter.saveEdits();
		resourceHelper.startImagePicker(this);
	}

	@Override
	public void showText(String text) {
		if (Build.VERSION.SDK_INT >= 23 && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			logger.error("Could not copy file to external storage, missing permission for CAMERA");
			AppContext.getInstance().getMenu().showNoticeWithTitle("label.camera.notGranted");
			return;
		}
		topicPresenter.saveEdits();
		resourceHelper.startImageCapture(this);
	}

	@Override
	protected void initContent() {
		// empty
	}

	@Override
	protected void navigateTo(String navigationEntry) {
		topicPresenter.attachImage(navigationEntry, courseReference);
	}

	@Override
	public BaseBookPresenter getPresenter() {
		return topicPresenter;
	}

	@Override
	public void refresh() {
		super.refresh();
		if (topicPresenter != null) {
			topicPresenter.refreshView();
		}
	}

	@Override
	public void onHideHook() {
		super.onHideHook();
		if (topic != null && topic.isUserTopic()) {
			topicPresenter.saveEdits();
		}
	}

	@Override
	public void reset() {
		// empty
	}

	public void confirmClose() {
	}

	@Override
	public boolean closeDialog() {
		return false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		topicPresenter = null;
	}

	/**
	 * Casts the parent's browser; this view relies on it being a WebPlayer.
	 */
	public WebPlayer getTopicModel() {
		return (WebPlayer) super.getBrowser();
	}

	@Override
	protected void showDashboard(String browserId) {
		if (!browserId.equals("topic")) {
			return;
		}
		stopAudio();
		hideToolbar();
		// Queued behind the topic page a load has queued, which would otherwise cover the dashboard.
		AppState.getInstance().getEnvironment().runInView(new Runnable() {
			@Override
			public void run() {
				if (topicPresenter != null) {
					dashboardShown = true;
					topicPresenter.openDashboard(BookSession.getInstance().getIssue());
				}
			}
		});
	}
}
