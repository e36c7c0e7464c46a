/*
 * Gives each test a new SQLite book database in a temporary folder. The app context is wired to
 * Robolectric-backed Android helpers and to a notifier that records messages instead of showing
 * them. Subclasses then import catalog XML with loadCatalog and use issue and topic to look up or
 * store data; all of these need openDatabase to have run first. closeDatabase shuts the database
 * after each test.
 */
package ch.miretec.ilp.book.course;

import android.app.Activity;

import ch.miretec.ilp.android.base.cloud.CloudSyncManager;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.provider.DatabaseConnectionProvider;
import ch.miretec.ilp.android.base.security.AndroidKeychain;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.text.AbstractNotifier;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.download.DownloadUrlResolver;
import ch.miretec.ilp.book.epub.CourseCatalogParser;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens a fresh book database the way the app does (launch config, PersistenceManager) and loads
 * course catalogs through CourseCatalogParser.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BookDbSetup {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Numbers both database and catalog file names. It is static so the count keeps rising across
	 * the separate test instances.
	 */
	private static int dbCount;

	/** Messages the app showed the user; dialogs are answered with the first option. */
	protected final List<String> shown = new ArrayList<>();

	/**
	 * Installed as the app menu. Every message goes into shown, askConfirm answers true, the
	 * selection questions answer 0 (the first option) and text prompts answer null.
	 */
	private class Shown extends AbstractNotifier {
		public void setContentView(Object object) { shown.add(String.valueOf(object)); }
		public void show(String text) { shown.add(text); }
		public void showWithCallback(String text, Callback callback) { shown.add(text); }
		public void showMessageFlag(String message, String title, boolean closeApp) { shown.add(message); }
		public void showFormatted(String format, Object... params) { shown.add(format); }
		public void showAlert(String text) { shown.add(text); }
		public void showAlertFormatted(String format, Object... params) { shown.add(format); }
		public boolean askConfirm(String title, String question, Object... params) { shown.add(question); return true; }
		public void showOptions(SelectionListener callback, String title, String message, String... options) { shown.add(message); }
		public int askSelection(String title, String message, String... options) { shown.add(message); return 0; }
		public int askOption(String str, String question, String... options) { shown.add(question); return 0; }
		public String askString(String title, String message) { shown.add(message); return null; }
		public String askText(String title, String message) { shown.add(message); return null; }
		public void showTitledMessage(String message, String title) { shown.add(message); }
	}

	@Before
	public void openDatabase() throws Exception {
		// The database URL is built from the directory and file placeholders.
		AppProperties.getInstance().getConfig().setProperty(BookConstants.DATABASE_URL_PROPERTY, "${databaseDir}/${databaseFile}");
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		AppContext.getInstance().setDatabaseProvider(new DatabaseConnectionProvider(RuntimeEnvironment.getApplication(), activity));
		AppContext.getInstance().setPrimaryView(new AndroidKeychain(RuntimeEnvironment.getApplication(), activity));
		AppContext.getInstance().setWorkingDir(tmp.getRoot().getAbsolutePath());
		AppContext.getInstance().setFolders(new CloudSyncManager(activity));
		AppContext.getInstance().setMenu(new Shown());
		AppContext.getInstance().setResourceHelper(new AndroidResourceHelper("test", activity));
		BookSession.getInstance().setSettings(new DownloadUrlResolver());
		ProgramInfo.recordInstallation(true);
		// A name not used before in this run, so no earlier test's file is opened again.
		String name = "book" + (++dbCount) + ".sqlite";
		String dir = tmp.getRoot().getAbsolutePath();
		// Closes whatever database a previous test left open before the cache is renewed.
		PersistenceManager.getInstance().close();
		// a fresh object cache, so no entity of an earlier test's database is handed out again
		PersistenceManager.getInstance().initialize();
		// createDatabase and then configure, with the same directory, name and version.
		PersistenceManager.getInstance().createDatabase(dir, name, 1);
		PersistenceManager.getInstance().configure(dir, name, 1);
		// The LicenseManager installed here is what the authorization tests read back from the
		// session.
		BookSession.getInstance().setCatalog(LicenseManager.create("-", 16, false));
	}

	@After
	public void closeDatabase() {
		PersistenceManager.getInstance().close();
	}

	/** Writes the catalog xml to a file and imports it. */
	protected ILPCourseDef loadCatalog(String xml, String courseId, String reference) throws Exception {
		// A new temp file per import, so one test can import a changed catalog a second time.
		File file = tmp.newFile("catalog" + (++dbCount) + ".xml");
		FileUtils.writeStringToFile(file, xml, StandardCharsets.UTF_8);
		new CourseCatalogParser().load(file);
		// The imported course is fetched by its id and reference.
		return BookRepository.getInstance().findCourseByIdAndReference(courseId, reference);
	}

	protected ILPIssueDef issue(ILPCourseDef course, String issueId) throws Exception {
		return BookRepository.getInstance().findIssueByIds(issueId, course.getCourseId(), course.getReference());
	}

	/**
	 * Topics get sub-order 0, level 1 and the static HTML type, and are stored without a resource.
	 */
	protected ILPTopic topic(ILPIssueDef issue, int order, String title) throws Exception {
		ILPTopic topic = new ILPTopic();
		topic.setIssue(issue);
		topic.setOrder(order);
		topic.setSubOrder(0);
		topic.setLevel(1);
		topic.setTitle(title);
		topic.setType(ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML.getCode());
		PersistenceManager.getInstance().getTopicDao().create(topic);
		return topic;
	}
}
