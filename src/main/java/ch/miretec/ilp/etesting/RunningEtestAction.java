/*
 * Handler for the running-test state, reacting only to topic loading and to the evaluate action;
 * it leaves the page HTML unchanged and does nothing on refresh. Evaluation first asks the user to
 * confirm through the app menu, and only on confirm does it show a processing overlay and start
 * the evaluation in the view.
 */
package ch.miretec.ilp.etesting;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.JsUiBridge;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.text.AbstractNotifier;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.AppState;

public class RunningEtestAction extends BaseEtestAction {

    public RunningEtestAction(ETestingController session) {
        this.session = session;
    }

    @Override
    public boolean handleAction(String action, final ResourceStore resourceStore, SearchUrls.NavigationType navigationType, final BaseBookPresenter presenter, DefaultValueMap<String,String> params) {
        if (action.startsWith(EtestConstants.loadTopicUrl)) {
            ILPTopic topic = fetchTopicForIssue(params);
            session.openTopicLater(topic);
            return true;
        }
        // Returns true at once, before the user answers; cancelling does nothing, so the test
        // keeps running.
        if (action.startsWith(EtestConstants.evaluateEtestUrl)) {
            AppContext.getInstance().getMenu().showWithCallback("message.etesting.exit.testing", new AbstractNotifier.Callback() {
                @Override
                public void onConfirm() {
                    // The overlay and evaluateETest, called with a null first argument, both run
                    // inside runInView; resourceStore must be a JsUiBridge, or the cast throws
                    // there.
                    AppState.getInstance().getEnvironment().runInView(new Runnable() {
                        @Override
                        public void run() {
                            ((JsUiBridge) resourceStore).showOverlayProcessing(Localizer.getCommon().get("message.etesting.evaluating"));
                            session.evaluateETest(null, presenter);
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
            return true;
        }
        return super.handleAction(action, resourceStore, navigationType, presenter, params);
    }

    @Override
    public String getStateName() {
        return "eTestRunning";
    }

    @Override
    public String replacePlaceholders(String html, BaseBookPresenter presenter) {
        return html;
    }

    @Override
    public void refreshPage(ResourceStore resourceStore) {
    }
}
