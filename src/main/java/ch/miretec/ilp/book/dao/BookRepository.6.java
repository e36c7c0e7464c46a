package ch.miretec.ilp.book.dao;

import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.book.mo.ILPAnnotationSettingsFilter;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise_Resource;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPLink.LinkType;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.ContentType;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic.TopicType;
import ch.miretec.ilp.book.mo.ILPTopic_Resource;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BookRepository {
	
	static Logger log = Logger.getLogger(BookRepository.class);
	
	/**
	 * Created eagerly when the class is loaded.
	 */
	private static BookRepository instance = new BookRepository();
	
	public AppContext database = AppContext.getInstance();
	
	/**
	 * Counts resources of the issue that have a download URL but no href; a null issue counts as
	 * 0.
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
	 * Same condition as countUnlinkedResourcesOfIssue, across all issues of the course selected by
	 * buildIssueQuery.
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
	 * Counts resources of the issue that have both a download URL and an href; a null issue counts
	 * as 0.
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
	 * Same condition as countLinkedResourcesOfIssue, across all issues of the course.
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
	
	public long deleteResourcesOfIssue(ILPIssueDef issue){
		
		long count=0;

		try {
			// Link rows are removed before the resources they point to, so no topic or exercise
			// link is left pointing at a deleted resource.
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
			
			List<ILPResource> resources = BookRepository.getInstance().findResourcesByMediaType(issue,"text/html");
			List<ILPResource> complying = new ArrayList<ILPResource>();
			
			// Consecutive resources with the same identifier are collected into a group. When a new
			// identifier starts, all but one resource of the previous group are deleted, keeping the
			// last one that has a topic, or else the last one of the group.
			for(ILPResource res : resources){
				// Grouping only joins neighbouring entries, so two resources with the same
				// identifier are treated as duplicates only if the returned list places them next
				// to each other.
				if(complying.size() > 0 && complying.get(0).getIdentifier().equals(res.getIdentifier())){
					complying.add(res);
					continue;
				}
				
				// A group is handled only when the next identifier starts, so a group is never
				// acted on while it can still grow.
				if(complying.size() > 1){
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
						// Compared by reference, so exactly the kept object survives even if
						// another entry in the group is equal to it.
						if(license == itemToKeep){
							continue;
						}
						log.warn("Resource seems to be a duplicate, deleting: " + license);
						database.getResourceDao().delete(license);
					}
				}
				complying.clear();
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
	 * The link is stored immediately; SQLException is passed on to the caller, not wrapped.
	 */
	public ILPLink createLink(LinkType type, String title) throws SQLException {
		ILPLink link = new ILPLink();
		link.setLinkType(type);
		link.setName(title);
		
		database.getLinkDao().create(link);
		
		return link;
	}
	
	public List<ILPLink> findLinksByUrl(String url, ILPIssueDef issue){
		List<ILPLink> list = null;
		try{
			QueryBuilder<ILPTopic, Integer> topicQuery = buildIssueTopicQuery(issue, TopicType.TOPIC_TYPE_EDITABLE_HTML);
			QueryBuilder<ILPQuestion, Integer> questionQuery = issueQuestionQuery(issue,null);
			// Answers are loaded first, so the answer condition uses a fixed list rather than a
			// subquery.
			List<ILPAnswer> answers = database.getAnswerDao().queryBuilder().where().in("ZQUESTION", questionQuery).query();
			
			// The eq and the or are joined by and(), giving url = ? AND (topic IN ... OR answer IN
			// ...).
			Where<ILPLink, Integer> where = database.getLinkDao().queryBuilder().where().eq("ZURL", url).and();
			where.or(
				where.in("ZTOPIC", topicQuery), 
				where.in("ZANSWER", answers)
			);
			list = where.query();
			
		}catch(Exception e){}
		
		return list;
	}

	private QueryBuilder<ILPNote, Integer> buildTopicNotesQuery(ILPIssueDef issue) throws SchemaException{

		QueryBuilder<ILPNote, Integer> queryBuilder = database.getNoteDao().queryBuilder();
		// Only the primary key is selected, so this builder can serve as an IN subquery on note
		// ids.
		queryBuilder.selectColumns("Z_PK");
		
		try {

			// The cast picks the overload that takes a TopicType.
			QueryBuilder<ILPTopic, Integer> topicQuery = buildIssueTopicQuery(issue, (TopicType)null);
			Where<ILPNote, Integer> where = queryBuilder.where();
			where.in("ZTOPIC", topicQuery);

		} catch (SQLException e) {
			throw new SchemaException("Could not query topic notes of issue: " + issue, e);
		}
		
		return queryBuilder;
	}
	
	private QueryBuilder<ILPNote, Integer> buildExerciseNotesQuery(ILPIssueDef issue) throws SchemaException{
		
		QueryBuilder<ILPNote, Integer> queryBuilder = database.getNoteDao().queryBuilder();
		// Only the primary key is selected, so this builder can serve as an IN subquery on note
		// ids.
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
	
	public ILPNote findNoteByKey(String key) throws SchemaException{
		try {
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			// Sorting by access path before the first entry is taken means the same note is
			// returned each time a key matches several notes.
			Where<ILPNote, Integer> where = builder.orderBy("ZACCESSPATH", true).where().eq("ZKEY", key);
			List<ILPNote> list = where.query();
			return firstOrNull(list);
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get note with key: " + key, e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
	}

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

	public ILPNote findTopicNoteByKey(ILPTopic topic, String key) throws SchemaException{
		
		// Notes are looked up on the topic an alias points to, so an alias and its target share
		// the same notes; topic must not be null.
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
	
	public List<ILPNote> findTopicNotes(ILPTopic topic, String accessPath, NoteType type, String quote) throws SchemaException{

		List<ILPNote> list = new ArrayList<ILPNote>();
		
		// A blank access path returns an empty list without querying.
		if(StringUtils.isBlank(accessPath)){
			return list;
		}
		
		try{

			// Notes of an alias topic are stored on its target topic.
			if ( topic.isAliasTopic() )
				topic = topic.getAliasFor();

			// Newest notes come first, so findTopicNote returns the most recently updated note
			// that is not deleted.
			QueryBuilder<ILPNote, Integer> builder = database.getNoteDao().queryBuilder().orderBy("ZLASTUPDATE", false);
			Where<ILPNote, Integer> where = builder.where().eq("ZTOPIC", topic.getPk()).and().eq("ZACCESSPATH", accessPath);

			// A type of NOTE_TYPE_UNDEFINED adds no type condition and returns notes of every
			// type.
			if(type != null & type != NoteType.NOTE_TYPE_UNDEFINED){
				where = where.and().eq("ZTYPE", type.getCode());
			}

			// A null quote means the title is not filtered.
			if ( quote != null )
				where = where.and().eq("ZTITLE", quote);

			List<ILPNote> result = where.query();
			for(ILPNote note : result){
				// Deleted notes are filtered in memory after the query; a null deleted flag counts
				// as not deleted.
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
	
	public List<ILPNote> findTopicNotes(ILPTopic topic, String accessPath, NoteType type) throws SchemaException{
		
		return findTopicNotes(topic, accessPath, type, null);
	}
	
	public ILPNote findTopicNote(ILPTopic topic, String accessPath, NoteType type) throws SchemaException{
		return findTopicNote(topic, accessPath, type, null);		
	}

	public ILPNote findTopicNote(ILPTopic topic, String accessPath, NoteType type, String quote) throws SchemaException {
		List<ILPNote> noteList = findTopicNotes(topic, accessPath, type, quote);
		if(noteList != null && noteList.size() > 0){
			return noteList.get(0);
		}
		return null;
	}
	

	public ILPNote findExerciseNote(ILPExercise ex, String accessPath, NoteType type) throws SchemaException {

		List<ILPNote> noteList = findExerciseNotes(ex, accessPath, type);
		if(noteList != null && noteList.size() > 0){
			return noteList.get(0);
		}
		return null;
	}
	
	public List<ILPNote> findExerciseNotes(ILPExercise ep, String accessPath, NoteType type) throws SchemaException {
		
		List<ILPNote> list = new ArrayList<ILPNote>();
		
		// Unlike findTopicNotes, a blank access path returns null, not an empty list;
		// findExerciseNote checks for this.
		if(StringUtils.isBlank(accessPath)){
			return null;
		}
		
		try {
			// Newest first, so findExerciseNote returns the most recently updated note that is not
			// deleted.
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

	
	public List<ILPNote> findTopicNotesOfType(ILPTopic topic, NoteType type) throws SchemaException{
		return findTopicNotesSortedBy(topic,type, "ZKEY");
	}
	
	public List<ILPNote> findTopicNotesExcludingType(ILPTopic topic, NoteType typeToExclude) throws SchemaException{
		
		try {
			// A null topic returns an empty list before the alias is resolved.
			if(topic == null){
				return new ArrayList<>();
			}
			if ( topic.isAliasTopic())
				topic = topic.getAliasFor();
			
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			// typeToExclude must not be null, or the call to getCode throws before the query runs.
			Where<ILPNote, Integer> where = builder.orderBy("ZKEY", true).where().eq("ZTOPIC", topic.getPk()).and().ne("ZTYPE", typeToExclude.getCode());
			List<ILPNote> list = where.query();
			processLoadedNotes(list);
			return list;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with type: " + typeToExclude + " of topic: " + topic.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}

	}

	
	public List<ILPNote> findTopicNotesSortedBy(ILPTopic topic, NoteType type, String sortByColumnName) throws SchemaException{
		
		try {
			if(topic == null){
				return new ArrayList<>();
			}
			if ( topic.isAliasTopic())
				topic = topic.getAliasFor();
			
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			// sortByColumnName is passed to orderBy as is and must be a column name of the note
			// table; sorting is always ascending.
			Where<ILPNote, Integer> where = builder.orderBy(sortByColumnName, true).where().eq("ZTOPIC", topic.getPk());
			if(type != null && type != NoteType.NOTE_TYPE_UNDEFINED){
				where = where.and().eq("ZTYPE", type.getCode());
			}
			List<ILPNote> list = where.query();
			processLoadedNotes(list);
			return list;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with type: " + type + " of topic: " + topic.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
		
	}

	public List<ILPNote> findExerciseNotesExcludingType(ILPExercise exercise, NoteType typeToExclude) throws SchemaException{
		
		try {
			if(exercise == null){
				return new ArrayList<>();
			}
			Dao<ILPNote, Integer> noteDao = database.getNoteDao();
			QueryBuilder<ILPNote, Integer> builder = noteDao.queryBuilder();
			Where<ILPNote, Integer> where = builder.orderBy("ZKEY", true).where().eq("ZEXERCISE2", exercise.getPk()).and().ne("ZTYPE", typeToExclude.getCode());
			List<ILPNote> list = where.query();
			processLoadedNotes(list);
			return list;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with type: " + typeToExclude + " of exercise: " + exercise.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}		
	}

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
			processLoadedNotes(list);
			return list;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with type: " + type + " of topic: " + exercise.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}	
	}
	
	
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
			processLoadedNotes(list);
			return list;
		} catch (SQLException e) {
			String msg = ExceptionFormatter.formatWithCauseLines("Could not get notes with type: " + type + " of exercise: " + exercise.getTitle(), e);
			log.error(msg, e);
			throw new SchemaException(msg,e);
		}
		
	}
	
	
	
	public List<ILPTransientAggregatedNote> findIssueAggregatedNotes(ILPIssueDef issue, List<AnnotationColor> showColors, List<ContentType> showTypes, List<NoteType> showNoteTypes, boolean showChecked, boolean showUnchecked, boolean showShared, boolean showReceived, String textFilter){
		
		List<Integer> topicIds = new ArrayList<Integer>();
		// Only the columns needed for aggregation are loaded, so the returned notes are not
		// complete entities.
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


	public List<ILPTransientAggregatedNote> findCourseTopicAggregatedNotes(ILPCourseDef course, ILPAnnotationSettingsFilter filter){
		List<Integer> topicIds = new ArrayList<Integer>();
		QueryBuilder<ILPNote, Integer> builder = database.getNoteDao().queryBuilder().selectColumns("ZTOPIC","ZTITLE","ZCOLORINDEX","ZCONTENTTYPE","ZPRESENTATIONSTYLE","ZTYPE");
		
		// Topics of every issue in the course are included.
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

	public List<ILPTransientAggregatedNote> findExerciseAggregatedNotes(ILPIssueDef issue, List<AnnotationColor> showColors, List<ContentType> showTypes, List<NoteType> showNoteTypes, boolean showChecked, boolean showUnchecked, boolean showShared, boolean showReceived, ExerciseGroup group, String textFilter){
		
		try {
			QueryBuilder<ILPNote, Integer> builder = database.getNoteDao().queryBuilder().selectColumns("ZEXERCISE2","ZTITLE","ZCOLORINDEX","ZCONTENTTYPE","ZPRESENTATIONSTYLE","ZTYPE");
			List<Integer> ids = new ArrayList<Integer>();
			
			// Only exercises of the given group are included, unlike findCourseExerciseNotes,
			// which takes all exercises of each issue.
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
	
	public List<ILPTransientAggregatedNote> findCourseExerciseNotes(ILPCourseDef course, ILPAnnotationSettingsFilter filter){
		try {
			QueryBuilder<ILPNote, Integer> builder = database.getNoteDao().queryBuilder().selectColumns("ZEXERCISE2","ZTITLE","ZCOLORINDEX","ZCONTENTTYPE","ZPRESENTATIONSTYLE","ZTYPE");
			List<Integer> ids = new ArrayList<Integer>();
			
			// All exercises of every issue in the course are included, with no group filter.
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
	
	
}
