/*
 * Client for user-level license operations built on the inherited LicenseServiceClient requests.
 * The request methods other than resetPassword first log the given user in through login. On
 * failure they log out, write a warning and return a wrapper built from unauthorizedResponse(), or
 * null for the two property methods. After a successful login they build a URL under serverUrl,
 * send it with the token from authService.getValidToken(), and wrap the JSON reply in a result
 * type. authServiceId, passed to the inherited configure, serves as the device id. isValidCode and
 * escapeDots are local string helpers.
 */
package ch.miretec.ilp.base.auth;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.license.AwsConfig;
import ch.miretec.ilp.base.license.CodeRedemption;
import ch.miretec.ilp.base.license.DeviceDetail;
import ch.miretec.ilp.base.license.MetaHolder;
import ch.miretec.ilp.base.license.MetaProperty;
import ch.miretec.ilp.base.license.Sync;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Adds serverUrl and the activation-code format to the inherited client state.
 */
public class UserManager extends LicenseServiceClient {
    private static Logger logger = Logger.getLogger(UserManager.class);


    /**
     * Root of the user endpoints such as user/profile and user/device; in this class baseUrl is
     * used only by resetPassword.
     */
    private String serverUrl;
    /**
     * Stripped from activation codes before validation; configure always sets it to "-".
     */
    private String separator;
    /**
     * Minimum body length excluding the one check character, so 16 means a stripped code needs at
     * least 17 characters.
     */
    private int minLength;

    /**
     * Delegates to configure, so construction and later reconfiguration set the same state.
     */
    public UserManager(String username, String password, final String baseUrl, String serverUrl, final String authServiceId) {
        configure(username, password, baseUrl, serverUrl, authServiceId);
    }

    /**
     * Runs the inherited configure first, then sets serverUrl and resets separator and minLength,
     * so calling it again restores those fixed values too.
     */
    public void configure(String username, String password, final String baseUrl, String serverUrl, final String authServiceId) {
        configure(username, password, baseUrl, authServiceId);
        this.serverUrl = serverUrl;
        this.separator = "-";
        this.minLength = 16;
    }


    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Sends authServiceId as the DeviceId query parameter to serverUrl/user/profile and returns a
     * Sync over either that reply or unauthorizedResponse().
     */
    public Sync getUserProfile(String email, String password, AuthenticationService authService) {
        boolean result = login(email, password, authService);
        if (!result) {
            logout(authService);
            logger.warn(String.format("Could not login for user: %s for getUserProfile", email));
            return new Sync(unauthorizedResponse());
        }
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceId", authServiceId);
        final String url = String.format("%s/%s", serverUrl, "user/profile");
        JSONObject response = getWithQuery(url, params, 60.0f, authService.getValidToken());
        return new Sync(response);
    }

    /**
     * POSTs the program's user agent to serverUrl/user/device/<authServiceId>; exclude_skus is
     * added only when the list is non-null and non-empty, joined by TextUtils.join with "" as its
     * second argument.
     */
    public DeviceDetail registerDevice(String email, String password, List<String> eom_exclude_skus, AuthenticationService authService) {
        boolean result = login(email, password, authService);
        if (!result) {
            logout(authService);
            logger.warn(String.format("Could not login for user: %s for registerDevice", email));
            return new DeviceDetail(unauthorizedResponse());
        }
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("UserAgent", ProgramInfo.getUserAgent());
        if (eom_exclude_skus != null && eom_exclude_skus.size() > 0) {
            params.put("exclude_skus", TextUtils.join(eom_exclude_skus, ""));
        }
        final String url = String.format("%s/%s/%s", serverUrl, "user/device", authServiceId);
        JSONObject response = postForm(url, params, 60.0f, authService.getValidToken());
        return new DeviceDetail(response);
    }

    public MetaHolder unregisterDeviceOfUser(String username, String password, String activationCode, AuthenticationService authService) {
        boolean result = login(username, password, authService);
        if (!result) {
            logout(authService);
            logger.warn(String.format("Could not login for user: %s for unregisterDeviceOfUser", username));
            return new MetaHolder(unauthorizedResponse());
        }

        // E.g. serverUrl/user/license/ABC/device/<authServiceId> for activation code ABC; the code
        // goes into the path as given.
        final String url = String.format("%s/%s/%s/%s/%s", serverUrl, "user/license", activationCode, "device", authServiceId);
        JSONObject dataResponse = deleteForm(url, null, 60.0f, authService.getValidToken());
        MetaHolder holder = new MetaHolder(dataResponse);
        // Both 10200 and 204 (kLicenseStateNoContent, not 10204) count as done; any other status
        // logs the user out and writes a warning, but the holder is returned either way, so
        // callers must read its status.
        if (holder.getMeta().getStatus() != LicenseFactory.LicenseState.kLicenseStateSuccess.getCode() && holder.getMeta().getStatus() != LicenseFactory.LicenseState.kLicenseStateNoContent.getCode()) {
            logout(authService);
            logger.warn(String.format(Locale.ENGLISH, "Could not unregister device of user: %s. Status: %d, additionalMessage: %s, requestId: %s, executionTime: %f",
                    username, (int) holder.getMeta().getStatus(), holder.getMeta().getAdditionalInfo(), holder.getMeta().getRequestId(), holder.getMeta().getExecutionTime()));
        }
        return holder;
    }

    public CodeRedemption activateCouponOnUser(String username, String password, String coupon, AuthenticationService authService) {
        boolean result = login(username, password, authService);
        if (!result) {
            logout(authService);
            logger.warn(String.format("Could not login for user: %s for activateCouponOnUser", username));

            return new CodeRedemption(unauthorizedResponse());
        }

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("activation_code", coupon);
        params.put("password", password);
        // order_manager_name is sent only when the auth service is not enabled, and its value is
        // the service's logout URL.
        if (authService != null && !authService.isEnabled()) {
            params.put("order_manager_name", authService.getLogoutUrl());
        }


        final String url = String.format("%s/%s", serverUrl, "user/coupon/activation");
        JSONObject dataResponse = postForm(url, params, 60, authService.getValidToken());
        return new CodeRedemption(dataResponse);

    }

    public MetaHolder registerOrderManager(String username, String password, AuthenticationService authService) {
        boolean result = login(username, password, authService);
        if (!result) {
            logout(authService);
            logger.warn(String.format("Could not login for user: %s for registerOrderManager", username));
            return new MetaHolder(unauthorizedResponse());
        }

        final Map<String, Object> params = new HashMap<String, Object>();
        // The order manager type comes from the auth service's redirect URL and the name from its
        // logout URL, the same value activateCouponOnUser sends as order_manager_name.
        params.put("type", authService.getRedirectUrl());
        params.put("name", authService.getLogoutUrl());
        final String url = String.format("%s/%s", serverUrl, "user/ordermanager");
        JSONObject dataResponse = postForm(url, params, 60, authService.getValidToken());
        return new MetaHolder(dataResponse);
    }


    /**
     * Returns the value only when the status is 10200, and null otherwise, including after a
     * failed login, so a null result does not tell a missing property from a failed call.
     */
    public String getPropertyForUser(String username, String password, String propertyName, AuthenticationService authService) {
        boolean result = login(username, password, authService);
        if (!result) {
            logout(authService);
            logger.warn(String.format("Could not login for user: %s for propertyForUser", username));
            return null;
        }
        final Map<String, Object> params = new HashMap<String, Object>();
        final String url = String.format("%s/%s/%s", serverUrl, "user/property", escapeDots(propertyName));
        JSONObject dataResponse = getWithQuery(url, params, 30, authService.getValidToken());
        MetaProperty metaProperty = new MetaProperty(dataResponse);
        if (metaProperty.getMeta().getStatus() == LicenseFactory.LicenseState.kLicenseStateSuccess.getCode()) {
            return metaProperty.getValue();
        }
        // Unauthorized replies (401 or 10401) return null without a warning; other failures are
        // logged.
        if (metaProperty.getMeta().getStatus() != LicenseFactory.LicenseState.kLicenseStateUnauthorized.getCode()
                && metaProperty.getMeta().getStatus() != LicenseFactory.LicenseState.kLicenseManagerUnauthorized.getCode()
                ) {
            logger.warn(String.format(Locale.ENGLISH, "Could not get user property: %s for user: %s. Status: %d, additionalMessage: %s, requestId: %s, executionTime: %f",
                    propertyName, username, (int) metaProperty.getMeta().getStatus(), metaProperty.getMeta().getAdditionalInfo(), metaProperty.getMeta().getRequestId(), metaProperty.getMeta().getExecutionTime()));
        }
        return null;
    }

    /**
     * Returns null only when login fails; after a request it returns the MetaProperty whether the
     * status is 10200 or not, so callers must check it.
     */
    public MetaProperty setPropertyForUser(String username, String password, String propertyName, String value, AuthenticationService authService) {
        boolean result = login(username, password, authService);
        if (!result) {
            logout(authService);
            logger.warn(String.format("Could not login for user: %s for setPropertyForUser", username));
            return null;
        }
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("Value", value);
        final String url = String.format("%s/%s/%s", serverUrl, "user/property", escapeDots(propertyName));
        JSONObject dataResponse = putForm(url, params, 30, authService.getValidToken());
        MetaProperty metaProperty = new MetaProperty(dataResponse);
        if (metaProperty.getMeta().getStatus() == LicenseFactory.LicenseState.kLicenseStateSuccess.getCode()) {
            return metaProperty;
        }
        logger.warn(String.format(Locale.ENGLISH, "Could not set user property: %s for user: %s. Status: %d, additionalMessage: %s, requestId: %s, executionTime: %f",
                propertyName, username, (int) metaProperty.getMeta().getStatus(), metaProperty.getMeta().getAdditionalInfo(), metaProperty.getMeta().getRequestId(), metaProperty.getMeta().getExecutionTime()));
        return metaProperty;
    }

    /**
     * GETs serverUrl/user/identitytoken with no query parameters; the AwsConfig is returned
     * whatever its status, and only a status other than 10200 is logged.
     */
    public AwsConfig getOpenIdTokenForUser(String username, String password, AuthenticationService authService) {
        boolean result = login(username, password, authService);
        if (!result) {
            logout(authService);
            logger.warn(String.format("Could not login for user: %s for getOpenIdTokenForUser", username));
            return new AwsConfig(unauthorizedResponse());
        }
        String url = String.format("%s/%s", serverUrl, "user/identitytoken");
        JSONObject dataResponse = getWithQuery(url, null, 30, authService.getValidToken());
        AwsConfig awsConfig = new AwsConfig(dataResponse);
        if (awsConfig.getMeta().getStatus() == LicenseFactory.LicenseState.kLicenseStateSuccess.getCode()) {
            return awsConfig;
        }
        logger.warn(String.format(Locale.ENGLISH, "Could not get openIdToken for user: %s. Status: %d, additionalMessage: %s, requestId: %s, executionTime: %f",
                username, (int) awsConfig.getMeta().getStatus(), awsConfig.getMeta().getAdditionalInfo(), awsConfig.getMeta().getRequestId(), awsConfig.getMeta().getExecutionTime()));
        return awsConfig;
    }

    /**
     * Same localizer lookup as LicenseState.getMessage, but a null state yields key "0".
     */
    public String getLicenseMessage(LicenseFactory.LicenseState state) {
        String code = String.format(Locale.ENGLISH, "%d", (state != null) ? state.getCode() : 0);
        return Localizer.getInstance("LicenseManager").get(code);
    }

    /**
     * Treats the last character of the stripped code as a check character that must equal the
     * first character of the MD5 hex of everything before it. E.g. "ABCD-EFGH-IJKL-MNOP-Q" trims
     * and strips to 17 characters, so the 16-character body is hashed and its first hex character
     * is compared with Q. Codes shorter than 17 characters after stripping fail at once.
     */
    public boolean isValidCode(final String code) {
        String codeInternal = StringUtils.trim(code).replace(separator, "");
        if (codeInternal.length() < (minLength + 1)) {
            return false;
        }
        String md5Sum = TextUtils.md5Hex(codeInternal.substring(0, codeInternal.length() - 1));
        return codeInternal.charAt(codeInternal.length() - 1) == md5Sum.charAt(0);
    }

    /**
     * Percent-encodes each dot before the name is placed in a URL path, e.g. "ui.theme" becomes
     * "ui%2etheme"; other characters pass through unchanged.
     */
    public String escapeDots(String value) {
        return value.replace(".", "%2e");
    }

    // Identity

    public MetaHolder resetPassword(String email, AuthenticationService authService) {
        // Drops any current session and signs in through loginInternally, since this method
        // receives only an email; the form then carries both reset_password and resetPassword set
        // to "1" and goes to baseUrl/identity rather than serverUrl.
        logout(authService);
        loginInternally(authService);

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("reset_password", "1");
        params.put("resetPassword", "1");
        params.put("email", email);

        final String url = String.format("%s/%s", baseUrl, "identity");
        JSONObject dataResponse = postForm(url, params, 30, authService.getValidToken());
        MetaHolder holder = new MetaHolder(dataResponse);
        // The holder is returned whether or not the status is 10200; only the failure case is
        // logged.
        if (holder.getMeta().getStatus() == LicenseFactory.LicenseState.kLicenseStateSuccess.getCode()) {
            return holder;
        }
        logger.warn(String.format(Locale.ENGLISH, "Could not reset password of user: %s. Status: %d, additionalMessage: %s, requestId: %s, executionTime: %f",
                email, (int) holder.getMeta().getStatus(), holder.getMeta().getAdditionalInfo(), holder.getMeta().getRequestId(), holder.getMeta().getExecutionTime()));
        return holder;
    }

}
