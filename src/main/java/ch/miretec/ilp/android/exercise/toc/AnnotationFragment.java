package ch.miretec.ilp.android.exercise.toc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.ui.AppResources;
import ch.miretec.ilp.android.exercise.toc.view.adapter.MixedModelAdapter;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.board.HostNavigator;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnnotationAggregator;
import ch.miretec.ilp.book.mo.ILPAnnotationSettingsFilter;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Displays a list of notes in the current issue, annotation view.
 */
@SuppressWarnings("rawtypes")
public class AnnotationFragment extends BaseIssueFragment implements HostNavigator.Host {

	private static Logger logger = Logger.getLogger(AnnotationFragment.class);

	protected HostNavigator binder;
	protected ListView listView;
	protected MixedModelAdapter adapter;
	private ImageView actionButton;
	private ImageView filterButton;
	private ILPAnnotationAggregator aggregator = new ILPAnnotationAggregator();
	/** The transient aggregated notes holder */
	private List<AbstractCoreDataModel> notes = new ArrayList<AbstractCoreDataModel>();

	private ILPAnnotationSettingsFilter settingsFilter = new ILPAnnotationSettingsFilter();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onHiddenChanged(boolean paramBoolean) {
		super.onHiddenChanged(paramBoolean);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = null;
		// create the host binder
		binder = new HostNavigator(this);

		// The binder must exist before this call, because applyFilter runs reloadContent, which
		// passes the current issue to the binder.
		settingsFilter.loadSettings();
		// the phone's notes and markings menus each list one note type
		if (getArguments() != null && getArguments().getString("type") != null) {
			settingsFilter.setShowNoteTypes(new ArrayList<ILPNote.NoteType>(Arrays.asList(ILPNote.NoteType.get(getArguments().getString("type")))));
		}

		// Applies the saved filter before the base view is built. At this point listView may still
		// be null, so reloadContent only queries the notes and leaves the list untouched.
		applyFilter(settingsFilter);

		// release the base class view controls
		result = super.onCreateView(inflater, container, savedInstanceState);
		return result;
	}

	/**
	 * Initialize the views in the header: Title bar label and toolbar buttons and label
	 * 
	 * @param view
	 */
	@Override
	protected void initViews(View view) {
		// Inflate the tool bar items into the tool bar container
		int toolLayoutId = AppResources.LayoutIds.annotation_toolbar;
		View v = getActivity().getLayoutInflater().inflate(toolLayoutId, toolItemContainer, true);
		TextView textView = null;

		// hide the header label
		textView = (TextView) view.findViewById(AppResources.ViewIds.header_label);
		textView.setVisibility(View.INVISIBLE);

		this.actionButton = (ImageView) v.findViewById(AppResources.ViewIds.action_button);
		this.actionButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/common/action.png").getImage());

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Action buttons: Show filter drawer
		this.filterButton = (ImageView) v.findViewById(AppResources.ViewIds.filter_button);
		this.filterButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/filter_settings_off.png").getImage());

		// Starts the button in the unselected state, matching the off icon set just above, since
		// the filter drawer starts closed.
		updateFilterButtonIcon(false);

		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every click sends the show-filter event and then flips the button between its on
				// and off icons.
				eventBroker.publishEmpty("annotationShowFilter");

				toggleFilterButton();
			}
		});
	}

	private void toggleFilterButton() {
		updateFilterButtonIcon(!this.filterButton.isSelected());
	}

	/**
	 * The icon always follows the selection state set on the first line, so callers only pass the
	 * wanted state.
	 */
	private void updateFilterButtonIcon(boolean selected) {
		this.filterButton.setSelected(selected);

		String imgPath;

		if (this.filterButton.isSelected()) {
			imgPath = "icons/content/filter_settings_on.png";
		} else {
			imgPath = "icons/content/filter_settings_off.png";
		}

		this.filterButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage(imgPath).getImage());
	}

	/**
	 * Set up the note list and its click listener.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void setupListeners(View view) {
		// create the adapter for the note list
		this.adapter = new MixedModelAdapter(getActivity(), this.notes);
		this.listView = (ListView) view.findViewById(AppResources.ViewIds.list_view);
		Drawable d = getActivity().getResources().getDrawable(android.R.drawable.divider_horizontal_bright);
		listView.setDivider(d);

		// set adapter on list view
		listView.setAdapter(this.adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object value = parent.getItemAtPosition(position);

				if (value instanceof ILPTransientAggregatedNote) {
					ILPTransientAggregatedNote aggregatedNote = (ILPTransientAggregatedNote) value;
					Map<String, Object> eventData = new HashMap<String, Object>();
					// Choosing a note resets the filter button to its off icon.
					updateFilterButtonIcon(false);
					eventData.put("aggregatedNote", aggregatedNote);
					eventBroker.publish("annotationChosen", eventData);
				}
			}
		});

		// initialize data
		reloadContent();
	}

	/**
	 * Query the notes of the current issue and show them in the list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void reloadContent() {
		super.reloadContent();

		// Without an issue nothing is queried and the list keeps its previous content.
		if (currentIssue == null) {
			return;
		}

		binder.setIssue(currentIssue);

		// The query runs on the calling thread. Only the list update below is moved to the UI
		// thread.
		this.aggregator.queryForNotes(currentIssue);

		// update the list on the UI thread
		if (listView != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The notes list is rebuilt only on the UI thread, since the adapter was
					// created over this same list.
					notes.clear();

					notes.addAll(aggregator.getTransientNotes());

					listView.invalidateViews();
					listView.setAdapter(adapter);

					// The adapter gets a copy, so a later clear of notes does not empty the items
					// it holds.
					adapter.setItems(new ArrayList<Object>(notes));
				}
			});
		}
	}

	/**
	 * Subscribe to the issue, note and filter events.
	 */
	@Override
	protected void subscribeEvents() {
		super.subscribeEvents();

		EventListener listener = new EventListener() {
			@Override
			public void onEvent(Event e) {
				final ILPIssueDef issue = (ILPIssueDef) e.getValue("issue");

				// ignore updates for different courses
				if (issue != null && currentIssue != null) {
					// Events that carry an issue of another course, by id or by reference, are
					// dropped. The check is skipped while no issue has been set yet.
					// Events without an issue pass through.
					if (!currentIssue.getCourse().getCourseId().equals(issue.getCourse().getCourseId())
							|| !(currentIssue.getCourse().getReference().equals(issue.getCourse().getReference()))) {
						return;
					}
				}

				// switch to the changed issue
				if ("issueChanged".equals(e.getName())) {
					// Switches only when the event names a different issue than the one shown.
					if (issue != null && !issue.equals(currentIssue)) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setIssue(issue);
								refresh();
							}
						});
					}
				}

				// reload current issue
				if ("reloadIssue".equals(e.getName())) {
					if (issue != null && issue.equals(currentIssue)) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refresh();
							}
						});
					}
				} else if ("loadIssue".equals(e.getName())) {
					if (issue != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setIssue(issue);
								refresh();
							}
						});
					}
				} else if ("annotationFilterChanged".equals(e.getName())) {
					if (e.getValue("annotationFilter") instanceof ILPAnnotationSettingsFilter) {
						applyFilter((ILPAnnotationSettingsFilter) e.getValue("annotationFilter"));
					}
				}

				// This check is separate from the chain above, so noteUpdated refreshes whatever
				// else matched.
				if ("noteUpdated".equals(e.getName())) {
					refresh();
				}
			}
		};

		if (this.eventBroker != null) {
			this.eventBroker.subscribe("issueChanged", listener);
			this.eventBroker.subscribe("reloadIssue", listener);
			this.eventBroker.subscribe("loadIssue", listener);
			this.eventBroker.subscribe("noteUpdated", listener);
			this.eventBroker.subscribe("annotationFilterChanged", listener);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}

		eventSubscribers.add(listener);
	}

	@Override
	protected void applySearch(String name) {
		// do nothing
	}

	private void applyFilter(ILPAnnotationSettingsFilter f) {
		try {
			// If setting the filter throws, the error is only logged and the list is not reloaded.
			this.aggregator.setAnnotationFilter(f);

			// refresh the view with the filtered values
			reloadContent();
		} catch (Exception e) {
			logger.error("Could not set note filter settings for aggregation, reason: " + e);
		}
	}

	@Override
	protected void loadSelectedTopic() {
		// not needed in this fragment
	}

	/**
	 * Keeps the binder on the same issue as currentIssue.
	 */
	protected void setIssue(ILPIssueDef issue) {
		currentIssue = issue;
		binder.setIssue(currentIssue);
	}

}
