/*
 * Developer-authenticated Cognito provider whose refresh passes the AuthSettings values and
 * current service to getOpenIdTokenForUser on the app context's color scheme. On a success status
 * it stores the returned token and identity id and passes them to the SDK's update. When external
 * access is not allowed, refresh returns the held token without any request. getIdentityId falls
 * back on refresh while no id is held.
 */
package ch.miretec.ilp.android.base.cloud;

import android.app.Activity;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.auth.LicenseFactory;
import ch.miretec.ilp.base.license.AwsConfig;
import ch.miretec.ilp.base.text.TextUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Developer-authenticated Cognito identity provider that obtains the identity id and token from the license service.
 */
public class CognitoIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    private static Logger log = Logger.getLogger(CognitoIdentityProvider.class);

    public CognitoIdentityProvider(Activity caller, String accountId, String identityPoolId,
                                   ClientConfiguration configuration, Regions region) {
        super(accountId, identityPoolId, configuration, region);
    }

    @Override
    public String getProviderName() {
        // The provider name is read from the mandant registry under AMAZONS3_DEVELOPER_PROVIDER,
        // not fixed in code.
        return AppContext.getInstance().getMandantRegistry().getValue("AMAZONS3_DEVELOPER_PROVIDER");
    }

    @Override
    public String refresh() {

        if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
            return token;
        }

        log.info("Identity Provider refresh");
        // The token is cleared first, so a failed status check leaves no token in place while
        // identityId keeps its previous value.
        setToken(null);
        
        String login = AuthSettings.getInstance().getCurrentPassword();
        String password = AuthSettings.getInstance().getCurrentAuthorization();
        AuthenticationService provider = AuthSettings.getInstance().getCurrentService();
        AwsConfig config = AppContext.getInstance().getColorScheme().getOpenIdTokenForUser(login, password, provider);
        // The status is cast to int and compared with the code of kLicenseStateSuccess; any other
        // status is logged with its additional info, and null is returned without calling update.
        if (LicenseFactory.LicenseState.kLicenseStateSuccess.getCode() != (int) config.getMeta().getStatus()) {
            log.warn("Could not get identityId and token for user " + login + ". Status: "
                    + config.getMeta().getStatus() + ", AdditionalInfo: " + config.getMeta().getAdditionalInfo());
            return null;
        }

        try {
            token = config.getAwsProperties().getToken();
            identityId = config.getAwsProperties().getIdentityId();
            // Both values are already stored when this check fails, so the fields then hold the
            // blank values and the user sees the cloud diagnosis failure message.
            if (StringUtils.isBlank(token) || StringUtils.isBlank(identityId)) {
                log.error("Could not refresh identityId and token!");
                AppContext.getInstance().getMenu().showMessage("label.diagnosis.cloud.failed");
                return null;
            }
        } catch (Exception e) {
            log.error("Could not get identityId and token from response, reason: " + e);
            return null;
        }

        // don't forget to call update() with the new data!
        update(identityId, token);
        log.info("Token and identityID refreshed for user " + login);
        // Only a shortened identity id is logged, cut by truncateWithEllipsis to a length of 16.
        log.info("Update Identity ID (" + TextUtils.truncateWithEllipsis(identityId, 16) + ")");
        return token;
    }

    @Override
    public String getIdentityId() {
        // A null id triggers refresh. If that yields nothing, null is returned and the next call
        // tries again.
        if (identityId == null) {
            refresh();
        }
        return identityId;
    }
}
