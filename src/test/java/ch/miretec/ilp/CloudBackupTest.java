package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.board.UserTopicController;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The sharing tab's recovery manager: a full backup brings back notes lost on the device and in the
 * cloud and an own page deleted after it, as they were, and is deleted after the user confirms.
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

		// the note lost on the device, and the synchronised files deleted in the cloud
		PersistenceManager.getInstance().getNoteDao().delete(note);
		AppContext.getInstance().getFolders().deleteRemoteSynchFiles();
		assertNull(BookRepository.getInstance().findTopicNoteByKey(note.getTopic(), "n1"));
		String notes = "kaufleute-buero/2026/kb-teil1/2026/note_summaries.xml";
		assertFalse(s3Listing("users/").contains(notes));
		// the page deleted after the backup, as its list deletes it, and the deletion synchronised
		new UserTopicController(firstTopic()).deleteTopic(ownPage);
		step(activity, "link:http://sharing/cloud/synchronize");
		assertTrue(BookRepository.getInstance().getTopicByPk(ownPage.getPk()).isTopicDeleted());

		step(activity, "link:http://sharing/recoveryManager/restoreBackups?backups=" + backup.group(1));
		assertEquals("Belege zehn Jahre aufbewahren", BookRepository.getInstance().findTopicNoteByKey(note.getTopic(), "n1").getText());
		assertTrue(s3Synch(notes).contains("Belege zehn Jahre aufbewahren"));
		ILPTopic restored = BookRepository.getInstance().getTopicByPk(ownPage.getPk());
		assertFalse(restored.isTopicDeleted());
		assertEquals("Meine Ablage", restored.getTitle());
		assertNotNull(restored.getResource());
		// and stays so after the next synchronisation with the cloud
		step(activity, "link:http://sharing/cloud/synchronize");
		assertFalse(BookRepository.getInstance().getTopicByPk(ownPage.getPk()).isTopicDeleted());

		step(activity, "link:http://sharing/recoveryManager/deleteBackups?backups=" + backup.group(1));
		page = step(activity, "tap:confirmButton");
		assertFalse(page, page.contains("value=\"" + backup.group(1) + "\""));
		assertTrue(page, page.contains("recoveryManager/createFullBackup"));
	}
}
