/*
 * Scans the HTML text of a course's topics, exercises, questions and answers for img, source and a
 * tags, resolves each link to stored resources, and records them as referenced resources in the
 * order found. linkCourse walks the issues and reports progress. linkIssue loads per-issue
 * settings into instance fields, then runs two transactions: one over topics, and one over
 * exercises with their questions and answers. Each link method calls findReferencedResources, tags
 * each result with a reference kind, links any resource not yet linked under the next order
 * number, and saves it. The settings and the order counter live in instance fields, so results
 * depend on the sequence of calls made on one instance.
 */
package ch.miretec.ilp.book.course;

import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPResource.ResourceReference;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Identifies resources referenced in topic, exercise, question and answer texts and links them.
 */
public class ResourceTopicLinker {

	private static final Logger log = Logger.getLogger(ResourceTopicLinker.class);

	// groups: 1 = tag name, 2 = attribute name, 3 = link
	private static final String URL_PATTERN = "<(img|source|a)[^>]*?(href|src)=['\"]([^>]*?)['\"]";

	/**
	 * Set per issue by linkIssue (default 200). An image whose stored size is null or below this
	 * value has its pixel dimensions checked in isIgnoredImage.
	 */
	private int sizeThresholdBytes;
	/**
	 * Minimum image height and, on the next line, width, both defaulting to 30. An image is
	 * ignored when it is below either one.
	 */
	private float minImageHeight;
	private float minImageWidth;
	/**
	 * Reset to 0 only by linkCourse and raised each time a resource is newly linked. Within one
	 * linkCourse run, orders therefore keep rising across all issues. Calling linkIssue directly
	 * continues from whatever value is left.
	 */
	private long orderCounter;

	/**
	 * Replaced on every linkIssue call. Entries are compared with a resource's full href and with
	 * its file name. Spaces after commas are kept, so "a.png, b.png" yields " b.png".
	 */
	private String[] excludedFilenames = new String[0];

	/**
	 * Progress is reported before each issue, starting from 1. With 4 issues the listener gets
	 * 0.25, 0.5, 0.75 and 1.0. Any exception stops the remaining issues and is only logged. With
	 * no issues the loop never divides by the zero total.
	 */
	public void linkCourse(final ILPCourseDef course, UiListener uiListener, ResourceGroup[] resourceGroups) {
		log.info("Starting to link referenced resources of course: " + course.getCourseId());
		float progress = 1;
		float progressTotal = course.getIssues().size();
		orderCounter = 0;
		try {
			for (final ILPIssueDef issue : course.getIssues()) {
				if (uiListener != null) {
					uiListener.setProgress(progress / progressTotal);
					progress++;
				}
				linkIssue(issue, resourceGroups);
			}
			log.info("Finished linking referenced resources of course: " + course.getCourseId());
		} catch (Exception e) {
			log.error("Could not link referenced resources of course: " + course, e);
		}
	}

	/**
	 * A failed refresh is only logged, and linking goes on with the issue as it is. The settings
	 * read below must be set before linking, because isIgnoredImage reads them from the fields.
	 */
	public void linkIssue(final ILPIssueDef issue, ResourceGroup[] resourceGroups) {
		// load issue if it has not been loaded yet:
		if (issue.getIssueId() == null) {
			try {
				PersistenceManager.getInstance().getIssueDefDao().refresh(issue);
			} catch (SQLException e) {
				log.error("Could not refresh issue: " + issue, e);
			}
		}
		sizeThresholdBytes = issue.attributeOrPropertyIntForKey_defaultValue("resourceLinkerThresholdSizeBytes", 200);
		// Integer settings are widened to float for comparison with image dimensions.
		minImageWidth = issue.attributeOrPropertyIntForKey_defaultValue("resourceLinkerMinImageWidth", 30);
		minImageHeight = issue.attributeOrPropertyIntForKey_defaultValue("resourceLinkerMinImageHeight", 30);

		// comma-separated list of file names to exclude

		final String resourceLinkerExcludeFilenames = issue
				.attributeOrPropertyStringForKey_defaultValue("resourceLinkerExcludeFilenames", "");
		excludedFilenames = StringUtils.split(resourceLinkerExcludeFilenames, ",");

		try {
			// Each topic's errors are caught inside the loop, so one failing topic is logged and
			// does not roll back the links of the others.
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							for (ILPTopic topic : issue.getTopics()) {
								try {
									linkTopic(topic, URL_PATTERN, issue, resourceGroups);
								} catch (Throwable t) {
									log.warn("Could not link referenced resources of topic: " + topic, t);
								}
							}
							return null;
						}
					});
		} catch (SQLException e) {
			log.error("Error linking referenced resources of topics in issue: " + issue, e);
		}

		// Questions and answers are still processed when linking their exercise fails, since each
		// level has its own catch.
		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							for (ILPExercise exercise : issue.getExercises()) {
								try {
									linkExercise(exercise, URL_PATTERN, issue, resourceGroups);
								} catch (Throwable t) {
									log.warn("Could not link referenced resources of exercise: " + exercise, t);
								}
								for (ILPQuestion question : exercise.getQuestions()) {
									try {
										linkQuestion(question, URL_PATTERN, issue, resourceGroups);
									} catch (Throwable t) {
										log.warn("Could not link referenced resources of question: " + question, t);
									}
									for (ILPAnswer answer : question.getAnswers()) {
										try {
											linkAnswer(answer, URL_PATTERN, issue, resourceGroups);
										} catch (Throwable t) {
											log.warn("Could not link referenced resources of answer: " + answer, t);
										}
									}
								}
							}
							return null;
						}
					});
		} catch (SQLException e) {
			log.error("Error linking referenced resources of exercises in issue: " + issue, e);
		}
	}

	/**
	 * Topic text comes from the data string of the topic's resource, not from a text field. The
	 * reference kind depends on whether the topic is a user topic.
	 */
	protected void linkTopic(final ILPTopic topic, String urlPattern, ILPIssueDef issue, ResourceGroup[] resourceGroups)
			throws SQLException, SchemaException {
		if (topic.getResource() == null) {
			log.warn("Could not link topic without having a resource: " + topic);
			return;
		}
		String inputString = topic.getResource().getDataString();
		List<ILPResource> resources = findReferencedResources(inputString, urlPattern, issue, resourceGroups);
		for (ILPResource r : resources) {
			r.setResourceReference(topic.isUserTopic() ? ResourceReference.RESOURCE_REFERENCE_USER_TOPIC : ResourceReference.RESOURCE_REFERENCE_TOPIC);
			if (!topic.hasReferencedResource(r)) {
				topic.addReferencedResourceObject(r);
				// for adding them in the correct order
				r.setOrder(orderCounter++);
			}
			// Every found resource is saved, even one that is already linked. Its stored reference
			// kind therefore ends up as the kind of the last text that matched it.
			PersistenceManager.getInstance().getResourceDao().update(r);
			log.debug("Linked resource " + r.getHref() + " to topic " + topic);
		}
	}

	/**
	 * The linked-check is limited to the exercise-text kind. The same resource can therefore also
	 * be linked to this exercise under a question or answer kind.
	 */
	protected void linkExercise(final ILPExercise exercise, String urlPattern, ILPIssueDef issue,
			ResourceGroup[] resourceGroups) throws SQLException, SchemaException {
		ResourceReference rr = ILPResource.ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT;

		String inputString = exercise.getText();
		if (StringUtils.isEmpty(inputString)) {
			return;
		}
		List<ILPResource> resources = findReferencedResources(inputString, urlPattern, issue, resourceGroups);
		for (ILPResource r : resources) {
			r.setResourceReference(rr);
			// only add link if the resource has not yet been linked:
			if (!exercise.hasReferencedResource(r, new ResourceReference[] { rr })) {
				exercise.addReferencedResourceObject(r);
				// for adding them in the correct order
				r.setOrder(orderCounter++);
			}
			PersistenceManager.getInstance().getResourceDao().update(r);
			log.debug("Linked resource " + r.getHref() + " to exercise "
					+ (exercise.getTitle() != null ? exercise.getTitle() : exercise.getExerciseId()));
		}
	}

	/**
	 * Resources found in a question are linked to the question's exercise, not to the question,
	 * under the question-text kind.
	 */
	protected void linkQuestion(final ILPQuestion question, String urlPattern, ILPIssueDef issue,
			ResourceGroup[] resourceGroups) throws SQLException, SchemaException {
		ILPExercise exercise = question.getExercise();
		ResourceReference rr = ILPResource.ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT;
		String inputString = question.getText();
		if (StringUtils.isEmpty(inputString)) {
			return;
		}
		List<ILPResource> resources = findReferencedResources(inputString, urlPattern, issue, resourceGroups);
		for (ILPResource r : resources) {
			r.setResourceReference(rr);
			// only add link if the resource has not yet been linked:
			if (!exercise.hasReferencedResource(r, new ResourceReference[] { rr })) {
				exercise.addReferencedResourceObject(r);
				// for adding them in the correct order
				r.setOrder(orderCounter++);
			}
			PersistenceManager.getInstance().getResourceDao().update(r);
			log.debug("Linked resource " + r.getHref() + " to question of exercise "
					+ (exercise.getTitle() != null ? exercise.getTitle() : exercise.getExerciseId()));
		}
	}

	/**
	 * The reference kind follows the answer type. An answer with an unknown type logs an error but
	 * its resources are still linked as undefined. Resources are linked to the owning exercise.
	 */
	protected void linkAnswer(final ILPAnswer answer, String urlPattern, ILPIssueDef issue, ResourceGroup[] resourceGroups)
			throws SQLException, SchemaException {
		ILPExercise exercise = answer.getQuestion().getExercise();
		ILPResource.ResourceReference rr;
		if (ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE.equals(answer.getAnswerType())) {
			rr = ILPResource.ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE;
		} else if (ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT.equals(answer.getAnswerType())) {
			rr = ILPResource.ResourceReference.RESOURCE_REFERENCE_ANSWER_CORRECT;
		} else if (ILPAnswer.AnswerType.ANSWER_TYPE_USER.equals(answer.getAnswerType())) {
			rr = ILPResource.ResourceReference.RESOURCE_REFERENCE_ANSWER_USER;
		} else {
			log.error("Answer has no answer type");
			rr = ILPResource.ResourceReference.RESOURCE_REFERENCE_UNDEFINED;
		}
		String inputString = answer.getText();
		// The type is resolved before this check, so an untyped answer with empty text still logs
		// the error.
		if (StringUtils.isEmpty(inputString)) {
			return;
		}
		List<ILPResource> resources = findReferencedResources(inputString, urlPattern, issue, resourceGroups);
		for (ILPResource r : resources) {
			r.setResourceReference(rr);
			// only add link if the resource has not yet been linked:
			if (!exercise.hasReferencedResource(r, new ResourceReference[] { rr })) {
				exercise.addReferencedResourceObject(r);
				// for adding them in the correct order
				r.setOrder(orderCounter++);
			}
			PersistenceManager.getInstance().getResourceDao().update(r);
			log.debug("Linked resource " + r.getHref() + " to answer of exercise "
					+ (exercise.getTitle() != null ? exercise.getTitle() : exercise.getExerciseId()));
		}
	}


	/**
	 * Returns resources in link order; a link that appears twice yields its resources twice. Local
	 * links are looked up in the issue, falling back to the course's first issue. External links
	 * become newly created resources. Tags that fit no branch below keep a null group filter and
	 * are still looked up by href.
	 */
	protected List<ILPResource> findReferencedResources(String inputString, String urlPattern, ILPIssueDef issue,
			ResourceGroup[] resourceGroups) throws SQLException, SchemaException {
		final List<ILPResource> releaseResources = new ArrayList<>();
		// The pattern is compiled again on every call.
		Pattern pattern = Pattern.compile(urlPattern);
		Matcher matcher = pattern.matcher(inputString);

		List<ResourceGroup> allowedResourceGroups = Arrays.asList(resourceGroups);

		while (matcher.find()) {
			String tagGroup = TextUtils.safeSubstring(inputString, matcher.start(1), matcher.end(1));
			String hrefGroup = TextUtils.safeSubstring(inputString, matcher.start(2), matcher.end(2));
			String href = TextUtils.safeSubstring(inputString, matcher.start(3), matcher.end(3));
			// Decoding happens before the empty and data-URL checks, so encoded forms such as %20
			// are compared in decoded form.
			href = TextUtils.urlDecode(href);

			if (StringUtils.isEmpty(href)) {
				continue;
			}
			// skip embedded png images
			if (href.startsWith("data:image/png")) {
				continue;
			}

			boolean isIdentifier = false;
			String id = null;

			boolean external = false;

			ResourceGroup[] resourcesOfGroup = null;

			if ("img".equals(tagGroup) && "src".equals(hrefGroup) && (allowedResourceGroups.contains(ResourceGroup
					.RESOURCE_GROUP_IMAGE))) {
				// remove base url from href:
				if (href.startsWith("http://localhost/")) {
					href = TextUtils.substringAfter(href, "http://localhost/");
				}
				resourcesOfGroup = new ResourceGroup[] { ResourceGroup.RESOURCE_GROUP_IMAGE };
				isIdentifier = false;
			} else if ("source".equals(tagGroup) && "src".equals(hrefGroup) && (allowedResourceGroups.contains(
					ResourceGroup.RESOURCE_GROUP_VIDEO) || allowedResourceGroups.contains(ResourceGroup
					.RESOURCE_GROUP_AUDIO))) {
				// video/audio element:
				resourcesOfGroup = new ResourceGroup[] { ResourceGroup.RESOURCE_GROUP_AUDIO, ResourceGroup
						.RESOURCE_GROUP_VIDEO };
				// A source tag is treated as audio or video and looked up by href.
				isIdentifier = false;
			} else if ("a".equals(tagGroup) && "href".equals(hrefGroup)) {
				// An asset link is searched by identifier among audio, video and document
				// resources.
				if (href.startsWith("http://localhost/asset")) {
					id = TextUtils.substringAfter(href, "http://localhost/asset/");
					resourcesOfGroup = new ResourceGroup[] { ResourceGroup.RESOURCE_GROUP_AUDIO, 
							ResourceGroup.RESOURCE_GROUP_VIDEO, ResourceGroup.RESOURCE_GROUP_DOCUMENT };
					isIdentifier = true;
				} else {
					id = null;
				}
				// Any http link outside localhost is external. It is not filtered by
				// resourceGroups, and its groups are not used later.
				if (href.startsWith("http") == true && !href.startsWith("http://localhost")) {
					resourcesOfGroup = new ResourceGroup[] { ResourceGroup.RESOURCE_GROUP_AUDIO, 
							ResourceGroup.RESOURCE_GROUP_VIDEO, ResourceGroup.RESOURCE_GROUP_DOCUMENT, 
							ResourceGroup.RESOURCE_GROUP_HTML, ResourceGroup.RESOURCE_GROUP_IMAGE };
					external = true;
				}
			}
			
			// Backslashes are normalized after classification and before lookup, so "img\a.png" is
			// searched as "img/a.png".
			href = href.replace("\\", "/");
			if (id !=null) {
				id = id.replace("\\", "/");
			}

			if (external == false) {
				List<ILPResource> resourceByHref;

				// actually an asset, not a href
				if (isIdentifier) {
					resourceByHref = BookRepository.getInstance().findResourcesByIdentifier(id, issue,
							resourcesOfGroup);
				} else {
					resourceByHref = BookRepository.getInstance().findResourcesByHref(href, issue, resourcesOfGroup);
				}
				// The first issue is searched only when licensing is not per issue and this is not
				// the first issue. Resources found there belong to the first issue.
				if (resourceByHref == null || resourceByHref.size() == 0) {
					ILPIssueDef firstIssue = issue.getCourse().firstIssue();
					if (issue.getCourse().isIssueBasedLicensed() == false && !firstIssue.equals(issue)) {
						// could not find resource, try firstIssue as well:
						if (isIdentifier) {
							resourceByHref = BookRepository.getInstance().findResourcesByIdentifier(id,
								firstIssue, resourcesOfGroup);
						} else {
							resourceByHref = BookRepository.getInstance().findResourcesByHref(href, firstIssue,
								resourcesOfGroup);
						}
					}
				}
				// Only resources in an allowed group that are not ignored images are returned.
				if (resourceByHref != null && resourceByHref.size() > 0) {
					for (ILPResource r : resourceByHref) {
						if (allowedResourceGroups.contains(r.getResourceGroup())) {
							// ignore excluded and small images
							if (!isIgnoredImage(r)) {
								releaseResources.add(r);
							}
						}
					}
				} else {
					// do not log local links to html files and other non-resource links:
					if (!href.contains(".html") && !href.contains(".xhtml") && !href.startsWith("http://localhost")
							&& !href.startsWith("data:image/") && !href.startsWith("“") && !href.startsWith(
							"mailto:")) {
						// No warning is logged for html or xhtml links, localhost links, data
						// images, mail links, or hrefs starting with a curly quote.
						log.warn("No resource found for link: " + href + " in issue: " + issue);
					}
				}
			} else {
				// A new resource is created and persisted for each external occurrence on each
				// call, without looking for an existing one. It is kept only if a media type can
				// be found, first from NumberParser.getMimeType and then from detectUrlMimetype.
				ILPResource resource = new ILPResource();
				resource.setDataString(href);
				resource.setHref(href);
				String mediatype = NumberParser.getMimeType(href);
				if (StringUtils.isEmpty(mediatype)) {
					mediatype = detectUrlMimetype(href);
				}
				if (!StringUtils.isEmpty(mediatype)) {
					resource.setMediaType(mediatype);
					resource.setIdentifier(href);
					resource.setIssue(issue);
					PersistenceManager.getInstance().getResourceDao().create(resource);

					releaseResources.add(resource);
				} else {
					log.debug(
							"Could not detect mediaType from link: " + href
									+ ". Add known patterns to ILPResourceTopicLinker.detectUrlMimetype");
				}
			}
		}
		return releaseResources;
	}

	/**
	 * Only images can be ignored. An excluded name ignores the image at once. The pixel check runs
	 * only when the stored size is null or below the threshold. For example, with a threshold of
	 * 200, a 150-byte image 40 high and 20 wide is ignored, because 20 < 30. Images with zero
	 * dimensions, or that fail to load, are kept.
	 */
	private boolean isIgnoredImage(ILPResource r) {
		if (ILPResource.ResourceGroup.RESOURCE_GROUP_IMAGE.equals(r.getResourceGroup())) {
			if (ArrayUtils.contains(excludedFilenames, r.getHref()) || ArrayUtils.contains(excludedFilenames,
					TextUtils.getFileName(r.getHref()))) {
				return true;
			}
			if (r.getSizeBytes() == null || r.getSizeBytes() < sizeThresholdBytes) {
				try {
					CGSize size = ImageResource.fromBytes(r.getData()).getSize();
					if (size.height > 0 && size.width > 0) {
						if (size.height < minImageHeight || size.width < minImageWidth) {
							log.debug("Ignoring resource " + r.getHref() + " with size: " + size);
							return true;
						}
					}
				} catch (Exception e) {
					log.error("Could not load image to detect size: " + r.getHref());
				}
			}
		}
		return false;
	}

	/**
	 * Matches the substrings anywhere in the URL and maps both to video/mpeg. The empty result is
	 * read by the caller as unknown, so the resource is skipped.
	 */
	private String detectUrlMimetype(String href) {
		if (href.contains("youtube") || href.contains("vimeo")) {
			return "video/mpeg";
		}
		return "";
	}

}
