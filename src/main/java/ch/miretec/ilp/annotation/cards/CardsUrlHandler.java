package ch.miretec.ilp.annotation.cards;

import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.auth.LicenseFactory;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.StatusUpdaterAlias;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.portal.PortalPresenter;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.ui.WebNavigationHandler;
import ch.miretec.ilp.settings.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CardsUrlHandler extends PortalPresenter {

  public static final Logger log = Logger.getLogger(CardsUrlHandler.class);


  @Override
  public AnnotationApi getBrowser() {
    return getModel();
  }

  @Override
  public PageRenderer getRenderer() {
    return getCardsView();
  }

  public CardsAnnotationStrategy getCardsView() {
    // Relies on the superclass renderer being a CardsAnnotationStrategy; any other type throws
    // ClassCastException.
    return (CardsAnnotationStrategy)super.getRenderer();
  }

  public StatusUpdaterAlias getModel() {
    // getBrowser returns this cast, so the browser held by the superclass must be a
    // StatusUpdaterAlias.
    return (StatusUpdaterAlias)super.getBrowser();
  }

  @Override
  public boolean handleNavigation(ResourceStore resourceStore, UrlRequest request, SearchUrls.NavigationType navigationType) {
    String urlString = request.getUrl().toExternalForm();
    String cleanUrl = AppUtils.cleanUrl(urlString);

    // Anchor-only URLs return false without reaching the superclass.
    if (cleanUrl.startsWith("http://#") || cleanUrl.startsWith("http://bundle/#") ||
        cleanUrl.startsWith("http://bundle/webResources/#")) {
      return false;
    }
    else if (cleanUrl.startsWith("http://logger")) {
      logJavaScriptMessage(urlString);
      return false;
    }
    if (cleanUrl.startsWith("http://cards/")) {
      String action = TextUtils.afterFirstMatch(cleanUrl, "http://cards/");

      if (action.contains("?")) {
        action = TextUtils.substringBefore(action, "?");
      }
      if (action.contains("/")) {
        action = TextUtils.substringBefore(action, "/");
      }
      try {
        if (action.equals("loaded")) {
          pageLoaded = true;
          return false;
        }
        else if (action.equals("detail")) {
          // The page name sits between /detail/ and the query. Only register is handled here;
          // other detail pages fall through to the superclass.
          String detailPage = TextUtils.substringBetween(cleanUrl, "/detail/", "?");
          if (detailPage.equals("register")) {
            showRegister();
            return false;
          }
        }
        else if (action.equals("updateCourses")) {
          // Course updates run on a separate thread, so the navigation callback returns at once;
          // updateCourses shows and hides its own busy indicator.
          Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
              CardsUrlHandler.this.updateCourses();
            }
          });
          updateThread.start();
          return false;
        }
        else if (action.equals("launchQuiz")) {
          launchQuiz(cleanUrl);
          return false;
        }
        else if (action.equals("startNow")) {
          // The quizOpenStart event is sent with an empty parameter map.
          Map<String, Object> params = new HashMap<String, Object>();
          AppState.getInstance().getEnvironment().sendEvent("quizOpenStart", params);
          return false;
        }
        else if (action.equals("sendSupportRequest")) {
          AppState.getInstance().getEnvironment().sendProblemMail();
          return false;
        }
      }
      catch(Exception e) {
        ErrorLog.logException(String.format(Locale.ENGLISH, "Could not handle url: %s",
            TextUtils.stripQuery(cleanUrl)), e);
        return false;
      }
    }
    // Unknown cards actions, non-register detail pages and all other URLs reach the portal
    // superclass.
    return super.handleNavigation(resourceStore, request, navigationType);
  }

  // shows Welcome page
  public void showWelcome() {
    CardsAnnotationStrategy myRenderer = getCardsView();
    String html = myRenderer.renderWelcome();
    getModel().loadHtmlWithAssetBaseUrl(html, true);
  }

  // shows Login page
  public void showLogin() {
    String html = getCardsView().renderLogin();
    getModel().loadHtmlWithAssetBaseUrl(html, true);
  }

  // shows Registration page
  public void showRegister() {
    String html = getCardsView().renderRegister();
    getModel().loadHtmlWithAssetBaseUrl(html, true);
  }

  // shows Activation Code page
  public void showActivation() {
    String html = getCardsView().renderActivationCode();
    getModel().loadHtmlWithAssetBaseUrl(html, true);
  }

  public void showDefaultReady() {
    showReady("");
  }

  public void showReady(String bodyLabel) {
    String html = getCardsView().renderReady(bodyLabel);
    getModel().loadHtmlWithAssetBaseUrl(html, true);
  }

  @Override
  public void onPass(WebNavigationHandler navigationHandler) {

  }

  @Override
  protected String buildLoginPage(AuthenticationService service, String remindValue) {
    return getCardsView().renderLogin();
  }


  /**
   * Reloads the course set after a login change. A failing lookup is logged and treated as no
   * licensed courses, which leads to the activation screen. With licensed courses, every installed
   * course is removed first, the installable ones are requested, and the ready screen is shown on
   * the view.
   */
  @Override
  protected void onLoginStateChanged(AuthenticationService service, boolean success) {

    //load all licensed courses
    List<ILPCourseDef> licensedCourses = null;
    try {
      licensedCourses = BookRepository.getInstance().findCoursesByAuthState(
          LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED,
          null);
    }
    catch (SchemaException e) {
      ErrorLog.logException("Could not fetch licensed courses", e);
      licensedCourses = new ArrayList<ILPCourseDef>();
    }

    if (licensedCourses.size() > 0) {
      deinstallAllCourses(false);
      requestInstallCourses(filterInstallableCourses(licensedCourses, false), new ArrayList<ILPIssueDef>(), true, false);
      // The screen change is handed to runInView rather than made directly from this callback.
      AppState.getInstance().getEnvironment().runInView(new Runnable() {
        @Override
        public void run() {

          showDefaultReady();
        }
      });
    }
    else {
      AppState.getInstance().getEnvironment().runInView(new Runnable() {
        @Override
        public void run() {
          showActivation();
        }
      });
    }
  }

  @Override
  protected void onLoginComplete() {
    AppState.getInstance().getEnvironment().runInView(new Runnable() {
      @Override
      public void run() {
        showLogin();
      }
    });
  }

  @Override
  protected void onDataRefresh() {
    refreshCourses();
  }

  @Override
  protected void onRegistrationComplete() {
    refreshCourses();
  }

  @Override
  protected void onProfileUpdated() {
    showDefaultReady();
  }

  /**
   * Same flow as a login change, except that nothing is uninstalled first and a failing lookup is
   * not logged.
   */
  private void refreshCourses() {
    //load all licensed courses
    List<ILPCourseDef> licensedCourses = null;
    try {
      licensedCourses = BookRepository.getInstance().findCoursesByAuthState(
          LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED,
          null);
    }
    catch (SchemaException e) {
      licensedCourses = new ArrayList<ILPCourseDef>();
    }
    if (licensedCourses.size() > 0) {
      requestInstallCourses(filterInstallableCourses(licensedCourses, false), new ArrayList<ILPIssueDef>(), true, false);
      AppState.getInstance().getEnvironment().runInView(new Runnable() {
        @Override
        public void run() {

          showDefaultReady();
        }
      });
    }
    else {
      AppState.getInstance().getEnvironment().runInView(new Runnable() {
        @Override
        public void run() {
          showActivation();
        }
      });
    }
  }


  @Override
  protected void refreshCourse(ILPCourseDef course) {

  }

  @Override
  protected void refreshIssue(ILPIssueDef issue) {

  }

  @Override
  protected void refreshCourseView(ILPCourseDef course) {

  }

  @Override
  protected void refreshIssueView(ILPIssueDef issue) {

  }

  /**
   * Collects courses with a registered license that either have an update or whose content is only
   * partially loaded or not loaded; the set drops duplicates. With none, it logs a warning and
   * returns before any busy indicator is shown. Otherwise the update is requested between showBusy
   * and hideBusy, and the welcome page is rendered again so its update button is re-evaluated.
   */
  public void updateCourses() {
    List<ILPCourseDef> allCourses = null;
    try {
      allCourses = BookRepository.getInstance().findAllCourses();
    }
    catch (SchemaException e) {
      log.error("Could not fetch all courses, reason: " + e);
      return;
    }
    Set<ILPCourseDef> coursesForUpdate = new HashSet<ILPCourseDef>();
    for (ILPCourseDef course : allCourses) {
      if (course.getAuthorizationState() == LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED) {
        if (course.isUpdateAvailable()) {
          coursesForUpdate.add(course);
        }
        else if (course.getContentStateEnum() == BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED ||
                 course.getContentStateEnum() == BookConstants.ContentState.CONTENT_STATE_NOT_LOADED) {
          coursesForUpdate.add(course);
        }
      }
    }
    if (coursesForUpdate.isEmpty()) {
      log.warn("CoursesForUpdate empty, no update executed.");
      return;
    }
    showBusy(Localizer.getText("portalV2.label.update"));
    requestUpdateCourses(new ArrayList<ILPCourseDef>(coursesForUpdate), new ArrayList<ILPIssueDef>(), true, false);
    showWelcome();
    hideBusy();
  }

  private void launchQuiz(String urlString) {
    // Only the exerciseSubGroup query parameter is read. When present, its ExerciseSubGroup code
    // is sent as userRepetitionModeSelection; otherwise the quizLaunch event carries an empty map.
    DefaultValueMap<String, String> urlParams = TextUtils.parseQueryString(urlString);
    Map<String, Object> params = new HashMap<String, Object>();
    if (urlParams.containsKey("exerciseSubGroup")) {
      params.put("userRepetitionModeSelection", ILPExercise.ExerciseSubGroup.get(urlParams.get("exerciseSubGroup")).getCode());
    }
    AppState.getInstance().getEnvironment().sendEvent("quizLaunch", params);
  }

  protected CardsUrlHandler() {
    super(null, null);
  }
}
