/*
 * Authenticates through an OAuth2 identity provider configured per mandant, handing the
 * interactive login to the app's resource helper instead of checking a password. Settings come
 * from the mandant catalog keys starting with IDP_OAUTH2_; login reuses the session when a valid
 * token is held for the same username, and clearSession also logs out through the resource helper.
 * getAuthorizeUrl joins the authority URL with an encoded query of client id, redirect URI, grant
 * type, response type and an optional prompt.
 */
package ch.miretec.ilp.base.auth;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.text.ProgramInfo;

/**
 * AzureAD authentication service
 */
public class AzureAdService extends AuthenticationService {
	
	public static final Logger logger = Logger.getLogger(AzureAdService.class);

	/**
	 * Parsed token data set by whoever completes the login; this class only stores and returns it.
	 */
	private Object tokenData;
	
	public AzureAdService(String mainAppId, String authServiceId, String serviceUrl, String logoutUrl, String redirectUrl
				, boolean enabled, boolean sslRequired) {		

		super(mainAppId, authServiceId, serviceUrl, logoutUrl, redirectUrl, enabled, sslRequired);
	}

	@Override
	public void login(String username, String password, LicenseServiceClient licenseService, LoginResult.LoginCallback callback) {
		
		MandantConfig targetCatalog = AppContext.getInstance().findCatalog(getMandantId());
		
		final String authority = targetCatalog.getValue("IDP_OAUTH2_AUTHORITY", null);
		final String redirectUri = targetCatalog.getValue("IDP_OAUTH2_REDIRECT_URI", null); 
		final String clientId = targetCatalog.getValue("IDP_OAUTH2_CLIENT_ID", null);
		final String resourceUri = targetCatalog.getValue("IDP_OAUTH2_RESOURCE", null);
		
		// already logged in?
		if (hasValidToken() && username != null && username.equals(getUsername())) {
			callback.onSuccess(new LoginResult(true, null));
			return;
		}
		
		// The helper receives the callback and this service, and the login result is reported
		// through that callback rather than returned.
		AppContext.getInstance().getResourceHelper().login(resourceUri, clientId, redirectUri, authority, callback, this);
	}
	
	@Override
	public void clearSession() {
		super.clearSession();
		// Local token and user fields are cleared first, then the identity provider session is
		// ended through the resource helper.
		AppContext.getInstance().getResourceHelper().logout(this);		
	}

	/**
	 * Object which represents parsed token data
	 * @return Token data
	 */
	public Object getTokenData() {
		return this.tokenData;
	}
	
	public void setTokenData(Object tokenData) {
		this.tokenData = tokenData;
	}
	
	public String getAuthorizeUrl(boolean promptLogin) {
		
		MandantConfig targetCatalog = AppContext.getInstance().findCatalog(getMandantId());
		
		final String authorityUrl = targetCatalog.getValue("IDP_OAUTH2_AUTHORITY", null);
		// The authority URL is used verbatim as prefix, so authority A gives A + "?client_id=..."
		// with the encoded parameters.
		return String.format("%s%s", authorityUrl, buildAuthorizeQuery(promptLogin));
	}

	private String buildAuthorizeQuery(boolean promptLogin) {		
		
		MandantConfig targetCatalog = AppContext.getInstance().findCatalog(getMandantId());
		
		final String clientId = targetCatalog.getValue("IDP_OAUTH2_CLIENT_ID", null);
		
		// take android or default as target
		AppUtils.TargetType targetType = ProgramInfo.isOtherPlatform() ? AppUtils.TargetType.TARGET_TYPE_ANDROID : AppUtils.TargetType.TARGET_TYPE_RCP;
		
		// Unlike login, the redirect URI is resolved for the current environment type and target
		// platform.
		final String redirectUri = targetCatalog.resolveValue("IDP_OAUTH2_REDIRECT_URI"
															, AuthSettings.getInstance().getEnvironmentType()
															, targetType
															, (String)null);
		
		Map<String, Object> parameters = new HashMap<String, Object>();
		
		// mandatory
		parameters.put("client_id", clientId);
		parameters.put("redirect_uri", redirectUri);				
		parameters.put("grant_type", "authorization_code");				
		parameters.put("response_type", "code");
		
		// optional
		if (promptLogin) {
			parameters.put("prompt", "login");
		}
				
		return encodeQuery(parameters);
	}
	
	/**
	 * Keys and values are UTF-8 form-encoded, a null value becomes the text "null", and parameter
	 * order follows the HashMap rather than insertion order.
	 */
	private String encodeQuery(Map<String, Object> parameters) {
		
		try {
			StringBuilder result = new StringBuilder();
			result.append("?");
			for (Map.Entry<String, Object> entry : parameters.entrySet()) {
				
				// separator only between parameters, not right after "?"
				if (result.length() > 1) {
					result.append('&');
				}
				result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				result.append('=');
				Object value = entry.getValue(); 
				result.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			}
			return result.toString();
			
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Does this service support password-based logins
	 */
	@Override
	public boolean supportsPasswordLogin() {
		// Overrides the base class, which reports password logins as supported.
		return false;
	}
}
