/*
 * Builds the complete HTML for each screen of the cards quiz UI. Every render method loads the
 * shared structure template and hands it to a private content step. That step loads a
 * screen-specific content template, fills its ${...} slots with localized labels, buttons and quiz
 * or course data, and inserts it at ${content`}`. The render method then passes the result to
 * finishPage. The strategy keeps no state of its own: it reads quiz state through QuizHelper,
 * courses through BookRepository, login state through AuthSettings and scores through
 * ApplicationSettings, and it reports warnings through its CardsUrlHandler.
 */
package ch.miretec.ilp.annotation.cards;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.QuizHelper;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CardsAnnotationStrategy extends PageRenderer {

  private static final Logger log = Logger.getLogger(CardsAnnotationStrategy.class);


  @Override
  public WebPage getPage() {
    // Returns the handler, so callers of the generic page accessor get the CardsUrlHandler given
    // to the constructor.
    return getHandler();
  }

  public CardsUrlHandler getHandler() {
    // The cast holds as long as the page stored by the superclass is the CardsUrlHandler both
    // constructors accept; any other page type throws ClassCastException here.
    return (CardsUrlHandler)super.getPage();
  }

  public CardsAnnotationStrategy(CardsUrlHandler handler) {
    super(handler);
  }

  public CardsAnnotationStrategy(CardsUrlHandler handler, MessageBox.MessageBoxHandler boxHandler) {
    super(handler, boxHandler);
  }

  public String renderWelcome() {
    String template = getLayoutTemplate();
    // The wrapper-class slot is filled on the layout before the content goes in, so only the
    // welcome screen gets the cGlobalWelcomeContainer class.
    String html = addWelcomeContent(template.replace("${additionalGlobalContentWrapperClasses}", "cGlobalWelcomeContainer"));
    return finishPage(html);
  }

  public String renderStatistics(List<ILPExercise> exercises, boolean isSubmit) {
    // Launching again is always allowed on the statistics screen; isSubmit only decides whether
    // the exit button is added.
    String html = addStatisticsContent(getLayoutTemplate(), exercises, true, isSubmit);
    return finishPage(html);
  }

  public String renderReady(String bodyLabel) {
    String html = addReadyContent(getLayoutTemplate(), bodyLabel);
    return finishPage(html);
  }

  public String renderLogin() {
    String html = addLoginContent(getLayoutTemplate());
    return finishPage(html);
  }

  public String renderRegister() {
    String html = addRegisterContent(getLayoutTemplate());
    return finishPage(html);
  }

  public String renderActivationCode() {
    String html = addActivationContent(getLayoutTemplate());
    return finishPage(html);
  }

  public String renderResetWarning() {
    String html = addResetWarningContent(getLayoutTemplate());
    // Only the reset-warning screen strips message boxes before the page is finished.
    html = cleanMessageBoxes(html);
    return finishPage(html);
  }

  @Override
  protected String getLayoutTemplate() {
    return loadTemplate("templates/cards/cardsStructureTemplate.html");
  }

  private String addWelcomeContent(String template) {
    String content = loadTemplate("templates/cards/cardsContentWelcomeTemplate.html");

    content = replaceText("${lang}", AuthSettings.getInstance().getLanguage(), content);

    //place primary action
    String launchQuizButton = buildButton(getLocalizedText("quiz.label.launchNow"), "launchQuiz", QuizHelper.hasExercisesToRepeat());
    content = replaceText("${launchButton}", launchQuizButton, content);

    String courseIndication = buildCourseSummary().toString();
    content = replaceText("${indication}", courseIndication, content);


    //add secondary actions
    if (BookRepository.getInstance().hasLicensedCourseUpdates()) {
      String updateCoursesButton = appendSpacer(buildButton(getLocalizedText("portalV2.label.update"), "updateCourses", true), "small");
      content = replaceText("${otherButtons}", updateCoursesButton, content);
    }

    return replaceOrDefault(template, "${content}", content);
  }

  /**
   * Returns three lines joined by <br />: course, issue, then the status text. For each label, an
   * empty list gives "-", one entry gives its title, and two or more give the localized
   * multiple-selection text. For example, two courses with one issue in total yield the
   * multiple-selection text for the course and that issue's title.
   */
  private String buildCourseSummary() {
    StringBuilder b = new StringBuilder(200);
    List<ILPCourseDef> courses = QuizHelper.getCourseDefs();
    String courseLabel = courses.isEmpty() ?
                         "-" :
                         courses.size() == 1 ?
                         courses.get(0).getTitle() :
                         getLocalizedText("quiz.label.multipleSelection");
    List<ILPIssueDef> issues = new ArrayList<ILPIssueDef>();
    // Issues are pooled across all selected courses, so the issue label counts them together
    // rather than per course.
    for (ILPCourseDef course : courses) {
      issues.addAll(QuizHelper.getIssueDefs(course));
    }
    String issueLabel = issues.isEmpty() ?
                        "-" :
                        issues.size() == 1 ?
                        issues.get(0).getTitle() :
                        getLocalizedText("quiz.label.multipleSelection");
    return b.append(getLocalizedText("quiz.label.course"))
        .append(": " + courseLabel)
        .append("<br />")
        .append(getLocalizedText("quiz.label.issue"))
        .append(": " + issueLabel)
        .append("<br />")
        .append(QuizHelper.getStatusText(true))
        .toString();
  }

  private String addLoginContent(String template) {
    String content = loadTemplate("templates/cards/cardsContentLoginTemplate.html");
// here we fill in the ressources
    AuthenticationService authService = AuthSettings.getInstance().getCurrentService();
    String urlString = ApplicationSettings.getInstance().getMandantCoverUrl(authService.getConfig());
    // isEmpty is also true for null, so a missing cover URL is logged and replaced by an empty src
    // before it reaches the template.
    if (StringUtils.isEmpty(urlString)) {
      log.error("No mandant cover image found for mandant: " + authService.getConfig());
      urlString = "";
    }
    content = replaceText("${srcAuthenticationServiceLogo}", urlString, content);
    content = replaceText("${authenticationServiceName}", authService.getServiceUrl(), content);
    content = replacePlaceholder("portalV2.label.loginWithYourPlatformLogin", content);
    content = replacePlaceholder("portalV2.label.authentication", content);
    content = replacePlaceholder("portalV2.email", content);
    content = replacePlaceholder("portalV2.password", content);
    content = replacePlaceholder("portalV2.label.login", content);
    content = replacePlaceholder("portalV2.label.createAccount", content);
    content = replacePlaceholder("portalV2.label.passwordForgotten", content);

    return replaceOrDefault(template, "${content}", content);
  }

  private String addRegisterContent(String template) {
    String content = loadTemplate("templates/cards/cardsContentRegisterTemplate.html");

    content = replacePlaceholder("portalV2.label.createAccount", content);
    content = replacePlaceholder("portalV2.email", content);
    content = replacePlaceholder("portalV2.password", content);
    content = replacePlaceholder("portalV2.aria.couponCode", content);
    content = replacePlaceholder("portalV2.label.placeholder.couponCode", content);
    content = replacePlaceholder("portalV2.aria.label.acceptTermsOfUse", content);
    content = replacePlaceholder("portalV2.label.iAcceptTermsOfUse", content);

    return replaceOrDefault(template, "${content}", content);
  }

  private String addActivationContent(String template) {
    String content = loadTemplate("templates/cards/cardsContentActivationCodeTemplate.html");

    // Without credentials the coupon slots stay unfilled and a warning box is queued on the
    // handler instead; the content template is still inserted.
    if (AuthSettings.getInstance().hasCredentials()) {
      content = replacePlaceholder("portalV2.label.insertCouponCode", content);
      content = fillPlaceholder("portalV2.aria.couponCode", content);
      content = fillPlaceholder("portalV2.label.placeholder.couponCode", content);
      content = replacePlaceholder("portalV2.label.activateCoupon", content);
      content = replacePlaceholder("portalV2.label.additionalCoupon", content);
      content = replaceText("${authenticationServiceId}", AuthSettings.getInstance().getCurrentService().getServiceId(), content);
    }
    else {
      getHandler().show("portalV2.message.providerNeededForCodeActivation.title",
          "portalV2.message.providerNeededForCodeActivation",
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
    }

    return replaceOrDefault(template, "${content}", content);
  }

  /**
   * allowLaunch and allowClose decide whether the launch and exit buttons fill their slots. The
   * percentage list is read by index, so it must hold at least three entries: success, unsure,
   * fail.
   */
  private String addStatisticsContent(String template, List<ILPExercise> exercises, boolean allowLaunch, boolean allowClose) {
    String content = loadTemplate("templates/cards/cardsSeriesStatisticsTemplate.html");


    List<Integer> percents = QuizHelper.getRatingPercentages(exercises);

    String label = getLocalizedText("quiz.label.statistics.finishedSeries");
    content = replaceText("${titleStat}", label, content);

    int percSuccess = percents.get(0);
    content = replaceText("${valueSuccess}", percSuccess + "%", content);

    int percUnsure = percents.get(1);
    content = replaceText("${valueUnsure}", percUnsure + "%", content);

    int percFail = percents.get(2);
    content = replaceText("${valueFail}", percFail + "%", content);

    // Insertion order is kept, so the quickest-response fact is always listed before the
    // comparison fact.
    Map<String, String> facts = new LinkedHashMap<String, String>(2);

    float minSecs = QuizHelper.getMinAnswerTimeSecs(exercises);
    String timeLabel = getLocalizedText("quiz.label.quickestResponse");
    // Uses two decimals, so 1.5 seconds becomes "1.50" followed by the localized unit; no locale
    // is passed, so the default locale decides the decimal separator.
    String strMinAnswerTime = String.format("%.2f %s", minSecs, getLocalizedText("quiz.label.seconds"));
    facts.put(timeLabel, strMinAnswerTime);

    float lastSeriesScore = ApplicationSettings.getInstance().getAverageScoreLastSeries();
    // The comparison appears only when a previous series score exists (non-negative) and at least
    // one percentage is non-zero, so an all-zero series gets no comparison.
    if (lastSeriesScore >= 0) {
      if (percents.get(0) != 0 || percents.get(1) != 0 || percents.get(2) != 0) {
        facts.put(getLocalizedText("quiz.label.comparedToPreviousRun"), performanceLabel());
      }
    }

    content = addFacts(content, facts);
    if (allowLaunch) {
      // Even when launching is allowed, the button appears only while exercises remain to repeat.
      if (QuizHelper.hasExercisesToRepeat()) {
        String button = buildButton(getLocalizedText("quiz.label.launchAgain"), "launchQuiz", true);
        content = replaceText("${launchButton}", button, content);
      }
    }
    if (allowClose) {
      String button = buildButton(getLocalizedText("quiz.label.exit"), "closeQuiz", true);
      content = replaceText("${closeButton}", button, content);
    }

    return replaceOrDefault(template, "${content}", content);
  }

  /**
   * diff is the previous score minus the current one, so a negative diff means the current series
   * scored higher. Previous 2.0 and current 2.7 give -0.7, "much better". Previous 2.0 and current
   * 2.05 give -0.05, "equal". Previous 2.0 and current 1.6 give 0.4, "worse". Exactly -0.5 falls
   * into "better" and exactly 0.5 into "much worse".
   */
  private String performanceLabel() {
    String result = "";
    float lastSeriesScore = ApplicationSettings.getInstance().getAverageScoreLastSeries();
    // A negative previous score means there is none, and an empty label is returned.
    if (lastSeriesScore < 0) {
      return result;
    }
    float currentSeriesScore = ApplicationSettings.getInstance().getAverageScoreCurrentSeries();
    float diff = lastSeriesScore - currentSeriesScore;
    if (diff < -0.5f) {
      result = getLocalizedText("quiz.label.performance.muchBetter");
    }
    else if (diff <= -0.1f) {
      result = getLocalizedText("quiz.label.performance.better");
    }
    else if (diff <= 0.1f) {
      result = getLocalizedText("quiz.label.performance.equal");
    }
    else if (diff < 0.5f) {
      result = getLocalizedText("quiz.label.performance.worse");
    }
    else {
      result = getLocalizedText("quiz.label.performance.muchWorse");
    }
    return result;
  }

  /**
   * Each map entry is rendered through its own copy of the fact template, and the pieces are
   * joined in map order; an empty map puts an empty string into ${facts}.
   */
  private String addFacts(String template, Map<String, String> facts) {
    String factTemplate = loadTemplate("templates/cards/cardsFactTemplate.html");
    StringBuffer b = new StringBuffer(200);
    for (Map.Entry<String, String> fact : facts.entrySet()) {
      String tmp = replaceText("${factValue}", fact.getValue(), factTemplate);
      tmp = replaceText("${factLabel}", fact.getKey(), tmp);

      b.append(tmp);
    }
    return replaceOrDefault(template, "${facts}", b.toString());
  }

  private String addReadyContent(String template, String bodyLabel) {
    String content = loadTemplate("templates/cards/cardsContentReadyTemplate.html");

    // A null or empty label falls back to the localized start-now text; any other label is written
    // into the same slot as given.
    if (TextUtils.isEmpty(bodyLabel)) {
      content = fillPlaceholder("portalV2.label.startNow", content);
    }
    else {
      content = replaceText("${portalV2.label.startNow}", bodyLabel, content);
    }

    return replaceOrDefault(template, "${content}", content);
  }

  private String addResetWarningContent(String template) {
    String content = loadTemplate("templates/cards/cardsContentResetWarningTemplate.html");


    content = fillPlaceholder("portalV2.label.startNow", content);
    content = fillPlaceholder("label.cancel", content);
    // On the other platform the class is empty and the cancel control stays visible; everywhere
    // else gHidden is set on it.
    String hideCancel = ProgramInfo.isOtherPlatform() ? "" : "gHidden";
    content = replaceText("${hideCancel}", hideCancel, content);

    return replaceOrDefault(template, "${content}", content);
  }
}
