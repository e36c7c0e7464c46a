/*
 * Shows a centered, fixed-size dialog that hosts a UserTopicView form for adding or editing a user
 * topic. The fragment arguments carry the topic primary key and a title. onCreate looks up the
 * topic and builds a controller with its templates, and onCreateView hands the topic, controller,
 * template names and title to the form. The event bus taken in onAttach goes to the form, which
 * publishes on it when saving and closes the dialog through a dismiss callback.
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
import android.widget.FrameLayout;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.helper.UpdateChecker;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.board.UserTopicController;

import org.apache.log4j.Logger;

public class AddUserTopicDialog extends DialogFragment {

	private static Logger log = Logger.getLogger(AddUserTopicDialog.class);

	private UserTopicController repository;
	private ILPTopic topic;
	private String title;

	private UserTopicView form;

	protected EventBus host;

	public AddUserTopicDialog() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities that do not provide an event bus leave host null.
		if (activity instanceof EventBusProvider) {
			host = ((EventBusProvider) activity).getEventBus();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, ResourceIds.AnimStyleIds.dialog_theme);

		Bundle args = getArguments();
		int topicPk = args.getInt("topic");
		title = args.getString("title");
		// A failure in the lookup or in template loading is only logged, and topic and repository
		// stay null, yet the form still opens.
		try {
			topic = BookRepository.getInstance().getTopicByPk(topicPk);
			if (topic != null) {
				repository = new UserTopicController(topic);
				repository.loadTemplates();
			}
		} catch (Exception e) {
			log.error("Could not parse add user topic arguments, reason: " + e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View formView = inflater.inflate(ResourceIds.LayoutIds.add_user_topic_dialog, container, true);

		Window window = getDialog().getWindow();
		window.setGravity(Gravity.CENTER);

		float density = getResources().getDisplayMetrics().density;
		WindowManager.LayoutParams params = window.getAttributes();
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		// Size is given in density-independent units, so at density 2.0 the window is 1600 by 700
		// pixels.
		params.width = (int) (density * 800);
		params.height = (int) (density * 350);
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = UpdateChecker.SCALE_FACTOR;

		// Must come before the dialog receives its content, which the framework sets after
		// onCreateView returns.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		window.setAttributes(params);

		UserTopicView.DismissListener dismissListener = new UserTopicView.DismissListener() {

			@Override
			public void onDismiss() {
				AddUserTopicDialog.this.dismiss();
			}
		};

		Bundle args = getArguments();
		// The fragment tag goes to the form as the "action" entry of the same arguments Bundle.
		args.putString("action", getTag());
		form = new UserTopicView(getActivity(), args, dismissListener, host);

		FrameLayout contentHolder = (FrameLayout) formView.findViewById(ResourceIds.ItemIds.content_holder);
		contentHolder.addView(form.getView(), 0);

		form.setRepository(repository);
		form.setTopic(topic);
		// Without a controller the form keeps its single seeded template entry.
		if (repository != null) {
			form.setTemplates(repository.getPageNames());
		}
		// Runs last so the given title replaces whatever the form put in the title field, with the
		// cursor placed after it.
		form.setInitialTitle(title);

		return formView;
	}
}
