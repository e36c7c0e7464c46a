/*
 * Builds and drives the form for creating or editing a user topic, with a title field, a URL field
 * and a template spinner. The Bundle from the dialog sets edit mode and URL-versus-page, which
 * decide which sections stay visible. The dialog then injects the controller, topic, template
 * names and starting title through setters. On save the form checks the title and calls the
 * controller to add, edit or rename a topic. It then publishes "reloadTopics" and, for new topics,
 * "topicChanged" on the event bus, and asks the dialog to dismiss.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.cloud.AmazonS3Sync;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.board.UserTopicController;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTopicView {

	/**
	 * Localizer key of the label used as the leading template entry, which never changes the
	 * title.
	 */
	public static String emptyPageKey = "label.userTopic.emptyPage";

	private EditText urlField;
	private EditText titleField;
	private Spinner templateSpinner;
	private ILPTopic topic;
	private UserTopicController repository;
	private Button saveButton;
	private List<String> templates = new ArrayList<String>();
	private ArrayAdapter<String> templateAdapter;
	/**
	 * Template name passed to createPageTopic, which stays null until a position other than 0 is
	 * chosen.
	 */
	private String selectedTemplate;
	private String initialTitle;
	private View view;
	private Activity activity;
	private DismissListener dismissListener;
	private boolean editMode = false;
	protected EventBus host;

	public UserTopicView(Activity activity, Bundle model, DismissListener listener, EventBus host) {
		super();

		this.activity = activity;
		this.dismissListener = listener;
		this.host = host;
		// Seeding the list with the empty-page label gives the spinner one entry before
		// setTemplates supplies real ones.
		this.getTemplates().add(Localizer.getCommon().get(emptyPageKey));
		editMode = model.getBoolean("isEditMode");
		initViews(model);
	}

	private void initViews(Bundle model) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The simple-UI setting picks one of two form layouts, and both must contain every view id
		// looked up below.
		int template = ApplicationSettings.getInstance().isSimpleUi() ? ResourceIds.LayoutIds.user_topic_form_simple : ResourceIds.LayoutIds.user_topic_form;
		view = inflater.inflate(template, null, false);
		AppContext.getInstance().getMenu().setContentView(view);

		TextView titleLabel = (TextView) view.findViewById(ResourceIds.ItemIds.title_label);
		titleLabel.setText(Localizer.getCommon().get("label.title"));

		TextView iconLabel = (TextView) view.findViewById(ResourceIds.ItemIds.details_label);
		iconLabel.setText(Localizer.getCommon().get("label.userTopic.details"));

		titleField = (EditText) view.findViewById(ResourceIds.ItemIds.title_text);

		if (initialTitle != null) {
			titleField.append(initialTitle);
		}

		if (this.getTemplates().size() > 0) {
			LinearLayout templateHolder = (LinearLayout) view.findViewById(ResourceIds.ItemIds.template_holder);
			templateHolder.setVisibility(View.VISIBLE);
			templateAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, templates);
			templateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			TextView templateLabel = (TextView) view.findViewById(ResourceIds.ItemIds.template_label);
			templateLabel.setText(Localizer.getCommon().get("label.userTopic.template"));

			templateSpinner = (Spinner) view.findViewById(ResourceIds.ItemIds.template_spinner);
			templateSpinner.setAdapter(templateAdapter);

			templateSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (templates.size() > templateSpinner.getSelectedItemPosition()) {
						// the first entry leaves the title untouched
						if (position == 0) {
							return;
						}

						// Example: with templates ["Empty page", "Meeting"], choosing position 1
						// stores "Meeting" and sets the title to "Meeting " followed by the
						// current date and time as NumberParser formats it.
						selectedTemplate = templates.get(templateSpinner.getSelectedItemPosition());
						titleField.setText(selectedTemplate + " " + NumberParser.formatDateTime(new Date()));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// do nothing
				}
			});
		} else {
			LinearLayout templateHolder = (LinearLayout) view.findViewById(ResourceIds.ItemIds.template_holder);
			templateHolder.setVisibility(View.GONE);
		}

		TextView urlLabel = (TextView) view.findViewById(ResourceIds.ItemIds.url_label);
		urlLabel.setText(Localizer.getCommon().get("label.url"));

		urlField = (EditText) view.findViewById(ResourceIds.ItemIds.url_field);

		// URL topics show their URL and title and in edit mode hide the template section, while
		// other topics in edit mode show only the title and hide both URL and template sections.
		if (model != null) {
			String title = model.getString("title");
			String url = model.getString("url");

			boolean isUrl = model.getBoolean("isUrl");

			if (isUrl) {
				urlField.setText(url);
				titleField.setText(title);
				if (editMode) {
					LinearLayout templateHolder = (LinearLayout) view.findViewById(ResourceIds.ItemIds.template_holder);
					templateHolder.setVisibility(View.GONE);
				}
			} else {
				titleField.setText(title);
				if (editMode) {
					LinearLayout urlHolder = (LinearLayout) view.findViewById(ResourceIds.ItemIds.url_holder);
					urlHolder.setVisibility(View.GONE);

					LinearLayout templateHolder = (LinearLayout) view.findViewById(ResourceIds.ItemIds.template_holder);
					templateHolder.setVisibility(View.GONE);
				}
			}
		}

		setupButton(model);
	}

	protected void setupButton(Bundle args) {
		saveButton = (Button) view.findViewById(ResourceIds.ItemIds.save_button);
		// The label key follows editMode, one label for adding a page and another for editing.
		String key = "label.tooltip.add.page";
		if (editMode) {
			key = "label.userTopic.editPage";
		}
		String topicLabel = Localizer.getCommon().get(key);
		saveButton.setText(topicLabel);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty URL field saves as a page topic (tag ""), and any other text saves as a
				// URL topic (tag "url").
				if (urlField.getText().toString().isEmpty()) {
					UserTopicView.this.save("");
				} else {
					UserTopicView.this.save("url");
				}
			}
		});
	}

	protected void save(String tag) {
		// A failed title check shows a message and keeps the form open, and an exception from the
		// controller is logged and also leaves it open, because dismiss is reached only after the
		// save steps finish.
		hideKeyboard();
		try {
			if (validateTitle()) {
				String title = getTitle();
				String url = getUrl();
				ILPTopic topic = null;
				if (title != null && title.length() > 0) {
					// Editing changes this.topic in place and stamps its last-update time, then
					// publishes "reloadTopics" with an empty map; the local topic stays null, so
					// no "topicChanged" follows.
					if (editMode) {
						this.topic.setLastUpdate(new Date());
						if (tag.equals("url")) {
							if (url != null && url.length() > 0) {
								getRepository().editUrlTopic(title, url, this.topic);
							}
						} else {
							getRepository().renameTopic(title, this.topic);
						}
						host.publish("reloadTopics", new HashMap<String, Object>());
					} else {
						if (tag.equals("url")) {
							if (url != null && url.length() > 0) {
								topic = getRepository().addUrlTopic(title, url);
							}
						} else {
							// selectedTemplate may still be null here when no template other than
							// position 0 was ever picked.
							topic = getRepository().createPageTopic(title, selectedTemplate);
						}
					}
				}
				// Only a newly created topic reaches this, and listeners find it under the "topic"
				// key.
				if (topic != null) {
					Map<String, Object> data = new HashMap<>();
					data.put("topic", topic);
					host.publish("reloadTopics", data);
					host.publish("topicChanged", data);
				}
				// Dismisses after any passed title check, whether or not the controller returned a
				// topic.
				dismissListener.onDismiss();
			}
		} catch (Exception e) {
			AmazonS3Sync.logger.error("Error while adding userTopic", e);
		}
	}

	private boolean validateTitle() {
		boolean noError = true;
		// Only an empty title is rejected, so whitespace-only text passes.
		if (titleField.getText().length() == 0) {
			showError(Localizer.getCommon().get("message.userTopic.title.empty"));
			noError = false;
		}
		return noError;
	}

	private void hideKeyboard() {
		// Hides the keyboard only while an EditText holds focus, and the URL field's window token
		// serves because all fields share the form's window.
		if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(urlField.getWindowToken(), 0);
		}
	}

	public void showError(String message) {
		AppContext.getInstance().getMenu().showMessage(message);
	}

	public String getTitle() {
		return titleField.getText().toString();
	}

	public String getUrl() {
		return urlField.getText().toString();
	}

	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}

	public UserTopicController getRepository() {
		return repository;
	}

	public void setRepository(UserTopicController repository) {
		this.repository = repository;
	}

	public List<String> getTemplates() {
		return templates;
	}

	/**
	 * Replaces the list rather than copying it. An empty list gets the empty-page label inserted
	 * so the spinner keeps an entry, and a new adapter rebinds the spinner.
	 */
	public void setTemplates(List<String> templates) {
		this.templates = templates;
		if (templates.size() < 1) {
			templates.add(0, Localizer.getCommon().get("label.userTopic.emptyPage"));
		}
		templateAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, templates);
		templateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		templateSpinner.setAdapter(templateAdapter);
	}

	/**
	 * Replaces the title text and puts the cursor at its end, and initialTitle must not be null
	 * because its length is read.
	 */
	public void setInitialTitle(String initialTitle) {
		this.initialTitle = initialTitle;
		titleField.setText(this.initialTitle);
		titleField.setSelection(initialTitle.length());
	}

	public interface DismissListener {
		public void onDismiss();
	}

	public View getView() {
		return view;
	}
}
