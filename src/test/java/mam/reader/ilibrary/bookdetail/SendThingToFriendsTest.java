/*
 * Tests recommending a book to a followed user from its detail screen. The test picks user 1 in
 * the people list and sends. It checks that an empty message keeps the message screen open, then
 * types one and sends. It hands the message screen's result back to the people screen by hand and
 * waits until the stub server records one recommendation to user 1.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import stubserver.BookRoutes;

/** A book recommended from its detail screen to a followed user, with a message; an empty message is not sent. */
@RunWith(AppTestRunner.class)
public class SendThingToFriendsTest {

	@Test
	public void aRecommendationWithAMessageReachesTheChosenFriend() throws Exception {
		int bookId = BookRoutes.addBook("Buku Rekomendasi", "pdf", 1, 1);
		BookDetail detail = BookDetailTest.openFromMainScreen("token-dewi-4", bookId, "pdf");
		// Stores the id of the signed-in reader, matching the 4 in the token.
		app().getPrefs().edit().putInt("user_id", 4).commit();
		detail.recommendBook(null);
		SendThingToFriends send = launch(SendThingToFriends.class, nextStarted(detail));
		ListView people = send.findViewById(R.id.send_thing_to_friends_lvPeople);
		waitFor(() -> people.getAdapter() != null && people.getAdapter().getCount() > 0);
		int row = 0;
		while (send.adapter.getItem(row).getId() != 1) row++;
		send.onFollowClick(row);
		send.send(null);
		Intent write = nextStarted(send);
		AddRecommendationMessage message = launch(AddRecommendationMessage.class, write);
		// Sending with an empty message must leave the screen open.
		message.send(null);
		assertEquals(false, message.isFinishing());
		((EditText) message.findViewById(R.id.add_recommendation_message_etMsg)).setText("Wajib dibaca!");
		message.send(null);
		// Delivers the message screen's result code and intent to the people screen as an activity
		// result; that delivery is what sends the recommendation.
		shadowOf(send).receiveResult(write, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
		waitFor(() -> BookRoutes.recommendationsTo(1, bookId) == 1);
	}
}
