/*
 * A fragment that lists either the visible topics or the exercises of the current issue, chosen by
 * the mode of a MediaResources filter, and keeps that list in step with other views through the
 * event bus. The first click on an item publishes "selectResourceInDetailview" with the filter's
 * groups and references, and a second click on the same item opens it through the app environment.
 * The listener for "synchToc", "issueChanged" and "reloadIssue" follows navigation done elsewhere
 * by switching the issue, reloading the list, scrolling to the matching item or taking new filter
 * groups. Click handling and event handling share currentIssue, currentItem, currentTopic,
 * currentExercise and mediaFilter.
 */
package ch.miretec.ilp.android.exercise.toc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.exercise.AppResources;
import ch.miretec.ilp.android.exercise.toc.view.adapter.ResourceTocAdapter;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.navigation.MediaResources;
import ch.miretec.ilp.settings.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TopicExerciseFragment extends FilterableIssueFragment {

	private static Logger logger = Logger.getLogger(TopicExerciseFragment.class);

	protected ILPTopic currentTopic;
	protected ILPExercise currentExercise;
	private ListView listView;
	private ResourceTocAdapter itemAdapter;

	private Object currentItem;
	private ImageView filterButton;
	private TextView infoView;

	/**
	 * The filter's topic mode decides whether topics or exercises are listed, and its current
	 * option supplies the groups and references sent with detail-view events.
	 */
	private MediaResources mediaFilter = new MediaResources();

	private List<Object> items;

	private int selectedPosition = 0;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	protected void initViews(final View view) {
		setFilterActive(false);
		mediaFilter.setIssue(this.currentIssue);
		infoView = (TextView) view.findViewById(AppResources.ViewIds.info_text);
		infoView.setVisibility(View.INVISIBLE);
		setupFilterButton();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View createView = super.onCreateView(inflater, container, savedInstanceState);
		// The "resourceFilterSelected" event is published as soon as the view exists. If
		// setupFilterButton has already run, the button's icon switches to "on".
		onFilterClicked();
		return createView;
	}

	private void setupFilterButton() {
		// The bar is inflated into toolItemContainer, so the button is looked up there rather than
		// in the fragment's own view.
		getActivity().getLayoutInflater().inflate(AppResources.LayoutIds.filter_button_bar, toolItemContainer, true);
		this.filterButton = (ImageView) toolItemContainer.findViewById(AppResources.ViewIds.filter_button);
		filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				onFilterClicked();
			}
		});
		// The button starts with the "off" icon, and updateFilterButtonIcon changes it later.
		final Bitmap filterIcon = (Bitmap) AppProperties.getInstance().loadImage("icons/content/filter_settings_off.png").getImage();
		filterButton.setImageBitmap(filterIcon);
	}

	/**
	 * The null check covers calls made before setupFilterButton has created the button.
	 */
	protected void updateFilterButtonIcon(final boolean filterActive) {
		if (filterButton != null) {
			final String filterIconPath = filterActive ? "icons/content/filter_settings_on.png" : "icons/content/filter_settings_off.png";
			final Bitmap filterIcon = (Bitmap) AppProperties.getInstance().getImage(filterIconPath).getImage();
			filterButton.setImageBitmap(filterIcon);
		}
	}

	/**
	 * The icon is marked "on" here. It returns to "off" when a "synchToc" event brings filter
	 * groups without an issue or exercise.
	 */
	public void onFilterClicked() {
		final Map<String, Object> eventParameter = new HashMap<String, Object>();
		eventParameter.put("issue", this.currentIssue);
		eventBroker.publish("resourceFilterSelected", eventParameter);
		updateFilterButtonIcon(true);
	}

	@Override
	protected void initState() {
		super.initState();
		// Falls back to the issue stored in BookSession, such as the one IssueListView records
		// when an issue is clicked.
		if (currentIssue == null) {
			currentIssue = BookSession.getInstance().getIssue();
		}
		mediaFilter.setIssue(currentIssue);
		mediaFilter.update();
	}

	@Override
	protected void setupListeners(final View view) {
		this.listView = (ListView) view.findViewById(AppResources.ViewIds.resource_list);
		items = new ArrayList<Object>();

		// In topic mode the visible topics come from the repository, and a SchemaException leaves
		// the list empty. Otherwise the issue's exercises are listed directly.
		if (mediaFilter.isTopicMode()) {
			try {
				items = new ArrayList<Object>(BookRepository.getInstance().getVisibleTopics(currentIssue));
			}
			catch (final SchemaException e) {
				logger.error("Could not fetch all visible topics, reason: " + e);
			}

		}
		else {
			items = new ArrayList<Object>(currentIssue.getExercises());
		}
		// The adapter receives the filter option that is current at this moment.
		this.itemAdapter = new ResourceTocAdapter(getActivity(), items, this.eventBroker, mediaFilter.getCurrentOption());
		listView.setAdapter(itemAdapter);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Both the row and the list's checked state are set so that the clicked row shows
				// as selected.
				view.setSelected(true);
				listView.setItemChecked(position, true);
				selectedPosition = position;

				final Object item = parent.getItemAtPosition(position);
				selectItem(item);
			}

		});

		// Refills the adapter through the same path that later issue changes use.
		reloadContent();
	}

	@Override
	protected void updateHeader() {
		super.updateHeader();
		mediaFilter.setIssue(currentIssue);
		mediaFilter.update();

	}

	/**
	 * Selection works in two steps, compared with equals: a click on a new item selects it in the
	 * detail view, and a click on the item already in currentItem opens it.
	 */
	protected void selectItem(final Object item) {
		if (item == null) {
			return;
		}

		if (item.equals(currentItem)) {
			// item already selected --> open it

			if (item instanceof ILPTopic) {

				currentTopic = (ILPTopic) item;
				AppState.getInstance().getEnvironment().navigateToTopicAt(currentTopic, null, 0, null);

			}
			else if (item instanceof ILPExercise) {
				currentExercise = (ILPExercise) item;
				AppState.getInstance().getEnvironment().showExercise(currentExercise, null);
			}

		}
		else {
			// item not selected --> select it in the detail view

			currentItem = item;

			final Map<String, Object> eventParameter = new HashMap<String, Object>();

			if (item instanceof ILPTopic) {
				final ILPTopic topic = (ILPTopic) item;
				// This is an identity comparison with the topic last opened or synced. currentItem
				// has already been updated, so a matching topic sends no event.
				if (currentTopic == topic) {
					// already selected
					return;
				}
				eventParameter.put("issue", topic.getIssue());
				eventParameter.put("topic", topic);
			}
			// An item that is neither a topic nor an exercise still reaches the publish call
			// below, with only the filter data in the map.
			if (item instanceof ILPExercise) {
				final ILPExercise exercise = (ILPExercise) item;
				if (currentExercise == exercise) {
					// already selected
					return;
				}
				eventParameter.put("issue", exercise.getIssue());
				eventParameter.put("exercise", exercise);
			}

			// Every detail-view event carries the filter's current groups and references.
			final MediaResources.MediaOption resourcesGroup = mediaFilter.getCurrentOption();
			eventParameter.put("resourceGroups", resourcesGroup.getGroups());
			eventParameter.put("resourceReferences", resourcesGroup.getReferences());
			eventBroker.publish("selectResourceInDetailview", eventParameter);
		}
	}

	@Override
	protected void subscribeEvents() {
		super.subscribeEvents();
		final EventListener eventListener = new EventListener() {

			@Override
			public void onEvent(final Event event) {

				// One listener serves all three subscribed event names. Each value is read up
				// front, and the checks below treat a null value as absent.
				final String courseId = (String) event.getValue("courseId");
				final String courseName = (String) event.getValue("courseReference");
				final ILPIssueDef issue = (ILPIssueDef) event.getValue("issue");
				final ILPTopic topic = (ILPTopic) event.getValue("topic");
				final ILPExercise exercise = (ILPExercise) event.getValue("exercise");
				final ILPResource.ResourceGroup[] resourcesGroup = (ILPResource.ResourceGroup[]) event.getValue("resourceGroups");
				final ILPResource.MediaType selectedMediaType = (ILPResource.MediaType) event.getValue("selectedMediaType");
				// Events whose issue belongs to a course other than this fragment's courseId and
				// courseReference are ignored.
				if (issue != null && issue.getCourse() != null) {
					if (!issue.getCourse().getCourseId().equals(TopicExerciseFragment.this.courseId)
							|| !issue.getCourse().getReference().equals(TopicExerciseFragment.this.courseReference)) {
						// issue belongs to another course
						return;
					}
				}
				// When an event names a course, it must match the course of currentIssue, or the
				// event is dropped.
				if (courseId != null && courseName != null) {
					if (!currentIssue.getCourse().getCourseId().equals(courseId) || !currentIssue.getCourse().getReference().equals(courseName)) {
						// check course match, if option is available
						return;
					}
				}
				// Only one branch runs per event, in this order of priority: a new topic, then a
				// new exercise, then filter groups alone.
				if ("synchToc".equals(event.getName())) {
					if (topic != null && !topic.equals(currentTopic)) {
						currentTopic = topic;
						// The issue is switched and the list reloaded before scrolling, so
						// scrollToItem searches the list of the new issue.
						if (topic.getIssue() != currentIssue) {
							setIssue(topic.getIssue());
							reloadContent();
							updateHeader();
						}
						ILPTopic scrollTo = topic;
						// scrollToItem falls back to position 0 when the item is not in the list,
						// so a hidden topic is replaced by its parent.
						if (topic.isHidden()) {
							// jump to parent if topic is hidden
							scrollTo = topic.getParent();
						}
						scrollToItem(scrollTo);
						currentItem = scrollTo;

					}
					else if (exercise != null && !exercise.equals(currentExercise)) {
						currentExercise = exercise;
						if (exercise.getIssue() != currentIssue) {
							setIssue(exercise.getIssue());
							reloadContent();
							updateHeader();
						}
						scrollToItem(exercise);
						currentItem = exercise;
					}
					else if (resourcesGroup != null && exercise == null && issue == null) {
						mediaFilter.setGroups(resourcesGroup);
						mediaFilter.setCurrentMediaType(selectedMediaType);
						mediaFilter.update();
						updateFilterButtonIcon(false);
						// leave content as it is
					}

				}
				if ("issueChanged".equals(event.getName())) {
					// Only a different issue triggers setIssue and a refresh.
					if (issue != null && !issue.equals(currentIssue)) {
						setIssue(issue);
						refresh();
					}
				}
				if ("reloadIssue".equals(event.getName())) {
					// A reload request is honoured only for the issue currently shown.
					if (issue != null && currentIssue.equals(issue)) {
						refresh();
						return;
					}

				}
			}
		};

		if (eventBroker != null) {
			eventBroker.subscribe("issueChanged", eventListener);
			eventBroker.subscribe("reloadIssue", eventListener);
			eventBroker.subscribe("synchToc", eventListener);
		}
		else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		// The listener is recorded in eventSubscribers even when no bus was available to subscribe
		// it.
		eventSubscribers.add(eventListener);

	}

	/**
	 * Reloads the filter for the new issue. Callers then call reloadContent so that the list
	 * matches it.
	 */
	protected void setIssue(final ILPIssueDef issue) {
		currentIssue = issue;
		mediaFilter.load(currentIssue);
	}

	@Override
	public void reloadContent() {
		if (mediaFilter.isTopicMode()) {
			items = new ArrayList<Object>();
			try {
				items = new ArrayList<Object>(BookRepository.getInstance().getVisibleTopics(currentIssue));
			}
			catch (final SchemaException e) {
				logger.error("Could not fetch all visible topics, reason: " + e);
			}
		}
		else {
			items = new ArrayList<Object>(currentIssue.getExercises());
		}
		itemAdapter.setItems(items);
	}

	/**
	 * A linear scan using equals. If nothing matches, position 0 is checked and scrolled to. For
	 * example, with items [A, B, C] and target C, position becomes 2.
	 */
	private void scrollToItem(final Object topic) {
		int position = 0;
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.getItemAtPosition(i).equals(topic)) {
				position = i;
				break;
			}
		}
		listView.setItemChecked(position, true);
		listView.smoothScrollToPosition(position);

	}

	/**
	 * These three overrides are empty, so calls to updateContent, applySearch and
	 * loadSelectedTopic do nothing in this fragment.
	 */
	@Override
	protected void updateContent() {

	}

	@Override
	protected void applySearch(final String searchString) {
	}

	@Override
	protected void loadSelectedTopic() {

	}

}
