package ch.miretec.ilp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.auth.LoggedIn;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The cloud's jobs from the sharing tab, behind the login check (see LoggedIn), against the stand-in's
 * S3 replacement, one test class a job, as each class has a JVM and so an app of its own.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class)
public abstract class CloudJobs {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	@BeforeClass
	public static void pointCognitoAtTheStandIn() {
		LoggedIn.cognitoAt(System.getProperty("ilp.host"));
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

	/** The app started (on a device on Wi-Fi), the user answering its messages. */
	Activity start() {
		Activity activity = AppStart.launch();
		user = new User(activity);
		AppContext.getInstance().setMenu(user);
		return activity;
	}

	/** The app started, the free course installed, the user logged in and the cloud on. */
	Activity startOnline(String login) {
		Activity activity = start();
		installAndLogIn(activity, login);
		cloudOn(activity);
		return activity;
	}

	/** The free course installed from the portal, then the user logged in. */
	static void installAndLogIn(Activity activity, String login) {
		for (String step : new String[] { "link:http://portalV2/membershipSelection?value=IHK", "link:http://portalV2/install?courses=1&keepAnnotation=false",
				"login:" + login }) {
			step(activity, step);
		}
	}

	/** The step taken; the page on screen then, if any. */
	static String step(Activity activity, String step) {
		AppStart.onMain(() -> AppStart.takeStep(activity, step));
		AppStart.settle();
		String[] html = new String[1];
		AppStart.onMain(() -> html[0] = AppStart.visibleWebViews(activity).isEmpty() ? null : AppStartTest.pageOnScreen(activity));
		return html[0];
	}

	/** What the app wrote into the page on screen since the last look (side pops and message boxes come that way), unescaped. */
	static String scripts(Activity activity) {
		String[] scripts = new String[1];
		AppStart.onMain(() -> {
			List<String> run = ((AppStart.ScriptRecordingWebView) shadowOf(AppStart.visibleWebViews(activity).get(0))).scripts;
			Matcher escape = Pattern.compile("\\\\u([0-9A-Fa-f]{4})").matcher(String.join("\n", run).replace("\\\"", "\"").replace("\\/", "/"));
			StringBuffer text = new StringBuffer();
			while (escape.find()) {
				escape.appendReplacement(text, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
			}
			scripts[0] = escape.appendTail(text).toString();
			run.clear();
		});
		return scripts[0];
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

	/** The first topic of the free course. */
	static ILPTopic firstTopic() throws Exception {
		ILPIssueDef issue = BookRepository.getInstance().findIssueByIds("kb-teil1", "kaufleute-buero", "2026");
		return BookRepository.getInstance().getTopicsOfIssue(issue).get(0);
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

	/** The user logs out in the portal, another logs in on this device and turns the cloud on with their own cloud identity. */
	static String switchTo(Activity activity, String login) {
		step(activity, "tab:Portal");
		step(activity, "link:http://portalV2/logout?logoutAction=disconnect");
		step(activity, "login:" + login);
		cloudOn(activity);
		return AppContext.getInstance().getFolders().getCloudId();
	}

	/** The first value the page names for the form field, e.g. the first course offered for a new group. */
	static String value(String page, String name) {
		Matcher value = Pattern.compile("name=\"" + name + "\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(page, value.find());
		return value.group(1);
	}

	static ILPGroup createGroup(Activity activity, String name) throws Exception {
		scripts(activity);
		step(activity, "link:http://sharing/detail/createGroupView");
		String form = scripts(activity);
		assertTrue(form, form.contains("action=\"http://sharing/admin/createGroup\""));
		step(activity, "link:http://sharing/admin/createGroup?courses=" + value(form, "courses") + "&groupName=" + name.replace(" ", "%20"));
		return BookRepository.getInstance().findGroupByName(name);
	}

	/** The invite code entered, the group found, and the join link on its page taken. */
	static void askToJoin(Activity activity, ILPGroup group) {
		scripts(activity);
		step(activity, "link:http://sharing/member/discoverGroup?inviteCode=" + group.getInviteCode());
		Matcher join = Pattern.compile("href=\"(http://sharing/member/joinGroup[^\"]+)\"").matcher(scripts(activity));
		assertTrue(join.find());
		step(activity, "link:" + join.group(1).replace("&amp;", "&"));
	}

	/** The group's page opened by its admin and the applicant accepted or rejected there. */
	static void answer(Activity activity, ILPGroup group, String answer) {
		scripts(activity);
		step(activity, "link:http://sharing/detail/groupView?group=" + group.getPk());
		String page = scripts(activity);
		step(activity, "link:http://sharing/admin/" + answer + "?users=" + value(page, "users") + "&group=" + value(page, "group"));
	}
}
