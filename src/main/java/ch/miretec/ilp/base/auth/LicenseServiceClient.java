/*
 * Client for a licensing and identity web service, combining the service endpoints with an
 * AuthenticationService that keeps local credentials and tokens. Login methods first try the local
 * state, then POST form data to baseUrl/token and pass the parsed TokenResponse to the
 * AuthenticationService. The identity methods first obtain a session through a login and then call
 * baseUrl/identity or baseUrl/userinfo with the resulting token. Every transport method ends in
 * decodeResponse or a built status response, so callers read either the service's own JSON or a
 * synthetic {"meta":{"Status":..., "AdditionalInfo":...}} object.
 */
package ch.miretec.ilp.base.auth;

import ch.miretec.ilp.base.auth.LicenseFactory.LicenseState;
import ch.miretec.ilp.base.license.TokenResponse;
import ch.miretec.ilp.base.license.UserInfo;
import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.browser.ErrorHolder;
import ch.miretec.ilp.base.browser.HttpRequester;
import ch.miretec.ilp.base.browser.HttpResponse;
import ch.miretec.ilp.base.browser.ResponseHolder;
import ch.miretec.ilp.base.browser.ServerError;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseServiceClient {

	private static Logger logger = Logger.getLogger(LicenseServiceClient.class);

	/**
	 * The key and secret are sent with every token request; configure must run before any request,
	 * since baseUrl is used to build each URL.
	 */
	protected String clientKey;
	protected String clientSecret;
	protected String baseUrl;
	protected String authServiceId;

	public void configure(String clientKey, String clientSecret, String baseUrl, String authServiceId) {
		this.clientKey = clientKey;
		this.clientSecret = clientSecret;
		this.baseUrl = baseUrl;
		this.authServiceId = authServiceId;
	}

	/**
	 * Returns true at once if the AuthenticationService already accepts these credentials;
	 * otherwise it needs external access and asks the service for a token.
	 */
	public boolean login(String username, String password, AuthenticationService authenticationService) {
		if (authenticationService.isAuthorized(username, password)) {
			return true;
		}
		if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
			return false;
		}
		// Hands the credentials to the AuthenticationService before the remote request, whether or
		// not that request then succeeds.
		authenticationService.updateUser(username, password);
		JSONObject json;
		try {
			Map<String, Object> params = new HashMap<>();
			params.put("client_key", this.clientKey);
			params.put("client_secret", this.clientSecret);
			// The password is sent only together with a non-blank user name.
			if (StringUtils.isNotBlank(username)) {
				params.put("user", username);
				if (StringUtils.isNotBlank(password)) {
					params.put("password", password);
				}
			}
			if (authenticationService != null) {
				params.put("auth_service", authenticationService.getServiceId());
			}
			// The second argument is the timeout value 6, and the current valid token, if any, is
			// sent as a bearer header.
			json = postForm(String.format("%s/%s", this.baseUrl, "token"), params, 6, authenticationService.getValidToken());
			if (json == null) {
				logger.warn(String.format(Locale.ENGLISH, "Could not login user: %s on authenticationService: %s",
						username, authenticationService != null ? authenticationService.getServiceUrl() : "undefined"));
			} else {
				TokenResponse response = new TokenResponse(json);
				// The login outcome comes from the AuthenticationService processing the token
				// response, not from the HTTP status alone.
				return authenticationService.handleLoginResponse(response);
			}
		} catch (Exception e) {
			logger.error("Could not login with user: " + username, e);
		}
		return false;
	}

	/**
	 * Exchanges an external id token for a session; auth_mode "token" sets this request apart from
	 * a password login. Unlike login, it neither checks local state nor checks for external
	 * access.
	 */
	public boolean loginWithIdToken(String idToken, AuthenticationService authenticationService) {
		JSONObject json;
		try {
			Map<String, Object> params = new HashMap<>();
			params.put("client_key", this.clientKey);
			params.put("client_secret", this.clientSecret);
			params.put("id_token", idToken);
			params.put("auth_mode", "token");
			if (authenticationService != null) {
				params.put("auth_service", authenticationService.getServiceId());
			}
			json = postForm(String.format("%s/%s", this.baseUrl, "token"), params, 6,
					authenticationService.getValidToken());
			if (json == null) {
				logger.warn(String.format(Locale.ENGLISH, "Could not exchangeToken on authenticationService: %s",
						authenticationService != null ? authenticationService.getServiceUrl() : "undefined"));
			} else {
				TokenResponse tokenResponse = new TokenResponse(json);
				return authenticationService.handleLoginResponse(tokenResponse);
			}
		} catch (Exception e) {
			logger.warn(String.format(Locale.ENGLISH, "Could not exchangeToken on authenticationService: %s",
					authenticationService != null ? authenticationService.getServiceUrl() : "undefined"), e);
		}
		return false;
	}

	/**
	 * Rejects only an empty email or password, or one of the four LicenseState codes listed below.
	 * Being offline, a missing response or any exception all yield true, so stored credentials
	 * stay accepted until the service positively rejects them.
	 */
	public boolean validateCredentials(String email, String password, AuthenticationService authenticationService) {
		try {
			if (authenticationService.isAuthorized(email, password)) {
				return true;
			}
			if (StringUtils.isEmpty(email) || StringUtils.isEmpty(password)) {
				logger.warn(String.format("Empty username or password to validate credentials on authenticationService: %s",
						authenticationService.getServiceId()));
				return false;
			}
			if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
				logger.warn("Cannot validate credentials due to no network available. Fine for now.");
				return true;
			}
			JSONObject json;
			Map<String, Object> params = new HashMap<>();
			params.put("client_key", this.clientKey);
			params.put("client_secret", this.clientSecret);
			params.put("user", email);
			params.put("password", password);
			if (authenticationService != null) {
				params.put("auth_service", authenticationService.getServiceId());
			}
			json = postForm(String.format("%s/%s", this.baseUrl, "token"), params, 6,
					authenticationService.getValidToken());
			if (json == null) {
				logger.warn(String.format(Locale.ENGLISH,
						"Cannot validate credentials for: %s on authenticationService: %s due to communication error. Trying next time.",
						email, authenticationService.getServiceId()));
				// A communication failure does not reject the credentials
				return true;
			} else {
				TokenResponse response = new TokenResponse(json);
				// Communication failures arrive as a synthetic response with the
				// communication-error status, which is not in the rejection list, so they also
				// yield true.
				LicenseState state = LicenseState.fromCode((int)response.getMeta().getStatus());
				if (state == LicenseState.kLicenseStateNotAllowed
						|| state == LicenseState.kLicenseStateUnauthorized
						|| state == LicenseState.kLicenseManagerUnauthorized
						|| state == LicenseState.kLicenseStateInvalidOperation) {
					logger.error(String.format(
							"Invalid credentials detected for user: %s, authenticationService: %s, status: %d, additionalInfo: %s",
							email, authenticationService, state.getCode(), response.getMeta().getAdditionalInfo()));
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			ErrorLog.logException("Could not validate credentials to to general error", e);
			return true;
		}
	}

	/**
	 * Requests a token with the client key and secret only, without user credentials. It returns
	 * false when offline and true at once when a valid token already exists.
	 */
	public boolean loginInternally(AuthenticationService authenticationService) {
		if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
			return false;
		}
		if (authenticationService.hasValidToken()) {
			return true;
		}
		try {
			Map<String, Object> params = new HashMap<>();
			params.put("client_key", this.clientKey);
			params.put("client_secret", this.clientSecret);
			JSONObject json = postForm(String.format("%s/%s", this.baseUrl, "token"), params, 6,
					authenticationService.getValidToken());
			if (json == null) {
				logger.warn("Could not perform an internal login");
			} else {
				TokenResponse response = new TokenResponse(json);
				return authenticationService.handleLoginResponse(response);
			}
		} catch (Exception e) {
			logger.error("Could not login internally", e);
		}
		return false;
	}

	public void logout(AuthenticationService authenticationService) {
		authenticationService.clearSession();
	}

	/**
	 * Creating an identity uses the client-level session from loginInternally, so no user login is
	 * needed; without that session an unauthorized UserInfo is returned.
	 */
	public UserInfo createIdentity(String email, String password, String gender, String firstName, String lastName, String street,
			String postalCode, String locality, String country, String phoneNumber, String picture,
			AuthenticationService authenticationService) {
		logger.info("Creating identity with username: " + email + " on: "
				+ authenticationService);
		try {
			if (!loginInternally(authenticationService)) {
				return new UserInfo(unauthorizedResponse());
			}
			Map<String, Object> params = new HashMap<>();
			params.put("email", email);
			params.put("password", password);
			if (StringUtils.isNotBlank(gender)) {
				params.put("gender", gender);
			}
			if (StringUtils.isNotBlank(firstName)) {
				params.put("given_name", firstName);
			}
			if (StringUtils.isNotBlank(lastName)) {
				params.put("family_name", lastName);
			}
			if (StringUtils.isNotBlank(phoneNumber)) {
				params.put("phone_number", phoneNumber);
			}
			// The address fields are collected separately and sent as one JSON string in the
			// "address" parameter, for example {"zip":"8000","city":"Zurich"}; with no address
			// fields it is "{}".
			Map<String, Object> addrParams = new HashMap<>();
			if (StringUtils.isNotBlank(postalCode)) {
				String zip = postalCode;
				addrParams.put("zip", zip);
			}
			if (StringUtils.isNotBlank(street)) {
				addrParams.put("street1", street);
			}
			if (StringUtils.isNotBlank(locality)) {
				addrParams.put("city", locality);
			}
			if (StringUtils.isNotBlank(country)) {
				addrParams.put("country_id", country);
			}
			JSONObject addrJson = new JSONObject(addrParams);
			params.put("address", addrJson.toString());
			if (StringUtils.isNotBlank(picture)) {
				params.put("picture", picture);
			}
			// Sends the JVM default locale in Locale.toString form, such as "de_CH".
			Locale locale = Locale.getDefault();
			params.put("locale", locale.toString());
			if (authenticationService != null) {
				params.put("auth_service", authenticationService.getServiceId());
			}
			// Uses a timeout value of 30 for the identity call, longer than the 6 used for token
			// requests.
			JSONObject json = postForm(String.format("%s/%s", this.baseUrl, "identity"), params, 30,
					authenticationService.getValidToken());
			return new UserInfo(json);
		} catch (Exception e) {
			logger.error("Could not create identity: " + email, e);
			return new UserInfo(buildErrorResponse(e, LicenseState.kLicenseStateCommunicationError));
		}
	}

	/**
	 * Needs a successful user login first; the update is then sent as a PUT to userinfo with a
	 * timeout value of 60. It builds the same parameters as createIdentity except the locale.
	 */
	public UserInfo updateIdentity(String username, String password, String gender, String firstName,
			String lastName, String street, String postalCode, String locality,
			String country, String phoneNumber, String picture,
			AuthenticationService authenticationService) {
		try {
			if (!login(username, password, authenticationService)) {
				logger.warn(String.format("Could not login for user: %s for updateIdentityWithUsername", username));
				return new UserInfo(unauthorizedResponse());
			}
			Map<String, Object> params = new HashMap<>();
			params.put("email", username);
			params.put("password", password);
			if (StringUtils.isNotBlank(gender)) {
				params.put("gender", gender);
			}
			if (StringUtils.isNotBlank(firstName)) {
				params.put("given_name", firstName);
			}
			if (StringUtils.isNotBlank(lastName)) {
				params.put("family_name", lastName);
			}
			if (StringUtils.isNotBlank(phoneNumber)) {
				params.put("phone_number", phoneNumber);
			}
			Map<String, Object> addrParams = new HashMap<>();
			if (StringUtils.isNotBlank(postalCode)) {
				String zip = postalCode;
				addrParams.put("zip", zip);
			}
			if (StringUtils.isNotBlank(street)) {
				addrParams.put("street1", street);
			}
			if (StringUtils.isNotBlank(locality)) {
				addrParams.put("city", locality);
			}
			if (StringUtils.isNotBlank(country)) {
				addrParams.put("country_id", country);
			}
			JSONObject addrJson = new JSONObject(addrParams);
			params.put("address", addrJson.toString());
			if (StringUtils.isNotBlank(picture)) {
				params.put("picture", picture);
			}
			if (authenticationService != null) {
				params.put("auth_service", authenticationService.getServiceId());
			}
			JSONObject json = putForm(String.format("%s/%s", this.baseUrl, "userinfo"), params, 60,
					authenticationService.getValidToken());
			return new UserInfo(json);
		} catch (Exception e) {
			logger.error("Could not create identity: " + username, e);
			return new UserInfo(buildErrorResponse(e, LicenseState.kLicenseStateCommunicationError));
		}
	}

	public UserInfo getIdentity(String username, String password, AuthenticationService authenticationService) {
		try {
			// A failed login returns an unauthorized UserInfo without calling the service.
			if (!login(username, password, authenticationService)) {
				logger.warn(String.format("Could not login for user: %s for getIdentity", username));
				return new UserInfo(unauthorizedResponse());
			}
			Map<String, Object> params = new HashMap<>();
			// The parameter map is empty, so getWithQuery adds no query string and the user is
			// identified by the session token alone.
			JSONObject json = getWithQuery(String.format("%s/%s", this.baseUrl, "userinfo"),
					params, 30, authenticationService.getValidToken());
			return new UserInfo(json);
		} catch (Exception e) {
			logger.error("Could not get identity", e);
			return new UserInfo(buildErrorResponse(e, LicenseState.kLicenseStateCommunicationError));
		}
	}

	protected JSONObject postJson(String url, JSONObject json, float timeout, String token) {
		return sendJson("POST", url, json, timeout, token);
	}

	/**
	 * Unlike sendForm, a server error reported by the requester is logged with the response body,
	 * and the method then returns null rather than the decoded status object.
	 */
	protected JSONObject sendJson(String method, String url, JSONObject json, float timeout, String token) {
		UrlRequest request;
		ByteData responseData;
		HttpResponse urlResponse;
		ResponseHolder holder;
		ErrorHolder errorHolder;
		ServerError serverError;
		try {
			request = new UrlRequest();
			request.setUrl(new URL(url));
			request.setMethod(method.toUpperCase());
			if (json != null) {
				String body = json.toString();
				ByteData byteData = new ByteData(body);
				// addHeaderReversed takes the value first and the header name second, as in every
				// call here; Content-Length is the byte length of the body.
				request.addHeaderReversed(String.format("%d", byteData.getLength()), "Content-Length");
				request.addHeaderReversed("application/json", "Content-Type");
				request.setBody(byteData);
			}
			if (token != null) {
				// The token travels in an X-Authorization header using the Bearer scheme, not in
				// the standard Authorization header.
				request.addHeaderReversed(String.format("Bearer %s", token), "X-Authorization");
			}
			request.setTimeout(timeout);
			holder = new ResponseHolder();
			errorHolder = new ErrorHolder();
			responseData = HttpRequester.loadLogged(request, holder, errorHolder, true);
			urlResponse = holder.getResponse();
			serverError = errorHolder.error;
			json = decodeResponse(responseData, urlResponse, serverError);
			if (serverError != null) {
				String logBody = responseData != null ? responseData.toString() : "";
				logger.warn(String.format(Locale.ENGLISH, "Error while decoding JSON: %s. Service: %s, Response: %s",
						serverError.getUserInfo().toString(), url, logBody));
				json = null;
			}
		} catch (Exception e) {
			ErrorLog.logException(
					String.format(Locale.ENGLISH, "Could not %s httpRequest with json for service: %s", method, url), e);
			json = buildErrorResponse(e, LicenseState.kLicenseStateCommunicationError);
		}
		return json;
	}

	protected JSONObject postForm(String urlString, Map<String, Object> queryParameters, float timeout, String token) {
		return sendForm("POST", urlString, queryParameters, timeout, token);
	}

	protected JSONObject putForm(String urlString, Map<String, Object> queryParameters, float timeout, String token) {
		return sendForm("PUT", urlString, queryParameters, timeout, token);
	}

	protected JSONObject deleteForm(String urlString, Map<String, Object> queryParameters, float timeout, String token) {
		return sendForm("DELETE", urlString, queryParameters, timeout, token);
	}

	/**
	 * With a null or empty map no body or content headers are sent. Any exception becomes a
	 * communication-error status response, so callers always get a JSONObject.
	 */
	protected JSONObject sendForm(String method, String urlString, Map<String, Object> queryParameters, float timeout, String token) {
		UrlRequest request; 
		ByteData responseData;
		ResponseHolder holder;
		ErrorHolder errorHolder;
		try {
			request = new UrlRequest();
			request.setUrl(new URL(urlString));
			request.setMethod(method.toUpperCase());
			if (queryParameters != null && queryParameters.size() > 0) {
				String query = buildQueryString(queryParameters);
				ByteData byteData = new ByteData(query);
				request.addHeaderReversed(String.format("%d", byteData.getLength()), "Content-Length");
				request.addHeaderReversed("application/x-www-form-urlencoded", "Content-Type");
				request.setBody(byteData);
			}
			if (token != null) {
				request.addHeaderReversed(String.format("Bearer %s", token), "X-Authorization");
			}
			request.setTimeout(timeout);
			holder = new ResponseHolder();
			errorHolder = new ErrorHolder();
			responseData = HttpRequester.loadLogged(request, holder, errorHolder, true);
			// Server errors are not cleared here; decodeResponse turns them into a status
			// response.
			return decodeResponse(responseData, holder.getResponse(), errorHolder.error);
		} catch (Exception e) {
			ErrorLog.logException(String.format(Locale.ENGLISH,
					"Could not %s httpRequest with queryParameters for service: %s", method, urlString), e);
			return buildErrorResponse(e, LicenseState.kLicenseStateCommunicationError);
		}
	}

	/**
	 * Parameters go into the URL through appendQuery instead of a body; the false flag passed to
	 * loadLogged differs from the true used by the form and JSON senders.
	 */
	protected JSONObject getWithQuery(String urlString, Map<String, Object> queryParameters, float timeout, String token) {
		UrlRequest request;
		ByteData responseData;
		ResponseHolder holder;
		ErrorHolder errorHolder;
		try {
			URL url = new URL(urlString);
			if (queryParameters != null && queryParameters.size() > 0) {
				url = appendQuery(url, queryParameters);
			}
			request = new UrlRequest();
			if (token != null) {
				request.addHeaderReversed(String.format("Bearer %s", token), "X-Authorization");
			}
			request.setUrl(url);
			request.setMethod("GET");
			holder = new ResponseHolder();
			errorHolder = new ErrorHolder();
			request.setTimeout(timeout);
			responseData = HttpRequester.loadLogged(request, holder, errorHolder, false);
			return decodeResponse(responseData, holder.getResponse(), errorHolder.error);
		} catch (Exception e) {
			ErrorLog.logException(String.format(Locale.ENGLISH,
					"Could not GET httpRequest with queryParameters for service: %s", urlString), e);
			return buildErrorResponse(e, LicenseState.kLicenseStateCommunicationError);
		}
	}

	/**
	 * Nested maps are encoded recursively and joined inside the outer value without further
	 * encoding; for example {"k": {"a":"1","b":"2"}} gives k=a=1&b=2. Values that are neither a
	 * String nor a Map throw ClassCastException, and pair order follows the map's iteration order.
	 */
	static String buildQueryString(Map<String, Object> queryParameters) {
		List<String> params = new ArrayList<>();
		for (String key : queryParameters.keySet()) {
			String values = (queryParameters.get(key) instanceof Map) ? buildQueryString((Map<String, Object>)queryParameters.get(key)) : TextUtils.urlEncode((String)queryParameters.get(key));
			params.add(String.format("%s=%s", TextUtils.urlEncode(key), values));
		}
		return StringUtils.join(params, "&");
	}

	public static URL appendQuery(URL baseURL, Map<String, Object> queryParameters) {
		String urlString = String.format(Locale.ENGLISH, "%s?%s", baseURL.toExternalForm(), buildQueryString(queryParameters));
		try {
			return new URL(urlString);
		} catch (MalformedURLException e) {
			logger.error("Could not create URL, reason: " + e);
			// A malformed result is logged and null is returned instead of throwing.
			return null;
		}
	}

	/**
	 * The body is parsed as JSON only when there is no server error and the body is not blank;
	 * otherwise a synthetic status response is built.
	 */
	protected JSONObject decodeResponse(ByteData data, HttpResponse response, ServerError serverError) {
		JSONObject json;
		try {
			if (serverError != null || data == null || StringUtils.isBlank(data.toString())) {
				LicenseState status = LicenseState.kLicenseStateCommunicationError;
				// The HTTP status code, when non-zero, replaces the default communication-error
				// state.
				if (response != null && response.getStatusCode() != 0) {
					status = LicenseState.fromCode(response.getStatusCode());
				}
				// The server error's own code is used only when the HTTP status gave no state or
				// only the communication-error state.
				if ((status == null || status == LicenseState.kLicenseStateCommunicationError) && serverError != null
						&& serverError.getCode() != 0) {
					status = LicenseState.fromCode(serverError.getCode());
				}
				// The response body is preferred as the detail text; the error description is used
				// only when there is no body.
				String info = "";
				if (data != null) {
					info = data.toString();
				} else if (serverError != null) {
					info = serverError.getLocalizedDescription();
				}
				json = buildStatusResponse(status, info);
			} else {
				json = new JSONObject(data.toString());
			}
		} catch (Exception e) {
			logger.error(String.format(Locale.ENGLISH, "Could not decode JSON: %s. Reason: %s", data, TextUtils.stripQuery(e.getLocalizedMessage())));
			// Body text that is not valid JSON, or any other failure above, is reported with the
			// server-error state.
			json = buildErrorResponse(e, LicenseState.kLicenseStateServerError);
		}
		return json;
	}

	/**
	 * Keeps the exception message up to its first ".", so "Connection refused. Retry later"
	 * becomes "Connection refused".
	 */
	protected JSONObject buildErrorResponse(Exception e, LicenseState status) {
		return buildStatusResponse(status, TextUtils.substringBefore(e.getLocalizedMessage(), "."));
	}

	/**
	 * Builds the shape {"meta":{"Status":<code>,"AdditionalInfo":<text>}}; on JSONException it is
	 * logged and the object is returned without the meta entry.
	 */
	protected JSONObject buildStatusResponse(LicenseState status, String additionalInfo) {
		JSONObject resultJson = new JSONObject();
		JSONObject metaJson = new JSONObject();
		try {
			metaJson.put("Status", status.getCode());
			metaJson.put("AdditionalInfo", additionalInfo);
			resultJson.put("meta", metaJson);
		} catch (JSONException e) {
			logger.error("Could not create json response from additionalInfo: " + additionalInfo, e);
		}
		return resultJson;
	}

	protected JSONObject unauthorizedResponse() {
		JSONObject resultJson = new JSONObject();
		JSONObject metaJson = new JSONObject();
		try {
			// Stores the enum value itself under "Status", while buildStatusResponse stores the
			// numeric code from getCode.
			metaJson.put("Status", LicenseState.kLicenseStateUnauthorized);
			metaJson.put("AdditionalInfo", "User not logged in");
			resultJson.put("meta", metaJson);
		} catch (JSONException e) {
			logger.error("Could not create json response", e);
		}
		return resultJson;
	}

	public String getAuthServiceId() {
		return authServiceId;
	}

	public void setAuthServiceId(String authServiceId) {
		this.authServiceId = authServiceId;
	}

}
