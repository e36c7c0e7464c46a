/*
 * Asks for a username and password in a titleless dialog with localized labels and buttons. OK
 * reads both fields at click time, stores them as internal credentials through AuthSettings and
 * calls the listener, but does not dismiss the dialog itself; Cancel only dismisses. Views are
 * looked up in onCreate after setContentView, so the fields are null before the dialog is created.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.miretec.ilp.android.base.ResourceIds.ItemIds;
import ch.miretec.ilp.android.base.ResourceIds.LayoutIds;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;

public class LoginDialog extends Dialog {

	private EditText usernameField;
	private EditText passwordField;
	private TextView userNameLabel;
	private TextView passwordLabel;
	private Button okButton;
	private Button cancelButton;
	private LoginListener listener;

	public LoginDialog(Context context, LoginListener listener, String text) {
		super(context);
		this.listener = listener;

		// Requested in the constructor because a window feature must be set before onCreate sets
		// the content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.dialog_login);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		usernameField = (EditText) findViewById(ItemIds.usernameField);
		passwordField = (EditText) findViewById(ItemIds.passwordField);

		userNameLabel = (TextView) findViewById(ItemIds.usernameLabel);
		passwordLabel = (TextView) findViewById(ItemIds.passwordLabel);
		cancelButton = (Button) findViewById(ItemIds.cancelButton);
		okButton = (Button) findViewById(ItemIds.okButton);

		userNameLabel.setText(Localizer.getCommon().get("label.login.username.intern"));
		passwordLabel.setText(Localizer.getCommon().get("label.login.password"));

		okButton.setText(Localizer.getCommon().get("label.ok"));
		cancelButton.setText(Localizer.getCommon().get("label.cancel"));

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty fields give empty strings, which are stored as they are.
				String username = usernameField.getText().toString();
				String password = passwordField.getText().toString();
				AuthSettings.getInstance().storeInternalCredentials(username, password);
				// The listener decides what happens after the credentials are stored, including
				// closing the dialog.
				listener.onConfirmed();

			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Notified only by OK, never by Cancel.
	 */
	public static interface LoginListener {
		void onConfirmed();
	}

}
