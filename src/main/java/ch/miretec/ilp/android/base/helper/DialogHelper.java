/*
 * Shows notices, confirmations, option lists and text prompts for one Activity, as the Android
 * side of AbstractNotifier. All UI work is posted with runOnUiThread. Blocking prompts end in two
 * ways: askAndWait polls the shared result field from the calling thread, while showChoiceDialog
 * and askInput run a nested Looper.loop that ends when a click calls notifyHandler and
 * DialogHandler throws out of the loop. The callback variants return at once and report through a
 * listener instead. The fields result and inputText carry answers from button listeners to the
 * waiting code, so a second prompt started before the first is answered overwrites them.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.dialog.TextInputDialog;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.text.AbstractNotifier;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class DialogHelper extends AbstractNotifier {

	/**
	 * Ends the nested {@link Looper#loop()} of a blocking dialog by throwing when a message arrives.
	 */
	private static class DialogHandler extends Handler {
		private final WeakReference<DialogHelper> owner;
		
		public DialogHandler(DialogHelper owner) {
			this.owner = new WeakReference<DialogHelper>(owner);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The weak reference does not keep the helper alive; once it is collected, messages
			// are ignored and no loop is ended.
			DialogHelper target = owner.get();
			if (target != null) {
				throw new RuntimeException();
			}
		}
	};
	
	private Activity activity;
	/**
	 * Application context, used only to build and style the buttons in addButtons and
	 * addCallbackButtons.
	 */
	private Context appContext;
	private View contentView;

	/**
	 * The notice currently shown, if any; displayNotice replaces it so at most one is on screen at
	 * a time.
	 */
	private ActionPopup notice;

	private String inputText;

	private DialogHandler handler;
	/**
	 * Index of the clicked button; -1 while askAndWait is still waiting for an answer.
	 */
	private int result;

	public DialogHelper(Activity activity) {
		attach(activity);
	}
	
	public void attach(Activity activity) {
		this.appContext = activity.getApplicationContext();
		this.activity = activity;
		// The handler is created on the UI thread, so its messages are delivered by the main
		// looper, which is the loop the blocking dialogs nest on that thread. A click that calls
		// notifyHandler before this runnable has run finds no handler.
		this.activity.runOnUiThread(
				 new Runnable() {
						@Override
						public void run() {
							handler = new DialogHandler(DialogHelper.this);
						}
				 });
	}
	
	public Object getContentView() {
		// Falls back to the activity's root content view until setContentView or a notice supplies
		// one.
		return contentView == null ? activity.findViewById(android.R.id.content) : contentView;
	}

	@Override
	public void setContentView(Object object) {
		this.contentView = (View) object;
	}

	@Override
	public void showMessageFlag(final String title, final String message, boolean flag) {
		// A single button routes through the multi-button layout, so the answer is index 0.
		askAndWait(title, message, flag, "label.ok");
	}

	/**
	 * timeout is in seconds; 0 keeps the notice until another one replaces it.
	 */
	public void showNotice(final String string, final Object contentView, final double timeout) {
		postNotice(string, contentView, timeout);
	}

	@Override
	public void show(final String message) {
		postNotice(message, null, 0);
	}
	@Override
	public boolean askConfirm(final String title, final String message, final Object... params) {
		// The formatted message goes into askAndWait's title slot and the title into its message
		// slot, so the message shows in the dialog's title view. Only the first button, label.yes,
		// yields true.
		return askAndWait(formatMessage(message, params), title, false, "label.yes", "label.no") == 0;
	}
	@Override
	public int askOption(String title, String message, String... buttons) {
		return askAndWait(message, title, false, buttons);
	}
	@Override
	public int askSelection(String title, String message, String... buttons) {
		return askAndWait(message, title, false, buttons);
	}

	@Override
	public void showWithCallback(final String message, final Callback callback) {
		// Non-blocking: returns at once and reports the choice through callback after the dialog
		// is dismissed.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog dialog = createDialog(message, StringUtils.EMPTY, false, "label.yes", "label.cancel");
				final Button confirmButton = (Button) dialog.findViewById(R.id.confirmButton);
				final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
				confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						logger.info("Asking for: " + message + ", response: " + confirmButton.getText().toString());
						dialog.dismiss();
						callback.onConfirm();
					}
				});
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						logger.info("Asking for: " + message + ", response: " + cancelButton.getText().toString());
						dialog.dismiss();
						callback.onCancel();
					}
				});

				dialog.show();
				// The window size is set after show() so the dialog ends up wrapping its content.
				dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			}
		});
	}

	@Override
	public void showFormatted(final String message, final Object... params) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Runs on the UI thread already, so showNotice only posts one more runnable there.
				final String formattedMessage = formatMessage(message, params);
				showNotice(formattedMessage, getContentView(), 0);
			}
		});
	}

	private void postNotice(final String string, final Object contentView, final double timeout) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayNotice(string, contentView, timeout);
			}
		});
	}

	@Override
	public void showAlertFormatted(String message, Object... params) {
		showFormatted(message, params);
	}
	
	@Override
	public void showAlert(String message) {
		show(message);
	}

	private void displayNotice(String string, final Object contentView, double timeout) {
		try {
			// A string that has no localization is shown as given.
			final String title = Localizer.getCommon().get(string);
			string = title != null ? title : string;
			// If a notice with the same text is already showing, nothing is done, so repeated
			// calls do not restart it.
			if (notice != null && notice.popupWindow.isShowing() && notice.getItem(0) != null && StringUtils.equals(notice.getItem(0).getTitle(), string) ) {
				return;
			}
			logger.info("Displaying notice: " + string);
			if (notice != null) {
				notice.dismiss();
				notice = null;
			}
			
			// A view passed in becomes the stored content view and stays in use for later notices
			// and getContentView.
			if (contentView != null) {
				this.contentView = (View) contentView;
			}
			if (this.contentView == null)
				this.contentView = activity.findViewById(android.R.id.content);
			
			final NavItem noticeItem = new NavItem();
			noticeItem.setTitle(string);
			notice = new ActionPopup(activity);
			notice.addItem(noticeItem);
			notice.show(this.contentView);

			// hide notice after the timeout
			if (timeout != 0) {
				// Dismisses whatever notice is in the field when the delay expires.
				final Runnable displayTask = new Runnable() {
					@Override
					public void run() {
						notice.dismiss();
					}
				};
				// Created on the UI thread, where this method runs through postNotice, so the
				// delayed task runs there too.
				Handler handler = new Handler();
				// Seconds to milliseconds: a timeout of 2.5 gives a delay of 2500 ms.
				handler.postDelayed(displayTask, (long)(timeout*1000));
			}
		} catch (Exception e) {
			// Any exception while building or showing the notice is logged and swallowed, so the
			// caller carries on.
			logger.warn("Could not display notice, reason: Bad Token Exception");
		}
	}

	/**
	 * Resetting result to -1 is what makes the poll below wait for a fresh answer. Called on the
	 * UI thread, runOnUiThread runs inline and showChoiceDialog blocks in its nested loop until a
	 * click, so result is already set when polling starts. From another thread, this thread polls
	 * every 100 ms, and an interrupt is only logged before polling resumes.
	 */
	@Deprecated
	private int askAndWait(final String title, final String message, boolean flag, final String... buttons) {
		result = -1;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				result = showChoiceDialog(title, message, flag, buttons);
			}
		});
		// wait for result
		while (result < 0)
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				logger.error("Could not sleep thread");
			}

		return result;
	}

	/**
	 * With two buttons the click listeners are attached here (confirm gives 0, cancel gives 1);
	 * with any other count, addButtons attached them in createDialog.
	 */
	private int showChoiceDialog(final String title, String message, boolean flag, final String... buttons) {

		final Dialog dialog = createDialog(title, message, flag, buttons);

		if (buttons.length == 2) {
			final Button confirmButton = (Button) dialog.findViewById(R.id.confirmButton);
			final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// result is set before notifyHandler, because the handler's message ends the
					// loop and the value is read right after.
					result = 0;
					notifyHandler();
					dialog.dismiss();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					result = 1;
					notifyHandler();
					dialog.dismiss();
				}
			});
		}

		dialog.show();
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		try {
		    // Blocks here and keeps processing UI events until DialogHandler throws on the message
		    // from notifyHandler; the throw is caught below, and control returns with result set.
		    Looper.loop();
		}
		catch (RuntimeException e) {
		   logger.debug("End dialog show");
		}

		return result;
	}

	private Dialog createDialog(final String title, String message, boolean warningMessage, final String... buttons) {
		// A message or title that Localizer does not know is shown as given.
		message = ObjectUtils.firstNonNull(Localizer.getCommon().get(message), message);

		final String logMessage = ObjectUtils.firstNonNull(Localizer.getCommon().get(title), title);
		if (warningMessage) {
			logger.warn(logMessage);
		} else {
			logger.info(logMessage);
		}
		// Overwrites the caller's array in place, so after this call it holds localized labels;
		// these labels have no fallback to the key.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = Localizer.getCommon().get(buttons[i]);
		}
		final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Exactly two labels use the fixed confirm/cancel layout; any other count, including one,
		// fills the multi-button container with one button per label.
		if (buttons.length == 2) {
			dialog.setContentView(R.layout.two_buttons);
			final Button confirmButton = (Button) dialog.findViewById(R.id.confirmButton);
			final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
			confirmButton.setText(buttons[0]);
			cancelButton.setText(buttons[1]);
		} else {
			
			dialog.setContentView(R.layout.multi_buttons);
			final LinearLayout buttonContainer = (LinearLayout)dialog.findViewById(R.id.buttonContainer);
			addButtons(dialog, buttonContainer, buttons);
		}
		final TextView titleView = (TextView)dialog.findViewById(R.id.titleView);
		final TextView messageView = (TextView)dialog.findViewById(R.id.messageView);
		// An empty message hides the message view, leaving only the title, as in showWithCallback.
		if (message.isEmpty()) {
			messageView.setVisibility(View.GONE);
		} else {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		}
		titleView.setText(logMessage);

		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Back and outside touches cannot close the dialog, so a button click is the only way a
		// blocking wait ends.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private void notifyHandler() {
		
		// The message carries no data; its delivery alone triggers the throw in DialogHandler.
		final Message msg = handler.obtainMessage();
		handler.sendMessage(msg);
	}

	@Override
	public String askString(String message, String hint) {
		// Plain prompt; askText below asks for the same input with secret set.
		return askInput(message, hint, false);
	}

	@Override
	public String askText(String title, String hint) {
		return askInput(title, hint, true);
	}

	public String askInput(final String prompt, final String prefill, final boolean secret) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextInputDialog dialog = new TextInputDialog();
				dialog.setMessage(prompt);
				dialog.setSecret(secret);
				dialog.setListener(new TextInputDialog.SubmitListener() {

					@Override
					public void onSubmit(String result) {
						inputText = result;
						notifyHandler();
					}
				});
				dialog.show(activity.getFragmentManager(), "inputBox");
			}
		});
		// Looper.loop runs on the calling thread, while the handler's message is handled by the UI
		// thread's looper, so this wait ends through the handler only when called on the UI
		// thread, where runOnUiThread has already shown the dialog.
		try {
			Looper.loop();
		}
		catch (RuntimeException e) {
		   logger.debug("End dialog show");
		}

		final String result = inputText;
		// Cleared after reading so the next prompt does not return this answer.
		inputText = null;
		return result;
	}

	@Override
	public void showOptions(final SelectionListener listener, final String title, final String message,
			final String... buttons) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String msg = Localizer.getCommon().getFormatted(message, message);
				final String localizedTitle = Localizer.getCommon().get(title);
				// The caller's array is overwritten with localized labels, as in createDialog.
				for (int i = 0; i < buttons.length; i++) {
					buttons[i] = Localizer.getCommon().get(buttons[i]);
				}
				final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Two labels give indices 0 and 1 from the fixed buttons; other counts get
				// generated buttons in addCallbackButtons.
				if (buttons.length == 2) {
					dialog.setContentView(R.layout.two_buttons);
					final Button confirmButton = (Button) dialog.findViewById(R.id.confirmButton);
					final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
					confirmButton.setText(buttons[0]);
					cancelButton.setText(buttons[1]);

					confirmButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							result = 0;
							logger.info("Asking for " + localizedTitle + " response: " + result);
							// The listener runs before dismiss, on the UI thread.
							listener.onIndexSelected(result);
							dialog.dismiss();
						}
					});
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							result = 1;
							logger.info("Asking for " + localizedTitle + " response: " + result);
							listener.onIndexSelected(result);
							dialog.dismiss();
						}
					});
				} else {

					dialog.setContentView(R.layout.multi_buttons);
					final LinearLayout buttonContainer = (LinearLayout)dialog.findViewById(R.id.buttonContainer);
					addCallbackButtons(dialog, listener, buttonContainer, buttons);
				}
				final TextView titleView = (TextView)dialog.findViewById(R.id.titleView);
				final TextView messageView = (TextView)dialog.findViewById(R.id.messageView);
				// Unlike createDialog, an empty message leaves the message view's visibility as
				// the layout defines it.
				if (!msg.isEmpty()) {
					messageView.setVisibility(View.VISIBLE);
					messageView.setText(msg);
				}
				titleView.setText(localizedTitle);

				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				// Writes wrap_content into the window attributes once more after show, so the
				// final window size follows the content.
				final WindowManager.LayoutParams dialogParams = dialog.getWindow().getAttributes();
				dialogParams.height = LayoutParams.WRAP_CONTENT;
				dialogParams.width = LayoutParams.WRAP_CONTENT;
				dialog.getWindow().setAttributes(dialogParams);
			}
		});
	}

	@Override
	public void showTitledMessage(String title, String message) {
		// One OK button whose choice is ignored; this returns before the user answers.
		showOptions(new SelectionListener() {
			
			@Override
			public void onIndexSelected(int index) {
			}
		}, title, message, "label.ok");
	}

	public void setWebViewSize(WebView webView, int height, int width) {
		// Height and width are written into the view's existing LayoutParams and applied again, so
		// the view keeps its other layout settings; an unsupported type is logged and the size is
		// left unchanged.
		final LayoutParams params = webView.getLayoutParams();
		if (params instanceof RelativeLayout.LayoutParams) {
			((RelativeLayout.LayoutParams)params).height=height;
			((RelativeLayout.LayoutParams)params).width=width;
			webView.setLayoutParams((RelativeLayout.LayoutParams)params);
		} else if (params instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams)params).height=height;
			((LinearLayout.LayoutParams)params).width=width;
			webView.setLayoutParams((LinearLayout.LayoutParams)params);
		} else if (params instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams)params).height=height;
			((FrameLayout.LayoutParams)params).width=width;
			webView.setLayoutParams((FrameLayout.LayoutParams)params);
		} else
		if (params instanceof TableLayout.LayoutParams) {
			((TableLayout.LayoutParams)params).height=height;
			((TableLayout.LayoutParams)params).width=width;
			webView.setLayoutParams((TableLayout.LayoutParams)params);
		} else
		if (params instanceof GridLayout.LayoutParams) {
			((GridLayout.LayoutParams)params).height=height;
			((GridLayout.LayoutParams)params).width=width;
			webView.setLayoutParams((GridLayout.LayoutParams)params);
		} else {
			logger.error("Could not set size of webview, reason: unsupported web view layout: " + params.getClass().getName());
		}
	}
	
	private void addButtons(final Dialog dialog, LinearLayout buttonContainer, final String... buttons) {
		for (int i = 0; i < buttons.length; i++) {
			final Button button = new Button(appContext);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			button.setText(buttons[i]);
			// The last button gets its own background; with three labels, indices 0 and 1 use
			// button_background and index 2 uses last_button_background.
			if (i == buttons.length - 1) {
				button.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.last_button_background));
			} else {
				button.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.button_background));
			}
			button.setTextColor(appContext.getResources().getColor(R.color.buttonTextLight) );
			final int index = i;
			button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets the answer and ends the blocking loop, the same as the two-button
					// listeners.
					result = index;
					notifyHandler();
					dialog.dismiss();
				}
			});
			buttonContainer.addView(button);
		}
	}

	private void addCallbackButtons(final Dialog dialog, final SelectionListener listener, LinearLayout buttonContainer, final String... buttons) {
		for (int i = 0; i < buttons.length; i++) {
			final Button button = new Button(appContext, null, R.style.ButtonStyle);
			button.setText(buttons[i]);
			button.setTextColor(activity.getResources().getColor(R.color.buttonTextDark));
			// Converts dp to pixels for the screen density: at a density of 2, 64 dp gives a
			// minimum width of 128 px and 16 dp gives 32 px of left padding.
			button.setMinWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, activity.getResources().getDisplayMetrics()));
			button.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics()), 0, 0, 0);
			button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			button.setAllCaps(true);

			final int index = i;
			button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports only through the listener; no handler message is sent because no
					// nested loop waits on these buttons.
					result = index;
					listener.onIndexSelected(result);
					dialog.dismiss();
				}
			});
			buttonContainer.addView(button);
		}
	}

	public void handleSslError(WebView view, final SslErrorHandler handler, SslError error) {
		final String alertTitle = Localizer.getCommon().get("label.ssl.error.title");
		String alertMessage = "";
		// An error code not listed here leaves the message empty, so only the continue question is
		// shown, after a leading space.
		switch (error.getPrimaryError()) {
		case SslError.SSL_NOTYETVALID:
			alertMessage = Localizer.getCommon().get("message.ssl.error.certificateNotYetValid");
			break;
		case SslError.SSL_EXPIRED:
			alertMessage = Localizer.getCommon().get("message.ssl.error.certificateExpired");
			break;
		case SslError.SSL_UNTRUSTED:
			alertMessage = Localizer.getCommon().get("message.ssl.error.certificateAuthorityNotTrusted");
			break;
		case SslError.SSL_IDMISMATCH:
			alertMessage = Localizer.getCommon().get("message.ssl.error.certificateHostnameMismatch");
			break;
		}
		alertMessage += " " + Localizer.getCommon().get("message.ssl.error.continue");
		logger.warn("Got an ssl error. Presenting: " + alertMessage + ". " + error);
		// Blocks until the user picks an option through the app menu's askSelection; index 0 is
		// continue.
		final int option = AppContext
				.getInstance()
				.getMenu()
				.askSelection(
						alertTitle,
						alertMessage,
						new String[] { Localizer.getCommon().get("label.continue"),
								Localizer.getCommon().get("label.cancel") });
		// Only the first option proceeds with the load; any other index cancels it.
		if (option == 0) {
			logger.info("User decided to proceed");
			handler.proceed();
		} else {
			logger.info("User decided to cancel");
			handler.cancel();
		}

	}
	


}
