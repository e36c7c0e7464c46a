/*
 * Fills an eTesting page template for a session with a server login, and handles the actions that
 * page sends. replacePlaceholders builds the list of eTest items in one of two ways. With a login,
 * it uses the tests the server returned. Without one, it uses the exercise groups of every issue
 * of the current course that has exercises loaded. It then fills the credential, login-status,
 * list and server-address placeholders, plus the time left, start parameters, button label and
 * title of a selected eTest. handleAction runs login, selection, start and portal exit on new
 * threads and loads topics on the calling thread. All state is read from the ETestingController
 * given to the constructor.
 */
package ch.miretec.ilp.etesting;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.params.TestDescription;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.List;
import java.util.Locale;

/**
 * Handler for actions when the user is logged in.
 *
 */
public class LoggedInHandler extends BaseEtestAction
{
    
    /**
     * Create a new LoggedInHandler.
     *
     * @param session ETestingController session
     */
    public LoggedInHandler(ETestingController session)
	{
		// Stored in the session field that the base class declares; every method here dereferences
		// it, so it must not be null.
		this.session = session;
	}

    /**
     * @see BaseEtestAction#replacePlaceholders(String, BaseBookPresenter)
     */
    @Override
    public String replacePlaceholders(String pageValue, BaseBookPresenter presenter)
	{
		// Chooses the heading label further down: 0 or 1 gives the singular label, 2 or more gives
		// the plural.
		int numberOfTests = 0;
		// Stays 0 unless a selected eTest was last started under the same username as the current
		// credentials.
		int pastTimeInSeconds = 0;
				
		// Collects the HTML of all list entries; if an exception stops the loop, the entries
		// appended so far still go into the page.
		StringBuilder items = new StringBuilder();
		// Any failure while building the list is only logged, so the rest of the page is still
		// filled in from whatever was gathered.
		try
		{
			if (session.isLoggedIn()) 
			{
				// Replace ETest-List Item placeholders:
				List<TestDescription> retrievedEtests = session.retrieveETests();
				
				// An empty server result shows one explanatory message item in place of the list.
				if(retrievedEtests == null || retrievedEtests.isEmpty())
				{
					log.warn("Could not retrieve any eTests.");
					String message = Localizer.getCommon().get("message.etesting.noETestRetrieved");
					items.append(session.buildMessageItem(message));
				}
				
				// Counts every retrieved test, including tests of other courses that only appear
				// as a message.
				numberOfTests = retrievedEtests.size();
				for (TestDescription test : retrievedEtests) 
				{
					// A test whose course differs from the course open in BookSession is shown as
					// a message naming that course's reference, not as a selectable item.
					if(!test.getCourse().equals(BookSession.getInstance().getCourse()))
					{
						log.info(String.format(Locale.ENGLISH, 
								"Retreived an eTest of another course than the current. eTestCourseRef: %s; eTestCourseId: %s; currentCourseRef: %s; currentCourseId: %s", 
								test.getCourse().getReference(),
								test.getCourse().getCourseId(),
								BookSession.getInstance().getCourse().getReference(),
								BookSession.getInstance().getCourse().getCourseId())
								);
						
						String message = Localizer.getCommon().getFormatted("message.etesting.availableInOtherCourse", test.getCourse().getReference());
						items.append(session.buildMessageItem(message));
					}
					else{						
						ILPIssueDef issue = test.getIssue();
						ILPExercise.ExerciseGroup group = test.getGroup();
						String groupLabel = test.getLabel();
						// The topic to open comes from a book property of the issue, falling back
						// to "2" when the property is not set.
						String topicIdLearn = issue.bookPropertyStringForKey_defaultValue("ILPETest.page.selectedETest.topicId", "2");
						
						// The state is looked up per issue and exercise group and handed to the
						// list item.
						EtestState state = session.getStateForGroup(issue, group);
						items.append(session.buildETestListItem(topicIdLearn, issue.getIssueId(), group.getCode(), groupLabel, issue.getTitle(), group.localizedPluralName(), state));
					}
				}
			}
			else 
			{
				/*
				 * Without a server login, list the eTest exercise groups of the current course:
				 */
				
				ILPCourseDef course = BookSession.getInstance().getCourse();
				
				/*
				 * All issues of the current course with "exercises loaded" status are scanned for Etests.
				 */
				List<ILPIssueDef> allIssuesOfCourse = BookRepository.getInstance().getIssuesOfCourse(course.getCourseId(),course.getReference());
				// In local mode only the groups actually listed are counted.
				numberOfTests = 0;
				for (ILPIssueDef issue : allIssuesOfCourse) 
				{
					// Issues whose exercises are not loaded contribute no items.
					if(CourseAccess.hasExercisesLoaded(issue))
					{
						String topicIdLearn = issue.bookPropertyStringForKey_defaultValue("ILPETest.page.selectedETest.topicId", "2");
                        List<ILPExercise.ExerciseGroup> groups = BookRepository.getInstance().findExerciseGroups(issue);
						for (ILPExercise.ExerciseGroup group : groups) 
						{
							EtestState state = session.getStateForGroup(issue, group);
							// Local mode has no server label, so "-" is shown instead.
							String groupLabel = "-";
							items.append(session.buildETestListItem(topicIdLearn, issue.getIssueId(), group.getCode(), groupLabel, issue.getTitle(), group.localizedPluralName(), state));
							numberOfTests++;
						}
					}
				}
				
			}
		}
		catch (Exception e)
		{
			// Only the exception message is logged; the stack trace is not.
			log.error("Creation of HTML list with eTest items failed: " + e.getMessage());
		}
		
		/*
		 * Replace eTest related placeholders:
		 */
		String yourEtestsLabel = numberOfTests>1 ? EtestConstants.yourEtestPluralLabel : EtestConstants.yourEtestSingularLabel;
		// Status placeholders are replaced first, then the login form is pre-filled from the
		// session's credentials.
		String html = replaceStatusPlaceholders(pageValue, presenter)
							.replace(EtestConstants.usernamePlaceholder, session.getCredentials().getUsername())
							.replace(EtestConstants.passwordPlaceholder, session.getCredentials().getPassword())
							.replace(EtestConstants.secureCodePlaceholder, session.getCredentials().getSecureCode());
		
		// Depending on the login state, show different login status in GUI:
		html = session.isLoggedIn() ? 
					html.replace(EtestConstants.loginStatusLabelPlaceholder, EtestConstants.loggedInSuccessfullyLabel)
						.replace(EtestConstants.loginStatusCssPlaceholder, EtestConstants.successStatusCss)
					: html.replace(EtestConstants.loginStatusLabelPlaceholder, EtestConstants.loggedInLocallyLabel)
						.replace(EtestConstants.loginStatusCssPlaceholder, EtestConstants.warnStatusCss);
		
		// The server address comes from the catalog key INTEGRATION_SERVER_URL and is empty when
		// the key is absent.
		html = html.replace(EtestConstants.yourETestsLabelPlaceholder, yourEtestsLabel)
		 			.replace(EtestConstants.eTestListItemsPlaceholder, items.toString())
                    .replace(EtestConstants.integrationServerAddressPlaceholder, AppContext.getInstance().getCurrentCatalog().getValue("INTEGRATION_SERVER_URL",""));
		
		/*
		 * Depending on selected eTest, replace start page values with eTest related:
		 */
		if(session.getETest()!=null){
		
			TestDescription etestKey = session.getETest();
			
			String issueId = etestKey.getIssue().getIssueId();
			String group = String.valueOf(etestKey.getGroup().getCode());
			String event = etestKey.getLabel();
			// The setting under this key holds the username of the last start of this eTest.
			String testSeriesName = session.usernameKeyOf(etestKey);
			
			String userName = ApplicationSettings.getInstance().getStringSetting(testSeriesName);
			
			/*
			 * Use the stored past time only if the previous eTest start took place with the same login identity:
			 */
			pastTimeInSeconds = (userName != null && userName.equalsIgnoreCase(session.getCredentials().getUsername())) ? 
					ApplicationSettings.getInstance().getIntSetting(session.currentPastTimeKey())
					: 0;
		    
		    // Choose the start eTest button label according to the state of the eTest
		    EtestState state = session.getETestState(session.getETest());
		    // Start is the default label; RUNNING switches it to continue and FINISHED to result,
		    // while any other state keeps start.
		    String startEtestButtonLabel = EtestConstants.startEtestLabel;
		    if(state!=null && state==EtestState.RUNNING) {
		    	startEtestButtonLabel = EtestConstants.continueEtestLabel;
		    }
		    else if(state!=null && state==EtestState.FINISHED) {
		    	startEtestButtonLabel = EtestConstants.resultLabel;
		    }
		    // Example: a 45-minute eTest with 600 seconds already used gives 45*60 - 600 = 2100
		    // seconds to format; the cast drops fractions of a second.
		    String durationLeft = NumberParser.formatDuration((int)(session.getDurationMin()*60) - pastTimeInSeconds);
		    html = html.replace(EtestConstants.timeLeftPlaceholder, durationLeft);
	
			// For example, issue "X", group code 3 and event "E" give
			// "issueId=X&exerciseGroup=3&event=E".
			String eTestParams = "issueId=" + issueId + "&exerciseGroup=" + group + "&event=" + event;
			html = html.replace(EtestConstants.eTestParamsPlaceholder, eTestParams)
					.replace(EtestConstants.startETestButtonLabelPlaceholder, startEtestButtonLabel);
			
			// Replace eTest name placeholders:
			html = replaceTitlePlaceholder(html, session.getETest(), presenter);
			
		}
		
		return html;
	}
	
	/**
	 * @see BaseEtestAction#handleAction(String, ch.miretec.ilp.base.browser.ResourceStore, ch.miretec.ilp.base.text.SearchUrls.NavigationType, BaseBookPresenter, DefaultValueMap)
	 */
	@Override
	public boolean handleAction(String action, final ResourceStore bridge, SearchUrls.NavigationType type, final BaseBookPresenter presenter, final DefaultValueMap<String, String> params)
	{
		// Actions are matched by URL prefix and the first matching branch handles the action.
		if (action.startsWith(EtestConstants.loginUrl))
		{
            // Show a processing message while logging in:
			final IlpJavaScriptBridge javaScriptBridge = (IlpJavaScriptBridge) bridge;
            // The overlay is shown on the calling thread before the login thread starts.
            javaScriptBridge.showOverlayProcessing(Localizer.getCommon().get("portalV2.label.processing.login"));
            
            new Thread(new Runnable() {
                
				@Override
                public void run()
                {
                    // The finally block posts the hiding of the overlay back to the view even when
                    // login throws, so the overlay cannot stay up.
                    try{
                        ILPIssueDef location = presenter.getIssue();
                        session.login(params.get("username"), params.get("password"), params.get("secureCode"), location);
                    }finally {
                        AppState.getInstance().getEnvironment().runInView(new Runnable() {
                            
							@Override
                            public void run()
                            {
                                javaScriptBridge.hideOverlayProcessing();
                            }
                        });
                    }
                }
            }).start();
		}
		else if (action.startsWith(EtestConstants.selectEtestUrl))
		{
			// Selection runs on its own thread, so this method returns true before the selection
			// is done.
			new Thread(new Runnable() {

				@Override
				public void run()
				{
					TestDescription etest = createETestData(params);
					ILPTopic topic = fetchTopic(params);
					session.selectETest(etest, topic);	
				}
			}).start();
		}
		else if (action.startsWith(EtestConstants.startEtestUrl))
		{

			new Thread(new Runnable() {

				@Override
				public void run()
				{
					TestDescription etest = createETestData(params);
					session.startETest(etest, presenter);
				}
			}).start();
			
		}
		else if (action.startsWith(EtestConstants.loadTopicUrl))
		{
			// Topic loading runs on the calling thread; the topic is only queued for opening.
			ILPTopic topic = fetchTopicForIssue(params);
			session.openTopicLater(topic);
		}
		else if (action.startsWith(EtestConstants.navigateToPortalUrl))
		{
			new Thread(new Runnable() {
                @Override
                public void run()
                {
                    session.exitToPortal();
                }
            }).start();
		}
		
		else
		{
			// The base class handles unmatched actions, and its return value is passed through.
			return super.handleAction(action, bridge, type, presenter, params);
		}
		
		// Reports every branch above as handled, although its thread may still be running.
		return true;
		
	}	

	/**
	 * @see BaseEtestAction#refreshPage(ch.miretec.ilp.base.browser.ResourceStore)
	 */
	@Override
	public void refreshPage(ResourceStore bridge)
	{
		// Refreshing only updates the status display through the base class.
		updateStatus(bridge);
	}
	
	
	/**
	 * @see BaseEtestAction#getStateName()
	 */
	@Override
	public String getStateName() 
	{
		// Names the login state this handler stands for.
		return "loggedIn";
	}
	
}
