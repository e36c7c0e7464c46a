/*
 * Shows a note from the book repository in a web view popup and routes the web view's events to a
 * note editor presenter. newInstance stores only the note key; onStart looks the note up, creates
 * the presenter once, wires fresh controllers to the web view, has the presenter build its
 * content, then sizes the window by the presenter's dialog type. Page loads, resource requests and
 * link clicks go through the WebViewClient into interceptRequest, handleUrlLoading and the
 * presenter, and picked or captured images come back through onActivityResult. onStop saves and
 * releases the note, and onDismiss notifies the optional DismissListener.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miretec.ilp.android.base.ResourceIds.DrawableIds;
import ch.miretec.ilp.android.base.ResourceIds.ItemIds;
import ch.miretec.ilp.android.base.ResourceIds.LayoutIds;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.helper.UpdateChecker;
import ch.miretec.ilp.android.base.provider.WebResourceHandler;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.NoteContentProvider;
import ch.miretec.ilp.base.browser.NoteContentProviderImpl;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.annotation.AnnotationNoteDialog;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.settings.AppState;

import java.net.MalformedURLException;

import org.apache.log4j.Logger;

public class AnnotationDialog extends BrowserPopupDialog implements BaseBookPresenter.NoteView, AnnotationNoteDialog.NoteDialogCallbacks {
	public static Logger log = Logger.getLogger(AnnotationDialog.class);

	private WebViewController webViewController;
	private NoteContentProvider webController;

	/**
	 * Created once per fragment instance in loadNote and left null when the note cannot be found,
	 * which is why the lifecycle methods check it before use.
	 */
	private AnnotationNoteDialog presenter;
	private DismissListener dismissListener;
	private float density;
	private AndroidResourceHelper resourceHelper;

	public static AnnotationDialog newInstance(ILPNote note) {
		AnnotationDialog f = new AnnotationDialog();

		// Pass the note key as argument.
		Bundle args = new Bundle();
		// Only the key goes into the arguments, so the note is looked up again in loadNote
		// whenever the dialog starts, also after the system recreates the fragment.
		args.putString("key", note.getKey());
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.contentView = inflater.inflate(LayoutIds.annotation_view, container, false);

		// Sizes below are in dp and are multiplied by this density to get pixels.
		density = getResources().getDisplayMetrics().density;

		AppContext.getInstance().getMenu().setContentView(contentView);

		resourceHelper = new AndroidResourceHelper(AppContext.getInstance().getAppCode(), getActivity());

		Window window = getDialog().getWindow();

		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams wmlp = window.getAttributes();

		wmlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

		// Initial placement before the note is known: with density 2 this puts the window at 400
		// by 160 px, sized 800 by 1000 px, under top gravity; updateLayout later replaces these
		// values.
		wmlp.x = (int) (density * 200);
		wmlp.y = (int) (density * 80);
		wmlp.width = (int) (density * 400);
		wmlp.height = (int) (density * 500);

		wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wmlp.dimAmount = UpdateChecker.SCALE_FACTOR;

		// A window feature has to be requested before the dialog's content is set, which
		// DialogFragment does only after onCreateView returns.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setGravity(Gravity.TOP);
		window.setAttributes(wmlp);

		return this.contentView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so the controllers are rebuilt each time while the presenter is
		// kept from the first successful load.
		loadNote(getArguments());

		if (presenter != null) {
			updateLayout();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (presenter != null) {
			// The note is stored before it is released, so edits are saved whenever the dialog
			// leaves the screen.
			presenter.storeCurrentNote();
			presenter.releaseCurrentNote();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The listener hears of the dismissal before the superclass handles it.
		if (dismissListener != null) {
			dismissListener.onDismissed();
		}
		super.onDismiss(dialog);
	}

	private void updateLayout() {
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams wmlp = window.getAttributes();
		// From here on the window is centred and its x and y offsets are reset to 0 further down.
		wmlp.gravity = Gravity.CENTER;

		WebView wv = (WebView) contentView.findViewById(ItemIds.web_view);
		ViewGroup.LayoutParams webParams = wv.getLayoutParams();

		switch (presenter.getDialogType()) {
			case   ANNOTATION_DIALOG_TYPE_SIMPLE:
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

				// limit the dialog to 500dp, or less on small screens
				int maxX = 500, width = maxX, maxY = 500, height = maxY;
				// Compares dp values: on a 1280 by 800 px screen at density 2 the screen is 640 by
				// 400 dp, so width stays 500 while height drops to 400, giving a window of 1000 by
				// 800 px.
				if (maxX > displaymetrics.widthPixels / density) {
					width = (int) (displaymetrics.widthPixels / density);
				}
				if (maxY > displaymetrics.heightPixels / density) {
					height = (int) (displaymetrics.heightPixels / density);
				}

				wmlp.width = (int) (width * density);
				wmlp.height = (int) (height * density);
				webParams.width = LayoutParams.WRAP_CONTENT;
				webParams.height = LayoutParams.WRAP_CONTENT;
				wv.setBackgroundResource(DrawableIds.dialog_background);
				contentView.setPadding(10, 10, 10, 10);
				break;
			case   ANNOTATION_DIALOG_TYPE_EDITOR:
				// The editor fills the screen with a white, unpadded web view.
				wmlp.width = LayoutParams.MATCH_PARENT;
				wmlp.height = LayoutParams.MATCH_PARENT;
				webParams.width = LayoutParams.MATCH_PARENT;
				webParams.height = LayoutParams.MATCH_PARENT;
				wv.setBackgroundResource(android.R.color.white);
				contentView.setPadding(0, 0, 0, 0);
				break;
			case   ANNOTATION_DIALOG_TYPE_SELECTION:
				// Selection uses a fixed 330 by 140 dp window whatever the screen size.
				wmlp.width = (int) (330 * density);
				wmlp.height = (int) (140 * density);
				webParams.width = LayoutParams.MATCH_PARENT;
				webParams.height = LayoutParams.MATCH_PARENT;
				wv.setBackgroundResource(DrawableIds.dialog_background);
				contentView.setPadding(10, 10, 10, 10);
				break;
			default:
				break;
		}

		wmlp.x = wmlp.y = 0;
		wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wmlp.dimAmount = UpdateChecker.SCALE_FACTOR;

		// The same web view is looked up again to apply the changed layout params before the
		// window attributes are set.
		WebView wv1 = (WebView) contentView.findViewById(ItemIds.web_view);
		wv1.setLayoutParams(webParams);
		window.setAttributes(wmlp);
	}

	/**
	 * Both controllers are kept: interceptRequest uses webViewController, and handleUrlLoading uses
	 * webController.
	 */
	protected NoteContentProvider createController(WebView wv) {
		// Both are replaced on every call, and loadNote calls this on every start.
		webViewController = new WebViewController(wv, getActivity(), eventBus);
		webController = new NoteContentProviderImpl(webViewController);

		return webController;
	}

	private void loadNote(Bundle arguments) {
		if (arguments == null) {
			return;
		}

		String key = arguments.getString("key");

		ILPNote note = null;
		try {
			// A SchemaException is only logged, and note stays null, so the dialog shows nothing.
			note = BookRepository.getInstance().findNoteByKey(key);
		} catch (SchemaException e) {
			log.error("Could not fetch note with pk " + key + ", reason: " + e);
		}

		if (note == null) {
			return;
		}

		if (presenter == null) {
			// Passes this dialog as both the note view and the dialog callbacks.
			presenter = AppState.getInstance().getFactory().createNoteEditor(null, this, this, note);
		}

		WebView wv = getWebView();

		createController(wv);

		// The presenter must have the content provider before initContent uses it.
		presenter.setBrowser(webController);
		presenter.initContent();
	}

	@Override
	public void showNote(ILPNote note) {
		// NOP
	}

	@Override
	public void hide() {
		// NOP
	}

	@Override
	public void reset() {
		// Lets the presenter re-apply the layout, for instance after its dialog type has changed.
		updateLayout();
	}

	@Override
	public boolean closeDialog() {
		// Dismissing runs onStop and onDismiss, so the note is stored and the listener notified.
		dismiss();
		return true;
	}

	@Override
	public void setupWebViewClient(WebView webView) {
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return interceptRequest(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Each finished page load asks the presenter to set up its editor.
				presenter.initEditor();
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				((DialogHelper) AppContext.getInstance().getMenu()).handleSslError(view, handler, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrlLoading(view, url);
			}
		});
	}

	@Override
	protected WebResourceResponse interceptRequest(WebView view, String url) {
		// A new handler is made for each request, all over the same webViewController.
		WebResourceHandler handler = new WebResourceHandler(webViewController);
		return handler.handleRequest(url);
	}

	@Override
	protected boolean handleUrlLoading(WebView view, String url) {
		if (url != null && url.startsWith("about:")) {
			// about: pages are loaded by the WebView itself
			return false;
		}

		boolean handled = false;
		try {
			// The custom URL scheme comes from the application properties and is rewritten to the
			// host URL.
			String scheme = AppProperties.getInstance().getString("ILPBase.application.url.scheme");

			// map the app's own scheme onto the host URL
			if (url != null && url.startsWith(scheme + "://")) {
				url = url.replace(scheme + "://", AppUtils.getHostUrl());
			}
			UrlRequest request = new UrlRequest(url);

			handled = presenter.handleUrl(webController, request, null);
		} catch (MalformedURLException e) {
			log.error("URLString was not a proper nsurl request: " + url, e);
			handled = false;
		}

		// The result is inverted: when the presenter reports the request handled, false lets the
		// WebView load the URL itself; otherwise, including a malformed URL, true stops the load.
		return !handled;
	}

	@Override
	public boolean canPickFile() {
		// Starts an external activity whose result arrives in onActivityResult.
		resourceHelper.startImagePicker(this);
		return true;
	}

	@Override
	public boolean canTakePhoto() {
		resourceHelper.startImageCapture(this);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Any result other than OK, including cancel, deletes the note and closes the dialog.
		if (resultCode != Activity.RESULT_OK) {
			presenter.deleteCurrentNote();
			dismiss();
			return;
		}

		// On success the helper turns the result into the image reference that is attached, the
		// note is stored, and the note is shown again.
		String added = resourceHelper.handleActivityResult(requestCode, resultCode, intent);
		presenter.attachImage(added);
		presenter.storeCurrentNote();

		presenter.showNote();
	}

	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	/**
	 * Lets the owner react after the dialog has been dismissed.
	 */
	public static interface DismissListener {
		void onDismissed();
	}

}
