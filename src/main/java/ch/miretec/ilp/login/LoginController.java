/*
 * Handles sign-in, account registration and update, and license checks against a license server,
 * and turns the results into messages for a MessageBox handler or the app menu. Login and the
 * license passes first clear a set of per-instance lists. They then pass this object to
 * LicenseManager as its callback, and the callback methods fill those lists with granted, renewed,
 * failed and activated products. The message builders read the lists afterwards, so the callbacks
 * must have run before buildLoginMessage or showLicenseMessage is called. checkLoginAndLicenses is
 * the startup path: it checks the device, retries stored logins and hands either auto-registration
 * or per-user verification to a daemon thread, both guarded by the BookSession reloading flag.
 * Local user records and stored credentials are kept in step through storeUser and AuthSettings.
 */
package ch.miretec.ilp.login;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.auth.LicenseFactory;
import ch.miretec.ilp.base.auth.LicenseInfo;
import ch.miretec.ilp.base.auth.ServiceUser;
import ch.miretec.ilp.base.license.Device;
import ch.miretec.ilp.base.license.License;
import ch.miretec.ilp.base.license.Sync;
import ch.miretec.ilp.base.license.UserInfo;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.settings.AppState;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * One instance holds the lists for one pass; verifyAllLicenses creates a fresh instance per user
 * so passes do not mix their results.
 */
public class LoginController implements LicenseManager.LicenseCallback {

    private static Logger log = Logger.getLogger(LoginController.class);

    /**
     * Assigned by login from discoverAndRegisterLicenses, set to false by a failed profile sync,
     * and set to true by verifyAuthentication once any course is checked without an exception;
     * showLicenseMessage picks its branch from it.
     */
    private boolean loggedIn;
    /**
     * Filled by onAuthorized without duplicates and read by buildLoginMessage, which sorts it by
     * title in place.
     */
    private List<ILPCourseDef> activeCourses = new ArrayList<>();
    private List<ILPIssueDef> activeIssues = new ArrayList<>();
    /**
     * Holds the display title from every onAuthorized call, duplicates included;
     * buildLicenseSummary uses it when openActivated is false.
     */
    private List<String> grantedProducts = new ArrayList<>();
    /**
     * Holds titles, without duplicates, of products the manager already reported as licensed when
     * they were authorized; buildLicenseSummary uses it when openActivated is true.
     */
    private List<String> renewedProducts = new ArrayList<>();
    /**
     * Paired by index with failureReasons: buildLicenseSummary prints failedProducts.get(i) next
     * to failureReasons.get(i).
     */
    private List<String> failedProducts = new ArrayList<>();
    /**
     * Localized failure texts; onLicenseRejected adds a reason even when it adds no title, so this
     * list can be longer than failedProducts.
     */
    private List<String> failureReasons = new ArrayList<>();
    /**
     * May be null; each direct call through it checks for null first.
     */
    private MessageBox.MessageBoxHandler listener;

    public LoginController(MessageBox.MessageBoxHandler listener) {
        this.listener = listener;
        BookSession.getInstance().getCatalog();
    }

    /**
     * Resets all six lists so that messages built after a pass reflect only the callbacks from
     * that pass; login, autoRegisterLicenses and verifyAuthentication call it first, while
     * registerAccount and updateAccount do not.
     */
    private void clearLists()
    {
        activeCourses.clear();
        activeIssues.clear();
        grantedProducts.clear();
        renewedProducts.clear();
        failedProducts.clear();
        failureReasons.clear();
    }


    /**
     * Login without an activation code; the four-argument overload does all the work.
     */
    public boolean login(String uid, String pswd, AuthenticationService authenticationService)
    {
        return login(uid, pswd, null, authenticationService);

    }


    public boolean login(String uid, String pswd, String activationCode, AuthenticationService authenticationService)
    {
        clearLists();
        String password = pswd;

        // Empty uid or password is rejected only when the service holds no valid token; with a
        // valid token both may be empty and validateWith decides. Example: uid "" with a valid
        // token passes this check.
        if (!authenticationService.hasValidToken() && (StringUtils.isEmpty(uid) || StringUtils.isEmpty(password)))
        {
            if (listener != null)
            {
                listener.showAt(Localizer.getCommon().get("title.error"), Localizer.getCommon().get("message.enter.valid.login"), MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            }
            return false;
        }

        LicenseManager licenseManager = BookSession.getInstance().getCatalog();

        log.info("Performing login with user: "+uid+" on "+authenticationService);
        // Only a successful validateWith lets discoverAndRegisterLicenses run; it reports products
        // back through this object's callbacks, which fill the lists buildLoginMessage reads. If
        // validation fails, loggedIn is not assigned here and the branch below reads its earlier
        // value.
        if (authenticationService.validateWith(uid, password, licenseManager.getLicenseService()))
        {
            loggedIn = licenseManager.discoverAndRegisterLicenses(authenticationService, activationCode, this);
        }

        if (loggedIn)
        {
            log.info(String.format(Locale.ENGLISH, "User %s successfully logged in", uid));
            // With token login the password may be empty; the service's license code then takes
            // its place, both in the stored credentials and in the profile sync below.
            if (StringUtils.isEmpty(password)) {
                password = authenticationService.getLicenseCode();
            }

            // Replaces the stored credentials for this mandant and service; autoRegisterLicenses
            // and verifyAuthentication read them back later through loadPassword and
            // getAuthorization with the same ids.
            AuthSettings.getInstance().replaceAuthorization(uid, password, authenticationService.getMandantId(), authenticationService.getServiceId());
            String loginMessage = buildLoginMessage();
            if (listener != null)
                listener.show("portalV2.text.messageBox.authorizationSuccessful.title", loginMessage, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);

            // Runs after the success box is shown and may set loggedIn to false, which then
            // becomes this method's return value.
            syncLicenseProfile(uid, password, authenticationService);
        }
        else
        {
            log.info(String.format(Locale.ENGLISH, "Login failed for user %s", uid));
            BookSession.getInstance().setCurrentUser((ILPUser)null);
        }
        return loggedIn;
    }

    /**
     * Delegates to the license manager and returns its result; any callbacks during the request
     * come to this object.
     */
    public boolean requestPasswordReset(String userId)
    {
        LicenseManager licenseManager = BookSession.getInstance().getCatalog();

        log.info(String.format(Locale.ENGLISH, "Requesting a reset password from licenseServer for: %s", userId));

        return licenseManager.requestPasswordReset(userId, this);
    }

     /**
      * Creates the account on the server and, only on success, mirrors the profile locally and
      * stores the credentials. The mandant id stored here comes from the current catalog's
      * MandantConfig name, not from authenticationService.getMandantId() as in login. No message
      * is shown here on failure; any feedback comes from the callbacks createUser invokes.
      */
     public boolean registerAccount(String userId, String password, String gender, String firstName, String lastName, String email, String street, String postcode, String city, String country, String avatar, AuthenticationService authenticationService)
     {
         LicenseManager licenseManager = BookSession.getInstance().getCatalog();

         boolean success = licenseManager.createUser(userId, password, gender, firstName, lastName, email, street, postcode, city, country, avatar, authenticationService, this);
         if (!success)
             return false;

         storeUser(userId, password, gender, firstName, lastName, avatar);

         MandantConfig mandantConfig = AppContext.getInstance().getCurrentCatalog();
         AuthSettings.getInstance().replaceAuthorization(userId, password, mandantConfig.getName(), authenticationService.getServiceId());

         return success;
    }


    /**
     * Works like registerAccount, but shows a failure box itself and leaves the stored credentials
     * unchanged on success.
     */
    public boolean updateAccount(String userId, String password, String gender, String firstName, String lastName, String email, String street, String postcode, String city, String country, String avatar, AuthenticationService authenticationService)
    {
        LicenseManager licenseManager = BookSession.getInstance().getCatalog();

        boolean success = licenseManager.updateUser(userId, password, gender, firstName, lastName, email, street, postcode, city, country, avatar, authenticationService, this);

        if (!success) {
            if (listener != null)
                listener.show("portalV2.text.messageBox.userUpdate.failed.title", "portalV2.text.messageBox.userUpdate.failed", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR);
            return false;
        }
        storeUser(userId, password, gender, firstName, lastName, avatar);
        return success;
    }

    /**
     * Finds or creates the local user by id, copies the profile fields, makes it the session's
     * current user and persists it. Any exception is logged and swallowed, so callers report
     * success from the server result even if the local save failed.
     */
    private void storeUser(String userId, String password, String gender, String firstName, String lastName, String avatar)
    {
        try {
            ILPUser user = BookRepository.getInstance().findUserByUserId(userId);
            if (user == null) {
                user = BookRepository.getInstance().createUser(userId);
            }
            user.setGender(gender);
            user.setFirstname(firstName);
            user.setLastname(lastName);
            user.setAvatar(avatar);

            // The current user is set before the DAO update, so the session changes even when
            // update throws.
            BookSession.getInstance().setCurrentUser(user);

            PersistenceManager.getInstance().getUserDao().update(user);
        } catch (Exception e) {
            log.error("Could not store user with username: " + userId, e);
        }
    }

    /**
     * Passes connected, razor and did to the manager first, then mirrors only the connected flag
     * into AuthSettings: true marks the SLA as accepted, false clears it.
     */
    public void applyConnectionState(boolean connected, String razor, String did)
    {
        LicenseManager manager = BookSession.getInstance().getCatalog();

        manager.storeSlaAcceptance(connected, razor, did);

        if (connected) {
            AuthSettings.getInstance().markSlaAccepted();
        } else {
            AuthSettings.getInstance().clearSlaAccepted();
        }
    }


    /**
     * Makes two server round trips: identity first, to refresh the local user, then the profile,
     * which the manager processes. A missing identity is only logged, but a missing profile or a
     * status other than kLicenseStateSuccess sets loggedIn to false, which login then returns.
     */
    public void syncLicenseProfile(String userId, String password, AuthenticationService authenticationService)
    {
        LicenseManager licenseManager = BookSession.getInstance().getCatalog();

        //identity
        UserInfo userInfo = licenseManager.fetchUser(userId, password, authenticationService, this);

        if (userInfo != null)
        {
            String firstName = userInfo.getGivenName();
            String lastName = userInfo.getFamilyName();

            String gender = userInfo.getGender();

            String avatar = userInfo.getPicture();

            storeUser(userId, password, gender, firstName, lastName, avatar);

        }
        else
        {
            log.warn("Could not get identity respone for user: " + userId);
        }

        //now sync profile from the license server
        Sync sync = licenseManager.fetchUserProfile(userId, password, authenticationService, this);

        // The null check comes before getMeta, so a null sync takes the else branch instead of
        // throwing.
        if (sync != null && sync.getMeta().getStatus() == LicenseFactory.LicenseState.kLicenseStateSuccess.getCode())
        {
            licenseManager.processUserProfile(sync, userId, password, authenticationService);
        } else
        {
            loggedIn = false;
        }
    }


    public void checkLoginAndLicenses()
    {
        LicenseManager manager = BookSession.getInstance().getCatalog();
        // When the device check fails, all products are locked; the device-change notice appears
        // only if a licensed course exists and the license is not floating.
        if (!manager.ensureDeviceRegistered())
        {
            // inform user about device change
            if (CourseAccess.hasLicensedCourse() && !AuthSettings.getInstance().isFloatingLicense())
            {
                AppContext.getInstance().getMenu().showMessage("message.license.device.changed");
            }
            manager.lockProducts();
        }
        if (AuthSettings.getInstance().isLoggedIn())
        {
            if (SystemInfo.getInstance().isExternalAccessAllowed())
            {
                try
                {
                    log.info("Checking for valid login");
                    // Retries the stored logins; a LoginFailedException carries the message, sku
                    // and service used to build the redirect below.
                    manager.loginAllUsers();
                }
                catch (LicenseManager.LoginFailedException e)
                {
                    String msg = e.message;
                    // A null sku or service becomes an empty string so the URL encoding below
                    // never receives null. Example: sku null and service id "x" give
                    // username=&authenticationService=x.
                    String sku = e.sku!=null?e.sku:"";
                    String ast = e.service != null ? e.service.getServiceId() : "";

                    if (ast != null) {
                        try {
                            String baseUrl = AppUtils.getHostUrl();
                            // redirect to portal, password was not valid on authenticationService
                            String urlTemplate = "portalV2/forceNewPassword?username=%s&authenticationService=%s&showError=true";
                            // The values are URL-encoded as UTF-8 before they fill the %s
                            // placeholders, so a space becomes + and & becomes %26, which keeps
                            // the query string intact.
                            String pathPart = String.format(urlTemplate, URLEncoder.encode(sku, "UTF-8"), URLEncoder.encode(ast, "UTF-8"));
                            String url = TextUtils.joinPath(baseUrl, pathPart);
                            final UrlRequest request = UrlRequest.of(new URL(url));
                            // Returning here skips the background license thread, and the portal
                            // page takes over: the portal handles the request on the main thread,
                            // once the start has set up its views.
                            AppState.getInstance().getEnvironment().runInView(new Runnable() {
                                @Override
                                public void run() {
                                    AppState.getInstance().getEnvironment().executeRequest(request);
                                }
                            });
                            return;
                        }
                        catch (Exception exec)
                        {
                            // If building or dispatching the URL fails, the exception's message is
                            // shown as a warning and the license thread is still skipped.
                            log.error("Could not navigate to portal to reset password", exec);
                            AppContext.getInstance().getMenu().showWarning(msg);
                            return;
                        }
                    }
                    else
                    {
                        log.warn("authenticationService unknown, most likely an internal login failure, skipping");
                    }
                }
            }

            // shouldDiscoverNewLicenses reads the same external-access flag as the check above, so
            // verifyAllLicenses runs only when that flag is false at this moment.
            boolean shouldAutoRegister = shouldDiscoverNewLicenses();
            log.info("ShouldDiscoverNewLicenses is "+(shouldAutoRegister?"enabled":"disabled"));
            if (shouldAutoRegister)
            {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        autoRegisterLicenses();
                    }
                });
                // Daemon threads do not keep the JVM alive, so exiting the app does not wait for
                // this server work; the same holds for the thread below.
                thread.setDaemon(true);
                thread.start();
            }
            else
            {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        verifyAllLicenses();
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }
        }
        else
        {
            LicenseManager licenseManager = BookSession.getInstance().getCatalog();

            log.info("No licenseCredentials stored, removing access of all products");

            licenseManager.lockProducts();
        }
    }

    private void onLicenseSyncDone() {
    }

    /**
     * Auto-registration needs server access, so this returns the external-access flag unchanged.
     */
    private boolean shouldDiscoverNewLicenses()
    {
        return SystemInfo.getInstance().isExternalAccessAllowed();
    }

    /**
     * For each stored service user it validates the credentials, registers the device for unknown
     * skus, re-reads the profile and activates every returned license while sorting them into new,
     * changed and known. Registered courses that no user's server list mentioned are locked
     * afterwards, and one summary notice is shown.
     */
    public void autoRegisterLicenses()
    {
        try {
            clearLists();

            if (!SystemInfo.getInstance().isExternalAccessAllowed())
            {
                log.warn("Could not performAutoRegister due to network unavailable");
                return;
            }

            // The BookSession reloading flag keeps two license passes from overlapping; the
            // finally block clears it on every exit from the try, early returns included.
            if (BookSession.getInstance().isReloading()) {
                AppContext.getInstance().getMenu().showInfo("message.license.operation.running");
                return;
            }

            BookSession.getInstance().setReloading(true);

            // Snapshot of the courses currently in the registered state, keyed by sku; each sku
            // found in a server license is removed, and whatever remains after all users is
            // treated as no longer licensed.
            Map<String, ILPCourseDef> coursesMap = fetchRegisteredCourses();

            LicenseManager licenseManager = BookSession.getInstance().getCatalog();

            // Stays true only if every stored user validates; a single failure skips the lock step
            // below, because that user's licenses were never checked.
            boolean allLoggedIn = true;

            List<ServiceUser> serviceCredentials = AuthSettings.getInstance().getServiceCredentials();

            int newLicensesFound = 0;
            int invalidatedLicensesFound = 0;
            int changedLicensesFound = 0;

            for (ServiceUser serviceUser : serviceCredentials) {
                AuthenticationService authenticationService = serviceUser.getService();

                String mandantId = serviceUser.getService().getMandantId();
                String authenticationService_id = serviceUser.getService().getServiceId();

                // The user id is read with loadPassword and the password with getAuthorization,
                // both keyed by the same mandant and service id.
                String userId = AuthSettings.getInstance().loadPassword(mandantId, authenticationService_id);
                String password = AuthSettings.getInstance().getAuthorization(mandantId, userId, authenticationService_id);

                if (!authenticationService.validateWith(userId, password, licenseManager.getLicenseService())) {
                    log.warn(String.format("Could not login user: %s on authenticationService: %s to register new licenes", userId, authenticationService_id));
                    allLoggedIn = false;
                    continue;
                }

                //profile
                Sync sync = licenseManager.fetchUserProfile(userId, password, serviceUser.getService(), this);
                List<License> profileLicenses = null;

                if (sync != null && sync.getProfile() != null) {
                    profileLicenses = sync.getProfile().getLicenses();

                    log.info(String.format("Got %d licenses from userProfile on autoRegister with user: %s on authenticationService: %s", profileLicenses != null ? profileLicenses.size() : 0, userId, authenticationService_id));
                }

                // getUnknownSkus gets the first profile's licenses, which stay null if no profile
                // came back. A null answer from registerDevice saves and ends the whole pass at
                // once, so later users, locking and notices are skipped.
                List<License> latestLicenses = licenseManager.registerDevice(userId, password, licenseManager.getUnknownSkus(profileLicenses), serviceUser.getService(), this);
                if (latestLicenses == null) {
                    log.warn("Could not performAutoRegister due to an invalid response from server.");
                    try {
                        AppContext.getInstance().getPrimaryView().saveAsync();
                    } catch (IOException e) {
                        log.warn("Could not store keychain after registering licenses");
                    }
                    return;
                }

                log.info(String.format("Got %d licenses from registerDevice with user: %s on authenticationService: %s", latestLicenses != null ? latestLicenses.size() : 0, userId, authenticationService_id));

                //profile, again!
                sync = licenseManager.fetchUserProfile(userId, password, serviceUser.getService(), this);
                // A second profile fetch after device registration replaces latestLicenses with
                // the profile's list; if the fetch returns null, the registerDevice list is kept.
                if (sync != null) {
                    licenseManager.processUserProfile(sync, userId, password, serviceUser.getService());
                    latestLicenses = sync.getProfile().getLicenses();

                    log.info(String.format("Got %d licenses from second userProfile on autoRegister with user: %s on authenticationService: %s", latestLicenses != null ? latestLicenses.size() : 0, userId, authenticationService_id));
                }

                if (latestLicenses != null) {

                    for (License license : latestLicenses) {
                        // A sku not in coursesMap counts as new, including one already removed for
                        // an earlier user; a known sku counts as changed when the stored
                        // LicenseInfo is not equal to one freshly built from the server license.
                        ILPCourseDef course = coursesMap.get(license.getSku());

                        if (course == null) {
                            newLicensesFound++;
                        } else {
                            LicenseInfo existingLicense = licenseManager.getLicenseInfo(course.getSku());
                            LicenseInfo licenseInfo = LicenseFactory.createLicense(license, userId, null);

                            if (existingLicense != null && !existingLicense.equals(licenseInfo)) {
                                changedLicensesFound++;
                            }

                            coursesMap.remove(license.getSku());
                        }

                        // Every license is activated, whatever its classification.
                        licenseManager.activateLicense(license, userId, false, serviceUser.getService(), this);
                    }
                }
            }
            // Example: coursesMap holds A, B and C and the server returns A and D. D counts as new
            // and A is removed; if all users validated, B and C are locked, adding 2 to
            // invalidatedLicensesFound.
            if (allLoggedIn)
            {
                for (ILPCourseDef course : coursesMap.values())
                {
                    licenseManager.lockCourse(course, false);
                    invalidatedLicensesFound++;
                }
            }

            try
            {
                AppContext.getInstance().getPrimaryView().saveAsync();
            }
            catch (IOException e)
            {
                log.warn("Could not store keychain after registering licenses");
            }

            onLicenseSyncDone();

            // Only one notice is shown, by priority new, then changed, then invalidated; with 1
            // new and 3 invalidated, only the new-licenses info appears.
            if (newLicensesFound > 0)
            {
                AppContext.getInstance().getMenu().showInfo("message.licenses.new");
            }
            else if (changedLicensesFound > 0)
            {
                AppContext.getInstance().getMenu().showInfo("message.licenses.changed");
            }
            else if (invalidatedLicensesFound > 0)
            {
                AppContext.getInstance().getMenu().showWarning("message.licenses.invalidated");
            }
        } catch (Exception e) {
            // Any exception ends the pass with a log entry; no message reaches the user from here.
            log.error("Could not perform autoRegister", e);
        } finally {
            BookSession.getInstance().setReloading(false);
        }
    }

    /**
     * Delegates straight to the manager's logoutAllServices.
     */
    public void refreshLicenseState()
    {
        BookSession.getInstance().getCatalog().logoutAllServices();
    }

    /**
     * Course skus become keys; with duplicate skus, the course put last wins.
     */
    private Map<String, ILPCourseDef> fetchRegisteredCourses() throws SchemaException {
        List<ILPCourseDef> courseList = BookRepository.getInstance().findCoursesByAuthState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED, null);
        Map<String, ILPCourseDef> courseMap = new HashMap<>(courseList.size());
        for (ILPCourseDef course : courseList) {
            courseMap.put(course.getSku(), course);
        }
        return courseMap;
    }


    /**
     * Runs verifyAuthentication once per stored service user under the reloading guard, each on a
     * fresh LoginController that shares this one's listener.
     */
    private void verifyAllLicenses()
    {
        try {
            if (BookSession.getInstance().isReloading()) {
                AppContext.getInstance().getMenu().showInfo("message.license.operation.running");
                return;
            }
            BookSession.getInstance().setReloading(true);

            List<ServiceUser> serviceCredentials = AuthSettings.getInstance().getServiceCredentials();

            // An exception from one user ends the loop, so the later users are not verified in
            // this run.
            // each user's pass has lists of its own, which the warning it posts reads
            for (ServiceUser serviceUser : serviceCredentials)
            {
                new LoginController(listener).verifyAuthentication(serviceUser);
            }
        } catch (Exception e) {
            log.error("Could not perform verifyLicenses", e);
        }
        finally {
            BookSession.getInstance().setReloading(false);
        }
    }

    /**
     * Builds the set of licenses the server profile assigns to this device, then checks every
     * local course or, for a course without a sku, each of its issues. Without external access or
     * a successful profile, licenseMap stays empty and verifyLicense leaves the stored license
     * states as they are.
     */
    private void verifyAuthentication(ServiceUser serviceUser)
    {
        clearLists();

        BookRepository repo = BookRepository.getInstance();
        List<ILPCourseDef> courses;

        try {
            courses = repo.findAllCourses();
        } catch (SchemaException x) {
            log.error("Could not fetch courses to verify licenses", x);
            return;
        }
        LicenseManager licenseManager = BookSession.getInstance().getCatalog();

        Map<String, License> licenseMap = new HashMap<String, License>();

        String mandantId = serviceUser.getService().getMandantId();
        String authenticationService_id = serviceUser.getService().getServiceId();

        String userId = AuthSettings.getInstance().loadPassword(mandantId, authenticationService_id);
        String password = AuthSettings.getInstance().getAuthorization(mandantId, userId, authenticationService_id);

        // A mismatch is only logged; verification continues with the stored userId.
        if (!serviceUser.getUserName().equals(userId))
        {
            // inconsistent user in stored authentication
            log.error("Inconsistent authenticationUserName detected for mandant: " + mandantId + ", " + userId + "/" + serviceUser.getUserName());
        }
        try {
            Sync sync = null;
            if (SystemInfo.getInstance().isExternalAccessAllowed())
            {
                log.info("License validation from LS");

                sync = licenseManager.fetchUserProfile(userId, password, serviceUser.getService(), this);
            }
            if (sync != null && sync.getMeta().getStatus() == LicenseFactory.LicenseState.kLicenseStateSuccess.getCode()) {

                licenseManager.processUserProfile(sync, userId, password, serviceUser.getService());

                // The manager's service name is compared with the profile's device ids to find
                // this device.
                String deviceId = licenseManager.getServiceName();
                // Keeps a profile license only when this device lists one with the same formatted
                // code. Example: profile licenses A and B, with this device listing only A's code,
                // give licenseMap {skuA: A}. Only the first device with a matching id is examined.
                for (License l1 : sync.getProfile().getLicenses()) {
                    for (Device d : sync.getProfile().getDevices()) {
                        if (deviceId.equals(d.getDeviceId())) {
                            for (License l2 : d.getLicenses()) {
                                if (l1.getFormattedCode().equals(l2.getFormattedCode())) {
                                    licenseMap.put(l1.getSku(), l1);
                                    break; // inner for
                                }
                            }
                            break; // device for
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors while fetching or matching are logged, and the check goes on with whatever
            // licenseMap holds so far.
            log.error("Could not fetch user profile for license validation");
        }

        log.info("Verifying licenses");
        for (ILPCourseDef course : courses) {
            try {
                if (StringUtils.isNotBlank(course.getSku()))
                {
                    verifyLicense(course.getSku(), course.getTitle(), userId, licenseMap, licenseManager, false);
                }
                else
                {
                    for (ILPIssueDef issueDef : course.getIssues()) {

                        verifyLicense(issueDef.getSku(), issueDef.getTitle(), userId, licenseMap, licenseManager, false);
                    }
                }

                // Set after any course passes without an exception; showLicenseMessage uses it to
                // choose its branch for the warnings below.
                loggedIn = true;
            }
            catch (Exception e)
            {
                log.error("Could not verify license for course: " + course, e);
            }
        }
        // The keychain is stored once, after all courses have been checked.
        licenseManager.storeKeychain();

        // Warnings are posted to the view thread, and only when some product failed; they read
        // this instance's lists.
        if (failedProducts.size() > 0)
        {
            AppState.getInstance().getEnvironment().runInView(new Runnable() {
                @Override
                public void run() {
                    showPendingWarnings();
                }
            });
        }

        log.info("Finished verifying licenses");
    }

    /**
     * Only skus the manager already has info for are touched. A sku in licenseMap gets a fresh
     * LicenseInfo stored; a sku missing from a non-empty map has its stored info marked invalid;
     * with an empty map the stored info is kept. The manager's verifyLicense runs in all three
     * cases and reports through this object's callbacks.
     */
    private void verifyLicense(String sku, String title, String userId, Map<String, License> licenseMap, LicenseManager licenseManager, boolean accountForward)
    {
        if (licenseManager.hasLicenseInfo(sku))
        {
            License license = licenseMap.get(sku);
            if (license != null)
            {
                licenseManager.storeLicense(LicenseFactory.createLicense(license, userId, null), sku, accountForward);
            }
            else if (licenseMap.size() > 0)
            {
                LicenseInfo licenseInfo = licenseManager.getLicenseInfo(sku);
                if (licenseInfo != null)
                {
                    licenseInfo.setAuthorizationState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_INVALID);
                    licenseManager.storeLicense(licenseInfo, sku, accountForward);
                }
            }
            licenseManager.verifyLicense(sku, title, this);
        }
    }

    private void showPendingWarnings() {
        showLicenseMessage(false);
    }

    /**
     * When logged in, the summary is a warning if any product failed and an info otherwise, sent
     * to the listener or, without one, to the menu. When not logged in, a message appears only if
     * exactly one failure reason was collected; zero or several show nothing.
     */
    private void showLicenseMessage(boolean openActivated) {

        if (loggedIn) {
            String message = buildLicenseSummary(openActivated);

            if (message.length() > 0) {
                if (failedProducts.size() > 0) {
                    if (listener != null)
                        listener.showAt(Localizer.getCommon().get("title.warning"), message, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
                    else
                        AppContext.getInstance().getMenu().showWarning(message);
                } else {
                    if (listener != null)
                        listener.showAt(Localizer.getCommon().get("title.info"), message, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
                    else
                        AppContext.getInstance().getMenu().showInfo(message);
                }
            }
        } else {
            if (failureReasons.size() == 1) {
                String message = failureReasons.get(0);
                if (listener != null)
                    listener.showAt(Localizer.getCommon().get("title.warning"), message, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
                else
                    AppContext.getInstance().getMenu().showWarning(message);
            }
        }
    }

    /**
     * Builds HTML: a greeting paragraph, then either a table of the activated courses followed by
     * the issues, each with its availability label, or a no-books text.
     */
    private String buildLoginMessage() {
        StringBuffer stringBuffer = new StringBuffer(500);

        stringBuffer.append("<p>");
        stringBuffer.append(Localizer.getCommon().get("portalV2.text.messageBox.loginSuccessful.message"));
        stringBuffer.append("</p>");

        // Sorts the shared lists in place by title with String.compareTo, which is case-sensitive:
        // "Zoo" sorts before "apple".
        Collections.sort(activeCourses, new Comparator() {
            public int compare(Object object1, Object object2) {
                return compareCourses((ILPCourseDef) object1, (ILPCourseDef)object2);
            }

            public int compareCourses(ILPCourseDef course1, ILPCourseDef course2)
            {
                if (course1 != null && course1.getTitle() != null) {
                    if (course2 != null && course2.getTitle() != null) {
                        return course1.getTitle().compareTo(course2.getTitle());
                    } else {
                        return 1;
                    }
                } else {
                    return -1;
                }
            }
        });
        Collections.sort(activeIssues, new Comparator() {

            public int compare(Object object1, Object object2) {
                return compareIssues((ILPIssueDef) object1, (ILPIssueDef)object2);
            }

            public int compareIssues(ILPIssueDef issue1, ILPIssueDef issue2)
            {
                if (issue1 != null && issue1.getTitle() != null) {
                    if (issue2 != null && issue2.getTitle() != null) {
                        return issue1.getTitle().compareTo(issue2.getTitle());
                    } else {
                        return 1;
                    }
                } else {
                    return -1;
                }
            }
        });

        if (activeCourses.size() > 0 || activeIssues.size() > 0) {
            stringBuffer.append("<p>");
            stringBuffer.append(Localizer.getCommon().get("portalV2.text.messageBox.activatedBooks.message"));
            stringBuffer.append("</p><div class=\"pSpacerV minimal\"></div>");

            // The doubled %% makes format emit a single %, giving width="100%".
            stringBuffer.append(String.format("<table width=\"100%%\">"));

            for (ILPCourseDef course : activeCourses) {
                String downloadLabel = CourseSettings.getInstance().getCourseAvailabilityLabel(course);
                stringBuffer.append(String.format(Locale.ENGLISH, "<tr><td>" + "%s" + "</td><td>" + "%s" + "</td></tr>",
                        course.getTitle(), downloadLabel));
            }

            for (ILPIssueDef issue : activeIssues) {
                String downloadLabel = CourseSettings.getInstance().getIssueAvailabilityLabel(issue);
                stringBuffer.append(String.format(Locale.ENGLISH, "<tr><td>" + "%s" + "</td><td>" + "%s" + "</td></tr>",
                        issue.getTitle(), downloadLabel));
            }

            stringBuffer.append(String.format("</table>"));


        } else {
            stringBuffer.append(Localizer.getCommon().get("portalV2.text.messageBox.noActivatedBooks.message"));
        }


        return stringBuffer.toString();
    }

    /**
     * Returns plain text spaced with newlines. A single failure with no granted product gives a
     * short message: the formatted failure text with title and reason, or only the reason when the
     * title is empty. Otherwise it lists every failure with its reason by index, then the success
     * part, then the download postfix, which is always appended.
     */
    private String buildLicenseSummary(boolean openActivated) {
        StringBuffer stringBuffer = new StringBuffer(200);

        if (failedProducts.size() > 0) {
            if (failedProducts.size() == 1 && grantedProducts.size() == 0) {
                String sku = failedProducts.get(0);
                if (sku.length() > 0)
                    return AuthSettings.formatText("message.license.product.failure", new Object[]{failedProducts.get(0), failureReasons.get(0)});
                return failureReasons.get(0);
            }
            stringBuffer.append(String.format(Locale.ENGLISH, "\n\n\n%s", AuthSettings.getText("message.license.product.failure.prefix")));
            for (int i = 0; i < failedProducts.size(); i++) {
                stringBuffer.append(String.format(Locale.ENGLISH, "\n\n\u00e2\u0153\u2014 %s: %s", failedProducts.get(i), failureReasons.get(i)));
            }
        }
        stringBuffer.append("\n\n");

        // openActivated selects renewedProducts instead of grantedProducts; showPendingWarnings
        // passes false.
        List<String> products = openActivated ? renewedProducts : grantedProducts;

        if (products.size() > 0) {
            // One product uses the suffix form, several use a prefix and then one line per title.
            // Because grantedProducts keeps duplicates, the same product authorized twice gets the
            // list form.
            if (products.size() == 1) {
                stringBuffer.append(AuthSettings.getTextWithSuffix("message.license.product.success", products.get(0)));
            } else {
                stringBuffer.append(AuthSettings.getText("message.license.product.success.prefix"));

                for (String title : products) {
                    stringBuffer.append(String.format(Locale.ENGLISH, "\n\n\u00e2\u0153\u201c %s", title));
                }
            }
        }
        stringBuffer.append(String.format(Locale.ENGLISH, "\n\n\n%s", AuthSettings.getText("message.license.product.downloadInfo.postfix")));
        return stringBuffer.toString();
    }


    //LicenseCallback protocol
    @Override
    public void onAuthorized(LicenseManager licenseManager, LicenseInfo licenseInfo, String sku, String message) {
        // Without a sku, only a log entry is written and no list changes. The title falls back to
        // the sku when describeProduct returns an empty string. A product the manager reports as
        // licensed is also recorded as renewed; courses, issues and renewed titles are added once,
        // but the title goes to grantedProducts on every call.
        if (sku == null) {
            log.warn(String.format(Locale.ENGLISH, "No sku for license: %s", AuthSettings.getText(message)));
            return;
        }
        String title = licenseManager.describeProduct(sku);
        ILPCourseDef course = licenseManager.findCourse(sku);
        ILPIssueDef issue = licenseManager.findIssue(sku);

        if (title.length() == 0)
            title = sku;

        if (course != null) {
            if (licenseManager.isCourseLicensed(course)) {
                if (!renewedProducts.contains(title))
                    renewedProducts.add(title);
            }
            if (!activeCourses.contains(course)) {
                activeCourses.add(course);
            }
        }
        if (issue != null) {
            if (licenseManager.isIssueLicensed(issue)) {
                if (!renewedProducts.contains(title))
                    renewedProducts.add(title);
            }
            if (!activeIssues.contains(issue)) {
                activeIssues.add(issue);
            }
        }

        grantedProducts.add(title);
    }

    /**
     * Adds the title and the reason as a pair, or nothing when both the description and the sku
     * are empty, so entries from here keep the index pairing buildLicenseSummary relies on.
     */
    @Override
    public void onLicenseFailed(LicenseManager licenseManager, LicenseInfo licenseInfo, String sku, String message) {
        String title = licenseManager.describeProduct(sku);
        if (title.length() == 0)
            title = sku;

        if (title.length() > 0) {
            failedProducts.add(title);
            failureReasons.add(AuthSettings.getText(message));
        }
    }

    /**
     * Uses StringUtils, so a null description also falls back to the sku; unlike onLicenseFailed,
     * the reason is added even when no title is.
     */
    @Override
    public void onLicenseRejected(LicenseManager licenseManager, LicenseInfo licenseInfo, String sku, String message) {
        String title = licenseManager.describeProduct(sku);
        if (StringUtils.isEmpty(title))
            title = sku;

        if (StringUtils.isNotEmpty(title))
            failedProducts.add(title);
        failureReasons.add(AuthSettings.getText(message));
    }

    /**
     * Shows a persistent error box naming the user, with the localized message key appended in
     * parentheses; without a listener only the log entry remains.
     */
    @Override
    public void onFailure(LicenseManager licenseManager, String uid, String message) {
        log.error("Did abort user authentication. Login failed with username: "+uid);
        if (listener != null) {
            listener.showPersistentAt(Localizer.getCommon().get("portalV2.text.messageBox.loginFailed.title"), AuthSettings.formatText("portalV2.text.messageBox.loginFailed.message", new Object[]{uid}) + " (" + Localizer.getCommon().get(message) + ")", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
        }
    }

    /**
     * Shows a persistent account-creation error with the localized message appended in
     * parentheses; without a listener it is only logged.
     */
    @Override
    public void onError(LicenseManager licenseManager, String uid, String message) {
        log.error("Did abort account creation/update for username: "+uid);
        if (listener != null) {
            listener.showPersistentAt(Localizer.getCommon().get("portalV2.text.messageBox.accountCreationFailed.title"), Localizer.getCommon().get("portalV2.text.messageBox.accountCreationFailed.message") + " (" + Localizer.getCommon().get(message) + ")", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
        }
    }

    /**
     * Shows an activation failure naming the sku; a non-empty message key adds its localized text
     * on a new line via <br/>.
     */
    @Override
    public void onStatus(String sku, String message) {
        if (listener != null) {
            String text = AuthSettings.formatText("portalV2.message.enter.valid.activationKey", new Object[]{sku});
            if (StringUtils.isNotEmpty(message)) {
                text += "<br/> " + Localizer.getCommon().get(message);
            }
            listener.showPersistent(Localizer.getCommon().get("portalV2.text.messageBox.activationFailed.title"), text, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR);
        }
    }

    /**
     * Shows the register-device-failed box with the localized message appended in parentheses.
     */
    @Override
    public void onProgress(String message) {
        if (listener != null) {
            listener.showPersistentAt(Localizer.getCommon().get("portalV2.text.messageBox.registerDeviceFailed.title"), Localizer.getCommon().get("portalV2.text.messageBox.registerDeviceFailed.message") + " (" + Localizer.getCommon().get(message) + ")", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
        }
    }

    /**
     * Shows the message as given, without localization, in a persistent error box with an empty
     * title.
     */
    @Override
    public void onMessage(LicenseManager licenseManager, String message) {
        if (listener != null) {
            listener.showPersistentAt("", message, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
        }
    }

    /**
     * Passes the message to the listener's refreshFor; nothing happens without a listener.
     */
    @Override
    public void onInfo(String message) {
        if (listener != null)
        {
            listener.refreshFor(message);
        }
    }

}
