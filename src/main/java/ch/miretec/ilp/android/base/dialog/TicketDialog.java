/*
 * Shows a support-ticket form and sends it as a problem report. onCreateView creates a new
 * SupportTicket and fills the labels and fields, taking the name from the current user and the
 * description from help text. It also wires the problem type listener and the buttons and fills
 * the problem type and mandant choices. Send validates the fields, copies them into the ticket and
 * hands it to ProblemReportSender with this dialog as listener; onReportSent closes the dialog.
 * Since the dialog is not cancelable, it closes only through the cancel button or onReportSent.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ch.miretec.ilp.android.application.support.ProblemReportSender;
import ch.miretec.ilp.android.application.support.ProblemReportSender.SendListener;
import ch.miretec.ilp.android.base.AppUtils;
import ch.miretec.ilp.android.base.ResourceIds.AnimStyleIds;
import ch.miretec.ilp.android.base.ResourceIds.ItemIds;
import ch.miretec.ilp.android.base.ResourceIds.LayoutIds;
import ch.miretec.ilp.android.base.helper.UpdateChecker;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.text.ProblemReport.ProblemType;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.board.SupportTicket;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TicketDialog extends DialogFragment implements SendListener {
	private static Logger log = Logger.getLogger(TicketDialog.class);

	private SupportTicket ticketData;
	private View dialogView;
	private EditText nameField;
	private EditText emailField;
	private Spinner problemTypeSpinner;
	private EditText descriptionField;
	private Spinner mandantSpinner;
	/**
	 * Kept from onAttach and passed to the report sender.
	 */
	private Activity activity;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, AnimStyleIds.dialogAnimation);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after onCreateView: small screens get a full-screen dialog, others full width with
		// a height that fits the content.
		if (AppUtils.isSmallScreen(getActivity()))
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		else
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		dialogView = inflater.inflate(LayoutIds.ticketDialog, container, false);
		// Each new view starts a new ticket, and the mandant names in the form come from it.
		ticketData = new SupportTicket();
		ILPUser user = BookSession.getInstance().getCurrentUser();

		AppContext.getInstance().getMenu().setContentView(dialogView);

		setHeaderText(Localizer.getCommon().get("label.ticket.send"));
		setDetailsText(Localizer.getCommon().get("label.ticket.details"));

		TextView tv = (TextView) dialogView.findViewById(ItemIds.ticketNameLabel);
		if (tv != null) {
			tv.setText(Localizer.getCommon().get("label.ticket.name"));
		}
		// Without a logged-in user the name field starts empty.
		String userName = (user != null) ? user.getFullname() : "";

		nameField = (EditText) dialogView.findViewById(ItemIds.ticketNameField);
		nameField.setText(userName);

		tv = (TextView) dialogView.findViewById(ItemIds.ticketEmailLabel);
		if (tv != null) {
			tv.setText(Localizer.getCommon().get("label.ticket.email"));
		}
		// The email field always starts empty, so the user must type an address that passes the
		// email check.
		String userEmail = "";
		emailField = (EditText) dialogView.findViewById(ItemIds.ticketEmailField);
		emailField.setText(userEmail);

		tv = (TextView) dialogView.findViewById(ItemIds.ticketDescriptionLabel);
		if (tv != null) {
			tv.setText(Localizer.getCommon().get("label.ticket.description"));
		}

		// Until a type is chosen, the description shows the help text for ProblemType.none.
		String helptextId = "ticket.problemType." + ProblemType.none.name() + ".helptext";
		String helptext = Localizer.getCommon().get(helptextId);
		descriptionField = (EditText) dialogView.findViewById(ItemIds.ticketDescriptionField);
		descriptionField.setText(helptext);

		problemTypeSpinner = (Spinner) dialogView.findViewById(ItemIds.problemTypeSpinner);
		problemTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ProblemType problemType = null;
				// Finds the problem type whose localized label matches the selected spinner entry.
				for (ProblemType pt : ProblemType.getOrderedTypes()) {
					String ptString = AuthSettings.getTextWithSuffix("ticket.problemType.", pt.name());
					if (ptString != null && ptString.equals(problemTypeSpinner.getSelectedItem())) {
						problemType = pt;
						break;
					}
				}

				// The chosen type's help text replaces the description when the description is
				// blank or when the ticket does not report the current text as an unknown problem
				// type.
				boolean unknown = ticketData.isUnknownProblemType(descriptionField.getText().toString());
				if (StringUtils.isBlank(descriptionField.getText()) || !unknown) {
					String helpText = AuthSettings.getText(String.format("ticket.problemType.%s.helptext", problemType.name()));
					descriptionField.setText(helpText);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Clears the description when nothing is selected.
				descriptionField.setText("");
			}
		});

		mandantSpinner = (Spinner) dialogView.findViewById(ItemIds.mandantSpinner);

		setupSendButton(Localizer.getCommon().get("label.send"));
		setupCancelButton(Localizer.getCommon().get("label.cancel"));
		// Must run before populateSpinners, which may hide the mandant spinner again and show the
		// fixed name instead.
		showMandantFields();
		populateSpinners();

		// adapt dialog position
		Window w = getDialog().getWindow();
		w.setBackgroundDrawableResource(android.R.color.transparent);
		w.setGravity(Gravity.CENTER);

		WindowManager.LayoutParams wlp = w.getAttributes();
		wlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.dimAmount = UpdateChecker.SCALE_FACTOR;
		w.requestFeature(Window.FEATURE_NO_TITLE);
		w.setAttributes(wlp);

		// Back presses and outside touches do not close the dialog.
		setCancelable(false);
		return dialogView;
	}

	private void showMandantFields() {
		dialogView.findViewById(ItemIds.mandantLabel).setVisibility(View.VISIBLE); // label Mandant
		dialogView.findViewById(ItemIds.mandantSpinner).setVisibility(View.VISIBLE); // spinner Mandant
		dialogView.findViewById(ItemIds.problemTypeLabel).setVisibility(View.VISIBLE); // label Problem Type
		dialogView.findViewById(ItemIds.problemTypeSpinner).setVisibility(View.VISIBLE); // spinner Problem Type
	}

	@SuppressWarnings("deprecation")
	private void populateSpinners() {
		// Problem Type
		String[] options = ProblemType.getTypeLabelArray();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), LayoutIds.spinnerItem, options);
		problemTypeSpinner.setAdapter(adapter);

		// Mandant
		String[] mandantNames = ticketData.getMandantNames();
		// With more than one mandant the spinner lists them and preselects the ticket's stored
		// index. Otherwise the spinner is removed from the layout and a fixed text shows the only
		// name, or stays empty when there are none.
		if (mandantNames.length > 1) {
			adapter = new ArrayAdapter<String>(getActivity(), LayoutIds.spinnerItem, mandantNames);
			mandantSpinner.setAdapter(adapter);
			int selectedMandantIndex = ticketData.getMandantIndex();
			mandantSpinner.setSelection(selectedMandantIndex);
		} else {
			TextView mandantNameField = (TextView) dialogView.findViewById(ItemIds.mandantNameField);
			mandantNameField.setVisibility(View.VISIBLE);
			mandantSpinner.setVisibility(View.GONE);
			if (mandantNames.length > 0) {
				mandantNameField.setText(mandantNames[0]);
			}
		}

		// set label
		TextView label = (TextView) dialogView.findViewById(ItemIds.mandantLabel);
		label.setText(Localizer.getCommon().get("label.portal.mandant"));
	}

	public void setHeaderText(final String text) {
		TextView messageView = (TextView) dialogView.findViewById(ItemIds.headerText);
		// Does nothing if the layout has no header view; a null text is shown as empty.
		if (messageView == null)
			return;
		messageView.setText(text == null ? "" : text);
	}

	public void setDetailsText(final String text) {
		TextView detailsView = (TextView) dialogView.findViewById(ItemIds.detailsText);
		if (detailsView == null)
			return;
		detailsView.setText(text == null ? "" : text);
	}

	public void showMessage(final String text) {
		AppContext.getInstance().getMenu().showAlert(text);
	}

	protected void setupSendButton(final String text) {
		Button sendButton = (Button) dialogView.findViewById(ItemIds.sendButton);
		sendButton.setText(text);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// submit validates again before sending.
				if (validateInput()) {
					submit();
				}
			}
		});
	}

	protected void setupCancelButton(final String text) {
		Button sendButton = (Button) dialogView.findViewById(ItemIds.cancelButton);
		sendButton.setText(text);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
			}
		});
	}

	/**
	 * Checks run in this order: email, mandant, name, problem type, description. The first failure
	 * shows one message and stops the checks. Position 0 of the problem type spinner counts as no
	 * type chosen. An exception from a check is logged.
	 */
	private boolean validateInput() {
		boolean valid = true;
		try {
			if (!TextUtils.isEmail(emailField.getText().toString())) {
				showMessage(Localizer.getCommon().get("message.ticket.noEmail"));
				valid = false;
			} else if (getMandantIndex() < 0 && AppContext.getInstance().isMandantConfigured()) {
				showMessage(Localizer.getCommon().get("message.ticket.noMandant"));
				valid = false;
			} else if (nameField.getText().length() == 0) {
				showMessage(Localizer.getCommon().get("message.ticket.noName"));
				valid = false;
			} else if (problemTypeSpinner.getSelectedItemPosition() == 0) {
				showMessage(Localizer.getCommon().get("message.ticket.noType"));
				valid = false;
			} else if (descriptionField.getText().length() == 0) {
				showMessage(Localizer.getCommon().get("message.ticket.noGoodDescription.title"));
				valid = false;
			}
		} catch (Exception e) {
			log.error(e);
		}
		return valid;
	}

	protected void submit() {
		if (validateInput()) {
			saveInput();
			// This dialog is the send listener, so onReportSent closes it.
			ProblemReportSender captureSender = new ProblemReportSender(this);
			captureSender.sendReport(ticketData, activity);
		}
	}

	private void saveInput() {
		ticketData.setName(nameField.getText().toString());
		ticketData.setEmail(emailField.getText().toString());
		ticketData.setDescription(descriptionField.getText().toString());
		// Stores the category as the spinner position, which follows the order of
		// ProblemType.getTypeLabelArray.
		ticketData.setCategoryIndex(problemTypeSpinner.getSelectedItemPosition());
		ticketData.setMandantIndex(getMandantIndex());
	}

	/**
	 * No names gives -1, one name gives 0 without reading the hidden spinner, and several names
	 * give the spinner position, for example 2 for the third entry.
	 */
	public int getMandantIndex() {
		String[] mandantNames = ticketData.getMandantNames();
		if (mandantNames.length < 1) {
			return -1;
		} else if (mandantNames.length == 1) {
			return 0;
		} else {
			return mandantSpinner.getSelectedItemPosition();
		}
	}

	@Override
	public void onReportSent() {
		// Closes the dialog when the sender calls back.
		dismiss();
	}

}
