/*
 * Offers the actions for one exercise in a popup list. onCreateView reads the exercise and its
 * group from the arguments and builds the localized action labels. Which labels appear depends on
 * license features, the exercise's content and access to the group. A tap dismisses the popup, and
 * handleActionSelected maps the tapped label back to an action. The actions copy links through the
 * clipboard handler, mail rendered answers, delete the exercise, reset, copy or share answers, or
 * toggle statistics through app events. Both handlers must be set through their setters before an
 * action that uses them is chosen.
 */
package ch.miretec.ilp.android.actionmenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.miretec.ilp.android.app.AppResources;
import ch.miretec.ilp.android.exercise.toc.ExerciseListFragment;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.text.AbstractNotifier;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.ServiceException;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.NavigatorBase;
import ch.miretec.ilp.exercise.render.ExerciseRenderer;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.sharing.SharingManager;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class ExerciseActionDialog extends AbstractPopupDialog {

	private static Logger LOG= Logger.getLogger(ExerciseActionDialog.class);

	/**
	 * Receives the copy-URL and copy-link actions, and is supplied through setClipboardHandler.
	 */
	private NavigatorBase clipboardHandler;
	/**
	 * Reloaded after a delete so the exercise list no longer shows the removed exercise.
	 */
	private ExerciseListFragment refreshHandler;
	private ILPExercise exercise;
	/**
	 * Taken from the exercise itself, not from a separate argument.
	 */
	private ILPIssueDef issue;
	private ILPExercise.ExerciseGroup exerciseGroup;
	// Localized labels of the offered actions; a selection is matched against them
	private List<String> actionLabels;
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(AppResources.LayoutIds.ACTION_DIALOG, container);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class inflates the content and positions the window first, and the arguments
		// are read only afterwards.
		View v= super.onCreateView(inflater, container, savedInstanceState);
		
		if (getArguments()!=null) {
			Bundle extras=  getArguments();
			exercise= (ILPExercise)extras.getSerializable("exercise");
			// The group travels as an int under "exercise_group" and is turned back into a group
			// with ExerciseGroup.get.
			exerciseGroup= ILPExercise.ExerciseGroup.get(extras.getInt("exercise_group"));
			issue= exercise.getIssue();
		}
		ListView lv= (ListView)v.findViewById(AppResources.ViewIds.ACTION_LIST);
		
		// The order of the additions sets the list order, and a tapped position is resolved only
		// through these labels.
		actionLabels= new ArrayList<String>();
		if (CourseAccess.isFeatureEnabledForExercise(LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_STATISTICS_POPUP, exercise)) {
			actionLabels.add(Localizer.getCommon().get("label.tooltip.showStatistics"));	
		}
		actionLabels.add(Localizer.getCommon().get("label.toolitem.send"));
		// Delete is offered only for an exercise without valid content.
		if (exercise!=null && !exercise.hasValidContent()) {
			actionLabels.add(Localizer.getCommon().get("label.toolitem.deleteExercise"));
		}
		actionLabels.add(Localizer.getCommon().get("label.toolitem.copy.exercise.application.url"));
		actionLabels.add(Localizer.getCommon().get("label.toolitem.copy.exercise.application.url.formatted"));
		actionLabels.add(Localizer.getCommon().get("label.exercisesFilter.reset"));

		// Sharing needs a licensed session, and its label embeds the group's plural name.
		if (BookSession.getInstance().isLicensed()) {
			String s= exerciseGroup.localizedPluralName();
			actionLabels.add(Localizer.getCommon().getFormatted("label.exercises.share.answers.issue", s));
		}
		// Copying answers needs both access to the group in this issue and the catalog feature.
		boolean accessible= CourseAccess.canAccessExerciseGroup(issue, exerciseGroup);
		boolean enabled= BookSession.getInstance().getCatalog().isFeatureEnabled(LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE);
		if (accessible && enabled) {
			String s= exerciseGroup.localizedPluralName();
			actionLabels.add(Localizer.getCommon().getFormatted("label.exercises.copy.answers.issue", s));
		}
		
		ArrayAdapter<String> aa= new ArrayAdapter<String>(getActivity(), AppResources.LayoutIds.LIST_ITEM, actionLabels);
		lv.setAdapter(aa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup closes before the action runs, so any confirmation the action asks for
				// appears on its own.
				ExerciseActionDialog.this.dismiss();
				handleActionSelected(position);
			}
		});
		return v;
    }
	
	protected void handleActionSelected(int index) {
		// Dispatch goes by label text, not position. The share and copy labels are rebuilt with
		// getFormatted and must match the ones built in onCreateView. If two labels have the same text,
		// the earlier branch wins.
		String label= actionLabels.get(index);
		
		if (label.equals(Localizer.getCommon().get("label.toolitem.copy.exercise.application.url"))) {
			clipboardHandler.copyExerciseUrl(exercise);
		}
		else if (label.equals(Localizer.getCommon().get("label.toolitem.copy.exercise.application.url.formatted"))) {
			clipboardHandler.copyExerciseLink(exercise);
		}
		else if (label.equals(Localizer.getCommon().get("label.toolitem.send"))) {
			sendExerciseMail();
		}
		else if (label.equals(Localizer.getCommon().get("label.toolitem.deleteExercise"))) {
			// The exercise is removed from the repository first, and the refresh handler then
			// reloads the list.
			BookRepository.getInstance().deleteExercise(exercise);
			refreshHandler.reloadContent();
		} 
		else if (label.equals(Localizer.getCommon().get("label.exercisesFilter.reset"))) {
			resetAnswers();
		} 
		else if (label.equals(Localizer.getCommon().getFormatted("label.exercises.copy.answers.issue", exerciseGroup.localizedPluralName()))) {
			copyAnswers();
		} 
		else if (label.equals(Localizer.getCommon().getFormatted("label.exercises.share.answers.issue", exerciseGroup.localizedPluralName()))) {
			shareAnswers();
		}
		else if (label.equals(Localizer.getCommon().get("label.tooltip.showStatistics"))) {
			// The statistics toggle is sent as an event with an empty parameter map.
			AppState.getInstance().getEnvironment().sendEvent("exerciseToggleStatistics", new HashMap<String,Object>());
		}
		else {
	        // Reached only when the tapped label matches none of the labels above.
	        LOG.error("Undefined case in handleActionMenu: " + index);
		}
	}

	/**
	 * Fetches every exercise of this issue in the current group and passes the list to
	 * SharingManager. A SchemaException is only logged, and nothing is shared.
	 */
	private void shareAnswers() {
		LOG.info("Share solutions from all supported exercise types in current exercise group");
		List<ILPExercise> l;
		try {
			l= BookRepository.getInstance().findExercisesInGroup(issue, exerciseGroup);
			SharingManager.getInstance().shareExerciseAnswers(l);
		} catch (SchemaException e) {
			LOG.error("Could not fetch exercises for issue and group, reason: ", e);
		}
	}

	private void copyAnswers() {
		LOG.info("Copy solutions from all supported exercise types in current exercise group");
		// Declared final so the listener can add "onlyEmpty" to the same map before sending it.
		final Map<String,Object> params= new HashMap<String,Object>();
		params.put("issue", issue);
		params.put("exerciseGroup", exerciseGroup);
		AppContext ctx= AppContext.getInstance();
		// Option 0 overrides all answers, option 1 only fills empty ones
		ctx.getMenu().showOptions(new AbstractNotifier.SelectionListener() {
			@Override
			public void onIndexSelected(int index) {
				// Both options send the same event with issue, group and the onlyEmpty flag, while
				// any other index, such as cancel, sends nothing.
				switch (index) {
					case 0: {
						params.put("onlyEmpty", false);
						AppState.getInstance().getEnvironment().sendEvent("exerciseShareAllAnswers", params);
						break;
					}
					case 1: {
						params.put("onlyEmpty", true);
						AppState.getInstance().getEnvironment().sendEvent("exerciseShareAllAnswers", params);
						break;
					}
				}
			}
		}, "message.confirm.copy.answers", "title.confirmation", "label.override.all", "label.override.empty", "label.cancel");
		
	}
	
	/**
	 * Asks for confirmation, and only index 0 (OK) acts on the answer.
	 */
	public void resetAnswers() {
		AppContext ctx= AppContext.getInstance();
		ctx.getMenu().showOptions(new AbstractNotifier.SelectionListener() {
			@Override
			public void onIndexSelected(int index) {
				switch (index) {
					case 0: {
						// Marks the user answers of the whole issue as deleted across all groups,
						// then randomizes the exercises of the current group only.
						BookRepository.getInstance().markAnswersDeleted(issue, ILPAnswer.AnswerType.ANSWER_TYPE_USER, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);				
						ILPInitializer.getInstance().randomizeExercises(issue, exerciseGroup);
						try {
							BookRepository.getInstance().updateTouchDate(issue);
						} catch (SchemaException e) {
							// A failed touch-date update is only logged, and the reload still
							// runs.
							LOG.error("Could not touch issue " + issue, e);
						}
						reloadExercise();
						break;
					}
				}
			}
		}, "message.confirm.reset.answers", "title.confirmation", "label.ok", "label.cancel");
	}
	
    
	/**
	 * Sends a "reloadExercise" event whose parameters carry only the issue.
	 */
	private void reloadExercise() {
		Map<String,Object> params= new HashMap<String,Object>();		
		params.put("issue", issue);
		AppState.getInstance().getEnvironment().sendEvent("reloadExercise", params);
	}

	/**
	 * Gathers the processed exercises of the issue and group, renders their answers to HTML and
	 * sends them to the configured exercise email address. The method returns early with a log
	 * entry when the lookup fails, and with a message when nothing has been processed yet.
	 */
	private void sendExerciseMail() {
		List<ILPExercise> result;
		try {
			result= BookRepository.getInstance().findProcessedExercises(issue, exerciseGroup);
		} catch (SchemaException e) {
			LOG.error("Could not fetch processed exercises", e);
			return;
		}
		AppContext ctx= AppContext.getInstance();
		if (result.size()==0) {
			ctx.getMenu().showFormatted("message.select.exercises");
			return;
		}
		String gname= exerciseGroup.localizedPluralName();
		// Locale.ENGLISH fixes the formatting, so a group named "Exercises" and an issue titled
		// "Unit 3" give the subject "Exercises Unit 3".
		String subject= String.format(Locale.ENGLISH, "%s %s", gname, issue.getTitle());
		ApplicationSettings settings= ApplicationSettings.getInstance();
		String recipient= settings.getExerciseEmail();
      
        String html= ExerciseRenderer.renderAnswers(result, exerciseGroup, issue);
        try {
    		// Only the content of the body element goes into the mail
    		if (html.contains("<body")) {
    			String body= TextUtils.substringAfter(html, "<body");
    			body= TextUtils.substringAfter(body, ">");
    			html= body;
    		}
    		String body= HtmlText.toFormattedText(html);
    		// Line breaks become <br>: the mail sender reads the body as HTML.
    		body= body.replace(SystemUtils.LINE_SEPARATOR, "<br>");
    		AppState state= AppState.getInstance();
    		state.getEnvironment().getReportSender().sendReportTo(body, subject, recipient);
    		LOG.info("Sending user topic mail");
        }
        catch (ServiceException e) {
        	// A ServiceException from the conversion or the send shows an alert instead of a log
        	// entry.
        	ctx.getMenu().showAlertFormatted("message.email.failed");
        }
	}

	/**
	 * Must be set before a copy action is chosen, because those actions call this handler
	 * directly.
	 */
	public void setClipboardHandler(NavigatorBase clipboardHandler) {
		this.clipboardHandler= clipboardHandler;
		
	}

	/**
	 * Must be set before the delete action is chosen, because it reloads this fragment.
	 */
	public void setRefreshHandler(ExerciseListFragment refreshHandler) {
		this.refreshHandler= refreshHandler;
	}
	
}
