package ch.miretec.ilp.android.exercise.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.ui.AppResources;
import ch.miretec.ilp.android.exercise.toc.view.adapter.SearchResultAdapter;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.g.TaskQueue;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.search.TopicSearcher;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.UiConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Searches the topics of the current issue or course and lists the hits.
 */
public class SearchFragment extends BaseIssueFragment implements TaskQueue.Listener {

	private static Logger logger = Logger.getLogger(SearchFragment.class);
	protected EditText searchField;
	protected ImageView clearButton;
	protected int selectedPosition;
	protected ProgressBar progressBar;
	private View contentView;
	private ListView resultList;
	private SearchResultAdapter resultAdapter;
	/**
	 * Starts true. It is flipped on each toggle or set by a search event, and decides whether
	 * runSearch covers the whole course or only the current issue.
	 */
	private boolean allIssues = true;
	private TopicSearcher searcher;

	@Override
	public void onHiddenChanged(boolean paramBoolean) {
		super.onHiddenChanged(paramBoolean);
	}

	@Override
	protected void initState() {
		super.initState();

		searcher = new TopicSearcher();
		searcher.setAccessPath("ZORDER");
		searcher.setContextLength(UiConstants.thumbnailSize);
		searcher.setMaxResults(UiConstants.maxWidth);
		searcher.setMaxSize(UiConstants.smallSpacing);
		searcher.setIncludeSpaces(true);
		// Registers for the start and stop callbacks of the searcher's task queue, which drive the
		// progress bar and the result list.
		searcher.setListener(this);
	}

	@Override
	protected void initViews(View view) {
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate the tool bar items into the tool bar container
		int toolLayoutId = AppResources.LayoutIds.search_toolbar;
		View v = inflater.inflate(toolLayoutId, toolItemContainer, true);
		TextView textView = null;

		// hide the header label
		textView = (TextView) view.findViewById(AppResources.ViewIds.header_label);
		textView.setVisibility(View.INVISIBLE);

		// Inflate the search field with the search box
		int searchFieldId = AppResources.LayoutIds.search_box;
		// Inflated without a parent and added to the header layout at the end of this method.
		LinearLayout searchView = (LinearLayout) inflater.inflate(searchFieldId, null);

		// the progress indicator of the search box
		this.progressBar = (ProgressBar) searchView.findViewById(AppResources.ViewIds.progress_bar);

		// replace the header label with the issue text
		textView = (TextView) view.findViewById(AppResources.ViewIds.title_label);

		// currentIssue must already be set when the views are built.
		String title = currentIssue.getTitle();

		if (textView != null) {
			textView.setText(title);
		}

		// setup action for the google button
		ImageView googleButton = (ImageView) v.findViewById(AppResources.ViewIds.google_button);
		googleButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/google.png").getImage());
		googleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGoogle();
			}
		});

		// setup action for the wiki button
		ImageView wikipediaButton = (ImageView) v.findViewById(AppResources.ViewIds.wikipedia_button);
		wikipediaButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/content/wikipedia.png").getImage());
		wikipediaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWikipedia();
			}
		});

		// Add action buttons for all issues/current issue
		this.allIssuesIcon = (ImageView) v.findViewById(AppResources.ViewIds.all_issues_button);

		setupAllIssuesToggle();

		// initialize the search text field and the clear button
		this.searchField = (EditText) searchView.findViewById(AppResources.ViewIds.search_field);
		String hintString = Localizer.getCommon().get("label.search");
		this.searchField.setHint(hintString);
		this.searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		this.searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		// hide the soft keyboard when the search field loses the focus
		this.searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		// initiate the clear button
		this.clearButton = (ImageView) searchView.findViewById(AppResources.ViewIds.clear_button);
		String iconPath = "icons/common/close_on.png";
		this.clearButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage(iconPath).getImage());

		this.clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// clearSearch is called directly because the text watcher clears only when more
				// than two characters are removed at once.
				searchField.setText("");
				clearSearch();
			}
		});

		// add the search view to the header layout
		LinearLayout layout = (LinearLayout) view.findViewById(AppResources.ViewIds.header_layout);
		layout.addView(searchView);
	}

	/**
	 * Override to handle search specific operations when the 'all issues' state is toggled
	 */
	@Override
	protected void toggleAllIssues() {
		super.toggleAllIssues();
		// Flips the local scope after the base toggle, then runs the search again with the current
		// text.
		allIssues = !allIssues;
		searchCurrentText();
	}

	/**
	 * Set up the result list and the search field listener.
	 */
	@Override
	protected void setupListeners(View view) {
		// add the content view if it is not present yet
		if (contentView == null) {
			contentView = view;
		}

		if (resultList == null) {
			resultList = (ListView) view.findViewById(AppResources.ViewIds.list_view);
			resultList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		// setup items for the result list
		setupResultList();

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = searchField.getText().toString();

				// search if the text length is sufficient
				if (text.length() > 2) {
					search(text);
				}

				// if the search was cleared, clear the result list
				if (before > 2 && text.equals("")) {
					clearSearch();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// not needed in this fragment
			}

			@Override
			public void afterTextChanged(Editable s) {
				// not needed in this fragment
			}
		});

		// refresh the view
		view.refreshDrawableState();
	}

	/**
	 * Setup the result list item view and the click listener.
	 */
	private void setupResultList() {
		// setup the result list
		resultAdapter = new SearchResultAdapter(getActivity(), new ArrayList<SearchHit>());
		resultList.setAdapter(resultAdapter);

		// on click listener for a search result item
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchHit searchHit = (SearchHit) parent.getItemAtPosition(position);

				if (searchHit != null) {
					view.setSelected(true);
					SearchFragment.this.selectedPosition = position;
					selectResult(searchHit);
				}
			}
		});
	}

	/**
	 * Reload the presentation content and update the result list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void reloadContent() {
		super.reloadContent();
		updateResults();
	}

	public void searchCurrentText() {
		String searchText = searchField.getText().toString();

		// Blank text leaves the current results as they are.
		if (StringUtils.isBlank(searchText)) {
			return;
		}

		search(searchText);
	}

	public void search(String inputText) {
		String text = TextUtils.trimNull(inputText);

		// Only trimmed text longer than two characters starts a search.
		if ((text != null) && (text.length() > 2)) {
			showProgress();
			runSearch(text);
		}
	}

	public void runSearch(String searchText) {
		ILPIssueDef issue = currentIssue;

		// With allIssues set, the whole course of the current issue is searched. Otherwise only
		// the current issue is searched.
		if (allIssues) {
			searcher.searchCourse(searchText, issue.getCourse());
		} else {
			searcher.searchIssue(searchText, issue);
		}
	}

	public void openWikipedia() {
		String searchText = searchField.getText().toString();

		// The length check uses the untrimmed field text. Shorter text shows a message instead.
		if (searchText.length() > 2) {
			getSession().searchWiki(searchText);
		} else {
			AppContext.getInstance().getMenu().showMessage("message.searchText.tooShort");
		}
	}

	public void openGoogle() {
		String searchText = searchField.getText().toString();

		if (searchText.length() > 2) {
			getSession().searchGoogle(searchText);
		} else {
			AppContext.getInstance().getMenu().showMessage("message.searchText.tooShort");
		}
	}

	public void clearSearch() {
		searcher.clear();
		updateResults();
		// After clearing, the current topic is posted for reloading.
		eventBroker.publish("reloadCurrentTopic", new HashMap<String, Object>());
	}

	@Override
	public <ILPSearchItem> void onStop(TaskQueue<ILPSearchItem> taskQueue) {
		// queue is completed
		if (searcher.getItems().size() == 0) {
			selectResult((SearchHit) null);
		}

		// Both calls route their view changes through runOnUiThread, so this callback may come
		// from any thread.
		updateResults();
		hideProgress();
	}

	/**
	 * Update the content of the result list on the UI thread.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void updateResults() {
		// The results are read on the calling thread and handed to the UI runnable.
		final List results = searcher.getItems();

		if (resultList != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resultAdapter.replaceResults(results);
					resultAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Subscribe to the events published into this current fragment view by the event broker.
	 */
	@Override
	protected void subscribeEvents() {
		super.subscribeEvents();

		// the listener for all events
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(Event e) {
				final ILPIssueDef issue = (ILPIssueDef) e.getValue("issue");

				// switch to the changed issue of this course
				if ("issueChanged".equals(e.getName())) {
					if (issue != null) {
						// Drops issue changes from another course, matched by the course id and
						// reference fields.
						if (!(issue.getCourse().getCourseId().equals(courseId))
								|| !(issue.getCourse().getReference().equals(courseReference))) {
							return;
						}
					}

					if (issue != null && !issue.equals(currentIssue)) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The order matters. The new issue is set before the search reruns
								// and the header and content reload.
								currentIssue = issue;
								searchCurrentText();
								updateHeader();
								reloadContent();
								loadSelectedTopic();
							}
						});
					}
				} else if ("search".equals(e.getName())) {
					String searchText = (String) e.getValue("searchText");
					String courseId = (String) e.getValue("courseId");
					String courseReference = (String) e.getValue("courseReference");
					// This local shadows the field, which is why the field is set through
					// SearchFragment.this below.
					Boolean allIssues = (Boolean) e.getValue("ebook");

					// A search event is applied only when it targets the course of the current
					// issue.
					if (currentIssue.getCourse().getCourseId().equals(courseId)
							&& currentIssue.getCourse().getReference().equals(courseReference)) {
						// the lexicon's search sends no scope: its one issue is searched
						SearchFragment.this.allIssues = Boolean.TRUE.equals(allIssues);
						// the field's text watcher starts the one search of this request
						searchField.setText(searchText);
					}
				} else if ("reloadIssue".equals(e.getName())) {
					if (issue != null) {
						if (currentIssue.equals(issue)) {
							searchCurrentText();
						}
					}
				} else if ("loadIssue".equals(e.getName())) {
					searchCurrentText();
				}
			}
		};

		if (this.eventBroker != null) {
			this.eventBroker.subscribe("issueChanged", listener);
			this.eventBroker.subscribe("reloadIssue", listener);
			this.eventBroker.subscribe("loadIssue", listener);
			this.eventBroker.subscribe("search", listener);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}

		eventSubscribers.add(listener);
	}

	protected void selectResult(SearchHit hit) {
		if (hit == null) {
			return;
		}

		ILPTopic topic = null;

		ILPIssueDef oldIssue = currentIssue;
		boolean isOtherIssue = false;

		try {
			// Computed before currentIssue is replaced. If anything here throws, topic stays null
			// and the topic-change events below are sent.
			isOtherIssue = !hit.getTopic().getIssue().equals(currentIssue);
			currentIssue = hit.getTopic().getIssue();

			BookSession.getInstance().setIssue(currentIssue);

			updateHeader();

			topic = hit.getTopic();
		} catch (Exception e) {
			logger.warn("Could not select item: " + hit, e);
		}

		Map<String, Object> eventData = new HashMap<String, Object>();
		eventData.put("searchItem", hit);
		eventData.put("topic", topic);

		// A hit in another issue first switches issues through the environment, passing the old
		// issue along; the hit's topic is then announced by events.
		if (topic != null && isOtherIssue) {
			AppState.getInstance().getEnvironment().switchIssue(topic.getIssue(), oldIssue);
		}
		if (eventBroker != null) {
			eventData.put("force", true);
			eventBroker.publish("synchToc", eventData);
			eventBroker.publish("topicChanged", eventData);
		} else {
			logger.warn("Event broker null. Could not post event topicChanged. Maybe a dangling object.");
		}

		// Scroll the list back to the center of the visible part
		scrollToSelected();
	}

	/**
	 * Move the result list to the position of the selected item.
	 */
	public void scrollToSelected() {
		if (resultList != null && getView() != null) {
			// Uses integer division. For example, top 100, list height 600 and view height 800
			// give 100 - 300 + 400 = 200.
			int smoothScrollValue = getView().getTop() - resultList.getHeight() / 2 + getView().getHeight() / 2;
			resultList.smoothScrollToPositionFromTop(selectedPosition, smoothScrollValue);
		}
	}

	public void showProgress() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideProgress() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public <T> void onStart(TaskQueue<T> taskQueue) {
		// do nothing
	}

	@Override
	protected void applySearch(String name) {
		// do nothing
	}

	@Override
	protected void loadSelectedTopic() {
		// not needed in this fragment
	}

	@Override
	protected boolean isAllIssuesSelected() {
		// Defaults to true when the property is not set.
		return AppProperties.getInstance().getBoolean("ILPView.toc.allIssues.selected", true);
	}

}
