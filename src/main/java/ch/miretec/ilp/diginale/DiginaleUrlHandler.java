package ch.miretec.ilp.diginale;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.TopicView;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.settings.AppState;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class DiginaleUrlHandler extends TopicView {

    public static final Logger LOG = Logger.getLogger(DiginaleUrlHandler.class);

    /**
     * Bare target URLs recorded by the login flows and by the non-other-platform openAppByUrl
     * branch. Nothing in this class removes entries, so they last as long as the handler.
     */
    public List<String> pendingUrls = new ArrayList<String>();

    /**
     * Data-cache key of the per-course return link passed to the community SSO URL.
     */
    private final String moodleKey;

    public DiginaleUrlHandler() {
        super();
        this.moodleKey = "MoodleLink";
    }

    @Override
    public boolean handleUrlLoading(ResourceStore resourceStore, UrlRequest urlRequest, SearchUrls.NavigationType navigationType) {
        // The about:blank test uses the raw form, the prefix and query tests use the cleaned form,
        // and the pending, caller-prefix and extension tests use the bare form from toBareUrl.
        String rawUrlString = urlRequest.getUrl().toExternalForm();
        String urlString = ch.miretec.ilp.base.app.AppUtils.cleanUrl(rawUrlString);
        String targetUrlString = TextUtils.toBareUrl(urlString);
        if (rawUrlString.startsWith("about:blank")) {
            return false;
        }
        if (urlString.startsWith("http://undefined")) {
            return false;
        }
        // Forces the current topic to reload and swallows the pseudo-URL itself.
        if (urlString.startsWith("http://forceReloadTopic")) {
        	loadTopic(getTopic(), true);
        	return false;
        }
        Map<String, String> parameter;
        if (urlString.startsWith("http://diginale") && TextUtils.parseSegment(urlString, "http://diginale/").equals("qd")) {
            final String command = TextUtils.parseSegment(urlString, "qd/"); 
        	if (command.equals("registerUser")) {
        		callCreateQdUser(webView);
        		return false;
        	}
        	else if (command.equals("openAppByUrl")) {
                parameter = TextUtils.parseQueryString(urlString);
        		// The real destination arrives in the urlToQD query parameter. A blank value is
        		// logged and the URL is swallowed.
        		final String requestUrl = parameter.get("urlToQD");
        		if (TextUtils.isBlankString(requestUrl)) {
        			LOG.error("Got emtpy url to qd. Called url: " + urlString);
        			return false;
        		}
                boolean success;
        		// On the other platform, the resource helper is tried first, and the web view
        		// loads the URL only if that reports failure. The logged success reflects only the
        		// first attempt.
        		if (ProgramInfo.isOtherPlatform()) {
        			LOG.info("Call openURLStringExternally for android with url: " + requestUrl);
                    success = AppContext.getInstance().getResourceHelper().loadFromLocation(requestUrl);
                    if (!success) {
                        try {
                            UrlRequest req = new UrlRequest(requestUrl);
                            webView.loadRequest(req);
                        } catch (final Exception e) {
                            LOG.error("Could not create request", e);
                            return false;
                        }
                    }
                    LOG.info(String.format(Locale.ENGLISH, "Opening quiz application by url: %s, success: %b", rawUrlString, success));
        		}
        		else {
                    try {
                        // The bare form is recorded as pending before loading. The web view's
                        // follow-up navigation to it then passes isPendingUrl and is not handed to
                        // TopicView.
                        pendingUrls.add(TextUtils.toBareUrl(requestUrl));
                        UrlRequest req = new UrlRequest(requestUrl);
                        success = webView.loadRequest(req);
                    } catch (final MalformedURLException e) {
                        LOG.error("Could not create or load request to " + requestUrl, e);
                        success = false;
                    }
	                LOG.info(String.format(Locale.ENGLISH, "Opening quiz application webapp by url: %s, success: %b", rawUrlString, success));
        		}
        		// Both branches swallow the diginale URL; the destination was loaded by the
        		// explicit calls above.
        		return false;
            }
        }

        parameter = TextUtils.parseQueryString(urlString);
        // Each of the three login flags acts only for the value "true", ignoring case; any other
        // value falls through. Without network, a message page is shown instead, and the target is
        // not marked pending.
        if (parameter.containsKey("postSeminarLogin")) {
            String value = parameter.get("postSeminarLogin");
            if (value.equalsIgnoreCase("true")) {
                if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
                    showNoNetworkMessage(resourceStore);
                    return false;
                }
                pendingUrls.add(targetUrlString);
                postSeminarLogin(resourceStore, targetUrlString);
                return false;
            }
        }

        if (parameter.containsKey("postExplainitLogin")) {

            String value = parameter.get("postExplainitLogin");
            if (value.equalsIgnoreCase("true")) {
                if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
                    showNoNetworkMessage(resourceStore);
                    return false;
                }
                pendingUrls.add(targetUrlString);
                openExplainItLogin(resourceStore, targetUrlString);
                return false;
            }
        }
        if (parameter.containsKey("postCommunityLogin")) {
            String value = parameter.get("postCommunityLogin");
            if (value.equalsIgnoreCase("true")) {
                if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
                    showNoNetworkMessage(resourceStore);
                    return false;
                }
                pendingUrls.add(targetUrlString);
                loginToCommunity(resourceStore, targetUrlString);
                // The stored return link is cleared after it has been put into the SSO URL, so it
                // is used for one community login only.
                removeMoodleLink();
                return false;
            }
        }

        // Only URLs that are pending or match a configured caller prefix reach the extension
        // handling below; all others get TopicView's default handling.
        if (!this.isPendingUrl(targetUrlString)) {
            if (!this.opensInCallerWebView(targetUrlString)) {
                return super.handleUrlLoading(resourceStore, urlRequest, navigationType);
            }
        }
        String extension = TextUtils.getExtension(targetUrlString);
    	// The diginaleFileExtension query parameter overrides the extension taken from the path,
    	// so a link without a file suffix can still be treated as, for example, a pdf.
    	if (parameter.containsKey("diginaleFileExtension")) {
    		extension = parameter.get("diginaleFileExtension");
    	}
        // An empty extension, or one not in this list, reaches the final return and the view loads
        // the URL normally.
        if (extension.length() > 0) {
            if (extension.equals("pdf") || extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg") || extension.equals("tif") || extension.equals("tiff") ||
                extension.equals("xlsx") ||
            	extension.equals("xls") ||
                extension.equals("pptx") ||
                extension.equals("ppt") ||
                extension.equals("docx") ||
                extension.equals("doc") ||
                extension.equals("mp3") || extension.equals("m4p") || extension.equals("wav") ||
                extension.equals("avi") || extension.equals("mov") ||
                extension.equals("mp4")) {

                LOG.info(extension + " :file extension detected in targetUrlString:" + targetUrlString);
                // On Windows the view loads the file itself. On the other platform, the inverted
                // downloadFile result lets the view try itself only when the download fails.
                // Elsewhere the full cleaned URL is opened by the environment and swallowed, even
                // when the URL is malformed.
                if (SystemUtils.IS_OS_WINDOWS) {
                	return true;
                }
                else if (ProgramInfo.isOtherPlatform()) {
                    return !AppState.getInstance().getEnvironment().downloadFile(urlString, "file." + extension, true);
                } else {
                	try {
                		AppState.getInstance().getEnvironment().openUrl(new URL(urlString));
                	} catch (MalformedURLException e) {
                		LOG.error("Could not open file url: " + targetUrlString, e);
                	}
                	return false;
                }
            }
        }
        return true;
    }

    // Runs the page's callCreateQDUser script with the current user's data.
    private void callCreateQdUser(final WebPlayer webView) {
		// The three string arguments and the user's names are escaped with escapeEcmaScript so
		// quotes in them cannot end the single-quoted script literals. The platform is one of two
		// fixed words. useProduction is true only for the property value "true", ignoring case,
		// and is passed as 1 or 0. The QD_USE_PRODUCTION property must be set, since
		// equalsIgnoreCase is called on it.
		final String secret = WebServiceClient.getInstance().getQdSecret();
		final String defaultGroup = WebServiceClient.getInstance().getEnvironmentProperty("QD_DEFAULT_GROUP");
		final boolean useProduction = WebServiceClient.getInstance().getEnvironmentProperty("QD_USE_PRODUCTION").equalsIgnoreCase("true");
    	String password = AuthSettings.getInstance().getCurrentPassword();
		final ILPUser user = BookSession.getInstance().getCurrentUser();
		final String platform = (ProgramInfo.isOtherPlatform() ? "mobile" : "desktop");
		final String script = String.format(Locale.ENGLISH, "callCreateQDUser('%s', '%s', '%s', '%s', '%s', '%s', %d)",
				StringEscapeUtils.escapeEcmaScript(secret), StringEscapeUtils.escapeEcmaScript(defaultGroup),
				StringEscapeUtils.escapeEcmaScript(password), StringEscapeUtils.escapeEcmaScript(user.getFirstname()),
				StringEscapeUtils.escapeEcmaScript(user.getLastname()), platform, (useProduction ? 1 : 0));
		try {
			boolean success = webView.runScript(script);
			if (success) {
				LOG.info("Called create qd user. Success: " + success);
			}
		}
		catch(Exception e) {
			LOG.error("Could not call create qd user", e);
		}
	}

	/**
	 * An exact match is tried first. Then the text before the first "/" is used as a prefix: for
	 * "site/page" the prefix is "site", and any pending entry starting with "site" matches. A
	 * target without "/" can only match exactly.
	 */
	private boolean isPendingUrl(String targetUrlString) {
        if (pendingUrls.contains(targetUrlString)) {
            return true;
        }
        if (targetUrlString != null && targetUrlString.contains("/")) {
            int i = targetUrlString.indexOf("/");
            String targetTopic = targetUrlString.substring(0, i);
            for (String topic : pendingUrls) {
                if (topic.startsWith(targetTopic)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The property is a comma-separated list of prefixes compared against the bare URL. Empty
     * items, such as from a trailing comma, are skipped. Items are not trimmed, so a space after a
     * comma becomes part of the prefix.
     */
    private boolean opensInCallerWebView(String targetUrlString) {
        String urls = WebServiceClient.getInstance().getEnvironmentProperty("URLS_TO_OPEN_IN_CALLER_WEBVIEW");
        String[] split = urls.split(",");

        for (String s : split) {
            if (s.length() == 0) {
                continue;
            }
            if (targetUrlString.startsWith(s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String embedHtmlPage(String rawSegment) {
        // Placeholders are replaced only after the superclass has built the page, so they may also
        // come from content it embedded.
        return replaceEndpoints(super.embedHtmlPage(rawSegment));
    }

    /**
     * Each replace substitutes every occurrence. The endpoint getters must not return null, since
     * String.replace throws on a null replacement.
     */
    private String replaceEndpoints(String segment) {
        String result = segment.replace("${ECADIA_GUI_API_ENDPOINT}", WebServiceClient.getInstance().getGuiApiEndpoint());
        result = result.replace("${EXPLAINIT_ENDPOINT}", WebServiceClient.getInstance().getExplainItEndpoint());
        result = result.replace("${COMMUNITY_ENDPOINT}", WebServiceClient.getInstance().getCommunityEndpoint());
        return result;
    }

    /**
     * Empty on purpose, so this view does none of the superclass's zoom refresh.
     */
    @Override
    public void refreshZoom() {
    }

    @Override
    public void onPageLoaded(ResourceStore resourceStore, ILPTopic topic) throws ILPException {
        super.onPageLoaded(resourceStore, topic);
    }

    /**
     * Loads a bundled HTML page, whose location comes from a required property, into the resource
     * store in place of the requested URL.
     */
    private void showNoNetworkMessage(ResourceStore resourceStore) {
        AppProperties props = AppProperties.getInstance();
        String noNetworkMessage = FileHelper.readBundleText(props.getRequiredString("ILPView.noNetworkAvailable.text.url"));
        noNetworkMessage = AppUtils.resolveUrl(noNetworkMessage);
        resourceStore.loadHtmlWithAssetBaseUrl(noNetworkMessage, true);
    }

    /**
     * The SSO URL is built from the target, the current password, the community secret key and the
     * course's stored return link. It is opened through the resource helper rather than in the web
     * view.
     */
    private void loginToCommunity(ResourceStore resourceStore, String targetUrlString) {
        final String password = AuthSettings.getInstance().getCurrentPassword();
        final String secretKey = WebServiceClient.getInstance().getCommunitySecretKey();
        final String userReturnUrl = getMoodleLink();
        final String url = WebServiceClient.getInstance().buildSsoUrl(targetUrlString, password, secretKey, userReturnUrl);
        try {
            LOG.info("Call community login externally for url: " + targetUrlString);
            AppContext.getInstance().getResourceHelper().openUrl(new URL(url));
        } catch (MalformedURLException m) {
            LOG.warn("Couldn't create url request", m);
        }
    }

    private void postSeminarLogin(ResourceStore resourceStore, String targetUrlString) {
        // The booklet from cancelHandling and the current issue's course SKU make up the voucher
        // code. The issue and its course must be non-null.
        final String booklet = PortalMembershipView.cancelHandling();
        final String courseSku = this.getIssue().getCourse().getSku();
        final String password = AuthSettings.getInstance().getCurrentPassword();

        String voucherCode = PortalMembershipView.buildVoucherCode(booklet, courseSku);

        String body = WebServiceClient.getInstance().buildRegistrationBody(password, voucherCode, courseSku);

        // The registration body is appended as the query string of the https target and loaded
        // with a form-encoded content-type header.
        final String url = "https://" + targetUrlString + "?" + body;
        String[] additionalHeaders = new String[] {"Content-Type: application/x-www-form-urlencoded"};
        LOG.info("post seminar login");

        webView.loadUrl(url, additionalHeaders);
    }

    /*
     * Loads the target url with the gui credentials after a short delay;
     * on Windows the plain url is loaded a second time.
     */
    public void openExplainItLogin(final ResourceStore resourceStore, final String targetUrlString) {
        // The credentials go in the URL's user-info part, as user:password@target.
        AppState.getInstance().getEnvironment().runInViewAfter(new Runnable() {
            public void run() {
                try {
                    String username = WebServiceClient.getInstance().getGuiUser();
                    String pw = WebServiceClient.getInstance().getExplainItPassword();
                    final String url = "https://" + username + ":" + pw + "@" + targetUrlString;
                    UrlRequest req = new UrlRequest(url);
                    LOG.info("call explain it login request");
                    resourceStore.loadRequest(req);
                } catch (Exception e) {
                    LOG.error("Could not load request for explainItLogin.", e);
                }
            }
        }, 150);
 
        // The second, credential-free load starts 800 ms after this call, which is about 650 ms
        // after the credentialed one.
        if (SystemUtils.IS_OS_WINDOWS) {

	        AppState.getInstance().getEnvironment().runInViewAfter(new Runnable() {
	            public void run() {
	                try {
	                    UrlRequest req = new UrlRequest("https://" + targetUrlString);
	                    resourceStore.loadRequest(req);
	                } catch (Exception e) {
	                    LOG.error("Could not load secondary request for IE on url: " + targetUrlString);
	                }
	            }
	        }, 800);
        }
    }

    private String getMoodleLink() {
        // The return link is read per current course, so each course keeps its own value.
        return BookSession.getInstance().getDataCache().getParameter(moodleKey, BookSession.getInstance().getCourse());

    }

    private void removeMoodleLink() {
        // remove info
        BookSession.getInstance().getDataCache().removeParameter(moodleKey, BookSession.getInstance().getCourse());
    }

}
