/*
 * Renders the HTML for the sharing area: side popups, the transaction, group, cloud and
 * recovery-manager pages, and the intro and welcome screens. Each builder loads an HTML template
 * and fills its `${...}` placeholders with localized text and HTML-escaped model data. Full pages
 * start from the layout template and then run through `buildNavigation`, usually
 * `buildContentOverlay`, and a content builder that fills `${content}`. Private helpers produce
 * the repeated list-item fragments. Some builders also post message boxes to the
 * `SharingController` as a side effect. Every public or package-level builder returns its HTML
 * through `finishPage`.
 */
package ch.miretec.ilp.sharing;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.cloud.CloudServiceType;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.sync.SynchBackup;
import ch.miretec.ilp.board.render.ActionLink;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.settings.ApplicationSettings;

import com.j256.ormlite.dao.ForeignCollection;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SharingSidePopView extends PageRenderer {

  /**
   * Shared by all instances and used for error and warning output from the list builders, where a
   * failing item is logged instead of aborting the page.
   */
  private static Logger log = Logger.getLogger(ILPSharingTransaction.class);

  /**
   * Selects which header `buildNavigation` renders. `UNDEFINIED` gives a plain main title from the
   * label. The two transaction values give the transactions tab strip. Cloud and recovery manager
   * give the cloud tab strip. Any other value, such as `GROUPS`, puts the raw label in the header.
   */
  public enum SharingNavigation {
    SHARING_NAVIGATION_UNDEFINIED,
    SHARING_NAVIGATION_TRANSACTION_DETAIL,
    SHARING_NAVIGATION_TRANSACTIONS_OVERVIEW,
    SHARING_NAVIGATION_GROUPS,
    SHARING_NAVIGATION_CLOUD,
    SHARING_NAVIGATION_RECOVERY_MANAGER;
  }

  /**
   * Returns the owning controller typed as `SharingController`, so the base renderer and this
   * class refer to the same page object.
   */
  @Override
  public WebPage getPage() {
    return this.getSharingController();
  }

  /**
   * The controller is handed to `PageRenderer`; `getSharingController()` later reads it back
   * through `super.getPage()` and casts it, so only a `SharingController` may be passed.
   */
  SharingSidePopView(SharingController bookController) {
    super(bookController);
  }

  /**
   * The cast works because the constructor only accepts a `SharingController`. The controller is
   * used for message boxes, CSS classes of sharings and the sharing-availability check.
   */
  public SharingController getSharingController() {
    return (SharingController) super.getPage();
  }

  /**
   * Builds the popup for creating a group. The dropdown lists the given courses, which are the
   * ones the user can attach to the new group.
   */
  String buildGroupCreationPopup(List<ILPCourseDef> courses) {
    String html = loadTemplate("templates/sharing/sharingSidePopGroupCreationTemplate.html");

    html = html.replace("${sharing.label.group.create}", getLocalizedText("sharing.label.group.create"));
    html = html.replace("${sharing.aria.sidePop.region.detail}", getLocalizedText("sharing.aria.sidePop.region.detail"));
    html = html.replace("${portalV2.aria.sidePop.close}", getLocalizedText("portalV2.aria.sidePop.close"));
    html = html.replace("${sharing.label.group.nameOfGroup}", getLocalizedText("sharing.label.group.nameOfGroup"));
    html = html.replace("${label.ebooks}", getLocalizedText("label.ebooks"));
    html = html.replace("${label.ebooks}", getLocalizedText("label.ebooks"));
    html = html.replace("${sharing.label.dsl.addEBook}", getLocalizedText("sharing.label.dsl.addEBook"));
    // Each course becomes one dropdown entry carrying its pk, icon URL and formatted label (see
    // `buildDropdownCourseItems`).
    html = html.replace("${dropdownCourseItems}", buildDropdownCourseItems(courses));
    html = html.replace("${portalV2.aria.list.deleteItem}", getLocalizedText("portalV2.aria.list.deleteItem"));
    html = html.replace("${sharing.text.createGroup.explanation}", getLocalizedText("sharing.text.createGroup.explanation"));
    html = html.replace("${sharing.label.create}", getLocalizedText("sharing.label.create"));

    return finishPage(html);
  }

  /**
   * Builds the admin side popup for one group: access code, pending applicants, accepted members,
   * granted courses (read-only list plus editable DSL list), a dropdown of the admin's own courses
   * to add, and the creation date. `group` and `groupApplicants` must be non-null, because both
   * are dereferenced right away.
   */
  String buildGroupAdminDetail(ILPGroup group, List<ILPCourseDef> ownedCourses, List<ILPUser> groupApplicants) {
    String html = loadTemplate("templates/sharing/sharingSidePopGroupAdminDetailTemplate.html");

    html = html.replace("${groupPk}", String.valueOf(group.getPk()));
    html = html.replace("${sharing.label.group.administrate}", getLocalizedText("sharing.label.group.administrate"));
    html = html.replace("${sharing.aria.sidePop.region.detail}", getLocalizedText("sharing.aria.sidePop.region.detail"));
    html = html.replace("${portalV2.aria.sidePop.close}", getLocalizedText("portalV2.aria.sidePop.close"));
    String groupName = group.getName();
    // `String.replace` throws on a null replacement, so a missing name becomes an empty string. A
    // present name is HTML-escaped before insertion.
    html = html.replace("${groupName}", groupName == null ? "" : escapeHtml(groupName));
    html = html.replace("${sharing.label.group.accessCode}", getLocalizedText("sharing.label.group.accessCode"));
    String inviteCode = group.getInviteCode();
    html = html.replace("${accessCode}", inviteCode == null ? "" : inviteCode);
    // The applicant count is formatted into a localized sentence; for example, 3 applicants pass
    // `Integer` 3 to the message pattern.
    html = html.replace("${sharing.text.group.openApplications}", getFormattedText("sharing.text.group.openApplications", Integer.valueOf(groupApplicants.size())));
    html = html.replace("${sharing.aria.label.selectAllMembers}", getLocalizedText("sharing.aria.label.selectAllMembers"));
    html = html.replace("${label.sharing.member}", getLocalizedText("label.sharing.member"));
    html = html.replace("${sharing.label.list.email}", getLocalizedText("sharing.label.list.email"));
    // Applicants and accepted members share one row template; both lists are built with checkboxes
    // visible.
    html = html.replace("${memberListItemsRequests}", buildMemberListRequests(groupApplicants));
    html = html.replace("${sharing.label.accept}", getLocalizedText("sharing.label.accept"));
    html = html.replace("${sharing.label.reject}", getLocalizedText("sharing.label.reject"));

    html = html.replace("${sharing.text.group.members}", getFormattedText("sharing.text.group.members", Integer.valueOf(group.getMembers().size())));
    html = html.replace("${sharing.aria.label.selectAllMembers}", getLocalizedText("sharing.aria.label.selectAllMembers"));
    html = html.replace("${label.sharing.member}", getLocalizedText("label.sharing.member"));
    html = html.replace("${sharing.label.list.email}", getLocalizedText("sharing.label.list.email"));
    html = html.replace("${memberListItemsAccepted}", buildMemberListAccepted(group));
    html = html.replace("${sharing.label.remove}", getLocalizedText("sharing.label.remove"));
    html = html.replace("${label.ebooks}", getLocalizedText("label.ebooks"));
    html = html.replace("${label.ebook}", getLocalizedText("label.ebook"));
    // `buildSimpleCourseList` clears and refills the list it receives. The group's granted-course
    // list is therefore deduplicated and reordered in place before the DSL list below reads the
    // same list.
    html = html.replace("${simpleCourseListItems}", buildSimpleCourseList(group.getGrantedCourses()));
    html = html.replace("${sharing.label.ebookList.edit}", getLocalizedText("sharing.label.ebookList.edit"));
    html = html.replace("${dslCourseListItems}", buildDslCourseList(group.getGrantedCourses()));
    html = html.replace("${sharing.label.dsl.addEBook}", getLocalizedText("sharing.label.dsl.addEBook"));
    html = html.replace("${dropdownCourseItems}", buildDropdownCourseItems(ownedCourses));
    html = html.replace("${portalV2.aria.list.deleteItem}", getLocalizedText("portalV2.aria.list.deleteItem"));
    html = html.replace("${sharing.label.update}", getLocalizedText("sharing.label.update"));
    html = html.replace("${sharing.text.group.details}", getLocalizedText("sharing.text.group.details"));
    html = html.replace("${sharing.label.list.creationDate}", getLocalizedText("sharing.label.list.creationDate"));
    // The date cell stays empty when the group has no creation date. Otherwise it is formatted as
    // day.month.year hours:minutes.
    html = html.replace("${creationDate}", (group == null) || (group.getCreationDate() == null) ? "" : formatGroupCreationDate(group));
    html = html.replace("${sharing.label.group.delete}", getLocalizedText("sharing.label.group.delete"));

    // For a closed group, the access code, the application section and the delete button all get
    // the `pHidden` class. For any other state the class placeholders are emptied.
    boolean isClosed = group.getGroupAdminState().equals(ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_CLOSED);

    String hideIfClosed = isClosed ? "pHidden" : "";

    html = html.replace("${cssHideAccessCode}", hideIfClosed);
    html = html.replace("${cssHideApplicationGroup}", hideIfClosed);
    html = html.replace("${cssHideDeleteButton}", hideIfClosed);

    // Besides returning HTML, a closed group triggers a warning message on the controller, so
    // callers get both the page and a visible notice.
    if (isClosed) {
      getSharingController().show("sharing.message.inactiveGroup.title", "sharing.message.inactiveGroup.text", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
    }

    return finishPage(html);
  }

  /**
   * Builds the popup where a user types a group access code to request membership. It takes no
   * model data, only localized labels.
   */
  public String buildRequestJoinGroup() {
    String html = loadTemplate("templates/sharing/sharingSidePopRequestJoinGroup.html");
    html = html.replace("${sharing.label.group.join}", getLocalizedText("sharing.label.group.join"));
    html = html.replace("${sharing.aria.sidePop.region.detail}", getLocalizedText("sharing.aria.sidePop.region.detail"));
    html = html.replace("${portalV2.aria.sidePop.close}", getLocalizedText("portalV2.aria.sidePop.close"));

    html = html.replace("${sharing.label.group.join}", getLocalizedText("sharing.label.group.join"));
    html = html.replace("${sharing.label.group.accessCode}", getLocalizedText("sharing.label.group.accessCode"));
    html = html.replace("${sharing.label.placeholder.group.accessCode}", getLocalizedText("sharing.label.placeholder.group.accessCode"));
    html = html.replace("${sharing.label.request}", getLocalizedText("sharing.label.request"));

    return finishPage(html);
  }

  /**
   * Builds the confirmation popup shown before joining a found group: name, administrator, granted
   * courses and the invite code carried into the join action together with the group pk.
   */
  String buildPerformJoinGroup(ILPGroup group) {
    String html = loadTemplate("templates/sharing/sharingSidePopPerformJoinGroup.html");

    html = html.replace("${sharing.label.group.join}", getLocalizedText("sharing.label.group.join"));
    html = html.replace("${sharing.aria.sidePop.region.detail}", getLocalizedText("sharing.aria.sidePop.region.detail"));
    html = html.replace("${portalV2.aria.sidePop.close}", getLocalizedText("portalV2.aria.sidePop.close"));
    String groupName = group.getName();
    html = html.replace("${groupName}", groupName == null ? "" : escapeHtml(groupName));

    html = html.replace("${label.sharing.administrator}", getLocalizedText("label.sharing.administrator"));
    // With no admin, the admin name and email placeholders are not filled here. A null email
    // likewise leaves only the email placeholder unfilled.
    ILPUser admin = group.getAdmin();
    if (admin != null) {
      String administratorName = admin.getFullname();
      html = html.replace("${groupAdminFullName}", administratorName == null ? "" : escapeHtml(administratorName));
      String administratorEmail = admin.getEmailOrUserID();
      if (administratorEmail != null) {
        html = html.replace("${groupAdminEMail}", escapeHtml(administratorEmail));
      }

    }

    html = html.replace("${label.ebooks}", getLocalizedText("label.ebooks"));
    html = html.replace("${simpleCourseListItems}", buildSimpleCourseList(group.getGrantedCourses()));

    html = html.replace("${sharing.text.group.join.explanation}", getLocalizedText("sharing.text.group.join.explanation"));

    String inviteCode = group.getInviteCode();
    html = html.replace("${groupInviteCode}", inviteCode == null ? "" : inviteCode);
    html = html.replace("${sharing.label.join}", getLocalizedText("sharing.label.join"));
    html = html.replace("${groupPk}", "" + group.getPk());

    // A user who has already joined gets the join button hidden. For other member states
    // `${hideJoinButton}` is not replaced here.
    if (group.getGroupMemberState() == ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED) {
      html = html.replace("${hideJoinButton}", "pHidden");
    }

    return finishPage(html);
  }

  /**
   * Builds the member-side detail popup of a joined group, listing granted courses with icons and
   * the auto-accept label, plus the admin's details, the creation date and a leave action.
   */
  String buildGroupMemberDetail(ILPGroup group) {
    String html = loadTemplate("templates/sharing/sharingSidePopGroupMemberDetailTemplate.html");

    html = html.replace("${groupPk}", String.valueOf(group.getPk()));
    html = html.replace("${label.sharing.membership}", getLocalizedText("label.sharing.membership"));
    html = html.replace("${sharing.aria.sidePop.region.detail}", getLocalizedText("sharing.aria.sidePop.region.detail"));
    html = html.replace("${portalV2.aria.sidePop.close}", getLocalizedText("portalV2.aria.sidePop.close"));
    html = html.replace("${groupName}", (group == null) || (group.getName() == null) ? "" : escapeHtml(group.getName()));

    html = html.replace("${sharing.label.ebooks.autoAccept}", getLocalizedText("sharing.label.ebooks.autoAccept"));
    html = html.replace("${courseListItems}", buildCourseList(group));
    html = html.replace("${sharing.text.group.details}", getLocalizedText("sharing.text.group.details"));
    html = html.replace("${label.sharing.administrator}", getLocalizedText("label.sharing.administrator"));

    if ((group != null) && (group.getAdmin() != null)) {
      // The admin name is inserted only when non-null, since `escapeHtml` passes null through and
      // `replace` would reject it.
      if (getAdminFullName(group) != null) {
        html = html.replace("${groupAdminName}", escapeHtml(getAdminFullName(group)));
      }
      String groupAdminEmail = group.getAdmin().getEmailOrUserID();
      if (groupAdminEmail != null) {
        html = html.replace("${groupAdminEmail}", escapeHtml(groupAdminEmail));
      }
    }

    html = html.replace("${sharing.label.list.creationDate}", getLocalizedText("sharing.label.list.creationDate"));
    html = html.replace("${groupCreationDate}", (group == null) || (group.getCreationDate() == null) ? "" : formatGroupCreationDate(group));
    html = html.replace("${sharing.label.group.leave}", getLocalizedText("sharing.label.group.leave"));

    return finishPage(html);
  }

  /**
   * Builds the full page for composing a prepared transaction. The page uses the transaction tab
   * strip with the prepare tab selected, a refresh button targeting `preparedTransactions`, and an
   * intro box when nothing has been added yet.
   */
  String buildPreparedTransactionPopup(ILPSharingTransaction transaction, List<ILPGroup> groups) {
    ForeignCollection<ILPSharing> sharings = transaction.getSharings();

    String html = buildContentOverlay(buildNavigation(getLayoutTemplate(), null,
        SharingSidePopView.SharingNavigation.SHARING_NAVIGATION_TRANSACTION_DETAIL), "preparedTransactions");
    // An empty or absent sharing collection means nothing has been added to the transaction yet,
    // so an info box explains how to fill it before the form content is inserted.
    if ((sharings == null) || (sharings.isEmpty())) {
      html = this.buildInfoBox(html, getLocalizedText("sharing.text.sharing.transaction.intro.messageBox.title"),
          getLocalizedText("sharing.text.sharing.transaction.intro.messageBox.message"), "info");
    }

    html = this.buildPreparedTransactionContent(html, transaction, groups);

    return finishPage(html);
  }

  /**
   * Builds the popup for a received (incoming) transaction: sender, title, message, the distinct
   * courses involved, content counts and the list of shared items, with an accept button for the
   * states that need it.
   */
  String buildTransactionInDetail(ILPSharingTransaction sharedTransaction) {
    String html = loadTemplate("templates/sharing/sharingSidePopTransactionInDetailTemplate.html");
    html = html.replace("${transactionPk}", String.valueOf(sharedTransaction.getPk()));
    html = html.replace("${itemUniqueKey}", sharedTransaction.getUniqueKey());
    String title = sharedTransaction.getTitle();
    html = html.replace("${sharing.label.transaction}", getLocalizedText("sharing.label.transaction"));
    html = html.replace("${sharing.aria.sidePop.region.detail}", getLocalizedText("sharing.aria.sidePop.region.detail"));
    html = html.replace("${portalV2.aria.sidePop.close}", getLocalizedText("portalV2.aria.sidePop.close"));

    if (title != null) {
      html = html.replace("${transactionTitle}", escapeHtml(title));
    }
    String content = sharedTransaction.getText();
    if (content != null) {
      html = html.replace("${transactionMessage}", escapeHtml(content));
    }
    html = html.replace("${sharing.label.list.sender}", getLocalizedText("sharing.label.list.sender"));
    // Both the column label and this value slot get the localized "sender" label. The sender's own
    // name goes into `${senderFullName}` below.
    html = html.replace("${transactionSender}", getLocalizedText("sharing.label.list.sender"));

    ILPUser sender = sharedTransaction.getOwner();

    // Without an owner, the sender name, avatar color and initials placeholders are not filled
    // here.
    if (sender != null) {
      html = html.replace("${senderFullName}", escapeHtml(sender.getFullname()));
      html = html.replace("${senderAvatarColor}", getAvatarColor(sender));
      html = html.replace("${senderInitials}", escapeHtml(sender.userInitials()));
    }

    html = html.replace("${label.ebooks}", getLocalizedText("label.ebooks"));

    // A set collapses several sharings from the same course into one entry; sharings without a
    // course are skipped.
    Set<ILPCourseDef> courseCollection = new HashSet<ILPCourseDef>();
    for (ILPSharing sharing : sharedTransaction.getSharings()) {
      ILPCourseDef course = sharing.getCourse();
      if (course != null) {
        courseCollection.add(course);
      }
    }
    // A fresh list is passed because `buildSimpleCourseList` modifies its argument in place.
    html = html.replace("${simpleCourseParagraphItems}", buildSimpleCourseList(new ArrayList<ILPCourseDef>(courseCollection)));

    html = html.replace("${transactionDetails}", buildTransactionDetails(sharedTransaction));

    html = html.replace("${sharing.label.contents}", getLocalizedText("sharing.label.contents"));

    // Accept is offered only while the transaction is missing an accept or missing a course. Every
    // other state hides the accept area and leaves its label placeholder unfilled.
    if ((sharedTransaction.getTransactionState() != ILPSharingTransaction.TransactionState.TRANSACTION_STATE_MISSING_ACCEPT) &&
        (sharedTransaction.getTransactionState() != ILPSharingTransaction.TransactionState.TRANSACTION_STATE_MISSING_COURSE)) {
      html = html.replace("${cssHiddenAccept}", "pHidden");
    } else {
      html = html.replace("${sharing.label.accept}", getLocalizedText("sharing.label.accept"));
    }

    html = html.replace("${sharingListItems}", buildSharingListSidePop(sharedTransaction));

    return finishPage(html);
  }

  /**
   * Builds the popup for an outgoing transaction. It shows the same summary as the incoming view
   * and adds group and individual recipient pickers, taken from the given groups, plus copy and
   * update actions.
   */
  String buildTransactionOutDetail(ILPSharingTransaction transaction, List<ILPGroup> groups) {
    String html = loadTemplate("templates/sharing/sharingSidePopTransactionOutDetailTemplate.html");

    html = html.replace("${transactionPk}", String.valueOf(transaction.getPk()));

    html = html.replace("${itemUniqueKey}", transaction.getUniqueKey());
    String title = transaction.getTitle();
    html = html.replace("${sharing.label.transaction}", getLocalizedText("sharing.label.transaction"));
    html = html.replace("${sharing.aria.sidePop.region.detail}", getLocalizedText("sharing.aria.sidePop.region.detail"));
    html = html.replace("${portalV2.aria.sidePop.close}", getLocalizedText("portalV2.aria.sidePop.close"));

    if (title != null) {
      html = html.replace("${transactionTitle}", escapeHtml(title));
    }

    String content = transaction.getText();
    if (content != null) {
      html = html.replace("${transactionMessage}", escapeHtml(content));
    }

    html = html.replace("${label.ebooks}", getLocalizedText("label.ebooks"));

    // Distinct courses across all sharings; the set and the copied list keep the transaction's own
    // collection untouched.
    Set<ILPCourseDef> courseCollection = new HashSet<ILPCourseDef>();
    for (ILPSharing sharing : transaction.getSharings()) {
      ILPCourseDef course = sharing.getCourse();
      if (course != null) {
        courseCollection.add(course);
      }
    }
    html = html.replace("${simpleCourseParagraphItems}", buildSimpleCourseList(new ArrayList<ILPCourseDef>(courseCollection)));

    html = html.replace("${transactionDetails}", buildTransactionDetails(transaction));

    html = html.replace("${sharing.label.copyTransaction}", getLocalizedText("sharing.label.copyTransaction"));
    html = html.replace("${sharing.label.list.contents}", getLocalizedText("sharing.label.list.contents"));

    html = html.replace("${sharingListItems}", buildSharingListSidePop(transaction));

    html = html.replace("${sharing.label.trans.shareWithGroups}", getLocalizedText("sharing.label.trans.shareWithGroups"));
    // Groups already attached to the transaction are listed without delete buttons (`deletable`
    // false), unlike the prepared-transaction form.
    html = html.replace("${groupsListItems}", buildGroupItems(transaction, false));
    html = html.replace("${sharing.label.group.add}", getLocalizedText("sharing.label.group.add"));
    html = html.replace("${dropdownGroupItems}", buildDropdownGroupItems(groups));
    html = html.replace("${portalV2.aria.list.deleteItem}", getLocalizedText("portalV2.aria.list.deleteItem"));

    html = html.replace("${sharing.label.trans.shareWithIndividuals}", getLocalizedText("sharing.label.trans.shareWithIndividuals"));
    html = html.replace("${portalV2.aria.label.searchTextEntry}", getLocalizedText("portalV2.aria.label.searchTextEntry"));
    html = html.replace("${sharing.label.placeholder.memberGroup}", getLocalizedText("sharing.label.placeholder.memberGroup"));
    html = html.replace("${label.sharing.member}", getLocalizedText("label.sharing.member"));
    html = html.replace("${label.sharing.groups}", getLocalizedText("label.sharing.groups"));
    // The individuals list contains every member of every offered group, so `groups` must not be
    // null.
    html = html.replace("${individualsListItems}", buildIndividualsList(groups));

    html = html.replace("${sharing.label.update}", getLocalizedText("sharing.label.update"));

    return finishPage(html);
  }

  /**
   * Full page listing transactions: the tab strip with the overview tab selected, a refresh button
   * for `transactionOverview`, and one row per transaction.
   */
  String buildTransactionsOverview(List<ILPSharingTransaction> shares) {

    String html = getLayoutTemplate();

    // The label is empty because the transaction branch of `buildNavigation` builds its own
    // localized tab labels and ignores it.
    html = this.buildNavigation(html, "", SharingSidePopView.SharingNavigation.SHARING_NAVIGATION_TRANSACTIONS_OVERVIEW);
    html = this.buildContentOverlay(html, "transactionOverview");

    html = buildTransactionsContent(html, shares);

    return finishPage(html);
  }

  /**
   * Full page of groups the user belongs to. The header is a plain localized title, because
   * `UNDEFINIED` makes `buildNavigation` render the main-title template.
   */
  String buildGroupMemberView(List<ILPGroup> groups) {

    String html = getLayoutTemplate();

    String navigationLabel = getLocalizedText("sharing.label.memberships");
    html = this.buildNavigation(html, navigationLabel, SharingSidePopView.SharingNavigation.SHARING_NAVIGATION_UNDEFINIED);
    html = this.buildContentOverlay(html, "groupMemberView");
    html = this.buildGroupMemberContent(html, groups);

    return finishPage(html);
  }

  /**
   * Full page of groups the user administers. An empty or null list yields an intro info box
   * instead of a table (see `buildGroupAdminContent`).
   */
  String buildGroupAdminView(List<ILPGroup> groups) {
    String html = getLayoutTemplate();

    String navigationLabel = getLocalizedText("sharing.label.group.administrate");
    html = this.buildNavigation(html, navigationLabel, SharingSidePopView.SharingNavigation.SHARING_NAVIGATION_UNDEFINIED);
    html = this.buildContentOverlay(html, "groupAdminView");

    html = buildGroupAdminContent(html, groups);
    return finishPage(html);
  }

  /**
   * Cloud page with the cloud tab selected. No refresh overlay is added, and the content builder
   * may also queue a message box.
   */
  public String buildCloudView() {
    String html = getLayoutTemplate();

    html = this.buildNavigation(html, "", SharingSidePopView.SharingNavigation.SHARING_NAVIGATION_CLOUD);
    html = this.buildCloudContent(html);
    return finishPage(html);
  }

  /**
   * Recovery manager page with its tab selected. `backups` must be non-null, because the item
   * builder iterates it.
   */
  public String buildRecoveryManagerView(List<SynchBackup> backups) {
    String html = getLayoutTemplate();

    html = this.buildNavigation(html, "", SharingSidePopView.SharingNavigation.SHARING_NAVIGATION_RECOVERY_MANAGER);
    html = this.buildRecoveryManagerContent(html, backups);
    return finishPage(html);
  }

  /**
   * Renders an intro page for one sharing section, chosen by `section` matching one of five fixed
   * names. Any other value, and also null via `equals`, gets no branch: the layout is returned
   * with only `finishPage` applied. `section` itself must not be null.
   */
  public String buildIntroPage(String section) {
    String html = getLayoutTemplate();

    if (section.equals("transactions")) {
      // The raw resource key is passed here, but the transactions branch of `buildNavigation`
      // ignores the label, so it never appears on the page.
      String navigationLabel = "sharing.label.transactions";
      html = this.buildNavigation(html, navigationLabel, SharingSidePopView.SharingNavigation.SHARING_NAVIGATION_TRANSACTIONS_OVERVIEW);
      html = this.buildContentOverlay(html, "transactionOverview");

      String messageTitle = getLocalizedText("sharing.text.sharing.transactions.intro.messageBox.title");
      String messageText = getLocalizedText("sharing.text.sharing.transactions.intro.messageBox.message");
      html = this.buildInfoBox(html, messageTitle, messageText, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO.getValue());
    } else if (section.equals("transaction")) {
      // Unlike "transactions", this branch adds no refresh overlay; it shows only the tab strip
      // and the info box.
      String navigationLabel = "sharing.label.transaction";
      html = this.buildNavigation(html, navigationLabel, SharingSidePopView.SharingNavigation.SHARING_NAVIGATION_TRANSACTIONS_OVERVIEW);
      String messageTitle = getLocalizedText("sharing.text.sharing.transaction.intro.messageBox.title");
      String messageText = getLocalizedText("sharing.text.sharing.transaction.intro.messageBox.message");
      html = this.buildInfoBox(html, messageTitle, messageText, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO.getValue());
    } else if (section.equals("ownedGroups")) {
      String navigationLabel = getLocalizedText("sharing.label.group.administrate");
      html = this.buildNavigation(html, navigationLabel, SharingSidePopView.SharingNavigation.SHARING_NAVIGATION_UNDEFINIED);
      String messageTitle = getLocalizedText("sharing.text.group.administrate.intro.messageBox.title");
      String messageText = getLocalizedText("sharing.text.group.administrate.intro.messageBox.message");
      // The admin intro text and the welcome admin text are joined with two HTML line breaks into
      // one message body.
      messageText += "<br/><br/>" + getLocalizedText("sharing.text.sidePop.welcome.group.admin.text");
      html = this.buildInfoBox(html, messageTitle, messageText, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO.getValue());
    } else if (section.equals("joinedGroups")) {
      String navigationLabel = getLocalizedText("sharing.label.memberships");
      html = this.buildNavigation(html, navigationLabel, SharingSidePopView.SharingNavigation.SHARING_NAVIGATION_UNDEFINIED);
      String messageTitle = getLocalizedText("sharing.text.messageBox.group.join.intro.title");
      String messageText = getLocalizedText("sharing.text.messageBox.group.join.intro.message");
      html = this.buildInfoBox(html, messageTitle, messageText, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO.getValue());
    } else if (section.equals("cloud")) {
      String navigationLabel = "";
      html = this.buildNavigation(html, navigationLabel, SharingSidePopView.SharingNavigation.SHARING_NAVIGATION_CLOUD);
      // With sharing available, the info box carries one action link whose command
      // `activateCloud?activate=true` turns the cloud on. Otherwise the box only tells the user to
      // register or log in.
      if (getSharingController().isSharingAvailable()) {
        List<ActionLink> actionLinks = new ArrayList<ActionLink>(1);
        String activateLabel = getLocalizedText("sharing.label.cloud.activation.now");
        ActionLink link = new ActionLink("activateCloud?activate=true", activateLabel);
        actionLinks.add(link);
        String messageTitle = getLocalizedText("sharing.title.cloud.activation.suggestion");
        String messageText = getLocalizedText("sharing.message.cloud.activation.suggestion");
        html = buildMessageBox(html, messageTitle, messageText,
            MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO.getValue(), false, actionLinks);
      } else {
        String messageTitle = getLocalizedText("sharing.label.cloud");
        String messageText = getLocalizedText("sharing.text.sidePop.registerOrLogin.create");
        html = this.buildInfoBox(html, messageTitle, messageText, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO.getValue());
      }
    }

    return finishPage(html);
  }

  /**
   * Builds the welcome popup that introduces cloud, sharing, transactions and group
   * administration. The cloud-activation button is visible only when sharing is available.
   */
  public String buildWelcomePopup() {
    String html = loadTemplate("templates/sharing/sharingSidePopWelcomeTemplate.html");

    html = html.replace("${portalV2.aria.sidePop.region}", getLocalizedText("portalV2.aria.sidePop.region"));
    // The close button's aria placeholder is filled from the `.close.dialog` key rather than
    // `.close`, because this popup is a dialog.
    html = html.replace("${portalV2.aria.sidePop.close}", getLocalizedText("portalV2.aria.sidePop.close.dialog"));

    html = html.replace("${sharing.text.sidePop.welcome.mainTitle}", getLocalizedText("sharing.text.sidePop.welcome.mainTitle"));

    html = html.replace("${portalV2.aria.sidePop.region}", getLocalizedText("portalV2.aria.sidePop.region"));

    html = html.replace("${sharing.label.cloud}", getLocalizedText("sharing.label.cloud"));
    html = html.replace("${sharing.text.sidePop.welcome.cloud.text}", getLocalizedText("sharing.text.sidePop.welcome.cloud.text"));

    html = html.replace("${sharing.label}", getLocalizedText("sharing.label"));
    html = html.replace("${sharing.label.groups.administrate}", getLocalizedText("sharing.label.groups.administrate"));
    html = html.replace("${sharing.text.sidePop.welcome.sharing.text}", getLocalizedText("sharing.text.sidePop.welcome.sharing.text"));

    html = html.replace("${sharing.label.transaction}", getLocalizedText("sharing.label.transaction"));
    html = html.replace("${sharing.text.sidePop.welcome.transaction.text}", getLocalizedText("sharing.text.sidePop.welcome.transaction.text"));
    html = html.replace("${sharing.label.transactions}", getLocalizedText("sharing.label.transactions"));
    html = html.replace("${sharing.text.sidePop.welcome.transactions.text}", getLocalizedText("sharing.text.sidePop.welcome.transactions.text"));

    html = html.replace("${sharing.text.sidePop.welcome.start.title}", getLocalizedText("sharing.text.sidePop.welcome.start.title"));
    html = html.replace("${sharing.text.sidePop.welcome.start.text}", getLocalizedText("sharing.text.sidePop.welcome.start.text"));
    html = html.replace("${sharing.text.sidePop.welcome.group.admin.title}", getLocalizedText("sharing.text.sidePop.welcome.group.admin.title"));
    html = html.replace("${sharing.text.sidePop.welcome.group.admin.text}", getLocalizedText("sharing.text.sidePop.welcome.group.admin.text"));

    html = html.replace("${portalV2.label.accept}", getLocalizedText("portalV2.label.accept"));

    html = replacePlaceholder("sharing.label.cloud.activation.now", html);
    // An empty string keeps the activation button visible; `pHidden` hides it when sharing is not
    // available.
    html = replaceLiteral("${hideCloudActivationNow}", getSharingController().isSharingAvailable() ? "" : "pHidden", html);

    return finishPage(html);
  }

  // Private methods

  private String buildGroupAdminContent(String html, List<ILPGroup> groups) {
    // Fills `${content}` with the group-admin section. With no groups, the info box goes into the
    // page while the content's `${groupAdminGroups}` slot is not filled here.
    String content = loadTemplate("templates/sharing/sharingContentGroupAdminTemplate.html");
    String header = getLocalizedText("sharing.label.group.create");
    content = content.replace("${sharing.label.group.create}", header);

    if ((groups == null) || (groups.isEmpty())) {
      String messageTitle = getLocalizedText("sharing.text.group.administrate.intro.messageBox.title");
      String messageText = getLocalizedText("sharing.text.group.administrate.intro.messageBox.message");
      html = this.buildInfoBox(html, messageTitle, messageText, "info");
    } else {
      String groupContent = loadTemplate("templates/sharing/sharingContentGroupAdminGroupsTemplate.html");

      groupContent = groupContent.replace("${sharing.text.group.list.title}", getLocalizedText("sharing.text.group.list.title"));
      groupContent = groupContent.replace("${sharing.aria.label.selectAllGroups}", getLocalizedText("sharing.aria.label.selectAllGroups"));
      groupContent = groupContent.replace("${sharing.label.list.groupName}", getLocalizedText("sharing.label.list.groupName"));
      groupContent = groupContent.replace("${sharing.label.list.creationDate}", getLocalizedText("sharing.label.list.creationDate"));
      groupContent = groupContent.replace("${sharing.label.list.numberMembers}", getLocalizedText("sharing.label.list.numberMembers"));
      groupContent = groupContent.replace("${sharing.label.list.numberApplications}", getLocalizedText("sharing.label.list.numberApplications"));
      groupContent = groupContent.replace("${sharing.label.status}", getLocalizedText("sharing.label.status"));
      // One row per group, built by `buildGroupAdminList`, with member and application counts and
      // the status.
      groupContent = groupContent.replace("${listItems}", buildGroupAdminList(groups));
      groupContent = groupContent.replace("${sharing.label.group.delete}", getLocalizedText("sharing.label.group.delete"));

      content = content.replace("${groupAdminGroups}", groupContent);
    }
    html = html.replace("${content}", content);
    return html;
  }

  private String buildGroupMemberContent(String html, List<ILPGroup> groups) {
    // Member-side counterpart of `buildGroupAdminContent`: a join header plus, when groups exist,
    // the table of joined groups with join date, admin and status.
    String content = loadTemplate("templates/sharing/sharingContentGroupMemberTemplate.html");
    String header = getLocalizedText("sharing.label.group.join");
    content = content.replace("${sharing.label.group.join}", header);

    if ((groups == null) || (groups.isEmpty())) {
      String messageTitle = getLocalizedText("sharing.text.messageBox.group.join.intro.title");
      String messageText = getLocalizedText("sharing.text.messageBox.group.join.intro.message");
      html = this.buildInfoBox(html, messageTitle, messageText, "info");
    } else {
      String groupContent = loadTemplate("templates/sharing/sharingContentGroupMemberGroupsTemplate.html");

      groupContent = groupContent.replace("${sharing.text.group.list.title}", getLocalizedText("sharing.text.group.list.title"));
      groupContent = groupContent.replace("${sharing.aria.label.selectAllGroups}", getLocalizedText("sharing.aria.label.selectAllGroups"));
      groupContent = groupContent.replace("${sharing.label.list.groupName}", getLocalizedText("sharing.label.list.groupName"));
      groupContent = groupContent.replace("${sharing.label.list.joinDate}", getLocalizedText("sharing.label.list.joinDate"));
      groupContent = groupContent.replace("${label.sharing.administrator}", getLocalizedText("label.sharing.administrator"));
      groupContent = groupContent.replace("${label.sharing.status}", getLocalizedText("sharing.label.list.status"));
      groupContent = groupContent.replace("${listItems}", buildGroupMemberList(groups));
      // The leave control in this table is always hidden; leaving is offered from the member
      // detail popup.
      groupContent = groupContent.replace("${cssHiddenLeave}", "pHidden");

      content = content.replace("${groupMemberGroups}", groupContent);
    }
    html = html.replace("${content}", content);
    return html;
  }

  private String buildPreparedTransactionContent(String html, ILPSharingTransaction transaction, List<ILPGroup> groups) {
    // Fills `${content}` with the compose form of a prepared transaction. Blank title and message
    // become empty strings, so the form fields start empty instead of showing placeholders.
    String content = loadTemplate("templates/sharing/sharingContentPreparedTransactionTemplate.html");
    String title = TextUtils.isNotBlankString(transaction.getTitle()) ? transaction.getTitle() : "";
    String message = TextUtils.isNotBlankString(transaction.getText()) ? transaction.getText() : "";
    content = content.replace("${transactionPk}", String.valueOf(transaction.getPk()));
    content = content.replace("${transactionTitle}", escapeHtml(title));
    content = content.replace("${transactionMessage}", escapeHtml(message));
    content = content.replace("${sharing.text.trans.title.newTransaction}", getLocalizedText("sharing.text.trans.title.newTransaction"));
    content = content.replace("${sharing.aria.label.trans.titleOfTransaction}", getLocalizedText("sharing.aria.label.trans.titleOfTransaction"));
    content = content.replace("${sharing.label.placeholder.trans.title}", getLocalizedText("sharing.label.placeholder.trans.title"));
    content = content.replace("${sharing.label.trans.message}", getLocalizedText("sharing.label.trans.message"));
    content = content.replace("${sharing.label.trans.contentToShare}", getLocalizedText("sharing.label.trans.contentToShare"));
    // Lists the transaction's shared items, with answers folded to one row per exercise (see
    // `buildSharingList`).
    content = content.replace("${sharingListItems}", buildSharingList(transaction));

    content = content.replace("${sharing.label.trans.shareWithGroups}", getLocalizedText("sharing.label.trans.shareWithGroups"));
    List<ILPGroup> sharedGroups = new ArrayList<ILPGroup>();

    // With exactly one group given, only that group is listed; otherwise the transaction's groups.
    if ((groups != null) && (groups.size() == 1)) {
      sharedGroups.add(groups.get(0));
    } else {
      sharedGroups = transaction.getGroups();
    }

    // Recipient groups are rendered deletable here, because the transaction is still being
    // composed.
    content = content.replace("${groupsListItems}", buildGroupItemsList(transaction, sharedGroups, true));

    content = content.replace("${sharing.label.group.add}", getLocalizedText("sharing.label.group.add"));
    // The dropdown and the individuals list both iterate `groups` directly, so `groups` must be
    // non-null even when it has no entries.
    content = content.replace("${dropdownGroupItems}", buildDropdownGroupItems(groups));
    content = content.replace("${portalV2.aria.list.deleteItem}", getLocalizedText("portalV2.aria.list.deleteItem"));
    content = content.replace("${sharing.label.trans.shareWithIndividuals}", getLocalizedText("sharing.label.trans.shareWithIndividuals"));
    content = content.replace("${portalV2.aria.label.searchTextEntry}", getLocalizedText("portalV2.aria.label.searchTextEntry"));
    content = content.replace("${sharing.label.placeholder.memberGroup}", getLocalizedText("sharing.label.placeholder.memberGroup"));
    content = content.replace("${label.sharing.member}", getLocalizedText("label.sharing.member"));
    content = content.replace("${label.sharing.groups}", getLocalizedText("label.sharing.groups"));

    content = content.replace("${individualsListItems}", buildIndividualsList(groups));

    content = content.replace("${sharing.label.trans.send}", getLocalizedText("sharing.label.trans.send"));
    content = content.replace("${sharing.label.trans.clear}", getLocalizedText("sharing.label.trans.clear"));

    html = html.replace("${content}", content);

    return html;
  }

  private String buildCloudContent(String html) {
    // Fills `${content}` with cloud status: last partial and full sync times, used storage against
    // the license quota, and a sync button.
    String content = loadTemplate("templates/sharing/sharingContentCloudTemplate.html");

    content = content.replace("${sharing.label.synchronize}", getLocalizedText("sharing.label.synchronize"));
    content = content.replace("${cloud.label.lastPartialSync}", getLocalizedText("cloud.label.lastPartialSync"));
    content = content.replace("${cloud.label.lastFullSync}", getLocalizedText("cloud.label.lastFullSync"));
    content = content.replace("${cloud.label.storage.used}", getLocalizedText("cloud.label.storage.used"));

    // Both timestamps come from the shared `AuthSettings` singleton and are formatted by
    // `NumberParser`.
    content = content.replace("${cloud.lastPartialSyncDate}", NumberParser.formatDateTime(AuthSettings.getInstance().getLastPartialSyncDate()));
    content = content.replace("${cloud.lastFullSyncDate}", NumberParser.formatDateTime(AuthSettings.getInstance().getLastFullSyncDate()));

    String cloudService = CloudServiceType.getServiceDisplayName(AuthSettings.getInstance().getLinkedCloudService());
    String spaceUsed = AppContext.getInstance().getFolders().getUsedSpace();
    // The quota is a byte count from the course license, rendered as a readable size; the used
    // space comes from the app's folders.
    String spaceAllowed = NumberParser.formatStorageSize(CourseSettings.getInstance().getLicense().getCloudQuotaBytes());

    content = content.replace("${cloud.space.used}", spaceUsed);
    content = content.replace("${cloud.space.allowed}", spaceAllowed);

    // When offline, the sync button is hidden and a warning box is registered with resource keys.
    // When online, an info box is queued with the already-resolved service name as title and a
    // formatted message.
    if (!AppContext.getInstance().getFolders().isConnected()) {
      content = content.replace("${hideSyncButton}", "pHidden");
      getSharingController().addMessageBox("needs.internet.title", "sharing.text.messageBox.cloud.connect.fail",
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, false);

    } else {
      String title = cloudService;
      String message = getFormattedText("sharing.text.messageBox.cloud.intro.message", cloudService);

      getSharingController().queueMessageBox(title, message, MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO, false);
    }

    return html.replace("${content}", content);
  }

  private String buildRecoveryManagerContent(String html, List<SynchBackup> backups) {

    String content = loadTemplate("templates/sharing/sharingContentRecoveryManagerTemplate.html");
    content = fillPlaceholder("sharing.label.createFullBackup", content);

    content = this.buildRecoveryManagerBackups(content, backups);

    // With empty input HTML, the bare content is returned and no explanation box is registered.
    // Otherwise the explanation box is added and the content is inserted into `${content}`.
    if (TextUtils.isEmpty(html)) {
      return content;
    } else {
      getSharingController().addMessageBox("sharing.title.recoveryManager.explanation", "sharing.text.recoveryManager.explanation",
          MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO, false);
      return html.replace("${content}", content);
    }
  }

  private String buildRecoveryManagerBackups(String html, List<SynchBackup> backups) {
    // Builds the backup table with its column labels and fills it with one row per backup.
    String content = loadTemplate("templates/sharing/sharingContentRecoveryManagerBackupsTemplate.html");
    content = fillPlaceholder("sharing.title.localBackups", content);

    content = fillPlaceholder("sharing.aria.label.selectAllElements", content);

    content = fillPlaceholder("sharing.label.list.dateOfBackup", content);
    content = fillPlaceholder("sharing.label.list.contentOfBackup", content);
    content = fillPlaceholder("sharing.label.recoveryManager.restoreBackup", content);
    content = fillPlaceholder("sharing.label.recoveryManager.delete", content);

    content = this.buildRecoveryManagerBackupItems(content, backups);

    // Same pattern as the caller: empty input returns the table alone; otherwise the table fills
    // `${recoveryManagerBackupsList}`.
    if (TextUtils.isEmpty(html)) {
      return content;
    } else {
      return html.replace("${recoveryManagerBackupsList}", content);
    }
  }

  private String buildRecoveryManagerBackupItems(String html, List<SynchBackup> backups) {
    // Builds one row per backup and inserts the rows into `${listItems}`, or returns them alone
    // when `html` is empty.
    try {
      String itemTemplate = loadTemplate("templates/sharing/sharingContentRecoveryManagerBackupsListItemTemplate.html");
      StringBuilder sb = new StringBuilder(200);

      String date;
      String content;

      for (SynchBackup backup : backups) {
        date = NumberParser.formatDateTime(backup.getDate());
        content = buildBackupCourses(backup);

        String item = fillPlaceholder("sharing.aria.label.selectElement", itemTemplate);
        item = item.replace("${backupDate}", date);
        // The backup's millisecond timestamp serves both as the raw date value and as the row's
        // item pk, so two backups with the same timestamp would share a pk.
        item = item.replace("${backupDateInMs}", "" + backup.getTimeMillis());
        item = item.replace("${itemPk}", "" + backup.getTimeMillis());
        item = item.replace("${backupContent}", content);
        sb.append(item + "\n");
      }

      if (TextUtils.isEmpty(html)) {
        return sb.toString();
      } else {
        return html.replace("${listItems}", sb.toString());
      }
    } catch (Exception e) {
      log.error("Error when fill recovery manager backup list items.", e);
      return html;
    }
  }

  private String buildNavigation(String html, String label, SharingNavigation currentNavigation) {
    // Fills `${titleOrNavigation}` in the layout with either a main title or a tab strip. The tab
    // template, the separator and each item are loaded from separate templates and concatenated
    // into `${items}`.
    String navigation = loadTemplate("templates/sharing/sharingNavigationTemplate.html");
    String separator = loadTemplate("templates/sharing/sharingNavigationSeparatorTemplate.html");

    String items = "";

    navigation = navigation.replace("${portalV2.label.tabs}", getLocalizedText("portalV2.label.tabs"));

    // In this branch the whole navigation template is replaced by the main-title template, so the
    // tabs label filled above is discarded. The `${items}` replacement below then inserts an empty
    // string.
    if (currentNavigation == SharingNavigation.SHARING_NAVIGATION_UNDEFINIED) {
      String mainTitle = loadTemplate("templates/sharing/sharingMainTitleTemplate.html");
      navigation = mainTitle.replace("${mainTitle}", label);
    } else if ((currentNavigation == SharingNavigation.SHARING_NAVIGATION_TRANSACTIONS_OVERVIEW)
        || (currentNavigation == SharingNavigation.SHARING_NAVIGATION_TRANSACTION_DETAIL)) {

      // The transactions tab is always present and gets the `selected` class only on the overview.
      // For example, `TRANSACTION_DETAIL` produces an unselected overview tab followed by a
      // selected prepare tab.
      items = items + buildNavigationItem("label.sharing.transactions", "label.sharing.transactions",
          currentNavigation.equals(SharingNavigation.SHARING_NAVIGATION_TRANSACTIONS_OVERVIEW) ? "selected" : "",
          "navigation/overviewTransactions");
      // The prepare-transaction tab and its separator are added only for a licensed session;
      // unlicensed users see just the overview tab.
      if (BookSession.getInstance().isLicensed()) {
        items = items + separator;
        items = items + buildNavigationItem("label.sharing.dossier", "sharing.aria.prepareTransaction",
            currentNavigation.equals(SharingNavigation.SHARING_NAVIGATION_TRANSACTION_DETAIL) ? "selected" : "",
            "navigation/preparedTransactions");
      }
    } else if ((currentNavigation == SharingNavigation.SHARING_NAVIGATION_CLOUD)
        || (currentNavigation == SharingNavigation.SHARING_NAVIGATION_RECOVERY_MANAGER)) {

      // Cloud and recovery manager always appear together, separated, with `selected` on whichever
      // matches `currentNavigation`.
      items = items + buildNavigationItem("sharing.label.cloud", "sharing.label.cloud",
          currentNavigation.equals(SharingNavigation.SHARING_NAVIGATION_CLOUD) ? "selected" : "", "navigation/cloud");
      items += separator;
      items += buildNavigationItem("sharing.label.recoveryManager", "sharing.label.recoveryManager",
          currentNavigation.equals(SharingNavigation.SHARING_NAVIGATION_RECOVERY_MANAGER) ? "selected" : "",
          "navigation/recoveryManager");
    } else {
      // For values not handled above, the label itself becomes the header markup without escaping,
      // and `items` stays empty.
      navigation = label;
    }

    navigation = navigation.replace("${items}", items);

    return html.replace("${titleOrNavigation}", navigation);
  }

  private String buildContentOverlay(String html, String elementId) {
    // Creates a refresh button that targets the element with id `elementId`. It is placed in
    // `${refreshSimpleUI}` only in simple-UI mode and always in `${headerAside}`.
    String content = loadTemplate("templates/sharing/sharingSimpleRefreshButtonTemplate.html");
    content = content.replace("${elementToRefresh}", elementId);

    if (ApplicationSettings.getInstance().isSimpleUi()) {
      html = html.replace("${refreshSimpleUI}", content);
    }

    html = html.replace("${headerAside}", content);

    return html;
  }

  private String buildTransactionsContent(String html, List<ILPSharingTransaction> shares) {
    // Fills `${content}` with the transaction table header labels, the rows and the toggle for
    // older transactions.
    String content = loadTemplate("templates/sharing/sharingContentTransactionsListTemplate.html");
    content = content.replace("${sharing.label.list.title}", getLocalizedText("sharing.label.list.title"));
    content = content.replace("${sharing.label.list.sender}", getLocalizedText("sharing.label.list.sender"));
    content = content.replace("${sharing.label.list.recipients}", getLocalizedText("sharing.label.list.recipients"));
    content = content.replace("${sharing.label.list.date}", getLocalizedText("sharing.label.list.date"));
    content = content.replace("${sharing.label.list.status}", getLocalizedText("sharing.label.list.status"));
    content = content.replace("${transactionListItems}", buildTransactionListItems(shares));
    content = content.replace("${sharing.label.showFormerTransactions}", getLocalizedText("sharing.label.showFormerTransactions"));

    return html.replace("${content}", content);
  }

  private String buildNavigationItem(String itemLabel, String itemAria, String itemClass, String itemCommand) {
    // `itemLabel` and `itemAria` are resource keys resolved here, `itemClass` is `selected` or
    // empty, and `itemCommand` is the navigation command inserted verbatim.
    String item = loadTemplate("templates/sharing/sharingNavigationItemTemplate.html");
    item = item.replace("${cssItem}", itemClass);
    item = item.replace("${ariaItem}", getLocalizedText(itemAria));
    item = item.replace("${labelItem}", getLocalizedText(itemLabel));

    return item.replace("${commandItem}", itemCommand);
  }

  /**
   * Builds one line per backed-up course: bold title, a colon, then the backed-up content types,
   * ending in a line break. Courses with no recorded content are skipped.
   */
  private String buildBackupCourses(SynchBackup backup) {
    StringBuilder sb = new StringBuilder(400);
    for (ILPCourseDef course : backup.getCourses()) {
      String content = buildBackupCourseTopics(course, backup);
      if (TextUtils.isEmpty(content)) {
        continue;
      }
      sb.append("<strong>");
      // The course title is appended without HTML escaping.
      sb.append(course.getTitle());
      sb.append(": ");
      sb.append("</strong>");

      sb.append(content);
      sb.append("<br>");
    }

    return sb.toString();
  }

  private String buildBackupCourseTopics(ILPCourseDef course, SynchBackup backup) {
    StringBuilder sb = new StringBuilder(200);

    // Content per course is looked up by course pk; a missing or empty map produces an empty
    // string, which the caller treats as "skip this course".
    Map<Integer, SynchBackup.SynchBackupContentType> topicsToSync = backup.getContentByCourse().get(course.getPk());

    if ((topicsToSync == null) || topicsToSync.isEmpty()) {
      return "";
    }

    for (SynchBackup.SynchBackupContentType type : topicsToSync.values()) {
      sb.append(getLocalizedText(type.getLabelKey()));
      sb.append(", ");
    }

    // Each type label is followed by ", ", and the final two characters are cut off. For example,
    // labels "Notes" and "Answers" build "Notes, Answers, ", which is returned as "Notes,
    // Answers". The map is non-empty here, so the cut never goes negative.
    return sb.substring(0, sb.length() - 2);
  }

  private String buildTransactionDetails(ILPSharingTransaction sharedTransaction) {
    // Fills the counts of user topics, notes and answers. Each count is converted with
    // `toString()`, so all three getters must return non-null values.
    String details = loadTemplate("templates/sharing/sharingSidePopTransactionInDetailTemplateTransactionDetails.html");

    details = details.replace("${sharing.label.userTopic}", getLocalizedText("sharing.label.userTopics"));
    details = details.replace("${numberUserTopics}", sharedTransaction.getNumberOfUserTopics().toString());
    details = details.replace("${sharing.label.notes}", getLocalizedText("sharing.label.notes"));
    details = details.replace("${numberNotes}", sharedTransaction.getNumberOfNotes().toString());
    details = details.replace("${sharing.label.answers}", getLocalizedText("sharing.label.answers"));
    details = details.replace("${numberAnswers}", sharedTransaction.getNumberOfAnswers().toString());

    return details;
  }

  /**
   * Produces one selectable row per member of each group, so a user who belongs to two groups
   * appears twice. Rows carry pk, unique key, escaped name and email, initials and avatar color.
   */
  private String buildIndividualsList(List<ILPGroup> groups) {

    String individualTemplate = loadTemplate("templates/sharing/sharingContentPreparedTransactionIndividualsListItemTemplate.html");

    StringBuilder sb = new StringBuilder();

    for (ILPGroup group : groups) {

      for (ILPUser user : group.getMembers()) {
        String userLine = individualTemplate;
        userLine = userLine.replace("${sharing.aria.label.user}", getLocalizedText("sharing.aria.label.user"));
        userLine = userLine.replace("${userPk}", String.valueOf(user.getPk()));
        userLine = userLine.replace("${itemUniqueKey}", user.getUniqueKey());
        userLine = userLine.replace("${userName}", escapeHtml(user.getFullname()));
        userLine = userLine.replace("${sharing.aria.label.select}", getLocalizedText("sharing.aria.label.select"));
        userLine = userLine.replace("${userAvatarColor}", getAvatarColor(user));
        userLine = userLine.replace("${userInitials}", escapeHtml(user.userInitials()));
        userLine = userLine.replace("${userEmail}", escapeHtml(user.getEmailOrUserID()));
        sb.append(userLine + "\n");
      }
    }
    return sb.toString();

  }

  /**
   * Produces one paragraph per distinct course using `formatCourseLabel`.
   */
  private String buildSimpleCourseList(List<ILPCourseDef> courses) {

    String template = loadTemplate("templates/sharing/sharingSimpleCourseListItemTemplate.html");
    StringBuilder sb = new StringBuilder();

    // Remove duplications.
    HashSet<ILPCourseDef> tempSet = new HashSet<ILPCourseDef>(courses);
    // The caller's list is cleared and refilled from the set, so duplicates are removed in place.
    // The list order becomes the `HashSet` iteration order, and the list must be modifiable.
    courses.clear();
    courses.addAll(tempSet);

    for (ILPCourseDef course : courses) {
      String courseLabel = formatCourseLabel(course);
      sb.append(template.replace("${courseFullLabel}", courseLabel) + "\n");
    }

    return sb.toString();
  }

  /**
   * Pending applicants use the same row template as accepted members.
   */
  private String buildMemberListRequests(List<ILPUser> applicants) {
    return this.buildMemberList(applicants, true);
  }

  private String buildMemberListAccepted(ILPGroup group) {
    return this.buildMemberList(group.getMembers(), true);
  }

  /**
   * Builds one row per user with pk, escaped name and email, initials and avatar color. When
   * `isCheckbox` is false, the row's checkbox is hidden with `gHidden`; when true,
   * `${hideCheckbox}` is not filled here.
   */
  private String buildMemberList(List<ILPUser> members, boolean isCheckbox) {

    String template = loadTemplate("templates/sharing/sharingSidePopGroupAdminDetailMemberListItemTemplate.html");
    StringBuilder sb = new StringBuilder();

    for (ILPUser member : members) {
      String row = template;
      row = row.replace("${label.sharing.member}", getLocalizedText("label.sharing.member"));
      row = row.replace("${memberPk}", "" + member.getPk());
      row = row.replace("${memberFullName}", escapeHtml(member.getFullname()));
      row = row.replace("${sharing.aria.label.select}", getLocalizedText("sharing.aria.label.select"));
      row = row.replace("${memberBackgroundColor}", getAvatarColor(member));
      row = row.replace("${memberInitials}", escapeHtml(member.userInitials()));
      row = row.replace("${memberEmail}", escapeHtml(member.getEmailOrUserID()));
      if (!isCheckbox) {
        row = row.replace("${hideCheckbox}", "gHidden");
      }
      sb.append(row + "\n");
    }
    return sb.toString();
  }

  private String buildGroupAdminList(List<ILPGroup> groups) {

    StringBuilder sb = new StringBuilder();

    String template = loadTemplate("templates/sharing/sharingContentGroupAdminGroupsListItemTemplate.html");

    for (ILPGroup group : groups) {

      String groupName = group.getName();

      if (StringUtils.isBlank(groupName)) {
        groupName = "";
      }

      String listItem = template.replace("${groupName}", escapeHtml(groupName));

      listItem = listItem.replace("${groupPk}", String.valueOf(group.getPk()));
      listItem = listItem.replace("${itemUniqueKey}", group.getUniqueKey());

      listItem = listItem.replace("${sharing.aria.label.selectGroup}", getLocalizedText("sharing.aria.label.selectGroup"));
      listItem = listItem.replace("${groupCreationDate}", formatGroupCreationDate(group));

      List<ILPUser> members = group.getMembers();
      String numberOfMembers = "";
      // A null member list leaves the count cell empty instead of showing 0.
      if (members != null) {
        numberOfMembers = String.valueOf(members.size());
      }

      listItem = listItem.replace("${groupNumberMembers}", numberOfMembers);

      // `getInvitees()` can fail with `ConnectException`. The failure is swallowed and the
      // application count shows "-", so the list still renders offline.
      List<ILPUser> invitees = null;
      try {
        invitees = group.getInvitees();
      } catch (ConnectException ce) {
        // Exception ignored.
      }
      String applications = (invitees != null) ? String.valueOf(invitees.size()) : "-";
      listItem = listItem.replace("${groupNumberApplications}", applications);

      // Both the status text and its CSS class come from the group's admin state.
      String statusCssClass = group.getGroupAdminState().getCssClass();

      listItem = listItem.replace("${groupStatus}", group.getGroupAdminState().getLocalizable());
      listItem = listItem.replace("${cssGroupStatus}", statusCssClass);

      sb.append(listItem + "\n");
    }

    return sb.toString();
  }

  private String buildCourseList(ILPGroup group) {
    // Builds the course rows for the member detail popup. Each row gets the course id, reference,
    // pk, unique key, formatted label, auto-accept and delete labels, and the icon URL.
    String template = loadTemplate("templates/sharing/sharingSidePopGroupMemberDetailCourseListItemTemplate.html");

    List<ILPCourseDef> grantedCourses = group.getGrantedCourses();
    StringBuilder sb = new StringBuilder();
    String iconSrc;
    for (ILPCourseDef course : grantedCourses) {
      String courseItem = template;
      courseItem = courseItem.replace("${courseId}", course.getCourseId());
      try {
        // A null result or any exception from the icon lookup yields an empty image source, so one
        // course without an icon does not break the list.
        iconSrc = ApplicationSettings.getInstance().getSymbolUrl(course, true);
        if (iconSrc == null) {
          iconSrc = "";
        }
      } catch (Exception e) {
        // Fall back to no icon if the lookup fails.
        iconSrc = "";
      }
      courseItem = courseItem.replace("${courseRef}", course.getReference());
      courseItem = courseItem.replace("${coursePk}", "" + course.getPk());
      courseItem = courseItem.replace("${itemUniqueKey}", course.getUniqueKey());

      String courseLabel = formatCourseLabel(course);

      courseItem = courseItem.replace("${courseFullLabel}", courseLabel);
      courseItem = courseItem.replace("${sharing.label.list.autoAccept}", getLocalizedText("sharing.label.list.autoAccept"));
      courseItem = courseItem.replace("${sharing.aria.list.deleteItem}", getLocalizedText("sharing.aria.list.deleteItem"));
      courseItem = courseItem.replace("${srcIconImage}", iconSrc);

      sb.append(courseItem + "\n");
    }

    return sb.toString();
  }

  private String buildGroupMemberList(List<ILPGroup> groups) {

    StringBuilder sb = new StringBuilder();

    String template = loadTemplate("templates/sharing/sharingContentGroupMemberGroupsListItemTemplate.html");

    for (ILPGroup group : groups) {

      String groupName = group.getName();

      if (StringUtils.isBlank(groupName)) {
        groupName = "";
      }

      String listItem = template.replace("${groupName}", escapeHtml(groupName));

      listItem = listItem.replace("${sharing.aria.label.selectGroup}", getLocalizedText("sharing.aria.label.selectGroup"));

      listItem = listItem.replace("${groupPk}", String.valueOf(group.getPk()));
      listItem = listItem.replace("${itemUniqueKey}", group.getUniqueKey());
      listItem = listItem.replace("${sharing.aria.label.selectGroup}", getLocalizedText("sharing.aria.label.selectGroup"));
      listItem = listItem.replace("${groupAdminFullName}", group.getAdmin() == null ? "" : escapeHtml(getAdminFullName(group)));
      listItem = listItem.replace("${groupAdminEmail}", group.getAdmin() == null ? "" : escapeHtml(group.getAdmin().getEmailOrUserID()));

      String statusCssClass = group.getGroupMemberState().getCssClass();

      listItem = listItem.replace("${groupStatus}", group.getGroupMemberState().getLocalizable());
      listItem = listItem.replace("${cssGroupStatus}", statusCssClass);

      sb.append(listItem + "\n");
    }

    return sb.toString();
  }

  private String buildDslCourseList(List<ILPCourseDef> courses) {
    // Builds the editable course entries of the group admin popup. Null ids and references become
    // empty strings, and icon failures fall back to no icon, matching the dropdown builder.
    String template = loadTemplate("templates/sharing/sharingDSLCourseItemTemplate.html");

    StringBuilder sb = new StringBuilder();

    for (ILPCourseDef course : courses) {

      String courseItem = template;
      courseItem = courseItem.replace("${coursePk}", String.valueOf(course.getPk()));
      String courseId = course.getCourseId();
      if (courseId == null) {
        courseId = "";
      }
      courseItem = courseItem.replace("${courseId}", courseId);
      String courseReference = course.getReference();
      if (courseReference == null) {
        courseReference = "";
      }
      courseItem = courseItem.replace("${courseRef}", courseReference);
      String iconSrc;
      try {
        iconSrc = ApplicationSettings.getInstance().getSymbolUrl(course, true);
        if (iconSrc == null) {
          iconSrc = "";
        }
      } catch (Exception e) {
        // Fall back to no icon if the lookup fails.
        iconSrc = "";
      }
      courseItem = courseItem.replace("${srcIconImage}", iconSrc);
      String courseLabel = formatCourseLabel(course);
      courseItem = courseItem.replace("${courseFullLabel}", courseLabel);
      courseItem = courseItem.replace("${portalV2.aria.list.deleteItem}", getLocalizedText("portalV2.aria.list.deleteItem"));

      sb.append(courseItem + "\n");
    }

    return sb.toString();
  }

  private String buildSharingList(ILPSharingTransaction transaction) {
    // Builds the rows of the compose form, one per sharing, with an icon class supplied by the
    // controller, a title link, the course title and a delete label.
    String template = loadTemplate("templates/sharing/sharingContentPreparedTransactionSharingListItemTemplate.html");

    StringBuilder sb = new StringBuilder();

    ForeignCollection<ILPSharing> sharings = transaction.getSharings();

    Set<ILPExercise> tempSet = new HashSet<ILPExercise>();
    ILPExercise exercise;

    // Answer sharings are folded per exercise: only the first answer of each exercise is listed.
    // For example, three answers to two questions of one exercise yield one row, while topic and
    // note sharings are always listed.
    for (ILPSharing sharing : sharings) {

      if (sharing.getAnswer() != null) {
        exercise = sharing.getAnswer().getQuestion().getExercise();
        if (tempSet.contains(exercise)) {
          continue;
        }
        tempSet.add(exercise);
      }

      String sharingLine = template;
      String shareCssClass = getSharingController().sharingCssClass(sharing);
      sharingLine = sharingLine.replace("${cssIconSharingType}", shareCssClass);
      sharingLine = sharingLine.replace("${sharingPk}", String.valueOf(sharing.getPk()));
      sharingLine = sharingLine.replace("${itemUniqueKey}", String.valueOf(sharing.getUniqueKey()));
      String shareTitle = sharing.getTitle();

      // A null title leaves `${sharingTitle}` unfilled. Otherwise the escaped title is wrapped in
      // a link built by `buildSharingNavigationLink`.
      if (shareTitle != null) {
        String shareLink = buildSharingNavigationLink(sharing);
        sharingLine = sharingLine.replace("${sharingTitle}", String.format("<a class='itemLink' href='%s'>%s</a>", shareLink, escapeHtml(shareTitle)));
      }

      sharingLine = sharingLine.replace("${courseTitle}", sharing.getCourseTitle());

      String deleteItemMsg = getLocalizedText("portalV2.aria.list.deleteItem");
      sharingLine = sharingLine.replace("${portalV2.aria.list.deleteItem}", deleteItemMsg);
      sb.append(sharingLine + "\n");
    }

    return sb.toString();
  }

  private String buildSharingListSidePop(ILPSharingTransaction transaction) {

    StringBuilder sb = new StringBuilder();

    String template = loadTemplate("templates/sharing/sharingSidePopTransactionSharingListItemTemplate.html");

    ForeignCollection<ILPSharing> sharings = transaction.getSharings();

    Set<ILPExercise> tempSet = new HashSet<ILPExercise>();
    ILPExercise exercise;

    for (ILPSharing sharing : sharings) {

      if (sharing.getAnswer() != null) {
        exercise = sharing.getAnswer().getQuestion().getExercise();
        if (tempSet.contains(exercise)) {
          continue;
        }
        tempSet.add(exercise);
      }

      String sharingLine = template;
      sharingLine = sharingLine.replace("${cssIconSharingType}", sharing.getSharedModelType().getCssClass());

      String shareTitle = sharing.getTitle();

      if (shareTitle != null) {
        String shareLink = buildSharingNavigationLink(sharing);
        sharingLine = sharingLine.replace("${sharingTitle}", String.format("<a class='itemLink' href='%s'>%s</a>", shareLink, escapeHtml(shareTitle)));
      }

      // Only topic, note and answer types have a label; for any other type `${sharingType}` is not
      // filled.
      String sharedModelLabel = getSharedModelLabel(sharing.getSharedModelType());
      if (sharedModelLabel != null)
        sharingLine = sharingLine.replace("${sharingType}", sharedModelLabel);

      sharingLine = sharingLine.replace("${courseTitle}", sharing.getCourseTitle());
      sb.append(sharingLine + "\n");
    }

    return sb.toString();
  }

  private String buildSharingNavigationLink(ILPSharing sharing) {

    String link = "http://localhost/sharing/navigate?transactionPk=" + sharing.getSharingTransaction().getPk();

    if (sharing.getTopic() != null) {
      return link + "&topicPk=" + sharing.getTopic().getPk();
    } else if (sharing.getNote() != null) {
      return link + "&notePk=" + sharing.getNote().getPk();
    } else if (sharing.getAnswer() != null) {
      return link + "&exercisePk=" + sharing.getAnswer().getQuestion().getExercise().getPk();
    } else {
      // A sharing with none of the three targets is logged and gets an empty link.
      log.error("Undefined sharing type to build a navigation link: " + sharing);
    }

    return "";
  }

  private String buildDropdownCourseItems(List<ILPCourseDef> courses) {

    StringBuilder sb = new StringBuilder();

    String dropdownItemTemplate = loadTemplate("templates/sharing/sharingDropdownCourseItemTemplate.html");

    for (ILPCourseDef course : courses) {

      String dropdownItem = dropdownItemTemplate;

      String coursePkStr = String.valueOf(course.getPk());
      if (coursePkStr == null) {
        coursePkStr = "";
      }
      dropdownItem = dropdownItem.replace("${coursePk}", coursePkStr);

      String iconSrc;
      try {
        iconSrc = ApplicationSettings.getInstance().getSymbolUrl(course, true);
        if (iconSrc == null) {
          iconSrc = "";
        }
      } catch (Exception e) {
        // Fall back to no icon if the lookup fails.
        iconSrc = "";
      }
      dropdownItem = dropdownItem.replace("${srcIconImage}", iconSrc);

      String courseLabel = formatCourseLabel(course);
      dropdownItem = dropdownItem.replace("${courseFullLabel}", courseLabel);

      sb.append(dropdownItem + "\n");
    }
    return sb.toString();
  }

  private String buildDropdownGroupItems(List<ILPGroup> groups) {

    String dropdownItemTemplate = loadTemplate("templates/sharing/sharingDropdownGroupItemTemplate.html");
    StringBuilder sb = new StringBuilder();

    for (ILPGroup group : groups) {

      String dropdownItem = dropdownItemTemplate;

      dropdownItem = dropdownItem.replace("${id}", String.valueOf(group.getPk()));

      String name = group.getName();
      if (name != null) {
        dropdownItem = dropdownItem.replace("${groupName}", escapeHtml(name));
      }

      sb.append(dropdownItem + "\n");
    }

    return sb.toString();
  }

  /**
   * Lists the groups already attached to the transaction.
   */
  private String buildGroupItems(ILPSharingTransaction transaction, boolean deletable) {
    return this.buildGroupsListItems(transaction.getGroups(), deletable);
  }

  /**
   * Renders exactly the groups passed in; the compose form uses this because its recipient list
   * may be narrowed to a single group.
   */
  private String buildGroupItemsList(ILPSharingTransaction transaction, List<ILPGroup> groups, boolean deletable) {
    return this.buildGroupsListItems(groups, deletable);
  }

  private String buildGroupsListItems(List<ILPGroup> groups, boolean isDeletable) {
    // Builds one row per group with group id, pk, unique key and escaped name. `isDeletable`
    // decides whether the delete control is visible (empty class) or hidden (`pHidden`).
    String template = loadTemplate("templates/sharing/sharingContentPreparedTransactionGroupsListItemTemplate.html");
    StringBuilder sb = new StringBuilder();

    for (ILPGroup group : groups) {
      String item = template;
      item = item.replace("${id}", group.getGroupID());

      item = item.replace("${groupPk}", String.valueOf(group.getPk()));
      item = item.replace("${itemUniqueKey}", group.getUniqueKey());
      item = item.replace("${groupName}", group.getName() == null ? "" : escapeHtml(group.getName()));
      item = item.replace("${portalV2.aria.list.deleteItem}", getLocalizedText("portalV2.aria.list.deleteItem"));

      if (isDeletable) {
        item = item.replace("${cssHiddenDeleteItem}", "");
      } else {
        item = item.replace("${cssHiddenDeleteItem}", "pHidden");
      }

      sb.append(item + "\n");
    }
    return sb.toString();
  }

  private String buildTransactionListItems(List<ILPSharingTransaction> sharedTransactions) {
    // Builds one row per transaction with type icon, title, sender details, recipient group names,
    // date, raw date in milliseconds, and status.
    String template = loadTemplate("templates/sharing/sharingContentTransactionsListItemTemplate.html");

    StringBuilder sb = new StringBuilder();

    for (ILPSharingTransaction sts : sharedTransactions) {
      // Each transaction is built in its own try block. A failure skips only that row and logs a
      // warning with the title, and the other rows still render.
      try {
        String item = template;

        item = item.replace("${cssIconTransaction}", sts.getTransactionType().getCssClass());

        if (sts != null) {
          item = item.replace("${transactionPk}", "" + sts.getPk());
          item = item.replace("${itemUniqueKey}", sts.getUniqueKey());
          String transactionTitle = sts.getTitle();
          if (transactionTitle != null) {
            item = item.replace("${transactionTitle}", escapeHtml(transactionTitle));
          }
          ILPUser sender = sts.getOwner();
          if (sender != null) {
            String senderAvatarColor = getAvatarColor(sender);
            if (senderAvatarColor != null) {
              item = item.replace("${senderAvatarColor}", senderAvatarColor);
            }
            String senderInitials = sender.userInitials();
            if (senderInitials != null) {
              item = item.replace("${senderInitials}", escapeHtml(senderInitials));
            }
            String senderFullName = sender.getFullname();
            if (senderFullName != null) {
              item = item.replace("${senderFullName}", escapeHtml(senderFullName));
            }
            String senderEmail = sender.getEmailOrUserID();
            if (senderEmail != null) {
              item = item.replace("${senderEmail}", escapeHtml(senderEmail));
            }
          }
          // Recipient group names are escaped and each is followed by a line break, giving one
          // name per line in the cell.
          List<ILPGroup> groups = sts.getGroups();
          StringBuilder groupNames = new StringBuilder();
          if (groups != null) {
            for (ILPGroup group : groups) {
              groupNames.append(escapeHtml(group.getName()));
              groupNames.append("<br>");
            }
          }
          item = item.replace("${simpleUserGroupListItems}", groupNames.toString());

          // The formatted date is shown to the user, while the millisecond value of the same
          // creation date is stored next to it as a raw number.
          item = item.replace("${transactionDate}", formatTransactionDate(sts));
          item = item.replace("${transactionDateInMs}", "" + sts.getCreationDate().getMillis());
          item = item.replace("${cssTransactionStatus}", sts.getTransactionState().getCssClass());
          item = item.replace("${transactionStatus}", sts.getTransactionState().getLocalizable());
          sb.append(item + "\n");
        }
      } catch (Exception e) {
        log.warn("Could not build entry for transaction: " + sts.getTitle());
      }
    }

    return sb.toString();
  }

  private String getSharedModelLabel(ILPSharing.SharedModelType sharedModelType) {

    switch (sharedModelType) {
      case SHARED_MODEL_TYPE_USER_TOPIC:
        return getLocalizedText("sharing.label.userTopic");
      case SHARED_MODEL_TYPE_NOTE:
        return getLocalizedText("sharing.label.note");
      case SHARED_MODEL_TYPE_ANSWER:
        return getLocalizedText("sharing.label.answer");
      default:
        return null;
    }
  }

  @Override
  protected String getLayoutTemplate() {
    return loadTemplate("templates/sharing/sharingStructureTemplate.html");
  }

  private String formatGroupCreationDate(ILPGroup group) {
    return this.formatDate(group.getCreationDate());
  }

  private String getAvatarColor(ILPUser user) {

    String avatar = user.getAvatar();

    return TextUtils.isBlankString(avatar) ? "a45f87" : avatar;
  }

  private String formatTransactionDate(ILPSharingTransaction sts) {
    return this.formatDate(sts.getCreationDate());
  }

  private String formatDate(org.joda.time.DateTime dateTime) {
    // Formats as two-digit day, month, four-digit year, then 24-hour hours and minutes, separated
    // as "dd.MM.yyyy HH:mm". A null `dateTime` is dereferenced, so callers must pass a date.
    return dateTime.toString("dd.MM.yyyy HH:mm");
  }

  private String getAdminFullName(ILPGroup group) {
    // Callers must ensure the group has an admin; the result may still be null when the admin has
    // no full name.
    return group.getAdmin().getFullname();
  }

  private String formatCourseLabel(ILPCourseDef course) {

    String courseTitle = course.getTitle();
    if (courseTitle == null) {
      courseTitle = "";
    }
    String courseEdition = "";
    Integer courseEditionNr = course.getEdition();
    if (courseEditionNr != null) {
      courseEdition = courseEditionNr + ". " + getLocalizedText("label.course.edition");
    }

    String courseMandantId = course.getMandantId();
    if (courseMandantId == null) {
      courseMandantId = "";
    }

    return courseTitle + ", " + courseEdition + ", " + courseMandantId;
  }

  private String buildInfoBox(String html, String title, String message, String level) {
    // Shortcut for a plain message box without close option or action links; `level` is the
    // message state value, such as `info`.
    return this.buildMessageBox(html, title, message, level, false, null);
  }

  private static String escapeHtml(String value) {
    // Null passes through as null, so callers that feed the result to `String.replace` check for
    // null first, since `replace` throws on a null replacement.
    return value == null ? null : StringEscapeUtils.escapeHtml4(value);
  }
}
