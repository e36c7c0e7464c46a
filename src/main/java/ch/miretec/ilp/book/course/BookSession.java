/*
 * Keeps process-wide session state in one eagerly created instance: the selected course and issue,
 * the current user, and in-memory maps keyed by generated strings. Selecting an issue also selects
 * its course, and a changed, non-null selection is stored through CourseSettings and triggers
 * ILPInitializer loading. Results and annotations are stored under keys built from course and
 * issue identifiers plus a suffix or a target-type code. The current user is resolved lazily from
 * AuthSettings and BookRepository, created on first login and given a cloud ID when it lacks one.
 * All maps are plain HashMaps with no synchronization.
 */
package ch.miretec.ilp.book.course;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.ConfigEntry;
import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.base.auth.ServiceUser;
import ch.miretec.ilp.base.browser.LoginSession;
import ch.miretec.ilp.base.browser.ResourceDescriptor;
import ch.miretec.ilp.base.cloud.SharingService;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.download.DownloadUrlResolver;
import ch.miretec.ilp.book.epub.ExecutionContext;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.params.ParameterStore;
import ch.miretec.ilp.book.sync.CourseSynchronizer;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BookSession {

	private static Logger LOGGER = Logger.getLogger(BookSession.class);

	private static BookSession INSTANCE = new BookSession();

	private ILPCourseDef course;
	private ILPIssueDef issue;
	private LicenseManager catalog;
	private DownloadUrlResolver settings;
	private ResourceDescriptor store;
	private File workDir;
	private boolean initialized;
	private boolean reloading;
	private ILPUser currentUser;
	private boolean readOnly;

	private Map<String, LoginSession> contentsByKey = new HashMap<>();
	/**
	 * Flags per mandant catalog key; this class only ever stores true, and an absent key reads as
	 * false.
	 */
	private Map<String, Boolean> catalogKeyFlags = new HashMap<>();
	/**
	 * Shared by course and issue results; the two key formats differ in the number of
	 * underscore-separated segments.
	 */
	private Map<String, List<ExecutionContext>> resultsByKey = new HashMap<String, List<ExecutionContext>>();
	private Map<String, List<ConfigEntry>> annotationsByKey = new HashMap<String, List<ConfigEntry>>();
	private ParameterStore dataCache = new ParameterStore();

	public static BookSession getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the course
	 */
	public ILPCourseDef getCourse() {
		return course;
	}

	/**
	 * @param course
	 *            the course to set
	 */
	public void setCourse(ILPCourseDef course) {
		// Acts only when the course differs by equals; passing null clears the field without
		// storing a selection or loading strings.
		if (this.course == null || !this.course.equals(course)) {
			this.course = course;
			if (course != null) {
				CourseSettings.getInstance().storeCourseSelection(course);
				ILPInitializer.getInstance().loadCourseStrings(course);
			}
		}
	}

	/**
	 * @return the issue
	 */
	public ILPIssueDef getIssue() {
		return issue;
	}

	/**
	 * @param issue
	 *            the issue to set
	 */
	public void setIssue(ILPIssueDef issue) {
		// Reassigns when the issue differs by identity or when the session course no longer is the
		// issue's course, so re-setting the same issue after a course change re-runs the side
		// effects; null short-circuits before getCourse() and clears the issue but keeps the
		// course.
		if (issue == null || this.issue != issue || this.course != issue.getCourse()) {
			this.issue = issue;
			if (this.issue != null) {
				CourseSettings.getInstance().storeIssueSelection(this.issue);
				// Keeps the session course consistent with the issue before the book additions for
				// that issue are configured.
				setCourse(this.issue.getCourse());
				ILPInitializer.getInstance().configureBookAdditions(this.issue);
			}
		}
	}

	/**
	 * Does nothing unless synchronize-on-leave is enabled; then it synchronizes the given issue,
	 * the previously selected issue if different, and any deferred issues from the repository, and
	 * finally records the partial sync time.
	 */
	public void syncIssues(ILPIssueDef issue) {
		ILPIssueDef prevIssue = BookSession.getInstance().getIssue();
		
		List<ILPIssueDef> synchIssues = new ArrayList<ILPIssueDef>();
		if (AuthSettings.getInstance().isSynchronizeOnLeave()) {
			synchIssues.add(issue);
			// Identity comparison keeps the same issue from being synchronized twice in one call.
			if (prevIssue != null && prevIssue != issue) {
				synchIssues.add(prevIssue);
			}
			CourseSynchronizer.getInstance().synchronizeIssues(synchIssues, false, false);
			 
			try {
				List<ILPIssueDef> dereffered = BookRepository.getInstance().getDeferredSyncIssues();
				if (dereffered.size() > 0) {
					CourseSynchronizer.getInstance().synchronizeIssues(dereffered, false, false);
				}
			} catch (SchemaException exp) {
				LOGGER.warn("Could not synchronize dereffered issues, reason: " + exp);
			}

			// Reached even when reading deferred issues failed, because the SchemaException is
			// only logged.
			AuthSettings.getInstance().setLastPartialSyncDate(new Date());
			
		}
	}

	/**
	 * @return the catalogFilter
	 */
	public LicenseManager getCatalog() {
		return catalog;
	}

	/**
	 * @param catalogFilter
	 *            the catalogFilter to set
	 */
	public void setCatalog(LicenseManager catalogFilter) {
		this.catalog = catalogFilter;
	}

	public LoginSession getContentByKey(String key) {
		return contentsByKey.get(key);
	}

	/**
	 * Courses without a mandant catalog key cannot be enabled, and courses sharing a key share one
	 * flag.
	 */
	public void setCourseEnabled(ILPCourseDef course) {
		String catalogKey = course.getMandantCatalogKey();
		if (catalogKey != null) {
			catalogKeyFlags.put(catalogKey, true);
		}
	}

	public boolean isCourseEnabled(ILPCourseDef course) {
		String catalogKey = course.getMandantCatalogKey();
		if (catalogKey == null) {
			return false;
		}
		Boolean value = catalogKeyFlags.get(catalogKey);
		return value != null ? value.booleanValue() : false;
	}

	public void putCourseResults(List<ExecutionContext> result, ILPCourseDef course, String suffix) {
		String key = buildCourseResultKey(course, suffix);
		resultsByKey.put(key, result);
	}

	/**
	 * Example: course ID 12, reference "A", suffix "toc" gives "12_A_toc"; an issue 3 with
	 * reference "B" in that course gives "12_A_3_B_toc" in buildIssueResultKey.
	 */
	protected String buildCourseResultKey(ILPCourseDef course, String suffix) {
		return String.format(Locale.ENGLISH, "%s_%s_%s", course.getCourseId(), course.getReference(), suffix);
	}

	public List<ExecutionContext> getCourseResults(ILPCourseDef course, String suffix) {
		String key = buildCourseResultKey(course, suffix);
		return resultsByKey.get(key);
	}

	public void putIssueResults(List<ExecutionContext> result, ILPIssueDef issue, String suffix) {
		String key = buildIssueResultKey(issue, suffix);
		resultsByKey.put(key, result);
	}

	protected String buildIssueResultKey(ILPIssueDef issue, String suffix) {
		return String.format(Locale.ENGLISH, "%s_%s_%s_%s_%s", issue.getCourse().getCourseId(),
				issue.getCourse().getReference(), issue.getIssueId(), issue.getReference(), suffix);
	}

	public List<ExecutionContext> getIssueResults(ILPIssueDef issue, String suffix) {
		String key = buildIssueResultKey(issue, suffix);
		return resultsByKey.get(key);
	}

	// Annotations

	public void addCourseAnnotation(ConfigEntry entry, ILPCourseDef course) {
		// Entries are filed under the target type carried by the entry itself; the list is created
		// on first use.
		String key = buildCourseAnnotationKey(course, entry.getTargetType());
		List<ConfigEntry> entries = annotationsByKey.get(key);
		if (entries == null) {
			entries = new ArrayList<ConfigEntry>();
			annotationsByKey.put(key, entries);
		}
		entries.add(entry);
	}

	/**
	 * Returns the stored list itself when one exists, so callers that add to it change the session
	 * state; with nothing stored for a specific type it returns a new list filled with the
	 * TARGET_TYPE_ALL entries, and the recursion stops there because TARGET_TYPE_ALL never falls
	 * back.
	 */
	public List<ConfigEntry> getCourseAnnotations(ILPCourseDef course, TargetType targetType) {
		String key = buildCourseAnnotationKey(course, targetType);
		List<ConfigEntry> entries = annotationsByKey.get(key);
		if (entries == null) {
			entries = new ArrayList<ConfigEntry>();
		}

		if (entries.size() == 0 && targetType != TargetType.TARGET_TYPE_ALL) {
			entries.addAll(getCourseAnnotations(course, TargetType.TARGET_TYPE_ALL));
		}

		return entries;
	}

	private String buildCourseAnnotationKey(ILPCourseDef course, TargetType targetType) {
		// Example: course ID 12, reference "A", target code 2 gives "12_A_2"; issue keys add the
		// issue ID and reference before the code.
		return String.format("%s_%s_%d", course.getCourseId(), course.getReference(), targetType.getCode());
	}

	public void addIssueAnnotation(ConfigEntry entry, ILPIssueDef issue) {
		String key = buildIssueAnnotationKey(issue, entry.getTargetType());
		List<ConfigEntry> entries = annotationsByKey.get(key);
		if (entries == null) {
			entries = new ArrayList<ConfigEntry>();
			annotationsByKey.put(key, entries);
		}
		entries.add(entry);
	}

	public List<ConfigEntry> getIssueAnnotations(ILPIssueDef issue, TargetType targetType) {
		String key = buildIssueAnnotationKey(issue, targetType);
		List<ConfigEntry> entries = annotationsByKey.get(key);
		if (entries == null) {
			entries = new ArrayList<ConfigEntry>();
		}

		if (entries.size() == 0 && targetType != TargetType.TARGET_TYPE_ALL) {
			entries.addAll(getIssueAnnotations(issue, TargetType.TARGET_TYPE_ALL));
		}

		return entries;
	}

	public String buildIssueAnnotationKey(ILPIssueDef issue, TargetType targetType) {
		return String.format("%s_%s_%s_%s_%d", issue.getCourse().getCourseId(), issue.getCourse().getReference(),
				issue.getIssueId(), issue.getReference(), targetType.getCode());
	}

	public DownloadUrlResolver getSettings() {
		return settings;
	}

	public void setSettings(DownloadUrlResolver settings) {
		this.settings = settings;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public ILPUser getCurrentUser() {
		// A cached user is dropped when its user ID no longer equals the value AuthSettings
		// returns from getCurrentPassword, forcing a fresh lookup under that value.
		if (currentUser != null && !currentUser.getUserID().equals(AuthSettings.getInstance().getCurrentPassword())) {
			currentUser = null;
		}
		if (currentUser == null) {
			String currentUserId = AuthSettings.getInstance().getCurrentPassword();
			try {

				// The folder cloud ID is preferred; the SharingService account ID is used only
				// when the folder has none.
				String cloudId = AppContext.getInstance().getFolders().getCloudId();
				if (cloudId == null) {
					cloudId = SharingService.getInstance().getAccountId();
				}

				ILPUser byUserId = BookRepository.getInstance().findUserByUserId(currentUserId);
				ILPUser byCloudId = BookRepository.getInstance().findUserByCloudId(cloudId);
				// A mismatch is only logged; the user found by user ID always wins.
				if (byCloudId != null && byUserId != null && !byCloudId.equals(byUserId)) {
					LOGGER.warn("Different ILPUser for current licenseUsername & cloudId found in DB, merge needed!!");
				}
				currentUser = byUserId;

				// create user in db on first login
				if (currentUser == null && StringUtils.isNotEmpty(currentUserId)) {
					currentUser = BookRepository.getInstance().createUser(currentUserId);
				}
			} catch (Exception ex) {
				LOGGER.error("Could not create currentUser with userId: " + currentUserId, ex);
			}
		}

		// Runs for cached and newly found users alike, so a user without a cloud ID gets one on
		// the next call.
		if (currentUser != null && currentUser.getCloudID() == null) {
			updateCloudId();
		}

		return currentUser;
	}

	/**
	 * Prefers the current user; otherwise returns the first stored user matching a service
	 * credential's user name, in list order, skipping lookups that fail and never creating a user;
	 * null when none match.
	 */
	public ILPUser getFallbackUser() {
		if (getCurrentUser() != null) {
			return getCurrentUser();
		}

		List<ServiceUser> serviceCredentials = AuthSettings.getInstance().getServiceCredentials();
		for (ServiceUser serviceCredential : serviceCredentials) {
			String username = serviceCredential.getUserName();
			try {
				ILPUser fbUser = BookRepository.getInstance().findUserByUserId(username);
				if (fbUser != null) {
					return fbUser;
				}
			} catch (SchemaException schemaEx) {
				LOGGER.error("Could not retrieve user with username: " + username);
			}
		}
		return null;
	}

	/**
	 * Requires currentUser to be non-null; the cloud ID is set in memory before persisting, so a
	 * failed update is not retried because getCurrentUser then sees a non-null cloud ID.
	 */
	private void updateCloudId() {
		String cloudId = AppContext.getInstance().getFolders().getCloudId();
		if (cloudId == null) {
			cloudId = SharingService.getInstance().getAccountId();
		}

		currentUser.setCloudID(cloudId);

		try {
			PersistenceManager.getInstance().getUserDao().update(currentUser);
		} catch (SQLException exp) {
			LOGGER.error("Could not set cloudId for current user", exp);
		}
	}

	/**
	 * A user set here is still checked against AuthSettings on the next getCurrentUser call and
	 * may be replaced.
	 */
	public void setCurrentUser(ILPUser user) {
		this.currentUser = user;
	}

	/**
	 * Both flags are read from the license held by CourseSettings on every call; nothing is cached
	 * in the session.
	 */
	public boolean isLicensed() {
		return CourseSettings.getInstance().getLicense().hasGroupCreateLimit();
	}

	public boolean isDemo() {
		return CourseSettings.getInstance().getLicense().hasCloudQuota();
	}

	/**
	 * @return the workDir
	 */
	public File getWorkDir() {
		return workDir;
	}

	/**
	 * @param workDir
	 *            the workDir to set
	 */
	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}

	/**
	 * @return the store
	 */
	public ResourceDescriptor getStore() {
		return store;
	}

	public ParameterStore getDataCache() {
		return dataCache;
	}

	/**
	 * @param store
	 *            the store to set
	 */
	public void setStore(ResourceDescriptor store) {
		this.store = store;
	}

	public boolean isReloading() {
		return reloading;
	}

	public void setReloading(boolean reloading) {
		this.reloading = reloading;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

}
