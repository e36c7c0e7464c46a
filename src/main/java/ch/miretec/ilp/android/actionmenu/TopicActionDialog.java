/*
 * Offers the actions for one topic in a popup list. onCreateView reads the topic from the "topic"
 * argument and takes its issue from it. Page and tag navigation appear when the issue enables
 * them, while share, send and delete appear only for user topics, and the two copy entries always
 * appear. A tap dismisses the popup, and handleActionSelected matches the tapped label text to an
 * action. Deleting asks for confirmation, picks the topic that becomes current, deletes through
 * UserTopicController and broadcasts the change.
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
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.ServiceException;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.NavigatorBase;
import ch.miretec.ilp.board.UserTopicController;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.sharing.SharingManager;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class TopicActionDialog extends AbstractPopupDialog {

	private static Logger LOG= Logger.getLogger(TopicActionDialog.class);

	private NavigatorBase clipboardHandler;
	private ILPTopic topic;
	private ILPIssueDef issue;
	// Localized labels of the offered actions; a selection is matched against them
	private List<String> actionLabels;
	
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(AppResources.LayoutIds.ACTION_DIALOG, container);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v= super.onCreateView(inflater, container, savedInstanceState);
		
		if (getArguments()!=null) {
			Bundle extras= getArguments();
			topic= (ILPTopic)extras.getSerializable("topic");
			// The issue always comes from the topic, and the issue checks below depend on it.
			issue= topic.getIssue();
		}
		ListView lv= (ListView)v.findViewById(AppResources.ViewIds.ACTION_LIST);
		
		actionLabels= new ArrayList<String>();
		// Reads an attribute or property of the issue and treats a missing key as false.
		if (issue.attributeOrPropertyBooleanForKey_defaultValue("toolbarGotoPage", false)) {
			actionLabels.add(Localizer.getCommon().get("label.toolitem.goto.pageNumber"));
		}
		if (issue.attributeOrPropertyBooleanForKey_defaultValue("toolbarGotoTag", false)) {
			actionLabels.add(Localizer.getCommon().get("label.toolitem.goto.tag"));
		}
		if (topic!=null && topic.isUserTopic()) {
			boolean bisLicensed= BookSession.getInstance().isLicensed();
			boolean sAvailable= SyncFolders.isAmazonS3Available();
			// Sharing is offered only when the session is licensed and cloud storage is available.
			if (bisLicensed && sAvailable) {
				actionLabels.add(Localizer.getCommon().get("label.toolitem.share.topic"));
			}
			actionLabels.add(Localizer.getCommon().get("label.toolitem.send"));
			actionLabels.add(Localizer.getCommon().get("label.tooltip.delete.page"));
		}
		// The copy entries are added for every topic and always come last.
		actionLabels.add(Localizer.getCommon().get("label.toolitem.copy.topic.application.url"));
		actionLabels.add(Localizer.getCommon().get("label.toolitem.copy.topic.application.url.formatted"));

		ArrayAdapter<String> aa= new ArrayAdapter<String>(getActivity(), AppResources.LayoutIds.LIST_ITEM, actionLabels);
		lv.setAdapter(aa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TopicActionDialog.this.dismiss();
				handleActionSelected(position);
			}
		});
		return v;
    }
	
	protected void handleActionSelected(int index) {
		// The action is found by comparing label text, so when two labels have the same text the
		// earlier branch wins.
		String label= actionLabels.get(index);
		
		if (label.equals(Localizer.getCommon().get("label.toolitem.goto.pageNumber"))) {
			clipboardHandler.gotoPageNumber(issue);
		}
		else if (label.equals(Localizer.getCommon().get("label.toolitem.goto.tag"))) {
			clipboardHandler.gotoTag(issue);
		}
		else if (label.equals(Localizer.getCommon().get("label.toolitem.copy.topic.application.url"))) {
			clipboardHandler.copyTopicUrl(topic);
		}
		else if (label.equals(Localizer.getCommon().get("label.toolitem.copy.topic.application.url.formatted"))) {
			clipboardHandler.copyTopicLink(topic);
		}
		else if (label.equals(Localizer.getCommon().get("label.toolitem.send"))) {
			sendTopicMail();
		}
		else if (label.equals(Localizer.getCommon().get("label.toolitem.share.topic"))) {
			SharingManager.getInstance().shareTopics(Arrays.asList(new ILPTopic[]{topic}));
		}
		else if (label.equals(Localizer.getCommon().get("label.tooltip.delete.page"))) {
			deleteTopic();
		}
		else {
	        LOG.error("Undefined case in handleActionMenu: " + index);
		}
	}
	
	private void sendTopicMail() {
		// For user topics, "storeCurrentTopic" and "storeCurrentExercise" events carrying the
		// issue are sent before the resource data is read.
		if (topic.isUserTopic()) {
			Map<String,Object> params= new HashMap<String,Object>();		
			params.put("issue", issue);
			AppState.getInstance().getEnvironment().sendEvent("storeCurrentTopic", params);
			AppState.getInstance().getEnvironment().sendEvent("storeCurrentExercise", params);
		}
		
		String subject= topic.getFullTitle();
		ApplicationSettings settings= ApplicationSettings.getInstance();
		String recipient= settings.getExerciseEmail();
		// The mail content is the raw data string of the topic's resource, and the body is
		// extracted from it as in the exercise dialog.
		String html= topic.getResource().getDataString();
        String body;

        try {
    		// Only the content of the body element goes into the mail
    		if (html.contains("<body")) {
    			body= TextUtils.substringAfter(html, "<body");
    			body= TextUtils.substringAfter(body, ">");
    			html= body;
    		}
    		// The conversion and the send share one try block, so a ServiceException from either
    		// shows the failure alert.
    		body= HtmlText.toFormattedText(html);
    		// Line breaks become <br>: the mail sender reads the body as HTML.
    		body= body.replace(SystemUtils.LINE_SEPARATOR, "<br>");
    		AppState state= AppState.getInstance();
    		state.getEnvironment().getReportSender().sendReportTo(body, subject, recipient);
    		LOG.info("Sending user topic mail");
        }
        catch (ServiceException e) {
        	AppContext ctx= AppContext.getInstance();
        	ctx.getMenu().showAlertFormatted("message.email.failed");
        }
	}


	/**
	 * Does nothing for a null or non-user topic, or when the user declines the question, which
	 * shows the topic's title.
	 */
	protected void deleteTopic() {
		if (topic==null || !topic.isUserTopic()) {
			return;
		}
		AppContext appContext= AppContext.getInstance();
		
		if (!appContext.getMenu().askLegacyQuestion("message.deleteUserTopicWithTitle", topic.getTitle())) {
			return;
		}
		// The topic before this one becomes current, unless this is a sub topic
		int order= topic.getOrder();
		// A top-level topic at order 5 looks up order 4, while a topic with a sub order looks up
		// order 5.
		int newOrder= (topic.getSubOrder()==null) ? order - 1 : order;
		
		try {
			
			// The lookup runs before the delete, so a SchemaException here skips the deletion too.
			ILPTopic newCurrentTopic= BookRepository.getInstance().getTopicByOrder(new Integer(newOrder), topic.getIssue());
			UserTopicController controller= new UserTopicController(topic);
			controller.deleteTopic(topic);
			// When no topic exists at the computed order, the topic is still deleted but nothing
			// is broadcast.
			if (newCurrentTopic!=null) broadcastTopicChange(newCurrentTopic);
		}
		catch (SchemaException e) {
			LOG.warn("Could not fetch topic: " + topic.getIssue() + e.toString());
		}
	}
	
	
	/**
	 * Both requests share one map, with force set to true, and the topic reload is requested
	 * before the topicChanged event.
	 */
	protected void broadcastTopicChange(ILPTopic newCurrentTopic) {
		Map<String,Object> params= new HashMap<String,Object>();		
		params.put("topic", newCurrentTopic);
		params.put("force", true);
		params.put("issue", newCurrentTopic.getIssue());
		AppState.getInstance().getEnvironment().requestEvent("reloadTopics", params);
		AppState.getInstance().getEnvironment().requestEvent("topicChanged", params);
	}

	/**
	 * Must be set before the goto or copy actions are chosen, because they call this handler
	 * directly.
	 */
	public void setClipboardHandler(NavigatorBase clipboardHandler) {
		this.clipboardHandler= clipboardHandler;
		
	}
	
}
