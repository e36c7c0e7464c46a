package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Handler;
import android.os.Looper;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.sync.CourseSynchronizer;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Turning the cloud on from the sharing tab sends the user's notes to S3; another device of the user
 * gets them with the next synchronisation, and leaving the app sends a new note, its pause not held by
 * the sync's message. Without a login the sharing tab asks for one.
 */
public class CloudSyncTest extends CloudJobs {

	@Test
	public void notesSyncedToTheCloudComeBackOnAnotherDevice() throws Exception {
		Activity activity = start();
		assertTrue(step(activity, "tab:sharing").contains("Zum Teilen melden Sie sich bitte an."));
		step(activity, "tab:Portal");
		installAndLogIn(activity, "anna@example.com");
		ILPTopic topic = firstTopic();
		ILPNote note = note(topic, "Belege zehn Jahre aufbewahren");
		cloudOn(activity);
		String listing = s3Listing("users/" + AppContext.getInstance().getFolders().getCloudId() + "/synch/");
		assertTrue(listing, listing.contains("kb-teil1/2026/note_summaries.xml"));

		// another device of the same user: its local data has none of the notes yet
		PersistenceManager.getInstance().getNoteDao().delete(note);
		FileUtils.deleteDirectory(new File(SyncFolders.getSynchFolder()));
		CourseSynchronizer.getInstance().resetLastSyncForAllCourses();
		step(activity, "link:http://sharing/cloud/synchronize");
		ILPNote synced = BookRepository.getInstance().findTopicNoteByKey(topic, "n1");
		assertNotNull(synced);
		assertEquals("Belege zehn Jahre aufbewahren", synced.getText());

		// a note on the next page, then the app left: its pause synchronises, and returns while the sync's
		// message waits for the user to come back
		note(BookRepository.getInstance().getTopicsOfIssue(topic.getIssue()).get(1), "Ordner nach Jahren beschriften");
		CountDownLatch told = new CountDownLatch(1);
		CountDownLatch back = new CountDownLatch(1);
		AppContext.getInstance().setMenu(new User(activity) {
			@Override
			public void showMessageFlag(String message, String title, boolean flag) {
				told.countDown();
				try {
					back.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		CountDownLatch paused = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(() -> {
			new Instrumentation().callActivityOnPause(activity);
			paused.countDown();
		});
		boolean pauseReturned = paused.await(10, TimeUnit.SECONDS);
		back.countDown();
		assertTrue("the pause waits for the sync's message", pauseReturned);
		assertTrue(told.await(60, TimeUnit.SECONDS));
		assertTrue(s3Synch("kaufleute-buero/2026/kb-teil1/2026/note_summaries.xml").contains("Ordner nach Jahren beschriften"));
	}
}
