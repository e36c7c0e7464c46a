/*
 * Loads aggregated notes for an issue or a whole course through BookRepository, restricted by the
 * settings held in annotationFilter. The query methods store the chosen issue and course, fetch
 * matching notes, and group them by the primary key of their topic or exercise into one of two
 * maps. The list and lookup methods then read those maps, so queryForNotes must run before them,
 * in the same showTopics mode; until then the map for that mode is null. The flat lists interleave
 * each topic or exercise with its notes for display. Errors are logged and leave partial or
 * earlier results in place.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ILPAnnotationAggregator {

    private static Logger logger = Logger.getLogger(ILPAnnotationAggregator.class);

    /**
     * Every query and list method reads its flags from this filter. Replacing it takes effect only
     * on the next query.
     */
    private ILPAnnotationSettingsFilter annotationFilter;
    /**
     * Set by the query methods and read later by the list and tree builders. The topic query sets
     * issue but leaves course unchanged.
     */
    private ILPIssueDef issue;
    private ILPCourseDef course;

    // maps for several list to build a presentation tree
    private Map<Integer, List<ILPTransientAggregatedNote>> exerciseNoteMap;
    /**
     * Keyed by topic primary key. Each topic of the built scope gets a list, possibly empty.
     */
    private Map<Integer, List<ILPTransientAggregatedNote>> topicNoteMap;

    public ILPAnnotationAggregator() {
        this.annotationFilter = new ILPAnnotationSettingsFilter();
    }

    public void queryForNotes(ILPIssueDef newIssue) {
        if (annotationFilter.isShowTopics()) {
            // The issue's own course is passed along for the show-all-issues case.
            queryForTopicNotes(newIssue, newIssue.getCourse());
        } else {
            queryForExerciseNotes(newIssue, newIssue.getCourse());
        }
    }

    public void queryForNotes(ILPCourseDef course) {
        if (annotationFilter.isShowTopics()) {
            // In topic mode this reuses the issue stored by an earlier query, because the topic
            // tree is built from issue.getCourse(). The exercise path instead clears issue and
            // works from the course alone.
            queryForTopicNotes(issue, course);
        } else {
            queryForExerciseNotes(null, course);
        }
    }

    /* Query for transient aggregated notes on a selected issue */
    private void queryForTopicNotes(ILPIssueDef newIssue, ILPCourseDef course) {
        try {
            this.issue = newIssue;
            List<ILPTransientAggregatedNote> resultList = null;
            // Show-all queries the whole course and passes the filter object itself. Otherwise
            // only the stored issue is queried, with each filter setting passed separately.
            if (annotationFilter.isShowAllIssues()) {
                resultList = BookRepository.getInstance().findCourseTopicAggregatedNotes(course, annotationFilter);

            } else {
                resultList = BookRepository.getInstance().findIssueAggregatedNotes(issue, this.annotationFilter.getShowColors(),
                        this.annotationFilter.getShowContentTypes(), annotationFilter.getShowNoteTypes(), annotationFilter.isShowChecked(),
                        annotationFilter.isShowUnchecked(), annotationFilter.isShowShared(), annotationFilter.isShowReceived(),
                        annotationFilter.getSearchText());
            }
            // buildNoteTree removes matched entries from resultList while grouping it.
            buildTopicNoteTree(resultList);
        } catch (Exception e) {
            // Any failure, including one during tree building, is only logged. If it happens
            // before the tree is rebuilt, the map keeps its previous content.
            logger.error("Could not select notes of issue: " + newIssue.getIssueId(), e);
        }
    }

    /* Query for transient aggregated notes on a selected issue or a course (if no issue is selected) */
    private void queryForExerciseNotes(ILPIssueDef newIssue, ILPCourseDef course) {
        try {
            this.issue = newIssue;
            this.course = course;
            List<ILPTransientAggregatedNote> resultList = null;
            // Exercise groups come from the issue when one is set, otherwise from the course. With
            // both null, the filter keeps its previous groups.
            if (issue != null) {
                annotationFilter.setAvailableExerciseGroups(BookRepository.getInstance().findExerciseGroups(newIssue));
            } else if (course != null) {
                annotationFilter.setAvailableExerciseGroups(BookRepository.getInstance().findExerciseGroupsInCourse(course));
            }

            if (annotationFilter.isShowAllIssues()) {
                resultList = BookRepository.getInstance().findCourseExerciseNotes(course, annotationFilter);
            } else {
                // Unlike the topic query, the selected exercise group is passed as an extra
                // restriction.
                resultList = BookRepository.getInstance().findExerciseAggregatedNotes(issue, this.annotationFilter.getShowColors(),
                        annotationFilter.getShowContentTypes(), annotationFilter.getShowNoteTypes(), annotationFilter.isShowChecked(),
                        annotationFilter.isShowUnchecked(), annotationFilter.isShowShared(), annotationFilter.isShowReceived(),
                        annotationFilter.getSelectedExerciseGroup(), annotationFilter.getSearchText());
            }
            buildExerciseNoteTree(resultList);
        } catch (Exception e) {
            // newIssue is null when called through the course variant, hence the guard before
            // reading its id.
            logger.error("Could not select notes of issue: " + (newIssue != null ? newIssue.getIssueId() : null), e);
        }
    }

    public List<AbstractCoreDataModel> getTransientNotes() {
        if (annotationFilter.isShowTopics()) {
            return getTopicNoteList();
        } else {
            return getExerciseNoteList();
        }
    }

    /**
     * Rebuilds the flat list, keeps only the aggregated-note entries (dropping topic or exercise
     * headers), and concatenates what each loads with loadNotes, in list order.
     */
    public List<ILPNote> fetchLoadedNotes() {
        List<ILPTransientAggregatedNote> list = new ArrayList<ILPTransientAggregatedNote>();

        List<AbstractCoreDataModel> models = new ArrayList<AbstractCoreDataModel>();

        if (annotationFilter.isShowTopics()) {
            models = getTopicNoteList();
        } else {
            models = getExerciseNoteList();
        }

        for (AbstractCoreDataModel model : models) {
            if (model instanceof ILPTransientAggregatedNote) {
                list.add((ILPTransientAggregatedNote) model);
            }
        }

        List<ILPNote> noteList = new ArrayList<ILPNote>();
        for (ILPTransientAggregatedNote note : list) {
            noteList.addAll(note.loadNotes());
        }
        return noteList;

    }

    /**
     * Example: topic A has notes n1 and n2, and topic B has none. The result is [A, n1, n2], or
     * [A, n1, n2, B] when the full table of contents is shown.
     */
    private List<AbstractCoreDataModel> getTopicNoteList() {
        List<AbstractCoreDataModel> result = new ArrayList<AbstractCoreDataModel>();
        try {
            List<ILPTopic> topics = new ArrayList<ILPTopic>();

            if (annotationFilter.isShowAllIssues()) {
                // Show-all gathers topics of every issue in the stored issue's course, in issue
                // order. Otherwise only that issue's topics are used.
                for (ILPIssueDef issueDef : issue.getCourse().getIssues()) {
                    topics.addAll(BookRepository.getInstance().getTopicsOfIssue(issueDef));
                }
            } else {
                topics = BookRepository.getInstance().getTopicsOfIssue(this.issue);
            }

            for (ILPTopic topic : topics) {
                // A topic missing from topicNoteMap yields null here. The resulting exception ends
                // the loop, and the entries collected so far are returned.
                List<ILPTransientAggregatedNote> notesForTopic = getNotesForTopic(topic);
                if (this.annotationFilter.isShowFullToc() || !notesForTopic.isEmpty()) {
                    result.add(topic);
                    for (ILPTransientAggregatedNote transientNote : notesForTopic) {
                        result.add(transientNote);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Could not build topic note list, reason: " + e);
        }
        return result;
    }

    private List<AbstractCoreDataModel> getExerciseNoteList() {
        List<AbstractCoreDataModel> result = new ArrayList<AbstractCoreDataModel>();
        try {
            List<ILPExercise> exercises = new ArrayList<ILPExercise>();

            if (annotationFilter.isShowAllIssues()) {
                // With no stored issue (course-only query), the course field supplies the issues
                // instead.
                for (ILPIssueDef issueDef : issue != null ? issue.getCourse().getIssues() : course.getIssues()) {
                    exercises.addAll(BookRepository.getInstance().findExercisesForIssue(issueDef));
                }
            } else {
                exercises = BookRepository.getInstance().findExercisesForIssue(this.issue);
            }

            for (ILPExercise exercise : exercises) {
                List<ILPTransientAggregatedNote> notesForExercise = getNotesForExercise(exercise);
                if (this.annotationFilter.isShowFullToc() || !notesForExercise.isEmpty()) {
                    result.add(exercise);
                    for (ILPTransientAggregatedNote transientNote : notesForExercise) {
                        result.add(transientNote);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Could not build exercise note list, reason: " + e);
        }
        return result;
    }

    private void buildTopicNoteTree(List<ILPTransientAggregatedNote> notes) {
        try {
            List<AbstractCoreDataModel> models = new ArrayList<AbstractCoreDataModel>();
            if (annotationFilter.isShowAllIssues()) {
                for (ILPIssueDef def : issue.getCourse().getIssues()) {
                    models.addAll(def.getTopics());
                }
            } else {
                // Topics come from the issue model itself, not from the repository as in
                // getTopicNoteList.
                models.addAll(issue.getTopics());
            }
            topicNoteMap = buildNoteTree(models, notes);
        } catch (Exception e) {
            logger.error("Could not build note tree, reason: " + e);
        }
    }

    private void buildExerciseNoteTree(List<ILPTransientAggregatedNote> notes) {
        try {

            List<AbstractCoreDataModel> models = new ArrayList<AbstractCoreDataModel>();
            if (annotationFilter.isShowAllIssues()) {
                // Same fallback to the course field as getExerciseNoteList, so course-only queries
                // build a tree over all the course's exercises.
                for (ILPIssueDef def : issue != null ? issue.getCourse().getIssues() : course.getIssues()) {
                    models.addAll(def.getExercises());
                }
            } else {
                models.addAll(issue.getExercises());
            }
            exerciseNoteMap = buildNoteTree(models, notes);
        } catch (Exception e) {
            logger.error("Could not build note tree, reason: " + e);
        }
    }

    /**
     * For each model, puts a fresh list under its pk, then moves every remaining note whose
     * getModelPk matches into that list. Example: models with pk 4 and 9 and notes with model pks
     * [4, 9, 4, 7] give {4: [n1, n3], 9: [n2]}. n4 stays in the input, matched by no model, and is
     * dropped from the tree.
     */
    private Map<Integer, List<ILPTransientAggregatedNote>> buildNoteTree(List<AbstractCoreDataModel> models, List<ILPTransientAggregatedNote> notes) {
        Map<Integer, List<ILPTransientAggregatedNote>> noteTree = new HashMap<Integer, List<ILPTransientAggregatedNote>>();
        try {
            for (AbstractCoreDataModel model : models) {
                List<ILPTransientAggregatedNote> transientNotes = new ArrayList<ILPTransientAggregatedNote>();
                noteTree.put(model.getPk(), transientNotes);
                ListIterator<ILPTransientAggregatedNote> iter = notes.listIterator();
                while (iter.hasNext()) {
                    ILPTransientAggregatedNote note = iter.next();
                    if (note.getModelPk() == model.getPk()) {
                        transientNotes.add(note);
                        // Removing matched notes shrinks the list, so later models scan fewer
                        // notes and each note lands under one model at most.
                        iter.remove();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Could not build note tree, reason: " + e);
        }
        return noteTree;
    }

    /**
     * Query if a selected issue has already annotations on at least one topic
     */
    public boolean hasIssueNotes(ILPIssueDef def) {
        try {
            // Topics come from a fresh repository call, but the answer only reflects the last
            // built topicNoteMap. Topics outside that map count as having no notes.
            for (ILPTopic topic : BookRepository.getInstance().getTopicsOfIssue(def)) {
                if (hasTopicNotes(topic)) {
                    return true;
                }
            }
        } catch (SchemaException e) {
            logger.error("Could not fetch topics from issue: " + def, e);
        }
        return false;
    }

    public boolean hasTopicNotes(ILPTopic topic) {
        // Returns false for a topic not in the map. Before any topic query topicNoteMap is null,
        // and this call throws NullPointerException.
        List<ILPTransientAggregatedNote> list = topicNoteMap.get(topic.getPk());
        return list != null && !list.isEmpty();
    }

    public boolean hasExerciseNotes(ILPExercise exercise) {
        List<ILPTransientAggregatedNote> list = exerciseNoteMap.get(exercise.getPk());
        return list != null && !list.isEmpty();
    }

    public List<ILPTransientAggregatedNote> getNotesForTopic(ILPTopic topic) {
        // Returns null for a topic not in the map, and an empty list for a known topic without
        // notes.
        return topicNoteMap.get(topic.getPk());
    }

    public List<ILPTransientAggregatedNote> getNotesForExercise(ILPExercise exercise) {
        return exerciseNoteMap.get(exercise.getPk());
    }

    public ILPAnnotationSettingsFilter getAnnotationFilter() {
        return annotationFilter;
    }

    /**
     * The maps are not rebuilt here, so queryForNotes must be called again for the new settings to
     * apply.
     */
    public void setAnnotationFilter(ILPAnnotationSettingsFilter annotationFilter) {
        this.annotationFilter = annotationFilter;
    }

}
