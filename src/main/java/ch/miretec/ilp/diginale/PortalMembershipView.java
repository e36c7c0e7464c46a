package ch.miretec.ilp.diginale;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.CatalogItem;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.StatusUpdater;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.BaseBookPresenter.NoteView;
import ch.miretec.ilp.portal.PortalController;
import ch.miretec.ilp.portal.PortalPresenter;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.login.LoginController;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Portal view for the diginale membership: as long as no membership is stored, the membership selection is shown.
 * Otherwise the courses of the selected membership are shown.
 */
public class PortalMembershipView extends PortalController {

    static final Logger log = Logger.getLogger(PortalMembershipView.class);

    /**
     * Minimum voucher length for both split helpers: "AB12XY" (6 characters) splits into "AB12"
     * and "XY", while "AB12X" gives "" from each.
     */
    public final int voucherLength = 6;

    public PortalMembershipView(StatusUpdater updater, NoteView noteView) {
        super(updater, noteView);
        // The renderer must be a PortalPageRenderer because showMembershipSelection casts
        // getPageBuilder() to that type.
        super.setRenderer(new PortalPageRenderer(this));
    }

    @Override
    public boolean handleNavigation(ResourceStore store, UrlRequest request, SearchUrls.NavigationType navigationType) {
        // The raw URL is used for the about:blank test; the normalized URL is used for the
        // portalV2 prefix, the action and the query parameters.
        String url = request.getUrl().toExternalForm();
        String normalUrl = AppUtils.normalizeUrl(url);

        if (url.startsWith("about:blank")) {
            return false;
        }

        // Actions not matched below, and any URL outside this prefix, fall through to
        // super.handleNavigation.
        if (normalUrl.startsWith("http://portalV2")) {
            try {
                // Without a configured mandant no action is parsed; the configuration page is
                // shown and navigation is stopped.
                if (!AppContext.getInstance().isMandantConfigured()) {
                    showNoEnvironmentConfigPage();
                    return false;
                }

                String action = TextUtils.parseSegment(normalUrl, "http://portalV2/");

                if (action.equals("scoreFinishedActivity")) {
                    // A missing or unparsable course parameter becomes 0; the lookup then finds no
                    // course, which is logged and skipped, and the course view is still shown.
                    int pk = NumberParser.parseIntOr(TextUtils.parseQueryString(normalUrl).get("course"), 0);
                    storeFinishedScore(pk);
                    showCourseView(normalUrl);
                    return false;
                }

                if(action.equals("resetScoreFinishedActivity")) {
                    int pk = NumberParser.parseIntOr(TextUtils.parseQueryString(normalUrl).get("course"), 0);
                    resetFinishedScore(pk);
                    showCourseView(normalUrl);
                    return false;
                }

                if (action.equals("membershipSelection")) {
                    Map<String, String> queries = TextUtils.parseQueryString(normalUrl);
                    // The membership is stored and saved before checkStartup runs, so later
                    // getMembership calls already read the new value.
                    storeMembership(queries.get("value"));
                    checkStartup();
                    return false;
                }
            } catch (Exception e) {
                // Exceptions are only logged, and control continues to super.handleNavigation, so
                // the parent may still handle the same URL.
                log.error("Could not handle url, maybe super class will do it: " + normalUrl, e);
            }
        }

        return super.handleNavigation(store, request, navigationType);
    }

    /**
     * Looks up the course by primary key, marks it finished in the shared CourseScoreStore and
     * persists all scores. A persist failure shows a warning in the current page; a
     * SchemaException is only logged, with no message to the user.
     */
    private void storeFinishedScore(int pk) {
        try {
            ILPCourseDef course = BookRepository.getInstance().findCourseByPk(pk);
            if (course == null) {
                log.warn("Course with given pk is null. No score handled.");
                return;
            }
            CourseScoreStore scoreStore = CourseScoreStore.getInstance();
            scoreStore.markFinished(course);
            if (!scoreStore.storeScores()) {
                // shown at once in the page under the course's side pop, which has no place for messages
                showLocalizedMessageAt("portalV2.label.scoring.notStored.title", "portalV2.label.scoring.notStored.text",
                        MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            }
        } catch (SchemaException e) {
            log.error("Could not fetch course with pk: " + pk);
        }
    }

    /**
     * Mirrors storeFinishedScore but resets the course's activity before persisting, with its own
     * warning texts.
     */
    private void resetFinishedScore(int pk) {
        try {
            ILPCourseDef course = BookRepository.getInstance().findCourseByPk(pk);
            if (course == null) {
                log.warn("Course with given pk is null. No reset for score possible.");
                return;
            }
            CourseScoreStore scoreStore = CourseScoreStore.getInstance();
            scoreStore.resetActivity(course);
            if (!scoreStore.storeScores()) {
                // shown at once in the page under the course's side pop, which has no place for messages
                showLocalizedMessageAt("portalV2.label.scoring.notReset.title", "portalV2.label.scoring.notReset.text",
                        MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            }
        } catch (SchemaException e) {
            log.error("Could not fetch course with pk: " + pk);
        }
    }


    @Override
    public String buildMandantUrl(MandantConfig config) {
        // The config argument is not used; the URL is the agent logo URL for the app's current
        // catalog item.
        CatalogItem ci = AppContext.getInstance().getCurrentItem();
        return ApplicationSettings.getInstance().getAgentLogoUrl(ci);
    }

    @Override
    public void showMainPage() {
        // getMembership can store "IHK" as the membership when none is set but the repository
        // already has courses. In that case the selection page is skipped.
        if (getMembership().isEmpty()) {  // no membership yet: let the user select one
            showMembershipSelection();
            return;
        } else {
            // Cover view and the all-e-books navigation are set before showAllEBooks so that the
            // listing uses them.
            ApplicationSettings.getInstance().setPortalPresentationType(PortalPresenter.PresentationType.PORTAL_PRESENTATION_COVER_VIEW);
            ApplicationSettings.getInstance().setPortalNavigationType(PortalPresenter.NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS);

            String membership = getMembership();
            ILPClassification mainClassification = null;

            try {
                // The category classification is found by the membership name inside the current
                // catalog.
                mainClassification = BookRepository.getInstance().findClassificationByName(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_CATEGORY, membership, AppContext.getInstance().getCurrentCatalog().getName());
                setMainClassification(mainClassification);
            } catch (SchemaException e) {
                // When the lookup fails, setMainClassification is not called, so whatever main
                // classification was set before stays in effect.
                log.error("Could not fetch classification for diginale membership: " + membership+". Showing all courses instead of filtered.", e);
            }
            showAllEBooks();
        }
    }

    private void showMembershipSelection() {
        log.info("Show membership selection");
        // Depends on the renderer installed in the constructor; any other page builder would make
        // this cast fail.
        String selectionPage = ((PortalPageRenderer) getPageBuilder()).renderMembershipSelectionPage();
        getPortalView().loadHtml(selectionPage);
    }

    @Override
    protected void showStartPage() {
        // Keeps the parent's start page from replacing the membership selection while no
        // membership is stored.
        if (getMembership().isEmpty()) { // no membership defined yet
            log.info("No membership defined, waiting for it to inject side pop register or login.");
            return;
        }
        super.showStartPage();
    }

    @Override
    protected List<ILPCourseDef> loadCoursesForClassification(ILPClassification classification, String languageCode, String mandantKey) throws SchemaException {
        List<ILPClassification> classifications = new ArrayList<>();
        // The parent passes one classification, or none when no category is chosen; queryCourses expects a list.
        if (classification != null) {
            classifications.add(classification);
        }
        // An empty list is passed when no classification was given; the other query arguments are
        // fixed values.
        return BookRepository.getInstance().queryCourses(classifications, languageCode, mandantKey, "ZPRINTCODE", true);
    }

    @Override
    protected boolean activateCoupon(LoginController loginController, String user, String password, String voucherCode, AuthenticationService authService) {
        // overrides the related portal handling by calling it and adding success operations

        if(TextUtils.isNotBlankString(voucherCode) && voucherCode.toLowerCase().startsWith("digi")){
            // Codes starting with "digi" in any letter case are rejected with a promo-code warning
            // before any activation is attempted.
            show("message.activationKey.onlyPromoCode.title", "message.activationKey.onlyPromoCode.text",
                    MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
            return false;
        }

        // A booklet id already stored for this user; empty means this is the user's first voucher
        // activation.
        String updatedBookletId = fetchBookletId(user, password);
        // The first four characters of the voucher must equal the stored booklet id. With "AB12"
        // stored, "AB12XY" passes, but "CD34XY" is refused with a persistent warning that names
        // "AB12".
        if(!TextUtils.isEmpty(updatedBookletId) && ! matchesBooklet(voucherCode, updatedBookletId)) {    //already saved booklet id from local catalog store does not match current voucher code
            showPersistent(Localizer.getText("message.activationKey.bookletNotMatch.title"), Localizer.format("message.activationKey.bookletNotMatch.text", updatedBookletId),
                    MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
            return false;
        }

        boolean activationSuccessful = super.activateCoupon(loginController, user, password, voucherCode, authService);
        // The booklet id is stored only on the first successful activation, so later vouchers are
        // always checked against that first id; the license profile is then synced.
        if (activationSuccessful && TextUtils.isEmpty(updatedBookletId)) {
            storeBookletId(user, password, updateCourses(voucherCode));
            loginController.syncLicenseProfile(user, password, authService);
        }

        if(activationSuccessful) {

            clearAll();
            try {
                // The SKU is "dig/" plus the voucher after its booklet id, so "AB12XY" gives
                // "dig/XY".
                String sku = updateAllCourses(voucherCode);
                ILPCourseDef courseToInstall = BookRepository.getInstance().findCourseBySku(sku);
                List<ILPCourseDef> courses = new ArrayList<>();
                courses.add(courseToInstall);
                doInstallCourses(courses, null, true, false);
                updateTabOrder(courseToInstall);
            } catch (Exception e) {
                log.error("Could not install courses after key activation.", e);
                show("message.activationKey.okButNoInstall.title", "message.activationKey.okButNoInstall.text", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_ERROR);
            }
        }

        return activationSuccessful;
    }

    @Override
    protected void refreshCourse(ILPCourseDef courseToShow) {
        // Download tracking runs before the parent refresh. A community user is created only when
        // the course id equals the environment's COMMUNITY_COURSE_ID value.
        refreshIssueState(courseToShow);
        if(courseToShow.getCourseId().equals(WebServiceClient.getInstance().getEnvironmentProperty("COMMUNITY_COURSE_ID"))) {
            createCommunityUser();
        }
        super.refreshCourse(courseToShow);
    }

    /**
     * Sends the stored AuthSettings value and the session user's first and last names to the web
     * service to create the community account.
     */
    private void createCommunityUser() {
        String user = AuthSettings.getInstance().getCurrentPassword();
        String firstName = BookSession.getInstance().getCurrentUser().getFirstname();
        String lastName = BookSession.getInstance().getCurrentUser().getLastname();
        WebServiceClient.getInstance().createCommunityUser(user, firstName, lastName);
    }

    @Override
    protected void onDataRefresh() {
        // Data refreshes only re-show the message boxes.
        reshowMessageBoxes();
    }

    private void storeBookletId(String user, String sid, String bookletId) {
        // Same property key that fetchBookletId reads; both must stay in step, and the value is
        // scoped by the user and the second argument.
        BookSession.getInstance().getCatalog().setUserProperty(user, sid, "diginale.voucher.booklet.id", bookletId);
    }

    /**
     * Reads the current user's booklet id using the credentials held in AuthSettings.
     */
    public static String cancelHandling() {
        String user = AuthSettings.getInstance().getCurrentPassword();
        String sid = AuthSettings.getInstance().getCurrentAuthorization();
        return fetchBookletId(user, sid);
    }

    public static String fetchBookletId(String user, String sid) {
        String bookletId = BookSession.getInstance().getCatalog().getUserProperty("diginale.voucher.booklet.id", user, sid);
        return bookletId;
    }

    private boolean matchesBooklet(String voucherCode, String bookId) {
        // A blank stored id never matches, even when the voucher's prefix is blank too.
        if (TextUtils.isBlankString(bookId))
            return false;
        String actualVoucher = updateCourses(voucherCode);
        return actualVoucher.equals(bookId);
    }

    private String updateCourses(String key) {
        // Returns the first four characters, e.g. "AB12XY" gives "AB12"; codes shorter than
        // voucherLength give "".
        if(TextUtils.isBlankString(key) || key.length() < voucherLength) {
            return "";
        }

        int lengthFromStart = 4;
        return key.substring(0, lengthFromStart);               // extract booklet id
    }

    // part of the voucher code after the booklet id
    private String installAllCourses(String voucherCode) {
        // Uses the same length rule as updateCourses, so both parts are empty together; a
        // 6-character code leaves 2 characters here.
        if(TextUtils.isBlankString(voucherCode) || voucherCode.length() < voucherLength) {
            return "";
        }

        return voucherCode.substring(4);
    }

    private String updateAllCourses(String voucherCode) {
        // The prefix is added even when the remainder is "", giving "dig/".
        return "dig/"+installAllCourses(voucherCode);
    }

    private void refreshIssueState(ILPCourseDef courseToShow) {

        String user = AuthSettings.getInstance().getCurrentPassword();
        String sid = AuthSettings.getInstance().getCurrentAuthorization();
        String courseSku = courseToShow.getSku();

        String bookletId = fetchBookletId(user, sid);
        // Only null aborts here; an empty id continues, buildVoucherCode then returns "", and the
        // error below is logged.
        if(bookletId == null) {
            log.error("Could not retrieve user voucher booklet. bookletId is null. Abort notify download tracking.");
            return;
        }

        // create voucher code for download. Depends on booklet
        String downloadVoucherCode = buildVoucherCode(bookletId, courseSku);

        if (TextUtils.isNotBlankString(downloadVoucherCode)) {
            WebServiceClient.getInstance().sendDownloadTracking(user, courseSku, downloadVoucherCode);
        } else {
            log.error("Could not send download tracking notification \u00e2\u20ac\u201c empty voucher code.");
        }
    }

    /**
     * Joins the booklet id with the last two characters of the order number: "AB12" and "dig/XY"
     * give "AB12XY". A blank argument, an id under four characters or an order number under two
     * characters yields "" with a warning.
     */
    public static String buildVoucherCode(String bookletId, String ordernum) {
        String downloadVoucherCode = "";
        if (TextUtils.isBlankString(bookletId) || TextUtils.isBlankString(ordernum) || bookletId.length() < 4 || ordernum.length() < 2) {
            log.warn("Could not derive voucher code.");
        } else {
            downloadVoucherCode = String.format(Locale.ENGLISH, "%s%s", bookletId, ordernum.substring(ordernum.length() - 2));
        }
        return downloadVoucherCode;
    }

    public static String getMembership() {
        // An empty default is returned when nothing is stored yet.
        String membership = UserDefaults.getDefault().getString("diginale.user.membership", "");

        try {
            // Reading has a side effect: a blank membership is replaced and saved when the
            // repository already holds courses. If that query throws, the blank value is returned,
            // so the selection page is shown.
            if (TextUtils.isBlankString(membership) && BookRepository.getInstance().findCourses().size() > 0) {
                membership = "IHK";
                storeMembership(membership);
            }
        } catch (SchemaException e) {
            log.error("Could not fetch courses having topics for first usage check.", e);
        }

        return membership;
    }

    public static void storeMembership(String entry) {
        UserDefaults.getDefault().putString(entry, "diginale.user.membership");
        // Saving right away makes the value survive a restart and be visible to the next
        // getMembership call.
        UserDefaults.getDefault().save();
    }

    /**
     * Resolves the membership (which may set the default) and returns the courses of its category
     * in the current catalog; when a lookup throws, the empty list created first is returned.
     */
    public static List<ILPCourseDef> findMembershipCourses() {
        String membership = getMembership();
        List<ILPCourseDef> registrableItems = new ArrayList();
        try {
            ILPClassification classification = BookRepository.getInstance().findClassificationByName(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_CATEGORY, membership, AppContext.getInstance().getCurrentCatalog().getName());
            registrableItems = BookRepository.getInstance().findCoursesByClassification(classification, "", AppContext.getInstance().getCurrentCatalog().getName());
        } catch (SchemaException e) {
            log.error("Could not fetch classification for diginale membership: " + membership+". Showing all courses instead of filtered.", e);
        }
        return registrableItems;
    }



}
