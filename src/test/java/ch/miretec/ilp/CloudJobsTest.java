package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.auth.LoggedIn;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.sync.CourseSynchronizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The cloud's jobs from the sharing tab, behind the login check (see LoggedIn), against the stand-in's
 * S3 replacement: what one device sends there, another device or user finds.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CloudJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		AppStartTest.startServer();
		LoggedIn.cognitoAt(System.getProperty("ilp.host"));
	}

	@AfterClass
	public static void stopServer() {
		AppStartTest.stopServer();
	}

	/** The user reads the app's messages and answers its questions with yes. */
	static class User extends DialogHelper {
		final List<String> read = new CopyOnWriteArrayList<String>();

		User(Activity activity) {
			super(activity);
		}

		@Override
		public void showMessageFlag(String message, String title, boolean flag) {
			read.add(message);
		}

		@Override
		public boolean askConfirm(String title, String message, Object... params) {
			read.add(formatMessage(message, params));
			return true;
		}
	}

	User user;

	/** The app started on a device on Wi-Fi, the user logged in (or not, for null). */
	Activity start(String login) {
		Activity activity = AppStart.launch();
		user = new User(activity);
		AppContext.getInstance().setMenu(user);
		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		if (login != null) {
			AppStart.onMain(() -> AppStart.takeStep(activity, "login:" + login));
		}
		return activity;
	}

	static String step(Activity activity, String step) {
		AppStart.onMain(() -> AppStart.takeStep(activity, step));
		AppStart.settle();
		String[] html = new String[1];
		AppStart.onMain(() -> html[0] = AppStartTest.pageOnScreen(activity));
		return html[0];
	}

	/** What the S3 replacement answers to a request of the SDK's kind (its listing of keys, or an object). */
	static InputStream s3(String path) throws Exception {
		HttpURLConnection request = (HttpURLConnection) new URL(System.getProperty("ilp.host") + "/diginale-local" + path).openConnection();
		request.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=test");
		return request.getInputStream();
	}

	static String s3Listing(String prefix) throws Exception {
		return IOUtils.toString(s3("?prefix=" + prefix), StandardCharsets.UTF_8);
	}

	/** A synchronised file of the user in the cloud, read with the user's cloud key (the files are zipped, then encrypted). */
	static String s3Synch(String path) throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		AuthSettings.getInstance().createCloudEncrypter().decryptStream(s3("/users/" + AppContext.getInstance().getFolders().getCloudId() + "/synch/" + path), zipped);
		return IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(zipped.toByteArray())), StandardCharsets.UTF_8);
	}

	/** The free course's issue with a topic, as its installation leaves them. */
	static ILPTopic installedTopic() throws Exception {
		ILPCourseDef course = BookRepository.getInstance().findCourseByIdAndReference("kaufleute-buero", "2026");
		ILPIssueDef issue = course.getIssues().iterator().next();
		course.setContentState(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED);
		PersistenceManager.getInstance().getCourseDefDao().update(course);
		issue.setContentState(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED);
		PersistenceManager.getInstance().getIssueDefDao().update(issue);
		ILPTopic topic = new ILPTopic();
		topic.setIssue(issue);
		topic.setOrder(1);
		topic.setLevel(1);
		topic.setAccessPath("1");
		topic.setTitle("Büroprozesse");
		topic.setType(ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML.getCode());
		PersistenceManager.getInstance().getTopicDao().create(topic);
		return topic;
	}

	/** A summary note on the topic, as the note dialog saves it. */
	static ILPNote note(ILPTopic topic, String text) throws Exception {
		ILPNote note = new ILPNote();
		note.setKey("n1");
		note.setNoteType(ILPNote.NoteType.NOTE_TYPE_SUMMARY);
		note.setTopic(topic);
		note.setTitle("Ablage");
		note.setText(text);
		PersistenceManager.getInstance().getNoteDao().create(note);
		BookRepository.getInstance().saveNote(note);
		return note;
	}

	/** The sharing tab opened and the cloud turned on there. */
	static void cloudOn(Activity activity) {
		step(activity, "tab:sharing");
		step(activity, "link:http://sharing/activateCloud?activate=true");
	}

	@Test
	public void withoutALoginTheSharingTabAsksForOne() {
		Activity activity = start(null);
		assertTrue(step(activity, "tab:sharing").contains("Zum Teilen melden Sie sich bitte an."));
	}

	@Test
	public void notesSyncedToTheCloudComeBackOnAnotherDevice() throws Exception {
		Activity activity = start("anna@example.com");
		ILPTopic topic = installedTopic();
		ILPNote note = note(topic, "Belege zehn Jahre aufbewahren");
		cloudOn(activity);
		String id = AppContext.getInstance().getFolders().getCloudId();
		String listing = s3Listing("users/" + id + "/synch/");
		assertTrue(listing, listing.contains("kb-teil1/2026/note_summaries.xml"));

		// another device of the same user: its local data has none of the notes yet
		PersistenceManager.getInstance().getNoteDao().delete(note);
		FileUtils.deleteDirectory(new File(SyncFolders.getSynchFolder()));
		CourseSynchronizer.getInstance().resetLastSyncForAllCourses();
		step(activity, "link:http://sharing/cloud/synchronize");
		ILPNote synced = BookRepository.getInstance().findTopicNoteByKey(topic, "n1");
		assertNotNull(synced);
		assertEquals("Belege zehn Jahre aufbewahren", synced.getText());
	}

	@Test
	public void aBackupBringsBackLostNotesOnTheDeviceAndInTheCloud() throws Exception {
		Activity activity = start("bert@example.com");
		ILPNote note = note(installedTopic(), "Belege zehn Jahre aufbewahren");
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

		step(activity, "link:http://sharing/recoveryManager/restoreBackups?backups=" + backup.group(1));
		assertEquals("Belege zehn Jahre aufbewahren", BookRepository.getInstance().findTopicNoteByKey(note.getTopic(), "n1").getText());
		assertTrue(s3Synch(notes).contains("Belege zehn Jahre aufbewahren"));

		step(activity, "link:http://sharing/recoveryManager/deleteBackups?backups=" + backup.group(1));
		page = step(activity, "tap:confirmButton");
		assertFalse(page, page.contains("value=\"" + backup.group(1) + "\""));
		assertTrue(page, page.contains("recoveryManager/createFullBackup"));
	}
}
