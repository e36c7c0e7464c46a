/*
 * Keeps the user's current course, reference, issue and exercise-group selections, both in per-key
 * in-memory maps and in UserDefaults, and resolves them against BookRepository into course, issue
 * and topic objects through chains of fallbacks. A single lazily created instance holds those
 * maps, the loaded license and a DES encrypter. encodeId and decodeId use that encrypter to wrap
 * ids in a prefixed, encrypted, type-tagged form. The class also builds resource paths and
 * application URLs, maps annotation colors and availability states to names, and writes an
 * installation and license report to the log through static helpers.
 */
package ch.miretec.ilp.book.course;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.auth.LicenseFactory.AuthorizationState;
import ch.miretec.ilp.base.auth.LicenseFactory.LicensingStrategy;
import ch.miretec.ilp.base.auth.LicenseInfo;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.Keychain;
import ch.miretec.ilp.base.text.LogBuilder;
import ch.miretec.ilp.base.text.LogBuilder.LogAttentionType;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.authorization.PermissionProperties;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CourseSettings {

	private static Logger log = Logger.getLogger(CourseSettings.class);

	// 
	// Instance handling
	// 

	static CourseSettings instance = null;

	/**
	 * Cache of issue ids keyed by courseId + "_" + courseReference, for example "C1_R2", and
	 * filled lazily from UserDefaults by getIssueId.
	 */
	private Map<String, String> issueIds;
	private Map<String, String> issueReferences;
	/**
	 * Cache of the last course reference per course id. It is used by findIssue when a caller
	 * passes an empty reference.
	 */
	private Map<String, String> courseReferences;
	/**
	 * Cache of exercise group ids per course id. Negative stored values are never put here, so a
	 * missing group is re-read from UserDefaults on every call.
	 */
	private Map<String, Integer> exerciseGroupIds;

	private PermissionProperties license;

	private String courseId;
	private String courseReference;

	/**
	 * The maps and the encrypter are assigned only here and not in a constructor, so the cache and
	 * id-coding methods work only on the instance obtained through this method. If building the
	 * encrypter throws, the error is logged and the instance is still returned with
	 * databaseEncrypter left null. The null check and assignment are not synchronized.
	 */
	public static CourseSettings getInstance() {
		if (CourseSettings.instance == null) {
			CourseSettings.instance = new CourseSettings();

			CourseSettings.instance.issueIds = new HashMap<String, String>(4);
			CourseSettings.instance.issueReferences = new HashMap<String, String>(4);
			CourseSettings.instance.courseReferences = new HashMap<String, String>(4);
			CourseSettings.instance.exerciseGroupIds = new HashMap<>(4);

			try {
				CourseSettings.instance.databaseEncrypter = new DesEncrypter(
						CourseSettings.instance.getEncryptionKey(), CourseSettings.instance.getEncryptionSecret());
			}
			catch (Exception exception) {
				CourseSettings.log.error("Could not create databaseDESEncrypter: " + exception);
			}
		}
		return CourseSettings.instance;
	}

	public String getCourseId() {
		// A null result is not cached, so UserDefaults is queried again on each call until an id
		// is stored.
		if (courseId == null) {
			this.courseId = UserDefaults.getDefault().getString("course.currentCourseId");
		}
		return this.courseId;
	}

	/**
	 * Updates the field and persists it immediately; each setter saves UserDefaults on its own.
	 */
	public void setCourseId(String courseId) {
		this.courseId = courseId;
		UserDefaults.getDefault().putString(courseId, "course.currentCourseId");
		UserDefaults.getDefault().save();
	}

	public String getCourseReference() {
		if (this.courseReference == null) {
			this.courseReference = UserDefaults.getDefault().getString("course.currentCourseReference");
		}
		return this.courseReference;
	}

	public void setCourseReference(String courseReference) {
		this.courseReference = courseReference;
		UserDefaults.getDefault().putString(courseReference, "course.currentCourseReference");
		UserDefaults.getDefault().save();
	}

	public String getCourseReferenceById(String courseId) {
		// Looks in the map first. Only a non-null value from UserDefaults is cached, so an absent
		// reference keeps hitting UserDefaults.
		String courseReference = courseReferences.get(courseId);
		if (courseReference == null) {
			courseReference = UserDefaults.getDefault().getString(String.format(Locale.ENGLISH, "course.%s.currentCourseReference", courseId));
			if (courseReference != null) {
				courseReferences.put(courseId, courseReference);
			}
		}
		return courseReference;
	}

	public void setCourseReferenceById(String courseReference, String courseId) {
		courseReferences.put(courseId, courseReference);
		UserDefaults.getDefault().put(String.format(Locale.ENGLISH, "course.%s.currentCourseReference", courseId), courseReference);
		UserDefaults.getDefault().save();
	}

	public String getIssueId(String courseId, String courseReference) {
		// Reads the map first, then the per-course, per-reference key in UserDefaults. For
		// courseId "C1" and reference "R2", that key is course.C1.reference.R2.currentIssueId.
		String issueId = issueIds.get(courseId + "_" + courseReference);
		if (issueId == null) {
			issueId = UserDefaults.getDefault().getString(String.format(Locale.ENGLISH, "course.%s.reference.%s.currentIssueId", courseId, courseReference));
			if (issueId != null) {
				issueIds.put(courseId + "_" + courseReference, issueId);
			}
		}
		return issueId;
	}
	
	public Integer getExerciseGroupId(String courseId) {
		Integer exerciseGroupId = exerciseGroupIds.get(courseId);
		if (exerciseGroupId == null) {
			// -1 is the default for a missing key. Any negative value is reported as null, meaning
			// no group has been selected.
			exerciseGroupId = UserDefaults.getDefault().getInt(String.format(Locale.ENGLISH, "course.%s.currentExerciseGroupReference", courseId), -1);
			if (exerciseGroupId.intValue() < 0) {
				return null;
			}
			else {
				exerciseGroupIds.put(courseId, exerciseGroupId);
			}
		}
		return exerciseGroupId;
	}
	
	public void setExerciseGroupId(int exerciseGroupId, String courseId) {
		exerciseGroupIds.put(courseId, exerciseGroupId);
		UserDefaults.getDefault().put(String.format(Locale.ENGLISH, "course.%s.currentExerciseGroupReference", courseId), exerciseGroupId);
		UserDefaults.getDefault().save();
	}

	public boolean isOpenUrlsExternally() {
		// Defaults to false when the user has never set the option.
		return UserDefaults.getDefault().getBoolean("open.urls.externally", false);
	}

	public void setIssueId(String issueId, String courseId, String courseReference) {
		issueIds.put(courseId + "_" + courseReference, issueId);
		UserDefaults.getDefault().putString(issueId, String.format(Locale.ENGLISH, "course.%s.reference.%s.currentIssueId", courseId, courseReference));
		UserDefaults.getDefault().save();
	}

	public String getIssueReference(String courseId, String courseReference) {
		String issueReference = issueReferences.get(courseId + "_" + courseReference);
		if (issueReference == null) {
			issueReference = UserDefaults.getDefault().getString(String.format(Locale.ENGLISH,
					"course.%s.reference.%s.currentIssueReference", courseId, courseReference));
			if (issueReference != null) {
				issueReferences.put(courseId + "_" + courseReference, issueReference);
			}
		}
		return issueReference;
	}
	
	public void setIssueReference(String issueReference, String courseId, String courseReference) {
		issueReferences.put(courseId + "_" + courseReference, issueReference);
		UserDefaults.getDefault().putString(issueReference,
				String.format(Locale.ENGLISH, "course.%s.reference.%s.currentIssueReference", courseId, courseReference));
		UserDefaults.getDefault().save();
	}
	
	/**
	 * Removes both the issue id and the issue reference from the cache and from UserDefaults, so
	 * the next findIssue falls through to the default or first issue.
	 */
	public void clearIssueSelection(String courseId, String courseReference) {
		issueIds.remove(courseId + "_" + courseReference);
		issueReferences.remove(courseId + "_" + courseReference);
		UserDefaults.getDefault().remove(String.format(Locale.ENGLISH, "course.%s.reference.%s.currentIssueId", courseId, courseReference));
		UserDefaults.getDefault().remove(String.format(Locale.ENGLISH, "course.%s.reference.%s.currentIssueReference", courseId, courseReference));
		UserDefaults.getDefault().save();
	}

	/**
	 * notification interface to keep track of last course and issue selections
	 */

	public void storeCourseSelection(ILPCourseDef course) {
		// A null course is ignored. Otherwise the mandant is set first, then the global current
		// course id and reference, then the per-course reference that findIssue falls back on.
		if (course != null) {
			AuthSettings.getInstance().setMandantId(course.getMandantId());
			setCourseId(course.getCourseId());
			setCourseReference(course.getReference());
			setCourseReferenceById(course.getReference(), course.getCourseId());
		}
	}

	public void storeIssueSelection(ILPIssueDef issue) {
		// Writes the course selection as well as the issue selection, so a later getCurrentIssue
		// finds the issue under the same course id and reference keys. Unlike
		// storeCourseSelection, it does not set the mandant. Issues without an id are ignored.
		if (issue != null && issue.getIssueId() != null) {
			setCourseId(issue.getCourse().getCourseId());
			setCourseReference(issue.getCourse().getReference());
			setCourseReferenceById(issue.getCourse().getReference(), issue.getCourse().getCourseId());
			setIssueId(issue.getIssueId(), issue.getCourse().getCourseId(), issue.getCourse().getReference());
			setIssueReference(issue.getReference(), issue.getCourse().getCourseId(), issue.getCourse().getReference());
		}
	}

	/**
	 * method to manage course and issue selection
	 */

	public ILPCourseDef getCurrentCourse() {
		// The lookup by id and reference comes first. If it finds nothing, or no reference is
		// stored, the lookup falls back to the course id alone. Repository errors are logged and
		// produce null rather than propagating.
		ILPCourseDef ilpCourse = null;
		BookRepository repository = BookRepository.getInstance();
		String courseId = this.getCourseId();
		String courseReference = this.getCourseReference();
		try {
			if (courseReference != null && courseReference.length() > 0) {
				ilpCourse = repository.findCourseByIdAndReference(courseId, courseReference);
			}
			if (ilpCourse == null && courseId != null && courseId.length() > 0) {
				ilpCourse = repository.findCourseById(courseId);
			}
		}
		catch (Exception exception) {
			CourseSettings.log.error("Could not fetch course from settings", exception);
		}
		return ilpCourse;
	}

	public ILPIssueDef getCurrentIssue() throws SchemaException {
		ILPIssueDef ilpIssue = null;
		BookRepository repository = BookRepository.getInstance();
		String issueId = this.getIssueId(this.getCourseId(), this.getCourseReference());
		String issueReference = this.getIssueReference(this.getCourseId(), this.getCourseReference());
		ILPCourseDef ilpCourse = this.getCurrentCourse();
		// The id-plus-reference lookup needs both a current course with a non-empty reference and
		// a stored issue reference. Otherwise only the lookup by issue id below can succeed.
		if (ilpCourse != null && ilpCourse.getReference().length() > 0 && issueReference != null && issueReference.length() > 0) {
			ilpIssue = repository.findIssueByIdAndReference(issueId, issueReference, ilpCourse.getCourseId(),
					ilpCourse.getReference());
		}
		// If the reference lookup failed or was skipped, this retries with the stored issue id
		// alone, provided a course was found and the id is not blank.
		return (ilpIssue == null && ilpCourse != null && StringUtils.isNotBlank(issueId))
				? repository.findIssueByIds(issueId, ilpCourse.getCourseId(), ilpCourse.getReference())
				: ilpIssue;
	}

	public ILPIssueDef resolveIssue(ILPCourseDef course) throws SchemaException {
		return findIssue(course.getCourseId(), course.getReference(), null);
	}

	/**
	 * courseReference must not be null, because its length is read before any check. The result is
	 * resolved in this order: the stored issue id with its reference, then the stored id alone,
	 * then the course's default issue (replaced by the first non-empty issue if it has no topics),
	 * then the id from the URL. If the result is still null or belongs to another course, the
	 * course's first issue is used. Only a missing course yields null.
	 */
	public ILPIssueDef findIssue(String courseId, String courseReference, String issueIdFromURL) throws SchemaException {
		ILPIssueDef ilpIssue = null;
		BookRepository repository = BookRepository.getInstance();
		// Adjust course reference if not set
		courseReference = (courseReference.length() == 0) ? getCourseReferenceById(courseId) : courseReference;
		// get course by reference or the most appropriate one
		ILPCourseDef ilpCourse = (courseReference != null && courseReference.length() > 0)
				? repository.findCourseByIdAndReference(courseId, courseReference)
				: repository.findMostAppropriateCourse(courseId);
		if (ilpCourse == null) {
			return null;
		}
		// resolve issue from user defaults
		String id = this.getIssueId(courseId, courseReference);
		String ref = this.getIssueReference(courseId, courseReference);
		if (StringUtils.isNotBlank(id)) {
			ilpIssue = repository.findIssueByIdAndReference(id, ref, ilpCourse.getCourseId(), ilpCourse.getReference());
		}
		// if not resolved then by id
		if (ilpIssue == null && StringUtils.isNotBlank(id)) {
			ilpIssue = repository.findIssueByIds(id, ilpCourse.getCourseId(), ilpCourse.getReference());
		}
		// still unresolved use default or first issue with content
		if (ilpIssue == null) {
			ilpIssue = repository.getDefaultIssue(ilpCourse.getCourseId(), ilpCourse.getReference());
			// A default issue with zero topics would show an empty page, so the first issue with
			// content replaces it.
			if (ilpIssue != null && repository.countTopicsOfIssue(ilpIssue) == 0) {
				ilpIssue = repository.getFirstNonEmptyIssue(ilpCourse);
			}
		}
		// try id from path
		if (ilpIssue == null && StringUtils.isNotBlank(issueIdFromURL)) {
			ilpIssue = repository.findIssueByIds(issueIdFromURL, ilpCourse.getCourseId(), ilpCourse.getReference());
		}
		// last resort fall back on first issue of course
		if (ilpIssue == null || ilpIssue.getCourse() == null || !ilpIssue.getCourse().equals(ilpCourse)) {
			ilpIssue = repository.getFirstIssueOfCourse(ilpCourse.getCourseId(), ilpCourse.getReference());
		}
		return ilpIssue;
	}

	/**
	 * With assumeWebSchema set, the course's force-load issue takes precedence over the stored
	 * selection. findIssue is called with an empty URL id, so its URL step is skipped. Any
	 * exception, including a missing course when assumeWebSchema is true or a null reference, is
	 * logged and produces null.
	 */
	public ILPIssueDef findCurrentIssue(String courseId, String courseReference, boolean assumeWebSchema) {
		ILPIssueDef ilpIssue = null;
		try {
			ILPCourseDef ilpCourse = BookRepository.getInstance().findCourseByIdAndReference(courseId,
					courseReference);
			ilpIssue = assumeWebSchema ? ilpCourse.getForceLoadIssue() : null;
			ilpIssue = (ilpIssue != null) ? ilpIssue : CourseSettings.getInstance().findIssue(courseId, courseReference, "");
		}
		catch (Exception exception) {
			CourseSettings.log.error("Could not detect current issue for courseId: " + courseId + ", courseReference: "
					+ courseReference + ". Reason: " + exception, exception);
		}
		return ilpIssue;
	}

	public ILPTopic findCurrentTopic(String courseId, String courseReference, boolean assumeWebSchema) {
		ILPTopic ilpTopic = null;
		try {
			ILPIssueDef ilpIssue = this.findCurrentIssue(courseId, courseReference, assumeWebSchema);
			if (ilpIssue != null) {
				// Under the web schema, a force-load issue ignores the stored topic selection and
				// always opens at its first topic.
				ilpTopic = (ilpIssue.isForceLoad() && assumeWebSchema) ? null
						: BookRepository.getInstance().getSelectedTopic(ilpIssue);
				ilpTopic = (ilpTopic != null) ? ilpTopic : BookRepository.getInstance().getFirstTopic(ilpIssue);
			}
		}
		catch (Exception exception) {
			CourseSettings.log.error("Could not detect current topic for courseId: " + courseId + ", courseReference: "
					+ courseReference + ". Reason: " + exception, exception);
		}
		return ilpTopic;
	}

	/**
	 * provides all registered courses for current user
	 */

	public List<String> getCoursesOfUser() {

		// Despite the method's name, the code returns the language codes of the current catalog,
		// or a new empty list when no catalog is set.
		List<String> languageCodes;
		if (AppContext.getInstance().getCurrentCatalog() != null) {
			languageCodes = BookRepository.getInstance()
					.getLanguageCodes(AppContext.getInstance().getCurrentCatalog().getName());
		}
		else {
			languageCodes = new ArrayList<String>();
		}
		return languageCodes;
	}

	/**
	 * get program directory handling
	 */

	public String getCourseDirectory(ILPCourseDef course) {
		// Joins with "/" regardless of platform. For a sync dir "/sync", course id "C1" and
		// reference "R2", the result is "/sync/C1/R2".
		return String.format("%s/%s/%s", ProgramInfo.getResourceSyncDir(), course.getCourseId(),
				course.getReference());
	}

	public String getTopicTemplatesDirectory(ILPCourseDef course) {
		return String.format("%s/%s", getCourseDirectory(course), "topicTemplates");
	}

	public String getMappingsDirectory(ILPCourseDef course) {
		return String.format("%s/%s", getCourseDirectory(course), "mappings");
	}

	public String getIssueDirectory(ILPIssueDef issue) {
		// Resources live under the blob dir, nested by course id, course reference, issue id and
		// issue reference. For example: blobDir/C1/R2/I3/IR4.
		return String.format("%s/%s/%s/%s/%s", ProgramInfo.getBlobDir(), issue.getCourse().getCourseId(),
				issue.getCourse().getReference(), issue.getIssueId(), issue.getReference());
	}

	public File getResourceFile(ILPResource ilpResource) {
		return getIssueResourceFile(ilpResource.getIssue(), ilpResource.getHref());
	}

	public File getIssueResourceFile(ILPIssueDef ilpIssue, String href) {
		String path = getIssueDirectory(ilpIssue) + "/" + href;
		return new File(path);
	}

	public File getPlainResourceFile(ILPResource ilpResource) {
		return getPlainIssueResourceFile(ilpResource.getIssue(), ilpResource.getHref());
	}

	public File getPlainIssueResourceFile(ILPIssueDef ilpIssue, String href) {
		// Derives the plain-text companion of a resource by appending ".plain" to the href inside
		// the same issue directory.
		String path = getIssueDirectory(ilpIssue) + "/" + href + ".plain";
		return new File(path);
	}

	/**
	 * webURL schema handling
	 */

	public String getTopicUrl(ILPTopic ilpTopic) {
		String url = String.format("%s://course/%s/courseReference/%s/issueId/%s",
				AppProperties.getInstance().getString("ILPBase.application.url.scheme"),
				ilpTopic.getIssue().getCourse().getCourseId(),
				ilpTopic.getIssue().getCourse().getReference(),
				ilpTopic.getIssue().getIssueId());
		// An access path is preferred as the topic selector. Without one, the URL-encoded title is
		// used under topicTitle instead.
		url = (StringUtils.isNotBlank(ilpTopic.getAccessPath()))
				? String.format("%s/topicId/%s", url, ilpTopic.getAccessPath())
				: String.format("%s/topicTitle/%s", url, TextUtils.urlEncode(ilpTopic.getTitle()));

		return url;
	}

	/**
	 * web url command
	 */

	public String getTopicLink(ILPTopic ilpTopic) {
		// Wraps the topic URL in an anchor whose class marks it as an application topic link, with
		// the topic's full title as the text.
		String link = String.format("<a href='%s' class='applicationUrl-topic'>%s</a>", getTopicUrl(ilpTopic),
				ilpTopic.getFullTitle());
		return link;
	}

	
	public String getExerciseUrl(ILPExercise ilpExercise) {
		if (ilpExercise == null) {
			return null;
		}
		String scheme = AppProperties.getInstance().getString("ILPBase.application.url.scheme");
		ILPIssueDef ilpIssue = ilpExercise.getIssue();
		// Uses the same course, reference and issue base as getTopicUrl.
		String courseUrl = String.format("%s://course/%s/courseReference/%s/issueId/%s", scheme,
				ilpIssue.getCourse().getCourseId(), ilpIssue.getCourse().getReference(), ilpIssue.getIssueId());
		// %d requires getGroup to return an integral type; otherwise String.format throws
		// IllegalFormatConversionException. For group 2 and exercise "E5", the URL ends in
		// /exerciseGroup/2/exerciseId/E5.
		return String.format("%s/exerciseGroup/%d/exerciseId/%s", courseUrl, ilpExercise.getGroup(), ilpExercise.getExerciseId());
	}
	
	public String getExerciseLink(ILPExercise ilpExercise) {
		String link = String.format("<a href='%s' class='applicationUrl-exercise'>%s</a>", getExerciseUrl(ilpExercise),
				ilpExercise.getTitle());
		return link;
	}

	/**
	 * database encryption
	 */

	private DesEncrypter databaseEncrypter;

	/**
	 * Supplies the key for the DES encrypter built in getInstance. Ids already stored in encoded
	 * form can only be decoded while this key and the secret stay unchanged.
	 */
	public String getEncryptionKey() {
		return String.format("%s%c%s%c%c%s", "l0cal", 'x', "ilp", 'x', 'x', "dbKey");
	}

	public String getEncryptionSecret() {
		return String.format("%c%s%s%c%c%s", 'x', "i", "lp", 'x', 'x', "db");
	}

	/**
	 * encrypting or decrypting ID's
	 */

	// Answer

	public String encodeAnswerId(String ID, ILPAnswer ilpAnswer) {
		// The type tag combines exercise id and answer number. For exercise 12 and answer 3 it is
		// "12-3", so the encrypted payload is "12-3:" followed by the id, prefixed with "AT$".
		return encodeId(ID, "AT$", String.format(Locale.ENGLISH, "%s-%d",
				"" + ilpAnswer.getQuestion().getExercise().getExerciseId(), ilpAnswer.getNumber()));
	}

	public String decodeAnswerId(String ID, ILPAnswer ilpAnswer) {
		return decodeId(ID, "AT$", String.format(Locale.ENGLISH, "%s-%d",
				"" + ilpAnswer.getQuestion().getExercise().getExerciseId(), ilpAnswer.getNumber()));
	}

	// Question

	public String encodeQuestionId(String ID, ILPQuestion ilpQuestion) {
		// Same scheme as answers but with the "QT$" prefix, so question ids and answer ids can be
		// told apart before decryption.
		return encodeId(ID, "QT$", String.format(Locale.ENGLISH, "%s-%d",
				"" + ilpQuestion.getExercise().getExerciseId(), ilpQuestion.getNumber()));
	}

	public String decodeQuestionId(String ID, ILPQuestion ilpQuestion) {
		return decodeId(ID, "QT$", String.format(Locale.ENGLISH, "%s-%d",
				"" + ilpQuestion.getExercise().getExerciseId(), ilpQuestion.getNumber()));
	}

	// Exercise

	public String encodeExerciseId(String ID, ILPExercise ilpExercise) {
		// Exercise ids and exercise keys share the "ET$" prefix and the same type tag, so either
		// decode method reads values produced by the other.
		return encodeId(ID, "ET$", String.format(Locale.ENGLISH, "%s", "" + ilpExercise.getExerciseId()));
	}

	public String decodeExerciseId(String ID, ILPExercise ilpExercise) {
		return decodeId(ID, "ET$", String.format(Locale.ENGLISH, "%s", "" + ilpExercise.getExerciseId()));
	}

	public String encodeExerciseKey(String key, ILPExercise ilpExercise) {
		return encodeId(key, "ET$", String.format(Locale.ENGLISH, "%s", "" + ilpExercise.getExerciseId()));
	}

	public String decodeExerciseKey(String key, ILPExercise ilpExercise) {
		return decodeId(key, "ET$", String.format(Locale.ENGLISH, "%s", "" + ilpExercise.getExerciseId()));
	}

	// User

	public String encodeUserId(String ID, ILPUser ilpUser) {
		// The payload is tagged with the user's own user ID, so decodeUserId finds the expected
		// tag only when given the same user.
		return encodeId(ID, "UT$", ilpUser.getUserID());
	}

	public String decodeUserId(String ID, ILPUser ilpUser) {
		return decodeId(ID, "UT$", ilpUser.getUserID());
	}

	// Group

	public String encodeGroupId(String ID, ILPGroup ilpGroup) {
		// The group argument is not used; every group id is tagged with the fixed type "GRID".
		return encodeId(ID, "GT$", "GRID");
	}

	public String decodeGroupId(String ID, ILPGroup ilpGroup) {
		return decodeId(ID, "GT$", "GRID");
	}

	// generic
	public String encodeId(String ID, String prefix, String type) {
		// nil handling
		if (ID == null) {
			// Null stays null and empty stays empty. An id that already starts with the prefix is
			// returned unchanged, so encoding twice has no further effect. Otherwise the id is
			// prefixed with type + ":", encrypted, and the prefix is put in front. Non-empty input
			// requires databaseEncrypter to have been created in getInstance.
			return null;
		}
		// empty handling
		if (StringUtils.isEmpty(ID)) {
			return ID;
		}
		// manage prefix
		if (ID.startsWith(prefix)) {
			return ID;
		}
		// add payload type
		String ID2 = String.format("%s:%s", type, ID);
		return String.format("%s%s", prefix, databaseEncrypter.encryptString(ID2));
	}

	public String decodeId(String ID, String prefix, String type) {
		// nil handling
		if (ID == null) {
			// The mirror of encodeId: null and empty pass through, and an id without the prefix is
			// treated as plain and returned as is, so stored plain ids and encoded ids can
			// coexist.
			return null;
		}
		// empty handling
		if (StringUtils.isEmpty(ID)) {
			return ID;
		}
		// manage prefix
		if (!ID.startsWith(prefix)) {
			return ID;
		}
		ID = TextUtils.substringAfter(ID, prefix);
		// Only the part after the prefix is decrypted; the prefix itself was never encrypted.
		String ID2 = databaseEncrypter.decryptString(ID);
		// check payload type
		String checkType = String.format(Locale.ENGLISH, "%s:", type);
		String payload = TextUtils.substringAfter(ID2, checkType);
		// When the decrypted text does not carry the expected type tag, this falls back to
		// whatever follows ":". A value encoded with another type of the same prefix is still
		// decoded.
		return (payload == null) ? TextUtils.substringAfter(ID2, ":") : payload;
	}

	/**
	 * color names handling for html generation
	 */

	public String getMarkerColorName(AnnotationColor annotationColor) {
		// Annotation color codes are treated as 1-based indexes into the configured name array.
		// Codes past the end fall back to index 0. With three names, code 2 gives index 1 and code
		// 5 gives index 0.
		String[] colorNames = AppProperties.getInstance().getStringArray("ILPBook.marker.html.colorNames");
		int colorCode = annotationColor.getCode() - 1;
		colorCode = (colorCode >= colorNames.length) ? 0 : colorCode;
		return colorNames[colorCode];
	}

	public String getNoteColorName(AnnotationColor annotationColor) {
		// Same mapping as getMarkerColorName but reads the note color list, so markers and notes
		// can use different names for the same color code.
		String[] colorNames = AppProperties.getInstance().getStringArray("ILPBook.note.html.colorNames");
		int colorCode = annotationColor.getCode() - 1;
		colorCode = (colorCode >= colorNames.length) ? 0 : colorCode;
		return colorNames[colorCode];
	}

	/**
	 * issue type handling
	 */
	
	public boolean isETestingIssue(ILPIssueDef ilpIssue) {
		// A missing attribute defaults to "", so only an explicit eTestingController value marks
		// an issue as e-testing. A null issue yields false.
		return ilpIssue != null && StringUtils.equals(ilpIssue.attributeOrPropertyStringForKey_defaultValue("additionalController", ""), "eTestingController");
	}
	
	/**
	 * course availability handling
	 */

	public String getCourseAvailability(ILPCourseDef course) {
		// Combines course access with whether any content is loaded. No access and nothing loaded
		// gives notLoaded; content without access gives excerpt; both give fullVersion; access
		// without content gives licensed.
		boolean fullyLastLoaded = CourseAccess.canAccessCourse(course);
		boolean hasAnyTopics = CourseAccess.hasLoadedContent(course);
		if (!fullyLastLoaded && !hasAnyTopics) {
			return "notLoaded";
		}

		if (!fullyLastLoaded && hasAnyTopics) {
			return "excerpt";
		}

		if (fullyLastLoaded && hasAnyTopics) {
			return "fullVersion";
		}

		if (fullyLastLoaded && !hasAnyTopics) {
			return "licensed";
		}

		return "?";
	}

	public String getIssueAvailability(ILPIssueDef issue) {
		// Same four outcomes as getCourseAvailability, but based on issue access and whether that
		// issue's topics are loaded.
		boolean licensed = CourseAccess.canAccessIssue(issue);
		boolean fullyLastLoaded = CourseAccess.hasTopicsLoaded(issue);
		if (!licensed && !fullyLastLoaded) {
			return "notLoaded";
		}

		if (!licensed && fullyLastLoaded) {
			return "excerpt";
		}

		if (licensed && fullyLastLoaded) {
			return "fullVersion";
		}

		if (licensed && !fullyLastLoaded) {
			return "licensed";
		}

		return "?";
	}

	public String getCourseAvailabilityLabel(ILPCourseDef course) {
		// The availability word selects the text key, for example label.availability.excerpt.
		return AuthSettings.getTextWithSuffix("label.availability.", getCourseAvailability(course));
	}

	public String getIssueAvailabilityLabel(ILPIssueDef course) {
		return AuthSettings.getTextWithSuffix("label.availability.", getIssueAvailability(course));
	}
	
	// 
	// User License handling
	// 
	
	public void setLicense(PermissionProperties permission) {
		// The field is updated before the keychain write, so the in-memory license changes even if
		// storing fails. The old LicensePermission secret is removed first. A non-null permission
		// is then stored as JSON, so passing null only clears it. The keychain is saved
		// asynchronously, and an IOException is only logged.
		license = permission;

		try {
			// store in keychain
			
			String userName = AuthSettings.getInstance().getCurrentPassword();
			
			Keychain keychain = AppContext.getInstance().getPrimaryView();
			// The same view object serves as the keychain for these removals and the put.
			AppContext.getInstance().getPrimaryView().removeSecret(userName, "LicensePermission");
			keychain.removeSecret(userName, "LicensePermission");
			
			if (permission != null) {
				String permissionJson = permission.toJson();
				AppContext.getInstance().getPrimaryView().putSecret(userName, "LicensePermission", permissionJson.toCharArray());
			}
			keychain.saveAsync();
		}
		catch (IOException exception) {
			log.error("Could not store license permission in keychain", exception);
		}
	}
	
	/**
	 * Returns the cached license if present. Otherwise it loads the JSON from the keychain and,
	 * when none is stored or it is blank, builds a license from the mandant registry. Either
	 * result is cached, so the keychain is read again only after clearLicense or setLicense(null).
	 */
	public PermissionProperties getLicense() {

		if (license != null) {
			return license;
		}
		
		// read from keychain
		Keychain keychain = AppContext.getInstance().getPrimaryView();
		String permissionString = null;
		if (keychain != null) {
			permissionString = keychain.getSecret(AuthSettings.getInstance().getCurrentPassword(), "LicensePermission");
		}
		if (StringUtils.isNotBlank(permissionString)) {
			license = new PermissionProperties(permissionString);
		}
		else {
			license = new PermissionProperties(AppContext.getInstance().getMandantRegistry());
		}
		return license;
	}

	public void clearLicense() {
		// Clears the field and the stored keychain entry, so the next getLicense rebuilds from the
		// registry.
		setLicense(null);
	}

	// 
	// Installation update log
	// 
	
	public static void logInstallationStatus() {

		// Errors anywhere in the report are caught and logged as a warning, so a failing lookup
		// never stops the caller.
		try {
			log.info(String.format(Locale.ENGLISH, "Installation status  - - - - - - - - - - - - - - - - - - - - - - - -"));

			logLicenseInfo();

			// log current course and issue
			String currentCourseRef = CourseSettings.getInstance().getCourseReference();
			String currentCourseId = CourseSettings.getInstance().getCourseId();
			// The current issue is looked up only when both a course id and a reference are
			// stored. assumeWebSchema is false, so force-load issues do not override the stored
			// selection.
			if (currentCourseId != null && currentCourseRef != null) {
				log.info(String.format(Locale.ENGLISH, "Current course id: %s, reference: %s", currentCourseId, currentCourseRef));
				ILPIssueDef currentIssue = CourseSettings.getInstance().findCurrentIssue(currentCourseId, currentCourseRef, false);
				if (currentIssue != null) {
					log.info(String.format(Locale.ENGLISH, "Current issue id: %s (for mentioned course above)", currentIssue != null?currentIssue.getIssueId():"-"));
				}
				else {
					log.info("No current issue set.");
				}
			}
			else {
				log.info("No current course set.");
			}

			// log sync dates
			
			log.info(String.format(Locale.ENGLISH, "Last catalog synch date: %s", NumberParser.formatDate(AuthSettings.getInstance().getLastCatalogSyncDate())));
			log.info(String.format(Locale.ENGLISH, "Last environment config synch date: %s", NumberParser.formatDate(AuthSettings.getInstance().getLastEnvironmentConfigSyncDate())));

		}
		catch (Exception exception) {
			log.warn("Could not properly log installation status.", exception);
		}
	}
	
	private static void logLicenseInfo() {
		
		try {

			// All lines are collected in one LogBuilder and written as a single info entry at the
			// end. If there is no catalog, that entry is empty.
			LogBuilder logHelper = new LogBuilder();

			LicenseManager catalog = BookSession.getInstance().getCatalog();
			if (catalog != null) {
				
				for (ILPCourseDef course : BookRepository.getInstance().findLicensedOrLoadedCourses()) {
					
					// Courses without a publish date show a dash instead of a formatted date.
					String publisingDateFormatted = (course.getPublishDate() != null)?NumberParser.formatPublishDate(course.getPublishDate().toDate()):"–";
					
					logHelper.appendLine(course.getReference() + " – " + course.getTitle());
					logHelper.appendLine(formatLogLine(String.format("[Detail] courseId: %s, printCode: %s, edition: %s, digitalizationDate: %s, publishDate: %s",
							course.getCourseId(), course.getPrintCode(), course.getEdition(), getLatestEbookDate(course), publisingDateFormatted)));
					
					// Set when at least part of the course is installed. It is later checked
					// against sidebar membership.
					boolean hasIssues = false;
					
					if (CourseAccess.isFullyLoaded(course)) {
						logHelper.appendLine(formatLogLine(String.format("Issues installed: all")));
						hasIssues = true;
					} else {
						if (CourseAccess.countLoadedIssues(course)==0) {
							logHelper.appendLine(formatLogLineWithType(String.format("Issues installed: none"), LogAttentionType.LOG_ATTENTION_TYPE_HINT));
						} else {
							List<ILPIssueDef> issues = CourseAccess.getUnloadedIssues(course);
							int issuesCount = course.getIssues().size();
							// The installed count is the total minus the unloaded issues. With
							// five issues of which two are unloaded, this prints "partially
							// (3/5)".
							logHelper.appendLine(formatLogLineWithType(String.format("Issues installed: partially (%d/%d). Unloaded issues:", issuesCount - issues.size(), issuesCount), LogAttentionType.LOG_ATTENTION_TYPE_IMPORTANT));
							for (ILPIssueDef issue : issues) {
								logHelper.appendLine(formatLogLineWithIndent(String.format("%s (%s)", issue.getTitle(), issue.getIssueId()), 2));
							}
							hasIssues = true;
						}
					}
					
					// user data
					
					long countUserTopics = BookRepository.getInstance().countUserTopicsOfCourse(course);
					long countMarkers =  BookRepository.getInstance().countCourseNotesOfType(course, NoteType.NOTE_TYPE_HIGHLIGHT);
					long countSideNotes =  BookRepository.getInstance().countCourseNotesOfType(course, NoteType.NOTE_TYPE_SIDENOTE);
					long countImageAnnotations =  BookRepository.getInstance().countCourseNotesOfType(course, NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
					long countBookmarks =  BookRepository.getInstance().countBookmarks(course);
					
					logHelper.appendLine(formatLogLine(String.format("[Annotations] userTopics: %d, markers: %d, sideNotes: %d, imageAnnotations: %d, bookmarks: %d",
							countUserTopics, countMarkers, countSideNotes, countImageAnnotations, countBookmarks)));
					
					// Course-based licensing reports one authorization state and one strategy for
					// the course's SKU. Otherwise both are reported for each issue's SKU, indented
					// by three.
					if (course.isCourseBasedLicensed()) {

						// Authorization
						// (Course)

						LicenseInfo courseLicenseInfo = BookSession.getInstance().getCatalog().getLicenseInfo(course.getSku());
						// A missing license info counts as undefined. Any state other than
						// license-registered is marked as a hint.
						AuthorizationState courseAuthorizationState = (courseLicenseInfo != null)?courseLicenseInfo.getAuthorizationState():AuthorizationState.AUTHORIZATION_STATE_UNDEFINED;
						LogAttentionType authorizationStateType = LogAttentionType.LOG_ATTENTION_TYPE_NONE;
						if (!courseAuthorizationState.equals(AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED)) {
							authorizationStateType = LogAttentionType.LOG_ATTENTION_TYPE_HINT;
						}
						logHelper.appendLine(formatLogLineWithType(String.format("AuthorizationState: %s", courseAuthorizationState.getLabel()), authorizationStateType));
						
						// Permission
						// Branch
						// (Course)
						
						LicensingStrategy courseLicensingStrategy = catalog.getLicensingStrategy(course.getSku());
						LogAttentionType strategyType = LogAttentionType.LOG_ATTENTION_TYPE_NONE;
						// An undefined licensing strategy is flagged at warning level.
						if (courseLicensingStrategy.equals(LicensingStrategy.UNDEFINED)) {
							strategyType = LogAttentionType.LOG_ATTENTION_TYPE_WARN;
						}
						logHelper.appendLine(formatLogLineWithType(String.format("LicenseStrategy: %s", courseLicensingStrategy.getLabel()), strategyType));
						
					} else {
					
						// Authorization
						// (Issue)
						
						for (ILPIssueDef issue : course.getIssues()) {
							
							logHelper.appendLine(formatLogLineWithIndent(issue.getReference() + " – " + issue.getTitle(), 3));
							logHelper.appendLine(formatLogLineWithIndent(String.format("[Detail] issueId: %s, printCode: %s, edition: %s, digitalizationDate: %s",
									issue.getIssueId(), issue.getPrintCode(), issue.getEdition(), issue.getEbookDate()), 3));
							
							LicenseInfo issueLicenseInfo = BookSession.getInstance().getCatalog().getLicenseInfo(issue.getSku());
							AuthorizationState issueAuthorizationState = (issueLicenseInfo != null)?issueLicenseInfo.getAuthorizationState():AuthorizationState.AUTHORIZATION_STATE_UNDEFINED;
							LogAttentionType authorizationStateType = LogAttentionType.LOG_ATTENTION_TYPE_NONE;
							if (!issueAuthorizationState.equals(AuthorizationState.AUTHORIZATION_STATE_LICENSE_REGISTERED)) {
								authorizationStateType = LogAttentionType.LOG_ATTENTION_TYPE_HINT;
							}
							logHelper.appendLine(formatLogLineFull(String.format("AuthorizationState: %s", issueAuthorizationState.getLabel()), authorizationStateType, 3));

							// Permission
							// Branch
							// (Issue)

							LicensingStrategy issueLicensingStrategy = catalog.getLicensingStrategy(issue.getSku());
							LogAttentionType strategyType = LogAttentionType.LOG_ATTENTION_TYPE_NONE;
							if (issueLicensingStrategy.equals(LicensingStrategy.UNDEFINED)) {
								strategyType = LogAttentionType.LOG_ATTENTION_TYPE_WARN;
							}
							logHelper.appendLine(formatLogLineFull(String.format("LicenseStrategy: %s", issueLicensingStrategy.getLabel()), strategyType, 3));
						}
					}

					// consistency checks
					
					boolean inSidebar = (course.getTabOrder() > -1)?true:false;
					LogAttentionType inSidebarType = LogAttentionType.LOG_ATTENTION_TYPE_NONE;
					if (!inSidebar && hasIssues) {
						inSidebarType = LogAttentionType.LOG_ATTENTION_TYPE_IMPORTANT;
					}
					logHelper.appendLine(formatLogLineWithType(String.format("inSidebar: %b", inSidebar), inSidebarType));
				}
			}

			log.info(logHelper.getContent());
		}
		catch (Exception exception) {
			// Errors are caught here as well, so a failing license section does not stop
			// logInstallationStatus from logging the current course and sync dates.
			log.error("Could not properly log complete license info", exception);
		}
	}
	
	// 
	// Logging
	// 
	
	public static String formatLogLine(String line) {
		// These overloads fill in defaults for formatLogLineFull: attention type NONE and indent
		// 1.
		return formatLogLineWithType(line, LogAttentionType.LOG_ATTENTION_TYPE_NONE);
	}
	
	public static String formatLogLineWithType(String line, LogAttentionType logType) {
		return formatLogLineFull(line, logType, 1);
	}
	
	public static String formatLogLineWithIndent(String line, int indent) {
		return formatLogLineFull(line, LogAttentionType.LOG_ATTENTION_TYPE_NONE, indent);
	}
	
	public static String formatLogLineFull(String line, LogAttentionType logType, int indent) {
		return LogBuilder.formatLine(line, logType, indent);
	}
	
	public static String getLatestEbookDate(ILPCourseDef course) {
		
		// Scans all issues and keeps the latest non-null ebook date. The result is formatted, or
		// "-" when no issue has a date, including a course with no issues.
		Date latestDate = null;
		
		for (ILPIssueDef issue : course.getIssues()) {
			if (issue.getEbookDate() != null && (latestDate == null || (latestDate.before(issue.getEbookDate().toDate())))) {
				latestDate = issue.getEbookDate().toDate();
			}
		}
		
		return (latestDate != null)?NumberParser.formatEbookDate(latestDate):"-";
	}
}
