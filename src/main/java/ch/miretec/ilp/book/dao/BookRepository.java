/*
 * Reads, counts, updates and deletes the stored book data through the ORMLite DAOs of the
 * PersistenceManager singleton. The data covers courses, issues, topics, resources, notes,
 * exercises, questions, answers, classifications, groups, users and sharing records. Callers use
 * the one instance from getInstance. Many queries nest small Z_PK-only subqueries (course, issue,
 * topic, resource, exercise, question, note) inside IN clauses, and the delete paths remove join
 * rows, links and sharings before the rows those subqueries select. Lookups such as resource by
 * href, topic by title or topic by page fall back step by step from the issue to its course and
 * from exact to shortened or lower-cased values. The migration methods at the end rewrite stored
 * note and exercise values inside transactions.
 */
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
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.book.course.BookConstants.ContentState;
import ch.miretec.ilp.book.course.CourseMappingManager;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAttribute;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicSettingsFilter;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.SelectArg;
import ch.miretec.ilp.book.mo.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import com.j256.ormlite.stmt.PreparedQuery;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise_Resource;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPResource.ResourceReference;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPTopic.TopicType;
import ch.miretec.ilp.book.mo.ILPTopic_Classification;
import ch.miretec.ilp.book.mo.ILPTopic_Resource;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import java.util.Comparator;
import java.util.Date;
import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import ch.miretec.ilp.book.mo.ILPAnnotationSettingsFilter;
import ch.miretec.ilp.book.mo.ILPLink.LinkType;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.ContentType;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import com.j256.ormlite.dao.Dao;
import java.util.Iterator;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseSubGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPExerciseSettingsFilter.ShowExerciseRating;
import ch.miretec.ilp.book.mo.ILPExercise_Classification;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseDifficultyType;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_Group;
import java.util.HashSet;
import java.util.Set;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.book.mo.ILPCourseDef_Group;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPSharingTransaction.TransactionState;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_User;
import ch.miretec.ilp.book.mo.ILPUser;
import java.util.UUID;

/**
 * Topic search, counting and exercise filtering over the ORMLite DAOs of persistenceManager.
 * Failed queries are logged and rethrown as SchemaException, except where a method returns 0 or
 * skips the item instead.
 * Queries and deletes over the book tables through the PersistenceManager DAOs. On failure some
 * methods log and return null or an empty list, while others log and wrap the error in a
 * SchemaException.
 * Repository of ORMLite queries over the group, user, sharing, course and note tables. Column
 * names such as Z_PK or ZADMIN must match the stored schema exactly. Most methods log failures and
 * return null or an empty list instead of throwing, so callers have to check for both.
 */
public class BookRepository {


    /**
     * Shared log4j logger for the whole class. Most failure paths write here before they either
     * rethrow as SchemaException or return a fallback such as null, 0 or an empty list, so the log
     * is often the only trace of a failed query.
     */
    static Logger log = Logger.getLogger(BookRepository.class);

    /**
     * Created eagerly when the class loads and handed out by getInstance. Several methods below
     * call getInstance() instead of using this, and both reach this same object.
     */
    private static BookRepository instance = new BookRepository();

    public static BookRepository getInstance() {
        return instance;
    }

    /**
     * Source of every DAO used here. It is read from PersistenceManager.getInstance() while the
     * repository instance is built, so the persistence manager must be obtainable when this class
     * is first loaded.
     */
    public PersistenceManager database = PersistenceManager.getInstance();

    /**
     * Protected, so outside callers reach the repository through getInstance while subclasses and
     * same-package code can still construct one.
     */
    protected BookRepository() {
    }

    /**
     * Returns the single element of a query result, or the first one with a warning in the log
     * when several rows matched, so duplicate rows do not stop a lookup. An empty list gives null.
     * Callers use it where one row is expected.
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
     * Same pick as uniqueOrFirst but without the warning: the first element, or null for a null or
     * empty list. Used where several matches are normal and the query's ORDER BY decides which row
     * wins.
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
     * Returns the last element, or null for a null or empty list. findTopicByPageNumber and
     * findTopicByPageNumberInCourse use it to take the final topic that carries a page number.
     */
    private <T> T lastOrNull(List<T> objects) {
        if (objects != null && objects.size() > 0) {
            return objects.get(objects.size() - 1);
        }
        return null;

    }

    /**
     * Package-private insert of a bare course holding only id and reference. After create the
     * object carries the generated primary key. getOrCreateCourse reaches it once the lookup by id
     * and reference came back empty.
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

    /**
     * All courses ordered by title with plain ordering, unlike most course lookups below, which
     * sort with COLLATE NOCASE. Any exception, not only SQL errors, is wrapped in SchemaException.
     * deinstallAllCourses, deinstallUserContents and the migrations iterate this list.
     */
    public List<ILPCourseDef> findAllCourses() throws SchemaException {
        try {
            return database.getCourseDefDao().queryBuilder().orderBy("ZTITLE", true).query();
        } catch (Exception e) {
            log.error("Could not query courses", e);
            throw new SchemaException("Could not query courses", e);
        }
    }


    /**
     * Counts course rows with a COUNT query. A failure is logged and reported as 0, so a caller
     * cannot tell an empty table from a broken query.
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
     * Courses worth listing. Four alternatives are ORed: a stored auth state that is neither
     * undefined nor unrestricted (three conditions ANDed), fully loaded content, partially loaded
     * content, or issue-based auth. Sorted by title ignoring case.
     */
    public List<ILPCourseDef> findLicensedOrLoadedCourses() throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> queryBuilder = database.getCourseDefDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE");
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
            // where.query() runs the query of the builder the Where came from, so the
            // case-insensitive title ordering set above applies.
            return where.query();
        } catch (Exception e) {
            log.error("Could not query courses with license state or fully loaded");
            throw new SchemaException("Could not query courses with license state or fully loaded", e);
        }
    }

    /**
     * Differs from findLicensedOrLoadedCourses only in the first branch: any non-null auth state
     * other than undefined qualifies, so unrestricted courses are included even when none of their
     * content is loaded.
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
     * Tells whether stored course or issue states still need to be filled in. It answers true as
     * soon as a course has no auth state but a SKU, or has a null or undefined content state, or
     * when an issue has a null or undefined content state. A database failure is logged and
     * reported as false, the same answer as nothing to reconcile.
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
            // countOf needs the builder marked with setCountOf(true), done above, so the prepared
            // statement is a COUNT query and not a row select.
            long rowsToMigrate = database.getCourseDefDao().countOf(where.prepare());
            if (rowsToMigrate > 0) {
                log.warn(rowsToMigrate + " courses do not have a defined contentState or authState. Requires reconciliation");
                return true;
            }
            // Issues are counted only when no course needed reconciliation, because the course
            // check has already returned true otherwise.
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
        return false;
    }

    /**
     * Loaded courses of every mandant: findLoadedCoursesForMandant with a null mandant adds no
     * mandant clause.
     */
    public List<ILPCourseDef> findCourses() throws SchemaException {
        return findLoadedCoursesForMandant(null);
    }


    /**
     * Courses whose content is fully or partially loaded, sorted by title ignoring case. A
     * non-null mandantId narrows the result with AND; this check is a null test, so an empty
     * string still adds a clause that compares against the empty value.
     */
    public List<ILPCourseDef> findLoadedCoursesForMandant(String mandantId) throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE");
            Where<ILPCourseDef, Integer> where = qb.where();
            where.or(
                    where.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED.getCode()),
                    where.eq("ZCONTENTSTATE", BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getCode())
            );
            if (mandantId != null) {
                where.and().eq("ZMANDANTID", mandantId);
            }
            return where.query();
        } catch (Exception e) {
            log.error("Could not query courses with license state or fully loaded");
            throw new SchemaException("Could not query courses with license state or fully loaded", e);
        }
    }

    /**
     * Courses whose auth state is license-registered or unrestricted, or whose content is fully
     * loaded. Partially loaded content alone does not qualify here, unlike
     * findLoadedCoursesForMandant. Sorted by title ignoring case.
     */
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

    /**
     * Courses with exactly the given auth state, sorted by title ignoring case, and limited to a
     * mandant when mandantId is not blank. authorizationState must not be null, since its code is
     * read while the query is built.
     */
    public List<ILPCourseDef> findCoursesByAuthState(LicenseFactory.AuthorizationState authorizationState, String mandantId) throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE");
            Where<ILPCourseDef, Integer> where = qb.where();
            where.and(
                    where.isNotNull("ZAUTHSTATE"),
                    where.eq("ZAUTHSTATE", authorizationState.getCode())
            );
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

    /**
     * Unrestricted courses whose content is not loaded. Three content values count as not loaded:
     * the not-loaded code, the literal 0, and null.
     */
    public List<ILPCourseDef> findUnrestrictedNotLoadedCourses() throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE");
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

    /**
     * Every course of the mandant in any content or auth state, sorted by title ignoring case; a
     * blank mandantId adds no mandant filter at all.
     */
    public List<ILPCourseDef> findCoursesForMandant(String mandantId) throws SchemaException {
        return findCoursesForLanguageAndMandant(null, mandantId);
    }

    /**
     * Delegates with no classification, so only the mandant and language filters apply.
     */
    private List<ILPCourseDef> findCoursesForLanguageAndMandant(String language, String mandantId) throws SchemaException {
        return findCoursesByClassification((ILPClassification) null, language, mandantId);
    }

    /**
     * Wraps one classification into the list form. A null classification becomes an empty list, so
     * queryCourses adds no classification clause.
     */
    public List<ILPCourseDef> findCoursesByClassification(ILPClassification classification, String language, String mandantId) throws SchemaException {
        List<ILPClassification> classifications = new ArrayList<>();
        if (classification != null) {
            classifications.add(classification);
        }
        return findCoursesByClassifications(classifications, language, mandantId);
    }

    /**
     * An empty sort column makes queryCourses fall back to the case-insensitive title order; the
     * ascending flag is then not read.
     */
    public List<ILPCourseDef> findCoursesByClassifications(List<ILPClassification> classifications, String language, String mandantId) throws SchemaException {
        return queryCourses(classifications, language, mandantId, "", false);
    }

    /**
     * Builds the course query step by step: optional mandant, optional language, then one IN
     * clause per classification, each joined with and() once a first clause exists. Because every
     * classification adds its own IN over the primary keys of its courses, a course must belong to
     * all given classifications. Example: classification A with courses 1, 2, 3 and classification
     * B with courses 2, 5 leave only course 2. Any failure becomes a SchemaException naming the
     * mandant.
     */
    public List<ILPCourseDef> queryCourses(List<ILPClassification> classifications, String language, String mandantId, String logicalColumnName, boolean ascending) throws SchemaException {
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder();
            Where<ILPCourseDef, Integer> where;
            // A blank column means the default case-insensitive title order; otherwise the named
            // column is sorted in the given direction.
            if (TextUtils.isBlankString(logicalColumnName)) {
                where = qb.orderByRaw("ZTITLE COLLATE NOCASE").where();
            } else where = qb.orderBy(logicalColumnName, ascending).where();
            // queryStarted records whether a clause exists yet, so no and() is written before the
            // first clause, where it would have nothing to its left to combine with.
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
            // For each classification the member courses are fetched first through
            // PersistenceManager.findCoursesByClassification, and their keys become a literal IN
            // list on Z_PK. A classification without courses yields an empty IN list.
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

    /**
     * All rows with this course id, newest edition first, narrowed by mandant and language when
     * those are not blank. A caller that wants one course can take the head of the list.
     */
    public List<ILPCourseDef> findCoursesByIdAndLanguage(String courseId, String language, String mandantId) throws SchemaException {
        try {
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

    /**
     * Courses with a tab order above 0, smallest first; courses with a tab order of 0 or less are
     * left out.
     */
    public List<ILPCourseDef> findCoursesWithTabOrder() throws SchemaException {
        try {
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
     * Every course sorted by tab order ascending, including those with a tab order of 0 or less.
     * findCoursesWithIssues filters this list.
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
     * Returns the largest positive tab order by sorting descending and reading the first row. No
     * positive tab order, or a failed query, gives 0; the failure is only a warning in the log.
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

    /**
     * Keeps the newest edition per course id and language; see the two-argument form.
     */
    public List<ILPCourseDef> selectLatestEditions(List<ILPCourseDef> courses) {
        return selectLatestEditions(courses, false);
    }

    /**
     * Two passes over the list. The first records, per key of course id and language, the highest
     * edition seen, storing a null edition as 0. The second keeps a course whose edition equals
     * that stored value or, with onlyLoadedCourses, any fully or partially loaded course. Example:
     * course X in German with editions 2 and 3, edition 2 loaded: without the flag only edition 3
     * stays; with it both stay. Input order is kept.
     */
    public List<ILPCourseDef> selectLatestEditions(List<ILPCourseDef> courses, boolean onlyLoadedCourses) {
        Map<String, Integer> courseKeyToEdition = new HashMap<>(courses.size());
        for (ILPCourseDef course : courses) {
            // Key format courseId$language, for example MATH$FR. A course with an empty language
            // code gets the DE key and so competes with the German editions.
            String courseKey = String.format("%s$%s", course.getCourseId(), StringUtils.isNotEmpty(course.getLanguageCode()) ? course.getLanguageCode() : "DE");
            Integer edition = courseKeyToEdition.get(courseKey);
            if (edition == null || edition < course.getEdition()) {
                edition = course.getEdition();
                if (edition == null) edition = 0;
                courseKeyToEdition.put(courseKey, edition);
            }
        }
        // The second pass rebuilds the same key, so both passes must format it identically.
        List<ILPCourseDef> filteredCourses = new ArrayList<>(courses.size());
        for (ILPCourseDef course : courses) {
            String courseKey = String.format("%s$%s", course.getCourseId(), StringUtils.isNotEmpty(course.getLanguageCode()) ? course.getLanguageCode() : "DE");
            Integer edition = courseKeyToEdition.get(courseKey);
            // isFullyLoaded is true for partially loaded courses as well.
            boolean isFullyLoaded = (course.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_FULLY_LOADED) || course.getContentStateEnum().equals(BookConstants.ContentState.CONTENT_STATE_PARTIALLY_LOADED));
            if ((onlyLoadedCourses && isFullyLoaded) || edition == course.getEdition()) {
                filteredCourses.add(course);
            }
        }
        return filteredCourses;
    }

    /**
     * Last sync time of the course's issue with the newest ZLASTSYNC: descending order and limit 1
     * through findFirstIssue. No issues, or a failed query, gives null.
     */
    public org.joda.time.DateTime getLastSyncDate(ILPCourseDef course) {
        ILPIssueDef issue = findFirstIssue(course, "ZLASTSYNC", false);
        return issue != null ? issue.getLastSync() : null;
    }

    /**
     * Touch date of the issue touched most recently, which updateTouchDate sets on every topic,
     * exercise or note change.
     */
    public org.joda.time.DateTime getTouchDate(ILPCourseDef course) {
        ILPIssueDef issue = findFirstIssue(course, "ZTOUCHDATE", false);
        return issue != null ? issue.getTouchDate() : null;
    }

    /**
     * Same lookup as getLastSyncDate but in ascending order, so it reads the issue that sorts
     * first by ZLASTSYNC instead of the newest one.
     */
    public org.joda.time.DateTime getLastSyncDateForUpdate(ILPCourseDef course) {
        ILPIssueDef issue = findFirstIssue(course, "ZLASTSYNC", true);
        return issue != null ? issue.getLastSync() : null;
    }

    /**
     * Runs findIssues with a limit of 1 and unwraps the row, or returns null when the list is
     * empty.
     */
    private ILPIssueDef findFirstIssue(ILPCourseDef course, String propertyFieldName, boolean ascending) {
        List<ILPIssueDef> issues = findIssues(course, propertyFieldName, ascending, Long.valueOf(1L));
        if (issues.size() > 0) {
            return issues.get(0);
        }
        return null;
    }


    /**
     * Issues of the course found by course id and reference, not by primary key, through the Z_PK
     * subquery of buildCourseQuery. Ordered by the given column and limited. Any failure is logged
     * and yields an empty list, never null.
     */
    public List<ILPIssueDef> findIssues(ILPCourseDef course, String propertyFieldName, boolean ascendingOverDescending, Long limit) {
        try {
            QueryBuilder<ILPCourseDef, Integer> courseQb = buildCourseQuery(course.getCourseId(), course.getReference());
            QueryBuilder<ILPIssueDef, Integer> qb = database.getIssueDefDao().queryBuilder();
            // in() with a QueryBuilder nests the course query as a subquery, so every course row
            // sharing this id and reference contributes its issues.
            qb.orderBy(propertyFieldName, ascendingOverDescending).limit(limit).where().in("ZCOURSE", courseQb);
            return qb.query();
        } catch (SQLException | SchemaException e) {
            log.error("Could not fetch issues of course ordered by given propertyFieldName", e);
        }
        return new ArrayList<>();

    }


    /**
     * Keeps issues that have an auth state other than undefined, or that are fully loaded. A
     * partially loaded issue without auth state is dropped. Returns a new list and leaves the
     * input as it was.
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
     * Course with this id and reference. Several rows give the first in course-id order with a
     * warning in the log; no match gives null.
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

    /**
     * Looks up by course id alone and ignores the reference, so with several editions or
     * references the first matching row is returned with a warning. findCourseByIdAndReference or
     * findCourseEditions pin down which row is meant.
     */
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

    /**
     * Every edition of a course id, newest first; an unknown id gives an empty list.
     */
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

    /**
     * Primary-key lookup; ORMLite's queryForId returns null when no row has the key, and SQL
     * errors become SchemaException.
     */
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
     * Parses a comma-separated key list such as "3,7" and fetches each course. Blank input gives
     * an empty list. Entries are parsed as they stand, so one that does not parse, or whose lookup
     * fails, is logged and skipped while the others are returned in input order.
     */
    public List<ILPCourseDef> findCoursesByPks(String pks) {
        List<String> pkStrings = new ArrayList<>();
        if (StringUtils.isNotBlank(pks)) pkStrings = Arrays.asList(pks.split(","));
        List<ILPCourseDef> courses = new ArrayList<>();
        for (String pk : pkStrings) {
            try {
                courses.add(findCourseByPk(Integer.valueOf(pk)));
            } catch (Exception e) {
                log.error("Could not fetch course with pk: " + pk, e);
            }
        }
        return courses;
    }

    /**
     * Same parse-and-fetch pattern as findCoursesByPks, applied to issues through getIssueByPk.
     */
    public List<ILPIssueDef> findIssuesByPks(String pks) {
        List<String> pkStrings = new ArrayList<>();
        if (StringUtils.isNotBlank(pks)) {
            pkStrings = Arrays.asList(pks.split(","));
        }
        List<ILPIssueDef> issues = new ArrayList<>();
        for (String pk : pkStrings) {
            try {
                issues.add(getIssueByPk(Integer.valueOf(pk)));
            } catch (Exception e) {
                log.error("Could not fetch course with pk: " + pk, e);
            }
        }
        return issues;
    }

    /**
     * Same pattern for resources through getResourceByPk, which returns null instead of throwing
     * when no row matches.
     */
    public List<ILPResource> findResourcesByPks(String pks) {
        List<String> pkStrings = new ArrayList<>();
        if (StringUtils.isNotBlank(pks)) pkStrings = Arrays.asList(pks.split(","));
        List<ILPResource> resources = new ArrayList<>();
        for (String pk : pkStrings) {
            try {
                resources.add(getResourceByPk(Integer.valueOf(pk)));
            } catch (Exception e) {
                log.error("Could not fetch course with pk: " + pk, e);
            }
        }
        return resources;
    }

    /**
     * SKU lookup. A null SKU returns null before any query runs; duplicate SKUs give the first row
     * by course id with a warning.
     */
    public ILPCourseDef findCourseBySku(String sku) throws SchemaException {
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
        // Reads all rows with this course id sorted by tab order descending and applies the order
        // of preference from the javadoc in three passes, returning early from the first two. Any
        // failure is logged and the course picked so far is returned, which is null unless the
        // third pass had started.
        ILPCourseDef selectedCourse = null;
        try {
            QueryBuilder<ILPCourseDef, Integer> qb = database.getCourseDefDao().queryBuilder().orderBy("ZTABORDER", false);
            Where<ILPCourseDef, Integer> where = qb.where();
            where.eq("ZCOURSEID", courseId);
            List<ILPCourseDef> courses = where.query();
            if (courses.size() > 0) {
                // The system language is upper-cased before the equals comparison, so only stored
                // language codes in upper case can match it.
                String systemLanguage = AuthSettings.getInstance().getLanguage().toUpperCase();
                // First preference: the course that is currently open in the session, compared
                // with ILPCourseDef.equals.
                for (ILPCourseDef course : courses) {
                    if (course.equals(BookSession.getInstance().getCourse())) {
                        return course;
                    }
                }

                for (ILPCourseDef course : courses) {
                    if (systemLanguage.equals(course.getLanguageCode())) {
                        return course;
                    }
                }
                // Fallback pass: start with the first row, then switch to a course with a positive
                // tab order and a higher edition, or to any positive-tab course while the current
                // pick has none. Example: rows (tab 3, edition 1), (tab 0, edition 5), (tab 2,
                // edition 2) end on the third row, because edition 5 has no tab and edition 2
                // beats edition 1.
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


    /**
     * Courses in tab order that own at least one titled topic. One count query runs per course.
     */
    public List<ILPCourseDef> findCoursesWithIssues() throws SchemaException {
        List<ILPCourseDef> courseDefs = findCoursesOrderedByTab();
        return filterCoursesWithIssues(courseDefs);
    }


    /**
     * True when a loaded course (see findCourses) reports an update and carries a registered
     * license. A lookup failure is logged and gives false, the same as no update.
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
     * Keeps courses whose countTopicsOfCourse is above 0. That count returns 0 on failure, so a
     * course whose count fails is dropped instead of raising an error.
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
     * Find-or-insert by course id and reference. A newly created course carries only these two
     * values.
     */
    public ILPCourseDef getOrCreateCourse(String courseId, String reference) throws SchemaException {
        ILPCourseDef courseDef = findCourseByIdAndReference(courseId, reference);
        if (courseDef == null) {
            courseDef = createCourse(courseId, reference);
        }
        return courseDef;
    }

	
	/**
	 * Sorted distinct language codes of the mandant's courses, read with a raw SELECT DISTINCT.
	 * The mandant goes in through String.valueOf, so a null mandantId is bound as the text null.
	 * Errors are logged and leave the list empty.
	 */
	public List<String> getLanguageCodes(String mandantId) 
	{
		List<String> result = new ArrayList<String>();
		try 
		{
			// the mandant id is bound as a query argument
			String sql = String.format(Locale.ENGLISH, "SELECT DISTINCT %s FROM %s where %s = ?", "ZLANGUAGECODE", "ZILPCOURSEDEF", "ZMANDANTID");
			for (String[] row : database.getCourseDefDao().queryRaw(sql, String.valueOf(mandantId)))
			{
				result.add(row[0]);
			}
			Collections.sort(result);
		} catch (SQLException e) 
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not select distinct languageCodes on courses with mandantId: " + mandantId, e);
	  		log.error(msg, e);
		}
		return result;
	}
	
	/**
	 * Subquery selecting only Z_PK of courses with this id and reference, for use inside IN
	 * clauses. It is not executed here; the callers either nest it or run it.
	 */
	private QueryBuilder<ILPCourseDef, Integer> buildCourseQuery(String courseId, String courseReference) throws SchemaException
	{
		QueryBuilder<ILPCourseDef, Integer> qCourses = database.getCourseDefDao().queryBuilder();
		qCourses.selectColumns("Z_PK");
		try
		{
			qCourses.where().eq("ZCOURSEID", courseId).and().eq("ZREFERENCE", courseReference);
		} catch (SQLException e) 
		{
			throw new SchemaException(e);
		}
		return qCourses;
	}
		
	/**
	 * Z_PK subquery of the course's issues, matched by the course's primary key and ordered by
	 * issue id. Some callers nest it, others run query() on it and pass the fetched rows as IN
	 * values.
	 */
	private QueryBuilder<ILPIssueDef, Integer> buildIssueQuery(ILPCourseDef course) throws SchemaException
	{
		QueryBuilder<ILPIssueDef, Integer> qIssues = database.getIssueDefDao().queryBuilder();
		qIssues.selectColumns("Z_PK");
		try
		{
			qIssues.orderBy("ZISSUEID", true).where().eq("ZCOURSE", course.getPk());
		} catch (SQLException e) 
		{
			throw new SchemaException("Could not query issues in course", e);
		}
		return qIssues;
	}

	/**
	 * Inserts an issue built from the two constructor values and returns it; the caller sets
	 * reference and course on it afterwards.
	 */
	private ILPIssueDef createIssue(String issueId, String courseId) throws SchemaException
	{
  		ILPIssueDef newIssue = new ILPIssueDef(issueId, courseId);
		try 
		{
			database.getIssueDefDao().create(newIssue);
		} catch (SQLException e) 
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not create issue with id: " + issueId, e);
	  		log.error(msg, e);
	  		throw new SchemaException(msg, e);
		}
		return newIssue;
	}
		
	/**
	 * Looks the issue up by issue id and reference within the course. When nothing matches, it
	 * creates the issue, then sets the reference and the found-or-created course on the returned
	 * object.
	 */
	public ILPIssueDef findOrCreateIssue(String issueId, String issueReference, String courseId, String courseReference) throws SchemaException 
	{
		ILPIssueDef issue = findIssueByIdAndReference(issueId, issueReference, courseId, courseReference);
		if (issue == null)
		{
			issue = createIssue(issueId, issueReference);
			issue.setReference(issueReference);
			ILPCourseDef course = getOrCreateCourse(courseId, courseReference);
			issue.setCourse(course);
		}
		return issue;
	}

	/**
	 * Issues owning attributes with this exact key and value, in attribute order. An issue with
	 * several matching attributes appears once per attribute.
	 */
	public List<ILPIssueDef> getIssuesByAttribute(String attrName, String attrValue) throws SchemaException, SQLException
	{
		List<ILPIssueDef> resultList = new ArrayList<ILPIssueDef>();
		List<ILPAttribute> attributes = findAttributes(attrName, attrValue);
		for (ILPAttribute attribute : attributes)
		{
			resultList.add(attribute.getIssueDef());
		}
		return resultList;
	}
	
	/**
	 * Issues with this tag inside the course given by id and reference, highest ZVERSION first.
	 */
	public List<ILPIssueDef> getIssuesByTag(String issueTag, String courseId, String courseReference) throws SchemaException
	{
		try
		{
			QueryBuilder<ILPCourseDef, Integer> qCourses = buildCourseQuery(courseId, courseReference);
			QueryBuilder<ILPIssueDef, Integer> qIssueDefs = database.getIssueDefDao().queryBuilder();
			qIssueDefs.orderBy("ZVERSION", false).where().eq("ZTAG", issueTag).and().in("ZCOURSE", qCourses);
			return qIssueDefs.query();
		} catch (SQLException ex)
		{
	  		String msg = ExceptionFormatter.formatWithCauseLines("Could not get issues with tag: " + issueTag + ", courseId: " + courseId + ", courseReference: " + courseReference, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
		}
	}

	/**
	 * All versions of an issue id within the course, highest ZVERSION first; findIssueByIds takes
	 * the head of this list.
	 */
	public List<ILPIssueDef> getIssuesByIssueId(String issueId, String courseId, String courseReference) throws SchemaException
	{
		try
		{
			QueryBuilder<ILPCourseDef, Integer> qCourses = buildCourseQuery(courseId, courseReference);
			QueryBuilder<ILPIssueDef, Integer> qIssueDefs = database.getIssueDefDao().queryBuilder();
			qIssueDefs.orderBy("ZVERSION", false).where().eq("ZISSUEID", issueId).and().in("ZCOURSE", qCourses);
			return qIssueDefs.query();
		} catch (SQLException ex)
		{
	  		String msg = ExceptionFormatter.formatWithCauseLines("Could not get issues with issueId: " + issueId + ", courseId: " + courseId + ", courseReference: " + courseReference, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
		}
	}
	
	/**
	 * Needs all three ids non-blank; otherwise it logs an error and returns null without querying.
	 * When several versions exist, uniqueOrFirst logs a warning and returns the highest version,
	 * thanks to the descending order of getIssuesByIssueId.
	 */
	public ILPIssueDef findIssueByIds(String issueId, String courseId, String courseReference) throws SchemaException
	{
		if (StringUtils.isBlank(issueId) || StringUtils.isBlank(courseId) || StringUtils.isBlank(courseReference))
		{
			log.error("Invalid input for fetchIssueWithId_courseId_courseReference. May not contain empty or null values.");
			return null;
		}

		List<ILPIssueDef> issues = getIssuesByIssueId(issueId, courseId, courseReference);
		ILPIssueDef issue = uniqueOrFirst(issues);
		if (issue == null) 
		{
			log.warn("No issue found with issueId: " + issueId + ", courseId: " + courseId + ", courseReference: " + courseReference);
		}
		return issue;
	}

	/**
	 * An empty issue reference falls back to findIssueByIds, which ignores the reference.
	 * Otherwise issue id, reference and course must all match, with the highest version first.
	 */
	public ILPIssueDef findIssueByIdAndReference(String issueId, String issueReference, String courseId, String courseReference)
			throws SchemaException
	{
		if (StringUtils.isEmpty(issueReference))
		{
			return findIssueByIds(issueId, courseId, courseReference);
		}
		
		try
		{
			QueryBuilder<ILPCourseDef, Integer> qCourses = buildCourseQuery(courseId, courseReference);

			QueryBuilder<ILPIssueDef, Integer> qIssueDefs = database.getIssueDefDao().queryBuilder();
			qIssueDefs.orderBy("ZVERSION", false).where().eq("ZISSUEID", issueId).and().eq("ZREFERENCE", issueReference).and()
					.in("ZCOURSE", qCourses);
			return uniqueOrFirst(qIssueDefs.query());
		} catch (SQLException ex)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get issue with issueId: " + issueId + ", issueReference: " + issueReference + ", courseId: " + courseId + ", courseReference: " + courseReference, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
	  	}
	}

	/**
	 * Primary-key lookup for issues; null when no row has the key.
	 */
	public ILPIssueDef getIssueByPk(int issuePk) throws SchemaException
	{
		ILPIssueDef issue;
		try
		{
			issue = database.getIssueDefDao().queryForId(issuePk);
		} catch (SQLException ex)
		{
	  		String msg = ExceptionFormatter.formatWithCauseLines("Could not get issue with pk: " + issuePk, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
		}
		return issue;
	}

	/**
	 * Default issue of the course: rows flagged ZDEFAULTISSUE, highest issue id first, first row
	 * returned. The course subquery is executed here and its rows passed as literal IN values.
	 */
	public ILPIssueDef getDefaultIssue(String courseId, String courseReference) throws SchemaException
	{
		try
		{
			QueryBuilder<ILPCourseDef, Integer> qCourses = buildCourseQuery(courseId, courseReference);

			QueryBuilder<ILPIssueDef, Integer> q = database.getIssueDefDao().queryBuilder();
			q.orderBy("ZISSUEID", false).where().eq("ZDEFAULTISSUE", true).and().in("ZCOURSE", qCourses.query());
			return firstOrNull(q.query());
		} catch (SQLException ex)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get issue with courseId: " + courseId + ", courseReference: " + courseReference + ", courseId: " + courseId + ", courseReference: " + courseReference, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
	  	}
	}

	/**
	 * Resolves the course by id and reference, then returns the first element of its issues
	 * collection.
	 */
	public ILPIssueDef getFirstIssueOfCourse(String courseId, String courseReference) throws SchemaException
	{
		ILPCourseDef course = findCourseByIdAndReference(courseId, courseReference);
		return getFirstIssue(course);
	}
	
	/**
	 * Reads only the first element of the course's foreign issue collection. The iterator is
	 * closed in finally, which releases the database cursor behind it even on the early return.
	 */
	public ILPIssueDef getFirstIssue(ILPCourseDef course) throws SchemaException
	{
		CloseableIterator<ILPIssueDef> items = course.getIssues().closeableIterator();
		try
		{
			if (items.hasNext())
			{
				return items.next();
			}
			return null;
		} finally
		{
			if (items != null)
			{
				try
				{
					items.close();
				} catch (IOException e)
				{
					log.warn("Could not close issues: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Walks the course's issues in collection order and returns the first one with at least one
	 * titled topic, running one count query per issue. Null when no issue qualifies. The iterator
	 * is closed in finally.
	 */
	public ILPIssueDef getFirstNonEmptyIssue(ILPCourseDef course) throws SchemaException
	{
		CloseableIterator<ILPIssueDef> items = course.getIssues().closeableIterator();
		try
		{
			// loop through all issues until we find one with more than 0 topics
			while (items.hasNext())
			{
				ILPIssueDef issue = items.next();
				if (countTopicsOfIssue(issue) > 0)
				{
					return issue;
				}
			}
		} finally
		{
			if (items != null)
			{
				try
				{
					items.close();
				} catch (Exception e)
				{
					log.warn("Could not close issues iterator: " + e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Fetches the issue which follows after the given issue in the course.
	 * 
	 * @param issue The issue preceeding the one to fetch.
	 * @return The issue following the one passed in as parameter. Returns the parameter if there is no next issue.
	 * @throws SQLException
	 */
	public ILPIssueDef getNextIssue(ILPIssueDef issue) throws SQLException, SchemaException
	{
		// Walks the issues of the given issue's course. When an entry equals the given issue and
		// another entry follows, that entry is returned. If the issue is the last one or is not
		// found, the loop runs to the end and the given issue itself comes back.
		CloseableIterator<ILPIssueDef> iterator = null;
		try
		{
			ILPCourseDef nextCourse = (issue != null) ? issue.getCourse() : null;
			iterator = (nextCourse != null ? nextCourse.getIssues().closeableIterator() : null);
			while (iterator.hasNext())
			{
				ILPIssueDef cIssue = iterator.next();
				if (cIssue.equals(issue))
				{
					// if issue to be updated found, and if another issue follows
					// this one, return the next issue
					if (iterator.hasNext())
					{
						return iterator.next();
					}
				}
			}
		} finally
		{
			if (iterator != null)
			{
				try
				{
					iterator.close();
				} catch (IOException e)
				{
					log.warn("Could not close iterator of items: " + e.getMessage());
				}
			}
		}
		return issue;
	}

	/**
	 * Issues of the course given by id and reference, sorted by ZORDER.
	 * deinstallUserContentsOfCourse walks this list.
	 */
	public List<ILPIssueDef> getIssuesOfCourse(String courseId, String courseReference) throws SchemaException
	{
		try
		{
			QueryBuilder<ILPCourseDef, Integer> qCourses = buildCourseQuery(courseId, courseReference);
			QueryBuilder<ILPIssueDef, Integer> qIssues = database.getIssueDefDao().queryBuilder();
			qIssues.orderBy("ZORDER", true).where().in("ZCOURSE", qCourses);
			return qIssues.query();
		} catch (SQLException ex)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get issues with courseId: " + courseId + ", courseReference: " + courseReference, ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
	  	}
	}

	/**
	 * Issues flagged ZDEFERREDSYNC, across all courses.
	 */
	public List<ILPIssueDef> getDeferredSyncIssues() throws SchemaException
	{
		try
		{
			QueryBuilder<ILPIssueDef, Integer> q = database.getIssueDefDao().queryBuilder();
			return q.where().eq("ZDEFERREDSYNC", true).query();
		} catch (SQLException ex)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get deferredSync issues", ex);
	  		log.error(msg, ex);
	  		throw new SchemaException(msg, ex);
	  	}
	}

	/**
	 * Stamps the issue with the current time and saves it. The topic, exercise and note update
	 * methods below call this after each change, so the issue's touch date follows the latest edit
	 * within it.
	 */
	public void updateTouchDate(ILPIssueDef issue) throws SchemaException
	{
		issue.setTouchDate(new org.joda.time.DateTime());
		try
		{
			database.getIssueDefDao().update(issue);
		} catch (SQLException ex)
		{
			String msg = "Could not update touchDate of issue: " + issue;
			log.error(msg, ex);
			throw new SchemaException(msg, ex);
		}
	}
	
	/**
	 * Deinstalls the courses one after another. The first course that fails throws and ends the
	 * loop, so later courses keep their content.
	 */
	public void deinstallAllCourses(UiListener progressListener) throws SchemaException 
	{
		for (ILPCourseDef course : findAllCourses())
		{
			deinstallCourse(course, progressListener);
		}
	}
	
	/**
	 * Deinstalls each issue (a failing issue is logged and skipped), reports progress, deletes the
	 * course's temp folder and course directory, unloads its mappings and saves the course as not
	 * loaded. Any failure outside the per-issue step is wrapped in SchemaException. The issue
	 * iterator is closed in finally.
	 */
	public void deinstallCourse(final ILPCourseDef course, UiListener progressListener) throws SchemaException
	{
		CloseableIterator<ILPIssueDef> issues = course.getIssues().closeableIterator();
		try
		{
			log.info(String.format(Locale.ENGLISH, "Deinstalling course: %s, %s, %s", course.getCourseId(), course.getReference(), course.getLanguageCode()));
			// reset all issues
			int totalCount = course.getIssues().size(), count = 0;
			while (issues.hasNext())
			{
				final ILPIssueDef issue = issues.next();
				try
				{
					deinstallIssue(issue);
				} catch (Exception e)
				{
					log.error("Could not deinstall issue: " + issue);
				}
				if (progressListener != null)
				{
					// Progress is reported before the count moves on, so with 4 issues the
					// listener sees 0, 0.25, 0.5 and 0.75. The guard skips reporting when no
					// listener is given.
					progressListener.setProgress(count++ * (1.0f / totalCount));
				}
			}
			log.info("Cleaning tmp folder");
			// The temp folder is the course id under the program temp directory.
			FileHelper.deleteFile(ProgramInfo.getTempDir() + "/" + course.getCourseId());
			log.info("Cleaning resourceSynch folder");
			FileHelper.deleteFile(CourseSettings.getInstance().getCourseDirectory(course));

			// The not-loaded content state is saved last, after the issues, files and mappings are
			// gone.
			CourseMappingManager.getInstance().unloadMappings(course);
			course.setContentState(ContentState.CONTENT_STATE_NOT_LOADED);
			database.getCourseDefDao().update(course);
		} catch (Exception e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not deinstall course: " + course.getCourseId(), e);
	  		log.error(msg, e);
	  		throw new SchemaException(msg, e);
		} finally
		{
			if (issues != null)
			{
				try
				{
					issues.close();
				} catch (Exception e)
				{
					log.error("Could not close iterator: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Removes the issue's content in four transactions: notes, topics, resources, then answers and
	 * exercises. Notes go first because they are found through topic and exercise subqueries,
	 * which would match nothing once those rows are gone. Then the update and sync dates are
	 * cleared, the state is set to not loaded and the issue directory is removed. The issue is
	 * refreshed from the database in finally.
	 */
	public void deinstallIssue(final ILPIssueDef issue) throws SchemaException
	{
		try
		{
			// Each stage has its own transaction, so a failure in a later stage leaves the deletes
			// of the earlier stages committed.
			TransactionManager.callInTransaction(database.getConnectionSource(), 
					new Callable<Void>() 
					{
						public Void call() throws Exception
						{
							long nof = deleteNotesOfIssue(issue);
							if (nof > 0)
							{
								log.info("Deleted " + nof + " notes of issue: " + issue.getIssueId());
							}
							return null;
						}
					});
			
			TransactionManager.callInTransaction(database.getConnectionSource(), 
					new Callable<Void>() 
					{
						public Void call() throws Exception
						{
							deleteAllTopicsOfIssue(issue);
							return null;
						}
					});
			
			TransactionManager.callInTransaction(database.getConnectionSource(), 
					new Callable<Void>() 
					{
						public Void call() throws Exception
						{
							deleteResourcesOfIssue(issue);
							return null;
						}
					});

			// Answers are removed before exercises; deleteExercises itself also removes the
			// questions and the exercise-classification join rows.
			TransactionManager.callInTransaction(database.getConnectionSource(), 
					new Callable<Void>() 
					{
						public Void call() throws Exception
						{
							deleteAnswers(issue, ILPAnswer.AnswerType.ANSWER_TYPE_ANY, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);
							deleteExercises(issue);
							return null;
						}
					});
			// reset issue metadata
			issue.setLastUpdate((org.joda.time.DateTime)null);
			issue.setLastSync((org.joda.time.DateTime)null);
			issue.setContentState((ContentState.CONTENT_STATE_NOT_LOADED));
			database.getIssueDefDao().update(issue);
			// delete all files
			try
			{
				// A failure to remove the files is only a warning, because the database reset has
				// already been saved.
				FileHelper.deleteFile(CourseSettings.getInstance().getIssueDirectory(issue));
			} catch (Exception e)
			{
				log.warn("Could not remove blob resources of issue: " + issue, e);
			}
		} catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not deinstall issue: " + issue.getIssueId(), e);
			log.error(msg, e);
	  		throw new SchemaException(msg, e);
		} finally
		{
			try
			{
				// The refresh reloads the row so the caller's object matches what is stored; a
				// refresh error is ignored.
				database.getIssueDefDao().refresh(issue);
			} catch (SQLException e2)
			{
				// ignore 
			}
		}
	}

	/**
	 * Removes user-created data everywhere. Per issue it deletes notes, editable and link topics,
	 * topic flags and user answers; then all users, the stored group keys, all groups and all
	 * sharing transactions. Group keys are cleared before the group rows are deleted, because
	 * unregisterAllGroups reads the group ids from those rows.
	 */
	public void deinstallUserContents() throws SchemaException 
	{
		for (ILPCourseDef course : findAllCourses())
		{
			deinstallUserContentsOfCourse(course);
		}
		deleteAllUsers();
		unregisterAllGroups();
		deleteAllGroups();
		deleteAllSharingTransactions();
	}
	
	/**
	 * Runs deinstallUserContentsOfIssue for each issue of the course, found by course id and
	 * reference.
	 */
	private void deinstallUserContentsOfCourse(ILPCourseDef course) throws SchemaException
	{
		log.info(String.format(Locale.ENGLISH, "Deinstalling user contents of course: %s, %s, %s", course.getCourseId(), course.getReference(), course.getLanguageCode()));
		for (ILPIssueDef issue : getIssuesOfCourse(course.getCourseId(), course.getReference()))
		{
			deinstallUserContentsOfIssue(issue);
		}
	}
	
	/**
	 * Runs the user-data deletes for one issue inside one transaction. The inner catch logs and
	 * swallows any failure, so the callable returns normally and the transaction commits whatever
	 * steps finished before the failure.
	 */
	private void deinstallUserContentsOfIssue(final ILPIssueDef issue)
	{
		log.debug("Deinstalling user contents of issue: " + issue.getIssueId());
		try
		{
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), 
					new Callable<Void>() 
					{
						public Void call() throws Exception
						{
							try
							{
								deleteNotesOfIssue(issue);
								deleteEditableAndLinkTopicsOfIssue(issue);
								clearTopicAttributes(issue);
								deleteAnswers(issue, ILPAnswer.AnswerType.ANSWER_TYPE_USER, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);
								
								// The issue's last sync date is cleared and saved together with
								// the deletes.
								issue.setLastSync((org.joda.time.DateTime) null);
								database.getIssueDefDao().update(issue);
								
								log.debug(String.format(Locale.ENGLISH, "Deinstalled userContent of issue: %s", issue.getIssueId()));
							} catch (Exception e)
							{
								ErrorLog.logException("Could not deinstall issue: " + issue.getIssueId(), e);
							}
							return null;
						}
					});
		} catch (SQLException e)
		{
			log.error("Could not deinstall issue: " + issue.getIssueId(), e);
		}
	}

	/**
	 * Deletes every sharing transaction: a DeleteBuilder without a where clause targets the whole
	 * table. A failure is only logged.
	 */
	private void deleteAllSharingTransactions()
	{
		try
		{
			database.getSharingTransactionDao().deleteBuilder().delete();
		} catch (SQLException e)
		{
			log.error("Could not delete all sharing transactions", e);
		}
	}

	/**
	 * Deletes every group row; the group keys must already be cleared, see deinstallUserContents.
	 */
	private void deleteAllGroups()
	{
		try
		{
			database.getGroupDao().deleteBuilder().delete();
		} catch (SQLException e)
		{
			log.error("Could not delete all groups", e);
		}
	}
	
	/**
	 * Clears the encryption key stored in AuthSettings for each group id. Has to run while the
	 * group rows still exist.
	 */
	private void unregisterAllGroups()
	{
		for (ILPGroup group : findAllGroups())
		{
			AuthSettings.getInstance().clearGroupEncryptionKey(group.getGroupID());
		}
	}
	
	/**
	 * Deletes every user row; failure is only logged.
	 */
	private void deleteAllUsers()
	{
		try
		{
			database.getUserDao().deleteBuilder().delete();
		} catch (SQLException e)
		{
			log.error("Could not delete all users", e);
		}
	}
	
	/**
	 * Processed topics divided by titled topics, for example 3 processed of 12 gives 0.25. An
	 * issue without titled topics gives 0 instead of dividing by zero.
	 */
	public float getCompletionRatio(ILPIssueDef issue) throws SchemaException
	{
		float nAllTopics = countTopicsOfIssue(issue);
		float nProcessedTopics = countProcessedTopicsOfIssue(issue);
		if (nAllTopics > 0)
		{
			return nProcessedTopics / nAllTopics;
		}
		return 0.0f;
	}
	
	/**
	 * Z_PK subquery for topics of the issue, optionally one topic type; a null type means all
	 * types. Used inside IN clauses of deletes and note lookups.
	 */
	private QueryBuilder<ILPTopic, Integer> buildIssueTopicQuery(ILPIssueDef issue, ILPTopic.TopicType topicType) throws SchemaException
	{
		QueryBuilder<ILPTopic, Integer> qTopics = database.getTopicDao().queryBuilder();
		qTopics.selectColumns("Z_PK");
		try
		{
			Where<ILPTopic, Integer> where = qTopics.where().eq("ZISSUE", issue.getPk());
			if (topicType != null)
			{
				where.and().eq("ZTYPE", topicType.getCode());
			}
		} catch (SQLException e)
		{
			log.error("Could not query for topics of issue: " + issue, e);
			throw new SchemaException(e);
		}
		return qTopics;
	}
		
	/**
	 * Topic Z_PK subquery over all issues of the course. The issue subquery is executed here and
	 * its rows passed as literal IN values.
	 */
	private QueryBuilder<ILPTopic, Integer> buildCourseTopicQuery(ILPCourseDef course, ILPTopic.TopicType topicType) throws SchemaException
	{
		QueryBuilder<ILPIssueDef, Integer> qIssues = buildIssueQuery(course);
		QueryBuilder<ILPTopic, Integer> qTopics = database.getTopicDao().queryBuilder();
		qTopics.selectColumns("Z_PK");
		try
		{
			Where<ILPTopic, Integer> where = qTopics.where().in("ZISSUE", qIssues.query());
			if (topicType != null)
			{
				where.and().eq("ZTYPE", topicType.getCode());
			}
		} catch (SQLException e)
		{
			log.error("Could not query for topics of course: " + course, e);
			throw new SchemaException(e);
		}
		return qTopics;
	}
	
	/**
	 * All topics of the issue in ZORDER, including untitled, deleted and hidden ones.
	 */
	public List<ILPTopic> getTopicsOfIssue(ILPIssueDef issue) throws SchemaException
	{
		try
		{
			return database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).query();
		} catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Topics in reading order that have a title and whose deleted and hidden flags are null or
	 * false. Each postfix or(2) merges the two preceding null and false checks into one
	 * alternative, and the infix and() joins it to the next clause.
	 */
	public List<ILPTopic> getVisibleTopics(ILPIssueDef issue) throws SchemaException
	{
		try
		{
			return database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().
						isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false).
					or(2).and().
					isNull("ZHIDDEN").eq("ZHIDDEN", false).
					or(2).and().
					eq("ZISSUE", issue.getPk()).and().
					isNotNull("ZTITLE").query();			
		} catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}
	
	/**
	 * Builds the topic filter clause by clause and joins them at the end with and(nofClauses). The
	 * fixed clauses are issue and non-null title; each processed, sharing or bookmark setting adds
	 * one. Example: unread plus bookmarked gives issue, title, (processed false or null) and
	 * bookmarked, hence and(4).
	 */
	public List<ILPTopic> getFilteredTopics(ILPIssueDef issue, ILPTopicSettingsFilter topicSettingsFilter) throws SchemaException
	{
		try
		{
			Where<ILPTopic, Integer> qWhere = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where();
			
			int nofClauses = 0;
			qWhere.eq("ZISSUE", issue.getPk());
			nofClauses++;
			qWhere.isNotNull("ZTITLE");
			nofClauses++;
			
			// ALL means no processed clause at all.
			if (topicSettingsFilter.getProcessed() != ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL)
			{
				if (topicSettingsFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_READ)
				{
					qWhere.eq("ZPROCESSED", true);
					nofClauses++;
				} else if (topicSettingsFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_UNREAD)
				{
					// The infix or() merges the equality and the null check into one clause, which
					// is why the count rises by only one.
					qWhere.eq("ZPROCESSED", false);
					qWhere.or().isNull("ZPROCESSED");
					nofClauses++;
				} 
			}
			
			// OWN selects the user's own topics; RECEIVED and SENT select by sharing type; ALL
			// adds nothing.
			if(topicSettingsFilter.getUserTopicShared() != ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL)
			{
				if (topicSettingsFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_OWN)
				{
					qWhere.eq("ZUSERTOPIC", true);
					nofClauses ++;
				} else if (topicSettingsFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_RECEIVED)
				{
					qWhere.eq("ZSHARINGTYPE", AbstractSharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode());
					nofClauses++;
				} else if (topicSettingsFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_SENT)
				{
					qWhere.eq("ZSHARINGTYPE", AbstractSharingModel.SharingType.SHARING_TYPE_SENT.getCode());
					nofClauses++;
				}
			}
			
			if (topicSettingsFilter.isBookmarkedSelected())
			{
				qWhere.eq("ZBOOKMARKED", true);
				nofClauses++;
			}
			
			// Combines the last nofClauses clauses with AND. The count must equal the number of
			// clauses added above, or ORMLite cannot build the query.
			qWhere.and(nofClauses);
			
			return qWhere.query();
		} catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get unprocessed topics of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Bookmarked, titled topics of one issue in reading order.
	 */
	public List<ILPTopic> getBookmarkedTopics(ILPIssueDef issue) throws SchemaException
	{
		try
		{
			return database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().
					isNotNull("ZTITLE").and().eq("ZBOOKMARKED", true).query();
		} catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get bookmarked topics of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}



    /**
     * Returns only the bookmarked, titled topics of the course, in ZORDER. countBookmarks relies
     * on this result.
     */
    public List<ILPTopic> getTopicsOfCourse(ILPCourseDef courseDef) throws SchemaException {
        return getBookmarkedTopicsOfCourse(courseDef, "ZORDER", true);
    }

    /**
     * Collects the primary keys of the course's issues in memory, then queries bookmarked, titled
     * topics across them in the given column and direction.
     */
    public List<ILPTopic> getBookmarkedTopicsOfCourse(ILPCourseDef courseDef, String orderBy, boolean forward) throws SchemaException {
        try {
            List<ILPTopic> topics = new ArrayList<>();
            List<Integer> issues = new ArrayList<Integer>();
            for (ILPIssueDef issueDef : courseDef.getIssues()) {
                issues.add(issueDef.getPk());
            }
            topics.addAll(database.getTopicDao().queryBuilder().orderBy(orderBy, forward).where().in("ZISSUE", issues).and().isNotNull("ZTITLE").and().eq("ZBOOKMARKED", true).query());
            return topics;
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get bookmarked topics of course: " + courseDef.getCourseId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * User-created topics of the issue that did not arrive through sharing: sharing type null or
     * other than received. Sorted by title.
     */
    public List<ILPTopic> getUserTopics(ILPIssueDef issueDef) throws SchemaException {
        try {
            return database.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().isNull("ZSHARINGTYPE").ne("ZSHARINGTYPE", AbstractSharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode()).or(2).and().eq("ZISSUE", issueDef.getPk()).and().eq("ZUSERTOPIC", true).query();
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get user topics of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Topics of the issue with any of the bookmark, selection, processed or deleted flags stored,
     * even as false. or(4) merges the four null checks into one clause before the AND with the
     * issue.
     */
    public List<ILPTopic> getFlaggedTopics(ILPIssueDef issueDef) throws SchemaException {
        try {
            return database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().isNotNull("ZBOOKMARKED").isNotNull("ZSELECTED").isNotNull("ZPROCESSED").isNotNull("ZTOPICDELETED").or(4).and().eq("ZISSUE", issueDef.getPk()).query();
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get user topics of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }


    /**
     * Resources of the issue that have a download URL, sorted by media type.
     */
    private List<ILPResource> getDownloadableResources(ILPIssueDef issueDef) throws SchemaException {
        try {
            return database.getResourceDao().queryBuilder().orderBy("ZMEDIATYPE", true).where().eq("ZISSUE", issueDef.getPk()).and().isNotNull("ZDOWNLOADURL").query();
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get downloadable resources of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Concatenates the downloadable resources of each issue of the course in collection order; the
     * first failing issue ends the call with a SchemaException.
     */
    public List<ILPResource> getDownloadableResourcesOfCourse(ILPCourseDef courseDef) throws SchemaException, SQLException {
        try {
            Collection<ILPIssueDef> issueDefs = courseDef.getIssues();
            List<ILPResource> resources = new ArrayList<>();
            for (ILPIssueDef def : issueDefs) {
                resources.addAll(this.getDownloadableResources(def));
            }
            return resources;
        } catch (SchemaException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get downloadable resources of course: " + courseDef.getCourseId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Primary-key lookup that logs and returns null on any failure instead of throwing.
     */
    public ILPTopic getTopicByPk(int pk) {
        try {
            return this.database.getTopicDao().queryForId(pk);
        } catch (Exception ex) {
            log.error("Could not fetch topic with pk: " + pk, ex);
            return null;
        }
    }

    /**
     * First selected topic of the issue in reading order. selectTopic clears the other selections,
     * so normally there is one at most.
     */
    public ILPTopic getSelectedTopic(ILPIssueDef issueDef) throws SchemaException {
        try {
            return firstOrNull(database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZSELECTED", true).query());
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get selected topic of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Every selected topic of the issue; unselectAllTopics clears them.
     */
    private List<ILPTopic> getSelectedTopics(ILPIssueDef issueDef) throws SchemaException {
        try {
            return database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZSELECTED", true).query();
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get selected topics of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Exact title and level match. The title goes through a SelectArg, bound as a query parameter,
     * so quotes in it are taken literally. Its value is set after the query is built and read only
     * when the query runs.
     */
    public List<ILPTopic> getTopicsByTitleAndLevel(String title, int level, ILPIssueDef issueDef) throws SchemaException {
        try {
            SelectArg titleArg = new SelectArg();
            Where<ILPTopic, Integer> titleAndLevel = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZTITLE", titleArg).and().eq("ZLEVEL", level);
            titleArg.setValue(title);
            return titleAndLevel.query();
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topics of issue: " + issueDef.getIssueId() + " with title: " + title + " and level: " +
                    level ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Exact title match without a level, bound as a parameter.
     */
    public List<ILPTopic> getTopicsByTitle(String title, ILPIssueDef issueDef) throws SchemaException {
        try {
            SelectArg titleArg = new SelectArg();
            Where<ILPTopic, Integer> titleAndLevel = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZTITLE", titleArg);
            titleArg.setValue(title);
            return titleAndLevel.query();
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topics of issue: " + issueDef.getIssueId() + " with title: " + title,  ex);
            log.error(message, ex);
            throw new SchemaException(message, ex);
        }
    }

    /**
     * All topics sharing a ZORDER, sorted by ZSUBORDER.
     */
    public List<ILPTopic> getTopicsByOrder(Integer order, ILPIssueDef issueDef) throws SchemaException {
        try {
            return database.getTopicDao().queryBuilder().orderBy("ZSUBORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZORDER", order).query();
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with order: " + order + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * First topic at this order, the one with the lowest sub-order.
     */
    public ILPTopic getTopicByOrder(Integer order, ILPIssueDef issueDef) throws SchemaException {
        return firstOrNull(this.getTopicsByOrder(order, issueDef));
    }

    /**
     * Looks up by order and sub-order. A null or zero sub-order means the main entry through
     * getTopicByOrder. When several rows share order and sub-order and forAnchor is set, the first
     * one with an empty reference is returned, otherwise the first row.
     */
    public ILPTopic getTopicByOrderAndSubOrder(Integer order, Integer subOrder, ILPIssueDef issueDef, boolean forAnchor) throws SchemaException {
        try {
            if (subOrder == null || subOrder == 0) {
                return getTopicByOrder(order, issueDef);
            }
            List<ILPTopic> topics = database.getTopicDao().queryBuilder().where().eq("ZISSUE", issueDef.getPk()).and().eq("ZORDER", order).and().eq("ZSUBORDER", subOrder).query();
            if (topics != null && topics.size() == 1) {
                return topics.get(0);
            } else if (topics.size() > 1 && forAnchor) {
                for (ILPTopic t : topics) {
                    if (StringUtils.isEmpty(t.getReference())) {
                        log.warn("More than one object found (" + topics.size() + "), returning first with empty reference: " + t);
                        return t;
                    }
                }
                return topics.get(0);
            }
            return uniqueOrFirst(topics);
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with order: " + order + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Like getTopicByOrderAndSubOrder but also requires the access path; a null or zero sub-order
     * skips the access path entirely.
     */
    public ILPTopic getTopicByOrderSubOrderAccessPath(Integer order, Integer subOrder, String accessPath, ILPIssueDef issueDef) throws SchemaException {
        try {
            if (subOrder == null || subOrder == 0) {
                return getTopicByOrder(order, issueDef);
            }
            List<ILPTopic> topics = database.getTopicDao().queryBuilder().where().eq("ZISSUE", issueDef.getPk()).and().eq("ZORDER", order).and().eq("ZSUBORDER", subOrder).and().eq("ZACCESSPATH", accessPath).query();
            if (topics != null && topics.size() == 1) {
                return topics.get(0);
            }
            return uniqueOrFirst(topics);
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with order: " + order + ", accessPath + " + accessPath + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Next or previous topic in reading order within the same issue, skipping untitled, deleted
     * and alias topics. The sort runs in the search direction, ascending for next and descending
     * for previous, so queryForFirst returns the closest neighbour.
     */
    public ILPTopic getNeighbourTopic(ILPTopic topic, boolean next) throws SchemaException {
        try {
            try {
                Where<ILPTopic, Integer> nextOrder = database.getTopicDao().queryBuilder().orderBy("ZORDER", next).orderBy("ZSUBORDER", next).where();
                Integer subOrder = topic.getSubOrder();
                // A missing sub-order is treated as 0.
                subOrder =  subOrder != null ? subOrder.intValue() : 0;
                // Next: same order with a larger sub-order, or any larger order. Example: from 5/2
                // the candidates are 5/3, 5/4 and 6/x onward, and the ascending sort picks 5/3
                // when it exists.
                if (next) {
                    nextOrder.or(nextOrder.and(nextOrder.eq("ZORDER", topic.getOrder()), nextOrder.gt("ZSUBORDER", subOrder)), nextOrder.gt("ZORDER", topic.getOrder()));
                } else if (subOrder != 0 && topic.getAliasFor() == null) {
                    nextOrder.or(nextOrder.and(nextOrder.eq("ZORDER", topic.getOrder()), nextOrder.or(nextOrder.lt("ZSUBORDER", subOrder), nextOrder.isNull("ZSUBORDER"))), nextOrder.lt("ZORDER", topic.getOrder()));
                } else {
                    nextOrder.lt("ZORDER", topic.getOrder());
                }
                // Joins the direction condition with the fixed filters: same issue, titled, not
                // deleted, no alias target.
                nextOrder.and(nextOrder, nextOrder.and(nextOrder.eq("ZISSUE", topic.getIssue().getPk()), nextOrder.isNotNull("ZTITLE"), nextOrder.or(nextOrder.isNull("ZTOPICDELETED"), nextOrder.eq("ZTOPICDELETED", false)), nextOrder.isNull("ZALIASFOR")));
                return nextOrder.queryForFirst();
            } catch (SQLException ex) {
                String message = ExceptionFormatter.formatWithCauseLines("Could not get successor of topic " + topic ,  ex);
                log.error(message , ex);
                throw new SchemaException(message , ex);
            }
        } catch (Throwable ex) {
            // any failure, the wrapped query error included, means there is no neighbour
            return null;
        }
    }

    /**
     * Topic by reference within the issue; duplicates give the first with a warning.
     */
    public ILPTopic getTopicByReference(String reference, ILPIssueDef issueDef) throws SchemaException {
        try {
            List<ILPTopic> topics = database.getTopicDao().queryBuilder().where().eq("ZISSUE", issueDef.getPk()).and().eq("ZREFERENCE", reference).query();
            return uniqueOrFirst(topics);
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not fetch topic with reference: " + reference + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * First element of the issue's topics collection in collection order; the iterator is closed
     * by firstItemOf.
     */
    public ILPTopic getFirstTopic(ILPIssueDef issueDef) throws SchemaException {
        return (ILPTopic) firstItemOf(issueDef.getTopics());
    }

    /**
     * Reads one element from a foreign collection and closes the iterator in finally to release
     * its cursor. An empty collection gives null.
     */
    private Object firstItemOf(ForeignCollection<?> fc) {
        CloseableIterator<?> iterator = fc.closeableIterator();
        try {
            if (!iterator.hasNext()) {
                return null;
            }
            return iterator.next();
        } finally {
            if (iterator != null) {
                try {
                    iterator.close();
                } catch (IOException ex) {
                    log.warn("Could not close iterator of items: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Finds the resource by href in the issue or the course's first issue and returns its topic. A
     * topic whose type is null is treated as not loaded and is refreshed from the database first;
     * a refresh failure is logged and the unrefreshed topic returned. No resource gives null.
     */
    public ILPTopic getTopicOfResource(String href, ILPIssueDef issueDef) throws SchemaException {
        ILPResource resource = this.findResourceInIssueOrCourse(href, issueDef);
        if (resource != null) {
            if (resource.getTopic() != null && resource.getTopic().getType() == null) {
                try {
                    this.database.getTopicDao().refresh(resource.getTopic());
                } catch (SQLException ex) {
                    log.error("Could not refetch dangling topic of resource: " + resource, ex);
                }
            }
            return resource.getTopic();
        }
        return null;
    }

    /**
     * Exact tag match first. If nothing matches and the tag does not start with '|', it retries
     * with LIKE '%|tag|%', which finds the tag between two '|' characters inside a longer ZTAG
     * value. The first match in reading order is returned.
     */
    public ILPTopic getTopicByTag(String tag, ILPIssueDef issueDef) throws SchemaException {
        try {
            SelectArg exactTagArg = new SelectArg();
            Where<ILPTopic, Integer> where = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZTAG", exactTagArg);
            exactTagArg.setValue(tag);
            List<ILPTopic> topics = where.query();
            if (topics.size() == 0 && !tag.startsWith("|")) {
                // %% in the format is a literal percent sign, so the tag "a1" becomes the pattern
                // "%|a1|%".
                tag = String.format("%%|%s|%%", tag);
                SelectArg likeTagArg = new SelectArg();
                where = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().like("ZTAG", likeTagArg);
                likeTagArg.setValue(tag);
                topics = where.query();
            }
            return firstOrNull(topics);
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with tag: " + tag + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message, ex);
            throw new SchemaException(message, ex);
        }
    }

    /**
     * LIKE-only tag search over all issues of the course; a tag already starting with '|' is used
     * as given. The course's issue rows are fetched first and passed as IN values.
     */
    public ILPTopic getTopicByTagInCourse(String tag, ILPCourseDef courseDef) throws SchemaException {
        PersistenceManager pm = this.database;
        try {
            if (!tag.startsWith("|")) {
                tag = String.format("%%|%s|%%", tag);
            }
            QueryBuilder<ILPIssueDef, Integer> issueIds = this.buildIssueQuery(courseDef);
            SelectArg likeTagArg = new SelectArg();
            Where<ILPTopic, Integer> where = pm.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().like("ZTAG", likeTagArg).and().in("ZISSUE", issueIds.query());
            likeTagArg.setValue(tag);
            return firstOrNull(where.query());
        } catch (Exception ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic matching tag: " + tag + " of course: " + courseDef.getCourseId(),  ex);
            log.error(message, ex);
            throw new SchemaException(message, ex);
        }
    }

    /**
     * Same LIKE tag search limited to one issue; unlike getTopicByTag there is no exact-match
     * attempt first.
     */
    public ILPTopic getTopicByTagInIssue(String tag, ILPIssueDef issueDef) throws SchemaException {
        PersistenceManager pm = this.database;
        try {
            if (!tag.startsWith("|")) {
                tag = String.format("%%|%s|%%", tag);
            }
            SelectArg likeTagArg = new SelectArg();
            Where<ILPTopic, Integer> where = pm.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().like("ZTAG", likeTagArg).and().eq("ZISSUE", issueDef.getPk());
            likeTagArg.setValue(tag);
            return firstOrNull(where.query());
        } catch (Exception ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic matching tag: " + tag + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * First topic of the issue with this page number.
     */
    private ILPTopic findFirstTopicByPageNumber(String number, ILPIssueDef issueDef) throws SchemaException {
        return this.findTopicByPageNumber(number, issueDef, true);
    }

    /**
     * Last topic of the issue with this page number.
     */
    private ILPTopic findLastTopicByPageNumber(String number, ILPIssueDef issueDef) throws SchemaException {
        return this.findTopicByPageNumber(number, issueDef, false);
    }

    /**
     * Topics of the issue carrying this page number. No ORDER BY is set, so first and last follow
     * the order in which the database returns the rows.
     */
    private ILPTopic findTopicByPageNumber(String number, ILPIssueDef issueDef, boolean first) throws SchemaException {
        PersistenceManager pm = this.database;
        try {
            List<ILPTopic> topics = pm.getTopicDao().queryBuilder().where().eq("ZPAGENUMBER", number).and().eq("ZISSUE", issueDef.getPk()).query();
            return first ? firstOrNull(topics) : lastOrNull(topics);
        } catch (Exception ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topics matching pageNumber: " + number + " of issue: " + issueDef.getIssueId() , ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Last topic with this page number anywhere in the course.
     */
    private ILPTopic findLastTopicByPageNumberInCourse(String number, ILPCourseDef courseDef) throws SchemaException {
        return this.findTopicByPageNumberInCourse(number, courseDef, false);
    }

    /**
     * Page-number search over the course's issues; the issue rows are fetched first and passed as
     * IN values.
     */
    private ILPTopic findTopicByPageNumberInCourse(String number, ILPCourseDef courseDef, boolean first) throws SchemaException {
        PersistenceManager pm = this.database;
        try {
            QueryBuilder<ILPIssueDef, Integer> issueIds = this.buildIssueQuery(courseDef);
            List<ILPTopic> topics = pm.getTopicDao().queryBuilder().where().eq("ZPAGENUMBER", number).and().in("ZISSUE", issueIds.query()).query();
            return first ? firstOrNull(topics) : lastOrNull(topics);
        } catch (Exception ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topics matching pageNumber: " + number + "of course: " + courseDef.getCourseId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Topic by access path in the issue. A null issue is logged and gives null; no match is logged
     * as a warning and gives null; duplicates give the first in reading order.
     */
    public ILPTopic getTopicByAccessPath(String accessPath, ILPIssueDef issueDef) throws SchemaException {
        try {
            if (issueDef == null) {
                log.error("Issue may not be null");
                return null;
            }
            SelectArg accesspathArg = new SelectArg();
            Where<ILPTopic, Integer> where = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZACCESSPATH", accesspathArg);
            accesspathArg.setValue(accessPath);
            ILPTopic topic = uniqueOrFirst(where.query());
            if (topic == null) {
                log.warn("No topic found with accessPath: " + accessPath + ", issue: " + issueDef);
            }
            return topic;
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with accessPath: " + accessPath + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Topics of the issue that point at this resource through ZRESOURCE, in reading order.
     */
    public List<ILPTopic> getTopicsByResource(ILPResource resource, ILPIssueDef issueDef) throws SchemaException {
        try {
            return database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZRESOURCE", resource.getPk()).query();
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topics with resource: " + resource.getHref() + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Single-topic form. Every exception, including the SchemaException from the list lookup, is
     * re-wrapped with the resource href in the message.
     */
    public ILPTopic getTopicByResource(ILPResource resource, ILPIssueDef issueDef) throws SchemaException {
        try {
            List<ILPTopic> topics = getTopicsByResource(resource, issueDef);
            return uniqueOrFirst(topics);
        } catch (Exception ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with resource: " + resource.getHref() + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Matches the issue plus whichever of title, user flag, access path and tag are given. Blank
     * strings and a null flag add no clause. Text values go through SelectArgs bound as
     * parameters.
     */
    public ILPTopic findTopic(String title, String accessPath, String tag, Boolean userTopic, ILPIssueDef issue) throws SchemaException {
        try {
            Where<ILPTopic, Integer> where = this.database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk());
            if (StringUtils.isNotBlank(title)) {
                SelectArg arg = new SelectArg();
                where.and().eq("ZTITLE", arg);
                arg.setValue(title);
            }
            if (userTopic != null) {
                where.and().eq("ZUSERTOPIC", userTopic);
            }
            if (StringUtils.isNotBlank(accessPath)) {
                SelectArg arg = new SelectArg();
                where.and().eq("ZACCESSPATH", arg);
                arg.setValue(accessPath);
            }
            if (StringUtils.isNotBlank(tag)) {
                SelectArg arg = new SelectArg();
                where.and().eq("ZTAG", arg);
                arg.setValue(tag);
            }
            return uniqueOrFirst(where.query());
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with title: " + title + ", accessPath: " + accessPath + ", tag: " + tag
                    + ", userTopic: " + userTopic + " of issue: " + issue.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * prefix% LIKE, so titles starting with the text. % and _ inside the prefix act as LIKE
     * wildcards, which searchTopics uses for its '% ' separators between words.
     */
    private List<ILPTopic> getTopicsByTitlePrefix(String prefix, ILPIssueDef issueDef) throws SchemaException {
        return this.getTopicsByTitleLike(prefix + "%", issueDef);
    }

    /**
     * %text% LIKE, so titles containing the text anywhere.
     */
    public List<ILPTopic> getTopicsByTitleContaining(String searchString, ILPIssueDef issueDef) throws SchemaException {
        return this.getTopicsByTitleLike("%" + searchString + "%", issueDef);
    }

    /**
     * Shared LIKE query for one issue, ordered by title; the pattern is bound as a parameter.
     */
    private List<ILPTopic> getTopicsByTitleLike(String searchString, ILPIssueDef issueDef) throws SchemaException {
        try {
            SelectArg titleArg = new SelectArg();
            Where<ILPTopic, Integer> titleAndLevel = database.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZISSUE", issueDef.getPk()).and().like("ZTITLE", titleArg);
            titleArg.setValue(searchString);
            return titleAndLevel.query();
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topics of issue: " + issueDef.getIssueId() + " like title: " +
                    searchString ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Runs searchTopics and picks a result. One match is returned. Among several, an exact title
     * match wins; otherwise the first match is returned only when allowCrossIssueTitleMatch is
     * set, else null with a warning. level is passed on as the trim value and byPreference as
     * startsAtWordBoundary.
     */
    public ILPTopic findTopicByTitle(String title, int level, boolean byPreference, boolean allowCrossIssueTitleMatch, ILPIssueDef issueDef, ILPCourseDef courseDef) throws SchemaException {
        List<ILPTopic> topics = this.searchTopics(title,  level,  byPreference,  issueDef,  courseDef);
        int size = topics.size();
        ILPTopic topic = null;
        if (size == 1) {
            topic = topics.get(0);
        } else if (topics.size() > 1) {
            for (ILPTopic t : topics) {
                if (title.equals(t.getTitle())) {
                    return t;
                }
            }
            if (allowCrossIssueTitleMatch) {
                String message = String.format(Locale.ENGLISH, "Found %d matches on title: %s, returning first: %s", topics.size(), title, topics.get(0));
                log.warn(message);
                return topics.get(0);
            }
            String message = String.format(Locale.ENGLISH, "Found %d matches on title: %s, ignoring", topics.size(), title);
            log.warn(message);
        }
        return topic;
    }

	/**
	 * Second handle on the same PersistenceManager singleton. The title search, count and topic
	 * ordering methods use this field, the others use database.
	 */
	public PersistenceManager persistenceManager = PersistenceManager.getInstance();

	/**
	 * search for topics matching text; words are shortened step by step until a match is found
	 */
	public List<ILPTopic> searchTopics(String text, int trim, boolean startsAtWordBoundary, ILPIssueDef currentIssue, ILPCourseDef currentCourse) throws SchemaException
	{
		// Null or empty text gives null, not an empty list.
		if (text == null || text.length() == 0)
		{
			return null;
		}
		// With word boundaries each space-separated word is shortened on its own; otherwise the
		// whole text counts as one word.
		final String[] words;
		if (startsAtWordBoundary)
		{
			words = text.split(" ");
		}
		else
		{
			words = new String[1];
			words[0] = text;
		}

		int currentMaxTrim;
		// Positive trim: the loop may drop up to the shortest word's length minus trim characters,
		// so a shortest word of 5 with trim 2 allows steps 0 to 3. Zero or negative trim allows
		// -trim steps beyond the first, so trim -2 allows steps 0 to 2.
		if (trim > 0)
		{
			int smallestWordLength = Short.MAX_VALUE;
			for (String word : words)
			{
				if (smallestWordLength > word.length())
				{
					smallestWordLength= word.length(); 
				}
			}	
			currentMaxTrim = smallestWordLength - trim;
		}
		else
		{
			currentMaxTrim = 0;
			currentMaxTrim -= trim;
		}
		// A negative range collapses to the single unshortened step, and the search switches to
		// exact title matching with plain spaces between the words.
		if (currentMaxTrim < 0)
		{
			currentMaxTrim = 0;
			startsAtWordBoundary = false;
		}

		List<ILPTopic> matchedTopics = null;
		// Step i drops i trailing characters from each word longer than i and leaves out shorter
		// words. Example with boundaries and trim 2: "Grund Lage" gives "Grund% Lage%", "Grun%
		// Lag%" and "Gru% La%", each queried as a title prefix. The first step that finds anything
		// returns.
		for (int i = 0; i <= currentMaxTrim; i++)
		{
			StringBuilder prefix = new StringBuilder(text.length());
			for (String word : words)
			{
				if (word.length() > i)
				{
					prefix.append(word.substring(0, word.length()-i));
					if(startsAtWordBoundary)
					{
						prefix.append("% ");
					}
					else
					{
						prefix.append(" ");
					}
				}
			}
			// Removes the single trailing space, so the pattern ends with % or with the last
			// character of the last word.
			if (prefix.length() > 0 && prefix.charAt(prefix.length()-1) == ' ')
			{
				prefix.deleteCharAt(prefix.length()-1);
			}

			// A null currentIssue searches across the course instead.
			if (startsAtWordBoundary)
			{
				if (currentIssue != null)
				{
					matchedTopics = getTopicsByTitlePrefix(prefix.toString(), currentIssue);
				}
				else
				{
					matchedTopics = queryTopicsByTitlePrefixInCourse(prefix.toString(), currentCourse);
				}
			}
			else
			{
				if (currentIssue != null)
				{
					matchedTopics = getTopicsByTitleInIssue(prefix.toString(), currentIssue);
				}
				else
				{
					matchedTopics = queryTopicsByTitleInCourse(prefix.toString(), currentCourse);
				}
			}
			if (matchedTopics.size() >= 1)
			{
				return matchedTopics;
			}
		}			
		// The loop runs at least once, so this is the empty result of the last step.
		return matchedTopics;
	}

	/**
	 * Variant used by findTopicForName. It loops from the full words down to words shortened by up
	 * to (longest word length minus trim) characters and returns the first topic found, logging
	 * when several match. Example: "Kapitel" with trim 3 and no boundaries tries exact titles
	 * Kapitel, Kapite, Kapit, Kapi and Kap.
	 */
	private ILPTopic findTopicByTitle(String text, int trim, boolean startsAtWordBoundary, ILPIssueDef currentIssue) throws SchemaException
	{
		final String[] words;
		if (startsAtWordBoundary)
		{
			words = text.split(" ");
		}
		else
		{
			words = new String[1];
			words[0] = text;
		}
		// The range is based on the longest word here, while searchTopics uses the shortest.
		int maxLength = 0;
		for (String word : words)
		{
			maxLength = Math.max(maxLength, word.length());
		}

		// When trim exceeds the longest word the range is negative, no step runs and the result is
		// null.
		for (int i = 0; i <= maxLength - trim; i++)
		{
			StringBuffer prefix = new StringBuffer(text.length());
			for (String word : words)
			{
				if (word.length() > i)
				{
					prefix.append(word.substring(0, word.length()-i));
					if(startsAtWordBoundary)
					{
						prefix.append("% ");
					}
					else
					{
						prefix.append(" ");
					}
				}
			}
			if (prefix.length() > 0 && prefix.charAt(prefix.length()-1) == ' ')
			{
				prefix.delete(prefix.length()-1, prefix.length());
			}
			List<ILPTopic> matchedTopics;
			if (startsAtWordBoundary)
			{
				matchedTopics = getTopicsByTitlePrefix(prefix.toString(), currentIssue);
			}
			else
			{
				matchedTopics = getTopicsByTitleInIssue(prefix.toString(), currentIssue);
			}
			if (matchedTopics.size() > 0)
			{
				if (matchedTopics.size() > 1)
				{
					log.debug(String.format(Locale.ENGLISH, "Found %d matches on title: %s with searchString: %s, returning first: %s", matchedTopics.size(), text, prefix, matchedTopics.get(0).getTitle()));
				}
				return matchedTopics.get(0);
			}
		}			
		return null;
	}

	/**
	 * Exact title across the course's issues, sorted by title; the issue rows are fetched first
	 * and passed as IN values.
	 */
	private List<ILPTopic> queryTopicsByTitleInCourse(String title, ILPCourseDef course) throws SchemaException
	{
		PersistenceManager database = this.persistenceManager;
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(course);
			SelectArg selectTitleArg = new SelectArg();
			Where<ILPTopic, Integer> qb = database.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZTITLE", selectTitleArg).and().in("ZISSUE", issueQueryBuilder.query());
			selectTitleArg.setValue(title);
			return qb.query();
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics matching title: " + title + "of course: "+ course.getCourseId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Prefix search across the course. The % is appended here, so callers pass the bare prefix.
	 */
	private List<ILPTopic> queryTopicsByTitlePrefixInCourse(String title, ILPCourseDef course) throws SchemaException
	{
		PersistenceManager database = this.persistenceManager;
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(course);
			SelectArg selectTitleArg = new SelectArg();
			Where<ILPTopic, Integer> qb = database.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().like("ZTITLE", selectTitleArg).and().in("ZISSUE", issueQueryBuilder.query());
			// The value already contains the '% ' separators when searchTopics builds it with word
			// boundaries.
			selectTitleArg.setValue(title+"%");
			return qb.query();
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics having title prefix: " + title + "of course: "+ course.getCourseId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * get topics of the issue with the given title in ascending order of title
	 */
	public List<ILPTopic> getTopicsByTitleInIssue(String title, ILPIssueDef currentIssue) throws SchemaException
	{
		// Exact title inside one issue, bound as a parameter and sorted by title.
		try
		{
			SelectArg selectTitleArg = new SelectArg();
			Where<ILPTopic, Integer> qb = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().eq("ZISSUE", currentIssue.getPk()).and().eq("ZTITLE", selectTitleArg);
			selectTitleArg.setValue(title);
			return qb.query();
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics of issue: "+currentIssue.getIssueId()+ " with title: " +title, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Keeps classifications that have a related exercise in the filter's exercise group and the
	 * current issue which matches the search items directly or through a child. A null aggregator
	 * gives an empty list; a classification whose related exercises come back null is skipped.
	 */
	public List<ILPClassification> filterClassificationsWithMatches(Collection<ILPClassification> origClassifications,
																ILPSearchItemAggregator sia, ILPIssueDef currentIssue)
	{
		List<ILPClassification> filteredClassifications = new ArrayList<ILPClassification>();

		if (sia == null)
		{
			return filteredClassifications;
		}
		for (ILPClassification classification : origClassifications)
		{
			// Related exercises are read sorted by ZSORTKEY through
			// ILPClassification.getRelatedExercises.
			List<ILPExercise> exercises = classification.getRelatedExercises("ZSORTKEY", sia.getExerciseSettingsFilter().getExerciseGroup(),currentIssue);
			if (exercises == null)
			{
				continue;
			}

			List<ILPExercise> filteredExercises = filterExercisesWithMatches(exercises, sia);
			if (filteredExercises.size() > 0)
			{
				filteredClassifications.add(classification);
			}
		}
		return filteredClassifications;
	}

	/**
	 * returns the issues having exercises that match the search items
	 */
	public List<ILPIssueDef> filterIssuesWithMatches(Collection<ILPIssueDef> origIssues, ILPSearchItemAggregator sia)
	{
		// Keeps issues with at least one exercise matching the search items. An issue whose
		// exercises cannot be fetched is logged and left out.
		List<ILPIssueDef> filteredIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : origIssues)
		{

			List<ILPExercise> filteredExercises;
			try
			{
				filteredExercises = filterExercisesWithMatches(findExercisesForIssue(issue), sia);
				if (filteredExercises.size() > 0)
				{
					filteredIssues.add(issue);
				}
			}
			catch (SchemaException e)
			{
				log.error("Could not fetch exercises from issue: " + issue, e);
			}
		}
		return filteredIssues;
	}


	/**
	 * returns the exercises that match the search items themselves or through one of their children
	 */
	public List<ILPExercise> filterExercisesWithMatches(Collection<ILPExercise> origExercises, ILPSearchItemAggregator sia)
	{
		// Keeps exercises for which hasMatchingExercise holds, preserving input order.
		List<ILPExercise> filteredExercises = new ArrayList<ILPExercise>();
		for (ILPExercise exercise : origExercises)
		{
			if (hasMatchingExercise(exercise, sia))
			{
				filteredExercises.add(exercise);
			}
		}
		return filteredExercises;
	}

	/**
	 * checks whether the exercise or one of its children matches the search items
	 */
	private boolean hasMatchingExercise(ILPExercise exercise, ILPSearchItemAggregator sia)
	{
		// The exercise is refreshed first, so it is tested on stored values; a refresh failure is
		// logged and the test goes on with the object as is. Children are searched depth-first and
		// each child iterator is closed in finally.
		try 
		{
			PersistenceManager.getInstance().getExerciseDao().refresh(exercise);
		} 
		catch (SQLException e) 
		{
			log.error("Could not refresh exercise: " + exercise, e);
		}
		if (sia.hasSearchItems(exercise))
		{
			return true;
		}
		CloseableIterator<ILPExercise> childIt = exercise.getChildren().closeableIterator();
		try
		{
			while (childIt.hasNext())
			{
				ILPExercise childExercise = childIt.next();
	
				if (hasMatchingExercise(childExercise, sia))
				{
					return true;
				}
			}
		}
		finally
		{
			try
			{
				childIt.close();
			}
			catch (IOException ignore) {}
		}
		return false;
	}


	/**
	 * returns a list of classifications that are related to exercises matching filter
	 */
	public List<ILPClassification> filterClassificationsByExercises(Collection<ILPClassification> origClassifications, ILPExerciseSettingsFilter filter, ILPExercise.ExerciseGroup exerciseGroup, ILPIssueDef currentIssue)
	{
		// Keeps classifications with at least one related exercise of the group in the issue that
		// passes matchesFilter.
		List<ILPClassification> filteredClassifications = new ArrayList<ILPClassification>();

		for (ILPClassification classification : origClassifications)
		{
			List<ILPExercise> exercises = classification.getRelatedExercises("ZSORTKEY", exerciseGroup,currentIssue);
			List<ILPExercise> filteredExercises = filterExercisesByFilter(exercises, filter);
			if (!filteredExercises.isEmpty())
			{
				filteredClassifications.add(classification);
			}
		}
		return filteredClassifications;
	}
	/**
	 * returns a list of issues having exercises matching filter
	 */
	public List<ILPIssueDef> filterIssuesByExercises(Collection<ILPIssueDef> origIssues, ILPExerciseSettingsFilter filter)
	{
		// Keeps issues in which at least one exercise of the filter's group, sorted by the issue's
		// sort field, passes matchesFilter. Fetch failures are logged and the issue is left out.
		List<ILPIssueDef> filteredIssues = new ArrayList<ILPIssueDef>();

		for (ILPIssueDef issue : origIssues)
		{
			// The sort field for the issue and group comes from
			// ILPExercise.sortFieldForIssue_exerciseGroup.
			String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue, filter.getExerciseGroup());
			try
			{
				List<ILPExercise> filteredExercises = filterExercisesByFilter(findExercisesSorted(issue, filter.getExerciseGroup(), sortField), filter);
				if (!filteredExercises.isEmpty())
				{
					filteredIssues.add(issue);
				}
			}
			catch (SchemaException e)
			{
				log.error("Could not fetch exercises from issue: " + issue, e);
			}
		}
		return filteredIssues;
	}

	/**
	 * returns a list of exercises that matches filter
	 */
	public List<ILPExercise> filterExercisesByFilter(Collection<ILPExercise> origExercises, ILPExerciseSettingsFilter filter)
	{
		// Applies matchesFilter to each exercise, preserving input order.
		List<ILPExercise> filteredExercises = new ArrayList<ILPExercise>();
		for (ILPExercise exercise : origExercises)
		{
			if (matchesFilter(exercise, filter))
			{
				filteredExercises.add(exercise);
			}
		}
		return filteredExercises;
	}

	/**
	 * checks whether the exercise or one of its children matches filter
	 */
	public boolean matchesFilter(ILPExercise exercise, ILPExerciseSettingsFilter filter)
	{
		// Tests in-memory criteria one after another, each able to set matches to false:
		// classification overlap, processed state, rating band, difficulty and bookmark.
		// Afterwards a single matching child sets matches back to true, so a parent passes
		// whenever any descendant passes. Example: a parent rated 0.6 fails the WRONG filter on
		// its own but passes if a child rated 0.3 passes.
		boolean matches = true;
		// check for classifications
		if (filter.getSelectedFilterClassifications() != null && filter.getSelectedFilterClassifications().size() > 0)
		{
			// With selected classifications the exercise needs at least one of them.
			matches = false;
			for (ILPClassification classification : exercise.getClassifications())
			{
				if (filter.getSelectedFilterClassifications().contains(classification))
				{
					matches = true;
					break;
				}
			}
		}


		// SOLVED needs processed true; UNSOLVED rejects only processed true, so a null processed
		// flag counts as unsolved.
		if (filter.getProcessed() != ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL)
		{
			if (filter.getProcessed() == ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_SOLVED)
			{
				if (exercise.getProcessed() == null || !exercise.getProcessed().booleanValue())
				{
					matches = false;
				}
			}
			else if (filter.getProcessed() == ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_UNSOLVED)
			{
				if (exercise.getProcessed() != null && exercise.getProcessed().booleanValue())
				{
					matches = false;
				}
			}
		}
		Float rating = exercise.getRating();
		// Any rating filter other than ALL rejects unrated exercises. Bands: WRONG up to 0.45,
		// ALMOST from 0.45 to 0.95, CORRECT from 0.95, with the boundaries included, so 0.45
		// passes both WRONG and ALMOST.
		if (filter.getExerciseRating() != ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALL)
		{
			if (rating == null)
			{
				matches = false;
			}

			if (filter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG)
			{
				if (rating != null && rating.floatValue() > 0.45)
				{
					matches = false;
				}
			}
			if (filter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST)
			{
				if ((rating != null && rating.floatValue() > 0.95) || (rating != null && rating.floatValue() < 0.45))
				{
					matches = false;
				}
			}

			if (filter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT)
			{
				if (rating != null && rating.floatValue() < 0.95)
				{
					matches = false;
				}
			}
		}

		// The difficulty filter applies only to exercises with a defined difficulty; a null or
		// undefined difficulty passes.
		if (!filter.getExerciseDifficulty().isEmpty())
		{
			if (exercise.getExerciseDifficultyType() != null && exercise.getExerciseDifficultyType() != ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED)
			{
				ILPExercise.ExerciseDifficultyType difficultyType = exercise.getExerciseDifficultyType();
				if (!filter.getExerciseDifficulty().contains(difficultyType))
				{
					matches = false;
				}
			}
		}

		// With the bookmark filter only bookmarked exercises pass.
		if (filter.isBookmarkedSelected())
		{
			if (!exercise.isBookmarked()) 
			{
				matches = false;
			}
		}

		// Recursion into the children; the first matching child ends the loop.
		CloseableIterator<ILPExercise> childIt = exercise.getChildren().closeableIterator();
		try 
		{
			while (childIt.hasNext())
			{
				ILPExercise childExercise = childIt.next();

				if (matchesFilter(childExercise, filter))
				{
					matches = true;
					break;
				}
			}
		}
		finally 
		{
			try 
			{
				childIt.close();
			} catch (IOException ignore ) {}
		}

		return matches;
	}


	/**
	 * Topics of the issue sorted ascending by any column; a limit of 0 or less means no limit.
	 */
	public List<ILPTopic> getTopicsOfIssueOrdered(ILPIssueDef currentIssue, String orderBy, long limit) throws SchemaException 
	{
		try
		{
			QueryBuilder<ILPTopic, Integer> topicsOfIssueQueryBuilder = persistenceManager.getTopicDao().queryBuilder();
			if (limit > 0)
			{
				topicsOfIssueQueryBuilder.limit(limit);
			}
			Where<ILPTopic, Integer> qb = topicsOfIssueQueryBuilder.orderBy(orderBy, true).where().eq("ZISSUE", currentIssue.getPk());
			return qb.query();
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics from issue: "+currentIssue, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Same over all issues of the course; the issue rows are fetched first and passed as IN
	 * values.
	 */
	public List<ILPTopic> getTopicsOfCourseOrdered(ILPCourseDef currentCourse, String orderBy, long limit) throws SchemaException 
	{
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(currentCourse);
			QueryBuilder<ILPTopic, Integer> topicsOfCourseQueryBuilder = persistenceManager.getTopicDao().queryBuilder();

			if (limit > 0)
			{
				topicsOfCourseQueryBuilder.limit(limit);
			}

			Where<ILPTopic, Integer> qb = topicsOfCourseQueryBuilder.orderBy(orderBy, true).where().in("ZISSUE", issueQueryBuilder.query());
			return qb.query();
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topics from course: "+currentCourse, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Resources linked to the topic, read through PersistenceManager.findResourcesByTopic.
	 */
	public List<ILPResource> getReferencedResources(ILPTopic currentTopic) throws SchemaException
	{
		try
		{
			return persistenceManager.findResourcesByTopic(currentTopic);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get referenced resources of topic: "+currentTopic, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}


	/**
	 * Counts bookmarked, titled topics of the course by loading them all. A failure is logged and
	 * reported as 0.
	 */
	public int countBookmarks(ILPCourseDef course) 
	{
		try
		{
			List<ILPTopic> topics = getTopicsOfCourse(course);
			return topics.size();
		} 
		catch (SchemaException e)
		{
			log.warn("Could not count bookmarks of course. Returning 0", e);
			return 0;
		}
	}

	/**
	 * Titled topics of the issue; a null issue gives 0 without a query.
	 */
	public long countTopicsOfIssue(ILPIssueDef issue) throws SchemaException 
	{
		if (issue == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and().isNotNull("ZTITLE").prepare();
			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Titled topics of the issue that are not user topics: the user flag null or false, merged by
	 * or(2) into one clause.
	 */
	public long countNotUserTopicsOfIssue(ILPIssueDef issue) throws SchemaException 
	{
		if (issue == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.isNull("ZUSERTOPIC").eq("ZUSERTOPIC", Boolean.valueOf(false)).or(2).and()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
					.isNotNull("ZTITLE").prepare();
			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}
	
	/**
	 * Topics of the issue whose ZLASTUPDATE lies after since; a null issue or date gives 0.
	 */
	public long countTopicsUpdatedSince(ILPIssueDef issue, org.joda.time.DateTime since) throws SchemaException 
	{
		if (issue == null || since == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
																					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
																					.gt("ZLASTUPDATE", since).prepare();

			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * User topics updated after since, leaving out topics received through sharing; a null issue
	 * or date gives 0.
	 */
	public long countUserTopicsUpdatedSince(ILPIssueDef issue, org.joda.time.DateTime since) throws SchemaException 
	{
		if (issue == null || since == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.isNull("ZSHARINGTYPE").ne("ZSHARINGTYPE", Integer.valueOf(AbstractSharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode())).or(2).and()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
					.eq("ZUSERTOPIC", Boolean.valueOf(true)).and()
					.gt("ZLASTUPDATE", since).prepare();

			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Titled topics across the course's issues. Unlike most counters here, failures are logged and
	 * reported as 0, which filterCoursesWithIssues treats as a course without content.
	 */
	public long countTopicsOfCourse(ILPCourseDef course)
	{
		if (course == null)
		{
			return 0;
		}
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(course);
			PreparedQuery<ILPTopic> courseTopicQuery = persistenceManager.getTopicDao().queryBuilder().setCountOf(true).where().isNotNull("ZTITLE").and().in("ZISSUE", issueQueryBuilder.query()).prepare();
			return persistenceManager.getTopicDao().countOf(courseTopicQuery);
		}
		catch (Exception e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of course: "+course.getCourseId(), e);
			log.error(msg, e);
			return 0L;
		}
	}

	/**
	 * Titled topics of the issue at one ZORDER value.
	 */
	public long countTopicsOfIssueAtOrder(int order, ILPIssueDef issue) throws SchemaException 
	{
		if (issue == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
					.eq("ZORDER", Integer.valueOf(order)).and()
					.isNotNull("ZTITLE").prepare();
			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Processed topics of the issue with no title condition; the numerator of getCompletionRatio.
	 */
	private long countProcessedTopicsOfIssue(ILPIssueDef issue) throws SchemaException 
	{
		if (issue == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
					.eq("ZPROCESSED", Boolean.valueOf(true)).prepare();
			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count processed topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Topics of the issue opened at least once, i.e. with ZLASTACCESS set by recordTopicAccess.
	 */
	public long countAccessedTopicsOfIssue(ILPIssueDef issue) throws SchemaException 
	{
		if (issue == null)
		{
			return 0;
		}
		PersistenceManager database = this.persistenceManager;
		try
		{
			PreparedQuery<ILPTopic> issueTopicQuery = database.getTopicDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", Integer.valueOf(issue.getPk())).and()
					.isNotNull("ZLASTACCESS").prepare();
			return database.getTopicDao().countOf(issueTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count accessed topics of issue: "+issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Opened topics across the course's issues; a null course gives 0.
	 */
	public long countAccessedTopicsOfCourse(ILPCourseDef course) throws SchemaException 
	{
		if (course == null)
		{
			return 0;
		}
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(course);
			PreparedQuery<ILPTopic> courseTopicQuery = persistenceManager.getTopicDao().queryBuilder().setCountOf(true).where()
					.isNotNull("ZLASTACCESS").and()
					.in("ZISSUE", issueQueryBuilder.query()).prepare();

			return persistenceManager.getTopicDao().countOf(courseTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count accessed topics of course: "+course.getCourseId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Titled user topics across the course's issues; a null course gives 0.
	 */
	public long countUserTopicsOfCourse(ILPCourseDef currentCourse) throws SchemaException 
	{
		if (currentCourse == null)
		{
			return 0;
		}
		try
		{
			QueryBuilder<ILPIssueDef,Integer> issueQueryBuilder = buildIssueQuery(currentCourse);
			PreparedQuery<ILPTopic> courseTopicQuery = persistenceManager.getTopicDao().queryBuilder().setCountOf(true).where()
					.isNotNull("ZTITLE").and()
					.isNotNull("ZUSERTOPIC").and()
					.eq("ZUSERTOPIC", Boolean.valueOf(true)).and()
					.in("ZISSUE", issueQueryBuilder.query()).prepare();

			return persistenceManager.getTopicDao().countOf(courseTopicQuery);
		}
		catch (SQLException e)
		{
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count topics of course: "+currentCourse.getCourseId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Null type means every topic type of the issue.
	 */
	private long deleteAllTopicsOfIssue(ILPIssueDef issue)
	{
		return deleteTopicsOfIssue(issue, (ILPTopic.TopicType) null);
	}

	/**
	 * Sum of two separate deletes.
	 */
	private long deleteEditableAndLinkTopicsOfIssue(ILPIssueDef issue)
	{
		// Editable HTML topics and link topics are removed in two calls and the two counts added.
		return deleteTopicsOfIssue(issue, ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML)+
				deleteTopicsOfIssue(issue, ILPTopic.TopicType.TOPIC_TYPE_LINK);
	}


	/**
	 * Table and column names used by the builder and raw SQL below; they must equal the stored
	 * schema names exactly.
	 */
	private final static String RESOURCE_TABLE = "ZILPRESOURCE"; //$NON-NLS-1$
	private final static String COLUMN_RESOURCE_GROUP = "ZGROUP"; //$NON-NLS-1$

	private final static String COLUMN_COURSE_ID = "ZCOURSE"; //$NON-NLS-1$

	private final static String COLUMN_PK = "Z_PK"; //$NON-NLS-1$
	private final static String COLUMN_TOPIC_TYPE = "ZTYPE"; //$NON-NLS-1$
	private final static String COLUMN_DOWNLOAD_URL = "ZDOWNLOADURL"; //$NON-NLS-1$

	private final static String COLUMN_ISSUE = "ZISSUE"; //$NON-NLS-1$

	/**
	 * Both join tables name their resource column Z_RESOURCES, so one value serves the topic and
	 * the exercise joins.
	 */
	private final static String JOIN_TOPIC_RESOURCE_RESOURCE_REF = "Z_RESOURCES"; //$NON-NLS-1$

	private final static String COLUMN_RESOURCE_REFERENCE_TYPE = "ZREFERENCETYPE"; //$NON-NLS-1$
	private final static String COLUMN_REFERENCE_HREF = "ZHREF"; //$NON-NLS-1$
	private final static String COLUMN_IDENTIFIER = "ZIDENTIFIER"; //$NON-NLS-1$

	private final static String COLUMN_TOPIC = "ZTOPIC"; //$NON-NLS-1$

	private final static String EXERCISE_RESOURCES_JOIN_TABLE_RESOURCE_REF = "Z_RESOURCES"; //$NON-NLS-1$
	private final static String EXERCISE_RESOURCES_JOIN_TABLE_EXERCISE_REF = "Z_EXERCISES"; //$NON-NLS-1$

	/**
	 * Topic-side column of the topic-classification join table, used as the IN column when
	 * deleting join rows.
	 */
	private final static String TOPIC_CLASSIFICATION_JOIN_TABLE = "Z_13TOPICS"; //$NON-NLS-1$

	private final static String COLUMN_ORDER = "ZORDER"; //$NON-NLS-1$

	/**
	 * @return the number of deleted topics
	 */
	private long deleteTopicsOfIssue(ILPIssueDef def, TopicType type) {
		// Returns the number of topics deleted, or 0 when any step fails; the deletes done before
		// the failure stay done.
		long deleted = 0;
		try {
			QueryBuilder<ILPTopic, Integer> qbTopic;

			if (type != null) {
				qbTopic = buildIssueTopicQuery(def, type);
			} else {
				qbTopic = buildIssueTopicQuery(def, (TopicType) null);
			}

			// first delete all dependencies
			DeleteBuilder<ILPLink, Integer> deleteLinks = database.getLinkDao().deleteBuilder();
			// Links, sharings and classification join rows of the matching topics go first, while
			// the topic subquery still finds them; the topics themselves are deleted last.
			deleteLinks.where().in(COLUMN_TOPIC, qbTopic).prepare();
			deleteLinks.delete();

			DeleteBuilder<ILPSharing, Integer> deleteSharing = database.getSharingDao().deleteBuilder();
			deleteSharing.where().in(COLUMN_TOPIC, qbTopic).prepare();
			deleteSharing.delete();

			DeleteBuilder<ILPTopic_Classification, Integer> deleteClassification = database.getTopicClassificationDao().deleteBuilder();
			deleteClassification.where().in(TOPIC_CLASSIFICATION_JOIN_TABLE, qbTopic).prepare();
			deleteClassification.delete();

			DeleteBuilder<ILPTopic, Integer> deleteTopics = database.getTopicDao().deleteBuilder();
			if (type != null) {
				// The topic delete repeats the issue and type conditions directly instead of going
				// through the subquery.
				deleteTopics.where().eq(COLUMN_ISSUE, def.getPk()).and().eq(COLUMN_TOPIC_TYPE, type.getCode()).prepare();
			} else {
				deleteTopics.where().eq(COLUMN_ISSUE, def.getPk()).prepare();
			}
			deleted = deleteTopics.delete();

		} catch (Exception e) {
			// Failures are logged as warnings with the message only, without the stack trace.
			log.warn("Could not delete all topics of issue: " + def.getIssueId() + ", type: " + type + ". Reason: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return deleted;
	}

	/**
	 * Clears per-user state on each topic of the issue (selection, update and access dates,
	 * processed, bookmark) with one update per topic; titles and content stay.
	 */
	private void clearTopicAttributes(ILPIssueDef def) throws SchemaException {
		try {
			List<ILPTopic> topics = getTopicsOfIssue(def);
			for (ILPTopic topic : topics) {
				topic.setSelected(null);
				topic.setLastUpdate((DateTime) null);
				topic.setLastAccess((DateTime) null);
				topic.setProcessed(null);
				topic.setBookmarked(null);
				database.getTopicDao().update(topic);
			}
		} catch (SQLException e) {
			throw new SchemaException("Could not remove topic attributes of issue: " + def, e); //$NON-NLS-1$
		}
	}

	/**
	 * Sets selection false and stamps the update time on each selected topic of the issue.
	 */
	private void unselectAllTopics(ILPIssueDef def) throws SchemaException {
		try {
			List<ILPTopic> topics = getSelectedTopics(def);
			for (ILPTopic topic : topics) {
				topic.setSelected(false);
				topic.setLastUpdate(new Date());
				database.getTopicDao().update(topic);
			}
		} catch (SQLException e) {
			throw new SchemaException("Could not mark all exercises as unselected", e); //$NON-NLS-1$
		}
	}

	/**
	 * Keeps one selected topic per issue: clears the others, marks this one, stamps its update
	 * time and touches the issue. Nothing happens when the topic is already selected.
	 */
	public void selectTopic(ILPTopic topic) throws SchemaException {
		// only one topic per issue is selected at a time
		if (topic == null || !topic.isSelected()) {
			try {
				unselectAllTopics(topic.getIssue());
				topic.setSelected(true);
				topic.setLastUpdate(new Date());
				database.getTopicDao().update(topic);
				getInstance().updateTouchDate(topic.getIssue());
			} catch (SQLException e) {
				throw new SchemaException("Could not update topic as selected", e); //$NON-NLS-1$
			}

		} // else already selected
	}

	/**
	 * A null topic is ignored. Otherwise the processed state is saved with a new update time and
	 * the issue is touched; the touch only happens after the topic update succeeded, since a
	 * failure throws first.
	 */
	public void setTopicProcessed(ILPTopic topic, boolean state) throws SchemaException {
		if (topic == null) {
			return;
		}
		topic.setProcessed(state);
		topic.setLastUpdate(new Date());
		try {
			database.getTopicDao().update(topic);
		} catch (SQLException e) {
			throw new SchemaException("Could not update topic as processed", e); //$NON-NLS-1$
		}
		getInstance().updateTouchDate(topic.getIssue());
	}

	/**
	 * Bookmark flag plus update time, then the issue touch.
	 */
	public void setTopicBookmarked(ILPTopic topic, boolean state) throws SchemaException {
		topic.setBookmarked(state);
		topic.setLastUpdate(new Date());
		try {
			database.getTopicDao().update(topic);
		} catch (SQLException e) {
			throw new SchemaException("Could not update topic as bookmarked", e); //$NON-NLS-1$
		}
		getInstance().updateTouchDate(topic.getIssue());
	}

	/**
	 * For exercises the last-access time is stamped instead of an update time.
	 */
	public void setExerciseBookmarked(ILPExercise exercise, boolean state) throws SchemaException {
		exercise.setBookmarked(state);
		exercise.setLastAccess(new Date());
		try {
			database.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new SchemaException("Could not update exercise as bookmarked", e); //$NON-NLS-1$
		}
		getInstance().updateTouchDate(exercise.getIssue());
	}

	/**
	 * On the first access, when no access time exists yet, the update time is set too, which
	 * countTopicsUpdatedSince then sees. Each access stamps a new access time.
	 */
	public void recordTopicAccess(ILPTopic topic) throws SchemaException {
		if (topic.getLastAccess() == null) {
			topic.setLastUpdate(new DateTime());
		}
		topic.setLastAccess(new DateTime());
		try {
			database.getTopicDao().update(topic);
		} catch (SQLException e) {
			throw new SchemaException("Could not update topic", e); //$NON-NLS-1$
		}
		getInstance().updateTouchDate(topic.getIssue());
	}

	/**
	 * @return the matching topic or null
	 */
	public ILPTopic findTopicForName(ILPTopic topic, String tag) throws SchemaException {
		// 1. search by title within issue
		ILPTopic match = findTopicByTitle(tag, tag.length() - 4, false, topic.getIssue());
		// The first search looks for exact titles in the issue, shortened by 0 to 4 characters
		// through trim tag.length()-4. Without a hit, the same range is searched over the whole
		// course through searchTopics, which for a single word longer than 4 characters again
		// allows steps 0 to 4.
		if (match == null) {
			// 2. search by title within course
			match = findTopicByTitle(tag, tag.length() - 4, false, false, null, topic.getIssue().getCourse());
			// 3. search again within issue
			if (match == null) {
				// Last attempt in the issue: split the tag at spaces and match the words as title
				// prefixes, shortening until the longest word has 3 characters left. Example: "Bau
				// Teil" tries "Bau% Teil%", then "Ba% Tei%".
				match = findTopicByTitle(tag, 3, true, topic.getIssue());
			}
		}
		return match;
	}

	/**
	 * Tag lookup in the topic's issue, then, on no match, across its course.
	 */
	public ILPTopic findTopicByFallbackName(ILPTopic topic, String tag) throws SchemaException {
		ILPTopic match = getTopicByTag(tag, topic.getIssue());
		if (match == null) {
			// not found in current issue: search in the course of the issue
			match = getTopicByTagInCourse(tag, topic.getIssue().getCourse());
		}
		return match;
	}

	/**
	 * Maps a page number to a topic. It tries the first topic with that page in the issue. For a
	 * course not licensed per issue it then tries the last topic with that page in the course,
	 * then up to 20 predecessor values from TextUtils.decrementInteger. For an issue-licensed
	 * course the predecessor search stays within the issue. A blank page or null issue gives null.
	 */
	public ILPTopic findTopic(ILPIssueDef issueDef, String page) throws SchemaException {
		if (!StringUtils.isBlank(page) && issueDef != null) {
			ILPTopic topic = getInstance().findFirstTopicByPageNumber(page, issueDef);

			// The course-wide lookup runs only when the course is not licensed per issue.
			if (topic == null && !issueDef.getCourse().isIssueBasedLicensed()) {
				// 1. look in the complete course
				topic = getInstance().findLastTopicByPageNumberInCourse(page, issueDef.getCourse());
				if (topic == null) {
					String newPage = page;
					// 2. if not found, try decremented pages
					for (int i = 0; i < 20; i++) {
						// The search stops as soon as decrementInteger returns null or a topic is
						// found.
						newPage = TextUtils.decrementInteger(newPage);
						if (newPage == null) {
							break;
						}
						topic = getInstance().findLastTopicByPageNumberInCourse(newPage, issueDef.getCourse());
						if (topic != null) {
							break;
						}
					}
				}
			}

			// 3. within the issue, try decremented pages
			if (topic == null && issueDef.getCourse().isIssueBasedLicensed()) {
				String newPage = page;
				for (int i = 0; i < 20; i++) {
					newPage = TextUtils.decrementInteger(newPage);
					if (newPage == null) {
						break;
					}
					topic = getInstance().findLastTopicByPageNumber(newPage, issueDef);
					if (topic != null) {
						break;
					}
				}
			}
			return topic;
		}
		return null;
	}

	/**
	 * Z_PK subquery of the issue's resources; deleteResourcesOfIssue nests it in the join-row
	 * deletes.
	 */
	private QueryBuilder<ILPResource, Integer> buildResourceQuery(ILPIssueDef issueDef) throws SchemaException {
		QueryBuilder<ILPResource, Integer> qb = database.getResourceDao().queryBuilder();
		qb.selectColumns(COLUMN_PK);
		try {
			qb.where().eq(COLUMN_ISSUE, issueDef.getPk());
		} catch (SQLException e) {
			log.error("Could not query for resources of issue: " + issueDef, e); //$NON-NLS-1$
			throw new SchemaException(e);
		}
		return qb;
	}

	/**
	 * Looks up through a query instead of queryForId; null when missing.
	 */
	public ILPResource getResourceByPk(int pk) throws SchemaException {
		try {
			return firstOrNull(database.getResourceDao().queryBuilder().where().eq(COLUMN_PK, pk).query());
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get resource with pk: " + pk, e); //$NON-NLS-1$
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Identifier match within one issue; the identifier is bound as a parameter and the first row
	 * wins.
	 */
	public ILPResource getResourceByIdentifier(String id, ILPIssueDef def) throws SchemaException {
		try {
			SelectArg selectArg = new SelectArg();
			Where<ILPResource, Integer> where = database.getResourceDao().queryBuilder().where().eq(COLUMN_ISSUE, def.getPk()).and().eq(COLUMN_IDENTIFIER, selectArg);
			selectArg.setValue(id);

			return firstOrNull(where.query());
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get resource with identifier: " + id + " of issue: " + def.getIssueId(), e); //$NON-NLS-1$ //$NON-NLS-2$
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Identifier match across the course; duplicates across issues give the first with a warning.
	 * The SelectArg value is set before the issue clause is appended, which works because it is
	 * read only when the query runs.
	 */
	public ILPResource getResourceByIdentifierInCourse(String id, ILPCourseDef def) throws SchemaException {
		try {
			SelectArg selectArg = new SelectArg();
			QueryBuilder<ILPIssueDef, Integer> qb = buildIssueQuery(def);
			Where<ILPResource, Integer> where = database.getResourceDao().queryBuilder().where().eq(COLUMN_IDENTIFIER, selectArg);
			selectArg.setValue(id);
			where.and().in(COLUMN_ISSUE, qb.query());

			return uniqueOrFirst(where.query());
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get resource with identifier: " + id + " of course: " + def.getCourseId(), e); //$NON-NLS-1$ //$NON-NLS-2$
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Exact href within the issue; among several rows the first with a topic is preferred. A null
	 * issue gives null. Any failure becomes a SchemaException, logged without the stack trace.
	 */
	public ILPResource getResourceByHref(String href, ILPIssueDef def) throws SchemaException {
		if (def != null) {
			try {
				List<ILPResource> refResources = database.getResourceDao().queryBuilder().where().eq(COLUMN_ISSUE, def.getPk()).and().eq(COLUMN_REFERENCE_HREF, href).query();
				if (refResources.size() > 0) {
					return pickResourceWithTopic(refResources);
				}
			} catch (Exception e) {
				String msg = ExceptionFormatter.formatWithCauseLines("Could not get resource with href: " + href + " for issue: " + def, e); //$NON-NLS-1$ //$NON-NLS-2$
				log.error(msg);
				throw new SchemaException(msg, e);
			}
		}
		return null;
	}

	/**
	 * Resources with exactly this href in the issue, limited to the listed groups when the array
	 * is not empty. A null issue returns null rather than an empty list.
	 */
	public List<ILPResource> findResourcesByHref(String href, ILPIssueDef def, ResourceGroup[] groups) throws SchemaException {
		List<ILPResource> refResources = null;
		if (def != null) {
			try {
				List<Integer> groupIds;
				Where<ILPResource, Integer> where = database.getResourceDao().queryBuilder().where().eq(COLUMN_ISSUE, def.getPk());
				if (groups != null && groups.length > 0) {
					groupIds = new ArrayList<>();
					for (ResourceGroup resourceGroup : groups) {
						groupIds.add(resourceGroup.getCode());
					}
					where.and().in(COLUMN_RESOURCE_GROUP, groupIds);
				}
				where.and().eq(COLUMN_REFERENCE_HREF, href);
				refResources = where.query();
			} catch (Exception e) {
				String msg = ExceptionFormatter.formatWithCauseLines("Could not get resources with href: " + href + " for issue: " + def, e); //$NON-NLS-1$ //$NON-NLS-2$
				log.error(msg);
				throw new SchemaException(msg, e);
			}
		}
		return refResources;
	}

	/**
	 * Same as findResourcesByHref but matching ZIDENTIFIER.
	 */
	public List<ILPResource> findResourcesByIdentifier(String identifier, ILPIssueDef def, ResourceGroup[] groups) throws SchemaException {
		List<ILPResource> refResources = null;
		if (def != null) {
			try {
				List<Integer> groupIds;
				Where<ILPResource, Integer> where = database.getResourceDao().queryBuilder().where().eq(COLUMN_ISSUE, def.getPk());
				if (groups != null && groups.length > 0) {
					groupIds = new ArrayList<>();
					for (ResourceGroup resourceGroup : groups) {
						groupIds.add(resourceGroup.getCode());
					}
					where.and().in(COLUMN_RESOURCE_GROUP, groupIds);
				}
				where.and().eq(COLUMN_IDENTIFIER, identifier);
				refResources = where.query();
			} catch (Exception e) {
				String msg = ExceptionFormatter.formatWithCauseLines("Could not get resources with identifier: " + identifier + " for issue: " + def, e); //$NON-NLS-1$ //$NON-NLS-2$
				log.error(msg);
				throw new SchemaException(msg, e);
			}
		}
		return refResources;
	}

	/**
	 * First resource with a topic, else the first resource, with a warning when there are several.
	 */
	private ILPResource pickResourceWithTopic(List<ILPResource> refResources) {
		for (ILPResource candidate : refResources) {
			if (candidate.getTopic() != null) {
				return candidate;
			}
		}
		return uniqueOrFirst(refResources);
	}

	/**
	 * Exact href over all issues of the course, without the topic preference.
	 */
	public ILPResource getResourceByHrefInCourse(String href, ILPCourseDef def) throws SchemaException {
		try {
			QueryBuilder<ILPIssueDef, Integer> qb = buildIssueQuery(def);
			List<ILPResource> refResources = database.getResourceDao().queryBuilder().where().eq(COLUMN_REFERENCE_HREF, href).and().in(COLUMN_ISSUE, qb.query()).query();
			return uniqueOrFirst(refResources);
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get resource with href: " + href + " for course: " + def, e); //$NON-NLS-1$ //$NON-NLS-2$
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Resources of one media type in the issue, sorted by identifier. removeDuplicateResources
	 * depends on this sort to see equal identifiers side by side.
	 */
	private List<ILPResource> findResourcesByMediaType(ILPIssueDef def, String mediaType) throws SchemaException {
		try {
			return database.getResourceDao().queryBuilder().orderBy(COLUMN_IDENTIFIER, true).where().eq(COLUMN_ISSUE, def.getPk()).and().eq("ZMEDIATYPE", mediaType).query(); //$NON-NLS-1$
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get resources with of issue: " + def, e); //$NON-NLS-1$
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * This function looks first for the local href and if not found moves to the first issue of the course
	 */
	public ILPResource findResourceInIssueOrCourse(String href, ILPIssueDef issueDef) throws SchemaException {
		// Tries the href as given, then lower-cased, in this issue and then in the course's first
		// issue found by course id and reference. All four lookups failing gives null. The
		// lower-case step lowercases the href only; the stored hrefs are compared as they are.
		ILPResource resource = getInstance().getResourceByHref(href, issueDef);
		if (resource == null) {
			// strict compare did not match, try lowercase
			resource = getInstance().getResourceByHref(href.toLowerCase(), issueDef);
		}

		if (resource == null) {
			// find the first issue
			ILPIssueDef firstIssueDef = getFirstIssueOfCourse(issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference());
			resource = getInstance().getResourceByHref(href, firstIssueDef);

			if (resource == null) {
				resource = getResourceByHref(href.toLowerCase(), firstIssueDef);
			}

		}
		return resource;
	}

	/**
	 * tries different forms (lower case and original, decoded and original) to find the referenced resource in current issue
	 * and if not found in course
	 *
	 * @param issueDef the current issue to look for
	 * @return the resource, or null if not found
	 */
	public ILPResource findResourceByFuzzyName(String href, ILPIssueDef issueDef) throws SchemaException {
		// Tries four spellings in a fixed order: URL-decoded, original, decoded in lower case,
		// original in lower case. That order runs in the issue, then in the course's first issue
		// when it differs, then across every issue of the course. A null issue, a null href or a
		// blank href gives null.
		ILPResource resource = null;

		if (issueDef != null && href != null) {

			// take care of URL-encoding
			String urlDecodedHref = TextUtils.urlDecode(href);

			if (StringUtils.isBlank(href)) {
				return null;
			}
			resource = getResourceByHref(urlDecodedHref, issueDef);
			if (resource == null) {
				resource = getResourceByHref(href, issueDef);
			}
			if (resource == null) {
				resource = getResourceByHref(urlDecodedHref.toLowerCase(), issueDef);
			}
			if (resource == null) {
				resource = getResourceByHref(href.toLowerCase(), issueDef);
			}
			if (resource == null) {
				// try in other issues with same course
				ILPIssueDef originalIssue = getFirstIssueOfCourse(issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference());
				if (originalIssue != null && !originalIssue.equals(issueDef)) {
					resource = getResourceByHref(urlDecodedHref, originalIssue);
					if (resource == null) {
						resource = getResourceByHref(href, originalIssue);
					}
					if (resource == null) {
						resource = getResourceByHref(urlDecodedHref.toLowerCase(), originalIssue);
					}
					if (resource == null) {
						resource = getResourceByHref(href.toLowerCase(), originalIssue);
					}
				}
				// try in any issue
				if (resource == null) {
					// Every issue of the course is scanned; once one lookup succeeds, the
					// remaining ones are skipped.
					Collection<ILPIssueDef> issueDefs = issueDef.getCourse().getIssues();
					for (ILPIssueDef currentIssueDef : issueDefs) {
						if (resource == null) {
							resource = getResourceByHref(urlDecodedHref, currentIssueDef);
						}
						if (resource == null) {
							resource = getResourceByHref(href, currentIssueDef);
						}
						if (resource == null) {
							resource = getResourceByHref(urlDecodedHref.toLowerCase(), currentIssueDef);
						}
						if (resource == null) {
							resource = getResourceByHref(href.toLowerCase(), currentIssueDef);
						}
					}
				}
			}
		}
		return resource;
	}

	/**
	 * Resources of the issue filtered by group. A null groups array means resources without any
	 * group, not all resources; see applyResourceFilters.
	 */
	public List<ILPResource> findResourcesOfIssue(ILPIssueDef def, ResourceGroup[] groups) throws SQLException {
		Where<ILPResource, Integer> where = database.getResourceDao().queryBuilder().where().eq(COLUMN_ISSUE, def.getPk());
		applyResourceFilters(groups, null, where);
		return where.query();
	}

	/**
	 * Resources that are either linked through the topic-resource join table to the issue's topics
	 * of the given type (null type for all), or downloadable resources of the issue; then the
	 * group and reference-type filters apply. Sorted by overwriteOrder when it is not blank. Any
	 * failure is logged and yields null.
	 */
	public List<ILPResource> findReferencedResourcesByTopics(ILPIssueDef issueDef, ResourceGroup[] groups, ResourceReference[] overwriteFilterRefs, TopicType type, String overwriteOrder) throws SQLException {
		try {
			QueryBuilder<ILPTopic, Integer> topicQb = buildIssueTopicQuery(issueDef, type);

			// The join subquery selects the resource column of join rows whose topic is in the
			// topic subquery.
			QueryBuilder<ILPTopic_Resource, Integer> join = database.getTopicResourceDao().queryBuilder();
			join.selectColumns(JOIN_TOPIC_RESOURCE_RESOURCE_REF);
			join.where().in("Z_TOPICS", topicQb); //$NON-NLS-1$

			QueryBuilder<ILPResource, Integer> whereRes = database.getResourceDao().queryBuilder();
			if (StringUtils.isNotBlank(overwriteOrder)) {
				whereRes.orderBy(overwriteOrder, true);
			}

			Where<ILPResource, Integer> where = whereRes.where();
			where.or(where.in(COLUMN_PK, join),
					where.and(where.isNotNull(COLUMN_DOWNLOAD_URL), where.in(COLUMN_ISSUE, issueDef)));
			applyResourceFilters(groups, overwriteFilterRefs, where);

			return where.query();
		} catch (Exception e) {
			log.error("Could not query referenced resources by topics of issue: " + issueDef, e); //$NON-NLS-1$
		}

		return null;
	}

	/**
	 * Resources linked through the exercise-resource join table to the issue's exercises of the
	 * group, then filtered by group and reference type. Any failure is logged and yields null.
	 */
	public List<ILPResource> findReferencedResourcesByExercises(ILPIssueDef issueDef, ResourceGroup[] groups, ResourceReference[] overwriteFilterRefs, ExerciseGroup exerciseGroup, String overwriteOrder) throws SQLException {
		try {
			QueryBuilder<ILPExercise, Integer> exQb = buildExerciseQuery(issueDef, exerciseGroup);

			QueryBuilder<ILPExercise_Resource, Integer> join = database.getExerciseResourceDao().queryBuilder();
			join.selectColumns(EXERCISE_RESOURCES_JOIN_TABLE_RESOURCE_REF);
			join.where().in(EXERCISE_RESOURCES_JOIN_TABLE_EXERCISE_REF, exQb);

			QueryBuilder<ILPResource, Integer> whereRes = database.getResourceDao().queryBuilder();
			if (StringUtils.isNotBlank(overwriteOrder)) {
				whereRes.orderBy(COLUMN_ORDER, true);
			}

			Where<ILPResource, Integer> where = whereRes.where().in(COLUMN_PK, join);
			applyResourceFilters(groups, overwriteFilterRefs, where);

			return where.query();

		} catch (Exception e) {
			log.error("Could not query referenced resources by exercises of issue: " + issueDef, e); //$NON-NLS-1$
		}

		return null;
	}

	/**
	 * Appends AND clauses to a Where that already holds one. groups: null adds ZGROUP IS NULL, an
	 * empty array adds nothing, otherwise ZGROUP IN the codes. refType: null or empty adds
	 * nothing, otherwise ZREFERENCETYPE IN the codes.
	 */
	private void applyResourceFilters(ResourceGroup[] groups, ResourceReference[] refType, Where<ILPResource, Integer> where) throws SQLException {
		List<Integer> filterValues;
		if (groups != null) {
			filterValues = new ArrayList<>();
			for (ResourceGroup group : groups) {
				filterValues.add(group.getCode());
			}
			if (filterValues.size() > 0) {
				where.and().in(COLUMN_RESOURCE_GROUP, filterValues);
			}
		} else {
			where.and().isNull("ZGROUP"); //$NON-NLS-1$
		}

		if (refType != null) {
			filterValues = new ArrayList<>();
			for (ResourceReference reference : refType) {
				filterValues.add(reference.getCode());
			}
			if (filterValues.size() > 0) {
				where.and().in(COLUMN_RESOURCE_REFERENCE_TYPE, filterValues);
			}
		}
	}

	/**
	 * In-memory filter over the topic's referenced resources; here a null groups array keeps every
	 * resource, unlike applyResourceFilters, where null means no group.
	 */
	public List<ILPResource> filterTopicResources(ILPTopic topic, ResourceGroup[] groups, String overwriteOrder) {
		List<ILPResource> filteredResources = new ArrayList<>();
		for (ILPResource resource : topic.getReferencedResources()) {
			if (groups == null || ArrayUtils.contains(groups, resource.getResourceGroup())) {
				filteredResources.add(resource);
			}
		}

		return filteredResources;
	}

	/**
	 * Resources of the exercise limited to the reference types, then to the groups; null groups
	 * keeps them all.
	 */
	public List<ILPResource> filterExerciseResources(ILPExercise exercise, ResourceGroup[] groups, ResourceReference[] refType, String overwriteOrder) {
		List<ILPResource> filteredResources = new ArrayList<>();
		List<ILPResource> exerciseResources = exercise.getReferencedResources(refType);

		for (ILPResource resource : exerciseResources) {
			if (groups == null || ArrayUtils.contains(groups, resource.getResourceGroup())) {
				filteredResources.add(resource);
			}
		}
		return filteredResources;
	}

	/**
	 * Distinct resource groups of the issue or, without an issue, of the course, read with raw SQL
	 * and sorted by localized plural name. Null group values are skipped. Neither argument set
	 * throws SchemaException; an SQL error is logged and the groups read so far are returned.
	 */
	public List<ResourceGroup> findResourceGroups(ILPIssueDef issue, ILPCourseDef course) throws SchemaException {
		List<ResourceGroup> resourceTypes = new ArrayList<>();
		try {
			String query;
			if (issue != null) {
				// The primary key is formatted into the SQL text as a number instead of being
				// bound as a parameter.
				query = String.format(Locale.ENGLISH, "SELECT DISTINCT %s.%s FROM %s INNER JOIN %s ON %s.%s = %s.%s where %s.%s = %s", RESOURCE_TABLE, COLUMN_RESOURCE_GROUP, RESOURCE_TABLE, "ZILPISSUEDEF", RESOURCE_TABLE, COLUMN_ISSUE, "ZILPISSUEDEF", COLUMN_PK, "ZILPISSUEDEF", COLUMN_PK, issue.getPk()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			} else if (course != null) {
				query = String.format(Locale.ENGLISH, "SELECT DISTINCT %s.%s FROM %s INNER JOIN %s ON %s.%s = %s.%s INNER JOIN %s ON %s.%s = %s.%s where %s.%s = %s", RESOURCE_TABLE, COLUMN_RESOURCE_GROUP, RESOURCE_TABLE, "ZILPISSUEDEF", RESOURCE_TABLE, COLUMN_ISSUE, "ZILPISSUEDEF", COLUMN_PK, "ZILPCOURSEDEF", "ZILPISSUEDEF", COLUMN_COURSE_ID, "ZILPCOURSEDEF", COLUMN_PK, "ZILPCOURSEDEF", COLUMN_PK, course.getPk()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			} else {
				throw new SchemaException("Neither issue nor course provided to query resourceGroups"); //$NON-NLS-1$
			}
			GenericRawResults<String[]> rawresults = database.getResourceDao().queryRaw(query);

			for (String[] resultArray : rawresults) {
				String groupId = resultArray[0];
				if (groupId != null) {
					resourceTypes.add(ResourceGroup.get(Integer.parseInt(groupId)));
				}
			}
			// Sorting compares the localized plural names, so the order follows the current
			// language.
			Collections.sort(resourceTypes, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareByPluralName((ResourceGroup)o1, (ResourceGroup)o2);
				}

				public int compareByPluralName(ResourceGroup resourceTypeOrderer1, ResourceGroup resourceTypeOrderer2) {
					String localizedName1 = resourceTypeOrderer1.localizedPluralName();
					String localizedName2 = resourceTypeOrderer2.localizedPluralName();
					return localizedName1.compareTo(localizedName2);
				}
			});
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not select distinct resourcGroups on issue: " + issue, e); //$NON-NLS-1$
			log.error(msg, e);
		}
		return resourceTypes;
	}

	/**
	 * Items of toCompare that also appear in resourceGroups, in toCompare's order; a null
	 * toCompare gives an empty list.
	 */
	public List<ResourceGroup> intersectResourceGroups(List<ResourceGroup> toCompare, ResourceGroup[] resourceGroups) {
		List<ResourceGroup> intersectResourceType = new ArrayList<>();
		if (toCompare == null) {
			return intersectResourceType;
		}
		List<ResourceGroup> groupList = Arrays.asList(resourceGroups);
		for (ResourceGroup resourceType : toCompare) {
			if (groupList.contains(resourceType)) {
				intersectResourceType.add(resourceType);
			}
		}
		return intersectResourceType;
	}

	/**
	 * Resources of the course's issues without a group; a null course or a failure gives 0.
	 */
	public long countResourcesWithoutGroup(ILPCourseDef course) {
		if (course == null) {
			return 0;
		}

		try {
			QueryBuilder<ILPIssueDef, Integer> qb = buildIssueQuery(course);
			return database.getResourceDao().countOf(database.getResourceDao().queryBuilder().setCountOf(true).where().in(COLUMN_ISSUE, qb).and().isNull(COLUMN_RESOURCE_GROUP).prepare());
		} catch (Exception e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count resources having no resource group of course: " + course, e); //$NON-NLS-1$
			log.error(msg, e);
		}

		return 0;
	}

	/**
	 * Resources of the issue that have a download URL.
	 */
	public long countDownloadableResources(ILPIssueDef issue) throws SchemaException {
		if (issue == null) {
			return 0;
		}

		try {
			return database.getResourceDao().countOf(database.getResourceDao().queryBuilder().setCountOf(true).where().eq(COLUMN_ISSUE, issue.getPk()).and().isNotNull(COLUMN_DOWNLOAD_URL).prepare());
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count downloadable resources of issue: " + issue.getIssueId(), e); //$NON-NLS-1$
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	
	/**
	 * Downloadable resources of the issue that have no href.
	 */
	public long countUnlinkedResourcesOfIssue(ILPIssueDef issue) throws SchemaException{
		if(issue == null){
			return 0;
		}
		
		try {
			PreparedQuery<ILPResource> query = database.getResourceDao()
				.queryBuilder()
				.setCountOf(true)
				.where()
				.eq("ZISSUE", issue.getPk())
				.and()
				.isNotNull("ZDOWNLOADURL")
				.and()
				.isNull("ZHREF")
				.prepare();
			return database.getResourceDao().countOf(query);
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count downloadable resources of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
	}
	
	/**
	 * Downloadable resources without href across the course's issues.
	 */
	public long countUnlinkedResourcesOfCourse(ILPCourseDef course) throws SchemaException{
		if(course == null){
			return 0;
		}
		
		try {
			QueryBuilder<ILPIssueDef, Integer> issueQuery = buildIssueQuery(course);
			PreparedQuery<ILPResource> query = database.getResourceDao()
				.queryBuilder()
				.setCountOf(true)
				.where()
				.in("ZISSUE",issueQuery.query())
				.and()
				.isNotNull("ZDOWNLOADURL")
				.and()
				.isNull("ZHREF")
				.prepare();
			return database.getResourceDao().countOf(query);
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count downloadable resources of course: " + course.getCourseId(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
	}
	
	/**
	 * Downloadable resources of the issue that also have an href.
	 */
	public long countLinkedResourcesOfIssue(ILPIssueDef issue) throws SchemaException{
		if(issue == null){
			return 0;
		}
		
		try {
			PreparedQuery<ILPResource> query = database.getResourceDao()
				.queryBuilder()
				.setCountOf(true)
				.where()
				.eq("ZISSUE", issue.getPk())
				.and()
				.isNotNull("ZDOWNLOADURL")
				.and()
				.isNotNull("ZHREF")
				.prepare();
			return database.getResourceDao().countOf(query);
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count downloadable resources of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
	}
	
	/**
	 * Downloadable resources with href across the course's issues.
	 */
	public long countLinkedResourcesOfCourse(ILPCourseDef course) throws SchemaException{
		if(course == null){
			return 0;
		}
		
		try {
			QueryBuilder<ILPIssueDef, Integer> issueQuery = buildIssueQuery(course);
			PreparedQuery<ILPResource> query = database.getResourceDao()
				.queryBuilder()
				.setCountOf(true)
				.where()
				.in("ZISSUE",issueQuery.query())
				.and()
				.isNotNull("ZDOWNLOADURL")
				.and()
				.isNotNull("ZHREF")
				.prepare();
			return database.getResourceDao().countOf(query);
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not count downloadable resources of course: " + course.getCourseId(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
	}
	
	/**
	 * Deletes the issue's resources after their topic and exercise join rows, which are found
	 * through the resource subquery and would otherwise point at missing resources. Returns the
	 * number of resources deleted, or 0 when a step fails.
	 */
	public long deleteResourcesOfIssue(ILPIssueDef issue){
		
		long count=0;

		try {
			QueryBuilder<ILPResource, Integer> resourceQuery = buildResourceQuery(issue);
			
			// first, remove all links of resources to topics
			DeleteBuilder<ILPTopic_Resource, Integer> dbLinkTo = database.getTopicResourceDao().deleteBuilder();
			dbLinkTo.where().in("Z_RESOURCES", resourceQuery).prepare();
			dbLinkTo.delete();
			
			// then, remove all links of resources to exercises
			DeleteBuilder<ILPExercise_Resource, Integer> dbLinkFrom = database.getExerciseResourceDao().deleteBuilder();
			dbLinkFrom.where().in("Z_RESOURCES", resourceQuery).prepare();
			dbLinkFrom.delete();
			
			// finally, delete the resources of the issue themselves
			DeleteBuilder<ILPResource, Integer> db = database.getResourceDao().deleteBuilder();
			db.where().eq("ZISSUE", issue.getPk()).prepare();
			count = db.delete();
		} catch (Exception e) {
			log.warn("Could not delete all resources of issue: " + issue.getIssueId() + ": " + e.getMessage());
		}
		return count;
	}

	/**
	 * Deletes HTML resources of the issue that share their identifier with another one.
	 */
	public void removeDuplicateResources(ILPIssueDef issue){
		try{
			
			// HTML resources sorted by identifier, so resources sharing an identifier sit next to
			// each other.
			List<ILPResource> resources = BookRepository.getInstance().findResourcesByMediaType(issue,"text/html");
			List<ILPResource> complying = new ArrayList<ILPResource>();
			
			// Consecutive resources with the same identifier are collected into a group. When a new
			// identifier starts, all but one resource of the previous group are deleted, keeping the
			// last one that has a topic, or else the last one of the group.
			for(int i = 0; i <= resources.size(); i++){
				// The loop runs one step past the end with res null, which flushes the last group.
				ILPResource res = i < resources.size() ? resources.get(i) : null;
				if(res != null && complying.size() > 0 && complying.get(0).getIdentifier().equals(res.getIdentifier())){
					complying.add(res);
					continue;
				}
				
				// A group is handled only when the next identifier starts or the list ends, so a
				// group is never acted on while it can still grow.
				if(complying.size() > 1){
					// The last resource with a topic is kept. Example: A1 with a topic, then A2
					// and A3 without: A1 stays and A2, A3 are deleted; with no topics at all A3
					// stays.
					ILPResource itemToKeep = null;
					for (ILPResource rr: complying){
						if(rr.getTopic() != null) {
							itemToKeep = rr;
						}
					}
					if(itemToKeep == null) {
						itemToKeep = complying.get(complying.size()-1);
					}
					for(ILPResource license : complying){
						if(license == itemToKeep){
							continue;
						}
						log.warn("Resource seems to be a duplicate, deleting: " + license);
						database.getResourceDao().delete(license);
					}
				}
				complying.clear();
				// Starts the next group with the current resource; after the final step this adds
				// null to a list no longer read.
				complying.add(res);
			}
			
		}catch(Exception e){
			final String msg = String.format(Locale.ENGLISH, "Could not cleanDuplicateResources with Issue: %s , Exception: %s", issue,e.getMessage());
			log.error(msg,e);
		}
		
		// make sure issue will reload resources as they have changed
		issue.setResources(null);
	}
	
	/**
	 * Creates and stores a link holding only its type and name.
	 */
	public ILPLink createLink(LinkType type, String title) throws SQLException {
		ILPLink link = new ILPLink();
		link.setLinkType(type);
		link.setName(title);
		
		database.getLinkDao().create(link);
		
		return link;
	}
	
	/**
	 * Links with this URL that belong to the issue's editable topics or to answers of the issue's
	 * questions. The answers are loaded first and passed as IN values. Any failure leaves the
	 * result null.
	 */
	public List<ILPLink> findLinksByUrl(String url, ILPIssueDef issue){
		List<ILPLink> list = null;
		try{
			QueryBuilder<ILPTopic, Integer> topicQuery = buildIssueTopicQuery(issue, TopicType.TOPIC_TYPE_EDITABLE_HTML);
			QueryBuilder<ILPQuestion, Integer> questionQuery = issueQuestionQuery(issue,null);
			List<ILPAnswer> answers = database.getAnswerDao().queryBuilder().where().in("ZQUESTION", questionQuery).query();
			
			Where<ILPLink, Integer> where = database.getLinkDao().queryBuilder().where();
			where.and(where.eq("ZURL", url), where.or(
				where.in("ZTOPIC", topicQuery), 
				where.in("ZANSWER", answers)
			));
			list = where.query();
			
		}catch(Exception e){}
		
		return list;
	}

	/**
	 * Note Z_PK subquery for notes on any topic of the issue; deleteNotesOfIssue uses it to remove
	 * sharings and links before the notes.
	 */
	private QueryBuilder<ILPNote, Integer> buildTopicNotesQuery(ILPIssueDef issue) throws SchemaException{

		QueryBuilder<ILPNote, Integer> queryBuilder = database.getNoteDao().queryBuilder();
		queryBuilder.selectColumns("Z_PK");
		
		try {

			QueryBuilder<ILPTopic, Integer> topicQuery = buildIssueTopicQuery(issue, (TopicType)null);
			Where<ILPNote, Integer> where = queryBuilder.where();
			where.in("ZTOPIC", topicQuery);

		} catch (SQLException e) {
			throw new SchemaException("Could not query topic notes of issue: " + issue, e);
		}
		
		return queryBuilder;
	}
	
	/**
	 * Note subquery for notes attached through ZEXERCISE2 to exercises of the issue.
	 */
	private QueryBuilder<ILPNote, Integer> buildExerciseNotesQuery(ILPIssueDef issue) throws SchemaException{
		
		QueryBuilder<ILPNote, Integer> queryBuilder = database.getNoteDao().queryBuilder();
		queryBuilder.selectColumns("Z_PK");
		
		try {
			QueryBuilder<ILPExercise, Integer> exerciseBuilder = buildExerciseQuery(issue, null);
			Where<ILPNote, Integer> where = queryBuilder.where();
			where.in("ZEXERCISE2", exerciseBuilder);
		} catch (SQLException e) {
			throw new SchemaException("Could not query exercise notes of issue: " + issue, e);
		}
		
		return queryBuilder;
	}
	
	/**
	 * Key lookup across all notes; the first row in access-path order wins.
	 */
	public ILPNote findNoteByKey(String key) throws SchemaException{
		try {
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			Where<ILPNote, Integer> where = builder.orderBy("ZACCESSPATH", true).where().eq("ZKEY", key);
			List<ILPNote> list = where.query();
			return firstOrNull(list);
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get note with key: " + key, e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
	}

	/**
	 * Primary-key lookup through a query; null when missing.
	 */
	public ILPNote findNoteById(int id) throws SchemaException {
		try {
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			Where<ILPNote, Integer> where = builder.orderBy("ZACCESSPATH", true).where().eq("Z_PK", id);
			List<ILPNote> list = where.query();
			return firstOrNull(list);
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get note with key: " + id, e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
	}

	/**
	 * Notes of an alias topic are stored on the topic it aliases, as createTopicNote does, so the
	 * lookup is redirected before querying.
	 */
	public ILPNote findTopicNoteByKey(ILPTopic topic, String key) throws SchemaException{
		
		if ( topic.isAliasTopic() )
			topic = topic.getAliasFor();
		
		try {
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			Where<ILPNote, Integer> where = builder.orderBy("ZACCESSPATH", true).where().eq("ZTOPIC", topic.getPk()).and().eq("ZKEY", key);
			List<ILPNote> list = where.query();
			return uniqueOrFirst(list); 
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get note with key: " + key + " of topic: " + topic.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
	}


	/**
	 * Exercise note by key; several matches give the first with a warning.
	 */
	public ILPNote findExerciseNoteByKey(ILPExercise ex, String key) throws SchemaException {
		try {
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			Where<ILPNote, Integer> where = builder.orderBy("ZACCESSPATH", true).where().eq("ZEXERCISE2", ex.getPk()).and().eq("ZKEY", key);
			List<ILPNote> list = where.query();
			return uniqueOrFirst(list);
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get note with key: " + key + " of exercise: " + ex.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
	}
	
	/**
	 * Notes of the topic at an access path, newest update first, optionally filtered by type and
	 * quote, without soft-deleted notes. A blank access path gives an empty list.
	 * NOTE_TYPE_UNDEFINED counts as no type filter.
	 */
	public List<ILPNote> findTopicNotes(ILPTopic topic, String accessPath, NoteType type, String quote) throws SchemaException{

		List<ILPNote> list = new ArrayList<ILPNote>();
		
		if(StringUtils.isBlank(accessPath)){
			return list;
		}
		
		try{

			// Alias topics are resolved to their target, where the notes are stored.
			if ( topic.isAliasTopic() )
				topic = topic.getAliasFor();

			QueryBuilder<ILPNote, Integer> builder = database.getNoteDao().queryBuilder().orderBy("ZLASTUPDATE", false);
			Where<ILPNote, Integer> where = builder.where().eq("ZTOPIC", topic.getPk()).and().eq("ZACCESSPATH", accessPath);

			if(type != null & type != NoteType.NOTE_TYPE_UNDEFINED){
				where = where.and().eq("ZTYPE", type.getCode());
			}

			if ( quote != null )
				where = where.and().eq("ZTITLE", quote);

			// Soft-deleted notes are dropped in memory after the query.
			List<ILPNote> result = where.query();
			for(ILPNote note : result){
				if(note.getNoteDeleted() != null && note.getNoteDeleted()){
					continue;
				}
				list.add(note);
			}
			
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with accesspath: " + accessPath + ", type: " + type + " of topic: " + topic.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
		
		return list;
	}
	
	/**
	 * No quote filter.
	 */
	public List<ILPNote> findTopicNotes(ILPTopic topic, String accessPath, NoteType type) throws SchemaException{
		
		return findTopicNotes(topic, accessPath, type, null);
	}
	
	/**
	 * Newest matching note without a quote filter, or null.
	 */
	public ILPNote findTopicNote(ILPTopic topic, String accessPath, NoteType type) throws SchemaException{
		return findTopicNote(topic, accessPath, type, null);		
	}

	/**
	 * Newest matching note, or null.
	 */
	public ILPNote findTopicNote(ILPTopic topic, String accessPath, NoteType type, String quote) throws SchemaException {
		List<ILPNote> noteList = findTopicNotes(topic, accessPath, type, quote);
		if(noteList != null && noteList.size() > 0){
			return noteList.get(0);
		}
		return null;
	}
	

	/**
	 * Newest exercise note at the access path, or null.
	 */
	public ILPNote findExerciseNote(ILPExercise ex, String accessPath, NoteType type) throws SchemaException {

		List<ILPNote> noteList = findExerciseNotes(ex, accessPath, type);
		if(noteList != null && noteList.size() > 0){
			return noteList.get(0);
		}
		return null;
	}
	
	/**
	 * Exercise counterpart of findTopicNotes, without alias handling. A blank access path gives
	 * null here rather than an empty list; findExerciseNote checks for that.
	 */
	public List<ILPNote> findExerciseNotes(ILPExercise ep, String accessPath, NoteType type) throws SchemaException {
		
		List<ILPNote> list = new ArrayList<ILPNote>();
		
		if(StringUtils.isBlank(accessPath)){
			return null;
		}
		
		try {
			QueryBuilder<ILPNote, Integer> builder = database.getNoteDao().queryBuilder().orderBy("ZLASTUPDATE", false);
			Where<ILPNote, Integer> where = builder.where().eq("ZEXERCISE2", ep.getPk()).and().eq("ZACCESSPATH", accessPath);
			if(type != null && type != NoteType.NOTE_TYPE_UNDEFINED){
				where = where.and().eq("ZTYPE", type.getCode());
			}
			List<ILPNote> result = where.query();
			for(ILPNote note : result){
				if(note.getNoteDeleted() != null && note.getNoteDeleted()){
					continue;
				}
				list.add(note);
			}
			
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with accesspath: " + accessPath + ", type: " + type + " of topic: " + ep.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
		
		return list;
	}

	
	/**
	 * Notes of one type on the topic, sorted by key.
	 */
	public List<ILPNote> findTopicNotesOfType(ILPTopic topic, NoteType type) throws SchemaException{
		return findTopicNotesSortedBy(topic,type, "ZKEY");
	}
	
	/**
	 * Notes of the topic, resolved through its alias, of every type but one, sorted by key, with
	 * soft-deleted ones removed. A null topic gives an empty list.
	 */
	public List<ILPNote> findTopicNotesExcludingType(ILPTopic topic, NoteType typeToExclude) throws SchemaException{
		
		try {
			if(topic == null){
				return new ArrayList<>();
			}
			if ( topic.isAliasTopic())
				topic = topic.getAliasFor();
			
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			Where<ILPNote, Integer> where = builder.orderBy("ZKEY", true).where().eq("ZTOPIC", topic.getPk()).and().ne("ZTYPE", typeToExclude.getCode());
			List<ILPNote> list = where.query();
			removeDeletedNotes(list);
			return list;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with type: " + typeToExclude + " of topic: " + topic.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}

	}

	
	/**
	 * The sort column is supplied by the caller; a null or undefined type means all types. A null
	 * topic gives an empty list.
	 */
	public List<ILPNote> findTopicNotesSortedBy(ILPTopic topic, NoteType type, String sortByColumnName) throws SchemaException{
		
		try {
			if(topic == null){
				return new ArrayList<>();
			}
			if ( topic.isAliasTopic())
				topic = topic.getAliasFor();
			
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			Where<ILPNote, Integer> where = builder.orderBy(sortByColumnName, true).where().eq("ZTOPIC", topic.getPk());
			if(type != null && type != NoteType.NOTE_TYPE_UNDEFINED){
				where = where.and().eq("ZTYPE", type.getCode());
			}
			List<ILPNote> list = where.query();
			removeDeletedNotes(list);
			return list;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with type: " + type + " of topic: " + topic.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
		
	}

	/**
	 * Exercise notes of every type but one, sorted by key, without soft-deleted notes; a null
	 * exercise gives an empty list.
	 */
	public List<ILPNote> findExerciseNotesExcludingType(ILPExercise exercise, NoteType typeToExclude) throws SchemaException{
		
		try {
			if(exercise == null){
				return new ArrayList<>();
			}
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			Where<ILPNote, Integer> where = builder.orderBy("ZKEY", true).where().eq("ZEXERCISE2", exercise.getPk()).and().ne("ZTYPE", typeToExclude.getCode());
			List<ILPNote> list = where.query();
			removeDeletedNotes(list);
			return list;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with type: " + typeToExclude + " of exercise: " + exercise.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}		
	}

	/**
	 * Exercise notes sorted by a caller-supplied column; a null or undefined type means all types.
	 */
	public List<ILPNote> findExerciseNotesSortedBy(ILPExercise exercise, NoteType type, String sortByColumnName) throws SchemaException {
		
		try {
			if(exercise == null){
				return new ArrayList<>();
			}
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			Where<ILPNote, Integer> where = builder.orderBy(sortByColumnName, true).where().eq("ZEXERCISE2", exercise.getPk());
			if(type != null && type != NoteType.NOTE_TYPE_UNDEFINED){
				where = where.and().eq("ZTYPE", type.getCode());
			}
			List<ILPNote> list = where.query();
			removeDeletedNotes(list);
			return list;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with type: " + type + " of topic: " + exercise.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}	
	}
	
	
	/**
	 * Exercise notes of a type sorted by key; a null or undefined type means all types.
	 */
	public List<ILPNote> findExerciseNotesOfType(ILPExercise exercise, NoteType type) throws SchemaException{
		
		try {
			if(exercise == null){
				return new ArrayList<>();
			}
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			Where<ILPNote, Integer> where = builder.orderBy("ZKEY", true).where().eq("ZEXERCISE2", exercise.getPk());
			if(type != null && type != NoteType.NOTE_TYPE_UNDEFINED){
				where = where.and().eq("ZTYPE", type.getCode());
			}
			List<ILPNote> list = where.query();
			removeDeletedNotes(list);
			return list;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with type: " + type + " of exercise: " + exercise.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
		
	}
	
	
	
	/**
	 * Bundles notes of the issue's topics by the filter arguments. Only the listed columns are
	 * loaded, so the notes are partial objects, and aggregateNotes refreshes them when it needs
	 * the text. The topic keys come from the issue's collection and go in as a literal IN list.
	 * Failures give an empty list.
	 */
	public List<ILPTransientAggregatedNote> findIssueAggregatedNotes(ILPIssueDef issue, List<AnnotationColor> showColors, List<ContentType> showTypes, List<NoteType> showNoteTypes, boolean showChecked, boolean showUnchecked, boolean showShared, boolean showReceived, String textFilter){
		
		List<Integer> topicIds = new ArrayList<Integer>();
		QueryBuilder<ILPNote, Integer> builder = database.getNoteDao().queryBuilder().selectColumns("ZTOPIC","ZTITLE","ZCOLORINDEX","ZCONTENTTYPE","ZPRESENTATIONSTYLE","ZTYPE");
		
		for(ILPTopic topic : issue.getTopics()){
			topicIds.add(topic.getPk());
		}
		Where<ILPNote, Integer> where;
		
		try {
			where = builder.where().in("ZTOPIC", topicIds.toArray());
			return aggregateNotes(where, showColors, showTypes, showNoteTypes, showChecked, showUnchecked, showShared, showReceived, textFilter);
		} catch (Exception e) {
			log.error("Could not query for transient topic notes, reason: ", e);
			return new ArrayList<>();
		}
	
	}


	/**
	 * Course-wide version for topic notes, taking its filters from the settings object; the topics
	 * of all issues are collected first.
	 */
	public List<ILPTransientAggregatedNote> findCourseTopicAggregatedNotes(ILPCourseDef course, ILPAnnotationSettingsFilter filter){
		List<Integer> topicIds = new ArrayList<Integer>();
		QueryBuilder<ILPNote, Integer> builder = database.getNoteDao().queryBuilder().selectColumns("ZTOPIC","ZTITLE","ZCOLORINDEX","ZCONTENTTYPE","ZPRESENTATIONSTYLE","ZTYPE");
		
		for(ILPIssueDef issue : course.getIssues()){
			for(ILPTopic topic : issue.getTopics()){
				topicIds.add(topic.getPk());
			}
		}
		Where<ILPNote, Integer> where;
		
		try {
			where = builder.where().in("ZTOPIC", topicIds.toArray());
			return aggregateNotes(where,
				filter.getShowColors(),
				filter.getShowContentTypes(),
				filter.getShowNoteTypes(),
				filter.isShowChecked(),
				filter.isShowUnchecked(),
				filter.isShowShared(),
				filter.isShowReceived(),
				filter.getSearchText()
			);
		} catch (Exception e) {
			log.error("Could not query for transient topic notes, reason: ", e);
			return new ArrayList<>();
		}
	
	}

	/**
	 * Exercise notes of the issue's exercises in one group; a null group means the comprehension
	 * group, see findExercisesInGroup.
	 */
	public List<ILPTransientAggregatedNote> findExerciseAggregatedNotes(ILPIssueDef issue, List<AnnotationColor> showColors, List<ContentType> showTypes, List<NoteType> showNoteTypes, boolean showChecked, boolean showUnchecked, boolean showShared, boolean showReceived, ExerciseGroup group, String textFilter){
		
		try {
			QueryBuilder<ILPNote, Integer> builder = database.getNoteDao().queryBuilder().selectColumns("ZEXERCISE2","ZTITLE","ZCOLORINDEX","ZCONTENTTYPE","ZPRESENTATIONSTYLE","ZTYPE");
			List<Integer> ids = new ArrayList<Integer>();
			
			for(ILPExercise e : BookRepository.getInstance().findExercisesInGroup(issue, group)){
				ids.add(e.getPk());
			}

			Where<ILPNote, Integer> where = builder.where().in("ZEXERCISE2", ids.toArray());
			return aggregateNotes(where,showColors,showTypes,showNoteTypes,showChecked,showUnchecked,showShared,showReceived, textFilter);
		} catch (Exception e) {
			log.error("Could not query for transient exercise notes, reason: ", e);
			return new ArrayList<>();
		}
	}
	
	/**
	 * Exercise notes across all issues of the course, in every group.
	 */
	public List<ILPTransientAggregatedNote> findCourseExerciseNotes(ILPCourseDef course, ILPAnnotationSettingsFilter filter){
		try {
			QueryBuilder<ILPNote, Integer> builder = database.getNoteDao().queryBuilder().selectColumns("ZEXERCISE2","ZTITLE","ZCOLORINDEX","ZCONTENTTYPE","ZPRESENTATIONSTYLE","ZTYPE");
			List<Integer> ids = new ArrayList<Integer>();
			
			for(ILPIssueDef issue : course.getIssues()){
				for(ILPExercise e : issue.getExercises()){
					ids.add(e.getPk());
				}
			}
			
			Where<ILPNote, Integer> where = builder.where().in("ZEXERCISE2", ids.toArray());
			
			return aggregateNotes(where,
				filter.getShowColors(),
				filter.getShowContentTypes(),
				filter.getShowNoteTypes(),
				filter.isShowChecked(),
				filter.isShowUnchecked(),
				filter.isShowShared(),
				filter.isShowReceived(),
				filter.getSearchText()
			);
		} catch (Exception e) {
			log.error("Could not query for transient exercise notes, reason: ", e);
			return new ArrayList<>();
		}
	}


    /**
     * Adds filter clauses to the given Where, which already holds the caller's IN clause, and
     * joins everything with and(clauseCount). When types is null or empty nothing is queried, so
     * no notes come back. Matches are then text-filtered and bundled: notes with the same topic or
     * exercise key and type share one ILPTransientAggregatedNote, while side notes each get their
     * own entry. Failures are logged and return the bundles built so far.
     */
    private List<ILPTransientAggregatedNote> aggregateNotes(Where<ILPNote, Integer> where,
                                                            final List<ILPNote.AnnotationColor> colorIndexes,
                                                            List<ILPNote.ContentType> contentTypes,
                                                            List<ILPNote.NoteType> types,
                                                            boolean findChecked,
                                                            boolean findUnChecked,
                                                            boolean onlySentNotes,
                                                            boolean onlyReceivedNotes,
                                                            String searchText
    ) {
        List<ILPTransientAggregatedNote> aggregatedNotes = new ArrayList<>();
        try {
            if (types != null && !types.isEmpty()) {
                // Colors: the listed colors or no color at all; an empty list leaves only notes
                // without a color. The infix or() keeps this a single clause.
                if(colorIndexes != null && colorIndexes.size() > 0) {
                    Integer[] colorIndexIntegers = new Integer[colorIndexes.size()];
                    for (int i = 0; i < colorIndexes.size(); i++) {
                        colorIndexIntegers[i] = colorIndexes.get(i).getCode();
                    }
                    where.in("ZCOLORINDEX", (Object[]) colorIndexIntegers).or().isNull("ZCOLORINDEX");
                }
                else {
                    where.isNull("ZCOLORINDEX");
                }
                // Content types follow the same rule as colors.
                if(contentTypes != null && contentTypes.size() > 0) {
                    Integer[] contentTypeIntegers = new Integer[contentTypes.size()];
                    for (int i = 0; i < contentTypes.size(); i++) {
                        contentTypeIntegers[i] = contentTypes.get(i).getCode();
                    }
                    where.in("ZCONTENTTYPE", (Object[]) contentTypeIntegers).or().isNull("ZCONTENTTYPE");
                }
                else {
                    where.isNull("ZCONTENTTYPE");
                }

                // 3 counts the caller's IN clause plus the color and content-type clauses.
                int clauseCount = 3;
                if (types != null && !types.isEmpty()) {

                    List<String> inParameters = new ArrayList<>();
                    for (int i = 0; i < types.size(); i++) {
                        if (types.get(i) == ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD) {
                            //Ignored
                        }
                        else {
                            inParameters.add(types.get(i).getCode());
                        }
                    }
                    // Editable-field notes count only when they hold text, so that type
                    // alternative becomes (ZTYPE in the other types) or (type is editable field
                    // and ZTEXT not empty).
                    if (types.contains(ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD)) {
                        //A field is only relevant if it contains some text.
                        where.or(where.in("ZTYPE",
                                inParameters.toArray(new String[]{})),
                                where.eq("ZTYPE", ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD.getCode())
                                        .and()
                                        .ne("ZTEXT", "")
                                );
                    } else {
                        where.in("ZTYPE", inParameters);
                    }
                    clauseCount++;

                }


                // Checked filter: only checked means null or true, only unchecked means null or
                // false, neither means null only; both set adds no clause.
                if(findChecked && !findUnChecked) {
                    where.isNull("ZCHECKED").or().eq("ZCHECKED", true);
                    clauseCount++;
                }
                else if(!findChecked && findUnChecked) {
                    where.isNull("ZCHECKED").or().eq("ZCHECKED", false);
                    clauseCount++;
                }
                else if(!findChecked && !findUnChecked) {
                    where.isNull("ZCHECKED");
                    clauseCount++;
                }

                // onlySentNotes wins when both sharing flags are set.
                if(onlySentNotes) {
                    where.eq("ZSHARINGTYPE", AbstractSharingModel.SharingType.SHARING_TYPE_SENT.getCode());
                    clauseCount++;
                }
                else if(onlyReceivedNotes) {
                    where.eq("ZSHARINGTYPE", AbstractSharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode());
                    clauseCount++;
                }

                where.ne("ZNOTEDELETED", true).or().isNull("ZNOTEDELETED");
                // The not-deleted clause, flag not true or null, counts too before the final
                // and().
                clauseCount++;

                where.and(clauseCount);

                List<ILPNote> notes = where.query();
                for (ILPNote note : notes) {
                    // With a search text each note is reloaded, because ZTEXT is not among the
                    // selected columns.
                    if(searchText != null && !searchText.isEmpty()) {
                        PersistenceManager.getInstance().getNoteDao().refresh(note);
                        // containsSearchText stays true only when neither title nor text contains
                        // the search text ignoring case, and such notes are skipped.
                        boolean containsSearchText = true;
                        if(note.getTitle() != null && StringUtils.containsIgnoreCase(note.getTitle(), searchText)) {
                            containsSearchText = false;
                        }
                        if(note.getText() != null && StringUtils.containsIgnoreCase(note.getText(), searchText)) {
                            containsSearchText = false;
                        }
                        if(containsSearchText) {
                            continue;
                        }
                  }
                    boolean aggregated = false;

                    // Linear scan of the bundles built so far. Side notes break out at once and
                    // get their own bundle. Example: two notes of type T on topic 12 share one
                    // bundle; a note of another type on topic 12 starts a second.
                    for (ILPTransientAggregatedNote existingAggregation : aggregatedNotes) {
                        // Side notes are never aggregated
                        if(note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_SIDENOTE) {
                            break;
                        }
                        //Bundle notes with the same topic or exercise and the same type
                        if (note.getTopic() != null && existingAggregation.getModelPk() == note.getTopic().getPk() &&
                                existingAggregation.getType() == note.getNoteType() &&
                                !note.isDeleted()
                                ) {
                            existingAggregation.aggregateNote(note);
                            aggregated = true;
                            break;
                        } else if (note.getExercise() != null && existingAggregation.getModelPk() == note.getExercise().getPk() &&
                                existingAggregation.getType() == note.getNoteType() &&
                                !note.isDeleted()
                                ) {
                            existingAggregation.aggregateNote(note);
                            aggregated = true;
                            break;
                        }
                    }
                    if (!aggregated) {
                        aggregatedNotes.add(new ILPTransientAggregatedNote(note));
                    }
                }
            }
        } catch (Exception e) {
            log.error("Could not query constricted notes from issue, reason: ", e);
        }
        return aggregatedNotes;
    }




    /**
     * Notes on the issue's topics plus notes on its exercises updated after date, as two count
     * queries added together. A null issue or date gives 0.
     */
    public long countNotesUpdatedSince(ILPIssueDef idef, org.joda.time.DateTime date) throws SchemaException {
        long notesCount = 0;
        if (idef != null && date != null) {
            try {

                QueryBuilder<ILPTopic, Integer> topicIdentifiersQuery = buildIssueTopicQuery(idef, null);
                PreparedQuery topicNotesCountQuery = database.getNoteDao().queryBuilder().setCountOf(true).where()
                        .in("ZTOPIC", topicIdentifiersQuery).and()
                        .gt("ZLASTUPDATE", date).prepare();
                long topicNotesCount = database.getNoteDao().countOf(topicNotesCountQuery);
                notesCount += topicNotesCount;

                QueryBuilder<ILPExercise, Integer> exerciseIdentifiersQuery = exercisesOfIssueQuery(idef, null);
                PreparedQuery exerciseNotesCountQuery = database.getNoteDao().queryBuilder().setCountOf(true).where()
                        .in("ZEXERCISE2", exerciseIdentifiersQuery).and()
                        .gt("ZLASTUPDATE", date).prepare();
                long exerciseNotesCount = database.getNoteDao().countOf(exerciseNotesCountQuery);
                notesCount += exerciseNotesCount;
            } catch (SQLException e) {
                String msg = ExceptionFormatter.formatWithCauseLines("Could not count notes of issue: " + idef.getIssueId(), e);
                log.error(msg, e);
                throw new SchemaException(msg, e);
            }
        }
        return notesCount;
    }

    /**
     * Deletes topic notes, then exercise notes, each after the sharings and links that refer to
     * them. The two parts have separate try blocks, so a failure in the first does not prevent the
     * second. Returns the number of notes deleted.
     */
    private long deleteNotesOfIssue(ILPIssueDef def) {
        long changes = 0;
        try {
            // Sharings and links are found through the note subquery, so they must go before the
            // notes they refer to.
            QueryBuilder<ILPNote, Integer> topicNotesOfIssueQuery = buildTopicNotesQuery(def);
            DeleteBuilder<ILPSharing, Integer> sharingByNoteQuery = database.getSharingDao().deleteBuilder();
            sharingByNoteQuery.where().in("ZNOTE", topicNotesOfIssueQuery).prepare();
            sharingByNoteQuery.delete();

            DeleteBuilder<ILPLink, Integer> linksBySourceNotesDeletion = database.getLinkDao().deleteBuilder();
            linksBySourceNotesDeletion.where().in("ZNOTE", topicNotesOfIssueQuery).prepare();
            linksBySourceNotesDeletion.delete();

            QueryBuilder<ILPTopic, Integer> topicsQuery = buildIssueTopicQuery(def, null);

            DeleteBuilder<ILPNote, Integer> topicNotesDeletion = database.getNoteDao().deleteBuilder();
            topicNotesDeletion.where().in("ZTOPIC", topicsQuery).prepare();
            changes += topicNotesDeletion.delete();
        } catch (Exception e) {
            log.warn("Could not delete all topic notes of issue: " + def, e);
        }

        try {
            QueryBuilder<ILPNote, Integer> exerciseNotesOfIssueQuery = buildExerciseNotesQuery(def);
            DeleteBuilder<ILPSharing, Integer> sharingByNoteQuery = database.getSharingDao().deleteBuilder();
            sharingByNoteQuery.where().in("ZNOTE", exerciseNotesOfIssueQuery).prepare();
            sharingByNoteQuery.delete();

            DeleteBuilder<ILPLink, Integer> linksBySourceNotesDeletion = database.getLinkDao().deleteBuilder();
            linksBySourceNotesDeletion.where().in("ZNOTE", exerciseNotesOfIssueQuery).prepare();
            linksBySourceNotesDeletion.delete();

            QueryBuilder<ILPExercise, Integer> exercisesQuery = exercisesOfIssueQuery(def, null);
            DeleteBuilder<ILPNote, Integer> exerciseNotesDeletion = database.getNoteDao().deleteBuilder();
            exerciseNotesDeletion.where().in("ZEXERCISE2", exercisesQuery).prepare();
            changes += exerciseNotesDeletion.delete();
        } catch (Exception e) {
            log.warn("Could not delete all topic notes of issue: " + def, e);
        }

        return changes;
    }

    /**
     * Stores a new note on the topic, or on its alias target for an alias topic. The text argument
     * becomes the note's access path and title becomes its key.
     */
    public ILPNote createTopicNote(ILPTopic topic, String text, ILPNote.NoteType type, String title) throws SQLException {
        ILPTopic parent = topic.isAliasTopic() ? topic.getAliasFor() : topic;
        ILPNote note = new ILPNote();
        note.setAccessPath(text);
        note.setNoteType(type);
        note.setKey(title);
        note.setTopic(parent);
        database.getNoteDao().create(note);
        return note;
    }

    /**
     * Exercise counterpart, without alias handling.
     */
    public ILPNote createExerciseNote(ILPExercise exercise, String text, ILPNote.NoteType type, String title) throws SQLException {
        ILPNote note = new ILPNote();
        note.setAccessPath(text);
        note.setNoteType(type);
        note.setKey(title);
        note.setExercise(exercise);
        database.getNoteDao().create(note);
        return note;
    }


    /**
     * Notes of the type on all topics and exercises of the issue, soft-deleted ones removed.
     */
    public List<ILPNote> findIssueNotes(ILPIssueDef module, ILPNote.NoteType noteType) throws SchemaException {
        return findIssueNotesFiltered(module, null, null, noteType, true);
    }

    /**
     * Same, keeping soft-deleted notes.
     */
    public List<ILPNote> findIssueNotesIncludingDeleted(ILPIssueDef module, ILPNote.NoteType noteType) throws SchemaException {
        return findIssueNotesFiltered(module, null, null, noteType, false);
    }

    /**
     * Topic notes first, exercise notes appended, each sorted by topic and node index.
     */
    public List<ILPNote> findIssueNotesFiltered(ILPIssueDef module,
                                                List<ILPNote.AnnotationColor> colorIndexes,
                                                Boolean checked,
                                                ILPNote.NoteType noteType,
                                                boolean ignoreDeleted) throws SchemaException {
        List<ILPNote> notes = queryNotes(buildIssueTopicQuery(module, null), null, colorIndexes, checked, noteType,
                ignoreDeleted);
        notes.addAll(queryNotes(null, exercisesOfIssueQuery(module, null), colorIndexes, checked, noteType,
                ignoreDeleted));
        return notes;
    }

    /**
     * The topic subquery is used when given, otherwise the exercise subquery. Color entries are
     * ORed into one clause and joined to the type clause; checked adds a clause only when true, so
     * false and null both leave it open. noteType must not be null, since its code is read.
     */
    private List<ILPNote> queryNotes(QueryBuilder<ILPTopic, Integer> topicsQuery,
                                     QueryBuilder<ILPExercise, Integer> exercisesQuery, List<ILPNote.AnnotationColor> colorIndexes,
                                     Boolean checked, ILPNote.NoteType noteType, boolean ignoreDeleted)
            throws SchemaException {
        try {
            Where<ILPNote, Integer> where = database.getNoteDao().queryBuilder()
                    .orderBy("ZTOPIC", true).orderBy("ZNODEINDEX", true).where();
            // Example: colors [c1, c2] give (ZCOLORINDEX = c1 OR ZCOLORINDEX = c2) AND ZTYPE = t
            // and so on; an empty list adds nothing.
            if (colorIndexes != null) {
                for (int i = 0; i < colorIndexes.size(); i++) {
                    where.eq("ZCOLORINDEX", colorIndexes.get(i).getCode());
                }
                if (colorIndexes.size() >= 1) {
                    where.or(colorIndexes.size());
                }
                if (colorIndexes.size() >= 1) {
                    where.and();
                }
            }
            where.eq("ZTYPE", noteType.getCode());
            if (checked != null && checked) {
                where.and().eq("ZCHECKED", checked);

            }
            if (topicsQuery != null) {
                where.and().in("ZTOPIC", topicsQuery);
            } else {
                where.and().in("ZEXERCISE2", exercisesQuery);
            }
            List<ILPNote> notes = where.query();
            // With ignoreDeleted the soft-deleted notes are removed in memory.
            if(ignoreDeleted) {
                this.removeDeletedNotes(notes);
            }
            return notes;
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with " +
                    "type: " + noteType + ", not having colors: " + colorIndexes.toString() + " of issue or course", e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    /**
     * Counts notes of a type on the course's topics whose deleted flag is null.
     */
    public long countCourseNotesOfType(ILPCourseDef course, ILPNote.NoteType noteType) throws SchemaException {
        try {
            QueryBuilder<ILPTopic, Integer> topicsQuery = buildCourseTopicQuery(course, null);
            PreparedQuery topicNotesCountQuery = database.getNoteDao().queryBuilder().setCountOf(true).where()
                    .in("ZTOPIC", topicsQuery).and()
                    .isNull("ZNOTEDELETED").and()
                    .eq("ZTYPE", noteType.getCode()).prepare();
            return database.getNoteDao().countOf(topicNotesCountQuery);
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not count notes with " +
                    "type: " + noteType + " from course: " + course.getCourseId(),e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    /**
     * Removes soft-deleted notes from the collection in place through its iterator.
     */
    private void removeDeletedNotes(Collection<ILPNote> notes) {
        for (Iterator<ILPNote> iterator = notes.iterator(); iterator.hasNext();) {
            ILPNote note = iterator.next();
            if(note.getNoteDeleted() != null && note.getNoteDeleted()) {
                iterator.remove();
            }
        }
    }

    /**
     * Soft delete: marks the note deleted with a new update time and touches its issue. The row
     * stays, and the readers filter it out through the deleted flag. Failures are only logged.
     */
    public void deleteNote(ILPNote note) {
        try {
            note.setNoteDeleted(true);
            note.setLastUpdate(new Date());
            database.getNoteDao().update(note);
            BookRepository.getInstance().updateTouchDate(note.getIssue());
        } catch (Exception e) {
            log.warn("Could not delete note: " + note);
        }
    }

    /**
     * Stores a changed note with a new last-update time, like deleteNote but without the deleted
     * flag. Failures are logged and not rethrown.
     */
    public void saveNote(ILPNote note) {
        try {
            note.setLastUpdate(new Date());
            database.getNoteDao().update(note);
            BookRepository.getInstance().updateTouchDate(note.getIssue());
        } catch (Exception e) {
            log.warn("Could not save note: " + note, e);
        }
    }

    /**
     * Notes of the issue with a color string but no color index, topic and exercise notes
     * together; input to migrateNoteAndMarkerColors. Failures give an empty list.
     */
    private List<ILPNote> findNotesWithoutColorIndex(ILPIssueDef issueDef) {
        try {
            List<ILPNote> notes = new ArrayList<>();
            QueryBuilder<ILPTopic, Integer> topicsQuery = buildIssueTopicQuery(issueDef,null);
            notes.addAll(database.getNoteDao().queryBuilder().where()
                    .isNotNull("ZCOLOR")
                    .and().isNull("ZCOLORINDEX")
                    .and().in("ZTOPIC", topicsQuery).query());
            QueryBuilder<ILPExercise,Integer> exerciseQuery = exercisesOfIssueQuery(issueDef, null);
            notes.addAll(database.getNoteDao().queryBuilder().where()
                    .isNotNull("ZCOLOR")
                    .and().isNull("ZCOLORINDEX")
                    .and().in("ZEXERCISE2", exerciseQuery).query());
            return notes;
        } catch (Exception e) {
            log.error("Could not fetch notes with missing color index", e);
        }
        return new ArrayList<>();
    }

    /**
     * Same condition over all notes in the database.
     */
    private List<ILPNote> findAllNotesWithoutColorIndex() {
        try {
            return database.getNoteDao().queryBuilder().where()
                    .isNotNull("ZCOLOR")
                    .and().isNull("ZCOLORINDEX").query();
        } catch (Exception e) {
            log.error("Could not fetch notes with missing color index", e);
        }
        return new ArrayList<>();
    }





    //***************************
    // Exercises
    //***************************

    private QueryBuilder<ILPExercise, Integer> exercisesOfIssueQuery(ILPIssueDef issue, ILPExercise.ExerciseGroup group) throws SchemaException {
        // Z_PK subquery of the issue's exercises, optionally one group; a null group means all
        // groups, and EXERCISE_GROUP_ANY is compared like any other code.
        QueryBuilder<ILPExercise,Integer> questionIdsQuery = database.getExerciseDao().queryBuilder();
        questionIdsQuery.selectColumns("Z_PK");
        try {
            Where<ILPExercise,Integer> where = questionIdsQuery.where().eq("ZISSUE", issue.getPk());
            if(group != null) {
                where.and().eq("ZGROUP", group.getCode());
            }
        } catch (SQLException e) {
            log.error("Could not query for exercises of issue: " +issue, e);
            throw new SchemaException(e);
        }
        return questionIdsQuery;
    }

    /**
     * Course version: the course's issue rows are fetched here and used as IN values.
     */
    private QueryBuilder<ILPExercise, Integer> exercisesOfCourseQuery(ILPCourseDef course,
                                                               ILPExercise.ExerciseGroup group) throws SchemaException {
        QueryBuilder<ILPExercise,Integer> exerciseIdentifiersQuery = database.getExerciseDao().queryBuilder();
        exerciseIdentifiersQuery.selectColumns("Z_PK");
        QueryBuilder<ILPIssueDef, Integer> modulesQuery = buildIssueQuery(course);
        try {
            Where<ILPExercise,Integer> where = exerciseIdentifiersQuery.where().in("ZISSUE",
                    modulesQuery.query());
            if(group != null) {
                where.and().eq("ZGROUP", group.getCode());
            }
        } catch (SQLException e) {
            log.error("Could not query for exercises of course: " + course, e);
            throw new SchemaException(e);
        }
        return exerciseIdentifiersQuery;
    }

    /**
     * Exercises of the issue sorted by the SQL column mapped from sortFieldName. A group of null
     * or ANY means all groups; a null issue gives null.
     */
    public List<ILPExercise> findExercisesSorted(ILPIssueDef issue,
                                                 ILPExercise.ExerciseGroup group,
                                                 String sortFieldName) throws SchemaException {
        List<ILPExercise> exercises;
        try {
            final String sqlFieldName = ILPExercise.sqlFieldForName(sortFieldName);
            if(issue == null) {
                return null;
            }
            Where<ILPExercise, Integer> where = database.getExerciseDao().queryBuilder()
                    .orderBy(sqlFieldName, true).where().eq("ZISSUE", issue.getPk());
            if(group != null && !group.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY)) {
                where.and().eq("ZGROUP", group.getCode());
            }
            exercises = where.query();
            return exercises;
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercises with exerciseGroup: " + group + " " +
                    "for issue: " + issue, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }


    /**
     * Generische Filterfunktion für die Exercises eines Lernpfades oder einer Vorlesung.
     */
    @SuppressWarnings("unchecked")
    public List<ILPExercise> filterExercises(ILPIssueDef issue,
                                             ILPCourseDef course,
                                             ILPExercise.ExerciseGroup exerciseGroup,
                                             String sortFieldName,
                                             ILPExercise.ExerciseDifficultyType category,
                                             boolean exactMatch,
                                             String withTag,
                                             Boolean processed,
                                             Float minRating,
                                             Float maxRating) throws SchemaException {
        // Builds the clause chain in order: optional processed clause, optional difficulty clause,
        // the issue or course clause, then optional group, ratings and tag. exactMatch keeps
        // exercises of the given difficulty or with none; otherwise those at or below its code or
        // with none, e.g. code 2 admits 1 and 2. Neither issue nor course gives null.
        List<ILPExercise> exercises;
        try {
            final String sqlFieldName = ILPExercise.sqlFieldForName(sortFieldName);
            if(issue == null && course == null) {
                return null;
            }
            Where<ILPExercise,Integer> where = database.getExerciseDao().queryBuilder()
                    .orderBy(sqlFieldName, true).where();
            // The optional clauses are joined by and(2) and then chained to the ZISSUE clause, which
            // is always added below. processed false also matches a null ZPROCESSED.
            boolean filtered = processed != null;
            if (processed != null) {
                if(processed) {
                    where.eq("ZPROCESSED", true);
                }
                else {
                    where.or(where.isNull("ZPROCESSED"),
                            where.eq("ZPROCESSED", false));
                }
            }
            // The exact branch adds no clause for UNDEFINED or ALL, the non-exact branch none for
            // UNDEFINED or HEAVY.
            if (exactMatch) {
                if (category != null && category != ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED &&
                        category != ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL) {
                    where.or(where.isNull("ZDIFFICULTY"),
                            where.eq("ZDIFFICULTY", category.getCode()));
                    if (filtered) where.and(2);
                    filtered = true;
                }
            } else {
                if (category != null && category != ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED &&
                        category != ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY) {
                    where.or(where.isNull("ZDIFFICULTY"),
                            where.le("ZDIFFICULTY", category.getCode()));
                    if (filtered) where.and(2);
                    filtered = true;
                }
            }
            // Example: processed true plus a difficulty gives (processed AND difficulty), joined
            // by this infix and() to the issue clause; group, rating and tag are chained on with
            // and().
            if (filtered) where.and();
            if(issue != null) {
                where.eq("ZISSUE", issue.getPk());
            }
            else if(course != null) {
                where.in("ZISSUE", buildIssueQuery(course).query());
            }
            else {
                throw new SchemaException("Either course or issue must be set to query exercises");
            }
            // ANY or null means every group.
            if (exerciseGroup != null && !exerciseGroup.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY)) {
                where.and().eq("ZGROUP", exerciseGroup.getCode());
            }
            if (minRating != null) {
                where.and().ge("ZRATING", minRating);
            }
            if (maxRating != null) {
                where.and().le("ZRATING", maxRating);
            }
            if (withTag != null) {
                where.and().eq("ZTAG", withTag);
            }
            exercises = where.query();
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercises with exerciseGroup: " + exerciseGroup + " " +
                    "and filter for issue: "+ issue, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
        return exercises;
    }

    /**
     * Variant taking lists: difficulty categories, classification paths and a bookmark switch.
     * Each clause is counted in clauseNumber and all are joined at the end with and(clauseNumber).
     * Neither issue nor course gives null.
     */
    @SuppressWarnings("unchecked")
    public List<ILPExercise> filterExercisesByClassifications(ILPIssueDef issue,
                                                              ILPCourseDef course,
                                                              ILPExercise.ExerciseGroup exerciseGroupIn,
                                                              String sortFieldName,
                                                              List<ILPExercise.ExerciseDifficultyType> categories,
                                                              List<ILPClassification> classificationPaths,
                                                              Boolean onlyProcessed,
                                                              Float minRating,
                                                              Float maxRating,
                                                              boolean filterExercisesWithBookmark) throws SchemaException {
        List<ILPExercise> exercises;
        try {
            final String sqlFieldName = ILPExercise.sqlFieldForName(sortFieldName);
            if(issue == null && course == null) {
                return null;
            }
            Where<ILPExercise,Integer> where = database.getExerciseDao().queryBuilder()
                    .orderBy(sqlFieldName, true).where();
            // The count must match the clauses added, including the issue or course clause, for
            // the final and() to build.
            int clauseNumber = 0;
            if (onlyProcessed != null) {
                if(onlyProcessed) {
                    where.eq("ZPROCESSED", true);
                    clauseNumber++;
                }
                else {
                    where.or(where.isNull("ZPROCESSED"),
                            where.eq("ZPROCESSED", false));
                    clauseNumber++;
                }
            }
            // Category list: ZDIFFICULTY in the codes, null, or undefined; the infix or() calls
            // merge these into one clause.
            if (categories != null && !categories.isEmpty()) {
                List<Integer> categoryCodes = new ArrayList<>();
                for(ILPExercise.ExerciseDifficultyType category : categories) {
                    categoryCodes.add(category.getCode());
                }
                where.in("ZDIFFICULTY", categoryCodes);
                where.or().isNull("ZDIFFICULTY");
                where.or().eq("ZDIFFICULTY",
                        ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED.getCode());
                clauseNumber++;
            }

            if(issue != null) {
                where.eq("ZISSUE", issue.getPk());
                clauseNumber++;
            }
            else if(course != null) {
                where.in("ZISSUE", buildIssueQuery(course).query());
                clauseNumber++;
            }
            else {
                throw new SchemaException("Either course or issue must be set to query exercises");
            }
            if (exerciseGroupIn != null && !exerciseGroupIn.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY)) {
                where.eq("ZGROUP", exerciseGroupIn.getCode());
                clauseNumber++;
            }
            if (minRating != null) {
                where.ge("ZRATING", minRating);
                clauseNumber++;
            }
            if (maxRating != null) {
                where.le("ZRATING", maxRating);
                clauseNumber++;
            }

            // Classification paths are resolved in memory: the keys of each path's exercises, read
            // through PersistenceManager.findExercises sorted by ZSORTKEY, are collected and
            // matched with Z_PK IN, so an exercise in any of the paths qualifies.
            if(classificationPaths != null && !classificationPaths.isEmpty()) {
                List<Integer> exercisePks = new ArrayList<>();
                for (ILPClassification classificationPath : classificationPaths) {
                    for (ILPExercise exercise : database.findExercises(classificationPath, "ZSORTKEY", exerciseGroupIn, issue)) {
                        exercisePks.add(exercise.getPk());
                    }
                }
                where.in("Z_PK", exercisePks);
                clauseNumber++;
            }
            // Bookmarked here means a bookmark color index is stored.
            if(filterExercisesWithBookmark) {
                where.isNotNull("ZBOOKMARKCOLORINDEX");
                clauseNumber++;
            }
            where.and(clauseNumber);
            exercises = where.query();
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercises with exerciseGroup: " + exerciseGroupIn + " " +
                    "and filter for issue: "+ issue, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
        return exercises;
    }

    /**
     * Primary-key lookup; null when missing.
     */
    public ILPExercise getExerciseByPk(int pk) throws SchemaException {
        try {
            return database.getExerciseDao().queryForId(pk);
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercise with pk: " + pk, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }

    /**
     * Exercise by reference within the issue; EXERCISE_GROUP_ANY means any group. A null reference
     * gives null; duplicates give the first by ZORDER with a warning.
     */
    public ILPExercise findExerciseByReference(String reference,
                                               ILPIssueDef issue,
                                               ILPExercise.ExerciseGroup exerciseGroup) throws SchemaException {
        List<ILPExercise> exercises;
        if(reference == null) {
            return null;
        }
        try {
            Where<ILPExercise,Integer> where = database.getExerciseDao().queryBuilder()
                    .orderBy("ZORDER", true).where()
                    .eq("ZISSUE", issue.getPk()).and()
                    .eq("ZREFERENCE", reference);
            if (!ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY.equals(exerciseGroup)) {
                where.and().eq("ZGROUP", exerciseGroup.getCode());
            }
            exercises = where.query();
            return uniqueOrFirst(exercises);
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercise with exerciseGroup: " + exerciseGroup + ", reference: " +
                    reference + " " +
                    "for issue: " + issue, e);
            log.error(msg, e);
            throw new SchemaException(msg, e);
        }
    }


/**
   * Finds an exercise with given exerciseId and exerciseGroup for the given
   * issue.
   *
   * @param exerciseId
   * the id of the exercise
   * @param issue
   * the issue
   * @param exerciseGroup
   * the ExerciseGroup in which the exercise is found
   * @return the ILPExercise found with given exerciseId and exerciseGroup for the
   * given issue; or {@code null} if {@code exerciseId} is {@code null}
   * @throws SchemaException
   * thrown if an error occured during fetching exercises
   */
  public ILPExercise findExercise(String exerciseId, ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	// Here the group is always part of the query, and ANY is compared like any other code.
  	if (exerciseId == null) return null;
  	try {
  		return uniqueOrFirst(database.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP",
  					exerciseGroup.getCode()).and().eq("ZEXERCISEID", exerciseId).query());
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get exercise with exerciseGroup: " + exerciseGroup + ", exerciseId: " + exerciseId + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Exercises of the issue linked to a topic reference within one group, by ZORDER.
   */
  public List<ILPExercise> findExercisesByTopic(String topicReference, ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	try {
  		return database.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZTOPICREFERENCE", topicReference).and().eq(
  					"ZGROUP", exerciseGroup.getCode()).query();
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get exercises with topicReference: " + topicReference + ", exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }
  /**
   * Find the selected exercises for the given issue and exerciseGroup sorted by
   * order.
   *
   * @param issue
   * the issue to find the selected exercises of
   * @param exerciseGroup
   * the ExerciseGroup in which the exercises are found
   * @return the selected exercises of the given issue and ExerciseGroup sorted by
   * order
   * @throws SchemaException
   * thrown if an error occured during fetching the exercises
   */
  private List<ILPExercise> findSelectedExercises(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	// deselectAll uses this list to clear the selections.
  	try {
  		return database.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZSELECTED", true).and().eq(
  					"ZGROUP", exerciseGroup.getCode()).query();
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get selected exercises with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Find the processed exercises for the given issue and exerciseGroup sorted by
   * the sort field of the issue and group.
   * 
   * @param issue
   * the issue to find the processed exercises of
   * @param exerciseGroup
   * the ExerciseGroup in which the exercises are found
   * @return the processed exercises of the given issue and ExerciseGroup
   * @throws SchemaException
   * thrown if an error occured during fetching the exercises
   */
  public List<ILPExercise> findProcessedExercises(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	try {
  		// The sort column for the issue and group is resolved by ILPExercise and mapped to its SQL
  		// name.
  		String sortField = ILPExercise.sqlFieldForName(ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup));
  		return database.getExerciseDao().queryBuilder().orderBy(sortField, true).where().eq("ZISSUE", issue.getPk()).and().eq("ZPROCESSED", true).and().eq(
  					"ZGROUP", exerciseGroup.getCode()).query();
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get processed exercises with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Exercises of the issue, most recently accessed first, filtered by group, type, subgroup, due
   * date, classification type and classification name. Each active filter adds one clause and
   * raises max, and and(max) joins them at the end. A null issue gives an empty list.
   */
  public List<ILPExercise> findExercisesFiltered(ILPIssueDef issue, ClassificationType type, String refNameFilter,
  		ExerciseType exerciseTypeFilter, ExerciseGroup exerciseGroup, ExerciseSubGroup subGroup, DateTime _dueDate) throws SchemaException {
  	ArrayList<ILPExercise> result = new ArrayList<ILPExercise>();
  	if (issue == null) return result;
  	try {
  		Where<ILPExercise, Integer> where = database.getExerciseDao().queryBuilder().orderBy("ZLASTACCESS", false).where();
  		where.eq("ZISSUE", issue.getPk());
  		// number of clauses that are combined with AND at the end
  		int max = 1;
  		if (exerciseGroup != null && exerciseGroup != ExerciseGroup.EXERCISE_GROUP_ANY) {
  			where.eq("ZGROUP", exerciseGroup.getCode());
  			max++;
  		}
  		if (exerciseTypeFilter != null && exerciseTypeFilter != ExerciseType.EXERCISE_TYPE_UNDEFINED) {
  			where.eq("ZTYPE", exerciseTypeFilter.getCode());
  			max++;
  		}
  		if (subGroup != null && subGroup != ExerciseSubGroup.EXERCISE_SUBGROUP_ANY) {
  			// QUIZ_BOX0 also admits exercises whose subgroup is ANY or null; the or() of three
  			// clauses counts as one.
  			if (subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0) {
  				where.or(where.eq("ZSUBGROUP", subGroup.getCode()),
  						where.eq("ZSUBGROUP", ExerciseSubGroup.EXERCISE_SUBGROUP_ANY.getCode()), where.isNull("ZSUBGROUP"));
  			} else {
  				where.eq("ZSUBGROUP", subGroup.getCode());
  			}
  			max++;
  		}
  		// Due date before the given time, or no due date.
  		if (_dueDate != null) {
  			where.or(where.lt("ZDUEDATE", _dueDate), where.isNull("ZDUEDATE"));
  			max++;
  		}
  		// Classification type: the exercise itself is linked to such a classification, or its
  		// topic is. Both subqueries select from the join tables by classification key.
  		if (type != null && type != ClassificationType.CLASSIFICATION_TYPE_NONE) {
  			QueryBuilder<ILPClassification, Integer> classQB = typedClassificationQuery(type);
  			QueryBuilder<ILPExercise_Classification, Integer> exerQB = database.getExerciseClassificationDao().queryBuilder();
  			exerQB.selectColumns("Z_EXERCISES");
  			exerQB.where().in("Z_CLASSIFICATIONS", classQB);

  			QueryBuilder<ILPTopic_Classification, Integer> topicQB = database.getTopicClassificationDao().queryBuilder();
  			topicQB.selectColumns("Z_13TOPICS");
  			topicQB.where().in("Z_4CLASSIFICATIONS", classQB);

  			where = where.or(where.in("Z_PK", exerQB), where.in("ZTOPIC", topicQB));
  			max++;
  		}
  		// The name filter works the same way with classifications of that exact name.
  		if (!TextUtils.isEmpty(refNameFilter)) {
  			QueryBuilder<ILPClassification, Integer> classQB = classificationNameQuery(refNameFilter);
  			QueryBuilder<ILPExercise_Classification, Integer> exerQB = database.getExerciseClassificationDao().queryBuilder();
  			exerQB.selectColumns("Z_EXERCISES");
  			exerQB.where().in("Z_CLASSIFICATIONS", classQB);

  			QueryBuilder<ILPTopic_Classification, Integer> topicQB = database.getTopicClassificationDao().queryBuilder();
  			topicQB.selectColumns("Z_13TOPICS");
  			topicQB.where().in("Z_4CLASSIFICATIONS", classQB);

  			where = where.or(where.in("Z_PK", exerQB), where.in("ZTOPIC", topicQB));
  			max++;
  		}
  		where.and(max);
  		return where.query();
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not fetchExercises from issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Finds the exercises of the given issue and exerciseGroup filtered by
   * comparing the exercise against the criteria stored in the given filter.
   *
   * @param issue
   * the issue to find the exercises of
   * @param exerciseSettingsFilter
   * the exerciseSettings filter with the search criteria of the
   * exercises to find
   * @return a filtered list of exercises of the issue matching the given
   * exerciseSettings filter criteria; or an empty list if the query fails
   */
  public List<ILPExercise> findExercisesByFilter(ILPIssueDef issue, ILPExerciseSettingsFilter exerciseSettingsFilter) {

  	// Maps the rating setting to inclusive bounds: WRONG up to 0.45, ALMOST 0.45 to 0.95, CORRECT
  	// from 0.95; ALL sets none. The same thresholds as matchesFilter.
  	Float minimumScore = null;
  	Float maximumScore = null;
  	if (exerciseSettingsFilter.getExerciseRating() != ShowExerciseRating.SHOW_EXERCISE_RATING_ALL) {
  		if (exerciseSettingsFilter.getExerciseRating() == ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG) {
  			minimumScore = null;
  			maximumScore = 0.45f;
  		} else if (exerciseSettingsFilter.getExerciseRating() == ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST) {
  			minimumScore = 0.45f;
  			maximumScore = 0.95f;
  		} else if (exerciseSettingsFilter.getExerciseRating() == ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT) {
  			minimumScore = 0.95f;
  			maximumScore = null;
  		}
  	}

  	// The sort field is read from the course property exerciseSortField for the current target,
  	// defaulting to order.
  	String sortField = issue.getCourse().propertyStringForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "exerciseSortField", "order").trim();

  	// Query failures are logged and give an empty list.
  	try {
  		return BookRepository.getInstance().filterExercisesByClassifications(issue, null, exerciseSettingsFilter.getExerciseGroup(), sortField, exerciseSettingsFilter.getExerciseDifficulty(),
  				exerciseSettingsFilter.getSelectedFilterClassifications(), exerciseSettingsFilter.isShowExericseProcessed(), minimumScore, maximumScore, exerciseSettingsFilter.isBookmarkedSelected());
  	} catch (Exception e) {
  		log.error("Could not get query exercises for issue: " + issue, e);
  		return new ArrayList<ILPExercise>();
  	}
  }
  /**
   * Finds the first selected exercise of the given issue and ExerciseGroup sorted
   * by the sort field of the issue and group.
   *
   * @param issue
   * the issue to find the selected exercise of
   * @param _exerciseGroup
   * the ExerciseGroup in which the exercise is found; {@code null} for the
   * comprehension group
   * @return the first selected exercise for the given issue and ExerciseGroup;
   * the first exercise of the group if none is selected; {@code null} if
   * the issue is {@code null} or there is no exercise
   * @throws SchemaException
   * thrown if an error occured during fetching the selected
   * exercise
   */
  public ILPExercise findFirstSelectedExercise(ILPIssueDef issue, ExerciseGroup _exerciseGroup) throws SchemaException {
  	// A null issue gives null; a null group means the comprehension group.
  	if (issue == null) return null;
  	ExerciseGroup exerciseGroup = _exerciseGroup;
  	if (_exerciseGroup == null) {
  		exerciseGroup = ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
  	}
  	try {
  		String sortField = ILPExercise.sqlFieldForName(ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup));
  		ILPExercise firstSelected = firstOrNull(database.getExerciseDao().queryBuilder().orderBy(sortField, true).where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP",
  					exerciseGroup.getCode()).and().eq("ZSELECTED", true).query());
  		// Without a selected exercise the first one of the group in sort order is returned.
  		if (firstSelected == null) {
  			firstSelected = firstOrNull(database.getExerciseDao().queryBuilder().orderBy(sortField, true).where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP",
  					exerciseGroup.getCode()).query());
  		}
  		return firstSelected;
  	} catch (Exception e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get selected exercise with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * All exercises of the issue by ZORDER; a null issue gives an empty list.
   */
  public List<ILPExercise> findExercisesForIssue(ILPIssueDef def) throws SchemaException {
  	List<ILPExercise> exercisesInCourse = new ArrayList<ILPExercise>();
  	if (def == null) return exercisesInCourse;
  	try {
  		exercisesInCourse = database.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", def.getPk()).query();
  	} catch (Exception e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get exercises for issue: " + def, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  	return exercisesInCourse;
  }

  /**
   * Find and return all exercises for the given issue and exercise group sorted
   * by the sort field of the issue and group.
   *
   * @param issue
   * the issue to find the exercises of
   * @param _exerciseGroup
   * the group in which the exercises are found; {@code null} for the
   * comprehension group
   * @return a list of exercises for the issue in the group; {@code null} if the
   * issue is {@code null}
   * @throws SchemaException
   * if the database fetch query fails
   */
  public List<ILPExercise> findExercisesInGroup(ILPIssueDef issue, ExerciseGroup _exerciseGroup) throws SchemaException {
  	// A null issue gives null; a null group means the comprehension group.
  	if (issue == null) return null;
  	ExerciseGroup exerciseGroup = _exerciseGroup;
  	if (_exerciseGroup == null) {
  		exerciseGroup = ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
  	}
  	try {
  		String sortField = ILPExercise.sqlFieldForName(ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup));
  		List<ILPExercise> query = database.getExerciseDao().queryBuilder().orderBy(sortField, true).where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP",
  					exerciseGroup.getCode()).query();
  		return query;
  	} catch (Exception e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get exercises with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Finds the exercise PKs of the given issue filtered by the given exerciseTypes,
   * exerciseGroups and exerciseSubGroups.
   *
   * @param issue
   * the issue to find the exercises of
   * @param _exerciseTypes
   * the exerciseTypes which find exercises of or
   * {@code null} or empty for any
   * @param _exerciseGroups
   * the exercise groups which find exercises of or
   * an empty list for any
   * @param _exerciseSubGroups
   * the exercise subgroups which find exercises of or
   * {@code null} or empty for any
   * @return the filtered exercise pks of the given issue
   * @throws SchemaException
   * thrown if an error occured during fetching the exercises
   */
  public List<Integer> findExerciseIds(ILPIssueDef issue, List<ExerciseType> _exerciseTypes, List<ExerciseGroup> _exerciseGroups, List<ExerciseSubGroup> _exerciseSubGroups) throws SchemaException {
  	// An empty group list takes every exercise of the issue; otherwise the exercises of each
  	// listed group are concatenated. Then an exercise is dropped when a type list is given and its
  	// type is null or not listed, and likewise for subgroups. Example: types [T1] with no
  	// subgroups keep only T1 exercises.
  	List<ILPExercise> exercisesInGroups = new ArrayList<ILPExercise>();

  	if (_exerciseGroups.isEmpty()) {
  		exercisesInGroups.addAll(issue.getExercises());
  	} else {
  		for (ExerciseGroup exerciseGroup : _exerciseGroups) {
  			exercisesInGroups.addAll(findExercisesInGroup(issue, exerciseGroup));
  		}
  	}
  	List<Integer> exercisePks = new ArrayList<Integer>();
  	for (ILPExercise ex : exercisesInGroups) {
  		boolean typeCrit = false;

  		if (_exerciseTypes != null && !_exerciseTypes.isEmpty()) {
  			ExerciseType type = ex.getExerciseType();
  			if (type == null || !_exerciseTypes.contains(type)) typeCrit = true;
  		}

  		boolean subGroupCrit = false;
  		if (_exerciseSubGroups != null && !_exerciseSubGroups.isEmpty()) {
  			ExerciseSubGroup subGroup = ex.getSubGroup();
  			if (subGroup == null || !_exerciseSubGroups.contains(subGroup)) subGroupCrit = true;
  		}
  		if (typeCrit || subGroupCrit) continue;
  		exercisePks.add(ex.getPk());
  	}
  	return exercisePks;
  }

	/**
	 * Looks up each key; failed lookups are skipped without logging.
	 */
	public List<ILPExercise> findExercisesByIds(List<Integer> _exercisePks) {
		List<ILPExercise> exercises = new ArrayList<ILPExercise>();
		for (Integer pk : _exercisePks) {
			try {
				exercises.add(getExerciseByPk(pk));
			} catch (SchemaException e) {
				continue;
			}
		}
		return exercises;
	}

	/**
	 * Exercises that have text but no plain text yet; input to migrateExercisePlainText.
	 */
	private List<ILPExercise> findExercisesWithoutPlainText(ILPIssueDef issue) throws SchemaException {
  	try {
  		return database.getExerciseDao().queryBuilder().where().eq("ZISSUE", issue.getPk()).and().isNotNull("ZTEXT").and().isNull("ZPLAINTEXT").query();
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get exercises with empty plainText for issue: " + issue, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }
  /**
   * Returns the referenced resources of given type only of the given exercise.
   *
   * @param exercise
   * the exercise to get the referenced resources of
   * @param references
   * an array of resourceReference to find only referenced resources of given
   * types; can be null fo any type
   * @return a list of references of given types or all resources if
   * {@code references} is {@code null}
   * @throws SchemaException
   * in case of any exception, eg. failing database operation
   */
  public List<ILPResource> findReferencedResources(ILPExercise exercise, ResourceReference[] references) throws SchemaException {
  	// Loads every resource of the exercise, then keeps those whose reference type equals one in
  	// the array; a null array returns them all.
  	try {
  		List _resources = database.findResourcesByExercise(exercise);
  		// filter non referenced resources
  		List _result = new ArrayList();
			if (references != null) {
	  		for (Iterator iterator = _resources.iterator(); iterator.hasNext();) {
	  			ILPResource resource = (ILPResource) iterator.next();
	  			for (int i = 0; i < references.length; i++) {
	  				ResourceReference reference = references[i];
	  				if (reference.equals(resource.getResourceReference())) {
	  					_result.add(resource);
	  					break;
	  				}
	  			}
	  		}
	  		_resources = _result;
	  	}
  		return _resources;
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get referenced resources of exercise: " + exercise, e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Builds a query for exercise's pk matching given criteria.
   *
   * @param issue
   * the issue the exercises belong to
   * @param group
   * the exercise group or ANY or {@code null} to ignore
   * @return a QueryBuilder selecting the pks of the exercises of given issue and group
   * @throws SchemaException in case of any exception, eg. failing database operation
   */
  private QueryBuilder<ILPExercise, Integer> buildExerciseQuery(ILPIssueDef issue, ExerciseGroup group) throws SchemaException {
  	// Z_PK subquery ordered by exercise id; a group of null or ANY adds no group clause.
  	QueryBuilder<ILPExercise, Integer> exerQB = database.getExerciseDao().queryBuilder();
  	exerQB.selectColumns("Z_PK");
  	try {
  		Where<ILPExercise, Integer> where = exerQB.orderBy("ZEXERCISEID", true).where();
  		where.eq("ZISSUE", issue.getPk());
  		if (group != null && !group.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
  			where.and().eq("ZGROUP", group.getCode());
  		}
  		return exerQB;
  	} catch (SQLException e) {
  		throw new SchemaException("Could not query exercise", e);
  	}
  }

  /**
   * Counts the exercises of the given course by counting the exercises related to
   * the issues of the course.
   *
   * @param course the course to count the exercises of
   * @return number of exercises of the given course; {@code 0} if the course is
   * {@code null} or counting fails
   */
  public long countExercisesInCourse(ILPCourseDef course) {
  	// Exercises across the course's issues; a null course or a failure gives 0.
  	if (course == null) return 0;
  	try {
  		QueryBuilder<ILPIssueDef, Integer> issueQB = buildIssueQuery(course);
  		return database.getExerciseDao()
  				.countOf(database.getExerciseDao().queryBuilder().setCountOf(true).where().in("ZISSUE", issueQB.query()).prepare());
  	} catch (Exception e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not count exercises of course: " + course.getCourseId(), e);
  		log.error(errorMessage, e);
  		return 0;
  	}
  }

  /**
   * Counts the number of exercises for a given issue def and exerciseGroup.
   *
   * @param issue
   * the issue to count the exercises of
   * @param exerciseGroup
   * the exerciseGroup of the exercises; {@code null} or ANY for any group
   * @return the count of exercises in given issue and exerciseGroup; or {@code 0}
   * if the issue is {@code null}
   * @throws SchemaException
   * thrown if an error occured during counting exercises
   */
  public long countExercisesInGroup(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	// A group of null or ANY counts all groups.
  	if (issue == null) return 0;
  	try {
  		Where<ILPExercise, Integer> where = database.getExerciseDao().queryBuilder().setCountOf(true).where().eq("ZISSUE", issue.getPk());
  		if (exerciseGroup != null && !exerciseGroup.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
  			where.and().eq("ZGROUP", exerciseGroup.getCode());
  		}
  		return database.getExerciseDao().countOf(where.prepare());
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not count exercises with group: " + exerciseGroup + " of issue: " + issue.getIssueId(), e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Count the number of processed exercises of the given issue for a given
   * exerciseGroup.
   *
   * @param issue
   * the issue to count the exercises of
   * @param exerciseGroup
   * the group the exercises are in
   * @return the number of processed exercises of the given issue and exerciseGroup
   * @throws SchemaException
   * thrown if something fails during counting exercises
   */
  public long countProcessedExercises(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws SchemaException {
  	// A null group gives 0 here rather than counting every group.
  	if (issue == null || exerciseGroup == null) return 0;
  	try {
  		return database.getExerciseDao().countOf(database.getExerciseDao().queryBuilder().setCountOf(true).where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP",
  																										exerciseGroup.getCode()).and().eq("ZPROCESSED", true).prepare());
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not count processed topics of issue: " + issue.getIssueId(), e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

  /**
   * Simple count of exercises in the given issue having the LastAccess field.
   *
   * @param _issue the issue to count the accessed exercises of
   * @return the number of exercises with LastAccess in the given issue
   * @throws SchemaException thrown if an error occured during counting the exercises
   */
  public long countAccessedExercises(ILPIssueDef _issue) throws SchemaException {
  	// Exercises of the issue opened at least once.
  	if (_issue == null) return 0;
  	try {
  		return database.getExerciseDao().countOf(database.getExerciseDao().queryBuilder().setCountOf(true).where().eq("ZISSUE", _issue.getPk()).and().isNotNull("ZLASTACCESS").prepare());
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not count accessed exercises of issue: " + _issue.getIssueId(), e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }
  /**
   * Simple count of exercises in the given course having the LastAccess field.
   *
   * @param _course
   * the course to count the accessed exercises of
   * @return the number of exercises with LastAccess in the given course
   * @throws SchemaException
   * thrown if an error occured during counting the exercises
   */
  public long countAccessedExercisesInCourse(ILPCourseDef _course) throws SchemaException {
  	// Opened exercises across the course's issues.
  	if (_course == null) return 0;
  	try {
  		QueryBuilder<ILPIssueDef, Integer> issueQB = buildIssueQuery(_course);
  		return database.getExerciseDao().countOf(database.getExerciseDao().queryBuilder().setCountOf(true).where().isNotNull("ZLASTACCESS").and().in("ZISSUE",
  														issueQB.query()).prepare());
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not count accessed exercises of course: " + _course.getCourseId(), e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  }

	/**
	 * Deletes answers of all types first, then questions, exercise-classification join rows and
	 * exercises, the first two found through the exercise subquery before the exercises go.
	 * Returns the number of exercises deleted, or 0 on failure.
	 */
	private long deleteExercises(ILPIssueDef previousIssueDef) {
		deleteAnswers(previousIssueDef, ILPAnswer.AnswerType.ANSWER_TYPE_ANY, ExerciseGroup.EXERCISE_GROUP_ANY);
		QueryBuilder<ILPExercise, Integer> exerQB;
		DeleteBuilder<ILPQuestion, Integer> deleteQuestions;
		int deleted = 0;
		try {
			exerQB = buildExerciseQuery(previousIssueDef, null);

			// delete questions by exerciseQuery
			deleteQuestions = database.getQuestionDao().deleteBuilder();
			deleteQuestions.where().in("ZEXERCISE", exerQB).prepare();
			deleteQuestions.delete();

			// delete exercise classifications by exerciseQuery
			DeleteBuilder<ILPExercise_Classification, Integer> deleteExerClassifications = database.getExerciseClassificationDao().deleteBuilder();
			deleteExerClassifications.where().in("Z_EXERCISES", exerQB).prepare();
			deleteExerClassifications.delete();

			// delete exercises by given issue
			DeleteBuilder<ILPExercise, Integer> deleteExercises = database.getExerciseDao().deleteBuilder();
			deleteExercises.where().eq("ZISSUE", previousIssueDef.getPk()).prepare();
			deleted = deleteExercises.delete();
		} catch (Exception e) {
			log.warn("Could not delete all exercises of issue: " + previousIssueDef, e);
		}
		return deleted;
	}

  /**
   * Finds all used exercise groups in the given issue. The groups are filtered if
   * there is at least one {@link ILPExercise} with the group in the given issue.
   *
   * @param _issue
   * the issue where to find used groups in
   * @return a list of all used groups; or an empty list when there are no
   * exercises
   * @throws SchemaException in case of any exception, eg. failing database operation
   */
  public List<ExerciseGroup> findExerciseGroups(ILPIssueDef _issue) throws SchemaException {
  	// Distinct group codes used by exercises of the issue, read with raw SQL sorted by code; blank
  	// values are skipped.
  	List<ExerciseGroup> exerciseGroups = new ArrayList<ExerciseGroup>();
  	try {
  		String query = String.format(Locale.ENGLISH, "SELECT DISTINCT %s FROM %s WHERE %s = %s ORDER BY %s", "ZGROUP", "ZILPEXERCISE", "ZISSUE", _issue.getPk(), "ZGROUP");

  		GenericRawResults<String[]> exerRawResults = database.getExerciseDao().queryRaw(query);
  		for (String[] exerStringArray : exerRawResults) {
  			String exerGroupString = exerStringArray[0];
  			if (StringUtils.isNotBlank(exerGroupString)) {
  				int parseInt = Integer.parseInt(exerGroupString);
  				ExerciseGroup group = ExerciseGroup.get(parseInt);
  				exerciseGroups.add(group);
  			}
  		}
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not select distinct exerciseGroups from issue: " + _issue.getIssueId(), e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  	return exerciseGroups;
  }

  /**
   * Get exerciseGroups used in given course.
   * 
   * @param course
   * The course to scan for
   * @return
   * a list of exerciseGroups used in the given course
   * @throws SchemaException
   * in case of any exception, eg. failing database operation
   */
  public List<ExerciseGroup> findExerciseGroupsInCourse(ILPCourseDef course) throws SchemaException {
  	// Course version joins exercises to the issues of the course.
  	List<ExerciseGroup> exerciseGroups = new ArrayList<ExerciseGroup>();
  	try {
  		String query = String.format(Locale.ENGLISH, "SELECT DISTINCT %s FROM %s AS ex JOIN %s AS iss ON iss.%s = ex.%s WHERE iss.%s = %s ORDER BY %s", "ZGROUP", "ZILPEXERCISE", "ZILPISSUEDEF", "Z_PK", "ZISSUE", "ZCOURSE", course.getPk(), "ZGROUP");

  		GenericRawResults<String[]> exerRawResults = database.getExerciseDao().queryRaw(query);
  		for (String[] exerStringArray : exerRawResults) {
  			String exerGroupString = exerStringArray[0];
  			if (StringUtils.isNotBlank(exerGroupString)) {
  				int parseInt = Integer.parseInt(exerGroupString);
  				ExerciseGroup group = ExerciseGroup.get(parseInt);
  				exerciseGroups.add(group);
  			}
  		}
  	} catch (SQLException e) {
  		String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not select distinct exerciseGroups from course: " + course.getCourseId() + " ref: " + course.getReference(), e);
  		log.error(errorMessage, e);
  		throw new SchemaException(errorMessage, e);
  	}
  	return exerciseGroups;
  }


	/**
	 * Distinct non-null exercise tags of the issue, or of the course when no issue is given,
	 * sorted by tag. Both null gives null.
	 */
	public String[] findTags(ILPIssueDef issue, ILPCourseDef course) throws SchemaException {
		if (issue == null && course == null)
			return null;
		List<String> tags = new ArrayList<String>();
		try {
			String stmt = null;
			if (issue != null)
				stmt = String.format(Locale.ENGLISH, "SELECT DISTINCT %s FROM %s where %s = %s ORDER BY %s",
						"ZTAG",
						"ZILPEXERCISE", "ZISSUE", issue.getPk(), "ZTAG");
			else if (course != null)
				stmt = String.format(Locale.ENGLISH,
						"SELECT DISTINCT %s.%s FROM %s INNER JOIN %s ON %s.%s = %s.%s INNER JOIN %s ON %s.%s = %s.%s where %s.%s = %s ORDER BY %s.%s",
						"ZILPEXERCISE", "ZTAG",
						"ZILPEXERCISE", "ZILPISSUEDEF",
						"ZILPEXERCISE", "ZISSUE", "ZILPISSUEDEF", "Z_PK",
						"ZILPCOURSEDEF", "ZILPISSUEDEF", "ZCOURSE", "ZILPCOURSEDEF", "Z_PK",
						"ZILPCOURSEDEF", "Z_PK", course.getPk(),
						"ZILPEXERCISE", "ZTAG");
			else
				throw new SchemaException("Either course or issue must be set to query exercises");
			GenericRawResults<String[]> res = database.getExerciseDao().queryRaw(stmt);
			for (String[] result : res) {
				if (result[0] != null)
					tags.add(result[0]);
			}
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines(
					"Could not select distinct exerciseGroups from: " + (issue == null ? course : issue), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
		return tags.toArray(new String[tags.size()]);
	}

	/**
	 * Sorts all exercises of the given issues by due date and returns the due date of the one at
	 * 1-based position nextExercise. Example: nextExercise 3 gives OFFSET 2, the third row. An
	 * empty list gives null, as does a position past the last row.
	 */
	public org.joda.time.DateTime findDueDate(int nextExercise, List<ILPIssueDef> issues) throws SchemaException {
		if (issues.isEmpty())
			return null;
		int offset = nextExercise - 1;
		StringBuilder stmt = new StringBuilder(80);
		for (ILPIssueDef issue : issues) {
			// Builds iss.Z_PK = a OR iss.Z_PK = b and so on, leaving out OR after the last issue.
			String formatted = String.format(Locale.ENGLISH, "iss.%s = %d ", "Z_PK", issue.getPk());
			stmt.append(formatted);
			if (issues.lastIndexOf(issue) < issues.size() - 1)
				stmt.append("OR ");
		}
		String sql = String.format(Locale.ENGLISH,
				"SELECT exe.%s FROM %s AS exe JOIN %s AS iss ON iss.%s = exe.%s WHERE %s ORDER BY exe.%s LIMIT 1 OFFSET %d",
				"Z_PK", "ZILPEXERCISE", "ZILPISSUEDEF", "Z_PK", "ZISSUE", stmt, "ZDUEDATE", offset);
		try {
			org.joda.time.DateTime dueDate = null;
			GenericRawResults<String[]> res = database.getExerciseDao().queryRaw(sql);
			for (String[] result : res) {
				if (result[0] != null) {
					// A key that does not parse becomes 0.
					int pk = NumberParser.parseIntOr(result[0], 0);
					ILPExercise exercise = BookRepository.getInstance().getExerciseByPk(pk);
					dueDate = exercise.getDueDate();
				}
			}
			return dueDate;
		} catch (SQLException e) {
			String failure = ExceptionFormatter
					.formatWithCauseLines("Could not fetch due date of exercises from given issues.", e);
			log.error(failure, e);
			throw new SchemaException(failure, e);
		}
	}

	/**
	 * Stamps and saves the last access; the issue is not touched here.
	 */
	public void updateLastAccess(ILPExercise exercise) throws SchemaException {
		exercise.setLastAccess(new org.joda.time.DateTime());
		try {
			database.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new SchemaException("Could not update exercise", e);
		}
	}

	/**
	 * Clears the selection on each selected exercise of the issue and group.
	 */
	public void deselectAll(ILPIssueDef issue, ExerciseGroup group) throws SchemaException {
		try {
			for (ILPExercise exercise : findSelectedExercises(issue, group)) {
				exercise.setSelected(false);
				database.getExerciseDao().update(exercise);
			}
		} catch (SQLException e) {
			throw new SchemaException("Could not mark all exercises as unselected", e);
		}
	}

	/**
	 * Keeps one selected exercise per issue and group.
	 */
	public void select(ILPExercise exercise) throws SchemaException {
		try {
			deselectAll(exercise.getIssue(), exercise.getExerciseGroup());
			exercise.setSelected(true);
			database.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new SchemaException("Could not update exercise", e);
		}
	}

	/**
	 * Saves the processed flag only; no date or issue touch.
	 */
	public void updateProcessed(ILPExercise exercise, boolean processed) throws SchemaException {
		exercise.setProcessed(processed);
		try {
			database.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new SchemaException("Could not update exercise", e);
		}
	}

	/**
	 * Processed exercises divided by all exercises of the group, for example 2 of 8 gives 0.25; no
	 * exercises gives 0.
	 */
	public float getProgress(ILPIssueDef issue, ExerciseGroup group) throws SchemaException {
		float total = countExercisesInGroup(issue, group);
		float processed = countProcessedExercises(issue, group);
		if (total > 0)
			return processed / total;
		return 0f;
	}

	/**
	 * Question by exact reference within the exercise.
	 */
	public ILPQuestion findQuestionByReference(String ref, ILPExercise exercise) throws SchemaException {
		try {
			QueryBuilder<ILPQuestion, Integer> exerciseQueryBuilder = database.getQuestionDao().queryBuilder();
			List<ILPQuestion> foundQuestions = exerciseQueryBuilder.where()
					.eq("ZEXERCISE", exercise.getPk()).and().eq("ZREFERENCE", ref).query();
			return uniqueOrFirst(foundQuestions);
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get question with reference: " + ref
					+ " for exercise: " + exercise, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * The reference is turned into the LIKE pattern by TextUtils.toSafeIdentifier.
	 */
	public ILPQuestion findQuestionByReferenceLike(String ref, ILPExercise exercise) throws SchemaException {
		final String likeRef = TextUtils.toSafeIdentifier(ref);
		try {
			QueryBuilder<ILPQuestion, Integer> exerciseQueryBuilder = database.getQuestionDao().queryBuilder();
			List<ILPQuestion> foundQuestions = exerciseQueryBuilder.where()
					.eq("ZEXERCISE", exercise.getPk()).and().like("ZREFERENCE", likeRef).query();
			return uniqueOrFirst(foundQuestions);
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get question with reference: " + ref
					+ " for exercise: " + exercise, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Question by number within the exercise.
	 */
	public ILPQuestion findQuestionByNumber(int number, ILPExercise exercise) throws SchemaException {
		try {
			QueryBuilder<ILPQuestion, Integer> exerciseQueryBuilder = database.getQuestionDao().queryBuilder();
			List<ILPQuestion> foundQuestions = exerciseQueryBuilder.where()
					.eq("ZEXERCISE", exercise.getPk()).and().eq("ZNUMBER", number).query();
			return uniqueOrFirst(foundQuestions);
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get question with number: " + number
					+ " for exercise: " + exercise, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Answer of a type with the given number; a null number delegates to the lowest-numbered
	 * answer.
	 */
	public ILPAnswer findAnswer(AnswerType answerType, Integer number, AbstractCoreDataModel question)
			throws SchemaException {
		if (number == null)
			return findFirstAnswer(answerType, question);
		try {
			QueryBuilder<ILPAnswer, Integer> exerciseQueryBuilder = database.getAnswerDao().queryBuilder();
			List<ILPAnswer> foundAnswers = exerciseQueryBuilder.where().eq("ZQUESTION", question.getPk()).and()
					.eq("ZTYPE", answerType.getCode()).and().eq("ZNUMBER", number.intValue()).query();
			return uniqueOrFirst(foundAnswers);
		} catch (Exception e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get answer with type: " + answerType
					+ " for question: " + question, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Lowest-numbered answer of the type for the question.
	 */
	public ILPAnswer findFirstAnswer(AnswerType answerType, AbstractCoreDataModel question) throws SchemaException {
		try {
			Where<ILPAnswer, Integer> exerciseQueryBuilder = database.getAnswerDao().queryBuilder()
					.orderBy("ZNUMBER", true).where().eq("ZQUESTION", question.getPk()).and()
					.eq("ZTYPE", answerType.getCode());
			List<ILPAnswer> foundAnswers = exerciseQueryBuilder.query();
			return uniqueOrFirst(foundAnswers);
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get answer with type: " + answerType
					+ " for question: " + question, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Deletes the exercise's questions, answers and notes, then the exercise row; a failing delete
	 * is logged only.
	 */
	public void deleteExercise(ILPExercise exercise) {
		deleteQuestions(exercise);
		try {
			database.getExerciseDao().delete(exercise);
		} catch (SQLException e) {
			log.warn("Could not delete exercise: " + (exercise != null ? exercise.getExerciseId() : "null"));
		}
	}

	/**
	 * Deletes each question's answers and then the question, then the exercise's notes. Failures
	 * are logged and the loop continues. The exercise's foreign collections are set to null
	 * afterwards, and its progress fields are cleared on the object.
	 */
	public void deleteQuestions(ILPExercise exercise) {
		CloseableIterator<ILPQuestion> iterator = null;
		try {
			iterator = exercise.getQuestions().closeableIterator();
			while (iterator.hasNext()) {
				CloseableIterator<ILPAnswer> answerIterator = null;
				try {
					ILPQuestion question = iterator.next();
					if (question.getAnswers() != null) {
						answerIterator = question.getAnswers().closeableIterator();
						while (answerIterator.hasNext()) {
							ILPAnswer answer = answerIterator.next();
							if (answer != null)
								database.getAnswerDao().delete(answer);
						}
					}
					question.setAnswers(null);
					database.getQuestionDao().delete(question);
				} catch (Exception e) {
					log.warn("Could not delete questions and answers of exercise: "
							+ (exercise != null ? exercise.getExerciseId() : "null") + " of issue "
							+ exercise.getIssue().getIssueId());
				} finally {
					if (answerIterator != null)
						answerIterator.close();
				}
			}
			// without questions the exercise's progress is reset
			exercise.setProcessed(null);
			exercise.setProcessedDate((org.joda.time.DateTime) null);
			exercise.setLastAccess((org.joda.time.DateTime) null);
			exercise.setRating(null);
			exercise.setDueDate((org.joda.time.DateTime) null);
		} catch (Exception e) {
			log.warn("Could not delete questions and answers of exercise: "
					+ (exercise != null ? exercise.getExerciseId() : "null") + " of issue "
					+ exercise.getIssue().getIssueId());
		} finally {
			if (iterator != null)
				try {
					iterator.close();
				} catch (Exception e) {
				}
			// Clearing the collection makes a later read load it again.
			exercise.setQuestions(null);
		}

		CloseableIterator<ILPNote> noteIterator = null;
		try {
			if (exercise.getNotes() != null) {
				noteIterator = exercise.getNotes().closeableIterator();
				while (noteIterator.hasNext()) {
					ILPNote note = null;
					try {
						note = noteIterator.next();
						if (note != null)
							database.getNoteDao().delete(note);
					} catch (Exception e) {
						log.warn("Could not delete note: " + (note != null ? note.getTitle() : "null") + " of exercie "
								+ exercise.getTitle());
					}
				}
			}
		} catch (Exception e) {
			log.warn("Could not delete notes on exercise: "
					+ (exercise != null ? exercise.getTitle() : "null") + " of issue "
					+ exercise.getIssue().getIssueId());
		} finally {
			if (noteIterator != null)
				try {
					noteIterator.close();
				} catch (IOException e) {
				}
			exercise.setNotes(null);
		}
	}

	/**
	 * Z_PK subquery of the exercise's questions.
	 */
	private QueryBuilder<ILPQuestion, Integer> questionQuery(ILPExercise exercise) throws SchemaException {
		QueryBuilder<ILPQuestion, Integer> questionQueryBuilder = database.getQuestionDao().queryBuilder();
		questionQueryBuilder.selectColumns("Z_PK");
		try {
			questionQueryBuilder.orderBy("ZNUMBER", true).where().eq("ZEXERCISE", exercise.getPk());
			return questionQueryBuilder;
		} catch (SQLException e) {
			throw new SchemaException("Could not query question of exercise: " + exercise, e);
		}
	}

	/**
	 * Z_PK subquery of questions over the issue's exercises in the group.
	 */
	private QueryBuilder<ILPQuestion, Integer> issueQuestionQuery(final ILPIssueDef issue,
			final ExerciseGroup exerciseGroup) throws SchemaException {
		QueryBuilder<ILPQuestion, Integer> questionQueryBuilder = database.getQuestionDao().queryBuilder();
		questionQueryBuilder.selectColumns("Z_PK");
		try {
			QueryBuilder<ILPExercise, Integer> exerciseQuery = buildExerciseQuery(issue, exerciseGroup);
			questionQueryBuilder.orderBy("ZNUMBER", true).where()
					.in("ZEXERCISE", exerciseQuery);
			return questionQueryBuilder;
		} catch (SQLException e) {
			throw new SchemaException("Could not query questions of issue: " + issue, e);
		}
	}

	/**
	 * Z_PK subquery of a question's answers; ANY skips the type clause.
	 */
	private QueryBuilder<ILPAnswer, Integer> answerQuery(ILPQuestion question, final AnswerType answerType)
			throws SchemaException {
		QueryBuilder<ILPAnswer, Integer> questionQueryBuilder = database.getAnswerDao().queryBuilder();
		questionQueryBuilder.selectColumns("Z_PK");
		try {
			if (answerType.equals(AnswerType.ANSWER_TYPE_ANY))
				questionQueryBuilder.where().eq("ZQUESTION", question.getPk());
			else
				questionQueryBuilder.where().eq("ZQUESTION", question.getPk()).and()
						.eq("ZTYPE", answerType.getCode());
			return questionQueryBuilder;
		} catch (SQLException e) {
			throw new SchemaException("Could not query answers of question: " + question, e);
		}
	}

	/**
	 * Answers of a type for a question, by number.
	 */
	public List<ILPAnswer> findAnswers(AnswerType answerType, AbstractCoreDataModel question) throws SchemaException {
		try {
			Where<ILPAnswer, Integer> exerciseQueryBuilder = database.getAnswerDao().queryBuilder()
					.orderBy("ZNUMBER", true).where().eq("ZQUESTION", question.getPk()).and()
					.eq("ZTYPE", answerType.getCode());
			return exerciseQueryBuilder.query();
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get answers with type: " + answerType
					+ " for question: " + question, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Answers of a type across every question of an exercise, by number.
	 */
	public List<ILPAnswer> findExerciseAnswers(AnswerType answerType, ILPExercise exercise) throws SchemaException {
		try {
			QueryBuilder<ILPQuestion, Integer> questionQueryBuilder = questionQuery(exercise);
			Where<ILPAnswer, Integer> exerciseQueryBuilder = database.getAnswerDao()
					.queryBuilder().orderBy("ZNUMBER", true).where().eq("ZTYPE", answerType.getCode())
					.and().in("ZQUESTION", questionQueryBuilder);
			return exerciseQueryBuilder.query();
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get answers with type: " + answerType
					+ " for exercise: " + exercise, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * User answers with text updated after since, over questions of the issue's exercises in a
	 * group, null or ANY meaning all. A null issue or date gives 0.
	 */
	public long countNewAnswers(ILPIssueDef issue, org.joda.time.DateTime since, ExerciseGroup exerciseGroup)
			throws SchemaException {
		if (issue == null || since == null)
			return 0;
		try {
			QueryBuilder<ILPQuestion, Integer> questionQueryBuilder = issueQuestionQuery(issue, exerciseGroup);
			PreparedQuery<ILPAnswer> preparedQuery = database.getAnswerDao().queryBuilder()
					.setCountOf(true).where().in("ZQUESTION", questionQueryBuilder).and()
					.gt("ZLASTUPDATE", since).and()
					.eq("ZTYPE", AnswerType.ANSWER_TYPE_USER.getCode()).and().isNotNull("ZTEXT")
					.prepare();
			return database.getAnswerDao().countOf(preparedQuery);
		} catch (java.sql.SQLException e) {
			String msg = ExceptionFormatter
					.formatWithCauseLines("Could not count answers of issue: " + issue.getIssueId(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Finds or creates the numbered answer, copying the question's reference. After creating a
	 * correct answer the question's cached answer collection is cleared so it reloads.
	 */
	public ILPAnswer getOrCreateAnswer(AnswerType type, Integer number, ILPQuestion question) throws SchemaException {
		ILPAnswer answer = findAnswer(type, number, question);
		if (answer == null) {
			answer = new ILPAnswer();
			answer.setNumber(number);
			answer.setQuestion(question);
			answer.setType(type.getCode());
			answer.setReference(question.getReference());
			try {
				database.getAnswerDao().create(answer);
				if (type.equals(AnswerType.ANSWER_TYPE_CORRECT))
					question.setAnswers(null);
			} catch (SQLException e) {
				throw new SchemaException("Could not create answer for question: " + question.getNumber());
			}
		}
		return answer;
	}

	/**
	 * Unnumbered form; a new answer gets number 0 and clears the question's cached answers.
	 */
	public ILPAnswer getOrCreateAnswer(AnswerType type, ILPQuestion question) throws SchemaException {
		ILPAnswer answer = findFirstAnswer(type, question);
		if (answer == null) {
			answer = new ILPAnswer();
			answer.setNumber(0);
			answer.setQuestion(question);
			answer.setType(type.getCode());
			answer.setReference(question.getReference());
			try {
				database.getAnswerDao().create(answer);
				question.setAnswers(null);
			} catch (SQLException e) {
				throw new SchemaException("Could not create answer for question: " + question.getNumber());
			}
		}
		return answer;
	}

	
	/**
	 * Hard-deletes answers of the type, ANY for all, on questions of exercises in the group,
	 * inside one transaction. Per question, links and sharings pointing at those answers go before
	 * the answers. For user answers the question's answered flag and the exercise's progress
	 * fields are reset. Errors are logged per question or exercise, so the transaction commits the
	 * rest.
	 */
	public void deleteAnswers(final ILPIssueDef def,
			final AnswerType answerType, final ExerciseGroup group) {
		try {
			TransactionManager.callInTransaction(database.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							// Clearing the cached collections makes the exercises and questions
							// load fresh from the database.
							def.setExercises(null);
							for (ILPExercise ex : def.getExercises()) {

								// group must not be null; ANY matches every exercise.
								if (group.equals(ExerciseGroup.EXERCISE_GROUP_ANY)
										|| ex.getExerciseGroup().equals(group)) {

									ex.setQuestions(null);
									for (ILPQuestion q : ex.getQuestions()) {
										try {
											QueryBuilder<ILPAnswer, Integer> aqb = answerQuery(
													q, answerType);

											DeleteBuilder<ILPLink, Integer> dlb = database
													.getLinkDao()
													.deleteBuilder();
											dlb.where().in("ZANSWER", aqb).prepare();
											dlb.delete();

											DeleteBuilder<ILPSharing, Integer> db = database
													.getSharingDao()
													.deleteBuilder();
											db.where().in("ZANSWER", aqb).prepare();
											db.delete();

											DeleteBuilder<ILPAnswer, Integer> dab = database
													.getAnswerDao()
													.deleteBuilder();
											if (answerType
													.equals(AnswerType.ANSWER_TYPE_ANY)) {
												dab.where().eq(
														"ZQUESTION",
														q.getPk()).prepare();
											} else {
												dab.where()
														.eq("ZQUESTION",
																q.getPk())
														.and()
														.eq("ZTYPE",
																answerType
																		.getCode())
														.prepare();
											}
											dab.delete();
										} catch (Exception e) {
											log.warn("Could not delete all answers of issue: "
													+ def, e);
										}

										q.setAnswers(null);
										if (answerType == AnswerType.ANSWER_TYPE_USER) {
											q.setAnswered(false);
										}
										try {
											database.getQuestionDao().update(q);
										} catch (java.sql.SQLException e) {
											log.error(
													"Could not prune answers of question with number: "
															+ q.getNumber(),
													e);
										}
									}
									ex.setQuestions(null);

									if (answerType == AnswerType.ANSWER_TYPE_USER) {
										ex.setProcessed(null);
										ex.setProcessedDate((org.joda.time.DateTime) null);
										ex.setLastAccess((org.joda.time.DateTime) null);
										ex.setRating(null);

									}
									try {
										database.getExerciseDao().update(ex);
									} catch (java.sql.SQLException e) {
										log.error(
												"Could not prune answers of exercise: "
														+ ex, e);
									}
								}
							}
							return null;
						}
					});
		} catch (java.sql.SQLException e1) {
			log.error("Could not prune answers of exercises in issue: "
					+ def.getIssueId(), e1);
		}
	}

	/**
	 * Soft-delete counterpart. The question's user answers are flagged deleted, their text cleared
	 * and update time stamped, and the questions are marked unanswered. answerType is read only
	 * for the exercise progress reset.
	 */
	public void markAnswersDeleted(final ILPIssueDef def,
			final AnswerType answerType, final ExerciseGroup group) {
		try {
			TransactionManager.callInTransaction(database.getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							def.setExercises(null);
							for (ILPExercise ex : def.getExercises()) {
								if (group.equals(ExerciseGroup.EXERCISE_GROUP_ANY)
										|| ex.getExerciseGroup().equals(group)) {
									ex.setQuestions(null);
									for (ILPQuestion q : ex.getQuestions()) {
										q.setAnswered(false);
										q.setAnswers(null);
										for (ILPAnswer a : q.getUserAnswers()) {
											a.setAnswerDeleted(true);
											a.setText(null);
											a.setLastUpdate(new Date());
											try {
												database.getAnswerDao().update(
														a);
											} catch (java.sql.SQLException e) {
												log.error(
														"Could not set answers deleted: "
																+ a, e);
											}
										}
										try {
											database.getQuestionDao().update(q);
										} catch (java.sql.SQLException e) {
											log.error(
													"Could not prune answers of question with number: "
															+ q.getNumber(),
													e);
										}
									}
									ex.setQuestions(null);

									if (answerType == AnswerType.ANSWER_TYPE_USER) {
										ex.setProcessed(null);
										ex.setProcessedDate((org.joda.time.DateTime) null);
										ex.setLastAccess((org.joda.time.DateTime) null);
										ex.setRating(null);

									}
									try {
										database.getExerciseDao().update(ex);
									} catch (java.sql.SQLException e) {
										log.error(
												"Could not prune answers of exercise: "
														+ ex, e);
									}
								}
							}
							return null;
						}
					});
		} catch (java.sql.SQLException e1) {
			log.error("Could not prune answers of exercises in issue: "
					+ def.getIssueId(), e1);
		}
	}

	/**
	 * Attributes with this exact key and value.
	 */
	private List<ILPAttribute> findAttributes(String key, String value) throws SchemaException {
		List<ILPAttribute> attributes = null;
		try {
			attributes = database.getAttributeDao()
					.queryBuilder()
					.where()
					.eq("ZKEY", key)
					.and().eq("ZVALUE", value).query();
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get attributes with key: "
					+ key + " and value: " + value, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
		return attributes;
	}

	
	
	/**
	 * Properties with this key on the course, for every target.
	 */
	public List<ILPProperty> findProperties(String key, ILPCourseDef course) throws SchemaException {
		List<ILPProperty> properties = null;
		try {
			properties = database.getPropertyDao().queryBuilder().where()
					.eq("ZKEY", key).and()
					.eq("ZCOURSE", course.getPk()).query();
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get properties with key: " + key
					+ " of course: "						
					+ course, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
		return properties;
	}

	/**
	 * Property for key, course and target; duplicates give the first with a warning.
	 */
	public ILPProperty findProperty(String key, ILPCourseDef course,
			TargetType targetType) throws SchemaException {
		ILPProperty property = null;
		try {
			List<ILPProperty> properties = database.getPropertyDao()
					.queryBuilder().where().eq("ZKEY", key).and()
					.eq("ZCOURSE", course.getPk())
					.and().eq("ZTARGET", targetType.getCode()).query();
			property = uniqueOrFirst(properties);
		}  catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get property with key: " + key
					+ " of course: "						
					+ course+", targetType: " + targetType.name(), e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
		return property;
	}

	/**
	 * Classifications of the type linked to topics of the course: a left join to the
	 * topic-classification join table filtered by the course's topic keys, with distinct. A
	 * non-blank language sets a second where() with type and language.
	 */
	private List<ILPClassification> findCourseTopicClassifications(
			ILPClassification.ClassificationType type, ILPCourseDef course, String lang) throws SchemaException {		
		List<ILPClassification> list = null;
		try {
			QueryBuilder<ILPClassification, Integer> qbClassification = typedClassificationQuery(type);
			if (StringUtils.isNoneBlank(lang)) {
				qbClassification.where().eq("ZTYPE", type.getCode()).and().eq("ZLANGUAGECODE", lang);
			}
		
			QueryBuilder<ILPTopic, Integer> qbTopics = buildCourseTopicQuery(course, (ILPTopic.TopicType) null);
								
			QueryBuilder<ILPTopic_Classification, Integer> qbTopicClassification = database.getTopicClassificationDao().queryBuilder();
			qbTopicClassification.where().in("Z_13TOPICS", qbTopics.query());
			qbClassification.leftJoin(qbTopicClassification);
			list = qbClassification.distinct().query();		
		} catch (Exception e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topic classifications with type: "						
					+ type
					+ " and course: " + course, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
		return list;
	}
	
	/**
	 * Union of the per-course classifications without duplicates by equals, sorted by name; pairs
	 * where a name is null compare as equal.
	 */
	public List<ILPClassification> findClassificationsForCourses(
			ILPClassification.ClassificationType type, List<ILPCourseDef> courses, String lang) throws SchemaException {
		List<ILPClassification> list = null;
		try {
			Set<ILPClassification> classificationSet = new HashSet<ILPClassification>(10);
			for (ILPCourseDef course : courses) {
				List<ILPClassification> tmpList = findCourseTopicClassifications(type, course, lang);
				classificationSet.addAll(tmpList);
			}
			
	        // Convert Set to List.
	        list = new ArrayList<ILPClassification>(classificationSet);
	        
	        Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByName((ILPClassification) o1, (ILPClassification) o2);
                }

                public int compareByName(ILPClassification cls1, ILPClassification cls2) {
                    return (cls1 != null && cls1.getName() != null && cls2 != null && cls2.getName() != null) ? cls1
                            .getName().compareTo(cls2.getName()) : 0;
                }
            });
		} catch (Exception e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get topic classifications with type: "						
					+ type, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
		return list;
	}
	
	
	/**
	 * Classifications of the type linked to the issue's exercises in the group, sorted by name,
	 * through a left join on the exercise-classification join table.
	 */
	public List<ILPClassification> findIssueExerciseClassifications(
			ILPClassification.ClassificationType type, ILPIssueDef issue, ExerciseGroup group) throws SchemaException {		
		List<ILPClassification> list = null;		
		try {			
			QueryBuilder<ILPClassification, Integer> qbClassification = database.getClassificationDao().queryBuilder();
			qbClassification.orderBy("ZNAME", true).where().eq("ZTYPE", type.getCode());
					
			QueryBuilder<ILPExercise, Integer> qbExercises = buildExerciseQuery(issue, group); 
								
			QueryBuilder<ILPExercise_Classification, Integer> qbExerciseClassification = database.getExerciseClassificationDao().queryBuilder();
			qbExerciseClassification.where().in("Z_EXERCISES", qbExercises.query());
			qbClassification.leftJoin(qbExerciseClassification);
			list = qbClassification.distinct().query();
		}  catch (Exception e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercise classifications with type: "						
					+ type
					+ " and issue: " + issue, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
		return list;
	}
	
	/**
	 * Same over the course's exercises in the group.
	 */
	public List<ILPClassification> findCourseExerciseClassifications(
			ILPClassification.ClassificationType type, ILPCourseDef course, ExerciseGroup group) throws SchemaException {		
		List<ILPClassification> list = null;		
		try {			
			QueryBuilder<ILPClassification, Integer> qbClassification = database.getClassificationDao().queryBuilder();
			qbClassification.orderBy("ZNAME", true).where().eq("ZTYPE", type.getCode());
					
			QueryBuilder<ILPExercise, Integer> qbExercises = exercisesOfCourseQuery(course, group); 
								
			QueryBuilder<ILPExercise_Classification, Integer> qbExerciseClassification = database.getExerciseClassificationDao().queryBuilder();
			qbExerciseClassification.where().in("Z_EXERCISES", qbExercises.query());
			qbClassification.leftJoin(qbExerciseClassification);
			list = qbClassification.distinct().query();
		}  catch (Exception e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get exercise classifications with type: "						
					+ type
					+ " and issue: " + course, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
		return list;
	}
	
	/**
	 * Exercises of the course with a defined difficulty; firstOnly limits the result to one row.
	 * Failures give an empty list.
	 */
	public List<ILPExercise> findExercises(ILPCourseDef course, boolean firstOnly) {
		List<ILPExercise> list = new ArrayList<ILPExercise>();
		try {
			Where<ILPExercise, Integer> where;
			if (firstOnly) {
				where = exercisesOfCourseQuery(course, (ExerciseGroup) null).limit(1L).where();
			} else {
				where = exercisesOfCourseQuery(course, (ExerciseGroup) null).where();
			}
			where.in("ZISSUE", buildIssueQuery(course).query());
			
			// only exercises with a defined difficulty
			where.ne("ZDIFFICULTY",  ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED.getCode());
			where.and().isNotNull("ZDIFFICULTY");			
			
			// join the issue filter with the difficulty conditions
			where.and(2);
			list = where.query();
		} catch (Exception e) {
			log.warn("Could not fetch exercises for course: " + course, e);
		}
		return list;
	}
	
	/**
	 * Classification by type and exact name, optionally within a mandant; a null name gives null.
	 */
	public ILPClassification findClassificationByName(ClassificationType type, String name, String mandantId) throws SchemaException {		
		if (name == null) {
			return null;
		}
		ILPClassification classification = null;
		try {
			SelectArg nameArg = new SelectArg();
			Where<ILPClassification, Integer> where = database
					.getClassificationDao().queryBuilder()
					.where().eq("ZTYPE", type.getCode()).and()
					.eq("ZNAME", nameArg);			
			nameArg.setValue(name);
			if (StringUtils.isNotBlank(mandantId)) {
				where.and().eq("ZMANDANTID", mandantId);
			}
			classification = uniqueOrFirst(where.query());
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ " and tag: " + name, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
		return classification;
	}
	
	/**
	 * Classifications of the type for every mandant and language.
	 */
	public List<ILPClassification> findClassifications(ClassificationType type) throws SchemaException {
		return listClassifications(type, null, null);
	}
	
	/**
	 * Failures are logged and give an empty list.
	 */
	public List<ILPClassification> listClassifications(ClassificationType type, String mandantId, String lang) {
		List<ILPClassification> list = new ArrayList<ILPClassification>();
		try {
			Where<ILPClassification, Integer> where = database
					.getClassificationDao().queryBuilder().where()
					.eq("ZTYPE", type.getCode());
			if (StringUtils.isNotBlank(mandantId)) {
				where.and().eq("ZMANDANTID", mandantId);
			}
			if (StringUtils.isNotBlank(lang)) {
				where.and().eq("ZLANGUAGECODE", lang);
			}
			list = where.query();
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ " and mandantId: " + mandantId, e);
			log.error(msg, e);
		}
		return list;
	}
		
	/**
	 * Loads every classification of the topic and compares type code and name in memory.
	 */
	public ILPClassification findTopicClassificationByName(ClassificationType type, String name, ILPTopic topic) throws SchemaException {		
		try {
			List<ILPClassification> list = database.findClassificationsByTopic(topic);
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode() && cl.getName().equals(name)) {
					return cl;
				}
			}
			return null;
		}  catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ ", name: " + name, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
	}
	
	/**
	 * All classifications linked to the topic.
	 */
	public List<ILPClassification> findTopicClassifications(ILPTopic topic) throws SchemaException {		
		try {
			return database.findClassificationsByTopic(topic);
		}  catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classifications of topic: " + topic, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
	}
	
	/**
	 * In-memory match by type and name over the exercise's classifications.
	 */
	public ILPClassification findExerciseClassificationByName(ClassificationType type, String name, ILPExercise exercise) throws SchemaException {
		try {
			List<ILPClassification> list = database.findClassificationsByExercise(exercise);			
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode() && cl.getName().equals(name)) {
					return cl;
				}
			}
			return null;
		}  catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ ", name: " + name, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
	}
	
	/**
	 * First classification of the exercise with this type, or null.
	 */
	public ILPClassification findExerciseClassificationOfType(ClassificationType type, ILPExercise exercise) throws SchemaException {
		try {
			List<ILPClassification> list = database.findClassificationsByExercise(exercise);			
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode()) {
					return cl;
				}
			}
			return null;
		}  catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
	}
	
	
	public List<ILPClassification> findExerciseClassifications(ILPExercise exercise) throws SchemaException {
		try {
			return database.findClassificationsByExercise(exercise);
		}  catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classifications of exercise: "						
					+ exercise, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
	}
	
	/**
	 * In-memory match by type and name over the course's classifications.
	 */
	public ILPClassification findCourseClassificationByName(ClassificationType type, String name, ILPCourseDef course) throws SchemaException {		
		try {
			List<ILPClassification> list = database.findClassificationsByCourse(course);			
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode() && cl.getName().equals(name)) {
					return cl;
				}
			}
			return null;
		}  catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ ", name: " + name
					+ " for course: " + course, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
	}
	
	/**
	 * Match over classifications of the issue's exercises in the group.
	 */
	public ILPClassification findIssueClassificationByName(ClassificationType type, String name, ILPIssueDef issue, ExerciseGroup group) throws SchemaException {		
		try {
			List<ILPClassification> list = findIssueExerciseClassifications(type, issue, group);			
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode() && cl.getName().equals(name)) {
					return cl;
				}
			}
			return null;
		}  catch (Exception e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ ", name: " + name
					+ " for issue: " + issue, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
	}
	
	/**
	 * Match over classifications of the course's exercises in the group.
	 */
	public ILPClassification findCourseExerciseClassificationByName(ClassificationType type, String name, ILPCourseDef course, ExerciseGroup group) throws SchemaException {		
		try {
			List<ILPClassification> list = findCourseExerciseClassifications(type, course, group);			
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode() && cl.getName().equals(name)) {
					return cl;
				}
			}
			return null;
		}  catch (Exception e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ ", name: " + name
					+ " for course: " + course, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
	}
	
	/**
	 * Filters the course's classifications by type in memory.
	 */
	public List<ILPClassification> findCourseClassificationsOfType(ClassificationType type, ILPCourseDef course) throws SchemaException {
		List<ILPClassification> list = null;
		try {
			list = database.findClassificationsByCourse(course);

			List<ILPClassification> newList = new ArrayList<ILPClassification>();
			for (ILPClassification cl : list) {
				if (cl.getType() == type.getCode()) {
					newList.add(cl);
				}
			}
			list = newList;
		}  catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with type: "						
					+ type
					+ " for course: " + course, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
		return list;
	}
	
	/**
	 * Primary-key lookup with the key given as text.
	 */
	public ILPClassification findClassificationByPk(String pk) throws SchemaException {		
		try {
			List<ILPClassification> list = database.getClassificationDao().queryBuilder().orderBy("ZNAME",true).where().eq("Z_PK", pk).query();
			return firstOrNull(list);
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get classification with pk: " + pk, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	/**
	 * Z_PK subquery of classifications of one type.
	 */
	private QueryBuilder<ILPClassification, Integer> typedClassificationQuery(ClassificationType type) throws SchemaException {
		QueryBuilder<ILPClassification, Integer> qb = database.getClassificationDao().queryBuilder();
		qb.selectColumns("Z_PK");
		try {
			qb.where().eq("ZTYPE", type.getCode());
		} catch (java.sql.SQLException e) {
			throw new SchemaException("Could not query classification", e);
		}
		return qb;
	}

	/**
	 * Z_PK subquery of classifications with an exact name.
	 */
	private QueryBuilder<ILPClassification, Integer> classificationNameQuery(String name) throws SchemaException {
		QueryBuilder<ILPClassification, Integer> qb = database.getClassificationDao().queryBuilder();
		qb.selectColumns("Z_PK");
		try {
			qb.where().eq("ZNAME", name);
		} catch (java.sql.SQLException e) {
			throw new SchemaException("Could not query classification", e);
		}
		return qb;
	}
	
	/**
	 * Removes the course-classification link and deletes the classification when no course links
	 * it any more.
	 */
	public void unlinkClassification(ILPClassification classification,
			ILPCourseDef course) {
		try {
			DeleteBuilder<?, ?> unlinkBuilder = database.getCourseDefClassificationDao().deleteBuilder();
			unlinkBuilder.where()
					.eq("Z_4CLASSIFICATIONS2", classification.getPk()).and()
					.eq("Z_5COURSES", course.getPk()).prepare();
			unlinkBuilder.delete();

			if (database.getCourseDefClassificationDao().queryBuilder().where()
					.eq("Z_4CLASSIFICATIONS2", classification.getPk()).query()
					.size() == 0) {
				database.getClassificationDao().delete(classification);
			}
		} catch (java.sql.SQLException e) {
			log.error(
					"Could not unlink/delete classification classification: "
							+ classification + " from course: " + course, e);
		}
	}
	
	/**
	 * Text key parsed as an integer; a key that does not parse, or a failing lookup, gives null.
	 */
	public ILPClassification findClassificationByPkText(String pk) {
		try {
			Integer nPk = Integer.valueOf(pk);
			ILPClassification classification = database.getClassificationDao()
					.queryForId(nPk);
			return classification;
		} catch (java.lang.NumberFormatException e) {
			log.error(
					"Could not fetch classification by pk, pk is not a valid integer: "
							+ pk, e);
		} catch (java.sql.SQLException e2) {
			log.error("Could not fetch classification by pk: " + pk, e2);
		}
		return null;
	}
	
	/**
	 * Group by exact name; a null name gives null.
	 */
	public ILPGroup findGroupByName(String name) throws SchemaException {
		if (name == null) {
			return null;
		}
		ILPGroup group = null;
		try {
			List<ILPGroup> groups = database.getGroupDao()
					.queryBuilder()
					.where()
					.eq("ZNAME", name)
					.query();
			group = uniqueOrFirst(groups);
		}  catch (Exception e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get groups with name: "						
					+ name, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
		return group;
	}
	
	/**
	 * Group ids are stored encoded, so the id is encoded with CourseSettings.encodeGroupId before
	 * the lookup.
	 */
	public ILPGroup findGroupByGroupId(String groupId) throws SchemaException {
		if (groupId == null) {
			return null;
		}
		String groupIdEnc = CourseSettings.getInstance().encodeGroupId(groupId, (ILPGroup) null);
		ILPGroup group = null;
		try {
			List<ILPGroup> groups = database.getGroupDao()
					.queryBuilder()
					.where()
					.eq("ZGROUPID", groupIdEnc)
					.query();
			group = uniqueOrFirst(groups);
		}  catch (Exception e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get groups with name: "						
					+ groupId, e);
			log.error(msg, e);
			throw new SchemaException(msg, e);
		} 
		return group;
	}
	
	/**
	 * Groups of the sharing transaction through the join table, without repeats or nulls; failures
	 * give an empty list.
	 */
	public List<ILPGroup> findTransactionGroups(ILPSharingTransaction transaction) {
		List<ILPGroup> list = new ArrayList<ILPGroup>();
		try {
			List<ILPSharingTransaction_Group> groupTransactions = database
					.getSharingTransactionGroupDao()
					.queryBuilder()
					.where()
					.eq("Z_SHARINGTRANSACTIONS",
							transaction.getPk()).query();
			if (groupTransactions != null) {
				for (ILPSharingTransaction_Group sourceGroup : groupTransactions) {
					if (!list.contains(sourceGroup.getILPGroup())) {
						ILPGroup group = sourceGroup
								.getILPGroup();
						if (group != null) {
							list.add(group);
						}
					}
				}
			}
		} catch (SQLException e) {
			log.error("Could not fetch groups for transaction", e);
		}

		return list;
	}


    /**
     * Membership row of the user in the group. Null arguments, no row or a failure give null;
     * several rows give the first with a warning.
     */
    public ILPGroup_User findGroupUser(ILPGroup group, ILPUser user) {
        if (group == null || user == null) {
            return null;
        }
        Where<ILPGroup_User, Integer> where = database.getGroupUserDao().queryBuilder().where();
        List<ILPGroup_User> list;
        try {
            where.eq("Z_GROUPS", group.getPk()).and().eq("Z_USERS", user.getPk());
            list = where.query();
            if (list.size() > 1) {
                log.warn("More than one group_user found. Return the first.");
                return list.get(0);
            } else if (list.size() == 1) {
                return list.get(0);
            }
        } catch (Exception e) {
            log.error("Could not fetch GroupUser wirh user: " + user + ", and group: " + group, e);
            return null;
        }
        return null;
    }

    /**
     * Groups the user does not administer whose member state is pending; a null user or a failure
     * gives null.
     */
    public List<ILPGroup> findPendingGroups(ILPUser user) {
        List<ILPGroup> pendingGroupList = null;
        if (user == null) {
            return null;
        }
        try {
            pendingGroupList = database.getGroupDao().queryBuilder().where().ne("ZADMIN", user.getPk()).and()
                    .eq("ZGROUPMEMBERSTATE", ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_PENDING.getCode()).query();
        } catch (Exception e) {
            log.error("Could not fetch pending groups by " + user.getUserID(), e);
            return pendingGroupList;
        }
        return pendingGroupList;
    }

    /**
     * All groups by name; a failure gives an empty list.
     */
    public List<ILPGroup> findAllGroups() {
        List<ILPGroup> groupList = new ArrayList<>();
        try {
            QueryBuilder<ILPGroup, Integer> queryBuilder = database.getGroupDao().queryBuilder();
            groupList = queryBuilder.orderBy("ZNAME", true).query();
        } catch (SQLException e) {
            log.error("Could not fetch all groups", e);
        }
        return groupList;
    }

    /**
     * Courses granted to the group; a failure gives null.
     */
    public List<ILPCourseDef> findGrantedCourses(ILPGroup group) {
        try {
            return database.findCoursesByGroup(group);
        } catch (Exception e) {
            ErrorLog.logException("Could not fetch granted courses for group " + group, e);
        }
        return null;
    }

    /**
     * Courses of all groups of the transaction, concatenated with repeats kept; any failure gives
     * null.
     */
    public List<ILPCourseDef> findGrantedCoursesForTransaction(ILPSharingTransaction transaction) {
        List<ILPCourseDef> courses = new ArrayList<>();
        try {
            for (ILPGroup group : transaction.getGroups()) {
                courses.addAll(database.findCoursesByGroup(group));
            }
        } catch (Exception e) {
            log.error("Could not fetch granted courses for sharingTransaction " + transaction, e);
            courses = null;
        }
        return courses;
    }

    /**
     * Counts the groups the session user administers with open admin state; no user gives 0.
     */
    public int countCurrentUserGroups() {
        ILPUser user = BookSession.getInstance().getCurrentUser();
        List<ILPGroup> userGroups = findOwnedGroups(user);
        if (userGroups != null) {
            return userGroups.size();
        }
        return 0;
    }

    public List<ILPGroup> findOwnedGroups(ILPUser user) {
        return queryGroupsByAdmin(user, true);
    }

    /**
     * withState limits the result to open admin state. A null user or a failure gives null.
     */
    private List<ILPGroup> queryGroupsByAdmin(ILPUser user, boolean withState) {
        List<ILPGroup> ownedGroupList = null;
        if (user == null) {
            return null;
        }
        try {
            if (withState) {
                ownedGroupList = database.getGroupDao().queryBuilder().where().eq("ZADMIN", user.getPk()).and()
                        .eq("ZGROUPADMINSTATE", ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_OPEN.getCode()).query();
            } else {
                ownedGroupList = database.getGroupDao().queryBuilder().where().eq("ZADMIN", user.getPk()).query();
            }
        } catch (Exception e) {
            log.error("Could not fetch owned groups by userId: " + user.getUserID(), e);
        }
        return ownedGroupList;
    }

    public List<ILPGroup> findMemberGroups(ILPUser user) {
        List<ILPGroup> memberGroupList = null;
        if (user == null) {
            return null;
        }
        try {
            memberGroupList = database.findGroupsByUser(user);
        } catch (Exception e) {
            log.error("Could not fetch member groups by userId: " + user.getUserID(), e);
        }
        return memberGroupList;
    }

    /**
     * Text key parsed as an integer; a key that does not parse or a failing lookup gives null.
     */
    public ILPGroup findGroupByPk(String p) {
        Integer integerPk;
        try {
            integerPk = Integer.valueOf(p);
            return database.getGroupDao().queryForId(integerPk);
        } catch (NumberFormatException e) {
            log.error("Could not fetch group by pk, pk is not a valid integer: " + p, e);
            return null;
        } catch (SQLException e) {
            log.error("Could not fetch group by pk: " + p, e);
            return null;
        }
    }

    /**
     * Group by invite code; a null code or a failure gives null.
     */
    public ILPGroup findGroupByInviteCode(String inviteCode) {
        if (inviteCode == null) {
            return null;
        }
        try {
            QueryBuilder<ILPGroup, Integer> queryBuilder = database.getGroupDao().queryBuilder();
            return uniqueOrFirst(queryBuilder.where().eq("ZINVITECODE", inviteCode).query());
        } catch (Exception e) {
            String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get groups by inviteCode: " + inviteCode, e);
            log.error(errorMessage, e);
        }
        return null;
    }

    /**
     * Groups the user administers that have no admin state, by name.
     */
    public List<ILPGroup> findGroupsWithoutAdminState(ILPUser user) {
        List<ILPGroup> groupList = new ArrayList<>();
        try {
            QueryBuilder<ILPGroup, Integer> queryBuilder = database.getGroupDao().queryBuilder();
            groupList = queryBuilder.orderBy("ZNAME", true).where().eq("ZADMIN", user.getPk()).and()
                    .isNull("ZGROUPADMINSTATE").query();
        } catch (SQLException e) {
            log.error("Could not fetch groups", e);
        }
        return groupList;
    }

    /**
     * Removes course links, member links and transaction links before deleting the group row; an
     * error is logged and ends the sequence.
     */
    public void deleteGroup(ILPGroup group) {
        try {
            for (ILPCourseDef course : group.getGrantedCourses()) {
                unlinkCourseFromGroup(group, course);
            }
            for (ILPUser user : group.getMembers()) {
                unlinkUserFromGroup(group, user);
            }
            deleteGroupTransactionLinks(group.getPk());
            database.getGroupDao().delete(group);
        } catch (Exception e) {
            log.error("Could not delete the group: " + group, e);
        }
    }

    public void unlinkCourseFromGroup(ILPGroup group, ILPCourseDef course) {
        try {
            DeleteBuilder<ILPCourseDef_Group, Integer> deleteBuilder = database.getCourseDefGroupDao().deleteBuilder();
            deleteBuilder.where().eq("Z_FKGROUPS", group.getPk()).and().eq("Z_FKCOURSES", course.getPk()).prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            log.error("Could not unlink group: " + group + " from course: " + course, e);
        }
    }

    private void deleteGroupTransactionLinks(int pk) {
        try {
            DeleteBuilder<ILPSharingTransaction_Group, Integer> deleteBuilder = database.getSharingTransactionGroupDao().deleteBuilder();
            deleteBuilder.where().eq("Z_GROUPS", pk).prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            log.error("Could not delete transaction group relation", e);
        }
    }

    /**
     * An empty user id is refused with null; otherwise a user with the current creation time is
     * inserted.
     */
    public ILPUser createUser(String userId) throws SQLException {
        if (StringUtils.isEmpty(userId)) {
            log.error("Cannot create current license user without userId");
            return null;
        }
        ILPUser newCurrentUser = new ILPUser(userId);
        newCurrentUser.setCreationDate(new org.joda.time.DateTime());
        database.getUserDao().create(newCurrentUser);
        return newCurrentUser;
    }

    /**
     * All users; null on failure.
     */
    public List<ILPUser> findAllUsers() {
        try {
            QueryBuilder<ILPUser, Integer> queryBuilder = database.getUserDao().queryBuilder();
            return queryBuilder.query();
        } catch (SQLException e) {
            log.error("Could not fetch all users", e);
        }
        return null;
    }

    /**
     * Users of the group; null on failure.
     */
    public List<ILPUser> findUsersOfGroup(ILPGroup group) {
        try {
            return database.findUsersByGroup(group);
        } catch (Exception e) {
            log.error("Could not fetch users for group " + group, e);
        }
        return null;
    }

    /**
     * Z_PK compared with the text key.
     */
    public ILPUser findUserByPk(String userPk) {
        try {
            QueryBuilder<ILPUser, Integer> queryBuilder = database.getUserDao().queryBuilder();
            return firstOrNull(queryBuilder.where().eq("Z_PK", userPk).query());
        } catch (Exception e) {
            log.error("Could not fetch user with pk: " + userPk, e);
        }
        return null;
    }

    /**
     * A null or empty id gives null.
     */
    public List<ILPUser> findUsersByUserId(String userId) throws SchemaException {
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        try {
            QueryBuilder<ILPUser, Integer> queryBuilder = database.getUserDao().queryBuilder();
            return queryBuilder.where().eq("ZUSERID", userId).query();
        } catch (SQLException e) {
            String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get users with user ids: " + userId, e);
            log.error(errorMessage, e);
            throw new SchemaException(errorMessage, e);
        }
    }

    /**
     * First user with this id.
     */
    public ILPUser findUserByUserId(String userId) throws SchemaException {
        List<ILPUser> users = findUsersByUserId(userId);
        return firstOrNull(users);
    }

    /**
     * First user with this cloud id; a null or empty id gives null.
     */
    public ILPUser findUserByCloudId(String cloudId) throws SchemaException {
        if (cloudId == null || cloudId.isEmpty()) {
            return null;
        }
        try {
            QueryBuilder<ILPUser, Integer> queryBuilder = database.getUserDao().queryBuilder();
            return firstOrNull(queryBuilder.where().eq("ZCLOUDID", cloudId).query());
        } catch (SQLException e) {
            String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get user with cloud id: " + cloudId, e);
            log.error(errorMessage, e);
            throw new SchemaException(errorMessage, e);
        }
    }

    /**
     * Deletes the membership row of the user in the group.
     */
    private void unlinkUserFromGroup(ILPGroup group, ILPUser user) {
        try {
            DeleteBuilder<ILPGroup_User, Integer> deleteBuilder = database.getGroupUserDao().deleteBuilder();
            deleteBuilder.where().eq("Z_GROUPS", group.getPk()).and().eq("Z_USERS", user.getPk()).prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            log.error("Could not unlink group: " + group + " from user: " + user, e);
        }
    }

    /**
     * Moves group memberships, transaction links and administered groups from each old user to
     * correctUser, then deletes the old user. The loop runs outside a transaction; a failure stops
     * it and keeps the users already merged.
     */
    public void mergeUsers(List<ILPUser> oldUsers, ILPUser correctUser) {
        try {
            for (ILPUser user : oldUsers) {
                log.warn("Merge user " + user + " to " + correctUser);
                for (ILPGroup_User groupUser : database.getGroupUserDao().queryBuilder().where().eq("Z_USERS", user.getPk()).query()) {
                    groupUser.setUser(correctUser);
                    database.getGroupUserDao().update(groupUser);
                }
                for (ILPSharingTransaction_User transactionUser : database.getSharingTransactionUserDao().queryBuilder().where().eq("Z_USERS", user.getPk()).query()) {
                    transactionUser.setUser(correctUser);
                    database.getSharingTransactionUserDao().update(transactionUser);
                }
                // Every group the user administers is reassigned, whatever its admin state.
                List<ILPGroup> ownedGroups = queryGroupsByAdmin(user, false);
                if (ownedGroups != null && !ownedGroups.isEmpty()) {
                    for (ILPGroup group : ownedGroups) {
                        group.setAdmin(correctUser);
                        database.getGroupDao().update(group);
                    }
                }
                database.getUserDao().delete(user);
                log.info("Update user " + user + " with " + correctUser);
            }
        } catch (Exception e) {
            log.error("Could not update old users with new user: " + correctUser, e);
        }
    }

    /**
     * Text key parsed as an integer before the lookup.
     */
    public ILPSharing findSharingByPk(String sharingPkString) {
        try {
            int pk = Integer.valueOf(sharingPkString);
            return database.getSharingDao().queryForId(pk);
        } catch (SQLException e) {
            log.error("Could not fetch transaction with pk " + sharingPkString, e);
        }
        return null;
    }

    /**
     * Uses the given sharing id, or a new random upper-case UUID when it is empty, with the
     * current creation time.
     */
    public ILPSharing createSharing(String sharingId) throws SQLException {
        ILPSharing newSharing = new ILPSharing();
        newSharing.setCreationDate(new org.joda.time.DateTime());
        if (!StringUtils.isEmpty(sharingId)) {
            newSharing.setSharingID(sharingId);
        } else {
            newSharing.setSharingID(UUID.randomUUID().toString().toUpperCase());
        }
        database.getSharingDao().create(newSharing);
        return newSharing;
    }

    /**
     * All sharing transactions; null on failure.
     */
    public List<ILPSharingTransaction> findAllSharingTransactions() {
        try {
            return database.getSharingTransactionDao().queryForAll();
        } catch (SQLException e) {
            log.error("Could not fetch all sharing transactions", e);
        }
        return null;
    }

    /**
     * Ids of every transaction; empty when the fetch fails.
     */
    public List<String> findAllSharingTransactionIds() {
        List<ILPSharingTransaction> transactions = findAllSharingTransactions();
        List<String> transactionIdList = new ArrayList<>();
        if (transactions != null) {
            for (ILPSharingTransaction transaction : transactions) {
                transactionIdList.add(transaction.getTransactionID());
            }
        }
        return transactionIdList;
    }

    /**
     * Text key parsed as an integer before the lookup.
     */
    public ILPSharingTransaction findSharingTransactionByPk(String transactionPakString) {
        try {
            int pk = Integer.valueOf(transactionPakString);
            return database.getSharingTransactionDao().queryForId(pk);
        } catch (SQLException e) {
            log.error("Could not fetch transaction with pk " + transactionPakString, e);
        }
        return null;
    }

    /**
     * Transactions neither deleted nor unsent; null on failure.
     */
    public List<ILPSharingTransaction> findActiveSharingTransactions() {
        List<ILPSharingTransaction> transactions;
        try {
            QueryBuilder<ILPSharingTransaction, Integer> queryBuilder = database.getSharingTransactionDao().queryBuilder();
            transactions = queryBuilder.where().ne("ZTRANSACTIONSTATE", TransactionState.TRANSACTION_STATE_DELETED.getCode()).and()
                    .ne("ZTRANSACTIONSTATE", TransactionState.TRANSACTION_STATE_UNSENT.getCode())
                    .query();
        } catch (Exception e) {
            log.error("Could not fetch all non deleted sharing transactions", e);
            return null;
        }
        return transactions;
    }

    /**
     * Sharing by id; a null id or a failure gives null.
     */
    public ILPSharing findSharingById(String sharingId) {
        if (sharingId == null) {
            log.error("Rejecting attempt to fetch sharing with emtpy sharingId");
            return null;
        }
        try {
            QueryBuilder<ILPSharing, Integer> queryBuilder = database.getSharingDao().queryBuilder();
            return uniqueOrFirst(queryBuilder.where().eq("ZSHARINGID", sharingId).query());
        } catch (Exception e) {
            log.error("Could  not fetch sharing with id " + sharingId, e);
            return null;
        }
    }

    /**
     * Transaction by id; a failure gives null.
     */
    public ILPSharingTransaction findSharingTransactionById(String transactionId) {
        List<ILPSharingTransaction> transactions = new ArrayList<>();
        try {
            QueryBuilder<ILPSharingTransaction, Integer> queryBuilder = database.getSharingTransactionDao().queryBuilder();
            return uniqueOrFirst(queryBuilder.where().eq("ZTRANSACTIONID", transactionId).query());
        } catch (Exception e) {
            log.error("Could not fetch sharing transaction with id" + transactionId, e);
        }
        return null;
    }

    /**
     * Newest unsent transaction owned by the session user; null without a user or on failure.
     */
    public ILPSharingTransaction findNewestUnsentTransaction() {
        try {
            ILPUser user = BookSession.getInstance().getCurrentUser();
            if (user == null)
                return null;
            int userPk = user.getPk();
            QueryBuilder<ILPSharingTransaction, Integer> queryBuilder = database.getSharingTransactionDao().queryBuilder();
            return uniqueOrFirst(queryBuilder.orderBy("ZCREATIONDATE", false).where().eq("ZTRANSACTIONSTATE", TransactionState.TRANSACTION_STATE_UNSENT.getCode()).and().eq("ZOWNER", userPk).query());
        } catch (SQLException e) {
            log.error("Could not fetch newest sharing transaction", e);
        }
        return null;
    }

    /**
     * Issues are cleaned first, then courses.
     */
    public void removeEmptyRecords() {
        deleteEmptyIssues();
        deleteEmptyCourses();
    }

    /**
     * Deletes issues with neither a course nor an issue id.
     */
    private void deleteEmptyIssues() {
        try {
            DeleteBuilder<ILPIssueDef, Integer> deleteBuilder = database.getIssueDefDao().deleteBuilder();
            deleteBuilder.where().isNull("ZCOURSE").and().isNull("ZISSUEID").prepare();
            int deletedRecords = deleteBuilder.delete();
            if (deletedRecords > 0) {
                log.info("Deleted " + deletedRecords + " empty issues without a course");
            }
        } catch (Exception e) {
            log.error("Could not delete empty issues", e);
        }
    }

    /**
     * Deletes courses with neither a mandant nor a SKU.
     */
    private void deleteEmptyCourses() {
        try {
            DeleteBuilder<ILPCourseDef, Integer> deleteBuilder = database.getCourseDefDao().deleteBuilder();
            deleteBuilder.where().isNull("ZMANDANTID").and().isNull("ZSKU").prepare();
            int deletedRecords = deleteBuilder.delete();
            if (deletedRecords > 0) {
                log.info("Deleted " + deletedRecords + " empty courses without mandant and sku");
            }
        } catch (Exception e) {
            log.error("Could not delete empty courses", e);
        }
    }

    /**
     * Clears the last sync date on each issue of the loaded courses from findCourses, in one
     * transaction; courses that are not loaded keep their dates.
     */
    public void resetCloudSyncDates() {
        try {
            log.info("Reset all last cloud sync dates on issues");
            TransactionManager.callInTransaction(database.getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            for (ILPCourseDef course : findCourses()) {
                                for (ILPIssueDef issue : course.getIssues()) {
                                    issue.setLastSync((Date) null);
                                    database.getIssueDefDao().update(issue);
                                }
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            log.error("Could not reset cloud sync dates on issues", e);
        }
    }

    /**
     * Migrate notes that are not side notes but have a contentType value in
     * database
     */
    public void fixNoteContentTypes() {
        // Clears the content type on notes that are not side notes, with all updates in one
        // transaction; nothing to change returns early.
        QueryBuilder<ILPNote, Integer> queryBuilder = database.getNoteDao().queryBuilder();
        try {
            final List<ILPNote> notes = queryBuilder.where().ne("ZTYPE", NoteType.NOTE_TYPE_SIDENOTE.getCode()).and().isNotNull("ZCONTENTTYPE").query();
            if (notes.isEmpty()) {
                return;
            }
            log.info("Found total " + notes.size() + " with inappropriate content type. Set them to null");
            TransactionManager.callInTransaction(database.getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            for (ILPNote note : notes) {
                                note.setContentType(null);
                                database.getNoteDao().update(note);
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            log.error("Could not fix content type", e);
        }
    }

    /**
     * Migrate notes with inappropriate color indexes and reset their alpha
     * values
     */
    public void fixNoteColorIndexes() {
        // Clears color index and alpha on annotated-image and summary notes that still have an
        // index, in one transaction.
        QueryBuilder<ILPNote, Integer> queryBuilder = database.getNoteDao().queryBuilder();
        String[] annotationTypes = new String[]{NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(), NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(), NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(), NoteType.NOTE_TYPE_SUMMARY.getCode()};
        try {
            final List<ILPNote> notes = queryBuilder.where().in("ZTYPE", annotationTypes).and().isNotNull("ZCOLORINDEX").query();
            if (notes.isEmpty())
                return;
            log.info("Found total " + notes.size() + " with inappropriate color indexes. Set them to null");
            TransactionManager.callInTransaction(database.getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            for (ILPNote note : notes) {
                                note.setColorIndex(null);
                                note.setAlpha((Float) null);
                                database.getNoteDao().update(note);
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            log.error("Could not fix color indexes", e);
        }
    }

    /**
     * Migrate percent encoded accessPath values of annotated image notes
     */
    public void migratePercentEncodingOnNoteAnnotations() {
        // URL-decodes the access path of the annotated-image notes of every course, in one
        // transaction; findIssueNotes leaves out soft-deleted notes. A failing update is logged
        // and the rest continue.
        try {
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
                    new java.util.concurrent.Callable<Void>() {
                        @Override
                        public Void call() throws Exception {

                            for (ILPCourseDef course : findAllCourses()) {
                                for (ILPIssueDef issue : course.getIssues()) {
                                    for (ILPNote note : findIssueNotes(issue, NoteType.NOTE_TYPE_ANNOTATED_IMAGE)) {
                                        note.setAccessPath(TextUtils.urlDecode(note.getAccessPath()));
                                        try {
                                            database.getNoteDao().update(note);
                                        } catch (Exception e) {
                                            ErrorLog.logException("Could not store migrated note: " + note + " in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", e);
                                        }
                                    }
                                }
                            }
                            log.info("Migrated image annotation accessPath");
                            return null;
                        }
                    });
        } catch (Exception e) {
            ErrorLog.logException("Could not migrated notes in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", e);
        }
    }

    /**
     * Migrate notes and markers with new annotationColor and alpha values
     */
    public void migrateNoteAndMarkerColors() {

        // Derives annotation color and alpha from the stored color string for notes without a
        // color index: first issue by issue for every course, then for all such notes in the
        // database. Each pass has its own try block, and each note its own catch, so a bad color
        // string is logged and the transaction still commits the others.
        log.info("Start migrating note and marker color");

        try {
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
                    new java.util.concurrent.Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            int migratedCount = 0;
                            // The two passes have separate try blocks, so a failure in the course
                            // pass still lets the pass over all notes without an index run. The per-note catch
                            // keeps one bad colour string from rolling back the whole transaction.
                            try {
                                // Find all courses and iterate all note objects
                                // for potential migration
                                List<ILPCourseDef> allCourses = findAllCourses();
                                List<ILPNote> courseNotes = new ArrayList<>();
                                for (ILPCourseDef course : allCourses) {
                                    for (ILPIssueDef issue : course.getIssues()) {
                                        courseNotes = findNotesWithoutColorIndex(issue);
                                        for (ILPNote note : courseNotes) {
                                            if (StringUtils.isNotBlank(note.getColor())) {
                                                try {
                                                    AnnotationColor color = AnnotationColor.annotationColorFromColorString(note.getColor());
                                                    Float alpha = (UIColor.parseCsv(note.getColor())).getAlpha();
                                                    note.setAnnotationColor(color);
                                                    note.setAlpha(alpha);

                                                    database.getNoteDao().update(note);
                                                    migratedCount++;
                                                } catch (Exception e) {
                                                    ErrorLog.logException(
                                                            "Could not store migrated note: " + note + " in migrateNoteColors",
                                                            e);
                                                }
                                            }
                                        }
                                    }
                                }
                                log.info("Migrated " + migratedCount + " note colors from total " + courseNotes.size());
                            } catch (Exception e) {
                                log.error("Could not migrate note and marker colors,", e);
                            }

                            migratedCount = 0;
                            try {
                                // Second pass over every note that still has a color string and no
                                // index.
                                List<ILPNote> orphanNotes = findAllNotesWithoutColorIndex();
                                log.info("Found " + orphanNotes.size() + " notes for ");
                                for (ILPNote note : orphanNotes) {
                                    if (StringUtils.isNotBlank(note.getColor())) {
                                        try {
                                            AnnotationColor color = AnnotationColor.annotationColorFromColorString(note.getColor());
                                            Float alpha = (UIColor.parseCsv(note.getColor())).getAlpha();
                                            note.setAnnotationColor(color);
                                            note.setAlpha(alpha);

                                            database.getNoteDao().update(note);
                                            migratedCount++;
                                        } catch (Exception e) {
                                            ErrorLog.logException(
                                                    "Could not store migrated note: " + note + " in migrateNoteColors",
                                                    e);
                                        }
                                    }
                                }
                                log.info("Migrated " + migratedCount + " note colors from total "
                                        + orphanNotes.size() + " notes.");
                            } catch (Exception e) {
                                log.error("Could not migrate note and marker colors,", e);
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            ErrorLog.logException("Could not migrated notes in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", e);
        }
    }

    /**
     * Add missing plain text to exercises
     */
    public void migrateExercisePlainText() {
        // Builds plain text for exercises that have text but none yet, course by course, inside
        // one transaction; courses with changes are logged.
        try {
            log.info("Starting migration exercise plain text");
            final List<ILPCourseDef> courses = findAllCourses();
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            for (ILPCourseDef course : courses) {
                                boolean exercisesMigrated = false;
                                for (ILPIssueDef issue : course.getIssues()) {
                                    for (ILPExercise exercise : findExercisesWithoutPlainText(issue)) {
                                        // buildPlainText fills the plain-text field on the object
                                        // before it is saved.
                                        exercise.buildPlainText();
                                        try {
                                            database.getExerciseDao().update(exercise);
                                        } catch (Exception e2) {
                                            ErrorLog.logException("Could not store migrated exercise: " + exercise
                                                    + " in postMigrateExercisePlainText", e2);
                                        }
                                        exercisesMigrated = true;
                                    }
                                }
                                if (exercisesMigrated) {
                                    log.info("- Migrated " + course.getCourseId() + ": " + course.getTitle());
                                }
                            }
                            return null;
                        }
                    });
            log.info("Migrated exercise plain text");
        } catch (Exception e) {
            ErrorLog.logException("Could not migrated exercise plain text", e);
        }
    }

}
