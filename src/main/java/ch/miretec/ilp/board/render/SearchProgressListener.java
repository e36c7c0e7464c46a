/*
 * Forwards search progress, status messages and the start and end of work to an AnnotationApi for
 * one target, each call posted to the view through runInView. Progress updates are throttled by
 * elapsed time, while completion is always sent.
 */
package ch.miretec.ilp.board.render;

import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.settings.AppState;

public class SearchProgressListener implements UiListener
{
    /**
     * Time of the last progress update delivered to the view; 0 lets the first call through.
     */
    private long lastUpdateMillis = 0;
    private String target;
    private AnnotationApi callback;

    SearchProgressListener(String target, AnnotationApi callback)
    {
        this.target = target;
        this.callback = callback;
    }

    /**
     * Passes when more than 300 ms have passed since the last delivered update or progress is
     * exactly 1, e.g. after an update at 1000 ms a call at 1200 ms is dropped and one at 1350 ms
     * is sent.
     */
    @Override
    public void setProgress(final float progress)
    {
        // throttle down resource overload.
        boolean callBack = System.currentTimeMillis() - lastUpdateMillis > 300 || progress == 1f;
        if (callBack)
        {
            AppState.getInstance().getEnvironment().runInView(new Runnable()
            {
                public void run()
                {
                    callback.setProgress(progress, target);
                    // The timestamp is updated inside the view task, after the callback has run.
                    lastUpdateMillis = System.currentTimeMillis();
                }
            });
        }
    }

    @Override
    public void showMessage(final String message)
    {
        AppState.getInstance().getEnvironment().runInView(new Runnable()
        {
            public void run()
            {
                callback.setActivityForIndicator(message, target);
            }
        });
    }

    /**
     * Resetting shows the progress indicator for the target again.
     */
    @Override
    public void reset()
    {
        AppState.getInstance().getEnvironment().runInView(new Runnable()
        {
            public void run()
            {
                callback.showProgressIndicator(target);
            }
        });
    }

    /**
     * Completion hides the target's progress indicator.
     */
    @Override
    public void onDone()
    {
        AppState.getInstance().getEnvironment().runInView(new Runnable()
        {
            public void run()
            {
                callback.hideProgressIndicator(target);
            }
        });
    }

    public String getTarget()
    {
        return target;
    }
}
