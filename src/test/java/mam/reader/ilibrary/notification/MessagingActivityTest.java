/*
 * Opens a conversation the way the inbox does and runs it against the shared stub server: live
 * receipt, sending, reporting, blocking, paging older messages, and empty or refused sends.
 * openConversation signs the reader in, builds the landing screen, clicks the inbox's first
 * conversation and launches MessagingActivity with the captured intent. For that reason each test
 * must first seed messages from exactly one partner, so that the inbox count reaches one.
 */
package mam.reader.ilibrary.notification;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import stubserver.BookRoutes;
import stubserver.FeedRoutes;
import stubserver.StubServer;

/** A conversation opened from the inbox. */
@RunWith(AppTestRunner.class)
public class MessagingActivityTest {

	/**
	 * Returns a TextView's current text as a String, so waitFor conditions can poll the report and
	 * block tab labels.
	 */
	static String text(MessagingActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Signed in as the reader, the conversation with the partner's message opened from the inbox. */
	static MessagingActivity openConversation(int reader) throws Exception {
		// Writes the reader's token and id synchronously, so the landing screen's requests already
		// run as this reader.
		app().getPrefs().edit().putString("access_token", "token-reader-" + reader).putInt("user_id", reader).commit();
		app().setLoggedIn(true);
		LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, new Intent()).setup().get();
		MainNotificationFragment found = null;
		for (Fragment fragment : landing.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MainNotificationFragment) found = (MainNotificationFragment) fragment;
		}
		final MainNotificationFragment main = found;
		// The wait expects exactly one conversation, which is why every caller seeds messages from
		// a single partner.
		waitFor(() -> main.inboxFragment.adapter != null && main.inboxFragment.adapter.getCount() == 1);
		main.inboxFragment.listView.performItemClick(null, 1, 0);
		// launch starts MessagingActivity from the very intent the inbox click produced, with the
		// partner extra it carries.
		return launch(MessagingActivity.class, nextStarted(landing));
	}

	@Test
	public void talksLiveAndReportsAndBlocksThePartner() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Chatting Reader");
		FeedRoutes.sendMessage(s, 3, reader, "Halo, sudah baca bukunya?");
		final MessagingActivity chat = openConversation(reader);

		// the conversation so far, and the screen listening for Sari's next message
		waitFor(() -> chat.adapter.getCount() == 1 && FeedRoutes.messagingListeners(s, 3, reader) > 0);
		assertEquals("Halo, sudah baca bukunya?", chat.adapter.getItem(0).getContent().getMessage());

		// send a reply
		((EditText) chat.findViewById(R.id.messaging_etMessage)).setText("Sudah, bagus sekali");
		chat.findViewById(R.id.messaging_btnSend).performClick();
		// The reply is checked on the server side as the last message from the reader to user 3.
		waitFor(() -> "Sudah, bagus sekali".equals(FeedRoutes.lastMessage(s, reader, 3)));

		// Sari's answer arrives live
		FeedRoutes.sendMessage(s, 3, reader, "Nanti kita diskusi ya");
		// A count of 3 means the first message, the reply and the live answer; the answer sits at
		// index 2, so the list runs oldest first.
		waitFor(() -> chat.adapter.getCount() == 3);
		assertEquals("Nanti kita diskusi ya", chat.adapter.getItem(2).getContent().getMessage());

		// report and block her: the server's status comes back on the tabs
		waitFor(() -> text(chat, R.id.messaging_tab_block_text).equals("Block") && text(chat, R.id.messaging_tab_report_text).equals("Report"));
		((android.view.View) chat.findViewById(R.id.messaging_tab_report_icon).getParent()).performClick();
		// The report tab is clicked through the icon's parent view, and the label changes once the
		// server's status comes back.
		waitFor(() -> text(chat, R.id.messaging_tab_report_text).equals("Reported"));
		// Blocking goes through a separate view, and the block tab label follows the server in the
		// same way.
		chat.findViewById(R.id.messaging_block).performClick();
		waitFor(() -> text(chat, R.id.messaging_tab_block_text).equals("Blocked"));
	}

	@Test
	public void earlierMessagesStayInViewWhenTheyArrive() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Long Talk Reader");
		// Twelve messages are sent, from "Pesan 1" to "Pesan 12", so the first page cannot hold
		// them all.
		for (int i = 1; i <= 12; i++) FeedRoutes.sendMessage(s, 3, reader, "Pesan " + i);
		final MessagingActivity chat = openConversation(reader);
		// The first page shows 10 messages, and loading turns false once that request has
		// finished.
		waitFor(() -> chat.adapter.getCount() == 10 && !chat.loading);
		chat.findViewById(R.id.messaging_tvLoadMore).performClick();
		// Load more adds the remaining 2 older messages, for 12 in all.
		waitFor(() -> chat.adapter.getCount() == 12 && !chat.loading);
		// The two older messages go in at indices 0 and 1, and the list smooth-scrolls to index 1
		// ("Pesan 2"), keeping the earlier top message, "Pesan 3", just below it.
		assertEquals("Pesan 2", chat.adapter.getItem(shadowOf(chat.messageList).getSmoothScrolledPosition()).getContent().getMessage());
	}

	@Test
	public void sendsNothingEmptyAndTakesBackAMessageTheServerRefuses() throws Exception {
		final StubServer s = StubServer.shared();
		final int reader = BookRoutes.addReader("Blocked Reader");
		final int partner = BookRoutes.addReader("Blocking Partner");
		// The partner's message comes first so the inbox lists the conversation; the block
		// follows, so the reader's sends are refused.
		FeedRoutes.sendMessage(s, partner, reader, "Jangan kirim lagi");
		FeedRoutes.block(s, partner, reader);
		final MessagingActivity chat = openConversation(reader);
		waitFor(() -> chat.adapter.getCount() == 1);

		// an empty message is not sent
		chat.findViewById(R.id.messaging_btnSend).performClick();
		// No wait is needed here, because an empty input adds nothing to the list.
		assertEquals(1, chat.adapter.getCount());

		// the partner has blocked the reader: the message leaves the list and returns to the input
		final EditText input = (EditText) chat.findViewById(R.id.messaging_etMessage);
		input.setText("Maaf ya");
		chat.findViewById(R.id.messaging_btnSend).performClick();
		// Both conditions must hold together: the refused text is back in the input and the list
		// has dropped back to the one received message.
		waitFor(() -> input.getText().toString().equals("Maaf ya") && chat.adapter.getCount() == 1);
		// The server has stored nothing from the reader to the partner.
		assertEquals(null, FeedRoutes.lastMessage(s, reader, partner));
	}
}
