/*
 * Reads the LMS login and logout URLs and stored credentials from AuthSettings, logs in by posting
 * the username and password fields through a LoginSession, and wipes the stored credentials and
 * that LMS's cookies when navigation hits the logout address. initUrls has to return true before
 * login or handleLogoutRedirect can use the stored URLs.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.LoginSession;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.SessionCookies;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Performs a login or logout with Moodle.
 *
 */
public class MoodleLogin {
    
    /**
     * Logger.
     */
    private static Logger logger = Logger.getLogger(MoodleLogin.class);

    /**
     * Logout url.
     */
    private String baseUrl;

    /**
     * Login url.
     */
    private String loginUrl;

    /**
     * @return result
     */
    public boolean initUrls() {
        if (AuthSettings.getInstance().getLmsLogoutUrl() == null || 
                AuthSettings.getInstance().getLmsLoginUrl() == null) {
            // Leaves both URL fields unchanged when either setting is missing.
            return false;
        }
        baseUrl = AuthSettings.getInstance().getLmsLogoutUrl().toExternalForm();
        loginUrl = AuthSettings.getInstance().getLmsLoginUrl().toExternalForm();
        return true;
    }

    /**
     * Login.
     * 
     * @param listener to be used.
     * @return true or false
     */
    public boolean login(ResourceStore listener) {
        try {

            String username = AuthSettings.getInstance().getCurrentLmsUsername();
            String password = AuthSettings.getInstance().getCurrentLmsPassword();
    
            // Stops only when both are blank; if just one is blank, the login still goes ahead
            // with it.
            if (StringUtils.isBlank(username) && StringUtils.isBlank(password)) {
                logger.warn("Could not login into lms, not password or username set!");
                return false;
            }
    
            LoginSession session = new LoginSession(listener, 60);
            session.setLoginUrl(new URL(loginUrl));
            session.setPassword(password);
            session.setUsername(username);
            session.setUsernameParam("username");
            session.setPasswordParam("password");
            session.setCookieName("MoodleSessionmuenchen");
            // Any exception, including one from an unset login URL, is logged below and gives
            // false.
            return session.performLogin();
        } catch (Exception e) {
            logger.warn("Could not login into lms, reason: " + e);
        }
        return false;
    }

    /**
     * Clear session data of current lms.
     */
    public void clearSession() {
        // Blanks the stored credentials first, then drops the session cookies of the current LMS
        // URL.
        AuthSettings.getInstance().setCurrentLmsUsername("");
        AuthSettings.getInstance().setLmsPassword("");
        URL lmsUrl = AuthSettings.getInstance().getCurrentLmsUrl();
        SessionCookies.getInstance().clearCookies(lmsUrl);
    }

    /**
     * Handles redirects.
     * 
     * @param url redirect url.
     * @return true or false (tolerated or not)
     */
    public boolean handleLogoutRedirect(String url) {
        if (baseUrl == null) {
            // Without initUrls having run, every redirect is tolerated.
            return true;
        }

        if (url == null) {
            return true;
        }

        // A plain prefix match, so the logout URL with any query or path appended also ends the
        // session and is rejected.
        if (url.startsWith(baseUrl)) {
            clearSession();
            return false;
        }
        return true;
    }
}
