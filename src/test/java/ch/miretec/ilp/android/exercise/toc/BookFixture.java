/*
 * Static helpers that prepare each test's book database and app context, then fill the database.
 * open must run first in a test, since it closes and reinitializes the store, clears the session
 * course and issue and recreates the database file. host installs helpers taken from the activity,
 * and the entity methods each fill in an entity, store it through its DAO and return it so later
 * calls can link to it. Entities are built parent first: course, then issue, then topic or
 * exercise, then note.
 */
package ch.miretec.ilp.android.exercise.toc;

import android.app.Activity;
import android.content.Context;

import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.helper.DialogHelper;

import ch.miretec.ilp.android.base.provider.DatabaseConnectionProvider;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPTopic;

/**
 * Opens an empty book database the way the app does (ILPBook.database.url, the Android connection
 * provider, PersistenceManager) and writes courses, issues and topics into it.
 */
public final class BookFixture {

    /**
     * The same name is used to delete, locate, create and configure the database, so each test
     * starts from an empty file.
     */
    private static final String FILE = "content-test.sqlite";

    /** A host activity that hands out an event bus, as the app's activities do. */
    public static class BusActivity extends Activity implements EventBusProvider {
        /**
         * One bus per activity, so events published in one test reach only the fragments hosted by
         * that activity.
         */
        private final EventBus bus = new EventBus();

        @Override
        public EventBus getEventBus() {
            return bus;
        }
    }

    public static void open(Context context) throws Exception {
        // Keeps the user defaults the code under test saves out of the working directory.
        UserDefaults.setDirectory(context.getFilesDir().getPath());
        // Set before the provider and the store are configured below.
        AppProperties.getInstance().getConfig().setProperty(BookConstants.DATABASE_URL_PROPERTY, "${databaseDir}/${databaseFile}");
        AppContext.getInstance().setDatabaseProvider(new DatabaseConnectionProvider(context, null));
        PersistenceManager pm = PersistenceManager.getInstance();
        // Closes any connection an earlier test left open before its file is deleted.
        pm.close();
        // A fresh object cache, so no entity of an earlier test's database is handed out again.
        pm.initialize();
        // Clears the session so no issue or course from an earlier test is left in it.
        BookSession.getInstance().setIssue(null);
        BookSession.getInstance().setCourse(null);
        context.deleteDatabase(FILE);
        String dir = context.getDatabasePath(FILE).getParent();
        // The file is created first and then the store is configured against it, both at schema
        // version 1.
        pm.createDatabase(dir, FILE, 1);
        pm.configure(dir, FILE, 1);
    }

    /** Gives the app context the resource helper and the dialog helper of the host activity. */
    public static void host(Activity activity) {
        AppContext.getInstance().setResourceHelper(new AndroidResourceHelper("test", activity));
        AppContext.getInstance().setMenu(new DialogHelper(activity));
    }

    public static ILPCourseDef course(String id, String ref) throws Exception {
        ILPCourseDef course = new ILPCourseDef();
        course.setCourseId(id);
        course.setReference(ref);
        // The title is built from the id, for example "Course C1".
        course.setTitle("Course " + id);
        course.setMandantId("test");
        PersistenceManager.getInstance().getCourseDefDao().create(course);
        return course;
    }

    public static void property(ILPCourseDef course, String key, String value) throws Exception {
        ILPProperty property = new ILPProperty();
        property.setCourse(course);
        property.setKey(key);
        property.setValue(value);
        // The property applies to every target type.
        property.setTargetType(TargetType.TARGET_TYPE_ALL);
        PersistenceManager.getInstance().getPropertyDao().create(property);
    }

    public static ILPIssueDef issue(ILPCourseDef course, String id, int order, String title) throws Exception {
        ILPIssueDef issue = new ILPIssueDef();
        issue.setCourse(course);
        issue.setIssueId(id);
        // The reference is built from the id, for example "ref-2" for issue "2".
        issue.setReference("ref-" + id);
        issue.setOrder(order);
        issue.setTitle(title);
        PersistenceManager.getInstance().getIssueDefDao().create(issue);
        return issue;
    }

    public static ILPTopic topic(ILPIssueDef issue, int order, String title) throws Exception {
        ILPTopic topic = new ILPTopic();
        topic.setIssue(issue);
        topic.setOrder(order);
        topic.setLevel(1);
        // The reference is built from the order, for example "t1" for order 1.
        topic.setReference("t" + order);
        topic.setTitle(title);
        topic.setTopicType(ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML);
        PersistenceManager.getInstance().getTopicDao().create(topic);
        return topic;
    }

    public static ILPExercise exercise(ILPIssueDef issue, int order, String title, boolean processed) throws Exception {
        ILPExercise exercise = new ILPExercise();
        exercise.setIssue(issue);
        // The exercise id is built from the order, for example "E2" for order 2.
        exercise.setExerciseId("E" + order);
        exercise.setOrder(order);
        exercise.setTitle(title);
        exercise.setExerciseGroup(ILPExercise.ExerciseGroup.EXERCISE_GROUP_COMPREHENSION);
        exercise.setExerciseType(ILPExercise.ExerciseType.EXERCISE_TYPE_ESSAY);
        exercise.setProcessed(processed);
        PersistenceManager.getInstance().getExerciseDao().create(exercise);
        return exercise;
    }

    public static ILPNote sidenote(ILPTopic topic, String title) throws Exception {
        ILPNote note = new ILPNote();
        note.setTopic(topic);
        note.setNoteType(ILPNote.NoteType.NOTE_TYPE_SIDENOTE);
        note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT);
        // Every side note gets the first annotation colour.
        note.setAnnotationColor(ILPNote.AnnotationColor.ANNOTATION_COLOR_1);
        // The key comes from the title, for example "note-Vectors".
        note.setKey("note-" + title);
        note.setTitle(title);
        note.setText(title);
        PersistenceManager.getInstance().getNoteDao().create(note);
        return note;
    }

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private BookFixture() {
    }
}
