/*
 * Handler for the finished-test state: it fills the result page from the controller's current
 * TestDescription and its exercise list, and routes the result page's actions to the controller.
 * Sending results stores them through the controller and then, after a delay, reports the stored
 * flag to the page with a script call. Unmatched eTesting URLs fall through to the base handler,
 * which logs and consumes them.
 */
package ch.miretec.ilp.etesting;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.params.TestDescription;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.AppState;

import java.util.List;
import java.util.Locale;

public class FinishedEtestAction extends BaseEtestAction {

    public FinishedEtestAction(ETestingController session) {
        this.session = session;
    }

    @Override
    public String getStateName() {
        return "eTestFinished";
    }

    /**
     * All replacements run inside one try, so if any lookup throws, the html comes back with only
     * the replacements made before the failure.
     */
    @Override
    public String replacePlaceholders(String html, BaseBookPresenter presenter) {
        try {
            // Exercises of the test's issue and group, ordered by that pair's sort field; the list
            // is used only for the detail items below.
            TestDescription eTest = session.getETest();
            String groupSortField = ILPExercise.sortFieldForIssue_exerciseGroup(eTest.getIssue(), eTest.getGroup());
            List<ILPExercise> list = BookRepository.getInstance().findExercisesSorted(session.getETest().getIssue(), session.getETest().getGroup(), groupSortField);

            // Float values are formatted with four decimals and counts with formatInteger and a
            // "0" default; each string goes into the placeholder named on its own replace line
            // below.
            String achievedPoints = NumberParser.formatFloat(eTest.getWeight(), 4);
            String totalPoints = NumberParser.formatFloat(eTest.getMinScore(), 4);
            String achievedMark = NumberParser.formatFloat(eTest.getMaxScore(), 4);
            String numberSolvedExercises = NumberParser.formatInteger(eTest.getAttempts(), "0");
            String numberUnsolvedExercises = NumberParser.formatInteger(eTest.getTimeLimit(), "0");
            // Elapsed time is not held in the test; it is read as an int setting under the key
            // that the controller returns for the current test.
            String timePast = session.currentPastTimeKey();
            String timePastTime = NumberParser.formatTime(ApplicationSettings.getInstance().getIntSetting(timePast));

            // Exactly one of the two transmission divs gets the hidden class: when stored, the
            // success div shows and the fail div is hidden, and the reverse when not stored.
            boolean testEvaluationStored = session.isStored();
            String resultTransmissionSuccessCss = testEvaluationStored ? "" : EtestConstants.hiddenCss;
            String resultTransmissionFailCss = testEvaluationStored ? EtestConstants.hiddenCss : "";

            html = replaceStatusPlaceholders(html, presenter);
            html = replaceTitlePlaceholder(html, session.getETest(), presenter);
            html = html.replace(EtestConstants.usernamePlaceholder, session.getCredentials().getUsername());
            html = html.replace(EtestConstants.totalMaxPointsPlaceholder, achievedPoints);
            html = html.replace(EtestConstants.totalReachedPointsPlaceholder, totalPoints);
            html = html.replace(EtestConstants.markPlaceholder, achievedMark);
            html = html.replace(EtestConstants.numberSolvedExercisesPlaceholder, numberSolvedExercises);
            html = html.replace(EtestConstants.numberUnsolvedExercisesPlaceholder, numberUnsolvedExercises);
            html = html.replace(EtestConstants.timePastPlaceholder, timePastTime);
            html = html.replace(EtestConstants.resultTransmissionSuccessDivCssPlaceholder, resultTransmissionSuccessCss);
            html = html.replace(EtestConstants.resultTransmissionFailDivCssPlaceholder, resultTransmissionFailCss);
            html = html.replace(EtestConstants.integrationServerAddressPlaceholder, AppContext.getInstance().getCurrentCatalog().getValue("INTEGRATION_SERVER_URL", ""));

            // The detail list is built only when the template contains its placeholder, so pages
            // without it skip the per-exercise work.
            if (html.contains(EtestConstants.resultDetailListItemsPlaceholder)) {
                StringBuilder correctListItems = new StringBuilder();
                // Points are rounded with the book property ILPETest.pointsPrecision, 0.01 when
                // the issue does not set it. Each exercise becomes one item built by the
                // controller, appended in list order.
                float pointsPrecision = eTest.getIssue().bookPropertyFloatForKey_defaultValue("ILPETest.pointsPrecision", 0.01f);
                for (ILPExercise exercise : list) {
                    float reachedPoints = exercise.getReachedPointsWithPrecision(pointsPrecision);
                    String correctListItem = session.buildCorrectionItem(exercise.getExerciseId(), exercise.getTitle(), reachedPoints, exercise.getMaxPoints().floatValue());
                    correctListItems.append(correctListItem);
                }
                html = html.replace(EtestConstants.resultDetailListItemsPlaceholder, correctListItems.toString());
            }
        } catch (Exception e) {
            log.error("Could not get statistics to replace them correctly in html.", e);
        }
        return html;
    }

    @Override
    public void refreshPage(ResourceStore resourceStore) {
        updateStatus(resourceStore);
    }

    @Override
    public boolean handleAction(String action, final ResourceStore resourceStore, SearchUrls.NavigationType navigationType, final BaseBookPresenter presenter, DefaultValueMap<String,String> params) {
        if (action.startsWith(EtestConstants.loadTopicUrl)) {
            ILPTopic topic = fetchTopicForIssue(params);
            session.openTopicLater(topic);
            return true;
        }
        if (action.startsWith(EtestConstants.navigateToPortalUrl)) {
            session.exitToPortal();
            return true;
        }
        if (action.startsWith(EtestConstants.navigateToEntryPointUrl)) {
            session.exitToResults();
            return true;
        }
        if (action.startsWith(EtestConstants.showCorrectionUrl)) {
            final String exerciseId = params.getOrElse("exerciseId", "");
            session.showCorrection(exerciseId);
            return true;
        }
        if (action.startsWith(EtestConstants.evaluationPageUrl)) {
            session.navigateToEvaluation();
            return true;
        }
        // Results are stored first; the page learns the outcome later, through scheduleResultSend.
        if (action.startsWith(EtestConstants.sendResultUrl)) {
            session.storeResults();
            scheduleResultSend(resourceStore);
            return true;
        }
        return super.handleAction(action, resourceStore, navigationType, presenter, params);
    }

    /**
     * A delay argument of 200 is passed to runInViewAfter, and sendTransmissionResult reads
     * isStored when it runs, not when the send action arrived.
     */
    protected void scheduleResultSend(final ResourceStore resourceStore) {
        AppState.getInstance().getEnvironment().runInViewAfter(new Runnable() {
            @Override
            public void run() {
                sendTransmissionResult(resourceStore);
            }
        }, 200);
    }

    /**
     * Calls setResultTransmissionSuccess with 1 when the controller reports the results as stored
     * and 0 otherwise; Locale.ENGLISH keeps the digit ASCII. On failure the last script text is
     * logged, which is still the unformatted template if isStored threw.
     */
    protected void sendTransmissionResult(final ResourceStore resourceStore) {
        String resultScript = "setResultTransmissionSuccess(%d)";
        try {
            boolean testEvaluationStored = session.isStored();
            int testEvaluationStoredInt = 0;
            if (testEvaluationStored) {
                testEvaluationStoredInt = 1;
            }
            resultScript = String.format(Locale.ENGLISH, "setResultTransmissionSuccess(%d)", testEvaluationStoredInt);

            resourceStore.runScript(resultScript);
        } catch (Exception e) {
            log.error("Javascript call error: " + resultScript, e);
        }
    }
}
