package ch.miretec.ilp.book.dao;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.auth.LicenseFactory;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BookRepository {


    static Logger log = Logger.getLogger(BookRepository.class);

    /**
     * One shared instance is created when the class loads; subclasses can use the protected
     * constructor.
     */
    private static BookRepository instance = new BookRepository();

    public static BookRepository getInstance() {
        return instance;
    }

    public PersistenceManager database = PersistenceManager.getInstance();

    protected BookRepository() {
    }

    /**
     * Returns the only element, or the first with a logged warning when there are several, or null
     * when the list is empty.
     */
    private <T> T uniqueOrFirst(List<T> objects) {
        if (objects != null && objects.size() == 1) {
            return objects.get(0);
        }

        if (objects.size() > 1) {
            log.warn("More than one object found (" + objects.size() + "), returning first: " + objects.get(0));
            return objects.get(0);
        }

        return null;
    }

    /**
     * Same selection as uniqueOrFirst but without the warning, and null for a null list.
     */
    private <T> T firstOrNull(List<T> objects) {
        if (objects != null && objects.size() == 1) {
            return objects.get(0);
        }

        if (objects != null && objects.size() > 1) {
            return objects.get(0);
        }

        return null;
    }

    /**
     * Returns null for a null or empty list.
     */
    private <T> T lastOrNull(List<T> objects) {
        if (objects != null && objects.size() > 0) {
            return objects.get(objects.size() - 1);
        }
        return null;

    }

    /**
     * Persists a new course and wraps SQL failures in SchemaException with the cause lines in the
     * message.
     */
    ILPCourseDef createCourse(String courseId, String reference) throws SchemaException {
        ILPCourseDef course = new ILPCourseDef(courseId, reference);
        try {
            database.getCourseDefDao().create(course);
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not create course with id: " + courseId, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
        return course;
    }

    public List<ILPCourseDef> findAllCourses() throws SchemaException {
        try {
            return database.getCourseDefDao().queryBuilder().orderBy("ZTITLE", true).query();
        } catch (Exception e) {
            log.error("Could not query courses", e);
            throw new SchemaException("Could not query courses", e);
        }
    }


    /**
     * A SQL failure is logged and returns 0, which looks the same as an empty table.
     */
    public long countCourses() {
        try {
            return database.getCourseDefDao().countOf(database.getCourseDefDao().queryBuilder().setCountOf(true).prepare());
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not count courses", e);
            log.error(msg, e);
        }
        return 0L;
    }


    /**
     * Matches courses with an authorization state other than undefined or unrestricted, or with
     * fully or partially loaded content, or with the issue-based state. Results are sorted by
     * title, ignoring case.
     */
    public List<ILPCourseDef> findLicensedOrLoadedCourses() throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> queryBuilder = database.getCourseDefDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE");
            // Each where call inside or(...) and and(...) is consumed as an argument. They must
            // stay nested so the clauses combine into one condition instead of leaving stray ones.
            Where<ILPCourseDef, Integer> where = queryBuilder.where();
            where.or(
                    where.and(
                            where.isNotNull("ZAUTHSTATE"),
                            where.ne("ZAUTHSTATE", LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED.getCode()),
                            where.ne("ZAUTHSTATE", LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNRESTRICTED.getCode())
                    )
                    ,
                    where.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED.getCode()),
                    where.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getCode()),
                    where.eq("ZAUTHSTATE", LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_ISSUE_BASED.getCode())
            );
            return where.query();
        } catch (Exception e) {
            log.error("Could not query courses with license state or fully loaded");
            throw new SchemaException("Could not query courses with license state or fully loaded", e);
        }
    }

    /**
     * Same as findLicensedOrLoadedCourses, except unrestricted courses also qualify through the
     * authorization clause.
     */
    public List<ILPCourseDef> findAuthorizedOrLoadedCourses() throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> queryBuilder = database.getCourseDefDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE");
            Where<ILPCourseDef, Integer> where = queryBuilder.where();
            where.or(
                    where.and(
                            where.isNotNull("ZAUTHSTATE"),
                            where.ne("ZAUTHSTATE", LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED.getCode())
                    )
                    ,
                    where.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED.getCode()),
                    where.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getCode()),
                    where.eq("ZAUTHSTATE", LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_ISSUE_BASED.getCode())
            );

            return where.query();
        } catch (Exception e) {
            log.error("Could not query courses with license state or fully loaded");
            throw new SchemaException("Could not query courses with license state or fully loaded", e);
        }
    }


    /**
     * Counts courses with no auth state but a SKU, or with a null or undefined content state, then
     * issues with a null or undefined content state. Any count above zero means reconciliation is
     * needed.
     */
    public boolean needsStateReconciliation() {
        try {
            Where<ILPCourseDef, Integer> where = database.getCourseDefDao().queryBuilder().setCountOf(true).where();
            where.or(
                    where.and(
                            where.isNull("ZAUTHSTATE"),
                            where.isNotNull("ZSKU")
                    ),
                    where.isNull("ZCONTENTSTATE"),
                    where.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_UNDEFINED.getCode())
            );
            long rowsToMigrate = database.getCourseDefDao().countOf(where.prepare());
            if (rowsToMigrate > 0) {
                log.warn(rowsToMigrate + " courses do not have a defined contentState or authState. Requires reconciliation");
                return true;
            }
            Where<ILPIssueDef, Integer> issueWhere = database.getIssueDefDao().queryBuilder().setCountOf(true).where();
            issueWhere.or(
                    issueWhere.isNull("ZCONTENTSTATE"),
                    issueWhere.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_UNDEFINED.getCode())
            );
            long issueCountToMigrate = database.getIssueDefDao().countOf(issueWhere.prepare());
            if (issueCountToMigrate > 0) {
                log.warn(issueCountToMigrate + " issues do not have a defined contentState or authState. Requires reconciliation");
                return true;
            }
            return false;

        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not count courses or issues for contentState or authState migration", e);
            log.error(msg, e);
        }
        // A SQL failure is logged and reported as no reconciliation needed.
        return false;
    }

    /**
     * All fully or partially loaded courses of every mandant.
     */
    public List<ILPCourseDef> findCourses() throws SchemaException {
        return findLoadedCoursesForMandant(null);
    }


    public List<ILPCourseDef> findLoadedCoursesForMandant(String mandantId) throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE");
            Where<ILPCourseDef, Integer> where = qb.where();
            where.or(
                    where.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED.getCode()),
                    where.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getCode())
            );
            // Only null skips the mandant filter; an empty or blank id still filters on
            // ZMANDANTID.
            if (mandantId != null) {
                where.and().eq("ZMANDANTID", mandantId);
            }
            return where.query();
        } catch (Exception e) {
            log.error("Could not query courses with license state or fully loaded");
            throw new SchemaException("Could not query courses with license state or fully loaded", e);
        }
    }

    public List<ILPCourseDef> findRegisteredOrUnrestrictedCourses() throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE");
            Where<ILPCourseDef, Integer> where = qb.where();
            where.or(
                    where.or(
                            where.eq("ZAUTHSTATE", LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED.getCode()),
                            where.eq("ZAUTHSTATE", LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNRESTRICTED.getCode())
                    )
                    ,
                    where.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED.getCode())
            );
            return where.query();
        } catch (Exception e) {
            log.error("Could not query courses with license state or fully loaded");
            throw new SchemaException("Could not query courses with license state or fully loaded", e);
        }
    }

    public List<ILPCourseDef> findCoursesByAuthState(LicenseFactory.AuthorizationState authorizationState, String mandantId) throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE");
            Where<ILPCourseDef, Integer> where = qb.where();
            where.and(
                    where.isNotNull("ZAUTHSTATE"),
                    where.eq("ZAUTHSTATE", authorizationState.getCode())
            );
            // A blank mandantId means no mandant filter. A null authorizationState fails inside
            // the try and surfaces as SchemaException.
            if (StringUtils.isNotBlank(mandantId)) {
                where.and().eq("ZMANDANTID", mandantId);
            }
            return where.query();
        } catch (Exception e) {
            String msg = "Could not query courses with license state " + authorizationState;
            log.error(msg);
            throw new SchemaException(msg, e);
        }
    }

    public List<ILPCourseDef> findUnrestrictedNotLoadedCourses() throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE");
            // Courses count as not loaded when the content state is the not-loaded code, a raw 0,
            // or null.
            Where<ILPCourseDef, Integer> where = qb.where();
            where.and(
                    where.eq("ZAUTHSTATE", LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNRESTRICTED.getCode())
                    ,
                    where.or(
                            where.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_NOT_LOADED.getCode()),
                            where.eq("ZCONTENTSTATE", 0),
                            where.isNull("ZCONTENTSTATE")
                    )
            );

            return where.query();
        } catch (Exception e) {
            log.error("Could not query courses with unrestricted access and not loaded");
            throw new SchemaException("Could not query courses with unrestricted access and not loaded", e);
        }
    }

    public List<ILPCourseDef> findCoursesForMandant(String mandantId) throws SchemaException {
        return findCoursesForLanguageAndMandant(null, mandantId);
    }

    private List<ILPCourseDef> findCoursesForLanguageAndMandant(String language, String mandantId) throws SchemaException {
        return findCoursesByClassification((ILPClassification) null, language, mandantId);
    }

    public List<ILPCourseDef> findCoursesByClassification(ILPClassification classification, String language, String mandantId) throws SchemaException {
        List<ILPClassification> classifications = new ArrayList<>();
        if (classification != null) {
            classifications.add(classification);
        }
        return findCoursesByClassifications(classifications, language, mandantId);
    }

    public List<ILPCourseDef> findCoursesByClassifications(List<ILPClassification> classifications, String language, String mandantId) throws SchemaException {
        // The empty column name selects title order.
        return queryCourses(classifications, language, mandantId, "", false);
    }

    public List<ILPCourseDef> queryCourses(List<ILPClassification> classifications, String language, String mandantId, String logicalColumnName, boolean ascending) throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder();
            Where<ILPCourseDef, Integer> where;
            // A blank column name selects case-insensitive title order, and ascending is then
            // ignored.
            if (TextUtils.isBlankString(logicalColumnName)) {
                where = qb.orderByRaw("ZTITLE COLLATE NOCASE").where();
            } else where = qb.orderBy(logicalColumnName, ascending).where();
            // Tracks whether a clause already exists, so and() is only inserted between clauses
            // and never before the first.
            boolean queryStarted = false;
            if (StringUtils.isNotBlank(mandantId)) {
                where.eq("ZMANDANTID", mandantId);
                queryStarted = true;
            }
            if (StringUtils.isNotBlank(language)) {
                if (queryStarted) {
                    where.and();
                }
                where.eq("ZLANGUAGECODE", language);
                queryStarted = true;
            }
            // Each classification adds an IN on the primary keys of its courses. With several
            // classifications the sets intersect, so a course must belong to all of them.
            for (ILPClassification classification : classifications) {
                List<ILPCourseDef> courses = database.findCoursesByClassification(classification);
                List<Integer> primaryKeys = new ArrayList<>(courses.size());
                for (ILPCourseDef course : courses) {
                    primaryKeys.add(course.getPk());
                }
                if (queryStarted) {
                    where.and();
                }
                where.in("Z_PK", primaryKeys);
                queryStarted = true;
            }
            return where.query();
        } catch (Exception e) {
            String msg = "Could not query courses of mandant: " + mandantId + ". " + e.getMessage();
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    public List<ILPCourseDef> findCoursesByIdAndLanguage(String courseId, String language, String mandantId) throws SchemaException {
        try {
            // Newest edition first.
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderBy("ZEDITION", false);
            Where<ILPCourseDef, Integer> where = qb.where();
            where.eq("ZCOURSEID", courseId);
            if (StringUtils.isNotBlank(mandantId)) {
                where.and().eq("ZMANDANTID", mandantId);
            }
            if (StringUtils.isNotBlank(language)) {
                where.and().eq("ZLANGUAGECODE", language);
            }
            return where.query();
        } catch (Exception e) {
            String msg = "Could not query courses with courseId: " + courseId + ", language: " + language + " of mandant: " + mandantId + ". " + e.getMessage();
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    public List<ILPCourseDef> findCoursesWithTabOrder() throws SchemaException {
        try {
            // Only courses with a positive tab order, lowest first.
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderBy("ZTABORDER", true);
            Where<ILPCourseDef, Integer> where = qb.where();
            where.gt("ZTABORDER", 0);
            return where.query();
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get courses ordered by tab", e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    /**
     * Unlike findCoursesWithTabOrder, this returns every course, including those with a tab order
     * of zero or less.
     */
    private List<ILPCourseDef> findCoursesOrderedByTab() throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderBy("ZTABORDER", true);
            return qb.query();
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get courses ordered by tab", e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    /**
     * Returns the largest positive tab order. Returns 0 when no course has one or the query fails,
     * so a new tab can take this value plus 1.
     */
    public int getHighestTabOrder() {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderBy("ZTABORDER", false);
            Where<ILPCourseDef, Integer> where = qb.where();
            where.gt("ZTABORDER", 0);
            List<ILPCourseDef> courses = where.query();
            if (courses.size() > 0) {
                return courses.get(0).getTabOrder();
            }
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get courses ordered by tab", e);
            log.warn(msg, e);
        }
        return 0;
    }

    public List<ILPCourseDef> selectLatestEditions(List<ILPCourseDef> courses) {
        return selectLatestEditions(courses, false);
    }

    public List<ILPCourseDef> selectLatestEditions(List<ILPCourseDef> courses, boolean onlyLoadedCourses) {
        Map<String, Integer> courseKeyToEdition = new HashMap<>(courses.size());
        for (ILPCourseDef course : courses) {
            // The key is the course id plus the language code, with "DE" used when the code is
            // empty or null. A course without a language and one marked "DE" share a key, so
            // course "A1" in both cases gives "A1$DE".
            String courseKey = String.format("%s$%s", course.getCourseId(), StringUtils.isNotEmpty(course.getLanguageCode()) ? course.getLanguageCode() : "DE");
            Integer edition = courseKeyToEdition.get(courseKey);
            // This keeps the highest edition seen for each key. For editions 3, 5 and 4 of the
            // same key, 5 is stored.
            if (edition == null || edition < course.getEdition()) {
                edition = course.getEdition();
                // A missing edition is stored as 0.
                if (edition == null) edition = 0;
                courseKeyToEdition.put(courseKey, edition);
            }
        }
        List<ILPCourseDef> filteredCourses = new ArrayList<>(courses.size());
        for (ILPCourseDef course : courses) {
            String courseKey = String.format("%s$%s", course.getCourseId(), StringUtils.isNotEmpty(course.getLanguageCode()) ? course.getLanguageCode() : "DE");
            Integer edition = courseKeyToEdition.get(courseKey);
            // Despite the name, this is also true for partially loaded content.
            boolean isFullyLoaded = (course.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED) || course.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED));
            // A course is kept when its edition equals the highest edition for its key. When
            // onlyLoadedCourses is set, a fully or partially loaded older edition is kept too.
            if ((onlyLoadedCourses && isFullyLoaded) || edition == course.getEdition()) {
                filteredCourses.add(course);
            }
        }
        return filteredCourses;
    }

    public org.joda.time.b_2 getLastSyncDate(ILPCourseDef course) {
        // Latest sync date across the course's issues, taken from the issue sorted first by
        // ZLASTSYNC descending.
        ILPIssueDef issue = findFirstIssue(course, "ZLASTSYNC", false);
        return issue.getLastSync();
    }

    public org.joda.time.b_2 getTouchDate(ILPCourseDef course) {
        // Latest touch date across the course's issues.
        ILPIssueDef issue = findFirstIssue(course, "ZTOUCHDATE", false);
        return issue.getTouchDate();
    }

    public org.joda.time.b_2 getLastSyncDateForUpdate(ILPCourseDef course) {
        // Takes the earliest ZLASTSYNC instead, sorting ascending.
        ILPIssueDef issue = findFirstIssue(course, "ZLASTSYNC", true);
        return issue.getLastSync();
    }

    /**
     * Limits the query to one row; returns null when the course has no issues.
     */
    private ILPIssueDef findFirstIssue(ILPCourseDef course, String propertyFieldName, boolean ascending) {
        List<ILPIssueDef> issues = findIssues(course, propertyFieldName, ascending, Long.valueOf(1L));
        if (issues.size() > 0) {
            return issues.get(0);
        }
        return null;
    }


    public List<ILPIssueDef> findIssues(ILPCourseDef course, String propertyFieldName, boolean ascendingOverDescending, Long limit) {
        try {
            // Issues are matched through a course subquery on id and reference, so issues of every
            // course row sharing both values are included.
            QueryBuilder<ILPCourseDef, Integer> courseQb = buildCourseQuery(course.getCourseId(), course.getReference());
            QueryBuilder<ILPIssueDef, Integer> qb = database.getIssueDefDao().queryBuilder();
            qb.orderBy(propertyFieldName, ascendingOverDescending).limit(limit).where().in("ZCOURSE", courseQb);
            return qb.query();
        } catch (SQLException | SchemaException e) {
            log.error("Could not fetch issues of course ordered by given propertyFieldName", e);
        }
        return new ArrayList<>();

    }


    /**
     * Keeps issues that have a defined authorization state or fully loaded content. Partially
     * loaded content alone does not qualify, and null states are dropped.
     */
    public Collection<ILPIssueDef> filterAvailableIssues(Collection<ILPIssueDef> issues) {
        Collection<ILPIssueDef> filteredIssues = new ArrayList<>();
        for (ILPIssueDef issue : issues) {
            LicenseFactory.AuthorizationState authorizationState = issue.getAuthorizationState();
            if ((authorizationState != null && !authorizationState.equals(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNDEFINED))
                    ||
                    (issue.getContentState() != null && issue.getContentState().equals(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED))
                    ) {
                filteredIssues.add(issue);
            }
        }
        return filteredIssues;
    }

    /**
     * If several rows match, a warning is logged and the first is returned. Sorting by ZCOURSEID
     * does not decide which one, since all rows share the id.
     */
    public ILPCourseDef findCourseByIdAndReference(String courseId, String reference) throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderBy("ZCOURSEID", true);
            Where<ILPCourseDef, Integer> where = qb.where();
            where.eq("ZCOURSEID", courseId).and().eq("ZREFERENCE", reference);
            return uniqueOrFirst(where.query());

        } catch (SQLException e) {
            String msg = "Could not get course with id: " + courseId + ", reference: " + reference + ": " + e.getMessage();
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    @Deprecated
    public ILPCourseDef findCourseById(String courseId) throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderBy("ZCOURSEID", true);
            Where<ILPCourseDef, Integer> where = qb.where();
            where.eq("ZCOURSEID", courseId);
            return uniqueOrFirst(where.query());

        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get course with id: " + courseId, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    public List<ILPCourseDef> findCourseEditions(String courseId) throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderBy("ZEDITION", false);
            Where<ILPCourseDef, Integer> where = qb.where();
            where.eq("ZCOURSEID", courseId);
            return where.query();
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get course with id: " + courseId, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    public ILPCourseDef findCourseByPk(int pk) throws SchemaException {
        try {
            return database.getCourseDefDao().queryForId(pk);
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get course with pk: " + pk, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    /**
     * Takes comma-separated primary keys without trimming, so " 5" fails to parse. Failed entries
     * are logged and skipped, and blank input gives an empty list.
     */
    public List<ILPCourseDef> findCoursesByPks(String pks) {
        List<String> pkStrings = new ArrayList<>();
        if (StringUtils.isNotBlank(pks)) pkStrings = Arrays.asList(pks.split(","));
        List<ILPCourseDef> courses = new ArrayList<>();
        for (String pk : pkStrings) {
            try {
                // ORMLite's queryForId returns null for an unknown key, so the list can contain
                // null.
                courses.add(findCourseByPk(Integer.valueOf(pk)));
            } catch (Exception e) {
                log.error("Could not fetch course with pk: " + pk, e);
            }
        }
        return courses;
    }

    public List<ILPIssueDef> findIssuesByPks(String pks) {
        List<String> pkStrings = new ArrayList<>();
        if (StringUtils.isNotBlank(pks)) {
            pkStrings = Arrays.asList(pks.split(","));
        }
        List<ILPIssueDef> issues = new ArrayList<>();
        for (String pk : pkStrings) {
            try {
                // Same parsing rules as findCoursesByPks.
                issues.add(getIssueByPk(Integer.valueOf(pk)));
            } catch (Exception e) {
                log.error("Could not fetch course with pk: " + pk, e);
            }
        }
        return issues;
    }

    public List<ILPResource> findResourcesByPks(String pks) {
        List<String> pkStrings = new ArrayList<>();
        if (StringUtils.isNotBlank(pks)) pkStrings = Arrays.asList(pks.split(","));
        List<ILPResource> resources = new ArrayList<>();
        for (String pk : pkStrings) {
            try {
                // Same parsing rules as findCoursesByPks.
                resources.add(getResourceByPk(Integer.valueOf(pk)));
            } catch (Exception e) {
                log.error("Could not fetch course with pk: " + pk, e);
            }
        }
        return resources;
    }

    public ILPCourseDef findCourseBySku(String sku) throws SchemaException {
        // A null SKU returns null without querying.
        if (sku == null) return null;
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderBy("ZCOURSEID", true);
            Where<ILPCourseDef, Integer> where = qb.where();
            where.eq("ZSKU", sku);
            return uniqueOrFirst(where.query());

        } catch (SQLException e) {
            String msg = "Could not get course with sku: " + sku;
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    /**
     * Most appropriate => preselectedCourse, system language, highest Edition
     */
    public ILPCourseDef findMostAppropriateCourse(String courseId) throws SchemaException {
        ILPCourseDef selectedCourse = null;
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderBy("ZTABORDER", false);
            Where<ILPCourseDef, Integer> where = qb.where();
            where.eq("ZCOURSEID", courseId);
            List<ILPCourseDef> courses = where.query();
            if (courses.size() > 0) {
                // The system language is upper-cased but compared case-sensitively with the stored
                // language code.
                String systemLanguage = AuthSettings.getInstance().getLanguage2().toUpperCase();
                for (ILPCourseDef course : courses) {
                    // The course open in the session wins over every other rule.
                    if (course.equals(BookSession.getInstance().getCourse())) {
                        return course;
                    }
                }

                for (ILPCourseDef course : courses) {
                    if (systemLanguage.equals(course.getLanguageCode())) {
                        return course;
                    }
                }
                // The first course is the starting pick. It is replaced by a course with a
                // positive tab order and a higher edition, or by any course with a positive tab
                // order while the current pick has none. For A (tab 0, edition 5), B (tab 2,
                // edition 1) and C (tab 3, edition 2), B replaces A and C replaces B.
                for (ILPCourseDef course : courses) {
                    if (selectedCourse == null
                            || (course.getTabOrder() > 0 && course.getEdition() > selectedCourse.getEdition()) || (selectedCourse.getTabOrder() <= 0 && course.getTabOrder() > 0)) {
                        selectedCourse = course;
                    }
                }
            }
        } catch (Exception e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not fetch most appropriate course with courseId: " + courseId, e);
            log.error(msg, e);
        }
        return selectedCourse;
    }


    public List<ILPCourseDef> findCoursesWithIssues() throws SchemaException {
        List<ILPCourseDef> courseDefs = findCoursesOrderedByTab();
        return filterCoursesWithIssues(courseDefs);
    }


    /**
     * Checks loaded courses of every mandant. Returns true for the first registered-license course
     * with an update, and false on error.
     */
    public boolean hasLicensedCourseUpdates() {
        try {
            List<ILPCourseDef> courses = BookRepository.getInstance().findCourses();
            for (ILPCourseDef course : courses) {
                if (course.isUpdateAvailable() && course.getAuthorizationState() == LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED) {
                    return true;
                }
            }
        } catch (SchemaException e) {
            log.error("Could not check licenced courses for update", e);
        }
        return false;
    }


    /**
     * Keeps only courses with at least one topic, preserving the input order.
     */
    private List<ILPCourseDef> filterCoursesWithIssues(List<ILPCourseDef> courseDefs) throws SchemaException {
        List<ILPCourseDef> filteredCourseDefs = new ArrayList<>();
        for (ILPCourseDef courseDef : courseDefs) {
            if (countTopicsOfCourse(courseDef) > 0) {
                filteredCourseDefs.add(courseDef);
            }
        }
        return filteredCourseDefs;
    }

    /**
     * Looks up by id and reference and creates a course only when none exists.
     */
    public ILPCourseDef getOrCreateCourse(String courseId, String reference) throws SchemaException {
        ILPCourseDef courseDef = findCourseByIdAndReference(courseId, reference);
        if (courseDef == null) {
            courseDef = createCourse(courseId, reference);
        }
        return courseDef;
    }

}
