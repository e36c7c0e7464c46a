package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.sharing.SharingManager;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Sharing from the sharing tab: the admin accepts a member into the group and shares a note with the
 * group in a sending; the member finds the group and the sending among the incoming ones and accepts
 * it, which brings the note to the member.
 */
public class SharingTransactionsTest extends CloudJobs {

	@Test
	public void aNoteSentToTheGroupIsAcceptedByAMember() throws Exception {
		Activity activity = startOnline("anna@example.com");
		ILPGroup group = createGroup(activity, "Klasse 10");
		switchTo(activity, "bert@example.com");
		askToJoin(activity, group);
		String anna = switchTo(activity, "anna@example.com");
		answer(activity, group, "acceptInvitees");
		ILPTopic topic = firstTopic();
		ILPNote note = note(topic, "Belege zehn Jahre aufbewahren");
		SharingManager.getInstance().shareNotes(Arrays.asList(note));
		String page = step(activity, "link:http://sharing/navigation/preparedTransactions");
		assertTrue(page, page.contains("Belege") || page.contains("Ablage"));
		step(activity, "link:http://sharing/admin/sendTransaction?groups=" + value(page, "groups") + "&title=Ablage&message=Bitte%20lesen");
		String cloud = s3Listing("users/" + anna + "/sharing/groups/" + group.getGroupID() + "/transactions/");
		assertTrue(cloud, cloud.contains("notes.xml"));

		switchTo(activity, "bert@example.com");
		// the member's own device holds none of the sender's rows; the member takes the group's grant with the sendings
		for (ILPSharingTransaction sent : BookRepository.getInstance().findAllSharingTransactions()) {
			PersistenceManager.getInstance().getSharingDao().delete(sent.getSharings());
			PersistenceManager.getInstance().getSharingTransactionDao().delete(sent);
		}
		PersistenceManager.getInstance().getNoteDao().delete(note);
		page = step(activity, "link:http://sharing/navigation/transactions");
		Matcher incoming = Pattern.compile("href=\"(http://sharing/detail/transactionView\\?transaction=\\d+)\"").matcher(page);
		assertTrue(page, incoming.find());
		scripts(activity);
		step(activity, "link:" + incoming.group(1));
		Matcher accept = Pattern.compile("href=\"(http://sharing/member/acceptTransaction\\?transaction=\\d+)\"").matcher(scripts(activity));
		assertTrue(accept.find());
		step(activity, "link:" + accept.group(1));
		ILPNote received = BookRepository.getInstance().findTopicNoteByKey(topic, "n1");
		assertNotNull(received);
		assertEquals("Belege zehn Jahre aufbewahren", received.getText());
	}
}
