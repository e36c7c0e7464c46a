/*
 * Builds the XML messages a group-sharing workflow exchanges and writes them compressed and
 * encrypted to disk. Group invitations, grants, rejections, group information, join requests and
 * member records go into the sharing service outbox. Shared topics, notes and answers are grouped
 * by course and issue and written into a transaction folder, together with encrypted copies of
 * linked media. Each message starts from createRootElement, is filled by the shared element
 * builders, and is saved through saveXml or writeSharedItems. The key depends on the message: the
 * global sharing encrypter, the cloud encrypter or the group's own DES encrypter.
 */
package ch.miretec.ilp.book.sharing;

import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.cloud.SharingService;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlAttribute;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.base.xml.XmlNavigator;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.export.AnswerSynchExporter;
import ch.miretec.ilp.book.export.NoteExporter;
import ch.miretec.ilp.book.export.UserTopicExporter;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom2.filter.Filters;

/**
 * Holds no instance state; every method is static and reads the AuthSettings, SharingService and
 * BookSession singletons when it needs keys, paths or the current user.
 */
public class GroupXmlExport 
{
    private static Logger logger = Logger.getLogger(GroupXmlExport.class);

    /**
     * Writes a groupInvitation document to invites/<inviteCode>.xml in the outbox. The group
     * element is built inline with only name, invite code, admin and granted courses, not through
     * groupElement. Returns the written file, or null when saving fails.
     */
    public static File writeGroupInvite(ILPGroup group)
    {
        XmlElement root = createRootElement("groupInvitation");
        XmlElement admin = adminElement(group.getAdmin());
        XmlElement courses = coursesElement(group.getGrantedCourses());


        XmlElement groupEl = XmlNavigator.createElement("group");
        groupEl.addChild(XmlNavigator.createElement("name", group.getName()));
        groupEl.addChild(XmlNavigator.createElement("inviteCode", group.getInviteCode()));
        groupEl.addChild(admin);
        groupEl.addChild(courses);

        root.addChild(groupEl);

        // The invite code must be non-null here, since concat is called on it; for invite code
        // "ab12" the file is "ab12.xml".
        String file = group.getInviteCode().concat(".xml");

        XmlDocument doc = new XmlDocument(root);
        doc.setCompressed(true);
        // Uses the application-wide sharing encrypter rather than the group's DES key that member
        // and transaction files use.
        doc.setStreamFilter(AuthSettings.getInstance().createGlobalSharingEncrypter());
        return saveXml(doc, "invites", file);
    }

    /**
     * Writes the invitation grant file of a group.
     * @param group the group in which the user is invited to join
     * @return grant invite file
     */
    public static File writeInvitationGrant(ILPGroup group)
    {
        XmlElement root = createRootElement("invitationGrant");
        XmlElement groupEl = groupElement(group);
        // The key comes from the group object itself, while writeGroupInformation looks it up in
        // AuthSettings by group ID.
        XmlAttribute groupKeyParam = new XmlAttribute("groupKey", group.getGroupEncryptionKey());
        groupEl.addAttribute(groupKeyParam);
        XmlElement admin = adminElement(group.getAdmin());
        groupEl.addChild(admin);
        root.addChild(groupEl);

        // For group ID 42 this gives groups/42, so the file lands at
        // <outbox>/groups/42/invitation_grant.xml.
        String folder = String.format("%s/%s", "groups", group.getGroupID());
        String file = "invitation_grant.xml";
        XmlDocument doc = new XmlDocument(root);
        doc.setCompressed(true);

        // encrypted with the global sharing encryption key
        doc.setStreamFilter(AuthSettings.getInstance().createGlobalSharingEncrypter());
        return saveXml(doc, folder, file);
    }

    /**
     * Writes the user rejection file for a pending group invite.
     * @param group the group from which to reject an invite
     * @return rejection file
     */
    public static File writeUserRejection(ILPGroup group)
    {
        XmlElement root = createRootElement("iuserRejection");
        // Built the same way as the invitation grant, with the group key attribute and admin
        // child; only the root name and the file name user_rejection.xml differ.
        XmlElement groupEl = groupElement(group);
        XmlAttribute groupKeyParam = new XmlAttribute("groupKey", group.getGroupEncryptionKey());
        groupEl.addAttribute(groupKeyParam);
        XmlElement admin = adminElement(group.getAdmin());
        groupEl.addChild(admin);
        root.addChild(groupEl);

        String folder = String.format("%s/%s", "groups", group.getGroupID());
        String file = "user_rejection.xml";
        XmlDocument doc = new XmlDocument(root);
        doc.setCompressed(true);
        // encrypted with the global sharing encryption key
        doc.setStreamFilter(AuthSettings.getInstance().createGlobalSharingEncrypter());
        return saveXml(doc, folder, file);
    }

    /**
     * Group information files make a summary of group details including the group encryption key.
     * @param group the group of which the information is to be sent
     * @return the group information file
     */
    public static File writeGroupInformation(ILPGroup group)
    {
        ILPUser admin = group.getAdmin();
        XmlElement root = createRootElement("groupInformation");
        XmlElement groupEl = groupElement(group);
        // Reads the key stored in AuthSettings for this group ID instead of calling
        // group.getGroupEncryptionKey.
        String groupKey = AuthSettings.getInstance().getGroupEncryptionKey(group.getGroupID());

        groupEl.addAttribute(new XmlAttribute("groupKey", groupKey));
        // The group ID appears both as this attribute and as the groupId child that groupElement
        // already added.
        groupEl.addAttribute(new XmlAttribute("groupId", group.getGroupID()));
        XmlElement courses = coursesElement(group.getGrantedCourses());
        groupEl.addChild(adminElement(admin));
        groupEl.addChild(courses);
        root.addChild(groupEl);

        XmlDocument doc = new XmlDocument(root);
        doc.setCompressed(true);
        // Encrypted with the cloud encrypter, a different key from the global sharing encrypter
        // used for invitations and grants.
        doc.setStreamFilter(AuthSettings.getInstance().createCloudEncrypter());
        // For group ID 42 the file is <outbox>/groups/meta/42.xml.
        String folder = String.format("%s/%s", "groups", "meta");
        String file = group.getGroupID() + ".xml";
        return saveXml(doc, folder, file);
    }

    /**
     * Join requests contain the current user and are encrypted using the global sharing encryption key.
     *
     * @param group the group to join
     * @return the join request file
     */
    public static File writeJoinRequest(ILPGroup group)
    {
        XmlElement root = createRootElement("joinGroupRequest");
        // The member written is always the session's current user; the group parameter only
        // supplies the invite code for the folder.
        ILPUser member = BookSession.getInstance().getCurrentUser(); 
        XmlElement memberEl = memberElement(member);
        root.addChild(memberEl);

        // The trailing slash plus the one saveXml inserts gives a doubled separator, which
        // java.io.File collapses when the path is built.
        String folder = String.format("%s/%s/%s/", "groups",
                "join_requests", group.getInviteCode());
        String file = "join_request.xml";
        XmlDocument doc = new XmlDocument(root);
        doc.setCompressed(true);
        doc.setStreamFilter(AuthSettings.getInstance().createGlobalSharingEncrypter());
        return saveXml(doc, folder, file);
    }

    /**
     * Writes one member record per user to groups/<groupId>/members/<cloudID>.xml, encrypted with
     * the group's own DES encrypter rather than a global key. Returns null when saving fails.
     */
    public static File writeGroupMember(ILPUser member, ILPGroup group)
    {
        XmlElement root = createRootElement("groupMember");
        XmlElement memberEl = memberElement(member);
        root.addChild(memberEl);

        String folder = String.format("groups/%s/members/", group.getGroupID());
        String file = member.getCloudID() + ".xml";

        XmlDocument doc = new XmlDocument(root);
        doc.setCompressed(true);

        doc.setStreamFilter(group.createDESEncrypterForGroup());
        return saveXml(doc, folder, file);
    }

    /**
     * Returns null with a warning for a null group; otherwise adds the children name, groupId,
     * inviteCode, creationDate, adminState and memberState in that order.
     */
    public static XmlElement groupElement(ILPGroup group)
    {
        if (group == null) {
            logger.warn("Cannot create group element with empty group");
            return null;
        }
        XmlElement groupEl = XmlNavigator.createElement("group");

        groupEl.addChild(XmlNavigator.createElement("name", group.getName()));
        groupEl.addChild(XmlNavigator.createElement("groupId", group.getGroupID()));
        groupEl.addChild(XmlNavigator.createElement("inviteCode", group.getInviteCode()));
        groupEl.addChild(XmlNavigator.createElement("creationDate", NumberParser.formatDate(group.getCreationDate())));
        // Concatenating with the empty string turns whatever the state getters return into text.
        groupEl.addChild(XmlNavigator.createElement("adminState", "" + group.getGroupAdminState()));
        groupEl.addChild(XmlNavigator.createElement("memberState", "" + group.getGroupMemberState()));

        return groupEl;
    }

    /**
     * Returns null with a warning for a null admin; otherwise wraps the user fields from
     * appendUserDetails in an admin element.
     */
    public static XmlElement adminElement(ILPUser admin)
    {
        if (admin == null) {
            logger.warn("Cannot create admin element with empty admin");
            return null;
        }
        XmlElement el = XmlNavigator.createElement("admin");
        return appendUserDetails(el, admin);
    }

    /**
     * Same as adminElement but the wrapper element is named member.
     */
    public static XmlElement memberElement(ILPUser member)
    {
        if (member == null) {
            logger.warn("Cannot create member element with empty member");
            return null;
        }
        XmlElement el = XmlNavigator.createElement("member");
        return appendUserDetails(el, member);
    }

    /**
     * Adds the user's fields as children of the given element and returns that same element. The
     * user must be non-null, since its getters are called without a check.
     */
    public static XmlElement appendUserDetails(XmlElement userEl, ILPUser user)
    {
        String firstname = user.getFirstname();
        String lastname = user.getLastname();
        // Placeholder names are blanked, so a first name of null, the text "null" or "unknown" is
        // written as an empty firstname element; the same rule follows for the last name.
        if (firstname == null || "null".equals(firstname) || "unknown".equals(firstname)) {
            firstname = "";
        }
        if (lastname == null || "null".equals(lastname) || "unknown".equals(lastname)) {
            lastname = "";
        }
        userEl.addChild(XmlNavigator.createElement("firstname", firstname));
        userEl.addChild(XmlNavigator.createElement("lastname", lastname));
        userEl.addChild(XmlNavigator.createElement("gender", user.getGender()));
        userEl.addChild(XmlNavigator.createElement("cloudID", user.getCloudID()));
        userEl.addChild(XmlNavigator.createElement("userID", user.getUserID()));
        userEl.addChild(XmlNavigator.createElement("creationDate", NumberParser.formatDate(user.getCreationDate())));
        // The email element holds getEmailOrUserID, so the value written is whatever that getter
        // returns, not necessarily an email address.
        userEl.addChild(XmlNavigator.createElement("email", user.getEmailOrUserID()));
        userEl.addChild(XmlNavigator.createElement("avatar", user.getAvatar()));
        return userEl;
    }

    /**
     * Every outbox and transaction message root starts with a version child of "1.0" and a
     * creationDate child holding the current time, formatted as a timestamp rather than a date.
     */
    public static XmlElement createRootElement(String rootName)
    {
        XmlElement root = XmlNavigator.createElement(rootName);
        root.addChild(XmlNavigator.createElement("version", "1.0"));
        root.addChild(XmlNavigator.createElement("creationDate", NumberParser.formatTimestamp(new Date())));
        return root;
    }

    public static File saveXml(XmlDocument doc, String folder, String file)
    {
        String filePath = String.format("%s/%s/%s", SharingService.getInstance().getOutboxPath(), folder, file);
        File f = new File(filePath);
        // The log line names the folder argument and the absolute path of the file being written.
        logger.info(String.format("Saving %s to %s...", folder, f.getAbsolutePath()));
        File parentFolder = f.getParentFile();
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }
        boolean ok = doc.save(f, true);
        if (!ok) {
            logger.error(String.format(Locale.ENGLISH, "Could not write xml file " + file));
            return null;
        }
        return f;
    }

    /**
     * Exports a list of user topics, wrapping them in the sharedItems element hierarchy.
     * @param userTopics the topics to be shared
     * @param group the group to share to
     * @return true if export was successful
     */
    public static boolean exportUserTopics(List<ILPTopic> userTopics, ILPGroup group, ILPSharingTransaction transaction)
    {
        UserTopicExporter utExporter = new UserTopicExporter();
        try {
            String xhtmlTransactionPath = SharingService.getInstance().getGroupTransactionsPath(group.getGroupID(), transaction.getTransactionID());
            File sharedFile = new File(xhtmlTransactionPath, "userTopics.xml");
            FileHelper.createParentDirectories(sharedFile);
            // Keys are course and issue objects in HashMaps, so grouping depends on their equals
            // and hashCode. Output order follows map iteration, not input order.
            Map<ILPCourseDef, Map<ILPIssueDef, List<ILPTopic>>> courseMap = new HashMap<>();

            for (ILPTopic userTopic : userTopics) {
                Map<ILPIssueDef, List<ILPTopic>> issueMap = courseMap.get(userTopic.getIssue().getCourse());
                if (issueMap != null) {
                    List<ILPTopic> topicList = issueMap.get(userTopic.getIssue());
                    if (topicList != null) {
                        topicList.add(userTopic);
                    }
                    else {
                        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList
                        // to let later topics of the same issue be added. For two topics of one
                        // issue, the first creates [t1] and the second appends to get [t1, t2].
                        topicList = Arrays.asList(userTopic);
                        topicList = new ArrayList(topicList);
                    }
                    issueMap.put(userTopic.getIssue(), topicList);
                } else {
                    List<ILPTopic> topicList = Arrays.asList(userTopic);
                    topicList = new ArrayList(topicList);
                    issueMap = new HashMap<>();
                    issueMap.put(userTopic.getIssue(), topicList);
                }
                // Putting the issue map back is needed when it was newly created in the else
                // branch; for an existing map it just stores the same object again.
                courseMap.put(userTopic.getIssue().getCourse(), issueMap);
            }

            XmlElement sharedItems = XmlNavigator.createElement("sharedItems");
            XmlElement coursesEl = XmlNavigator.createElement("courses");
            for (ILPCourseDef course : courseMap.keySet()) {
                XmlElement issuesEl = XmlNavigator.createElement("issues");
                for (ILPIssueDef issue : courseMap.get(course).keySet()) {
                    List<ILPTopic> topicList = courseMap.get(course).get(issue);
                    // An issue with no topics produces no issue element, though its course element
                    // is still written.
                    if (topicList == null || topicList.size() < 1) {
                        continue;
                    }

                    XmlElement issueEl = XmlNavigator.createElement("issue");
                    issueEl.addChild(XmlNavigator.createElement("issueId", issue.getIssueId()));
                    issueEl.addChild(XmlNavigator.createElement("reference", issue.getReference()));
                    // The topic content is rendered by UserTopicExporter, which receives the group
                    // and transaction as well.
                    XmlElement topicsEl = utExporter.toUserTopicsElement(topicList, group, transaction);
                    issueEl.addChild(topicsEl);
                    issuesEl.addChild(issueEl);
                }

                XmlElement courseEl = XmlNavigator.createElement("course");
                courseEl = appendCourseFields(courseEl, course);
                courseEl.addChild(issuesEl);
                coursesEl.addChild(courseEl);
            }

            return writeSharedItems(sharedItems, sharedFile, group, transaction, coursesEl, "user topics");
        }
        catch (Exception ex) {
            logger.error("Could not export shared topic, reason: " + ex);
        }
        return false;
    }


    /**
     * Same grouping and tree as exportUserTopics, but for notes, which are rendered by
     * NoteExporter and written to notes.xml in the transaction path. Returns false when an
     * exception occurs or the save fails.
     */
    public static boolean exportNotes(List<ILPNote> notes, ILPGroup group, ILPSharingTransaction transaction)
    {
        NoteExporter noteExporter = new NoteExporter();
        try {
            String xhtmlTransactionPath = SharingService.getInstance().getGroupTransactionsPath(group.getGroupID(), transaction.getTransactionID());
            File sharedFile = new File(xhtmlTransactionPath, "notes.xml");
            FileHelper.createParentDirectories(sharedFile);
            Map<ILPCourseDef, Map<ILPIssueDef, List<ILPNote>>> courseMap = new HashMap<>();
            for (ILPNote shNote : notes) {
                Map<ILPIssueDef, List<ILPNote>> issueMap = courseMap.get(shNote.getIssue().getCourse());
                // An existing issue map is updated in place; a course seen for the first time gets
                // a new issue map that is stored in courseMap right away.
                if (issueMap != null) {
                    List<ILPNote> notesList = issueMap.get(shNote.getIssue());
                    if (notesList != null) {
                        notesList.add(shNote);
                    }
                    else {
                        notesList = Arrays.asList(shNote);
                        notesList = new ArrayList(notesList);
                    }
                    issueMap.put(shNote.getIssue(), notesList);
                } else {
                    List noteList = Arrays.asList(shNote);
                    noteList = new ArrayList(noteList);
                    Map<ILPIssueDef, List<ILPNote>> newIssueMap = new HashMap<>();
                    newIssueMap.put(shNote.getIssue(), noteList);
                    courseMap.put(shNote.getIssue().getCourse(), newIssueMap);
                }
            }

            XmlElement sharedItems = XmlNavigator.createElement("sharedItems");
            XmlElement coursesEl = XmlNavigator.createElement("courses");
            for (ILPCourseDef course : courseMap.keySet()) {
                XmlElement issuesEl = XmlNavigator.createElement("issues");
                for (ILPIssueDef issue : courseMap.get(course).keySet()) {
                    List<ILPNote> notesList = courseMap.get(course).get(issue);
                    if (notesList == null || notesList.size() < 1) {
                        continue;
                    }

                    XmlElement issueEl = XmlNavigator.createElement("issue");
                    issueEl.addChild(XmlNavigator.createElement("issueId", issue.getIssueId()));
                    issueEl.addChild(XmlNavigator.createElement("reference", issue.getReference()));
                    // Each issue's notes are rendered by NoteExporter together with the group and
                    // transaction.
                    XmlElement notesEl = noteExporter.toNotesElement(notesList, group, transaction);
                    issueEl.addChild(notesEl);
                    issuesEl.addChild(issueEl);
                }

                XmlElement courseEl = XmlNavigator.createElement("course");
                courseEl = appendCourseFields(courseEl, course);
                courseEl.addChild(issuesEl);
                coursesEl.addChild(courseEl);
            }

            return writeSharedItems(sharedItems, sharedFile, group, transaction, coursesEl, "notes");
        }
        catch (Exception ex) {
            logger.error("Could not export shared notes, reason: " + ex);
        }
        return false;
    }

    /**
     * Same grouping and tree as exportNotes, but answers are written to answers.xml and each
     * issue's list is rendered by AnswerSynchExporter.
     */
    public static boolean exportAnswers(List<ILPAnswer> answers, ILPGroup group, ILPSharingTransaction transaction) 
    {
        AnswerSynchExporter exporter = new AnswerSynchExporter();
        try {
            String xhtmlTransactionPath = SharingService.getInstance().getGroupTransactionsPath(group.getGroupID(), transaction.getTransactionID());
            File sharedFile = new File(xhtmlTransactionPath, "answers.xml");
            FileHelper.createParentDirectories(sharedFile);
            Map<ILPCourseDef, Map<ILPIssueDef, List<ILPAnswer>>> courseMap = new HashMap<>();
            for (ILPAnswer answer : answers) {
                // An answer's issue is reached through its question and exercise. A null at any
                // step throws, and the catch below then makes the whole export return false.
                ILPIssueDef issue = answer.getQuestion().getExercise().getIssue();
                Map<ILPIssueDef, List<ILPAnswer>> issueMap = courseMap.get(issue.getCourse());
                if (issueMap != null) {
                    List<ILPAnswer> answersList = issueMap.get(issue);
                    if (answersList != null) {
                        answersList.add(answer);
                    }
                    else {
                        answersList = Arrays.asList(answer);
                        answersList = new ArrayList(answersList);
                    }
                    issueMap.put(issue, answersList);
                } else {
                    List answerList = Arrays.asList(answer);
                    answerList = new ArrayList(answerList);
                    Map<ILPIssueDef, List<ILPAnswer>> newIssueMap = new HashMap<>();
                    newIssueMap.put(issue, answerList);
                    courseMap.put(issue.getCourse(), newIssueMap);
                }
            }

            XmlElement sharedItems = XmlNavigator.createElement("sharedItems");
            XmlElement coursesEl = XmlNavigator.createElement("courses");
            for (ILPCourseDef course : courseMap.keySet()) {
                XmlElement issuesEl = XmlNavigator.createElement("issues");
                for (ILPIssueDef issue : courseMap.get(course).keySet()) {
                    List<ILPAnswer> answersList = courseMap.get(course).get(issue);
                    if (answersList == null || answersList.size() < 1) {
                        continue;
                    }

                    XmlElement issueEl = XmlNavigator.createElement("issue");
                    issueEl.addChild(XmlNavigator.createElement("issueId", issue.getIssueId()));
                    issueEl.addChild(XmlNavigator.createElement("reference", issue.getReference()));
                    // Each issue's answers are rendered by AnswerSynchExporter with the group and
                    // transaction.
                    XmlElement answersEl = exporter.buildAnswersElement(answersList, group, transaction);
                    issueEl.addChild(answersEl);
                    issuesEl.addChild(issueEl);
                }

                XmlElement courseEl = XmlNavigator.createElement("course");
                courseEl = appendCourseFields(courseEl, course);
                courseEl.addChild(issuesEl);
                coursesEl.addChild(courseEl);
            }

            return writeSharedItems(sharedItems, sharedFile, group, transaction, coursesEl, "answers");
        }
        catch (Exception ex) {
            logger.error("Could not export shared answers, reason: " + ex);
        }
        return false;
    }

    
    /**
     * Copies the media files of the given links into the group transaction folder.
     * @param links links to media files
     * @param group group to which the media files are exported to
     * @return true if all media files were exported
     */
    public static boolean exportLinks(List<ILPLink> links, ILPGroup group, ILPSharingTransaction transaction)
    {
        boolean allOk = true;
        for (ILPLink link : links) {
            String mediaUrl = link.getUrl();
            try {
                copyMediaFile(mediaUrl, group, transaction);
            }
            catch (Exception ex) {
                logger.error("Could not export shared media " + mediaUrl + ", reason: " + ex);
                allOk = false;
            }
        }
        return allOk;
    }



    /**
     * Attaches the courses to sharedItems and wraps it in the transaction element, followed by a
     * groupId child. The document is compressed, encrypted with the group's DES encrypter and
     * saved to sharedFile. The resulting root is transaction, holding title, creationDate,
     * transactionId, text, groupId and sharedItems. The sharedItems element passed in is modified.
     */
    protected static boolean writeSharedItems(XmlElement sharedItems, File sharedFile, ILPGroup group,
                                           ILPSharingTransaction transaction, XmlElement coursesEl, String fileDescription)
    {
        sharedItems.addChild(coursesEl);

        // transaction elements contain transaction title, date, id and the shared courses
        XmlElement txEl = transactionElement(transaction);
        txEl.addChild(XmlNavigator.createElement("groupId", group.getGroupID()));
        txEl.addChild(sharedItems);

        XmlDocument doc = XmlDocument.fromRoot(txEl);
        doc.setCompressed(true);
        doc.setStreamFilter(group.createDESEncrypterForGroup());
        boolean ok = doc.save(sharedFile, true);
        if (ok) {
            logger.info("Exported shared " + fileDescription + " successfully");
            return true;
        }

        // The same error text is logged for topics, notes and answers; the path in the message
        // identifies which file failed.
        logger.error(String.format(Locale.ENGLISH, "Could not write shared notes file to %s during export", sharedFile));
        return false;

    }

    /**
     * Builds a transaction element with title, creation date, transaction ID and text children, in
     * that order.
     */
    public static XmlElement transactionElement(ILPSharingTransaction transaction)
    {
        XmlElement transEl = XmlNavigator.createElement("transaction");
        transEl.addChild(XmlNavigator.createElement("title", transaction.getTitle()));
        transEl.addChild(XmlNavigator.createElement("creationDate", NumberParser.formatDate(transaction.getCreationDate())));
        transEl.addChild(XmlNavigator.createElement("transactionId", transaction.getTransactionID()));
        XmlElement textEl = XmlNavigator.createElement("text");
        textEl.setValue(transaction.getText());
        transEl.addChild(textEl);
        return transEl;
    }

    /**
     * Turns each granted course into a course element. Null entries are skipped with a warning,
     * and an empty list yields an empty courses element.
     */
    public static XmlElement coursesElement(List<ILPCourseDef> grantedCourses)
    {
        XmlElement coursesEl = XmlNavigator.createElement("courses");
        for (ILPCourseDef course : grantedCourses) {
            if (course == null) {
                logger.warn("Cannot create course element with empty course");
                continue;
            }
            XmlElement courseEl = XmlNavigator.createElement("course");
            courseEl = appendCourseFields(courseEl, course);
            coursesEl.addChild(courseEl);
        }
        return coursesEl;
    }


    /**
     * Adds courseId, courseReference, courseTitle and mandantId children to the given element and
     * returns that same element.
     */
    private static XmlElement appendCourseFields(XmlElement courseEl, ILPCourseDef course)
    {
        courseEl.addChild(XmlNavigator.createElement("courseId", course.getCourseId()));
        courseEl.addChild(XmlNavigator.createElement("courseReference", course.getReference()));
        courseEl.addChild(XmlNavigator.createElement("courseTitle", course.getTitle()));
        courseEl.addChild(XmlNavigator.createElement("mandantId", course.getMandantId()));
        return courseEl;
    }

    /**
     * Points the url of each link in the XML element to the media file within the group transactions path
     *
     * @param el element containing the links
     */
    public static void rewriteLinks(XmlElement el, ILPGroup group, ILPSharingTransaction transaction)
    {
        List<XmlElement> links = el.selectChildren("link");
        for (XmlElement link : links) {
            String targetUrl = link.getTextValue("url", (String)null);
            if (targetUrl == null) {
                continue;
            }
            // All url children are removed first, so the link ends up with exactly one url,
            // appended after its other children.
            link.getDomElement().removeChildren("url");
            link.addChild(XmlNavigator.createElement("url", localMediaPath(targetUrl, group, transaction)));
        }
    }

    /**
     * Rewrites the element's own text to the local media path. Null text, any text starting with
     * "http" and text already carrying the AuthSettings URL prefix are left unchanged.
     */
    public static void rewriteLink(XmlElement el, ILPGroup group, ILPSharingTransaction transaction)
    {
        String url = el.getText();
        if (url == null || url.startsWith("http") || url.startsWith(AuthSettings.getInstance().getUrlPrefix())) {
            return;
        }
        // Only text nodes are removed, so child elements of el stay in place while its text is
        // replaced.
        el.getDomElement().removeContent(Filters.text());
        el.getDomElement().addContent(localMediaPath(url, group, transaction));
    }

    /**
     * Returns the path of the media file with the given URL within the local group transactions path
     *
     * @param url url of the media file
     * @param group group of the transaction
     */
    private static String localMediaPath(String url, ILPGroup group, ILPSharingTransaction transaction)
    {
        String mediaUrl = AppUtils.fromUserDataUri(url);
        File mediaFile = new File(mediaUrl);
        String fileName = mediaFile.getName();
        return TextUtils.toForwardSlashes(AppUtils.toSharedDataUri(SharingService.getInstance().getLocalGroupTransactionsPath(group.getGroupID(), transaction.getTransactionID())) + "/" + fileName);
    }
    
    /**
     * Resolves the URL to a local file and writes a copy encrypted with the group's DES key into
     * the group transactions path. The copy keeps the same file name that localMediaPath puts into
     * rewritten links. Exceptions from encryption propagate to the caller.
     */
    public static void copyMediaFile(String url, ILPGroup group, ILPSharingTransaction transaction) throws Exception
    {
        // encrypts the media file into the group transaction directory
        DesEncrypter desEnc = group.createDESEncrypterForGroup();
        String xhtmlGroupMoviePath = SharingService.getInstance().getGroupTransactionsPath(group.getGroupID(), transaction.getTransactionID());

        String mediaUrl = AppUtils.fromUserDataUri(url);
        File source = new File(mediaUrl);

        // media files are copied into the transaction folder for this group
        if (source.exists()) {
            String fileName = source.getName();
            File target = new File(xhtmlGroupMoviePath, fileName);
            FileHelper.createParentDirectories(target);
            desEnc.encryptFile(source, target);
        }
    }
}
