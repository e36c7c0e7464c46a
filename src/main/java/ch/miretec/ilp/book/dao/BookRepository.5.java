package ch.miretec.ilp.book.dao;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise_Resource;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPResource.ResourceReference;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic.TopicType;
import ch.miretec.ilp.book.mo.ILPTopic_Classification;
import ch.miretec.ilp.book.mo.ILPTopic_Resource;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.b_2;

public class BookRepository {

	static Logger log = Logger.getLogger(BookRepository.class);

	private static BookRepository instance = new BookRepository();
	public AppContext database = AppContext.getInstance();

	private final static String RESOURCE_TABLE = "ZILPRESOURCE"; //$NON-NLS-1$
	private final static String COLUMN_RESOURCE_GROUP = "ZGROUP"; //$NON-NLS-1$

	private final static String COLUMN_COURSE_ID = "ZCOURSE"; //$NON-NLS-1$

	private final static String COLUMN_PK = "Z_PK"; //$NON-NLS-1$
	private final static String COLUMN_TOPIC_TYPE = "ZTYPE"; //$NON-NLS-1$
	private final static String COLUMN_DOWNLOAD_URL = "ZDOWNLOADURL"; //$NON-NLS-1$

	private final static String COLUMN_ISSUE = "ZISSUE"; //$NON-NLS-1$

	private final static String JOIN_TOPIC_RESOURCE_RESOURCE_REF = "Z_RESOURCES"; //$NON-NLS-1$

	private final static String COLUMN_RESOURCE_REFERENCE_TYPE = "ZREFERENCETYPE"; //$NON-NLS-1$
	private final static String COLUMN_REFERENCE_HREF = "ZHREF"; //$NON-NLS-1$
	private final static String COLUMN_IDENTIFIER = "ZIDENTIFIER"; //$NON-NLS-1$

	private final static String COLUMN_TOPIC = "ZTOPIC"; //$NON-NLS-1$

	private final static String EXERCISE_RESOURCES_JOIN_TABLE_RESOURCE_REF = "Z_RESOURCES"; //$NON-NLS-1$
	private final static String EXERCISE_RESOURCES_JOIN_TABLE_EXERCISE_REF = "Z_EXERCISES"; //$NON-NLS-1$

	private final static String TOPIC_CLASSIFICATION_JOIN_TABLE = "Z_13TOPICS"; //$NON-NLS-1$

	private final static String COLUMN_ORDER = "ZORDER"; //$NON-NLS-1$

	/**
	 * @return the number of deleted topics
	 */
	private long deleteTopicsOfIssue(ILPIssueDef def, TopicType type) {
		// Returns 0 when any step throws; the exception is only logged, so callers cannot tell a
		// failure from an issue that had no topics.
		long deleted = 0;
		try {
			QueryBuilder<ILPTopic, Integer> qbTopic;

			// A null type selects the topics of every type in the issue, and the final delete then
			// removes all of them.
			if (type != null) {
				qbTopic = buildIssueTopicQuery(def, type);
			} else {
				qbTopic = buildIssueTopicQuery(def, (TopicType) null);
			}

			// first delete all dependencies
			DeleteBuilder<ILPLink, Integer> deleteLinks = database.getLinkDao().deleteBuilder();
			deleteLinks.where().in(COLUMN_TOPIC, qbTopic).prepare();
			deleteLinks.delete();

			DeleteBuilder<ILPSharing, Integer> deleteSharing = database.getSharingDao().deleteBuilder();
			deleteSharing.where().in(COLUMN_TOPIC, qbTopic).prepare();
			deleteSharing.delete();

			DeleteBuilder<ILPTopic_Classification, Integer> deleteClassification = database.getTopicClassificationDao().deleteBuilder();
			deleteClassification.where().in(TOPIC_CLASSIFICATION_JOIN_TABLE, qbTopic).prepare();
			// Nothing here wraps the four deletes in one transaction, so a failure in a later step
			// leaves the earlier deletes applied.
			deleteClassification.delete();

			// The topics are matched again by issue and type rather than through qbTopic, so they
			// use the same filter as the dependent deletes.
			DeleteBuilder<ILPTopic, Integer> deleteTopics = database.getTopicDao().deleteBuilder();
			if (type != null) {
				deleteTopics.where().eq(COLUMN_ISSUE, def.getPk()).and().eq(COLUMN_TOPIC_TYPE, type.getCode()).prepare();
			} else {
				deleteTopics.where().eq(COLUMN_ISSUE, def.getPk()).prepare();
			}
			deleted = deleteTopics.delete();

		} catch (Exception e) {
			log.warn("Could not delete all topics of issue: " + def.getIssueId() + ", type: " + type + ". Reason: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return deleted;
	}

	private void clearTopicAttributes(ILPIssueDef def) throws SchemaException {
		// Each topic is updated on its own; an SQLException partway through leaves the earlier
		// topics already cleared.
		try {
			List<ILPTopic> topics = getTopicsOfIssue(def);
			for (ILPTopic topic : topics) {
				topic.setSelected(null);
				topic.setLastUpdate((b_2) null);
				topic.setLastAccess((b_2) null);
				topic.setProcessed(null);
				topic.setBookmarked(null);
				database.getTopicDao().update(topic);
			}
		} catch (SQLException e) {
			throw new SchemaException("Could not remove topic attributes of issue: " + def, e); //$NON-NLS-1$
		}
	}

	/**
	 * Keeps the rule that at most one topic per issue is selected; selectTopic relies on it before
	 * marking a new topic.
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

	public void selectTopic(ILPTopic topic) throws SchemaException {
		// only one topic per issue is selected at a time
		if (topic == null || !topic.isSelected()) {
			// Unselecting first and then selecting keeps a single selected topic per issue even
			// when another one was selected before.
			try {
				unselectAllTopics(topic.getIssue());
				topic.setSelected(true);
				topic.setLastUpdate(new Date());
				database.getTopicDao().update(topic);
				// The touch date changes only when the selection really changed; an already
				// selected topic causes no write at all.
				getInstance().updateTouchDate(topic.getIssue());
			} catch (SQLException e) {
				throw new SchemaException("Could not update topic as selected", e); //$NON-NLS-1$
			}

		} // else already selected
	}

	public void setTopicProcessed(ILPTopic topic, boolean state) throws SchemaException {
		// A null topic is a no-op, so the issue touch date is not updated either.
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
		// Reached only after the topic update succeeded, so the touch date never moves for a write
		// that failed.
		getInstance().updateTouchDate(topic.getIssue());
	}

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

	public void recordTopicAccess(ILPTopic topic) throws SchemaException {
		// On the first recorded access the update time is set too, so a topic that was never
		// opened gains both timestamps at once.
		if (topic.getLastAccess() == null) {
			topic.setLastUpdate(new b_2());
		}
		topic.setLastAccess(new b_2());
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
		// The lookups run from narrow to broad: title in the issue, title in the whole course,
		// then a looser match in the issue. A null tag throws NullPointerException before any
		// lookup.
		if (match == null) {
			// 2. search by title within course
			match = findTopicByTitle(tag, tag.length() - 4, false, false, null, topic.getIssue().getCourse());
			// 3. search again within issue
			if (match == null) {
				match = findTopicByTitle(tag, 3, true, topic.getIssue());
			}
		}
		return match;
	}

	public ILPTopic findTopicByFallbackName(ILPTopic topic, String tag) throws SchemaException {
		ILPTopic match = getTopicByTag(tag, topic.getIssue());
		if (match == null) {
			// not found in current issue: search in the course of the issue
			match = getTopicByTagInCourse(tag, topic.getIssue().getCourse());
		}
		return match;
	}

	public ILPTopic findTopic(ILPIssueDef issueDef, String page) throws SchemaException {
		if (!StringUtils.isBlank(page) && issueDef != null) {
			ILPTopic topic = getInstance().findFirstTopicByPageNumber(page, issueDef);

			// Only courses that are not licensed per issue may fall back to other issues;
			// issue-licensed courses stay inside issueDef.
			if (topic == null && !issueDef.getCourse().isIssueBasedLicensed()) {
				// 1. look in the complete course
				topic = getInstance().findLastTopicByPageNumberInCourse(page, issueDef.getCourse());
				if (topic == null) {
					String newPage = page;
					// 2. if not found, try decremented pages
					for (int i = 0; i < 20; i++) {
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

	private QueryBuilder<ILPResource, Integer> buildResourceQuery(ILPIssueDef issueDef) throws SchemaException {
		QueryBuilder<ILPResource, Integer> qb = database.getResourceDao().queryBuilder();
		// Selecting only the primary key lets this builder act as an IN subquery.
		qb.selectColumns(COLUMN_PK);
		try {
			qb.where().eq(COLUMN_ISSUE, issueDef.getPk());
		} catch (SQLException e) {
			log.error("Could not query for resources of issue: " + issueDef, e); //$NON-NLS-1$
			throw new SchemaException(e);
		}
		return qb;
	}

	public ILPResource getResourceByPk(int pk) throws SchemaException {
		try {
			return firstOrNull(database.getResourceDao().queryBuilder().where().eq(COLUMN_PK, pk).query());
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get resource with pk: " + pk, e); //$NON-NLS-1$
			log.error(msg, e);
			throw new SchemaException(msg, e);
		}
	}

	public ILPResource getResourceByIdentifier(String id, ILPIssueDef def) throws SchemaException {
		try {
			// The identifier is bound as a query argument instead of being written into the SQL
			// text; its value only has to be set before query() runs.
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

	public ILPResource getResourceByHref(String href, ILPIssueDef def) throws SchemaException {
		// A null issue yields null without touching the database.
		if (def != null) {
			try {
				List<ILPResource> refResources = database.getResourceDao().queryBuilder().where().eq(COLUMN_ISSUE, def.getPk()).and().eq(COLUMN_REFERENCE_HREF, href).query();
				if (refResources.size() > 0) {
					// When several resources share the href, one that belongs to a topic is
					// preferred.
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

	public List<ILPResource> findResourcesByHref(String href, ILPIssueDef def, ResourceGroup[] groups) throws SchemaException {
		List<ILPResource> refResources = null;
		// A null issue returns null, not an empty list.
		if (def != null) {
			try {
				List<Integer> groupIds;
				Where<ILPResource, Integer> where = database.getResourceDao().queryBuilder().where().eq(COLUMN_ISSUE, def.getPk());
				// A null or empty groups array adds no group condition, unlike
				// applyResourceFilters, where null means only resources without a group.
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

	private ILPResource pickResourceWithTopic(List<ILPResource> refResources) {
		for (ILPResource candidate : refResources) {
			// Takes the first resource in query order that has a topic; if none has one,
			// uniqueOrFirst decides.
			if (candidate.getTopic() != null) {
				return candidate;
			}
		}
		return uniqueOrFirst(refResources);
	}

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
		// The exact href is tried before its lower-case form, both first in the issue and then in
		// the first issue of the course.
		ILPResource resource = getInstance().getResourceByHref(href, issueDef);
		if (resource == null) {
			// strict compare did not match, try lowercase
			resource = getInstance().getResourceByHref(href.toLowerCase(), issueDef);
		}

		if (resource == null) {
			// find the first issue
			ILPIssueDef firstIssueDef = getFirstIssueOfCourse(issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference());
			// A null firstIssueDef is allowed here because getResourceByHref returns null for a
			// null issue.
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
		// Null issue or href gives null. Each issue is searched in this order: decoded href, raw
		// href, decoded in lower case, raw in lower case; the first hit wins.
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
				// The first issue is skipped when it is the current one, which was already
				// searched.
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
					List<ILPIssueDef> issueDefs = issueDef.getCourse().getIssues();
					// Every issue of the course is visited, including ones already searched; once
					// a resource is found, the null checks stop any further queries.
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

	public List<ILPResource> findResourcesOfIssue(ILPIssueDef def, ResourceGroup[] groups) throws SQLException {
		Where<ILPResource, Integer> where = database.getResourceDao().queryBuilder().where().eq(COLUMN_ISSUE, def.getPk());
		applyResourceFilters(groups, null, where);
		return where.query();
	}

	public List<ILPResource> findReferencedResourcesByTopics(ILPIssueDef issueDef, ResourceGroup[] groups, ResourceReference[] overwriteFilterRefs, TopicType type, String overwriteOrder) throws SQLException {
		try {
			// Returns null when any exception is raised; the error is only logged.
			QueryBuilder<ILPTopic, Integer> topicQb = buildIssueTopicQuery(issueDef, type);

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
			// Failures are logged and null is returned instead of an SQLException being thrown.
			log.error("Could not query referenced resources by exercises of issue: " + issueDef, e); //$NON-NLS-1$
		}

		return null;
	}

	private void applyResourceFilters(ResourceGroup[] groups, ResourceReference[] refType, Where<ILPResource, Integer> where) throws SQLException {
		List<Integer> filterValues;
		// A null groups array limits the result to resources without a group, while an empty array
		// adds no group condition at all.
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

		// A null or empty refType array leaves the reference type unfiltered.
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

	public List<ILPResource> filterTopicResources(ILPTopic topic, ResourceGroup[] groups, String overwriteOrder) {
		List<ILPResource> filteredResources = new ArrayList<>();
		for (ILPResource resource : topic.getReferencedResources()) {
			// Here a null groups array keeps every resource, and an empty array keeps none, since
			// contains never matches.
			if (groups == null || ArrayUtils.contains(groups, resource.getResourceGroup())) {
				filteredResources.add(resource);
			}
		}

		return filteredResources;
	}

	public List<ILPResource> filterExerciseResources(ILPExercise exercise, ResourceGroup[] groups, ResourceReference[] refType, String overwriteOrder) {
		List<ILPResource> filteredResources = new ArrayList<>();
		List<ILPResource> exerciseResources = exercise.getReferencedResources(refType);

		for (ILPResource resource : exerciseResources) {
			// Only the group is filtered here; refType is already applied through
			// getReferencedResources.
			if (groups == null || ArrayUtils.contains(groups, resource.getResourceGroup())) {
				filteredResources.add(resource);
			}
		}
		return filteredResources;
	}

	public List<ResourceGroup> findResourceGroups(ILPIssueDef issue, ILPCourseDef course) throws SchemaException {
		List<ResourceGroup> resourceTypes = new ArrayList<>();
		try {
			String query;
			// An issue takes precedence when both issue and course are given; if neither is given,
			// the SchemaException reaches the caller.
			if (issue != null) {
				// The primary key is formatted into the SQL with Locale.ENGLISH so the digits stay
				// plain ASCII whatever the default locale is.
				query = String.format(Locale.ENGLISH, "SELECT DISTINCT %s.%s FROM %s INNER JOIN %s ON %s.%s = %s.%s where %s.%s = %s", RESOURCE_TABLE, COLUMN_RESOURCE_GROUP, RESOURCE_TABLE, "ZILPISSUEDEF", RESOURCE_TABLE, COLUMN_ISSUE, "ZILPISSUEDEF", COLUMN_PK, "ZILPISSUEDEF", COLUMN_PK, issue.getPk()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			} else if (course != null) {
				query = String.format(Locale.ENGLISH, "SELECT DISTINCT %s.%s FROM %s INNER JOIN %s ON %s.%s = %s.%s INNER JOIN %s ON %s.%s = %s.%s where %s.%s = %s", RESOURCE_TABLE, COLUMN_RESOURCE_GROUP, RESOURCE_TABLE, "ZILPISSUEDEF", RESOURCE_TABLE, COLUMN_ISSUE, "ZILPISSUEDEF", COLUMN_PK, "ZILPCOURSEDEF", "ZILPISSUEDEF", COLUMN_COURSE_ID, "ZILPCOURSEDEF", COLUMN_PK, "ZILPCOURSEDEF", COLUMN_PK, course.getPk()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			} else {
				throw new SchemaException("Neither issue nor course provided to query resourceGroups"); //$NON-NLS-1$
			}
			GenericRawResults<String[]> rawresults = database.getResourceDao().queryRaw(query);

			for (String[] resultArray : rawresults) {
				String groupId = resultArray[0];
				// Resources without a group produce a null row; it is skipped and not mapped to a
				// group.
				if (groupId != null) {
					resourceTypes.add(ResourceGroup.get(Integer.parseInt(groupId)));
				}
			}
			// The groups are ordered by their localized plural names, so the order follows the
			// current language and not the group codes.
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
			// An SQLException is logged and the list collected so far is returned, possibly empty.
			String msg = ExceptionFormatter.formatWithCauseLines("Could not select distinct resourcGroups on issue: " + issue, e); //$NON-NLS-1$
			log.error(msg, e);
		}
		return resourceTypes;
	}

	public List<ResourceGroup> intersectResourceGroups(List<ResourceGroup> toCompare, ResourceGroup[] resourceGroups) {
		List<ResourceGroup> intersectResourceType = new ArrayList<>();
		// A null toCompare gives an empty list. The result keeps the order and any duplicates of
		// toCompare.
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
	 * Both a null course and a query failure return 0, so 0 does not prove there are no ungrouped
	 * resources.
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
	 * A resource counts as downloadable when its download URL is not null; an empty URL still
	 * counts.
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

}
