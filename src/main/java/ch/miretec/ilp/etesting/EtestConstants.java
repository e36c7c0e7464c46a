/*
 * Shared string constants for the eTesting pages: "${...}" tokens that the handlers replace in
 * HTML templates, CSS class names set by state, labels fetched from the common Localizer, and the
 * action URLs that the handlers match by prefix. All of them are mutable static fields whose
 * values are computed once, when the class is first initialized.
 */
package ch.miretec.ilp.etesting;

import ch.miretec.ilp.base.app.Localizer;

public class EtestConstants {

    /**
     * Each placeholder is swapped with String.replace, which matches literally, so "${" and "}"
     * are simply part of the matched text and not a template syntax.
     */
    public static String resultDetailListItemsPlaceholder = "${resultDetailListItems}";
    public static String integrationServerAddressPlaceholder = "${integrationServerAddress}";

    /**
     * Class names written into the page. FinishedEtestAction puts hiddenCss on whichever
     * result-transmission div should not be shown.
     */
    public static String successStatusCss = "status-success";
    public static String warnStatusCss = "status-warn";
    public static String errorStatusCss = "status-error";
    public static String hiddenCss = "hide";

    public static String runningEtestCss = "running-etest";
    public static String finishedEtestCss = "finished-etest";

    public static String networkStatusCssPlaceholder =  "${networkStatusCss}";
    public static String integrationServerStatusCssPlaceholder =  "${integrationServerStatusCss}";
    public static String loginStatusCssPlaceholder =  "${loginStatusCss}";
    public static String loginStatusLabelPlaceholder =  "${loginStatusLabel}";
    public static String transmissionStatusCssPlaceholder =  "${transmissionStatusCss}";
    public static String resultTransmissionSuccessDivCssPlaceholder =  "${resultTransmissionSuccessDivCss}";
    public static String resultTransmissionFailDivCssPlaceholder =  "${resultTransmissionFailDivCss}";
    public static String appVersionPlaceholder =  "${appVersion}";
    public static String lastUpdatePlaceholder =  "${lastUpdate}";

    public static String usernamePlaceholder =  "${username}";
    public static String passwordPlaceholder =  "${password}";
    public static String secureCodePlaceholder =  "${secureCode}";

    public static String timeLeftPlaceholder =  "${timeLeft}";
    public static String timePastPlaceholder =  "${timePast}";

    public static String eTestParamsPlaceholder =  "${eTestParams}";

    public static String yourETestsLabelPlaceholder =  "${yourETestsLabel}";
    public static String startETestButtonLabelPlaceholder =  "${startETestButtonLabel}";
    public static String eTestListItemsPlaceholder =  "${eTestListItems}";
    public static String eTestTitlePlaceholder =  "${eTestTitle}";
    public static String issueIdPlaceholder =  "${issueId}";
    public static String exerciseGroupPlaceholder = "${exerciseGroup}";

    public static String totalReachedPointsPlaceholder = "${totalReachedPoints}";
    public static String totalMaxPointsPlaceholder = "${totalMaxPoints}";
    public static String markPlaceholder = "${mark}";
    public static String numberSolvedExercisesPlaceholder = "${numberSolvedExercises}";
    public static String numberUnsolvedExercisesPlaceholder = "${numberUnsolvedExercises}";

    /**
     * The lookup happens once, at class initialization; these fields keep the text that was
     * returned then.
     */
    public static String notLoggedInLabel = Localizer.getCommon().get("label.etesting.login.status.notLoggedIn");
    public static String loggedInLocallyLabel = Localizer.getCommon().get("label.etesting.login.status.loggedInLocally");
    public static String loggedInSuccessfullyLabel = Localizer.getCommon().get("label.etesting.login.status.loggedInSuccessfully");

    public static String yourEtestSingularLabel = Localizer.getCommon().get("label.etesting.yourETest.singular");
    public static String yourEtestPluralLabel = Localizer.getCommon().get("label.etesting.yourETest.plural");
    public static String startEtestLabel = Localizer.getCommon().get("label.etesting.eTest.start");
    public static String continueEtestLabel = Localizer.getCommon().get("label.etesting.eTest.continue");

    public static String resultLabel = Localizer.getCommon().get("label.etesting.eTest.result");
    public static String resultPointsLabel = Localizer.getCommon().get("label.etesting.eTest.result.points");
    public static String resultOfLabel = Localizer.getCommon().get("label.etesting.eTest.result.of");

    public static String protocolPrefix = "http://";
    public static String pathPrefix = "etesting/";
    /**
     * Built from the two prefixes at initialization, so assigning protocolPrefix or pathPrefix
     * later leaves baseUrl and every URL below unchanged.
     */
    public static String baseUrl = protocolPrefix + pathPrefix;

    /**
     * Handlers test these with startsWith, so parameters may follow the path. None of these URLs
     * is a prefix of another, so the order of the checks in a handler does not change which branch
     * matches; baseUrl itself prefixes all of them and is caught last by the base handler.
     */
    public static String loginUrl = baseUrl + "login";
    public static String selectEtestUrl = baseUrl + "selectETest";
    public static String startEtestUrl = baseUrl + "startETest";
    public static String loadTopicUrl = baseUrl + "loadTopic";
    public static String evaluateEtestUrl = baseUrl + "evaluateETest";
    public static String evaluationPageUrl = baseUrl + "evaluationPageETest";
    public static String showCorrectionUrl = baseUrl + "showCorrection";
    public static String showDetailScoresUrl = baseUrl + "showDetailScores";
    public static String sendResultUrl = baseUrl + "sendResult";
    public static String navigateToPortalUrl = baseUrl + "navigateToPortal";
    public static String navigateToEntryPointUrl = baseUrl + "navigateToEntryPoint";

}
