/*
 * Imports encrypted XML exchange files into the local database: user lists, group invitations and
 * group definitions, and shared notes, topics, answers and media that belong to a group. Each file
 * is decrypted by the inherited loadDocument, using a global sharing key, the cloud key or the
 * group's own key depending on the kind of file. Users, groups and courses are matched against
 * existing rows before new ones are created. For shared content, importTransaction sets up the
 * sharing transaction, collectCourses resolves and checks each course, findIssue locates each
 * issue, and importSharing links every imported item to the transaction. All of the content steps
 * run inside a single ORMLite database transaction.
 */
package ch.miretec.ilp.book.sharing;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.DateHelper;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.importer2.AnswerSync;
import ch.miretec.ilp.book.importer2.IssueSyncBase;
import ch.miretec.ilp.book.importer2.NoteImporter;
import ch.miretec.ilp.book.importer2.UserTopicImporter;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SharingImporter extends IssueSyncBase {
	private Logger logger = Logger.getLogger(SharingImporter.class);

	/**
	 * Same result as importUserFiles; it simply passes the list through.
	 */
	public List<ILPUser> importUsers(List<File> userFiles) {
		return importUserFiles(userFiles);
	}

	/**
	 * Files that cannot be loaded are skipped, and only the first member element of each file is
	 * read, so the result holds at most one user per file. A new encrypter is made on every pass
	 * through the loop instead of being shared across files.
	 */
	public List<ILPUser> importUserFiles(List<File> userFiles) {
		List<ILPUser> users = new ArrayList<>();
		for (File userFile : userFiles) {
			DesEncrypter encrypter = AuthSettings.getInstance().createGlobalSharingEncrypter();
			XmlDocument xmlUserList = super.loadDocument(userFile.getAbsolutePath(), encrypter);
			if (xmlUserList == null) {
				continue;
			}
			XmlElement root = xmlUserList.getRoot();
			List<XmlElement> xmlMembers = root.selectChildren("member");
			XmlElement xmlMember = xmlMembers.get(0);
			ILPUser invitee = importUserElement(xmlMember);
			if (invitee != null) {
				users.add(invitee);
			}
		}
		return users;
	}

	/**
	 * The code is the text between the first underscore and the next dot of the path, so
	 * "invite_AB12.xml" gives "AB12". It is used only in the expiry warning. An expired invitation
	 * is logged but still imported. The group is saved again after this method fills in a member
	 * state it had left unset.
	 */
	public ILPGroup importGroupFromInvitation(String invitationPath) {
		XmlDocument xmlDocument = super.loadDocument(invitationPath, AuthSettings.getInstance().createGlobalSharingEncrypter());
		if (xmlDocument == null) {
			return null;
		}
		String code = StringUtils.substringBetween(invitationPath, "_", ".");
		Date expirationDate = parseExpirationDate(xmlDocument);
		Date from = new Date();
		ILPGroup group = importGroupFromDocument(xmlDocument);
		if (group == null) {
			return null;
		}
		// A null expiration date counts as "never expires". The warning fires only when the
		// expiration date falls before the moment of import.
		if (expirationDate != null && !DateHelper.isNotBefore(expirationDate, from)) {
			logger.warn(String.format(Locale.ENGLISH, "Invitation has expired for code %s", code));
		}
		if(group.getGroupMemberStateType() == null) {
			group.setGroupMemberState(ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_PENDING);
		}
		try {
			PersistenceManager.getInstance().getGroupDao().update(group);
		} catch (Exception e) {
			logger.error("Error storing imported models, reason: " + e);
		}

		return group;
	}

	/**
	 * Reads a group file encrypted with the cloud key. The admin is resolved and stored first, and
	 * a failure there returns null before any group data is changed. The group is then marked as
	 * joined, receives the admin and the granted courses, gets the current user as a member unless
	 * that user is the admin, and is saved with createOrUpdate.
	 */
	public ILPGroup importGroupWithAdmin(String groupImportPath) {
		XmlDocument xmlDocument = super.loadDocument(groupImportPath, AuthSettings.getInstance().createCloudEncrypter());
		if (xmlDocument == null) {
			return null;
		}
		XmlElement xmlRoot = xmlDocument.getRoot();
		XmlElement xmlGroup = xmlRoot.selectFirst("group", null);
		XmlElement xmlAdmin = xmlGroup.selectFirst("admin", null);
		XmlElement xmlCourses = xmlGroup.selectFirst("courses", null);

		ILPUser group_admin = importUserElement(xmlAdmin);
		try {
			// importUserElement may already have stored the admin. Looking up again by the
			// encrypted cloud ID makes the group point to the stored instance, and a user is
			// created here only if none is found.
			ILPUser existingUserByCloudID = BookRepository.getInstance().findUserByCloudId(group_admin.getEncryptedCloudID());
			if(existingUserByCloudID != null) {
				group_admin = existingUserByCloudID;
			} else {
				PersistenceManager.getInstance().getUserDao().create(group_admin);
			}
		} catch (Exception e) {
			logger.error("Could not create admin from group information file, reason: " + e);
			return null;
		}
		ILPGroup group = importGroupElement(xmlGroup);
		group.setGroupMemberState(ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED);
		// An admin state that the file leaves UNKNOWN is turned into OPEN. Any explicit state from
		// the file is kept.
		if(group.getGroupAdminState() == ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_UNKNOWN) {
			group.setGroupAdminState(ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_OPEN);
		}
		List<ILPCourseDef> grantedCourses = parseCourses(xmlCourses);
		group.setAdmin(group_admin);
		ILPUser currentUser = BookSession.getInstance().getCurrentUser();
		if(!group_admin.equals(currentUser)) {
			try {
				group.addUserObject(currentUser);
			} catch (Exception e) {
				logger.error("Could not add user to group, reason: " + e);
			}
		}
		group.setGrantedCourses(grantedCourses);
		try {
			PersistenceManager.getInstance().getGroupDao().createOrUpdate(group);
		} catch (SQLException e) {
			logger.error("Could not create or update group " + group + ", reason: " + e);
		}
		return group;
	}


	/**
	 * Returns one CourseImport for each course element under sharedItems/courses, in document
	 * order. First it merges the granted courses of every group, without duplicates. For example,
	 * groups granting {C1} and {C1, C2} give {C1, C2}. A course that is found but not in that set
	 * is granted to all groups when autoCreateCourses is set. Otherwise it is flagged
	 * missingAccept unless noAccept is set.
	 */
	private List<CourseImport> collectCourses(XmlElement xmlSharedItems, List<ILPGroup> groupList, boolean noAccept, boolean autoCreateCourses) {
		List<CourseImport> result = new ArrayList<>();
		List<ILPCourseDef> allGrantedCourses = new ArrayList<>();
		for (ILPGroup group : groupList) {
			List<ILPCourseDef> grantedCourses = group.getGrantedCourses();
			for (ILPCourseDef grantedCourse : grantedCourses) {
				if(!allGrantedCourses.contains(grantedCourse)) {
					allGrantedCourses.add(grantedCourse);
				}
			}
		}
		XmlElement xmlCourses = xmlSharedItems.selectFirst("sharedItems", null).selectFirst("courses", null);
		List<XmlElement> xmlCourseList = xmlCourses.selectChildren("course");
		for (XmlElement xmlCourse : xmlCourseList) {
			String courseId = xmlCourse.getTextValue("courseId", (String) null);
			String courseReference = xmlCourse.getTextValue("courseReference", (String) null);
			String mandantId = xmlCourse.getTextValue("mandantId", (String) null);
			List<XmlElement> issues = new ArrayList<>();
			for (XmlElement xmlIssue : xmlCourse.selectFirst("issues", null).selectChildren("issue")) {
				issues.add(xmlIssue);
			}
			CourseImport courseImport = new CourseImport(courseId, courseReference, issues);
			ILPCourseDef courseDef = null;
			// A failed lookup leaves courseDef null and the loop carries on. The hasAnyContent
			// check below then decides whether missingCourse is set.
			try {
				courseDef = BookRepository.getInstance().findCourseByIdAndReference(courseId, courseReference);
			} catch (SchemaException e) {
				logger.warn("Could not fetch course with id " + courseId + " and reference " + courseReference + ", reason: " + e);
			}
			if (!CourseAccess.hasAnyContent(courseDef)) {
				logger.warn("Course with id " + courseId + " in mandant " + mandantId + " is not granted, reason: Missing course");
				courseImport.missingCourse = true;
			}
			// The course is added to the merged list first, so a later course element with the
			// same definition does not repeat the grant. Each group is then updated on its own,
			// and a failure for one group does not stop the others.
			if(autoCreateCourses && courseDef != null && !allGrantedCourses.contains(courseDef)) {
				logger.info("Course " + courseDef + " is not yet granted, add to granted courses");
				allGrantedCourses.add(courseDef);
				for (ILPGroup group : groupList) {
					try {
						List<ILPCourseDef> grantedCourses = group.getGrantedCourses();
						grantedCourses.add(courseDef);
						group.setGrantedCourses(grantedCourses);
						PersistenceManager.getInstance().getGroupDao().update(group);
						logger.info("Add course " + courseDef + " to granted courses of group " + group);
					} catch(Exception ignore) {
						logger.error("Could not update granted courses of group " + group + " with course " + courseDef);
					}
				}
			}
			// With autoCreateCourses off and noAccept off, a course C3 outside {C1, C2} is marked
			// missingAccept. noAccept suppresses only this flag and leaves missingCourse
			// unaffected.
			if (!allGrantedCourses.contains(courseDef)) {
				if(!noAccept) {
					courseImport.missingAccept = true;
				}
			}
			result.add(courseImport);
		}
		return result;
	}

	private XmlElement getRoot(XmlDocument xmlDocument) {
		return xmlDocument.getRoot();
	}

	/**
	 * Finds or creates the transaction by its transactionId, then overwrites its title, text, ID,
	 * creation date, group, owner and state from the XML and saves it. The creation date falls
	 * back to the current time when the attribute is absent. The owner is the admin of the group
	 * named by groupId.
	 */
	private ILPSharingTransaction importTransaction(XmlElement xmlRoot) {
		BookRepository repository = BookRepository.getInstance();
		String transactionTitle = xmlRoot.getTextValue("title", "");
		ILPUser author = null;
		String transactionText = xmlRoot.selectFirst("text", null).getText();
		String transactionID = xmlRoot.getTextValue("transactionId", "");
		String groupID = xmlRoot.getTextValue("groupId", "");
		Date creationDate = xmlRoot.getDateAttribute("creationDate", new Date());
		ILPGroup group = null;
		try {
			group = repository.findGroupByGroupId(groupID);
			if(group == null) {
				logger.warn("No group found with groupId: " + groupID);
			}
		} catch (SchemaException e) {
			logger.error("Could not fetch group with id " + groupID + ", reason: " + e);
		}
		ILPSharingTransaction transaction = repository.findSharingTransactionById(transactionID);
		if(transaction == null) {
			logger.info("Sharing transactions with id " + transactionID + " doesn't exist, try to create a new one");
			transaction = new ILPSharingTransaction();
			transaction.setTransactionID(transactionID);
			transaction.setCreationDate(new org.joda.time.DateTime(creationDate.getTime()));
			try {
				PersistenceManager.getInstance().getSharingTransactionDao().create(transaction);
				logger.info("Created transaction " + transactionID + " successfully.");
			} catch (Exception e) {
				logger.error("Could not create sharing transaction with id " + transactionID + ", reason: " + e);
			}
		}
		try {
			transaction.setTitle(transactionTitle);
			transaction.setText(transactionText);
			transaction.setTransactionID(transactionID);
			transaction.setCreationDate(new org.joda.time.DateTime(creationDate.getTime()));
			if (group != null) {
				transaction.addGroupObject(group);
				author = group.getAdmin();
				transaction.setOwner(author);
			}
			// The state is reset on every import: SENT when the current user's cloud ID matches
			// the group admin's, otherwise IMPORTED. Without a group there is no author, so the
			// state is always IMPORTED. updateTransactionState relies on this reset, because it
			// leaves SENT untouched.
			if (author != null && BookSession.getInstance().getCurrentUser().getCloudID().equals(author.getCloudID())) {
				transaction.setTransactionState(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_SENT);
			} else {
				transaction.setTransactionState(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_IMPORTED);
			}
			PersistenceManager.getInstance().getSharingTransactionDao().update(transaction);
		} catch (Exception e) {
			logger.error("Could not update transaction with id " + transactionID + ", reason: " + e);
		}
		return transaction;
	}

	/**
	 * Without a group key the method returns quietly. The note importer reads the document header
	 * before the database transaction starts. Every failure inside call is caught there: the one
	 * around each note, and the outer one around the course loop. Because of that, the ORMLite
	 * transaction is committed even when some notes fail.
	 */
	public void importSharedNotes(String path, final ILPGroup group, final boolean noAccept, final boolean autoCreateCourses) {
		final DesEncrypter desEncrypter = group.createDESEncrypterForGroup();
		if (desEncrypter == null) {
			return;
		}
		final XmlDocument document = super.loadDocument(path, desEncrypter);
		if (document == null) {
			return;
		}
		final NoteImporter noteImporter = new NoteImporter();
		noteImporter.readHeader(document);

		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					XmlElement xmlRoot = getRoot(document);
					// The transaction must be imported before collectCourses, because the courses
					// are checked against the groups attached to it here.
					ILPSharingTransaction transaction = importTransaction(xmlRoot);
					try {
						List<CourseImport> courseImports = collectCourses(xmlRoot, transaction.getGroups(), noAccept, autoCreateCourses);
						for (CourseImport courseImport : courseImports) {
							// This runs before the course's issues are imported, so the sharing
							// type that importSharing gives each item reflects any MISSING state
							// set for this course or earlier ones.
							updateTransactionState(transaction, courseImport);
							String courseID = courseImport.getCourseId();
							String courseReference = courseImport.getCourseReference();
							List<XmlElement> issueList = courseImport.getIssues();
							for (XmlElement xmlIssue : issueList) {
								ILPIssueDef issue = findIssue(xmlIssue, courseID, courseReference);
								if (issue == null) {
									logger.error("Could not import shared notes due to issue not found: " + xmlIssue);
									continue;
								}
								for (XmlElement xmlNotes : xmlIssue.selectChildren("notes")) {
									for (XmlElement xmlNote : xmlNotes.selectChildren("note")) {
										try {
											// A null note means the importer skipped the element.
											// No sharing is recorded and nothing is saved for it.
											ILPNote note = noteImporter.importNote(xmlNote, issue, null);
											if (note == null) {
												continue;
											}
											importSharing(issue, transaction, xmlNote, note);
											PersistenceManager.getInstance().getNoteDao().update(note);
											logger.info("Imported note " + note + " in issue " + issue.getTitle());
										} catch (Exception ex) {
											logger.warn("Could not import shared noteElement: " + xmlNote, ex);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						logger.error("Could not import shared notes in transaction: " + transaction.getTransactionID() + ", reason: " + e);
					}
					return null;
				}
			});
		} catch (Exception ex) {
			String message = ex.getMessage();
			String formattedException = ExceptionFormatter.formatWithCauseLines("Could not import shared notes at path " + path + ": " + message, ex);
			logger.error(formattedException);
		}
	}


	/**
	 * Works the same way as importSharedNotes but for topic elements. Only the per-topic failures
	 * are caught inside call. An exception from importTransaction, collectCourses or
	 * updateTransactionState leaves call, which makes ORMLite roll back the whole import; it is
	 * then logged below.
	 */
	public void importSharedTopics(String path, final ILPGroup group, final boolean noAccept, final boolean autoCreateCourses) {
		final DesEncrypter desEncrypter = group.createDESEncrypterForGroup();
		if(desEncrypter == null) {
			return;
		}
		final XmlDocument document = super.loadDocument(path, desEncrypter);
		if (document == null) {
			return;
		}
		final UserTopicImporter topicImporter = new UserTopicImporter();
		topicImporter.readHeader(document);
		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					XmlElement xmlRoot = getRoot(document);
					ILPSharingTransaction transaction = importTransaction(xmlRoot);
					List<CourseImport> courseImports = collectCourses(xmlRoot, transaction.getGroups(), noAccept, autoCreateCourses);
					for (CourseImport courseImport : courseImports) {
						updateTransactionState(transaction, courseImport);
						String courseID = courseImport.getCourseId();
						String courseReference = courseImport.getCourseReference();
						List<XmlElement> xmlIssueList = courseImport.getIssues();
						for (XmlElement xmlIssue : xmlIssueList) {
							ILPIssueDef issue = findIssue(xmlIssue, courseID, courseReference);
							if(issue == null) {
								logger.error("Could not import shared topics due to issue not found: " + xmlIssue);
								continue;
							}
							for (XmlElement xmlTopics : xmlIssue.selectChildren("topics")) {
								for (XmlElement xmlTopic : xmlTopics.selectChildren("topic")) {
									try {
										ILPTopic topic = topicImporter.importTopic(xmlTopic, issue, issue);
										importSharing(issue, transaction, xmlTopic, topic);
										PersistenceManager.getInstance().getTopicDao().update(topic);
										logger.info("Imported topic " + topic.getTitle() + " in issue " + issue.getTitle());
									} catch (Exception ex) {
										logger.warn("Could not import shared topicElement: " + xmlTopic, ex);
									}
								}
							}
						}
					}
					return null;
				}
			});
		} catch(Exception ex) {
			String message = ex.getMessage();
			String formattedException = ExceptionFormatter.formatWithCauseLines("Could not import shared topic at path " + path + ": " + message, ex);
			logger.error(formattedException, ex);
		}
	}

	/**
	 * Works the same way as importSharedTopics but for answer elements, and each answer is marked
	 * as shared before it is linked to the transaction. As with topics, an exception outside the
	 * per-answer try rolls back the whole import.
	 */
	public void importSharedAnswers(String path, final ILPGroup group, final boolean noAccept, final boolean autoCreateCourses) {
		final DesEncrypter desEncrypter = group.createDESEncrypterForGroup();
		if(desEncrypter == null) {
			return;
		}
		final XmlDocument document = super.loadDocument(path, desEncrypter);
		if (document == null) {
			return;
		}
		final AnswerSync answerSync = new AnswerSync();
		answerSync.readHeader(document);

		try {
			TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					XmlElement xmlRoot = getRoot(document);
					ILPSharingTransaction transaction = importTransaction(xmlRoot);
					List<CourseImport> courseImports = collectCourses(xmlRoot, transaction.getGroups(), noAccept, autoCreateCourses);
					for (CourseImport courseImport : courseImports) {
						updateTransactionState(transaction, courseImport);
						List<XmlElement> xmlIssueList = courseImport.getIssues();
						for (XmlElement xmlIssue : xmlIssueList) {
							String courseID = courseImport.getCourseId();
							String courseReference = courseImport.getCourseReference();
							ILPIssueDef issue = findIssue(xmlIssue, courseID, courseReference);
							if(issue == null) {
								logger.error("Could not import shared answers due to issue not found: " + xmlIssue);
								continue;
							}
							for (XmlElement xmlAnswers : xmlIssue.selectChildren("answers")) {
								for (XmlElement xmlAnswer : xmlAnswers.selectChildren("answer")) {
									try {
										ILPAnswer answer = answerSync.importAnswer(xmlAnswer, issue, issue);
										// The type is set before importSharing and before the
										// answer is saved, so the saved row has the shared type.
										answer.setAnswerType(ILPAnswer.AnswerType.ANSWER_TYPE_SHARED);
										importSharing(issue, transaction, xmlAnswer, answer);
										PersistenceManager.getInstance().getAnswerDao().update(answer);
										logger.info("Imported answer " + answer + " in issue " + issue.getTitle() + " successfully");
									} catch (Exception e) {
										logger.warn("Could not import shared answerElement: " + xmlAnswer, e);
									}
								}
							}
						}
					}
					return null;
				}
			});
		} catch (Exception ex) {
			logger.error(ExceptionFormatter.formatWithCauseLines("Could not import shared answerElement at path " + path + ": " + ex.getMessage(), ex), ex);
		}
	}


	/**
	 * States only move away from anything other than SENT. When a course has both flags,
	 * MISSING_COURSE wins because it is set last. States build up across courses: if course 1 sets
	 * MISSING_ACCEPT and course 2 has no flags, the state stays MISSING_ACCEPT. The transaction is
	 * saved only when a flag changed its state.
	 */
	private void updateTransactionState(ILPSharingTransaction transaction, CourseImport courseImport) throws SQLException {
		boolean updateTransaction = false;
		ILPSharingTransaction.TransactionState transactionState = transaction.getTransactionState();
		if(transactionState != ILPSharingTransaction.TransactionState.TRANSACTION_STATE_SENT) {
			if(courseImport.missingAccept) {
				transaction.setTransactionState(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_MISSING_ACCEPT);
				updateTransaction = true;
			}
			if(courseImport.missingCourse) {
				transaction.setTransactionState(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_MISSING_COURSE);
				updateTransaction = true;
			}
			if(updateTransaction) {
				PersistenceManager.getInstance().getSharingTransactionDao().update(transaction);
			}
		}
	}

	/**
	 * Returns null both when no issue matches and when the lookup throws SchemaException. The
	 * callers log it and skip that issue's items.
	 */
	private ILPIssueDef findIssue(XmlElement xmlIssue, String courseID, String courseReference) {
		BookRepository repository = BookRepository.getInstance();
		ILPIssueDef issue = null;
		String issueID = xmlIssue.getTextValue("issueId", (String) null);
		String issueReference = xmlIssue.getTextValue("reference", (String) null);
		try {
			issue = repository.findIssueByIdAndReference(issueID, issueReference, courseID, courseReference);
		} catch (SchemaException ex) {
			logger.warn("Could not fetch issue with id " + issueID + ", course id " + courseID + " and reference " + courseReference);
		}
		return issue;
	}

	/**
	 * Decrypts one media file into baseDir/groups/<groupID>/transactions/<transactionID>/ and
	 * keeps its file name. The transaction ID is the fourth element returned by
	 * FileHelper.splitPath for the part of the path after "transactionImports". Any failure,
	 * including a path too short for that element, is logged and nothing is written.
	 */
	public void importSharedMedia(String mediaPath, ILPGroup group) {
		DesEncrypter desEncrypter = group.createDESEncrypterForGroup();
		if(desEncrypter == null) {
			return;
		}
		try {
			File srcFile = new File(mediaPath);
			File baseDir = AppContext.getInstance().getFolders().getBaseDir();
			String relativePath = StringUtils.substringAfter(mediaPath, "transactionImports");
			String[] split = FileHelper.splitPath(relativePath);
			String groupID = group.getGroupID();
			String transactionID = split[3];
			File targetDir = new File(baseDir, String.format("groups/%s/transactions/%s/", groupID, transactionID));
			File outputFile = new File(targetDir, srcFile.getName());
			// Parent folders must exist before decryptFile can open the output file.
			FileHelper.createParentDirectories(outputFile);
			desEncrypter.decryptFile(srcFile, outputFile);
		} catch (Exception e) {
			logger.error("Could not decrypt shared media file, reason: " + e);
		}
	}


	/**
	 * Member files are encrypted with the group's key, and only the first member element is used.
	 * The user is looked up or created as in importUserElement.
	 */
	public ILPUser importMember(String memberPath, ILPGroup group) {
		XmlDocument xmlMember = super.loadDocument(memberPath, group.createDESEncrypterForGroup());
		if (xmlMember == null) {
			return null;
		}
		XmlElement xmlRoot = xmlMember.getRoot();
		XmlElement xmlUser = xmlRoot.selectFirst("member", null);
		return importUserElement(xmlUser);
	}

	/**
	 * Unlike importGroupFromDocument, this file carries admin and group as siblings under the
	 * root. The admin and the joined member state are set only on the returned object. This method
	 * does not save that change, although importGroupElement may already have stored the group.
	 */
	public ILPGroup importInvitation(String invitationPath) {
		XmlDocument xmlInvitation = super.loadDocument(invitationPath, AuthSettings.getInstance().createGlobalSharingEncrypter());
		if (xmlInvitation == null) {
			return null;
		}
		XmlElement xmlRoot = xmlInvitation.getRoot();
		XmlElement xmlAdmin = xmlRoot.selectFirst("admin", null);
		XmlElement xmlGroup = xmlRoot.selectFirst("group", null);
		ILPUser admin = importUserElement(xmlAdmin);
		ILPGroup group = importGroupElement(xmlGroup);
		if (group != null) {
			group.setAdmin(admin);
			group.setGroupMemberState(ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED);
			return group;
		} else {
			logger.warn("Could not find group in invitation XML");
			return null;
		}
	}

	/**
	 * Matches an existing group by invite code, then by group ID, then by name, and stops at the
	 * first match. A match whose admin cloud ID differs from the file's is discarded, and a new
	 * group is created. In every surviving case the granted courses are replaced by those listed
	 * in the file and saved.
	 */
	public ILPGroup importGroupFromDocument(XmlDocument xmlDocument) {
		BookRepository repository = BookRepository.getInstance();
		XmlElement xmlRoot = xmlDocument.getRoot();
		if(xmlRoot == null) {
			logger.warn("Could not find root element");
			return null;
		}
		XmlElement xmlGroup = xmlRoot.selectFirst("group", null);
		XmlElement xmlAdmin = xmlGroup.selectFirst("admin", null);

		String groupName = xmlGroup.getTextValue("name", (String)null);
		String inviteCode = xmlGroup.getTextValue("inviteCode", (String)null);
		String groupId = xmlGroup.getTextValue("groupId", (String)null);

		String adminCloudID = xmlAdmin.getTextValue("cloudID", (String)null);
		// A missing groupState attribute falls back to the default of 1, which GroupAdminState.get
		// converts. The converted state is applied only when a new group is created.
		int groupState = xmlAdmin.getIntegerAttribute("groupState", 1);
		ILPGroup.GroupAdminState reconstructtedGroupState = ILPGroup.GroupAdminState.get(groupState);
		// Courses and admin are resolved before the group lookup. This can reload a mandant
		// configuration and store the admin user, even when the method later returns null.
		List<ILPCourseDef> groupCourses = parseCourses(xmlGroup.selectFirst("courses", null));
		ILPUser admin = importUserElement(xmlAdmin);
		ILPGroup group = null;
		try {
			if(StringUtils.isNotBlank(inviteCode)) {
				group = repository.findGroupByInviteCode(inviteCode);
			} else {
				group = null;
			}
			if(group == null && StringUtils.isNotBlank(groupId)) {
				group = repository.findGroupByGroupId(groupId);
			}
			if(group == null) {
				group = repository.findGroupByName(groupName);
			}
		} catch (SchemaException e) {
			logger.error("Could not fetch group by name " + groupName + ", reason: " + e);
		}
		if (group != null && !group.getAdmin().getCloudID().equals(adminCloudID)) {
			logger.warn(String.format(Locale.ENGLISH, "admin cloud id of group %s does not match the id of a group with the same name stored in db, creating new group", groupName));
			group = null;
		}
		if (group == null) {
			group = new ILPGroup();
			group.setGroupAdminState(reconstructtedGroupState);
			group.setAdmin(admin);
			group.setName(groupName);
			// A new group cannot be created without an invite code, so null is returned. An
			// existing group found by ID or name does not need one.
			if(inviteCode != null) {
				group.setInviteCode(inviteCode);
			} else {
				logger.warn(String.format(Locale.ENGLISH, "Could not find invite Code in invite XML"));
				return null;
			}
			try {
				PersistenceManager.getInstance().getGroupDao().create(group);
			} catch (SQLException e) {
				ErrorLog.logException("Could not create group: " + group, e);
			}
		}
		try {
			group.setGrantedCourses(groupCourses);
			PersistenceManager.getInstance().getGroupDao().update(group);
		} catch(SQLException e) {
			logger.error("Could not update granted courses for group " + group);
		}
		return group;
	}

	/**
	 * Each course element is looked up by ID and reference. If that fails, its mandant catalog is
	 * reloaded and the lookup is tried once more. Courses still not found are left out, so the
	 * list can be shorter than the XML, or empty.
	 */
	private List<ILPCourseDef> parseCourses(XmlElement xmlCourses) {
		List<ILPCourseDef> grantedCourses = new ArrayList<>();
		List<XmlElement> xmlCourseList = xmlCourses.selectChildren("course");
		for (XmlElement xmlCourse : xmlCourseList) {
			String courseID = xmlCourse.getTextValue("courseId", (String) null);
			String reference = xmlCourse.getTextValue("courseReference", (String) null);
			String mandantID = xmlCourse.getTextValue("mandantId", (String) null);
			ILPCourseDef course = null;
			try {
				course = BookRepository.getInstance().findCourseByIdAndReference(courseID, reference);
				if (course == null) {
					logger.info("Course not found: " + courseID + ", " + reference + ". Reloading mandant: " + mandantID);
					ILPInitializer.getInstance().reloadMandantConfig(AppContext.getInstance().findCatalog(mandantID), true);
					course = BookRepository.getInstance().findCourseByIdAndReference(courseID, reference);
				}
				if (course != null) {
					grantedCourses.add(course);
				} else {
					logger.warn(String.format("[SharingImporter] There is no course with id %s and reference %s ", courseID, reference));
				}
			} catch (SchemaException e) {
				logger.error("Could not fetch course with id " + courseID + " and reference " + reference + ", reason: " + e);
			}
		}
		return grantedCourses;
	}

	/**
	 * Missing text values become empty strings, and the avatar has its own default. The user is
	 * matched by encrypted cloud ID. A stored user is returned as it is, with no field taken from
	 * the XML. A new user is filled from the XML and gets the current time when the creation date
	 * is absent or cannot be parsed. If saving it fails, the unsaved object is still returned.
	 */
	private ILPUser importUserElement(XmlElement xmlUser) {
		String firstName = xmlUser.getTextValue("firstname", "");
		String lastName = xmlUser.getTextValue("lastname", "");
		String email = xmlUser.getTextValue("email", "");
		String cloudId = xmlUser.getTextValue("cloudID", "");
		String userID = xmlUser.getTextValue("userID", "");
		String gender = xmlUser.getTextValue("gender", "");
		String avatar = xmlUser.getTextValue("avatar", "C7C7C7");
		String creationDateString = xmlUser.getTextValue("creationDate", (String) null);
		Date creationDate = NumberParser.parseDateSafely(creationDateString);

		BookRepository repository = BookRepository.getInstance();
		// This temporary user exists only to compute the encrypted cloud ID used for the lookup.
		// When the lookup succeeds, it is replaced by the result, which may be null.
		ILPUser user = new ILPUser(userID);
		user.setCloudID(cloudId);
		try {
			user = repository.findUserByCloudId(user.getEncryptedCloudID());
		} catch (SchemaException e) {
			logger.error("Could not fetch user by cloud id " + cloudId + ", reason: " + e);
		}

		if (user == null) {
			logger.debug("Could not find user with cloudId " + cloudId + " in DB, creating new");
			user = new ILPUser(userID);
			user.setCloudID(cloudId);
			user.setFirstname(firstName);
			user.setLastname(lastName);
			user.setGender(gender);
			user.setEmail(email);
			user.setAvatar(avatar);
			if(creationDate != null) {
				user.setCreationDate(new org.joda.time.DateTime(creationDate.getTime()));
			} else {
				user.setCreationDate(new org.joda.time.DateTime());
			}
			try {
				PersistenceManager.getInstance().getUserDao().create(user);
			} catch (SQLException e) {
				logger.error("Could not create user for invitee list, reason: " + e);
			}
		} else {
			logger.debug("Found user with cloudId " + cloudId + " in DB");
		}
		return user;
	}

	/**
	 * Matches by invite code first. On a match, the file's group ID and encryption key overwrite
	 * the stored ones, which are saved straight away. Otherwise the group is matched by group ID,
	 * or created new. The admin and member states are set last and are not saved here; callers
	 * save them. The group key is always registered in AuthSettings under the resulting group ID.
	 */
	public ILPGroup importGroupElement(XmlElement xmlGroup) {
		ILPGroup group = null;
		String groupName = xmlGroup.getTextValue("name", (String) null);
		String groupID = xmlGroup.getTextValue("groupId", (String) null);
		String inviteCode = xmlGroup.getTextValue("inviteCode", (String) null);
		String creationDateString = xmlGroup.getTextValue("creationDate", (String) null);
		Date creationDate = NumberParser.parseDateSafely(creationDateString);
		// The key is read from an attribute of the group element, while every other value comes
		// from a child element's text.
		String groupKey = xmlGroup.getAttributeValue("groupKey", (String) null);
		String adminState = xmlGroup.getTextValue("adminState", (String) null);
		String memberState = xmlGroup.getTextValue("memberState", (String) null);
		BookRepository repository = BookRepository.getInstance();
		try {
			group = repository.findGroupByInviteCode(inviteCode);
		} catch (Exception e) {
			logger.error("Could not fetch group by name, reason: " + e);
		}
		if (group == null) {
			try {
				group = repository.findGroupByGroupId(groupID);
			} catch (SchemaException e) {
				logger.error("Could not fetch group by group id " + groupID + ", reason: " + e);
			}
		} else {
			group.setGroupID(groupID);
			group.setGroupEncryptionKey(groupKey);
			try {
				PersistenceManager.getInstance().getGroupDao().update(group);
			} catch (SQLException e) {
				logger.warn("Could not create group, reason: " + e);
			}
		}
		if (group == null) {
			group = new ILPGroup();
			group.setName(groupName);
			group.setGroupID(groupID);
			group.setGroupEncryptionKey(groupKey);
			group.setInviteCode(inviteCode);
			if(creationDate != null) {
				group.setCreationDate(new org.joda.time.DateTime(creationDate.getTime()));
			}
			try {
				PersistenceManager.getInstance().getGroupDao().create(group);
			} catch (SQLException e) {
				logger.warn("Could not create group, reason: " + e);
			}
		}
		// A missing or non-numeric state falls back to the code of the UNKNOWN constant. For
		// example, memberState "abc" gives GROUP_MEMBER_STATE_UNKNOWN, and importGroupWithAdmin
		// then turns an UNKNOWN admin state into OPEN.
		group.setGroupAdminState(ILPGroup.GroupAdminState.get(NumberParser.parseIntOrDefault(adminState, ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_UNKNOWN.getCode())));
		group.setGroupMemberState(ILPGroup.GroupMemberState.get(NumberParser.parseIntOrDefault(memberState, ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_UNKNOWN.getCode())));
		AuthSettings.getInstance().storeGroupEncryptionKey(groupKey, group.getGroupID());
		return group;
	}

	/**
	 * Returns null when there is no root element or when strict parsing throws ParseException.
	 * importGroupFromInvitation treats null as an invitation that does not expire.
	 */
	public Date parseExpirationDate(XmlDocument xmlDocument) {
		XmlElement xmlRoot = xmlDocument.getRoot();
		if(xmlRoot == null) {
			logger.warn("Could not find root element");
			return null;
		}
		XmlElement xmlGroup = xmlRoot.selectFirst("group", null);
		String dateString = xmlGroup.getTextValue("expirationDate", (String) null);
		try {
			return NumberParser.parseDateStrict(dateString);
		} catch (ParseException e) {
			logger.error(String.format("Could not convert date %s, reason: %s", dateString, e));
			return null;
		}
	}

	/**
	 * Items written by older senders may use the element name sharingIds, which is checked when
	 * sharingId is absent. A sharing already linked to an equal model is skipped. A sharing with
	 * the same ID but a different model is logged and reused. A new sharing takes the
	 * transaction's creation date. The item becomes SENT only when the transaction is SENT, and
	 * RECEIVED otherwise, including the MISSING states.
	 */
	private void importSharing(ILPIssueDef issue, ILPSharingTransaction transaction, XmlElement element, AbstractSharingModel abstractModel) {
		String sharingID = element.getTextValue("sharingId", (String) null);
		if(sharingID == null) {
			sharingID = element.getTextValue("sharingIds", (String) null);
		}
		ILPSharing sharing = BookRepository.getInstance().findSharingById(sharingID);
		if (sharing != null) {
			boolean alreadyImported = isSharingImported(sharing, abstractModel);
			if (alreadyImported) {
				logger.info("Sharing model " + abstractModel + " is already imported, skipping");
				return;
			} else {
				logger.warn("Found for newly imported sharing model, that should not be possible! sharingID = " + sharingID);
			}
		} else {
			sharing = new ILPSharing();
			sharing.setCreationDate(transaction.getCreationDate());
			sharing.setSharingID(sharingID);
		}
		sharing.setLastUpdate(new org.joda.time.DateTime());
		if (transaction.getTransactionState() == ILPSharingTransaction.TransactionState.TRANSACTION_STATE_SENT) {
			abstractModel.setSharingTypeEnum(AbstractSharingModel.SharingType.SHARING_TYPE_SENT);
		} else {
			abstractModel.setSharingTypeEnum(AbstractSharingModel.SharingType.SHARING_TYPE_RECEIVED);
		}
		sharing.setSharedModel(abstractModel);
		// The sharing is saved only through this transaction update.
		transaction.addSharingsObject(sharing);
		try {
			PersistenceManager.getInstance().getSharingTransactionDao().update(transaction);
			logger.info("Imported sharing model " + abstractModel + " in issue " + issue.getTitle() + " successfully.");
		} catch (SQLException e) {
			logger.warn("Could not update transaction " + transaction + " with sharing " + sharing + ", reason: " + e);
		}
	}

	/**
	 * False when the sharing has no model yet. Otherwise the model's equals decides.
	 */
	private boolean isSharingImported(ILPSharing sharing, AbstractSharingModel model) {
		AbstractSharingModel sharedModel = sharing.getSharedModel();
		if(sharedModel != null) {
			return sharedModel.equals(model);
		}
		return false;
	}

	/**
	 * Holds what collectCourses found for one course element. The flags start as false and are
	 * read by updateTransactionState.
	 */
	private class CourseImport {
		private String courseId;
		private String courseReference;
		private List<XmlElement> issues = new ArrayList<>();
		protected boolean missingCourse = false;
		protected boolean missingAccept = false;

		public CourseImport(String courseId, String courseReference, List<XmlElement> xmlIssues) {
			this.courseId = courseId;
			this.courseReference = courseReference;
			// A null issue list keeps the empty default, so callers can loop over it without a
			// null check.
			if(xmlIssues != null) {
				this.issues = xmlIssues;
			}
		}

		public String getCourseId() {
			return courseId;
		}

		public String getCourseReference() {
			return courseReference;
		}

		public List<XmlElement> getIssues() {
			return issues;
		}
	}
}
