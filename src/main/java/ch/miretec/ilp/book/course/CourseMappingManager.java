package ch.miretec.ilp.book.course;

import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CourseMappingManager {
	private static Logger logger = Logger.getLogger(CourseMappingManager.class);

	private static CourseMappingManager INSTANCE = new CourseMappingManager();
	/**
	 * Mappings grouped by target course, filled lazily by loadMappingFiles.
	 */
	private Map<ILPCourseDef, Set<MappingEntry>> mappingsByCourse = new HashMap<>();
	/**
	 * Keys of files already read, as built by mappingKey.
	 */
	private Set<String> loadedKeys = new HashSet<String>();

	/**
	 * Private Constructor for singleton
	 */
	private CourseMappingManager() {
	}

	/**
	 * Returns the singleton instance of the course mapping manager
	 */
	public static CourseMappingManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns a list of all source courses that can be used as source for the target course
	 * 
	 * @param targetCourse
	 * @return List of source courses sorted by edition, empty if no source courses found
	 */
	public List<ILPCourseDef> findSourceCourses(ILPCourseDef targetCourse) {
		List<ILPCourseDef> sourceCourses = new ArrayList<ILPCourseDef>();
		if (targetCourse == null) {
			return sourceCourses;
		}
		loadMappingFiles(targetCourse);
		Set<MappingEntry> mappings = mappingsByCourse.get(targetCourse);
		if (mappings == null) {
			return sourceCourses;
		}
		for (MappingEntry mappingEntry : mappings) {
			ILPCourseDef scourse = mappingEntry.sourceCourse;
			if (isUsableSource(scourse, targetCourse)) {
				sourceCourses.add(scourse);
			}
		}
		// Sorted by ascending edition, oldest source first.
		Collections.sort(sourceCourses, new Comparator<ILPCourseDef>() {
			@Override
			public int compare(ILPCourseDef c1, ILPCourseDef c2) {
				return compareEditions(c1, c2);
			}

			public int compareEditions(ILPCourseDef c1, ILPCourseDef c2) {
				return c1.getEdition() - c2.getEdition();
			}
		});
		return sourceCourses;
	}

	/**
	 * Removes all mappings in memory with the targetCourse
	 * 
	 * @param course : the targetCourse
	 */
	public void unloadMappings(ILPCourseDef course) {
		Set<MappingEntry> courseSet = mappingsByCourse.get(course);
		if (courseSet != null) {
			for (MappingEntry mappingEntry : courseSet) {
				// The key is built from the file's current modification time, so it matches the
				// stored key only if the file is unchanged since loading.
				String key = mappingKey(mappingEntry.file);
				loadedKeys.remove(key);
			}
			mappingsByCourse.remove(course);
		}
	}

	/**
	 * Return true if the input source course is usable for the target course
	 * 
	 * @param sourceCourse: a course to check
	 * @param targetCourse
	 * @return true if usable
	 */
	private boolean isUsableSource(ILPCourseDef sourceCourse, ILPCourseDef targetCourse) {
		// A source qualifies only if it is a different course, has a strictly lower edition and
		// has sync data.
		if (sourceCourse.equals(targetCourse)) {
			return false;
		}
		if (sourceCourse.getEdition() >= targetCourse.getEdition()) {
			return false;
		}
		if (!sourceCourse.hasSyncData()) {
			return false;
		}
		return true;
	}

	// / Load mappings

	/**
	 * Returns the absolute path of the mapping directory of the input target course
	 * 
	 * @param targetCourse
	 */
	private String getMappingDirectory(ILPCourseDef targetCourse) {
		return CourseSettings.getInstance().getMappingsDirectory(targetCourse);
	}

	/**
	 * Loads all xml files under course mapping directory
	 * 
	 * @param targetCourse
	 */
	private void loadMappingFiles(ILPCourseDef targetCourse) {
		String mappingDirectory = getMappingDirectory(targetCourse);
		final File folder = new File(mappingDirectory);
		// Any name ending in "xml" is accepted, with or without a dot before it. A missing or
		// unreadable directory yields null from listFiles and loads nothing.
		final File[] fs = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				return name.endsWith("xml");
			}
		});
		if (fs == null || fs.length == 0) {
			return;
		}
		// Runs on every lookup; only files whose key is not yet recorded are read.
		for (File f : fs) {
			if (!isLoaded(f)) {
				loadMappingFile(f);
			}
		}
	}

	private boolean isLoaded(File f) {
		String key = mappingKey(f);
		return loadedKeys.contains(key);
	}

	/**
	 * The key joins the absolute path with the last-modified time, so a file edited on disk gets a
	 * new key and is read again on the next lookup, while an unchanged file is skipped.
	 */
	private String mappingKey(File f) {
		Date d = FileHelper.getLastModified(f.getAbsolutePath());
		return f.getAbsolutePath() + "_" + d;
	}

	/**
	 * Loads a mapping file and decrypts it and stores in memory with key course
	 * 
	 * @param f : the input mapping file
	 */
	private void loadMappingFile(File f) {
		try {
			logger.info("Loading mapping file: " + f.getName());
			String key = mappingKey(f);
			MappingEntry mappingEntry = new MappingEntry();

			DesEncrypter de = AuthSettings.getInstance().createCatalogEncrypter();
			XmlDocument m;
			try {
				// Files are read decrypted first; when that fails the file is parsed as plain XML
				// and then encrypted in place, and any failure of that encryption is ignored. If
				// the plain parse fails too, the outer catch logs it and the key stays unrecorded,
				// so the file is tried again on the next lookup.
				m = XmlDocument.loadFiltered(f, false, de);
			} catch (Exception e) {
				logger.warn("Mapping file cannot be parsed, trying without encryption: " + f + ". Reason: " + e);
				m = XmlDocument.loadFiltered(f, false, null);
				try {
					// if the file is valid and can be parsed without filters, we encrypt it
					de.encryptFileInPlace(f);
				} catch (Exception y) {
				}
			}
			// A root flag delete=true removes the file from disk and from the loaded keys, and no
			// entry is stored for it.
			boolean delete = m.getRoot().getBooleanAttribute("delete", false);
			if (delete) {
				logger.info("Deleting mappingFile: " + f);
				FileUtils.deleteQuietly(f);
				loadedKeys.remove(key);
				return;
			}
			ILPCourseDef tc = resolveCourse(m, "//targetCourse");
			ILPCourseDef sc = resolveCourse(m, "//sourceCourse");
			mappingEntry.mappingDocument = m;
			mappingEntry.targetCourse = tc;
			mappingEntry.sourceCourse = sc;
			mappingEntry.file = f;
			loadedKeys.add(key);
			if (sc == null) {
				return;
			}
			Set<MappingEntry> courseSet = mappingsByCourse.get(tc);
			if (courseSet == null) {
				courseSet = new HashSet<MappingEntry>();
				mappingsByCourse.put(tc, courseSet);
			}
			// Entries are equal when they share owner, source and target course, so a second file
			// for a pair already present is not added to the set; a reloaded file updates its own entry.
			if (!courseSet.contains(mappingEntry)) {
				courseSet.add(mappingEntry);
			} else {
				for (MappingEntry old : courseSet) {
					if (old.equals(mappingEntry) && f.equals(old.file)) {
						old.mappingDocument = m;
					}
				}
			}
		} catch (Exception e) {
			ErrorLog.logException("Could not load mapping file: " + f, e);
		}
	}

	/**
	 * Extracts the course from the input mapping document
	 * 
	 * @param m : the mapping document
	 * @param xpath : the xpath in the mapping document for the course
	 * @return the course referenced by the input xpath
	 */
	private ILPCourseDef resolveCourse(XmlDocument m, String xpath) {
		List<XmlElement> tcs = m.selectAll(xpath);
		ILPCourseDef tc = null;
		// Exactly one element must match the xpath; none or several gives a null course.
		if (tcs.size() != 1) {
			logger.error("Could not find element with xpath: " + xpath + " in mapping file");
		} else {
			XmlElement e = tcs.get(0);
			String mandantId = e.getAttributeValue("mandantId", null);
			String courseId = e.getAttributeValue("courseId", null);
			String reference = e.getAttributeValue("reference", null);
			Integer edition = e.getIntegerAttribute("edition", null);
			try {
				tc = BookRepository.getInstance().findCourseByIdAndReference(courseId, reference);
				if (tc == null) {
					logger.error("Could not find course with courseId: " + courseId + ", courseReference: " + reference);
					return tc;
				}
				// A differing edition is only logged; the course found by id and reference is used
				// anyway.
				if (!tc.getEdition().equals(edition)) {
					logger.warn("Invalid edition specified in mapping file on: " + xpath + ". Specified: " + edition
							+ ", but actually: " + tc.getEdition());
				}
			} catch (SchemaException e1) {
				logger.error("Could not find course with courseId: " + courseId + ", courseReference: " + reference, e1);
			}
		}
		return tc;
	}

	// / Mapping functions

	/**
	 * Returns the referencial issue in the target course based on the input sourceIssue by looking in the mappings
	 * 
	 * @param targetCourse
	 * @param sourceIssue
	 * @return the target issue for the input source issue based on the mappings otherwise the input source issue itself
	 */
	public ILPIssueDef mapIssue(ILPCourseDef targetCourse, ILPIssueDef sourceIssue) {
		if (targetCourse == null) {
			return sourceIssue;
		}
		if (sourceIssue == null) {
			return sourceIssue;
		}
		if (sourceIssue.getCourse().equals(targetCourse)) {
			return sourceIssue;
		}
		// The first mapping that yields a result wins; without one, the source issue itself is
		// returned.
		for (MappingEntry mappingEntry : findMappings(targetCourse, sourceIssue.getCourse())) {
			ILPIssueDef mappedIssue = mapIssueWithMapping(sourceIssue, targetCourse, mappingEntry);
			if (mappedIssue != null) {
				return mappedIssue;
			}
		}
		return sourceIssue;
	}

	/**
	 * Tries to map the sourceIssue to an issue in the target course based on the mapping entry
	 * 
	 * @param sourceIssue
	 * @param targetCourse
	 * @param mappingEntry
	 * @return the mapped or null if not found
	 */
	private ILPIssueDef mapIssueWithMapping(ILPIssueDef sourceIssue, ILPCourseDef targetCourse, MappingEntry mappingEntry) {
		try {
			ILPIssueDef mappedIssue = null;
			String targetIssueId = sourceIssue.getIssueId();
			// Later matching elements override earlier ones; without any, the source issue id is
			// looked up in the target course.
			List<XmlElement> elms = findIssueElements(sourceIssue, mappingEntry.mappingDocument);
			for (XmlElement e : elms) {
				String sourceIssueId = e.getAttributeValue("sourceIssueId", null);
				if (sourceIssue.getIssueId().equals(sourceIssueId)) {
					targetIssueId = e.getAttributeValue("targetIssueId", targetIssueId);
				}
			}
			mappedIssue = BookRepository.getInstance().findIssueByIds(targetIssueId, targetCourse.getCourseId(),
					targetCourse.getReference());
			if (mappedIssue == null) {
				logger.warn("No target issue found from mappings with issueId: " + sourceIssue.getIssueId());
			}
			return mappedIssue;
		} catch (Exception e) {
			logger.error("Could not detect targetIssue for sourceIssue: " + sourceIssue, e);
			return sourceIssue;
		}
	}

	/**
	 * Returns the referencial topic in the target course based on the input sourceTopic by looking in the mappings
	 * 
	 * @param targetCourse
	 * @param sourceTopic
	 * @return the target topic for the input source topic based on the mappings otherwise the input source topic itself
	 */
	public ILPTopic mapTopic(ILPCourseDef targetCourse, ILPTopic sourceTopic) {
		if (targetCourse == null) {
			return sourceTopic;
		}
		if (sourceTopic == null) {
			return sourceTopic;
		}
		if (sourceTopic.getIssue().getCourse().equals(targetCourse)) {
			return sourceTopic;
		}
		for (MappingEntry mappingEntry : findMappings(targetCourse, sourceTopic.getIssue().getCourse())) {
			ILPTopic mappedTopic = mapTopicWithMapping(sourceTopic, targetCourse, mappingEntry);
			if (mappedTopic != null) {
				return mappedTopic;
			}
		}
		return sourceTopic;
	}

	/**
	 * Returns the referencial exercise in the target course based on the input sourceExercise by looking in the mappings
	 * 
	 * @param targetCourse
	 * @param sourceExercise
	 * @return the target exercise for the input source exercise based on the mappings otherwise the input source exercise itself
	 */
	public ILPExercise mapExercise(ILPCourseDef targetCourse, ILPExercise sourceExercise) {
		if (targetCourse == null) {
			return sourceExercise;
		}
		if (sourceExercise == null) {
			return sourceExercise;
		}
		if (sourceExercise.getIssue().getCourse().equals(targetCourse)) {
			return sourceExercise;
		}
		for (MappingEntry mappingEntry : findMappings(targetCourse, sourceExercise.getIssue().getCourse())) {
			ILPExercise mappedExercise = mapExerciseWithMapping(sourceExercise, targetCourse, mappingEntry);
			if (mappedExercise != null) {
				return mappedExercise;
			}
		}
		return sourceExercise;
	}

	/**
	 * Finds all mappings for the input target course from the specified source course
	 * 
	 * @param targetCourse
	 * @param sourceCourse
	 * @return the list of mappings, empty if not found
	 */
	private List<MappingEntry> findMappings(ILPCourseDef targetCourse, ILPCourseDef sourceCourse) {
		loadMappingFiles(targetCourse);
		List<MappingEntry> foundMappings = new ArrayList<MappingEntry>();
		Set<MappingEntry> mappings = mappingsByCourse.get(targetCourse);
		if (mappings == null) {
			return foundMappings;
		}
		for (MappingEntry m : mappings) {
			if (m.sourceCourse.equals(sourceCourse) && m.targetCourse.equals(targetCourse)) {
				foundMappings.add(m);
			}
		}
		return foundMappings;
	}

	/**
	 * Tries to map the sourceTopic to a topic in the target course based on the mapping entry, returns null to exclude the topic
	 * 
	 * @param sourceTopic
	 * @param targetCourse
	 * @param mappingEntry
	 */
	private ILPTopic mapTopicWithMapping(ILPTopic sourceTopic, ILPCourseDef targetCourse, MappingEntry mappingEntry) {
		try {
			ILPTopic mappedTopic = null;
			String targetIssueId = sourceTopic.getIssue().getIssueId();
			String targetTopicId = null;
			String targetTopicTitle = null;
			String sourceTopicId;
			Integer targetOrder = null;
			boolean exclude = false;
			List<XmlElement> elms = findIssueElements(sourceTopic.getIssue(), mappingEntry.mappingDocument);
			int targetOccurrence = 0;

			// Issue elements are processed in order and each one overwrites targetIssueId, keeping
			// the previous value when the attribute is missing. The loop stops at the first element that yields
			// a target title or id, so later elements only count when earlier ones yield neither.
			for (XmlElement e : elms) {
				targetIssueId = e.getAttributeValue("targetIssueId", targetIssueId);

				// An issue element without children applies to every topic of the issue through
				// topicIdShift; one with children maps single topics through its topic elements.
				if (e.getChildren().size() == 0) {
					// Handling shift of topicId

					String topicIdShift = e.getAttributeValue("topicIdShift", null);
					int shift = StringUtils.isNotEmpty(topicIdShift) ? NumberParser.parseIntOr(topicIdShift, 0) : 0;

					sourceTopicId = sourceTopic.getAccessPath();

					targetTopicId = shiftId(sourceTopicId, shift);

					exclude = e.getBooleanAttribute("exclude", exclude);

				} else {
					// Get all topic elements that match with sourceAccessPath, else with the title
					List<XmlElement> topicElms = null;
					// Topic elements are matched on the access path first, and on the title only
					// when the path is empty or matches nothing.
					if (StringUtils.isNotEmpty(sourceTopic.getAccessPath())) {
						topicElms = e.selectChildren(String.format("topic[@sourceTopicId=%s]", xpathLiteral(sourceTopic.getAccessPath())));
					}
					if (topicElms == null || topicElms.size() == 0) {
						topicElms = e.selectChildren(String.format("topic[@sourceTopicTitle=%s]", xpathLiteral(sourceTopic.getTitle())));
					}
					// Among several matching elements, the one whose sourceTopicOrder equals the
					// topic's order wins; otherwise the first is used.
					if (topicElms.size() > 1) {
						XmlElement resultElm = null;
						for (XmlElement xmlElement2 : topicElms) {
							Integer elementOrder = xmlElement2.getIntegerAttribute("sourceTopicOrder", null);
							if (elementOrder != null && elementOrder == sourceTopic.getOrder()) {
								resultElm = xmlElement2;
								break;
							}
						}
						if (resultElm == null) {
							logger.warn("More than one topic element is matching the sourceTopic: " + sourceTopic + ". Taking first");
						}
						if (resultElm == null) {
							resultElm = topicElms.get(0);
						}
						targetTopicId = resultElm.getAttributeValue("targetTopicId", targetTopicId);
						// A target title is only read when no target id is given, so an id takes
						// precedence.
						if (targetTopicId == null) {
							targetTopicTitle = resultElm.getAttributeValue("targetTopicTitle", targetTopicTitle);
						}
						// The file gives a 1-based occurrence and the lookup list is 0-based: the
						// default 1 gives index 0, a value of 3 gives index 2.
						targetOccurrence = resultElm.getIntegerAttribute("targetTopicOccurrence", 1) - 1;
						targetOrder = resultElm.getIntegerAttribute("targetTopicOrder", null);
						exclude = resultElm.getBooleanAttribute("exclude", exclude);
					} else if (topicElms.size() == 1) {
						XmlElement resultElm = topicElms.get(0);
						targetTopicId = resultElm.getAttributeValue("targetTopicId", targetTopicId);
						if (targetTopicId == null) {
							targetTopicTitle = resultElm.getAttributeValue("targetTopicTitle", targetTopicTitle);
						}
						targetOccurrence = resultElm.getIntegerAttribute("targetTopicOccurrence", 1) - 1;
						targetOrder = resultElm.getIntegerAttribute("targetTopicOrder", null);
						exclude = resultElm.getBooleanAttribute("exclude", exclude);
					} else {
						// A source topic with no topic element is not excluded by this issue
						// element.
						exclude = false;
					}
				}
				if (StringUtils.isNotBlank(targetTopicTitle) || StringUtils.isNotBlank(targetTopicId)) {
					break;
				}
			}
			if (exclude) {
				return null;
			}

			// A blank targetIssueId returns null, which makes mapTopic try the next mapping and,
			// when none maps, return the source topic unchanged.
			if (StringUtils.isBlank(targetIssueId)) {
				logger.warn("No targetIssueId defined or found with");
				return null;
			}
			ILPIssueDef targetIssue = BookRepository.getInstance().findIssueByIds(targetIssueId, targetCourse.getCourseId(),
					targetCourse.getReference());
			if (StringUtils.isEmpty(targetTopicId)) {
				targetTopicId = sourceTopic.getAccessPath();
			}
			if (StringUtils.isEmpty(targetTopicTitle)) {
				targetTopicTitle = sourceTopic.getTitle();
			}

			// Lookups run from most to least specific: access path, then target order, then title
			// at the source level, then title at any level.
			if (StringUtils.isNotBlank(targetTopicId)) {
				mappedTopic = BookRepository.getInstance().getTopicByAccessPath(targetTopicId, targetIssue);
			}
			// try with target topic order
			if (mappedTopic == null && targetOrder != null) {
				mappedTopic = BookRepository.getInstance().getTopicByOrder(targetOrder, targetIssue);
			}
			// try with same name and level
			if (mappedTopic == null && StringUtils.isNotEmpty(targetTopicTitle)) {
				List<ILPTopic> topicsByName = BookRepository.getInstance().getTopicsByTitleAndLevel(targetTopicTitle, sourceTopic.getLevel(),
						targetIssue);
				if (topicsByName.size() > targetOccurrence) {
					mappedTopic = topicsByName.get(targetOccurrence); // apply occurrence index
				}
				// try again with same name and any level
				if (mappedTopic == null) {
					topicsByName = BookRepository.getInstance().getTopicsByTitle(targetTopicTitle, targetIssue);
					if (topicsByName.size() > targetOccurrence) {
						mappedTopic = topicsByName.get(targetOccurrence); // apply occurrence index
					}
				}
				// With several title matches and no topic at the occurrence index, the first title
				// match is used.
				if (topicsByName.size() > 1) {
					logger.warn("More than one topic found with same title: " + targetTopicTitle + " and level: " + sourceTopic.getLevel()
							+ " for sourceTopic: " + sourceTopic + ". Taking first");
					if (mappedTopic == null) {
						mappedTopic = topicsByName.get(0);
					}
				}
			}
			// No warning is logged for user topics.
			if (mappedTopic == null && (StringUtils.isNotEmpty(targetTopicTitle) || StringUtils.isNotEmpty(targetTopicId))
					&& !sourceTopic.isUserTopic()) {
				logger.warn("No topic found with same title: " + targetTopicTitle + " or topicId: " + targetTopicId + " with level "
						+ sourceTopic.getLevel() + " for sourceTopic: " + sourceTopic);
			}
			return mappedTopic;
		} catch (Exception e) {
			// On any exception the source topic is returned, which also ends the search in
			// mapTopic because the result is not null.
			logger.error("Could not detect targetTopic for sourceTopic: " + sourceTopic, e);
			return sourceTopic;
		}
	}

	/**
	 * Tries to map the sourceExercise to an exercise in the target course based on the mapping entry, returns null to exclude the
	 * exercise in the target course
	 * 
	 * @param sourceExercise
	 * @param targetCourse
	 * @param mappingEntry
	 */
	private ILPExercise mapExerciseWithMapping(ILPExercise sourceExercise, ILPCourseDef targetCourse, MappingEntry mappingEntry) {
		try {
			ILPExercise mappedExercise = null;
			String targetIssueId = sourceExercise.getIssue().getIssueId();
			String targetExerciseId = null;
			String targetExerciseReference = null;
			ExerciseGroup exerciseGroup = sourceExercise.getExerciseGroup();
			Integer exerciseSubCode = null;
			Integer sourceExerciseGroupCode = null;
			Integer targetExerciseGroupCode = null;

			boolean exclude = false;
			List<XmlElement> elms = findIssueElements(sourceExercise.getIssue(), mappingEntry.mappingDocument);

			for (XmlElement e : elms) {
				targetIssueId = e.getAttributeValue("targetIssueId", targetIssueId);

				if (e.getChildren().size() == 0) {
					// Handling shift of exerciseId and shift of exercise group

					String exerciseIdShift = e.getAttributeValue("exerciseIdShift", null);
					int shift = StringUtils.isNotEmpty(exerciseIdShift) ? NumberParser.parseIntOr(exerciseIdShift, 0) : 0;
					String sourceExerciseId = sourceExercise.getExerciseId();
					targetExerciseId = shiftId(sourceExerciseId, shift);
					// Handling exercise group shift
					exerciseSubCode = e.getIntegerAttribute("exerciseGroup", null);
					sourceExerciseGroupCode = e.getIntegerAttribute("sourceExerciseGroup", null);
					targetExerciseGroupCode = e.getIntegerAttribute("targetExerciseGroup", null);
					exclude = e.getBooleanAttribute("exclude", exclude);
				} else {
					// Exercise elements are matched on the exercise id first, and on the reference
					// only when no id matches; of several matches the first is used.
					List<XmlElement> exceciseElms = e.selectChildren(String.format("exercise[@sourceExerciseId=%s]",
							xpathLiteral(sourceExercise.getExerciseId())));
					if (exceciseElms.size() == 0) {
						exceciseElms = e.selectChildren(String.format("exercise[@sourceExerciseReference=%s]",
								xpathLiteral(sourceExercise.getReference())));
					}
					if (exceciseElms.size() > 1) {
						logger.warn("More than one exercise element is matching the sourceExercise: " + sourceExercise + ". Taking first");
					}
					XmlElement resultElm = null;
					if (exceciseElms.size() >= 1) {
						resultElm = exceciseElms.get(0);
						targetExerciseId = resultElm.getAttributeValue("targetExerciseId", targetExerciseId);
						if (targetExerciseId == null) {
							targetExerciseReference = resultElm.getAttributeValue("targetExerciseReference", targetExerciseReference);
						}
					}
					if (resultElm != null) {
						// Handling exercise group shift
						exerciseSubCode = resultElm.getIntegerAttribute("exerciseGroup", null);
						sourceExerciseGroupCode = resultElm.getIntegerAttribute("sourceExerciseGroup", null);
						targetExerciseGroupCode = resultElm.getIntegerAttribute("targetExerciseGroup", null);
						exclude = resultElm.getBooleanAttribute("exclude", exclude);
					}
				}
				// The loop stops at the first element giving a target id or a target group code;
				// otherwise later elements override earlier ones.
				if (StringUtils.isNotBlank(targetExerciseId) || targetExerciseGroupCode != null) {
					break;
				}
			}
			if (exclude) {
				return null;
			}

			// When exerciseGroup is set and differs from the source's group code, the source
			// exercise is returned unchanged, which ends the search in mapExercise.
			if (exerciseSubCode != null && exerciseSubCode != sourceExercise.getExerciseGroup().getCode()) {
				return sourceExercise;
			}
			// Only exercises in sourceExerciseGroup are moved to targetExerciseGroup; others keep
			// their own group.
			if (sourceExerciseGroupCode != null && sourceExerciseGroupCode == sourceExercise.getExerciseGroup().getCode()) {
				exerciseGroup = ExerciseGroup.get(targetExerciseGroupCode);
			}

			ILPIssueDef targetIssue = BookRepository.getInstance().findIssueByIds(targetIssueId, targetCourse.getCourseId(),
					targetCourse.getReference());
			if (StringUtils.isEmpty(targetExerciseId) && StringUtils.isEmpty(targetExerciseReference)) {
				targetExerciseId = sourceExercise.getExerciseId();
			}
			if (StringUtils.isEmpty(targetExerciseReference)) {
				targetExerciseReference = sourceExercise.getReference();
			}

			if (StringUtils.isNotEmpty(targetExerciseReference)) {
				mappedExercise = BookRepository.getInstance().findExerciseByReference(targetExerciseReference, targetIssue, exerciseGroup);
			}
			// The id lookup runs after the reference lookup, so whenever an id is present its
			// result is the one kept.
			if (StringUtils.isNotBlank(targetExerciseId)) {
				mappedExercise = BookRepository.getInstance().findExercise(targetExerciseId, targetIssue, exerciseGroup);
			}
			if (mappedExercise == null && (StringUtils.isNotEmpty(targetExerciseReference) || StringUtils.isNotEmpty(targetExerciseId))) {
				logger.warn("No exercise found with same reference: " + targetExerciseReference + " or exerciseId: " + targetExerciseId
						+ " for  for sourceExercise: " + sourceExercise);
				return null;
			}
			// An exercise of another type is not accepted as a match.
			if (!mappedExercise.getExerciseType().equals(sourceExercise.getExerciseType())) {
				logger.warn("Exercise with reference: " + targetExerciseReference + " or exerciseId: " + targetExerciseId
						+ " does not have the same exerciseType(" + mappedExercise.getExerciseType() + ") as sourceExercise: " + sourceExercise);
				return null;
			}
			return mappedExercise;
		} catch (Exception e) {
			logger.error("Could not detect targetExercise for sourceExercise: " + sourceExercise, e);
			return sourceExercise;
		}
	}

	/**
	 * Returns a shifted id by increment or decrement with shift number
	 * 
	 * @param id
	 * @param shift
	 */
	private String shiftId(String id, int shift) {
		if (StringUtils.isEmpty(id) || shift == 0) {
			return id;
		}
		// The leading digits are parsed as an int and shifted, and the new number replaces their
		// first occurrence in the id: with leading digits "12" and a shift of -2, "12" becomes
		// "10". An id without leading digits stays as it is.
		String prefix = TextUtils.leadingDigits(id);
		if (prefix.length() > 0) {
			int nid = Integer.parseInt(prefix) + shift;
			String postfix = "" + nid;
			return TextUtils.replaceFirstOccurrence(prefix, postfix, id);
		} else {
			return id;
		}
	}

	/**
	 * Quotes the input value as an XPath string literal
	 */
	private String xpathLiteral(String value) {
		// A null value is quoted as the text null. XPath 1.0 literals cannot escape quotes, so a
		// value holding both kinds is split with concat: a'b"c becomes concat('a',"'",'b"c').
		String text = String.valueOf(value);
		if (!text.contains("'")) {
			return "'" + text + "'";
		}
		if (!text.contains("\"")) {
			return "\"" + text + "\"";
		}
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}

	private List<XmlElement> findIssueElements(ILPIssueDef sourceIssue, XmlDocument mappingDocument) {
		return mappingDocument.selectAll(String.format("//issue[@sourceIssueId=%s]", xpathLiteral(sourceIssue.getIssueId())));
	}

	private class MappingEntry {
		private ILPCourseDef targetCourse;
		private ILPCourseDef sourceCourse;
		private XmlDocument mappingDocument;
		private File file;

		/**
		 * file and mappingDocument take no part in equality or hashing; only the owner and the two
		 * courses do.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOwner().hashCode();
			result = prime * result + ((sourceCourse == null) ? 0 : sourceCourse.hashCode());
			result = prime * result + ((targetCourse == null) ? 0 : targetCourse.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MappingEntry other = (MappingEntry) obj;
			if (!getOwner().equals(other.getOwner()))
				return false;
			if (sourceCourse == null) {
				if (other.sourceCourse != null)
					return false;
			} else if (!sourceCourse.equals(other.sourceCourse))
				return false;
			if (targetCourse == null) {
				if (other.targetCourse != null)
					return false;
			} else if (!targetCourse.equals(other.targetCourse))
				return false;
			return true;
		}

		private CourseMappingManager getOwner() {
			return CourseMappingManager.this;
		}
	}


}
