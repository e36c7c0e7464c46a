/*
 * Central per-user settings object: it reads and writes preferences in UserDefaults under string
 * keys, many of them built from a course id and reference, and most setters call save right after
 * writing. Zoom per course is derived from the course zoomScale property, adjusted for the
 * platform and bounded to between 0.2 and 5 times that default. Font size and the marker colour,
 * index and luminosity are cached in fields that are loaded on the first get, with 0 or null
 * meaning not loaded yet. Course properties written in a CSS-like 'name: value;' form are parsed
 * into fonts, colours and text transforms, with the platform fonts built once in getInstance as
 * fallbacks. Image lookups for thumbnails, symbols and covers try a chain of file names from the
 * mandant folder to the common folder and end at a placeholder.
 */
package ch.miretec.ilp.settings;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.CatalogItem;
import ch.miretec.ilp.base.app.MandantConfig;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.base.browser.UIFont;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseSubGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote.ContentType;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import ch.miretec.ilp.book.params.TestDescription;
import ch.miretec.ilp.board.QuizSession.QuizExerciseOrder;
import ch.miretec.ilp.board.QuizSession.QuizRepetitionMode;
import ch.miretec.ilp.portal.PortalPresenter.NavigationType;
import ch.miretec.ilp.portal.PortalPresenter.PresentationType;
import ch.miretec.ilp.portal.PortalPresenter.SortCriteria;
import ch.miretec.ilp.navigation.LayoutBounds;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.log4j.Logger;

/**
 * Fonts are assigned only in getInstance, so an instance made through the implicit public
 * constructor has null fonts and font parsing would fail on it.
 */
public class ApplicationSettings {

    private static Logger logger = Logger.getLogger(ApplicationSettings.class);

    // fonts
    public static float minFontSize = 0.3f;
    /**
     * Used when no font size is stored or the stored one is below minFontSize, and as the default
     * quiz font size.
     */
    private static float defaultFontSize = 0.9f;
    /**
     * minFontSize and maxFontSize bound applyFontSize; values outside them are ignored there, not
     * clamped.
     */
    public static float maxFontSize = 4.0f;
    public static float zoomStep = 0.05f;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ApplicationSettings instance = null;
    /**
     * Cached em size; 0.0 means not loaded, so getFontSizeEm reads the store on its next call.
     */
    private float fontSizeEm;
    /**
     * Cached marker colour, null until getMarkerColor loads it or setMarkerColor sets it.
     */
    private UIColor markerColor;
    /**
     * 0 doubles as not loaded, so a stored 0 is read from the store again on every getMarkerIndex
     * call.
     */
    private int markerIndex;
    /**
     * 0.0 means not loaded; getMarkerLuminosity maps a stored 0.0 to 0.1 to keep that marker
     * unambiguous.
     */
    private float markerLuminosity;
    /**
     * The four style fonts are built once in getInstance from the platform family and size and
     * serve as the shared fallbacks for the course font properties.
     */
    private UIFont boldItalicFont;
    private UIFont italicFont;
    private UIFont boldFont;
    private UIFont normalFont;

    /**
     * Courses whose dashboard was shown during this run; kept only in memory, compared with equals
     * and never cleared here.
     */
    private List<ILPCourseDef> dashboardShownCourses = new ArrayList<ILPCourseDef>();

    /**
     * The fonts are parsed right after construction, so every method that goes through
     * getFontFromProperty gets non-null base fonts when the instance came from here.
     */
    public static ApplicationSettings getInstance() {
        if (instance == null) {
            instance = new ApplicationSettings();
            instance.boldFont = UIFont.parse(instance.getBoldFontFamily(), instance.getBoldFontSize());
            instance.boldItalicFont = UIFont.parse(instance.getBoldItalicFontFamily(), instance.getBoldItalicFontSize());
            instance.italicFont = UIFont.parse(instance.getItalicFontFamily(), instance.getItalicFontSize());
            instance.normalFont = UIFont.parse(instance.getDefaultFontFamily(), instance.getNormalFontSize());
        }
        return instance;
    }

    /**
     * Reads web.fontSize.em once and caches it; a stored value below minFontSize, such as 0.1, is
     * replaced by 0.9. Later calls return the field without touching the store.
     */
    public float getFontSizeEm() {
        if (fontSizeEm == 0.0f) {
            fontSizeEm = UserDefaults.getDefault().getFloat("web.fontSize.em", defaultFontSize);
            if (fontSizeEm < minFontSize) fontSizeEm = defaultFontSize;
        }
        return fontSizeEm;
    }

    /**
     * Updates cache and store without a range check; applyFontSize is the checked entry point.
     */
    public void setFontSizeEm(float fontSizeEm) {
        this.fontSizeEm = fontSizeEm;
        // putFloat, putBoolean and putString are called with the value first and the key second,
        // while put and putInteger take the key first.
        UserDefaults.getDefault().putFloat(fontSizeEm, "web.fontSize.em");
        UserDefaults.getDefault().save();
    }

    /**
     * The lower bound is a fifth of the course default; with a default of 1.3 this is 0.26.
     */
    public float getMinZoomLevel(ILPCourseDef courseDef) {
        return getDefaultZoomLevel(courseDef) * 0.2f;
    }

    /**
     * The upper bound is five times the default, 6.5 for a default of 1.3.
     */
    public float getMaxZoomLevel(ILPCourseDef courseDef) {
        return getDefaultZoomLevel(courseDef) * 5.0f;
    }

    /**
     * Starts from the course zoomScale property for the current target, 1.0 when unset, then
     * multiplies by 0.9 on the other platform and by 1.3 elsewhere; zoomScale 2.0 gives 1.8 or
     * 2.6.
     */
    public float getDefaultZoomLevel(ILPCourseDef courseDef) {
        float zoomScale = courseDef.propertyFloatForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
            "zoomScale", 1.0f);

        // adjust the course zoom scale to the platform
        return ProgramInfo.isOtherPlatform() ? (float) (zoomScale * 0.9) : (float) (zoomScale * 1.3);
    }

    /**
     * A missing entry reads as 0 and falls back to the computed default, so this never returns a
     * stored 0.
     */
    public float getStoredZoomLevel(ILPCourseDef courseDef) {
        float zoom = UserDefaults.getDefault().getFloat(String.format("web.zoomLevel.course.%s.reference.%s", courseDef.getCourseId(), courseDef.getReference()), 0f);
        return zoom == 0 ? getDefaultZoomLevel(courseDef) : zoom;
    }

    /**
     * Scales the stored zoom level of the course to a changed device width
     * and remembers the new width.
     */
    public float getAdjustedZoomLevel(ILPCourseDef courseDef, int deviceWidth) {

        // 0 here means no width has been recorded for this course and reference yet.
        int lastDeviceWidth = getDeviceWidth(courseDef.getCourseId(), courseDef.getReference());

        float zoom = getStoredZoomLevel(courseDef);

        // scale current zoom level to new device
        if (lastDeviceWidth > 0 && deviceWidth > 0) {
            // Example: stored 1.3, last width 800 and new width 1200 give 1.3 × 1.5 = 1.95. The
            // scaled value is returned but not written back as the zoom level.
            zoom *= ((float) deviceWidth / lastDeviceWidth);
        }

        // only store a known width that differs from the last one
        if (deviceWidth > 0 && lastDeviceWidth != deviceWidth) {
            setDeviceWidth(courseDef.getCourseId(), courseDef.getReference(), deviceWidth);
        }

        // Clamped to the course min and max, so a jump from width 200 to 2000 cannot push 1.3
        // beyond 6.5.
        return clampZoom(zoom, courseDef);
    }

    /**
     * Incomplete bounds never reach computeOptimalZoomLevel; in that case the stored zoom is
     * returned unclamped and nothing is written.
     */
    public float getOptimalZoomLevel(ILPCourseDef courseDef, LayoutBounds bounds) {
        if (!bounds.isValid(true)) {
            logger.warn("Could not get optimal zoom level: missing necessary input. Returning course zoom level");
            return getStoredZoomLevel(courseDef);
        }
        return computeOptimalZoomLevel(courseDef, bounds.getWidth(), bounds.getHeight(), bounds.getPadding(),
            bounds.getMargin());
    }

    /**
     * Picks a formula by orientation, writes the result as the course zoom and returns it clamped.
     */
    public float computeOptimalZoomLevel(ILPCourseDef courseDef, int width, int height, int padding, int margin) {
        float zoom = getStoredZoomLevel(courseDef);

        if (width < height) {
            // Portrait scales the stored zoom by the aspect ratio with a 4% reduction, e.g.
            // 600×800 at 1.3 gives 0.75 × 1.3 × 0.96 = 0.936.
            zoom = width / (float) height * zoom * 0.96f;
        } else if (width == height && margin > 0) {
            // Square bounds ignore the stored zoom and use width over margin, e.g. 1000/800 × 0.96
            // = 1.2.
            zoom = width / (float) margin * 0.96f;
        } else if (width > height && margin > 0) {
            // Landscape uses height over margin, e.g. 768/800 × 0.96 = 0.9216.
            zoom = height / (float) margin * 0.96f;
        } else {
            // Reached for square or landscape bounds whose margin is 0 or less, so no branch
            // divides by a zero margin.
            zoom = getDefaultZoomLevel(courseDef);
        }
        // Written before clamping, so the stored value may lie outside the range that clampZoom
        // returns.
        setZoomLevel(zoom, courseDef);
        return clampZoom(zoom, courseDef);
    }

    /**
     * Tests the raw stored value instead of getStoredZoomLevel, which never reports 0.
     */
    public boolean hasZoomLevel(ILPCourseDef courseDef) {
        float zoom = UserDefaults.getDefault().getFloat(String.format("web.zoomLevel.course.%s.reference.%s", courseDef.getCourseId(), courseDef.getReference()), 0f);
        return zoom > 0;
    }

    public void setZoomLevel(float zoomLevel, ILPCourseDef courseDef) {
        UserDefaults.getDefault().putFloat(zoomLevel, String.format("web.zoomLevel.course.%s.reference.%s", courseDef.getCourseId(), courseDef.getReference()));
        UserDefaults.getDefault().save();
    }


    /**
     * Device widths use the course id and reference scheme without the web. prefix; 0 when
     * unknown.
     */
    private int getDeviceWidth(String courseId, String reference) {
        return UserDefaults.getDefault().getInt(String.format("deviceWidth.course.%s.reference.%s", courseId, reference), 0);
    }

    private void setDeviceWidth(String courseId, String reference, int width) {
        UserDefaults.getDefault().putInteger(String.format("deviceWidth.course.%s.reference.%s", courseId, reference), width);
        UserDefaults.getDefault().save();
    }

    /**
     * Multiplies the user em size by the course webFontScale (default 1.0), e.g. 0.9 × 1.2 = 1.08,
     * unless the issue id equals the course glossaryIssueId property, whose default is an empty
     * string.
     */
    public float getIssueFontScale(ILPIssueDef issue) {
        ILPCourseDef courseDef = issue.getCourse();
        float webFontScale = courseDef.propertyFloatForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "webFontScale", 1.0f);
        float fontSizeEm = getFontSizeEm();
        // the glossary issue is not scaled
        if (
            !issue.getIssueId().equals(
                issue.getCourse().propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
                    "glossaryIssueId", ""))) {
            fontSizeEm = (fontSizeEm * webFontScale);
        }
        return fontSizeEm;
    }

    /**
     * Sets the scaled issue size on the player first and then refreshes annotation element sizes,
     * passing whether the course uses fixed layout.
     */
    private void applyFontSettings(ILPIssueDef issueDef, WebPlayer browser) {
        browser.setFontSize(getIssueFontScale(issueDef));
        browser.refreshAllAnnotationElementSizes(issueDef.getCourse().isFixedLayout());
    }

    public void applyFontSize(float zoom, ILPIssueDef issueDef, WebPlayer browser) {
        // Out-of-range values change nothing: no value is stored and the player keeps its size.
        if ((zoom >= ApplicationSettings.minFontSize) && (zoom <= ApplicationSettings.maxFontSize)) {
            setFontSizeEm(zoom);
            applyFontSettings(issueDef, browser);
        }
    }

    /**
     * The bounds come from the course default zoom, so they move with the zoomScale property and
     * the platform.
     */
    private float clampZoom(float zoom, ILPCourseDef courseDef) {
        float minZoomValue = getMinZoomLevel(courseDef);
        float maxZoomValue = getMaxZoomLevel(courseDef);

        if (zoom < minZoomValue) {
            zoom = minZoomValue;
        }
        if (zoom > maxZoomValue) {
            zoom = maxZoomValue;
        }
        return zoom;
    }

    /**
     * Unlike the zoom getters, this rejects an out-of-range value instead of clamping it: 7.0 with
     * a max of 6.5 leaves the stored zoom and the player untouched.
     */
    public void applyZoom(float zoom, ILPIssueDef issueDef, WebPlayer browser) {
        float minZoomValue = getMinZoomLevel(issueDef.getCourse());
        float maxZoomValue = getMaxZoomLevel(issueDef.getCourse());

        if ((zoom >= minZoomValue) && (zoom <= maxZoomValue)) {
            setZoomLevel(zoom, issueDef.getCourse());
            browser.setZoom(zoom);
            browser.refreshAllAnnotationElementSizes(issueDef.getCourse().isFixedLayout());
        }
    }

    /**
     * Clears the issue selection, the etest entries of every issue and the course width and zoom
     * keys, then saves once; an exception skips the remaining steps and is only logged.
     */
    public void removeCourseSettings(ILPCourseDef courseDef) {
        try {
            CourseSettings.getInstance().clearIssueSelection(courseDef.getCourseId(), courseDef.getReference());
            for (ILPIssueDef issueDef : courseDef.getIssues()) {
                // removeEtestSettings catches its own exceptions, so one failing issue does not
                // end this loop.
                removeEtestSettings(issueDef);
            }
            UserDefaults.getDefault().remove(
                String.format("deviceWidth.course.%s.reference.%s", courseDef.getCourseId(), courseDef.getReference()));
            UserDefaults.getDefault().remove(
                String.format("web.zoomLevel.course.%s.reference.%s", courseDef.getCourseId(),
                    courseDef.getReference()));
            UserDefaults.getDefault().remove(
                String.format("webZoomLevel.course.%s.reference.%s", courseDef.getCourseId(), courseDef.getReference()));
            // This single save also covers the etest removals above, which do not call save
            // themselves.
            UserDefaults.getDefault().save();
        } catch (Exception ex) {
            logger.error("Remove settings for course failed.", ex);
        }
    }

    /**
     * Removes the pastTime, username and state entries for the description's exercise group; no
     * save is called here.
     */
    public void removeExerciseGroupSettingsFor(TestDescription testDescription) {
        removeExerciseGroupSettings(testDescription.getIssue(), testDescription.getGroup().getCode());
    }

    /**
     * Walks the exercise groups the repository returns for the issue; a failure is logged and
     * leaves any groups not yet reached in place.
     */
    public void removeEtestSettings(ILPIssueDef issue) {
        try {
            for (ExerciseGroup group: BookRepository.getInstance().findExerciseGroups(issue)) {
                removeExerciseGroupSettings(issue, group.getCode());
            }
        } catch (Exception ex) {
            logger.error("Remove etest settings for issue failed.", ex);
        }
    }

    /**
     * The three keys differ only in their last segment and are all built from course id,
     * reference, issue id and group code.
     */
    private void removeExerciseGroupSettings(ILPIssueDef issueDef, int exerciseGroupCode) {
        removePastTimeSetting(issueDef, exerciseGroupCode);
        removeUsernameSetting(issueDef, exerciseGroupCode);
        removeStateSetting(issueDef, exerciseGroupCode);
    }

    private void removePastTimeSetting(ILPIssueDef issueDef, int exerciseGroupCode) {
        // Locale.ENGLISH keeps the %d group code in ASCII digits, so the key text does not depend
        // on the default locale.
        String key = String.format(
            Locale.ENGLISH,
            "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.pastTime", issueDef.getCourse().getCourseId(), issueDef
                .getCourse().getReference(), issueDef.getIssueId(), exerciseGroupCode);
        UserDefaults.getDefault().remove(key);
    }

    private void removeUsernameSetting(ILPIssueDef issueDef, int exerciseGroupCode) {
        String key = String.format(
            Locale.ENGLISH,
            "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.username", issueDef.getCourse().getCourseId(), issueDef
                .getCourse().getReference(), issueDef.getIssueId(), exerciseGroupCode);
        UserDefaults.getDefault().remove(key);
    }

    private void removeStateSetting(ILPIssueDef issueDef, int exerciseGroupCode) {
        String key = String.format(
            Locale.ENGLISH,
            "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.state", issueDef.getCourse().getCourseId(), issueDef
                .getCourse().getReference(), issueDef.getIssueId(), exerciseGroupCode);
        UserDefaults.getDefault().remove(key);
    }

    /**
     * Every family and size getter checks the same three cases in the same order: the other
     * platform first, then Windows, then any other system.
     */
    private String getDefaultFontFamily() {
        if (ProgramInfo.isOtherPlatform()) {
            return "sans-serif";
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return "Tahoma";
        }
        return "Lucida Grande";
    }

    /**
     * Style variants append a suffix to the base family, e.g. Tahoma-Bold on Windows; UIFont.parse
     * receives these strings unchanged.
     */
    private String getBoldFontFamily() {
        if (ProgramInfo.isOtherPlatform()) {
            return "sans-serif-Bold";
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return "Tahoma-Bold";
        }
        return "Lucida Grande-Bold";
    }

    private String getItalicFontFamily() {
        if (ProgramInfo.isOtherPlatform()) {
            return "sans-serif-Italics";
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return "Tahoma-Italics";
        }
        return "Lucida Grande-Italics";
    }

    private String getBoldItalicFontFamily() {
        if (ProgramInfo.isOtherPlatform()) {
            return "sans-serif-BoldItalics";
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return "Tahoma-BoldItalics";
        }
        return "Lucida Grande-BoldItalics";
    }

    /**
     * All four size getters return the same values, 16, 11 and 12 points, so the styles differ
     * only in family.
     */
    private float getNormalFontSize() {
        if (ProgramInfo.isOtherPlatform()) {
            return 16.0f;
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return 11.0f;
        }
        return 12.0f;
    }

    private float getBoldFontSize() {
        if (ProgramInfo.isOtherPlatform()) {
            return 16.0f;
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return 11.0f;
        }
        return 12.0f;
    }

    private float getItalicFontSize() {
        if (ProgramInfo.isOtherPlatform()) {
            return 16.0f;
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return 11.0f;
        }
        return 12.0f;
    }

    private float getBoldItalicFontSize() {
        if (ProgramInfo.isOtherPlatform()) {
            return 16.0f;
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return 11.0f;
        }
        return 12.0f;
    }

    /**
     * A null level counts as 1; 0, negative levels and levels above 4 all map to tocFormatLevel4,
     * so level 7 shares the format of level 4.
     */
    public String getTopicFormatKey(ILPTopic topic) {
        int level =
            (topic.getLevel() != null) ? topic.getLevel() : 1;

        String formatKey;

        switch (level) {
            case 1:
                formatKey = "tocFormatLevel1";
                break;
            case 2:
                formatKey = "tocFormatLevel2";
                break;
            case 3:
                formatKey = "tocFormatLevel3";
                break;
            case 4:
                formatKey = "tocFormatLevel4";
                break;
            default:
                formatKey = "tocFormatLevel4";
                break;
        }

        return formatKey;
    }

    /**
     * Same mapping as getTopicFormatKey with the tocExerciseFormat prefix; the key
     * tocExerciseFormatLevel0 is never produced here.
     */
    public String getExerciseFormatKey(ILPExercise exercise) {
        int level =
            (exercise.getLevel() != null) ? exercise.getLevel() : 1;

        String formatKey;

        switch (level) {
            case 1:
                formatKey = "tocExerciseFormatLevel1";
                break;
            case 2:
                formatKey = "tocExerciseFormatLevel2";
                break;
            case 3:
                formatKey = "tocExerciseFormatLevel3";
                break;
            case 4:
                formatKey = "tocExerciseFormatLevel4";
                break;
            default:
                formatKey = "tocExerciseFormatLevel4";
                break;
        }

        return formatKey;
    }

    /**
     * Reads a CSS-like course property and applies its text-transform; a missing property or an
     * unknown value such as full-width returns the text unchanged.
     */
    public String applyTextTransform(String textTransformKey, ILPCourseDef course, String text) {
        String textTransform = course.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
            textTransformKey, null);

        if (textTransform == null) {
            return text;
        }

        // Every colon becomes '=', so both 'text-transform: uppercase;' and
        // 'text-transform:uppercase;' yield a value that trims to 'uppercase'.
        textTransform = textTransform.replace(":", "=");
        textTransform = TextUtils.substringBetween(textTransform, "text-transform=", ";");
        textTransform = TextUtils.trimNull(textTransform);

        // Matching is exact and case-sensitive, so 'Uppercase' has no effect.
        if (textTransform.equals("lowercase")) {
            text = text.toLowerCase();
        } else if (textTransform.equals("uppercase")) {
            text = text.toUpperCase();
        } else if (textTransform.equals("capitalize")) {
            // Lowercasing first turns 'hELLO wORLD' into 'Hello World'; WordUtils.capitalize only
            // upper-cases the first letter of each whitespace-separated word.
            text = WordUtils.capitalize(text.toLowerCase());
        } else if (textTransform.equals("none")) {
            // NOP here
        }

        return text;
    }

    /**
     * Parses font-weight, font-style and font-size from a CSS-like property and returns a shared
     * base font or a new one at the requested size; a missing property returns the fallback.
     */
    private UIFont getFontFromProperty(String propertyKey, ILPCourseDef course, UIFont fallback) {
        String propertyValue = course.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
            propertyKey, null);

        if (propertyValue == null) {
            return fallback;
        }

        // Only a colon followed by exactly one space is rewritten, so 'font-weight:bold;' is not
        // found by the lookups below.
        propertyValue = propertyValue.replace(": ", "=");

        try {
            String fontWeight = TextUtils.substringBetween(propertyValue, "font-weight=", ";").trim();
            String fontStyle = TextUtils.substringBetween(propertyValue, "font-style=", ";").trim();
            String fontSizeStr = TextUtils.substringBetween(propertyValue, "font-size=", ";").trim();

            // Stays 0.0 when font-size is absent or blank, which selects the shared font in every
            // branch below.
            float fontSize = 0.0f;
            if (StringUtils.isNotBlank(fontSizeStr)) {
                fontSize = Float.parseFloat(fontSizeStr);
            }

            // Only "oblique" and "italics" select the italic fonts. A size of 1.0 or less, or one
            // equal to the base font's size, returns the shared font instance instead of creating a
            // new one.
            if (fontStyle.equals("oblique") || fontStyle.equals("italics")) {
                // Example: 'font-weight: bold; font-style: italics; font-size: 14;' gives a new
                // bold-italic font at 14 points, while font-size 12 on a system whose shared size
                // is 12 returns the shared bold-italic font.
                if (fontWeight.equals("bold")) {
                    if ((fontSize == getBoldItalicFont().getPointSize()) || (fontSize <= 1.0f)) {
                        return getBoldItalicFont();
                    }
                    return new UIFont(getBoldItalicFont().getFontName(), getBoldItalicFont().getStyle(), fontSize);
                } else {
                    if ((fontSize == getItalicFont().getPointSize()) || (fontSize <= 1.0f)) {
                        return getItalicFont();
                    }
                    return new UIFont(getItalicFont().getFontName(), getItalicFont().getStyle(), fontSize);
                }
            } else if (fontWeight.equals("bold")) {
                // Without an italic style the weight decides between bold and normal; any other
                // weight, an absent one included, uses the caller's fallback.
                if ((fontSize == getBoldFont().getPointSize()) || (fontSize <= 1.0f)) {
                    return getBoldFont();
                }
                return new UIFont(getBoldFont().getFontName(), getBoldFont().getStyle(), fontSize);
            } else if (fontWeight.equals("normal")) {
                if ((fontSize == getNormalFont().getPointSize()) || (fontSize <= 1.0f)) {
                    return getNormalFont();
                }
                return new UIFont(getNormalFont().getFontName(), getNormalFont().getStyle(), fontSize);
            } else {
                if ((fontSize == fallback.getPointSize()) || (fontSize <= 1.0f)) {
                    return fallback;
                }
                return new UIFont(fallback.getFontName(), fallback.getStyle(), fontSize);
            }
        } catch (Exception ex) {
            // Any exception, such as a non-numeric font-size rejected by Float.parseFloat, is
            // logged and the method goes on to return the fallback.
            ErrorLog
                .logException(
                    String.format(Locale.ENGLISH, "Could not detect font from propertyValues: %s for property: %s",
                        propertyValue,
                        propertyKey), ex);
        }

        return fallback;
    }

    /**
     * Topics pass the bold font as fallback, but getFontForLevel uses it only for levels null, 0
     * and 1.
     */
    public UIFont getTopicFont(ILPTopic topic) {
        return getFontForLevel(getTopicFormatKey(topic), topic.getIssue().getCourse(), topic.getLevel(), getBoldFont());
    }

    /**
     * Exercises pass the normal font as fallback, which likewise matters only for levels null, 0
     * and 1.
     */
    public UIFont getExerciseFont(ILPExercise exercise) {
        return getFontForLevel(getExerciseFormatKey(exercise), exercise.getIssue().getCourse(), exercise.getLevel(),
            getNormalFont());
    }

    /**
     * Fixed level 0 with the key tocExerciseFormatLevel0 and bold as fallback.
     */
    public UIFont getClassificationFont(ILPClassification classification, ILPCourseDef course) {
        return getFontForLevel("tocExerciseFormatLevel0", course, 0, getBoldFont());
    }

    /**
     * The level only picks the fallback: the caller's for null, 0 and 1, italic for 4, normal for
     * every other level; the format key is passed through unchanged.
     */
    protected UIFont getFontForLevel(String tocFormatKey, ILPCourseDef course, Integer level, UIFont fallback) {
        level = (level != null) ? level : 1;

        if (level == 0) {
            return getFontFromProperty(tocFormatKey, course, fallback);
        } else if (level == 1) {
            return getFontFromProperty(tocFormatKey, course, fallback);
        } else if (level == 2) {
            return getFontFromProperty(tocFormatKey, course, getNormalFont());
        } else if (level == 3) {
            return getFontFromProperty(tocFormatKey, course, getNormalFont());
        } else if (level == 4) {
            return getFontFromProperty(tocFormatKey, course, getItalicFont());
        } else {
            return getFontFromProperty(tocFormatKey, course, getNormalFont());
        }
    }

    /**
     * Extracts the color entry and parses it as hex; a missing property, an empty entry or an
     * unparsable hex keeps the given fallback.
     */
    public UIColor getColorFromProperty(String propertyKey, ILPCourseDef course, UIColor fallback) {
        String propertyValue = course.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
            propertyKey, null);

        if (propertyValue == null) {
            return fallback;
        }

        // As in getFontFromProperty, only ': ' with one space becomes '='.
        propertyValue = propertyValue.replace(": ", "=");

        try {
            String fgColorHex = TextUtils.substringBetween(propertyValue, "color=", ";");
            fgColorHex = TextUtils.trimNull(fgColorHex);
            if (fgColorHex.length() > 0) {
                // A null result from fromHex is treated as malformed input: the warning is logged
                // and the fallback kept.
                if (UIColor.fromHex(fgColorHex) != null) {
                    fallback = UIColor.fromHex(fgColorHex);
                } else {
                    logger.warn("malformed hex color string. returning defaultColor");
                }
            }
        } catch (Exception ex) {
            ErrorLog
                .logException(
                    String.format(Locale.ENGLISH, "Could not detect color from propertyValues: %s for property: %s",
                        propertyValue,
                        propertyKey), ex);
        }

        return fallback;
    }

    /**
     * Reads background-color and then opacity; opacity replaces the alpha of whichever colour is
     * current at that point, the parsed one or the fallback.
     */
    public UIColor getBackgroundColorFromProperty(String propertyKey, ILPCourseDef course, UIColor fallback) {
        String propertyValue = course.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
            propertyKey, null);

        if (propertyValue == null) {
            return fallback;
        }

        propertyValue = propertyValue.replace(": ", "=");

        try {
            String fgColorHex = TextUtils.substringBetween(propertyValue, "background-color=", ";");
            fgColorHex = TextUtils.trimNull(fgColorHex);
            if (fgColorHex.length() > 0) {
                fallback = UIColor.fromHex(fgColorHex);
            }
            String opacity = TextUtils.substringBetween(propertyValue, "opacity=", ";");
            opacity = TextUtils.trimNull(opacity);
            if (opacity.length() > 0) {
                // Example: 'background-color: #FF0000; opacity: 0.5;' gives red with alpha 0.5; a
                // non-numeric opacity throws, is logged, and the colour parsed before it is
                // returned.
                float alpha = Float.parseFloat(opacity);
                fallback =
                    UIColor.fromFloats(fallback.getRedFraction(), fallback.getGreenFraction(),
                        fallback.getBlueFraction(), alpha);
            }
        } catch (Exception ex) {
            ErrorLog
                .logException(
                    String.format(Locale.ENGLISH, "Could not detect color from propertyValues: %s for property: %s",
                        propertyValue,
                        propertyKey), ex);
        }

        return fallback;
    }

    /**
     * Stored under system.simple.ui; isSimpleUi reads it only on the other platform.
     */
    public void setSimpleUi(boolean simpleUi) {
        UserDefaults.getDefault().putBoolean(simpleUi, "system.simple.ui");
        UserDefaults.getDefault().save();
    }

    /**
     * Removing the key makes hasSimpleUiSetting return false afterwards.
     */
    public void clearSimpleUi() {
        UserDefaults.getDefault().remove("system.simple.ui");
        UserDefaults.getDefault().save();
    }

    /**
     * On any platform but the one ProgramInfo.isOtherPlatform detects, the result is false
     * whatever is stored.
     */
    public boolean isSimpleUi() {
        if (ProgramInfo.isOtherPlatform()) {
            return UserDefaults.getDefault().getBoolean("system.simple.ui", false);
        }
        return false;
    }

    /**
     * A null Boolean default lets a missing key be told apart from a stored false.
     */
    public boolean hasSimpleUiSetting() {
        return UserDefaults.getDefault().getBoolean("system.simple.ui", (Boolean) null) != null;
    }

    /**
     * Shown only when the app property enables it and the simple UI is off; showExerciseSettings
     * follows the same rule.
     */
    public boolean showTopicSettings() {
        return AppProperties.getInstance().getBoolean("ILPView.show.topic.settings", false) && !isSimpleUi();
    }

    public boolean showExerciseSettings() {
        return AppProperties.getInstance().getBoolean("ILPView.show.exercise.settings", false) && !isSimpleUi();
    }

    /**
     * Page numbers count as shown when nothing is stored.
     */
    public boolean isPageNumbersShown() {
        return getPageNumbersShown(true);
    }

    public boolean getPageNumbersShown(boolean defaultValue) {
        return UserDefaults.getDefault().getBoolean("pagenumbers.show", defaultValue);
    }

    public void setPageNumbersShown(boolean shown) {
        UserDefaults.getDefault().put("pagenumbers.show", shown);
        UserDefaults.getDefault().save();
    }

    /**
     * Builds the icon name from the note type; sidenotes also encode the content type short name
     * and colour index, e.g. toc_sidenote_<short>_2.png. Any other type passes an empty name to
     * loadImage.
     */
    public ImageResource getNoteIcon(ILPTransientAggregatedNote note) {
        NoteType type = note.getType();
        ContentType contentType = note.getContentType();

        String imageName = "";
        if (type == NoteType.NOTE_TYPE_SIDENOTE) {
            imageName = String.format("icons/annotation/toc_sidenote_%s_%d.png", contentType.getShortName(), note.getColorIndex());
        } else if (type == NoteType.NOTE_TYPE_HIGHLIGHT) {
            imageName = "icons/annotation/toc_marker.png";
        } else if (type == NoteType.NOTE_TYPE_ANNOTATED_IMAGE) {
            imageName = "icons/annotation/toc_image_annotation.png";
        } else if (type == NoteType.NOTE_TYPE_EDITABLE_FIELD) {
            imageName = "icons/annotation/toc_editable_field.png";
        }

        return AppProperties.getInstance().loadImage(imageName);
    }

    /**
     * Loaded once: a stored brace string wins; otherwise the first annotation colour property is
     * used with the marker luminosity as its alpha, which also fills the luminosity cache.
     */
    public UIColor getMarkerColor() {
        if (markerColor == null) {
            String saved = UserDefaults.getDefault().getString("web.color.marker.current", (String) null);
            if (saved != null) {
                markerColor = UIColor.parseBraced(saved);
            } else {
                markerColor =
                    UIColor.fromHex(
                        AppProperties.getInstance().getString("ILPBook.annotation.color.1.hex")).withAlpha(
                        getMarkerLuminosity());
            }
        }
        return markerColor;
    }

    public String getMarkerColorHex() {
        return getMarkerColor().toRgbaString();
    }

    /**
     * A null colour is ignored and an unchanged one skips the write, the save and the environment
     * update; otherwise cache, store and environment are updated in that order.
     */
    public void setMarkerColor(UIColor color) {
        if (color == null) {
            return;
        }
        if (!color.equals(markerColor)) {
            markerColor = color;
            UserDefaults.getDefault().putString(color.toBraceString(),
                "web.color.marker.current");
            UserDefaults.getDefault().save();
            AppState.getInstance().getEnvironment().updateMarkerColor();
        }
    }

    /**
     * A missing key and a stored 0 both read as 0, the not-loaded value.
     */
    public int getMarkerIndex() {
        if (markerIndex == 0) {
            markerIndex =
                UserDefaults.getDefault().getInt(
                    "web.index.marker.current", 0);
        }
        return markerIndex;

    }

    /**
     * Cache and store are updated together, so later gets skip the store.
     */
    public void setMarkerIndex(int index) {
        markerIndex = index;
        UserDefaults.getDefault().putInteger("web.index.marker.current", index);
        UserDefaults.getDefault().save();
    }

    /**
     * Defaults to 0.5 when nothing is stored; a stored 0.0 becomes 0.1 because 0.0 is also the
     * not-loaded marker.
     */
    public float getMarkerLuminosity() {
        if (markerLuminosity == 0.0f) {
            markerLuminosity =
                UserDefaults.getDefault().getFloat(
                    "web.luminosity.marker.current", 0.5f);
            if (markerLuminosity == 0.0f) {
                markerLuminosity = 0.1f;
            }
        }
        return markerLuminosity;

    }

    /**
     * Any value above 1.0 or below 0.0 is logged and replaced by 1.0 before it is cached and
     * stored.
     */
    public void setMarkerLuminosity(float luminosity) {

        if (luminosity > 1.0f || luminosity < 0.0f) {
            logger.warn("Luminosity not in range 0.0..1.0, truncating: " + luminosity);
            luminosity = 1.0f;
        }

        markerLuminosity = luminosity;
        UserDefaults.getDefault().putFloat(luminosity,
            "web.luminosity.marker.current");
        UserDefaults.getDefault().save();
    }

    /**
     * No default is passed, so a missing key gives whatever getString returns for it.
     */
    public String getExerciseEmail() {
        return UserDefaults.getDefault().getString("email.exercises");
    }

    public void setUsingEmailClient(boolean val) {
        UserDefaults.getDefault().put("email.using.client", val);
        UserDefaults.getDefault().save();
    }

    /**
     * With nothing stored the action defaults to EBOOK_PROCESSED_NAVIGATE_NEXT_TOPIC, so this
     * returns true and isOpenTopic false.
     */
    public boolean isNavigateNextTopic() {
        return "EBOOK_PROCESSED_NAVIGATE_NEXT_TOPIC".equals(getProcessedTopicAction());
    }

    public boolean isOpenTopic() {
        return "EBOOK_PROCESSED_OPEN_TOPIC".equals(getProcessedTopicAction());
    }

    /**
     * Any string is accepted; a value other than the two checked constants makes both
     * isNavigateNextTopic and isOpenTopic false.
     */
    public void setProcessedTopicAction(String action) {
        UserDefaults.getDefault().putString(action, "ebook.topic.processed");
        UserDefaults.getDefault().save();
    }

    public String getProcessedTopicAction() {
        return UserDefaults.getDefault().getString("ebook.topic.processed",
            "EBOOK_PROCESSED_NAVIGATE_NEXT_TOPIC");
    }

    public void setExerciseDrawEditor(String action) {
        UserDefaults.getDefault().put("ebook.exercise.draw.editor", action);
        UserDefaults.getDefault().save();
    }

    /**
     * Defaults to the sketchpad constant, so isSketchpadEditor is true until another editor is
     * stored.
     */
    public String getExerciseDrawEditor() {
        return UserDefaults.getDefault().getString("ebook.exercise.draw.editor",
            "EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD");
    }

    /**
     * Needs both Windows and a stored browserType of exactly 'ie'; the default 'mozilla' gives
     * false.
     */
    public boolean isInternetExplorer() {
        return SystemUtils.IS_OS_WINDOWS
            && UserDefaults.getDefault().getString("ILPView.browserType", "mozilla").equals(
                "ie");
    }

    /**
     * Internet Explorer forces the cache off regardless of the stored flag.
     */
    public boolean isBrowserCacheDisabled() {
        if (isInternetExplorer()) {
            return true;
        }
        return UserDefaults.getDefault().getBoolean("disable.browser.cache", false);
    }

    /**
     * The four editor checks compare against distinct constants, so at most one is true; an
     * unrecognised stored value makes all four false.
     */
    public boolean isSketchpadEditor() {
        return "EBOOK_EXERCISE_DRAW_EDITOR_SKETCHPAD".equals(getExerciseDrawEditor());
    }

    public boolean isSvgEditor() {
        return "EBOOK_EXERCISE_DRAW_EDITOR_SVG".equals(getExerciseDrawEditor());
    }

    public boolean isExternalAppEditor() {
        return "EBOOK_EXERCISE_DRAW_EDITOR_EXTERNAL_APP".equals(getExerciseDrawEditor());
    }

    public boolean isExternalFileEditor() {
        return "EBOOK_EXERCISE_DRAW_EDITOR_EXTERNAL_FILE".equals(getExerciseDrawEditor());
    }

    public void setDirectImageAnnotation(boolean directly) {
        UserDefaults.getDefault().put("ebook.direct.image.annotation", directly);
        UserDefaults.getDefault().save();
    }

    public boolean isDirectImageAnnotation() {
        return UserDefaults.getDefault().getBoolean("ebook.direct.image.annotation", false);
    }

    public void setOpenResourcesExternally(boolean externally) {
        UserDefaults.getDefault().put("open.resources.externally", externally);
        UserDefaults.getDefault().save();
    }

    /**
     * A stored user choice wins; without one, the app property of the same name decides, and false
     * when that is unset too.
     */
    public boolean isOpenResourcesExternally() {
        return UserDefaults.getDefault().getBoolean("open.resources.externally",
            AppProperties.getInstance().getBoolean("open.resources.externally", false));
    }

    public void setSwipeNavigation(boolean swipe) {
        UserDefaults.getDefault().put("ebook.navigate.swipe", swipe);
        UserDefaults.getDefault().save();
    }

    /**
     * Swipe navigation and swipe highlight both default to on.
     */
    public boolean isSwipeNavigation() {
        return UserDefaults.getDefault().getBoolean("ebook.navigate.swipe", true);
    }

    public void setSwipeHighlight(boolean swipe) {
        UserDefaults.getDefault().put("ebook.highlight.swipe", swipe);
        UserDefaults.getDefault().save();
    }

    public boolean isSwipeHighlight() {
        return UserDefaults.getDefault().getBoolean("ebook.highlight.swipe", true);
    }

    public void setDownloadMedia(boolean download) {
        UserDefaults.getDefault().put("ebook.download.media", download);
        UserDefaults.getDefault().save();
    }

    /**
     * Same lookup as isOpenResourcesExternally: user value, then app property, then false.
     */
    public boolean isDownloadMedia() {
        return UserDefaults.getDefault().getBoolean("ebook.download.media",
            AppProperties.getInstance().getBoolean("ebook.download.media", false));
    }

    public void setCrashOccurred(boolean occurred) {
        UserDefaults.getDefault().put("crash.occured", occurred);
        UserDefaults.getDefault().save();
    }

    /**
     * Widget string per course and reference, empty when none is stored.
     */
    public String getDashboardWidgets(ILPCourseDef courseDef) {
        return UserDefaults.getDefault().getString(
            String.format("dashboard.widgets.course.%s.reference.%s", courseDef.getCourseId(),
                courseDef.getReference()), "");
    }

    /**
     * A null course is logged and reported as not shown.
     */
    public boolean isDashboardShown(ILPCourseDef courseDef) {
        if (courseDef == null) {
            logger.warn("Could not check if dashboard already was shown for course, given course is null.");
            return false;
        }
        return dashboardShownCourses.contains(courseDef);
    }

    public void markDashboardShown(ILPCourseDef courseDef) {
        if (courseDef == null) {
            logger.warn("Could not set dashboard be shown for course, given course is null.");
            return;
        }
        // Adds without checking for an existing entry, so repeated calls grow the list while
        // contains still answers the same.
        dashboardShownCourses.add(courseDef);
    }

    /**
     * Comma-separated list; empty or missing gives an empty array. Parts are not trimmed, so 'a,
     * b' yields 'a' and ' b'.
     */
    public String[] getQuizCourses() {
        String courses = UserDefaults.getDefault().getString("quiz.courses", "");
        if (TextUtils.isEmpty(courses)) {
            return new String[0];
        }
        return courses.split(",");
    }

    /**
     * Same comma format as getQuizCourses, stored per course id and reference.
     */
    public String[] getQuizIssues(ILPCourseDef courseDef) {
        String issues =
            UserDefaults.getDefault().getString(
                String.format("quiz.course.%s.reference.%s.issues", courseDef.getCourseId(),
                    courseDef.getReference()), "");
        if (TextUtils.isEmpty(issues)) {
            return new String[0];
        }
        return issues.split(",");
    }

    /**
     * An index that fromValue maps to UNDEFINED is replaced by the learning-box mode, which is
     * also the default when nothing is stored.
     */
    public QuizRepetitionMode getQuizRepetitionMode() {
        int repetitionModeIndex =
            UserDefaults.getDefault().getInt("quiz.repetition.mode.type",
                QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX.getValue());

        QuizRepetitionMode mode = QuizRepetitionMode.fromValue(repetitionModeIndex);
        if (mode == QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_UNDEFINED) {
            mode = QuizRepetitionMode.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX;
        }

        return mode;
    }

    public void setLearningBoxSubGroup(ExerciseSubGroup subGroup) {
        UserDefaults.getDefault().putInteger("quiz.learningBox.previousFinished.exercise.sub.group", subGroup.getCode());
        UserDefaults.getDefault().save();
    }

    /**
     * -1 means nothing stored and gives EXERCISE_SUBGROUP_ANY; any code of 0 or more is looked up
     * with ExerciseSubGroup.get.
     */
    public ExerciseSubGroup getLearningBoxSubGroup() {
        int code = UserDefaults.getDefault().getInt("quiz.learningBox.previousFinished.exercise.sub.group", -1);
        if (code >= 0) {
            return ExerciseSubGroup.get(code);
        }
        return ExerciseSubGroup.EXERCISE_SUBGROUP_ANY;
    }

    /**
     * Random order is the default; unlike getQuizRepetitionMode, the fromValue result is returned
     * without a fallback.
     */
    public QuizExerciseOrder getQuizExerciseOrder() {
        int orderIndex =
            UserDefaults.getDefault().getInt("quiz.exercise.order.type",
                QuizExerciseOrder.QUIZ_EXERCISE_ORDER_TYPE_RANDOM.getValue());

        return QuizExerciseOrder.fromValue(orderIndex);
    }

    /**
     * Read, add one, write and save; starting from 0, three calls leave 3. The failed and unsure
     * counters work the same way.
     */
    public void incrementCorrectExercises() {
        int current = getTotalCorrectExercises();
        UserDefaults.getDefault().putInteger("quiz.total.correct.exercises", current + 1);
        UserDefaults.getDefault().save();
    }

    public int getTotalCorrectExercises() {
        return UserDefaults.getDefault().getInt("quiz.total.correct.exercises", 0);
    }

    public void incrementFailedExercises() {
        int current = getTotalFailedExercises();
        UserDefaults.getDefault().putInteger("quiz.total.failed.exercises", current + 1);
        UserDefaults.getDefault().save();
    }

    public int getTotalFailedExercises() {
        return UserDefaults.getDefault().getInt("quiz.total.failed.exercises", 0);
    }

    public void incrementUnsureExercises() {
        int current = getTotalUnsureExercises();
        UserDefaults.getDefault().putInteger("quiz.total.unsure.exercises", current + 1);
        UserDefaults.getDefault().save();
    }

    public int getTotalUnsureExercises() {
        return UserDefaults.getDefault().getInt("quiz.total.unsure.exercises", 0);
    }

    public void setLongestExerciseSeries(int longest) {
        UserDefaults.getDefault().putInteger("quiz.longest.exercise.series.completed", longest);
        UserDefaults.getDefault().save();
    }

    public int getLongestExerciseSeries() {
        return UserDefaults.getDefault().getInt("quiz.longest.exercise.series.completed", 0);
    }

    public void setHighestSuccessiveCorrect(int highest) {
        UserDefaults.getDefault()
            .putInteger("quiz.highest.number.successive.correct.answers", highest);
        UserDefaults.getDefault().save();
    }

    public int getHighestSuccessiveCorrect() {
        return UserDefaults.getDefault().getInt("quiz.highest.number.successive.correct.answers", 0);
    }

    /**
     * Stored through put with a boxed Float and read back with getFloat; -1 is returned when no
     * score has been stored.
     */
    public void setAverageScoreLastSeries(float average) {
        UserDefaults.getDefault().put("quiz.average.score.last.series", Float.valueOf(average));
        UserDefaults.getDefault().save();
    }

    public float getAverageScoreLastSeries() {
        return UserDefaults.getDefault().getFloat("quiz.average.score.last.series", -1f);
    }

    public void setAverageScoreCurrentSeries(float average) {
        UserDefaults.getDefault().put("quiz.average.score.current.series", Float.valueOf(average));
        UserDefaults.getDefault().save();
    }

    public float getAverageScoreCurrentSeries() {
        return UserDefaults.getDefault().getFloat("quiz.average.score.current.series", -1f);
    }

    /**
     * The quiz font size is kept apart from the reader's em size; both default to 0.9.
     */
    public void setQuizFontSize(float quizFontSize) {
        UserDefaults.getDefault().put("quiz.font.size", Float.valueOf(quizFontSize));
        UserDefaults.getDefault().save();
    }

    public float getQuizFontSize() {
        return UserDefaults.getDefault().getFloat("quiz.font.size",
            ApplicationSettings.defaultFontSize);
    }

    /**
     * The four portal sort setters each store only the key of the given SortCriteria, criteria and
     * order alike.
     */
    public void setPortalMySortCriteria(SortCriteria orderCriteria) {
        UserDefaults.getDefault().put("portalV2.my.sort.criteria", orderCriteria.getKey());
        UserDefaults.getDefault().save();
    }

    public void setPortalMySortOrder(SortCriteria orderCriteria) {
        UserDefaults.getDefault().put("portalV2.my.sort.order", orderCriteria.getKey());
        UserDefaults.getDefault().save();
    }

    public void setPortalAllSortCriteria(SortCriteria orderCriteria) {
        UserDefaults.getDefault().put("portalV2.all.sort.criteria", orderCriteria.getKey());
        UserDefaults.getDefault().save();
    }

    public void setPortalAllSortOrder(SortCriteria orderCriteria) {
        UserDefaults.getDefault().put("portalV2.all.sort.order", orderCriteria.getKey());
        UserDefaults.getDefault().save();
    }

    /**
     * Stored as the enum key and mapped back with fromKey; cover view is the default.
     */
    public PresentationType getPortalPresentationType() {
        return PresentationType.fromKey(UserDefaults.getDefault().getString(
            "portalV2.presentationType",
            PresentationType.PORTAL_PRESENTATION_COVER_VIEW.getKey()));
    }

    public void setPortalPresentationType(PresentationType presentationType) {
        UserDefaults.getDefault().put("portalV2.presentationType",
            presentationType.getKey());
        UserDefaults.getDefault().save();
    }

    public NavigationType getPortalNavigationType() {
        return NavigationType.fromKey(UserDefaults.getDefault().getString(
            "portalV2.navigationType",
            NavigationType.PORTAL_NAVIGATION_MY_EBOOKS.getKey()));
    }

    public void setPortalNavigationType(NavigationType navigationType) {
        UserDefaults.getDefault().put("portalV2.navigationType", navigationType.getKey());
        UserDefaults.getDefault().save();
    }

    public PresentationType getResourceImagesPresentationType() {
        return PresentationType.fromKey(UserDefaults.getDefault().getString(
            "resourceDetail.images.presentationType",
            PresentationType.PORTAL_PRESENTATION_COVER_VIEW.getKey()));
    }

    public void setResourceImagesPresentationType(PresentationType presentationType) {
        UserDefaults.getDefault().put("resourceDetail.images.presentationType",
            presentationType.getKey());
        UserDefaults.getDefault().save();
    }

    /**
     * Video, audio and document resources default to list view, images to cover view.
     */
    public PresentationType getResourceVideoAudioDocPresentationType() {
        return PresentationType.fromKey(UserDefaults.getDefault().getString(
            "resourceDetail.videoAudioDoc.presentationType",
            PresentationType.PORTAL_PRESENTATION_LIST_VIEW.getKey()));
    }

    public void setResourceVideoAudioDocPresentationType(PresentationType presentationType) {
        UserDefaults.getDefault().put("resourceDetail.videoAudioDoc.presentationType",
            presentationType.getKey());
        UserDefaults.getDefault().save();
    }

    /**
     * The explanation flags share the acknowledged.explanation. prefix, so
     * resetExplanationAcknowledgements clears all three together.
     */
    public boolean isAnnotationSettingsAcknowledged() {
        return UserDefaults.getDefault().getBoolean("acknowledged.explanation.annotationSettings", false);
    }

    public void setAnnotationSettingsAcknowledged(boolean acknowledged) {
        UserDefaults.getDefault().put("acknowledged.explanation.annotationSettings", acknowledged);
        UserDefaults.getDefault().save();
    }

    public boolean isResourceSettingsAcknowledged() {
        return UserDefaults.getDefault().getBoolean("acknowledged.explanation.resourceSettings", false);
    }

    public void setResourceSettingsAcknowledged(boolean acknowledged) {
        UserDefaults.getDefault().put("acknowledged.explanation.resourceSettings", acknowledged);
        UserDefaults.getDefault().save();
    }

    public boolean isDashboardAcknowledged() {
        return UserDefaults.getDefault().getBoolean("acknowledged.explanation.dashboard", false);
    }

    public void setDashboardAcknowledged(boolean acknowledged) {
        UserDefaults.getDefault().put("acknowledged.explanation.dashboard", acknowledged);
        UserDefaults.getDefault().save();
    }

    /**
     * Tries four locations in order: '<courseId>_<reference>' in the mandant folder, the same name
     * in the common folder, then the course id alone in the mandant folder and in the common
     * folder; null if none loads.
     */
    private ImageResource findCourseImage(ILPCourseDef courseDef, String format) {
        String mandantId = courseDef.getMandantId();
        // An app property named 'icons/books' can override the base folder; its own name is the
        // default.
        String basePath = AppProperties.getInstance().getTrimmedString("icons/books", "icons/books");
        String path = new File(basePath, mandantId).toString();

        String idRef = String.format(Locale.ENGLISH, "%s_%s", courseDef.getCourseId(), courseDef.getReference());
        String fileName = String.format(Locale.ENGLISH, format, idRef);
        ImageResource image = ImageResource.loadImageWithFallback(fileName, path);

        if (image == null) {
            // search in the common folder
            image = ImageResource.loadImageWithFallback(fileName, basePath);
        }

        if (image == null) {
            // fall back to the course id alone
            String newCoverImageName = String.format(Locale.ENGLISH, "%s", courseDef.getCourseId());
            fileName = String.format(Locale.ENGLISH, format, newCoverImageName);
            image = ImageResource.loadImageWithFallback(fileName, path);

            if (image == null) {
                image = ImageResource.loadImageWithFallback(fileName, basePath);
            }
        }
        return image;
    }

    /**
     * Tries the configurable png template, then a fixed jpg template, then thumb_empty.png in the
     * base folder.
     */
    public ImageResource getCourseThumbnail(ILPCourseDef courseDef) {
        ImageResource image =
            findCourseImage(courseDef,
                AppProperties.getInstance().getTrimmedString("ILPView.image.template.thumb", "thumb_%s@2x.png"));

        if (image == null) {
            image = findCourseImage(courseDef, "thumb_%s@2x.jpg");

            if (image == null) {
                // fallback
                String thumbPath =
                    AppProperties.getInstance().getTrimmedString("icons/books", "icons/books");
                image =
                    AppProperties.getInstance().getImageFromFolder("thumb_empty.png", thumbPath);
            }
        }
        return image;
    }

    /**
     * Returns a bundle URL for the on or off symbol, or an empty string when no image is found.
     */
    public String getSymbolUrl(ILPCourseDef courseDef, boolean actualPage) {
        String mandantId = courseDef.getMandantId();

        ImageResource image =
            findCourseImage(courseDef, String.format(Locale.ENGLISH, "symbol_%s_%s@2x.png", "%s", actualPage ? "on" : "off"));
        if (image != null) {
            // extract the file name from the image name, with forward slashes
            String fileName = image.getName().replace("\\", "/");
            fileName = StringUtils.substringAfterLast(fileName, "/");
            // The URL always points into icons/books/<mandantId>/ and uses only the bare file
            // name.
            String url = AppUtils.getBundleUrl() + "icons/books/" + mandantId + "/" + fileName;
            // The image was loaded only for its name, so it is disposed before the URL is
            // returned.
            image.dispose();
            return url;
        } else {
            return "";
        }
    }

    public ImageResource getSymbolImage(ILPCourseDef courseDef, boolean actualPage) {
        ImageResource image =
            findCourseImage(courseDef, String.format(Locale.ENGLISH, "symbol_%s_%s.png", "%s", actualPage ? "on" : "off"));

        if (image == null) {
            // fallback image
            String thumbPath =
                AppProperties.getInstance().getTrimmedString("icons/books", "icons/books");

            String fallbackName = actualPage ? "symbol_empty_on.png" : "symbol_empty_off.png";
            image =
                ImageResource.loadImageWithFallback(AppProperties.getInstance().getTrimmedString(fallbackName, fallbackName), thumbPath);
        }
        return image;
    }

    /**
     * Looks up the cover variant for the upper-cased user language, 'de' becoming 'DE'. A null
     * variant returns null at once; otherwise it tries the variant in the mandant folder, the
     * default cover there, the default cover at the root, then the empty mandant cover.
     */
    private URL findMandantCover(MandantConfig mandantConfig) {
        AuthSettings authSettings = AuthSettings.getInstance();
        String language = authSettings.getLanguage();
        language = language.toUpperCase();

        String coverImageName = mandantConfig.getDefaultEnvironment().getCoverImageVariant(language);

        if (coverImageName == null) {
            return null;
        }

        String path = mandantConfig.getName();
        new File(path, coverImageName).toString();

        URL coverUrl = findImageUrl(coverImageName, path);

        if (coverUrl == null) {
            coverUrl = findImageUrl(mandantConfig.getDefaultEnvironment().getCoverImage(), path);
        }
        if (coverUrl == null) {
            coverUrl = findImageUrl(mandantConfig.getDefaultEnvironment().getCoverImage(), "");
        }
        if (coverUrl == null) {
            coverUrl =
                ImageResource.getUrl(AppProperties.getInstance().getTrimmedString(
                    "icons/books/mandantCover_empty.png",
                    "icons/books/mandantCover_empty.png"));
        }
        return coverUrl;
    }

    /**
     * The group picks an app property whose name is also its default path; document and every
     * other group share document_cover.png.
     */
    private URL getResourceCoverImage(ResourceGroup resourceGroup, String coverName) {
        String relPath;
        if (resourceGroup.equals(ResourceGroup.RESOURCE_GROUP_AUDIO)) {
            relPath = AppProperties.getInstance().getString("icons/portalV2/audio_cover.png");
        } else if (resourceGroup.equals(ResourceGroup.RESOURCE_GROUP_VIDEO)) {
            relPath = AppProperties.getInstance().getString("icons/portalV2/video_cover.png");
        } else if (resourceGroup.equals(ResourceGroup.RESOURCE_GROUP_DOCUMENT)) {
            relPath = AppProperties.getInstance().getString("icons/portalV2/document_cover.png");
        } else {
            relPath = AppProperties.getInstance().getString("icons/portalV2/document_cover.png");
        }
        return ImageResource.getUrl(relPath);
    }

    /**
     * Returns a bundle URL for the group's generic cover.
     */
    public String getResourceCoverPath(ResourceGroup resourceGroup) {
        return buildResourceCoverUrl(resourceGroup, "");
    }

    /**
     * Prefixes the bundle URL to the cover URL's external form; a null URL falls back to the fixed
     * document cover path.
     */
    private String buildResourceCoverUrl(ResourceGroup resourceGroup, String coverName) {
        URL coverUrl = getResourceCoverImage(resourceGroup, coverName);
        String url = null;
        if (coverUrl != null) {
            url = AppUtils.getBundleUrl() + coverUrl.toExternalForm();
        } else {
            url =
                AppUtils.getBundleUrl()
                    + "icons/portalV2/document_cover.png";
        }
        return url;
    }

    /**
     * Reads LOGO_FILENAME from the catalog item and searches under '<catalog name>/logos'; null
     * when the item has no logo name.
     */
    private URL findAgentLogo(CatalogItem catalogItem) {
        String coverImageName = catalogItem.getValue("LOGO_FILENAME");
        if (coverImageName == null) {
            return null;
        }
        String path = TextUtils.joinPath(catalogItem.getCatalog().getName(), "logos");
        return findImageUrl(coverImageName, path);
    }

    /**
     * Falls back to the generic agent_logo.png under the bundle URL when no logo file is found.
     */
    public String getAgentLogoUrl(CatalogItem catalogItem) {
        URL logoUrl = findAgentLogo(catalogItem);
        String url = null;
        if (logoUrl != null) {
            url = AppUtils.getBundleUrl() + logoUrl.toExternalForm();
        } else {
            url =
                AppUtils.getBundleUrl()
                    + "icons/portalV2/agent_logo.png";
        }
        return url;
    }

    private URL findImageUrl(String imageName, String path) {
        URL coverUrl = null;

        if (imageName == null) {
            return null;
        }
        // java.io.File joins with the platform separator, so on Windows this becomes
        // acme\cover.png.
        String relPath = new File(path, imageName).toString();

        // lookup high res version first
        if (!relPath.endsWith("@2x.png")) {
            // replace rewrites every '.png' occurrence in the path, not only the extension.
            coverUrl = FileHelper.findFileUrl(relPath.replace(".png", "@2x.png"));
        }
        // fallback
        if (coverUrl == null) {
            coverUrl = FileHelper.findFileUrl(relPath);
        }

        // and again for image name

        // lookup high res version first
        if (coverUrl == null && !relPath.endsWith("@2x.png")) {
            // The same high-res-then-plain order is repeated for the bare image name without the
            // folder.
            coverUrl = FileHelper.findFileUrl(imageName.replace(".png", "@2x.png"));
        }
        // fallback
        if (coverUrl == null) {
            coverUrl = FileHelper.findFileUrl(imageName);
        }

        if (coverUrl == null) {
            // try fallback in common path
            String basePath = AppProperties.getInstance().getTrimmedString("icons/books", "icons/books");
            relPath = new File(basePath, path).toString();
            relPath = new File(relPath, imageName).toString();
            // lookup high res version first
            if (!relPath.endsWith("@2x.png")) {
                coverUrl = FileHelper.findFileUrl(relPath.replace(".png", "@2x.png"));
            }
            // fallback
            if (coverUrl == null) {
                // The last step goes through ImageResource.getUrl instead of FileHelper, so its
                // result decides whether null is returned.
                coverUrl = ImageResource.getUrl(relPath);
            }
        }
        return coverUrl;
    }

    /**
     * Turns the found cover URL into a bundle URL by keeping the part after the base folder name,
     * e.g. '.../icons/books/acme/cover.png' becomes <bundle>icons/books/acme/cover.png.
     */
    public String getMandantCoverUrl(MandantConfig mandantConfig) {
        URL coverUrl = findMandantCover(mandantConfig);
        String url = null;
        if (coverUrl != null) {
            String basePath = AppProperties.getInstance().getTrimmedString("icons/books", "icons/books");
            String path = TextUtils.substringAfter(coverUrl.toExternalForm(), basePath);
            url = AppUtils.getBundleUrl() + basePath + path;
        } else {
            // fallback: default cover image in the mandant folder
            String coverImg = mandantConfig.getDefaultEnvironment().getCoverImage();
            // Reached when findMandantCover returned null, for example when no language variant is
            // configured; the default cover name is then used without checking that the file
            // exists.
            if (coverImg != null) {
                url = AppUtils.getBundleUrl() + "icons/books/" + mandantConfig.getName() + "/" + coverImg;
            } else {
                url = null;
            }

        }
        return url;
    }

    /**
     * Chooses a cover file name in four steps, falls back to cover_empty.png, then builds a URL
     * into the mandant folder or, if the file is not there, into the common folder.
     */
    public String getCoverImageUrl(ILPCourseDef courseDef) {
        String mandantId = courseDef.getMandantId();
        // The mandant config supplies only the folder name used in the URL; the existence checks
        // use the mandant id.
        MandantConfig mandantConfig = AppContext.getInstance().getMandantRegistry().getMandant(mandantId);

        String basePath = AppProperties.getInstance().getTrimmedString("icons/books", "icons/books");
        String path = new File(basePath, mandantId).toString();

        String idRef = String.format(Locale.ENGLISH, "%s_%s", courseDef.getCourseId(), courseDef.getReference());
        String coverImageName = String.format(Locale.ENGLISH, "cover_%s@2x.png", idRef);
        boolean exists = ImageResource.imageExistsWithFallback(coverImageName, path);

        if (!exists) {
            coverImageName = String.format(Locale.ENGLISH, "cover_%s.png", idRef);
            exists = ImageResource.imageExistsWithFallback(coverImageName, path);
        }

        if (!exists) {
            // fall back to the course id alone
            String newCoverImageName = String.format(Locale.ENGLISH, "%s", courseDef.getCourseId());
            coverImageName = String.format(Locale.ENGLISH, "cover_%s@2x.png", newCoverImageName);
            exists = ImageResource.imageExistsWithFallback(coverImageName, path);
            if (!exists) {
                coverImageName = String.format(Locale.ENGLISH, "cover_%s.png", newCoverImageName);
                exists = ImageResource.imageExistsWithFallback(coverImageName, path);
            }
        }

        if (!exists) {
            // fallback
            coverImageName = AppProperties.getInstance().getTrimmedString(
                "cover_empty.png",
                "cover_empty.png");
        }

        // Guards against a null name from the cover_empty.png property lookup.
        if (coverImageName == null) {
            logger.warn("Could not detect coverImageName for course: " + courseDef);
            return null;
        }
        String coverImgUrl = AppUtils.getBundleUrl() + basePath + "/" + mandantConfig.getName() + "/" + coverImageName;

        // we check if the image exists in the mandant folder
        exists = ImageResource.imageExistsWithFallback(coverImageName, path);

        // The chosen name is checked in the mandant folder again; if it is absent, the URL points
        // into the common folder instead.
        if (!exists) {
            // otherwise take the cover from the common folder
            String basePathWithSlash = AppProperties.getInstance().getTrimmedString("icons/books/", "icons/books/");
            // The slash is added in case the property is configured without one.
            if (!basePathWithSlash.endsWith("/")) {
                basePathWithSlash += "/";
            }
            coverImgUrl = AppUtils.getBundleUrl() + basePathWithSlash + coverImageName;
        }
        return coverImgUrl;
    }


    public String getFileUrl(String key) {
        return AuthSettings.getInstance().loadTemplate(key);
    }

    /**
     * An empty key is ignored; a negative value removes the key instead of storing it, so -1
     * clears a setting.
     */
    public void setIntSetting(String key, int value) {
        if (!TextUtils.isEmpty(key) && value >= 0) {
            UserDefaults.getDefault().putInteger(key, value);
            UserDefaults.getDefault().save();
        } else if (!TextUtils.isEmpty(key) && value < 0) {
            UserDefaults.getDefault().remove(key);
        }
    }

    /**
     * Returns 0 both for an empty key and for a missing value.
     */
    public int getIntSetting(String key) {
        int value = 0;
        if (!TextUtils.isEmpty(key)) {
            value = UserDefaults.getDefault().getInt(key, 0);
        }
        return value;
    }

    /**
     * An empty string value removes its key, while the int is stored as given, negative values
     * included, whenever its key is not empty.
     */
    public void setStringAndIntSettings(String key, String stringValue, String keyForIntValue, int intValue) {
        setStringSetting(key, stringValue);
        setIntSettingIfValid(keyForIntValue, intValue);
    }

    private void setStringSetting(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            UserDefaults.getDefault().put(key, value);
            UserDefaults.getDefault().save();
        } else if (!TextUtils.isEmpty(key)) {
            UserDefaults.getDefault().remove(key);
        }
    }

    /**
     * Never returns null: an empty key or a missing value gives an empty string.
     */
    public String getStringSetting(String key) {
        String value = "";
        if (!TextUtils.isEmpty(key)) {
            value = UserDefaults.getDefault().getString(key);
            if (value == null) {
                value = "";
            }
        }
        return value;
    }

    private void setIntSettingIfValid(String key, int value) {
        if (!TextUtils.isEmpty(key)) {
            UserDefaults.getDefault().put(key, value);
            UserDefaults.getDefault().save();
        }
    }

    /**
     * Returns -1 when the key has no stored value, so callers can tell that apart from a stored 0.
     */
    public int getIntSettingOrMinusOne(String key) {
        int value = 0;
        if (!TextUtils.isEmpty(key)) {
            value = UserDefaults.getDefault().getInt(key, -1);
        }
        return value;
    }

    public String getDrawEditorPath() {
        return UserDefaults.getDefault().getString("draweditor.executable.path", "");
    }

    /**
     * A path of only whitespace counts as no path.
     */
    public boolean hasDrawEditorPath() {
        String path = UserDefaults.getDefault().getString("draweditor.executable.path", "");
        return StringUtils.isNotBlank(path);
    }

    // user acknowledgement

    public boolean isUserAcknowledged(String messageIdentifier) {
        // Keys are 'acknowledged.user.' plus the identifier; a blank identifier reads as not
        // acknowledged and is ignored by the setter.
        if (TextUtils.isNotBlankString(messageIdentifier)) {
            return UserDefaults.getDefault().getBoolean(
                "acknowledged.user." + messageIdentifier,
                false);
        }
        return false;
    }

    public void setUserAcknowledged(String messageIdentifier, boolean acknowledged) {
        if (TextUtils.isNotBlankString(messageIdentifier)) {
            UserDefaults.getDefault().putBoolean(
                acknowledged,
                "acknowledged.user." + messageIdentifier);
            UserDefaults.getDefault().save();
        }
    }

    /**
     * Clears every per-message acknowledgement but leaves the acknowledged.explanation. flags.
     */
    public void resetUserAcknowledgements() {
        resetSettingsWithPrefix("acknowledged.user.");
    }

    public void resetExplanationAcknowledgements() {
        resetSettingsWithPrefix("acknowledged.explanation.");
    }

    /**
     * Collects matching keys first and removes them in a second loop, so the key set is not
     * changed while it is being iterated; one save follows all removals.
     */
    private void resetSettingsWithPrefix(String prefix) {
        List<String> keys = new ArrayList<String>();
        for (Object obj : UserDefaults.getDefault().getProperties().keySet()) {
            try {
                // Non-string keys fail the cast and are skipped by the empty catch.
                String key = (String) obj;
                if (key.startsWith(prefix)) {
                    keys.add(key);
                }
            } catch (Exception ex) {
                // NOP
            }
        }
        for (String key : keys) {
            UserDefaults.getDefault().remove(key);
        }
        UserDefaults.getDefault().save();
    }

    /**
     * Returns the font built in getInstance; the other three font getters work the same way.
     */
    public UIFont getBoldFont() {
        return boldFont;
    }

    public UIFont getItalicFont() {
        return italicFont;
    }

    public UIFont getBoldItalicFont() {
        return boldItalicFont;
    }

    public UIFont getNormalFont() {
        return normalFont;
    }

    /**
     * Fixed page name, the same for every course and platform.
     */
    public String getNoConnectionPage() {
        return "noConnection.html";
    }

    /**
     * Divides the distance by 160: from 0 to 320 gives 2.0, and a reversed range gives a negative
     * result.
     */
    public float getInchesBetween(float start, float end) {
        return ((end - start) / 160.0f);
    }

}
