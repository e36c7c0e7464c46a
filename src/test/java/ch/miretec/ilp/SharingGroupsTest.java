package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPGroup;

import org.junit.Test;

/**
 * Groups from the sharing tab, each user in turn on this device with a cloud identity and key of their own:
 * the admin creates groups up to the licence's limit, two users ask to join with the invite codes,
 * the admin accepts one and rejects the other (whose request is gone then), the member leaves, and the
 * admin deletes a group. On a new device the rejected user finds no group, the admin finds hers, as
 * the member's copy of it lies apart.
 */
public class SharingGroupsTest extends CloudJobs {

	@Test
	public void groupsAreCreatedWithinTheLimitJoinedAnsweredLeftAndDeleted() throws Exception {
		Activity activity = startOnline("anna@example.com");
		step(activity, "link:http://sharing/navigation/groupAdmin");
		ILPGroup tenth = createGroup(activity, "Klasse 10");
		ILPGroup eleventh = createGroup(activity, "Klasse 11");
		String inviteCode = tenth.getInviteCode();
		String limit = step(activity, "link:http://sharing/detail/createGroupView") + scripts(activity);
		assertTrue(limit, limit.contains("Sie haben die Höchstzahl an Gruppen erreicht."));
		String cloud = s3Listing("");
		assertTrue(cloud, cloud.contains("invitations/" + tenth.getInviteCode() + ".xml") && cloud.contains("groupinfo/" + eleventh.getGroupID() + ".xml"));

		String bert = switchTo(activity, "bert@example.com");
		askToJoin(activity, tenth);
		String cora = switchTo(activity, "cora@example.com");
		askToJoin(activity, eleventh);

		String anna = switchTo(activity, "anna@example.com");
		answer(activity, tenth, "acceptInvitees");
		answer(activity, eleventh, "rejectInvitees");
		cloud = s3Listing("");
		assertTrue(cloud, cloud.contains("users/" + bert + "/sharing/grants/" + tenth.getGroupID() + "_invitation_grant.xml"));
		assertTrue(cloud, cloud.contains("groupmembers/" + tenth.getGroupID() + "/" + bert + ".xml"));
		assertTrue(cloud, cloud.contains("users/" + cora + "/sharing/rejections/" + eleventh.getGroupID() + "_user_rejection.xml"));
		assertFalse(cloud, cloud.contains("users/" + anna + "/sharing/invites/" + tenth.getInviteCode() + "/" + bert));
		assertFalse(cloud, cloud.contains("users/" + anna + "/sharing/invites/" + eleventh.getInviteCode() + "/" + cora));
		scripts(activity);
		step(activity, "link:http://sharing/detail/groupView?group=" + eleventh.getPk());
		String pending = scripts(activity);
		assertTrue(pending, pending.contains("admin/deleteGroup") && !pending.contains("name=\"users\""));

		switchTo(activity, "bert@example.com");
		step(activity, "link:http://sharing/navigation/groupMember");
		assertEquals(ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED, BookRepository.getInstance().findGroupByPk("" + tenth.getPk()).getGroupMemberState());
		cloud = s3Listing("");
		assertTrue(cloud, cloud.contains("users/" + bert + "/sharing/groupinfo/" + tenth.getGroupID() + ".xml")
				&& cloud.contains("users/" + anna + "/sharing/groupinfo/" + tenth.getGroupID() + ".xml"));
		step(activity, "link:http://sharing/detail/groupView?group=" + tenth.getPk());
		assertTrue(scripts(activity).contains("href=\"http://sharing/member/leaveGroup?groups=" + tenth.getPk() + "\""));
		step(activity, "link:http://sharing/member/leaveGroup?groups=" + tenth.getPk());
		assertEquals(ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_LEFT, BookRepository.getInstance().findGroupByPk("" + tenth.getPk()).getGroupMemberState());

		switchTo(activity, "anna@example.com");
		step(activity, "link:http://sharing/detail/groupView?group=" + eleventh.getPk());
		assertTrue(scripts(activity).contains("href=\"http://sharing/admin/deleteGroup?groups=" + eleventh.getPk() + "\""));
		step(activity, "link:http://sharing/admin/deleteGroup?groups=" + eleventh.getPk());
		cloud = s3Listing("");
		assertFalse(cloud, cloud.contains("invitations/" + eleventh.getInviteCode()) || cloud.contains("groupinfo/" + eleventh.getGroupID()));
		assertNull(BookRepository.getInstance().findGroupByPk("" + eleventh.getPk()));

		// a new device, without the groups: the rejected user finds none, the admin her group as she made it
		switchTo(activity, "cora@example.com");
		for (ILPGroup group : BookRepository.getInstance().findAllGroups()) {
			BookRepository.getInstance().deleteGroup(group);
		}
		step(activity, "link:http://sharing/navigation/groupMember");
		assertTrue(BookRepository.getInstance().findAllGroups().isEmpty());
		switchTo(activity, "anna@example.com");
		step(activity, "link:http://sharing/navigation/groupAdmin");
		ILPGroup again = BookRepository.getInstance().findGroupByGroupId(tenth.getGroupID());
		assertEquals(inviteCode, again.getInviteCode());
		assertEquals(anna, again.getAdmin().getCloudID());
	}
}
