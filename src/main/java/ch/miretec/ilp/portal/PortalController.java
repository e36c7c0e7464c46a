/*
 * Handles the navigation requests of the portal page and turns them into actions: install, update,
 * delete and migrate courses and issues, download or remove their resources, log in, refresh the
 * account, and filter and sort the course lists. handleNavigation reads the URL prefix and
 * command, then calls a worker directly, on a new thread, or on the view thread through runInView.
 * Results reach the page as full HTML from PortalV2PageBuilder, injected fragments, message boxes
 * or pushed button states. Most long jobs share the inherited busy flag, take it through
 * acquireBusy and release it in finally blocks. The inherited loaded field is cleared before a job
 * starts and set by the cancel command, and the loops here stop when they see it; pageLoaded is
 * cleared before a page loads and set again by the page's own loaded command.
 */
package ch.miretec.ilp.portal;

import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.CatalogItem;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.auth.ServiceUser;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.StatusUpdater;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.cloud.CloudServiceType.CloudServiceKind;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.base.text.AbstractNotifier;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.ServiceException;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.BookConstants.ContentState;
import ch.miretec.ilp.book.course.CourseMappingManager;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.download.ResourceDownloader;
import ch.miretec.ilp.book.sharing.SharingManager;
import ch.miretec.ilp.book.sync.CourseSynchronizer;
import ch.miretec.ilp.book.ui.WebNavigationHandler;
import ch.miretec.ilp.login.LoginController;
import ch.miretec.ilp.board.BaseBookPresenter.NoteView;
import ch.miretec.ilp.board.render.ActionLink;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.board.render.MessageBox.MessageState;
import ch.miretec.ilp.board.render.MessageBox.MessageTarget;
import ch.miretec.ilp.board.render.PageRenderer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PortalController extends PortalPresenter {

	static Logger logger = Logger.getLogger(PortalController.class);
	
	/**
	 * Returns the same object as getPortalView, so callers of the base API and of this class work
	 * with one view.
	 */
	@Override
	public AnnotationApi getBrowser() {
		return getPortalView();
	}
	
	/**
	 * Returns the PortalV2PageBuilder installed in the constructor, through the cast in
	 * getPageBuilder.
	 */
	@Override
	public PageRenderer getRenderer() {
		return getPageBuilder();
	}

	public PortalController(StatusUpdater iView, NoteView noteView) {
		super(iView, noteView);
		// The page builder must be set here, because getPageBuilder casts the renderer to
		// PortalV2PageBuilder.
		super.setRenderer(new PortalV2PageBuilder(this));
	}

	
	/**
	 * Casts the renderer held by the base class; if setRenderer is later called with a renderer of
	 * another type, this cast throws ClassCastException.
	 */
	public PortalV2PageBuilder getPageBuilder() {
		return (PortalV2PageBuilder)super.getRenderer();
	}

	/**
	 * Casts the browser held by the base class to StatusUpdater, the view type that offers the
	 * portal calls used here, such as loadHtml, injectListItems and
	 * updateCourseActionButtonStates.
	 */
	public StatusUpdater getPortalView() {
		return (StatusUpdater)super.getBrowser();
	}

	@Override
	public boolean handleNavigation(ResourceStore resourceStore, UrlRequest navRequest, SearchUrls.NavigationType navigationType) {
		
		String urlString = navRequest.getUrl().toExternalForm();
		// Command handlers receive this normalized string, so their query parameters are parsed
		// from it and not from the raw URL.
		String url = AppUtils.normalizeUrl( urlString );
		
		if (urlString.startsWith("about:blank")) {
			return false;
		}
		
		// portal commands: http://portalV2/<command>?<parameters>
		if ( url.startsWith("http://portalV2") ) {
			// If a command handler throws on this thread, the error is logged and control falls
			// through to the checks below; a portalV2 URL matches none of them, so it reaches the
			// base handler at the end.
			try {
				// Check if mandant config is present
				AppContext appContext = AppContext.getInstance();
				// Without a mandant configuration no command runs at all: the page about the
				// missing configuration replaces it, whatever command was sent.
				if (!appContext.isMandantConfigured()) {
					showNoEnvironmentConfigPage();
					return false;
				}
				
				// The path segment after the prefix selects the command, and the query part stays
				// in url for the handlers to parse.
				String command = TextUtils.parseSegment(url, "http://portalV2/");
				if ( command.equals("loaded") ) {
					// Sent by the page itself once it has loaded; refreshCourseLists and
					// showAllEBooks clear pageLoaded just before loading a new page, so only the
					// new page sets it again.
					pageLoaded = true;
					return false;
				} 
				else if ( command.equals("open") ) {
					// course or issue clicked
					openCourseOrIssue(url);
					return false;
				}
				else if ( command.equals("install") ) {
					// Long-running work such as this install runs on a new thread, so
					// handleNavigation returns without waiting for it. The install, update and
					// delete workers guard themselves with acquireBusy.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// false selects a full install: only the items that pass
							// filterInstallableCourses and filterInstallableIssues in that mode
							// are installed.
							installCourses(url, false);
						}
					}).start();
					return false;
				}
				else if ( command.equals("installAll") ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Unlike install, installAll passes the selected lists unfiltered and
							// keeps annotations. Its command name matches the action link built in
							// notifyReadyToInstall.
							installAllCourses (url);
						}
					}).start();
					return false;
				}
				else if ( command.equals("installExcerpt") ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// true installs excerpts only, with the same query parameters as
							// install.
							installCourses(url, true);
						}
					}).start();
					return false;
				}
				else if ( command.equals("update") ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// updateSelectedCourses narrows the chosen items to those that can be
							// updated before passing them on.
							updateSelectedCourses(url);
						}
					}).start();
					return false;
				}
				else if ( command.equals("updateAll") ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Its command name matches the updateAll link that notifyReadyToUpdate
							// adds to its message box.
							updateAllCourses(url);
						}
					}).start();
					return false;
				}
				else if ( command.equals("delete") ) {
					
					// Parsed here, on the calling thread, only to decide whether to ask at all and
					// which confirmation text to show. deleteCourses parses the same URL again
					// after the user confirms.
					DefaultValueMap<String, String> parms = TextUtils.parseQueryString(url);
					List<ILPCourseDef> courses = findCourses(parms.get("courses"));
					List<ILPIssueDef> issues = findIssues(parms.get("issues"));
					
					// No known course and no known issue: nothing is asked and nothing is deleted.
					if( courses.isEmpty() && issues.isEmpty() ) {
						return false;
					}
					
					// keepAnnotation is true only for a case-insensitive "true"; any other value
					// selects the complete-delete messages.
					final boolean keepAnnotation = parms.get("keepAnnotation").equalsIgnoreCase("true");
					String messageKey;
					// Four keys: keep annotations or not, crossed with whether any issues are
					// selected. For example, one course plus two issues with keepAnnotation=false
					// gives portalV2.message.confirm.deleteAllSelectedComplete.
					if (keepAnnotation) {
						messageKey = (issues.size() > 0)?"portalV2.message.confirm.deleteAllSelectedCourses":
							"portalV2.message.confirm.deleteCourse";
					}
					else {
						messageKey = (issues.size() > 0)?"portalV2.message.confirm.deleteAllSelectedComplete":
							"portalV2.message.confirm.deleteComplete";
					}

					// Cancelling does nothing. Confirming starts deleteCourses on a new thread, so
					// the delete only runs after the user's answer and not on the callback's
					// thread.
					AbstractNotifier.Callback callback = new AbstractNotifier.Callback() {
						
						@Override
						public void onCancel() {
						}
						
						@Override
						public void onConfirm() {
							// user accepted
							new Thread(new Runnable() {
								@Override
								public void run() {
									deleteCourses(url);
								}
							}).start();
						}
					};
					
					AppContext.getInstance().getMenu().showWithCallback( messageKey, callback );
					return false;
				}
				else if ( command.equals("cancel") ) {
					// Cancel runs on its own thread so it can set the flag while another worker
					// thread is still busy; the delete and download loops in this class check it
					// before each item.
					new Thread(new Runnable() {
						@Override
						public void run() {
							cancelHandling();
						}
					}).start();
					return false;
				}
				else if ( command.equals("migrateToAll") ) {
					// Recognised but not acted on, so it returns false like the handled commands.
					logger.warn("migrateToAll not handled yet");
					return false;
				}
				else if ( command.equals("migrate") ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// migrateCourse takes no busy flag; it reads fromCourse and toCourse
							// from this URL.
							migrateCourse(url);
						}
					}).start();
					return false;
				}
				else if ( command.equals("installResources") ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							installResources(url);
						}
					}).start();
					return false;
				}
				else if ( command.equals("deleteResources") ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							deleteResources(url);
						}
					}).start();
					return false;
				}
				else if ( command.equals("selectMandant") ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Switches the catalog and renders the all-ebooks page; no busy flag
							// is involved.
							selectMandant(url);
						}
					}).start();
					return false;
				}	
				else if ( command.equals("updateUser") ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							handleRequestUpdateUser(url);
						}
					}).start();
					return false;
				}	
				else if ( command.equals("refreshAccount") ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							refreshAccount(url);
						}
					}).start();
					return false;
				}
				else if ( command.equals("activateCloud") ) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							activateCloud(url);
						}
					}).start();
					return false;
				}
				else if ( command.equals("forceNewPassword") ) {
					// Unlike the other commands, this one runs on the view thread through
					// runInView and not on a new thread.
					AppState.getInstance().getEnvironment().runInView(new Runnable() {
						@Override
						public void run() {
							handleRequestForceNewPassword(url);
						}
					});
					return false;
				}
				else if ( command.equals("goBackTo") ) {
					// goBackTo ignores any target in the URL and returns to the main page.
					goBack();
					return false;
				}				
				else if ( command.equals("detail") ) {
					// view detail
					String page = TextUtils.substringBetween(url, "/detail/", "?");
					
					if (page.equals("loginView")) {
						showLoginView();
						return false;
					}
					else if (page.equals("logoutView")) {
						showLogoutView();
						return false;
					}
					else if (page.equals("registerOrLoginView")) {
						showRegisterOrLoginView();
						return false;
					}
					else if (page.equals("registerView")) {
						showRegisterView();
						return false;
					}
					else if (page.equals("editRegistrationView")) {
						// Started on a new thread because showEditRegistrationView may sync the
						// licence profile with the server before it renders.
						new Thread(new Runnable() {
							@Override
							public void run() {
								showEditRegistrationView();
							}
						}).start();
						return false;
					}
					else if (page.equals("accountView")) {
						showAccountView();
						return false;
					}
					else if (page.equals("courseView")) {
						// The page parameters (course, issue or value) come from the same URL.
						showCourseView(url);
						return false;
					}
					else if (page.equals("mandantSelection")) {
						// Show mandant selection
						showMandantSelection();
						return false;
					}
					else if (page.equals("lmsView")) {
						// Shows the dialog with configured lms servers
						showLmsView();
						return false;
					}
					else if (page.equals("activationCodeView")) {
						showActivationCodeView();
						return false;
					}
							
				}
				else if ( command.equals("inject") ) {
					
					// Only freeAvailableCourses is handled; other inject actions reach the base
					// handler.
					String action = TextUtils.substringBetween(url, "/inject/", "?");

					if( action.equals("freeAvailableCourses") ) {
						injectFreeAvailableCourses();
						return false;
					}
				}
				else if ( command.equals("filter") ) {
					
					// language sets the language and clears both classifications, while category
					// and location set the main or the sub classification. All three re-inject the
					// course list and dropdowns in place.
					String propertyType = TextUtils.substringBetween( url, "/filter/", "?" );
					
					if ( propertyType.equals("language") ) {
						applyLanguageFilter(url);
						return false;
					}
					else if ( propertyType.equals("category") ) {
						applyClassificationFilter(url, ILPClassification.ClassificationType.CLASSIFICATION_TYPE_CATEGORY);
						return false;
					}
					else if ( propertyType.equals("location") ) {
						applyClassificationFilter(url, ILPClassification.ClassificationType.CLASSIFICATION_TYPE_LOCATION);
						return false;
					}
				}
				else if ( command.equals("navigationPresentation") ) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							setNavigationPresentation(url);
						}
					}).start();
					return false;
				}
				else if ( command.equals("userProperty") ) {
					// Only sort properties are stored here; nothing is re-rendered.
					applySortOrder(url);
					return false;
				}
				else if ( command.equals("saveLmsCredentials") ) {
					// Runs on the navigation thread, so the credentials from the query string are
					// stored before this method returns.
					saveLmsCredentials(url);
					return false;
				}
				
				// commands not handled above (or with unknown sub page) go to the base handler
				boolean handled = super.handleNavigation(resourceStore, navRequest, navigationType);
				if( handled ) {
					logger.warn("Could not handle command \"" + command + "\"");
				}
				return handled;
			} catch (Exception e) {
				logger.error("URL " + url + " could not be handled correctly", e);
			}
		}
		
		// external URLs: http://externalUrl/<uri>
		if ( url.startsWith("http://externalUrl") ) {
			// Everything after "externalUrl/" becomes the URI that the resource helper opens. A
			// malformed URI is logged, and the request falls through to the checks below and
			// finally to the base handler.
			String uriString = TextUtils.substringAfter(url, "externalUrl/");
			
			try {
				URI uri = new URI( uriString );
				AppContext.getInstance().getResourceHelper().openUri(uri);
				return false;
			}
			catch(URISyntaxException ex) {
				logger.error("External url: "+uriString+" could not be handled correctly", ex);
			}
		}
		
		if ( url.startsWith("http://navigation") ) {
			// Commands are matched by prefix, so any text after the command name is ignored. An
			// unknown command leaves this branch and goes to the base handler at the end.
			String commandUrl = TextUtils.substringAfter(url, "navigation/");
			if ( commandUrl.startsWith("FeedbackTechnical") ) {
				AppState.getInstance().getEnvironment().showFeedbackDialog();
				return false;
			} 
			if ( commandUrl.startsWith("Support") ) {
				AppState.getInstance().getEnvironment().navigateToSupportWebsite();
				return false;
			}
			else if ( commandUrl.startsWith("FeedbackGeneral") ) {
				AppState.getInstance().getEnvironment().sendFeedbackMail();
				return false;
			}
			else if ( commandUrl.startsWith("Recommend") ) {
				AppState.getInstance().getEnvironment().sendRecommendationMail();
				return false;
			}
			else if ( commandUrl.startsWith("RateAppStore") ) {
				AppState.getInstance().getEnvironment().openMarketApp();
				return false;
			}
		}
		// e-mail address
		else if ( urlString.startsWith("mailto:") ) {
			// Every "mailto:" in the string is removed and the rest is passed as the recipient.
			// The request counts as handled even when sending fails.
			String mailTo =  urlString.replace("mailto:", "");
			try {
				AppState.getInstance().getEnvironment().sendMail(mailTo);
			} catch (ServiceException e) {
				logger.error("Could not send email to " + mailTo, e);
			}
			return false;			
		}
		
		return super.handleNavigation(resourceStore, navRequest, navigationType);
	}

	/**
	 * Opens an issue, a course, or both when both parameters are given, with the issue first. Each
	 * non-blank key is parsed with parseIntOrZero and looked up, and a null lookup result does
	 * nothing. A course also shows its dashboard after navigation. The item selection in the view
	 * is reset before each navigation. A SchemaException from either lookup is logged with the
	 * course key only.
	 */
	private void openCourseOrIssue(String url) {
		Map<String, String> parms = TextUtils.parseQueryString(url);
		
		String coursePk = parms.get("course");
		String issuePk = parms.get("issue");
		
		ILPCourseDef courseEntry = null;
		
		try {
			// first handle possible issue
			if (StringUtils.isNotBlank(issuePk) ) {
				ILPIssueDef issue = BookRepository.getInstance().getIssueByPk( TextUtils.parseIntOrZero(issuePk) );
				if( issue != null ) {
					getPortalView().resetItemSelection();
					AppState.getInstance().getEnvironment().navigateFromPortalToIssue(issue);
				}
			}

			
			if (StringUtils.isNotBlank(coursePk) ) {
				courseEntry = BookRepository.getInstance().findCourseByPk( TextUtils.parseIntOrZero(coursePk) );
				if( courseEntry != null ) {
					getPortalView().resetItemSelection();
					
					AppState.getInstance().getEnvironment().navigateFromPortalToCourse(courseEntry);
					AppState.getInstance().getEnvironment().showDashboard(courseEntry, true);
				}
			}
		} catch (SchemaException e) {
			logger.error("Could not fetch course with given pk: " + coursePk, e);
		}
	}

	/**
	 * Test-and-set of the inherited busy flag, synchronized on this controller, so two threads
	 * calling this method can't both get true. The caller that gets true must clear the flag with
	 * setBusy(false), which the workers do in their finally blocks. refreshAccount and
	 * activateCloud check isBusy and call setBusy themselves instead of using this method.
	 */
	private synchronized boolean acquireBusy() {
		if (isBusy()) {
			return false;
		}
		setBusy(true);
		return true;
	}

	/**
	 * Worker for install and installExcerpt. It needs the busy flag; if another job holds it, the
	 * request is logged and dropped. The flag is released only when this call took it, so a
	 * rejected request doesn't clear another job's flag.
	 */
	private void installCourses(String url, boolean excerptOnly) {
		boolean acquired = false;
		
		try {
			if (acquireBusy()) {
				acquired = true;
				
				Map<String, String> parameters = TextUtils.parseQueryString(url);
				boolean keepAnnotation = parameters.get("keepAnnotation").equalsIgnoreCase("true");
				
				List<ILPCourseDef> courses = findCourses( parameters.get("courses") );
				List<ILPIssueDef> issues = findIssues( parameters.get("issues") );
				
				// The selected items are narrowed to installable ones before
				// requestInstallCourses. The result box that follows is judged on the unfiltered
				// course list.
				requestInstallCourses( filterInstallableCourses(courses, excerptOnly), filterInstallableIssues(issues, excerptOnly), keepAnnotation, excerptOnly);
				showInstallAllResult(courses);
			} else {
				logger.warn("Tried to handleRequestInstall, but already running handling.");
			}
			
		} catch (Exception e) {
			logger.error("Could not handleRequestInstall", e);
		} finally {
			if (acquired) {
				setBusy(false);
			}
		}
	}

	/**
	 * Looks up the issue that CourseSettings treats as current for the course's id and reference
	 * and shows it. Used after a migration and when a course or issue view is refreshed.
	 */
	private void showCurrentIssue(ILPCourseDef courseEntry) {
		ILPIssueDef issueDef = CourseSettings.getInstance().findCurrentIssue(courseEntry.getCourseId(), courseEntry.getReference(), false);
		AppState.getInstance().getEnvironment().showIssue(issueDef);
	}

	/**
	 * Same busy-flag pattern as installCourses. The items are narrowed to updatable ones and
	 * passed on with the requested keepAnnotation; no result box is shown.
	 */
	private void updateSelectedCourses(String url) {
		boolean acquired = false;
		
		try {
			if (acquireBusy()) {
				acquired = true;
				Map<String, String> parameters = TextUtils.parseQueryString(url);
				boolean keepAnnotation = parameters.get("keepAnnotation").equalsIgnoreCase("true");
				
				List<ILPCourseDef> courses = findCourses( parameters.get("courses") );
				List<ILPIssueDef> issues = findIssues( parameters.get("issues") );
				
				requestUpdateCourses( filterUpdatableCourses(courses), filterUpdatableIssues(issues), keepAnnotation, false );
			} else {
				logger.warn("Tried to handleRequestUpdate, but already running handling.");
			}

		} catch (Exception ex) {
			logger.error("Could not handleRequestUpdate", ex );
		} finally {
			if (acquired) {
				setBusy(false);
			}
		}	
	}
	
	/**
	 * Resets state through clearAll and clears the loaded flag before starting, so a cancel left
	 * over from an earlier job doesn't stop this one at once. The lists reach
	 * requestInstallCourses unfiltered, with keepAnnotation true.
	 */
	private void installAllCourses(String url) {
		boolean acquired = false;
		try {
			if (acquireBusy()) {
				acquired = true;
				Map<String, String> parameters = TextUtils.parseQueryString(url);
				// remove cancel flag
				clearAll();
				loaded = false;
				List<ILPCourseDef> courses = findCourses( parameters.get("courses") );
				List<ILPIssueDef> issues = findIssues( parameters.get("issues") );
				requestInstallCourses( courses, issues, true, false);
				showInstallAllResult(courses);
			} else {
				logger.warn("Tried to handleRequestInstallAll, but already running handling.");
			}
			
		} catch (Exception e) {
			logger.error("Could not handleRequestInstallAll", e);
		} finally {
			if (acquired) {
				setBusy(false);
			}
		}
	}

	/**
	 * Success needs every course in the list to be fully loaded and no cancel, that is, loaded
	 * still false. For example, three courses with one ending in another content state give the
	 * failed title, and two fully loaded courses without a cancel give the success title. Issues
	 * aren't checked, and with zero or one course no box appears.
	 */
	private void showInstallAllResult(List<ILPCourseDef> courses) {
		boolean success = true;
		
		// result is only shown when more than one course was installed
		if( courses.size() > 1 ) {
			for (ILPCourseDef entry : courses) {
				if ( entry.getContentStateEnum() != ContentState.CONTENT_STATE_FULLY_LOADED ) {
					success = false;
					break;
				}
			}
			MessageBox box;
			String title;
			if (success && !loaded) {
				title = Localizer.getCommon().get("portalV2.message.installAll.success.title");
				box = new MessageBox(title, "", MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
			} else {
				title = Localizer.getCommon().get("portalV2.message.installAll.failed.title");
				box = new MessageBox(title, "", MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
			}
			
			showMessageBox(box);
		}
	}
	
	/**
	 * Here only the cancel flag picks the result. A cancel set during requestUpdateCourses gives
	 * the failed title, otherwise the success title; the content states of the courses aren't
	 * checked.
	 */
	private void updateAllCourses(String url) {
		boolean acquired = false;
		try {
			if (acquireBusy()) {
				acquired = true;
				Map<String, String> parameters = TextUtils.parseQueryString(url);
				// remove cancel flag
				clearAll();
				loaded = false;
				List<ILPCourseDef> courses = findCourses( parameters.get("courses") );
				List<ILPIssueDef> issues = findIssues( parameters.get("issues") );
				requestUpdateCourses( courses, issues, true, false );
				
				MessageBox messageBox;
				String title;
				
				if (loaded) {
					title = Localizer.getCommon().get("portalV2.message.updateAll.failed.title");
					messageBox = new MessageBox(title, "", MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
				} else {
					title = Localizer.getCommon().get("portalV2.message.updateAll.success.title");
					messageBox = new MessageBox(title, "", MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
				}
				
				showMessageBox(messageBox);								
			} else {
				logger.warn("Tried to handleRequestUpdateAll, but already running handling.");				
			}
		} catch (Exception e) {
			logger.error("Could not handleRequestUpdateAll", e);
		} finally {
			if (acquired) {
				setBusy(false);
			}
		}
	}
	
	/**
	 * Worker behind the confirmed delete dialog. It needs the network and the busy flag, and
	 * otherwise logs and returns without touching the page. After narrowing to deletable items, it
	 * either reports that nothing can be deleted or deletes courses first and issues second,
	 * checking the cancel flag before each item.
	 */
	private void deleteCourses(String url) {
		boolean acquired = false;
		
		try {
			if ( !checkNetwork() ) {
				logger.warn("Tried to handleRequestDelete, but no network available.");
			} else if ( !acquireBusy()) {
				logger.warn("Tried to handleRequestDelete, but already running handling.");				
			} else {
				acquired = true;
				
				Map<String, String> parameters = TextUtils.parseQueryString(url);
				boolean keepAnnotation = parameters.get("keepAnnotation").equalsIgnoreCase("true");
				
				List<ILPCourseDef> courses = findCourses( parameters.get("courses") );
				List<ILPIssueDef> issues = findIssues( parameters.get("issues") );

				courses = filterDeletableCourses(courses);
				issues = filterDeletableIssues(issues);
				if( courses == null || courses.isEmpty() ) {
					if( issues == null || issues.isEmpty() ) {
						// nothing to delete
						getPortalView().showOverlayProcessing("");
						// Posts the warning on the view thread. The setBusy(false) here is
						// repeated by the finally block, which also resets the page.
						AppState.getInstance().getEnvironment().runInView( new Runnable() {
							@Override
							public void run() {
								showLocalizedMessageAt("portalV2.title.noItemDeleted", 
										"portalV2.message.noItemDeleted",
										MessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
										MessageTarget.WEBV2_BOX_MESSAGE_TARGET_MAIN);								
							}
						});
						setBusy(false);
						return;
					} 
				}

				// The progress list is rebuilt from the items about to be deleted: old entries are
				// dropped, courses and issues are registered, the list is shown and the entries
				// are reset. Clearing loaded means only a cancel issued from now on stops the
				// loops.
				entries.clear();
				registerModels(courses);
				registerModels(issues);
				showList();
				resetEntries();
				loaded = false;
				
				logger.info("Deleting " + courses.size() + " courses, keep data: " + keepAnnotation);
				
				for( ILPCourseDef courseEntry : courses ) {
					if (loaded) {
						// cancelled, end execution
						break;
					}
					
					showModelDetail(courseEntry);
					
					// The listener registered under the course's unique key receives progress from
					// deinstallCourse. Afterwards the course's status and buttons are refreshed,
					// and the environment is told to hide it.
					deinstallCourse( courseEntry, keepAnnotation, findEntryByKey(courseEntry.getUniqueKey()) );
					
					pushCourseInfo(courseEntry);
					pushCourseStatus(courseEntry);

					
					// Inform course deleted
					AppState.getInstance().getEnvironment().hideCourse(courseEntry);
					
				}
				for( ILPIssueDef issueEntry : issues ) {
					if (loaded) {
						// cancelled, end execution
						break;
					}
					
					showModelDetail(issueEntry);
					
					UiListener listener = findEntryByKey(issueEntry.getUniqueKey() );
					deinstallIssue( issueEntry, keepAnnotation, listener );
					
					pushIssueInfo(issueEntry);
					pushIssueStatus(issueEntry);
					
					// The issue's course is hidden only when this deletion left it with no loaded
					// content; a course with other loaded issues stays visible.
					if( !CourseAccess.hasLoadedContent( issueEntry.getCourse() )) {
						// Inform course deleted
						AppState.getInstance().getEnvironment().hideCourse(issueEntry.getCourse());
					}
				}
			}
			
		} catch (Exception e) {
			logger.error("Could not handleRequestDelete", e);
		} finally {
			// Once the command holds the busy flag, these calls run on every exit, including the
			// nothing-to-delete return and after an exception.
			if (acquired) {
				resetPage();
				setBusy(false);
			}
		}
	}

	/**
	 * Moves user data from one edition to another. It takes the first course from fromCourse and
	 * toCourse, synchronizes the source's current issue with the server, records the partial sync
	 * time, imports into the target, then shows the target's current issue. An empty list or a
	 * failed step is caught and logged with the URL, and in every case the page is reset and the
	 * busy overlay hidden.
	 */
	private void migrateCourse(String url) {
		
		getPortalView().showOverlayProcessing("");
		showBusy( AuthSettings.getText("label.progress.synchronizing") );
		
		try {
			Map<String, String> parameters = TextUtils.parseQueryString(url);
			
			List<ILPCourseDef> fromCourses = findCourses(parameters.get("fromCourse"));
			ILPCourseDef fromCourse = fromCourses.get(0);

			List<ILPCourseDef> toCourses = findCourses(parameters.get("toCourse"));
			ILPCourseDef toCourse = toCourses.get(0);
			
			logger.info("Importing data from course: " + fromCourse.getCourseId()+", edition: " + fromCourse.getEdition() + " into edition: " + toCourse.getEdition());
			

			ILPIssueDef fromIssue = CourseSettings.getInstance().findCurrentIssue(fromCourse.getCourseId(), fromCourse.getReference(), false);
			
			// Sync fromIssue from server first
			CourseSynchronizer.getInstance().synchronizeIssue( fromIssue, true );
			// Set after the synchronize call has returned and before the import starts.
			AuthSettings.getInstance().setLastPartialSyncDate( new Date() );
			

			CourseSynchronizer.getInstance().importCourse(toCourse, fromCourse, false);
			
			// The message is formatted with the target title, the source's print code or edition
			// and the target's print code or edition, in that order.
			showMessageAtUnlocalized(null, AuthSettings.formatText("portalV2.message.migrateDataFromEditionToEditionFinished", new Object[]{ toCourse.getTitle(), fromCourse.getPrintCodeOrEdition(), toCourse.getPrintCodeOrEdition() } ),
					MessageState.WEBV2_BOX_MESSAGE_STATE_INFO, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
			
			showCurrentIssue(toCourse);
			
		} catch (Exception e) {							
			logger.error("Could not parse migrate command: " + url, e);
		} finally {
			resetPage();
			hideBusy();
		}
	}

	/**
	 * Sets the inherited loaded field, which the loops in this class and the all-install and
	 * all-update workers read as a cancel request, and shows a cancelling template. It doesn't
	 * stop an item already in progress; a loop stops before its next item.
	 */
	private void cancelHandling() {
		loaded = true;
		showTemplate( Localizer.getCommon().get("portalV2.label.progressBar.cancelProcessing") );
	}

	/**
	 * Downloads a course's resources after confirmation. It needs the network, the busy flag and
	 * exactly one course for the course parameter; with zero or several it logs and returns, and
	 * the finally block still frees the flag. A null text from calculateSizeMb ends the request
	 * without asking, and so does a declined question.
	 */
	private void installResources(String url) {
		boolean acquired = false;
		
		try {
			if ( !checkNetwork() ) {
				logger.warn("Tried to handleRequestInstallResources, but no network or already running handling.");
			} else if ( !acquireBusy()) {
				logger.warn("Tried to handleRequestInstallResources, but no network or already running handling.");
			} else {
				acquired = true;
				
				Map<String, String> parameters = TextUtils.parseQueryString(url);
				List<ILPCourseDef> courses = findCourses( parameters.get("course") );
				
				if (courses.size() != 1) {
					logger.error(String.format(Locale.ENGLISH, 
							"Expected one course for handleRequestInstallResources: %s",
							url));
					return;
				}
				
				ILPCourseDef course = courses.get(0);
				// These are the repository's downloadable resources for the course;
				// downloadResources still checks each one for a missing local file before
				// downloading it.
				List<ILPResource> missingLocally = BookRepository.getInstance().getDownloadableResourcesOfCourse(course);

				String cancelText = ResourceDownloader.getInstance().calculateSizeMb("message.downloadAllResources", missingLocally, true);
				
				if (cancelText == null) {
					return;
				} else if ( AppContext.getInstance().getMenu().askQuestion(cancelText) ) {
					showBusy( AuthSettings.getText("portalV2.label.installingAllResources"));
					downloadResources(course, missingLocally);
				}
				
			}
			
		} catch (Exception e) {
			ErrorLog.logException("Could not install resources", e);
		} finally {
			if (acquired) {
				setBusy(false);
			}
		}
	}

	/**
	 * Downloads resources one by one until the list ends, a cancel sets loaded, or external access
	 * is lost. Losing access sets loaded here, so the loop stops before the next item just as
	 * after a cancel. A failed download is remembered but the loop goes on. In every case the
	 * course buttons are refreshed, the page is reset and the busy overlay hidden.
	 */
	private void downloadResources(ILPCourseDef course, List<ILPResource> missingLocally) {
		try {
			loaded = false;									
			logger.info("Downloading all resources....");
			showList();
			boolean resourceInterrupted = false;
			for( ILPResource entry : missingLocally ) {
				if (loaded) {
					// cancelled, end execution
					logger.info("User requested to cancel downloads of resources. Stopping");
					resourceInterrupted = true;
					break;
				}
				if ( ResourceDownloader.getInstance().isLocalFileMissing(entry) ) {
					// |= keeps the flag true once any single download has returned false.
					resourceInterrupted |= !downloadResource(entry);
				}
				if ( !SystemInfo.getInstance().isExternalAccessAllowed() ) {
					loaded = true;
				} 
			}
			// The completion info is shown only when the loop ran through without a cancel, a lost
			// external access or a failed download.
			if (!resourceInterrupted && !loaded) {
				AppContext.getInstance().getMenu().showInfo("message.downloadedAllResources");
			}
		} catch (Exception e) {
			ErrorLog.logException("Could not download resources", e);
		} finally {
			pushCourseStatus(course);
			resetPage();
			hideBusy();
		}
	}

	private boolean downloadResource(ILPResource entry) {
		// timeout grows with resources larger than 10 MB
		int timeoutSeconds = 30;
		if (entry.getSizeBytes() > 0) {
			// Dividing by 10,000,000 makes one unit 10 MB. For example, 25,000,000 bytes gives 2.5
			// and a timeout of 75 seconds (30 × 2.5, cast to int), 5,000,000 bytes gives 0.5 and
			// keeps 30 seconds, and a size of zero or less also keeps 30.
			float resourceMB = entry.getSizeBytes() / 10000000f;
			if (resourceMB > 1) {
				timeoutSeconds = (int) (timeoutSeconds*resourceMB);
			}
		}
		// The second argument is null. downloadResources treats a false result as a failed
		// download.
		return ResourceDownloader.getInstance().downloadResourceWithTimeout(entry, null, timeoutSeconds);
	}

	/**
	 * Counterpart of installResources for deletion: busy flag, exactly one course, a size text
	 * from calculateSizeMb in delete mode (false), then a confirmation question. Unlike
	 * installResources it doesn't check the network, and it returns silently when the flag is
	 * taken.
	 */
	private void deleteResources(String url) {
		
		boolean acquired = false;
		try {
			if ( !acquireBusy()) {
				return;
			} else {
				acquired = true;
				
				Map<String, String> parameters = TextUtils.parseQueryString(url);
				List<ILPCourseDef> courses = findCourses( parameters.get("course") );
				
				if (courses.size() != 1) {
					logger.error(String.format(Locale.ENGLISH, 
							"Expected one course for handleRequestInstallResources: %s",
							url));
					return;
				}
				
				ILPCourseDef course = courses.get(0);
				List<ILPResource> resourcesInstalledLocally = BookRepository.getInstance().getDownloadableResourcesOfCourse(course);

				String cancelText = ResourceDownloader.getInstance().calculateSizeMb( "message.confirm.delete.all.resources", resourcesInstalledLocally, false );
				
				if (cancelText == null) {
					return;
				} else if ( AppContext.getInstance().getMenu().askQuestion(cancelText) ) {
					showBusy(AuthSettings.getText("portalV2.label.deletingsAllResources"));
					
					removeResourceFiles(course, resourcesInstalledLocally);
				}
				
			}
			
		} catch (Exception e) {
			ErrorLog.logException("Could not delete resources", e);
		} finally {
			if (acquired) {
				setBusy(false);
			}
		}
	}

	/**
	 * Clears the local copy of each resource through the downloader. An exception stops the loop
	 * and is logged; the finally block still refreshes the course buttons, resets the page and
	 * hides the busy overlay.
	 */
	private void removeResourceFiles(ILPCourseDef course, List<ILPResource> resourcesInstalledLocally) {
		try {
			logger.info("Deleting all resources....");
			showList();
			
			for( ILPResource entry : resourcesInstalledLocally ) {
				ResourceDownloader.getInstance().clearLocalResource(entry);
			}
		} catch (Exception e) {
			ErrorLog.logException("Could not delete resources", e);
		} finally {
			pushCourseStatus(course);
			resetPage();
			hideBusy();
		}
	}

	/**
	 * Renders the login page with no preselected service or text and loads it on the calling
	 * thread, behind a processing overlay.
	 */
	public void showLoginView() {
		getPortalView().showOverlayProcessing("");
		
		String html = buildLoginPage(null, null);
		getPortalView().loadHtml(html);
	}
	
	private void showLogoutView() {
		getPortalView().showOverlayProcessing("");
		
		String html = getPageBuilder().renderLogoutPage();
		getPortalView().loadHtml(html);
		
	}	
	
	/**
	 * Unlike the other views, the rendered side pop is passed to scrollToAnchor and not to
	 * loadHtml.
	 */
	private void showRegisterOrLoginView() {
		
		String html = getPageBuilder().renderRegisterOrLoginSidePop();
		getPortalView().scrollToAnchor(html);
	}	
	
	protected void showRegisterView() {
		
		// The account-creation page lists the environments of the current catalog.
		String html = getPageBuilder().renderCreateAccountPage(AppContext.getInstance().getCurrentCatalog().getEnvironments());
		getPortalView().loadHtml(html);
	}
	
	/**
	 * Without stored credentials, registration data is edited elsewhere, so only an info message
	 * is shown. With credentials and external access, it first syncs the licence profile through a
	 * LoginController, but only when both the current password and the authorization are
	 * non-blank. A failure there is only logged and the page still renders. The HTML is built on
	 * the calling thread and loaded on the view thread.
	 */
	public void showEditRegistrationView() {

		if( !AuthSettings.getInstance().hasCredentials() ) {
			// registration data is edited on an external page
			getPortalView().showOverlayProcessing("");
			
			showLocalizedMessageAt( null, "portalV2.text.messageBox.userUpdate.externalPage",
					MessageState.WEBV2_BOX_MESSAGE_STATE_INFO, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT );

			hideBusy();
			
			return;
		}
		
		try {
			showBusy( Localizer.getCommon().get("portalV2.label.update") );
			if ( SystemInfo.getInstance().isExternalAccessAllowed() ) {
				LoginController logonController = new LoginController(this);
				
				String password = AuthSettings.getInstance().getCurrentPassword();
				String authorization = AuthSettings.getInstance().getCurrentAuthorization();
				if( StringUtils.isNotBlank(password) && StringUtils.isNotBlank(authorization) ) {
					logonController.syncLicenseProfile(password, authorization, AuthSettings.getInstance().getCurrentService());	
				}
			} 
		} catch (Exception e) {
			logger.error("Could not update user from remote before edit registration");
		} finally {
			hideBusy();
		}
		
		String html = getPageBuilder().renderEditRegistrationPage();
		AppState.getInstance().getEnvironment().runInView( new Runnable() {
			
			@Override
			public void run() {
				getPortalView().loadHtml(html);
			}
		});
	}
	
	/**
	 * Renders the overview from the stored service credentials and loads it through runInView, so
	 * it can be called from worker threads as well as from the view thread.
	 */
	public void showAccountView() {
		
		List<ServiceUser> credentials = AuthSettings.getInstance().getServiceCredentials();
		
		String html = getPageBuilder().renderAccountOverviewPage(credentials);
		AppState.getInstance().getEnvironment().runInView( new Runnable() {
			
			@Override
			public void run() {
				getPortalView().loadHtml(html);
			}
		});
	}
	
	/**
	 * Reads the course and issue keys. When both are empty, a value parameter may carry one of
	 * them: "ebook42" gives course 42, "17" gives issue 17, and a blank value logs a warning and
	 * returns. A course key wins over an issue key. The course path syncs the course's resources
	 * and shows its side pop. The issue path does the same for the issue's course and shows the
	 * issue side pop, and does nothing if the issue isn't found.
	 */
	protected void showCourseView(String url) {
		String coursePk = null;
		String issuePk = null;
		String value = null;
		
		DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(url);
		coursePk = parameters.get("course");
		issuePk = parameters.get("issue");
		
		if( StringUtils.isEmpty(issuePk) && StringUtils.isEmpty(coursePk) ) {
			// path has value field: "ebook" prefixed course pk or issue pk
			if( parameters.containsKey("value") ) {
				value = parameters.getOrElse("value", "");
				if ( StringUtils.isNotBlank(value) && value.startsWith("ebook") ) {
					coursePk = parameters.getOrElse("value", "").replace("ebook", "");
				} else if( StringUtils.isNotBlank(value) ) {
					issuePk = value;
				} else {
					logger.warn("No course, issue or value received in urlString: " + url);
					return;
				}
			}
		}
		
		try {
			if( StringUtils.isNotBlank(coursePk) ) {
				ILPCourseDef course = BookRepository.getInstance().findCourseByPk(TextUtils.parseIntOrZero(coursePk));	
				syncRequiredCourseResources(course);
				updateTabOrder(course);
			} else if( StringUtils.isNotBlank(issuePk) ) {
				ILPIssueDef issue = BookRepository.getInstance().getIssueByPk(TextUtils.parseIntOrZero(issuePk));	
				if (issue != null) {
					syncRequiredCourseResources(issue.getCourse());
					showIssueDetail(issue);
				}
			} 
		} catch (SchemaException e) {
			logger.error( String.format(Locale.ENGLISH, 
					"No course found to display detail for coursePk: %s or issuePk: %s",
					coursePk, issuePk), e);
		}
	}

	/**
	 * A course the session hasn't enabled has its catalog loaded first. The resource sync then
	 * runs whether or not the course was enabled.
	 */
	public void syncRequiredCourseResources(ILPCourseDef course) {
		if( !BookSession.getInstance().isCourseEnabled(course) ) {
			// Course is not known yet (reinstall case)
			ILPInitializer.getInstance().loadCourseCatalog( course );
		}
		ILPInitializer.getInstance().syncCourseResources( course, null, true );
	}
	
	private void showMandantSelection() {
		showMandantSelectionPage();		
	}
	
	/**
	 * Renders the LMS credentials page from the current catalog's environments and the current
	 * item.
	 */
	private void showLmsView() {
		getPortalView().showOverlayProcessing("");
		
		String html =  buildCredentialsPage();
		getPortalView().loadHtml(html);
	}
	
	private void showActivationCodeView() {
		
		getPortalView().showOverlayProcessing("");
		
		String html = getPageBuilder().renderActivationPage();
		getPortalView().loadHtml(html);
	}

	/**
	 * Looks up the catalog for the mandant parameter, makes it the current mandant, clears the
	 * classification filters, then renders the all-ebooks page for it.
	 */
	private void selectMandant(String url) {
		
		Map<String, String> parameters = TextUtils.parseQueryString(url);
		String mandantId = parameters.get("mandant");
		
		// load mandant and show item selection
		MandantConfig mandantConfig = AppContext.getInstance().findCatalog(mandantId);
		ILPInitializer.getInstance().setMandant(mandantConfig, true);
		
		// Remove data in models and nodes
		resetClassifications();
		
		// and render all books
		showAllEBooks();				
	}
	

	
	/**
	 * Needs the network and a free busy flag, then sets the flag itself. Steps, in order: merge
	 * duplicated users when Amazon S3 is the linked cloud (a failure there is only logged),
	 * refresh the catalog files, rebuild indices and reconcile content states, preload the current
	 * catalog, then log in again for each stored credential. The finally block hides the overlay
	 * and clears the busy flag on every exit.
	 */
	private void refreshAccount(String url) {
		logger.info("Refresh user account started");	
		
		try {
			getPortalView().showOverlayProcessing("");
			if ( !checkNetwork() ) {
				logger.warn("Tried to handleRequestRefreshAccount, but no network or already running handling.");
			} else if ( isBusy()) {
				logger.warn("Tried to handleRequestRefreshAccount, but no network or already running handling.");
			} else {
				setBusy(true);
								
				try {
					if( AuthSettings.getInstance().getLinkedCloudService().equals(CloudServiceKind.CLOUD_SERVICE_AMAZONS3) ) {
						showBusy( Localizer.getCommon().get("label.cloud.usermerge") );
						SharingManager.getInstance().fixDuplicatedUsers();
					}
				} catch (Exception e) {
					logger.warn("Could not make consistency check for user/identity ids, reason: " + e.getMessage());
				}
				
				// First: Update mandant catalog
				showBusy( Localizer.getCommon().get("label.product.catalog.update") );
				ILPInitializer.getInstance().initCatalogFiles();
				
				showBusy( Localizer.getCommon().get("label.diagnosis.database") );
				ILPInitializer.getInstance().createIndices();
				ILPInitializer.getInstance().reconcileContentStates(true);
				
				showBusy( Localizer.getCommon().get("label.product.catalog.update") );
				ILPInitializer.getInstance().preloadMandantCatalogs(AppContext.getInstance().getCurrentCatalog(), true);
				
				LoginController logonController = new LoginController(this);
				
				boolean success = true;
				
				showBusy( Localizer.getCommon().get("portalV2.label.processing.login") );
				
				// Second: try to login for each service
				List<ServiceUser> credentials = AuthSettings.getInstance().getServiceCredentials();
				for (ServiceUser credential : credentials) {
					String mandantKey = credential.getService().getMandantId();
					String password = AuthSettings.getInstance().loadPassword(mandantKey, credential.getService().getServiceId());
					String authorization = AuthSettings.getInstance().getAuthorization(mandantKey, password, credential.getService().getServiceId());
					// &= doesn't short-circuit, so every credential is tried even after one fails.
					// With three services where the second fails, the third is still logged in and
					// success ends false.
					success &= logonController.login(password, authorization, "", credential.getService());
				}
				
				// Cloud setup and the success message need all the logins to have succeeded.
				if (success) {										
					showBusy( Localizer.getCommon().get("label.progress.synchronizing") );
					setupCloudService();					
					
					showLocalizedMessageAt( "portalV2.text.messageBox.userRefresh.success.title",
							"portalV2.text.messageBox.userRefresh.success",
							MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, 
							MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT );
							
					
				}
				else {
					showLocalizedMessageAt( "portalV2.text.messageBox.userUpdate.failed.title",
							"portalV2.text.messageBox.userUpdate.failed",
							MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, 
							MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT );
				}
			}
			
		} catch (Exception e) {
			// An unexpected error shows a generic notice to the user as well as being logged.
			AppContext.getInstance().getMenu().showNotice("message.internalError");
			ErrorLog.logException("Could not handleRequestRefreshAccount", e);
		} finally {
			hideBusy();
			setBusy(false);

			logger.info("Refresh user account finished");
		}
	}

	/**
	 * A data refresh re-renders the my-ebooks page, which resets the language and main
	 * classification.
	 */
	@Override
	protected void onDataRefresh() {
		showMainPage();
	}

	
	/**
	 * The activate parameter defaults to "false". A true value activates the cloud service and
	 * re-renders the main page; any other value records that the user acknowledged the
	 * activateCloud prompt. It uses the same network and busy checks as refreshAccount, and the
	 * flag is cleared in finally.
	 */
	private void activateCloud(String url) {
		
		try {
			if ( !checkNetwork() ) {
				logger.warn("Tried to handleRequestActivateCloud, but no network or already running handling.");
			} else if ( isBusy()) {
				logger.warn("Tried to handleRequestActivateCloud, but no network or already running handling.");
			} else {
				setBusy(true);
				
				DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(url);
				String activate = parameters.getOrElse( "activate", "false" );
				
				if (NumberParser.parseBooleanOr(activate, false)) {
					
					activateCloud();
					
					showMainPage();
				} else {
					if (!NumberParser.parseBooleanOr(activate, false)) {
						ApplicationSettings.getInstance().setUserAcknowledged("activateCloud", true);
					}
				}
			}
			
		} catch (Exception e) {
			logger.error("Could not handleRequestActivateCloud", e );
		} finally {
			hideBusy();
			setBusy(false);
		}		
	}	
	
	/**
	 * Finds courses that need no licence and aren't loaded. If there are none, a warning box goes
	 * to the main target. Otherwise the courses are rendered as list or cover items, according to
	 * the current presentation type, and injected under the freeAvailableCourses key on the view
	 * thread.
	 */
	private void injectFreeAvailableCourses() {
		
		try {
			List<ILPCourseDef> coursesWithoutLicense = BookRepository.getInstance().findUnrestrictedNotLoadedCourses();
			
			if (coursesWithoutLicense.size() < 1) {
				// no courses without license have been found
				MessageBox messageBox = new MessageBox(
						Localizer.getCommon().get("portalV2.message.noFreeAvailableCoursesFound.title"),
						Localizer.getCommon().get("portalV2.message.noFreeAvailableCoursesFound"),
						MessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
						MessageTarget.WEBV2_BOX_MESSAGE_TARGET_MAIN, true );

				showMessageBox( messageBox );		
			}
			else if ( ApplicationSettings.getInstance().getPortalPresentationType().equals(PresentationType.PORTAL_PRESENTATION_LIST_VIEW) ) {
					
				String html = getPageBuilder().renderAllBookList( coursesWithoutLicense );
				AppState.getInstance().getEnvironment().runInView( new Runnable() {
					
					@Override
					public void run() {
						getPortalView().injectListItems(html, "freeAvailableCourses");
					}
				});
				
			} else {
				String html = getPageBuilder().renderCoverList( coursesWithoutLicense );
				AppState.getInstance().getEnvironment().runInView( new Runnable() {
					
					@Override
					public void run() {
						getPortalView().injectCoverItems(html, "freeAvailableCourses");
					}
				});
			}
			
		} catch (Exception e) {
			logger.error("Could not get courses for injectFreeAvailableCourses", e );
		}
	}	
	
	/**
	 * Stores the navigation type from the query, and the presentation type only when one is given,
	 * then renders the page for that navigation type. My ebooks calls showMainPage, all ebooks
	 * calls showAllEBooks, and any other type renders nothing. An empty navigationType is passed
	 * to fromKey as it is.
	 */
	private void setNavigationPresentation(String path) {
		
		DefaultValueMap<String, String> parms = TextUtils.parseQueryString(path);
		
		String navigationValue = parms.getOrElse("navigationType", "");
		String presentationValue = parms.getOrElse("presentationType", "");
		
		NavigationType navigationType = NavigationType.fromKey(navigationValue);
		ApplicationSettings.getInstance().setPortalNavigationType(navigationType);
		
		if(!TextUtils.isEmpty(presentationValue)) {
			ApplicationSettings.getInstance().setPortalPresentationType(PresentationType.fromKey(presentationValue));
		}
		
		if( navigationType.equals(NavigationType.PORTAL_NAVIGATION_MY_EBOOKS) ) {  
			showMainPage();
		} else if ( NavigationType.fromKey(navigationValue).equals(NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS) ) {
			showAllEBooks();
		}
	}
	
	/**
	 * An empty value clears the filter of the target type. Otherwise the classification is looked
	 * up by its key text and set as the main (category) or sub (location) filter. The courses and
	 * dropdowns are then re-injected; a lookup error is logged and nothing is re-injected.
	 */
	private void applyClassificationFilter( String path, ILPClassification.ClassificationType targetType ) {
		DefaultValueMap<String, String> parms = TextUtils.parseQueryString(path);
		String classificationKey = parms.get("value");
		
		try {
			ILPClassification classification = null;
			
			if( TextUtils.isEmpty(classificationKey) ) {
				
				if( targetType == ILPClassification.ClassificationType.CLASSIFICATION_TYPE_CATEGORY) {
					setMainClassification( null );
				} else if ( targetType == ILPClassification.ClassificationType.CLASSIFICATION_TYPE_LOCATION) {
					setSubClassification(null);					
				}
			} else {
			
				classification = BookRepository.getInstance().findClassificationByPkText(classificationKey);
				if (targetType == ILPClassification.ClassificationType.CLASSIFICATION_TYPE_CATEGORY) {
					setMainClassification(classification);
				} else if( targetType == ILPClassification.ClassificationType.CLASSIFICATION_TYPE_LOCATION) {
					setSubClassification(classification);
				}
			}
			
			injectReplaceCourses();
			
		} catch (Exception e) {
			logger.error("Could not fetch classification with key: " + classificationKey, e);
		}
	}

	/**
	 * A new language clears both classification filters before the courses and dropdowns are
	 * re-injected.
	 */
	private void applyLanguageFilter( String path ) {
		DefaultValueMap<String, String> parms = TextUtils.parseQueryString(path);
		String languageValue = parms.get("value");
		
		setLanguage(languageValue);
		setMainClassification( null );
		setSubClassification( null );
		
		injectReplaceCourses();
	}
	
	private void goBack() {
		showMainPage();
	}	
	
	/**
	 * Acts only when propertyType is "sort" (in any case) and criteria is non-empty. Criteria and
	 * order, with order defaulting to "desc", are both parsed with SortCriteria.fromKey and stored
	 * for the my-ebooks or all-ebooks view, depending on navigationType. Other navigation types
	 * store nothing, and a criteria given without an order is stored with desc.
	 */
	private void applySortOrder( String path ) {
		DefaultValueMap<String, String> parms = TextUtils.parseQueryString(path);
		
		String propertyType = parms.getOrElse("propertyType", "");
		
		if( !TextUtils.isEmpty(propertyType) && propertyType.equalsIgnoreCase("sort") ) {
			
			NavigationType navigationType = NavigationType.fromKey( parms.getOrElse("navigationType", "") );
			
			String order = parms.getOrElse("criteria", "");
			SortCriteria criteria = SortCriteria.fromKey(order);
			SortCriteria sortOrder = SortCriteria.fromKey( parms.getOrElse("order", "desc") );
			
			if (!TextUtils.isEmpty(order) && navigationType == NavigationType.PORTAL_NAVIGATION_MY_EBOOKS) {
				ApplicationSettings.getInstance().setPortalMySortCriteria(criteria);
				ApplicationSettings.getInstance().setPortalMySortOrder(sortOrder);
			}
			else if(!TextUtils.isEmpty(order) && navigationType == NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS){
				ApplicationSettings.getInstance().setPortalAllSortCriteria(criteria);
				ApplicationSettings.getInstance().setPortalAllSortOrder( SortCriteria.fromKey( parms.getOrElse("order", "desc") ) );
			}
		}
	}
	
	
	/**
	 * The agent parameter names the environment; without it a warning is shown and nothing is
	 * stored. Otherwise the username and password are stored for that key, the catalog item of
	 * that environment is saved, a success message is shown and the account view is re-rendered. A
	 * missing username or password is passed on as an empty string.
	 */
	protected void saveLmsCredentials(String path) {
		DefaultValueMap<String, String> parms = TextUtils.parseQueryString(path);
		
		String lmsUsername = parms.getOrElse( "lmsUsername", "");
		String lmsPassword = parms.getOrElse( "lmsPassword", "");
		String lmsKey = parms.getOrElse( "agent", "");
		
		if( TextUtils.isEmpty(lmsKey) ) {
			showLocalizedMessageAt( "webV2.save.fail", 
					"portalV2.message.saveLmsCredentials.fail",
					MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, 
					MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT );
			
			return;
		}
		
		AuthSettings.getInstance().saveLmsUsername(lmsUsername, lmsKey);
		AuthSettings.getInstance().storeLmsPassword(lmsPassword, lmsKey);
		
		CatalogItem item = AppContext.getInstance().getCurrentCatalog().getEnvironment(lmsKey);
		AppContext.getInstance().saveItem(item);
		
		show( "webV2.save.success",
			  "portalV2.message.saveLmsCredentials.success",
			  MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS
		);
		
		showAccountView();
	}
	
	/**
	 * Collects the authentication services and the current catalog's environments and passes them
	 * to the page builder, together with the preselected service and text (both null when called
	 * from showLoginView).
	 */
	@Override
	protected String buildLoginPage(AuthenticationService authService, String selectedText) {
		
		// get list of authentication providers
		List<AuthenticationService> services = AuthSettings.getInstance().getAuthenticationServices();
		Map<String, CatalogItem> environments = AppContext.getInstance().getCurrentCatalog().getEnvironments();
		
		return getPageBuilder().renderLoginPage(services, environments, authService, selectedText );
	}
	
	private String buildCredentialsPage() {
		
		Map<String, CatalogItem> map = AppContext.getInstance().getCurrentCatalog().getEnvironments();
		CatalogItem agentMetaData = AppContext.getInstance().getCurrentItem();		
		return getPageBuilder().renderLmsPage(map, agentMetaData);
	}
	

	/**
	 * Clears the language and the main classification, but not the sub classification, then
	 * rebuilds the my-ebooks page with all three ready-to notifications enabled.
	 */
	public void showMainPage() {
		setLanguage(null);
		setMainClassification( null );
		refreshCourseLists(true, true, true);
	}
	
	/**
	 * Sorts the shown courses into install, update and upgrade groups, posts the matching message
	 * boxes, then renders and loads the page. A course without issue-based licensing is judged by
	 * its own state, and a ready-to-install or incomplete course that has migration sources counts
	 * as an upgrade. Issue-based courses are judged issue by issue. pageLoaded, the busy flag and
	 * the entries are reset before the page is loaded on the view thread.
	 */
	private void refreshCourseLists(boolean installNotify, boolean updateNotify, boolean upgradeNotify) {
		
		List<ILPCourseDef> coursesToInstall = new ArrayList<ILPCourseDef>();
		List<ILPCourseDef> coursesToUpdate = new ArrayList<ILPCourseDef>();
		List<ILPCourseDef> coursesToUpgrade = new ArrayList<ILPCourseDef>();
		
		List<ILPIssueDef> issuesToInstall = new ArrayList<ILPIssueDef>();
		List<ILPIssueDef> issuesToUpdate = new ArrayList<ILPIssueDef>();
		List<ILPIssueDef> issuesToUpgrade = new ArrayList<ILPIssueDef>();
		
		
		PresentationType presentationType = ApplicationSettings.getInstance().getPortalPresentationType();
		List<ILPCourseDef> courses = loadCoursesForPresentation(presentationType);
		
		for (ILPCourseDef entry : courses) {
			if( !entry.isIssueBasedLicensed() ) {
				CourseState state = getCourseState(entry);
				if( state.equals(CourseState.PORTAL_COURSE_STATE_READY_TO_INSTALL) || 
						state.equals(CourseState.PORTAL_COURSE_STATE_INSTALL_INCOMPLETE) ) {
					if( hasMigrationSources(entry) ) {
						coursesToUpgrade.add(entry);
					} else {
						coursesToInstall.add(entry);						
					}
				} else if( state.equals(CourseState.PORTAL_COURSE_STATE_UPDATE_AVAILABLE) ) {
					coursesToUpdate.add(entry);
				}
				
			} else {
				// reset cached issues before reading them
				entry.setIssues(null);
				
				for (ILPIssueDef issue : entry.getIssues()) {
					
					CourseState state = getIssueState(issue);
					if( state.equals(CourseState.PORTAL_COURSE_STATE_READY_TO_INSTALL) || 
							state.equals(CourseState.PORTAL_COURSE_STATE_INSTALL_INCOMPLETE) ) {
						// isIssueLicensed returns false for every issue, so installable issues all
						// go to issuesToInstall and issuesToUpgrade stays empty.
						if( isIssueLicensed(issue) ) {
							issuesToUpgrade.add(issue);
						} else {
							issuesToInstall.add(issue);						
						}
					} else if( state.equals(CourseState.PORTAL_COURSE_STATE_UPDATE_AVAILABLE) ) {
						issuesToUpdate.add(issue);
					}
				}
			} 
		}
		
		notifyReadyToInstall(coursesToInstall, issuesToInstall, installNotify);
		notifyReadyToUpdate(coursesToUpdate, issuesToUpdate, updateNotify);
		notifyReadyToUpgrade( coursesToUpgrade, issuesToUpgrade, upgradeNotify );
		
		String eBooks = getPageBuilder().renderMyEbooksPage(courses, presentationType);
		
		// pageLoaded is cleared before the new page loads. The page's "loaded" command sets it again.
		pageLoaded = false;
		setBusy(false);
		resetEntries();
		
		AppState.getInstance().getEnvironment().runInView( new Runnable() {
			
			@Override
			public void run() {
				getPortalView().loadHtml(eBooks);
			}
		});
		
	}
	
	/**
	 * Builds the title from localized pieces and adds a success box with an installAll action. For
	 * example, two courses and one issue give the courses text formatted with 2, the "and" text,
	 * the single-issue text and the plural ending; exactly one item in total takes the singular
	 * ending. Nothing is added when both lists are empty or showMessageBox is false.
	 */
	private void notifyReadyToInstall(List<ILPCourseDef> coursesToInstall, List<ILPIssueDef> issuesToInstall, boolean showMessageBox) {
		if (showMessageBox == false) {
			return;
		}
		
		MessageBox messageBox;
		String title = "";
		if(coursesToInstall.size() > 0 || issuesToInstall.size() > 0 ) {
			
			if( coursesToInstall.size() == 1	) {
				title += Localizer.getCommon().get("portalV2.message.readyTo.course");
			}
			else if( coursesToInstall.size() > 1 ) {
				title += Localizer.getCommon().getFormatted("portalV2.message.readyTo.courses", coursesToInstall.size() );
			}
			
			if(coursesToInstall.size() > 0 && issuesToInstall.size() > 0) {
				title += " " + Localizer.getCommon().get("portalV2.message.readyTo.and") + " ";
			}
			
			if(issuesToInstall.size() == 1) {
				title += Localizer.getCommon().get("portalV2.message.readyTo.issue");
			} else if(issuesToInstall.size() > 1) {
				title += Localizer.getCommon().getFormatted("portalV2.message.readyTo.issues", issuesToInstall.size() );
			}
			
			if(coursesToInstall.size() + issuesToInstall.size() == 1) {
				title += " " +Localizer.getCommon().get("portalV2.message.readyTo.install.sg.end");
			} else {
				title += " " +Localizer.getCommon().get("portalV2.message.readyTo.install.pl.end");
			}			

			final String coursePks = joinCoursePks(coursesToInstall);
			final String issuePks = joinIssuePks (issuesToInstall);
			
			// The pks are joined with commas; for example, courses 3 and 8 with issue 12 give
			// installAll?courses=3,8&issues=12.
			String setupUrl = String.format(Locale.ENGLISH, "installAll?courses=%s&issues=%s", coursePks, issuePks );
			
			messageBox = new MessageBox(title, "", MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
			messageBox.addCommand( new ActionLink(setupUrl, Localizer.getCommon().get("portalV2.label.installAll")) );
			addMessage(messageBox);
		}
	}

	/**
	 * Same title logic as notifyReadyToInstall, with the update endings, an info box and an
	 * updateAll action.
	 */
	private void notifyReadyToUpdate(List<ILPCourseDef> coursesToUpdate, List<ILPIssueDef> issuesToUpdate, boolean showMessageBox ) {
		if (showMessageBox == false) {
			return;
		}
		
		MessageBox messageBox;
		String title = "";
		if(coursesToUpdate.size() > 0 || issuesToUpdate.size() > 0 ) {
			
			if( coursesToUpdate.size() == 1	) {
				title += Localizer.getCommon().get("portalV2.message.readyTo.course");
			}
			else if( coursesToUpdate.size() > 1 ) {
				title += Localizer.getCommon().getFormatted("portalV2.message.readyTo.courses", coursesToUpdate.size() );
			}
			
			if(coursesToUpdate.size() > 0 && issuesToUpdate.size() > 0) {
				title += " " + Localizer.getCommon().get("portalV2.message.readyTo.and") + " ";
			}
			
			if(issuesToUpdate.size() == 1 ) {
				title += Localizer.getCommon().get("portalV2.message.readyTo.issue");
			} else if(issuesToUpdate.size() > 1) {
				title += Localizer.getCommon().getFormatted("portalV2.message.readyTo.issues", issuesToUpdate.size() );
			}
			if(coursesToUpdate.size() + issuesToUpdate.size() == 1) {
				title += " " +Localizer.getCommon().get("portalV2.message.readyTo.update.sg.end");
			} else {
				title += " " +Localizer.getCommon().get("portalV2.message.readyTo.update.pl.end");
			}
			
			final String coursePks = joinCoursePks(coursesToUpdate);
			final String issuePks = joinIssuePks (issuesToUpdate);

			String setupUrl = String.format(Locale.ENGLISH, "updateAll?courses=%s&issues=%s", coursePks, issuePks );

			messageBox = new MessageBox(title, "", MessageState.WEBV2_BOX_MESSAGE_STATE_INFO, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
			messageBox.addCommand( new ActionLink(setupUrl, Localizer.getCommon().get("portalV2.label.updateAll")) );
			addMessage(messageBox);
		}
	}
	
	
	/**
	 * Same title logic with the upgrade endings, but with no action link. The body lists each
	 * upgradable course by title and print code or edition, one per line using <br>. Upgradable
	 * issues count in the title but aren't listed.
	 */
	private void notifyReadyToUpgrade(List<ILPCourseDef> coursesToUpgrade, List<ILPIssueDef> issuesToUpgrade, boolean showMessageBox ) {
		if (showMessageBox == false) {
			return;
		}
		
		MessageBox messageBox;
		String title = "";
		if(coursesToUpgrade.size() > 0 || issuesToUpgrade.size() > 0 ) {
			
			if( coursesToUpgrade.size() == 1	) {
				title += Localizer.getCommon().get("portalV2.message.readyTo.course");
			}
			else if( coursesToUpgrade.size() > 1 ) {
				title += Localizer.getCommon().getFormatted("portalV2.message.readyTo.courses", coursesToUpgrade.size() );
			}
			
			if(coursesToUpgrade.size() > 0 && issuesToUpgrade.size() > 0) {
				title += " " + Localizer.getCommon().get("portalV2.message.readyTo.and") + " ";
			}
			
			if(issuesToUpgrade.size() == 1 ) {
				title += Localizer.getCommon().get("portalV2.message.readyTo.issue");
			} else if(issuesToUpgrade.size() > 1) {
				title += Localizer.getCommon().getFormatted("portalV2.message.readyTo.issues", issuesToUpgrade.size() );
			}
			if(coursesToUpgrade.size() + issuesToUpgrade.size() == 1) {
				title += " " +Localizer.getCommon().get("portalV2.message.readyTo.upgrade.sg.end");
			} else {
				title += " " +Localizer.getCommon().get("portalV2.message.readyTo.upgrade.pl.end");
			}
			
			StringBuffer text = new StringBuffer(50);
			
			for (ILPCourseDef entry : coursesToUpgrade) {
				text.append( entry.getTitle()+", " +entry.getPrintCodeOrEdition()+"<br>" );
			}
			
			messageBox = new MessageBox(title, text.toString(), MessageState.WEBV2_BOX_MESSAGE_STATE_INFO, MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
			
			addMessage(messageBox);
		}
	}
	
	/**
	 * Licensed or loaded courses, narrowed by filterByNavigation for my ebooks. A repository error
	 * yields an empty list, so the page renders with no courses.
	 */
	private List<ILPCourseDef> loadCoursesForPresentation( PresentationType presentationType ) {
		List<ILPCourseDef> courses = new ArrayList<ILPCourseDef>();
		
		try {
			courses = BookRepository.getInstance().findLicensedOrLoadedCourses();
			courses = filterByNavigation(courses, NavigationType.PORTAL_NAVIGATION_MY_EBOOKS, presentationType);
		} catch (SchemaException e) {
			logger.error("Could not fetch courses with license info or loaded.", e);
		}
		
		return courses;
	}
	
	/**
	 * Appends each pk followed by a comma and then cuts the last comma with substringUpToLast; pks
	 * 3, 5 and 8 give "3,5,8".
	 */
	private String joinCoursePks(List<ILPCourseDef> courses) {
		
		String pks = "";
		for (ILPCourseDef entry : courses) {
			pks += entry.getPk() + ",";
		}
		pks = TextUtils.substringUpToLast(pks, ",");
		return pks;
	}
	
	/**
	 * Same as joinCoursePks, for issue pks.
	 */
	private String joinIssuePks( List<ILPIssueDef> issues ) {
		
		String pks = "";
		for (ILPIssueDef entry : issues) {
			pks += entry.getPk() + ",";
		}
		pks = TextUtils.substringUpToLast(pks, ",");
		return pks;
		
	}
	
	/**
	 * Renders the current mandant's catalog filtered by main classification and language. Without
	 * a mandant config it shows an error message and stops, and a blank language is first replaced
	 * by the default. When nothing is found, it either shows the mandant selection or refreshes
	 * the catalog and queries once more. pageLoaded and the entries are reset before the page is
	 * loaded on the view thread.
	 */
	public void showAllEBooks() {
		try {
			MandantConfig mandantConfig = AppContext.getInstance().getCurrentCatalog();
			PresentationType presentationType = ApplicationSettings.getInstance().getPortalPresentationType();
			if (mandantConfig == null) {
				logger.error("No mandant config configured");
				AppContext.getInstance().getMenu().showFormatted("message.environmentConfig.error", new Object[]{});
				return;
			}
			if(StringUtils.isEmpty( getLanguage() )){
				selectDefaultLanguage();
			}
			List<ILPCourseDef> courses = loadCoursesForClassification(getMainClassification(), getLanguage(), mandantConfig.getName());
			courses = filterByNavigation(courses, NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS, presentationType);
			
			if (courses.size() == 0) {
				if(isMandantSelectionEnabled()) {
					showMandantSelectionPage();
					return;
				} else {
					// no courses yet: update the product catalog and load again
					showBusy( Localizer.getCommon().get("label.product.catalog.update") );
					ILPInitializer.getInstance().preloadMandantCatalogs(mandantConfig, true);					
					// This second query goes straight to the repository, without
					// filterByNavigation.
					courses = BookRepository.getInstance().findCoursesByClassification(getMainClassification(), getLanguage(), mandantConfig.getName());
					hideBusy();
				}
			}
			
			String html = getPageBuilder().renderAllEbooksPage(courses, mandantConfig, presentationType);
			pageLoaded = false;
			resetEntries();
			
			AppState.getInstance().getEnvironment().runInView( new Runnable() {
				
				@Override
				public void run() {
					getPortalView().loadHtml(html);
				}
			});
			
		} catch (Exception e) {
			logger.error("Could not load courses for allEBooks", e);
		}
	}
	
	/**
	 * All ebooks, and my ebooks in cover view, keep the latest editions; my ebooks in list view
	 * calls selectLatestEditions with the extra true argument. Any other combination returns the
	 * list unchanged.
	 */
	private List<ILPCourseDef> filterByNavigation( List<ILPCourseDef> courses, NavigationType navigationType, PresentationType presentationType ) {
		if(navigationType == NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS) {
			courses = BookRepository.getInstance().selectLatestEditions(courses);
		} else if( navigationType == NavigationType.PORTAL_NAVIGATION_MY_EBOOKS && presentationType == PresentationType.PORTAL_PRESENTATION_COVER_VIEW ) {
			courses = BookRepository.getInstance().selectLatestEditions(courses);
		} else if( navigationType == NavigationType.PORTAL_NAVIGATION_MY_EBOOKS && presentationType == PresentationType.PORTAL_PRESENTATION_LIST_VIEW ) {
			courses = BookRepository.getInstance().selectLatestEditions(courses, true);
		}
		
		return courses;
	}

	
	
	/**
	 * Applies the category, location and language filters together.
	 */
	private List<ILPCourseDef> filterVisibleCourses( List<ILPCourseDef> courses ) {
		
		return filterCourses(courses, true, true, true);
	}
	
	/**
	 * A course passes when each enabled filter either has no value set or matches. For example,
	 * with language "de" set and no classifications, filterCourses(list, true, true, true) keeps
	 * only courses whose language code equals "de", while byLanguage false keeps them all. A new
	 * list is returned.
	 */
	private List<ILPCourseDef> filterCourses(List<ILPCourseDef> courses, boolean byMainCategory, boolean bySubCategory, boolean byLanguage){
		
		List<ILPCourseDef> filteredCourseList = new ArrayList<ILPCourseDef>();
		for (ILPCourseDef entry : courses) {
			boolean inCategory = true;
			boolean inSubCategory = true;
			boolean inLanguage = true;

			if( byMainCategory && getMainClassification() != null && !entry.hasClassification(getMainClassification() ) ) {
				inCategory = false;
			}
			if( bySubCategory && getSubClassification() != null && !entry.hasClassification(getSubClassification() ) ) {
				inSubCategory = false;
			}
			if( byLanguage && !TextUtils.isEmpty(getLanguage() ) ) {
				if( !(entry.getLanguageCode().equals(getLanguage())) ) {
					inLanguage = false;
				}
			}
			
			if( inCategory && inSubCategory && inLanguage ) {
				filteredCourseList.add(entry);
			}
		}
		
		return filteredCourseList;
	}
	
	
	/**
	 * The string from the issues query parameter goes to the repository unchanged; parsing and
	 * lookup happen there. findCourses does the same for courses.
	 */
	private List<ILPIssueDef> findIssues( String issuesJson ) {
		return BookRepository.getInstance().findIssuesByPks(issuesJson);
	}
	private List<ILPCourseDef> findCourses( String coursesJson ) {
		return BookRepository.getInstance().findCoursesByPks(coursesJson);
	}
	
	/**
	 * Chooses the first page. With no mandant config the configuration page is shown, and a blank
	 * language gets the default. A logged-in user who still needs registration and has external
	 * access goes to registration editing. Otherwise the full UI shows the main page, with the
	 * start page on top when logged out; the simple UI shows login when logged out and the main
	 * page when logged in.
	 */
	public void checkStartup() {

		// Check if mandant config is present
		AppContext appContext = AppContext.getInstance();
		
		if ( !appContext.isMandantConfigured() ) {
			showNoEnvironmentConfigPage();
			return;
		}
		
		if(StringUtils.isBlank( getLanguage() )){
			selectDefaultLanguage();
		}
		
		boolean loggedIn = AuthSettings.getInstance().isLoggedIn();
		boolean needsReg = needsRegistration();

		if ( loggedIn && needsReg && SystemInfo.getInstance().isExternalAccessAllowed() ) {
			showEditRegistrationView();
		}
		else if ( !ApplicationSettings.getInstance().isSimpleUi() ) {
			showMainPage();
			
			// Start page must be shown
			if (!loggedIn) {
				// On the other platform the start page is shown from a new thread. Elsewhere it is
				// shown after nextDelay() via runDelayed.
				if (ProgramInfo.isOtherPlatform()) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							showStartPage();
						}
					}).start();
				} else {
					AppState.getInstance().getEnvironment().runInViewAfter( new Runnable() {
						@Override
						public void run() {
							showStartPage();
						}
					}, nextDelay() );
				}
			}
		}		
		else {
			if ( !loggedIn ) {
				// show login view
				showLoginView();
			}
			else {
				showMainPage();	
			}				
		}
	}
	
	/**
	 * Replaces the course list and the filter dropdowns in place instead of reloading the page.
	 * For my ebooks the visible list has all filters applied, but the dropdowns are built from
	 * courses filtered by language only, so they still offer every classification found in that
	 * language. For all ebooks the repository query uses the chosen classifications, the language
	 * and the mandant id.
	 */
	private void injectReplaceCourses() {
		
		List<ILPCourseDef> courses = null;
		
		try {
			if( ApplicationSettings.getInstance().getPortalNavigationType().equals(NavigationType.PORTAL_NAVIGATION_MY_EBOOKS) ) {
				if ( ApplicationSettings.getInstance().getPortalPresentationType().equals(PresentationType.PORTAL_PRESENTATION_LIST_VIEW) ) {
					List<ILPCourseDef> allCourses = loadCoursesForPresentation(PresentationType.PORTAL_PRESENTATION_LIST_VIEW);
					courses = filterCourses(allCourses, false, false, true);
					
					List<ILPCourseDef> coursesFortList = filterVisibleCourses(allCourses);
					String html = getPageBuilder().renderAllBookList( coursesFortList );
					getPortalView().injectListItems(html, "replaceCourses");
					
				} else if ( ApplicationSettings.getInstance().getPortalPresentationType().equals(PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
					List<ILPCourseDef> allCourses = loadCoursesForPresentation( PresentationType.PORTAL_PRESENTATION_COVER_VIEW);
					courses = filterCourses(allCourses, false, false, true);
					List<ILPCourseDef> coursesForCoverView = filterVisibleCourses(allCourses);
					
					String html = getPageBuilder().renderCoverList( coursesForCoverView );
					getPortalView().injectCoverItems(html, "replaceCourses");
				}
			} else if ( ApplicationSettings.getInstance().getPortalNavigationType().equals(NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS) ){
				
				List<ILPClassification> classifications = new ArrayList<ILPClassification>(0);
				
				if (getMainClassification() != null) {
					classifications.add(getMainClassification());
				}
				if (getSubClassification() != null) {
					classifications.add(getSubClassification());
				}
				
				List<ILPCourseDef> allCourses = BookRepository.getInstance().findCoursesByClassifications( classifications, getLanguage(), AuthSettings.getInstance().getMandantId() );
				courses = filterCourses(allCourses, false, false, true);

				if( ApplicationSettings.getInstance().getPortalPresentationType().equals(PresentationType.PORTAL_PRESENTATION_LIST_VIEW) ) {
					String bookList = getPageBuilder().renderMyBookList(allCourses);
					getPortalView().injectListItems(bookList, "replaceCourses");
				} else if ( ApplicationSettings.getInstance().getPortalPresentationType().equals(PresentationType.PORTAL_PRESENTATION_COVER_VIEW) ) {
					String html = getPageBuilder().renderCourseList(allCourses, false);
					getPortalView().injectCoverItems(html, "replaceCourses");
				}
			}
			
			// courses holds the language-filtered list, or stays null when the navigation type is
			// neither my nor all ebooks; in that case both inject methods take their else branch
			// and don't read it.
			injectCategories(courses);
			injectLocations(courses);
			
		} catch (SchemaException e) { 
			logger.error("Could not fetch courses for inject replace courses.", e);
		}
	}

/**
 * For my ebooks only the categories found on the given courses are offered; for any other
 * navigation every category is offered. The rendered filter is set into the element matched by
 * .pjsDropdownCategory.
 */
private void injectCategories(List<ILPCourseDef> courses) {
		
		List<ILPClassification> classifications;
		if( ApplicationSettings.getInstance().getPortalNavigationType().equals(NavigationType.PORTAL_NAVIGATION_MY_EBOOKS) ) {
			classifications = collectClassifications(courses, ILPClassification.ClassificationType.CLASSIFICATION_TYPE_CATEGORY);
		} else {
			classifications = getClassifications(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_CATEGORY);
		}
		
		String htmlCategories = getPageBuilder().renderCategoryFilter( classifications );
		getPortalView().setHtml(htmlCategories, ".pjsDropdownCategory");
	}
	
	/**
	 * Same choice as injectCategories for locations, set into the element matched by
	 * .pjsDropdownLocation.
	 */
	private void injectLocations(List<ILPCourseDef> courses) {
		List<ILPClassification> locations;
		if( ApplicationSettings.getInstance().getPortalNavigationType().equals(NavigationType.PORTAL_NAVIGATION_MY_EBOOKS) ) {
			locations = collectClassifications(courses, ILPClassification.ClassificationType.CLASSIFICATION_TYPE_LOCATION);
		} else {
			locations = getClassifications(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_LOCATION);
		}		
		String htmlLocations = getPageBuilder().renderLocationFilter(locations);
		getPortalView().setHtml(htmlLocations, ".pjsDropdownLocation");
	}
	
	/**
	 * Reads the mandant registry on the calling thread, then renders and shows the selection page
	 * on a new thread.
	 */
	private void showMandantSelectionPage() {
		final Map mandants = AppContext.getInstance().getMandantRegistry().getMandants();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String html = getPageBuilder().renderMandantSelection(mandants);
				showDetailPage(html);
			}
		}).start();
	}
	
	/**
	 * Shows the register-or-login side pop as a detail page.
	 */
	protected void showStartPage() {
		showDetailPage(  getPageBuilder().renderRegisterOrLoginSidePop());
	}

	/**
	 * Renders the course side pop and shows it as a detail page; showIssueDetail does the same for
	 * an issue.
	 */
	protected void updateTabOrder( ILPCourseDef course ) {
		showDetailPage(  getPageBuilder().renderSidePopCourse( course ) );
	}
	protected void showIssueDetail( ILPIssueDef issue  ) {
		showDetailPage(  getPageBuilder().renderSidePopIssue( issue ) );
	}
	
	/**
	 * True when the mapping manager knows at least one source course, which makes
	 * refreshCourseLists treat an installable course as an upgrade.
	 */
	private boolean hasMigrationSources (ILPCourseDef course) {
		
		return CourseMappingManager.getInstance().findSourceCourses(course).size() > 0;
	}
	
	/**
	 * Passes the translated text for the help key to loadHtml; showFeedback and showAbout do the
	 * same with their own keys.
	 */
	public void showHelp() {
		
		String url = getPageBuilder().translateText("ILPView.help.url");
		
		getPortalView().loadHtml(url);

	}
	
	public void showFeedback() {
		
		String url = getPageBuilder().translateText("ILPView.feedback.url");
		getPortalView().loadHtml(url);
		
	}
	
	public void showAbout() {
		
		String url = getPageBuilder().translateText("ILPView.about.url");
		
		getPortalView().loadHtml(url);
	}

	/**
	 * Opens the settings view through the environment.
	 */
	public void showPortal() {
		
		AppState.getInstance().getEnvironment().showSettingsView();
	}

	public void executeRequest(UrlRequest request) {
		if (request == null) {
			logger.warn("Could not executeRequest, request is null");
			return;
		}
		
		// The view serves as the resource store, and no navigation type is passed.
		handleNavigation( getPortalView(), request, null );
	}

	public String getClassificationName(ILPClassification classification) {
		return classification.localizedName();
	}
	
	public String buildMandantUrl(MandantConfig config) {
		return ApplicationSettings.getInstance().getMandantCoverUrl(config);
	}	
	
	/**
	 * True only when the SLA isn't accepted and credentials exist; an accepted SLA or no
	 * credentials give false.
	 */
	public boolean needsRegistration() {
		if (AuthSettings.getInstance().isSlaAccepted() == false) {
			if (AuthSettings.getInstance().hasCredentials()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing current user counts as incomplete, and so does an empty first name or last name.
	 */
	boolean isProfileIncomplete() {
		ILPUser user = BookSession.getInstance().getCurrentUser();
		if( user == null ) {
			return true;
		}
		return TextUtils.isEmpty( user.getFirstname() ) ||  
			   TextUtils.isEmpty( user.getLastname() );
	}
	
	/**
	 * Computes every action button state as a string on the calling thread and sends them to the
	 * view on the view thread. The excerpt button depends on whether the course has an excerpt
	 * issue, and the delete and resource buttons are derived from the course itself.
	 */
	void pushCourseStatus( final ILPCourseDef course ) {
		final CourseState state = getCourseState(course);
		
		final String open = getOpenButtonState(state).getValue();
        final String install = getInstallButtonState(state).getValue();
        final String reinstall = getReinstallButtonState(state).getValue();
        final String installExcerpt = getInstallExcerptButtonState(state, CourseAccess.hasExcerptIssue(course) ).getValue();
		final String update = getUpdateButtonState(state).getValue();
		final String delete = getCourseDeleteButtonState(course).getValue();
		final String installResourcesSingle = getInstallResourcesButtonStateFromCourse(course).getValue();
		final String deleteResourcesSingle = getDeleteResourcesButtonStateFromCourse(course).getValue();
		
		AppState.getInstance().getEnvironment().runInView( new Runnable() {
			@Override
			public void run() {
				getPortalView().updateCourseActionButtonStates(open, install, reinstall, installExcerpt,
						update, delete, installResourcesSingle, deleteResourcesSingle );
			}
		});
	}
	
	/**
	 * Issue counterpart of pushCourseStatus; the excerpt button depends on whether the issue
	 * itself is an excerpt.
	 */
	void pushIssueStatus( final ILPIssueDef issue ) {
		final CourseState state = getIssueState(issue);
		
		final String open = getOpenButtonState(state).getValue();
        final String install = getInstallButtonState(state).getValue();
        final String reinstall = getReinstallButtonState(state).getValue();
        final String installExcerpt = getInstallExcerptButtonState(state, issue.isExcerpt() ).getValue();
		final String update = getUpdateButtonState(state).getValue();
		final String delete = getIssueDeleteButtonState(issue).getValue();
		final String installResourcesSingle = getInstallResourcesButtonStateFromIssue(issue).getValue();
		final String deleteResourcesSingle = getDeleteResourcesButtonStateFromIssue(issue).getValue();
		
		AppState.getInstance().getEnvironment().runInView(new Runnable() {
			@Override
			public void run() {
				getPortalView().updateCourseActionButtonStates(open, install, reinstall, installExcerpt, update, delete, installResourcesSingle, deleteResourcesSingle);
			}
		});
	}	
	
	/**
	 * Sends the course's status key and localized label to the view, addressed by course id and
	 * reference. The state is read before the view thread runs.
	 */
	void pushCourseInfo( final ILPCourseDef course ) {
		// Push course status
		final CourseState state = getCourseState(course);
		AppState.getInstance().getEnvironment().runInView( new Runnable() {
			@Override
			public void run() {
				getPortalView().setCourseStatus(course.getCourseId(), 
						course.getReference(), state.getStatusKey(), 
						Localizer.getCommon().get(state.getLabelKey()));
				
			}
		});
	}
	

	/**
	 * Sends the issue's status key and localized label, addressed by the issue pk.
	 */
	void pushIssueInfo( final ILPIssueDef issue ) {
		// Push issue status
		final CourseState state = getIssueState(issue);
		AppState.getInstance().getEnvironment().runInView( new Runnable() {
			@Override
			public void run() {
				getPortalView().setIssueStatus(issue.getPk(), state.getStatusKey(), Localizer.getCommon().get(state.getLabelKey()) );
			}
		});
	}
		
	/**
	 * Overridable query that showAllEBooks uses for its first lookup.
	 */
	protected List<ILPCourseDef> loadCoursesForClassification(ILPClassification classification, 
			String languageCode, String mandantKey) throws SchemaException {
		
		return BookRepository.getInstance().findCoursesByClassification(classification, languageCode, mandantKey);
	}
	
	/**
	 * needsRegistration is read into noRegistration and forced false for services that don't
	 * require SSL. A successful login without that need shows the cloud suggestion when one is
	 * due, then the main page. A successful login with it opens registration editing. A failed
	 * login resets the sync folders and shows the main page.
	 */
	@Override
	protected void onLoginStateChanged(AuthenticationService service, boolean success) {
		
		boolean noRegistration = needsRegistration();
		boolean cloudSuggestion = shouldSuggestCloudActivation();
		
		if (service.isSslRequired() == false ) {
			noRegistration = false;
		}
		
		if (success && !noRegistration) {
			if (cloudSuggestion) {
				showCloudActivationSuggestion();
			}
			
			showMainPage();
		}
		else if (success && noRegistration) {
			showEditRegistrationView();
		}
		else {
			SyncFolders.resetSync();
			showMainPage();
		}
	}

	/**
	 * Runs checkStartup on the view thread, so the page is chosen again with the new login state.
	 */
	@Override
	protected void onLoginComplete() {
		AppState.getInstance().getEnvironment().runInView( new Runnable() {
			
			@Override
			public void run() {
				checkStartup();
			}
		});
	}

	@Override
	protected void onRegistrationComplete() {
		showMainPage();
	}
	/**
	 * A profile update re-renders the account view with the current credentials.
	 */
	@Override
	protected void onProfileUpdated() {
		showAccountView();
	}

	/**
	 * Refreshes a course's status and buttons without changing the page; refreshCourseView does
	 * the same and also shows the course's current issue.
	 */
	@Override
	protected void refreshCourse(ILPCourseDef course) {
		pushCourseInfo(course);
		pushCourseStatus(course);		
	}

	@Override
	protected void refreshIssue(ILPIssueDef issue) {
		pushIssueInfo(issue);
		pushIssueStatus(issue);
	}

	@Override
	protected void refreshCourseView(ILPCourseDef course) {
		pushCourseInfo(course);
		pushCourseStatus(course);
		showCurrentIssue( course );
		
	}

	@Override
	protected void refreshIssueView(ILPIssueDef issue) {
		pushIssueInfo(issue);
		pushIssueStatus(issue);
		showCurrentIssue( issue.getCourse() );		
	}

	private boolean isIssueLicensed(ILPIssueDef issue) {
		return false;
	}

	/**
	 * The handler passed in isn't used.
	 */
	@Override
	public void onPass(WebNavigationHandler handler) {
	}
}
