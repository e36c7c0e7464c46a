/*
 * A horizontal layout that lists the issues of one course and reacts when one is chosen.
 * showIssues fills the list with the course's issues, placing section-title entries taken from the
 * course's "issueSections" property in front of the issues they introduce. Choosing an accessible
 * entry publishes "storeCurrentTopic", "storeCurrentExercise" and "issueChanged" on the event bus
 * of the hosting context, records the issue in BookSession, and then calls the optional click
 * listener. The constructor only inflates the layout, so the list stays empty until showIssues is
 * called.
 */
package ch.miretec.ilp.android.exercise.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ch.miretec.ilp.android.exercise.toc.view.adapter.IssueListAdapter;
import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTransientIssueDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IssueListView extends LinearLayout {

	private static Logger logger = Logger.getLogger(IssueListView.class);

	/**
	 * Set only when the context implements EventBusProvider; otherwise it stays null and the
	 * publishing methods below skip their events.
	 */
	private EventBus eventBroker;

	private View.OnClickListener clickListener;

	public IssueListView(final Context context, final OnClickListener clickListener) {
		super(context);
		if (context instanceof EventBusProvider) {
			eventBroker = ((EventBusProvider) context).getEventBus();
		}

		setOrientation(LinearLayout.HORIZONTAL);

		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Attaching to this layout makes the inflated menu its children, which lets showIssues
		// find the list with findViewById.
		layoutInflater.inflate(ResourceIds.LayoutIds.issue_menu, this, true);

		this.clickListener = clickListener;

	}

	/**
	 * Lists the issues of the given course, preceded by section entries where the course defines them.
	 *
	 * @param courseId id of the course
	 * @param courseReference reference of the course
	 */
	public void showIssues(final String courseId, final String courseReference) {
		final ListView listView = (ListView) findViewById(ResourceIds.ItemIds.issue_list);
		// Starts empty so that a missing course or a failed lookup still gives the adapter an
		// empty list instead of null.
		List<ILPIssueDef> issues = new ArrayList<ILPIssueDef>();
		try {
			final ILPCourseDef course = BookRepository.getInstance().findCourseByIdAndReference(courseId, courseReference);
			if (course != null) {
				issues = BookRepository.getInstance().getIssuesOfCourse(courseId, courseReference);
				final String issueSections = course.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
						"issueSections", null);
				if (issueSections != null) {

					final List<ILPIssueDef> finalIssues = new ArrayList<ILPIssueDef>();
					// The leading ";" lets the first entry match the same ";id=" pattern as the
					// rest. For example, "1=Basics;3=Advanced" becomes ";1=Basics;3=Advanced", and
					// issue 1 finds ";1=" and takes "Basics", which ends at the next ";".
					final String delimitedSections = ";" + issueSections;
					for (final ILPIssueDef currentIssue : issues) {
						// Issue id "3" gives the key ";3=" (matched against the list with a leading
						// ";"), whose section title runs up to the next ";".
						final String key = String.format(";%s=", currentIssue.getIssueId());
						if (delimitedSections.contains(key)) {
							final String section = TextUtils.substringBetween(delimitedSections, key, ";");
							// The transient entry carries only the course and the title, and is
							// added just before the issue it introduces.
							final ILPTransientIssueDef issueSection = new ILPTransientIssueDef();
							issueSection.setCourse(course);
							issueSection.setTitle(section);
							finalIssues.add(issueSection);
						}
						// Every issue is kept in its original order, and a section entry only
						// inserts a row in front of it.
						finalIssues.add(currentIssue);
					}
					issues = finalIssues;
				}
			}
		}
		catch (final SchemaException e) {
			// The error is logged and the adapter still gets the list gathered so far, which is
			// empty when the course or issue lookup failed.
			logger.error("Could not fetch issues from course: " + courseId);
		}
		final IssueListAdapter issueAdapter = new IssueListAdapter(getContext(), issues);
		listView.setAdapter(issueAdapter);

		// Each call to showIssues replaces the listener on the same list view.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final ILPIssueDef selectedIssue = (ILPIssueDef) parent.getItemAtPosition(position);
				// An entry the user may not access is ignored completely: no events, no session
				// change and no call to the listener.
				if (!CourseAccess.canAccessIssue(selectedIssue)) {
					return;
				}
				// The store events go out first, then the session is updated, then "issueChanged"
				// is posted, and the outer listener runs last.
				storeCurrentIssue(selectedIssue);

				BookSession.getInstance().setIssue(selectedIssue);

				postIssueChanged(selectedIssue);
				if (clickListener != null) {
					clickListener.onClick(IssueListView.this);
				}
			}
		});

	}

	/**
	 * The same parameter map is published under two event names. With no bus this returns
	 * silently, while postIssueChanged logs a warning instead.
	 */
	protected void storeCurrentIssue(final ILPIssueDef issue) {
		if (eventBroker == null) {
			return;
		}
		final Map<String, Object> eventParameter = new HashMap<String, Object>();
		eventParameter.put("issue", issue);
		eventBroker.publish("storeCurrentTopic", eventParameter);
		eventBroker.publish("storeCurrentExercise", eventParameter);
	}

	protected void postIssueChanged(final ILPIssueDef issue) {
		final Map<String, Object> eventParameter = new HashMap<String, Object>();
		eventParameter.put("issue", issue);
		if (eventBroker != null) {
			eventBroker.publish("issueChanged", eventParameter);
		}
		else {
			logger.warn("Event broker null. Could not post event issueChanged. Maybe a dangling object.");
		}
	}
}
