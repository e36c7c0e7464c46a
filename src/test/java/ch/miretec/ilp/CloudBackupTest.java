package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.board.UserTopicController;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.sync.CourseSynchronizer;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The sharing tab's recovery manager: a full backup brings back a note and an own page deleted after it,
 * as they were, on the device and in the cloud, so the user's next device has them; the backup is
 * deleted after the user confirms.
 */
public class CloudBackupTest extends CloudJobs {

	@Test
	public void aBackupBringsBackLostNotesAndADeletedPage() throws Exception {
		Activity activity = start();
		installAndLogIn(activity, "bert@example.com");
		ILPNote note = note(firstTopic(), "Belege zehn Jahre aufbewahren");
		// an own page, as the new page dialog adds it
		ILPTopic ownPage = new UserTopicController(firstTopic()).createPageTopic("Meine Ablage", null);
		cloudOn(activity);
		String page = step(activity, "link:http://sharing/recoveryManager/createFullBackup");
		Matcher backup = Pattern.compile("name=\"backups\" value=\"(\\d+)\"").matcher(page);
		assertTrue(page, backup.find());

		// the note and the page deleted after the backup, as the user deletes them, and the deletions synchronised
		// a while later (the cloud's file times count whole seconds)
		BookRepository.getInstance().deleteNote(note);
		new UserTopicController(firstTopic()).deleteTopic(ownPage);
		Thread.sleep(1000);
		step(activity, "link:http://sharing/cloud/synchronize");
		assertTrue(BookRepository.getInstance().getTopicByPk(ownPage.getPk()).isTopicDeleted());

		// restored over the cloud's own state, as a user restores
		step(activity, "link:http://sharing/recoveryManager/restoreBackups?backups=" + backup.group(1));
		assertEquals("Belege zehn Jahre aufbewahren", BookRepository.getInstance().findTopicNoteByKey(note.getTopic(), "n1").getText());
		String notes = "kaufleute-buero/2026/kb-teil1/2026/note_summaries.xml";
		assertTrue(s3Synch(notes).contains("Belege zehn Jahre aufbewahren"));
		ILPTopic restored = BookRepository.getInstance().getTopicByPk(ownPage.getPk());
		assertFalse(restored.isTopicDeleted());
		assertEquals("Meine Ablage", restored.getTitle());
		assertNotNull(restored.getResource());
		// and stays so after the next synchronisation with the cloud
		step(activity, "link:http://sharing/cloud/synchronize");
		assertFalse(BookRepository.getInstance().getTopicByPk(ownPage.getPk()).isTopicDeleted());

		// the user's next device, its local data without the note and the page, gets both from the cloud
		PersistenceManager.getInstance().getNoteDao().delete(BookRepository.getInstance().findTopicNoteByKey(note.getTopic(), "n1"));
		PersistenceManager.getInstance().getTopicDao().deleteById(ownPage.getPk());
		FileUtils.deleteDirectory(new File(SyncFolders.getSynchFolder()));
		CourseSynchronizer.getInstance().resetLastSyncForAllCourses();
		step(activity, "link:http://sharing/cloud/synchronize");
		ILPNote noteOnNextDevice = BookRepository.getInstance().findTopicNoteByKey(note.getTopic(), "n1");
		assertNotNull(noteOnNextDevice);
		assertEquals("Belege zehn Jahre aufbewahren", noteOnNextDevice.getText());
		assertFalse(Boolean.TRUE.equals(noteOnNextDevice.getNoteDeleted()));
		ILPTopic onNextDevice = null;
		for (ILPTopic topic : BookRepository.getInstance().getTopicsOfIssue(firstTopic().getIssue())) {
			onNextDevice = "Meine Ablage".equals(topic.getTitle()) ? topic : onNextDevice;
		}
		assertNotNull(onNextDevice);
		assertFalse(onNextDevice.isTopicDeleted());

		step(activity, "link:http://sharing/recoveryManager/deleteBackups?backups=" + backup.group(1));
		page = step(activity, "tap:confirmButton");
		assertFalse(page, page.contains("value=\"" + backup.group(1) + "\""));
		assertTrue(page, page.contains("recoveryManager/createFullBackup"));
	}
}
