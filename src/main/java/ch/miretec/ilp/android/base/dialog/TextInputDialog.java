/*
 * Asks the user for one line of text in a dialog and hands it to a SubmitListener. Callers set the
 * message, the secret flag and the listener before the dialog is shown, because onCreateView reads
 * message and secret only once, when it builds the view. The confirm button and the enter key both
 * go through submit, which reads the text, closes the dialog and then notifies the listener.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.helper.UpdateChecker;

import org.apache.log4j.Logger;

public class TextInputDialog extends DialogFragment {

	private static Logger log = Logger.getLogger(TextInputDialog.class);

	private EditText inputField;
	private Button confirmButton;
	private TextView messageView;

	private String message;
	private SubmitListener listener;
	/**
	 * When true, the input field masks typed characters as a password.
	 */
	private boolean secret = false;

	private View view;

	protected EventBus host;

	public TextInputDialog() {
		super();
	}

	public void setListener(SubmitListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof EventBusProvider) {
			host = ((EventBusProvider) activity).getEventBus();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_FRAME, ResourceIds.AnimStyleIds.dialog_theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(ResourceIds.LayoutIds.text_input_dialog, container);

		configureWindow();

		inputField = (EditText) view.findViewById(ResourceIds.ItemIds.input_field);

		if (isSecret()) {
			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL arrives when enter comes in as a key event, and checking ACTION_DOWN
				// keeps a matching key-up from submitting a second time.
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					submit();
				}
				// Returning false leaves the event to the field's default handling.
				return false;
			}
		});

		confirmButton = (Button) view.findViewById(ResourceIds.ItemIds.confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});

		messageView = (TextView) view.findViewById(ResourceIds.ItemIds.title_text);
		messageView.setText(message);

		return view;
	}

	/**
	 * The transparent background lets the layout draw its own frame, and the window wraps its
	 * content and dims the activity behind it by UpdateChecker.SCALE_FACTOR.
	 */
	private void configureWindow() {
		Window window = getDialog().getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams params = window.getAttributes();
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = UpdateChecker.SCALE_FACTOR;

		// Requested before the dialog gets its content view, which the framework sets after
		// onCreateView returns.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		window.setAttributes(params);
	}

	protected void submit() {
		// The text is captured before dismissing, then passed to the listener, which is called
		// unconditionally and so must be set beforehand.
		String input = inputField.getText().toString();
		dismiss();
		listener.onSubmit(input);
	}

	/**
	 * Receives the entered text, which may be empty, once per submit.
	 */
	public interface SubmitListener {
		public void onSubmit(String input);
	}

	/**
	 * Read only when the view is created, so later calls do not change a dialog already on screen.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSecret() {
		return secret;
	}

	public void setSecret(boolean secret) {
		this.secret = secret;
	}
}
