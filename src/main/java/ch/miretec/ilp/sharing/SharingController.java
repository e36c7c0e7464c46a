package ch.miretec.ilp.sharing;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.AnnotationBrowser;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.cloud.CloudServiceType.CloudServiceKind;
import ch.miretec.ilp.base.cloud.RemotePaths;
import ch.miretec.ilp.base.cloud.SharingService;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.AbstractNotifier.Callback;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ServiceException;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.text.SearchUrls.NavigationType;
import ch.miretec.ilp.board.BaseBookPresenter.NoteView;
import ch.miretec.ilp.board.render.ActionLink;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.board.render.MessageBox.MessageState;
import ch.miretec.ilp.board.render.MessageBox.MessageTarget;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_Group;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.sharing.SharingManager;
import ch.miretec.ilp.book.sync.CourseSynchronizer;
import ch.miretec.ilp.book.sync.SynchBackup;
import ch.miretec.ilp.settings.AppState;

import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Web page whose renderer is a SharingSidePopView. Members used here but not declared here, such
 * as browser, context, LOG, pageLoaded and the message, busy and cloud-session helpers, come from
 * the WebPage hierarchy. Several methods read and write these members from background threads as
 * well as from the thread that calls handleUrl.
 */
public class SharingController extends WebPage {

	/**
	 * The local database
	 */
	private BookRepository dao = BookRepository.getInstance();
	
	/**
	 * Delegates to getSharingView, which reads super.getRenderer(), so this override does not call
	 * itself again.
	 */
	@Override
	public PageRenderer getRenderer(){
		return getSharingView();
	}
	
	public SharingController(AnnotationBrowser browser, NoteView view) {
		super(browser, view);
		// The renderer is installed here in the constructor. getSharingView depends on it still
		// being a SharingSidePopView.
		this.setRenderer(new SharingSidePopView(this));
	}

	public SharingSidePopView getSharingView(){
		// The cast fails with a ClassCastException if something later replaces the renderer with
		// another PageRenderer type.
		return (SharingSidePopView) super.getRenderer();
	}
	
	String sharingCssClass(ILPSharing sharing){
		// The CSS class depends only on the shared model's type, so every sharing of the same
		// model type gets the same class.
		return sharing.getSharedModelType().getCssClass();
	}
	
	/**
	 * Chooses the first sharing page from seven flags read from settings, license, repository and
	 * session. Every branch also sends a SharingIconSelected event so the icon bar highlights the
	 * matching entry.
	 */
	public void showSharingPage(){
		ILPUser currentUser = BookSession.getInstance().getCurrentUser();
		
		boolean hasCredentials = AuthSettings.getInstance().hasCredentials();
		boolean isLinked = AppContext.getInstance().getFolders().isLinked();
		// Here, being licensed means the license carries a group-create limit.
		boolean isLicensed = CourseSettings.getInstance().getLicense().hasGroupCreateLimit();
		boolean hasUnsentTransactions = SharingManager.getInstance().hasUnsentTransaction();
		// Loads every sharing transaction only to test whether there is at least one.
		boolean hasTransactions = BookRepository.getInstance().findAllSharingTransactions().size() > 0;
		boolean hasOwnedGroups = CollectionUtils.isNotEmpty(BookRepository.getInstance().findOwnedGroups(currentUser));
		
		// The sharing feature is off unless the property "ILPBase.config.sharing" is set to true;
		// a missing property counts as false.
		boolean isEnabledInConfig = AppProperties.getInstance().getBoolean("ILPBase.config.sharing", false);
		
		// Without credentials, or with sharing switched off in the config, only the cloud page is
		// offered.
		if (hasCredentials && isEnabledInConfig) {
			
			// The branches are tested in order and the first match wins. Example: linked,
			// licensed, with an unsent transaction and no owned groups, the prepared-transactions
			// page opens, not the group admin page.
			if (isLinked && isLicensed && hasUnsentTransactions) {
				context.hide();
				showPreparedTransactions();
				selectSharingIcon("transactions");
			}
			else if (isLinked && isLicensed && !hasOwnedGroups) {
				context.hide();
				showGroupAdmin();
				selectSharingIcon("groupAdmin");
			}
			else if (isLinked && !isLicensed && !hasTransactions) {
				context.hide();
				showGroupMember();
				selectSharingIcon("groupMember");
			}
			else if (isLinked && !isLicensed && hasTransactions) {
				context.hide();
				importTransactions();
				selectSharingIcon("transactions");
			}
			else if (isLinked && isLicensed  && hasTransactions) {
				importTransactions();
				selectSharingIcon("transactions");
			}
			else {
				context.hide();
				showCloud();
				selectSharingIcon("cloud");
			}
		}
		else {
			showCloud();
			selectSharingIcon("cloud");
		}
	}
	
	/**
	 * Publishes the chosen menu entry ("transactions", "groupAdmin", "groupMember" or "cloud")
	 * under the key "item" of the event parameters.
	 */
	private void selectSharingIcon(final String item) {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("item", item);
		
		AppState.getInstance().getEnvironment().sendEvent("SharingIconSelected", params);
	}
	
	/**
	 * Check if there was a change to the transactions and update the page if necessary.
	 */
	public void importTransactions(){
		// The work runs off the calling thread because it downloads from the cloud. Only the final
		// loadHtml goes back to the UI thread.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// initCloud runs first so that the offline check below sees a sign-in it may have
				// just performed.
				initCloud();
				
				String html = "";
				
				// When the cloud is unavailable, nothing is downloaded and the intro page for
				// transactions is shown instead.
				if(isCloudOffline()){
					html = getSharingView().buildIntroPage("transactions");
				}
				else {
					try {
						showBusy(Localizer.getCommon().get("sharing.label.transactions.importing"));
					
						SharingManager SM = SharingManager.getInstance();
						
						// check for new invitations before downloading anything else
						SM.acceptInvitationGrants();
						
						// download all synchronized transactions
						SM.downloadAndImportTransactions();
						
						// Only active transactions are read after the import, so the overview
						// reflects what was just downloaded.
						List<ILPSharingTransaction> transactions = dao.findActiveSharingTransactions();
						
						// A null result and an empty result both lead to the intro page rather
						// than an empty overview.
						if(transactions == null || transactions.size() < 1){
							html = getSharingView().buildIntroPage("transactions");
							
						}else{
							html = getSharingView().buildTransactionsOverview(transactions);
						}
						
					}
					catch(Exception e){
						// Any failure during accept, download or read is logged and reported as an
						// internal error. The page then falls back to the intro page, and the
						// finally block still hides the busy indicator.
						LOG.error("Could not import transaction, reason: ", e);
						addMessage(new MessageBox("", Localizer.getCommon().get("message.internalError"), MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, 
								MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true));
						html = getSharingView().buildIntroPage("transactions");
					}
					finally{
						hideBusy();
					}
				}
				pageLoaded = false;
				
				final String finalHtml = html;
				final Runnable onUiThread = new Runnable() {
					
					@Override
					public void run() {
						browser.loadHtml(finalHtml);
				}
				};
				// runInView moves loadHtml onto the UI thread, because this Runnable runs on a
				// worker thread.
				AppState.getInstance().getEnvironment().runInView(onUiThread);
			}
		});
		t.start();
	}
	
	/**
	 * Shows the page sharing/preparedTransactions
	 */
	public void showPreparedTransactions() {
		// Builds the editor for the outgoing transaction on a worker thread, then loads it on the
		// UI thread.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				initCloud();
				
				String html = "";
				
				if(isCloudOffline()){
					html = getSharingView().buildIntroPage("transactions");
				}
				else {
			
					// Fetched before the owned groups so the popup always receives a transaction
					// object to edit, even when there is no group to send it to.
					ILPSharingTransaction currentTransaction = SharingManager.getInstance().getOrCreateTransaction();
					
					ILPUser currentUser = BookSession.getInstance().getCurrentUser();
					List<ILPGroup> ownedGroups = dao.findOwnedGroups(currentUser);
					
					// Having no owned group does not stop the page. A warning is queued and the
					// popup is still built with the empty list.
					if (ownedGroups.isEmpty()) {
						String title = Localizer.getCommon().get("sharing.text.messageBox.transaction.nogroup.title");
						String content = Localizer.getCommon().get("sharing.text.messageBox.transaction.nogroup.text");
						MessageBox message = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, 
								MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, false);
						addMessage(message);
					}
					
					html = getSharingView().buildPreparedTransactionPopup(currentTransaction,ownedGroups);
				}
				pageLoaded = false;
				
				final String finalHtml = html;
				final Runnable onUiThread = new Runnable() {
					
					@Override
					public void run() {
						browser.loadHtml(finalHtml);
						// Called after loading so that boxes queued with addMessage, such as the
						// no-group warning, appear on the freshly loaded page.
						reshowMessageBoxes();
				}
				};
				AppState.getInstance().getEnvironment().runInView(onUiThread);
				
			}
		});
		t.start();
	}
	
	/**
	 * Shows the page sharing/ownedGroups
	 */
	public void showGroupAdmin(){
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The outer try/finally hides the busy indicator on every exit from this worker,
				// including failures in rendering.
				try {
					
					showBusy(Localizer.getCommon().get("label.load"));
					
					initCloud();
					
					String html = "";
					
					// An unlicensed session gets the intro page even when the cloud is reachable.
					if(isCloudOffline() || ! BookSession.getInstance().isLicensed()){
						html = getSharingView().buildIntroPage("ownedGroups");
					}
					else {
					
						// Download failures are only logged. The page is then built from the
						// groups already stored locally.
						try {
							SharingManager SM = SharingManager.getInstance();
							
							// download all groups
							SM.downloadAndImportGroups();
							// set groups without member to inactive
							SM.closeStaleGroups();
						}
						catch(Exception e){
							LOG.error("Could not download existing admin groups & members: " + e);
						}
						
						ILPUser currentUser = BookSession.getInstance().getCurrentUser();
						// Read after the download and the closing of stale groups, so the list
						// includes the groups just imported and their updated states.
						List<ILPGroup> ownedGroups = dao.findOwnedGroups(currentUser);
						
						html = getSharingView().buildGroupAdminView(ownedGroups);
					}
					
					final String finalhtml = html;
					final Runnable onUiThread = new Runnable() {
						
						@Override
						public void run() {
							browser.loadHtml(finalhtml);
						}
					};
					AppState.getInstance().getEnvironment().runInView(onUiThread);
				}
				finally{
					hideBusy();
				}
			}
		});
		t.start();
		
	}
	
	/**
	 * Shows the page sharing/joinedGroups
	 */
	public void showGroupMember(){
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					showBusy(Localizer.getCommon().get("label.load"));
					
					initCloud();
					
					String html = "";
					
					// Offline shows the intro page for joined groups. Unlike the admin page, no
					// license check applies here.
					if(isCloudOffline()){
						html = getSharingView().buildIntroPage("joinedGroups");
					}
					else {
					
						try {
							SharingManager SM = SharingManager.getInstance();
							
							// download all groups
							SM.downloadAndImportGroups();
							// set groups without member to inactive
							SM.closeStaleGroups();
						}
						catch(Exception e){
							LOG.error("Could not download existing member groups: " + e);
						}
						
						ILPUser currentUser = BookSession.getInstance().getCurrentUser();
								
						// Joined and pending groups are combined and shown together on the member
						// page.
						List<ILPGroup> joinedGroups = currentUser.getJoinedGroups();
						List<ILPGroup> pendingGroups = currentUser.getPendingGroups();
								
						List<ILPGroup> groups = joinedGroups;
						// add the pending groups as well
						groups.addAll(pendingGroups);
						// accept auto users grants and add the newly imported groups to the group list
						List<ILPGroup> autoGroups = SharingManager.getInstance().acceptInvitationGrants();
								
						// add the new groups to the to-be-shown list
						for(ILPGroup group : groups){
							if( ! autoGroups.contains(group)){
								autoGroups.add(group);
							}
						}
						
						html = getSharingView().buildGroupMemberView(autoGroups);
					}
					
					final String finalhtml = html;
					final Runnable onUiThread = new Runnable() {
						
						@Override
						public void run() {
							browser.loadHtml(finalhtml);
						}
					};
					AppState.getInstance().getEnvironment().runInView(onUiThread);
				}
				finally{
					hideBusy();
				}
			}
		});
		t.start();
	}
	
	/**
	 * Builds the recovery manager page from the synch backups listed by CourseSynchronizer. It
	 * loads the page directly on the calling thread, without runInView.
	 */
	public void showBackups() {
		List<SynchBackup> backups = CourseSynchronizer.getInstance().listSynchBackups();
		String html = getSharingView().buildRecoveryManagerView(backups);
		this.browser.loadHtml(html);
	}
	
	public void showCloud() {
		// Without a linked cloud service, two independent threads start: one loads the intro page
		// and the other shows the welcome popup as a detail page. Nothing orders them against each
		// other.
		boolean hasLinkedCloudService = AuthSettings.getInstance().getLinkedCloudService() != CloudServiceKind.CLOUD_SERVICE_NONE;
		if (!hasLinkedCloudService) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					pageLoaded = false;
					context.hide();
					final String html = getSharingView().buildIntroPage("cloud");
					
					final Runnable onUiThread = new Runnable() {
								
						@Override
						public void run() {
							browser.loadHtml(html);
						}
					};
					AppState.getInstance().getEnvironment().runInView(onUiThread);
				}
			}).start();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					String html = getSharingView().buildWelcomePopup();
					// The welcome popup goes through showDetailPage rather than loadHtml, so it is
					// layered over the intro page.
					showDetailPage(html);
				}
			}).start();
			
		}
		else {
			// With a linked service, cloud initialization and page building run on the caller's
			// thread. Only loadHtml is passed to the UI thread.
			initCloud();
			final String html = getSharingView().buildCloudView();
			
			final Runnable onUiThread = new Runnable() {
				
				@Override
				public void run() {
					browser.loadHtml(html);
				}
			};
			AppState.getInstance().getEnvironment().runInView(onUiThread);
		}
		
	}
	
	/**
	 * Does nothing unless a cloud service is linked. It re-initializes only when external access
	 * is allowed and the folders report no sign-in.
	 */
	protected void initCloud() {
		boolean hasLinkedCloudService = AuthSettings.getInstance().getLinkedCloudService() != CloudServiceKind.CLOUD_SERVICE_NONE;
		if (!hasLinkedCloudService) {
			return;
		}
		if(SystemInfo.getInstance().isExternalAccessAllowed() && ! AppContext.getInstance().getFolders().isSignedIn()){
			// The token is cleared before SharingService.initialize runs, so the initialization
			// does not start from a stale token.
			AppContext.getInstance().getFolders().clearToken(null);
			SharingService.getInstance().initialize();
		}
	}

	/**
	 * Create new Group
	 */
	private void showCreateGroup(){
		
		// When the license limit is exceeded, the message history is cleared so that only the
		// rejection warning is shown, and no creation popup is built.
		if(CourseSettings.getInstance().getLicense().exceedsLicenseLimit()){
			clearMessageHistory();
			showMessageBox(new MessageBox(Localizer.getCommon().get("sharing.label.group.rejected"),
					Localizer.getCommon().get("sharing.text.messageBox.group.create.rejected.max.count"),
					MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN));
			return;
		}
		
		// get possible courses
		List<ILPCourseDef> courses = null; 
		
		// If the course query fails, the error is logged and courses stays null. That null value
		// is what buildGroupCreationPopup receives.
		try {
			courses = dao.findRegisteredOrUnrestrictedCourses();
		} catch (SchemaException e) {
			LOG.error("Could not fetch all courses, reason: " + e);
		}
			
		String html = getSharingView().buildGroupCreationPopup(courses);
			
		final Runnable onUiThread = new Runnable() {
			@Override
			public void run() {
				// Detail popups in this class are handed to browser.scrollToAnchor rather than
				// loadHtml, so the list page underneath stays loaded.
				browser.scrollToAnchor(html);
			}
		};
		AppState.getInstance().getEnvironment().runInView(onUiThread);
	}
	
	/** 
	 * Join existing Group
	 */
	private void showJoinGroup(){
		
		String html = getSharingView().buildRequestJoinGroup();
		
		final Runnable onUiThread = new Runnable() {
			@Override
			public void run() {
				browser.scrollToAnchor(html);
			}
		};
		AppState.getInstance().getEnvironment().runInView(onUiThread);
	}
	
	/**
	 * Shows the detail view of a given transaction.
	 * @param sharingTransaction the desired transaction.
	 */
	private void showTransactionDetail(final ILPSharingTransaction sharingTransaction){
		
		// create new thread
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// A transaction that is missing an accept gets a warning with two commands.
				// Example for pk 42: "member/acceptTransaction?transaction=42" and
				// "member/addMissingGrantedCourse?transaction=42". Both links come back through
				// handleUrl's member branch.
				if(sharingTransaction.getTransactionState() == ILPSharingTransaction.TransactionState.TRANSACTION_STATE_MISSING_ACCEPT){
					String title = Localizer.getCommon().get("sharing.label.transaction.state.missingAccept");
					String content = Localizer.getCommon().get("sharing.message.missingAccept.text");
					
					String linkFull = "member/" + "acceptTransaction?transaction=" + sharingTransaction.getPk();
					String linkPartial = "member/" + "addMissingGrantedCourse?transaction=" + sharingTransaction.getPk();
					
					MessageBox message = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
					message.addCommand(new ActionLink(linkFull, Localizer.getCommon().get("sharing.label.forceImportAll")));
					message.addCommand(new ActionLink(linkPartial, Localizer.getCommon().get("sharing.label.addToGrantedCourses")));
					
					addMessage(message);
				}
				else if(sharingTransaction.getTransactionState() == ILPSharingTransaction.TransactionState.TRANSACTION_STATE_MISSING_COURSE
						&& SystemInfo.getInstance().isExternalAccessAllowed()){
					String title = ""; 
					String content = Localizer.getCommon().get("sharing.message.missingCourse.text");
					MessageBox message = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
					addMessage(message);
				}
				
				String html = "";
				
				// An outgoing transaction is shown with its target groups. Every other direction
				// uses the incoming detail view.
				if(sharingTransaction.getTransactionType().equals(ILPSharingTransaction.TransactionDirectionType.TRANSACTION_DIRECTION_OUT)){
					html = getSharingView().buildTransactionOutDetail(sharingTransaction, sharingTransaction.getGroups());
				}
				else{
					html = getSharingView().buildTransactionInDetail(sharingTransaction);
				}
				
				final String finalHtml = html;
				final Runnable onUiThread = new Runnable() {
					@Override
					public void run() {
						browser.scrollToAnchor(finalHtml);
					}
				};
				AppState.getInstance().getEnvironment().runInView(onUiThread);
			}
		});
		t.start();
	}
	
	/**
	 * Imports a group by invite code on a worker thread and, if it succeeds, opens the join
	 * confirmation popup for it.
	 */
	private void discoverGroup(final String inviteCode){
		// create new thread
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The history is cleared first, so only messages from this discovery attempt are
				// shown.
				clearMessageHistory();
				LOG.info("Try to discover group with invite code " + inviteCode);
				
				ILPGroup importedGroup = null;
				try {
					// A ConnectException stops discovery with a network error box. Other
					// exceptions from importGroup are not caught here and end the worker thread.
					importedGroup = SharingManager.getInstance().importGroup(inviteCode);
					
				} catch (ConnectException e) {
					String title = Localizer.getCommon().get("sharing.text.messageBox.group.discover.failed");
					String content = Localizer.getCommon().get("message.network.notAvailable");
					MessageState msgState = MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR;
					MessageTarget msgTarget = MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT;
					MessageBox box = new MessageBox(title, content, msgState, msgTarget, true);
					showMessageBox(box);
					return;
				}
				
				// A null result means no group matched the code. The error is both shown now and
				// added to the message list.
				if(importedGroup == null){
					LOG.warn("Could not discover group with invite code " + inviteCode);
					String title = Localizer.getCommon().get("sharing.text.messageBox.group.join.failed.title");
					String content = Localizer.getCommon().get("sharing.text.messageBox.group.join.failed.message");
					MessageState msgState = MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR;
					MessageTarget msgTarget = MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT;
					MessageBox box = new MessageBox(title, content, msgState, msgTarget, true);
					showMessageBox(box);
					addMessage(box);
					return;	
				}
				
				// verify if group contains granted courses that we dont have on this computer!
				if(checkGroupCourses(importedGroup) == false){
					LOG.warn("Current user doesn't fullfil conditions for group " + importedGroup + ", perhaps a missing course?");
				}
				
				String html = getSharingView().buildPerformJoinGroup(importedGroup);
				
				final String finalHtml = html;
				final Runnable onUiThread = new Runnable() {
					@Override
					public void run() {
						browser.scrollToAnchor(finalHtml);
					}
				};
				AppState.getInstance().getEnvironment().runInView(onUiThread);
			}
		});
		t.start();
	}
	
	/**
	 * Checks if the requestor fullfills the condition to join the group, that means he has all courses installed 
	 * and downloaded on his machine.
	 * Creates a message if missing courses are found.
	 * 
	 * @param group to-be-joining-group.
	 * @return true if the user can join the group.
	 */
	private boolean checkGroupCourses(ILPGroup group){
		
		// Collects each granted course whose content is not loaded locally. Example: a group
		// granting three courses, one of which is loaded, yields two missing courses and a warning
		// listing two items.
		List<ILPCourseDef> missingCourses = new ArrayList<ILPCourseDef>();
		
		// check which courses the group wants to grant
		for(ILPCourseDef course : group.getGrantedCourses()){
			// check which of the granted courses is not in the local database
			if(CourseAccess.hasLoadedContent(course) == false){
				missingCourses.add(course);
			}
		}
		
		// The warning body is the localized text followed by an HTML list with one item per
		// missing course title.
		if(missingCourses.size() > 0){
			String title = Localizer.getCommon().get("sharing.text.messageBox.group.join.missing.courses.title");
			
			// generate html linebreak for message box
			String content = Localizer.getCommon().get("sharing.text.messageBox.group.join.missing.courses.message");
			StringBuffer builder = new StringBuffer();
			builder.append(content);
			builder.append("<ul>");
			for(ILPCourseDef course : missingCourses){
				// Course titles are HTML-escaped because the message content is rendered as HTML,
				// for example "A<B" becomes "A&lt;B".
				builder.append(String.format("<li>%s</li>",StringEscapeUtils.escapeHtml4(course.getTitle())));
			}
			builder.append("</ul>");
			
			addMessage(new MessageBox(title, builder.toString(), MessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
					MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true));
			return false;
		}
		return true;
	}
	
	
	/**
	 * Handles requests from the internal web browser of the sharing view, which maps buttons like joinGroup
	 * to actions like in a desktop application.
	 * 
	 * @param request the request that the user made.
	 * @return true if the request was not handled here.
	 */	
	public boolean handleUrl(ResourceStore resourceStore, UrlRequest request, NavigationType type) {
		// Prefixes are matched against the decoded URL, while the logger branch receives the raw
		// URL. The method returns false whenever a branch handles the request, and true only at
		// the very end when nothing matched.
		final String url = request.getUrl().toExternalForm();
		
		String fixedUrl = decodeUrl(url);
		
		// These anchors stay inside the page; returning false only stops the later checks.
		if(fixedUrl.startsWith("http://#")
				|| fixedUrl.startsWith("http://bundle/webResources/#")
				|| fixedUrl.startsWith("http://bundle/#")){
			// internal anchors are not handled here
			return false;
		}
		else if(fixedUrl.startsWith("http://logger")){
			logJavaScriptMessage(url);
			return false;
		}
		else if(fixedUrl.startsWith("http://sharing/")){
			fixedUrl = fixedUrl.replace("http://sharing/", "");
			
			try {
				// The loaded page reports itself through this URL, which marks pageLoaded again
				// after a loadHtml.
				if(fixedUrl.startsWith("loaded")){
					pageLoaded = true;
					return false;
				}
				// Only "cloud/synchronize" is acted on. Any other cloud action falls through, and
				// the later checks then test the already shortened string.
				if(fixedUrl.startsWith("cloud")){
					fixedUrl = TextUtils.afterFirstMatch(fixedUrl, "cloud/");
					if(fixedUrl.equals("synchronize")){
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								// synchronize all courses
								synchronizeAll();
							}
						});
						t.start();
						
						return false;
					}
				}
				// The whole fragment, query included, is passed on so that handleActivateCloud can
				// read its "activate" parameter.
				if (fixedUrl.startsWith("activateCloud")) {
					final String finalFixedUrl = fixedUrl;
					new Thread(new Runnable() {
						@Override
						public void run() {
							handleActivateCloud(finalFixedUrl);
						}
					}).start();
					return false;
				}
				if (fixedUrl.startsWith("recoveryManager")) {
					fixedUrl = TextUtils.afterFirstMatch(fixedUrl, "recoveryManager/");
					// Backup creation, restore and delete are handled here. Only delete asks for
					// confirmation first.
					if(fixedUrl.startsWith("createFullBackup")){
						new Thread(new Runnable() {
							@Override
							public void run() {
								createFullBackup();
							}
						}).start();
						return false;
					}
					if(fixedUrl.startsWith("restoreBackups")){
						final String finalFixedUrl = fixedUrl;
						new Thread(new Runnable() {
							@Override
							public void run() {
								restoreBackups(finalFixedUrl);
							}
						}).start();
						return false;
					}
					if(fixedUrl.startsWith("deleteBackups")){
						final String finalFixedUrl = fixedUrl;
						// Deleting runs only from the confirm callback. Cancelling leaves the
						// backups unchanged.
						AppContext.getInstance().getMenu().showWithCallback("sharing.message.confirm.deleteSelectedBackups", new Callback() {
							@Override
							public void onConfirm() {
								deleteBackups(finalFixedUrl);
							}
							@Override
							public void onCancel() {
							}
						});
						return false;
					}
				}
				// Both "transactions" and "overviewTransactions" reload the transaction overview
				// through importTransactions.
				if(fixedUrl.startsWith("navigation")){
					fixedUrl = TextUtils.afterFirstMatch(fixedUrl, "navigation/");
					if(fixedUrl.startsWith("transactions")){
						importTransactions();
						return false;
					}
					else if(fixedUrl.startsWith("overviewTransactions")){
						importTransactions();
						return false;
					}
					else if(fixedUrl.startsWith("preparedTransactions")){
						showPreparedTransactions();
						return false;
					}
					else if(fixedUrl.startsWith("groupAdmin")){
						showGroupAdmin();
						return false;
					}
					else if(fixedUrl.startsWith("groupMember")){
						showGroupMember();
						return false;
					}
					else if(fixedUrl.startsWith("cloud")){
						showCloud();
						return false;
					}
					else if(fixedUrl.startsWith("recoveryManager")){
						showBackups();
						return false;
					}
				}
				// Detail requests open popups over the current list. A transaction view is
				// resolved on its own thread, and showTransactionDetail then starts another one.
				if(fixedUrl.startsWith("detail")){
					fixedUrl = TextUtils.afterFirstMatch(fixedUrl, "detail/");
					
					if(fixedUrl.startsWith("createGroupView")){
						showCreateGroup();
						return false;
					}
					else if(fixedUrl.startsWith("groupView")){
						handleGroupView(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("joinGroupView")){
						showJoinGroup();
						return false;
					}
					else if(fixedUrl.startsWith("transactionView")){
						final String finalFixedUrl = fixedUrl;
						new Thread(new Runnable() {
							@Override
							public void run() {
								openTransaction(finalFixedUrl);
							}
						}).start();
						return false;
					}
				}
				if(fixedUrl.startsWith("refresh")){
					fixedUrl = TextUtils.afterFirstMatch(fixedUrl, "refresh/");
					
					if(fixedUrl.startsWith("transactionOverview")){
						importTransactions();
						return false;
					}
					else if(fixedUrl.startsWith("preparedTransactions")){
						showPreparedTransactions();
						return false;
					}
					else if(fixedUrl.startsWith("groupAdminView")){
						showGroupAdmin();
						return false;
					}
					else if(fixedUrl.startsWith("groupMemberView")){
						showGroupMember();
						return false;
					}
					else if(fixedUrl.startsWith("transactionInDetail")){
						final String finalFixedUrl = fixedUrl;
						new Thread(new Runnable() {
							@Override
							public void run() {
								handleRefreshTransaction(finalFixedUrl);
							}
						}).start();
						return false;
					}
				}
				// Discover, join and leave run on the calling thread, while accept and add-missing
				// start their own threads. Unknown member actions fall through to the warning
				// below and then to the admin check, which tests the shortened string.
				if(fixedUrl.startsWith("member")){
					fixedUrl = TextUtils.afterFirstMatch(fixedUrl, "member/");
					
					if(fixedUrl.startsWith("discoverGroup")){
						handleDiscoverGroup(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("requestJoinGroup")){
						handleJoinGroup(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("joinGroup")){
						handleJoinGroup(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("acceptTransaction")){
						final String finalFixedUrl = fixedUrl;
						new Thread(new Runnable() {
							@Override
							public void run() {
								handleAcceptTransaction(finalFixedUrl);
							}
						}).start();
						return false;
					}
					else if(fixedUrl.startsWith("addMissingGrantedCourse")){
						final String finalFixedUrl = fixedUrl;
						new Thread(new Runnable() {
							@Override
							public void run() {
								handleAddMissingCourses(finalFixedUrl);
							}
						}).start();
						return false;
					}
					else if(fixedUrl.startsWith("leaveGroup")){
						handleLeaveGroups(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("deleteAutoAcceptSharing")){
						// nothing to do, falls through to the warning below
					}
					
					LOG.warn(String.format(Locale.ENGLISH, "Unable to handle %s", fixedUrl));
				}
				// Every admin action runs synchronously on the calling thread. handleDeleteGroups
				// also waits there for the user's yes/no answer.
				if(fixedUrl.startsWith("admin")){
					
					fixedUrl = TextUtils.afterFirstMatch(fixedUrl, "admin/");
					
					if(fixedUrl.startsWith("createGroup")){
						handleCreateGroup(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("leaveGroup")){
						handleLeaveGroups(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("acceptInvitees")){
						handleAcceptInvitees(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("rejectInvitees")){
						handleRejectInvitees(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("denyInvitees")){
						// denyInvitees is accepted as handled but changes nothing.
						handleNoop(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("sendTransaction")){
						
						handleSendTransaction(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("updateTransaction")){
						handleUpdateTransaction(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("deleteItemFromTransaction")){
						handleDeleteSharing(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("deleteGroup")){
						handleDeleteGroups(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("resetTransaction")){
						handleResetTransaction(fixedUrl);
						return false;
					}
					else if(fixedUrl.startsWith("copyTransaction")){
						handleCopyTransaction(fixedUrl);
						return false;
					}
					
					LOG.warn(String.format(Locale.ENGLISH, "Unable to handle %s", fixedUrl));
				}
				if(fixedUrl.startsWith("navigate")) {
					navigateToSharing(fixedUrl);
					return false;
				}
			} catch (Exception e) {
				// Any exception in a sharing action is logged with the query string stripped from
				// the URL, and the request still counts as handled.
				ErrorLog.logException(String.format(Locale.ENGLISH, "Could not handle or failed while handling url: %s", TextUtils.stripQuery(fixedUrl)), e);
				return false;
			}
		}
		
		if(fixedUrl.startsWith("http://externalUrl")){
			
			String externalUrl = TextUtils.substringAfter(fixedUrl, "externalUrl/");
			try {
				URI validUrl = new URI(externalUrl);
				AppContext.getInstance().getResourceHelper().openUri(validUrl);
				return false;
			}
			catch (URISyntaxException e) {
				LOG.error("External url: " + externalUrl + " could not be handled correctly", e);
			}
		}
		
		if(fixedUrl.startsWith("mailto:")){
			// Removes every "mailto:" occurrence and passes the rest as the recipient. A send
			// failure is logged, and the request still counts as handled.
			String recepientAddress = fixedUrl.replace("mailto:", "");
			
			try{
				AppState.getInstance().getEnvironment().sendMail(recepientAddress);
			}
			catch(ServiceException e){
				LOG.error("Could not send email to " + recepientAddress, e);
			}
			
			return false;
		}
		if(fixedUrl.startsWith("http://course/")){
			openCourseUrl(fixedUrl);
			return false;
		}
		
		LOG.debug("Completely unhandled request " + fixedUrl);
		
		return true;
	}
	
	
	/**
	 * Opens a shared topic, note or exercise named by the query string. The transaction is looked
	 * up in any case but is used only for exercises.
	 */
	private void navigateToSharing(String url) {
		try {
			final DefaultValueMap<String, String> params = TextUtils.parseQueryString(url);
			
			// read url parameters which points to e.g. a page to be shown
			String pkTransaction = params.get("transactionPk");
			
			ILPSharingTransaction transaction = BookRepository.getInstance().findSharingTransactionByPk(pkTransaction);
			
			String pkTopic = params.getOrElse("topicPk", null);
			String pkNote = params.getOrElse("notePk", null);
			String pkExercise = params.getOrElse("exercisePk", null);
			
			// The first present parameter wins: topic before note before exercise. Example:
			// "navigate?notePk=7&exercisePk=3" shows note 7 only.
			if(pkTopic != null){
				int sharedTopicId = Integer.parseInt(pkTopic);
				ILPTopic topic = BookRepository.getInstance().getTopicByPk(sharedTopicId);
				AppState.getInstance().getEnvironment().navigateToTopic(topic, null);
			}
			else if(pkNote != null){
				// load and show note
				ILPNote note = BookRepository.getInstance().findNoteById(Integer.parseInt(pkNote));
				AppState.getInstance().getEnvironment().showNote(note, true);
			}
			else if(pkExercise != null){
				ILPExercise exercise = BookRepository.getInstance().getExerciseByPk(Integer.parseInt(pkExercise));
				AppState.getInstance().getEnvironment().showExercise(exercise, transaction);
			}
		} catch (Exception e) {
			LOG.error("Could not handle navigate to sharing, reason: " + e);
		}
	}
	
	private void openTransaction(final String url){
		
		DefaultValueMap<String, String> params = TextUtils.parseQueryString(url);
		
		// The pk is read from the "transaction" query parameter, e.g.
		// "transactionView?transaction=12".
		String pkTransaction = params.get("transaction");
		ILPSharingTransaction sharedTransaction = BookRepository.getInstance().findSharingTransactionByPk(pkTransaction);
		
		showTransactionDetail(sharedTransaction);
	} 
	
	/**
	 * Handles a request to group view
	 * @param urlFragment to parse the group view
	 */
	private void handleGroupView(final String urlFragment){
		// the data that populates this page
		final Map<String,String> params = TextUtils.parseQueryString(urlFragment);
		
		String groupPk = params.get("group");
		
		final ILPGroup ownedGroup = BookRepository.getInstance().findGroupByPk(groupPk);
		
		// showOwnedGroup decides between the admin and member detail views by comparing the
		// current user with the group's admin.
		showOwnedGroup(ownedGroup);
	}
	
	private void handleDiscoverGroup(String url){
		
		// handle internal discover group actions
		try {
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			if( ! ensureCloudReady()){
				LOG.warn("Could not handle request discover group.");
				return;
			}
			
			// the data that populates this page
			Map<String,String> params = TextUtils.parseQueryString(url);
			
			String inviteCode = params.get("inviteCode");
			
			// discoverGroup only starts a worker thread, so the finally block ends the cloud
			// session as soon as that thread has started.
			discoverGroup(inviteCode);
		}
		catch(Exception e){
			LOG.error("Could not handleRequestDiscoverGroup", e);
		}
		finally{
			// Runs on every exit path, including the early returns above and any caught error.
			endCloudSession();
		}
	}
	
	/**
	 * handles a request to join a group
	 * @param url to parse the information from
	 */
	private void handleJoinGroup(String url) {
		try {	
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			if( ! ensureCloudReady()){
				LOG.warn("Could not handle request join group.");
				return;
			}
			
			// the data that populates this page
			Map<String,String> params = TextUtils.parseQueryString(url);
			
			String groupPk = params.get("group");
			ILPGroup currentGroup = BookRepository.getInstance().findGroupByPk(groupPk);
			
			boolean joinSuccessful = false;
			try{
				// A ConnectException gets a network-error box. Any other failure reaches the outer
				// catch and is only logged.
				joinSuccessful = SharingManager.getInstance().requestJoinGroup(currentGroup);
			}
			catch(ConnectException e){
				
				String title = Localizer.getCommon().get("sharing.text.messageBox.group.join.failed");
				String content = Localizer.getCommon().get("message.network.notAvailable");
				
				MessageBox message = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, 
						MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
				showMessageBox(message);
				
				return;
			}
			
			// A successful request reloads the member page so that the group appears among the
			// pending or joined groups.
			if(joinSuccessful){
				showGroupMember();
				return;
			}
			String title = Localizer.getCommon().get("sharing.text.messageBox.group.join.failed");
			String content = "";
			// A plain refusal is reported with a title only; the content is empty.
			MessageBox message = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, 
					MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
			showMessageBox(message);
		}
		catch(Exception e){
			LOG.error("Could not handleRequestRequestJoinGroup", e);
		}
		finally{
			endCloudSession();
		}
	}
	
	private void handleLeaveGroups(String url){
		
		try {
		
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			if( ! ensureCloudReady()){
				LOG.warn("Could not handle request leave group.");
				return;
			}
			
			// the data that populates this page
			Map<String,String> params = TextUtils.parseQueryString(url);
			
			// getGroups
			String paramValue = params.get("groups");
			// The "groups" parameter is a comma-separated list of pks. Example: "3,5" gives ["3",
			// "5"].
			String[] pks = paramValue.split(",");
			List<String> groupPks = Arrays.asList(pks);
			
			if(groupPks == null || groupPks.isEmpty()){
				return;
			}
			
			// Each group is only marked as left in the local database; SharingManager is not
			// called here. An SQL failure for one group is logged, and the loop goes on to the
			// next group.
			for(String pk : groupPks){
				ILPGroup group = BookRepository.getInstance().findGroupByPk(pk);
				
				group.setGroupMemberState(ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_LEFT);
				
				try {
					PersistenceManager.getInstance().getGroupDao().update(group);
				} catch (SQLException e) {
					LOG.error("Could not set group " + group + " inactive, reason: " + e);
				}
				
			}
		
		}
		catch(Exception e){
			LOG.error("Could not handleRequestLeaveGroups", e);
		}
		finally{
			endCloudSession();
		}
	}
	
	/**
	 * Deletes groups and all their meta data remotely and locally.
	 * @param url to parse parameters from
	 */
	private void handleDeleteGroups(String url){
		
		// This handler checks readiness but opens no cloud session, unlike most handlers around
		// it.
		if( ! ensureCloudReady()){
			LOG.warn("Could not handle request delete group.");
			return;
		}
		
		Map<String,String> params = TextUtils.parseQueryString(url);
		
		// getGroups
		String paramValue = params.get("groups");
		String[] pks = paramValue.split(",");
		List<String> groupPks = Arrays.asList(pks);
		
		// An empty parameter splits into one empty string. Example: "groups=" gives [""], which
		// returns before the user is asked anything.
		if(groupPks == null || groupPks.isEmpty() || (groupPks.get(0).equals("") && groupPks.size() == 1)){
			return;
		}
		
		List<String> successGroups = new ArrayList<String>();
		List<String> failGroups = new ArrayList<String>();
		
		// get the actual group objects
		List<ILPGroup> groups = new ArrayList<ILPGroup>();
		
		
		// ask user..
		boolean doRemove = AppContext.getInstance().getMenu().askLegacyQuestion("sharing.question.group.delete", 
				"label.yes", "label.no");
		
		if(doRemove == false){
			return;
		}
		
		
		// Unknown pks are skipped. For each found group, the delete result decides whether its
		// name goes into the success list or the failure list.
		for(String pk : groupPks){
			ILPGroup foundGroup = BookRepository.getInstance().findGroupByPk(pk);
			
			if(foundGroup != null){
				groups.add(foundGroup);
				boolean deleted = SharingManager.getInstance().deleteGroup(foundGroup);
				if(deleted){
					successGroups.add(foundGroup.getName());
				}
				else{
					failGroups.add(foundGroup.getName());
				}
			}
		}
		// show success messagebox with group names
		if(successGroups.isEmpty() == false){
			
			// Names are HTML-escaped and separated by <br>. Example: ["Math", "A&B"] renders as
			// the text followed by <br>Math<br>A&amp;B.
			StringBuilder builder = new StringBuilder();
			String messageText = Localizer.getCommon().get("sharing.text.messageBox.group.delete.success.message");
			builder.append(messageText);
			for(String name : successGroups){
				builder.append("<br>");
				builder.append(StringEscapeUtils.escapeHtml4(name));
			}
			
			String title = "";
			String content = builder.toString();
			
			MessageState msgState = MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS;
			MessageTarget msgTarget = MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT;
			MessageBox box = new MessageBox(title, content, msgState, msgTarget, true);
			showMessageBox(box);
		}
		// show error messagebox with failed group names
		if(failGroups.isEmpty() == false){
			
			StringBuilder builder = new StringBuilder();
			String messageText = Localizer.getCommon().get("sharing.text.messageBox.group.delete.fail.message");
			builder.append(messageText);
			for(String name : failGroups){
				builder.append("<br>");
				builder.append(StringEscapeUtils.escapeHtml4(name));
			}
			
			String title = "";
			String content = builder.toString();
			
			MessageState msgState = MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR;
			MessageTarget msgTarget = MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT;
			MessageBox box = new MessageBox(title, content, msgState, msgTarget, true);
			showMessageBox(box);
		}
		
		// remove all resource files from cloud
		deleteGroupResources(groups);
		// remove all users from list(s)
		removeGroupMembers(groups);
		
		
		// Reloads the admin overview on a new thread to reflect the deletions.
		showGroupAdmin();
	}
	
	private void deleteGroupResources(List<ILPGroup> groups){
		for(ILPGroup group : groups){
			// Removes the group's meta folder from cloud storage. Its remote path is derived from
			// the group ID.
			String metaFolder = RemotePaths.getGroupMetaFile(group.getGroupID());
			SharingService.getInstance().getService().deleteFolder(metaFolder);
		}
	}
	
	private void removeGroupMembers(List<ILPGroup> groups){
		for(ILPGroup group : groups){
			// Rejects all current members of the group through SharingManager.
			List<ILPUser> missingUsers = group.getMembers();
			SharingManager.getInstance().rejectUsers(missingUsers, group);			
		}
	}
	
	private void handleRejectInvitees(String url){
		Map<String,String> params = TextUtils.parseQueryString(url);
		
		// get users
		String paramValue = params.get("users");
		// The "users" parameter is a comma-separated list of pks. Example: "4,,7" gives "4", ""
		// and "7", and the empty entry is skipped below.
		String[] pks = paramValue.split(",");
		List<String> userPks = Arrays.asList(pks);
		
		if(userPks == null || userPks.size() < 1){
			// invalid url
			return;
		}
		
		if( ! ensureCloudReady()){
			LOG.warn("Could not handle request delete group.");
			return;
		}
		
		String groupPk = params.get("group");
		ILPGroup group = BookRepository.getInstance().findGroupByPk(groupPk);
		
		List<ILPUser> rejectedUsers = new ArrayList<ILPUser>();
		for(String pk : userPks){
			if (StringUtils.isEmpty(pk)) {
				continue;
			}
			ILPUser user = dao.findUserByPk(pk);
			if(user != null){
				rejectedUsers.add(user);
			}
		}
		
		// If no listed user is found locally, the method returns without rejecting anyone and
		// without refreshing the page.
		if(rejectedUsers.size() == 0){
			return;
		}
		
		SharingManager.getInstance().rejectUsers(rejectedUsers, group);
		
		// The admin detail is redrawn after the rejection so the user list reflects the change.
		showOwnedGroupDetail(group);
		
	}
	
	private void handleAcceptInvitees(String url) {
		try {
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			Map<String,String> params = TextUtils.parseQueryString(url);
			
			// get users
			String paramValue = params.get("users");
			String[] pks = paramValue.split(",");
			List<String> userPks = Arrays.asList(pks);
			
			String groupPk = params.get("group");
			ILPGroup group = BookRepository.getInstance().findGroupByPk(groupPk);
			
			List<ILPUser> acceptedUsers = new ArrayList<ILPUser>();
			for(String pk : userPks){
				if (StringUtils.isEmpty(pk)) {
					continue;
				}
				ILPUser user = dao.findUserByPk(pk);
				if(user != null){
					acceptedUsers.add(user);
				}
			}
			
			// A missing group or an empty resolved user list ends the request silently.
			if(group == null || acceptedUsers.isEmpty()){
				return;
			}
			
			// A success shows a confirmation and redraws the group detail. A failure shows only an
			// error title.
			boolean inviteSuccess = SharingManager.getInstance().acceptJoinRequests(acceptedUsers, group);
			
			if(inviteSuccess){
				String title = Localizer.getCommon().get("sharing.text.messageBox.group.member.accept.success");
				String content = "";
				MessageBox msg = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, 
						MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
				showMessageBox(msg);
				showOwnedGroupDetail(group);
			}
			else{
				String title = Localizer.getCommon().get("sharing.text.messageBox.group.member.accept.failed");
				String content = "";
				MessageBox msg = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, 
						MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
				showMessageBox(msg);
			}
		}
		catch(Exception e){
			LOG.error("Could not handleRequestAcceptInvitees", e);
		}
		finally{
			endCloudSession();
		}
	}
	
	/**
	 * updates the current transaction with the properties provided by the user
	 * @param url the request url fragment
	 */
	private void handleUpdateTransaction(String url) {
		
		try {	
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			// Saving runs inside a cloud session but does not check readiness; saveTransaction
			// writes only to the local database.
			saveTransaction(url);	
		}
		catch(Exception e){
			LOG.error("Could not handleRequestUpdateTransaction", e);
		}
		finally{
			endCloudSession();
		}
	}
	
	/**
	 * Copies the title, message and selected groups from the page into the current transaction and
	 * stores it locally. Group links are only added here; none are removed.
	 */
	private void saveTransaction(String url){
		// the data that populates this page
		Map<String,String> params = TextUtils.parseQueryString(url);
		
		String title = params.get("title");
		String message = params.get("message");
		String groupPks = params.get("groups");
		// Blank entries are skipped. Example: "2,,9" links groups 2 and 9 if both exist.
		String[] groupArray = groupPks.split(",");
		
		ILPSharingTransaction transaction = SharingManager.getInstance().getOrCreateTransaction();
		
		// create new group entries for selected groups
		for(String pk : groupArray){
			if(StringUtils.isBlank(pk) == false){
				
				ILPGroup group = BookRepository.getInstance().findGroupByPk(pk);
				if(group != null){
					
					ILPSharingTransaction_Group sharingGroup = new ILPSharingTransaction_Group();
					sharingGroup.setGroup(group);
					sharingGroup.setSharingTransaction(transaction);
					
					try {
						PersistenceManager.getInstance().getSharingTransactionGroupDao().createIfNotExists(sharingGroup);
					} catch (SQLException e) {
						LOG.error("Could not create sharing transaction group, reason: " + e);
					}
				}
			}
		}
		
		// write to database
		transaction.setTitle(title);
		transaction.setText(message);
		
		try {
			PersistenceManager.getInstance().getSharingTransactionDao().update(transaction);
		} catch (SQLException e) {
			LOG.error("Could not update sharing transaction, reason: " + e);
		}
	}
	
	private void handleSendTransaction(String url){
		// handle send transaction!
		try {		
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			if( ! ensureCloudReady()){
				LOG.warn("Could not handle request send transaction.");
				return;
			}
			
			// be sure the webpage has the latest version of the updated transaction
			saveTransaction(url);
			
			ILPUser user = BookSession.getInstance().getCurrentUser();
			List<ILPGroup> groups = BookRepository.getInstance().findOwnedGroups(user);
			
			String errorCode = null;
			
			// disallow exporting of empty or transactions without at least one granted group
			if( groups.isEmpty() == false){
				
				// don't start the export if there is no changes or the current transaction lacks a title or group
				if(SharingManager.getInstance().getOrCreateTransaction().getSharings().isEmpty()){
					errorCode = "sharing";
				}
				if(StringUtils.isBlank(SharingManager.getInstance().getOrCreateTransaction().getTitle())){
					errorCode = "title";
				}
				if(SharingManager.getInstance().getOrCreateTransaction().getGroups().size() <= 0){
					errorCode = "group";
				}
				
				if(errorCode == null){
	
					// transaction is correctly set up
					try{
						// After a successful export the overview is reloaded through
						// importTransactions, which downloads it again.
						boolean sent = SharingManager.getInstance().exportTransaction();
						
						if(sent){
							importTransactions();
						}
						else{
							String title = "";
							String content = Localizer.getCommon().get("sharing.text.messageBox.send.transaction.failed");
							MessageBox box = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, 
									MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
							showMessageBox(box);
						}
					}
					catch(ConnectException e){
						String title = Localizer.getCommon().get("sharing.text.messageBox.send.transaction.failed");
						String content = Localizer.getCommon().get("message.network.notAvailable");
						MessageBox box = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, 
								MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
						showMessageBox(box);
					}
				}
				else{
					LOG.warn("Refusing to send transaction: no groups set.");
					String title = "";
					// The message key is formed from the error code, e.g.
					// "sharing.text.messageBox.send.transaction.refused.missing.title".
					String content = Localizer.getCommon().get("sharing.text.messageBox.send.transaction.refused.missing." + errorCode);
					MessageBox box = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, 
							MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
					showMessageBox(box);
				}
			}
			else{
				LOG.warn("Refusing to send transaction: no groups.");
				String title = "";
				String content = Localizer.getCommon().get("sharing.text.messageBox.send.transaction.refused.no.groups");
				MessageBox box = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, 
						MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
				showMessageBox(box);
			}
		}
		catch(Exception e){
			LOG.error("Could not handleRequestSendTransaction", e);
		}
		finally{
			endCloudSession();
		}
	}
	
	// handle actions ---------------------------------------------------------------------------------------
	
	private void handleAcceptTransaction(final String url){
		try {		
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			// Old messages are cleared so the detail page opened afterwards shows only messages
			// about this reimport.
			clearMessageHistory();
			
			Map<String,String> params = TextUtils.parseQueryString(url);
			String pk = params.get("transaction");
			ILPSharingTransaction transaction = BookRepository.getInstance().findSharingTransactionByPk(pk);
			
			showBusy(Localizer.getCommon().get("sharing.label.transactions.importing") +" "+ transaction.getTitle());
			LOG.info("Accept transaction " + transaction + " for missing courses");
			
			// Reimports with flags (true, false). The add-missing handler passes (false, true) and
			// the refresh handler passes (false, false).
			SharingManager.getInstance().reimportTransaction(transaction, true, false);

			// showTransactionDetail starts its own thread, so hideBusy in the finally block can
			// run before the detail page appears.
			showTransactionDetail(transaction);
		}
		catch(Exception e){
			LOG.error("Could not handleRequestAcceptTransaction", e);
		}
		finally{
			endCloudSession();
			hideBusy();
		}
	}
	
	private void handleDeleteSharing(String url){
		try {
			
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			if( ! ensureCloudReady()){
				LOG.warn("Could not handle request delete item from transaction.");
				return;
			}
			
			Map<String,String> params = TextUtils.parseQueryString(url);
			String pkSharing = params.get("sharing");
			
			ILPSharing removedSharing = BookRepository.getInstance().findSharingByPk(pkSharing);
			
			if(removedSharing != null){
				
				ILPExercise exercise = null;
				// For an answer, the exercise is found by going from the answer to its question
				// and then to the question's exercise.
				if(removedSharing.getAnswer() != null){
					exercise = removedSharing.getAnswer().getQuestion().getExercise();	
				}
				
				ILPSharingTransaction transaction = removedSharing.getSharingTransaction();
				
				try {
					
					// remove all answers to a given exercise if applies
					
					if(exercise != null){
						for(ILPSharing sharing: transaction.getSharings()){
							if(sharing.getAnswer() != null){
								ILPExercise currentExercise = sharing.getAnswer().getQuestion().getExercise();
								if(currentExercise.equals(exercise)){
									PersistenceManager.getInstance().getSharingDao().delete(sharing);
								}
							}
						}
					}
					else{
						PersistenceManager.getInstance().getSharingDao().delete(removedSharing);
					}
					LOG.info("Removed sharing: " + removedSharing.getTitle() + " from transaction: " + transaction.getTitle());
				} catch (SQLException e) {
					LOG.error("Could not remove sharing: " + removedSharing.getTitle() + " from transaction: " + transaction.getTitle(), e);
				}
			}
		}
		catch(Exception e){
			LOG.error("Could not handleRequestDeleteItemFromTransaction", e);
		}
		finally{
			endCloudSession();
		}
	}
	
	private void handleAddMissingCourses(String url) {
		try {		
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			if( ! ensureCloudReady()){
				LOG.warn("Could not handle request missing granted course.");
				return;
			}
			
			clearMessageHistory();
			
			Map<String,String> params = TextUtils.parseQueryString(url);
			String pk = params.get("transaction");
			
			// Lookup or reimport failures are logged as warnings here, so the outer catch only
			// sees errors raised before this point.
			try{
				ILPSharingTransaction transaction = BookRepository.getInstance().findSharingTransactionByPk(pk);
				
				showBusy(Localizer.getCommon().get("sharing.label.transactions.importing") +" "+ transaction.getTitle());
				SharingManager.getInstance().reimportTransaction(transaction, false, true);
				showTransactionDetail(transaction);
			}
			catch(Exception e){
				LOG.warn("Could not reimport transaction with pk " + pk + ", reason: " + e);
			}
		}
		catch(Exception e){
			LOG.error("Could not handleRequestMissingGrantedCourse", e);
		}
		finally{
			endCloudSession();
			hideBusy();
		}
	}
	
	private void handleRefreshTransaction(String url){
		try {
			
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			if( ! ensureCloudReady()){
				LOG.warn("Could not handle request refresh transaction detail.");
				return;
			}
			
			Map<String,String> params = TextUtils.parseQueryString(url);
			String pk = params.get("transaction");
			
			if(pk != null){
				ILPSharingTransaction transaction = BookRepository.getInstance().findSharingTransactionByPk(pk);
				
				showBusy(Localizer.getCommon().get("sharing.label.transactions.importing") +" "+ transaction.getTitle());
				SharingManager.getInstance().reimportTransaction(transaction, false, false);
				
				// The transaction is read again after the reimport, so the detail view shows the
				// stored state rather than the object loaded before it.
				showTransactionDetail(BookRepository.getInstance().findSharingTransactionByPk(pk));
			}
			else{
				LOG.warn("Could not reload transaction, pk is null"); 
			}
		}
		catch(Exception e){
			LOG.error("Could not handleRequestRefreshTransactionDetail", e);
		}
		finally{
			endCloudSession();
			hideBusy();
		}
	}
	
	private void handleActivateCloud(String url) {
		DefaultValueMap<String, String> params = TextUtils.parseQueryString(url);
		// An absent or unparsable value counts as false. Example: "activateCloud?activate=true"
		// activates and then shows the cloud page. Any other value only shows the page.
		String activateParam = params.getOrElse("activate", "false");
		boolean activate = NumberParser.parseBooleanOrDefault(activateParam, false);
		if (activate) {
			activateCloud();
		}
		showCloud();
	}
	
	/**
	 * Passes the course URL to the environment with the flag false.
	 */
	private void openCourseUrl(String url){
		AppState.getInstance().getEnvironment().openApplicationUrl(url, false);
	}
	
	/**
	 * The usage of the handleNoop method indicated that an action is missing.
	 * 
	 * @param url fragment to parse
	 */
	private void handleNoop(String url){
	}
	// handle group actions and navigation ---------------------------------------------------------------------------------------
	
	/**
	 * Creates a new group
	 * @param url to parse the parameters from
	 */
	private void handleCreateGroup(String url) {
		
		try { 
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			if( ! ensureCloudReady()){
				LOG.warn("Could not connect to the cloud.");
				return;
			}
			
			// the data that populates this page
			Map<String,String> params = TextUtils.parseQueryString(url);
			
			String groupName = params.get("groupName");
			String paramValue = params.get("courses");
			
			// don't create a group if there is no name set
			if(StringUtils.isBlank(groupName)){
				String title = Localizer.getCommon().get("sharing.text.messageBox.group.create.failed");
				String content = Localizer.getCommon().get("sharing.text.messageBox.create.group.failed.missingName");
				MessageBox message = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, 
						MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
				showMessageBox(message);
				return;
			}
			
			// The raw "courses" parameter string goes to the repository unsplit. No matching
			// courses gives the warning below.
			List<ILPCourseDef> courses = dao.findCoursesByPks(paramValue);
			
			// don't create a group if no courses have been found
			if(courses.isEmpty()){
				String title = Localizer.getCommon().get("sharing.text.messageBox.group.create.failed");
				String content = Localizer.getCommon().get("sharing.text.messageBox.create.group.failed.missingCourse");
				MessageBox message = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, 
						MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
				showMessageBox(message);
				return;
			}
			
			ILPGroup newGroup = null;
			try{
				// createGroup reports its own failures and returns null. In that case this handler
				// shows nothing more.
				newGroup = createGroup(groupName, courses);
			}
			catch(Exception e){
				LOG.warn("Could not create group, reason: " + e);
			}
			if(newGroup != null){
				// On success, the admin detail of the new group opens so members can be managed
				// right away.
				showOwnedGroupDetail(newGroup);
				return;
			}
		}
		catch(Exception e){
			LOG.error("Could not handleRequestCreateGroup", e);
		}
		finally{
			endCloudSession();
		}
	}
	
	/**
	 * Clears the current transaction in order to start anew.
	 * @param url to parse the parameters from
	 */
	private void handleResetTransaction(String url){
		try {
			// abort if authorization is still pending
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			if( ! ensureCloudReady()){
				LOG.warn("Could not handle request reset current transaction.");
				return;
			}
			
			// The current transaction is cleared first, and then the editor is reloaded, showing
			// an empty or new transaction.
			SharingManager.getInstance().clearTransaction();
			
			showPreparedTransactions();
		}
		catch(Exception e){
			LOG.error("Could not handleRequestCurrentTransaction", e);
		}
		finally{
			endCloudSession();
		}
	}
	
	/**
	 * Sets the given transaction as the current transaction to copy objects within.
	 * 
	 * @param url to parse the parameters from
	 */
	private void handleCopyTransaction(String url){
		
		String title = "";
		String content;
		MessageState msgState;
		MessageTarget msgTarget = MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT;
		
		// Copying checks readiness without opening a cloud session.
		if( ! ensureCloudReady()){
			LOG.warn("Could not connect to the cloud.");
			return;
		}
		
		// return value unused
		Localizer.getCommon().get("sharing.text.messageBox.open.transaction");
		
		// An unsent transaction blocks the copy, and the user gets a warning instead. Otherwise
		// the transaction with the given pk is copied and opened.
		if(SharingManager.getInstance().hasUnsentTransaction()){
			content = Localizer.getCommon().get("sharing.text.messageBox.open.transaction");
			msgState = MessageState.WEBV2_BOX_MESSAGE_STATE_WARN;
		}
		else{
			
			DefaultValueMap<String, String> params = TextUtils.parseQueryString(url);
			String pk = params.get("transaction");
			
			// copy and open transaction!
			boolean opened = SharingManager.getInstance().copyTransaction(pk);
			
			if(opened){
				content = Localizer.getCommon().get("sharing.text.messageBox.copy.transaction.success");
				msgState = MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS;
			}
			else{
				content = Localizer.getCommon().get("sharing.text.messageBox.copy.transaction.fail");
				msgState = MessageState.WEBV2_BOX_MESSAGE_STATE_WARN;
			}
		}
		
		// show message
		MessageBox box = new MessageBox(title, content, msgState, msgTarget, true);
		// History is cleared just before showing, so this box replaces any earlier messages.
		clearMessageHistory();
		showMessageBox(box);
	}
	
	private void createFullBackup() {
		try { 
			if(isCloudActive() == true){
				return;
			}
			
			startCloudSession();
			
			showBusy(Localizer.getCommon().get("sharing.label.processing.createFullBackup"));
			
			createBackup();
			
			// rerender page so that the user sees the new backup entry
			AppState.getInstance().getEnvironment().runInView(new Runnable() {
				@Override
				public void run() {
					showBackups();
				}
			});
		}
		catch(Exception e){
			LOG.error("Could not handleRequestCurrentTransaction", e);
		}
		finally{
			endCloudSession();
			hideBusy();
		}
	}
	
	private void createBackup() {
		// The timestamp is taken before saving and exporting. The backup is then stored under that
		// moment.
		Date backupDate = new Date();
		// Models are saved and every course is exported before the synch folders are copied, so
		// the backup contains the latest local state.
		AppState.getInstance().getEnvironment().saveCurrentModels();
		CourseSynchronizer.getInstance().exportAllCourses();
		SyncFolders.backupFullSynch(backupDate);
	}
	
	private void restoreBackups(String url){
		
		try { 
			// Without a cloud connection the restore returns at once, with no message from this
			// method.
			if(checkCloudConnection() == false){
				return;
			}
			
			Map<String,String> params = TextUtils.parseQueryString(url);
			
			// A missing or empty "backups" parameter leads to a no-selection warning, and nothing
			// is restored.
			List<String> backupPks = TextUtils.isEmpty(params.get("backups")) ? 
					null : Arrays.asList(params.get("backups").split(","));
			
			List<SynchBackup> backups = new ArrayList<SynchBackup>();
			if(backupPks == null){
				addMessageBoxWithCommands("sharing.title.restoreBackups.noSelection", "sharing.text.restoreBackups.noSelection",
						MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true, true, null);
				return;
			}
			
			showBusy(Localizer.getCommon().get("sharing.label.processing.restoreBackups"));
			
			// parse timestamp that serves as oid
			for(String pk : backupPks){
				// Each pk is parsed as a millisecond timestamp. Unparsable or negative values are
				// skipped. Example: "1000,abc,-5" yields one backup dated 1000 ms.
				long oid = -1;
				try{
					oid = Long.parseLong(pk);
				}
				catch(Exception e){
					LOG.warn("Could not parse backupPk to long: " + pk);
				}
				if(oid < 0){
					continue;
				}
				
				backups.add(new SynchBackup(new Date(oid)));
			}
			
			// If nothing valid remains, a failure warning is shown on the UI thread and the busy
			// indicator is hidden before returning.
			if(backups.size() < 1){
				LOG.warn("No valid synch backup selected.");
				AppState.getInstance().getEnvironment().runInView(new Runnable() {
					@Override
					public void run() {
						addMessageBoxWithCommands("sharing.title.restoreBackups.fail", "sharing.text.restoreBackups.fail", 
								MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true, true, null);
					}
				});
				hideBusy();
				return;
			}
			// back up the current data first
			createBackup();
			// new data set replaces old one
			// sort them ascending
			Collections.sort(backups);
			// The restore result only chooses the message. Export, the reset of cloud sync dates
			// and the full synchronize run whatever it returns.
			boolean success = CourseSynchronizer.getInstance().restoreSynchBackups(backups);
			CourseSynchronizer.getInstance().exportAllCourses();
			// resync everything (forces a full synch, as the cloud's activation does)
			BookRepository.getInstance().resetCloudSyncDates();
			CourseSynchronizer.getInstance().synchronizeAll(true, true);
			
			hideBusy();
			
			final boolean finalSuccess = success;
			AppState.getInstance().getEnvironment().runInView(new Runnable() {
				@Override
				public void run() {
					if(finalSuccess){
						// show success message to user
						showLocalizedMessageAt("sharing.title.restoreBackups.success", "sharing.text.restoreBackups.success", 
								MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
						
					}
					else{
						// show error message to user
						showLocalizedMessageAt("sharing.title.restoreBackups.fail", "sharing.text.restoreBackups.fail", 
								MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
					}
					getBrowser().resetItemSelection();
				}
			});

		}
		catch(Exception e){
			// Errors are reported from this worker thread directly, not through runInView.
			showLocalizedMessageAt("sharing.title.restoreBackups.fail", "sharing.text.restoreBackups.fail", 
					MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
			LOG.error("Could not restore backups.", e);
		}
	}
	
	private void deleteBackups(String url) {
		Map<String,String> params = TextUtils.parseQueryString(url);
		
		String param = params.get("backups");
		
		// The "backups" parameter holds comma-separated timestamps. A pk that maps to an empty
		// folder name is skipped rather than removed.
		String[] backupPks = param.split(",");
		List<String> backups = Arrays.asList(backupPks);
		
		for(String pk : backups){
			String oid = SynchBackup.folderNameFromTimestamp(pk);
			if(TextUtils.isEmpty(oid)){
				continue;
			}
			CourseSynchronizer.getInstance().removeSynchBackup(oid);
		}
		
		// refresh page
		showBackups();
	}
	
	/**
	 * Attempt to create the group in the cloud.
	 * @param name of the group
	 * @param courses to grant
	 * @return the newly created group.
	 */
	private ILPGroup createGroup(String name, List<ILPCourseDef> courses) {
		
		// Maps failures to messages: ConnectException to the network message,
		// IllegalArgumentException to the "exists" message, and anything else to an internal
		// error. Each case clears history first, and all of them return null.
		try {
			return SharingManager.getInstance().createGroup(name, courses);
		}
		catch(ConnectException e){
			clearMessageHistory();
			showLocalizedMessageAt("sharing.text.messageBox.group.create.failed", "message.network.notAvailable", 
					MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
			LOG.warn("Could not create group, reason: " + e);
		}
		catch(IllegalArgumentException e){
			clearMessageHistory();
			showLocalizedMessageAt("sharing.text.messageBox.group.create.failed", "sharing.text.messageBox.create.group.failed.exists", 
					MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
			LOG.warn("Could not create group, reason: " + e);
		}
		catch (Exception e) {
			clearMessageHistory();
			showLocalizedMessageAt("sharing.text.messageBox.group.create.failed", "message.internalError", 
					MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
			LOG.warn("Could not create group, reason: " + e);
		}
		return null;
	}
	
	/**
	 * SHows the user-appropriate group view (admin or member).
	 * @param group the group to display
	 */
	private void showOwnedGroup(final ILPGroup group){
		
		// check if group is owned by current user
		boolean isAdmin = BookSession.getInstance().getCurrentUser().equals(group.getAdmin());
		
		if(isAdmin == true){
			showOwnedGroupDetail(group);
		}
		else{
			showMemberGroup(group);
		}
	}
	
	/**
	 * Shows the groups details
	 * @param group to show in the detail view
	 */
	private void showMemberGroup(final ILPGroup group){
		
		try {
			// The return value is not used. Only a ConnectException changes the flow, by showing a
			// network error instead of the detail.
			SharingManager.getInstance().getInvitees(group);
		} catch (ConnectException e) {
			String title = Localizer.getCommon().get("sharing.text.messageBox.group.discover.failed");
			String content = Localizer.getCommon().get("message.network.notAvailable");
			MessageBox message = new MessageBox(title, content, MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, 
					MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
			showMessageBox(message);
			return;
		}
		
		String html = getSharingView().buildGroupMemberDetail(group);
		this.browser.scrollToAnchor(html);
	}
	
	/**
	 * Shows the groups details
	 * @param group to display in the group detail view
	 */
	private void showOwnedGroupDetail(ILPGroup group){
		try {
			// Any failure while loading courses or building the page is logged and shown as an
			// internal-error alert.
			List<ILPCourseDef> courses = BookRepository.getInstance().findRegisteredOrUnrestrictedCourses();
			
			List<ILPUser> pendingUsers = group.getInvitees();
			String html = getSharingView().buildGroupAdminDetail(group, courses, pendingUsers);
			this.browser.scrollToAnchor(html);
			
		} catch (Exception e) {
			LOG.error("Could not showOwnedGroupDetail", e);
			AppContext.getInstance().getMenu().showAlertFormatted("message.internal.error", new Object[0]);
		}
	}
	
	// internal methods ---------------------------------------------------------------------------------------
	
	private boolean isCloudOffline(){
		
		// Reports offline unless the linked service is CLOUD_SERVICE_AMAZONS3 and credentials
		// exist. Example: with CLOUD_SERVICE_NONE linked, this returns true.
		boolean usesNullCloud = AuthSettings.getInstance().getLinkedCloudService() != CloudServiceKind.CLOUD_SERVICE_AMAZONS3;
		boolean hasInvalidAuth = AuthSettings.getInstance().hasCredentials() == false;
		
		return usesNullCloud || hasInvalidAuth;
	}
	
	private void synchronizeAll() {
		try {
			// The busy indicator is shown before the guards, and the finally block hides it on the
			// early returns as well.
			showBusy(Localizer.getCommon().get("sharing.label.synchronize"));
			if (AuthSettings.getInstance().getLinkedCloudService().equals(CloudServiceKind.CLOUD_SERVICE_NONE)) {
				LOG.warn("Aborting synchronize all courses: no cloud service chosen.");
				AppContext.getInstance().getMenu().showNoticeWithTitle("message.cloud.connection.refuse.no.service.chosen"); 
				return;
			}
			if (! AppContext.getInstance().getFolders().isSignedIn()) {
				LOG.warn("Aborting synchronize all courses");
				AppContext.getInstance().getMenu().showNoticeWithTitle("message.cloud.connection.refuse.not.connected"); 
				return;
			}
			
			// Both flags are true, matching the call made after a backup restore. The cloud page
			// is then rebuilt.
			CourseSynchronizer.getInstance().synchronizeAll(true, true);
			showCloud();
		}
		finally {
			hideBusy();
		}
	}
	
	/**
	 * Ensures that we have a network connection
	 * and if cloud is enabled, that it is connected.
	 * 
	 * @return true if this device is online
	 */
	private boolean ensureCloudReady(){
		
		// Without a network this fails at once. For any linked service other than
		// CLOUD_SERVICE_AMAZONS3, a working network is enough.
		boolean isNetworkAvailable = checkNetwork();
		
		if(isNetworkAvailable == false){
			return false;
		}
		
		boolean usesAwsCloud = AuthSettings.getInstance().getLinkedCloudService().equals(CloudServiceKind.CLOUD_SERVICE_AMAZONS3);
		
		if(usesAwsCloud){
			boolean isConnected = SharingService.getInstance().getService().isConnected();
			
			if(isConnected == true){
				return true;
			}
			// try to connect
			AppContext.getInstance().getFolders().clearToken(null);
			if (! AppContext.getInstance().getFolders().isTokenValid() ) {
				LOG.warn("Could not initialize aws cloud. Token not valid.");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks whether sharing is available for the current user.
	 */
	public boolean isSharingAvailable(){
		
		boolean isCloudSet = SyncFolders.isCloudAvailable();
		boolean credentialsAvailable = AuthSettings.getInstance().hasCredentials();
		boolean noCloudServiceSet = AuthSettings.getInstance().getLinkedCloudService().equals(CloudServiceKind.CLOUD_SERVICE_NONE);
		boolean hasDemoUser = BookSession.getInstance().isDemo();
		
		// True only when all four conditions hold at once, including that no cloud service is
		// linked and that the session is a demo.
		return isCloudSet && credentialsAvailable && noCloudServiceSet && hasDemoUser;
	}
	
	@Override
	protected void onCloudSetup() {
		try {
			// Initializes the service, then downloads groups before transactions. Download
			// failures are logged on their own so that they do not hide a successful
			// initialization.
			SharingService.getInstance().initialize();
			try {
				// download all groups
				SharingManager.getInstance().downloadAndImportGroups();
				// download all transactions
				SharingManager.getInstance().downloadAndImportTransactions();
			}
			catch(Exception e){
				LOG.error("Could not download existing member groups: " + e);
			}
			
		}
		catch (Throwable t) {
			// Catching Throwable keeps even errors from setup inside this method; they are only
			// logged.
			LOG.error("Could not initialize sharing service, reason: " + t);
		}
	}
	
}
