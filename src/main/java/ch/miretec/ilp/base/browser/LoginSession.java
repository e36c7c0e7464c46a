/*
 * Runs a form-based login against loginUrl and tracks the result with two timestamps: loginTime
 * keeps isLoggedIn true for sessionTimeoutMinutes, and requestStartTime keeps isLoginPending true
 * for loginTimeoutSeconds. openAuthenticatedUrl waits out a pending login with waitForLogin, logs
 * in again through ensureLoggedIn and performLogin when needed, copies the stored cookies into the
 * ResourceStore and then loads the page. performLogin posts the credentials, stores the response
 * cookies in the SessionCookies singleton and lets handleLoginResponse decide success from a named
 * cookie or a marker in the body. User-facing failures are shown as messages through the app menu.
 */
package ch.miretec.ilp.base.browser;

import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.TextUtils;

public class LoginSession {

	private static Logger log = Logger.getLogger(LoginSession.class);
	
	public static int defaultAttempts = 1;

	/**
	 * Time of the last successful login, or null when logged out; isLoggedIn measures the session
	 * timeout from here.
	 */
	protected Date loginTime;
	/**
	 * Set when a login request starts; a login counts as pending for loginTimeoutSeconds from this
	 * time.
	 */
	protected Date requestStartTime;
	protected int failedAttempts;
	/**
	 * Set by beginLogin and cleared by markLoggedIn or clearLoginState; isLoginPending reads
	 * requestStartTime, not this flag.
	 */
	protected boolean loginPending;
	
	protected int sessionTimeoutMinutes;
	/**
	 * Also caps how many one-second polls waitForLogin makes.
	 */
	protected int loginTimeoutSeconds;
	protected ResourceStore listener;
	
	private String username;
	private String password;
	private String usernameParam;
	private String passwordParam;
	/**
	 * Appended after an ampersand to the form body as given, without URL encoding.
	 */
	protected String extraFormParams;
	/**
	 * Text whose presence in the response body counts as a successful login when no cookie named
	 * cookieName is found.
	 */
	private String successMarker;
	private URL loginUrl;
	/**
	 * Opened in the page when a relogin in openAuthenticatedUrl fails.
	 */
	private URL cookieUrl;
	
	/**
	 * Requested by logout when set.
	 */
	protected URL logoutUrl;
	/**
	 * Name of the cookie whose presence after the login request marks success; compared
	 * case-sensitively.
	 */
	protected String cookieName; 

	private String noNetworkMessage;
	private String loginFailedMessage;
	private String noCredentialsMessage;
	private String logoutFailedMessage;
	
	public LoginSession(ResourceStore listener, int sessionTimeoutMinutes) {
		this.listener = listener;
		this.sessionTimeoutMinutes = sessionTimeoutMinutes;
		// Pending logins expire, and waits end, after 10 seconds.
		this.loginTimeoutSeconds = 10;
	}
	
	public void reportLoginFailure() {
		AppContext.getInstance().getMenu().showMessage(getLoginFailedMessage());		
	}

	public void reportLogoutFailure() {
		AppContext.getInstance().getMenu().showMessage(getLogoutFailedMessage());		
	}	

	/**
	 * Keeps only the protocol and host of loginUrl, so port, path and query are dropped and the
	 * result ends with a slash; a null loginUrl gives null.
	 */
	public URL getBaseUrl() throws MalformedURLException {
		URL url = getLoginUrl();
		return url != null ? new URL(String.format(Locale.ENGLISH, "%s://%s/", url.getProtocol(), url.getHost())) : null;
	}
	
	
	public void markRequestStart() {
		this.requestStartTime = new Date(); 
	}
	
	/**
	 * Drops both timestamps, so isLoggedIn and isLoginPending turn false, and sets loginPending;
	 * failure paths call this to reset to logged out.
	 */
	public void beginLogin() {
		this.loginPending = true;

		this.loginTime = null; // invalidate successful log in
		this.requestStartTime = null;
	}
	
	public void markLoggedIn() {
		this.loginPending = false;

		this.loginTime = new Date(); // mark successful log in
		this.requestStartTime = null;

	}
	
	public void clearLoginState() {
		this.loginPending = false;
		
		this.loginTime = null; 
		this.requestStartTime = null;		
	}
		
	/**
	 * Polls once a second, up to loginTimeoutSeconds times, while a login request is pending, then
	 * returns true when the session is not logged in, meaning the caller has to log in. Example:
	 * no login yet and nothing pending gives no wait and true.
	 */
	public boolean waitForLogin() {
		if (this.isLoginPending()) {	
			int timeLeft = this.loginTimeoutSeconds;		
			while(this.isLoginPending() && timeLeft > 0) {
				log.info("Waiting for current login to be finished");
				
				long waitFor = 1 * 1000;
				try { Thread.sleep(waitFor); } catch (InterruptedException e) { ; }
				timeLeft--;
			}
		}
				
		boolean successful = true;
		if (!this.isLoggedIn()) {
			successful = false;
		}
		return !successful;
		
	}
	
	/**
	 * Returns whether the session is logged in after the attempt; it returns false before any
	 * request when there is no network or a credential is empty.
	 */
	public boolean performLogin() {
		log.info(String.format(Locale.ENGLISH, "HTTPBasicAuthFacade Login for %s", TextUtils.urlWithoutQuery(getLoginUrl())));
		if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
			AppContext.getInstance().getMenu().showMessage(getNoNetworkMessage());
			failedAttempts = 0;
			log.info("Could not login, no network connection available");
			return false;
		}

		// When SettingsHolder was not enabled on entry it is enabled for the login and set back to
		// false before the early return and after the request.
		boolean wasFrozen = SettingsHolder.getInstance().isEnabled();
		if(!wasFrozen) {
			SettingsHolder.getInstance().setEnabled(true);
		}

		// username and password must be non-null here; ensureLoggedIn checks that before calling.
		if (this.username.length() == 0 || this.password.length() == 0) {
			this.reportLoginFailure();
			failedAttempts = 0;
			logout();
			if(!wasFrozen) {
				SettingsHolder.getInstance().setEnabled(false);
			}
			return false;
		}
		
		// From here isLoginPending is true, so other callers of waitForLogin wait for this
		// request.
		this.markRequestStart();
		
		// prepare create request
		UrlRequest request = UrlRequest.of(getLoginUrl());
		request.setMethod("POST");
				
		URL url = null;
		try {
			// Only the first stored cookie for the base URL is sent; if this step fails the
			// request still goes out and url may stay null.
			url = getBaseUrl();
	
			List<HttpCookie> cookies = SessionCookies.getInstance().getCookies(url);
			if (cookies.size() > 0) {
				request.getHeaders().put("Cookie", cookies.get(0).toString());
			}
		} catch (Exception e) {
			log.warn("Could not set cookie for lms login, reason: " + e);		
		}

		request.addHeaderReversed("application/x-www-form-urlencoded", "content-type");
		// User name and password are URL-encoded, then HTML entities are decoded. Params u and p with
		// values a and b and no extra params give u=a&p=b. getBytes uses the platform default charset.
		String userPass = StringEscapeUtils.unescapeHtml4(String.format(Locale.ENGLISH, "%s=%s&%s=%s%s", this.getUsernameParam(), TextUtils.urlEncode(this.username), this.getPasswordParam(), TextUtils.urlEncode(this.password), (this.extraFormParams != null ? String.format(Locale.ENGLISH, "&%s", this.extraFormParams) : "")));
		request.setBody(ByteData.wrap(userPass.getBytes()));

		// error data
		ErrorHolder errorHolder = new ErrorHolder();
		ResponseHolder responseHolder = new ResponseHolder();

		// issue request	
		ByteData body = HttpRequester.loadWithRedirects(request, responseHolder, errorHolder, true, false);
		HttpResponse response = responseHolder.getResponse();
		
		{
			// Set-Cookie headers are stored under the base URL; with a null url storeHeaders only
			// logs, leaving the cookie store unchanged.
			SessionCookies.getInstance().storeHeaders(response.getHeaders(), url);
		}
		
		// A transport error counts as failure without looking at the body; beginLogin leaves
		// loginPending true.
		if (errorHolder.error != null) {
			this.beginLogin(); // reset state to not logged in		
			this.reportLoginFailure();
		} else {	
			this.handleLoginResponse(response, body);
		} 
		
		if(!wasFrozen) {		
			SettingsHolder.getInstance().setEnabled(false);
		}
		
		
		// on a redirect, load the new location with the session cookie
		if (response.getStatusCode() == 301 || response.getStatusCode() == 302 || response.getStatusCode() == 303) {
			List<String> locations = response.getHeaders().get("Location");
			if (locations != null && !locations.isEmpty()) {
				String location = locations.get(0);
				if (location != null) {
					try {
						UrlRequest locationRequest = new UrlRequest(location);

						// The first cookie is both sent with the request and handed to the
						// listener, so the loaded page shares the session.
						List<HttpCookie> cookies = SessionCookies.getInstance().getCookies(url);
						if (cookies.size() > 0) {
							locationRequest.getHeaders().put("Cookie", cookies.get(0).toString());							
							listener.setCookie(cookies.get(0).toString(), url.toExternalForm());
						}

						listener.loadRequest(locationRequest);
					} catch (Exception e) {
						log.warn("Could not load new location " + location + ", reason: " + e);
					}
				}
			}
		}
		
		return this.isLoggedIn();
	}

	/**
	 * Example: a login at 10:00 with a 30-minute timeout stays valid until just before 10:30. The
	 * timeout product is int arithmetic, so from 35792 minutes on it wraps.
	 */
	public boolean isLoggedIn() {
		if (this.loginTime == null) {
			return false;
		}
		
		// do we time out on login
		boolean loggedIn = (this.loginTime.getTime() + (this.sessionTimeoutMinutes * 60 * 1000) > new Date().getTime());
		
		return loggedIn;
	}
	
	/**
	 * Example: a request started at 10:00:00 with the 10-second timeout is pending until just
	 * before 10:00:10 unless a login state change clears it earlier.
	 */
	public boolean isLoginPending() {
		if (this.requestStartTime == null) {
			return false;
		}
		
		// do we time out on login
		boolean loggedIn = (this.requestStartTime.getTime() + (this.loginTimeoutSeconds * 1000) > new Date().getTime());
		
		return loggedIn;
	}
	
	/**
	 * Success comes first from a cookie named cookieName for the base URL, then from successMarker
	 * in the body text; a null body skips both checks and counts as failure, which resets the
	 * state and reports it.
	 */
	public void handleLoginResponse(HttpResponse response, ByteData body) {
		if (body != null) {
			log.debug(String.format(Locale.ENGLISH, "Response headerfields: %s", response.getHeaders()));						
			
			try {
				List<HttpCookie> cookies = SessionCookies.getInstance().getCookies(getBaseUrl());
				if (cookies.size() > 0) {
					for (HttpCookie cookie : cookies) {
						if (cookie.getName().equals(cookieName)) {
							log.info(String.format(Locale.ENGLISH, "Logged into %s", TextUtils.urlWithoutQuery(getLoginUrl())));
							this.markLoggedIn();  // we are logged in now
							break;
						}
					}					
				}
			} catch (Exception e) {
				log.error("Could not evaluate cookies for login", e);
			}
			
			if (!this.isLoggedIn()) {			
				String responseString = body.toString();
				
				// A null successMarker disables this fallback.
				if ((this.getSuccessMarker() != null) && responseString.contains(this.getSuccessMarker())) {
					this.markLoggedIn();  // we are logged in now
				} 
			}
		}
		
		if (!this.isLoggedIn()) {
			this.beginLogin(); // reset state to not logged in									
			log.info(String.format(Locale.ENGLISH, "Could not log into %s", TextUtils.urlWithoutQuery(getLoginUrl())));
			this.reportLoginFailure();
		}
	}
	
	/**
	 * Returns true without any request while the current session has not timed out.
	 */
	public boolean ensureLoggedIn() {
		if (this.getUsername() == null || this.getUsername().length() == 0 || this.getPassword() == null || this.getPassword().length() == 0) {			
			AppContext.getInstance().getMenu().showMessage(getNoCredentialsMessage());
			log.info("Could not login, no user or password");
			return false;
		}
		
		if (!this.isLoggedIn()) {
			return this.performLogin();
		}
		
		return true;
	}
	
	/**
	 * The logout response and any error are ignored; the local login state is cleared either way,
	 * also when no logoutUrl is set.
	 */
	public void logout() {				
		log.info(String.format(Locale.ENGLISH, "Logout from %s", TextUtils.urlWithoutQuery(getLoginUrl())));		
		
		if (this.logoutUrl != null) {
			UrlRequest request = UrlRequest.of(this.logoutUrl);
			ErrorHolder errorHolder = new ErrorHolder();
			ResponseHolder responseHolder = new ResponseHolder();
			HttpRequester.loadLogged(request, responseHolder, errorHolder, true);					
		}
						
		this.clearLoginState();
	}
		
	/**
	 * navigate to a url secured by basic auth, for login and for handling session timeout
	 * @param url
	 */
	public void openAuthenticatedUrl(URL url, ResourceStore listener, boolean continueOnError) {
		// Without network the page is not loaded at all.
		if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
			AppContext.getInstance().getMenu().showMessage(getNoNetworkMessage());
			failedAttempts = 0;
			return;
		}
		
		// failedAttempts rises only after a successful relogin and returns to 0 at the end. On
		// failure the cookie URL, where one is set, is opened instead, and continueOnError decides
		// whether url is still opened.
		if (this.waitForLogin()) {
			if (this.ensureLoggedIn()) {				
				failedAttempts++;
			} else {
				log.warn("Could not relog, presenting error");
				if (this.getCookieUrl() != null) {
					listener.loadUrl(this.getCookieUrl().toString());
				}
				this.reportLogoutFailure();
				if (!continueOnError) {
					return;
				}
			}
		}					

		// Each stored cookie is written to the listener with its path and domain: a cookie whose
		// toString is a=b, with path / and domain h, gives a=b;path=/;domain=h;. Failures are
		// logged and the url is still loaded.
		try {	
			List<HttpCookie> cookies = SessionCookies.getInstance().getCookies(getBaseUrl());
			for (HttpCookie cookie : cookies) {
				String value = cookie.toString() + ";path=" + cookie.getPath() + ";domain=" + cookie.getDomain() + ";";
				if (listener.setCookie(value, this.getBaseUrl().toString())) {
					log.debug("Setting cookie: " + value + " for url: " + this.getBaseUrl().toString());
				} else {
					log.warn("Could not set cookie: " + value + " for url: " + this.getBaseUrl().toString());
				}
			}
		} catch (Exception e) {
			log.error("Could not get cookies", e);
		}
		
		// Reached after a wait that ends logged in, after a successful relogin, or after a failed
		// relogin when continueOnError is true.
		listener.loadUrl(url.toString());
		failedAttempts = 0;
	}
	
	/* -------------------
	 * 
	 * Accessors
	 * 
	 * -------------------*/
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsernameParam() {
		return usernameParam;
	}

	public void setUsernameParam(String usernameParam) {
		this.usernameParam = usernameParam;
	}

	public String getPasswordParam() {
		return passwordParam;
	}

	public void setPasswordParam(String passwordParam) {
		this.passwordParam = passwordParam;
	}

	public URL getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(URL loginUrl) {
		this.loginUrl = loginUrl;
	}

	public URL getCookieUrl() {
		return cookieUrl;
	}

	public String getNoNetworkMessage() {
		return noNetworkMessage;
	}

	public String getLoginFailedMessage() {
		return loginFailedMessage;
	}

	public String getNoCredentialsMessage() {
		return noCredentialsMessage;
	}

	public String getLogoutFailedMessage() {
		return logoutFailedMessage;
	}
	
	public String getSuccessMarker() {
		return successMarker;
	}
	
	public void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}

	/**
	 * performLogin loads redirects through this field, while openAuthenticatedUrl uses its own
	 * listener parameter.
	 */
	public void setListener(ResourceStore listener) {
		this.listener = listener;
	}	
}
