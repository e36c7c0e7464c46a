/*
 * Shows a course's table of contents for the current issue as a single-choice topic list, under a
 * header with a completion percentage and action, new-page, dashboard, optional filter and
 * optional info buttons. Topics come from BookRepository through loadTopics and reach the list
 * only through topicAdapter, whose items are replaced by setItems on each refresh. Clicking a
 * topic selects it in the repository and publishes "topicChanged" on the event broker, while
 * long-clicking a user topic opens an edit dialog. Broker events for adding user topics, search
 * and filter changes or resets update the list or the filter state. Adapter and percentage updates
 * are posted to the UI thread with runOnUiThread.
 */
package ch.miretec.ilp.android.exercise.toc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import ch.miretec.ilp.android.base.dialog.AddUserTopicDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.ui.AppResources;
import ch.miretec.ilp.android.actionmenu.TopicActionDialog;
import ch.miretec.ilp.android.exercise.toc.view.adapter.TocAdapter;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.board.UserTopicController;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.AppState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CourseTocFragment extends TocFragment implements PopupMenu.OnMenuItemClickListener {

	/**
	 * Built in onCreateView from the inherited topics field; every later refresh hands it the
	 * current topics through setItems.
	 */
	private TocAdapter topicAdapter;
	/**
	 * Stays null until initViews inflates the header; updateContent returns early while it is
	 * null.
	 */
	private TextView percentView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Created before the superclass call so that it already exists whenever setupListeners
		// attaches it to the list.
		topicAdapter = new TocAdapter(getActivity(), topics, null);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void initViews(final View rootView) {
		// With attachToRoot true, LayoutInflater returns the root, so the later findViewById calls
		// search the whole toolItemContainer rather than only the inflated header.
		final View view = getActivity().getLayoutInflater().inflate(AppResources.LayoutIds.TOC_HEADER, toolItemContainer, true);
		percentView = (TextView) view.findViewById(AppResources.ViewIds.PERCENT_VIEW);
		// Set before updateContent runs, because updateContent shows the percentage only while the
		// filter is active and otherwise clears it.
		setFilterActive(true);
		// The info button stays hidden unless this property is present and true.
		if (AppProperties.getInstance().getBoolean("ILPView.ILPCourseToc.show.info.button", false)) {
			final ImageButton infoButton = (ImageButton) rootView.findViewById(AppResources.ViewIds.INFO_BUTTON);
			infoButton.setVisibility(View.VISIBLE);
			infoButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/books/info_RCP.png").getImage());
			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					postShowIssueInfoEvent();
				}
			});
		}

		// Produces "<dropdown sign> <course toc title>"; the fixed locale keeps the formatting
		// independent of the device language.
		toolItemLabel.setText(String.format(Locale.ENGLISH, "%s %s", Localizer.getCommon().get("label.dropdown.sign"),
				Localizer.getCommon().get("label.course.toc.title")));
		toolItemLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showIssueDialog(v);
			}
		});

		// set text
		updateContent();

		// The button itself is passed to onRootViewReady, so the action dialog is placed at the
		// button's screen position.
		final ImageView actionView = (ImageView) view.findViewById(AppResources.ViewIds.ACTION_BUTTON);
		actionView.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/common/action.png").getImage());
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onRootViewReady(v);
			}
		});
		// addUserTopic needs a selected topic and otherwise only shows a message.
		final ImageView addView = (ImageView) view.findViewById(AppResources.ViewIds.NEW_PAGE_BUTTON);
		addView.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/new_page.png").getImage());
		addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				addUserTopic();
			}
		});
		// Assigned before setupDashboardButton is called.
		dashboardIcon = (ImageView) view.findViewById(AppResources.ViewIds.DASHBOARD_ICON);
		setupDashboardButton("topic");
		setupFilterButton(view);

	}

	/**
	 * The filter icon is looked up and wired only when topic settings are shown; otherwise
	 * filterIcon keeps whatever value it already had.
	 */
	private void setupFilterButton(final View view) {
		if (ApplicationSettings.getInstance().showTopicSettings()) {
			final Bitmap image = (Bitmap) AppProperties.getInstance().getImage("icons/content/filter_settings_on.png").getImage();
			filterIcon = (ImageView) view.findViewById(AppResources.ViewIds.FILTER_ICON);

			filterIcon.setImageBitmap(image);
			filterIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					toggleFilter();
				}
			});
		}
	}

	/**
	 * The current issue travels under the key "issue"; without a broker only a warning is logged.
	 */
	protected void postShowIssueInfoEvent() {
		final Map<String, Object> properties = new HashMap<>();
		properties.put("issue", currentIssue);
		if (eventBroker != null) {
			eventBroker.publish("showIssueInfo", properties);
		} else {
			log.warn("Event broker null. Could not post event issueInfo. Maybe a dangling object.");
		}
	}

	@Override
	protected void setupListeners(final View rootView) {
		// Single choice mode makes setItemChecked in the click handler leave only one row checked.
		topicList = (ListView) rootView.findViewById(AppResources.ViewIds.TOPIC_LIST);
		topicList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		topicList.setAdapter(topicAdapter);
		topicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View clickedView, final int position, final long id) {
				// Rows can hold ILPTopic, SearchHit or ILPIssueDef items; a click on an
				// ILPIssueDef row does nothing.
				final Object item = parent.getItemAtPosition(position);
				if (item instanceof ILPTopic) {
					final ILPTopic topic = (ILPTopic) item;
					if (topic != null) {
						// The topic's last update is stamped with the current time before it is
						// shown.
						topic.setLastUpdate(new Date());
						clickedView.setSelected(true);
						topicList.setItemChecked(position, true);
						selectedPosition = position;
						showTopic(topic);
						// close the right menu in the simple UI
						if (ApplicationSettings.getInstance().isSimpleUi()) {
							eventBroker.publishEmpty("closeRightMenu");
							closeMenu();
						}
					}
				} else if (item instanceof SearchHit) {
					showTopic(item);
				} else if (item instanceof ILPIssueDef) {
				}
			}

		});
		topicList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The type is checked before casting, so a long press on a non-topic row yields
				// null and opens nothing.
				final ILPTopic topic = (parent.getItemAtPosition(position) instanceof ILPTopic) ? (ILPTopic) parent.getItemAtPosition(position) : null;
				if ((topic != null) && topic.isUserTopic()) {
					showEditTopicDialog(topic);
				}
				// Returning true consumes the long press for every row, whether or not a dialog
				// was opened.
				return true;
			}
		});

		// The list is filled only after the adapter and listeners are in place.
		reloadContent();
	}

	@Override
	protected void subscribeEvents() {
		super.subscribeEvents();
		final EventListener eventListener = new EventListener() {
			@Override
			public void onEvent(final Event event) {
				final ILPIssueDef issue = (ILPIssueDef) event.getValue("issue");
				// An event passes when it carries no issue or when its course matches by id or by
				// reference. A passing event can still be ignored by the branch below: for
				// example, an "addUserTopic" whose course id matches but whose reference differs
				// passes here but opens no dialog, since that branch needs both to match.
				if ((issue == null) || issue.getCourse().getCourseId().equals(courseId) || issue.getCourse().getReference().equals(courseReference)) {
					if ("addUserTopic".equals(event.getName()) && (issue != null) && issue.getCourse().getCourseId().equals(courseId) && issue.getCourse().getReference().equals(courseReference)
							&& !isBookmarksFragment()) {
						final String title = (String) event.getValue("title");
						final ILPTopic parentTopic = (ILPTopic) event.getValue("parentTopic");
						showNewTopicDialog(parentTopic, title);
					} else if ("topicFilterChanged".equals(event.getName())) {
						// Filter changes are ignored in the bookmarks fragment and when the event
						// carries no aggregator.
						if (!isBookmarksFragment() && (event.getValue("searchItemAggregator") != null)) {
							final ILPSearchItemAggregator aggregator = (ILPSearchItemAggregator) event.getValue("searchItemAggregator");
							updateTopics(issue, aggregator);
						}
					} else if ("search".equals(event.getName()) && ApplicationSettings.getInstance().showTopicSettings()) {
						// The search text is applied with the filter state set to displayed, so
						// the filtered topic list is shown.
						final String searchText = (String) event.getValue("searchText");
						Boolean ebook = (Boolean) event.getValue("ebook");
						if (ebook == null) {
							ebook = false;
						}
						// FIXME: Handling der ebook property konnte noch nicht
						// implementiert werden
						applyFilterState(BaseIssueFragment.ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED, searchText);
					}
					// Checked outside the chain above; a reset switches the content filter off.
					if ("topicFilterReset".equals(event.getName())) {
						changeFilterState(BaseIssueFragment.ContentFilterState.CONTENT_FILTER_STATE_OFF);
					}
				}
			}

		};
		// One listener serves all four event names and tells them apart by event name.
		if (eventBroker != null) {
			eventBroker.subscribe("addUserTopic", eventListener);
			eventBroker.subscribe("search", eventListener);
			eventBroker.subscribe("topicFilterChanged", eventListener);
			eventBroker.subscribe("topicFilterReset", eventListener);
		} else {
			log.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		// The listener is added to the inherited eventSubscribers whether or not subscribing
		// succeeded.
		eventSubscribers.add(eventListener);
	}

	/**
	 * Replaces topics with the aggregator's list for the given issue; a null aggregator leaves the
	 * list as it was.
	 */
	private void updateTopics(final ILPIssueDef issue, final ILPSearchItemAggregator aggregator) {
		if (aggregator != null) {
			topics = aggregator.getTopicList(issue);
			topicAdapter.setItems(topics);
		}
	}

	@Override
	public void reloadContent() {
		super.reloadContent();
		// The repository result is copied into a new ArrayList on the calling thread. If topicList
		// is still null, the topics are only stored and the adapter is updated later.
		topics = new ArrayList<>(loadTopics());
		if (topicList != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					topicAdapter.setItems(topics);
					topicList.invalidateViews();
				}
			});
		}
	}

	@Override
	protected void showTopic(final Object topicObject) {
		if (topicObject instanceof ILPTopic) {
			final ILPTopic topic = (ILPTopic) topicObject;
			if (topic == null) {
				return;
			}
			try {
				// A repository failure is only logged; the topic is still published and shown.
				BookRepository.getInstance().selectTopic(topic);
			} catch (final SchemaException e) {
				log.error("Could not mark selected topic: " + topic.getTitle());
			}
			// A bookmark can point into another issue, so the environment and the filter are
			// switched to that issue before the event goes out.
			if (isBookmarksFragment() && !topic.getIssue().equals(filter.getIssue())) {
				AppState.getInstance().getEnvironment().switchIssue(topic.getIssue(), currentIssue);
				filter.setIssue(topic.getIssue());
			}
			final Map<String, Object> eventProperties = new HashMap<>();
			eventProperties.put("topic", topic);
			// Carries the open-topic setting, the same condition that decides the marking below.
			eventProperties.put("markPreviousAsProcessed", ApplicationSettings.getInstance().isOpenTopic());
			eventProperties.put("issue", topic.getIssue());
			if (eventBroker != null) {
				eventBroker.publish("topicChanged", eventProperties);
			} else {
				log.warn("Event broker null. Could not post event markPreviousAsProcessed. Maybe a dangling object.");
			}
			// This runs before selectedTopic is reassigned, and markTopicProcessed reads
			// selectedTopic, so it is the previously selected topic that gets marked processed.
			if (ApplicationSettings.getInstance().isOpenTopic()) {
				markTopicProcessed(true);
			}
			selectedTopic = topic;
		} else if (topicObject instanceof SearchHit) {
			final SearchHit searchItem = (SearchHit) topicObject;
			final ILPTopic topic = searchItem.getTopic();
			final Map<String, Object> eventProperties = new HashMap<>();
			eventProperties.put("topic", topic);
			eventProperties.put("markPreviousAsProcessed", ApplicationSettings.getInstance().isOpenTopic());
			eventProperties.put("issue", topic.getIssue());
			// Search hits are published with force set and with the hit itself, and selectedTopic
			// is left unchanged.
			eventProperties.put("force", true);
			eventProperties.put("searchItem", searchItem);
			eventBroker.publish("topicChanged", eventProperties);

		}
		// Opening anything from a displayed filter moves the state to active. For example, after a
		// search the state is displayed; picking a hit makes it active, so the next applySearch
		// reopens the selected topic instead of showing the filter.
		updateFilterIcon(false);
		if (getFilterState() == BaseIssueFragment.ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
			setFilterState(BaseIssueFragment.ContentFilterState.CONTENT_FILTER_STATE_ACTIVE);
		}
	}

	/**
	 * Uses selectedTopic as it is at call time. A failure to save is logged; the topic is then
	 * reselected and the percentage refreshed anyway.
	 */
	protected void markTopicProcessed(final boolean processed) {
		final ILPTopic topic = selectedTopic;
		try {
			BookRepository.getInstance().setTopicProcessed(topic, processed);
		} catch (final SchemaException e) {
			log.warn("Could not set topic to processed: " + topic, e);
		}
		selectTopic(topic);
		updateContent();
	};

	@Override
	public void updateContent() {
		// Posting to the UI thread lets this be called from any thread, since it writes
		// percentView.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (percentView == null) {
					return;
				}
				if (isFilterActive()) {
					try {
						// The repository gives a fraction. For example, 0.456 becomes 45.6, which
						// the format rounds to "46%".
						float ratio = BookRepository.getInstance().getCompletionRatio(currentIssue);
						ratio *= 100.0f;
						percentView.setText(String.format(Locale.ENGLISH, "%.0f%%", ratio));
					} catch (final SchemaException e) {
						log.error("Could not fetch number of processed exercises in issue: " + currentIssue.getIssueId());
					}

				} else {
					percentView.setText("");
				}
			}
		});
	}

	/**
	 * Without a selection only a message key is shown. Otherwise the new title is prefilled from
	 * the parent, e.g. "Fractions - ".
	 */
	protected void addUserTopic() {
		if (selectedTopic == null) {
			AppContext.getInstance().getMenu().showMessage("message.userTopic.select.topic");
			return;
		}
		final String title = selectedTopic.getTitle() + " - ";
		showNewTopicDialog(selectedTopic, title);
	}

	protected void showNewTopicDialog(final ILPTopic parentTopic, final String title) {
		// Templates are loaded for the parent topic, and the dialog receives the parent's primary
		// key with edit mode off.
		final UserTopicController topicController = new UserTopicController(parentTopic);
		topicController.loadTemplates();
		AddUserTopicDialog dialog = new AddUserTopicDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putBoolean("isEditMode", false);
		args.putInt("topic", parentTopic.getPk());
		dialog.setArguments(args);
		dialog.show(getActivity().getFragmentManager(), "OwnPageDialog");
	}

	@Override
	public boolean onMenuItemClick(final MenuItem item) {
		// Returning false leaves every popup menu click unhandled here.
		return false;
	}

	protected void showEditTopicDialog(final ILPTopic topic) {
		final UserTopicController topicController = new UserTopicController(selectedTopic);
		final String title = topic.getTitle();
		String url = null;
		// Topics without a resource pass a null URL into the dialog arguments.
		if (topic.getResource() != null) {
			url = topic.getResource().getDataString();
		}

		final AddUserTopicDialog dialog = new AddUserTopicDialog();
		final Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("url", url);
		// The dialog gets edit mode on, the topic's primary key, and whether the topic is a link.
		args.putBoolean("isUrl", topic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_LINK);
		args.putBoolean("isEditMode", true);
		args.putInt("topic", topic.getPk());
		dialog.setArguments(args);
		dialog.show(getActivity().getFragmentManager(), "EditOwnPageDialog");
		// Link topics go to editUrlTopic with the current title and URL; every other type goes to
		// renameTopic with the current title.
		if (topic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_LINK) {
			topicController.editUrlTopic(title, url, topic);
		} else {
			topicController.renameTopic(title, topic);
		}

	}

	/**
	 * Returns an empty list when there is no current issue or when the repository throws; the
	 * exception is only logged at info level.
	 */
	protected Collection<ILPTopic> loadTopics() {
		final ArrayList<ILPTopic> topics = new ArrayList<>();
		try {
			if (currentIssue != null) {
				return BookRepository.getInstance().getVisibleTopics(currentIssue);
			}
		} catch (final Exception e) {
			log.info("Could not get topics from issue: " + currentIssue + e.toString());
		}
		return topics;
	}

	@Override
	protected void onTopicChanged(final ILPTopic topic) {
		if (ApplicationSettings.getInstance().isOpenTopic()) {
			markTopicProcessed(true);
		}
		selectTopic(topic);
	}

	@Override
	protected void onRootViewReady(final View rootView) {
		final TopicActionDialog dialog = new TopicActionDialog();
		final Bundle args = new Bundle();
		// selectedTopic is passed as it is, including null when nothing is selected.
		args.putSerializable("topic", selectedTopic);
		final int[] location = new int[2];
		// The dialog is positioned at the top-left screen coordinates of the given view.
		rootView.getLocationOnScreen(location);
		args.putFloat("x", location[0]);
		args.putFloat("y", location[1]);
		dialog.setArguments(args);
		dialog.setClipboardHandler(filter);
		dialog.show(getFragmentManager(), "actionDialog");

	}

	@Override
	protected void updateTopicList() {

		// Needs topicList, which setupListeners assigns.
		topicAdapter.setItems(topics);
		topicList.invalidateViews();
	}

	@Override
	protected void toggleAllIssues() {
		super.toggleAllIssues();
		// Flips the all-issues flag, then redraws the header to match.
		filter.setAllIssuesSelected(filter.getAllIssuesSelected() == false);
		updateHeader();
	}

	@Override
	protected void applySearch(final String searchText) {
		// The filter state decides the action. Displayed shows the filtered topics, active reopens
		// the selected topic, and off reloads the topic list first and then reopens the selected
		// topic. Any other state does nothing.
		if (getFilterState() == BaseIssueFragment.ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
			showFilteredTopics(searchText);
		} else if (getFilterState() == BaseIssueFragment.ContentFilterState.CONTENT_FILTER_STATE_ACTIVE) {
			AppState.getInstance().getEnvironment().changeTopic(selectedTopic, true);
		} else if (getFilterState() == BaseIssueFragment.ContentFilterState.CONTENT_FILTER_STATE_OFF) {
			resetTopics();
			AppState.getInstance().getEnvironment().changeTopic(selectedTopic, true);
		}
	};

	private void resetTopics() {
		reloadContent();

	}

	protected void showFilteredTopics(final String searchText) {
		// Published through the superclass under "showTopicFilter" with the search text.
		super.postIssueEvent("showTopicFilter", searchText);
	}

	/**
	 * Closes the activity's options menu, if one is open.
	 */
	protected void closeMenu() {
		getActivity().closeOptionsMenu();
	}

}
