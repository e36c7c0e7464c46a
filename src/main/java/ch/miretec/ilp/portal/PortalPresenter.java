/*
 * Drives the e-book portal page. It installs, updates and removes courses and issues, and it works
 * out a display state and button states for each one. It also handles the login, logout, password,
 * coupon, registration and profile requests that arrive as portalV2 URLs. Installs and updates
 * first run an automatic login, then walk the course and issue lists, downloading issues,
 * finalizing imports and synchronizing user data while reporting to a UiListener. The inherited
 * flags loaded and paused are shared by these methods: a set loaded stops the run, and paused
 * collects download failures. Subclasses receive results through abstract hooks.
 */
package ch.miretec.ilp.portal;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.CatalogItem;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.auth.AzureAdService;
import ch.miretec.ilp.base.auth.LicenseFactory;
import ch.miretec.ilp.base.auth.LoginResult;
import ch.miretec.ilp.base.auth.UserManager;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.cloud.CloudServiceType;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.NewsletterRegistrar;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.board.render.ActionLink;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.board.render.SearchProgressListener;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseAccess.SyncDataAction;
import ch.miretec.ilp.book.course.CourseMappingManager;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.epub.ExecutionContext;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.sync.CourseSynchronizer;
import ch.miretec.ilp.book.ui.WebNavigationHandler;
import ch.miretec.ilp.login.LoginController;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Abstract base for the portal page. The class is itself the NavigationListener it implements, and
 * every book navigation callback of that interface gets an empty body further down.
 */
public abstract class PortalPresenter extends WebPage implements WebNavigationHandler.NavigationListener {

  /**
   * One display state for a course or issue, computed by getCourseState and getIssueState. Each
   * constant carries a localization key for its label and a status key. Most label keys sit under
   * portalV2.label.status, while the five licence-related states reuse authorizationState keys.
   * PORTAL_COURSE_STATE_EMPTY alone uses statusTransparent as its status key.
   */
  public enum CourseState {
    PORTAL_COURSE_STATE_READY_TO_INSTALL("portalV2.label.status.readyToInstall", "statusReadyToInstall"), //
    PORTAL_COURSE_STATE_UPDATE_AVAILABLE("portalV2.label.status.updateAvailable", "statusUpdateAvailable"), //
    PORTAL_COURSE_STATE_UP_TO_DATE("portalV2.label.status.upToDate", "statusUpToDate"), //
    PORTAL_COURSE_STATE_EXCERPT("portalV2.label.status.excerpt", "statusExcerpt"), //
    PORTAL_COURSE_STATE_UNDEFINED("authorizationState.undefined", "statusUndefined"), //
    PORTAL_COURSE_STATE_UNREGISTERED("authorizationState.unregistered", "statusUnregistered"), //
    PORTAL_COURSE_STATE_EXPIRED("authorizationState.expired", "statusExpired"), //
    PORTAL_COURSE_STATE_DEVICE_FAILURE("authorizationState.deviceFailure", "statusDeviceFailure"), //
    PORTAL_COURSE_STATE_DEVICE_VERIFICATION_FAILED("authorizationState.verificationFailed", "statusVerificationFailed"), //
    PORTAL_COURSE_STATE_INSTALL_INCOMPLETE("portalV2.label.status.installIncomplete", "statusInstallIncomplete"), //
    PORTAL_COURSE_STATE_EXCERPT_AVAILABLE("portalV2.label.status.excerptAvailable", "statusExcerptAvailable"), //
    PORTAL_COURSE_STATE_UNAVAILABLE("portalV2.label.status.unavailable", "statusUnavailable"), //
    PORTAL_COURSE_STATE_EMPTY("portalV2.label.status.empty", "statusTransparent"); //

    private String labelKey;
    private String statusKey;

    private CourseState(String aLabelKey, String aStatusKey) {
      labelKey = aLabelKey;
      statusKey = aStatusKey;
    }

    public String getLabelKey() {
      return labelKey;
    }

    public String getStatusKey() {
      return statusKey;
    }
  }

  /**
   * Sort keys: five criteria and the two directions asc and desc share one enum and one lookup
   * map, so fromKey("asc") and fromKey("title") resolve from the same table.
   */
  public enum SortCriteria {
    PORTAL_SORT_CRITERIA_TITLE("title"), //
    PORTAL_SORT_CRITERIA_MANDANT("mandant"), //
    PORTAL_SORT_CRITERIA_EDITION("edition"), //
    PORTAL_SORT_CRITERIA_STATUS("status"), //
    PORTAL_SORT_CRITERIA_AUTHOR("author"), //
    PORTAL_SORT_ORDER_ASC("asc"), //
    PORTAL_SORT_ORDER_DESC("desc"); //

    private String key;

    /**
     * Key-to-constant table filled once by the static block below. In an enum the static
     * initializer runs after all constants are built, so getKey already returns their keys there.
     * Keys must stay distinct, since a later put replaces an earlier one.
     */
    private static final Map<String, SortCriteria> criteriaByKey = new HashMap<String, SortCriteria>();

    static {
      for (SortCriteria criteria : EnumSet.allOf(SortCriteria.class)) {
        criteriaByKey.put(criteria.getKey(), criteria);
      }
    }

    private SortCriteria(String aKey) {
      key = aKey;
    }

    public String getKey() {
      return key;
    }

    /**
     * Plain map lookup: an unknown key or null yields null here. NavigationType and
     * PresentationType instead fall back to a default.
     */
    public static SortCriteria fromKey(String aKey) {
      return criteriaByKey.get(aKey);
    }

  }

  /**
   * Which catalogue the portal lists, keyed "my" or "all".
   */
  public enum NavigationType {
    PORTAL_NAVIGATION_MY_EBOOKS("my"), //
    PORTAL_NAVIGATION_ALL_EBOOKS("all"); //

    private String key;

    private static final Map<String, NavigationType> navigationByKey = new HashMap<String, NavigationType>();

    static {
      for (NavigationType navigation : EnumSet.allOf(NavigationType.class)) {
        navigationByKey.put(navigation.getKey(), navigation);
      }
    }

    private NavigationType(String aKey) {
      key = aKey;
    }

    public String getKey() {
      return key;
    }

    /**
     * Any key not in the table, null included, falls back to PORTAL_NAVIGATION_MY_EBOOKS; for
     * example fromKey("mine") returns the my-e-books value.
     */
    public static NavigationType fromKey(String aKey) {
      NavigationType navigation = navigationByKey.get(aKey);
      if (navigation == null) {
        navigation = PORTAL_NAVIGATION_MY_EBOOKS;
      }
      return navigation;
    }
  }

  /**
   * Layout of the course list, keyed list, cover or slideshow.
   */
  public enum PresentationType {
    PORTAL_PRESENTATION_LIST_VIEW("list"), //
    PORTAL_PRESENTATION_COVER_VIEW("cover"), //
    PORTAL_PRESENTATION_SLIDESHOW_VIEW("slideshow"); //

    private String key;

    private static final Map<String, PresentationType> presentationByKey = new HashMap<String, PresentationType>();

    static {
      for (PresentationType presentation : EnumSet.allOf(PresentationType.class)) {
        presentationByKey.put(presentation.getKey(), presentation);
      }
    }

    private PresentationType(String aKey) {
      key = aKey;
    }

    public String getKey() {
      return key;
    }

    /**
     * Unknown or null keys fall back to the cover view, so any string yields a layout:
     * fromKey("grid") gives PORTAL_PRESENTATION_COVER_VIEW.
     */
    public static PresentationType fromKey(String aKey) {
      PresentationType presentation = presentationByKey.get(aKey);
      if (presentation == null) {
        presentation = PORTAL_PRESENTATION_COVER_VIEW;
      }
      return presentation;
    }
  }

  private static Logger logger = Logger.getLogger(PortalPresenter.class);

  /**
   * Selected main and sub classification and the language code used to filter the listed courses.
   * resetClassifications clears both classifications and picks the language again.
   * getClassifications and collectClassifications read the language.
   */
  private ILPClassification mainClassification;
  private ILPClassification subClassification;
  private String language;

  /**
   * Only hands the annotation API and note view to the WebPage superclass; the classification and
   * language fields start as null.
   */
  public PortalPresenter(AnnotationApi someApi, BaseBookPresenter.NoteView aView) {
    super(someApi, aView);
  }

  /**
   * Entry point for installing. A null course list ends silently, while anIssueList may be null.
   * Without network it only logs. Otherwise LicenseManager.autoLogin signs in to the
   * authentication services collected from both lists, and only its success callback starts
   * doInstallCourses. A failed login is just logged, so nothing is installed and no message box is
   * shown here.
   */
  protected void requestInstallCourses(final List<ILPCourseDef> aCourseList, final List<ILPIssueDef> anIssueList,
      final boolean importData, final boolean updateOnly) {
    if (aCourseList == null) {
      return;
    }
    // The plural suffix follows the count: one course logs "1 course", three log "3 courses", and
    // an empty list logs "0 course".
    logger.info(String.format("Preparing to install %d course%s, optionally performing a login", aCourseList.size(), (aCourseList.size() > 1 ? "s" : "")));

    if (!checkNetwork()) {
      logger.warn("No network to install courses.");
      return;
    }
    LicenseManager mgr = BookSession.getInstance().getCatalog();
    mgr.autoLogin(mgr.collectAuthenticationServices(aCourseList, anIssueList), new LoginResult.LoginCallback() {
      @Override
      public void onSuccess(LoginResult aResult) {
        doInstallCourses(aCourseList, anIssueList, importData, updateOnly);
      }

      @Override
      public void onFailure(LoginResult aResult) {
        logger.warn("Cancelling installCourses due to autologin failure: " + aResult.getMessage());
      }
    });
  }

  /**
   * Runs the install itself, called from the autologin success callback. When both lists are null
   * or empty it shows a warning and returns. Otherwise it rebuilds the page entries from both
   * lists so findEntry can hand each model its own progress listener, clears old messages and
   * resets both shared flags before the loops start.
   */
  protected void doInstallCourses(final List<ILPCourseDef> aCourseList, final List<ILPIssueDef> anIssueList, boolean importData, boolean updateOnly) {
    if ((aCourseList == null || aCourseList.isEmpty()) && (anIssueList == null || anIssueList.isEmpty())) {
      clearMessageHistory();
      // The warning is posted through the environment's runInView, and the method returns without
      // touching entries or flags.
      AppState.getInstance().getEnvironment().runInView(new Runnable() {
        @Override
        public void run() {
          showLocalizedMessageAt("portalV2.title.noItemInstalled", "portalV2.message.noItemInstalled", //
              MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
        }
      });
      return;
    }
    // Order matters: entries are emptied before the new models are registered, and registration
    // must come before the findEntry calls in the loops below.
    entries.clear();
    registerModels(aCourseList);
    registerModels(anIssueList);
    showList();
    resetEntries();
    clearMessageHistory();
    // Both shared flags start cleared for this run. Every loop and step below treats loaded as a
    // stop request, and paused collects download failures across all courses of the run.
    paused = false;
    loaded = false;
    if (aCourseList != null) {
      logger.info("Installing " + aCourseList.size() + " courses, import data: " + importData);
      for (ILPCourseDef course : aCourseList) {
        // Once loaded is set, every remaining course is skipped; the same check guards the issue
        // loop.
        if (loaded) {
          break;
        }
        showModelDetail(course);
        // Each course installs against the configuration of its own mandant. That configuration is
        // reloaded before findMigrationSource and installCourse, so a list that mixes mandants
        // reloads the config per item.
        MandantConfig config = AppContext.getInstance().findCatalog(course.getMandantId());
        ILPInitializer.getInstance().reloadMandantConfig(config, true);
        // The migration question is asked before the download starts, so the user answers it
        // before any progress for this course appears.
        ILPCourseDef migrationSource = findMigrationSource(course);

        // installCourse reports whether the course now has any loaded content, so a partial
        // download still gets a tab order and is shown. The new tab order is one above the highest
        // stored: with the highest at 4, the course gets 5.
        if (installCourse(course, importData, updateOnly, findEntry(course))) {
          int tabOrder = BookRepository.getInstance().getHighestTabOrder() + 1;
          course.setTabOrder(Integer.valueOf(tabOrder));
          AppState.getInstance().getEnvironment().showCourse(course);
        }
        // Migration runs after the install attempt whether or not it loaded content. User data is
        // imported from the older edition and a finished message is shown. The old edition is then
        // deinstalled with its shared data synchronized, and hidden. Progress for both goes to the
        // new course's entry.
        if (migrationSource != null) {
          logger.info("Importing migratable data from course: " + migrationSource.getCourseId() + ", edition: " + migrationSource.getEdition() + " into edition: "
              + course.getEdition());
          // The entry's message names the source by its print code when that is non-blank, and
          // otherwise by the source's string form.
          String description = StringUtils.isNotBlank(migrationSource.getPrintCode()) ? migrationSource.getPrintCode() : migrationSource + "";
          findEntry(course).showMessage(Localizer.getCommon().getFormatted("portalV2.message.migrateDataFromEdition", description));
          CourseSynchronizer.getInstance().importCourse(course, migrationSource, false);
          showMessageAtUnlocalized(null, AuthSettings.formatText("portalV2.message.migrateDataFromEditionToEditionFinished", new Object[] { course.getTitle(),
              migrationSource.getPrintCodeOrEdition(), course.getPrintCodeOrEdition() }), MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO,
              MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
          logger.info("Deleting migrated course: " + migrationSource.getCourseId() + ", edition: " + migrationSource.getEdition());
          deinstallCourse(migrationSource, true, findEntry(course));
          AppState.getInstance().getEnvironment().hideCourse(migrationSource);
        }
        // refreshCourse is called for every visited course, including one whose install failed.
        refreshCourse(course);
      }
    }
    if (anIssueList != null) {
      logger.info("Installing " + anIssueList.size() + " issues, import data: " + importData);
      for (ILPIssueDef issue : anIssueList) {
        if (loaded) {
          break;
        }
        // Issues follow the same pattern without migration or tab order. The owning course's
        // mandant config is reloaded, and a successful install shows that course.
        showModelDetail(issue);
        MandantConfig config = AppContext.getInstance().findCatalog(issue.getCourse().getMandantId());
        ILPInitializer.getInstance().reloadMandantConfig(config, true);
        if (installIssue(issue, importData, findEntry(issue))) {
          AppState.getInstance().getEnvironment().showCourse(issue.getCourse());
        }
        refreshIssue(issue);
      }
    }
    // loaded is cleared again so a stop in this run does not block the next install, update or
    // download; resetPage then rebuilds the view.
    loaded = false;
    resetPage();
  }

  /**
   * Looks up earlier editions that map to aCourse and offers only the last candidate in the
   * returned list. Choice index 0 is the yes button, and any other returned index discards the
   * candidate. The method therefore yields null for an empty candidate list or a refusal.
   */
  private ILPCourseDef findMigrationSource(ILPCourseDef aCourse) {
    ILPCourseDef result = null;
    List<ILPCourseDef> candidates = CourseMappingManager.getInstance().findSourceCourses(aCourse);
    if (candidates.size() > 0) {
      result = candidates.get(candidates.size() - 1);
      String prompt = AuthSettings.formatText("portalV2.message.migrateDataFromEditionToEdition", new Object[] { result.getTitle(),
          result.getPrintCodeOrEdition(), aCourse.getPrintCodeOrEdition() });
      int choice = AppContext.getInstance().getMenu().askSelection( //
          Localizer.getCommon().get("portalV2.label.migrate.title"), //
          prompt, //
          new String[] { Localizer.getCommon().get("label.yes"), Localizer.getCommon().get("label.no") });
      if (choice != 0) {
        result = null;
      }
    }
    return result;
  }

  /**
   * Maps importData onto the sync action: IMPORT when true, DELETE when false. It then checks
   * network and cloud connection and downloads the issues, with onlyMissingData false so
   * synchronization covers all data. A failed or stopped download only logs a warning. The result
   * is CourseAccess.hasLoadedContent, so a partly loaded course still counts as installed.
   */
  protected boolean installCourse(ILPCourseDef aCourse, boolean importData, boolean importSharedData, UiListener aListener) {
    SyncDataAction action = importData ? SyncDataAction.SYNCHRONIZED_DATA_IMPORT : SyncDataAction.SYNCHRONIZED_DATA_DELETE;
    if (!checkNetwork()) {
      return false;
    }
    if (!checkCloudConnection()) {
      return false;
    }
    logger.info("Installing course: " + aCourse.getCourseId() + ", " + aCourse.getReference());
    if (!downloadCourse(aCourse, action, importSharedData, false, aListener)) {
      logger.warn("Could not completely load course: " + aCourse.getCourseId() + ", " + aCourse.getReference());
    }
    return CourseAccess.hasLoadedContent(aCourse);
  }

  /**
   * Downloads every viewable, available issue of a course, then finalizes and synchronizes. It
   * first logs in with the current password, authorization and service and refreshes the course
   * catalog. It returns true only when no stop was requested and no issue failed. An exception is
   * logged, reported in a message box and yields false. aListener.onDone runs on every path that
   * reaches the try block.
   */
  private boolean downloadCourse(final ILPCourseDef aCourse, SyncDataAction action, boolean syncSharedData, boolean onlyMissingData, UiListener aListener) {
    if (loaded) {
      aListener.showMessage("portalV2.label.progressBar.cancelProcessing");
      return false;
    }
    final String password = AuthSettings.getInstance().getCurrentPassword();
    String authorization = AuthSettings.getInstance().getCurrentAuthorization();
    AuthenticationService currentService = AuthSettings.getInstance().getCurrentService();
    AppContext.getInstance().getSecondaryColorSchemeSet().login(password, authorization, currentService);
    ILPInitializer.getInstance().refreshCourseCatalog(aCourse);
    try {
      // Progress counts only the issues that pass the filter but divides by all issues of the
      // course. With 4 issues of which 3 qualify, the bar goes 0.25, 0.5, 0.75. With no issues
      // neither loop runs, so no division takes place.
      int progressDone = 0;
      List<ILPIssueDef> issues = BookRepository.getInstance().getIssuesOfCourse(aCourse.getCourseId(), aCourse.getReference());
      int totalIssues = issues.size();
      for (ILPIssueDef issue : issues) {
        if ((issue.isAvailableForDownload()) && (CourseAccess.canViewIssue(issue))) {
          aListener.showMessage(String.format(Localizer.getCommon().get("portal.download.all.progress"), new Object[] { issue.getTitle() }));
          progressDone++;
          aListener.setProgress(progressDone * (1.0F / totalIssues));
          // The non-short-circuit | still calls downloadIssue after an earlier failure, so one
          // broken issue does not stop the others. deleteOldData is passed as true, which makes
          // downloadIssue skip its own catalog refresh, per-issue finalization and
          // synchronization; the code below does those steps for the whole course.
          paused = paused | !downloadIssue(issue, action, syncSharedData, true, aListener);
          if (loaded) {
            logger.info(String.format(Locale.ENGLISH, "Break while downloading issue: %s. Cancel requested: %b Error aborted: %b", //
                new Object[] { issue.getTitle(), Boolean.valueOf(loaded), Boolean.valueOf(paused) }));
            loaded = true;
            break;
          }
        }
      }
      // Finalization and synchronization run only when the download loop was not stopped. The
      // second loop visits every issue of the course, not only the downloaded ones, with progress
      // counted again from zero.
      if (!loaded) {
        finalizeCourseDownload(aCourse, aListener);
        aListener.showMessage(Localizer.getCommon().get("label.progress.synchronizing"));
        progressDone = 0;
        for (ILPIssueDef issue : issues) {
          progressDone++;
          aListener.setProgress(progressDone * (1.0F / totalIssues));
          paused = paused | !synchronizeIssueData(issue, action, syncSharedData, onlyMissingData, aListener);
          if (loaded) {
            logger.info(String.format(Locale.ENGLISH, "Break while synchronizing data of issue: %s. Cancel requested: %b Error aborted: %b", new Object[] {
                issue.getTitle(), Boolean.valueOf(loaded), Boolean.valueOf(paused) }));
            loaded = true;
            break;
          }
        }
      }
      // Any issue failure shows one download error box for the course, whether or not the run was
      // also stopped.
      if (paused) {
        AppContext.getInstance().getMenu().showMessage("message.epub.downloadError", new Object[] { aCourse.getTitle() });
      }
      // Only a run with no stop and no error marks the course fully loaded and, when cloud sync is
      // enabled, synchronizes it. Every other outcome marks it partially loaded, even if no issue
      // was fetched.
      if ((!loaded) && (!paused)) {
        aCourse.setContentState(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED);
        if (AppContext.getInstance().getFolders().isSyncEnabled()) {
          CourseSynchronizer.getInstance().synchronizeCourse(aCourse, true);
        }
      } else {
        aCourse.setContentState(BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED);
      }
      // The content state is persisted in its own try, so a database error is logged without
      // changing the returned result.
      try {
        PersistenceManager.getInstance().getCourseDefDao().update(aCourse);
      } catch (SQLException ex) {
        logger.error(String.format("Could not update course with id: %s and ref: %s.", //
            new Object[] { aCourse.getCourseId(), aCourse.getReference() }), ex);
      }
      return (!loaded) && (!paused);
    } catch (Exception ex) {
      logger.error("Could not download course: " + aCourse.getCourseId() + " " + aCourse.getReference() + ": " + TextUtils.stripQuery(ex.getLocalizedMessage()));
      AppContext.getInstance().getMenu().showMessage("message.epub.downloadError", new Object[] { aCourse.getTitle() });
    } finally {
      aListener.onDone();
    }
    // Reached only after an exception in the block above.
    return false;
  }

  /**
   * Installs one issue: the sync action follows importData, network and cloud connection are
   * checked, and downloadIssue runs with deleteOldData false. The issue is therefore finalized and
   * synchronized on its own. The result is downloadIssue's, where a skipped issue counts as
   * success.
   */
  boolean installIssue(ILPIssueDef aIssue, boolean importData, SearchProgressListener aListener) {
    SyncDataAction action = importData ? SyncDataAction.SYNCHRONIZED_DATA_IMPORT : SyncDataAction.SYNCHRONIZED_DATA_DELETE;
    if (!checkNetwork()) {
      return false;
    }
    if (!checkCloudConnection()) {
      return false;
    }
    logger.info(String.format("Installing issue: %s, course: %s, %s", new Object[] { aIssue.getIssueId(), aIssue.getCourse().getCourseId(),
        aIssue.getCourse().getReference() }));
    return downloadIssue(aIssue, action, false, false, aListener);
  }

  /**
   * Downloads and imports one issue. It returns true without downloading in three cases: shared
   * data is being synced and the issue is not an excerpt, the user may not view it, or it is not
   * available for download. With deleteOldData false it also refreshes the course catalog,
   * finalizes fully, and synchronizes the issue's data and its cloud copy.
   */
  private boolean downloadIssue(ILPIssueDef aIssue, SyncDataAction action, boolean syncSharedData, boolean deleteOldData, UiListener aListener) {
    if (loaded) {
      aListener.showMessage("portalV2.label.progressBar.cancelProcessing");
      return false;
    }
    boolean error = false;
    // The excerpt attribute defaults to false, so an issue without it is skipped whenever
    // syncSharedData is true. An install with updateOnly set therefore fetches only excerpt
    // issues.
    boolean issueExcerpt = aIssue.attributeBooleanForKey_defaultValue("excerpt", false);
    if ((syncSharedData) && (!issueExcerpt)) {
      return true;
    }
    if (!CourseAccess.canViewIssue(aIssue)) {
      return true;
    }
    if ((!aIssue.isAvailableForDownload())) {
      return true;
    }
    if (!deleteOldData) {
      ILPInitializer.getInstance().refreshCourseCatalog(aIssue.getCourse());
    }
    if (CourseAccess.getInstance().downloadAndImportIssue(aIssue, aListener)) {
      finalizeIssueDownload(aIssue, deleteOldData, aListener);
      if (!deleteOldData) {
        aListener.showMessage(Localizer.getCommon().get("label.progress.synchronizing"));
        // The call sits left of | so it runs even when paused is already set; its result can only
        // add to paused, never clear it.
        paused = !synchronizeIssueData(aIssue, action, syncSharedData, true, aListener) | paused;
        if (AppContext.getInstance().getFolders().isSyncEnabled()) {
          CourseSynchronizer.getInstance().synchronizeIssue(aIssue, true);
          AuthSettings.getInstance().setLastPartialSyncDate(new Date());
        }
        aListener.setProgress(1.0F);
      }
    } else {
      // A failed import shows a message and makes the method return false. The course content
      // state below is still refreshed if the issue already has content.
      AppContext.getInstance().getMenu().showMessage("message.epub.downloadIssueFailed", new Object[] { aIssue.getTitle() });
      error = true;
    }
    // The course state is recomputed from what is stored: FULLY_LOADED when
    // CourseAccess.isFullyLoaded holds for the course, otherwise PARTIALLY_LOADED. Errors while
    // persisting are only logged.
    if (CourseAccess.hasIssueContent(aIssue)) {
      ILPCourseDef course = aIssue.getCourse();
      if (CourseAccess.isFullyLoaded(course)) {
        course.setContentState(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED);
      } else {
        course.setContentState(BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED);
      }
      try {
        PersistenceManager.getInstance().getCourseDefDao().update(course);
      } catch (Exception ex) {
        logger.error("Could not update course content state, reason: " + ex);
      }
    }
    return !error;
  }

  /**
   * Updates a course. It checks network, cloud connection and checkSyncRunning, and refuses once a
   * stop is requested. With syncSharedData the course's user data is backed up, removed and
   * exported first. deleteOutdatedIssues then removes the issues that have an update.
   * downloadCourse runs with syncSharedData false, so non-excerpt issues are not skipped, and its
   * result is returned.
   */
  boolean updateCourse(ILPCourseDef aCourse, boolean syncSharedData, UiListener aListener) {
    SyncDataAction action = syncSharedData ? SyncDataAction.SYNCHRONIZED_DATA_IMPORT : SyncDataAction.SYNCHRONIZED_DATA_DELETE;
    if (!checkNetwork()) {
      return false;
    }
    if (!checkCloudConnection()) {
      return false;
    }
    if (!checkSyncRunning()) {
      return false;
    }
    if (loaded) {
      aListener.showMessage("portalV2.label.progressBar.cancelProcessing");
      return false;
    }
    logger.info("Updating course: " + aCourse.getCourseId() + ", " + aCourse.getReference());
    if (syncSharedData) {
      logger.info(String.format(Locale.ENGLISH, "Exporting user data for course: %s", new Object[] { aCourse.getCourseId() }));
      aListener.showMessage(Localizer.getCommon().get("label.progress.synchronizing"));
      aListener.setProgress(0.3F);
      CourseSynchronizer.getInstance().backupAndRemoveCourseData(aCourse);
      CourseSynchronizer.getInstance().exportCourseData(aCourse);
    }

    deleteOutdatedIssues(aCourse, syncSharedData, aListener);
    return downloadCourse(aCourse, action, false, false, aListener);
  }

  /**
   * Same sequence as updateCourse for a single issue. With syncSharedData its user data is cleared
   * into a backup folder chosen by the current time and exported. Outdated content is then removed
   * by deleteOutdatedIssueData, and downloadIssue runs with deleteOldData false.
   */
  boolean updateIssue(ILPIssueDef aIssue, boolean syncSharedData, SearchProgressListener aListener) {
    SyncDataAction action = syncSharedData ? SyncDataAction.SYNCHRONIZED_DATA_IMPORT : SyncDataAction.SYNCHRONIZED_DATA_DELETE;
    if (!checkNetwork()) {
      return false;
    }
    if (!checkCloudConnection()) {
      return false;
    }
    if (!checkSyncRunning()) {
      return false;
    }
    if (loaded) {
      aListener.showMessage("portalV2.label.progressBar.cancelProcessing");
      return false;
    }
    logger.info(String.format("Updating issue: %s, course: %s, %s", new Object[] { aIssue.getIssueId(), aIssue.getCourse().getCourseId(),
        aIssue.getCourse().getReference() }));
    if (syncSharedData) {
      logger.info(String.format(Locale.ENGLISH, "Exporting user data for issue: %s", new Object[] { aIssue }));
      aListener.showMessage(Localizer.getCommon().get("label.progress.synchronizing"));
      aListener.setProgress(0.3F);
      Date now = new Date();
      logger.info("Creating backup of synched data into " + SyncFolders.getBackupFolder(now));
      CourseSynchronizer.getInstance().clearIssueData(aIssue, now);
      CourseSynchronizer.getInstance().exportIssue(aIssue);
    }
    deleteOutdatedIssueData(aIssue, syncSharedData, aListener);
    return downloadIssue(aIssue, action, false, false, aListener);
  }

  /**
   * Always reports true; failures inside deleteCourseData are logged and shown as an internal
   * error message instead of being returned.
   */
  boolean deinstallCourse(ILPCourseDef aCourse, boolean syncSharedData, UiListener aListener) {
    deleteCourseData(aCourse, syncSharedData, aListener);
    return true;
  }

  /**
   * Always reports true; deleteIssueData handles its own errors with a log entry and a message.
   */
  boolean deinstallIssue(ILPIssueDef aIssue, boolean syncSharedData, UiListener aListener) {
    deleteIssueData(aIssue, syncSharedData, aListener);
    return true;
  }

  /**
   * Removes every stored course. Models are registered first so findEntry returns a listener per
   * course. An exception that escapes the loop ends it and is logged, and the busy indicator is
   * hidden in every case.
   */
  public void deinstallAllCourses(boolean syncSharedData) {
    try {
      List<ILPCourseDef> courses = BookRepository.getInstance().findAllCourses();
      registerModels(courses);
      for (ILPCourseDef course : courses) {
        deinstallCourse(course, syncSharedData, findEntry(course));
      }
    } catch (Exception ex) {
      logger.error("Could not deinstall all courses", ex);
    } finally {
      hideBusy();
    }
  }

  /**
   * Removes one course. User data is backed up and removed in both branches, and with
   * syncSharedData it is exported afterwards as well. The course settings are then dropped and the
   * repository deinstalls the content. The tab order is set to 0 and persisted, which lets
   * updateTabOrder assign a new position on a later install. Progress goes 0.3 (sync branch only),
   * 0.5, then 1.0.
   */
  private void deleteCourseData(ILPCourseDef aCourse, boolean syncSharedData, UiListener aListener) {
    logger.info("Deleting course: " + aCourse.getCourseId());
    try {
      if (syncSharedData) {
        logger.info(String.format(Locale.ENGLISH, "Exporting user data for course: %s", new Object[] { aCourse.getCourseId() }));
        aListener.showMessage(Localizer.getCommon().get("label.progress.synchronizing"));
        aListener.setProgress(0.3F);
        CourseSynchronizer.getInstance().backupAndRemoveCourseData(aCourse);
        CourseSynchronizer.getInstance().exportCourseData(aCourse);
      } else {
        logger.info(String.format(Locale.ENGLISH, "Deleting user data for course: %s", new Object[] { aCourse.getCourseId() }));
        CourseSynchronizer.getInstance().backupAndRemoveCourseData(aCourse);
      }

      ApplicationSettings.getInstance().removeCourseSettings(aCourse);

      String text = Localizer.getCommon().get("label.progress.deinstalling") + " " + aCourse.getTitle();
      aListener.showMessage(text);
      aListener.setProgress(0.5F);
      BookRepository.getInstance().deinstallCourse(aCourse, aListener);
      aCourse.setTabOrder(Integer.valueOf(0));
      PersistenceManager.getInstance().getCourseDefDao().update(aCourse);
      aListener.setProgress(1.0F);
      text = Localizer.getCommon().get("label.progress.deinstalling.finished");
      aListener.showMessage(text);
    } catch (Exception ex) {
      logger.error("Could not delete course: " + aCourse.getCourseId() + " " + aCourse.getReference(), ex);
      AppContext.getInstance().getMenu().showMessage("message.internalError", new Object[0]);
    }
  }

  /**
   * Removes one issue. The same timestamp names the logged backup folder and is passed to
   * clearIssueData; with syncSharedData the issue is exported too. E-test settings for the issue
   * are removed, the repository deinstalls it, and the issue definition is persisted. Errors are
   * logged and reported as an internal error.
   */
  private void deleteIssueData(ILPIssueDef aIssue, boolean syncSharedData, UiListener aListener) {
    logger.info("Deleting issue: " + aIssue.getIssueId());
    try {
      Date syncDate = new Date();
      if (syncSharedData) {
        logger.info(String.format(Locale.ENGLISH, "Exporting user data for issue: %s", new Object[] { aIssue.getIssueId() }));
        aListener.showMessage(Localizer.getCommon().get("label.progress.synchronizing"));
        aListener.setProgress(0.3F);
        logger.info("Creating backup of synched data into " + SyncFolders.getBackupFolder(syncDate));
        CourseSynchronizer.getInstance().clearIssueData(aIssue, syncDate);
        CourseSynchronizer.getInstance().exportIssue(aIssue);
      } else {
        logger.info(String.format(Locale.ENGLISH, "Deleting user data for issue: %s", new Object[] { aIssue.getIssueId() }));
        logger.info("Creating backup of synched data into " + SyncFolders.getBackupFolder(syncDate));
        CourseSynchronizer.getInstance().clearIssueData(aIssue, syncDate);
      }

      ApplicationSettings.getInstance().removeEtestSettings(aIssue);

      String text = Localizer.getCommon().get("label.progress.deinstalling") + " " + aIssue.getTitle();
      aListener.showMessage(text);
      aListener.setProgress(0.5F);
      BookRepository.getInstance().deinstallIssue(aIssue);

      PersistenceManager.getInstance().getIssueDefDao().update(aIssue);
      aListener.setProgress(1.0F);
      text = Localizer.getCommon().get("label.progress.deinstalling.finished");
      aListener.showMessage(text);
    } catch (Exception ex) {
      logger.error("Could not delete issue: " + aIssue.getIssueId() + " " + aIssue.getReference() + ": " + ex.getLocalizedMessage());
      AppContext.getInstance().getMenu().showMessage("message.internalError", new Object[0]);
    }
  }

  /**
   * Prepares a course update. With syncSharedData, each issue that has both an update and stored
   * content is first synchronized to the cloud, and the partial sync date is set. Without it, all
   * user data of the course is backed up and removed. Every issue with an update is then
   * deinstalled, and unchanged issues stay. Progress ends at 0.5 here.
   */
  private void deleteOutdatedIssues(ILPCourseDef aCourse, boolean syncSharedData, UiListener aListener) {
    try {
      List<ILPIssueDef> issues = BookRepository.getInstance().getIssuesOfCourse(aCourse.getCourseId(), aCourse.getReference());
      if (syncSharedData) {
        logger.info(String.format(Locale.ENGLISH, "Exporting user data for course: %s", new Object[] { aCourse.getCourseId() }));
        aListener.showMessage(Localizer.getCommon().get("label.progress.synchronizing"));
        aListener.setProgress(0.3F);
        for (ILPIssueDef issue : issues) {
          if ((issue.isUpdateAvailable()) && (CourseAccess.hasIssueContent(issue))) {
            CourseSynchronizer.getInstance().synchronizeIssue(issue, true);
            AuthSettings.getInstance().setLastPartialSyncDate(new Date());
          }
        }
      } else {
        logger.info(String.format(Locale.ENGLISH, "Deleting user data for course: %s", new Object[] { aCourse.getCourseId() }));
        CourseSynchronizer.getInstance().backupAndRemoveCourseData(aCourse);
      }
      aListener.setProgress(0.5F);

      for (ILPIssueDef issue : issues) {
        if (issue.isUpdateAvailable()) {
          String text = Localizer.getCommon().get("label.progress.deinstalling") + " " + issue.getTitle();
          aListener.showMessage(text);
          BookRepository.getInstance().deinstallIssue(issue);
        }
      }
    } catch (Exception ex) {
      logger.error("Could not delete outdated issues of course: " + aCourse.getCourseId() + " " + aCourse.getReference() + ": " + ex.getLocalizedMessage());
      AppContext.getInstance().getMenu().showMessage("message.internalError");
    }
  }

  /**
   * Issue-level counterpart of deleteOutdatedIssues. The issue is either synchronized to the
   * cloud, when it has an update and content, or its data is backed up and cleared. It is
   * deinstalled only when an update is available.
   */
  private void deleteOutdatedIssueData(ILPIssueDef aIssue, boolean syncSharedData, UiListener aListener) {
    try {
      if (syncSharedData) {
        logger.info(String.format(Locale.ENGLISH, "Exporting user data for issue: %s", new Object[] { aIssue.getIssueId() }));
        aListener.showMessage(Localizer.getCommon().get("label.progress.synchronizing"));
        aListener.setProgress(0.3F);
        if ((aIssue.isUpdateAvailable()) && (CourseAccess.hasIssueContent(aIssue))) {
          CourseSynchronizer.getInstance().synchronizeIssue(aIssue, true);
          AuthSettings.getInstance().setLastPartialSyncDate(new Date());
        }
      } else {
        logger.info(String.format(Locale.ENGLISH, "Deleting user data for issue: %s", new Object[] { aIssue.getIssueId() }));
        Date syncDate = new Date();
        logger.info("Creating backup of synched data in " + SyncFolders.getBackupFolder(syncDate));
        CourseSynchronizer.getInstance().clearIssueData(aIssue, syncDate);
      }
      aListener.setProgress(0.5F);

      if (aIssue.isUpdateAvailable()) {
        String text = Localizer.getCommon().get("label.progress.deinstalling") + " " + aIssue.getTitle();
        aListener.showMessage(text);
        BookRepository.getInstance().deinstallIssue(aIssue);
      }
    } catch (Exception ex) {
      logger.error("Could not delete outdated issues of issue: " + aIssue.getIssueId() + ": " + ex.getLocalizedMessage());
      AppContext.getInstance().getMenu().showMessage("message.internalError");
    }
  }

  /**
   * Passes the issue's synchronized data to CourseAccess.handleSynchronizedData with the given
   * action. It skips non-excerpt issues while shared data is synced, and issues whose
   * isSynchAvailable is false when syncOnlyMissingData is set. Every path returns true.
   */
  private boolean synchronizeIssueData(ILPIssueDef aIssue, SyncDataAction action, boolean syncSharedData, boolean syncOnlyMissingData, UiListener aListener) {
    boolean issueExcerpt = aIssue.attributeBooleanForKey_defaultValue("excerpt", false);
    if ((syncSharedData) && (!issueExcerpt)) {
      return true;
    }
    if ((syncOnlyMissingData) && (!aIssue.isSynchAvailable())) {
      return true;
    }
    CourseAccess.getInstance().handleSynchronizedData(aIssue, action, aListener, false);
    return true;
  }

  /**
   * Finishes a course import in a fixed order: the session's finalizeImport contexts, resource
   * sync, tab order, linking, then embedding. loaded is checked between steps, so a stop request
   * leaves the remaining steps undone. Any exception, including a database error from
   * updateTabOrder, is logged and not rethrown.
   */
  private void finalizeCourseDownload(ILPCourseDef aCourse, UiListener aListener) {
    try {
      List<ExecutionContext> results = BookSession.getInstance().getCourseResults(aCourse, "finalizeImport");
      if (results != null) {
        for (ExecutionContext ctx : results) {
          if (loaded) {
            return;
          }
          ctx.execute(aListener);
        }
      }
      if (loaded) {
        return;
      }

      ILPInitializer.getInstance().syncCourseResources(aCourse, aListener, false);
      if (loaded) {
        return;
      }
      updateTabOrder(aCourse);
      if (loaded) {
        return;
      }
      ILPInitializer.getInstance().linkCourseResources(aCourse, aListener);
      if (loaded) {
        return;
      }
      ILPInitializer.getInstance().embedCourseResources(aCourse, aListener);
    } catch (Exception ex) {
      logger.error("Could not finalize download of course: " + aCourse, ex);
    }
  }

  /**
   * Issue counterpart without stop checks. With deleteOldData true, as in a course-level download,
   * only the finalizeImport contexts and the resource sync run. Tab order, linking and embedding
   * are then left to finalizeCourseDownload for the whole course.
   */
  private void finalizeIssueDownload(ILPIssueDef aIssue, boolean deleteOldData, UiListener aListener) {
    try {
      List<ExecutionContext> results = BookSession.getInstance().getIssueResults(aIssue, "finalizeImport");
      if ((results != null) && (results.size() > 0)) {
        for (ExecutionContext ctx : results) {
          ctx.execute(aListener);
        }
      }
      ILPInitializer.getInstance().syncIssueResources(aIssue, aListener, false);
      if (!deleteOldData) {
        updateTabOrder(aIssue.getCourse());
        ILPInitializer.getInstance().linkIssueResources(aIssue);
        ILPInitializer.getInstance().embedIssueResources(aIssue);
      }
    } catch (Exception ex) {
      logger.error("Could not finalize download of issue: " + aIssue, ex);
    }
  }

  /**
   * Assigns a position only when none is set or it is 0 or below. With the highest stored order at
   * 7, the course gets 8 and is saved at once. A positive order is left as it is.
   */
  private void updateTabOrder(ILPCourseDef aCourse) throws SQLException {
    if ((aCourse.getTabOrder() == null) || (aCourse.getTabOrder().intValue() <= 0)) {
      int newOrder = BookRepository.getInstance().getHighestTabOrder() + 1;
      aCourse.setTabOrder(Integer.valueOf(newOrder));
      PersistenceManager.getInstance().getCourseDefDao().update(aCourse);
    }
  }

  /**
   * Derives the display state by precedence. Null gives UNDEFINED; a course without issues or with
   * issue-based licensing gives EMPTY; the listed licence states are mapped next. Only when none
   * of them applies is the download judged: not loaded gives READY_TO_INSTALL, loaded but
   * incomplete gives INSTALL_INCOMPLETE, and after that comes UPDATE_AVAILABLE or UP_TO_DATE.
   */
  public CourseState getCourseState(ILPCourseDef aCourse) {
    if (aCourse == null) {
      return CourseState.PORTAL_COURSE_STATE_UNDEFINED;
    }
    if (aCourse.getIssues().isEmpty()) {
      return CourseState.PORTAL_COURSE_STATE_EMPTY;
    }
    if (aCourse.isIssueBasedLicensed()) {
      return CourseState.PORTAL_COURSE_STATE_EMPTY;
    }

    LicenseFactory.AuthorizationState authState = aCourse.getAuthorizationState();
    // Counts as downloaded when the stored content state is FULLY or PARTIALLY loaded; any other
    // content state means nothing is installed yet.
    boolean completeDownload = (aCourse.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED)) || //
        (aCourse.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED));

    // With an undefined authorization, a downloaded course is treated as an excerpt. Otherwise the
    // state tells whether an excerpt issue could be installed.
    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED)) {
      if (completeDownload) {
        return CourseState.PORTAL_COURSE_STATE_EXCERPT;
      }
      return CourseAccess.hasExcerptIssue(aCourse) ? CourseState.PORTAL_COURSE_STATE_EXCERPT_AVAILABLE : CourseState.PORTAL_COURSE_STATE_UNAVAILABLE;
    }
    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_UNREGISTERED)) {
      return CourseState.PORTAL_COURSE_STATE_UNREGISTERED;
    }
    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_EXPIRED)) {
      return CourseState.PORTAL_COURSE_STATE_EXPIRED;
    }
    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_DEVICE_FAILURE)) {
      return CourseState.PORTAL_COURSE_STATE_DEVICE_FAILURE;
    }
    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_VERIFICATION_FAILED)) {
      return CourseState.PORTAL_COURSE_STATE_DEVICE_VERIFICATION_FAILED;
    }
    // An invalid licence is shown with the same state as a failed verification.
    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_INVALID)) {
      return CourseState.PORTAL_COURSE_STATE_DEVICE_VERIFICATION_FAILED;
    }

    if (!completeDownload) {
      return CourseState.PORTAL_COURSE_STATE_READY_TO_INSTALL;
    }
    // Example: a course marked PARTIALLY_LOADED that passed the licence checks above, with
    // CourseAccess.isFullyLoaded false, yields INSTALL_INCOMPLETE. Once fully loaded,
    // isUpdateAvailable decides between UPDATE_AVAILABLE and UP_TO_DATE.
    if (!CourseAccess.isFullyLoaded(aCourse)) {
      return CourseState.PORTAL_COURSE_STATE_INSTALL_INCOMPLETE;
    }
    if (aCourse.isUpdateAvailable()) {
      return CourseState.PORTAL_COURSE_STATE_UPDATE_AVAILABLE;
    }
    return CourseState.PORTAL_COURSE_STATE_UP_TO_DATE;
  }

  /**
   * Same precedence as getCourseState without the EMPTY cases. The issue's own excerpt flag
   * replaces the course-wide excerpt search, and hasIssueContent replaces isFullyLoaded.
   */
  protected CourseState getIssueState(ILPIssueDef aIssue) {
    if (aIssue == null) {
      return CourseState.PORTAL_COURSE_STATE_UNDEFINED;
    }
    LicenseFactory.AuthorizationState authState = aIssue.getAuthorizationState();
    boolean completeDownload = (aIssue.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED)) || //
        (aIssue.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED));

    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED)) {
      if (completeDownload) {
        return CourseState.PORTAL_COURSE_STATE_EXCERPT;
      }
      return aIssue.isExcerpt() ? CourseState.PORTAL_COURSE_STATE_EXCERPT_AVAILABLE : CourseState.PORTAL_COURSE_STATE_UNAVAILABLE;
    }
    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_UNREGISTERED)) {
      return CourseState.PORTAL_COURSE_STATE_UNREGISTERED;
    }
    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_EXPIRED)) {
      return CourseState.PORTAL_COURSE_STATE_EXPIRED;
    }
    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_DEVICE_FAILURE)) {
      return CourseState.PORTAL_COURSE_STATE_DEVICE_FAILURE;
    }
    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_VERIFICATION_FAILED)) {
      return CourseState.PORTAL_COURSE_STATE_DEVICE_VERIFICATION_FAILED;
    }
    if (authState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_INVALID)) {
      return CourseState.PORTAL_COURSE_STATE_DEVICE_VERIFICATION_FAILED;
    }

    if (!completeDownload) {
      return CourseState.PORTAL_COURSE_STATE_READY_TO_INSTALL;
    }
    if (!CourseAccess.hasIssueContent(aIssue)) {
      return CourseState.PORTAL_COURSE_STATE_INSTALL_INCOMPLETE;
    }
    if (aIssue.isUpdateAvailable()) {
      return CourseState.PORTAL_COURSE_STATE_UPDATE_AVAILABLE;
    }
    return CourseState.PORTAL_COURSE_STATE_UP_TO_DATE;
  }

  /**
   * Open is active for states that have content to read (UPDATE_AVAILABLE, UP_TO_DATE, EXCERPT);
   * all other states hide it.
   */
  public ButtonState getOpenButtonState(CourseState aState) {
    if (aState.equals(CourseState.PORTAL_COURSE_STATE_UPDATE_AVAILABLE)) {
      return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
    }
    if (aState.equals(CourseState.PORTAL_COURSE_STATE_UP_TO_DATE)) {
      return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
    }
    if (aState.equals(CourseState.PORTAL_COURSE_STATE_EXCERPT)) {
      return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
    }
    return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
  }

  /**
   * Install is active only for READY_TO_INSTALL. The licence problems listed and UNAVAILABLE show
   * it disabled. Every other state, such as DEVICE_VERIFICATION_FAILED or EXCERPT_AVAILABLE, hides
   * it.
   */
  public ButtonState getInstallButtonState(CourseState aState) {
    if (aState.equals(CourseState.PORTAL_COURSE_STATE_READY_TO_INSTALL)) {
      return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
    }
    if ((aState.equals(CourseState.PORTAL_COURSE_STATE_UNDEFINED)) || (aState.equals(CourseState.PORTAL_COURSE_STATE_UNREGISTERED))
        || (aState.equals(CourseState.PORTAL_COURSE_STATE_EXPIRED)) || (aState.equals(CourseState.PORTAL_COURSE_STATE_DEVICE_FAILURE))
        || (aState.equals(CourseState.PORTAL_COURSE_STATE_UNAVAILABLE))) {
      return ButtonState.PORTAL_BUTTON_STATE_DISABLED;
    }
    return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
  }

  /**
   * Reinstall appears only for INSTALL_INCOMPLETE.
   */
  public ButtonState getReinstallButtonState(CourseState aState) {
    if (aState.equals(CourseState.PORTAL_COURSE_STATE_INSTALL_INCOMPLETE)) {
      return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
    }
    return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
  }

  /**
   * Hidden whenever the item has no excerpt. Otherwise it is active for EXCERPT_AVAILABLE,
   * EXPIRED, UNDEFINED and UNREGISTERED, so an expired licence can still fetch the excerpt.
   */
  public ButtonState getInstallExcerptButtonState(CourseState aState, boolean aHasExcerpt) {
    if (!aHasExcerpt) {
      return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
    }
    if ((aState.equals(CourseState.PORTAL_COURSE_STATE_EXCERPT_AVAILABLE)) || (aState.equals(CourseState.PORTAL_COURSE_STATE_EXPIRED))
        || (aState.equals(CourseState.PORTAL_COURSE_STATE_UNDEFINED)) || (aState.equals(CourseState.PORTAL_COURSE_STATE_UNREGISTERED))) {
      return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
    }
    return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
  }

  public ButtonState getUpdateButtonState(CourseState aState) {
    if (aState.equals(CourseState.PORTAL_COURSE_STATE_UPDATE_AVAILABLE)) {
      return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
    }
    return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
  }

  /**
   * Delete depends only on the stored content state, not on the licence: any full or partial
   * download enables it. aCourse must not be null.
   */
  public ButtonState getCourseDeleteButtonState(ILPCourseDef aCourse) {
    boolean completeDownload = (aCourse.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED)) || //
        (aCourse.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED));
    if (completeDownload) {
      return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
    }
    return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
  }

  /**
   * Issue version of the course delete rule; the licence state plays no part.
   */
  protected ButtonState getIssueDeleteButtonState(ILPIssueDef aIssue) {
    boolean completeDownload = (aIssue.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED)) || //
        (aIssue.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED));
    if (completeDownload) {
      return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
    }
    return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
  }

  /**
   * Resource download is offered when two things hold. The course property allowDownloadResources,
   * read for the detected target and defaulting to true, must allow it. Unlinked resources must
   * also outnumber linked ones: 5 unlinked against 3 linked gives ACTIVE, and 3 against 3 gives
   * HIDDEN. A failing lookup is logged and yields DISABLED rather than HIDDEN.
   */
  protected ButtonState getInstallResourcesButtonStateFromCourse(ILPCourseDef aCourse) {
    try {
      boolean allowDownload = aCourse.propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "allowDownloadResources", true);
      boolean notDownloaded = BookRepository.getInstance().countUnlinkedResourcesOfCourse(aCourse) > BookRepository.getInstance().countLinkedResourcesOfCourse(aCourse);
      if ((allowDownload) && (notDownloaded)) {
        return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
      }
      return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
    } catch (Exception ex) {
      logger.error("Could not detect getInstallResourcesButtonStateFromCourse: " + aCourse, ex);
    }
    return ButtonState.PORTAL_BUTTON_STATE_DISABLED;
  }

  /**
   * Issue version: the flag comes from the issue's attribute or property, with the same count
   * comparison and the same DISABLED result on errors.
   */
  protected ButtonState getInstallResourcesButtonStateFromIssue(ILPIssueDef aIssue) {
    try {
      boolean allowDownload = aIssue.attributeOrPropertyBooleanForKey_defaultValue("allowDownloadResources", true);
      boolean notDownloaded = BookRepository.getInstance().countUnlinkedResourcesOfIssue(aIssue) > BookRepository.getInstance().countLinkedResourcesOfIssue(aIssue);
      if ((allowDownload) && (notDownloaded)) {
        return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
      }
      return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
    } catch (Exception ex) {
      logger.error("Could not detect getInstallResourcesButtonStateFromIssue: " + aIssue, ex);
    }
    return ButtonState.PORTAL_BUTTON_STATE_DISABLED;
  }

  /**
   * Delete resources is active as soon as one resource of the course is linked; a lookup error
   * gives DISABLED.
   */
  protected ButtonState getDeleteResourcesButtonStateFromCourse(ILPCourseDef aCourse) {
    try {
      boolean resourcesDownloaded = BookRepository.getInstance().countLinkedResourcesOfCourse(aCourse) > 0L;
      if (resourcesDownloaded) {
        return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
      }
      return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
    } catch (Exception ex) {
      logger.error("Could not detect getDeleteResourcesButtonStateFromCourse: " + aCourse, ex);
    }
    return ButtonState.PORTAL_BUTTON_STATE_DISABLED;
  }

  /**
   * Issue version of the linked-resource test, with the same DISABLED result on errors.
   */
  protected ButtonState getDeleteResourcesButtonStateFromIssue(ILPIssueDef aIssue) {
    try {
      boolean resourcesDownloaded = BookRepository.getInstance().countLinkedResourcesOfIssue(aIssue) > 0L;
      if (resourcesDownloaded) {
        return ButtonState.PORTAL_BUTTON_STATE_ACTIVE;
      }
      return ButtonState.PORTAL_BUTTON_STATE_HIDDEN;
    } catch (Exception ex) {
      logger.error("Could not detect getDeleteResourcesButtonStateFromIssue: " + aIssue, ex);
    }
    return ButtonState.PORTAL_BUTTON_STATE_DISABLED;
  }

  /**
   * Keeps items whose state is READY_TO_INSTALL, INSTALL_INCOMPLETE or EXCERPT_AVAILABLE.
   * UNREGISTERED items are kept only when aLoggedIn is set. Input order is preserved, and the list
   * must not be null.
   */
  protected List<ILPCourseDef> filterInstallableCourses(List<ILPCourseDef> aCourseList, boolean aLoggedIn) {
    List<ILPCourseDef> installableCourses = new ArrayList<ILPCourseDef>();
    for (ILPCourseDef course : aCourseList) {
      PortalPresenter.CourseState state = getCourseState(course);
      if ((state.equals(CourseState.PORTAL_COURSE_STATE_READY_TO_INSTALL)) || (state.equals(CourseState.PORTAL_COURSE_STATE_INSTALL_INCOMPLETE))
          || (state.equals(CourseState.PORTAL_COURSE_STATE_EXCERPT_AVAILABLE)) || ((aLoggedIn) && (state.equals(CourseState.PORTAL_COURSE_STATE_UNREGISTERED)))) {
        installableCourses.add(course);
      }
    }
    return installableCourses;
  }

  /**
   * Same rule for issues, using getIssueState.
   */
  protected List<ILPIssueDef> filterInstallableIssues(List<ILPIssueDef> anIssueList, boolean aLoggedIn) {
    List<ILPIssueDef> installableIssues = new ArrayList<ILPIssueDef>();
    for (ILPIssueDef issue : anIssueList) {
      PortalPresenter.CourseState state = getIssueState(issue);
      if ((state.equals(CourseState.PORTAL_COURSE_STATE_READY_TO_INSTALL)) || (state.equals(CourseState.PORTAL_COURSE_STATE_INSTALL_INCOMPLETE))
          || (state.equals(CourseState.PORTAL_COURSE_STATE_EXCERPT_AVAILABLE)) || ((aLoggedIn) && (state.equals(CourseState.PORTAL_COURSE_STATE_UNREGISTERED)))) {
        installableIssues.add(issue);
      }
    }
    return installableIssues;
  }

  /**
   * Keeps only courses whose state is UPDATE_AVAILABLE, in input order.
   */
  protected List<ILPCourseDef> filterUpdatableCourses(List<ILPCourseDef> aCourseList) {
    List<ILPCourseDef> updatableCourses = new ArrayList<ILPCourseDef>();
    for (ILPCourseDef course : aCourseList) {
      PortalPresenter.CourseState state = getCourseState(course);
      if (state.equals(CourseState.PORTAL_COURSE_STATE_UPDATE_AVAILABLE)) {
        updatableCourses.add(course);
      }
    }
    return updatableCourses;
  }

  protected List<ILPIssueDef> filterUpdatableIssues(List<ILPIssueDef> anIssueList) {
    List<ILPIssueDef> updatableIssues = new ArrayList<ILPIssueDef>();
    for (ILPIssueDef issue : anIssueList) {
      PortalPresenter.CourseState state = getIssueState(issue);
      if (state.equals(CourseState.PORTAL_COURSE_STATE_UPDATE_AVAILABLE)) {
        updatableIssues.add(issue);
      }
    }
    return updatableIssues;
  }

  /**
   * Deletable means content is present: UP_TO_DATE, UPDATE_AVAILABLE, EXCERPT or
   * INSTALL_INCOMPLETE. Each of these needs a full or partial download, but not every download
   * reaches them. A downloaded course with an expired licence shows an active delete button yet is
   * left out here.
   */
  protected List<ILPCourseDef> filterDeletableCourses(List<ILPCourseDef> aCourseList) {
    List<ILPCourseDef> deletableCourses = new ArrayList<ILPCourseDef>();
    for (ILPCourseDef course : aCourseList) {
      PortalPresenter.CourseState state = getCourseState(course);
      if ((state.equals(CourseState.PORTAL_COURSE_STATE_UP_TO_DATE)) || (state.equals(CourseState.PORTAL_COURSE_STATE_UPDATE_AVAILABLE))
          || (state.equals(CourseState.PORTAL_COURSE_STATE_EXCERPT)) || (state.equals(CourseState.PORTAL_COURSE_STATE_INSTALL_INCOMPLETE))) {
        deletableCourses.add(course);
      }
    }
    return deletableCourses;
  }

  /**
   * Same state set for issues, using getIssueState.
   */
  protected List<ILPIssueDef> filterDeletableIssues(List<ILPIssueDef> anIssueList) {
    List<ILPIssueDef> deletableIssues = new ArrayList<ILPIssueDef>();
    for (ILPIssueDef issue : anIssueList) {
      PortalPresenter.CourseState state = getIssueState(issue);
      if ((state.equals(CourseState.PORTAL_COURSE_STATE_UP_TO_DATE)) || (state.equals(CourseState.PORTAL_COURSE_STATE_UPDATE_AVAILABLE))
          || (state.equals(CourseState.PORTAL_COURSE_STATE_EXCERPT)) || (state.equals(CourseState.PORTAL_COURSE_STATE_INSTALL_INCOMPLETE))) {
        deletableIssues.add(issue);
      }
    }
    return deletableIssues;
  }

  /**
   * When the current language is no longer offered, the user's language from AuthSettings,
   * upper-cased, is tried before the first available code. With user language "de", codes [FR, DE]
   * give DE and codes [FR, IT] give FR. An empty list leaves the language as it was.
   */
  void selectDefaultLanguage() {
    String preferredLanguage = AuthSettings.getInstance().getLanguage().toUpperCase();
    List<String> languageCodes = getAvailableLanguages();
    // keep the current language as long as it is still available
    if ((StringUtils.isNotBlank(getLanguage())) && (languageCodes.contains(getLanguage()))) {
      return;
    }
    if (languageCodes.contains(preferredLanguage)) {
      setLanguage(preferredLanguage);
    } else if (languageCodes.size() > 0) {
      setLanguage(languageCodes.get(0));
    }
  }

  /**
   * Codes come from the repository for the mandant currently set in AuthSettings.
   * handleRequestLogin changes that mandant, so the list can differ after a login.
   */
  public List<String> getAvailableLanguages() {
    return BookRepository.getInstance().getLanguageCodes(AuthSettings.getInstance().getMandantId());
  }

  /**
   * Distinct language codes in first-seen order; courses in DE, FR, DE give [DE, FR].
   */
  List<String> collectLanguageCodes(List<ILPCourseDef> aCourseList) {
    List<String> languageCodes = new ArrayList<String>();
    for (ILPCourseDef course : aCourseList) {
      String languageCode = course.getLanguageCode();
      if (!languageCodes.contains(languageCode)) {
        languageCodes.add(languageCode);
      }
    }
    return languageCodes;
  }

  public String getLanguage() {
    return this.language;
  }

  public void setLanguage(String aLanguage) {
    this.language = aLanguage;
  }

  /**
   * Repository listing filtered by type, by the current mandant and by the selected language
   * field.
   */
  List<ILPClassification> getClassifications(ILPClassification.ClassificationType aType) {
    return BookRepository.getInstance().listClassifications(aType, AuthSettings.getInstance().getMandantId(), language);
  }

  /**
   * Collects the classifications of the given type across all courses, each once by equals. One is
   * kept when no language is selected, when it has no language code, or when its code equals the
   * selection. With language DE, an FR classification is dropped but one without a code stays. The
   * result is sorted by the classifications' natural order.
   */
  List<ILPClassification> collectClassifications(List<ILPCourseDef> aCourseList, ILPClassification.ClassificationType aType) {
    String language = this.language;
    List<ILPClassification> classifications = new ArrayList<ILPClassification>();
    for (ILPCourseDef course : aCourseList) {
      for (ILPClassification classification : course.classificationsForType(aType)) {
        if ((!classifications.contains(classification))
            && ((StringUtils.isEmpty(language)) || (StringUtils.isEmpty(classification.getLanguageCode())) || (language.equals(classification.getLanguageCode())))) {
          classifications.add(classification);
        }
      }
    }
    Collections.sort(classifications);
    return classifications;
  }

  public ILPClassification getMainClassification() {
    return this.mainClassification;
  }

  public void setMainClassification(ILPClassification aClassification) {
    this.mainClassification = aClassification;
  }

  public ILPClassification getSubClassification() {
    return this.subClassification;
  }

  public void setSubClassification(ILPClassification aClassification) {
    this.subClassification = aClassification;
  }

  /**
   * The language is picked again before both classifications are cleared, so callers get a valid
   * language with an unfiltered selection.
   */
  void resetClassifications() {
    selectDefaultLanguage();
    setMainClassification(null);
    setSubClassification(null);
  }

  /**
   * Reads ILPBase.application.mandant.selection, which is off unless the property says otherwise.
   */
  public boolean isMandantSelectionEnabled() {
    return AppProperties.getInstance().getBoolean("ILPBase.application.mandant.selection", false);
  }

  /**
   * Acts only when no mandant is configured. It reads the help page text from the bundle path in
   * ILPView.no.environmentConfig.text.url, resolves its URLs and shows it if a browser exists. Any
   * error while reading or loading is logged, and nothing is shown.
   */
  protected void showNoEnvironmentConfigPage() {
    if (!AppContext.getInstance().isMandantConfigured()) {
      try {
        logger.warn("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        logger.warn("!!!!! No environment config could be loaded. System cannot continue. Showing help page !!!!!!");
        logger.warn("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        String noEnvironmentPageContent = AppProperties.getInstance().getRequiredString("ILPView.no.environmentConfig.text.url");
        String content = FileHelper.readBundleText(noEnvironmentPageContent);
        content = AppUtils.resolveUrl(content);
        if (getBrowser() != null) {
          getBrowser().loadHtmlWithAssetBaseUrl(content, true);
        }
      } catch (Exception ex) {
        logger.error("Could not show page with noEnvironmentConfig: ", ex);
      }
    }
  }

  /**
   * Intercepts internal URLs from the page and returns false for the ones it consumes: bare
   * fragment links, bundle fragment links, logger messages, and the portalV2 routes login, logout,
   * registerUser, activateCoupon and resetPassword. Everything else returns true, including
   * unknown portalV2 routes and a route whose handling threw. Login, registration and coupon
   * activation run on new threads. The login finalize step, logout and password reset run on the
   * caller's thread.
   */
  public boolean handleNavigation(ResourceStore aStore, UrlRequest aRequest, SearchUrls.NavigationType aType) {
    final String url = aRequest.getUrl().toExternalForm();
    // Routes are matched on the cleaned URL. Most handlers receive the raw url, but the OAuth
    // finalize step gets the cleaned one.
    final String cleanUrl = AppUtils.cleanUrl(url);
    if (cleanUrl.startsWith("http://#")) {
      return false;
    }
    if ((cleanUrl.startsWith("http://bundle/#")) || (cleanUrl.startsWith("http://bundle/webResources/#"))) {
      return false;
    }
    if (cleanUrl.startsWith("http://logger")) {
      logJavaScriptMessage(url);
      return false;
    }
    if (cleanUrl.startsWith("http://portalV2")) {
      try {
        String route = TextUtils.parseSegment(cleanUrl, "http://portalV2/");
        if (route.equals("login")) {
          String subRoute = TextUtils.substringBetween(cleanUrl, "/login/", "?");
          if ((subRoute.equals("finalize"))) {
            handleOAuthLogin(cleanUrl);
            return false;
          }
          new Thread(new Runnable() {
            @Override
            public void run() {
              handleRequestLogin(url);
            }
          }).start();
          return false;
        }
        if (route.equals("logout")) {
          handleRequestLogout(url);
          return false;
        }
        if (route.equals("registerUser")) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              handleRequestRegisterUser(url);
            }
          }).start();
          return false;
        }
        if (route.equals("activateCoupon")) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              handleRequestActivateCoupon(url);
            }
          }).start();
          return false;
        }
        if (route.equals("resetPassword")) {
          handleRequestResetPassword(url);
          return false;
        }
      } catch (Exception ex) {
        logger.error("URL " + url + " could not be handled correctly", ex);
      }
    }
    return true;
  }

  /**
   * Handles a forced password change. An optional error box is shown first, then
   * storeKeychainPassword is called with a null password for that user. A reset mail is requested
   * with its messages shown through show, and the page from buildLoginPage is loaded into the
   * browser. An unknown service or an empty user only logs.
   */
  protected void handleRequestForceNewPassword(String anUrl) {
    try {
      if (isCloudActive()) {
        logger.warn("Tried to handleRequestForceNewPassword, but already running handling.");
        return;
      }
      startCloudSession();
      DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(anUrl);

      String user = parameters.get("username");
      // A missing authenticationService parameter falls back to "local", and getServiceOrDefault
      // resolves the id; only a null result stops here.
      String serviceId = parameters.getOrElse("authenticationService", "local");
      boolean showError = Boolean.parseBoolean(parameters.getOrElse("showError", "false"));
      AuthenticationService service = AuthSettings.getInstance().getServiceOrDefault(serviceId);
      if (service == null) {
        logger.warn("authenticationService unknown, most likely an internal login failure, skipping");
        return;
      }

      if (TextUtils.isEmpty(user)) {
        user = AuthSettings.getInstance().loadPassword(service.getMandantId(), serviceId);
      }

      if (!TextUtils.isEmpty(user)) {
        if (showError) {
          show(null, "message.reset.password.wrong.password", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR);
        }
        AuthSettings.getInstance().storeKeychainPassword(null, user, service.getMandantId(), serviceId);
        doHandleRequestResetPassword(user, service, false);
        String js = buildLoginPage(service, user);
        getBrowser().loadHtml(js);
      } else {
        logger.warn("Empty username, cannot force new password.");
      }

    } catch (Exception ex) {
      logger.error("Could not handleRequestForceNewPassword", ex);
    } finally {
      endCloudSession();
    }
  }

  /**
   * Reset requested from the page. It reads username and service (default "local") and delegates
   * with allowUnknownUser true, so messages go to the current message target; a null service is
   * logged by the delegate.
   */
  protected void handleRequestResetPassword(String anUrl) {
    try {
      if (isCloudActive()) {
        logger.warn("Tried to handleRequestResetPassword, but already running handling.");
        return;
      }
      startCloudSession();
      DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(anUrl);

      String user = parameters.get("username");
      String serviceId = parameters.getOrElse("authenticationService", "local");
      AuthenticationService service = AuthSettings.getInstance().getServiceOrDefault(serviceId);
      doHandleRequestResetPassword(user, service, true);

    } catch (Exception ex) {
      logger.error("Could not handleRequestResetPassword", ex);
    } finally {
      endCloudSession();
    }
  }

  /**
   * Checks in order: empty user, missing service, whether the service handles resets itself, email
   * format, then network. Only when all pass does LoginController request the reset mail.
   * allowUnknownUser only selects how messages appear: showLocalizedMessageAt on the current
   * target when true, show otherwise.
   */
  protected void doHandleRequestResetPassword(String user, AuthenticationService anAuthService, boolean allowUnknownUser) {
    if (TextUtils.isEmpty(user)) {
      if (allowUnknownUser) {
        showLocalizedMessageAt("portalV2.message.emptyUsername", "", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
            MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
      } else {
        show("portalV2.message.emptyUsername", "", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
      }
      logger.warn("Could not doHandleRequestResetPassword. Empty username given.");
    } else if (anAuthService == null) {
      logger.warn("Could not doHandleRequestResetPassword. No authenticationService given.");
    } else {
      // Resets are handled in the app when the service is enabled or the mandant registry sets
      // IDP_AUTHENTICATION_SERVICE_SUPPORTS_PASSWORD_RESET.
      boolean supportsPasswordReset = (anAuthService.isEnabled()) || //
          (AppContext.getInstance().getMandantRegistry().getBooleanValue("IDP_AUTHENTICATION_SERVICE_SUPPORTS_PASSWORD_RESET", false));
      if (!supportsPasswordReset) {
        // external identity providers handle the reset on their own web page
        CatalogItem catalog = anAuthService.getConfig().getDefaultEnvironment();
        // PASSWORD_RESET_URL is preferred and SUPPORT_WEB is the fallback. When neither is set the
        // value is null, which leads to the error log below.
        String webPage = catalog.getValue("PASSWORD_RESET_URL", catalog.getValue(//
            "SUPPORT_WEB", null));
        if (StringUtils.isNotBlank(webPage)) {
          try {
            java.net.URL openUrl = new java.net.URL(webPage);
            AppState.getInstance().getEnvironment().openUrl(openUrl);
          } catch (MalformedURLException ex) {
            logger.error("Could not open webpage: " + webPage, ex);
          }
        } else {
          logger.error("No kAgentPropertyPasswortResetUrl defined for external IDP");
        }
      } else if (!TextUtils.isEmail(user)) {
        if (allowUnknownUser) {
          showLocalizedMessageAt("portalV2.label.invalidEmail", "portalV2.message.email.invalid.support", //
              MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
        } else {
          show("portalV2.label.invalidEmail", "portalV2.message.email.invalid.support", //
              MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
        }
      } else if (!checkNetwork()) {
        logger.warn("No network. Could not make reset password request.");
      } else {
        clearMessageHistory();
        LoginController handler = new LoginController(this);
        if (handler.requestPasswordReset(user)) {
          // The success text is formatted with the user name; a failed request is only logged,
          // with no message for the user.
          String message = AuthSettings.formatText("message.reset.password.mail.sent", new Object[] { user });
          if (allowUnknownUser) {
            showLocalizedMessageAt("portalV2.label.setNewPassword", message, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS,
                MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
          } else {
            show("portalV2.label.setNewPassword", message, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
          }
        } else {
          logger.warn("Could not reset password");
        }
      }
    }
  }

  /**
   * Password login from the login form. It shows a busy indicator and refuses without network or
   * while another cloud request is active. It parses username, password, service (default "local")
   * and agent, and switches AuthSettings to the service's mandant before logging in. The service's
   * callbacks finish through finalizeSuccessfulLogin or finalizeFailedLogin. The finally block
   * hides busy and ends the cloud session once login has been called.
   */
  protected void handleRequestLogin(String anUrl) {
    try {
      clearMessageHistory();
      showBusy(Localizer.getCommon().get("portalV2.label.processing.login"));
      if ((!checkNetwork()) || (isCloudActive())) {
        logger.warn("Tried to handleRequestLogin, but no network or already running handling.");
        hideBusy();
        return;
      }
      startCloudSession();
      DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(anUrl);
      final String username = parameters.getOrElse("username", "");
      final String password = parameters.getOrElse("password", "");
      final String serviceId = parameters.getOrElse("authenticationService", "local");
      final String agent = parameters.getOrElse("agent", "");

      logger.info(String.format(Locale.ENGLISH, "Start logging in with authenticationServiceId: %s and agentId: %s", new Object[] { serviceId, agent }));

      UserManager manager = BookSession.getInstance().getCatalog().getLicenseService();
      final AuthenticationService service = AuthSettings.getInstance().getServiceOrDefault(serviceId);
      AuthSettings.getInstance().setMandantId(service.getMandantId());

      // A service that requires SSL rejects an empty user name or password before any request is
      // made: a user name with an empty password shows the enter-valid-login warning.
      if ((service.isSslRequired()) && ((username.length() == 0) || (password.length() == 0))) {
        showLocalizedMessageAt(null, "portalV2.message.enter.valid.login", //
            MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
        hideBusy();
        endCloudSession();
        return;
      }

      // Unless ProgramInfo.isOtherPlatform is true, an AzureAdService opens its authorize URL in
      // the external browser and returns without calling login. An OAuth result can later arrive
      // through the login finalize route.
      if ((!ProgramInfo.isOtherPlatform()) && (service instanceof AzureAdService)) {
        String url = ((AzureAdService) service).getAuthorizeUrl(true);
        AppContext.getInstance().getResourceHelper().openUrl(new URL(url));
        return;
      }
      service.login(username, password, manager, new LoginResult.LoginCallback() {
        @Override
        public void onSuccess(LoginResult aResult) {
          finalizeSuccessfulLogin(username, service, password, agent);
        }

        @Override
        public void onFailure(LoginResult aResult) {
          finalizeFailedLogin(aResult, username, service);
        }
      });
    } catch (Exception ex) {
      logger.error("Could not login", ex);
    } finally {
      hideBusy();
      endCloudSession();
    }
  }

  /**
   * Completes an OAuth login from the finalize URL. successful=true finalizes with empty user
   * name, password and agent, so the user name is taken from the service. Any other value reports
   * a failed login with the message "oAuth Error".
   */
  protected void handleOAuthLogin(String anUrl) {
    Map parameters = TextUtils.parseQueryString(anUrl);
    String serviceId = (String) parameters.get("authenticationService");
    AuthenticationService service = AuthSettings.getInstance().getServiceOrDefault(serviceId);
    String isSuccessful = (String) parameters.get("successful");
    if (isSuccessful.equals("true"))
      finalizeSuccessfulLogin("", service, "", "");
    else {
      finalizeFailedLogin(new LoginResult(false, "oAuth Error"), "", service);
    }
  }

  /**
   * Finishes a login after the service accepted it. An empty user name is replaced by the
   * service's own user name, and LoginController performs the local login. On success, a non-blank
   * agent id saves that environment of the current catalog. onLoginStateChanged receives the local
   * result, which can still be false. Menus are invalidated, busy is hidden and the cloud session
   * ended on every path.
   */
  private void finalizeSuccessfulLogin(String username, AuthenticationService aService, String password, String agentId) {
    try {
      String user = username;
      if ((StringUtils.isEmpty(user)) && (StringUtils.isNotEmpty(aService.getUsername()))) {
        user = aService.getUsername();
      }
      LoginController handler = new LoginController(this);
      boolean loginSuccessful = handler.login(user, password, aService);
      if ((loginSuccessful) && (TextUtils.isNotBlankString(agentId))) {
        CatalogItem catalog = AppContext.getInstance().getCurrentCatalog().getEnvironment(agentId);
        AppContext.getInstance().saveItem(catalog);
      }
      onLoginStateChanged(aService, loginSuccessful);
    } catch (Exception ex) {
      logger.error("Could not finalize successful login", ex);
    } finally {
      AppState.getInstance().getEnvironment().sendEvent("invalidateMenus", null);
      hideBusy();
      endCloudSession();
    }
  }

  private void finalizeFailedLogin(LoginResult aResult, String username, AuthenticationService aService) {
    try {
      logger.warn(String.format("Could not login user: %s due to: %s", new Object[] { username, aResult.getMessage() }));
      // An enabled service gets the local login-failed text and any other service the remote one;
      // both are formatted with the user name and the service's message.
      String resultMessage = aService.isEnabled() ? "portalV2.text.messageBox.loginFailed.message" : "portalV2.text.messageBox.loginFailed.remote.message";
      String message = AuthSettings.formatText(resultMessage, new Object[] { username, aResult.getMessage() });
      showAt("", message, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, //
          MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
    } catch (Exception ex) {
      logger.error("Could not finalize failed login", ex);
    } finally {
      AppState.getInstance().getEnvironment().sendEvent("invalidateMenus", null);
      hideBusy();
      endCloudSession();
    }
  }

  /**
   * Logout from the page, refused while another cloud request is active. It clears messages and
   * maps the logoutAction parameter case-insensitively. disconnectUnregisterLicenses,
   * disconnectDeleteLocal and disconnectDeleteRemote each set one flag of performLogout, and any
   * other value logs out with none set. Menus are invalidated afterwards.
   */
  protected void handleRequestLogout(String anUrl) {
    try {
      if (isCloudActive()) {
        logger.warn("Tried to handleRequestLogout, but already running handling.");
        return;
      }
      startCloudSession();
      clearMessageHistory();
      // as in LoginController: no logout while a licence run is going on
      if (!BookSession.getInstance().isReloading()) {
        Map parameters = TextUtils.parseQueryString(anUrl);
        String logoutActionParameter = (String) parameters.get("logoutAction");
        performLogout(logoutActionParameter.equalsIgnoreCase("disconnectUnregisterLicenses"), logoutActionParameter
            .equalsIgnoreCase("disconnectDeleteLocal"), logoutActionParameter.equalsIgnoreCase("disconnectDeleteRemote"));
      } else {
        showLocalizedMessageAt("", "message.license.operation.running", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, //
            MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
      }
    } catch (Exception ex) {
      logger.error("Could not handleRequestLogout", ex);
    } finally {
      endCloudSession();
      AppState.getInstance().getEnvironment().sendEvent("invalidateMenus", null);
    }
  }

  /**
   * Turns the three options into cleanup flags. With deleteLocal alone, release, registered books,
   * public books, catalogs and logs are set, credentials and agents are kept, and shared data is
   * cleared. deleteRemote sets all seven but keeps shared data. unregisterLicenses alone sets only
   * the first two. The cleanup runs on a background thread, and acknowledgements are reset right
   * after it starts, not after it ends.
   */
  public void performLogout(boolean unregisterLicenses, boolean deleteLocal, boolean deleteRemote) {
    boolean releaseLicenses = unregisterLicenses;
    boolean registeredBooks = unregisterLicenses;
    boolean publicBooks = false;
    boolean catalogs = false;
    boolean logs = false;
    boolean credentials = false;
    boolean agents = false;
    // each stronger logout option includes the cleanup of the weaker ones
    if (deleteLocal) {
      releaseLicenses = true;
      registeredBooks = true;
      publicBooks = true;
      catalogs = true;
      logs = true;
    }
    if (deleteRemote) {
      releaseLicenses = true;
      registeredBooks = true;
      publicBooks = true;
      catalogs = true;
      logs = true;
      credentials = true;
      agents = true;
    }
    try {
      // Deleting remote data while cloud sync is on needs a confirmation first; declining ends the
      // logout before the busy indicator appears.
      if ((deleteRemote) && (AppContext.getInstance().getFolders().isSyncEnabled())) {
        if (!AppContext.getInstance().getMenu().askQuestion("portalV2.message.logout.delete.remote.annotations.confirm")) {
          return;
        }
        String authorizationText = AppContext.getInstance().getMenu().translateMessage("message.license.missingPassword", "");
        String savedAuthorization = AuthSettings.getInstance().getCurrentAuthorization();
        if ((authorizationText == null) || (!authorizationText.equals(savedAuthorization))) {
          showLocalizedMessageAt("", "portalV2.message.enter.valid.login", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
              MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

          return;
        }
      }
      showBusy(Localizer.getCommon().get("portalV2.title.logout.unregister.licenses"));
      // Shared data is cleared only for deleteLocal without deleteRemote.
      boolean clearSharedData = (deleteLocal) && (!deleteRemote);
      String satLoginToken = AuthSettings.getInstance().getCurrentPassword();
      // When a delete is requested and sync is enabled but not currently possible, the user must
      // choose to continue. Abort hides busy and stops.
      if (((deleteLocal) || (deleteRemote)) && (AppContext.getInstance().getFolders().isSyncEnabled()) && (!AppContext.getInstance().getFolders().isSyncPossible())) {
        if (!AppContext.getInstance().getMenu().askQuestion("message.cloud.synch.not.possible.continue.anyway", "label.ok", "label.abort")) {
          hideBusy();
          return;
        }
      }

      processLogout(satLoginToken, clearSharedData, releaseLicenses, registeredBooks, publicBooks, catalogs, logs, credentials, agents, false, false, this);

      ApplicationSettings.getInstance().resetUserAcknowledgements();
      ApplicationSettings.getInstance().resetExplanationAcknowledgements();
    } catch (Exception ex) {
      ErrorLog.logException("Could not handleRequestLogin", ex);
      hideBusy();
    }
  }

  /**
   * Runs CourseAccess.processLogout on a new thread with every flag as given, then onLoginComplete
   * on that same thread. Errors are logged, and busy is hidden in every case, so performLogout
   * leaves hiding to this thread on success.
   */
  private void processLogout(final String satLoginToken, final boolean clearSharedData, final boolean unregisterLicenses, final boolean registeredBooks,
      final boolean publicBooks, final boolean catalogs, final boolean logs, final boolean credentials, final boolean agents, final boolean synchs,
      final boolean userData, final WebPage page) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          CourseAccess.processLogout(satLoginToken, clearSharedData, unregisterLicenses, registeredBooks, publicBooks, catalogs, logs, credentials, agents, synchs,
              userData, page);
          onLoginComplete();
        } catch (Exception ex) {
          ErrorLog.logException("Could not handleRequestLogin", ex);
        } finally {
          hideBusy();
        }
      }
    }).start();
  }

  /**
   * Activates the comma-separated codes in activationCodes against the current password and
   * authorization for the given service. Codes are not trimmed, so "ABC123, XYZ789" yields "
   * XYZ789" with a leading space. Each code is tried whatever the earlier results, and
   * onDataRefresh runs afterwards whatever the outcome.
   */
  protected void handleRequestActivateCoupon(String anUrl) {
    try {
      if ((!checkNetwork()) || (isCloudActive())) {
        logger.warn("Tried to handleRequestActivateCoupon, but no network or already running handling.");
        return;
      }
      startCloudSession();
      clearMessageHistory();
      DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(anUrl);
      String password = AuthSettings.getInstance().getCurrentPassword();
      String authorization = AuthSettings.getInstance().getCurrentAuthorization();
      String couponsList = parameters.get("activationCodes");
      String[] activationCodeArray = couponsList.split(",");
      String serviceId = parameters.get("authenticationService");
      AuthenticationService service = AuthSettings.getInstance().getServiceOrDefault(serviceId);
      showBusy(Localizer.getCommon().get("portalV2.label.processing.activateCoupon"));

      LoginController handler = new LoginController(this);
      for (String couponCode : activationCodeArray) {
        activateCoupon(handler, password, authorization, couponCode, service);
      }
      onDataRefresh();
    } catch (Exception ex) {
      logger.error("Could not handleRequestRegisterUser", ex);
    } finally {
      hideBusy();
      endCloudSession();
    }
  }

  /**
   * Rejects blank codes and codes shorter than six characters with a persistent error, without
   * contacting the service; "AB12C" has five characters and fails. A valid code goes to
   * LoginController.login. Success shows a persistent confirmation; failure shows nothing here and
   * returns false.
   */
  protected boolean activateCoupon(LoginController aHandler, String password, String authorization, String couponCode, AuthenticationService service) {
    if (StringUtils.isBlank(couponCode) || (couponCode.length() < 6)) {
      showPersistent(Localizer.getCommon().get("portalV2.text.messageBox.activationFailed.title"), //
          Localizer.getCommon().getFormatted("portalV2.message.enter.valid.activationKey", couponCode), //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR);
      return false;
    }
    boolean successful = aHandler.login(password, authorization, couponCode, service);
    if (successful) {
      showPersistent(Localizer.getCommon().get("portalV2.text.messageBox.activationCodeSuccessful.title"), //
          Localizer.getCommon().getFormatted("portalV2.message.activationCode.success", couponCode), //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
    }
    return successful;
  }

  protected void handleRequestRegisterUser(String anUrl) {
    doRegisterUser(anUrl, false);
  }

  /**
   * Registers an account. hidden only skips the terms-of-use check in validation. After validation
   * the licence state is refreshed and the account created. On success: coupons are activated;
   * licences are auto-registered only if no coupon succeeded; the connection state and newsletter
   * are applied; the cloud is activated on request; an agent environment is saved;
   * onRegistrationComplete is called. On failure earlier message boxes are shown again.
   */
  protected void doRegisterUser(String anUrl, boolean hidden) {
    try {
      if ((!checkNetwork()) || (isCloudActive())) {
        logger.warn("Tried to handleRequestRegisterUser, but no network or already running handling.");
        return;
      }
      startCloudSession();
      DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(anUrl);
      String username = parameters.get("username");
      String password = parameters.get("password");
      String firstname = parameters.get("firstName");
      String lastname = parameters.get("lastName");
      String subscribe = parameters.get("subscribeNewsletter");
      String activateSynch = parameters.get("activateCloud");
      String termsOfUse = parameters.get("acceptTermsOfUse");
      String avatar = parameters.get("avatarUrlOrColor");
      String gender = parameters.get("gender");
      String address = parameters.get("address");
      String postcode = parameters.get("postcode");
      String city = parameters.get("city");
      String country = parameters.get("countryCodeIso");
      String telephone = parameters.get("telephone");
      String organisation = parameters.get("organisation");
      String function = parameters.get("function");
      String agent = parameters.getOrElse("agent", "");

      boolean newsletter = NumberParser.parseBooleanOr(subscribe, false);
      boolean activateCloud = NumberParser.parseBooleanOr(activateSynch, false);
      boolean acceptTermsOfUse = NumberParser.parseBooleanOr(termsOfUse, false);
      String couponsList = parameters.get("activationCodes");
      // A blank activationCodes value yields null, which the coupon loop below treats as no
      // coupons.
      String[] activationCodeArray = TextUtils.isBlankString(couponsList) ? null : couponsList.split(",");
      String serviceId = parameters.getOrElse("authenticationService", "local");
      AuthenticationService service = AuthSettings.getInstance().getServiceOrDefault(serviceId);
      clearMessageHistory();
      if (!validateUserInput(parameters, hidden)) {
        return;
      }
      logger.info(String.format(Locale.ENGLISH, "User acceptTermsOfUse: %s, activateCloud: %s", new Object[] { termsOfUse, activateSynch }));

      showBusy(Localizer.getCommon().get("portalV2.label.processing.register"));
      LoginController handler = new LoginController(this);
      handler.refreshLicenseState();
      boolean userSuccessful = handler.registerAccount(username, password, gender, firstname, lastname, address, postcode, city, country, telephone, avatar, service);
      if (userSuccessful) {
        String message = Localizer.getCommon().getFormatted("portalV2.message.user.register.success", username);
        show("portalV2.message.user.register.success.title", message, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
        // |= keeps the flag true once any coupon succeeds. With codes A and B where only B is
        // valid it ends true, so autoRegisterLicenses is skipped.
        boolean couponValidationSuccessful = false;
        if (activationCodeArray != null) {
          for (String couponCode : activationCodeArray) {
            if (StringUtils.isNotBlank(couponCode)) {
              couponValidationSuccessful |= activateCoupon(handler, username, password, couponCode, service);
            }
          }
        }
        if (!couponValidationSuccessful) {
          handler.autoRegisterLicenses();
        }
        handler.applyConnectionState(acceptTermsOfUse, username, password);
        // Of the four outcomes of newsletter registration and subscription, only a successful
        // registration without subscription adds no message and no log.
        boolean registerNewsletterSuccessful = registerNewsletter(username, firstname, lastname, gender, newsletter, organisation, function);
        if ((!registerNewsletterSuccessful) && (newsletter)) {
          String messageTitle = Localizer.getCommon().get("portalV2.text.messageBox.newsletter.register.failed.title");
          message = Localizer.getCommon().get("portalV2.text.messageBox.newsletter.register.failed");
          addMessage(new MessageBox(messageTitle, message, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN));
          logger.warn(String.format(Locale.ENGLISH, "Could not register newsletter data and subscribe to newsletter."));
        } else if ((!registerNewsletterSuccessful) && (!newsletter)) {
          logger.warn(String.format(Locale.ENGLISH, "Could not register supplementary newsletter data, as subscribe=false. No entry for: "
              + "username: %s, firstName: %s, lastName: %s, gender: %s, subscribe: %s, organisation: %s, function: %s", new Object[] { username, firstname,
              lastname, gender, subscribe, organisation, function }));
        } else if ((registerNewsletterSuccessful) && (newsletter)) {
          String messageTitle = Localizer.getCommon().get("label.thanks");
          message = Localizer.getCommon().get("portalV2.text.messageBox.newsletter.success");
          addMessage(new MessageBox(messageTitle, message, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS));
        }
        if (activateCloud) {
          activateCloud();
        }
        if (TextUtils.isNotBlankString(agent)) {
          CatalogItem catalog = AppContext.getInstance().getCurrentCatalog().getEnvironment(agent);
          AppContext.getInstance().saveItem(catalog);
        }
        onRegistrationComplete();
      } else {
        logger.warn(String.format(Locale.ENGLISH, "Could not create user: %s", new Object[] { username }));
        reshowMessageBoxes();
      }
    } catch (Exception ex) {
      logger.error("Could not handle register user", ex);
    } finally {
      hideBusy();
      endCloudSession();
    }
  }

  /**
   * Updates the profile of the current user, refused without network or while a cloud request is
   * active. The session user's id, or an empty string when there is none, and the current
   * authorization are put into the parameters before validation. The connection state is applied
   * whether or not the update succeeds. On success, newsletter messages follow, a cloud suggestion
   * may be added, and onProfileUpdated runs.
   */
  protected void handleRequestUpdateUser(String anUrl) {
    try {
      if ((!checkNetwork()) || (isCloudActive())) {
        logger.warn("Tried to handleRequestUpdateUser, but no network or already running handling.");
        return;
      }
      startCloudSession();
      DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(anUrl);
      String firstname = parameters.get("firstName");
      String lastname = parameters.get("lastName");
      String termsOfUse = parameters.get("acceptTermsOfUse");
      String avatar = parameters.get("avatarUrlOrColor");
      String gender = parameters.get("gender");
      String address = parameters.get("address");
      String postcode = parameters.get("postcode");
      String city = parameters.get("city");
      String country = parameters.get("countryCodeIso");
      String telephone = parameters.get("telephone");
      String organisation = parameters.get("organisation");
      String function = parameters.get("function");
      String subscribe = parameters.get("subscribeNewsletter");

      boolean newsletter = NumberParser.parseBooleanOr(subscribe, false);
      boolean acceptTermsOfUse = NumberParser.parseBooleanOr(termsOfUse, false);
      ILPUser currentUser = BookSession.getInstance().getCurrentUser();
      String username = currentUser != null ? currentUser.getUserID() : "";
      String password = AuthSettings.getInstance().getCurrentAuthorization();
      parameters.put("username", username);
      parameters.put("password", password);
      String serviceId = parameters.getOrElse("authenticationService", "local");
      AuthenticationService service = AuthSettings.getInstance().getServiceOrDefault(serviceId);
      if (!validateProfileData(parameters, false)) {
        return;
      }
      logger.info(String.format(Locale.ENGLISH, "User acceptTermsOfUse: %s", new Object[] { termsOfUse }));
      clearMessageHistory();
      LoginController handler = new LoginController(this);
      boolean successful = handler.updateAccount(username, password, gender, firstname, lastname, address, postcode, city, country, telephone, avatar, service);
      handler.applyConnectionState(acceptTermsOfUse, username, password);
      if (successful) {
        show("", "portalV2.text.messageBox.userUpdate.success", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
        boolean registerNewsletterSuccessful = registerNewsletter(username, firstname, lastname, gender, newsletter, organisation, function);
        if ((!registerNewsletterSuccessful) && (newsletter)) {
          show("portalV2.text.messageBox.newsletter.register.failed.title", "portalV2.text.messageBox.newsletter.register.failed", //
              MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);

        } else if ((!registerNewsletterSuccessful) && (!newsletter)) {
          logger.warn(String.format(Locale.ENGLISH, "Could not register supplementary newsletter data, as subscribe=false. No entry for: "
              + "username: %s, firstName: %s, lastName: %s, gender: %s, subscribe: %s, organisation: %s, function: %s", new Object[] { username, firstname,
              lastname, gender, subscribe, organisation, function }));
        } else if ((registerNewsletterSuccessful) && (newsletter)) {
          show("label.thanks", "portalV2.text.messageBox.newsletter.success", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
        }
        if ((shouldSuggestCloudActivation())) {
          showCloudActivationSuggestion();
        }
        onProfileUpdated();
      } else {
        logger.warn(String.format(Locale.ENGLISH, "Could not update user: %s", new Object[] { username }));
        reshowMessageBoxes();
      }
    } catch (Exception ex) {
      logger.error("Could not handleRequestUpdateUser", ex);
    } finally {
      endCloudSession();
    }
  }

  /**
   * Validates registration input in order and stops at the first failure with a warning on the
   * current target. The user name must pass TextUtils.isEmail, and the password must have at least
   * six characters (the message is formatted with 6). An agent parameter, if present, must not be
   * blank. Profile fields are checked last.
   */
  private boolean validateUserInput(DefaultValueMap<String, String> parameters, boolean hidden) {
    String username = parameters.get("username");
    String password = parameters.get("password");
    if (!TextUtils.isEmail(username)) {
      showLocalizedMessageAt("portalV2.text.messageBox.completeData", "message.email.invalid", //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
      return false;
    }
    if (password.length() < 6) {
      String message = Localizer.getCommon().get("message.password.invalid");
      message = String.format(message, new Object[] { Integer.valueOf(6) });
      showMessageAtUnlocalized(Localizer.getCommon().get("portalV2.text.messageBox.completeData"), message, //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
      return false;
    }
    if ((parameters.containsKey("agent")) && (TextUtils.isBlankString(parameters.get("agent")))) {
      showLocalizedMessageAt("portalV2.text.messageBox.completeData", "message.agent.invalid", //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
      return false;
    }
    return validateProfileData(parameters, hidden);
  }

  /**
   * Only fields present in the parameters are checked, so a form that omits a field passes that
   * check. First and last name go through isBlankString, while the other fields are rejected only
   * for zero length. Unless hidden is set, the terms-of-use parameter must not be blank.
   */
  private boolean validateProfileData(DefaultValueMap<String, String> parameters, boolean hidden) {
    String termsOfUse = parameters.get("acceptTermsOfUse");
    String firstname = parameters.get("firstName");
    String lastname = parameters.get("lastName");
    String gender = parameters.get("gender");
    String address = parameters.get("address");
    String postcode = parameters.get("postcode");
    String city = parameters.get("city");
    String function = parameters.get("function");
    if ((firstname != null) && (TextUtils.isBlankString(firstname))) {
      showAt(Localizer.getCommon().get("portalV2.text.messageBox.completeData"), //
          AuthSettings.formatText("message.field.empty", new Object[] { Localizer.getCommon().get("portalV2.firstName") }), //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

      return false;
    }
    if ((lastname != null) && (TextUtils.isBlankString(lastname))) {
      showAt(Localizer.getCommon().get("portalV2.text.messageBox.completeData"), //
          AuthSettings.formatText("message.field.empty", new Object[] { Localizer.getCommon().get("portalV2.lastName") }), //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

      return false;
    }
    if ((gender != null) && (gender.length() == 0)) {
      showAt(Localizer.getCommon().get("portalV2.text.messageBox.completeData"), //
          AuthSettings.formatText("message.field.empty", new Object[] { Localizer.getCommon().get("portalV2.label.salutation") }), //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

      return false;
    }
    if ((address != null) && (address.length() == 0)) {
      showAt(Localizer.getCommon().get("portalV2.text.messageBox.completeData"), //
          AuthSettings.formatText("message.field.empty", new Object[] { Localizer.getCommon().get("portalV2.label.address") }), //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

      return false;
    }
    if ((postcode != null) && (postcode.length() == 0)) {
      showAt(Localizer.getCommon().get("portalV2.text.messageBox.completeData"), //
          AuthSettings.formatText("message.field.empty", new Object[] { Localizer.getCommon().get("portalV2.label.postcode") }), //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

      return false;
    }
    if ((city != null) && (city.length() == 0)) {
      showAt(Localizer.getCommon().get("portalV2.text.messageBox.completeData"), //
          AuthSettings.formatText("message.field.empty", new Object[] { Localizer.getCommon().get("portalV2.label.city") }), //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

      return false;
    }
    if ((function != null) && (function.length() == 0)) {
      showAt(Localizer.getCommon().get("portalV2.text.messageBox.completeData"), //
          AuthSettings.formatText("message.field.empty", new Object[] { Localizer.getCommon().get("portalV2.label.function") }), //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

      return false;
    }
    if ((!hidden) && (TextUtils.isBlankString(termsOfUse))) {
      showLocalizedMessageAt("portalV2.text.messageBox.acceptTermsOfUse.incomplete", null, //
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

      return false;
    }
    return true;
  }

  /**
   * Returns true with nothing sent when neither newsletter URL property is set. Otherwise the
   * google URL is preferred over the mailchimp one, which also needs its API key. The result is
   * false when both configured URLs are blank or the registrar reports failure.
   */
  private boolean registerNewsletter(String username, String firstname, String lastname, String gender, boolean receiveNewsletter, String organisation,
      String function) {
    if ((!AppProperties.getInstance().hasValue("ILPView.newsletter.register.google.url"))
        && (!AppProperties.getInstance().hasValue("ILPView.newsletter.register.mailchimp.url"))) {
      return true;
    }
    String googleUrl = AppProperties.getInstance().getRequiredString("ILPView.newsletter.register.google.url");
    String mailChimpUrl = AppProperties.getInstance().getRequiredString("ILPView.newsletter.register.mailchimp.url");

    NewsletterRegistrar registrar = new NewsletterRegistrar();
    if (TextUtils.isNotBlankString(googleUrl)) {
      return registrar.registerNewsletterGoogle(googleUrl, username, firstname, lastname, gender, receiveNewsletter, organisation, function);
    }
    if (TextUtils.isNotBlankString(mailChimpUrl)) {
      String mailChimpApiKey = AppProperties.getInstance().getRequiredString("ILPView.newsletter.register.mailchimp.api.key");

      return registrar.registerNewsletterMailChimp(mailChimpUrl, mailChimpApiKey, username, firstname, lastname);
    }
    logger.error("No url defined to register for newsletter. Specify either kApplicationConfigNewsletterRegisterGoogleUrl or kApplicationConfigNewsletterRegisterMailChimpUrl");

    return false;
  }

  /**
   * Adds an info box with yes and no action links whose URLs are activateCloud?activate=true and
   * activateCloud?activate=false.
   */
  protected void showCloudActivationSuggestion() {
    String title = Localizer.getCommon().get("portalV2.title.cloud.activation.suggestion");
    String question = Localizer.getCommon().get("portalV2.message.cloud.activation.suggestion");
    MessageBox box = new MessageBox(title, question, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO);
    ActionLink yesLink = new ActionLink("activateCloud?activate=true", Localizer.getCommon().get("label.yes"));
    ActionLink noLink = new ActionLink("activateCloud?activate=false", Localizer.getCommon().get("label.no"));
    box.addCommand(yesLink);
    box.addCommand(noLink);
    addMessage(box);
  }

  /**
   * Suggests the cloud only when all five hold: the cloud is available, credentials exist, the SLA
   * is accepted, no cloud service is linked yet, and the user has not acknowledged activateCloud
   * before.
   */
  protected boolean shouldSuggestCloudActivation() {
    return (SyncFolders.isCloudAvailable()) && (AuthSettings.getInstance().hasCredentials()) && (AuthSettings.getInstance().isSlaAccepted())
        && (AuthSettings.getInstance().getLinkedCloudService().equals(CloudServiceType.CloudServiceKind.CLOUD_SERVICE_NONE))
        && (!ApplicationSettings.getInstance().isUserAcknowledged("activateCloud"));
  }

  /**
   * Update counterpart of requestInstallCourses. It checks network, auto-logs in to the services
   * of both lists, and calls doUpdateCourses only from the success callback. A failed login is
   * only logged.
   */
  protected void requestUpdateCourses(final List<ILPCourseDef> aCourseList, final List<ILPIssueDef> anIssueList, final boolean importData,
      final boolean updateOnly) {
    logger.info("Update courses called, doing first a login");
    if (!checkNetwork()) {
      logger.warn("No network to update courses.");
      return;
    }
    LicenseManager mgr = BookSession.getInstance().getCatalog();
    mgr.autoLogin(mgr.collectAuthenticationServices(aCourseList, anIssueList), new LoginResult.LoginCallback() {
      @Override
      public void onSuccess(LoginResult aResult) {
        doUpdateCourses(aCourseList, anIssueList, importData, updateOnly);
      }

      @Override
      public void onFailure(LoginResult aResult) {
        logger.warn("Cancelling installCourses due to autologin failure: " + aResult.getMessage());
      }
    });
  }

  /**
   * Runs the updates. When both lists are empty it warns on the main message target. Otherwise
   * entries are rebuilt as for an install and loaded is cleared. Each course and then each issue
   * is updated and its view refreshed. After a stop request the remaining items are passed over
   * without refresh. importData becomes the syncSharedData of updateCourse and updateIssue.
   */
  private void doUpdateCourses(List<ILPCourseDef> aCourseList, List<ILPIssueDef> anIssueList, boolean importData, boolean updateOnly) {
    if ((aCourseList == null || aCourseList.isEmpty()) && (anIssueList == null || anIssueList.isEmpty())) {
      clearMessageHistory();
      AppState.getInstance().getEnvironment().runInView(new Runnable() {
        @Override
        public void run() {
          showLocalizedMessageAt("portalV2.title.noItemUpdated", "portalV2.message.noItemUpdated", //
              MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_MAIN);
        }
      });
      return;
    }
    entries.clear();
    registerModels(aCourseList);
    registerModels(anIssueList);
    showList();
    resetEntries();
    loaded = false;
    if (aCourseList != null) {
      logger.info("Updating " + aCourseList.size() + " courses, import data: " + importData);
      for (ILPCourseDef course : aCourseList) {
        if (!loaded) {
          showModelDetail(course);
          updateCourse(course, importData, findEntry(course));
          refreshCourseView(course);
        }
      }
    }
    if (anIssueList != null) {
      logger.info("Updating " + anIssueList.size() + " issues, import data: " + importData);
      for (ILPIssueDef issue : anIssueList) {
        if (!loaded) {
          showModelDetail(issue);
          updateIssue(issue, importData, findEntry(issue));
          refreshIssueView(issue);
        }
      }
    }
    resetPage();
  }

  /**
   * The NavigationListener callbacks from here to openResourcePopup all have empty bodies, so book
   * navigation events change nothing on the portal page.
   */
  @Override
  public void onClick(WebNavigationHandler aNavigation, int aMouseX, int aMouseY, int aDeltaX, int aDeltaY) {
    // nothing to do
  }

  @Override
  public void openUrl(WebNavigationHandler aNavigation, UrlRequest aRequest) {
    // nothing to do
  }

  @Override
  public void openImage(WebNavigationHandler aNavigation, ImageResource aResource) {
    // nothing to do
  }

  @Override
  public void openImageAt(WebNavigationHandler aNavigation, ImageResource aResource, String anItemClicked) {
    // nothing to do
  }

  @Override
  public void openImageEdit(WebNavigationHandler aNavigation, ImageResource aResource, String aTitle, boolean aSearch, String aSearchText) {
    // nothing to do
  }

  @Override
  public void openNote(WebNavigationHandler aNavigation, ILPNote aNote) {
    // nothing to do
  }

  @Override
  public void openResource(WebNavigationHandler aNavigation, ILPResource aResource) {
    // nothing to do
  }

  @Override
  public void openTopic(WebNavigationHandler aNavigation, ILPTopic aTopic) {
    // nothing to do
  }

  @Override
  public void openTopicAnchor(WebNavigationHandler aNavigation, ILPTopic aTopic, String anAnchor, SearchHit aHit) {
    // nothing to do
  }

  @Override
  public void openTopicInPopup(WebNavigationHandler aNavigation, ILPTopic aTopic, boolean aReplaceCurrent) {
    // nothing to do
  }

  @Override
  public void onMarkSelectedText(WebNavigationHandler aNavigation, String aSelectedText) {

    // nothing to do
  }

  @Override
  public void updatePinnedNoteSize(WebNavigationHandler aNavigation, String aNoteID, int aWidth, int aHeight) {
    // nothing to do
  }

  @Override
  public void updateNoteAnchor(WebNavigationHandler aNavigation, String aNoteID, String anAnchor) {
    // nothing to do
  }

  @Override
  public void openExercises(WebNavigationHandler aNavigation, List<ILPExercise> aList) {
    // nothing to do
  }

  @Override
  public void openUserTopic(ILPTopic aTopic, String anAnchor) {
    // nothing to do
  }

  @Override
  public void searchTopics(String anIdentifier, boolean aFoldersOnly) {
    // nothing to do
  }

  @Override
  public void openTopicPopup(WebNavigationHandler aNavigation, ILPTopic aTopic) {
    // nothing to do
  }

  @Override
  public void openResourcePopup(WebNavigationHandler aNavigation, String anUrl) {
    // nothing to do
  }

  /**
   * Returns the HTML loaded into the browser after a forced password change, for the given service
   * and user.
   */
  protected abstract String buildLoginPage(AuthenticationService aService, String user);

  /**
   * Called after LoginController.login in finalizeSuccessfulLogin with its result, which may be
   * false; finalizeFailedLogin does not call it.
   */
  protected abstract void onLoginStateChanged(AuthenticationService aService, boolean loginSuccessful);

  /**
   * Called for each course visited by doInstallCourses, whether its install succeeded or not.
   */
  protected abstract void refreshCourse(ILPCourseDef aCourse);

  /**
   * Called for each issue visited by doInstallCourses, whether its install succeeded or not.
   */
  protected abstract void refreshIssue(ILPIssueDef aIssue);

  /**
   * Called once after all activation codes of a coupon request have been tried.
   */
  protected abstract void onDataRefresh();

  /**
   * Called after each course update in doUpdateCourses, whatever its result.
   */
  protected abstract void refreshCourseView(ILPCourseDef aCourse);

  /**
   * Called after each issue update in doUpdateCourses, whatever its result.
   */
  protected abstract void refreshIssueView(ILPIssueDef aIssue);

  /**
   * Called on the logout thread after CourseAccess.processLogout returns without an exception.
   */
  protected abstract void onLoginComplete();

  /**
   * Called at the end of a successful registration, after coupon, newsletter, cloud and agent
   * handling.
   */
  protected abstract void onRegistrationComplete();

  /**
   * Called after a successful profile update and its newsletter and cloud messages.
   */
  protected abstract void onProfileUpdated();
}
