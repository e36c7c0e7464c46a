/*
 * Fills the eTesting page for a user who has not logged in to the integration testing server, and
 * handles the actions available in that state. Only topic views are filled. There the credential
 * fields and the eTest list are blanked, the status shows the not-logged-in label with the error
 * style, and the server address is inserted. Login runs on a new thread behind a processing
 * overlay that is always hidden afterwards. Topic loading and the portal exit run on the calling
 * thread, and other actions go to the base class.
 */
package ch.miretec.ilp.etesting;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.board.TopicView;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.AppState;

/**
 * Handler for actions when user has not yet logged in for eTesting to the Integration Testing Server.
 * 
 *
 */
public class NotLoggedInHandler extends BaseEtestAction
{
		
    /**
     * Create a new NotLoggedInHandler.
     * 
     * @param session ETestingController session
     */
    public NotLoggedInHandler(ETestingController session)
	{
		// Kept in the session field declared by the base class; all handlers read it.
		this.session = session;
	}

    /**
     * @see BaseEtestAction#replacePlaceholders(String, BaseBookPresenter)
     */
    @Override
    public String replacePlaceholders(String pageValue, BaseBookPresenter presenter)
	{
		// Pages for any other presenter come back unchanged, with their placeholders left in
		// place.
		if(!(presenter instanceof TopicView))
		{
			// only topic views are filled in
			return pageValue;
		}
		else
		{
			// Status placeholders are filled first, and then the eTest placeholders on the result.
			String html = replaceStatusPlaceholders(pageValue, presenter);
			
			// Empty credentials give a blank login form, and with no list and no heading the page
			// shows no tests.
			html = html.replace(EtestConstants.usernamePlaceholder, "")
							.replace(EtestConstants.passwordPlaceholder, "")
							.replace(EtestConstants.secureCodePlaceholder, "")
							.replace(EtestConstants.loginStatusLabelPlaceholder, EtestConstants.notLoggedInLabel)
							.replace(EtestConstants.loginStatusCssPlaceholder, EtestConstants.errorStatusCss)
							.replace(EtestConstants.yourETestsLabelPlaceholder, "")
							.replace(EtestConstants.eTestListItemsPlaceholder, "")
                            .replace(EtestConstants.integrationServerAddressPlaceholder, AppContext.getInstance().getCurrentCatalog().getValue("INTEGRATION_SERVER_URL",""));
			
			return html;
		}
	}
	
	/**
	 * @see BaseEtestAction#handleAction(String, ch.miretec.ilp.base.browser.ResourceStore, ch.miretec.ilp.base.text.SearchUrls.NavigationType, BaseBookPresenter, DefaultValueMap)
	 */
	@Override
	public boolean handleAction(String action, final ResourceStore bridge, SearchUrls.NavigationType type, final BaseBookPresenter presenter, final DefaultValueMap<String, String> params)
	{	
		// Actions are matched by URL prefix in this order; the first match wins.
		if (action.startsWith(EtestConstants.loginUrl))
		{
            // Show a processing message while logging in:
			final IlpJavaScriptBridge javaScriptBridge = (IlpJavaScriptBridge) bridge;
            // The overlay appears on the calling thread before the login thread starts.
            javaScriptBridge.showOverlayProcessing(Localizer.getCommon().get("portalV2.label.processing.login"));
            
            new Thread(new Runnable() {
                
				@Override
                public void run()
                {
                    // Whatever login does, including throwing, the finally block posts the hiding
                    // of the overlay to the view.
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
		else if (action.startsWith(EtestConstants.loadTopicUrl))
		{
			// The topic is looked up from the request parameters and queued for opening.
			ILPTopic loadTopic = fetchTopicForIssue(params);
			session.openTopicLater(loadTopic);
		}
		else if (action.startsWith(EtestConstants.navigateToPortalUrl))
		{
            // Unlike the logged-in handler, the portal exit here blocks the calling thread until
            // it returns.
            session.exitToPortal();
		}
		else
		{
			// Unmatched actions go to the base class, whose result is returned.
			return super.handleAction(action, bridge, type, presenter, params);
		}
		
		// Every branch above counts as handled.
		return true;
	}

	/**
	 * @see BaseEtestAction#refreshPage(ch.miretec.ilp.base.browser.ResourceStore)
	 */
	@Override
	public void refreshPage(ResourceStore bridge)
	{
		updateStatus(bridge);
	}
	
	/**
	 * @see BaseEtestAction#getStateName()
	 */
	@Override
	public String getStateName() 
	{
		// Names the login state this handler stands for.
		return "notLoggedIn";
	}
}
