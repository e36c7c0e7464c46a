/*
 * Decides which resource groups (image, audio, video, document) the contents view can filter by
 * for one issue, and builds a MediaOption per media type with its groups, references, icons,
 * tooltip and enabled flag. load or update fetch the groups that have content, by issue or by the
 * issue's course, and narrow them with resolveGroups. initOptions then turns them into the options
 * map, which the query methods read, using currentMediaType for the current option. setIssue
 * clears the resolved groups so they are rebuilt for the new issue. initOptions dereferences issue
 * and availableGroups, so load or update must have set them first.
 */
package ch.miretec.ilp.navigation;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource.MediaType;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPResource.ResourceReference;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class MediaResources {
	private static Logger log = Logger.getLogger(MediaResources.class);
	
	private ILPIssueDef                      issue;
	/**
	 * When true, content groups are looked up for the issue's course instead of for the issue
	 * alone, and exercise availability is judged by the course's user data.
	 */
	private boolean                      byCourse;
	
	@Getter
	private List<ResourceGroup>          availableGroups;
		
	@Getter @Setter
	private ResourceGroup[]              groups;
	@Getter 
	private boolean                      enabled=true;
	@Setter
	private MediaType                    currentMediaType = MediaType.IMAGE_TOPIC;
	
	/**
	 * initOptions only adds or replaces entries and nothing here clears the map, so a type added
	 * by an earlier call stays until the same type is put again.
	 */
	private Map<MediaType,MediaOption>   options  = new HashMap<MediaType,MediaOption>();
	
	
	/**
	 * build media options into the options map for display and selection
	 *
	 */
	public void initOptions() {
		List<ResourceGroup> available = this.getAvailableGroups();
		
		// May compute and cache groups as a side effect; if issue is null it returns whatever
		// groups holds.
		ResourceGroup[] groups = resolveGroups();
		boolean showImages     = issue.attributeOrPropertyBooleanForKey_defaultValue("tocShowResourceImages",true);
		boolean showExercises  = issue.attributeOrPropertyBooleanForKey_defaultValue("tocShowExercises",false);
		
		// ArrayUtils.contains is false for a null array, so with no resolved groups none of the
		// group options below are built.
		boolean imagesAvailable= showImages &
				ArrayUtils.contains(groups, ResourceGroup.RESOURCE_GROUP_IMAGE);
		
		MediaOption option = null;
		if (imagesAvailable) {
			option = new MediaOption();
			option.groups     = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_IMAGE};
			option.references = new ResourceReference[] {ResourceReference.RESOURCE_REFERENCE_TOPIC,ResourceReference.RESOURCE_REFERENCE_USER_TOPIC};
			option.iconOff    = AppProperties.getInstance().getImage("icons/content/resource_topic_off.png");
			option.iconOn     = AppProperties.getInstance().getImage("icons/content/resource_topic_on.png");
			option.tooltip    = Localizer.getCommon().get("tooltip.resources.images.topics");
			// imagesAvailable is already true inside this branch, so the option is enabled exactly
			// when images have content.
			option.enabled    = imagesAvailable && available.contains(ResourceGroup.RESOURCE_GROUP_IMAGE);
			this.options.put(MediaType.IMAGE_TOPIC, option);
		}

		if (imagesAvailable && showExercises) {
			option = new MediaOption();
			option.groups = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_IMAGE};
			// Readers with access to the issue also get the correct-answer reference; others get
			// the first four exercise references only.
			if (BookSession.getInstance().getCatalog().canAccessIssue(issue)) {
				option.references = new ResourceReference[] {ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT,ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT,ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,ResourceReference.RESOURCE_REFERENCE_ANSWER_USER,ResourceReference.RESOURCE_REFERENCE_ANSWER_CORRECT};
			} else {
				option.references = new ResourceReference[] {ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT,ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT,ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,ResourceReference.RESOURCE_REFERENCE_ANSWER_USER};
			}
			option.iconOff    = AppProperties.getInstance().getImage("icons/content/resource_exercise_off.png");
			option.iconOn     = AppProperties.getInstance().getImage("icons/content/resource_exercise_on.png");
			option.tooltip    = Localizer.getCommon().get("tooltip.resources.images.exercises");
			// Needs image content plus exercise data. In course mode that means the course has
			// user data; otherwise the issue must have its exercises loaded.
			option.enabled    = imagesAvailable && 
								available.contains(ResourceGroup.RESOURCE_GROUP_IMAGE) &&
								(byCourse ? CourseAccess.hasUserData(issue.getCourse()) : CourseAccess.hasExercisesLoaded(issue));
			this.options.put(MediaType.IMAGE_EXERCISE, option);
		}
		// video option
		if (ArrayUtils.contains(groups, ResourceGroup.RESOURCE_GROUP_VIDEO)) {
			option = new MediaOption();
			option.groups     = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_VIDEO};
			if (BookSession.getInstance().getCatalog().canAccessIssue(issue)) {
				option.references = new ResourceReference[] {ResourceReference.RESOURCE_REFERENCE_TOPIC,ResourceReference.RESOURCE_REFERENCE_USER_TOPIC,ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT,ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT,ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,ResourceReference.RESOURCE_REFERENCE_ANSWER_USER,ResourceReference.RESOURCE_REFERENCE_ANSWER_CORRECT,ResourceReference.RESOURCE_REFERENCE_ISSUE};
			}else {
				option.references = new ResourceReference[] {ResourceReference.RESOURCE_REFERENCE_TOPIC,ResourceReference.RESOURCE_REFERENCE_USER_TOPIC,ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT,ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT,ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,ResourceReference.RESOURCE_REFERENCE_ANSWER_USER,ResourceReference.RESOURCE_REFERENCE_ISSUE};
			}
			option.iconOff    = AppProperties.getInstance().getImage("icons/content/resource_video_off.png");
			option.iconOn     = AppProperties.getInstance().getImage("icons/content/resource_video_on.png");
			option.tooltip    = Localizer.getCommon().get("tooltip.resources.videos");
			option.enabled    = available.contains(ResourceGroup.RESOURCE_GROUP_VIDEO);
			this.options.put(MediaType.VIDEO, option);
		}
		// audio option
		if (ArrayUtils.contains(groups, ResourceGroup.RESOURCE_GROUP_AUDIO)) {
			option = new MediaOption();
			option.groups     = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_AUDIO};
			if (BookSession.getInstance().getCatalog().canAccessIssue(issue)) {
				option.references = new ResourceReference[] {ResourceReference.RESOURCE_REFERENCE_TOPIC,ResourceReference.RESOURCE_REFERENCE_USER_TOPIC,ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT,ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT,ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,ResourceReference.RESOURCE_REFERENCE_ANSWER_USER,ResourceReference.RESOURCE_REFERENCE_ANSWER_CORRECT,ResourceReference.RESOURCE_REFERENCE_ISSUE};
			}else {
				option.references = new ResourceReference[] {ResourceReference.RESOURCE_REFERENCE_TOPIC,ResourceReference.RESOURCE_REFERENCE_USER_TOPIC,ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT,ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT,ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,ResourceReference.RESOURCE_REFERENCE_ANSWER_USER,ResourceReference.RESOURCE_REFERENCE_ISSUE};
			}
			option.iconOff    = AppProperties.getInstance().getImage("icons/content/resource_audio_off.png");
			option.iconOn     = AppProperties.getInstance().getImage("icons/content/resource_audio_on.png");
			option.tooltip    = Localizer.getCommon().get("tooltip.resources.audios");
			option.enabled    = available.contains(ResourceGroup.RESOURCE_GROUP_AUDIO);
			this.options.put(MediaType.AUDIO, option);
		}
		// documents option
		if (ArrayUtils.contains(groups, ResourceGroup.RESOURCE_GROUP_DOCUMENT)) {
			option = new MediaOption();
			option.groups     = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_DOCUMENT};
			if (BookSession.getInstance().getCatalog().canAccessIssue(issue)) {
				option.references = new ResourceReference[] {ResourceReference.RESOURCE_REFERENCE_TOPIC,ResourceReference.RESOURCE_REFERENCE_USER_TOPIC,ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT,ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT,ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,ResourceReference.RESOURCE_REFERENCE_ANSWER_USER,ResourceReference.RESOURCE_REFERENCE_ANSWER_CORRECT,ResourceReference.RESOURCE_REFERENCE_ISSUE};
			}else {
				option.references = new ResourceReference[]  {ResourceReference.RESOURCE_REFERENCE_TOPIC,ResourceReference.RESOURCE_REFERENCE_USER_TOPIC,ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT,ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT,ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,ResourceReference.RESOURCE_REFERENCE_ANSWER_USER,ResourceReference.RESOURCE_REFERENCE_ISSUE};
			}
			option.iconOff    = AppProperties.getInstance().getImage("icons/content/resource_document_off.png");
			option.iconOn     = AppProperties.getInstance().getImage("icons/content/resource_document_on.png");
			option.tooltip    = Localizer.getCommon().get("tooltip.resources.documents");
			option.enabled    = available.contains(ResourceGroup.RESOURCE_GROUP_DOCUMENT);
			this.options.put(MediaType.DOCUMENT, option);
		}
	}
	
	/**
	 * Inner class whose fields initOptions fills in directly. Its groups and references are
	 * exposed to callers through getters only.
	 */
	public class MediaOption
	{
		@Getter	private ResourceGroup[]     groups;
		@Getter	private ResourceReference[] references;
		public  ImageResource               iconOff;
		public  ImageResource               iconOn;
		public  String                      tooltip;
		public  boolean                     enabled;
	}

	public void load(ILPIssueDef currentIssue) {
		// Runs first so groups is cleared and resolveGroups below rebuilds them for the new issue.
		setIssue(currentIssue);
        
		try {
			if (byCourse) {
				// The cast on null picks which overload of findResourceGroups is called.
				availableGroups = BookRepository.getInstance().findResourceGroups((ILPIssueDef) null,
						currentIssue.getCourse());
			} else {
				availableGroups = BookRepository.getInstance().findResourceGroups(currentIssue, (ILPCourseDef) null);
			}
			// If the lookup throws, availableGroups keeps its previous value. If only the
			// intersection throws, it keeps the un-narrowed list from the lookup.
			availableGroups = BookRepository.getInstance().intersectResourceGroups(availableGroups, resolveGroups());
		} catch (Exception e) {
			log.error("Could not init availableResourceGroups",e);
		}
	}

	private ResourceGroup[] resolveGroups() {
		try {
		 // Builds groups only once per issue. Afterwards the cached array is returned without
		 // another repository call.
		 if (issue!=null && this.getGroups()==null) {
			 	this.setGroups(new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_IMAGE,ResourceGroup.RESOURCE_GROUP_AUDIO,ResourceGroup.RESOURCE_GROUP_VIDEO,ResourceGroup.RESOURCE_GROUP_DOCUMENT});
			 
				// based on issue attribute 'tocShowResourceImages' we may not include in the list 
		        if (!issue.attributeOrPropertyBooleanForKey_defaultValue("tocShowResourceImages",true)) {
		            List<ResourceGroup> sources = new LinkedList<ResourceGroup>(Arrays.asList(this.getGroups()));

		            sources.remove(ResourceGroup.RESOURCE_GROUP_IMAGE);
		            
		            this.setGroups(sources.toArray(new ResourceGroup[sources.size()]));
		        }
		        
		        
		        List<ResourceGroup> sources = BookRepository.getInstance().findResourceGroups((ILPIssueDef) null,issue.getCourse());
				@SuppressWarnings("unchecked")
				Collection<ResourceGroup> commonSources = CollectionUtils.intersection(Arrays.asList(this.getGroups()), sources);
				this.setGroups(new ResourceGroup[commonSources.size()]);
				int i = 0;
				for (ResourceGroup group : commonSources) {
					this.getGroups()[i++] = group;
				}
			} 
		}catch(SchemaException e) {
			// groups already holds the list built before the lookup (all four, or all but images).
			// Since it is no longer null, later calls return that list without retrying.
			log.error("Could not fetch resourceGroups for course of issue: " + issue);
		}
		return getGroups();
	}

	/**
	 * Reloads the groups available for the set issue, keeping groups given through setGroups, and
	 * builds the options again.
	 */
	public void update() {
		try {
			List<ResourceGroup> found = byCourse
					? BookRepository.getInstance().findResourceGroups((ILPIssueDef) null, issue.getCourse())
					: BookRepository.getInstance().findResourceGroups(issue, (ILPCourseDef) null);
			// Unlike load, groups is not cleared, so groups given through setGroups survive. issue
			// must already be set.
			availableGroups = BookRepository.getInstance().intersectResourceGroups(found, resolveGroups());
		} catch (Exception e) {
			log.error("Could not update availableResourceGroups", e);
		}
		// Runs even when the lookup failed, so the options then reflect whatever availableGroups
		// held before.
		initOptions();
	}

	/**
	 * True while topic resources are listed; the exercise images option lists exercises.
	 */
	public boolean isTopicMode() {
		return currentMediaType != MediaType.IMAGE_EXERCISE;
	}

	public void setIssue(ILPIssueDef issue) {
		this.issue = issue;
		// The next resolveGroups call rebuilds groups for this issue; options from the previous
		// issue remain in the map until initOptions replaces them.
		this.setGroups((ResourceGroup[])null);
	}

	public boolean hasOption(MediaType mediaType) {
		return options.containsKey(mediaType);
	}
	
	/**
	 * A type with no option counts as unavailable, the same as an option built but disabled.
	 */
	public boolean isOptionAvailable(MediaType mediaType) {
		if (options.containsKey(mediaType)) {
			return options.get(mediaType).enabled;
		}
		return false; 
	}

	public MediaOption getOption(MediaType mediaType) {
		return options.get(mediaType);
	}

	public MediaOption getCurrentOption() {
		MediaOption o = options.get(currentMediaType);
		// If the current type has no option, the fallback is the first value in HashMap iteration
		// order, which is not a fixed media type. With an empty map it returns null.
		return (o==null 
					  && 
					options.size()>0)
		             ? options.values().iterator().next()
		             : o;
	}
}
