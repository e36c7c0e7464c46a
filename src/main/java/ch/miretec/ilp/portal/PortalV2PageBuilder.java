/*
 * Builds the HTML of the portal pages and side pops by loading HTML templates and replacing their
 * ${...} placeholders with localized labels, course and issue data, license details, account data
 * and CSS class names. A full page starts from the structure template and fills the
 * ${titleOrNavigation}, header, sub-header, ${content} and footer slots in turn, and finishPage
 * runs last. Many list and dropdown helpers take the text to fill: if it is empty they return the
 * bare fragment, otherwise they embed the fragment into a named placeholder, so one helper serves
 * both a whole page and a list returned on its own. Course state, button states, filters and
 * message boxes come from the PortalController returned by getPortal, while users, licenses,
 * mandants and catalog entries come from singletons such as BookSession, AuthSettings, AppContext
 * and BookRepository.
 */
package ch.miretec.ilp.portal;

import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.auth.LicenseFactory;
import ch.miretec.ilp.base.auth.LicenseInfo;
import ch.miretec.ilp.base.auth.ServiceUser;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.CatalogItem;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseMappingManager;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.settings.ApplicationSettings;

import com.j256.ormlite.dao.ForeignCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PortalV2PageBuilder extends PageRenderer {
    private static final Logger logger = Logger.getLogger(PortalV2PageBuilder.class);

    /**
     * Hands out the page as the PortalController through getPortal, so callers of the base type
     * get the same object this builder reads its state from.
     */
    @Override
    public WebPage getPage() {
        return getPortal();
    }

    public PortalV2PageBuilder(WebPage p) {
        super(p);
    }

    /**
     * The cast requires the WebPage given to the constructor to be a PortalController; any other
     * page type makes this call, and every render method that asks the portal for state, throw
     * ClassCastException.
     */
    public PortalController getPortal() {
        return (PortalController)super.getPage();
    }

    /**
     * The layout gets the pMyEBooksContent wrapper class. The order of the steps matters: each one
     * fills a slot that the layout or an earlier step has put in place, such as
     * ${titleOrNavigation}, ${headerAside} or ${content}. finishPage must come after all slots are
     * filled.
     */
    String renderMyEbooksPage(List<ILPCourseDef> courses, PortalPresenter.PresentationType presentation) {
        String html = createLayout("pMyEBooksContent");
        html = injectMessageBoxes(html);
        html = applyNavigationTabs(html, PortalPresenter.NavigationType.PORTAL_NAVIGATION_MY_EBOOKS);

        html = renderHeaderAside(html);
        html = renderSubHeaderSpacer(html);
        html = renderSubHeaderViewFilter(html, PortalPresenter.NavigationType.PORTAL_NAVIGATION_MY_EBOOKS, presentation, courses);
        html = renderSubHeaderSearch(html, PortalPresenter.NavigationType.PORTAL_NAVIGATION_MY_EBOOKS);

        html = renderMyContent(html, courses, presentation);
        html = renderFooterMy(html);
        html = addBodyClass(html);
        html = finishPage(html);

        return html;
    }

    /**
     * Same chain as the My eBooks page, but with the pAllEBooksContent wrapper and the all-books
     * content renderer, which can add the mandant sidebar. No footer step is called for this page.
     */
    String renderAllEbooksPage(List<ILPCourseDef> courses, MandantConfig mandant, PortalPresenter.PresentationType presentation) {
        String html = createLayout("pAllEBooksContent");
        html = injectMessageBoxes(html);
        html = applyNavigationTabs(html, PortalPresenter.NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS);

        html = renderHeaderAside(html);
        html = renderSubHeaderSpacer(html);
        html = renderSubHeaderViewFilter(html, PortalPresenter.NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS, presentation, courses);
        html = renderSubHeaderSearch(html, PortalPresenter.NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS);

        html = renderAllContent(html, courses, mandant, presentation);
        html = addBodyClass(html);
        html = finishPage(html);

        return html;
    }

    /**
     * The login page uses the plain layout, with a back-to title in place of the My/All tabs.
     * service and userName may be null; renderLoginForm falls back to the current service and
     * leaves the user name slot unfilled.
     */
    String renderLoginPage(List<AuthenticationService> serviceList, Map<String, CatalogItem> agents, AuthenticationService service, String userName) {
        String html = getLayoutTemplate();
        html = renderBackTo(html, getLocalizedText("portalV2.label.login"), "pjsBackTo");

        html = renderLoginForm(html, serviceList, agents, service, userName);
        html = finishPage(html);
        return html;
    }

    /**
     * Back-to page carrying the logout form; the title slot gets the localized logout label, and
     * the back link gets the pjsBackTo class.
     */
    public String renderLogoutPage() {
        String html = getLayoutTemplate();
        html = renderBackTo(html, getLocalizedText("portalV2.label.logout"), "pjsBackTo");
        html = renderLogoutForm(html);
        html = finishPage(html);

        return html;
    }

    /**
     * The agents map fills the agent select of the register form; an empty or null map leaves that
     * select without options.
     */
    public String renderCreateAccountPage(Map<String, CatalogItem> agents) {
        String html = getLayoutTemplate();
        html = renderBackTo(html, getLocalizedText("portalV2.label.createAccount"), "pjsBackTo");
        html = renderRegisterForm(html, agents);
        html = finishPage(html);

        return html;
    }

    /**
     * This page and the LMS page give the back link the pjsCommandDetailAccount class, while the
     * other back-to pages use pjsBackTo.
     */
    public String renderEditRegistrationPage() {
        String html = getLayoutTemplate();
        html = renderBackTo(html, getLocalizedText("portalV2.label.editRegistration"), "pjsCommandDetailAccount");
        html = renderEditRegistrationForm(html);
        html = finishPage(html);

        return html;
    }

    /**
     * The authentication entries become one block each on the account page, built by
     * renderAuthenticationEntries.
     */
    String renderAccountOverviewPage(List<ServiceUser> authenticationEntries) {
        String html = getLayoutTemplate();
        html = renderBackTo(html, getLocalizedText("portalV2.label.accountOverview"), "pjsBackTo");
        html = renderAccountPage(html, authenticationEntries);
        html = finishPage(html);

        return html;
    }

    /**
     * selectedAgent may be null; the form then shows the generic agent label and empty
     * credentials.
     */
    public String renderLmsPage(Map<String, CatalogItem> agents, CatalogItem selectedAgent) {
        String html = getLayoutTemplate();
        html = renderBackTo(html, getLocalizedText("portalV2.label.lms"), "pjsCommandDetailAccount");
        html = renderLmsForm(html, agents, selectedAgent);
        html = finishPage(html);
        return html;
    }

    /**
     * Rendering this page also adds message boxes to the portal as a side effect, see
     * renderActivationForm.
     */
    public String renderActivationPage() {
        String html = getLayoutTemplate();
        html = renderBackTo(html, getLocalizedText("portalV2.label.activate"), "pjsBackTo");
        html = renderActivationForm(html);
        html = finishPage(html);

        return html;
    }

    /**
     * Built from its own side-pop template without the page layout, so only its own placeholders
     * and finishPage apply. The two aria texts use the side-pop specific register-or-login keys,
     * while the two button labels reuse the generic login and create-account texts.
     */
    public String renderRegisterOrLoginSidePop() {
        String html = loadTemplate("templates/portalV2/portalV2SidePopRegisterOrLoginTemplate.html");

        html = replaceText("${portalV2.aria.sidePop.region}", getLocalizedText("portalV2.aria.sidePop.region.registerOrLogin"), html);
        html = replaceText("${portalV2.aria.sidePop.close}", getLocalizedText("portalV2.aria.sidePop.close.dialog"), html);

        html = fillPlaceholder("portalV2.text.sidePop.registerOrLogin.mainTitle", html);
        html = fillPlaceholder("portalV2.text.sidePop.registerOrLogin.create", html);
        html = fillPlaceholder("portalV2.text.sidePop.registerOrLogin.excerpt", html);

        html = html.replace("${portalV2.label.login}", getLocalizedText("portalV2.label.login"));
        html = html.replace("${portalV2.label.createAccount}", getLocalizedText("portalV2.label.createAccount"));

        html = finishPage(html);

        return html;
    }

    /**
     * The template comes first from the issue's own assets/issueInfoTemplate.html resource. If
     * that resource is missing or the lookup throws SchemaException, the template is loaded from
     * the URL in ILPView.issue.info.url. If both give null the result is an empty string. The URL
     * is read through getRequiredString before the resource lookup, even when the resource exists.
     */
    public String renderIssueInfo(ILPIssueDef issue) {
        String issueInfoUrl = AppProperties.getInstance().getRequiredString("ILPView.issue.info.url");

        String html = null;

        try {
            ILPResource resource = BookRepository.getInstance().getResourceByHref("assets/issueInfoTemplate.html", issue);
            if (resource != null) {
                html = resource.getDataString();
            }
        } catch (SchemaException e) {
            logger.error("Could not load issueInfo from resource", e);
        }

        if (html == null) {
            html = loadTemplate(issueInfoUrl);
        }

        if (html == null) {
            logger.warn("Could not load template for issueInfo");
            return "";
        }

        // The authors are inserted as HTML. With no publish date the date slot gets a non-breaking
        // space entity instead of a dash.
        html = html.replace("${author}", issue.getAuthorsAsHtml());

        String pubDate = issue.getPublishDate() != null ? NumberParser.formatDate(issue.getPublishDate().toDate()) : "&nbsp;";
        html = html.replace("${publishDate-year}", pubDate);

        // resolveUrl runs on the finished fragment, after all replacements.
        html = AppUtils.resolveUrl(html);

        return html;
    }

    /**
     * Side pop for one issue. Texts, dates, license data, button classes and the agent are
     * gathered first, then the issue template is filled, and applyGlobals and finishPage run last.
     * The issue state from the portal drives the status badge and all six action button classes.
     */
    protected String renderSidePopIssue(ILPIssueDef issue) {
        String html, digitalizationDate;
        String query;

        html = loadTemplate("templates/portalV2/portalV2SidePopIssueTemplate.html");

        PortalPresenter.CourseState state = getPortal().getIssueState(issue);

        String abstractTitle = "";
        String abstractText = "";
        String codeText = "";
        String productId;
        String format;
        String authZ = "-";
        String license = "-";

        // Abstract title and text stay empty strings when the issue has no abstract or the part is
        // null.
        if (issue.getIlpAbstract() != null && issue.getIlpAbstract().getTitle() != null) {
            abstractTitle = issue.getIlpAbstract().getTitle();
        }

        if (issue.getIlpAbstract() != null && issue.getIlpAbstract().getText() != null) {
            abstractText = issue.getIlpAbstract().getText();
        }

        // A print code is shown in parentheses: print code 3A gives "(3A)", and an empty code
        // gives nothing.
        if (!TextUtils.isEmpty(issue.getPrintCode())) {
            codeText = "(" + issue.getPrintCode() + ")";
        }

        // The product ID falls back in order: ISBN, then reference, then "-". An issue with no
        // ISBN and reference R1 shows R1.
        if (issue.getIsbn() != null) {
            productId = issue.getIsbn();
        } else if (issue.getReference() != null) {
            productId = issue.getReference();
        } else {
            productId = "-";
        }

        // The format label depends on the owning course: fixed layout or reflowable.
        format = getLocalizedText(issue.getCourse().isFixedLayout() ? "label.ebook.layout.fixed" : "label.ebook.layout.reflowable");

        // query first holds the publish date text, or "-" when none is set. It is reused later for
        // the edition links, after ${issuePublishDate} has already been filled.
        query = issue.getPublishDate() != null ? NumberParser.formatDate(issue.getPublishDate().toDate()) : "-";

        // The digitalization date uses the long date format; it is "-" when the issue has no ebook
        // date.
        digitalizationDate = issue.getEbookDate() != null ? NumberParser.formatDateLong(issue.getEbookDate().toDate()) : "-";

        // The license is looked up by SKU in the session catalog. With no license both authZ and
        // license keep "-".
        LicenseInfo licenseInfo = BookSession.getInstance().getCatalog().getLicenseInfo(issue.getSku());

        if (licenseInfo != null) {
            authZ = licenseInfo.getAuthorizationStateCode();
        }
        if (licenseInfo != null) {
            license = licenseInfo.getLicensingStrategyCode();
        }

        // A validity date is appended to the authorization code: code C with a date gives "C, "
        // plus the localized valid-until label plus the formatted date and time. Any exception
        // here is logged, and authZ keeps the bare code.
        try {
            Date validUntil = licenseInfo != null ? licenseInfo.getValidUntil() : null;
            if (validUntil != null) {
                authZ += ", " + Localizer.getCommon().get("label.valid.until") + NumberParser.formatDateTime(validUntil);
            }
        } catch (Exception e) {
            logger.error("Could not set validUntil", e);
        }

        // The contact block comes from the default environment of the catalog found for the
        // course's mandant ID, not from the app's current catalog item.
        CatalogItem agent = AppContext.getInstance().findCatalog(issue.getCourse().getMandantId()).getDefaultEnvironment();

        String coverImage = ApplicationSettings.getInstance().getSymbolUrl(issue.getCourse(), true);

        // Each button state from the portal yields the CSS class put on the matching button in the
        // template.
        String classNameOfButtonOpen = getPortal().getOpenButtonState(state).getValue();
        String classNameOfButtonInstall = getPortal().getInstallButtonState(state).getValue();
        String classNameOfButtonReinstall = getPortal().getReinstallButtonState(state).getValue();
        // The excerpt button also depends on the issue attribute "excerpt", which defaults to
        // false when the attribute is absent.
        String classNameOfButtonInstallExcerpt = getPortal().getInstallExcerptButtonState(state, issue.attributeBooleanForKey_defaultValue("excerpt", false)).getValue();
        String classNameOfButtonUpdate = getPortal().getUpdateButtonState(state).getValue();
        String classNameOfButtonDelete = getPortal().getIssueDeleteButtonState(issue).getValue();

        // The author heading is hidden only when there is no author text; otherwise its
        // placeholder is left for the template.
        if (TextUtils.isEmpty(issue.getAuthorsAsHtml())) {
            html = replaceText("${hideHeadingAuthor}", "pHidden", html);
        }

        // The issue side pop always hides the language heading; only the course side pop fills
        // language links.
        html = replaceText("${hideHeadingLanguage}", "pHidden", html);

        html = replaceText("${cssButtonOpen}", classNameOfButtonOpen, html);
        html = replaceText("${cssButtonInstall}", classNameOfButtonInstall, html);
        html = replaceText("${cssButtonReinstall}", classNameOfButtonReinstall, html);
        html = replaceText("${cssButtonInstallExcerpt}", classNameOfButtonInstallExcerpt, html);
        html = replaceText("${cssButtonUpdate}", classNameOfButtonUpdate, html);
        html = replaceText("${cssButtonDelete}", classNameOfButtonDelete, html);

        html = replaceText("${itemStatusCss}", state.getStatusKey(), html);
        html = replaceText("${itemStatusLabel}", getLocalizedText(state.getLabelKey()), html);

        html = replaceText("${courseTitle}", issue.getCourse().getTitle(), html);
        html = replaceText("${issueCode}", codeText, html);

        html = replaceText("${issueTitle}", issue.getTitle(), html);
        html = replaceText("${issueAbstractTitle}", abstractTitle, html);
        html = replaceText("${issueAbstract}", abstractText, html);

        html = replaceText("${itemUniqueKey}", issue.getUniqueKey(), html);
        // Primary keys are turned into text by string concatenation, so pk 17 fills the slot with
        // "17".
        html = replaceText("${issuePk}", "" + issue.getPk(), html);
        html = replaceText("${coursePk}", "" + issue.getCourse().getPk(), html);
        html = replaceText("${courseId}", issue.getCourse().getCourseId(), html);
        html = replaceText("${courseRef}", issue.getCourse().getReference(), html);

        html = replaceText("${issueAuthor}", issue.getAuthorsAsHtml(), html);
        html = replaceText("${issueProductId}", productId, html);
        html = replaceText("${issuePublishDate}", query, html);
        html = replaceText("${issueDigitalizationDate}", digitalizationDate, html);
        html = replaceText("${courseFormat}", format, html);
        html = replaceText("${issueAuthorizationState}", authZ, html);
        html = replaceText("${issueLicensingStrategy}", license, html);

        html = renderAgentContact(html, agent);
        html = replaceText("${srcIconImage}", coverImage, html);

        // Renders the issue dropdown of the owning course, with this issue's title as the main
        // label.
        html = renderSingleIssueDetailGroup(html, issue.getCourse(), issue);

        // edition links
        query = renderIssueDetailLinks("", issue);

        // When no edition link is produced, the edition heading is hidden instead of showing an
        // empty list.
        if (TextUtils.isNotEmpty(query)) {
            html = replaceText("${editionDetailLinkItems}", query, html);
        } else {
            html = replaceText("${hideHeadingEdition}", "pHidden", html);
        }

        // The product-ID label reads ISBN only when the ISBN-or-reference value passes the ISBN
        // check; otherwise the generic product ID label is used.
        String lblAccNo = TextUtils.isIsbn(issue.getIsbnOrReference()) ? "label.course.reference.ISBN" : "label.course.reference.productID";
        html = replaceText("${portalV2.text.sidePop.course.detail.productId}", Localizer.getCommon().get(lblAccNo), html);
        html = this.renderMandantLogo(html, issue.getCourse());

        // Install and delete resource buttons come from the portal's issue-based button states.
        html = renderIssueResourceActions(html, issue);

        // applyGlobals fills the labels shared with the course side pop, including the
        // course-keyed aria texts; it runs after all issue-specific slots are filled.
        html = applyGlobals(html);

        html = finishPage(html);

        return html;
    }

    /**
     * Side pop for a course. It follows the issue side pop, but adds the issue index, language
     * links, the cover, migration actions, and hides all course actions for courses without
     * issues.
     */
    protected String renderSidePopCourse(ILPCourseDef course) {
        String html, digitalizationDate;
        String query;

        html = loadTemplate("templates/portalV2/portalV2SidePopCourseTemplate.html");

        PortalPresenter.CourseState state = getPortal().getCourseState(course);

        String abstractTitle = "";
        String abstractText = "";
        String index;
        String productId;
        String format;
        String authZ = "-";
        String license = "-";

        if (course.getIlpAbstract() != null && course.getIlpAbstract().getTitle() != null) {
            abstractTitle = course.getIlpAbstract().getTitle();
        }

        if (course.getIlpAbstract() != null && course.getIlpAbstract().getText() != null) {
            abstractText = course.getIlpAbstract().getText();
        }

        // The index is an HTML list of issue titles, with excerpts marked, built by
        // renderCourseEditionsList.
        index = renderCourseEditionsList(course);

        // Unlike the issue side pop, the product ID here comes straight from getIsbnOrReference,
        // with no "-" fallback.
        productId = course.getIsbnOrReference();

        format = getLocalizedText(course.isFixedLayout() ? "label.ebook.layout.fixed" : "label.ebook.layout.reflowable");

        query = course.getPublishDate() != null ? NumberParser.formatDate(course.getPublishDate().toDate()) : "-";

        // The digitalization date is the latest ebook date across the course as given by
        // CourseSettings, not a date on the course itself.
        digitalizationDate = CourseSettings.getLatestEbookDate(course);

        LicenseInfo licenseInfo = BookSession.getInstance().getCatalog().getLicenseInfo(course.getSku());

        if (licenseInfo != null) {
            authZ = licenseInfo.getAuthorizationStateCode();
        }
        if (licenseInfo != null) {
            license = licenseInfo.getLicensingStrategyCode();
        }

        try {
            Date validUntil = licenseInfo != null ? licenseInfo.getValidUntil() : null;
            if (validUntil != null) {
                authZ += ", " + Localizer.getCommon().get("label.valid.until") + NumberParser.formatDateTime(validUntil);
            }
        } catch (Exception e) {
            logger.error("Could not set validUntil", e);
        }

        CatalogItem agent = AppContext.getInstance().findCatalog(course.getMandantId()).getDefaultEnvironment();

        String coverImage = ApplicationSettings.getInstance().getSymbolUrl(course, true);

        String classNameOfButtonOpen = getPortal().getOpenButtonState(state).getValue();
        String classNameOfButtonInstall = getPortal().getInstallButtonState(state).getValue();
        String classNameOfButtonReinstall = getPortal().getReinstallButtonState(state).getValue();
        // The excerpt install state for a course depends on whether any of its issues is an
        // excerpt.
        String classNameOfButtonInstallExcerpt = getPortal().getInstallExcerptButtonState(state, CourseAccess.hasExcerptIssue(course)).getValue();
        String classNameOfButtonUpdate = getPortal().getUpdateButtonState(state).getValue();
        String classNameOfButtonDelete = getPortal().getCourseDeleteButtonState(course).getValue();

        // A course with no issues gets every action button, the annotation group and the status
        // group set to pHidden.
        boolean enableCourseActions = !course.getIssues().isEmpty();

        if (TextUtils.isEmpty(course.getAuthorsAsHtml())) {
            html = replaceText("${hideHeadingAuthor}", "pHidden", html);
        }

        // issue-based courses show a single issue selection instead of the index
        if (!course.isIssueBasedLicensed()) {
            html = replaceText("${hideHeadingSingleIssue}", "pHidden", html);
        } else {
            // With no issue given, the single-issue dropdown shows "-" as its main label.
            // ${courseIndex} is emptied here, so the later index replacement finds no placeholder
            // and the index stays out.
            html = renderSingleIssueDetailGroup(html, course, null);
            html = fillPlaceholder("portalV2.label.singleIssue", html);
            html = replaceText("${hideHeadingIndex}", "pHidden", html);
            html = replaceText("${courseIndex}", "", html);
        }
        if (enableCourseActions) {
            // RENDER buttons as "visible" if the course has issues
            html = replaceText("${cssButtonOpen}", classNameOfButtonOpen, html);
            html = replaceText("${cssButtonInstall}", classNameOfButtonInstall, html);
            html = replaceText("${cssButtonReinstall}", classNameOfButtonReinstall, html);
            html = replaceText("${cssButtonInstallExcerpt}", classNameOfButtonInstallExcerpt, html);
            html = replaceText("${cssButtonUpdate}", classNameOfButtonUpdate, html);
            html = replaceText("${cssButtonDelete}", classNameOfButtonDelete, html);

            html = replaceText("${cssAnnotationGroup}", "pKeepAnnotationGroup", html);
            html = replaceText("${cssStatusGroup}", "pStatusGroup", html);
        } else {
            html = replaceText("${cssButtonOpen}", "pHidden", html);
            html = replaceText("${cssButtonInstall}", "pHidden", html);
            html = replaceText("${cssButtonReinstall}", "pHidden", html);
            html = replaceText("${cssButtonInstallExcerpt}", "pHidden", html);
            html = replaceText("${cssButtonUpdate}", "pHidden", html);
            html = replaceText("${cssButtonDelete}", "pHidden", html);

            html = replaceText("${cssAnnotationGroup}", "pHidden", html);
            html = replaceText("${cssStatusGroup}", "pHidden", html);
        }
        // The status badge is filled in both branches, so it still shows a status class and label
        // even when the status group is hidden.
        html = replaceText("${itemStatusCss}", state.getStatusKey(), html);
        html = replaceText("${itemStatusLabel}", getLocalizedText(state.getLabelKey()), html);

        html = replaceText("${courseTitle}", course.getTitle(), html);

        html = replaceText("${courseAbstractTitle}", abstractTitle, html);
        html = replaceText("${courseAbstract}", abstractText, html);

        html = replaceText("${itemUniqueKey}", course.getUniqueKey(), html);
        html = replaceText("${coursePk}", "" + course.getPk(), html);
        html = replaceLiteral("${courseId}", course.getCourseId(), html);
        html = replaceText("${courseRef}", course.getReference(), html);

        // Course authors are inserted as HTML, as in the issue side pop.
        html = replaceText("${courseAuthor}", course.getAuthorsAsHtml(), html);
        html = replaceText("${courseIndex}", index, html);
        html = replaceText("${courseProductId}", productId, html);
        html = replaceText("${coursePublishDate}", query, html);
        html = replaceText("${courseDigitalizationDate}", digitalizationDate, html);
        html = replaceText("${courseFormat}", format, html);
        html = replaceText("${courseAuthorizationState}", authZ, html);
        html = replaceText("${courseLicensingStrategy}", license, html);

        html = renderAgentContact(html, agent);
        html = replaceText("${srcIconImage}", coverImage, html);

        // language links
        query = renderLanguageDetailLinks("", course);

        // Language links are built from every edition sharing the course ID; with none, the
        // language heading is hidden.
        if (TextUtils.isNotEmpty(query)) {
            html = replaceText("${languageDetailLinkItems}", query, html);
        } else {
            html = replaceText("${hideHeadingLanguage}", "pHidden", html);
        }

        // edition links
        query = renderEditionDetailLinks("", course);

        // Edition links list the courses with the same ID, language and mandant; with none, the
        // edition heading is hidden.
        if (TextUtils.isNotEmpty(query)) {
            html = replaceText("${editionDetailLinkItems}", query, html);
        } else {
            html = replaceText("${hideHeadingEdition}", "pHidden", html);
        }

        String lblAccNo = TextUtils.isIsbn(course.getIsbnOrReference()) ? "label.course.reference.ISBN" : "label.course.reference.productID";
        html = replaceText("${portalV2.text.sidePop.course.detail.productId}", Localizer.getCommon().get(lblAccNo), html);
        // The course side pop shows both the cover image and the mandant logo; the issue side pop
        // shows only the logo.
        html = renderCourseCover(html, course);
        html = this.renderMandantLogo(html, course);

        // Migration actions are rendered only for courses that CourseAccess reports as fully
        // loaded.
        if (CourseAccess.isFullyLoaded(course)) {
            html = renderMigratableActions(html, course);
        }

        // Resource buttons use the course-based button states, as opposed to the issue-based ones
        // in the issue side pop.
        html = renderCourseResourceActions(html, course);

        html = applyGlobals(html);

        html = finishPage(html);

        return html;
    }


    /**
     * Side pop listing mandants as image links; it has its own template and no page layout.
     */
    String renderMandantSelection(Map<String, MandantConfig> mandants) {
        String html = loadTemplate("templates/portalV2/portalV2SidePopMandantSelectionTemplate.html");

        html = fillPlaceholder("portalV2.aria.sidePop.region.mandant", html);
        html = fillPlaceholder("portalV2.aria.sidePop.close.login", html);

        html = fillPlaceholder("portalV2.label.chooseMandant", html);
        html = renderMandantImageLinks(html, mandants);

        html = finishPage(html);

        return html;
    }

    /**
     * These list methods start from an empty string, so each helper returns its bare items, with
     * no layout or list template around them, before finishPage.
     */
    String renderMyBookList(List<ILPCourseDef> courses) {
        String html = "";
        html = renderMyListItems(html, courses);
        html = finishPage(html);
        return html;
    }

    String renderAllBookList(List<ILPCourseDef> courses) {
        String html = "";
        html = renderAllListItems(html, courses);
        html = finishPage(html);
        return html;
    }

    /**
     * The cover list always includes mandant names.
     */
    String renderCoverList(List<ILPCourseDef> courses) {
        return renderCourseList(courses, true);
    }

    String renderCourseList(List<ILPCourseDef> courses, boolean renderMandants) {
        String html = "";
        html = renderCoverItems(html, courses, renderMandants);
        html = finishPage(html);
        return html;
    }

    /**
     * Returns only the category dropdown, without the filter bar around it.
     */
    String renderCategoryFilter(List<ILPClassification> classifications) {
        String html = "";
        html = renderCategoryDropdown(html, classifications);
        html = finishPage(html);
        return html;
    }

    /**
     * Returns only the location dropdown, built from the given classifications.
     */
    String renderLocationFilter(List<ILPClassification> classifications) {
        String html = "";
        html = renderLocationDropdown(html, classifications);
        html = finishPage(html);
        return html;
    }

    /**
     * Builds the My/All tab bar into ${titleOrNavigation}. The active tab gets the selected class
     * and its selected aria text, the other tab gets an empty class and its unselected text, and
     * ${navigationType} becomes my or all. Any other navigation type leaves these placeholders in
     * the tab template unfilled.
     */
    private String applyNavigationTabs(String html, PortalPresenter.NavigationType navigation) {
        String v;

        v = loadTemplate("templates/portalV2/portalV2NavigationMyAllTemplate.html");
        v = fillPlaceholder("portalV2.label.tabs", v);
        v = fillPlaceholder("portalV2.label.myEBooks", v);
        v = fillPlaceholder("portalV2.label.allEBooks", v);

        if (navigation.equals(PortalPresenter.NavigationType.PORTAL_NAVIGATION_MY_EBOOKS)) {
            v = replaceText("${navigationType}", "my", v);
            v = replaceText("${cssMyEBooks}", "selected", v);
            v = replaceText("${cssAllEBooks}", "", v);
            v = replaceText("${portalV2.aria.myEBooks}", getLocalizedText("portalV2.aria.myEBooks.selected"), v);
            v = replaceText("${portalV2.aria.allEBooks}", getLocalizedText("portalV2.aria.allEBooks.unselected"), v);
        } else if (navigation.equals(PortalPresenter.NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS)) {
            v = replaceText("${navigationType}", "all", v);
            v = replaceText("${cssMyEBooks}", "", v);
            v = replaceText("${cssAllEBooks}", "selected", v);
            v = replaceText("${portalV2.aria.myEBooks}", getLocalizedText("portalV2.aria.myEBooks.unselected"), v);
            v = replaceText("${portalV2.aria.allEBooks}", getLocalizedText("portalV2.aria.allEBooks.selected"), v);
        }

        html = replaceText("${titleOrNavigation}", v, html);
        return html;
    }

    /**
     * Fills the same ${titleOrNavigation} slot as the tabs, so a page shows either the tabs or a
     * back-to title. backToCss is the class placed on the back link.
     */
    private String renderBackTo(String html, String title, String backToCss) {
        String v;

        v = loadTemplate("templates/portalV2/portalV2NavigationBackToTemplate.html");
        v = fillPlaceholder("portalV2.label.tabs", v);
        v = fillPlaceholder("portalV2.aria.backTo", v);
        v = replaceText("${portalV2.css.backTo}", backToCss, v);
        v = fillPlaceholder("portalV2.label.back", v);

        v = replaceText("${title}", title, v);

        html = replaceText("${titleOrNavigation}", v, html);
        return html;
    }

    /**
     * The header aside shows an account block when logged in, and otherwise a login button.
     */
    private String renderHeaderAside(String html) {
        String v;
        String userIcon;

        if (AuthSettings.getInstance().isLoggedIn()) {
            v = loadTemplate("templates/portalV2/portalV2HeaderAsideWithAccountTemplate.html");
            v = fillPlaceholder("portalV2.aria.account.open", v);
            v = fillPlaceholder("portalV2.label.account", v);
            v = fillPlaceholder("portalV2.label.accountOverview", v);

            // When the session has no current user, the fallback user is used; when both are null,
            // all user fields become empty strings.
            ILPUser user = BookSession.getInstance().getCurrentUser();
            if (null == user) user = BookSession.getInstance().getFallbackUser();

            String username = user != null ? user.getUserID() : "";
            String userFullName = user != null ? user.getFullname() : "";
            String userInitials = user != null ? user.userInitials() : "";
            String avatar = user != null ? user.getAvatar() : "";
            // A blank avatar falls back to the fixed value a45f87, the same default used by the
            // edit-registration and account pages.
            if (StringUtils.isBlank(avatar)) avatar = "a45f87";

            // A blank full name shows the user ID instead, e.g. full name "" and ID u123 display
            // u123.
            if (StringUtils.isBlank(userFullName) && !StringUtils.isBlank(username)) {
                userFullName = username;
            }

            v = replaceText("${userFullName}", userFullName, v);
            // If the user ID is blank too, the username slot gets the common localized account
            // label.
            v = replaceText("${username}", StringUtils.isBlank(username) ? Localizer.getCommon().get("label.account") : username, v);
            v = replaceText("${avatarColor}", avatar, v);
            v = replaceText("${userInitials}", userInitials, v);
            v = replacePlaceholder("portalV2.label.myAccount", v);
            userIcon = v;
        } else {
            v = loadTemplate("templates/portalV2/portalV2HeaderAsideWithLoginTemplate.html");
            v = fillPlaceholder("portalV2.aria.login", v);
            v = fillPlaceholder("portalV2.label.login", v);
            userIcon = v;
        }

        html = replaceText("${headerAside}", userIcon, html);
        return html;
    }

    /**
     * Puts the main spacer template into ${subHeaderMain}; it has no placeholders of its own to
     * fill.
     */
    private String renderSubHeaderSpacer(String html) {
        String v;

        v = loadTemplate("templates/portalV2/portalV2SubHeaderMainSpacerTemplate.html");

        html = replaceText("${subHeaderMain}", v, html);
        return html;
    }

    /**
     * The cover/list toggle marks the active view as selected; any other presentation type leaves
     * both button class slots unfilled.
     */
    protected String renderSubHeaderViewFilter(String html, PortalPresenter.NavigationType navigation, PortalPresenter.PresentationType presentation, List<ILPCourseDef> courses) {
        String v;

        v = loadTemplate("templates/portalV2/portalV2SubHeaderViewFilterTemplate.html");
        v = fillPlaceholder("portalV2.aria.viewFilter", v);
        v = fillPlaceholder("portalV2.label.cover", v);
        v = fillPlaceholder("portalV2.label.list", v);

        if (presentation.equals(PortalPresenter.PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
            v = replaceText("${cssButtonCover}", "selected", v);
            v = replaceText("${cssButtonList}", "", v);
        } else if (presentation.equals(PortalPresenter.PresentationType.PORTAL_PRESENTATION_LIST_VIEW)) {
            v = replaceText("${cssButtonCover}", "", v);
            v = replaceText("${cssButtonList}", "selected", v);
        }

        // The filter dropdowns go into the template's ${dropdowns} slot before the whole bar is
        // embedded into the page.
        v = renderFilterDropdowns(v, navigation, courses);

        html = replaceText("${subHeaderViewFilter}", v, html);
        return html;
    }

    /**
     * The search placeholder text depends on the tab: the My list and the All list each have their
     * own text, and any other navigation uses the generic key.
     */
    protected String renderSubHeaderSearch(String html, PortalPresenter.NavigationType navigation) {
        String v;

        v = loadTemplate("templates/portalV2/portalV2SubHeaderAsideCourseSearchTemplate.html");

        v = fillPlaceholder("portalV2.aria.label.searchTextEntry", v);
        v = fillPlaceholder("portalV2.aria.search.start", v);
        v = fillPlaceholder("portalV2.aria.search.delete", v);
        v = fillPlaceholder("portalV2.aria.label.searchTextEntry", v);

        if (navigation.equals(PortalPresenter.NavigationType.PORTAL_NAVIGATION_MY_EBOOKS)) {
            v = replaceText("${portalV2.label.placeholder.search}", getLocalizedText("portalV2.label.placeholder.searchMy"), v);
        } else if (navigation.equals(PortalPresenter.NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS)) {
            v = replaceText("${portalV2.label.placeholder.search}", getLocalizedText("portalV2.label.placeholder.searchAll"), v);
        } else {
            v = fillPlaceholder("portalV2.label.placeholder.search", v);
        }

        html = replaceText("${subHeaderAside}", v, html);
        return html;
    }

    /**
     * The content for My eBooks is either the cover grid with mandant names, or the list with its
     * header labels, bulk install/update/delete actions and items.
     */
    private String renderMyContent(String html, List<ILPCourseDef> courses, PortalPresenter.PresentationType presentation) {
        String value = "";
        if (presentation.equals(PortalPresenter.PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
            value = loadTemplate("templates/portalV2/portalV2ContentMyCoverTemplate.html");
            value = renderMyCoverContent(value, courses);
        } else if (presentation.equals(PortalPresenter.PresentationType.PORTAL_PRESENTATION_LIST_VIEW)) {
            value = loadTemplate("templates/portalV2/portalV2ContentMyListTemplate.html");
            value = fillPlaceholder("portalV2.label.list.title", value);
            value = fillPlaceholder("portalV2.label.list.mandant", value);
            value = fillPlaceholder("portalV2.label.list.edition", value);
            value = fillPlaceholder("portalV2.label.list.status", value);

            value = fillPlaceholder("portalV2.aria.label.selectAllCourses", value);
            value = fillPlaceholder("portalV2.label.selectAllCourses", value);
            value = fillPlaceholder("portalV2.label.install", value);
            value = fillPlaceholder("portalV2.label.update", value);
            value = fillPlaceholder("portalV2.label.delete", value);

            value = fillPlaceholder("portalV2.aria.course.installAllSelectedCourses", value);
            value = fillPlaceholder("portalV2.aria.course.updateAllSelectedCourses", value);
            value = fillPlaceholder("portalV2.aria.course.deleteAllSelectedCourses", value);

            value = fillPlaceholder("portalV2.label.progressBar.initialActivity", value);

            value = fillPlaceholder("portalV2.aria.label.keepAnnotationForAll", value);
            value = fillPlaceholder("portalV2.label.keepAnnotation", value);

            // build items:
            try {
                // If building the items throws, the error is logged and the list template stays
                // without its items.
                value = renderMyListItems(value, courses);
            } catch (Exception e) {
                logger.error("Could not fill contents of courses: ", e);
            }
        } else {
            // An unhandled presentation type leaves value empty, so ${content} is replaced with
            // nothing apart from the labels filled below.
            logger.warn("Given presentation type is not handled to fillContentMy: " + presentation.getKey());
        }

        // These labels are filled after the branch, so they apply to either content template.
        value = fillPlaceholder("portalV2.aria.action.cancelProcessing", value);
        value = fillPlaceholder("portalV2.label.action.cancelProcessing", value);

        value = fillPlaceholder("portalV2.label.showFreeAvailableCourses", value);
        value = fillPlaceholder("portalV2.label.hideFreeAvailableCourses", value);


        html = replaceText("${content}", value, html);
        return html;
    }

    /**
     * For All eBooks, covers are built without mandant names, and list items show the author
     * instead of mandant, edition and status.
     */
    private String renderAllContent(String html, List<ILPCourseDef> courses, MandantConfig mandant, PortalPresenter.PresentationType presentation) {
        String value = "";
        if (presentation.equals(PortalPresenter.PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
            value = loadTemplate("templates/portalV2/portalV2ContentAllCoverTemplate.html");
            value = renderCoverItems(value, courses, false);
        } else if (presentation.equals(PortalPresenter.PresentationType.PORTAL_PRESENTATION_LIST_VIEW)) {
            value = loadTemplate("templates/portalV2/portalV2ContentAllListTemplate.html");
            value = fillPlaceholder("portalV2.label.list.title", value);
            value = fillPlaceholder("portalV2.label.list.author", value);
            // build items:
            value = renderAllListItems(value, courses);
        }

        // check, if we have to render the mandant sidebar
        if (mandant != null && isPortalMode()) {
            // isPortalMode is the portal's mandant-selection flag; the aside goes into the content
            // template's ${contentAside}.
            value = renderMandantAside(value, mandant);
        }

        html = replaceText("${content}", value, html);
        return html;
    }

    /**
     * Builds one list row per course from the row template. Issue-based courses get their issue
     * rows nested inside the row, while other courses have the issue toggle hidden.
     */
    private String renderMyListItems(String html, List<ILPCourseDef> courses) {
        StringBuffer sb = new StringBuffer(500);
        String template = loadTemplate("templates/portalV2/portalV2ContentMyListItemTemplate.html");

        // The single-course case unfolds the issue rows: with exactly one course the issues are
        // visible and the caret points up, and with 0 or 2+ courses they are hidden and the caret
        // points down.
        boolean theOnlySingleCourse = (courses.size() == 1);

        String item;
        for (ILPCourseDef course : courses) {
            int pk = course.getPk();

            String title = "";
            if (course.getIlpAbstract() != null && course.getIlpAbstract().getTitle() != null) {
                title = course.getIlpAbstract().getTitle();
            }

            String coverImage = ApplicationSettings.getInstance().getSymbolUrl(course, true);

            // The mandant name comes from the registry by the course's mandant ID.
            String mandantTitle = AppContext.getInstance().getMandantRegistry().getMandant(course.getMandantId()).getName();

            PortalPresenter.CourseState state = getPortal().getCourseState(course);
            String css = state.getStatusKey();
            String label = Localizer.getCommon().get(state.getLabelKey());

            item = template.replace("${coursePk}", "" + pk);

            item = item.replace("${courseId}", course.getCourseId());
            item = item.replace("${courseRef}", course.getReference());
            item = item.replace("${itemUniqueKey}", course.getUniqueKey());
            item = replaceText("${srcIconImage}", coverImage, item);
            item = item.replace("${itemTitle}", course.getTitle());

            item = replaceText("${itemSubTitle}", title, item);
            item = replaceText("${itemMandant}", mandantTitle, item);
            // The edition goes in via string concatenation, so a numeric edition 2 shows as "2".
            item = replaceText("${itemEdition}", "" + course.getEdition(), item);
            item = replaceText("${itemEditionPrintCode}", course.getPrintCode(), item);
            item = item.replace("${itemStatusCss}", css);
            item = item.replace("${itemStatusLabel}", label);

            // branch into course presentation over issue presentation here
            if (course.isIssueBasedLicensed()) {
                // reset the issues before listing them
                course.setIssues(null);
                // theOnlySingleCourse is passed as doFold, so it decides whether the issue rows
                // start visible.
                item = renderMyIssueItems(item, course.getIssues(), theOnlySingleCourse);

                // expand caret direction to sibling count
                if (theOnlySingleCourse) {
                    item = replaceText("${caretUpOrDown}", "up", item);
                } else {
                    item = replaceText("${caretUpOrDown}", "down", item);
                }

            } else {
                // hide caret
                item = replaceText("${pHideToggleIssueListItems}", "pHidden", item);
            }

            sb.append(item);
        }

        // With empty input the rows themselves are returned, as used by renderMyBookList;
        // otherwise they fill ${contentListItems} of the list template.
        if (TextUtils.isEmpty(html)) {
            html = sb.toString();
        } else {
            html = replaceText("${contentListItems}", sb.toString(), html);
        }

        return html;
    }

    /**
     * Builds the nested issue rows of one issue-based course; doFold selects pVisible or pHidden
     * for every row.
     */
    private String renderMyIssueItems(String html, Collection<ILPIssueDef> issues, boolean doFold) {
        StringBuffer sb = new StringBuffer(500);
        String template = loadTemplate("templates/portalV2/portalV2ContentMyListIssueItemTemplate.html");

        // An empty collection returns the input unchanged, so ${contentListIssueItems} in the row
        // is left unfilled.
        if (issues.size() < 1) {
            return html;
        }

        Collection<ILPIssueDef> issuesToDisplay;
        boolean issueLicenseLimited;

        // The mandant title is taken once, from the first issue's course, and used for every row.
        ILPIssueDef firstIssue = issues.iterator().next();
        String mandantId = firstIssue.getCourse().getMandantId();
        String mandantTitle = AppContext.getInstance().getMandantRegistry().getMandant(mandantId).getName();

        // When the registry flag RESTRICT_TO_LICENSED_ISSUES is set, only the issues the
        // repository reports as available are listed; the flag defaults to false.
        issueLicenseLimited = AppContext.getInstance().getMandantRegistry().getBooleanValue("RESTRICT_TO_LICENSED_ISSUES", false);

        if (issueLicenseLimited) {
            issuesToDisplay = BookRepository.getInstance().filterAvailableIssues(issues);
        } else {
            // include all
            issuesToDisplay = issues;
        }

        String item, title, label, css;
        String visOrHidden = doFold ? "pVisible" : "pHidden";

        for (ILPIssueDef issue : issuesToDisplay) {
            // Each issue is rendered inside its own try block, so one failing issue is logged and
            // skipped while the others still appear.
            try {
                int pk = issue.getPk();
                String courseId = issue.getCourse().getCourseId();
                String reference = issue.getCourse().getReference();

                String uniqueKey = issue.getUniqueKey();

                title = "";
                if (issue.getIlpAbstract() != null && issue.getIlpAbstract().getTitle() != null) {
                    title = issue.getIlpAbstract().getTitle();
                }

                // set status/progress
                PortalPresenter.CourseState state = getPortal().getIssueState(issue);
                css = state.getStatusKey();
                label = Localizer.getCommon().get(state.getLabelKey());

                item = template.replace("${portalV2.aria.label.selectIssue}", Localizer.getCommon().get("portalV2.aria.label.selectIssue"));
                item = item.replace("${issuePk}", "" + pk);
                item = item.replace("${itemUniqueKey}", uniqueKey);
                item = item.replace("${coursePk}", "" + issue.getCourse().getPk());
                item = item.replace("${courseId}", courseId);
                item = item.replace("${courseRef}", reference);
                item = item.replace("${itemTitle}", issue.getTitle());

                item = replaceText("${itemSubTitle}", title, item);
                item = replaceText("${itemMandant}", mandantTitle, item);
                // Unlike the course rows, the issue edition is inserted as is, with no conversion.
                item = replaceText("${itemEdition}", issue.getEdition(), item);
                item = replaceText("${itemEditionPrintCode}", issue.getPrintCode(), item);

                item = item.replace("${itemStatusCss}", css);
                item = item.replace("${itemStatusLabel}", label);

                item = item.replace("${visibleOrHiddenCss}", visOrHidden);

                sb.append(item);
            } catch (Exception e) {
                logger.error("Could not add issue: " + issue, e);
            }
        }

        // Empty input returns the bare rows; otherwise they fill ${contentListIssueItems} of the
        // course row.
        if (TextUtils.isEmpty(html)) {
            html = sb.toString();
        } else {
            html = replaceText("${contentListIssueItems}", sb.toString(), html);
        }


        return html;
    }

    /**
     * Rows for the All list carry the author and only the status class, with no status label,
     * mandant or edition.
     */
    private String renderAllListItems(String html, List<ILPCourseDef> courses) {
        StringBuffer sb = new StringBuffer(500);
        String template = loadTemplate("templates/portalV2/portalV2ContentAllListItemTemplate.html");

        String item;
        for (ILPCourseDef course : courses) {
            int pk = course.getPk();
            String courseId = course.getCourseId();
            String reference = course.getReference();
            String uniqueKey = course.getUniqueKey();

            String title = "";
            if (course.getIlpAbstract() != null && course.getIlpAbstract().getTitle() != null) {
                title = course.getIlpAbstract().getTitle();
            }

            String coverImage = ApplicationSettings.getInstance().getSymbolUrl(course, true);

            String author = course.getAuthorsAsHtml();

            String css = getPortal().getCourseState(course).getStatusKey();

            // The key placeholders are filled with plain String.replace, which swaps every
            // occurrence in the row template.
            item = template.replace("${coursePk}", "" + pk).replace("${courseId}", courseId).replace("${courseRef}", reference).replace("${itemUniqueKey}", uniqueKey);
            item = replaceText("${srcIconImage}", coverImage, item);
            item = item.replace("${itemTitle}", course.getTitle());
            item = replaceText("${itemSubTitle}", title, item);
            item = replaceText("${itemAuthor}", author, item);

            item = item.replace("${itemStatusCss}", css);

            sb.append(item);
        }

        if (TextUtils.isEmpty(html)) {
            html = sb.toString();
        } else {
            html = replaceText("${contentListItems}", sb.toString(), html);
        }
        return html;
    }

    /**
     * Builds one cover tile per course. renderMandants decides whether the mandant name is looked
     * up and filled; it is true for My eBooks and the cover list, and false for All eBooks.
     */
    protected String renderCoverItems(String html, List<ILPCourseDef> courses, boolean renderMandants) {
        String template = loadTemplate("templates/portalV2/portalV2ContentCoverItemTemplate.html");
        StringBuffer sb = new StringBuffer(500);

        String item;
        for (ILPCourseDef course : courses) {
            int pk = course.getPk();
            String courseId = course.getCourseId();
            String reference = course.getReference();
            String uniqueKey = course.getUniqueKey();

            // Title and subtitle come from the portal-or-course accessors, not from the abstract
            // used by the list rows.
            String subtitle = course.portalOrCourseSubTitle();

            // Tiles use the cover image URL, while list rows use the symbol URL.
            String coverImage = ApplicationSettings.getInstance().getCoverImageUrl(course);

            String css = getPortal().getCourseState(course).getStatusKey();

            item = template.replace("${coursePk}", "" + pk);
            item = item.replace("${courseId}", courseId);
            item = item.replace("${courseRef}", reference);
            item = item.replace("${itemUniqueKey}", uniqueKey);
            item = replaceText("${srcCoverImage}", coverImage, item);
            item = item.replace("${courseTitle}", course.portalOrCourseTitle());
            item = replaceText("${courseSubtitle}", subtitle, item);

            item = item.replace("${itemStatusCss}", css);

            if (renderMandants) {
                String mandantName = AppContext.getInstance().getMandantRegistry().getMandant(course.getMandantId()).getName();
                item = replaceText("${courseMandant}", mandantName, item);
            }

            sb.append(item);
        }

        // Empty input returns the tiles alone; otherwise they fill ${contentCoverItems}.
        if (TextUtils.isEmpty(html)) {
            html = sb.toString();
        } else {
            html = replaceText("${contentCoverItems}", sb.toString(), html);
        }

        return html;
    }

    /**
     * The My eBooks cover grid always shows mandant names.
     */
    private String renderMyCoverContent(String html, List<ILPCourseDef> courses) {
        return renderCoverItems(html, courses, true);
    }

    /**
     * The mandant sidebar shows the mandant cover and the contact of the mandant's default
     * environment. Missing contact values default to empty strings.
     */
    private String renderMandantAside(String html, MandantConfig mandant) {
        String v;

        v = loadTemplate("templates/portalV2/portalV2ContentAsideMandantTemplate.html");
        v = replacePlaceholder("portalV2.label.mandantSelection", v);

        String imageUrl = ApplicationSettings.getInstance().getMandantCoverUrl(mandant);

        CatalogItem env = mandant.getDefaultEnvironment();

        v = replaceText("${srcMandantCover}", imageUrl, v);

        v = replaceText("${agentName}", env.getDescription(), v);
        v = replaceText("${agentAddress}", env.getValue("POSTAL_ADDRESS", ""), v);
        v = replaceText("${agentPhone}", env.getValue("SUPPORT_PHONE", ""), v);
        v = replaceText("${agentEmail}", env.getValue("SUPPORT_EMAIL", ""), v);
        v = v.replace("${agentWeb}", env.getValue("SUPPORT_WEB", ""));

        html = replaceText("${contentAside}", v, html);
        return html;
    }

    /**
     * Builds the login form. The user name is prefilled only when given, and the service defaults
     * to the current one. The service chooser and the agent select are filled only when their
     * inputs are non-empty.
     */
    private String renderLoginForm(String html, List<AuthenticationService> serviceList, Map<String, CatalogItem> agents, AuthenticationService service, String userName) {
        String value;

        value = loadTemplate("templates/portalV2/portalV2ContentLoginTemplate.html");
        value = fillPlaceholder("portalV2.label.authentificationWith", value);
        value = fillPlaceholder("portalV2.label.change", value);
        value = replacePlaceholder("portalV2.email", value);
        value = replacePlaceholder("portalV2.password", value);
        value = fillPlaceholder("portalV2.label.login", value);
        value = fillPlaceholder("portalV2.label.createAccount", value);
        value = replacePlaceholder("portalV2.label.passwordForgotten", value);


        if (TextUtils.isNotEmpty(userName)) {
            value = replaceText("${username}", userName, value);
        }


        // The service is defaulted before the service list is rendered, so the current service
        // shows as selected when the caller passes none.
        if (service == null) service = AuthSettings.getInstance().getCurrentService();

        if (serviceList != null && serviceList.size() > 0) {
            value = fillPlaceholder("portalV2.label.authenticationOn", value);
            value = renderAuthenticationServices(value, serviceList, service);
        }

        if (agents != null && !agents.isEmpty()) {
            value = value.replace("${portalV2.label.agent}", getLocalizedText("portalV2.label.agent"));
            value = renderAgentConfigItems(value, agents);
        }

        // With an empty layout the form is returned alone; otherwise it fills ${content}.
        if (html.length() == 0) {
            html = value;
        } else {
            html = replaceText("${content}", value, html);
        }

        return html;
    }

    /**
     * Renders one selectable entry per authentication service, showing the logo of its mandant
     * config, its service URL as name, its ID, and whether it takes a password.
     */
    private String renderAuthenticationServices(String html, List<AuthenticationService> serviceList, AuthenticationService service) {
        String v, cssSelected;

        v = loadTemplate("templates/portalV2/portalV2ContentLoginAuthenticationServiceItemTemplate.html");
        StringBuffer sb = new StringBuffer(500);

        for (AuthenticationService item : serviceList) {
            // A service whose mandant has no cover URL is logged and gets an empty logo source,
            // but it is still listed.
            String src = ApplicationSettings.getInstance().getMandantCoverUrl(item.getConfig());

            if (StringUtils.isEmpty(src)) {
                logger.error("No mandant cover image found for mandant: " + item.getConfig());
                src = "";
            }

            cssSelected = "";

            // An entry is selected when it equals the given service. With no service given, every
            // entry that requires SSL is selected, so two SSL services both get the selected
            // class.
            if ((service != null && service.equals(item)) || (service == null && item.isSslRequired())) {
                cssSelected = "selected";
            }

            String name = item.getServiceUrl();
            String id = item.getServiceId();

            // requiresCredentials is the string "true" or "false", depending on whether the
            // service supports password login.
            String dataCredentials = item.supportsPasswordLogin() ? "true" : "false";

            String itemHtml;
            itemHtml = v.replace("${cssSelected}", cssSelected);
            itemHtml = itemHtml.replace("${authenticationServiceId}", id);
            itemHtml = itemHtml.replace("${srcAuthenticationServiceLogo}", src);
            itemHtml = itemHtml.replace("${authenticationServiceName}", name);
            itemHtml = itemHtml.replace("${requiresCredentials}", dataCredentials);
            sb.append(itemHtml);
        }

        // Empty input returns the entries alone; otherwise they fill
        // ${authenticationServiceItems}.
        if (html.length() == 0) {
            html = sb.toString();
        } else {
            html = replaceText("${authenticationServiceItems}", sb.toString(), html);
        }

        return html;
    }

    /**
     * One block per linked account: the provider is the service URL, the e-mail is the stored user
     * name, and the service ID is for the change-password action.
     */
    private String renderAuthenticationEntries(String html, List<ServiceUser> authenticationEntries) {
        String v;

        v = loadTemplate("templates/portalV2/portalV2ContentAccountAuthenticationItemTemplate.html");
        StringBuffer sb = new StringBuffer(500);

        for (ServiceUser item : authenticationEntries) {
            String provider = item.getService().getServiceUrl();
            String email = item.getUserName();
            String id = item.getService().getServiceId();
            String entryHtml;

            entryHtml = v.replace("${portalV2.label.authenticatedOn}", getLocalizedText("portalV2.label.authenticatedOn"));
            entryHtml = entryHtml.replace("${authenticationServiceName}", provider);
            entryHtml = entryHtml.replace("${authenticationEmail}", email);
            entryHtml = entryHtml.replace("${authenticationServiceId}", id);

            entryHtml = replacePlaceholder("portalV2.aria.changePassword", entryHtml);
            entryHtml = replacePlaceholder("portalV2.label.changePassword", entryHtml);

            sb.append(entryHtml);
        }

        // Empty input returns the blocks alone; otherwise they fill ${authenticationEntryItems}.
        if (html.length() == 0) {
            html = sb.toString();
        } else {
            html = replaceText("${authenticationEntryItems}", sb.toString(), html);
        }
        return html;
    }

    /**
     * The logout form has an intro and three sections, each with a title and a message: unregister
     * licenses, delete local annotations, and delete remote annotations.
     */
    private String renderLogoutForm(String html) {
        String value;

        value = loadTemplate("templates/portalV2/portalV2ContentFormLogoutTemplate.html");

        value = value.replace("${portalV2.title.logout.intro}",getLocalizedText("portalV2.title.logout.intro"));

        value = value.replace("${portalV2.title.logout.unregister.licenses}",getLocalizedText("portalV2.title.logout.unregister.licenses"));
        value = value.replace("${portalV2.message.logout.unregister.licenses}",getLocalizedText("portalV2.message.logout.unregister.licenses"));

        value = value.replace("${portalV2.title.logout.delete.local.annotations}",getLocalizedText("portalV2.title.logout.delete.local.annotations"));
        value = value.replace("${portalV2.message.logout.delete.local.annotations}",getLocalizedText("portalV2.message.logout.delete.local.annotations"));

        value = value.replace("${portalV2.title.logout.delete.remote.annotations}",getLocalizedText("portalV2.title.logout.delete.remote.annotations"));
        value = value.replace("${portalV2.message.logout.delete.remote.annotations}",getLocalizedText("portalV2.message.logout.delete.remote.annotations"));


        value = value.replace("${portalV2.label.logout}", getLocalizedText("portalV2.label.logout"));

        // Used both alone and inside the layout: with an empty layout the form itself is returned.
        if (html.length() == 0) {
            html = value;
        } else {
            html = replaceText("${content}", value, html);
        }

        return html;
    }

    /**
     * Builds the register form: credentials, personal data, salutation, country and function
     * options, coupon, newsletter, terms of use, the authentication service chooser and the agent
     * select.
     */
    private String renderRegisterForm(String html, Map<String, CatalogItem> agents) {

        String v;

        v = loadTemplate("templates/portalV2/portalV2ContentRegisterTemplate.html");

        // credentials
        String userEmail = AuthSettings.getInstance().getCurrentPassword();
        String userPassword;

        // When a value is stored, the password field gets the fixed marker text instead of any
        // real value; otherwise it stays empty.
        if (TextUtils.isEmpty(userEmail)) {
            userPassword = "";
        } else {
            userPassword = "knownButUnneccessary";
        }

        v = v.replace("${portalV2.email}", getLocalizedText("portalV2.email"));
        v = v.replace("${portalV2.password}", getLocalizedText("portalV2.password"));
        v = v.replace("${portalV2.firstName}", getLocalizedText("portalV2.firstName"));
        v = v.replace("${portalV2.lastName}", getLocalizedText("portalV2.lastName"));

        v = v.replace("${userEmail}", userEmail);
        v = v.replace("${userPassword}", userPassword);

        // validation inline hints
        v = v.replace("${message.validation.password.failed}", getLocalizedText("message.validation.password.failed"));
        v = v.replace("${message.validation.email.failed}", getLocalizedText("message.validation.email.failed"));
        v = v.replace("${message.validation.failed.empty}", getLocalizedText("message.validation.failed.empty"));

        // right column
        v = fillPlaceholder("portalV2.text.sidePop.register.chooseYourAvatar", v);

        // voucher / activation code in register wizard
        v = fillPlaceholder("portalV2.text.addCoupon", v);
        v = fillPlaceholder("portalV2.aria.couponCode", v);
        v = fillPlaceholder("portalV2.label.placeholder.couponCode", v);
        v = replacePlaceholder("portalV2.label.additionalCoupon", v);

        v = fillPlaceholder("portalV2.aria.label.subscribeNewsletter", v);
        v = fillPlaceholder("portalV2.label.iSubscribeNewsletter", v);

        v = replacePlaceholder("portalV2.title.cloud.activation.suggestion", v);

        // terms of use
        v = fillPlaceholder("portalV2.aria.label.acceptTermsOfUse", v);
        v = fillPlaceholder("portalV2.label.iAcceptTermsOfUse", v);
        v = fillPlaceholder("portalV2.label.createAccount", v);

        v = v.replace("${portalV2.label.editRegistrationOnline}", getLocalizedText("portalV2.label.editRegistrationOnline"));

        v = v.replace("${portalV2.label.salutation}", getLocalizedText("portalV2.label.salutation"));

        v = v.replace("${portalV2.label.gender.female}", getLocalizedText("portalV2.label.gender.female"));
        v = v.replace("${portalV2.label.gender.male}", getLocalizedText("portalV2.label.gender.male"));

        v = v.replace("${portalV2.label.address}", getLocalizedText("portalV2.label.address"));
        v = v.replace("${portalV2.label.postcode}", getLocalizedText("portalV2.label.postcode"));
        v = v.replace("${portalV2.label.city}", getLocalizedText("portalV2.label.city"));
        v = v.replace("${portalV2.label.country}", getLocalizedText("portalV2.label.country"));

        v = v.replace("${portalV2.label.country.austria}", getLocalizedText("portalV2.label.country.austria"));
        v = v.replace("${portalV2.label.country.germany}", getLocalizedText("portalV2.label.country.germany"));
        v = v.replace("${portalV2.label.country.italy}", getLocalizedText("portalV2.label.country.italy"));
        v = v.replace("${portalV2.label.country.liechtenstein}", getLocalizedText("portalV2.label.country.liechtenstein"));
        v = v.replace("${portalV2.label.country.luxembourg}", getLocalizedText("portalV2.label.country.luxembourg"));
        v = v.replace("${portalV2.label.country.switzerland}", getLocalizedText("portalV2.label.country.switzerland"));

        v = v.replace("${portalV2.label.telephone}", getLocalizedText("portalV2.label.telephone"));

        v = v.replace("${portalV2.label.organisation}", getLocalizedText("portalV2.label.organisation"));
        v = v.replace("${portalV2.label.function}", getLocalizedText("portalV2.label.function"));
        v = v.replace("${portalV2.label.function.student}", getLocalizedText("portalV2.label.function.student"));
        v = v.replace("${portalV2.label.function.teacher}", getLocalizedText("portalV2.label.function.teacher"));
        v = v.replace("${portalV2.label.function.master}", getLocalizedText("portalV2.label.function.master"));
        v = v.replace("${portalV2.label.function.instructor}", getLocalizedText("portalV2.label.function.instructor"));
        v = v.replace("${portalV2.label.function.other}", getLocalizedText("portalV2.label.function.other"));

        // Mandant
        AuthenticationService authenticationService = AuthSettings.getInstance().getCurrentService();
        List<AuthenticationService> serviceList = AuthSettings.getInstance().getAuthenticationServices();
        v = renderAuthenticationServices(v, serviceList, authenticationService);

        // The agent select is filled only when agents are given.
        if (agents != null && !agents.isEmpty()) {
            v = v.replace("${portalV2.label.agent}", getLocalizedText("portalV2.label.agent"));
            v = renderAgentConfigItems(v, agents);
        }

        html = replaceText("${content}", v, html);

        return html;
    }

    /**
     * Builds the profile edit form, prefilled from the current session user, with the avatar
     * choice, newsletter and terms-of-use checkboxes, and the service chooser.
     */
    private String renderEditRegistrationForm(String html) {

        String v, avatar;

        v = loadTemplate("templates/portalV2/portalV2ContentEditRegistrationTemplate.html");

        ILPUser user = BookSession.getInstance().getCurrentUser();
        String username = user != null ? user.getUserID() : "";
        String userFirstName = user != null ? user.getFirstname() : "";
        String userLastName = user != null ? user.getLastname() : "";
        String userInitials = user != null ? user.userInitials() : "";
        avatar = user != null ? user.getAvatar() : "";
        // A blank avatar falls back to a45f87, as in the header.
        if (StringUtils.isBlank(avatar)) avatar = "a45f87";

        boolean isProfileIncomplete = getPortal().isProfileIncomplete();

        // A complete profile gets the pjsRemoveBlock class, and an incomplete one gets none.
        String removeBlockClass = isProfileIncomplete ? "":"pjsRemoveBlock";

        // terms of use
        boolean isSlaAccepted = AuthSettings.getInstance().isSlaAccepted();

        v = v.replace("${portalV2.firstName}", getLocalizedText("portalV2.firstName"));
        v = v.replace("${portalV2.lastName}", getLocalizedText("portalV2.lastName"));

        v = v.replace("${username}", username);
        v = v.replace("${userFirstName}", userFirstName);
        v = v.replace("${userLastName}", userLastName);
        v = v.replace("${userInitials}", userInitials);
        v = v.replace("${removeBlockCss}", removeBlockClass);

        // The avatar picks which avatar option is marked: avatar a45f87 turns ${a45f87selected}
        // into "selected". The other avatar placeholders are not replaced here.
        v = v.replace("${" + avatar + "selected}", "selected");

        v = fillPlaceholder("portalV2.text.sidePop.register.chooseYourAvatar", v);

        v = fillPlaceholder("portalV2.aria.label.subscribeNewsletter", v);
        v = fillPlaceholder("portalV2.label.iSubscribeNewsletter", v);

        // "not clickable" otherwise aria message
        v = replaceLiteral("${acceptTermsOfUseDisabled}", isSlaAccepted ? "disabled" : "", v);
        // Once the terms are accepted, the checkbox is both disabled and checked; before that,
        // both slots are empty.
        v = replaceText("${acceptTermsOfUseChecked}", isSlaAccepted ? "checked" : "", v);

        v = fillPlaceholder("portalV2.aria.label.acceptTermsOfUse", v);
        v = fillPlaceholder("portalV2.label.iAcceptTermsOfUse", v);

        v = fillPlaceholder("portalV2.label.update", v);

        v = v.replace("${portalV2.label.editRegistrationOnline}", getLocalizedText("portalV2.label.editRegistrationOnline"));

        v = v.replace("${portalV2.label.organisation}", getLocalizedText("portalV2.label.organisation"));
        v = v.replace("${portalV2.label.function}", getLocalizedText("portalV2.label.function"));
        v = v.replace("${portalV2.label.function.student}", getLocalizedText("portalV2.label.function.student"));
        v = v.replace("${portalV2.label.function.teacher}", getLocalizedText("portalV2.label.function.teacher"));
        v = v.replace("${portalV2.label.function.master}", getLocalizedText("portalV2.label.function.master"));
        v = v.replace("${portalV2.label.function.instructor}", getLocalizedText("portalV2.label.function.instructor"));
        v = v.replace("${portalV2.label.function.other}", getLocalizedText("portalV2.label.function.other"));

        // Mandant
        AuthenticationService authenticationService = AuthSettings.getInstance().getCurrentService();
        List<AuthenticationService> serviceList = AuthSettings.getInstance().getAuthenticationServices();
        // As in the register form, all authentication services are listed, with the current one
        // selected.
        v = renderAuthenticationServices(v, serviceList, authenticationService);

        html = replaceText("${content}", v, html);

        return html;
    }

    /**
     * Builds the account overview: user identity and avatar, account actions, the coupon field
     * tied to the current service, and one block per linked authentication.
     */
    private String renderAccountPage(String html, List<ServiceUser> authenticationEntries) {
        String v;

        v = loadTemplate("templates/portalV2/portalV2ContentAccountTemplate.html");

        ILPUser user = BookSession.getInstance().getCurrentUser();
        String username = user != null ? user.getUserID() : "";
        String userFullName = user != null ? user.getFullname() : "";

        // The full name is cleared when it equals the user ID, e.g. full name u123 and ID u123
        // show only the ID.
        if (userFullName.equals(username)) {
            userFullName = "";
        }

        String userInitials = user != null ? user.userInitials() : "";
        String avatar = user != null ? user.getAvatar() : "";
        if (StringUtils.isBlank(avatar)) avatar = "a45f87";

        // Only a null full name gets the account label; an empty one stays empty.
        v = v.replace("${userFullName}", userFullName == null ? Localizer.getCommon().get("label.account"): userFullName);
        v = v.replace("${username}", username);
        v = v.replace("${userInitials}", userInitials);
        v = v.replace("${avatarColor}", avatar);

        v = fillPlaceholder("portalV2.aria.changePassword", v);
        v = fillPlaceholder("portalV2.label.changePassword", v);

        v = fillPlaceholder("portalV2.aria.logout", v);
        v = fillPlaceholder("portalV2.label.logout", v);

        v = fillPlaceholder("portalV2.aria.lms", v);
        v = fillPlaceholder("portalV2.label.lms", v);

        v = v.replace("${portalV2.label.aria.refreshAccount}",getLocalizedText("portalV2.label.aria.refreshAccount"));
        v = replacePlaceholder("portalV2.label.refreshAccountAndLicenses", v);

        v = replacePlaceholder("portalV2.label.activateEbookCode", v);

        v = fillPlaceholder("portalV2.text.account.userDetail", v);

        v = v.replace("${portalV2.label.account.changeUserDetail}",getLocalizedText("portalV2.label.account.changeUserDetail"));

        v = fillPlaceholder("portalV2.aria.label.updateUserDetail", v);

        v = fillPlaceholder("portalV2.aria.authenticationOnOthers", v);
        v = fillPlaceholder("portalV2.label.authenticationOnOthers", v);

        // voucher / activation code
        {
            // The coupon form is tied to the service ID of the current authentication service.
            AuthenticationService currentService = AuthSettings.getInstance().getCurrentService();

            v = replaceText("${authenticationServiceId}", currentService.getServiceId(), v);

            v = v.replace("${portalV2.label.insertCouponCode}",getLocalizedText("portalV2.label.insertCouponCode"));
            v = fillPlaceholder("portalV2.label.placeholder.couponCode", v);
            v = v.replace("${portalV2.label.activateCoupon}", getLocalizedText("portalV2.label.activateCoupon"));
        }

        // authentication entries
        v = renderAuthenticationEntries(v, authenticationEntries);

        // The account body goes into the layout's ${content}.
        html = replaceText("${content}", v, html);

        return html;
    }

    /**
     * Builds the LMS credentials form. With an agent, its name marks the current choice, its
     * description becomes the dropdown label, and its stored LMS user name and password are
     * prefilled.
     */
    private String renderLmsForm(String html, Map<String, CatalogItem> agents, CatalogItem lmsAgent) {
        String value;

        value = loadTemplate("templates/portalV2/portalV2ContentLmsTemplate.html");

        String dropdownLabel = getLocalizedText("portalV2.label.agent");

        String lmsUsername = "";
        String lmsPassword = "";
        if (lmsAgent != null) {
            value = replaceText("${currentLmsAgentId}", lmsAgent.getName(), value);
            dropdownLabel = lmsAgent.getDescription();
            lmsUsername = AuthSettings.getInstance().getLmsUsername(lmsAgent.getName());
            lmsPassword = AuthSettings.getInstance().getLmsPassword(lmsAgent.getName());
        }

        // Missing stored credentials become empty strings so the field values never receive null.
        if (lmsUsername == null) {
            lmsUsername = "";
        }
        if (lmsPassword == null) {
            lmsPassword = "";
        }

        // credentials can only be entered if the agent has an LMS login URL
        String disable = (AuthSettings.getInstance().hasLmsLoginUrl(lmsAgent)) ? "" : "disabled";

        // The credential fields get "disabled" unless AuthSettings reports an LMS login URL for
        // the agent.
        value = replaceText("${dropdownMainLabel}", dropdownLabel, value);

        value = replacePlaceholder("portalV2.username", value);
        value = replacePlaceholder("portalV2.password", value);
        value = replacePlaceholder("label.store", value);
        value = replaceLiteral("${lmsUsername}", lmsUsername, value);
        value = replaceLiteral("${lmsPassword}", lmsPassword, value);
        value = replaceText("${disableUsername}", disable, value);
        value = replaceText("${disablePassword}", disable, value);

        // All agents are listed as options, whichever one is current.
        value = renderAgentConfigItems(value, agents);

        html = replaceText("${content}", value, html);

        return html;
    }

    /**
     * Builds the coupon activation form. It adds the explanation info box to the portal each time
     * it runs, before any check.
     */
    private String renderActivationForm(String html) {
        String value;

        value = loadTemplate("templates/portalV2/portalV2ContentActivationCodeTemplate.html");

        String description = "portalV2.message.explanation.activationCode.title", content = "portalV2.message.explanation.activationCode";

        MessageBox.MessageState state = MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO;
        getPortal().addMessageBox(description, content, state, false);

        // With credentials, the coupon field is filled and bound to the current service ID.
        if (AuthSettings.getInstance().hasCredentials()) {
            value = value.replace("${portalV2.label.insertCouponCode}", getLocalizedText("portalV2.label.insertCouponCode"));

            value = fillPlaceholder("portalV2.aria.couponCode", value);
            value = fillPlaceholder("portalV2.label.placeholder.couponCode", value);

            value = replacePlaceholder("portalV2.label.activateCoupon", value);
            value = replacePlaceholder("portalV2.label.additionalCoupon", value);

            AuthenticationService currentService = AuthSettings.getInstance().getCurrentService();

            value = replaceText("${authenticationServiceId}", currentService.getServiceId(), value);

        } else {
            // Without credentials, a warning is shown through the portal and the coupon
            // placeholders are left unfilled.
            description = "portalV2.message.providerNeededForCodeActivation.title";
            content = "portalV2.message.providerNeededForCodeActivation";
            state = MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN;
            getPortal().show(description, content, state);
        }

        html = replaceText("${content}", value, html);

        return html;
    }

    /**
     * The My eBooks footer carries the coupon form only when credentials exist; otherwise
     * ${cssHidden} becomes pHidden.
     */
    private String renderFooterMy(String html) {
        String v = loadTemplate("templates/portalV2/portalV2FooterMyTemplate.html");

        if (AuthSettings.getInstance().hasCredentials()) {
            v = replacePlaceholder("portalV2.label.activateEbookCode", v);

            v = v.replace("${portalV2.label.insertCouponCode}", getLocalizedText("portalV2.label.insertCouponCode"));

            v = fillPlaceholder("portalV2.aria.couponCode", v);
            v = fillPlaceholder("portalV2.label.placeholder.couponCode", v);

            v = replacePlaceholder("portalV2.label.activateCoupon", v);
            v = replacePlaceholder("portalV2.label.additionalCoupon", v);

            AuthenticationService currentService = AuthSettings.getInstance().getCurrentService();

            v = replaceText("${authenticationServiceId}", currentService.getServiceId(), v);
        } else {
            // hide footer form
            v = replaceText("${cssHidden}", "pHidden", v);
        }

        html = replaceText("${footer}", v, html);
        return html;
    }

    /**
     * Builds the filter dropdowns in the order language, category, location. On the My tab the
     * choices come from the shown courses, on the All tab from the portal's full lists, and on any
     * other tab there are none.
     */
    private String renderFilterDropdowns(String html, PortalPresenter.NavigationType navigation, List<ILPCourseDef> courses) {
        String v = loadTemplate("templates/portalV2/portalV2FilterDropdownTemplate.html");
        StringBuffer sb = new StringBuffer(500);
        List<ILPClassification> categories;
        List<ILPClassification> locations;
        List<String> languageCodes = null;

        boolean isMyList = navigation.equals(PortalPresenter.NavigationType.PORTAL_NAVIGATION_MY_EBOOKS);
        if (isMyList) {
            languageCodes = getPortal().collectLanguageCodes(courses);
            categories = getPortal().collectClassifications(courses, ILPClassification.ClassificationType.CLASSIFICATION_TYPE_CATEGORY);
            locations = getPortal().collectClassifications(courses, ILPClassification.ClassificationType.CLASSIFICATION_TYPE_LOCATION);
        } else if (navigation.equals(PortalPresenter.NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS)) {
            languageCodes = getPortal().getAvailableLanguages();
            categories = getPortal().getClassifications(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_CATEGORY);
            locations = getPortal().getClassifications(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_LOCATION);
        } else {
            categories = null;
            locations = null;
        }

        // the language dropdown is only shown with more than one language
        if (languageCodes != null && languageCodes.size() > 1) {
            // The language dropdown appears only for more than one language. Only the All tab
            // shows the selected language as label, e.g. code DE gives key language.de; the My tab
            // always shows the generic label.
            String selectedLanguage = "";
            if (navigation.equals(PortalPresenter.NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS)) {
                selectedLanguage = getPortal().getLanguage();
            }
            String label = TextUtils.isEmpty(selectedLanguage) ? getLocalizedText("portalV2.label.language") : getLocalizedText("language." + selectedLanguage.toLowerCase());

            // All dropdowns share one dropdown template; the selector class and the filter command
            // tell them apart.
            String dropdownHtml = replaceText("${dropdownSelector}", "pjsDropdownLanguage", v);
            dropdownHtml = replaceText("${dropdownCommand}", "filter/language", dropdownHtml);

            dropdownHtml = replaceText("${dropdownMainLabel}", label, dropdownHtml);
            dropdownHtml = replaceText("${dropdownResetValue}", getLocalizedText("portalV2.label.language"), dropdownHtml);
            dropdownHtml = replaceText("${dropdownResetLabel}", getLocalizedText("label.all"), dropdownHtml);

            sb.append(renderLanguageDropdownItems(dropdownHtml, languageCodes));
        }

        // Category and location dropdowns are appended only when their lists are non-empty.
        if (categories != null && !categories.isEmpty()) {
            sb.append(renderCategoryDropdown("", categories));
        }

        if (locations != null && !locations.isEmpty()) {
            sb.append(renderLocationDropdown("", locations));
        }

        html = replaceText("${dropdowns}", sb.toString(), html);
        return html;
    }

    /**
     * The category label is the selected main classification's name, or the generic category label
     * when none is selected.
     */
    private String renderCategoryDropdown(String html, List<ILPClassification> categories) {
        String v = loadTemplate("templates/portalV2/portalV2FilterDropdownTemplate.html");
        String categoryLabel;

        ILPClassification selectedCategory = getPortal().getMainClassification();

        categoryLabel = selectedCategory == null ? getLocalizedText("portalV2.label.category") : getPortal().getClassificationName(selectedCategory);

        String dropdownHtml = replaceText("${dropdownSelector}", "pjsDropdownCategory", v);
        dropdownHtml = replaceText("${dropdownCommand}", "filter/category", dropdownHtml);

        dropdownHtml = replaceText("${dropdownMainLabel}", categoryLabel, dropdownHtml);
        dropdownHtml = replaceText("${dropdownResetValue}", getLocalizedText("portalV2.label.category"), dropdownHtml);
        dropdownHtml = replaceText("${dropdownResetLabel}", getLocalizedText("label.all"), dropdownHtml);

        String s = renderClassificationDropdownItems(dropdownHtml, categories);

        // Empty input returns the dropdown alone; otherwise it fills ${dropdowns}.
        if (TextUtils.isEmpty(html)) {
            html = s;
        } else {
            html = replaceText("${dropdowns}", s, html);
        }

        return html;
    }

    /**
     * The location dropdown works like the category one, but uses the portal's sub-classification
     * as the selection.
     */
    private String renderLocationDropdown(String html, List<ILPClassification> locations) {
        String v = loadTemplate("templates/portalV2/portalV2FilterDropdownTemplate.html");
        String locationLabel;

        ILPClassification selectedLocation = getPortal().getSubClassification();

        locationLabel = selectedLocation == null ? getLocalizedText("portalV2.label.location") : getPortal().getClassificationName(selectedLocation);

        String dropdownHtml = replaceText("${dropdownSelector}", "pjsDropdownLocation", v);
        dropdownHtml = replaceText("${dropdownCommand}", "filter/location", dropdownHtml);

        dropdownHtml = replaceText("${dropdownMainLabel}", locationLabel, dropdownHtml);
        dropdownHtml = replaceText("${dropdownResetValue}", getLocalizedText("portalV2.label.location"), dropdownHtml);
        dropdownHtml = replaceText("${dropdownResetLabel}", getLocalizedText("label.all"), dropdownHtml);

        String s = renderClassificationDropdownItems(dropdownHtml, locations);

        if (TextUtils.isEmpty(html)) {
            html = s;
        } else {
            html = replaceText("${dropdowns}", s, html);
        }

        return html;
    }

    /**
     * Each option's value is the classification's pk; the short label comes from the portal and
     * the full label is the localized name.
     */
    private String renderClassificationDropdownItems(String html, List<ILPClassification> items) {
        String v, template;

        template = loadTemplate("templates/portalV2/portalV2SimpleDropdownItemTemplate.html");
        StringBuffer sb = new StringBuffer(500);

        for (ILPClassification item : items) {
            v = replaceText("${dropdownValue}", "" + item.getPk(), template);
            v = replaceText("${labelShort}", getPortal().getClassificationName(item), v);
            v = replaceText("${labelFull}", item.localizedName(), v);
            sb.append(v);
        }

        html = replaceText("${simpleDropdownListItems}", sb.toString(), html);
        return html;
    }

    /**
     * Each option's value is the language code itself, and both labels are the localized name
     * under language.<code in lower case>.
     */
    private String renderLanguageDropdownItems(String html, List<String> languageCodes) {
        String v, template;

        template = loadTemplate("templates/portalV2/portalV2SimpleDropdownItemTemplate.html");
        StringBuffer sb = new StringBuffer(500);

        for (String code : languageCodes) {
            v = replaceText("${dropdownValue}", code, template);
            String descr = getLocalizedText("language." + code.toLowerCase());
            v = replaceText("${labelShort}", descr, v);
            v = replaceText("${labelFull}", descr, v);
            sb.append(v);
        }

        html = replaceText("${simpleDropdownListItems}", sb.toString(), html);
        return html;
    }

    /**
     * Each option's value is the issue pk, and both labels are the issue title.
     */
    private String renderIssueDropdownItems(String html, Collection<ILPIssueDef> items) {
        String v, template;

        template = loadTemplate("templates/portalV2/portalV2SimpleDropdownItemTemplate.html");
        StringBuffer sb = new StringBuffer(500);

        for (ILPIssueDef item : items) {
            v = replaceText("${dropdownValue}", "" + item.getPk(), template);
            v = replaceText("${labelShort}", item.getTitle(), v);
            v = replaceText("${labelFull}", item.getTitle(), v);
            sb.append(v);
        }

        html = replaceText("${simpleDropdownListItems}", sb.toString(), html);
        return html;
    }

    /**
     * Options are sorted with Arrays.sort, which uses the natural ordering of CatalogItem and
     * throws ClassCastException if that type is not Comparable.
     */
    private String renderAgentConfigItems(String html, Map<String, CatalogItem> agents) {
        String template;

        // the agents are the options of the forms' select
        template = loadTemplate("templates/portalV2/portalV2SelectOptionItemTemplate.html");
        StringBuffer sb = new StringBuffer(500);


        CatalogItem[] sortedItems = agents.values().toArray(new CatalogItem[0]);
        Arrays.sort(sortedItems);
        for (CatalogItem item : sortedItems) {

            String optionHtml = replaceText("${dropdownValue}", "" + item.getName(), template);
            optionHtml = replaceText("${labelShort}", item.getDescription(), optionHtml);
            optionHtml = replaceText("${labelFull}", item.getDescription(), optionHtml);
            // doDisableFields is "true" for agents without an LMS login URL, so selecting such an
            // agent can disable the credential fields.
            String emptyValue = AuthSettings.getInstance().hasLmsLoginUrl(item) ? "false" : "true";
            optionHtml = replaceText("${doDisableFields}", emptyValue, optionHtml);

            sb.append(optionHtml);
        }

        html = replaceText("${simpleDropdownItemsAgentConfigs}", sb.toString(), html);
        return html;
    }

    /**
     * Builds one image link per mandant, in the map's iteration order.
     */
    private String renderMandantImageLinks(String html, Map<String, MandantConfig> mandants) {
        String img, itemTemplate;
        itemTemplate = loadTemplate("templates/portalV2/portalV2MandantImageLinkItemTemplate.html");
        StringBuffer sb = new StringBuffer(500);
        for (MandantConfig mandant : mandants.values()) {
            String image = ApplicationSettings.getInstance().getMandantCoverUrl(mandant);
            String mandantName = mandant.getName();
            String mandantId = mandant.getName();
            // Active mandants with no course in the registered-license state are skipped. If the
            // check throws, the error is logged and the mandant is kept.
            try {
                // filter "incognito" mandants without registered licenses
                if (mandant.getActive() && BookRepository.getInstance().findCoursesByAuthState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED, mandantId).size() == 0) {
                    continue;
                }
            } catch (Exception e) {
                logger.error("Could not filter incognito mandants", e);
            }

            String imageUrl = "";
            // A null cover URL becomes an empty image source.
            if (image != null) imageUrl = image.toString();

            img = replaceText("${mandantId}", mandantId, itemTemplate);
            img = replaceText("${srcMandantCoverImage}", imageUrl, img);
            img = replaceText("${mandantName}", mandantName, img);
            sb.append(img);
        }

        // embed
        html = replaceText("${imageLinkItems}", sb.toString(), html);
        return html;
    }

    /**
     * Links to every course sharing this course's ID, language and mandant, with the current
     * course marked selected.
     */
    protected String renderEditionDetailLinks(String html, ILPCourseDef course) {
        String template = loadTemplate("templates/portalV2/portalV2SidePopCourseDetailLinkItemTemplate.html");
        StringBuffer sb = new StringBuffer(500);

        try {
            for (ILPCourseDef edition : BookRepository.getInstance().findCoursesByIdAndLanguage(course.getCourseId(), course.getLanguageCode(), course.getMandantId())) {
                String selected = edition.equals(course) ? "selected" : "";
                String label = edition.getPrintCode();

                // The label is the print code, or else the edition as text; items whose label is
                // still empty are skipped.
                if (TextUtils.isEmpty(label)) {
                    label = "" + edition.getEdition();
                }

                if (TextUtils.isEmpty(label)) {
                    continue;
                }

                int coursePk = edition.getPk();

                String itemHtml = replaceText("${selected}", selected, template);
                itemHtml = replaceText("${label}", label, itemHtml);
                itemHtml = replaceText("${coursePk}", "" + coursePk, itemHtml);
                sb.append(itemHtml);
            }
        } catch (SchemaException e) {
            logger.error("Could not fetch courses of other editions to create detail link items.", e);
        }

        if (html.length() == 0) {
            html = sb.toString();
        } else {
            html = replaceText("${editionDetailLinkItems}", sb.toString(), html);
        }

        return html;
    }

    /**
     * Links to every issue sharing this issue's ID within the same course ID and reference, with
     * the current issue marked selected and each link carrying the issue pk.
     */
    private String renderIssueDetailLinks(String html, ILPIssueDef issue) {
        String template = loadTemplate("templates/portalV2/portalV2SidePopCourseDetailLinkItemTemplate.html");
        StringBuffer sb = new StringBuffer(500);

        try {
            for (ILPIssueDef edition : BookRepository.getInstance().getIssuesByIssueId(issue.getIssueId(), issue.getCourse().getCourseId(), issue.getCourse().getReference())) {
                String selected = edition.equals(issue) ? "selected" : "";
                String label = edition.getPrintCode();
                int issuePk = edition.getPk();

                // The label is the print code, or else the edition as text; items whose label is
                // still empty are skipped.
                if (TextUtils.isEmpty(label)) {
                    label = "" + edition.getEdition();
                }

                if (TextUtils.isEmpty(label)) {
                    continue;
                }

                String itemHtml = replaceText("${selected}", selected, template);
                itemHtml = replaceText("${label}", label, itemHtml);
                itemHtml = replaceText("${issuePk}", "" + issuePk, itemHtml);
                sb.append(itemHtml);
            }
        } catch (SchemaException e) {
            logger.error("Could not fetch courses of other editions to create detail link items.", e);
        }

        if (html.length() == 0) {
            html = sb.toString();
        } else {
            html = replaceText("${editionDetailLinkItems}", sb.toString(), html);
        }

        return html;
    }

    /**
     * Lists each language of the course's editions once, linked to the first edition found in that
     * language.
     */
    protected String renderLanguageDetailLinks(String html, ILPCourseDef course) {
        String template = loadTemplate("templates/portalV2/portalV2SidePopCourseDetailLinkItemTemplate.html");
        StringBuffer sb = new StringBuffer(500);

        // each language is listed only once
        List<String> languageCodesRoaming = new ArrayList<>();

        try {
            for (ILPCourseDef c : BookRepository.getInstance().findCourseEditions(course.getCourseId())) {
                if (!languageCodesRoaming.contains(c.getLanguageCode())) {
                    languageCodesRoaming.add(c.getLanguageCode());

                    // The entry whose language matches this course, ignoring case, is marked
                    // selected.
                    String selected = c.getLanguageCode().equalsIgnoreCase(course.getLanguageCode()) ? "selected" : "";
                    String label = getLocalizedText("language." + c.getLanguageCode().toLowerCase());
                    int coursePk = c.getPk();

                    String itemHtml = replaceText("${selected}", selected, template);
                    itemHtml = replaceText("${label}", label, itemHtml);
                    itemHtml = replaceText("${coursePk}", "" + coursePk, itemHtml);

                    sb.append(itemHtml);
                }
            }
        } catch (SchemaException e) {
            logger.error("Could not fetch courses of other languages to create detail link items.", e);
        }

        if (html.length() == 0) {
            html = sb.toString();
        } else {
            html = replaceText("${languageDetailLinkItems}", sb.toString(), html);
        }
        return html;
    }

    /**
     * Wraps the issue dropdown in the link group template with its title hidden.
     */
    protected String renderSingleIssueDetailGroup(String html, ILPCourseDef course, ILPIssueDef issue) {
        String ebook = loadTemplate("templates/portalV2/portalV2SidePopCourseDetailLinkGroupTemplate.html");

        ebook = replaceText("${hideTitle}", "pHidden", ebook);

        ebook = renderDetailLinkGroup(ebook, course, issue);

        // Empty input returns the group alone; otherwise it fills ${singleIssueDetailLinkGroup}.
        if (html.length() == 0) {
            html = ebook;
        } else {
            html = replaceText("${singleIssueDetailLinkGroup}", ebook, html);
        }
        return html;
    }

    /**
     * The dropdown command is detail/courseView. Its main label is the given issue's title, or "-"
     * without an issue, and the options are all issues of the course.
     */
    private String renderDetailLinkGroup(String html, ILPCourseDef course, ILPIssueDef issue) {
        String template = loadTemplate("templates/portalV2/portalV2FilterDropdownTemplate.html");
        String ebookLabel = getLocalizedText("label.ebook");

        String ebookTitle = issue == null ? "-" : issue.getTitle();

        String dropdownHtml = replaceText("${dropdownCommand}", "detail/courseView", template);
        dropdownHtml = replaceText("${dropdownMainLabel}", ebookTitle, dropdownHtml);

        // The all-value is "ebook" plus the course pk, e.g. pk 42 gives ebook42.
        dropdownHtml = replaceText("${dropdownValueAll}", "ebook" + course.getPk(), dropdownHtml);
        dropdownHtml = replaceText("${dropdownResetValue}", ebookLabel, dropdownHtml);
        dropdownHtml = replaceText("${dropdownResetLabel}", ebookLabel, dropdownHtml);

        html = replaceText("${detailLinkItems}", renderIssueDropdownItems(dropdownHtml, course.getIssues()), html);

        return html;
    }

    /**
     * Resource buttons for an issue take their classes from the portal's issue-based button
     * states.
     */
    private String renderIssueResourceActions(String html, ILPIssueDef issue) {
        String installIssuesCss = getPortal().getInstallResourcesButtonStateFromIssue(issue).getValue();

        String deleteIssuesCss = getPortal().getDeleteResourcesButtonStateFromIssue(issue).getValue();

        html = renderResourceInstallDelete(html, installIssuesCss, deleteIssuesCss);
        return html;
    }

    /**
     * Resource buttons for a course take their classes from the portal's course-based button
     * states.
     */
    protected String renderCourseResourceActions(String html, ILPCourseDef course) {
        String installIssuesCss = getPortal().getInstallResourcesButtonStateFromCourse(course).getValue();
        String deleteIssuesCss = getPortal().getDeleteResourcesButtonStateFromCourse(course).getValue();

        html = renderResourceInstallDelete(html, installIssuesCss, deleteIssuesCss);
        return html;
    }

    /**
     * The block goes into ${resourceInstallDelete} with plain String.replace.
     */
    private String renderResourceInstallDelete(String html, String installIssuesCss, String deleteIssuesCss) {
        String v = loadTemplate("templates/portalV2/portalV2SidePopResourceInstallDeleteTemplate.html");
        v = replaceText("${cssButtonInstallResources}", installIssuesCss, v);
        v = replaceText("${cssButtonDeleteResources}", deleteIssuesCss, v);
        v = v.replace("${portalV2.label.installResources}", getLocalizedText("portalV2.label.installResources"));
        v = v.replace("${portalV2.label.deleteResources}", getLocalizedText("portalV2.label.deleteResources"));

        html = html.replace("${resourceInstallDelete}", v);

        return html;
    }

    /**
     * Adds one migrate action per source course that the mapping manager finds for this course,
     * each carrying the source and target pks.
     */
    protected String renderMigratableActions(String html, ILPCourseDef course) {
        List<ILPCourseDef> migratables = CourseMappingManager.getInstance().findSourceCourses(course);

        StringBuffer sb = new StringBuffer(500);
        String template = loadTemplate("templates/portalV2/portalV2SidePopMigratableActionItemTemplate.html");
        String actionHtml;

        for (ILPCourseDef source : migratables) {
            actionHtml = replaceText("${fromCourse}", "" + source.getPk(), template);
            actionHtml = replaceText("${toCourse}", "" + course.getPk(), actionHtml);
            // The action text is the formatted message with the source edition inserted.
            actionHtml = replaceLiteral("${portalV2.message.migrateDataFromEdition}", Localizer.getCommon().getFormatted("portalV2.message.migrateDataFromEdition", source.getEdition()), actionHtml);
            sb.append(actionHtml);
        }

        html = html.replace("${migratableActionItems}", sb.toString());

        return html;
    }

    /**
     * Puts the course cover image into its own template, which then fills ${courseCover}.
     */
    protected String renderCourseCover(String html, ILPCourseDef course) {
        String v;

        v = loadTemplate("templates/portalV2/portalV2SidePopCourseCoverTemplate.html");

        String image = ApplicationSettings.getInstance().getCoverImageUrl(course);
        v = replaceText("${srcCoverImage}", image, v);

        html = replaceText("${courseCover}", v, html);
        return html;
    }

    protected String renderMandantLogo(String html, ILPCourseDef course) {
        String v;

        v = loadTemplate("templates/portalV2/portalV2SidePopCourseMandantTemplate.html");

        MandantConfig mandant = AppContext.getInstance().findCatalog(course.getMandantId());
        // The logo URL is built by the portal from the mandant config of the course's mandant ID;
        // null gives an empty source.
        String logoOrCover = getPortal().buildMandantUrl(mandant);

        v = replaceText("${srcMandantCoverImage}", logoOrCover != null ? logoOrCover.toString() : "", v);

        html = replaceText("${mandantLogo}", v, html);
        return html;
    }

    /**
     * The help, about and feedback pages: besides the globals, the app's name and version and the
     * contact of the current agent, as the side pops show it.
     */
    @Override
    public String translateText(String templateName) {
        String html = super.translateText(templateName);
        // The agent here is the app's current catalog item, whereas the side pops use the default
        // environment of the course's mandant.
        CatalogItem agent = AppContext.getInstance().getCurrentItem();
        html = replaceLiteral("${appName}", AppContext.getInstance().getTitle(), html);
        html = replaceLiteral("${appVersion}", ProgramInfo.getProgramVersion(), html);
        return renderAgentContact(html, agent);
    }

    /**
     * The agent's contact: name, postal address, phone, e-mail and web. The phone link gets the
     * number with its formatting removed, while the visible text keeps the number as configured.
     */
    private String renderAgentContact(String html, CatalogItem agent) {
        html = replaceText("${agentName}", agent.getDescription(), html);
        html = replaceText("${agentAddress}", agent.getValue("POSTAL_ADDRESS", ""), html);
        html = replaceText("${agentPhoneHref}", TextUtils.removeFormatting(agent.getValue("SUPPORT_PHONE", "")), html);
        html = replaceText("${agentPhone}", agent.getValue("SUPPORT_PHONE", ""), html);
        html = replaceLiteral("${agentEmail}", agent.getValue("SUPPORT_EMAIL", ""), html);
        return replaceLiteral("${agentWeb}", agent.getValue("SUPPORT_WEB", ""), html);
    }

    /**
     * Fills the labels shared by the issue and course side pops: action buttons, annotations,
     * progress, headings and detail captions. The region and close aria texts use the course keys
     * for both side pops.
     */
    protected String applyGlobals(String v) {
        // global replacements
        v = replaceText("${portalV2.aria.sidePop.region}", getLocalizedText("portalV2.aria.sidePop.region.course"), v);
        v = replaceText("${portalV2.aria.sidePop.close}", getLocalizedText("portalV2.aria.sidePop.close.course"), v);

        v = fillPlaceholder("portalV2.label.open", v);
        v = fillPlaceholder("portalV2.aria.course.openCourse", v);
        v = fillPlaceholder("portalV2.label.install", v);
        v = fillPlaceholder("portalV2.aria.course.installCourse", v);
        v = fillPlaceholder("portalV2.label.reinstall", v);
        v = fillPlaceholder("portalV2.aria.course.reinstallCourse", v);
        v = fillPlaceholder("portalV2.label.installExcerpt", v);
        v = fillPlaceholder("portalV2.aria.course.installExcerpt", v);
        v = fillPlaceholder("portalV2.label.update", v);
        v = fillPlaceholder("portalV2.aria.course.updateCourse", v);

        // The delete button reads the generic delete label, although its placeholder is named
        // after the course.
        v = replaceText("${portalV2.label.deleteCourse}", getLocalizedText("portalV2.label.delete"), v);
        v = fillPlaceholder("portalV2.aria.course.deleteCourse", v);

        v = fillPlaceholder("portalV2.aria.action.cancelProcessing", v);
        v = fillPlaceholder("portalV2.label.action.cancelProcessing", v);

        v = fillPlaceholder("portalV2.aria.label.keepAnnotationForAll", v);
        v = fillPlaceholder("portalV2.label.keepAnnotation", v);

        v = fillPlaceholder("portalV2.label.progressBar.initialActivity", v);

        v = fillPlaceholder("portalV2.label.singleIssue", v);

        // content: author|abstract
        v = fillPlaceholder("portalV2.text.sidePop.course.heading.abstract", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.heading.author", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.heading.index", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.heading.language", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.heading.edition", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.heading.masthead", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.heading.details", v);

        v = fillPlaceholder("portalV2.text.sidePop.course.detail.licensingStrategy", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.detail.authorizationState", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.detail.format", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.detail.digitalizationDate", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.detail.publishDate", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.detail.courseId", v);
        v = fillPlaceholder("portalV2.text.sidePop.course.detail.productId", v);

        return v;
    }

    /**
     * Builds an HTML list of the course's issue titles. A null course gives an empty string, and
     * issues with a blank title are left out.
     */
    protected String renderCourseEditionsList(ILPCourseDef course) {
        if (course == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(400);
        ForeignCollection<ILPIssueDef> issues = course.getIssues();

        sb.append("<ul>");

        boolean hasExcerpts = false;
        for (ILPIssueDef issue : issues) {
            String excerpt = "";
            // An issue marked with the excerpt attribute gets a trailing star, and the footnote
            // below is added once if any issue is an excerpt.
            if (issue.attributeBooleanForKey_defaultValue("excerpt", false)) {
                excerpt = "*";
                hasExcerpts = true;
            }
            if (StringUtils.isNotBlank(issue.getTitle())) {
                // The format always puts a space after the title, so a non-excerpt issue A gives
                // "<li>A </li>" and an excerpt gives "<li>A *</li>".
                sb.append(String.format("<li>%s %s</li>", issue.getTitle(), excerpt));
            }
        }

        // The footnote is appended before the closing tag, inside the list.
        if (hasExcerpts) {
            sb.append(String.format("<br/>* %s", getLocalizedText("label.availability.excerpt")));
        }

        sb.append("</ul>");
        return sb.toString();
    }

    /**
     * The default layout has no extra wrapper classes.
     */
    @Override
    protected String getLayoutTemplate() {
        return createLayout("");
    }

    // loads the page structure with the given additional wrapper classes
    protected String createLayout(String wrapperClasses) {
        // wrapperClasses fills ${additionalGlobalContentWrapperClasses}, e.g. pMyEBooksContent for
        // the My page and an empty string for the back-to pages.
        String html = loadTemplate("templates/portalV2/portalV2StructureTemplate.html");
        return replaceText("${additionalGlobalContentWrapperClasses}", wrapperClasses, html);
    }

    /**
     * Portal mode means the portal has mandant selection enabled; it decides whether the mandant
     * aside is shown.
     */
    private boolean isPortalMode() {
        return getPortal().isMandantSelectionEnabled();
    }

    /**
     * Returns the page unchanged; being protected, a subclass can override it to alter the page at
     * this step of the chain.
     */
    protected String addBodyClass(String html) {
        return html;
    }

    /**
     * Returns the page unchanged; being protected, a subclass can override it to add message boxes
     * right after the layout is created.
     */
    protected String injectMessageBoxes(String html) {
        return html;
    }
}
