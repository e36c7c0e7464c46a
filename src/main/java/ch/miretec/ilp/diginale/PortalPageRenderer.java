/*
 * Renders the portal's HTML pages by filling ${...} placeholders in templates loaded from
 * templates/portalV2 with course, licence, support-contact and scoring data. The class overrides
 * hooks of PortalV2PageBuilder: the footer is added through addBodyClass, and there are overrides
 * for the scoring sub-header, the cover grid, the course side pop and the before-header logo; the
 * search sub-header is left unchanged. Every step takes an HTML string and returns a new one, so
 * the render order decides which placeholder a later step can still find. Scoring data comes from
 * the shared CourseScoreStore singleton, and each scoring view has a separate path for when the
 * store is not loaded.
 */
package ch.miretec.ilp.diginale;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.CatalogItem;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.auth.LicenseInfo;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.portal.PortalPresenter;
import ch.miretec.ilp.portal.PortalV2PageBuilder;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public class PortalPageRenderer extends PortalV2PageBuilder {
    /**
     * Used only to log a failure while appending the licence validity date in the side pop.
     */
    private static final Logger log = Logger.getLogger(PortalPageRenderer.class);

    public PortalPageRenderer(WebPage page) {
        super(page);
    }

    /**
     * Creates the layout with page id "pMembershipSelection", puts the membership selection
     * content into it, and passes the result through finishPage.
     */
    public String renderMembershipSelectionPage() {
        return finishPage(renderMembershipSelectionContent(createLayout("pMembershipSelection")));
    }

    /**
     * The third argument of replaceText is the document being edited, so here the layout html
     * receives the template at ${content}.
     */
    private String renderMembershipSelectionContent(String html) {
        return replaceText("${content}", loadTemplate("templates/portalV2/portalV2ContentMembershipSelectionTemplate.html"), html);
    }

    /**
     * This hook only fills ${footer} with the footer template and returns the result; it is how
     * the footer gets into pages built by the base class.
     */
    @Override
    protected String addBodyClass(String html){
        return renderFooter(html);
    }

    private String renderFooter(String html) {
        return replaceText("${footer}", loadTemplate("templates/portalV2/portalV2FooterMyTemplate.html"), html);
    }

    /**
     * When no one is logged in, the html is returned unchanged. Otherwise the coin scale is built
     * first in both cases. The text values are used only when the store is loaded; if it is not,
     * the notLoaded label goes into ${scoringTextValues}. The finished count comes from the store
     * instance, while the total is a static count of courses that have a score.
     */
    @Override
    protected String renderSubHeaderViewFilter(String html, PortalPresenter.NavigationType navigationType, PortalPresenter.PresentationType presentationType,
                                    java.util.List<ILPCourseDef> courses) {
        if (!AuthSettings.getInstance().isLoggedIn()){
            return html;
        }
        String subHeader = loadTemplate("templates/portalV2/portalV2SubHeaderScoringTemplate.html");
        final CourseScoreStore scoreStore = CourseScoreStore.getInstance();
        subHeader = applyScoringScale(subHeader, scoreStore.countFinished(), CourseScoreStore.countCoursesWithScore());
        return replaceOrDefault(html, "${subHeaderViewFilter}", scoreStore.isLoaded()
                ? applyScoringTextValues(subHeader, scoreStore.countFinished(), CourseScoreStore.countCoursesWithScore(), scoreStore.getTotalScore())
                : replaceText("${scoringTextValues}", getLocalizedText("portalV2.label.scoring.notLoaded"), subHeader));
    }

    /**
     * Fills ${progress} with the formatted "finished of total" text and ${points} with the overall
     * score in a separate text-values template. The result is then placed at ${scoringTextValues}
     * in the sub-header.
     */
    private String applyScoringTextValues(final String inputHtml, int finished, int total, int points) {
        String textValues = loadTemplate("templates/portalV2/portalV2SubHeaderScoringTextValuesTemplate.html");
        textValues = replaceText("${progress}", getFormattedText("portalV2.label.scoring.textValues.progress", finished, total), textValues);
        return replaceOrDefault(inputHtml, "${scoringTextValues}", replaceText("${points}", getFormattedText("portalV2.label.scoring.textValues.points", points), textValues));

    }

    /**
     * Emits one scale element per scored course and marks the first finished ones "active" and the
     * rest "inactive". Example: total 4 and finished 1 gives active, inactive, inactive, inactive.
     * When total is 0 the scale is an empty string, and when finished is at least total every
     * element is active. The 300 is only the builder's starting capacity.
     */
    private String applyScoringScale(String scoring, int finished, int total) {
        String template = loadTemplate("templates/portalV2/portalV2SubHeaderScoringScaleValueTemplate.html");
        StringBuilder coins = new StringBuilder(300);
        for (int i = 0; i < total; i++) {
            coins.append(replaceText("${activeCheck}", i < finished ? "active" : "inactive", template));
        }
        return replaceOrDefault(scoring, "${scoringScaleValues}", coins.toString());
    }

    /**
     * Builds one card per course from a single item template and joins the cards in list order. An
     * empty list gives an empty fragment.
     */
    @Override
    protected String renderCoverItems(String html, java.util.List<ILPCourseDef> courses, boolean renderMandants) {
        String item = loadTemplate("templates/portalV2/portalV2ContentCoverItemTemplate.html");
        StringBuffer content = new StringBuffer(500);
        final CourseScoreStore scoreStore = CourseScoreStore.getInstance();
        for (ILPCourseDef course : courses) {
            String shortAbstract = course.portalOrCourseSubTitle();
            String coverImgUrl = ApplicationSettings.getInstance().getCoverImageUrl(course);
            // A settings URL that points at the generic cover_empty.png is swapped for the
            // course's own preloaded cover, built by coverImageUrl.
            if (coverImgUrl.contains("cover_empty.png")) {
                coverImgUrl = coverImageUrl(course);
            }
            String stateCss = getPortal().getCourseState(course).getStatusKey();
            String courseItem;
            java.util.List<ILPClassification> classifications = course.classificationsForType(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_LOCATION);
            // String.replace swaps every literal occurrence of each id placeholder in the
            // template. replaceText then adds the cover image, title, subtitle and status css in
            // turn. The numeric pk is made a string by concatenating it with "".
            courseItem = replaceText("${courseSubtitle}", shortAbstract, replaceText("${srcCoverImage}", coverImgUrl, item.replace("${coursePk}", "" + course.getPk()).replace("${courseId}", course.getCourseId()).replace("${courseRef}", course.getReference()).replace("${itemUniqueKey}", course.getUniqueKey())).replace("${courseTitle}", course.portalOrCourseTitle())).replace("${itemStatusCss}", stateCss);
            // Only the first location classification is shown; with none, the location element
            // gets the pHidden class instead.
            if (!classifications.isEmpty()) {
                courseItem = courseItem.replace("${location}", classifications.get(0).getName());
            } else {
                courseItem = courseItem.replace("${hideLocation}", "pHidden");
            }
            // The check mark is shown only when scores are loaded and this course is finished; in
            // every other case the icon is hidden.
            if (scoreStore.isLoaded() && scoreStore.isFinished(course)) {
                courseItem = courseItem.replace("${scoringCheckedCss}", "scoringChecked");
            } else {
                courseItem = courseItem.replace("${hideScoringCheckIcon}", "pHidden");
            }
            content.append(courseItem);
        }
        // With no surrounding html, the bare card fragment is returned; otherwise the cards are
        // inserted at ${contentCoverItems}.
        if (TextUtils.isEmpty(html)) {
            return content.toString();
        } else {
            return replaceText("${contentCoverItems}", content.toString(), html);
        }
    }

    @Override
    protected String renderSidePopCourse(ILPCourseDef course) {
        // All values are gathered first and then filled into the side-pop template one after
        // another. A missing abstract becomes "", and a missing publish date or licence info
        // becomes "-".
        String courseFull = loadTemplate("templates/portalV2/portalV2SidePopCourseTemplate.html");
        PortalPresenter.CourseState coursePortalState = getPortal().getCourseState(course);
        String shortAbstract = course.getIlpAbstract() != null && course.getIlpAbstract().getTitle() != null ? course.getIlpAbstract().getTitle() : "";
        String longAbstract = course.getIlpAbstract() != null && course.getIlpAbstract().getText() != null ? course.getIlpAbstract().getText() : "";
        String courseEditions = renderCourseEditionsList(course);
        String currentIsbnOrRef = course.getIsbnOrReference();
        String ebookFormat = course.isFixedLayout() ? getLocalizedText("label.ebook.layout.fixed") : getLocalizedText("label.ebook.layout.reflowable");
        String publishedAt = course.getPublishDate() != null ? NumberParser.formatDate(course.getPublishDate().toDate()) : "-";
        String digitalizationDate = CourseSettings.getLatestEbookDate(course);
        LicenseInfo licenseInfo = BookSession.getInstance().getCatalog().getLicenseInfo(course.getSku());
        String authorizationState = licenseInfo != null ? licenseInfo.getAuthorizationStateCode() : "-";
        String licensingStrategy = licenseInfo != null ? licenseInfo.getLicensingStrategyCode() : "-";
        // Any exception while reading or formatting the validity date is logged and the state text
        // is kept without the suffix. On success the state reads like "<code>, <valid-until
        // label><date time>"; the code adds no space between the label and the date.
        try {
            final Date validUntil = licenseInfo != null ? licenseInfo.getValidUntil() : null;
            if (validUntil != null) {
                authorizationState += ", " + Localizer.getCommon().get("label.valid.until") + NumberParser.formatDateTime(validUntil);
            }
        } catch (Exception e) {
            log.error("Could not set validUntil", e);
        }
        // Support contact data comes from the default environment of the course's mandant catalog,
        // and each missing value becomes "".
        final CatalogItem catalogItem = AppContext.getInstance().findCatalog(course.getMandantId()).getDefaultEnvironment();
        String coverImgUrl = ApplicationSettings.getInstance().getSymbolUrl(course, true);
        String buttonActionOpen = getPortal().getOpenButtonState(coursePortalState).getValue();
        String buttonActionInstall = getPortal().getInstallButtonState(coursePortalState).getValue();
        String buttonActionReinstall = getPortal().getReinstallButtonState(coursePortalState).getValue();
        String buttonActionExcerpt = getPortal().getInstallExcerptButtonState(coursePortalState, CourseAccess.hasExcerptIssue(course)).getValue();
        String buttonActionUpdate = getPortal().getUpdateButtonState(coursePortalState).getValue();
        String buttonActionDelete = getPortal().getCourseDeleteButtonState(course).getValue();
        // Whether the course has issues decides everything at the button step: with issues, each
        // button class gets its computed button state; without them, every button and both groups
        // get pHidden.
        boolean showStatusGroup = !course.getIssues().isEmpty();
        java.util.List<ILPClassification> classifications = course.classificationsForType(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_LOCATION);
        
        if (TextUtils.isEmpty(course.getAuthorsAsHtml())) {
            courseFull = replaceText("${hideHeadingAuthor}", "pHidden", courseFull);
        }

        // For issue-based licensing, the single-issue group is rendered and ${courseIndex} is
        // cleared here. Because this runs before the editions list is filled in, these courses
        // show no editions list. Other courses only hide the single-issue heading.
        if (course.isIssueBasedLicensed()) {
            String containerClass = "";
            courseFull = fillPlaceholder("portalV2.label.singleIssue", renderSingleIssueDetailGroup(courseFull, course, null));
            courseFull = replaceText("${hideHeadingIndex}", "pHidden", courseFull);
            courseFull = replaceText("${courseIndex}", containerClass, courseFull);
        } else {
            courseFull = replaceText("${hideHeadingSingleIssue}", "pHidden", courseFull);
        }
        courseFull = showStatusGroup ? replaceText("${cssStatusGroup}", "pStatusGroup", replaceText("${cssAnnotationGroup}", "pKeepAnnotationGroup", replaceText("${cssButtonDelete}", buttonActionDelete, replaceText("${cssButtonUpdate}", buttonActionUpdate, replaceText("${cssButtonInstallExcerpt}", buttonActionExcerpt, replaceText("${cssButtonReinstall}", buttonActionReinstall, replaceText("${cssButtonInstall}", buttonActionInstall, replaceText("${cssButtonOpen}", buttonActionOpen, courseFull))))))))
                : replaceText("${cssStatusGroup}", "pHidden", replaceText("${cssAnnotationGroup}", "pHidden", replaceText("${cssButtonDelete}", "pHidden", replaceText("${cssButtonUpdate}", "pHidden", replaceText("${cssButtonInstallExcerpt}", "pHidden", replaceText("${cssButtonReinstall}", "pHidden", replaceText("${cssButtonInstall}", "pHidden", replaceText("${cssButtonOpen}", "pHidden", courseFull))))))));



        courseFull = replaceText("${itemStatusCss}", coursePortalState.getStatusKey(), courseFull);
        courseFull = replaceText("${itemStatusLabel}", getLocalizedText(coursePortalState.getLabelKey()), courseFull);
        courseFull = replaceText("${courseTitle}", course.getTitle(), courseFull);
        if (!classifications.isEmpty()) {
            courseFull = replaceText("${location}", classifications.get(0).getName(), courseFull);
        } else {
            courseFull = replaceText("${hideLocation}", "pHidden", courseFull);
        }
        courseFull = replaceText("${courseAbstractTitle}", shortAbstract, courseFull);
        courseFull = replaceText("${courseAbstract}", longAbstract, courseFull);
        courseFull = replaceLiteral("${itemUniqueKey}", course.getUniqueKey(), courseFull);
        courseFull = replaceLiteral("${coursePk}", "" + course.getPk(), courseFull);
        courseFull = replaceLiteral("${courseId}", course.getCourseId(), courseFull);
        courseFull = replaceLiteral("${courseRef}", course.getReference(), courseFull);
        courseFull = replaceText("${courseAuthor}", course.getAuthorsAsHtml(), courseFull);
        courseFull = replaceText("${courseIndex}", courseEditions, courseFull);
        courseFull = replaceText("${courseProductId}", currentIsbnOrRef, courseFull);
        courseFull = replaceText("${coursePublishDate}", publishedAt, courseFull);
        courseFull = replaceText("${courseDigitalizationDate}", digitalizationDate, courseFull);
        courseFull = replaceText("${courseFormat}", ebookFormat, courseFull);
        courseFull = replaceText("${courseAuthorizationState}", authorizationState, courseFull);
        courseFull = replaceText("${courseLicensingStrategy}", licensingStrategy, courseFull);
        // SIDE POP - AGENT INFO
        courseFull = replaceText("${agentName}", catalogItem.getDescription(), courseFull);
        courseFull = replaceText("${agentAddress}", catalogItem.getValue("POSTAL_ADDRESS", ""), courseFull);
        // The href uses the phone number with TextUtils.removeFormatting applied, while the
        // visible text keeps the number exactly as configured.
        courseFull = replaceText("${agentPhoneHref}", TextUtils.removeFormatting(catalogItem.getValue("SUPPORT_PHONE", "")), courseFull);
        courseFull = replaceText("${agentPhone}", catalogItem.getValue("SUPPORT_PHONE", ""), courseFull);
        courseFull = replaceLiteral("${agentEmail}", catalogItem.getValue("SUPPORT_EMAIL", ""), courseFull);
        courseFull = replaceLiteral("${agentWeb}", catalogItem.getValue("SUPPORT_WEB", ""), courseFull);
        courseFull = replaceText("${srcIconImage}", coverImgUrl, courseFull);

        // LANGUAGES
        String languageItems = renderLanguageDetailLinks("", course);
        // Language and edition sections each hide their heading when the rendered links are blank,
        // so empty groups do not show a title.
        if (TextUtils.isNotBlankString(languageItems)) {
            courseFull = replaceText("${languageDetailLinkItems}", languageItems, courseFull);
        } else {
            courseFull = replaceText("${hideHeadingLanguage}", "pHidden", courseFull);
        }

        // EDITIONS
        String editionItems = renderEditionDetailLinks("", course);
        if (TextUtils.isNotBlankString(editionItems)) {
            courseFull = replaceText("${editionDetailLinkItems}", editionItems, courseFull);
        } else {
            courseFull = replaceText("${hideHeadingEdition}", "pHidden", courseFull);
        }

        
        // The label for the product id reads ISBN only when the reference passes TextUtils.isIsbn;
        // otherwise the generic product ID label is used.
        final String productIdLabelKey = TextUtils.isIsbn(course.getIsbnOrReference()) ? "label.course.reference.ISBN" : "label.course.reference.productID";
        courseFull = replaceText("${portalV2.text.sidePop.course.detail.productId}", Localizer.getCommon().get(productIdLabelKey), courseFull);
        courseFull = renderHeaderMandantLogo(courseFull);
        courseFull = renderCourseCover(courseFull, course);
        courseFull = renderMandantLogo(courseFull, course);
        // Migration actions are rendered only for courses with any content.
        if (CourseAccess.hasAnyContent(course)) {
            courseFull = renderMigratableActions(courseFull, course);
        }
        // Ready to install, update available and up to date count as installable states. The
        // coupon entry is shown only to logged-in users whose course is in none of these states;
        // otherwise it is hidden.
        boolean readyToInstall = coursePortalState.equals(PortalPresenter.CourseState.PORTAL_COURSE_STATE_READY_TO_INSTALL)
                || coursePortalState.equals(PortalPresenter.CourseState.PORTAL_COURSE_STATE_UPDATE_AVAILABLE)
                || coursePortalState.equals(PortalPresenter.CourseState.PORTAL_COURSE_STATE_UP_TO_DATE);
        courseFull = (AuthSettings.getInstance().isLoggedIn() && !readyToInstall)
                ? replacePlaceholder("portalV2.label.insertCouponCode",
                        replacePlaceholder("portalV2.label.additionalCoupon",
                                replacePlaceholder("portalV2.aria.couponCode",
                                        replacePlaceholder("portalV2.label.placeholder.couponCode",
                                                replacePlaceholder("portalV2.label.activateCoupon", courseFull)))))
                : replaceText("${hideInsertCouponCode}", "pHidden", courseFull);
        // The score section needs a logged-in user, an installable state and an activity score. If
        // the store is not loaded, it shows the notLoaded text and hides the point indicator and
        // action. A finished course shows its points and hides the action. An unfinished course
        // hides the points and asks whether the activity is finished. Any other case hides both
        // the indicator and the action.
        if (AuthSettings.getInstance().isLoggedIn() && readyToInstall && CourseScoreStore.hasActivityScore(course)) {
            final CourseScoreStore scoreStore = CourseScoreStore.getInstance();
            String scoredCourse = replaceText("${courseScore}", String.valueOf(CourseScoreStore.getActivityScore(course)), courseFull);
            courseFull = !scoreStore.isLoaded()
                    ? replaceText("${hidePointIndicator}", "pHidden",
                            replaceText("${hideScoringAction}", "pHidden",
                                    replacePlaceholder("portalV2.label.scoring.notLoaded", scoredCourse)))
                    : scoreStore.isFinished(course)
                            ? replaceText("${hideInitializeError}", "pHidden",
                                    replaceText("${hideScoringAction}", "pHidden",
                                            replacePlaceholder("portalV2.label.scoring.finishedAction",
                                                    replaceText("${pointIndicator}", Localizer.format("portalV2.label.pointIndicator", scoreStore.getScore(course)),
                                                            scoredCourse))))
                            : replaceText("${hideInitializeError}", "pHidden",
                                    replaceText("${hidePointIndicator}", "pHidden",
                                            replacePlaceholder("portalV2.label.scoring.finishedAction",
                                                    replacePlaceholder("portalV2.label.scoring.activityFinishedQuestion",
                                                            scoredCourse))));
        } else {
            courseFull = replaceText("${hidePointIndicator}", "pHidden", replaceText("${hideScoringAction}", "pHidden", courseFull));
        }
        // Resource actions come last, then applyGlobals, and finishPage runs on the fully filled
        // page.
        courseFull = renderCourseResourceActions(courseFull, course);
        return finishPage(applyGlobals(courseFull));
    }

    @Override
    protected String injectMessageBoxes(String html) {
        // Uses the same mandant logo template as renderHeaderMandantLogo, but inserts it at
        // ${beforeHeader} instead of ${mandantLogo}.
        return replaceText("${beforeHeader}", loadTemplate("templates/portalV2/portalV2BeforeHeaderMandantLogoTemplate.html"), html);
    }

    
    private String renderHeaderMandantLogo(String html) {
        return replaceText("${mandantLogo}", loadTemplate("templates/portalV2/portalV2BeforeHeaderMandantLogoTemplate.html"), html);
    }





    @Override
    protected String renderCourseCover(String html, ILPCourseDef course) {
        String courseCover = loadTemplate("templates/portalV2/portalV2SidePopCourseCoverTemplate.html");
        String coverImgUrl = ApplicationSettings.getInstance().getCoverImageUrl(course);
        // Uses the same cover_empty.png fallback as the cover grid, so the side pop and the card
        // show the same image.
        courseCover = replaceText("${srcCoverImage}", coverImgUrl.contains("cover_empty.png") ? coverImageUrl(course) : coverImgUrl, courseCover);
        return replaceText("${courseCover}", courseCover, html);
    }

    private String coverImageUrl(ILPCourseDef course) {
        // Build cover url: <bundle url>icons/books/preloaded/cover_<courseId>@2x.png
        String courseId = String.format(Locale.ENGLISH, "%s", course.getCourseId());
        String coverUrl = String.format(Locale.ENGLISH, "cover_%s@2x.png", courseId);
        return AppUtils.getBundleUrl() + "icons/books/preloaded/" + coverUrl;
    }

    /**
     * The search sub-header is turned off here: the html comes back without changes.
     */
    @Override
    protected String renderSubHeaderSearch(String html, PortalPresenter.NavigationType navigationType) {
        return html;
    }
}
