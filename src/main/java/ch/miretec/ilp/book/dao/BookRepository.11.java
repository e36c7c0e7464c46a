package ch.miretec.ilp.book.dao;

import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseDef_Group;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction.TransactionState;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_Group;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_User;
import ch.miretec.ilp.book.mo.ILPUser;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Repository of ORMLite queries over the group, user, sharing, course and note tables. Column
 * names such as Z_PK or ZADMIN must match the stored schema exactly. Most methods log failures and
 * return null or an empty list instead of throwing, so callers have to check for both.
 */
public class BookRepository {

    static Logger log = Logger.getLogger(BookRepository.class);
    private static BookRepository instance = new BookRepository();
    public PersistenceManager database = PersistenceManager.getInstance();

    /**
     * Returns null for a null group or user, when no row exists, or when the query fails.
     */
    public ILPGroup_User findGroupUser(ILPGroup group, ILPUser user) {
        if (group == null || user == null) {
            return null;
        }
        Where<ILPGroup_User, Integer> where = database.getGroupUserDao().queryBuilder().where();
        List<ILPGroup_User> list;
        try {
            where.eq("Z_GROUPS", group.getPk()).and().eq("Z_USERS", user.getPk());
            list = where.query();
            // Duplicate link rows are tolerated. The query has no ordering, so "first" is whatever
            // order the database returns.
            if (list.size() > 1) {
                log.warn("More than one group_user found. Return the first.");
                return list.get(0);
            } else if (list.size() == 1) {
                return list.get(0);
            }
        } catch (Exception e) {
            log.error("Could not fetch GroupUser wirh user: " + user + ", and group: " + group, e);
            return null;
        }
        return null;
    }

    /**
     * Returns pending groups whose admin is anyone other than this user. Null for a null user or a
     * failed query.
     */
    public List<ILPGroup> findPendingGroups(ILPUser user) {
        List<ILPGroup> pendingGroupList = null;
        if (user == null) {
            return null;
        }
        try {
            pendingGroupList = database.getGroupDao().queryBuilder().where().ne("ZADMIN", user.getPk()).and()
                    .eq("ZGROUPMEMBERSTATE", ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_PENDING.getCode()).query();
        } catch (Exception e) {
            log.error("Could not fetch pending groups by " + user.getUserID(), e);
            return pendingGroupList;
        }
        return pendingGroupList;
    }

    /**
     * Sorted by name, ascending. On failure the empty list is returned, never null.
     */
    public List<ILPGroup> findAllGroups() {
        List<ILPGroup> groupList = new ArrayList<>();
        try {
            QueryBuilder<ILPGroup, Integer> queryBuilder = database.getGroupDao().queryBuilder();
            groupList = queryBuilder.orderBy("ZNAME", true).query();
        } catch (SQLException e) {
            log.error("Could not fetch all groups", e);
        }
        return groupList;
    }

    /**
     * Null on failure, so it can be told apart from an empty grant list.
     */
    public List<ILPCourseDef> findGrantedCourses(ILPGroup group) {
        try {
            return database.findCoursesByGroup(group);
        } catch (Exception e) {
            ErrorLog.logException("Could not fetch granted courses for group " + group, e);
        }
        return null;
    }

    /**
     * Courses are concatenated group by group, so a course granted to two groups of the
     * transaction appears twice. Any failure, including a null transaction, discards the partial
     * list and returns null.
     */
    public List<ILPCourseDef> findGrantedCoursesForTransaction(ILPSharingTransaction transaction) {
        List<ILPCourseDef> courses = new ArrayList<>();
        try {
            for (ILPGroup group : transaction.getGroups()) {
                courses.addAll(database.findCoursesByGroup(group));
            }
        } catch (Exception e) {
            log.error("Could not fetch granted courses for sharingTransaction " + transaction, e);
            courses = null;
        }
        return courses;
    }

    /**
     * Counts only open groups owned by the session user. 0 when there is no user or the query
     * failed.
     */
    public int countCurrentUserGroups() {
        ILPUser user = BookSession.getInstance().getCurrentUser();
        List<ILPGroup> userGroups = findOwnedGroups(user);
        if (userGroups != null) {
            return userGroups.size();
        }
        return 0;
    }

    public List<ILPGroup> findOwnedGroups(ILPUser user) {
        return queryGroupsByAdmin(user, true);
    }

    /**
     * With withState false, every group administered by the user is returned, whatever its admin
     * state. Null for a null user or a failed query.
     */
    private List<ILPGroup> queryGroupsByAdmin(ILPUser user, boolean withState) {
        List<ILPGroup> ownedGroupList = null;
        if (user == null) {
            return null;
        }
        try {
            if (withState) {
                ownedGroupList = database.getGroupDao().queryBuilder().where().eq("ZADMIN", user.getPk()).and()
                        .eq("ZGROUPADMINSTATE", ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_OPEN.getCode()).query();
            } else {
                ownedGroupList = database.getGroupDao().queryBuilder().where().eq("ZADMIN", user.getPk()).query();
            }
        } catch (Exception e) {
            log.error("Could not fetch owned groups by userId: " + user.getUserID(), e);
        }
        return ownedGroupList;
    }

    public List<ILPGroup> findMemberGroups(ILPUser user) {
        List<ILPGroup> memberGroupList = null;
        if (user == null) {
            return null;
        }
        try {
            memberGroupList = database.findGroupsByUser(user);
        } catch (Exception e) {
            log.error("Could not fetch member groups by userId: " + user.getUserID(), e);
        }
        return memberGroupList;
    }

    /**
     * A null or non-numeric p ends in the NumberFormatException branch and returns null, as does a
     * database error.
     */
    public ILPGroup findGroupByPk(String p) {
        Integer integerPk;
        try {
            integerPk = Integer.valueOf(p);
            return database.getGroupDao().queryForId(integerPk);
        } catch (NumberFormatException e) {
            log.error("Could not fetch group by pk, pk is not a valid integer: " + p, e);
            return null;
        } catch (SQLException e) {
            log.error("Could not fetch group by pk: " + p, e);
            return null;
        }
    }

    public ILPGroup findGroupByInviteCode(String inviteCode) {
        if (inviteCode == null) {
            return null;
        }
        try {
            QueryBuilder<ILPGroup, Integer> queryBuilder = database.getGroupDao().queryBuilder();
            return uniqueOrFirst(queryBuilder.where().eq("ZINVITECODE", inviteCode).query());
        } catch (Exception e) {
            String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get groups by inviteCode: " + inviteCode, e);
            log.error(errorMessage, e);
        }
        return null;
    }

    /**
     * user must not be null; only SQLException is caught. Returns groups the user administers
     * whose admin state was never set, sorted by name.
     */
    public List<ILPGroup> findGroupsWithoutAdminState(ILPUser user) {
        List<ILPGroup> groupList = new ArrayList<>();
        try {
            QueryBuilder<ILPGroup, Integer> queryBuilder = database.getGroupDao().queryBuilder();
            groupList = queryBuilder.orderBy("ZNAME", true).where().eq("ZADMIN", user.getPk()).and()
                    .isNull("ZGROUPADMINSTATE").query();
        } catch (SQLException e) {
            log.error("Could not fetch groups", e);
        }
        return groupList;
    }

    /**
     * Course grants, memberships and sharing transaction links are removed before the group row,
     * so no link row keeps the deleted pk. Each unlink logs its own SQLException and returns, so
     * the group row is still deleted when an unlink fails. The steps are not wrapped in a
     * transaction.
     */
    public void deleteGroup(ILPGroup group) {
        try {
            for (ILPCourseDef course : group.getGrantedCourses()) {
                unlinkCourseFromGroup(group, course);
            }
            for (ILPUser user : group.getMembers()) {
                unlinkUserFromGroup(group, user);
            }
            deleteGroupTransactionLinks(group.getPk());
            database.getGroupDao().delete(group);
        } catch (Exception e) {
            log.error("Could not delete the group: " + group, e);
        }
    }

    /**
     * Deletes every grant row for this group and course pair, including duplicates.
     */
    public void unlinkCourseFromGroup(ILPGroup group, ILPCourseDef course) {
        try {
            DeleteBuilder<ILPCourseDef_Group, Integer> deleteBuilder = database.getCourseDefGroupDao().deleteBuilder();
            deleteBuilder.where().eq("Z_FKGROUPS", group.getPk()).and().eq("Z_FKCOURSES", course.getPk()).prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            log.error("Could not unlink group: " + group + " from course: " + course, e);
        }
    }

    private void deleteGroupTransactionLinks(int pk) {
        try {
            DeleteBuilder<ILPSharingTransaction_Group, Integer> deleteBuilder = database.getSharingTransactionGroupDao().deleteBuilder();
            deleteBuilder.where().eq("Z_GROUPS", pk).prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            log.error("Could not delete transaction group relation", e);
        }
    }

    /**
     * Null or empty userId returns null without writing. Nothing checks for an existing user with
     * the same id, so findUsersByUserId can later return several rows. A failed insert throws
     * SQLException to the caller.
     */
    public ILPUser createUser(String userId) throws SQLException {
        if (StringUtils.isEmpty(userId)) {
            log.error("Cannot create current license user without userId");
            return null;
        }
        ILPUser newCurrentUser = new ILPUser(userId);
        newCurrentUser.setCreationDate(new org.joda.time.b_2());
        database.getUserDao().create(newCurrentUser);
        return newCurrentUser;
    }

    public List<ILPUser> findAllUsers() {
        try {
            QueryBuilder<ILPUser, Integer> queryBuilder = database.getUserDao().queryBuilder();
            return queryBuilder.query();
        } catch (SQLException e) {
            log.error("Could not fetch all users", e);
        }
        return null;
    }

    public List<ILPUser> findUsersOfGroup(ILPGroup group) {
        try {
            return database.findUsersByGroup(group);
        } catch (Exception e) {
            log.error("Could not fetch users for group " + group, e);
        }
        return null;
    }

    /**
     * The pk string is compared against Z_PK as given. Null when nothing matches or the query
     * fails.
     */
    public ILPUser findUserByPk(String userPk) {
        try {
            QueryBuilder<ILPUser, Integer> queryBuilder = database.getUserDao().queryBuilder();
            return firstOrNull(queryBuilder.where().eq("Z_PK", userPk).query());
        } catch (Exception e) {
            log.error("Could not fetch user with pk: " + userPk, e);
        }
        return null;
    }

    /**
     * Null for a null or empty id. A database failure is logged and rethrown as SchemaException,
     * unlike most lookups here.
     */
    public List<ILPUser> findUsersByUserId(String userId) throws SchemaException {
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        try {
            QueryBuilder<ILPUser, Integer> queryBuilder = database.getUserDao().queryBuilder();
            return queryBuilder.where().eq("ZUSERID", userId).query();
        } catch (SQLException e) {
            String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get users with user ids: " + userId, e);
            log.error(errorMessage, e);
            throw new SchemaException(errorMessage, e);
        }
    }

    public ILPUser findUserByUserId(String userId) throws SchemaException {
        List<ILPUser> users = findUsersByUserId(userId);
        return firstOrNull(users);
    }

    /**
     * Same contract as findUsersByUserId, but yields a single user.
     */
    public ILPUser findUserByCloudId(String cloudId) throws SchemaException {
        if (cloudId == null || cloudId.isEmpty()) {
            return null;
        }
        try {
            QueryBuilder<ILPUser, Integer> queryBuilder = database.getUserDao().queryBuilder();
            return firstOrNull(queryBuilder.where().eq("ZCLOUDID", cloudId).query());
        } catch (SQLException e) {
            String errorMessage = ExceptionFormatter.formatWithCauseLines("Could not get user with cloud id: " + cloudId, e);
            log.error(errorMessage, e);
            throw new SchemaException(errorMessage, e);
        }
    }

    private void unlinkUserFromGroup(ILPGroup group, ILPUser user) {
        try {
            DeleteBuilder<ILPGroup_User, Integer> deleteBuilder = database.getGroupUserDao().deleteBuilder();
            deleteBuilder.where().eq("Z_GROUPS", group.getPk()).and().eq("Z_USERS", user.getPk()).prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            log.error("Could not unlink group: " + group + " from user: " + user, e);
        }
    }

    /**
     * For each old user, group memberships, sharing transaction memberships and owned groups move
     * to correctUser, and only then is the old user row deleted, so no moved link still points at
     * a removed user. correctUser must not be in oldUsers, or it would be deleted too. These steps
     * are not in a transaction, and the first exception ends the whole loop. Users merged before
     * that stay merged, and the current one may be only partly moved.
     */
    public void mergeUsers(List<ILPUser> oldUsers, ILPUser correctUser) {
        try {
            for (ILPUser user : oldUsers) {
                log.warn("Merge user " + user + " to " + correctUser);
                for (ILPGroup_User groupUser : database.getGroupUserDao().queryBuilder().where().eq("Z_USERS", user.getPk()).query()) {
                    groupUser.setUser(correctUser);
                    database.getGroupUserDao().update(groupUser);
                }
                for (ILPSharingTransaction_User transactionUser : database.getSharingTransactionUserDao().queryBuilder().where().eq("Z_USERS", user.getPk()).query()) {
                    transactionUser.setUser(correctUser);
                    database.getSharingTransactionUserDao().update(transactionUser);
                }
                // Only groups that findOwnedGroups returns are reassigned, which means those in
                // the open admin state.
                List<ILPGroup> ownedGroups = findOwnedGroups(user);
                if (ownedGroups != null && !ownedGroups.isEmpty()) {
                    for (ILPGroup group : ownedGroups) {
                        group.setAdmin(correctUser);
                        database.getGroupDao().update(group);
                    }
                }
                database.getUserDao().delete(user);
                log.info("Update user " + user + " with " + correctUser);
            }
        } catch (Exception e) {
            log.error("Could not update old users with new user: " + correctUser, e);
        }
    }

    /**
     * The argument must parse as an int. Integer.valueOf throws NumberFormatException, which this
     * catch does not handle, so it reaches the caller.
     */
    public ILPSharing findSharingByPk(String sharingPkString) {
        try {
            int pk = Integer.valueOf(sharingPkString);
            return database.getSharingDao().queryForId(pk);
        } catch (SQLException e) {
            log.error("Could not fetch transaction with pk " + sharingPkString, e);
        }
        return null;
    }

    /**
     * An empty or null sharingId gets a random upper-case UUID of 36 characters including hyphens.
     * A failed insert throws SQLException.
     */
    public ILPSharing createSharing(String sharingId) throws SQLException {
        ILPSharing newSharing = new ILPSharing();
        newSharing.setCreationDate(new org.joda.time.b_2());
        if (!StringUtils.isEmpty(sharingId)) {
            newSharing.setSharingID(sharingId);
        } else {
            newSharing.setSharingID(UUID.randomUUID().toString().toUpperCase());
        }
        database.getSharingDao().create(newSharing);
        return newSharing;
    }

    public List<ILPSharingTransaction> findAllSharingTransactions() {
        try {
            return database.getSharingTransactionDao().queryForAll();
        } catch (SQLException e) {
            log.error("Could not fetch all sharing transactions", e);
        }
        return null;
    }

    /**
     * An empty list also stands for a failed fetch.
     */
    public List<String> findAllSharingTransactionIds() {
        List<ILPSharingTransaction> transactions = findAllSharingTransactions();
        List<String> transactionIdList = new ArrayList<>();
        if (transactions != null) {
            for (ILPSharingTransaction transaction : transactions) {
                transactionIdList.add(transaction.getTransactionID());
            }
        }
        return transactionIdList;
    }

    /**
     * Same rule as findSharingByPk: a non-numeric string throws NumberFormatException to the
     * caller.
     */
    public ILPSharingTransaction findSharingTransactionByPk(String transactionPakString) {
        try {
            int pk = Integer.valueOf(transactionPakString);
            return database.getSharingTransactionDao().queryForId(pk);
        } catch (SQLException e) {
            log.error("Could not fetch transaction with pk " + transactionPakString, e);
        }
        return null;
    }

    /**
     * Active means neither deleted nor unsent. Null on failure.
     */
    public List<ILPSharingTransaction> findActiveSharingTransactions() {
        List<ILPSharingTransaction> transactions;
        try {
            QueryBuilder<ILPSharingTransaction, Integer> queryBuilder = database.getSharingTransactionDao().queryBuilder();
            transactions = queryBuilder.where().ne("ZTRANSACTIONSTATE", TransactionState.TRANSACTION_STATE_DELETED.getCode()).and()
                    .ne("ZTRANSACTIONSTATE", TransactionState.TRANSACTION_STATE_UNSENT.getCode())
                    .query();
        } catch (Exception e) {
            log.error("Could not fetch all non deleted sharing transactions", e);
            return null;
        }
        return transactions;
    }

    /**
     * Only null is rejected here; an empty string is still queried.
     */
    public ILPSharing findSharingById(String sharingId) {
        if (sharingId == null) {
            log.error("Rejecting attempt to fetch sharing with emtpy sharingId");
            return null;
        }
        try {
            QueryBuilder<ILPSharing, Integer> queryBuilder = database.getSharingDao().queryBuilder();
            return uniqueOrFirst(queryBuilder.where().eq("ZSHARINGID", sharingId).query());
        } catch (Exception e) {
            log.error("Could  not fetch sharing with id " + sharingId, e);
            return null;
        }
    }

    public ILPSharingTransaction findSharingTransactionById(String transactionId) {
        List<ILPSharingTransaction> transactions = new ArrayList<>();
        try {
            QueryBuilder<ILPSharingTransaction, Integer> queryBuilder = database.getSharingTransactionDao().queryBuilder();
            return uniqueOrFirst(queryBuilder.where().eq("ZTRANSACTIONID", transactionId).query());
        } catch (Exception e) {
            log.error("Could not fetch sharing transaction with id" + transactionId, e);
        }
        return null;
    }

    public ILPSharingTransaction findNewestUnsentTransaction() {
        try {
            ILPUser user = BookSession.getInstance().getCurrentUser();
            if (user == null)
                return null;
            int userPk = user.getPk();
            QueryBuilder<ILPSharingTransaction, Integer> queryBuilder = database.getSharingTransactionDao().queryBuilder();
            // Ordered by creation date, descending, so the newest unsent transaction of the
            // session user comes first.
            return uniqueOrFirst(queryBuilder.orderBy("ZCREATIONDATE", false).where().eq("ZTRANSACTIONSTATE", TransactionState.TRANSACTION_STATE_UNSENT.getCode()).and().eq("ZOWNER", userPk).query());
        } catch (SQLException e) {
            log.error("Could not fetch newest sharing transaction", e);
        }
        return null;
    }

    /**
     * Each step logs its own failure, so course cleanup still runs when issue cleanup fails.
     */
    public void removeEmptyRecords() {
        deleteEmptyIssues();
        deleteEmptyCourses();
    }

    private void deleteEmptyIssues() {
        try {
            DeleteBuilder<ILPIssueDef, Integer> deleteBuilder = database.getIssueDefDao().deleteBuilder();
            // Both columns must be null. An issue with a course or with an issue id is kept.
            deleteBuilder.where().isNull("ZCOURSE").and().isNull("ZISSUEID").prepare();
            int deletedRecords = deleteBuilder.delete();
            if (deletedRecords > 0) {
                log.info("Deleted " + deletedRecords + " empty issues without a course");
            }
        } catch (Exception e) {
            log.error("Could not delete empty issues", e);
        }
    }

    private void deleteEmptyCourses() {
        try {
            DeleteBuilder<ILPCourseDef, Integer> deleteBuilder = database.getCourseDefDao().deleteBuilder();
            // Both columns must be null. A course with a mandant id or a SKU is kept.
            deleteBuilder.where().isNull("ZMANDANTID").and().isNull("ZSKU").prepare();
            int deletedRecords = deleteBuilder.delete();
            if (deletedRecords > 0) {
                log.info("Deleted " + deletedRecords + " empty courses without mandant and sku");
            }
        } catch (Exception e) {
            log.error("Could not delete empty courses", e);
        }
    }

    /**
     * All issues get their last sync date cleared in one transaction, so any failed update rolls
     * back every issue.
     */
    public void resetCloudSyncDates() {
        try {
            log.info("Reset all last cloud sync dates on issues");
            TransactionManager.callInTransaction(database.getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            for (ILPCourseDef course : findCourses()) {
                                for (ILPIssueDef issue : course.getIssues()) {
                                    issue.setLastSync((Date) null);
                                    database.getIssueDefDao().update(issue);
                                }
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            log.error("Could not reset cloud sync dates on issues", e);
        }
    }

    /**
     * Migrate notes that are not side notes but have a contentType value in
     * database
     */
    public void fixNoteContentTypes() {
        QueryBuilder<ILPNote, Integer> queryBuilder = database.getNoteDao().queryBuilder();
        try {
            // Side notes keep their content type; only notes of other types are cleared.
            final List<ILPNote> notes = queryBuilder.where().ne("ZTYPE", NoteType.NOTE_TYPE_SIDENOTE.getCode()).and().isNotNull("ZCONTENTTYPE").query();
            if (notes.isEmpty()) {
                return;
            }
            log.info("Found total " + notes.size() + " with inappropriate content type. Set them to null");
            TransactionManager.callInTransaction(database.getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            for (ILPNote note : notes) {
                                note.setContentType(null);
                                database.getNoteDao().update(note);
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            log.error("Could not fix content type", e);
        }
    }

    /**
     * Migrate notes with inappropriate color indexes and reset their alpha
     * values
     */
    public void fixNoteColorIndexes() {
        QueryBuilder<ILPNote, Integer> queryBuilder = database.getNoteDao().queryBuilder();
        String[] annotationTypes = new String[]{NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(), NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(), NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(), NoteType.NOTE_TYPE_SUMMARY.getCode()};
        try {
            // Only annotated image and summary notes with a colour index are selected. Their alpha
            // is cleared along with the index.
            final List<ILPNote> notes = queryBuilder.where().in("ZTYPE", annotationTypes).and().isNotNull("ZCOLORINDEX").query();
            if (notes.isEmpty())
                return;
            log.info("Found total " + notes.size() + " with inappropriate color indexes. Set them to null");
            // All updates run in one transaction, and a single failed update rolls back the whole
            // batch.
            TransactionManager.callInTransaction(database.getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            for (ILPNote note : notes) {
                                note.setColorIndex(null);
                                note.setAlpha((Float) null);
                                database.getNoteDao().update(note);
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            log.error("Could not fix color indexes", e);
        }
    }

    /**
     * Migrate percent encoded accessPath values of annotated image notes
     */
    public void migratePercentEncodingOnNoteAnnotations() {
        try {
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
                    new java.util.concurrent.Callable<Void>() {
                        @Override
                        public Void call() throws Exception {

                            // Percent-decoding is not idempotent, so this migration must run only
                            // once per database: "a%2520b" becomes "a%20b" on the first run and "a
                            // b" on a second. A failed note update is caught here, so the
                            // transaction still commits every other note.
                            for (ILPCourseDef course : findAllCourses()) {
                                for (ILPIssueDef issue : course.getIssues()) {
                                    for (ILPNote note : findIssueNotesOfType(issue, NoteType.NOTE_TYPE_ANNOTATED_IMAGE)) {
                                        note.setAccessPath(TextUtils.urlDecode(note.getAccessPath()));
                                        try {
                                            database.getNoteDao().update(note);
                                        } catch (Exception e) {
                                            ErrorLog.logException("Could not store migrated note: " + note + " in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", e);
                                        }
                                    }
                                }
                            }
                            log.info("Migrated image annotation accessPath");
                            return null;
                        }
                    });
        } catch (Exception e) {
            ErrorLog.logException("Could not migrated notes in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", e);
        }
    }

    /**
     * Migrate notes and markers with new annotationColor and alpha values
     */
    public void migrateNoteAndMarkerColors() {

        log.info("Start migrating note and marker color");

        try {
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
                    new java.util.concurrent.Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            int migratedCount = 0;
                            // The two passes have separate try blocks, so a failure in the course
                            // pass still lets the pass over findNotes run. The per-note catch
                            // keeps one bad colour string from rolling back the whole transaction.
                            try {
                                // Find all courses and iterate all note objects
                                // for potential migration
                                List<ILPCourseDef> allCourses = findAllCourses();
                                List<ILPNote> courseNotes = new ArrayList<>();
                                for (ILPCourseDef course : allCourses) {
                                    for (ILPIssueDef issue : course.getIssues()) {
                                        courseNotes = findIssueNotes(issue);
                                        for (ILPNote note : courseNotes) {
                                            // Notes with a blank colour are skipped. The same
                                            // colour string is parsed twice, once for the
                                            // AnnotationColor and once for the alpha.
                                            if (StringUtils.isNotBlank(note.getColor())) {
                                                try {
                                                    AnnotationColor color = AnnotationColor.annotationColorFromColorString(note.getColor());
                                                    Float alpha = (UIColor.parseCsv(note.getColor())).getAlpha();
                                                    note.setAnnotationColor(color);
                                                    note.setAlpha(alpha);

                                                    database.getNoteDao().update(note);
                                                    migratedCount++;
                                                } catch (Exception e) {
                                                    ErrorLog.logException(
                                                            "Could not store migrated note: " + note + " in migrateNoteColors",
                                                            e);
                                                }
                                            }
                                        }
                                    }
                                }
                                log.info("Migrated " + migratedCount + " note colors from total " + courseNotes.size());
                            } catch (Exception e) {
                                log.error("Could not migrate note and marker colors,", e);
                            }

                            migratedCount = 0;
                            try {
                                List<ILPNote> orphanNotes = findNotes();
                                log.info("Found " + orphanNotes.size() + " notes for ");
                                for (ILPNote note : orphanNotes) {
                                    if (StringUtils.isNotBlank(note.getColor())) {
                                        try {
                                            AnnotationColor color = AnnotationColor.annotationColorFromColorString(note.getColor());
                                            Float alpha = (UIColor.parseCsv(note.getColor())).getAlpha();
                                            note.setAnnotationColor(color);
                                            note.setAlpha(alpha);

                                            database.getNoteDao().update(note);
                                            migratedCount++;
                                        } catch (Exception e) {
                                            ErrorLog.logException(
                                                    "Could not store migrated note: " + note + " in migrateNoteColors",
                                                    e);
                                        }
                                    }
                                }
                                log.info("Migrated " + migratedCount + " note colors from total "
                                        + orphanNotes.size() + " notes.");
                            } catch (Exception e) {
                                log.error("Could not migrate note and marker colors,", e);
                            }
                            return null;
                        }
                    });
        } catch (Exception e) {
            ErrorLog.logException("Could not migrated notes in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", e);
        }
    }

    /**
     * Add missing plain text to exercises
     */
    public void migrateExercisePlainText() {
        try {
            log.info("Starting migration exercise plain text");
            // Courses are loaded before the transaction starts.
            final List<ILPCourseDef> courses = findAllCourses();
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            for (ILPCourseDef course : courses) {
                                boolean exercisesMigrated = false;
                                for (ILPIssueDef issue : course.getIssues()) {
                                    // A failed exercise update is logged and the loop continues.
                                    for (ILPExercise exercise : findExercisesWithoutPlainText(issue)) {
                                        exercise.buildPlainText();
                                        try {
                                            database.getExerciseDao().update(exercise);
                                        } catch (Exception e2) {
                                            ErrorLog.logException("Could not store migrated exercise: " + exercise
                                                    + " in postMigrateExercisePlainText", e2);
                                        }
                                        // Set even when the update failed, so the log line below
                                        // means exercises were found, not that they were stored.
                                        exercisesMigrated = true;
                                    }
                                }
                                if (exercisesMigrated) {
                                    log.info("- Migrated " + course.getCourseId() + ": " + course.getTitle());
                                }
                            }
                            return null;
                        }
                    });
            log.info("Migrated exercise plain text");
        } catch (Exception e) {
            ErrorLog.logException("Could not migrated exercise plain text", e);
        }
    }

}
