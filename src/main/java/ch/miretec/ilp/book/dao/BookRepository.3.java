package ch.miretec.ilp.book.dao;

import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BookRepository {

    static Logger log = Logger.getLogger(BookRepository.class);

    private static BookRepository instance = new BookRepository();

    public PersistenceManager database = PersistenceManager.getInstance();


    /**
     * This yields only bookmarked topics with a title, in ascending ZORDER, exactly as the
     * bookmark query does.
     */
    public List<ILPTopic> getTopicsOfCourse(ILPCourseDef courseDef) throws SchemaException {
        return getBookmarkedTopicsOfCourse(courseDef, "ZORDER", true);
    }

    /**
     * orderBy goes into ORDER BY as a column name, not a bound value, so it must name a topic
     * column. Only topics that are bookmarked and have a title are returned, across all issues of
     * the course.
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

    public List<ILPTopic> getUserTopics(ILPIssueDef issueDef) throws SchemaException {
        try {
            // or(2) groups the two sharing-type clauses into (IS NULL OR <> received) before the
            // issue and user-topic filters are ANDed on. The IS NULL arm is required: a NULL
            // sharing type fails "<>" in SQL, so unshared topics would drop out without it.
            List<ILPTopic> topics = database.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where().isNull("ZSHARINGTYPE").ne("ZSHARINGTYPE", AbstractSharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode()).or(2).and().eq("ZISSUE", issueDef.getPk()).and().eq("ZUSERTOPIC", true).query();
            return topics;
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get user topics of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    public List<ILPTopic> getFlaggedTopics(ILPIssueDef issueDef) throws SchemaException {
        try {
            // A topic counts as flagged when any of the four columns is non-null. A stored false
            // still counts; only NULL does not.
            List<ILPTopic> topics = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().isNotNull("ZBOOKMARKED").isNotNull("ZSELECTED").isNotNull("ZPROCESSED").isNotNull("ZTOPICDELETED").or(4).and().eq("ZISSUE", issueDef.getPk()).query();
            return topics;
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get user topics of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }


    private List<ILPResource> getDownloadableResources(ILPIssueDef issueDef) throws SchemaException {
        try {
            List<ILPResource> resources = database.getResourceDao().queryBuilder().orderBy("ZMEDIATYPE", true).where().eq("ZISSUE", issueDef.getPk()).and().isNotNull("ZDOWNLOADURL").query();
            return resources;
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get downloadable resources of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    public List<ILPResource> getDownloadableResourcesOfCourse(ILPCourseDef courseDef) throws SchemaException, SQLException {
        try {
            // One query runs per issue. The result keeps issue order, and ZMEDIATYPE order holds
            // only inside each issue's block. An issue's SchemaException is wrapped again with the
            // course id.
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
     * Null comes back both when no row has this key and when the query fails, so callers cannot
     * tell the two apart.
     */
    public ILPTopic getTopicByPk(int pk) {
        try {
            return (ILPTopic) this.database.getTopicDao().queryForId(pk);
        } catch (Exception ex) {
            log.error("Could not fetch topic with pk: " + pk, ex);
            return null;
        }
    }

    public ILPTopic getSelectedTopic(ILPIssueDef issueDef) throws SchemaException {
        try {
            ILPTopic topic = (ILPTopic) firstOrNull(database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZSELECTED", true).query());
            return topic;
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get selected topic of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    private List<ILPTopic> getSelectedTopics(ILPIssueDef issueDef) throws SchemaException {
        try {
            List<ILPTopic> topic = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZSELECTED", true).query();
            return topic;
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get selected topics of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    public List<ILPTopic> getTopicsByTitleAndLevel(String title, int level, ILPIssueDef issueDef) throws SchemaException {
        try {
            // The title is bound as a parameter. setValue must happen before query() runs, not
            // before the clause is built.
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

    public List<ILPTopic> getTopicsByOrder(Integer order, ILPIssueDef issueDef) throws SchemaException {
        try {
            return database.getTopicDao().queryBuilder().orderBy("ZSUBORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZORDER", order).query();
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with order: " + order + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    public ILPTopic getTopicByOrder(Integer order, ILPIssueDef issueDef) throws SchemaException {
        return firstOrNull(this.getTopicsByOrder(order, issueDef));
    }

    public ILPTopic getTopicByOrderAndSubOrder(Integer order, Integer super1, ILPIssueDef issueDef, boolean forAnchor) throws SchemaException {
        try {
            // A null or 0 sub-order means a top-level topic, and the lookup falls back to
            // getTopicByOrder. That method ignores the sub-order and orders by ZSUBORDER.
            if (super1 == null || super1 == 0) {
                return getTopicByOrder(order, issueDef);
            }
            // There is no ORDER BY, so when several rows share order and sub-order, which one
            // comes first is up to the database.
            List<ILPTopic> topics = database.getTopicDao().queryBuilder().where().eq("ZISSUE", issueDef.getPk()).and().eq("ZORDER", order).and().eq("ZSUBORDER", super1).query();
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
            return (ILPTopic) uniqueOrFirst(topics);
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with order: " + order + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    public ILPTopic getTopicByOrderSubOrderAccessPath(Integer order, Integer super1, String accessPath, ILPIssueDef issueDef) throws SchemaException {
        try {
            // The fallback also drops the access-path filter.
            if (super1 == null || super1 == 0) {
                return getTopicByOrder(order, issueDef);
            }
            List<ILPTopic> topics = database.getTopicDao().queryBuilder().where().eq("ZISSUE", issueDef.getPk()).and().eq("ZORDER", order).and().eq("ZSUBORDER", super1).and().eq("ZACCESSPATH", accessPath).query();
            if (topics != null && topics.size() == 1) {
                return topics.get(0);
            }
            return (ILPTopic) uniqueOrFirst(topics);
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with order: " + order + ", accessPath + " + accessPath + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * The result is the nearest titled, non-deleted, non-alias topic of the same issue after or
     * before the given one, or null.
     */
    public ILPTopic getNeighbourTopic(ILPTopic topic, boolean next) throws SchemaException {
        try {
            try {
                // Both sort keys follow the direction, ascending for next and descending for
                // previous, so queryForFirst yields the nearest topic on that side.
                Where<ILPTopic, Integer> nextOrder = database.getTopicDao().queryBuilder().orderBy("ZORDER", next).orderBy("ZSUBORDER", next).where();
                Integer subOrder = topic.getSubOrder();
                // A missing sub-order counts as 0, so a top-level topic compares as if it sat
                // before every sub-topic of its order.
                subOrder =  subOrder != null ? subOrder.intValue() : 0;
                if (next) {
                    // Next is (same ZORDER and larger ZSUBORDER) or any larger ZORDER. Example:
                    // from order 5, sub-order 2, the row (5,3) sorts ahead of (6,1). Rows with the
                    // same order and a NULL sub-order never match, since NULL > n is not true in
                    // SQL.
                    nextOrder.or(nextOrder.and(nextOrder.eq("ZORDER", topic.getOrder()), nextOrder.gt("ZSUBORDER", subOrder)), nextOrder.gt("ZORDER", topic.getOrder()));
                } else if (subOrder != 0 && topic.getAliasFor() == null) {
                    // Going back from a sub-topic also admits rows of the same order with a NULL
                    // sub-order, because "<" alone never matches NULL. From (5,2) this lets (5,1)
                    // and the top-level entry of order 5 come before anything in order 4.
                    nextOrder.or(nextOrder.and(nextOrder.eq("ZORDER", topic.getOrder()), nextOrder.or(nextOrder.lt("ZSUBORDER", subOrder), nextOrder.isNull("ZSUBORDER"))), nextOrder.lt("ZORDER", topic.getOrder()));
                } else {
                    // A top-level topic, or an alias, skips every row of its own order and looks
                    // only at smaller orders.
                    nextOrder.lt("ZORDER", topic.getOrder());
                }
                // ORMLite builds these AND/OR clauses from the clauses the argument expressions
                // already pushed, not from the Where objects passed in. So the evaluation order
                // here is the grouping: the direction clause built above is ANDed with the issue,
                // title, not-deleted and not-an-alias filters. Reordering these calls changes the
                // SQL. NULL and false in ZTOPICDELETED both count as not deleted.
                nextOrder.and(nextOrder, nextOrder.and(nextOrder.eq("ZISSUE", topic.getIssue().getPk()), nextOrder.isNotNull("ZTITLE"), nextOrder.or(nextOrder.isNull("ZTOPICDELETED"), nextOrder.eq("ZTOPICDELETED", false)), nextOrder.isNull("ZALIASFOR")));
                ILPTopic successor = (ILPTopic) nextOrder.queryForFirst();
                return successor;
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

    public ILPTopic getTopicByReference(String reference, ILPIssueDef issueDef) throws SchemaException {
        try {
            List<ILPTopic> topics = database.getTopicDao().queryBuilder().where().eq("ZISSUE", issueDef.getPk()).and().eq("ZREFERENCE", reference).query();
            return (ILPTopic) uniqueOrFirst(topics);
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not fetch topic with reference: " + reference + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    public ILPTopic getFirstTopic(ILPIssueDef issueDef) throws SchemaException {
        ILPTopic topic = (ILPTopic) firstItemOf(issueDef.getTopics());
        return topic;
    }

    private Object firstItemOf(ForeignCollection<?> fc) {
        // The iterator keeps a database cursor open until it is closed or run to the end. Reading
        // one element never ends it, so the finally block closes it.
        CloseableIterator<?> iterator = fc.closeableIterator();
        try {
            if (!iterator.hasNext()) {
                return null;
            }
            Object nextObject = iterator.next();
            return nextObject;
        } finally {
            if (iterator != null) {
                try {
                    iterator.close();
                } catch (IOException ex) {
                    // A failed close is only logged; the item already read is still returned.
                    log.warn("Could not close iterator of items: " + ex.getMessage());
                }
            }
        }
    }

    public ILPTopic getTopicOfResource(String href, ILPIssueDef issueDef) throws SchemaException {
        ILPResource resource = this.findResourceInIssueOrCourse(href, issueDef);
        if (resource != null) {
            // A topic with a null type is taken as only partly loaded, and refresh fills that same
            // object from its row. If refresh fails, the partly loaded topic is still returned.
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

    public ILPTopic getTopicByTag(String tag, ILPIssueDef issueDef) throws SchemaException {
        try {
            SelectArg exactTagArg = new SelectArg();
            Where<ILPTopic, Integer> where = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZTAG", exactTagArg);
            exactTagArg.setValue(tag);
            List<ILPTopic> topics = where.query();
            // The exact ZTAG match wins, and only when it finds nothing is the tag retried as one
            // element of a pipe-delimited list. A tag that already starts with "|" gets no second
            // query. The tag must not be null: startsWith would throw a NullPointerException,
            // which the SQLException handler does not catch.
            if (topics.size() == 0 && !tag.startsWith("|")) {
                // "%%" is a literal percent in String.format, so "intro" becomes "%|intro|%" and
                // matches a stored "|basics|intro|". Any % or _ inside the tag still acts as a
                // LIKE wildcard. The reassignment also puts the pattern, not the raw tag, into the
                // error message.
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

    public ILPTopic getTopicByTagInCourse(String tag, ILPCourseDef courseDef) throws SchemaException {
        PersistenceManager pm = this.database;
        try {
            // There is no exact-match pass here, so a tag stored without surrounding pipes is
            // found only if the caller passes its own pattern starting with "|". Any failure, a
            // null tag included, comes out as SchemaException.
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

    public ILPTopic getTopicByTagInIssue(String tag, ILPIssueDef issueDef) throws SchemaException {
        PersistenceManager pm = this.database;
        try {
            // Same rule as the course-wide search, limited to one issue.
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

    private ILPTopic findFirstTopicByPageNumber(String number, ILPIssueDef issueDef) throws SchemaException {
        return this.findTopicByPageNumber(number, issueDef, true);
    }

    private ILPTopic findLastTopicByPageNumber(String number, ILPIssueDef issueDef) throws SchemaException {
        return this.findTopicByPageNumber(number, issueDef, false);
    }

    private ILPTopic findTopicByPageNumber(String number, ILPIssueDef issueDef, boolean first) throws SchemaException {
        PersistenceManager pm = this.database;
        try {
            // There is no ORDER BY, so "first" and "last" follow whatever row order the database
            // returns. The page number is matched as an exact string.
            List<ILPTopic> topics = pm.getTopicDao().queryBuilder().where().eq("ZPAGENUMBER", number).and().eq("ZISSUE", issueDef.getPk()).query();
            return (ILPTopic) (first ? firstOrNull(topics) : lastOrNull(topics));
        } catch (Exception ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topics matching pageNumber: " + number + " of issue: " + issueDef.getIssueId() , ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    private ILPTopic findLastTopicByPageNumberInCourse(String number, ILPCourseDef courseDef) throws SchemaException {
        return this.findTopicByPageNumberInCourse(number, courseDef, false);
    }

    private ILPTopic findTopicByPageNumberInCourse(String number, ILPCourseDef courseDef, boolean first) throws SchemaException {
        PersistenceManager pm = this.database;
        try {
            QueryBuilder<ILPIssueDef, Integer> issueIds = this.buildIssueQuery(courseDef);
            // Same as the issue search, across all issues the course query returns, and likewise
            // without an ORDER BY.
            List<ILPTopic> topics = pm.getTopicDao().queryBuilder().where().eq("ZPAGENUMBER", number).and().in("ZISSUE", issueIds.query()).query();
            return (ILPTopic) (first ? firstOrNull(topics) : lastOrNull(topics));
        } catch (Exception ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topics matching pageNumber: " + number + "of course: " + courseDef.getCourseId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    public ILPTopic getTopicByAccessPath(String accessPath, ILPIssueDef issueDef) throws SchemaException {
        try {
            // A null issue is logged and answered with null instead of an exception.
            if (issueDef == null) {
                log.error("Issue may not be null");
                return null;
            }
            SelectArg accesspathArg = new SelectArg();
            Where<ILPTopic, Integer> where = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZACCESSPATH", accesspathArg);
            accesspathArg.setValue(accessPath);
            ILPTopic topic = (ILPTopic) uniqueOrFirst(where.query());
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

    public List<ILPTopic> getTopicsByResource(ILPResource resource, ILPIssueDef issueDef) throws SchemaException {
        try {
            List<ILPTopic> topics = database.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issueDef.getPk()).and().eq("ZRESOURCE", resource.getPk()).query();
            return topics;
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topics with resource: " + resource.getHref() + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * Any failure, a SchemaException from the list lookup included, is wrapped again with the
     * resource href.
     */
    public ILPTopic getTopicByResource(ILPResource resource, ILPIssueDef issueDef) throws SchemaException {
        try {
            List<ILPTopic> topics = getTopicsByResource(resource, issueDef);
            return (ILPTopic) uniqueOrFirst(topics);
        } catch (Exception ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with resource: " + resource.getHref() + " of issue: " + issueDef.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    /**
     * A blank string or a null userTopic leaves that filter out. With all of them absent, any
     * topic of the issue qualifies, in ZORDER order.
     */
    public ILPTopic findTopic(String title, String accessPath, String tag, Boolean userTopic, ILPIssueDef issue) throws SchemaException {
        try {
            // Each Where call changes this same builder, so the and() calls below extend it
            // without reassigning.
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
            return (ILPTopic) uniqueOrFirst(where.query());
        } catch (SQLException ex) {
            String message = ExceptionFormatter.formatWithCauseLines("Could not get topic with title: " + title + ", accessPath: " + accessPath + ", tag: " + tag
                    + ", userTopic: " + userTopic + " of issue: " + issue.getIssueId() ,  ex);
            log.error(message , ex);
            throw new SchemaException(message , ex);
        }
    }

    private List<ILPTopic> getTopicsByTitlePrefix(String prefix, ILPIssueDef issueDef) throws SchemaException {
        // Wildcards in the prefix are not escaped: a prefix "a_b" also matches titles starting
        // with "axb".
        return this.getTopicsByTitleLike(prefix + "%", issueDef);
    }

    public List<ILPTopic> getTopicsByTitleContaining(String searchString, ILPIssueDef issueDef) throws SchemaException {
        return this.getTopicsByTitleLike("%" + searchString + "%", issueDef);
    }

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
     * A single match is returned as is, even if its title differs. With several, an exact,
     * case-sensitive title match wins. Otherwise the first is returned only when
     * allowCrossIssueTitleMatch is set, else null. No match gives null.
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
}
