/*
 * Coordinates group sharing between the local ORMLite database and cloud storage: creating,
 * joining, closing and deleting groups, answering join requests, and sending topics, notes and
 * exercise answers in sharing transactions. Remote work goes through SharingService with paths
 * from RemotePaths. GroupXmlExport writes the XML and SharingImporter reads it, while local rows
 * change through BookRepository and the PersistenceManager DAOs. The share methods attach items to
 * the open transaction from getOrCreateTransaction, and exportTransaction later writes its files,
 * uploads them for each of its groups and marks it sent. Most failures are logged and reported as
 * false, null or a skipped item.
 */
package ch.miretec.ilp.book.sharing;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.cloud.CloudService;
import ch.miretec.ilp.base.cloud.CloudServiceType.CloudServiceKind;
import ch.miretec.ilp.base.cloud.RemotePaths;
import ch.miretec.ilp.base.cloud.SharingService;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.AbstractSharingModel.SharingType;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup.GroupAdminState;
import ch.miretec.ilp.book.mo.ILPGroup.GroupMemberState;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction.TransactionState;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.net.ConnectException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no instance fields; every method works on the database, the settings singletons and the
 * cloud store, so the object from getInstance is only a shared access point.
 */
public class SharingManager {

    /**
     * Set on the first getInstance call and reused afterwards; package-private, so code in this
     * package can read or replace it.
     */
    static SharingManager instance = null;

    private static Logger log = Logger.getLogger(SharingManager.class);

    public static SharingManager getInstance() {
        if (instance == null) {
            instance = new SharingManager();
        }
        return instance;
    }

    /**
     * Returns true only when the cloud service reports itself linked after its configuration is
     * reset to null; on that path it first runs a full backup sync stamped with the current time
     * and then creates the sync folder. For Amazon S3 it refuses with a message until the SLA is
     * accepted. Any session for which isDemo is false is refused with a not-allowed message before
     * the service is touched.
     */
    public static boolean linkCloudService() {
        CloudService cloudService = AppContext.getInstance().getFolders();

        if (AuthSettings.getInstance().getLinkedCloudService() == CloudServiceKind.CLOUD_SERVICE_AMAZONS3) {
            if (!AuthSettings.getInstance().isSlaAccepted()) {
                AppContext.getInstance().getMenu().showMessage("message.cloud.slaNotAccepted");
                return false;
            }
        }
        if (!BookSession.getInstance().isDemo()) {
            AppContext.getInstance().getMenu().showMessage("message.cloud.user.notAllowed");
            return false;
        }
        cloudService.setConfig(null);
        if (cloudService.isLinked()) {
            SyncFolders.backupFullSynch(new Date());
            SyncFolders.createSynchFolder();
            return true;
        }
        return false;
    }

    /**
     * Create a group with the given name and courses and upload meta
     * information to cloud
     *
     * @param groupName
     * @param courses
     * @return Created {@link ILPGroup}
     * @throws Exception
     */
    public ILPGroup createGroup(String groupName, List<ILPCourseDef> courses) throws Exception {

        // A failed name lookup is only logged, so creation goes on as if no group had that name.
        // An existing group with the same name blocks creation with IllegalArgumentException
        // unless its admin state is closed, so a closed group's name can be used again.
        log.info("Create group with name " + groupName);

        ILPGroup existingGroup = null;
        try {
            existingGroup = BookRepository.getInstance().findGroupByName(groupName);
        } catch (Exception e) {
            log.warn("Could not fetch group with name: " + groupName, e);
        }
        if (existingGroup != null) {
            if (!existingGroup.getGroupAdminState().equals(GroupAdminState.GROUP_ADMIN_STATE_CLOSED)) {
                String msg = "Could not create group. Group with name " + groupName + " already exists.";
                log.warn(msg);
                throw new IllegalArgumentException(msg);
            }
        }

        // generateUniqueInviteCode throws ConnectException itself when external access is not
        // allowed; the null check turns a missing code into the same exception type.
        String inviteCode = generateUniqueInviteCode();
        if (inviteCode == null) {
            String msg = "Cannot verfy if invite-code for group " + groupName + " exists since there is no network connection";
            log.warn(msg);
            throw new ConnectException(msg);
        }

        ILPUser currentUser = BookSession.getInstance().getCurrentUser();
        // The new group starts open for joining, with the current user as admin and already
        // joined, and carries a random eight-character key from generateEncryptionKey.
        ILPGroup group = new ILPGroup(inviteCode, groupName, currentUser);
        group.setGroupAdminState(GroupAdminState.GROUP_ADMIN_STATE_OPEN);
        group.setGroupEncryptionKey(generateEncryptionKey());
        group.setGroupMemberState(GroupMemberState.GROUP_MEMBER_STATE_JOINED);

        // A failed insert or update returns null instead of throwing, so callers face three
        // outcomes: a group, null, or an exception.
        try {
            PersistenceManager.getInstance().getGroupDao().create(group);
        } catch (SQLException e) {
            log.warn("Could not create group with name: " + groupName, e);
            return null;
        }

        // Courses are granted only after create has stored the row, and the follow-up update saves
        // them.
        try {
            group.setGrantedCourses(courses);
            PersistenceManager.getInstance().getGroupDao().update(group);
        } catch (SQLException e) {
            log.warn("Could not update group with name: " + groupName, e);
            return null;
        }

        // A separate twelve-character secret from generateGroupSecret is kept in AuthSettings
        // under the group ID; it is a different value from the key set on the group row.
        String groupEncryptionKey = generateGroupSecret();
        AuthSettings.getInstance().storeGroupEncryptionKey(groupEncryptionKey, group.getGroupID());

        // Both uploads must succeed, invite first and group info second; if either fails the local
        // group is deleted again and a generic Exception is thrown.
        if (!uploadGroupInvite(group)) {
            BookRepository.getInstance().deleteGroup(group);
            String msg = "Could not publish invitiation with code " + inviteCode;
            log.warn(msg);
            throw new Exception(msg);
        }

        if (!uploadGroupInfo(group)) {
            BookRepository.getInstance().deleteGroup(group);
            String msg = "Could not publish invitiation with code " + inviteCode;
            log.warn(msg);
            throw new Exception(msg);
        }
        // Only a shortened invite code reaches the log.
        log.info(String.format("Created group with name: %s and inviteCode: %s", groupName, TextUtils.truncateWithEllipsis(inviteCode, 2)));
        return group;

    }

    /**
     * Writes the invite XML for the group and uploads it; unlike uploadGroupInfo, exceptions from
     * writing or uploading are not caught here and reach createGroup.
     */
    protected boolean uploadGroupInvite(ILPGroup group) {
        File file = GroupXmlExport.writeGroupInvite(group);
        return SharingService.getInstance().uploadInvitation(file);
    }

    /**
     * Upload {@link ILPGroup} meta data to remote
     *
     * @param group
     * @return true if upload was successful
     */
    protected boolean uploadGroupInfo(ILPGroup group) {
        // Any exception from writing or uploading becomes false, which createGroup and
        // acceptInvitationGrants treat as a reason to delete the local group.
        try {
            File file = GroupXmlExport.writeGroupInformation(group);
            return SharingService.getInstance().uploadGroupInfo(file, group.getGroupID());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same as getInviteesSince with a null date, so the same network check and ConnectException
     * apply.
     */
    public List<ILPUser> getInvitees(ILPGroup group) throws ConnectException {
        return getInviteesSince(group, null);
    }

    /**
     * Without external access it throws ConnectException before any download. Join-request files
     * fetched for the group's invite code and the given date are turned into users by
     * SharingImporter; when the download yields null or nothing, an empty list is returned.
     */
    public List<ILPUser> getInviteesSince(ILPGroup group, Date date) throws ConnectException {
        if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
            log.info("Could not fetch invitees, no network connection available.");
            throw new ConnectException();
        }

        List<ILPUser> inviteesSince = new ArrayList<ILPUser>();

        List<File> downloadedJoinRequests = SharingService.getInstance().downloadInvitations(group.getInviteCode(), date);
        if ((null != downloadedJoinRequests) && (!downloadedJoinRequests.isEmpty())) {
            SharingImporter importer = new SharingImporter();
            inviteesSince = importer.importUsers(downloadedJoinRequests);
        }
        return inviteesSince;
    }

    /**
     * Upload a group invite grant and a group member file. Then remove the join
     * request from the group invite folder
     *
     * @param invitees
     * @param group
     * @return true if all invitees were accepted
     */
    public boolean acceptJoinRequests(List<ILPUser> invitees, ILPGroup group) {
        // Returns true only when every invitee was fully accepted, so an empty list yields true (0
        // of 0). The grant file is written once for the group and the same file is uploaded for
        // each invitee.
        boolean success = false;
        String groupID = group.getGroupID();
        File invitationGrant = GroupXmlExport.writeInvitationGrant(group);
        int acceptedCount = 0;
        for (ILPUser user : invitees) {
            try {
                // A blank cloud ID stops the whole loop with break, not just this user; later
                // invitees are left untouched and the result is false. For example, with three
                // invitees where the second is blank, at most one is accepted and 1 is not 3.
                if (!StringUtils.isBlank(user.getCloudID())) {
                    String cloudID = user.getCloudID();
                    String invitationGrandRemotePath = RemotePaths.getInvitationGrantPath(cloudID, groupID);
                    // A failed notification is only logged here; the steps below still run, but
                    // the user is not counted as accepted.
                    boolean notified = SharingService.getInstance().uploadFile(invitationGrant, invitationGrandRemotePath);
                    if (notified) {
                        log.info("Member was successfully notified user " + user + "about accepted request");
                    } else {
                        log.warn("Could not notify user " + user + " about accepted request");
                    }

                    File memberFile = GroupXmlExport.writeGroupMember(user, group);
                    boolean memberUploaded = SharingService.getInstance().uploadMemberFile(groupID, user.getCloudID(),
                            memberFile);
                    // The join request is removed from the admin's invite folder only after the
                    // member file is on the remote, so the request is not lost before the
                    // membership file exists.
                    boolean joinRequestRemoved = false;
                    if (memberUploaded) {
                        String path = RemotePaths.getJoinRequestFile(group.getAdmin().getCloudID(), group.getInviteCode(),
                                cloudID);
                        joinRequestRemoved = SharingService.getInstance().deleteFolder(path);
                        if (!joinRequestRemoved) {
                            log.warn("Could not delete join request on remote after accepting request");
                        }
                    }

                    // The local membership is added and the local member file deleted only when
                    // all three remote steps succeeded; otherwise remote steps already done stay
                    // as they are.
                    if (notified && memberUploaded && joinRequestRemoved) {
                        if (user != null) {
                            addMember(user, group);
                            log.info("User" + user + " is successfully added to group " + group);
                        }
                        FileUtils.deleteQuietly(memberFile);
                        acceptedCount++;
                    } else {
                        log.warn("Could not accept user join request");
                    }
                } else {
                    log.warn("Refusing to accept invitee with empty cloudID into group " + group);
                    break;
                }
            } catch (Exception e) {
                log.warn("Could not accept invite from user: " + user, e);
            }
        }
        if (acceptedCount == invitees.size()) {
            success = true;
        }
        return success;
    }

    /**
     * Notifies each user with a rejection file uploaded to a path built from the user's cloud ID
     * and the group ID, and removes local group-user rows only for users whose upload succeeded.
     * As in acceptJoinRequests, a blank cloud ID breaks out of the loop, so later users get
     * neither a rejection nor removal. Nothing is returned; partial failure shows only in the log.
     */
    public void rejectUsers(List<ILPUser> users, ILPGroup group) {
        String groupID = group.getGroupID();

        List<ILPUser> successfullyRejectedUsers = new ArrayList<ILPUser>(users.size());

        for (ILPUser user : users) {
            if (StringUtils.isBlank(user.getCloudID())) {
                log.warn("[SharingManager] " + "Refusing to accept invitee with empty cloudID into group " + group.getName()
                        + ", id = " + TextUtils.truncateUuid(group.getGroupID()));
                break;
            }

            String cloudID = user.getCloudID();
            String userRejectionRemotePath = RemotePaths.getUserRejectionPath(cloudID, groupID);

            // A fresh rejection file is written for every user, unlike the single grant file in
            // acceptJoinRequests.
            File userRejectionFile = GroupXmlExport.writeUserRejection(group);
            boolean uploaded = SharingService.getInstance().uploadFile(userRejectionFile, userRejectionRemotePath);
            // Only the upload decides whether the user counts as rejected; the result of deleting
            // the join request is not checked.
            if (uploaded) {
                successfullyRejectedUsers.add(user);
                // The answered join request is removed, as after accepting it.
                SharingService.getInstance().deleteFolder(RemotePaths.getJoinRequestFile(group.getAdmin().getCloudID(), group.getInviteCode(), cloudID));
            } else {
                log.warn("Could not reject user " + cloudID + " in group " + groupID + " (" + group.getName() + ")");
            }
        }

        if (successfullyRejectedUsers.size() == users.size()) {
            log.info("All users successful notified");
        }

        // Local deletion is a second pass after all uploads, and a database error for one user
        // does not stop the others.
        for (ILPUser user : successfullyRejectedUsers) {
            try {
                ILPGroup_User groupUser = BookRepository.getInstance().findGroupUser(group, user);
                PersistenceManager.getInstance().getGroupUserDao().delete(groupUser);
            } catch (SQLException e) {
                log.error("Could not remove user from group: " + groupID + ", user: " + user, e);
            }
        }
    }

    /**
     * Only the group's admin may close it. The closed state is saved before the invitation is
     * deleted, so true means both the save and the remote deletion worked. A failed save returns
     * false, though the in-memory group already reads as closed; a non-admin caller gets false
     * with no change.
     */
    public boolean closeGroup(ILPGroup group) {
        ILPUser currentUser = BookSession.getInstance().getCurrentUser();

        boolean success = false;
        if (group.getAdmin().equals(currentUser)) {
            group.setGroupAdminState(GroupAdminState.GROUP_ADMIN_STATE_CLOSED);
            try {
                PersistenceManager.getInstance().getGroupDao().update(group);
                success = SharingService.getInstance().deleteInvitation(group.getInviteCode());
            } catch (SQLException e) {
                log.warn(String.format(Locale.ENGLISH, "Could not store group %s after closing", group.getName()));
            }
        } else {
            log.warn("Could not close " + group + ", current user is not owner of this group.");
        }
        return success;
    }

    /**
     * Logged in user will join the selected group. This is done by uploading a
     * xml file containing basic information about the user. Such a file is
     * called joinRequest
     *
     * @param group
     * @return true if the join request was uploaded
     */
    public boolean requestJoinGroup(ILPGroup group) throws ConnectException {
        // A null group gives false rather than an exception, but missing external access throws
        // ConnectException.
        if (group == null) {
            return false;
        }
        if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
            throw new ConnectException();
        }
        // Being already joined is only logged; the request is still written and uploaded.
        if (group.getGroupMemberState() == GroupMemberState.GROUP_MEMBER_STATE_JOINED) {
            log.warn("Already joined group " + group + ", aborting join request");
        }

        try {
            File joinRequest = GroupXmlExport.writeJoinRequest(group);
            log.debug("Wrote groupJoinRequest to " + joinRequest);
            // The request goes into the admin's invite folder, addressed by invite code and the
            // admin's cloud ID.
            boolean success = SharingService.getInstance().uploadJoinRequest(joinRequest, group.getInviteCode(),
                    group.getAdmin().getCloudID());
            if (!success) {
                // Member state changes only on the object (request unsent on failure, pending on
                // success); no DAO update happens here, so the caller has to save the group to
                // keep it.
                group.setGroupMemberState(GroupMemberState.GROUP_MEMBER_STATE_REQUEST_UNSENT);
                log.warn(String.format(Locale.ENGLISH, "Could not submit join request for group %s ", group.getName()));
                showMessage("message.sharing.join.request.failed");
                return false;
            }
            group.setGroupMemberState(GroupMemberState.GROUP_MEMBER_STATE_PENDING);
            return true;
        } catch (Exception e) {
            ErrorLog.logException(String.format(Locale.ENGLISH, "Could not join group : %s", group), e);
            AppContext.getInstance().getMenu().showNotice("message.sharing.join.failed");
            return false;
        }
    }

    /**
     * Wraps addUserObject so a database failure becomes false plus an error log instead of an
     * exception.
     */
    public boolean addMember(ILPUser member, ILPGroup group) {
        try {
            group.addUserObject(member);
            return true;
        } catch (SQLException e) {
            log.error("Could not add user: " + member + " to group: " + group, e);
        }
        return false;
    }

    /**
     * Deletion starts by closing the group, so only the admin can delete and only after the
     * invitation is removed from the remote. A group that still has members is only closed and the
     * result is true. An empty one also loses its remote folder files, its meta file and finally
     * its local row, in that order.
     */
    public boolean deleteGroup(ILPGroup group) {
        boolean success = false;
        if (closeGroup(group)) {

            if (group.getMembers().isEmpty()) {
                // Group has no members, remove it completetly
                String adminCloudId = group.getAdmin().getCloudID();

                String remoteGroupPath = RemotePaths.getGroupPath(adminCloudId, group.getGroupID());
                success = SharingService.getInstance().deleteFolderFiles(remoteGroupPath);
                // If either remote deletion fails, false is returned with the group already closed
                // and still stored locally.
                if (!success) {
                    log.warn("Could not delete group folder for group " + group + " on remote");
                    return false;
                }

                String metaData = RemotePaths.getGroupMetaFile(group.getGroupID());
                success = SharingService.getInstance().removeFile(metaData);
                if (!success) {
                    log.warn("Could not delete group folder for group " + group + " on remote");
                    return false;
                }

                BookRepository.getInstance().deleteGroup(group);
            }
            success = true;
        } else {
            return false;
        }
        return success;
    }

    /**
     * Share list of {@link ILPTopic} with a joined group.
     * <p>
     * Note: A topic can only be shared one time
     *
     * @param userTopics
     */
    public void shareTopics(List<ILPTopic> userTopics) {
        // Unlicensed sessions get a permission message and nothing is shared. All topics go into
        // the same open transaction, fetched once before the loop. Topics that already have a
        // sharing in it are skipped, so calling this twice with the same list adds each topic only
        // once.
        if (!BookSession.getInstance().isLicensed()) {
            AppContext.getInstance().getMenu().showMessage("sharing.text.missing.permission");
            return;
        }

        ILPSharingTransaction transaction = getOrCreateTransaction();

        for (ILPTopic topic : userTopics) {
            if (isTopicShared(topic)) {
                continue;
            }
            try {
                // Each topic is marked as sent, and a new sharing row from createSharing is linked
                // to both the topic and the transaction; the sharing is saved before the topic,
                // and a failure for one topic is logged while the loop continues.
                topic.setSharingTypeEnum(SharingType.SHARING_TYPE_SENT);
                ILPSharing sharedTopic = BookRepository.getInstance().createSharing(null);
                sharedTopic.setTopic(topic);
                sharedTopic.setSharingTransaction(transaction);
                PersistenceManager.getInstance().getSharingDao().update(sharedTopic);
                PersistenceManager.getInstance().getTopicDao().update(topic);

                // A notice is shown for each topic added, not once for the batch.
                String title = AuthSettings.getText("sharing.label.userTopic");
                String success = AuthSettings.formatText("sharing.text.notice.item.added", title, topic.getTitle());
                AppContext.getInstance().getMenu().showMessage(success);
            } catch (Exception e) {
                log.warn("Could not share topic %s: " + topic, e);
            }
        }
    }

    /**
     * Follows shareTopics step for step, using the generic isModelShared check; a note without a
     * title is named with an empty string in the notice.
     */
    public void shareNotes(List<ILPNote> notes) {
        if (!BookSession.getInstance().isLicensed()) {
            AppContext.getInstance().getMenu().showMessage("sharing.text.missing.permission");
            return;
        }

        ILPSharingTransaction transaction = getOrCreateTransaction();
        for (ILPNote note : notes) {
            if (isModelShared(note)) {
                continue;
            }
            try {
                note.setSharingTypeEnum(SharingType.SHARING_TYPE_SENT);
                ILPSharing sharedNote = BookRepository.getInstance().createSharing(null);
                sharedNote.setNote(note);
                sharedNote.setSharingTransaction(transaction);
                PersistenceManager.getInstance().getSharingDao().update(sharedNote);
                PersistenceManager.getInstance().getNoteDao().update(note);

                String title = AuthSettings.getText("sharing.label.note");
                String text = note.getTitle() != null ? note.getTitle() : "";
                String success = AuthSettings.formatText("sharing.text.notice.item.added", title, text);
                AppContext.getInstance().getMenu().showMessage(success);
            } catch (Exception e) {
                log.warn(String.format(Locale.ENGLISH, "Could not share note: " + note, e));
            }
        }
    }

    /**
     * The work runs inside one ORMLite database transaction over the connection source, so an
     * exception escaping call rolls back all its writes and reaches the outer handler as a
     * SQLException. Each exercise and each answer has its own catch, so such errors there are only
     * logged and do not undo the other answers.
     */
    public void shareExerciseAnswers(final List<ILPExercise> exercises) {
        if (!BookSession.getInstance().isLicensed()) {
            AppContext.getInstance().getMenu().showMessage("sharing.text.missing.permission");
            return;
        }

        // final so the anonymous Callable can read it; it is resolved once, before the database
        // transaction starts.
        final ILPSharingTransaction transaction = getOrCreateTransaction();
        try {
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (ILPExercise ex : exercises) {
                                // Only short-answer and essay exercises are considered; every
                                // other exercise type is skipped.
                                if (ex.getExerciseType() != ExerciseType.EXERCISE_TYPE_SHORTANSWER
                                        && ex.getExerciseType() != ExerciseType.EXERCISE_TYPE_ESSAY) {
                                    continue;
                                }
                                try {
                                    List<ILPAnswer> answers = BookRepository.getInstance().findExerciseAnswers(ILPAnswer.AnswerType.ANSWER_TYPE_USER, ex);

                                    for (ILPAnswer answer : answers) {
                                        if (isAnswerShared(answer)) {
                                            continue;
                                        }
                                        // Answers whose text is blank once HTML is turned into
                                        // plain text are skipped, so an answer made only of empty
                                        // markup is not shared.
                                        if (StringUtils.isBlank(HtmlText.toPlainText(answer.getText()))) {
                                            continue;
                                        }
                                        try {
                                            answer.setSharingTypeEnum(SharingType.SHARING_TYPE_SENT);
                                            ILPSharing sharedAnswer = BookRepository.getInstance().createSharing(null);
                                            sharedAnswer.setAnswer(answer);
                                            sharedAnswer.setSharingTransaction(transaction);
                                            PersistenceManager.getInstance().getSharingDao().update(sharedAnswer);
                                            PersistenceManager.getInstance().getAnswerDao().update(answer);

                                        } catch (Exception e) {
                                            log.warn("Could not share exercise answer: " + answer, e);
                                        }
                                    }
                                } catch (Exception e) {
                                    log.warn("Could not fetch user answers for exercise: " + ex, e);
                                }
                            }
                            // One notice is shown for the whole batch, with an empty item title,
                            // even when no answer was added.
                            String success = AuthSettings.formatText("sharing.text.notice.item.added", AuthSettings.getText("sharing.label.answers"), "");
                            AppContext.getInstance().getMenu().showMessage(success);
                            return null;
                        }
                    });
        } catch (SQLException e) {
            AppContext.getInstance().getMenu().showWarning("message.internalError");
            log.warn("Could not share exercise answers", e);
        }
    }

    /**
     * True when any sharing of the topic belongs to the current open transaction. Sharings in
     * earlier, already sent transactions do not count, so an item can be shared again in a later
     * transaction. getOrCreateTransaction is called again for every sharing and creates a
     * transaction if none is open.
     */
    private boolean isTopicShared(ILPTopic topic) {
        for (ILPSharing sharing : topic.getSharings()) {
            if (getOrCreateTransaction().getSharings().contains(sharing)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as isTopicShared, applied to an answer's sharings.
     */
    private boolean isAnswerShared(ILPAnswer answer) {
        for (ILPSharing sharing : answer.getSharings()) {
            if (getOrCreateTransaction().getSharings().contains(sharing)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generic form of the same check for any sharing model, used by shareNotes.
     */
    private boolean isModelShared(AbstractSharingModel model) {
        for (ILPSharing sharing : model.getSharings()) {
            if (getOrCreateTransaction().getSharings().contains(sharing)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches every file under the transaction's remote path again and imports them, with the
     * caller choosing whether notes and answers are included. Only the first of the transaction's
     * groups is used, so the list must not be empty, and nothing happens unless that group is in
     * joined state. An empty remote listing or a failed download is only logged.
     */
    public void reimportTransaction(ILPSharingTransaction transaction, boolean withNotes, boolean withAnswers) {
        log.info("Reimport transaction " + transaction.toString());

        List<ILPGroup> groups = new ArrayList<ILPGroup>();
        ILPGroup group = transaction.getGroups().get(0);
        if ((group == null) || (!ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED.equals(group.getGroupMemberState()))) {
            return;
        }
        String transactionPathRemote = RemotePaths.getTransactionPath(group.getAdmin().getCloudID(), group.getGroupID(),
                transaction.getTransactionID());
        List<String> transactionFiles = SharingService.getInstance().listFiles(transactionPathRemote, true);

        if (!transactionFiles.isEmpty()) {
            List<File> downloadedFiles = SharingService.getInstance().downloadTransactionFiles(transactionFiles);
            if ((null != downloadedFiles) && (!downloadedFiles.isEmpty())) {
                importSharingFiles(downloadedFiles, group, withNotes, withAnswers);
            } else {
                log.error("Could not download transaction file for transaction " + transaction);
            }
        } else {
            log.warn("Nothing to reimport for transaction");
        }
    }

    /**
     * Chooses an importer method by file-name suffix: userTopics.xml, notes.xml and answers.xml,
     * with anything else treated as media. For example, a file ending in notes.xml goes to
     * importSharedNotes. Every file is deleted in the finally block whether its import worked or
     * not, so a failed file must be downloaded again to retry.
     */
    private void importSharingFiles(List<File> files, ILPGroup group, boolean withNotes, boolean withAnswers) {
        // Counts files whose import returned without an exception; it only feeds the closing log
        // line.
        int importedCount = 0;
        log.info("Start processing " + files.size() + " transactions");
        SharingImporter importer = new SharingImporter();
        for (File file : files) {
            try {
                String fileName = file.getName();
                if (fileName.endsWith("userTopics.xml")) {
                    importer.importSharedTopics(file.getAbsolutePath(), group, withNotes, withAnswers);
                    importedCount++;
                } else if (fileName.endsWith("notes.xml")) {
                    importer.importSharedNotes(file.getAbsolutePath(), group, withNotes, withAnswers);
                    importedCount++;
                } else if ((fileName.endsWith("answers.xml"))) {
                    importer.importSharedAnswers(file.getAbsolutePath(), group, withNotes, withAnswers);
                    importedCount++;
                } else {
                    importer.importSharedMedia(file.getAbsolutePath(), group);
                    importedCount++;
                }
            } catch (Exception e) {
                log.warn("Could not import transaction: " + file, e);
            } finally {
                FileUtils.deleteQuietly(file);
            }
        }
        log.info("Imported totally imported " + importedCount + " sharing files.");
    }

    /*
     * ------------------------Helper Methods------------------------------
     */
    public String generateEncryptionKey() {
        // Eight characters drawn with SecureRandom; with start and end both 0 and letters and
        // numbers enabled, the library keeps only letters and digits.
        return RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
    }

    /**
     * Passes the text to the menu's showNotice; requestJoinGroup uses it for its failure text.
     */
    public void showMessage(String string) {
        AppContext.getInstance().getMenu().showNotice(string);
    }

    /**
     * Downloads the invitation for an invite code and turns it into a group. Without external
     * access it throws ConnectException; when no invitation file arrives it returns null. The
     * local file is deleted only when the import yields a group, so a failed import leaves it on
     * disk.
     */
    public ILPGroup importGroup(String inviteCode) throws ConnectException {

        if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
            throw new ConnectException();
        }

        SharingImporter importer = new SharingImporter();
        File invitation = SharingService.getInstance().downloadInvitation(inviteCode);
        if ((null != invitation) && (invitation.exists())) {
            ILPGroup group = importer.importGroupFromInvitation(invitation.getAbsolutePath());
            if (null != group) {
                FileUtils.deleteQuietly(invitation);
            }
            return group;
        } else {
            return null;
        }
    }

    /**
     * Set admin state to close for all groups with a downloaded user rejection
     */
    public void closeStaleGroups() {
        String groupId;
        // Each downloaded rejection marks its group closed locally; groups already closed are left
        // unchanged, and no group is deleted.
        List<File> userRejectionFiles = SharingService.getInstance().downloadRejections();
        if (!userRejectionFiles.isEmpty()) {
            for (File userRejectionFile : userRejectionFiles) {
                // The group id follows the first "_" and precedes the rejection file name
                groupId = userRejectionFile.getName().substring(userRejectionFile.getName().indexOf("_") + 1).replace("_" + RemotePaths.getUserRejectionFileName(), "");

                // Only the first underscore is cut and the suffix is removed by replace, so a
                // group ID may itself contain underscores.
                try {
                    // An unknown group ID, or any other error, is logged and only that file is
                    // skipped.
                    ILPGroup group = BookRepository.getInstance().findGroupByGroupId(groupId);
                    if (group.getGroupAdminState() != GroupAdminState.GROUP_ADMIN_STATE_CLOSED) {
                        group.setGroupAdminState(GroupAdminState.GROUP_ADMIN_STATE_CLOSED);
                        PersistenceManager.getInstance().getGroupDao().update(group);
                        log.info("Set admin state group of \"" + group.getName() + "\" to close.");
                    }
                } catch (Exception e) {
                    log.error("Could not set groupAdminState to close: " + groupId, e);
                }
            }
        }
    }

    /**
     * Accept all invitation grants from cloud root
     *
     * @return List of produced {@link ILPGroup}
     */
    public List<ILPGroup> acceptInvitationGrants() {
        // For each downloaded grant, the current user joins the imported group, its invite code is
        // cleared and the group info is uploaded. Only when the remote grant is then removed does
        // the group count as accepted and the local grant file get deleted. If the upload fails
        // the local group is deleted and the next grant is processed. A group whose remote grant
        // could not be removed stays joined locally but is left out of the returned list.
        ILPUser currentUser = BookSession.getInstance().getCurrentUser();

        List<ILPGroup> acceptedGroups = new ArrayList<ILPGroup>();

        List<File> downloadedInvitationGrants = SharingService.getInstance().downloadInvitationGrants();

        List<ILPGroup> groups = new ArrayList<ILPGroup>();
        if (downloadedInvitationGrants == null || downloadedInvitationGrants.isEmpty()) {
            return groups;
        }
        for (File invitationGratFile : downloadedInvitationGrants) {
            SharingImporter sharingImporter = new SharingImporter();
            ILPGroup group = sharingImporter.importInvitation(invitationGratFile.getAbsolutePath());
            if (group == null) {
                continue;
            }

            log.info("Processing invitation grant for group " + group);
            try {
                group.addUserObject(currentUser);
                // remove invitation code.
                group.setInviteCode("");
                // This update saves the cleared invite code.
                PersistenceManager.getInstance().getGroupDao().update(group);

                if (!uploadGroupInfo(group)) {
                    BookRepository.getInstance().deleteGroup(group);
                    String msg = "Could not upload group Info for group " + group.getName();
                    log.warn(msg);
                    continue;
                }

                String invitationGrantPath = RemotePaths.getMyInvitationGrantPath(group.getGroupID());
                boolean deleted = SharingService.getInstance().removeFile(invitationGrantPath);
                if (deleted) {
                    invitationGratFile.delete();
                    acceptedGroups.add(group);
                }

            } catch (SQLException e) {
                log.error("Could not add current user to group: " + group, e);
            }
        }
        log.info("Imported total " + acceptedGroups.size() + " new groups from invitation grants");

        // Returns a fresh list; an empty or missing download returned an empty list earlier.
        groups.addAll(acceptedGroups);
        return groups;
    }

    public String generateUniqueInviteCode() throws ConnectException {
        if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
            throw new ConnectException();
        }
        String code = RandomStringUtils.random(6, 0, 0, false, false,
                "123456789abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray(), new SecureRandom());

        boolean exists = false;
        while (!exists) {
            exists = SharingService.getInstance().inviteExists(code);
            // Return immediately when the code doesn't exists
            if (!exists) {
                return code;
            }
            log.warn(String.format(Locale.ENGLISH,
                    "An invite file with the same name already" + " exists on remote, trying again."));
            code = RandomStringUtils.random(6, 0, 0, false, false,
                    "123456789abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray(), new SecureRandom());
            exists = false;
        }
        // Should not reach this part
        return code;
    }

    /**
     * Twelve characters from 63 symbols: digits, hyphen and both letter cases. createGroup stores
     * the result in AuthSettings under the group ID.
     */
    public String generateGroupSecret() {
        return RandomStringUtils.random(12, 0, 0, false, false,
                "0123456789-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray(), new SecureRandom());
    }

    /**
     * True only for a newest unsent transaction that exists, holds at least one sharing and is
     * still in unsent state; an empty open transaction counts as none.
     */
    public boolean hasUnsentTransaction() {
        ILPSharingTransaction transaction = BookRepository.getInstance().findNewestUnsentTransaction();
        if (transaction != null && transaction.getSharings().size() > 0) {
            if (transaction.getTransactionState() == TransactionState.TRANSACTION_STATE_UNSENT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the newest unsent transaction, or creates one when there is none or the one found is
     * already sent. A new transaction gets a fresh ID, the current time, unsent state and the
     * current user as owner. If saving it fails the error is only logged and the unsaved object is
     * still returned.
     */
    public ILPSharingTransaction getOrCreateTransaction() {

        ILPSharingTransaction transaction = BookRepository.getInstance().findNewestUnsentTransaction();
        ILPUser currentUser = BookSession.getInstance().getCurrentUser();
        if (transaction == null || transaction.getTransactionState() == TransactionState.TRANSACTION_STATE_SENT) {
            log.info("No open sharing transaction found, create a new one");
            transaction = new ILPSharingTransaction(NumberParser.newTransactionId(), new org.joda.time.DateTime());
            transaction.setTransactionState(TransactionState.TRANSACTION_STATE_UNSENT);
            transaction.setOwner(currentUser);
            try {
                PersistenceManager.getInstance().getSharingTransactionDao().create(transaction);
            } catch (SQLException e) {
                log.error("Could not create new sharing transaction: " + transaction, e);
            }
        }
        return transaction;
    }

    /**
     * Empties the newest unsent transaction. Every sharing row is deleted, then its title and text
     * are blanked and it is saved, so the transaction itself is kept for reuse. With no open
     * transaction the resulting exception is caught and false is returned.
     */
    public boolean clearTransaction() {
        ILPSharingTransaction transaction = null;
        try {
            transaction = BookRepository.getInstance().findNewestUnsentTransaction();
            for (ILPSharing sharing : transaction.getSharings()) {
                PersistenceManager.getInstance().getSharingDao().delete(sharing);
            }
            transaction.setSharings(null);
            transaction.setText("");
            transaction.setTitle("");
            PersistenceManager.getInstance().getSharingTransactionDao().update(transaction);
            return true;
        } catch (Exception e) {
            log.warn("Could not clear current transaction: " + transaction, e);
        }
        return false;
    }

    /**
     * For each group in joined state, lists remote transaction files recursively and downloads
     * those whose transaction ID is not among the IDs stored locally, then imports them without
     * notes or answers. The local ID list is read once, before the loop.
     */
    public void downloadAndImportTransactions() {
        log.info("Downloading and importing transactions");
        List<String> transactionIDs = BookRepository.getInstance().findAllSharingTransactionIds();
        List<ILPGroup> groups = BookRepository.getInstance().findAllGroups();
        for (ILPGroup group : groups) {
            List<String> downloadTransactions = new ArrayList<String>();
            // Check if group is in joined state
            if (!ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED.equals(group.getGroupMemberState())) {
                continue;
            }
            String transactionsPath = RemotePaths.getTransactionsPath(group.getAdmin().getCloudID(), group.getGroupID());
            List<String> remoteTransactions = SharingService.getInstance().listFiles(transactionsPath, true);
            for (String transaction : remoteTransactions) {
                // The seventh segment of the split remote path is taken as the transaction ID, so
                // this depends on the folder depth that RemotePaths.getTransactionsPath produces.
                String transactionID = FileHelper.splitPath(transaction)[6];
                if (!transactionIDs.contains(transactionID)) {
                    downloadTransactions.add(transaction);
                }
            }
            if (!downloadTransactions.isEmpty()) {
                List<File> downloadedTransactions = SharingService.getInstance().downloadTransactionFiles(
                        downloadTransactions);
                if ((null != downloadedTransactions) && (!downloadedTransactions.isEmpty())) {
                    importSharingFiles(downloadedTransactions, group, false, false);
                } else {
                    log.error("Could not donload transaction files");
                }
            } else {
                log.info("No new transaction to download and import for group " + group.toString());
            }
        }
    }

    /**
     * Writes the open transaction's items as XML files, uploads the transaction folder once per
     * group, and marks the transaction sent only when every upload succeeded. Without external
     * access it throws ConnectException. The creation date is reset to now first; a failed save of
     * that date is only logged.
     */
    public boolean exportTransaction() throws ConnectException {
        if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
            throw new ConnectException();
        }
        ILPSharingTransaction transaction = getOrCreateTransaction();

        transaction.setCreationDate(new org.joda.time.DateTime());
        try {
            PersistenceManager.getInstance().getSharingTransactionDao().update(transaction);
        } catch (SQLException e) {
            log.error("Could not update transaction: " + transaction + " with new date", e);
        }

        boolean exported = exportSharings(transaction);
        boolean uploaded = false;
        if (exported) {
            for (ILPGroup group : transaction.getGroups()) {
                String adminCloudID = group.getAdmin().getCloudID();
                String groupID = group.getGroupID();
                String transactionID = transaction.getTransactionID();
                uploaded = SharingService.getInstance().uploadTransactionDir(adminCloudID, groupID, transactionID);
                if (uploaded) {
                    log.info("Transaction " + transaction + " uploaded successfully for group " + group);
                } else {
                    log.warn("Could not upload transaction: " + transaction + " for group: " + group);
                    // The first failed upload returns false at once: groups already handled keep
                    // their upload, later groups are skipped, and the transaction stays unsent.
                    return uploaded;
                }
            }
        } else {
            log.warn("Could not export transaction " + transaction);
            return exported;
        }
        // Reached also when the transaction has no groups, in which case nothing was uploaded.
        // setTransactionState looks the open transaction up again rather than using the local
        // variable.
        setTransactionState(TransactionState.TRANSACTION_STATE_SENT);
        return true;
    }

    /**
     * Applies the state to whatever getOrCreateTransaction returns, which is a newly created
     * transaction if the newest one is already sent; a failed save is only logged.
     */
    public void setTransactionState(TransactionState newState) {
        ILPSharingTransaction transaction = getOrCreateTransaction();
        transaction.setTransactionState(newState);
        try {
            PersistenceManager.getInstance().getSharingTransactionDao().update(transaction);
        } catch (SQLException e) {
            log.error("Could not update transaction: " + transaction + " " + "with transaction state: " + newState, e);
        }
    }

    /**
     * Builds a new open transaction from the stored one with the given id, but only when id is not
     * blank and no open transaction with sharings exists; otherwise false. An empty open
     * transaction is reused and gets a fresh ID. Title, text and sharings are carried over, with
     * the title prefixed by the localized copy label and a space; the old transaction's groups are
     * not copied.
     */
    public boolean copyTransaction(String id) {
        if ((!StringUtils.isBlank(id)) && (!hasUnsentTransaction())) {
            ILPSharingTransaction oldTransaction = BookRepository.getInstance().findSharingTransactionByPk(id);
            ILPSharingTransaction newTransaction = getInstance().getOrCreateTransaction();

            log.info("Copy transaction " + oldTransaction);

            newTransaction.setCreationDate(new org.joda.time.DateTime());

            newTransaction.setTransactionID(NumberParser.newTransactionId());
            newTransaction.setTitle(Localizer.getCommon().get("label.copy.noun") + " "
                    + oldTransaction.getTitle());
            newTransaction.setText(oldTransaction.getText());

            // Each new sharing points to the same note, topic or answer as the old one, not to a
            // copy, and gets an upper-case random UUID and the current time. A sharing with none
            // of the three is still created, empty, after an error log.
            for (ILPSharing oldSharing : oldTransaction.getSharings()) {
                ILPSharing newSharing = new ILPSharing();
                if (oldSharing.getNote() != null) {
                    newSharing.setNote(oldSharing.getNote());
                } else if (oldSharing.getTopic() != null) {
                    newSharing.setTopic(oldSharing.getTopic());
                } else if (oldSharing.getAnswer() != null) {
                    newSharing.setAnswer(oldSharing.getAnswer());
                } else {
                    log.error("Unsupported sharing type!");
                }

                newSharing.setSharingID(UUID.randomUUID().toString().toUpperCase());
                newSharing.setCreationDate(new org.joda.time.DateTime());
                newSharing.setSharingTransaction(newTransaction);

                // A failed sharing insert is logged and skipped; only a failed save of the
                // transaction returns false.
                try {
                    PersistenceManager.getInstance().getSharingDao().create(newSharing);
                } catch (SQLException e) {
                    log.error("Could not create new sharing: " + newSharing + " while copying transaction: "
                            + newTransaction, e);
                }
            }

            try {
                PersistenceManager.getInstance().getSharingTransactionDao().update(newTransaction);
            } catch (SQLException e) {
                log.error("Could not create copy of sharing transaction: " + newTransaction, e);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sorts the transaction's sharings into topics, answers and notes, and gathers the links of
     * each item into one combined list. Each sharing yields at most one item, checked in the order
     * topic, answer, note; one with none is logged and skipped without failing the export.
     */
    private boolean exportSharings(ILPSharingTransaction transaction) {
        List<ILPTopic> userTopics = new ArrayList<ILPTopic>();
        List<ILPNote> notes = new ArrayList<ILPNote>();
        List<ILPAnswer> answers = new ArrayList<ILPAnswer>();
        List<ILPLink> links = new ArrayList<ILPLink>();

        for (ILPSharing sharing : transaction.getSharings()) {
            if (sharing.getTopic() != null) {
                userTopics.add(sharing.getTopic());
                ForeignCollection<ILPLink> topicLinks = sharing.getTopic().getLinks();
                if ((topicLinks != null) && (!topicLinks.isEmpty())) {
                    for (ILPLink link : topicLinks) {
                        links.add(link);
                    }
                }
            } else if (sharing.getAnswer() != null) {
                answers.add(sharing.getAnswer());
                ForeignCollection<ILPLink> answerLinks = sharing.getAnswer().getLinks();
                if ((answerLinks != null) && (!answerLinks.isEmpty())) {
                    for (ILPLink link : answerLinks) {
                        links.add(link);
                    }
                }
            } else if (sharing.getNote() != null) {
                notes.add(sharing.getNote());
                ForeignCollection<ILPLink> noteLinks = sharing.getNote().getLinks();
                if ((noteLinks != null) && (!noteLinks.isEmpty())) {
                    for (ILPLink link : noteLinks) {
                        links.add(link);
                    }
                }
            } else {
                log.warn("Could not export sharing " + sharing);
            }
        }

        // Files are written for every group of the transaction, skipping empty categories, and the
        // result is the AND of all writes; a failure does not stop the remaining writes. For
        // example, two groups with only topics and notes make four export calls. With no groups
        // nothing is written and true is returned.
        boolean exported = true;
        for (ILPGroup group : transaction.getGroups()) {
            if (!userTopics.isEmpty()) {
                exported &= GroupXmlExport.exportUserTopics(userTopics, group, transaction);
            }
            if (!answers.isEmpty()) {
                exported &= GroupXmlExport.exportAnswers(answers, group, transaction);
            }
            if (!notes.isEmpty()) {
                exported &= GroupXmlExport.exportNotes(notes, group, transaction);
            }
            if (!links.isEmpty()) {
                exported &= GroupXmlExport.exportLinks(links, group, transaction);
            }
        }
        if (exported) {
            log.info("Exported " + userTopics.size() + " user topics, " + notes.size() + " notes, " + answers.size()
                    + " answers and " + links.size() + " media files for transaction " + transaction);
        } else {
            log.error("Could not export sharings");
        }
        return exported;
    }

    /**
     * Downloads and imports the groups and group members on cloud storage that
     * are not yet known on this device and links the known users with their
     * groups.
     */
    public void downloadAndImportGroups() {
        // Without external access it only logs and returns; nothing is thrown.
        if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
            log.warn("No network available to downloadAndImportExistingGroupsAndMembers");
            return;
        }

        log.info("Downloading and importing existing groups and members");
        SharingImporter importer = new SharingImporter();
        List<String> allGroupIDs = new ArrayList<String>();

        List<String> allGroupMetaFiles = SharingService.getInstance().listGroupMetaFiles();
        for (String file : allGroupMetaFiles) {
            // The group ID is the part after the last slash of the path cut at its first dot; for
            // example a/b/G1.xml gives a/b/G1 and then G1.
            String uglyPath = StringUtils.substringBefore(file, ".");
            String groupID = StringUtils.substringAfterLast(uglyPath, "/");
            allGroupIDs.add(groupID);
        }

        List<ILPGroup> existingGroups = BookRepository.getInstance().findAllGroups();
        List<String> existingGroupIDs = new ArrayList<String>();
        for (ILPGroup group : existingGroups) {
            existingGroupIDs.add(group.getGroupID());
        }

        //we add new groups to all Groups. But only if they are not already existent
        Iterator<String> iterator = allGroupIDs.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            if (existingGroupIDs.contains(id)) {
                iterator.remove();
            }
        }

        if (allGroupIDs.size() > 0) {
            log.info("Total discovered " + allGroupIDs.size() + " new groups for this device");
        }

        List<String> groupPaths = new ArrayList<String>();
        // Meta paths are matched by substring, so every path containing a new group's ID is
        // downloaded, not only that group's own meta file.
        for (String groupId : allGroupIDs) {
            List<String> metaFilesList = allGroupMetaFiles;
            for (String path : metaFilesList) {
                if (path.contains(groupId)) {
                    groupPaths.add(path);
                }
            }

        }

        List<File> downloadedFiles = SharingService.getInstance().downloadFiles(groupPaths);

        // Each downloaded group file is imported together with its admin and then deleted, whether
        // or not the import worked.
        for (File file : downloadedFiles) {
            try {
                importer.importGroupWithAdmin(file.getAbsolutePath());
            } catch (Exception e) {
                log.error("Could not import group from file" + TextUtils.truncateUuid(file.getName()));
            } finally {
                FileUtils.deleteQuietly(file);
            }
        }

        // ------------------------- Handle group members --------------------
        Map<ILPGroup, String> membersPathByGroup = new HashMap<ILPGroup, String>();
        // Member folders are checked for both the groups known before this run and the ones just
        // imported; a group ID that cannot be resolved is logged and left out.
        List<String> allIDs = new ArrayList<String>();
        allIDs.addAll(existingGroupIDs);
        allIDs.addAll(allGroupIDs);
        for (String groupID : allIDs) {
            try {
                String remotePath = RemotePaths.getMembersPath(groupID);
                membersPathByGroup.put(BookRepository.getInstance().findGroupByGroupId(groupID), remotePath);
            } catch (Exception e) {
                log.warn("Could not get group members frog group: " + groupID, e);
            }
        }
        // Now we have a map of paths to group members for each group

        Map<ILPGroup, List<String>> membersFilesByGroup = new HashMap<ILPGroup, List<String>>();
        for (ILPGroup group : membersPathByGroup.keySet()) {
            // List the member files of the group
            String membersPath = membersPathByGroup.get(group);
            List<String> memberFiles = new ArrayList<String>(SharingService.getInstance().listFiles(membersPath, false));
            // Save in map
            membersFilesByGroup.put(group, memberFiles);
        }

        // Remote member files ending with a known user's cloud ID plus .xml are dropped, so only
        // users unknown to this device remain.
        List<ILPUser> allUsers = BookRepository.getInstance().findAllUsers();
        for (ILPGroup group : membersFilesByGroup.keySet()) {
            List<String> files = membersFilesByGroup.get(group);
            Iterator<String> iter = files.iterator();
            while (iter.hasNext()) {
                String entry = iter.next();
                for (ILPUser user : allUsers) {
                    if (entry.endsWith(user.getCloudID() + ".xml")) {
                        iter.remove();
                    }
                }
            }
        }

        // Now we gave a map of member files which have to be imported
        Map<ILPGroup, List<String>> filesToDownloadCopy = new HashMap<ILPGroup, List<String>>();
        for (ILPGroup group : membersFilesByGroup.keySet()) {
            filesToDownloadCopy.put(group, new ArrayList<String>(membersFilesByGroup.get(group)));
        }
        Set<String> existingFileNames = new HashSet<String>();
        for (ILPGroup group : filesToDownloadCopy.keySet()) {
            List<String> filesPerGroup = filesToDownloadCopy.get(group);
            Iterator<String> it = filesPerGroup.iterator();
            while (it.hasNext()) {
                String fullPath = it.next();
                String fileName = StringUtils.substringAfterLast(fullPath, "/");
                // We only have to download members/joinRequest file once
                if (existingFileNames.contains(fileName)) {
                    it.remove();
                } else {
                    existingFileNames.add(fileName);
                }
            }
        }

        // existingFileNames ends up holding the distinct new member file names, so its size is the
        // count of new users.
        if (existingFileNames.size() > 0) {
            log.info("Total discovered " + existingFileNames.size() + " new users for this device");
        }
        // Now download
        for (ILPGroup group : filesToDownloadCopy.keySet()) {
            List<String> filesPerGroup = filesToDownloadCopy.get(group);
            // Download all group members
            List<File> downloadedGroupMembers = SharingService.getInstance().downloadFiles(filesPerGroup);

            for (File file : downloadedGroupMembers) {
                try {
                    importer.importMember(file.getAbsolutePath(), group);
                } catch (Exception e) {
                    log.warn("Could not import user from file for group" + group.getName());
                } finally {
                    FileUtils.deleteQuietly(file);
                }
            }
        }

        // Users are reloaded so the new imports are included, then each remaining member file is
        // linked to the user whose cloud ID equals the file name without extension. Known users
        // were dropped from these lists, so this links only members that were unknown before the
        // run, including one imported under another group, who is thereby linked to every group
        // that lists the member.
        allUsers = BookRepository.getInstance().findAllUsers();
        for (ILPGroup group : membersFilesByGroup.keySet()) {
            List<String> filesPerGroup = membersFilesByGroup.get(group);
            for (String path : filesPerGroup) {
                try {
                    String fileName = StringUtils.substringAfterLast(path, "/");
                    String cloudID = StringUtils.substringBeforeLast(fileName, ".");
                    for (ILPUser user : allUsers) {
                        if (user.getCloudID().equals(cloudID)) {
                            group.addUserObject(user);
                        }
                    }
                } catch (Exception e) {
                    log.error("Could not link user with group: " + group, e);
                }
            }
        }
    }

    /**
     * Looks up users by the value from getCurrentPassword. When more than one row matches, it
     * keeps the one whose cloud ID equals this client's cloud root path and merges the others into
     * it. If none matches the root path, the duplicates are only logged. Any exception is logged
     * and not passed on.
     */
    public void fixDuplicatedUsers() {
        log.info("Check for duplicated users");
        try {
            String userId = AuthSettings.getInstance().getCurrentPassword();

            List<ILPUser> existing = BookRepository.getInstance().findUsersByUserId(userId);
            if ((existing != null) && (existing.size() > 1)) {
                ILPUser currentUser = null;
                StringBuilder allLog = new StringBuilder();
                for (ILPUser user : existing) {
                    String cloudId = user.getCloudID();
                    // Cloud IDs are shortened to 16 characters in the log.
                    allLog.append(user + " - " + TextUtils.truncateWithEllipsis(cloudId, 16) + "\n");

                    String thisClientCloudId = AppContext.getInstance().getFolders().getRootPath();

                    if ((cloudId != null) && (thisClientCloudId != null)) {
                        if (cloudId.equals(thisClientCloudId)) {
                            currentUser = user;
                        }
                    }
                }
                log.warn("Found multiple entries for same user: \n" + allLog.toString());
                if (currentUser != null) {
                    existing.remove(currentUser);
                    BookRepository.getInstance().mergeUsers(existing, currentUser);
                }
            }
        } catch (Exception e) {
            log.error("Could not fix duplicated user entries", e);
        }
    }

    /**
     * Logs a status summary of the linked cloud service and sync dates. When a user is logged in,
     * it also logs counts of joined, owned and pending groups and the open-transaction flag. Any
     * exception while collecting the values is logged as a warning and not passed on.
     */
    public static void logCloudStatus() {
        try {
            log.info("Cloud Status - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
            log.info(String.format("Selected cloud service: %s", AuthSettings.getInstance().getLinkedCloudService()
                    .name()));
            log.info(String.format("Cloud service available: %b", AppContext.getInstance().getFolders().isReady()));
            log.info(String.format("Last Full Sync: %s", AuthSettings.getInstance().getLastFullSyncDateString()));
            log.info(String.format("Last Partial Sync: %s", AuthSettings.getInstance().getLastPartialSyncDateString()));
            log.info(String.format("Sync over mobile network active: %b", AuthSettings.getInstance().isCloudSync3g()));
            if (BookSession.getInstance().getCurrentUser() == null) {
                log.info("Sharing Status - - - - - - - - - - - - - - - - - - - - - - - - - - -");
                log.info("> User not logged in");
            } else {
                log.info("Sharing Status - - - - - - - - - - - - - - - - - - - - - - - - - - -");
                log.info(String.format("Joined groups: %d", BookRepository.getInstance()
                        .findMemberGroups(BookSession.getInstance().getCurrentUser()).size()));
                log.info(String.format("Owned groups: %d", BookRepository.getInstance()
                        .findOwnedGroups(BookSession.getInstance().getCurrentUser()).size()));
                log.info(String.format("Pending groups: %d", BookRepository.getInstance()
                        .findPendingGroups(BookSession.getInstance().getCurrentUser()).size()));
                log.info(String.format("Allowed to share: %b", CourseSettings.getInstance().getLicense().hasGroupCreateLimit()));
                log.info(String.format("Open transaction: %b", SharingManager.getInstance().hasUnsentTransaction()));
                log.info(String.format("Groups without admin state: %d", BookRepository.getInstance()
                        .findGroupsWithoutAdminState(BookSession.getInstance().getCurrentUser()).size()));
            }
        } catch (Exception e) {
            log.warn("Could not properly log cloud sharing status.", e);
        }
    }
}
