/*
 * Checks that user data written by the synch export comes back through the import, and that
 * failing exporters leave an issue unsynced. The first test stores a bookmarked chapter, a user
 * topic with its own page and a summary note. It exports them, removes or resets them in the
 * database, imports, and expects each to be restored. The second test points each exporter at a
 * path that cannot be created and expects the issue's lastSync to stay null.
 */
package ch.miretec.ilp.book.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.book.course.BookDbSetup;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.sync.CourseSynchronizer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** Notes, user topics and topic flags written to the synch files come back from them. */
public class SyncRoundTripTest extends BookDbSetup {

	@Test
	public void exportedUserDataIsRestoredByTheImport() throws Exception {
		ILPCourseDef course = loadCatalog("<catalog mandantId='m1' name='c' version='1'><course courseId='C1' reference='R1'>"
				+ "<issues><issue issueId='I1'><title>Book</title></issue></issues></course></catalog>", "C1", "R1");
		ILPIssueDef issue = issue(course, "I1");
		PersistenceManager db = PersistenceManager.getInstance();
		ILPTopic chapter = topic(issue, 1, "Cells");
		// Gives the chapter access path "1", so getTopicByAccessPath can find it again after the
		// import.
		chapter.setAccessPath("1");
		chapter.setBookmarked(true);
		chapter.setLastUpdate(new Date());
		db.getTopicDao().update(chapter);

		ILPTopic own = topic(issue, 1, "My summary");
		own.setSubOrder(1);
		own.setUserTopic(true);
		own.setLastUpdate(new Date());
		ILPResource page = new ILPResource();
		page.setIssue(issue);
		page.setMediaType("text/html");
		page.setDataString("<p>mine</p>");
		// The page is stored in the database before it is assigned to the topic, so the topic's
		// update refers to a stored resource.
		db.getResourceDao().create(page);
		own.setResource(page);
		db.getTopicDao().update(own);

		ILPNote note = new ILPNote();
		note.setKey("n1");
		note.setNoteType(ILPNote.NoteType.NOTE_TYPE_SUMMARY);
		note.setTopic(chapter);
		note.setTitle("Question");
		note.setText("Why do cells divide?");
		note.setLastUpdate(new Date());
		db.getNoteDao().create(note);

		// After this export, hasSynchronizedData must report data for the issue.
		CourseSynchronizer.getInstance().exportIssueData(issue, true);
		assertTrue(CourseSynchronizer.getInstance().hasSynchronizedData(issue));
		db.getNoteDao().delete(note);
		chapter.setBookmarked(false);
		// The reset dates lastUpdate back to the epoch, older than the exported time, and the test
		// expects the exported bookmark to come back.
		chapter.setLastUpdate(new Date(0));
		db.getTopicDao().update(chapter);
		db.getTopicDao().delete(own);
		// Confirms the note is really gone, so finding it after the import shows the import
		// restored it.
		assertNull(BookRepository.getInstance().findTopicNoteByKey(chapter, "n1"));

		CourseSynchronizer.getInstance().importIssue(issue, course, true);

		ILPNote restored = BookRepository.getInstance().findTopicNoteByKey(chapter, "n1");
		assertNotNull(restored);
		assertEquals("Why do cells divide?", restored.getText());
		assertEquals(ILPNote.NoteType.NOTE_TYPE_SUMMARY, restored.getNoteType());
		// Exactly one user topic is expected, so the import must restore the deleted one without
		// adding a copy.
		List<ILPTopic> mine = BookRepository.getInstance().getUserTopics(issue);
		assertEquals(1, mine.size());
		assertEquals("My summary", mine.get(0).getTitle());
		assertEquals("<p>mine</p>", mine.get(0).getResource().getDataString());
		assertTrue(BookRepository.getInstance().getTopicByAccessPath("1", issue).isBookmarked());
		assertEquals(new ArrayList<String>(), shown);
	}

	@Test
	public void anUnwrittenExportLeavesTheIssueUnsynced() throws Exception {
		ILPCourseDef course = loadCatalog("<catalog mandantId='m1' name='c' version='1'><course courseId='C1' reference='R1'>"
				+ "<issues><issue issueId='I1'><title>Book</title></issue></issues></course></catalog>", "C1", "R1");
		ILPIssueDef issue = issue(course, "I1");
		ILPTopic chapter = topic(issue, 1, "Cells");
		chapter.setBookmarked(true);
		PersistenceManager.getInstance().getTopicDao().update(chapter);
		// tmp.newFile makes "plain" a regular file, so a path beneath it, such as
		// plain/topics.xml, can never be created.
		String unwritable = tmp.newFile("plain").getAbsolutePath() + "/topics.xml";

		// The topic, note and user topic exporters are each given that path, and each has
		// something to write: the bookmarked chapter, the note and, after the change below, the
		// user topic.
		new TopicExporter().exportTopics(issue, "topicAttributes", unwritable, 1);
		ILPNote note = new ILPNote();
		note.setKey("n1");
		note.setNoteType(ILPNote.NoteType.NOTE_TYPE_SUMMARY);
		note.setTopic(chapter);
		PersistenceManager.getInstance().getNoteDao().create(note);
		new NoteExporter().exportNotes(issue, ILPNote.NoteType.NOTE_TYPE_SUMMARY, "notes", unwritable, 1);
		// Marking the chapter as a user topic gives the user topic exporter a topic to write.
		chapter.setUserTopic(true);
		PersistenceManager.getInstance().getTopicDao().update(chapter);
		new UserTopicExporter().exportUserTopics(issue, "userTopics", unwritable, 1);

		// None of the failed exports may set the issue's sync time.
		assertNull(issue.getLastSync());
	}
}
