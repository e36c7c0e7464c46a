/*
 * Base activity whose subclasses must assign the WebView: WebView timers are paused when the
 * activity pauses and resumed when it resumes.
 */
package ch.miretec.ilp.android.base;

import android.app.Activity;
import android.webkit.WebView;

public abstract class BaseWebActivity extends Activity {

    protected WebView webView;

    @Override
    protected void onResume() {
        webView.resumeTimers();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.pauseTimers();
        }
        super.onPause();
    }
}
