/*
 * Answers questions about courses, issues and exercises for the current product, and drives issue
 * import and logout cleanup. The static checks combine the session catalog (a LicenseManager), the
 * course license in CourseSettings and BookRepository counts to decide what is accessible,
 * licensed, loaded or enabled; a missing catalog or a failed count usually yields false rather
 * than an exception. importIssue downloads and imports an issue, persists its content state, and
 * only then handles synchronized user data. During import the instance is passed as the catalog
 * parse listener, so onCatalogStart reorganizes the parsed topics. processLogout runs its cleanup
 * steps in a fixed order, each in its own try block so that one failure does not stop the rest.
 */
package ch.miretec.ilp.book.course;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.Reloadable;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.auth.AuthenticationService;
import ch.miretec.ilp.base.auth.LicenseFactory;
import ch.miretec.ilp.base.auth.ServiceUser;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.cloud.CloudServiceType;
import ch.miretec.ilp.base.cloud.SharingService;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.epub.CatalogParseListener;
import ch.miretec.ilp.book.epub.EpubImporter;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.sync.CourseSynchronizer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The <code>CourseAccess</code> manages access to courses for the current product.
 *
 */
public class CourseAccess implements CatalogParseListener {

	/**
	 * Eagerly created shared instance handed out by getInstance; the instance methods keep no
	 * state of their own, so every caller shares this one object.
	 */
	static CourseAccess instance = new CourseAccess();
	private static Logger logger = Logger.getLogger(CourseAccess.class);

	/**
	 * Get the instance of course access.
	 *
	 * @return instance of course access
	 */
	public static CourseAccess getInstance() {
		return instance;
	}

	/**
	 * Null course and missing catalog both give false; otherwise the catalog's authorization check
	 * for the course or its issues decides. canLoadCourse has the same guards but asks whether the
	 * course is licensed.
	 */
	public static boolean canAccessCourse(ILPCourseDef course) {
		LicenseManager authorizationManager = BookSession.getInstance().getCatalog();
		boolean result = false;
		if (course == null) {
			return false;
		}
		// A missing catalog counts as a refusal and is only logged, so callers never see an
		// exception for it.
		if (authorizationManager == null) {
			logger.warn("Not authorizationManager defined, refusing course: " + course);
			return false;
		}
		if (authorizationManager != null) {
			result = authorizationManager.isCourseOrIssueAuthorized(course);
		}
		return result;
	}

	/**
	 * Same structure as canAccessCourse, but the catalog's licensed check decides; isSyncEnabled
	 * builds on this result.
	 */
	public static boolean canLoadCourse(ILPCourseDef course) {
		LicenseManager authorizationManager = BookSession.getInstance().getCatalog();
		boolean result = false;
		if (course == null) {
			return false;
		}
		if (authorizationManager == null) {
			logger.warn("Not authorizationManager defined, refusing course: " + course);
			return false;
		}
		if (authorizationManager != null) {
			result = authorizationManager.isCourseOrIssueLicensed(course);
		}
		return result;
	}

	/**
	 * Synchronized data of a course is used only while the course can be loaded and cloud
	 * synchronization is switched on.
	 */
	public static boolean isSyncEnabled(ILPCourseDef course) {
		// Short-circuits, so the sync folders are consulted only when the course can be loaded; a
		// null course gives false.
		return canLoadCourse(course) && AppContext.getInstance().getFolders().isSyncEnabled();
	}

	/**
	 * Access is granted when either the issue itself or its whole course is authorized. A null
	 * issue or missing catalog gives false.
	 */
	public static boolean canAccessIssue(ILPIssueDef issueDef) {
		LicenseManager authorizationManager = BookSession.getInstance().getCatalog();
		boolean result = false;
		if (issueDef == null) {
			return false;
		}
		if (authorizationManager == null) {
			logger.warn("Not authorizationManager defined, refusing issue: " + issueDef);
			return false;
		}
		result = authorizationManager.isIssueAuthorized(issueDef);
		// The non-short-circuit |= always runs the course check, even when the issue check already
		// granted access.
		result |= authorizationManager.isCourseAuthorized(issueDef.getCourse());
		return result;
	}

	/**
	 * Issues marked with the "excerpt" attribute are viewable without any catalog lookup, so they
	 * stay viewable even when no catalog is set.
	 */
	public static boolean canViewIssue(ILPIssueDef issueDef) {
		if (issueDef == null) {
			return false;
		}
		if (issueDef.attributeBooleanForKey_defaultValue("excerpt", false)) {
			return true;
		}
		return canAccessIssue(issueDef);
	}

	/**
	 * Check whether the course {@param course} has at least one preview issue
	 * available.
	 * 
	 * @param course
	 * 
	 * @return {@code true} iff the {@param course} has at least one preview issue
	 *         available.
	 */
	public static boolean hasExcerptIssue(ILPCourseDef course) {
		if (course == null) {
			return false;
		}
		boolean hasExcerpt = false;
		// Scans every issue without stopping early; a course with no issues gives false.
		for (ILPIssueDef issueDef : course.getIssues()) {
			hasExcerpt |= issueDef.attributeBooleanForKey_defaultValue("excerpt",
					false);

		}
		return hasExcerpt;
	}

	/**
	 * Check whether the course {@code course} has at least one accessible issue
	 * available.
	 * 
	 * @param course
	 * 
	 * @return {@code true} iff the {@code course} has at least one accessible issue
	 *         available.
	 */
	public static boolean hasAccessibleIssue(ILPCourseDef course) {
		if (course == null) {
			return false;
		}
		// Returns at the first accessible issue; since each check goes through canAccessIssue, a
		// missing catalog makes every issue inaccessible and the result false.
		for (ILPIssueDef issueDef : course.getIssues()) {
			if (canAccessIssue(issueDef)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasLicensedCourse() {
		return findLicensedCourse() != null;
	}

	/**
	 * Returns the first course the repository reports in the license-registered state, or null
	 * when none matches or the query throws SchemaException (which is logged). hasLicensedCourse
	 * is true exactly when this is non-null.
	 */
	public static ILPCourseDef findLicensedCourse() {
		ILPCourseDef course = null;
		try {
			List<ILPCourseDef> courses = BookRepository.getInstance().findCoursesByAuthState(
					LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED, null);
			// Both a null list and an empty list leave course null.
			if (courses != null && courses
					.size() > 0) {
				course = courses.get(0);
			}
		} catch (SchemaException e) {
			String message = String.format(Locale.ENGLISH,
					"Could not fetch licensed courses. Exception: %s", e.getMessage());
			logger.error(message);
		}
		return course;
	}

	/**
	 * Delegates straight to the catalog's policy-based check, without the null guards that
	 * canAccessCourse applies.
	 */
	public static boolean isCourseLicensed(ILPCourseDef course) {
		return BookSession.getInstance().getCatalog().isCourseAuthorizedByPolicy(course);
	}

	/**
	 * Checks the first issue's topics first and only counts topics across the whole course when
	 * that finds none. Any exception is logged and gives false.
	 */
	public static boolean hasLoadedContent(ILPCourseDef course) {
		if (course == null) {
			return false;
		}
		boolean result = false;
		try {
			ILPIssueDef firstIssue = course.firstIssue();
			result = hasTopicsLoaded(firstIssue);
			if (!result) {
				result = BookRepository.getInstance().countTopicsOfCourse(course) > 0;
			}
		} catch (Exception e) {
			String message = String.format(Locale.ENGLISH,
					"Can't countNonUserTopicsOfCourse. Exception: %s", e.getMessage());
			logger.error(message);
		}
		return result;
	}

	/**
	 * Loaded topics are enough; otherwise stored exercises of the course count as content.
	 */
	public static boolean hasAnyContent(ILPCourseDef course) {
		if (course == null) {
			return false;
		}
		if (!hasLoadedContent(course)) {
			return hasUserData(course);
		}
		return true;
	}

	/**
	 * True when the repository counts at least one exercise in the course; exceptions from the
	 * count are not caught here.
	 */
	public static boolean hasUserData(ILPCourseDef course) {
		boolean result = false;
		if (course == null) {
			return false;
		}

		long count = BookRepository.getInstance().countExercisesInCourse(course);
		if (count > 0) {
			return true;
		}
		return result;
	}

	/**
	 * Reads the "dashboardWidgets" property for the current target type; missing or blank gives
	 * false. The course must be non-null.
	 */
	public static boolean hasDashboardWidgets(ILPCourseDef course) {
		return TextUtils.isNotBlankString(
				course.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
						"dashboardWidgets", ""));
	}

	/**
	 * Counts all topics of the issue. hasTopicsDownloaded counts only non-user topics, so an issue
	 * holding only user-created topics is loaded but not downloaded. A SchemaException is logged
	 * and gives false.
	 */
	public static boolean hasTopicsLoaded(ILPIssueDef issue) {
		boolean result = false;
		if (issue == null) {
			return false;
		}
		try {
			if (BookRepository.getInstance().countTopicsOfIssue(issue) > 0) {
				result = true;
			}
		} catch (SchemaException e) {
			logger.error("Could not determine if issue has topics loaded: " + issue.getReference(), e);
		}
		return result;
	}

	/**
	 * Unlike hasTopicsLoaded, user topics are excluded from the count, so only downloaded content
	 * makes this true.
	 */
	public static boolean hasTopicsDownloaded(ILPIssueDef issue) {
		boolean result = false;
		if (issue == null) {
			return false;
		}
		try {
			if (BookRepository.getInstance().countNotUserTopicsOfIssue(issue) > 0) {
				result = true;
			}
		} catch (SchemaException e) {
			logger.error("Could not determine if issue has topics loaded: " + issue.getReference(), e);
		}
		return result;
	}

	/**
	 * Counts exercises across every group (EXERCISE_GROUP_ANY); a SchemaException is logged and
	 * gives false.
	 */
	public static boolean hasExercisesLoaded(ILPIssueDef issue) {
		boolean result = false;
		if (issue == null) {
			return false;
		}
		try {
			if (BookRepository.getInstance()
							.countExercisesInGroup(issue, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY) >
					0) {
				result = true;
			}
		} catch (SchemaException e) {
			logger.error("Could not determine if issue has exercises loaded: " + issue.getReference(), e);
		}
		return result;
	}

	/**
	 * Short-circuits: exercises are counted only when the issue has no topics.
	 */
	public static boolean hasIssueContent(ILPIssueDef issue) {
		return hasTopicsLoaded(issue) || hasExercisesLoaded(issue);
	}

	/**
	 * Check whether the {@param course} is fully loaded. A course is fully loaded
	 * when all of its issues (covered by the authorizations) are imported.
	 * 
	 * @param course
	 * @return {@code true} {@code if} the course is fully loaded.
	 */
	public static boolean isFullyLoaded(ILPCourseDef course) {
		// A null course or one with no issues is not fully loaded. Issues that are not available
		// for download are skipped, and any downloadable issue without topics makes the result
		// false. Example: three issues, one not downloadable and the other two with topics, gives
		// true. A course whose issues are all non-downloadable also gives true, and any exception
		// gives false.
		if (course == null) {
			return false;
		}

		if (course.getIssues().size() == 0) {
			return false;
		}

		try {
			for (ILPIssueDef issue : course.getIssues()) {
				if (!issue.isAvailableForDownload()) {
					continue;
				}
				if (BookRepository.getInstance().countTopicsOfIssue(issue) == 0) {
					return false;
				}
			}
		} catch (Exception e) {
			String message = String.format(Locale.ENGLISH,
					"Could not get if course %s %s is fully loaded.", course.getCourseId(),
					course.getReference());
			logger.error(message, e);
			return false;
		}
		return true;
	}

	/**
	 * Counts issues that have topics or exercises; a null course gives 0.
	 */
	public static int countLoadedIssues(ILPCourseDef course) {
		if (course == null) {
			return 0;
		}
		int result = 0;
		for (ILPIssueDef issue : course.getIssues()) {
			if (CourseAccess.hasIssueContent(issue)) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Collects issues with neither topics nor exercises. For issue-based licensing, only issues
	 * that pass canAccessIssue are included; otherwise every empty issue is. The course must be
	 * non-null.
	 */
	public static List<ILPIssueDef> getUnloadedIssues(ILPCourseDef course) {
		List<ILPIssueDef> result = new ArrayList<>();
		boolean issueBasedLicensed = course.isIssueBasedLicensed();
		for (ILPIssueDef issue : course.getIssues()) {
			if (!CourseAccess.hasIssueContent(issue) &&
					(!issueBasedLicensed || canAccessIssue(issue))) {
				result.add(issue);
			}
		}
		return result;
	}

	/**
	 * Without a catalog every feature counts as disabled.
	 */
	public static boolean isFeatureEnabled(LicenseManager.FeatureAccess feature) {
		LicenseManager authorizationManager = BookSession.getInstance().getCatalog();
		if (authorizationManager != null) {
			return authorizationManager.isFeatureEnabled(feature);
		}
		return false;
	}

	/**
	 * Only the course is null-checked; the catalog is used directly.
	 */
	public static boolean isFeatureEnabledForCourse(LicenseManager.FeatureAccess feature,
			ILPCourseDef course) {
		if (course == null) {
			return false;
		}
		return BookSession.getInstance().getCatalog().canUseFeatureInCourse(feature, course);
	}

	public static boolean isFeatureEnabledForIssue(LicenseManager.FeatureAccess feature,
			ILPIssueDef def) {
		if (def == null) {
			return false;
		}
		return BookSession.getInstance().getCatalog().canUseFeatureInIssue(feature, def);
	}

	public static boolean isFeatureEnabledForExerciseGroup(LicenseManager.FeatureAccess feature,
			ILPIssueDef def, ILPExercise.ExerciseGroup eg) {
		if (def == null) {
			return false;
		}
		return BookSession.getInstance().getCatalog().canUseFeatureInGroup(feature, def, eg);
	}

	/**
	 * A null exercise gives false; otherwise the check runs on the exercise's issue and exercise
	 * group.
	 */
	public static boolean isFeatureEnabledForExercise(LicenseManager.FeatureAccess feature,
			ILPExercise exercise) {
		return !(exercise == null) &&
				CourseAccess.isFeatureEnabledForExerciseGroup(feature, exercise.getIssue(),
						exercise.getExerciseGroup());
	}

	public static boolean canAccessExercise(ILPExercise exercise) {
		if (exercise == null) {
			return false;
		}
		return canAccessExerciseGroup(exercise.getIssue(), exercise.getExerciseGroup());
	}

	/**
	 * The solution-toggle feature grants access on its own; otherwise the course license from
	 * CourseSettings decides whether solutions of this group may be viewed.
	 */
	public static boolean canAccessExerciseGroup(ILPIssueDef def, ILPExercise.ExerciseGroup eg) {
		if (isFeatureEnabledForExerciseGroup(
				LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_TOGGLE, def, eg)) {
			return true;
		}
		return CourseSettings.getInstance().getLicense().canViewSolution(def, eg);
	}

	public static boolean canCorrectExercise(ILPExercise exercise) {
		if (exercise == null) {
			return false;
		}
		return canCorrectExerciseGroup(exercise.getIssue(), exercise.getExerciseGroup());
	}

	/**
	 * Mirrors canAccessExerciseGroup, using the corrected-toggle feature and the license's
	 * correction rule.
	 */
	public static boolean canCorrectExerciseGroup(ILPIssueDef def, ILPExercise.ExerciseGroup eg) {
		if (isFeatureEnabledForExerciseGroup(
				LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE, def, eg)) {
			return true;
		}
		return CourseSettings.getInstance().getLicense().canViewCorrection(def, eg);
	}

	/**
	 * Two feature flags can block toggling. When the before-completed flag is on, every exercise
	 * in the exercise's group must be processed; when the not-granted flag is on, the exercise's
	 * issue must be accessible. With neither flag on, the answer is true. A null exercise makes
	 * both flag checks false, so it also yields true.
	 */
	public static boolean canToggleAnswer(ILPExercise exercise) {
		boolean preventBeforeCompleted =
				isFeatureEnabledForExercise(
						LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_PREVENT_ANSWER_TOGGLE_BEFORE_COMPLETED,
						exercise);
		boolean preventWhenNotGranted =
				isFeatureEnabledForExercise(
						LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_PREVENT_ANSWER_TOGGLE_NOT_GRANTED,
						exercise);

		boolean canToggle = true;
		if (preventBeforeCompleted) {
			long countProcessed;
			long countTotal;
			// A failure while counting blocks the toggle instead of allowing it.
			try {
				countProcessed =
						BookRepository.getInstance().countProcessedExercises(exercise.getIssue(),
								exercise.getExerciseGroup());
				countTotal = BookRepository.getInstance().countExercisesInGroup(exercise.getIssue(),
						exercise.getExerciseGroup());
			} catch (Exception e) {
				logger.error("Could not count exercises", e);
				return false;
			}
			// Example: a group of 5 exercises with 3 processed gives 3 != 5, so toggling is
			// refused until all 5 are processed.
			if (countProcessed != countTotal) {
				canToggle = false;
			}
		}
		if (!canToggle) {
			return false;
		}
		if (preventWhenNotGranted) {
			if (!canAccessIssue(exercise.getIssue())) {
				return false;
			}
		}
		return canToggle;
	}

	/**
	 * "true" and "false" are matched case-insensitively. Any other value is read as a
	 * comma-separated list of exercise group codes, which matches only for a concrete target
	 * group. A null value, a null target or EXERCISE_GROUP_ANY gives false.
	 */
	public static boolean evaluateFeatureValue(String value, ILPExercise.ExerciseGroup targetExerciseGroup) {
		if (value == null) {
			return false;
		}
		if (value.equalsIgnoreCase("true")) {
			return true;
		} else if (value.equalsIgnoreCase("false")) {
			return false;
		} else {
			if (targetExerciseGroup == null || targetExerciseGroup.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY)) {
				return false;
			}
			try {
				String[] array = value.split(",");
				for (String number : array) {
					// The code is compared as its decimal text after trimming each entry. Example:
					// for code 4, the value "2, 4" matches on " 4" and gives true, but "04" would
					// not match.
					if (number.trim().equals("" + targetExerciseGroup.getCode())) {
						return true;
					}
				}
			} catch (Exception e) {
				logger.error("Could not evaluateFeatureValue: " + value + " for exerciseGroup: " + targetExerciseGroup);
				return false;
			}
		}
		return false;
	}

	/**
	 * Check if the {@param course} has an associated course.
	 *
	 * @param course
	 * @return the associated course.
	 */
	public static ILPCourseDef getAssociatedCourse(ILPCourseDef course) {
		// Despite the "Check" wording in the doc comment, this returns the associated course
		// itself. It needs both the associateCourseId and associateCourseReference properties for
		// the current target to be non-blank. A blank property or a lookup error gives null.
		String courseId = course.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
				"associateCourseId", null);
		String courseReference = course
				.propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
						"associateCourseReference", null);

		if (StringUtils.isNotBlank(courseId) && StringUtils.isNotBlank(courseReference)) {
			try {
				return BookRepository.getInstance()
						.findCourseByIdAndReference(courseId, courseReference);
			} catch (SchemaException e) {
				logger.error("Could not fetch an associated course with courseId: " + courseId + ", " +
						"courseReference: " + courseReference, e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Check if the {@param issue} has an associated issue.
	 *
	 * @param issue
	 * @return the associated issue.
	 */

	public static ILPIssueDef getAssociatedIssue(ILPIssueDef issue) {
		// The associated issue id comes from the issue's course properties and is looked up within
		// the same course. An id equal to the issue's own id is ignored, so an issue is never
		// returned as associated with itself; a lookup error gives null.
		String associatedIssueId = issue.getCourse().propertyStringForTarget_name_defaultValue(
				AppUtils.TargetType.detectCurrent(),
				"associateIssueId", null);

		if (StringUtils.isNotBlank(associatedIssueId) &&
				!associatedIssueId.equals(issue.getIssueId())) {
			try {
				return BookRepository.getInstance()
						.findIssueByIds(associatedIssueId, issue.getCourse().getCourseId(),
								issue.getCourse().getReference());
			} catch (SchemaException e) {
				logger.error("Could not fetch an associated issue with associatedIssueId: " +
						associatedIssueId, e);
				return null;
			}
		}
		return null;
	}

	public boolean downloadCourseIssues(ILPCourseDef course, SyncDataAction syncedDataAction,
			UiListener uiListener) {
		List<ILPIssueDef> issues;
		try {
			// Issues are fetched from the repository rather than from course.getIssues(); a fetch
			// failure aborts before any import.
			issues = BookRepository.getInstance().getIssuesOfCourse(course.getCourseId(), course
					.getReference());
		} catch (SchemaException e) {
			ErrorLog.logException("Could not fetch all issues of course: " + course, e);
			return false;
		}
		boolean result = true;
		for (ILPIssueDef issue : issues) {
			// The non-short-circuit &= attempts every issue even after a failure; the result is
			// true only if all imports succeed, and true for an empty list.
			result &= importIssue(issue, syncedDataAction, uiListener);
		}
		return result;
	}

	public boolean importIssue(ILPIssueDef issue, SyncDataAction syncedDataAction, UiListener
			uiListener) {
		// Synchronized data is handled only after a successful import, and never in silent mode
		// from this path.
		boolean result = true;
		if (issue == null) {
			return false;
		}
		result = downloadAndImportIssue(issue, uiListener);
		if (result) {
			handleSynchronizedData(issue, syncedDataAction, uiListener, false);
		}
		return result;
	}

	public boolean downloadAndImportIssue(ILPIssueDef issue, UiListener uiListener) {
		boolean imported = false;
		try {
			// -1 marks the attribute as absent, so the course property for the current target is
			// used instead, with 0 as its default. Example: no issue attribute and a course value
			// of 3 give 3.
			int firstSectionNumber = issue.attributeIntForKey_defaultValue("firstSectionNumber", -1);
			if (firstSectionNumber == -1) {
				firstSectionNumber =
						issue.getCourse()
								.propertyIntForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
										"firstSectionNumber", 0);
			}
			boolean hasNavigation = issue.getCourse()
					.propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(),
							"addNavigationLinks", false);
			// An empty label is passed through to fromLabel when the course defines no strategy
			// property.
			EpubImporter.AccessPathStrategy accessPathStrategy =
					EpubImporter.AccessPathStrategy.fromLabel(
							issue.getCourse().propertyStringForTarget_name_defaultValue(
									AppUtils.TargetType.detectCurrent(), "accessPathExtractionStrategy",
									""));

			// A missing download URL aborts before the content state is touched or anything is
			// persisted.
			URL downloadURL = BookSession.getInstance().getSettings().toDownloadUrl(issue);
			if (downloadURL == null) {
				logger.error("Could not get download url for issue: " + issue);
				return false;
			}
			// This instance is the parse listener, so onCatalogStart reorganizes the parsed
			// catalog during the download.
			imported =
					ILPInitializer.getInstance().downloadIssue(issue,
							downloadURL,
							300, hasNavigation, accessPathStrategy,
							firstSectionNumber,
							this, uiListener);

			// Issue resources are synced whether or not the import succeeded.
			ILPInitializer.getInstance().syncIssueResources
					(issue, uiListener, false);

			// A successful import marks the issue fully loaded. Otherwise any topics or exercises
			// already present mark it partially loaded, and none marks it not loaded.
			if (imported) {
				issue.setContentState(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED);
			} else {
				issue.setContentState(hasIssueContent(issue) ?
						BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED :
						BookConstants.ContentState.CONTENT_STATE_NOT_LOADED);
			}
			// Persisting the state and then clearing caches makes later repository reads see the
			// new content state.
			PersistenceManager.getInstance().getIssueDefDao().update(issue);
			PersistenceManager.getInstance().clearCaches();

		} catch (Exception e) {
			// Exceptions are only logged; the return value is whatever imported held when the
			// exception was thrown, which is false if it was thrown before downloadIssue returned.
			ErrorLog.logException("Error while handling downloadAndImportIssue", e);
		}
		return imported;
	}

	/**
	 * Handles imported issue with handling synchronized data.
	 *
	 * @param importedIssue        the imported issue
	 * @param synchronizedDataMode synchronized data mode
	 * @param uiListener           UI listener
	 * @param silentMode           is it in the silent mode?
	 */
	public void handleSynchronizedData(ILPIssueDef importedIssue, SyncDataAction
			synchronizedDataMode,
			UiListener uiListener, boolean silentMode) {

		// Nothing happens unless the synchronizer holds data for the issue.
		if (CourseSynchronizer.getInstance().hasSynchronizedData(importedIssue)) {
			if (synchronizedDataMode == SyncDataAction.SYNCHRONIZED_DATA_ASK) {
				String message = String.format(Locale.ENGLISH,
						Localizer.getCommon().get("message.import.synchronizedData.issue"),
						importedIssue.getTitle());
				int option = AppContext.getInstance().getMenu().askOption(importedIssue.getTitle(), message,
						new String[]{"label.synchronizedData.import",
								"label.synchronizedData.delete",
								"label.cancel"});
				// Option 0 imports and option 1 deletes. Any other result, including cancel,
				// leaves the mode as ASK, so neither branch below runs and the data stays
				// untouched.
				switch (option) {
					case 0:
						synchronizedDataMode = SyncDataAction.SYNCHRONIZED_DATA_IMPORT;
						break;
					case 1:
						synchronizedDataMode = SyncDataAction.SYNCHRONIZED_DATA_DELETE;
						break;
					default:
						break;
				}
			}
			if (synchronizedDataMode == SyncDataAction.SYNCHRONIZED_DATA_IMPORT) {
				CourseSynchronizer.getInstance().importIssue(importedIssue,
						(ILPCourseDef) null, silentMode);
			} else if (synchronizedDataMode == SyncDataAction.SYNCHRONIZED_DATA_DELETE) {
				// One date is used for both the logged backup folder and clearIssueData, so the
				// log names the folder that actually receives the backup.
				Date backupDate = new Date();
				logger.info("Creating backup of synched data in " + SyncFolders.getBackupFolder
						(backupDate));
				CourseSynchronizer.getInstance().clearIssueData(importedIssue, backupDate);
			}
		}
	}

	/**
	 * Delete user data and remove authentication state of user {@code userName}.
	 *
	 * @param username                The user name
	 * @param requestSync             {@code true} if synchronization is requested prior to logout.
	 * @param deleteUserSettings      {@code true} if all internal settings are to be reset.
	 * @param deleteLicenses          {@code true} if all licenses are to be deleted, i.e.,
	 *                                authorization info in remote service and local authorization
	 *                                structures.
	 * @param deleteUserContent       true to delete user content.
	 * @param deleteLocalSynch        {@code true} if all synch data is to be deleted locally
	 *                                (groups, settings, etc).
	 * @param deleteLocalMedia        {@code true} if all local media data is to be deleted
	 * @param deleteRemoteSynch       {@code true} if all synch data is to be deleted on remote
	 *                                servers (groups, settings, etc).
	 * @param deleteRemoteMedia       {@code true} if all remote media data is to be deleted.
	 * @param deleteAllCoursesInDB    {@code true} if all courses are to be deleted in the database.
	 * @param dropDatabase            {@code true} if the internal database should be dropped.
	 * @param uiReloadable            facility to notify caller thread of progress.
	 */
	public static void processLogout(String username,
			boolean requestSync,
			boolean deleteUserSettings,
			boolean deleteLicenses,
			boolean deleteUserContent,
			boolean deleteLocalSynch,
			boolean deleteLocalMedia,
			boolean deleteRemoteSynch,
			boolean deleteRemoteMedia,
			boolean deleteAllCoursesInDB,
			boolean dropDatabase,
			Reloadable uiReloadable) {

		// Steps run in a fixed order: sync, licenses, user content, remote sync files, local sync
		// files, local media, remote media, courses, database, user settings, then this user's
		// stored authorization. Each step catches its own exception, logs it, shows an
		// internal-error message and continues.
		logger.info(String.format(Locale.ENGLISH, "Processing logout of internal user: %s",
				username));
		// A missing network only produces a message; logout continues and the remote steps may
		// then fail individually.
		if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
			AppContext.getInstance().getMenu().showMessage("message.network.notAvailable");
		}

		// sync all data first
		try {
			// Synchronizing runs before any deletion so local changes can reach the linked cloud
			// service first; it is skipped when no service is linked.
			if (requestSync &&
					AuthSettings.getInstance().getLinkedCloudService() != CloudServiceType.CloudServiceKind
							.CLOUD_SERVICE_NONE) {
				String cloudShortName = CloudServiceType.getServiceDisplayName(
						AuthSettings.getInstance().getLinkedCloudService());
				if (uiReloadable != null) {
					uiReloadable.refreshFor(
							AuthSettings.formatText("message.synchronize.starting",
									cloudShortName));
				}
				logger.info("Synchronizing all courses before delete");
				CourseSynchronizer.getInstance().synchronizeAll(true, true);
			}
		} catch (Exception e) {
			ErrorLog.logException("Could not synchronize all courses before delete", e);
			AppContext.getInstance().getMenu().showMessage(
					"message.synchronize.failed");
		}

		// delete all licenses
		if (deleteLicenses) {
			try {
				if (uiReloadable != null) {
					uiReloadable.refreshFor(Localizer.getCommon().get("message.licenses.delete"));
				}
				List<ServiceUser> credentials = AuthSettings.getInstance().getServiceCredentials();
				// For each stored credential, the device id is loaded with the mandant and service
				// id, the matching authorization id is read, and that device is unregistered from
				// the service. Products are locked only after the loop.
				for (ServiceUser credential : credentials) {
					AuthenticationService service = credential.getService();
					String mandantId = service.getMandantId();
					String secretKey = service.getServiceId();
					String deviceId = AuthSettings.getInstance().loadPassword
							(mandantId,
									secretKey);
					String authId =
							AuthSettings.getInstance().getAuthorization
									(mandantId,
											deviceId, secretKey);
					BookSession.getInstance().getCatalog()
							.unregisterDevice(deviceId, authId, credential.getService());
				}
				logger.info("Deleting all licenses");
				BookSession.getInstance().getCatalog().lockProducts();

			} catch (Exception e) {
				ErrorLog.logException("Could not delete licenses", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		}

		// delete all user content in the database
		if (deleteUserContent && !deleteAllCoursesInDB && !dropDatabase) {
			// User content is removed here only when neither deleting all courses nor dropping the
			// database is requested.
			try {
				if (uiReloadable != null) {
					uiReloadable.refreshFor(Localizer.getCommon().get("message.userContent.delete"));
				}
				logger.info("Deleting all user content in database");
				BookRepository.getInstance().deinstallUserContents();

			} catch (Exception e) {
				ErrorLog.logException("Could not delete user content in database", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}

		}

		// delete all synch data on server
		if (deleteRemoteSynch) {
			try {
				if (uiReloadable != null) {
					uiReloadable.refreshFor(Localizer.getCommon().get("message.cloud.delete" +
							".remote" +
							".synch" +
							".files"));
				}
				AppContext.getInstance().getFolders().deleteRemoteSynchFiles();
			} catch (Exception e) {
				ErrorLog.logException("Could not delete remote synch files", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		}

		// delete all local synch data
		if (deleteLocalSynch) {
			try {
				if (uiReloadable != null) {
					uiReloadable.refreshFor(Localizer.getCommon().get("message.cloud.delete" +
							".local" +
							".synch" +
							".files"));
				}
				// A dated backup of the full sync data is made before the sync and shared-data
				// folders are recreated.
				SyncFolders.backupFullSynch(new Date());
				logger.info("Deleting the local synch files");
				SyncFolders.createSynchFolder();

				logger.info("Deleting group synch files");
				SyncFolders.createSharedDataFolder();
			} catch (Exception e) {
				ErrorLog.logException("Could not delete local synch files", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		}

		// delete all local media data
		if (deleteLocalMedia) {

			try {
				if (uiReloadable != null) {
					uiReloadable.refreshFor(Localizer.getCommon().get("message.cloud.delete" +
							".local" +
							".media" +
							".files"));
				}
				logger.info("Deleting the local userData files");
				SyncFolders.createUserDataFolder();
			} catch (Exception e) {
				ErrorLog.logException("Could not delete local userData files", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		}

		// delete all remote media data
		if (deleteRemoteMedia) {

			try {
				if (uiReloadable != null) {
					uiReloadable.refreshFor(Localizer.getCommon().get("message.cloud.delete" +
							".remote" +
							".media" +
							".files"));
				}
				logger.info("Deleting userData files in the cloud");
				AppContext.getInstance().getFolders().deleteRemoteUserDataFiles();
			} catch (Exception e) {
				ErrorLog.logException("Could not delete remote userData files", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		}

		// delete all courses
		if (deleteAllCoursesInDB && !dropDatabase) {
			// Skipped when the database is dropped.
			try {
				if (uiReloadable != null) {
					uiReloadable.refreshFor(Localizer.getCommon().get("message.delete" +
							".all" +
							".courses"));
				}
				logger.info("Deleting all courses in the database");
				BookRepository.getInstance().deinstallAllCourses(null);

			} catch (Exception e) {
				ErrorLog.logException("Could not delete courses in database ", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		}

		// drop database
		if (dropDatabase) {
			try {
				if (uiReloadable != null) {
					uiReloadable.refreshFor(Localizer.getCommon().get("message.drop.database"));
				}
				// The database file named by the configured property is deleted from the work
				// directory, and a new empty database is then configured in the same place; the
				// delete must come first.
				BookSession session = BookSession.getInstance();
				String databaseFileName = AppProperties.getInstance().getString
						(BookConstants.DATABASE_FILE_PROPERTY);

				logger.info("Dropping the database");
				ILPInitializer.getInstance().deleteDatabase(session
						.getWorkDir(), databaseFileName);

				logger.info("Creating new database");
				// create new one empty db.
				ILPInitializer.getInstance().configureDatabase(session.getStore(),
						session.getWorkDir(), true);

			} catch (Exception e) {
				ErrorLog.logException("Could not drop database", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}
		}

		// delete data associated with user account
		if (deleteUserSettings) {
			// Local sync state, the course license and sharing are reset first, then the
			// encryption key and authorization state. After all services are logged out, each
			// credential's authorization is cleared, the services are reset and the current user
			// is set to null.
			try {
				logger.info("Deleting user entries");
				// delete synch data
				SyncFolders.resetSync();

				CourseSettings.getInstance().clearLicense();
				SharingService.getInstance().reset();

				// clear authorization state
				AuthSettings.getInstance().clearCloudEncryptionKey();
				AuthSettings.getInstance().clearAuthorizationState();

				BookSession.getInstance().getCatalog().logoutAllServices();

				List<ServiceUser> credentials = AuthSettings.getInstance().getServiceCredentials();
				for (ServiceUser credential : credentials) {
					AuthenticationService service = credential.getService();
					String mandantId = service.getMandantId();
					String secretKey = service.getServiceId();
					AuthSettings.getInstance().clearAuthorization(credential.getUserName(),
							mandantId, secretKey);
				}
				AuthSettings.getInstance().resetAuthenticationServices();
				BookSession.getInstance().setCurrentUser((ILPUser) null);
			} catch (Exception e) {
				ErrorLog.logException("Could not delete user settings", e);
				AppContext.getInstance().getMenu().showMessage("message.internalError");
			}

		}
		// clear entry: the stored credentials of the user logged out, which the list of service credentials is built from
		ServiceUser credentials = AuthSettings.getInstance().findCredentialsByName(username);
		if (credentials != null) {
			AuthSettings.getInstance().clearAuthorization(credentials.getUserName(), credentials.getService().getMandantId(),
					credentials.getService().getServiceId());
		}

		// Progress is marked done even if some steps failed.
		if (uiReloadable != null) {
			uiReloadable.refreshDone();
		}
	}

	@Override
	public void onIssueParsed(EpubImporter importer, ILPIssueDef
			issue) {
	}

	@Override
	public void onCatalogStart(EpubImporter importer) {
		// Reorganizes the parsed topics in a fixed order while the catalog starts, before its
		// contents are handed on.
		ILPInitializer.getInstance().fixFirstTopicTitle(importer);
		ILPInitializer.getInstance().fixLevelOfEmptyTitle(importer);
		ILPInitializer.getInstance().organizePrefaceTopics(importer);
		ILPInitializer.getInstance().organizeAccessPath(importer);
		ILPInitializer.getInstance().organizeLevelTopics(importer);
		ILPInitializer.getInstance().organizeNewPart(importer);
		ILPInitializer.getInstance().organizePageNavigation(importer);
		ILPInitializer.getInstance().organizeHiddenTopics(importer);
	}

	/**
	 * Check if course {@code course} has glossary.
	 *
	 * @param course
	 * @return true if it has glossary.
	 */
	public boolean hasGlossary(ILPCourseDef course) {
		// Only the presence of the "glossaryIssueId" property counts; its value is neither read
		// nor checked.
		ILPProperty glossaryCourseIdProp =
				course.propertyForTarget_name_defaultProperty(AppUtils.TargetType.detectCurrent(),
						"glossaryIssueId", null);
		return (glossaryCourseIdProp != null);
	}

	/**
	 * Finds the glossary topic definition in course {@code courseDef} with
	 * similar title {@code title}.
	 *
	 * @param title       The glossary title
	 * @param courseDef   The course
	 * @return The glossary topic or {@code null} if not found.
	 */
	public ILPTopic findGlossaryTopic(String title, ILPCourseDef courseDef) {

		// A lookup needs a non-null title of at most 100 characters and a glossary issue property;
		// otherwise the result is null. A failed issue lookup is logged and gives null.
		AppUtils.TargetType targetType = AppUtils.TargetType.detectCurrent();

		// check for implied glossary issue in properties
		ILPProperty glossaryIssueIdProp =
				courseDef.propertyForTarget_name_defaultProperty(targetType,
						"glossaryIssueId", null);
		if ((title != null) && (title.length() <= 100) && (glossaryIssueIdProp != null)) {
			String glossaryIssueId = glossaryIssueIdProp.getValue();

			BookRepository bookRepository = BookRepository.getInstance();

			ILPIssueDef glossaryIssueDef = null;
			try {
				glossaryIssueDef = bookRepository.findIssueByIds(glossaryIssueId, courseDef.getCourseId(),
						courseDef.getReference());
			} catch (SchemaException e) {
				String message = String.format(Locale.ENGLISH,
						"Can't fetchIssueWithId. IssueId: %s, courseId: %s, courseReference: %s," +
								" Exception: %s", glossaryIssueId, courseDef.getCourseId(),
						courseDef.getReference(), e.getMessage());
				logger.error(message);
			}
			if (glossaryIssueDef != null) {

				// get an adaptive limit length for glossary lookup
				int limitLength = -3;
				if (title.length() <= 3) {
					limitLength = 0;
				} else if (title.length() == 4) {
					limitLength = -1;
				} else if (title.length() == 5) {
					limitLength = -2;
				}

				ILPTopic glossaryTopic = null;
				try {
					glossaryTopic = bookRepository.findTopicByTitle(title, limitLength,
							true, true, glossaryIssueDef,
							courseDef);
				} catch (Exception e) {
					logger.error(String.format(Locale.ENGLISH,
							"Error fetching topic with similar title: %s, minLength: %d, Reason: " +
									"%s",
							title, limitLength, e.getMessage()));
				}
				// A failed topic search is logged and gives null.
				return glossaryTopic;

			}
		}

		return null;
	}

	@Override
	public void onCatalogEnd(EpubImporter importer) {

	}

	@Override
	public void onParseError(EpubImporter importer) {
	}

	/**
	 * Enumeration of possible action to take for synchronized data.
	 */
	public enum SyncDataAction {
		/**
		 * Each action carries a numeric code from 1 to 3; handleSynchronizedData compares the
		 * constants themselves, not the codes.
		 */
		SYNCHRONIZED_DATA_IMPORT(1),
		SYNCHRONIZED_DATA_DELETE(2),
		SYNCHRONIZED_DATA_ASK(3);

		/**
		 * Maps each code to its action; it is filled once by the static block when the enum is
		 * initialized.
		 */
		private static final Map<Integer, SyncDataAction> codeLookup = new HashMap<>();

		static {
			for (SyncDataAction action : EnumSet.allOf
					(SyncDataAction.class)) {
				codeLookup.put(action.getCode(), action);
			}
		}

		private int code;

		SyncDataAction(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

	}

	/**
	 * Gets the prefix path for the issue unique identifier.
	 *
	 * @param issue issue definition.
	 * @return prefix path of the form UserData/courseId/courseReference/issueId/issueReference/
	 */
	public static String getUserDataPath(ILPIssueDef issue) {
		// Example: course id "c1", course reference "r1", issue id "i1" and issue reference "x1"
		// give "UserData/c1/r1/i1/x1/".
		String issuePath = buildIssuePath(issue) + "/";
		return "UserData/" + issuePath;
	}

	private static String buildIssuePath(ILPIssueDef issue) {
		return String.format("%s/%s/%s/%s", issue.getCourse().getCourseId(), issue
						.getCourse().getReference(),
				issue.getIssueId(), issue.getReference());
	}

	/**
	 * Checks if cloud is allowed. If it is not allowed, logs the reason.
	 *
	 * @param serviceKind
	 * @param failures    list of failure messages accumulated by the check.
	 */
	public static boolean checkCloudAllowed(
			CloudServiceType.CloudServiceKind
					serviceKind, List<String> failures) {
		// The first group of service kinds depends only on network access. CLOUD_SERVICE_NONE is
		// always allowed, and a kind not matched by any case stays false. For the second case,
		// failures must be non-null, because a message is added for each unmet condition.
		boolean cloudAllowed = false;
		boolean networkAvailable = SystemInfo.getInstance().isExternalAccessAllowed();
		switch (serviceKind) {
			case CLOUD_SERVICE_DROPBOX:
			case CLOUD_SERVICE_ICLOUD:
			case CLOUD_SERVICE_GOOGLEDRIVE:
			case CLOUD_SERVICE_ONEDRIVE:
			case CLOUD_SERVICE_OTHER:
				cloudAllowed = networkAvailable;
				break;


			case CLOUD_SERVICE_AMAZONS3:
				// values fetched before a failure are kept
				boolean userLoggedIn = false;
				boolean slaAccepted = false;
				boolean userAllowed = false;
				try {
					userLoggedIn = AuthSettings.getInstance().hasCredentials();
					slaAccepted = AuthSettings.getInstance().isSlaAccepted();
					userAllowed = BookSession.getInstance().isDemo();
				} catch (Exception e) {
					logger.warn("Could not fetch courses for authorization state registered.");
				}

				// Every condition is checked without stopping early, so failures can collect up to
				// four messages in one call.
				if (!networkAvailable) {
					failures.add(Localizer.getCommon().get("message.epub.notConnectedError"));
					logger.warn("Cloud is not allowed, reason: " + "Device has no network " +
							"connection.");
				}

				if (!userLoggedIn) {
					logger.warn("Cloud is not allowed, reason: " + "User is not logged in.");
					failures.add(Localizer.getCommon().get(
							"message" + "" + ".cloud.connection.refuse.not.logged.in"));
				}

				if (!slaAccepted) {
					failures.add(Localizer.getCommon().get("message" +
							".cloud.connection.refuse.slaNotAccepted"));
					logger.warn("Cloud is not allowed, reason: " +
							"User has not " +
							"accepted SLA.");
				}

				if (!userAllowed) {
					failures.add(Localizer.getCommon().get("message.cloud.user.notAllowed"));
					logger.warn("Cloud is not allowed, reason: "
							+ "User has not allowed to use cloud, quota -1.");
				}

				// Allowed only when all four conditions hold; a single failing one leaves the
				// result false.
				if (networkAvailable && userLoggedIn && slaAccepted && userAllowed) {
					cloudAllowed = true;
				}
				break;
			case CLOUD_SERVICE_NONE:
				cloudAllowed = true;
				break;
		}
		return cloudAllowed;
	}

}
