/*
 * Shows a list of answers one at a time in a web view, with a seek bar to step between them and a
 * part label. The answers constructor wraps the list in an AnswerController; onCreateView builds
 * the window, a JavaScript bridge over the web view that the controller renders into, and the seek
 * bar, then shows part 0. Moving the seek bar calls showPart, which has the controller show that
 * answer and refreshes the label. A clicked link is published on the activity's event bus with its
 * issue and URL, and the dialog closes.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.miretec.ilp.android.base.ResourceIds.ItemIds;
import ch.miretec.ilp.android.base.ResourceIds.LayoutIds;
import ch.miretec.ilp.android.base.ResourceIds.StyleIds;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.helper.UpdateChecker;
import ch.miretec.ilp.android.base.provider.WebResourceHandler;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.board.AnswerController;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class QuestionDialog extends DialogFragment {
	private static Logger log = Logger.getLogger(QuestionDialog.class);
	private AnswerController questionSet;
	private SeekBar partSeekBar;
	private TextView partLabel;
	private WebPlayer webController;
	private View view;
	/**
	 * Set in onAttach, which runs before onCreateView, so it is in place when the web view
	 * controller is built; null if the activity provides no event bus.
	 */
	protected EventBus callback;

	/** Used by the system to recreate the dialog (rotation, process restore), which closes it: the answers are gone. */
	public QuestionDialog() {
	}

	public QuestionDialog(List<ILPAnswer> answers) {
		super();
		questionSet = new AnswerController(answers);
		init();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof EventBusProvider == false) {
			return;
		}

		this.callback = ((EventBusProvider) activity).getEventBus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_FRAME, StyleIds.dialogAnimation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the empty constructor leaves this null, so a recreated dialog closes without
		// showing.
		if (questionSet == null) {
			setShowsDialog(false);
			dismiss();
			return null;
		}

		float density = 1;

		View result = null;

		view = inflater.inflate(LayoutIds.question_dialog, container, false);
		AppContext.getInstance().getMenu().setContentView(view);

		density = getResources().getDisplayMetrics().density;

		Window window = getDialog().getWindow();

		WindowManager.LayoutParams wmlp = window.getAttributes();

		wmlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

		// Places the window 200 by 50 dp from the top, sized 500 by 300 dp; at density 2 that is
		// 1000 by 600 px.
		wmlp.x = (int) (density * 200);
		wmlp.y = (int) (density * 50);
		wmlp.width = (int) (density * 500);
		wmlp.height = (int) (density * 300);
		wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wmlp.dimAmount = UpdateChecker.SCALE_FACTOR;
		window.setGravity(Gravity.TOP);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setAttributes(wmlp);
		result = view;

		partLabel = (TextView) view.findViewById(ItemIds.label);
		WebView wv = (WebView) view.findViewById(ItemIds.webview);

		webController = new IlpJavaScriptBridge(new WebViewController(wv, getActivity(), callback));
		// The controller renders answers through this bridge, so it must be set before showPart(0)
		// below.
		questionSet.setView(webController);

		partSeekBar = (SeekBar) view.findViewById(ItemIds.seekbar);
		partSeekBar.setKeyProgressIncrement(1);
		// Progress runs from 0 to size minus 1 and maps directly to list indices: three answers
		// give a maximum of 2.
		partSeekBar.setMax(questionSet.getAnswers().size() - 1);

		partSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showPart(progress);
			}
		});

		// The WebViewClient is installed before the first answer is shown.
		setupWebView(wv);
		updateLabel();

		showPart(0);

		return result;
	}

	public void addAnswer(ILPAnswer answer) {
		questionSet.showAnswer(answer);
	}

	public void showPart(int i) {
		// Indices past the end of the list are ignored.
		if (questionSet.getAnswers() == null || i >= questionSet.getAnswers().size()) {
			return;
		}

		addAnswer(questionSet.getAnswers().get(i));
		updateLabel();
	}

	public void updateLabel() {
		if (questionSet.getAnswers() == null || questionSet.getAnswers().size() == 0) {
			return;
		}

		int total = questionSet.getAnswers().size();
		// A single answer hides the seek bar and clears the label.
		if (total > 1) {
			partSeekBar.setVisibility(View.VISIBLE);

			// Progress is zero-based while the label counts from one: progress 1 of three answers
			// is passed to the format as 2 and 3.
			int i = partSeekBar.getProgress() + 1;
			String partLabelText = String.format(Localizer.getCommon().get("label.question.part"), i, total);

			partLabel.setText(partLabelText);
		} else {
			partSeekBar.setVisibility(View.GONE);

			partLabel.setText("");
		}
	}

	private void init() {
	}

	protected void setupWebView(WebView webView) {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return interceptRequest(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				((DialogHelper) AppContext.getInstance().getMenu()).handleSslError(view, handler, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
				return handleUrlLoading(view, urlString);
			}
		});
	}

	protected WebResourceResponse interceptRequest(WebView view, String url) {
		// A new handler is made for each request, all over the same bridge.
		WebResourceHandler handler = new WebResourceHandler(webController);
		return handler.handleRequest(url);
	}

	protected boolean handleUrlLoading(WebView view, String urlString) {
		// hand the link over to the activity and close the dialog
		Map<String, Object> bundle = new HashMap<String, Object>();

		// The issue is reached through the controller's current answer, its question and its
		// exercise.
		ILPIssueDef issueDef = questionSet.getAnswer().getQuestion().getExercise().getIssue();
		bundle.put("issue", issueDef);
		bundle.put("urlString", urlString);
		if (callback != null) {
			// Published under the topic urlString; without a bus the link is not passed on, but
			// the dialog still closes.
			callback.publish("urlString", bundle);
		}

		super.dismiss();

		// True stops the WebView from loading the URL itself.
		return true;
	}

}
