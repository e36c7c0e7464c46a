/*
 * Exercises BookRepository against a real SQLite database that each test recreates under the
 * Robolectric application's database path. The areas covered are course and issue lookup, topic
 * selection, deinstallation, notes and their colours, answers, encrypted texts, due dates,
 * exercise counts and filters, and search. Each test stores its data directly through the
 * PersistenceManager DAOs using the helpers at the end of the class. It then runs the repository
 * call under test and reads the effect back, often after a refresh or after clearing an object
 * cache so the values come from the database. The search tests start the searcher's task queue and
 * block in awaitStop until it reports that it stopped.
 */
package ch.miretec.ilp.book.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.provider.DatabaseConnectionProvider;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.g.TaskQueue;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.course.BookConstants.ContentState;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic.TopicType;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.search.SearchManager;
import ch.miretec.ilp.book.search.SearchHit.SearchResultLocation;
import ch.miretec.ilp.book.search.TopicSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The repository over a real SQLite database, opened the way the app opens it: the database URL
 * property, the Android connection provider, then createDatabase and configure.
 */
@RunWith(RobolectricTestRunner.class)
public class BookRepositoryTest {

    /**
     * One file name; the file is deleted before every test, so each test starts from an empty
     * database.
     */
    private static final String DB = "book.sqlite";

    private PersistenceManager database;
    private BookRepository repository;

    @Before
    public void openDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Removes the file a previous test left behind.
        app.deleteDatabase(DB);
        AppProperties.getInstance().getConfig().setProperty(BookConstants.DATABASE_URL_PROPERTY, "${databaseDir}/${databaseFile}");
        // Four annotation colours, numbered 1 to 4 by their property names; the colour migration
        // test matches note colours against them.
        String[] palette = {"FF0000", "00FF00", "0000FF", "FFFF00"};
        for (int i = 0; i < palette.length; i++) {
            AppProperties.getInstance().getConfig().setProperty("ILPBook.annotation.color." + (i + 1) + ".hex", palette[i]);
        }
        // No activity is passed here, only the application.
        AppContext.getInstance().setDatabaseProvider(new DatabaseConnectionProvider(app, null));
        String dir = app.getDatabasePath(DB).getParent();
        database = PersistenceManager.getInstance();
        // Closes any database still open from an earlier test before the cache is renewed.
        database.close();
        // a fresh object cache, so that rows of an earlier test's database are not served again
        database.initialize();
        // createDatabase and then configure, with the same directory, name and version.
        database.createDatabase(dir, DB, 1);
        database.configure(dir, DB, 1);
        repository = BookRepository.getInstance();
    }

    @After
    public void closeDatabase() {
        database.close();
    }

    @Test
    public void coursesAndIssuesAreStoredOnceAndFoundByTheirIds() throws Exception {
        // The same id and reference return the same row, and a new reference makes a new row, so
        // two courses exist.
        int course = repository.getOrCreateCourse("C1", "R1").getPk();
        assertEquals(course, repository.getOrCreateCourse("C1", "R1").getPk());
        assertNotEquals(course, repository.getOrCreateCourse("C1", "R2").getPk());
        assertEquals(2, repository.countCourses());
        assertEquals(course, repository.findCourseByIdAndReference("C1", "R1").getPk());

        // I2 is created before I1 and I9 belongs to another course.
        ILPIssueDef second = issue("I2", "C1", 2);
        issue("I1", "C1", 1);
        issue("I9", "OTHER", 0);
        // The issues of C1 come back in their order field (I1, I2), not in creation order, and I9
        // is left out.
        assertEquals(Arrays.asList("I1", "I2"), issueIds(repository.getIssuesOfCourse("C1", "R")));
        // findOrCreateIssue finds I2 again instead of adding a row, so three issues remain.
        assertEquals(second.getPk(), repository.findOrCreateIssue("I2", "ref-I2", "C1", "R").getPk());
        assertEquals(3, database.getIssueDefDao().countOf());
    }

    @Test
    public void defaultIssueIsTheDefaultOneWithTheHighestId() throws Exception {
        ILPIssueDef first = issue("I1", "C1", 1);
        ILPIssueDef second = issue("I2", "C1", 2);
        ILPIssueDef third = issue("I3", "C1", 3);
        for (ILPIssueDef issue : Arrays.asList(first, second, third)) {
            // I1 and I3 are default, I2 is not.
            issue.setDefaultIssue(issue != second);
            database.getIssueDefDao().update(issue);
        }
        // Of the two defaults, I3, the one with the highest primary key, is returned.
        assertEquals(third.getPk(), repository.getDefaultIssue("C1", "R").getPk());

        issue("J1", "C2", 1);
        // A course whose only issue is not marked default has no default issue.
        assertNull(repository.getDefaultIssue("C2", "R"));
    }

    @Test
    public void oneTopicPerIssueIsSelectedAndOnlyTitledTopicsCount() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        ILPTopic first = topic(issue, 1, "One", "text");
        ILPTopic second = topic(issue, 2, "Two", "text");
        // A topic with a null title does not count, so two topics remain.
        topic(issue, 3, null, "no title");

        // Selecting the second topic clears the flag on the first in the database; the refresh
        // below reloads first's stored flag.
        repository.selectTopic(first);
        repository.selectTopic(second);

        assertEquals(second.getPk(), repository.getSelectedTopic(issue).getPk());
        database.getTopicDao().refresh(first);
        assertFalse(first.isSelected());
        assertEquals(2, repository.countTopicsOfIssue(issue));
        // Order 1 finds the first topic.
        assertEquals(first.getPk(), repository.getTopicByOrder(1, issue).getPk());
    }

    @Test
    public void deinstallingAnIssueRemovesItsContentAndMarksItNotLoaded() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        ILPIssueDef kept = issue("I2", "C1", 2);
        ILPTopic topic = topic(issue, 1, "One", "text");
        topic(kept, 1, "Other", "text");
        // The note and the exercise question belong to the issue about to be removed.
        repository.createTopicNote(topic, "p", NoteType.NOTE_TYPE_HIGHLIGHT, "k");
        question(exercise(issue, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, null), "Q1");

        // Deinstalling deletes the issue's topics, notes and exercises but keeps its row, marked
        // not loaded.
        repository.deinstallIssue(issue);

        assertTrue(repository.getTopicsOfIssue(issue).isEmpty());
        // The topic of the other issue stays.
        assertEquals(1, repository.getTopicsOfIssue(kept).size());
        assertEquals(0, database.getNoteDao().countOf());
        assertEquals(0, repository.countExercisesInGroup(issue, ExerciseGroup.EXERCISE_GROUP_ANY));
        assertEquals(ContentState.CONTENT_STATE_NOT_LOADED, repository.getIssueByPk(issue.getPk()).getContentStateEnum());
    }

    @Test
    public void resettingUserContentsRemovesUserTopicsAndNotesButKeepsTheBook() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        ILPTopic bookTopic = topic(issue, 1, "Book", "text");
        ILPTopic userTopic = topic(issue, 2, "Mine", "my text");
        // The topic becomes editable after creation, which counts as user content.
        userTopic.setTopicType(TopicType.TOPIC_TYPE_EDITABLE_HTML);
        database.getTopicDao().update(userTopic);
        repository.setTopicProcessed(bookTopic, true);
        repository.createTopicNote(bookTopic, "p", NoteType.NOTE_TYPE_SIDENOTE, "k");

        // User contents are the editable topic and all notes. The book topic stays but its
        // processed flag is cleared, and the course stays.
        repository.deinstallUserContents();

        List<ILPTopic> topics = repository.getTopicsOfIssue(issue);
        assertEquals(1, topics.size());
        assertEquals(bookTopic.getPk(), topics.get(0).getPk());
        assertNull(topics.get(0).getProcessed());
        assertEquals(0, database.getNoteDao().countOf());
        assertEquals(1, repository.countCourses());
    }

    @Test
    public void deletedNotesLeaveTheListsButCountAsChanges() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        ILPTopic topic = topic(issue, 1, "One", "text");
        ILPNote gone = repository.createTopicNote(topic, "p1", NoteType.NOTE_TYPE_HIGHLIGHT, "k1");
        repository.createTopicNote(topic, "p2", NoteType.NOTE_TYPE_HIGHLIGHT, "k2");
        repository.createTopicNote(topic, "p3", NoteType.NOTE_TYPE_SIDENOTE, "k3");
        // One minute back: creating the three notes alone counts as no update since then.
        DateTime before = new DateTime().minusMinutes(1);
        assertEquals(0, repository.countNotesUpdatedSince(issue, before));

        // deleteNote only marks the note deleted. The normal lists drop k1, the list that includes
        // deleted notes keeps both highlights, and findNoteByKey still returns k1.
        repository.deleteNote(gone);

        assertEquals(Collections.singletonList("k2"), keys(repository.findTopicNotesOfType(topic, NoteType.NOTE_TYPE_HIGHLIGHT)));
        assertEquals(Collections.singletonList("k2"), keys(repository.findIssueNotes(issue, NoteType.NOTE_TYPE_HIGHLIGHT)));
        assertEquals(2, repository.findIssueNotesIncludingDeleted(issue, NoteType.NOTE_TYPE_HIGHLIGHT).size());
        assertTrue(repository.findNoteByKey("k1").getNoteDeleted());
        // The deletion counts as one update since a minute ago but none since a minute ahead.
        assertEquals(1, repository.countNotesUpdatedSince(issue, before));
        assertEquals(0, repository.countNotesUpdatedSince(issue, new DateTime().plusMinutes(1)));
    }

    @Test
    public void noteColoursWithoutIndexMoveToTheNearestAnnotationColour() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        ILPNote marker = repository.createTopicNote(topic(issue, 1, "One", "text"), "p", NoteType.NOTE_TYPE_HIGHLIGHT, "k1");
        // A colour given as red, green, blue and alpha, with no colour index.
        marker.setColor("255,0,0,0.5");
        database.getNoteDao().update(marker);
        // Neither note is tied to a topic; orphan has no index, and indexed already has index 4.
        ILPNote orphan = note("k2", "0,0,255,1", null);
        ILPNote indexed = note("k3", "0,0,255,1", 4);

        // 255,0,0 is nearest to FF0000, colour 1, and keeps its alpha 0.5. 0,0,255 is nearest to
        // 0000FF, colour 3. A note that already has index 4 keeps it.
        repository.migrateNoteAndMarkerColors();

        for (ILPNote note : Arrays.asList(marker, orphan, indexed)) {
            // Reloads each note so the migrated values come from the database.
            database.getNoteDao().refresh(note);
        }
        assertEquals(Integer.valueOf(1), marker.getColorIndex());
        assertEquals(0.5f, marker.getAlpha(), 0.001f);
        assertEquals(Integer.valueOf(3), orphan.getColorIndex());
        assertEquals(Integer.valueOf(4), indexed.getColorIndex());
    }

    @Test
    public void answersAreKeptOncePerTypeAndNumberAndDeletedByType() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        ILPQuestion question = question(exercise(issue, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, null), "Q1");

        // Answers are keyed by type, number and question: USER 1, USER 2 and CORRECT 1 make three
        // rows.
        ILPAnswer user = repository.getOrCreateAnswer(AnswerType.ANSWER_TYPE_USER, 1, question);
        repository.getOrCreateAnswer(AnswerType.ANSWER_TYPE_USER, 2, question);
        ILPAnswer correct = repository.getOrCreateAnswer(AnswerType.ANSWER_TYPE_CORRECT, 1, question);

        // Asking for USER 1 again returns the existing row.
        assertEquals(user.getPk(), repository.getOrCreateAnswer(AnswerType.ANSWER_TYPE_USER, 1, question).getPk());
        assertNotEquals(user.getPk(), correct.getPk());
        // The answer takes over the question's reference.
        assertEquals("Q1", user.getReference());
        // With a null number, findAnswer returns the USER answer numbered 1 here.
        assertEquals(user.getPk(), repository.findAnswer(AnswerType.ANSWER_TYPE_USER, null, question).getPk());
        assertEquals(3, database.getAnswerDao().countOf());

        // Deleting by type removes both USER answers and leaves the CORRECT one.
        repository.deleteAnswers(issue, AnswerType.ANSWER_TYPE_USER, ExerciseGroup.EXERCISE_GROUP_ANY);

        assertTrue(repository.findAnswers(AnswerType.ANSWER_TYPE_USER, question).isEmpty());
        assertEquals(correct.getPk(), repository.findAnswer(AnswerType.ANSWER_TYPE_CORRECT, 1, question).getPk());
    }

    @Test
    public void exerciseQuestionAndAnswerTextsAreStoredEncryptedAndReadBack() throws Exception {
        // A resource helper is installed for this test, before any text is written.
        AppContext.getInstance().setResourceHelper(new AndroidResourceHelper("test", null));
        ILPExercise exercise = exercise(issue("I1", "C1", 1), ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, null);
        exercise.setText("<p>Name two kinds of cells.</p>");
        database.getExerciseDao().update(exercise);
        ILPQuestion question = question(exercise, "Q1");
        question.setText("Which cells?");
        database.getQuestionDao().update(question);
        ILPAnswer answer = repository.getOrCreateAnswer(AnswerType.ANSWER_TYPE_USER, 1, question);
        answer.setText("Nerve cells and muscle cells");
        database.getAnswerDao().update(answer);
        // Clearing all three object caches makes the lookups below read and decode the stored rows
        // rather than the objects held in memory.
        database.getAnswerDao().clearObjectCache();
        database.getQuestionDao().clearObjectCache();
        database.getExerciseDao().clearObjectCache();

        ILPQuestion stored = repository.findQuestionByReference("Q1", repository.findExercise(exercise.getExerciseId(), exercise.getIssue(), ExerciseGroup.EXERCISE_GROUP_COMPREHENSION));
        assertEquals("<p>Name two kinds of cells.</p>", stored.getExercise().getText());
        assertEquals("Which cells?", stored.getText());
        assertEquals("Nerve cells and muscle cells", repository.findAnswer(AnswerType.ANSWER_TYPE_USER, 1, stored).getText());
        // The raw answer column starts with the prefix AT$ and does not contain the plain text.
        String column = database.getAnswerDao().queryRaw("select ZTEXT from ZILPANSWER").getFirstResult()[0];
        assertTrue(column, column.startsWith("AT$") && !column.contains("cells"));

        // a text stored without the prefix reads back as it is
        database.getAnswerDao().executeRaw("update ZILPANSWER set ZTEXT = ?", "Plain answer");
        database.getAnswerDao().clearObjectCache();
        assertEquals("Plain answer", repository.findAnswer(AnswerType.ANSWER_TYPE_USER, 1, stored).getText());
    }

    @Test
    public void dueDatesFollowTheirOrderAcrossTheGivenIssues() throws Exception {
        // A fixed noon. A has exercises due day1+2 and day1, B one due day1+1, and C one due
        // day1-1.
        DateTime day1 = new DateTime(2024, 3, 1, 12, 0);
        ILPIssueDef a = issue("A", "C1", 1);
        ILPIssueDef b = issue("B", "C1", 2);
        ILPIssueDef c = issue("C", "C1", 3);
        exercise(a, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, day1.plusDays(2));
        exercise(a, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, day1);
        exercise(b, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, day1.plusDays(1));
        exercise(c, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, day1.minusDays(1));

        List<ILPIssueDef> issues = Arrays.asList(a, b);
        // findDueDate(n, issues) is the nth earliest due date over A and B only: day1, then
        // day1+1, then day1+2. C's earlier date is not counted because C is not in the list.
        assertEquals(day1.getMillis(), repository.findDueDate(1, issues).getMillis());
        assertEquals(day1.plusDays(1).getMillis(), repository.findDueDate(2, issues).getMillis());
        assertEquals(day1.plusDays(2).getMillis(), repository.findDueDate(3, issues).getMillis());
        // There is no fourth date, and an empty issue list has no dates at all.
        assertNull(repository.findDueDate(4, issues));
        assertNull(repository.findDueDate(1, new ArrayList<ILPIssueDef>()));
    }

    @Test
    public void exercisesAreCountedByGroupAndProgress() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        ILPExercise done = exercise(issue, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, null);
        exercise(issue, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, null);
        exercise(issue, ExerciseGroup.EXERCISE_GROUP_KNOWLEDGE_USE, null);
        exercise(issue("I2", "C1", 2), ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, null);

        // Marks one comprehension exercise processed.
        repository.updateProcessed(done, true);

        // Counts cover only issue I1, so I2's exercise is excluded. ANY counts both groups, giving
        // 3.
        assertEquals(2, repository.countExercisesInGroup(issue, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION));
        assertEquals(3, repository.countExercisesInGroup(issue, ExerciseGroup.EXERCISE_GROUP_ANY));
        assertEquals(1, repository.countProcessedExercises(issue, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION));
        assertEquals(0, repository.countProcessedExercises(issue, ExerciseGroup.EXERCISE_GROUP_KNOWLEDGE_USE));
        // Progress is processed over total in the group: 1 of 2 gives 0.5.
        assertEquals(0.5f, repository.getProgress(issue, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION), 0.001f);
    }

    @Test
    public void exerciseFilterKeepsTheProcessedFilterWithADifficulty() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        ILPExercise done = exercise(issue, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, null);
        ILPExercise open = exercise(issue, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, null);
        for (ILPExercise exercise : Arrays.asList(done, open)) {
            exercise.setDifficultyType(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY);
            exercise.setProcessed(exercise == done);
            database.getExerciseDao().update(exercise);
        }

        // With the easy difficulty and the two true flags given, only the processed easy exercise
        // comes back, so the difficulty filter does not drop the processed condition.
        List<ILPExercise> found = repository.filterExercises(issue, null, null, "order",
                ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY, true, null, true, null, null);
        assertEquals(1, found.size());
        assertEquals(done.getPk(), found.get(0).getPk());
    }

    @Test
    public void topicSearchFindsTheTextOfTheIssueTopics() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        ILPTopic animals = topic(issue, 1, "Animals", "The quick brown fox jumps over the dog.");
        topic(issue, 2, "Plants", "Trees and grass.");
        topic(issue("I2", "C1", 2), 1, "Elsewhere", "Another fox.");

        TopicSearcher searcher = new TopicSearcher();
        searcher.setAccessPath("ZORDER");
        // FOX finds the lower-case fox only in I1's topics; the fox in I2's topic is not searched.
        awaitStop(searcher, () -> searcher.searchIssue("FOX", issue));

        List<SearchHit> hits = searcher.getItems();
        assertEquals(1, hits.size());
        SearchHit hit = hits.get(0);
        assertEquals(animals.getPk(), hit.getTopic().getPk());
        // The context starts at the match, and the match is wrapped in a pResultMatch span.
        assertTrue(hit.getContext().startsWith("fox jumps over the dog"));
        assertTrue(hit.getHighlightedText().contains("<span class=\"pResultMatch\">fox</span>"));
    }

    @Test
    public void topicSearchKeepsAHitThatEndsTheText() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        // In one text ox. is the very end of the text; in the other it is followed by more words.
        // Both must be found.
        topic(issue, 1, "Cattle", "It is an ox.");
        topic(issue, 2, "Farm", "An ox. pulls the cart.");

        SearchManager searcher = new SearchManager();
        searcher.setTarget(SearchHit.SearchTarget.SearchTargetTopic);
        searcher.setAggregator(new ILPSearchItemAggregator());
        // The SearchManager searches topics and collects its hits through an
        // ILPSearchItemAggregator.
        awaitStop(searcher, () -> searcher.searchIssue("ox.", issue));

        assertEquals(2, searcher.getItems().size());
    }

    @Test
    public void issueTopicSearchKeepsAHitThatEndsTheText() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        topic(issue, 1, "Cattle", "It is an ox.");

        TopicSearcher searcher = new TopicSearcher();
        searcher.setAccessPath("ZORDER");
        awaitStop(searcher, () -> searcher.searchIssue("ox.", issue));

        // The single topic ends with the match and still yields one hit.
        assertEquals(1, searcher.getItems().size());
    }

    @Test
    public void searchHitsLeadToTheRecordOfTheirLocation() throws Exception {
        ILPIssueDef issue = issue("I1", "C1", 1);
        ILPExercise exercise = exercise(issue, ExerciseGroup.EXERCISE_GROUP_COMPREHENSION, null);
        ILPAnswer answer = repository.getOrCreateAnswer(AnswerType.ANSWER_TYPE_USER, 1, question(exercise, "Q1"));
        ILPNote note = repository.createTopicNote(topic(issue, 1, "One", "text"), "p", NoteType.NOTE_TYPE_SIDENOTE, "k");

        // An answer hit resolves to its question's exercise, and an exercise hit to the exercise
        // itself.
        assertEquals(exercise.getPk(), hit(answer.getPk(), SearchResultLocation.SearchResultLocationAnswerUserText).getExercise().getPk());
        assertEquals(exercise.getPk(), hit(exercise.getPk(), SearchResultLocation.SearchResultLocationExerciseText).getExercise().getPk());
        // A note hit resolves to the note and has no exercise; an undefined location resolves to
        // no record.
        assertEquals(note.getPk(), hit(note.getPk(), SearchResultLocation.SearchResultLocationNoteText).getModel().getPk());
        assertNull(hit(note.getPk(), SearchResultLocation.SearchResultLocationNoteText).getExercise());
        assertNull(hit(note.getPk(), SearchResultLocation.SearchResultLocationUndefined).getModel());
    }

    private SearchHit hit(int pk, SearchResultLocation location) {
        // A hit for the given record key and location, with fixed text and position values.
        return new SearchHit("x", 0, "x", 0, 1, pk, location, "x");
    }

    private ILPIssueDef issue(String issueId, String courseId, int order) throws Exception {
        // the catalog import stores the issue after findOrCreateIssue has linked it to its course
        ILPIssueDef issue = repository.findOrCreateIssue(issueId, "ref-" + issueId, courseId, "R");
        // The order is set after creation and saved, since the issue lists are sorted by it.
        issue.setOrder(order);
        database.getIssueDefDao().update(issue);
        return issue;
    }

    /**
     * Each topic's text is stored as plain data in its own resource, which is where the search
     * tests find the text.
     */
    private ILPTopic topic(ILPIssueDef issue, int order, String title, String text) throws Exception {
        ILPResource resource = new ILPResource();
        resource.setIssue(issue);
        resource.setPlainDataString(text);
        database.getResourceDao().create(resource);
        ILPTopic topic = new ILPTopic();
        topic.setIssue(issue);
        topic.setOrder(order);
        topic.setTitle(title);
        topic.setTopicType(TopicType.TOPIC_TYPE_STATIC_HTML);
        topic.setResource(resource);
        database.getTopicDao().create(topic);
        return topic;
    }

    private ILPExercise exercise(ILPIssueDef issue, ExerciseGroup group, DateTime dueDate) throws Exception {
        ILPExercise exercise = new ILPExercise();
        // Ids come from the current row count, so they run E0, E1, and so on while no exercise is
        // deleted.
        exercise.setExerciseId("E" + database.getExerciseDao().countOf());
        exercise.setExerciseType(ExerciseType.EXERCISE_TYPE_ESSAY);
        exercise.setIssue(issue);
        exercise.setExerciseGroup(group);
        exercise.setDueDate(dueDate);
        database.getExerciseDao().create(exercise);
        return exercise;
    }

    private ILPQuestion question(ILPExercise exercise, String reference) throws Exception {
        ILPQuestion question = new ILPQuestion();
        question.setExercise(exercise);
        question.setReference(reference);
        database.getQuestionDao().create(question);
        return question;
    }

    /**
     * A sidenote stored with the given key and colour values and no topic.
     */
    private ILPNote note(String key, String color, Integer colorIndex) throws Exception {
        ILPNote note = new ILPNote();
        note.setNoteType(NoteType.NOTE_TYPE_SIDENOTE);
        note.setKey(key);
        note.setColor(color);
        note.setColorIndex(colorIndex);
        database.getNoteDao().create(note);
        return note;
    }

    private static List<String> issueIds(List<ILPIssueDef> issues) {
        List<String> ids = new ArrayList<>();
        for (ILPIssueDef issue : issues) {
            ids.add(issue.getIssueId());
        }
        return ids;
    }

    private static List<String> keys(List<ILPNote> notes) {
        List<String> keys = new ArrayList<>();
        for (ILPNote note : notes) {
            keys.add(note.getKey());
        }
        return keys;
    }

    /** Runs the search and waits until the searcher's queue stops. */
    private static void awaitStop(TaskQueue<?> searcher, Runnable search) throws InterruptedException {
        // Counted down once when the queue reports it stopped.
        final CountDownLatch done = new CountDownLatch(1);
        // The listener is set before the search starts, so the stop event cannot be missed.
        searcher.setListener(new TaskQueue.Listener() {
            @Override
            public <T> void onStart(TaskQueue<T> queue) {
            }

            @Override
            public <T> void onStop(TaskQueue<T> queue) {
                done.countDown();
            }
        });
        search.run();
        // Fails if the queue has not stopped within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }
}
