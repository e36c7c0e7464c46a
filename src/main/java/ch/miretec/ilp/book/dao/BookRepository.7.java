package ch.miretec.ilp.book.dao;

import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BookRepository {
    static Logger log = Logger.getLogger(BookRepository.class);

    private static BookRepository instance = new BookRepository();

    public PersistenceManager database = PersistenceManager.getInstance();

    /**
     * Builds note aggregations for the given where. A note matches only if it passes every filter
     * below. Notes with the same type that belong to the same topic, or to the same exercise, are
     * merged into one ILPTransientAggregatedNote. Any exception is logged and swallowed, and
     * whatever was built so far is returned.
     */
    private List<ILPTransientAggregatedNote> aggregateNotes(Where<ILPNote, Integer> where,
                                                            final List<ILPNote.AnnotationColor> colorIndexes,
                                                            List<ILPNote.ContentType> contentTypes,
                                                            List<ILPNote.NoteType> types,
                                                            boolean findChecked,
                                                            boolean findUnChecked,
                                                            boolean onlySentNotes,
                                                            boolean onlyReceivedNotes,
                                                            String searchText
    ) {
        List<ILPTransientAggregatedNote> aggregatedNotes = new ArrayList<>();
        try {
            // With no note types, no query runs and the result is an empty list.
            if (types != null && !types.isEmpty()) {
                if(colorIndexes != null && colorIndexes.size() > 0) {
                    Integer[] colorIndexIntegers = new Integer[colorIndexes.size()];
                    for (int i = 0; i < colorIndexes.size(); i++) {
                        colorIndexIntegers[i] = colorIndexes.get(i).getCode();
                    }
                    where.in("ZCOLORINDEX", (Object[]) colorIndexIntegers).or().isNull("ZCOLORINDEX");
                }
                else {
                    where.isNull("ZCOLORINDEX");
                }
                if(contentTypes != null && contentTypes.size() > 0) {
                    Integer[] contentTypeIntegers = new Integer[contentTypes.size()];
                    for (int i = 0; i < contentTypes.size(); i++) {
                        contentTypeIntegers[i] = contentTypes.get(i).getCode();
                    }
                    where.in("ZCONTENTTYPE", (Object[]) contentTypeIntegers).or().isNull("ZCONTENTTYPE");
                }
                else {
                    where.isNull("ZCONTENTTYPE");
                }

                // Clauses here are pushed onto the Where without connectors and joined at the end
                // by where.and(clauseCount). So every clause added below must raise this count by
                // one. It starts at 3 but only the color and content-type clauses come before it,
                // so the passed-in where must already hold exactly one pending clause. Otherwise
                // and(clauseCount) joins the wrong number of clauses.
                int clauseCount = 3;
                if (types != null && !types.isEmpty()) {

                    List<String> inParameters = new ArrayList<>();
                    for (int i = 0; i < types.size(); i++) {
                        if (types.get(i) == ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD) {
                            //Ignored
                        }
                        else {
                            inParameters.add(types.get(i).getCode());
                        }
                    }
                    // Editable fields are left out of the plain IN list and are matched only when
                    // ZTEXT is not empty. With several types, ZTYPE matches the other types or a
                    // non-empty editable field, as one clause.
                    if (types.contains(ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD)) {
                        //A field is only relevant if it contains some text.
                        where.or(where.in("ZTYPE",
                                inParameters.toArray(new String[]{})),
                                where.eq("ZTYPE", ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD.getCode())
                                        .and()
                                        .ne("ZTEXT", "")
                                );
                    } else {
                        where.in("ZTYPE", inParameters);
                    }
                    clauseCount++;

                }


                // Both flags true adds no clause, so checked and unchecked notes both match. Both
                // false keeps only notes whose ZCHECKED is null. In every case a null ZCHECKED
                // passes.
                if(findChecked && !findUnChecked) {
                    where.isNull("ZCHECKED").or().eq("ZCHECKED", true);
                    clauseCount++;
                }
                else if(!findChecked && findUnChecked) {
                    where.isNull("ZCHECKED").or().eq("ZCHECKED", false);
                    clauseCount++;
                }
                else if(!findChecked && !findUnChecked) {
                    where.isNull("ZCHECKED");
                    clauseCount++;
                }

                // Sent takes precedence: if both flags are set, only sent notes are returned.
                if(onlySentNotes) {
                    where.eq("ZSHARINGTYPE", AbstractSharingModel.SharingType.SHARING_TYPE_SENT.getCode());
                    clauseCount++;
                }
                else if(onlyReceivedNotes) {
                    where.eq("ZSHARINGTYPE", AbstractSharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode());
                    clauseCount++;
                }

                where.ne("ZNOTEDELETED", true).or().isNull("ZNOTEDELETED");
                clauseCount++;

                where.and(clauseCount);

                List<ILPNote> notes = where.query();
                for (ILPNote note : notes) {
                    // The note is refreshed from the database before its title and text are
                    // searched. The flag stays true only when neither the title nor the text
                    // contains searchText, ignoring case, and those notes are skipped.
                    if(searchText != null && !searchText.isEmpty()) {
                        PersistenceManager.getInstance().getNoteDao().refresh(note);
                        boolean containsSearchText = true;
                        if(note.getTitle() != null && StringUtils.containsIgnoreCase(note.getTitle(), searchText)) {
                            containsSearchText = false;
                        }
                        if(note.getText() != null && StringUtils.containsIgnoreCase(note.getText(), searchText)) {
                            containsSearchText = false;
                        }
                        if(containsSearchText) {
                            continue;
                        }
                  }
                    boolean aggregated = false;

                    // Linear scan over the aggregations built so far. A note joins the first
                    // aggregation with the same model pk and type, so an empty list always starts
                    // a new aggregation.
                    for (ILPTransientAggregatedNote existingAggregation : aggregatedNotes) {
                        // Side notes are never aggregated
                        if(note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_SIDENOTE) {
                            break;
                        }
                        //Bundle notes with the same topic or exercise and the same type
                        if (note.getTopic() != null && existingAggregation.getModelPk() == note.getTopic().getPk() &&
                                existingAggregation.getType() == note.getNoteType() &&
                                !note.isDeleted()
                                ) {
                            existingAggregation.aggregateNote(note);
                            aggregated = true;
                            break;
                        } else if (note.getExercise() != null && existingAggregation.getModelPk() == note.getExercise().getPk() &&
                                existingAggregation.getType() == note.getNoteType() &&
                                !note.isDeleted()
                                ) {
                            existingAggregation.aggregateNote(note);
                            aggregated = true;
                            break;
                        }
                    }
                    if (!aggregated) {
                        aggregatedNotes.add(new ILPTransientAggregatedNote(note));
                    }
                }
            }
        } catch (Exception e) {
            log.error("Could not query constricted notes from issue, reason: ", e);
        }
        return aggregatedNotes;
    }




    /**
     * Counts topic notes and exercise notes of the issue whose ZLASTUPDATE is strictly after date.
     * Deleted notes are counted too, because deleteNote only flags them and sets a new update
     * time. Returns 0 when idef or date is null.
     */
    public long countNotesUpdatedSince(ILPIssueDef idef, org.joda.time.b_2 date) throws SchemaException {
        long notesCount = 0;
        if (idef != null && date != null) {
            try {

                QueryBuilder<ILPTopic, Integer> topicIdentifiersQuery = topicsOfIssueQuery(idef, null);
                PreparedQuery topicNotesCountQuery = database.getNoteDao().queryBuilder().setCountOf(true).where()
                        .in("ZTOPIC", topicIdentifiersQuery).and()
                        .gt("ZLASTUPDATE", date).prepare();
                long topicNotesCount = database.getNoteDao().countOf(topicNotesCountQuery);
                notesCount += topicNotesCount;

                QueryBuilder<ILPExercise, Integer> exerciseIdentifiersQuery = exercisesOfIssueQuery(idef, null);
                PreparedQuery exerciseNotesCountQuery = database.getNoteDao().queryBuilder().setCountOf(true).where()
                        .in("ZEXERCISE2", exerciseIdentifiersQuery).and()
                        .gt("ZLASTUPDATE", date).prepare();
                long exerciseNotesCount = database.getNoteDao().countOf(exerciseNotesCountQuery);
                notesCount += exerciseNotesCount;
            } catch (SQLException e) {
                String msg = ExceptionFormatter.formatWithCauseLines("Could not count notes of issue: " + idef.getIssueId(), e);
                log.error(msg, e);
                throw new SchemaException(msg, e);
            }
        }
        return notesCount;
    }

    /**
     * Hard delete of all notes of an issue, unlike the flag set by deleteNote. Sharings and links
     * are deleted first, because they are found through a subquery on the notes; once the notes
     * are gone, that subquery matches nothing and those rows would remain. The topic part and the
     * exercise part each have their own try, so a failure in one still lets the other run. The
     * result counts deleted note rows only, not sharings or links.
     */
    private long deleteNotesOfIssue(ILPIssueDef def) {
        long changes = 0;
        try {
            QueryBuilder<ILPNote, Integer> topicNotesOfIssueQuery = buildTopicNotesQuery(def);
            DeleteBuilder<ILPSharing, Integer> sharingByNoteQuery = database.getSharingDao().deleteBuilder();
            sharingByNoteQuery.where().in("ZNOTE", topicNotesOfIssueQuery).prepare();
            sharingByNoteQuery.delete();

            DeleteBuilder<ILPLink, Integer> linksBySourceNotesDeletion = database.getLinkDao().deleteBuilder();
            linksBySourceNotesDeletion.where().in("ZNOTE", topicNotesOfIssueQuery).prepare();
            linksBySourceNotesDeletion.delete();

            QueryBuilder<ILPTopic, Integer> topicsQuery = topicsOfIssueQuery(def, null);

            DeleteBuilder<ILPNote, Integer> topicNotesDeletion = database.getNoteDao().deleteBuilder();
            topicNotesDeletion.where().in("ZTOPIC", topicsQuery).prepare();
            changes += topicNotesDeletion.delete();
        } catch (Exception e) {
            log.warn("Could not delete all topic notes of issue: " + def, e);
        }

        try {
            QueryBuilder<ILPNote, Integer> exerciseNotesOfIssueQuery = buildExerciseNotesQuery(def);
            DeleteBuilder<ILPSharing, Integer> sharingByNoteQuery = database.getSharingDao().deleteBuilder();
            sharingByNoteQuery.where().in("ZNOTE", exerciseNotesOfIssueQuery).prepare();
            sharingByNoteQuery.delete();

            DeleteBuilder<ILPLink, Integer> linksBySourceNotesDeletion = database.getLinkDao().deleteBuilder();
            linksBySourceNotesDeletion.where().in("ZNOTE", exerciseNotesOfIssueQuery).prepare();
            linksBySourceNotesDeletion.delete();

            QueryBuilder<ILPExercise, Integer> exercisesQuery = issueExercisesQuery(def, null);
            DeleteBuilder<ILPNote, Integer> exerciseNotesDeletion = database.getNoteDao().deleteBuilder();
            exerciseNotesDeletion.where().in("ZEXERCISE2", exercisesQuery).prepare();
            changes += exerciseNotesDeletion.delete();
        } catch (Exception e) {
            log.warn("Could not delete all topic notes of issue: " + def, e);
        }

        return changes;
    }

    /**
     * An alias topic is replaced by the topic it stands for, so the note is stored on that real
     * topic. The text is stored as the access path and the title as the key.
     */
    public ILPNote createTopicNote(ILPTopic topic, String text, ILPNote.NoteType type, String title) throws SQLException {
        ILPTopic parent = topic.isAliasTopic() ? topic.getAliasFor() : topic;
        ILPNote note = new ILPNote();
        note.setAccessPath(text);
        note.setNoteType(type);
        note.setKey(title);
        note.setTopic(parent);
        database.getNoteDao().create(note);
        return note;
    }

    public ILPNote createExerciseNote(ILPExercise exercise, String text, ILPNote.NoteType type, String title) throws SQLException {
        ILPNote note = new ILPNote();
        note.setAccessPath(text);
        note.setNoteType(type);
        note.setKey(title);
        note.setExercise(exercise);
        database.getNoteDao().create(note);
        return note;
    }


    public List<ILPNote> findIssueNotes(ILPIssueDef module, ILPNote.NoteType noteType) throws SchemaException {
        return findIssueNotesFiltered(module, null, null, noteType, true);
    }

    public List<ILPNote> findIssueNotesIncludingDeleted(ILPIssueDef module, ILPNote.NoteType noteType) throws SchemaException {
        return findIssueNotesFiltered(module, null, null, noteType, false);
    }

    /**
     * Topic notes come first, then exercise notes. Within each part, notes are ordered by ZTOPIC,
     * then ZNODEINDEX. noteType must not be null.
     */
    public List<ILPNote> findIssueNotesFiltered(ILPIssueDef module,
                                                List<ILPNote.AnnotationColor> colorIndexes,
                                                Boolean checked,
                                                ILPNote.NoteType noteType,
                                                boolean ignoreDeleted) throws SchemaException {
        List<ILPNote> notes = queryNotes(topicsOfIssueQuery(module, null), null, colorIndexes, checked, noteType,
                ignoreDeleted);
        notes.addAll(queryNotes(null, exercisesOfIssueQuery(module, null), colorIndexes, checked, noteType,
                ignoreDeleted));
        return notes;
    }

    /**
     * Exactly one of topicsQuery and exercisesQuery is used. If topicsQuery is non-null,
     * exercisesQuery is ignored.
     */
    private List<ILPNote> queryNotes(QueryBuilder<ILPTopic, Integer> topicsQuery,
                                     QueryBuilder<ILPExercise, Integer> exercisesQuery, List<ILPNote.AnnotationColor> colorIndexes,
                                     Boolean checked, ILPNote.NoteType noteType, boolean ignoreDeleted)
            throws SchemaException {
        try {
            Where<ILPNote, Integer> where = database.getNoteDao().queryBuilder()
                    .orderBy("ZTOPIC", true).orderBy("ZNODEINDEX", true).where();
            // Each color adds an eq clause, and or(n) merges them into one. For example, two
            // colors give (ZCOLORINDEX = a OR ZCOLORINDEX = b) AND ZTYPE = .... An empty list adds
            // no color filter.
            if (colorIndexes != null) {
                for (int i = 0; i < colorIndexes.size(); i++) {
                    where.eq("ZCOLORINDEX", colorIndexes.get(i).getCode());
                }
                if (colorIndexes.size() >= 1) {
                    where.or(colorIndexes.size());
                }
                if (colorIndexes.size() >= 1) {
                    where.and();
                }
            }
            where.eq("ZTYPE", noteType.getCode());
            // Only true filters. Null and false both return checked and unchecked notes.
            if (checked != null && checked) {
                where.and().eq("ZCHECKED", checked);

            }
            if (topicsQuery != null) {
                where.and().in("ZTOPIC", topicsQuery);
            } else {
                where.and().in("ZEXERCISE2", exercisesQuery);
            }
            List<ILPNote> notes = where.query();
            // Deleted notes are removed in memory after the query, so the database still returns
            // them.
            if(ignoreDeleted) {
                this.removeDeletedNotes(notes);
            }
            return notes;
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with " +
                    "type: " + noteType + ", not having colors: " + colorIndexes.toString() + " of issue or course", e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    /**
     * Counts only topic notes, not exercise notes. A note counts only when ZNOTEDELETED is null; a
     * row holding false is not counted.
     */
    public long countCourseNotesOfType(ILPCourseDef course, ILPNote.NoteType noteType) throws SchemaException {
        try {
            QueryBuilder<ILPTopic, Integer> topicsQuery = topicsOfCourseQuery(course, null);
            PreparedQuery topicNotesCountQuery = database.getNoteDao().queryBuilder().setCountOf(true).where()
                    .in("ZTOPIC", topicsQuery).and()
                    .isNull("ZNOTEDELETED").and()
                    .eq("ZTYPE", noteType.getCode()).prepare();
            return database.getNoteDao().countOf(topicNotesCountQuery);
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not count notes with " +
                    "type: " + noteType + " from course: " + course.getCourseId(),e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    /**
     * Removes notes from the given collection in place. A null deleted flag counts as not deleted.
     */
    private void removeDeletedNotes(Collection<ILPNote> notes) {
        for (Iterator<ILPNote> iterator = notes.iterator(); iterator.hasNext();) {
            ILPNote note = iterator.next();
            if(note.getNoteDeleted() != null && note.getNoteDeleted()) {
                iterator.remove();
            }
        }
    }

    /**
     * Soft delete: the row stays and is only flagged. The new last-update time makes
     * countNotesUpdatedSince count it again. Failures are logged without the exception and are not
     * rethrown.
     */
    public void deleteNote(ILPNote note) {
        try {
            note.setNoteDeleted(true);
            note.setLastUpdate(new Date());
            database.getNoteDao().update(note);
            BookRepository.getInstance().updateTouchDate(note.getIssue());
        } catch (Exception e) {
            log.warn("Could not delete note: " + note);
        }
    }

    /**
     * Notes of the issue that have a ZCOLOR but no ZCOLORINDEX yet. If either query fails, an
     * empty list is returned, even if topic notes were already found.
     */
    private List<ILPNote> findNotesWithoutColorIndex(ILPIssueDef issueDef) {
        try {
            List<ILPNote> notes = new ArrayList<>();
            QueryBuilder<ILPTopic, Integer> topicsQuery = topicsOfIssueQuery(issueDef,null);
            notes.addAll(database.getNoteDao().queryBuilder().where()
                    .isNotNull("ZCOLOR")
                    .and().isNull("ZCOLORINDEX")
                    .and().in("ZTOPIC", topicsQuery).query());
            QueryBuilder<ILPExercise,Integer> exerciseQuery = exercisesOfIssueQuery(issueDef, null);
            notes.addAll(database.getNoteDao().queryBuilder().where()
                    .isNotNull("ZCOLOR")
                    .and().isNull("ZCOLORINDEX")
                    .and().in("ZEXERCISE2", exerciseQuery).query());
            return notes;
        } catch (Exception e) {
            log.error("Could not fetch notes with missing color index", e);
        }
        return new ArrayList<>();
    }

    private List<ILPNote> findAllNotesWithoutColorIndex() {
        try {
            return database.getNoteDao().queryBuilder().where()
                    .isNotNull("ZCOLOR")
                    .and().isNull("ZCOLORINDEX").query();
        } catch (Exception e) {
            log.error("Could not fetch notes with missing color index", e);
        }
        return new ArrayList<>();
    }





    //***************************
    // Exercises
    //***************************

    private QueryBuilder<ILPExercise, Integer> exercisesOfIssueQuery(ILPIssueDef issue, ILPExercise.ExerciseGroup group) throws SchemaException {
        // Only Z_PK is selected, so this builder can be used as the subquery of an IN clause.
        // issue must not be null.
        QueryBuilder<ILPExercise,Integer> questionIdsQuery = database.getExerciseDao().queryBuilder();
        questionIdsQuery.selectColumns("Z_PK");
        try {
            Where<ILPExercise,Integer> where = questionIdsQuery.where().eq("ZISSUE", issue.getPk());
            if(group != null) {
                where.and().eq("ZGROUP", group.getCode());
            }
        } catch (SQLException e) {
            log.error("Could not query for exercises of issue: " +issue, e);
            throw new SchemaException(e);
        }
        return questionIdsQuery;
    }

    private QueryBuilder<ILPExercise, Integer> exercisesOfCourseQuery(ILPCourseDef course,
                                                               ILPExercise.ExerciseGroup group) throws SchemaException {
        QueryBuilder<ILPExercise,Integer> exerciseIdentifiersQuery = database.getExerciseDao().queryBuilder();
        exerciseIdentifiersQuery.selectColumns("Z_PK");
        // The issues query runs right away, and its result list feeds the IN clause. It is not
        // kept as a subquery.
        QueryBuilder<ILPIssueDef, Integer> modulesQuery = issuesOfCourseQuery(course);
        try {
            Where<ILPExercise,Integer> where = exerciseIdentifiersQuery.where().in("ZISSUE",
                    modulesQuery.query());
            if(group != null) {
                where.and().eq("ZGROUP", group.getCode());
            }
        } catch (SQLException e) {
            log.error("Could not query for exercises of course: " + course, e);
            throw new SchemaException(e);
        }
        return exerciseIdentifiersQuery;
    }

    public List<ILPExercise> findExercisesSorted(ILPIssueDef issue,
                                                 ILPExercise.ExerciseGroup group,
                                                 String sortFieldName) throws SchemaException {
        List<ILPExercise> exercises;
        try {
            final String sqlFieldName = ILPExercise.sqlFieldForName(sortFieldName);
            // sqlFieldForName is called before this null check, so it also runs when the result is
            // null.
            if(issue == null) {
                return null;
            }
            Where<ILPExercise, Integer> where = database.getExerciseDao().queryBuilder()
                    .orderBy(sqlFieldName, true).where().eq("ZISSUE", issue.getPk());
            // EXERCISE_GROUP_ANY, like null, adds no group filter.
            if(group != null && !group.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY)) {
                where.and().eq("ZGROUP", group.getCode());
            }
            exercises = where.query();
            return exercises;
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercises with exerciseGroup: " + group + " " +
                    "for issue: " + issue, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }


    /**
     * Generische Filterfunktion für die Exercises eines Lernpfades oder einer Vorlesung.
     */
    @SuppressWarnings("unchecked")
    public List<ILPExercise> filterExercises(ILPIssueDef issue,
                                             ILPCourseDef course,
                                             ILPExercise.ExerciseGroup exerciseGroup,
                                             String sortFieldName,
                                             ILPExercise.ExerciseDifficultyType category,
                                             boolean exactMatch,
                                             String withTag,
                                             Boolean processed,
                                             Float minRating,
                                             Float maxRating) throws SchemaException {
        List<ILPExercise> exercises;
        try {
            final String sqlFieldName = ILPExercise.sqlFieldForName(sortFieldName);
            if(issue == null && course == null) {
                return null;
            }
            Where<ILPExercise,Integer> where = database.getExerciseDao().queryBuilder()
                    .orderBy(sqlFieldName, true).where();
            // The trailing and() calls chain each optional clause to the ZISSUE clause, which is
            // always added below. processed false also matches a null ZPROCESSED.
            if (processed != null) {
                if(processed) {
                    where.eq("ZPROCESSED", true).and();
                }
                else {
                    where.or(where.isNull("ZPROCESSED"),
                            where.eq("ZPROCESSED", false)).and();
                }
            }
            // Exact match keeps exercises whose difficulty equals the category. Otherwise it keeps
            // difficulties up to the category's code, so HEAVY needs no filter. In both modes a
            // null difficulty passes, and UNDEFINED adds no filter.
            if (exactMatch) {
                if (category != null && category != ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED &&
                        category != ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL) {
                    where.or(where.isNull("ZDIFFICULTY"),
                            where.eq("ZDIFFICULTY", category.getCode())).and();
                }
            } else {
                if (category != null && category != ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED &&
                        category != ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY) {
                    where.or(where.isNull("ZDIFFICULTY"),
                            where.le("ZDIFFICULTY", category.getCode())).and();
                }
            }
            if(issue != null) {
                where.eq("ZISSUE", issue.getPk());
            }
            else if(course != null) {
                where.in("ZISSUE", issuesOfCourseQuery(course).query());
            }
            else {
                throw new SchemaException("Either course or issue must be set to query exercises");
            }
            if (exerciseGroup != null && !exerciseGroup.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY)) {
                where.and().eq("ZGROUP", exerciseGroup.getCode());
            }
            if (minRating != null) {
                where.and().ge("ZRATING", minRating);
            }
            if (maxRating != null) {
                where.and().le("ZRATING", maxRating);
            }
            if (withTag != null) {
                where.and().eq("ZTAG", withTag);
            }
            exercises = where.query();
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercises with exerciseGroup: " + exerciseGroup + " " +
                    "and filter for issue: "+ issue, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
        return exercises;
    }

    @SuppressWarnings("unchecked")
    public List<ILPExercise> filterExercisesByClassifications(ILPIssueDef issue,
                                                              ILPCourseDef course,
                                                              ILPExercise.ExerciseGroup exerciseGroupIn,
                                                              String sortFieldName,
                                                              List<ILPExercise.ExerciseDifficultyType> categories,
                                                              List<ILPClassification> classificationPaths,
                                                              Boolean onlyProcessed,
                                                              Float minRating,
                                                              Float maxRating,
                                                              boolean filterExercisesWithBookmark) throws SchemaException {
        List<ILPExercise> exercises;
        try {
            final String sqlFieldName = ILPExercise.sqlFieldForName(sortFieldName);
            if(issue == null && course == null) {
                return null;
            }
            // Here clauses are added without connectors and joined by where.and(clauseNumber) at
            // the end. Every clause added must raise clauseNumber by one, or the wrong clauses are
            // combined.
            Where<ILPExercise,Integer> where = database.getExerciseDao().queryBuilder()
                    .orderBy(sqlFieldName, true).where();
            int clauseNumber = 0;
            if (onlyProcessed != null) {
                if(onlyProcessed) {
                    where.eq("ZPROCESSED", true);
                    clauseNumber++;
                }
                else {
                    where.or(where.isNull("ZPROCESSED"),
                            where.eq("ZPROCESSED", false));
                    clauseNumber++;
                }
            }
            // The IN, IS NULL and UNDEFINED tests are joined by or() into one clause, so it is
            // counted once. For example, [EASY] keeps EASY, null and UNDEFINED difficulties.
            if (categories != null && !categories.isEmpty()) {
                List<Integer> categoryCodes = new ArrayList<>();
                for(ILPExercise.ExerciseDifficultyType category : categories) {
                    categoryCodes.add(category.getCode());
                }
                where.in("ZDIFFICULTY", categoryCodes);
                where.or().isNull("ZDIFFICULTY");
                where.or().eq("ZDIFFICULTY",
                        ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED.getCode());
                clauseNumber++;
            }

            if(issue != null) {
                where.eq("ZISSUE", issue.getPk());
                clauseNumber++;
            }
            else if(course != null) {
                where.in("ZISSUE", issuesOfCourseQuery(course).query());
                clauseNumber++;
            }
            else {
                throw new SchemaException("Either course or issue must be set to query exercises");
            }
            if (exerciseGroupIn != null && !exerciseGroupIn.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY)) {
                where.eq("ZGROUP", exerciseGroupIn.getCode());
                clauseNumber++;
            }
            if (minRating != null) {
                where.ge("ZRATING", minRating);
                clauseNumber++;
            }
            if (maxRating != null) {
                where.le("ZRATING", maxRating);
                clauseNumber++;
            }

            // Keeps exercises found under any of the paths, so several paths give the union of
            // their results. The exercise group and issue passed along narrow each lookup.
            if(classificationPaths != null && !classificationPaths.isEmpty()) {
                List<Integer> exercisePks = new ArrayList<>();
                for (ILPClassification classificationPath : classificationPaths) {
                    for (ILPExercise exercise : database.findExercises(classificationPath, "ZSORTKEY", exerciseGroupIn, issue)) {
                        exercisePks.add(exercise.getPk());
                    }
                }
                where.in("Z_PK", exercisePks);
                clauseNumber++;
            }
            if(filterExercisesWithBookmark) {
                where.isNotNull("ZBOOKMARKCOLORINDEX");
                clauseNumber++;
            }
            where.and(clauseNumber);
            exercises = where.query();
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercises with exerciseGroup: " + exerciseGroupIn + " " +
                    "and filter for issue: "+ issue, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
        return exercises;
    }

    public ILPExercise getExerciseByPk(int pk) throws SchemaException {
        try {
            // Returns null when no exercise has this pk.
            return database.getExerciseDao().queryForId(pk);
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercise with pk: " + pk, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    public ILPExercise findExerciseByReference(String reference,
                                               ILPIssueDef issue,
                                               ILPExercise.ExerciseGroup exerciseGroup) throws SchemaException {
        List<ILPExercise> exercises;
        if(reference == null) {
            return null;
        }
        try {
            // Results are ordered by ZORDER ascending before uniqueOrFirst picks from them. issue
            // must not be null.
            Where<ILPExercise,Integer> where = database.getExerciseDao().queryBuilder()
                    .orderBy("ZORDER", true).where()
                    .eq("ZISSUE", issue.getPk()).and()
                    .eq("ZREFERENCE", reference);
            // Any value other than EXERCISE_GROUP_ANY, including null, reaches getCode here.
            if (!ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY.equals(exerciseGroup)) {
                where.and().eq("ZGROUP", exerciseGroup.getCode());
            }
            exercises = where.query();
            return uniqueOrFirst(exercises);
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercise with exerciseGroup: " + exerciseGroup + ", reference: " +
                    reference + " " +
                    "for issue: " + issue, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

}
