package ch.miretec.ilp.base.auth;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.auth.LicenseFactory.LicenseState;
import ch.miretec.ilp.base.license.TokenResponse;
import ch.miretec.ilp.base.text.DateHelper;

/**
 * Authentication service (base class)
 */
public class AuthenticationService {

	private static final Logger logger = Logger.getLogger(AuthenticationService.class);

	// factory method which creates service objects
	
	/**
	 * Create a new authentication service instance
	 * 
	 * @param serviceType Service type
	 * @param mandantId Mandant identifier
	 * @param serviceId Identifier for service
	 * @param isServiceEnabled Is service enabled? 
	 * @return Service instance (local service if service type is unknown)
	 */
	public static AuthenticationService createService(String serviceType, String mandantId, String serviceId, String token,
			String logoutToken, String loginToken, boolean isServiceEnabled, boolean isHttpsRequired) {
		
		AuthenticationService authenticationService = null;
		
		// A null serviceType throws here. The three token arguments are passed by position, so
		// they become serviceUrl, redirectUrl and logoutUrl in that order.
		if (serviceType.equals("WBV_1")) {
			// WBV Identity Service
			authenticationService = new WbvService(mandantId, serviceId, token, logoutToken, loginToken, isServiceEnabled, isHttpsRequired);

		} else if (serviceType.equals("MAGENTO_2")) {
			// Magento2
			authenticationService = new MagentoService(mandantId, serviceId, token, logoutToken, loginToken, isServiceEnabled, isHttpsRequired);

		} else if (serviceType.equals("PERFORMX_1")) {
			// PerformX Identity service
			authenticationService = new PerformxService(mandantId, serviceId, token, logoutToken, loginToken, isServiceEnabled, isHttpsRequired);

		} else if (serviceType.equals("AZURE_AD_1")) {
			// Azure Active Directory
			authenticationService = new AzureAdService(mandantId, serviceId, token, logoutToken, loginToken, isServiceEnabled, isHttpsRequired);
			
		} else if (serviceType.equals("LOCAL")) {
			// Local authentication
			authenticationService = new LocalService(mandantId, serviceId, token, logoutToken, loginToken, isServiceEnabled, isHttpsRequired);
		} else {
			// An unknown type still yields a working LocalService, so callers never get null back.
			logger.error(String.format("Undefined authenticationServiceType: %s for mandant: %s, defaulting to local"
											, serviceType, mandantId));
			authenticationService = new LocalService(mandantId, serviceId, token, logoutToken, loginToken, isServiceEnabled, isHttpsRequired);
		}

		return authenticationService;
	}
	
	private String accessToken;
	private Date accessTokenExpiry;
	private String idToken;
	private Date idTokenExpiry;
	private String sessionKey;
	private String username;
	private String licenseCode;
	private String mandantId; 
	private int loginErrorCode;

    private String serviceId;	
    private String serviceUrl;
    private String redirectUrl;
    private String logoutUrl;
    private boolean enabled;
    private boolean sslRequired;
    
    /**
     * Constructor for authentication service
     * @param mandantId Mandant identifier
     * @param serviceId Service identifier
     * @param serviceUrl Service URL
     * @param redirectUrl Redirect URL
     * @param logoutUrl Logout URL
     * @param enabled Service enabled?
     * @param sslRequired SSL required?
     */
    public AuthenticationService(String mandantId, String serviceId, String serviceUrl, String redirectUrl, String logoutUrl, boolean enabled, boolean sslRequired) {
	
    	// Goes through the setter, so a subclass override of setMandantId also applies during
    	// construction.
    	setMandantId(mandantId);
    	
    	this.serviceId = serviceId;
    	this.serviceUrl = serviceUrl;
    	this.redirectUrl = redirectUrl;
    	this.logoutUrl = logoutUrl;
    	this.enabled = enabled;
    	this.sslRequired = sslRequired;
	}
    
	/**
	 * Validate if credentials are correct for referring service
	 * 
	 * @param username Username to be tested
	 * @param password Password to be tested
	 * @param licenceService Service object for licence (mandant) validation
	 * @return Has validation succeeded?
	 */
	public boolean validateWith(final String username, final String password, LicenseServiceClient licenceService) {

		final boolean success = licenceService.login(username, password, this);		
		return success;
	}
	
	/**
	 * Login with credentials for referring service
	 * 
	 * @param username Username to be tested
	 * @param password Password to be tested
	 * @param licenceService Service object for licence (mandant) validation
	 * @param aCallback Login callback
	 */
	public void login(final String username, final String password, LicenseServiceClient licenceService, LoginResult.LoginCallback aCallback) {
		// On failure, any loginErrorCode of 0 or above, including the initial 0 before any
		// response, is turned into a LicenseState message. A negative code falls back to "License
		// failure".
		final boolean success = licenceService.login(username, password, this);				
		if (success) {
			aCallback.onSuccess(new LoginResult(success, null));
		} else {
			String errorMsg = loginErrorCode >= 0 ? getErrorMessage() : "License failure";
			aCallback.onFailure(new LoginResult(success, errorMsg));
		}
	}

	/**
	 * Get error message for login result
	 * @return Error message
	 */
	public String getErrorMessage() {
		// Returns an empty string when the code is negative or has no matching LicenseState,
		// because fromCode failures are swallowed.
		String errorMsg = "";
		if (loginErrorCode >= 0) {
			try {
				LicenseState loginState = LicenseState.fromCode(loginErrorCode);
				errorMsg = loginState.getMessage();
			} catch(Exception e) {;}
		}
		return errorMsg;
	}
	
	/** checks if entered username and password are authorized with this service
	 */
	public boolean isAuthorized(String username, String licenseCode) {
		// An empty or null username asks whether the service itself holds an unexpired access
		// token. accessTokenExpiry must be set whenever accessToken is set, or this throws.
		if (StringUtils.isEmpty(username)) {
			return StringUtils.isNotEmpty(accessToken) && accessTokenExpiry.after(new Date());
		}
		if (username == null) return false; // must have non-null string, or an empty username
		if (!username.equals(this.username)) return false; // username must match
		// An empty license code skips this check, so any stored license code is accepted.
		if (StringUtils.isNotEmpty(licenseCode) && !licenseCode.equals(this.licenseCode)) return false; // license code must match
		// An id_token, when present, decides alone: authorized only until idTokenExpiry.
		if (StringUtils.isNotEmpty(idToken)) {
			return idTokenExpiry.after(new Date());
		} else {
			if (StringUtils.isNotEmpty(accessToken)) {
				return accessTokenExpiry.after(new Date());
			}
		}
		return false;
	}

	/** resolve valid token
	 */
	public boolean hasValidToken() {
		return StringUtils.isNotEmpty(getValidToken());
	}

	public String getValidToken() {
		// The id_token is preferred. Once it expires, an unexpired access_token is still returned.
		// Returns null when neither is valid.
		if (StringUtils.isNotEmpty(idToken) && idTokenExpiry.after(new Date())) {
			return idToken;
		} else if (StringUtils.isNotEmpty(accessToken) && accessTokenExpiry.after(new Date())) {
			return accessToken;
		}
		return null;
	}
	
	
	/** user has logged in - username can change
	 */
	protected void updateUser(String username, String licenseCode) {
		// Clearing must come before the assignments, because clearSession also nulls username and
		// licenseCode. A different user or license drops every token and the session key.
		// Subclasses may do more in clearSession; AzureAdService also logs out.
		if (!StringUtils.equals(this.username, username) || !StringUtils.equals(this.licenseCode, licenseCode)) {
			clearSession();
		}
		this.username = username;
		this.licenseCode = licenseCode;
	}
	
	public void clearSession() {
		username = null;
		licenseCode = null;
		accessToken = null;
		accessTokenExpiry = null;
		idToken = null;
		idTokenExpiry = null;
		sessionKey = null;
	}
		
	/**
	 * Handles different response scenarios for token request
	 */
	protected boolean handleLoginResponse(TokenResponse tokenResponse) {

		// Reset first, so a failed response never leaves an earlier token in place. The -1 marks
		// success for login's error check.
		loginErrorCode = -1;
		accessToken = null;
		accessTokenExpiry = null;
		idToken = null;
		idTokenExpiry = null;
		
		/** an id_token always trumps an access_token */
		if (StringUtils.isNotEmpty(tokenResponse.getIdToken())) {
			logger.debug("Received a new id_token for user: " + username);
			idToken = tokenResponse.getIdToken();
			// The expiry is counted from now. For example, expiresIn 3600 gives a Date one hour
			// ahead.
			idTokenExpiry = DateHelper.dateAfterSeconds((long) tokenResponse.getExpiresIn());
			return true;
		} else if (StringUtils.isNotEmpty(tokenResponse.getAccessToken())) {
			logger.debug("Received a new access_token for user: " + username);
			accessToken = tokenResponse.getAccessToken();
			accessTokenExpiry = DateHelper.dateAfterSeconds((long) tokenResponse.getExpiresIn());
			return true;
		}
		if (username != null) {
			logger.warn(String.format(Locale.ENGLISH, "Could not login user with username: %s", username));
		} else {
			logger.warn("Could not login for internal user");
		}
		// The status code is truncated to int and becomes the key for getErrorMessage.
		loginErrorCode = (int)tokenResponse.getMeta().getStatus();
		return false;
	}
	
	
	public String getServiceId() {
		return serviceId;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isUnconfigured() {
		// Counts as unconfigured only when both the logout and redirect URLs are empty.
		return (StringUtils.isEmpty(logoutUrl) && StringUtils.isEmpty(redirectUrl));
	}

	public boolean isSslRequired() {
		return sslRequired;
	}

	public String getMandantId() {
		return mandantId;
	}

	public void setMandantId(String mainAppId) {
		this.mandantId = mainAppId;
	}
	
	public MandantConfig getConfig() {
		// Looked up on every call from the current mandantId, so a changed mandant takes effect at
		// once.
		return AppContext.getInstance().findCatalog(mandantId);
	}
		
	public String getRedirectUrl() {
		return redirectUrl;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	public void setAccessTokenExpiry(Date accessTokenExpiry) {
		this.accessTokenExpiry = accessTokenExpiry;
	}
	
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLicenseCode() {
		return licenseCode;
	}

	public void setLicenseCode(String licenseCode) {
		this.licenseCode = licenseCode;
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof, so services of different subclasses are never equal
		// even with the same serviceId.
		if (getClass() != obj.getClass())
			return false;
		
		AuthenticationService other = (AuthenticationService) obj;
		
		// Identity rests on serviceId alone; tokens, user and URLs are ignored. hashCode must stay
		// in step with this.
		if (serviceId == null) {
			if (other.serviceId != null)
				return false;
		} else if (!serviceId.equals(other.serviceId)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode() {
	
		final int prime = 31;
		int result = 1;
		// A null serviceId hashes to 31, that is 31 * 1 + 0.
		result = prime * result + ((serviceId == null) ? 0 : serviceId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "ILPAuthenticationService [authenticationServiceId=" + serviceId + "]";
	}

	/**
	 * Does this service support password-based logins
	 */
	public boolean supportsPasswordLogin() {
		return true;
	}
}
