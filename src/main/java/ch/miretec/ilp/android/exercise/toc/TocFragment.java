/*
 * Keeps a list of an issue's topics and follows a selected topic, driven by bus events. A second
 * listener joins the base one and handles eight events. Except for updateProgress, it ignores
 * events whose issue, topic or course ids belong to another course. synchToc moves the selection,
 * optionally marks the previous topic processed, switches issue when the topic belongs to another
 * one, and stores the selection. View changes run on the UI thread.
 */
package ch.miretec.ilp.android.exercise.toc;

import android.widget.ListView;

import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class TocFragment extends FilterableIssueFragment {
	
	static Logger log = Logger.getLogger(TocFragment.class);
	
	protected ListView topicList;
	/**
	 * Index into topics of the checked row. scrollToSelected uses it.
	 */
	protected int selectedPosition = 0;
	/**
	 * Matched with indexOf, so a topic's position depends on its equals.
	 */
	protected List<Object> topics = new ArrayList<Object>();
	protected ILPTopic selectedTopic;
	
	@Override
	protected void subscribeEvents() {
		// The base listener is subscribed first. Both listeners end up in eventSubscribers.
		super.subscribeEvents();
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				if ("updateProgress".equals(event.getName())) {
					// updateProgress refreshes the content without the course checks below.
					TocFragment.this.updateContent();
				} else {
					String courseId = (String) event.getValue("courseId");
					String courseReference = (String) event.getValue("courseReference");
					ILPIssueDef issue = (ILPIssueDef) event.getValue("issue");
					ILPTopic topic = (ILPTopic) event.getValue("topic");
					// Each of the three checks drops the event if its value names another course.
					// The id check against courseId applies only when both courseId and
					// courseReference are present.
					if (	issue != null 
						&& 
							(	! issue.getCourse().getCourseId().equals(TocFragment.this.courseId) 
								|| 
								! issue.getCourse().getReference().equals(TocFragment.this.courseReference)
							)
						) {
						return;
					}
					if (	topic != null 
							&& 
								(	! topic.getIssue().getCourse().getCourseId().equals(TocFragment.this.courseId) 
									|| 
									! topic.getIssue().getCourse().getReference().equals(TocFragment.this.courseReference)
								)
					) {
							return;
						}
					if (	courseId != null && 
							courseReference != null && 
							(	! TocFragment.this.courseId.equals(courseId)
								||
								! TocFragment.this.courseReference.equals(courseReference)
							)
					) {
						return;
					}
					if ("synchToc".equals(event.getName())) {
						if (TocFragment.this.isBookmarksFragment()) {
							selectedTopic = topic;
							return;
						} else {						
							// A repeated sync of the already selected topic changes nothing.
							if (topic != null && !topic.equals(selectedTopic)) {
								if (selectedTopic != null) {
									Boolean markAsProcessed = (Boolean) event.getValue("markPreviousAsProcessed");
									if (markAsProcessed != null && markAsProcessed.booleanValue()) {
										try {
											BookRepository.getInstance().setTopicProcessed(selectedTopic, true);
										} catch (SchemaException e) {
											log.warn("Could not mark Topic as processed");
										}
									}
									// Called with the previous topic before selectedTopic is
									// replaced, so the list is refreshed with its check mark on
									// that topic.
									selectTopic(selectedTopic);
								}
								selectedTopic = topic;
								// Compares by reference. A topic from another issue object reloads
								// the content and the header for that issue.
								if (topic.getIssue() != currentIssue) {
									currentIssue = topic.getIssue();
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											TocFragment.this.reloadContent();
											TocFragment.this.updateHeader();
										}
									});
								}								
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										TocFragment.this.onTopicChanged(topic);
									}
								});
	
								try {
									// Stores the selection in the repository on the thread that
									// delivered the event, not the UI thread.
									BookRepository.getInstance().selectTopic(topic);
								} catch (SchemaException e) {
									log.warn("Could not mark topic as selected, reason: " + e);
								}
							}
						}
					}
					if ("issueChanged".equals(event.getName())) {
						if (issue != null) {
							// Switches and refreshes only when the issue differs by equals.
							if (! issue.equals(currentIssue)) {
								setCurrentIssue(issue);
								refresh();
							} 
						}
					}
					if ("reloadIssue".equals(event.getName())) {
						if (issue != null && currentIssue.equals(issue)) {
							refresh();
						}
					}
					if ("loadIssue".equals(event.getName())) {
						if (issue != null) {
							// Unlike issueChanged, this always switches and refreshes, even for
							// the same issue.
							setCurrentIssue(issue);
							refresh();
						}						
					}
					if ("reloadTopics".equals(event.getName())) {
						reloadContent();
						onTopicChanged(topic);
					}
					if (event.getName().equals("disableToc")) {
						topicList.setEnabled(false);
					}
					if (event.getName().equals("enableToc")) {
						topicList.setEnabled(true);
					}
				}
			}
		};
		if (eventBroker != null) {
			eventBroker.subscribe("issueChanged", listener);
			eventBroker.subscribe("reloadIssue", listener);
			eventBroker.subscribe("loadIssue", listener);
			eventBroker.subscribe("synchToc", listener);
			eventBroker.subscribe("reloadTopics", listener);
			eventBroker.subscribe("updateProgress", listener);
			eventBroker.subscribe("disableToc", listener);
			eventBroker.subscribe("enableToc", listener);
		} else {
			log.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		eventSubscribers.add(listener);
	}
	
	protected void setCurrentIssue(ILPIssueDef issue) {
		this.currentIssue = issue;
	}
	
	protected abstract void updateTopicList();
	
	protected abstract void showTopic(Object topic);

	/**
	 * Posting waits for the list to be laid out. A visible row scrolls smoothly, any other jumps.
	 * For example, with rows 3 to 10 visible, position 7 scrolls smoothly and position 25 jumps.
	 */
	public void scrollToSelected() {
		if (topicList == null || getView() == null) {
			return;
		}
		topicList.post(new Runnable() {
			@Override
			public void run() {
				if (selectedPosition <= topicList.getLastVisiblePosition() && selectedPosition >= topicList.getFirstVisiblePosition()) {
					topicList.smoothScrollToPosition(selectedPosition);
				} else {
					topicList.setSelection(selectedPosition);
				}
			}
		});
	}
	
	protected void selectTopic(final ILPTopic topic) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If the topic is not in topics, indexOf gives -1, so the check mark and scroll
				// are skipped but updateContent still runs.
				int index = topics.indexOf(topic);
				if (index >= 0) {
					topicList.setItemChecked(index, true);
					selectedPosition = index;
					scrollToSelected();
					updateTopicList();
				}
				TocFragment.this.updateContent();
			}
		});		
	}
	
	@Override
	protected void loadSelectedTopic() {		
		if (currentIssue == null) {
			return;
		}
		try {
			// Uses the repository's stored selected topic, or falls back to the issue's first
			// topic. onTopicChanged runs before showTopic, and the list's check mark is not set
			// here.
			ILPTopic currentTopicFromSettings = BookRepository.getInstance().getSelectedTopic(currentIssue);
			if (currentTopicFromSettings == null) {
				currentTopicFromSettings = BookRepository.getInstance().getFirstTopic(currentIssue);
			}
			if (currentTopicFromSettings != null) {
			
				selectedTopic = currentTopicFromSettings;
				
				onTopicChanged(currentTopicFromSettings);
	
				showTopic(currentTopicFromSettings); 
			}		
		} catch (SchemaException e) {
			log.warn("Could not fetch selected topic: " + e.toString());
		}
	}
	
}
