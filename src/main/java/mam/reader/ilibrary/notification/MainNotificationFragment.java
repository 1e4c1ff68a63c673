/*
 * Hosts a two-page pager, with notifications at position 0 and the inbox at position 1, and routes
 * taps from those child fragments to the matching screen. onCreateView builds both children,
 * registers this fragment as their listener and wires the tab views. Page changes go through
 * selectTab, which recolours the tab labels, logs an analytics event and loads a tab's first page
 * if it is marked unloaded. onItemClicked sorts notification taps by feed id, action type and data
 * class; feed entries are first fetched in loadFeedDetail. The host activity must implement
 * RefreshListener, which receives the children's loading and loaded signals.
 */
package mam.reader.ilibrary.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.TabPagerAdapter;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.SynopsisActivity;
import mam.reader.ilibrary.donation.DonationDetailAct;
import mam.reader.ilibrary.donation.DonationDetailActVirtual;
import mam.reader.ilibrary.donation.UnverifiedDonationFragment;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.feed.FeedDetailActivityActivity;
import mam.reader.ilibrary.model.review.BookEntry;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.message.InboxMessage;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.notification.ActionType;
import mam.reader.ilibrary.model.notification.NotificationItem;
import mam.reader.ilibrary.model.donation.DonationConfirmation;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.feed.Feed;
import mam.reader.ilibrary.model.feed.FeedEntry;
import mam.reader.ilibrary.model.feed.StatusItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.model.user.UserResponse;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.SmartViewPager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainNotificationFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
	UnverifiedDonationFragment.ConfirmationSelectListener, InboxFragment.InboxCallback, NotificationFragment.NotificationListener{

	public interface RefreshListener {

		void onNotificationsRefreshRequested();

		void onInboxRefreshRequested();
	}

	/**
	 * Taken from the host activity in onAttach; the loading and loaded callbacks forward to it.
	 */
	RefreshListener listener;
	NotificationFragment notificationFragment;
	InboxFragment inboxFragment;
	TabPagerAdapter adapter;
	SmartViewPager pager;
	ArrayList<Fragment> fragments;
	String[] titles;
	View rootView;
	
	View notificationTab;
	View inboxTab;
	
	/**
	 * Indexed by pager position, in the same order the fragments are added in onCreateView.
	 */
	int[] tabTextIds = new int[] { R.id.main_notification_fragment_tab_notif_text,
			R.id.main_notification_fragment_tab_inbox_text };
	/**
	 * Indexed by pager position. Both tabs load their first page when their views are made;
	 * refreshAll reloads both tabs regardless.
	 */
	boolean[] tabLoaded = new boolean[] { true, true };
	AksaramayaApp app;
	
	public void onInboxLoading() {
		listener.onNotificationsRefreshRequested();
		
	}
	
	/**
	 * Greys every tab label, then colours the one at position. Position must be 0 or 1, since it
	 * indexes tabTextIds and tabLoaded. The flag is set after the check, so each tab triggers its
	 * first-page load at most once through here.
	 */
	public void selectTab(int position) {
		for (int i = 0; i < tabTextIds.length; i++) {
			((MocoTextView) rootView.findViewById(tabTextIds[i])).setTextColor(getResources().getColor(R.color.deactive));
		}
		((MocoTextView) rootView.findViewById(tabTextIds[position])).setTextColor(getResources().getColor(R.color.base_color));
		trackTab(position);
		if (!tabLoaded[position]) {
			if (position == 0) {
				notificationFragment.loadNextPage();
			}else{
				inboxFragment.loadInbox();
			}
		}
		tabLoaded[position] = true;
	}

	/**
	 * Sends the book's fields, the recommendation message and the recipients as separate extras.
	 */
	void openSynopsis(String message, BookItem book, ArrayList<User> recipients){
		Intent synopsis = new Intent(getActivity(), SynopsisActivity.class);
		synopsis.putExtra("actionType", ActionType.RECOMMEND);
		synopsis.putExtra("message", message);
		synopsis.putExtra("bookId", book.getBook().getId());
		synopsis.putExtra("extension", book.getBook().getExtension());
		synopsis.putExtra("title", book.getBook().getTitle());
		synopsis.putExtra("desc", book.getBook().getDescription());
		synopsis.putExtra("coverUrl", book.getBook().getCover());
		synopsis.putExtra("authors", book.getAuthors());
		synopsis.putExtra("authorNames", book.getBook().getAuthors());
		synopsis.putExtra("recipients", recipients);
		getActivity().startActivity(synopsis);
	}

	/**
	 * Opens the detail as a plain book: from home, not an e-library book, not from the current
	 * tab, with library id 0.
	 */
	void openBookDetail(BookItem book) {
		Intent bookDetail = new Intent(getActivity(), BookDetail.class);
		bookDetail.putExtra("bookId", book.getBook().getId());
		bookDetail.putExtra("extension", book.getBook().getExtension());
		bookDetail.putExtra(BookDetail.FROM_WHERE, BookDetail.FROM_HOME);
		bookDetail.putExtra(BookDetail.IS_EPUSTAKA_BOOK, false);
		bookDetail.putExtra(BookDetail.FROM_CURRENT_TAB, false);
		bookDetail.putExtra(BookDetail.LIBRARY_ID, 0);
		startActivity(bookDetail);
	}
		
	@Override
	public void onItemClicked(NotificationItem notif) {
		// Null data, or data of a class no branch matches, opens nothing unless the feed id is
		// set.
		Object obj = notif.getData();
		// an action that points to a feed opens the feed detail
		if(notif.getActionType().getFeedId()!=0)
		{
			loadFeedDetail(notif.getActionType().getFeedId());
		}
		else
		{
			if(obj!=null)
			{
				// Tested before the class checks, so a recommended book opens the synopsis rather
				// than the book detail.
				if(notif.getActionType().getType().equals("RECOMMEND"))
				{
					BookItem book = (BookItem) obj;
					ArrayList<User> recipients = notif.getRecipients();
					openSynopsis(notif.getActionType().getMessage(), book, recipients);
				}
				else if(obj instanceof ELibrary)
				{
					showLibrary((ELibrary) obj);
				}
				else if(obj instanceof BookItem)
				{
					openBookDetail((BookItem) obj);
				}
				else if(obj instanceof UserResponse)
				{
					// The user comes from getSource(), not from the data object that was
					// type-checked.
					showUser((UserResponse) notif.getSource());
				}
				else if(obj instanceof InboxMessage)
				{
					// The inbox message itself is not used; the conversation partner comes from
					// the notification's source.
					openMessaging(((UserResponse) notif.getSource()).getUser());
				}
				else if(obj instanceof BookEntry||obj instanceof CommentItem)
				{
					openBookDetail((BookItem) obj);
				}
			}
		}
	}
	
	@Override
	public void onConfirmationSelected(DonationConfirmation confirmation) {
		// A confirmation without a payment method name is ignored. The payment code then picks the
		// detail screen, and any code other than the two app codes returns without opening
		// anything.
		Intent goConfirmation;
		
		if(confirmation.getPaymentMethodName()==null)
			return;
		
		if (confirmation.getPaymentMethodCode().equals(app.mp4TypeCode)) {
			app.logDebug(MainNotificationFragment.this, "Payment Code : " + confirmation.getPaymentMethodCode());
			goConfirmation = new Intent(getActivity(), DonationDetailAct.class);
		}
		else if (confirmation.getPaymentMethodCode().equals(app.epubTypeCode)) {
			app.logDebug(MainNotificationFragment.this, "Payment Code : " + confirmation.getPaymentMethodCode());
			goConfirmation = new Intent(getActivity(), DonationDetailActVirtual.class);
		}
		else
			return;
			
		
		// The whole confirmation travels with its order id, its id and a fixed "confirm" marker of
		// "notif".
		goConfirmation.putExtra("confirmation", confirmation);
		goConfirmation.putExtra("Order_ID", confirmation.getOrderId());
		goConfirmation.putExtra("donationId", confirmation.getId());
		goConfirmation.putExtra("confirm", "notif");
		startActivity(goConfirmation);
	}
	
	public void onUserClicked(User sender) {
		Intent messaging = new Intent(getActivity(), MessagingActivity.class);
		messaging.putExtra("user", sender);
		startActivity(messaging);
	}

	public void onInboxLoaded() {
		listener.onInboxRefreshRequested();
	}

	/**
	 * Maps positions 0 to 2 to analytics event names; any other position passes null to onLogEvent.
	 */
	void trackTab(int position)
	{
		String track = null;
		switch (position) {
		case 0:
			track = "User.NotificationPage";
			break;

		case 1:
			track = "User.InboxList";
			break;
			
		case 2:
			track = "User.UnverifiedNotification";
			break;
			
		default:
			break;
		}
		
		app.onLogEvent(track);
	}
	
	@Override
	public void openMessaging(User user){
		Intent messaging = new Intent(getActivity(), MessagingActivity.class);
		messaging.putExtra("user", user);
		startActivity(messaging);
	}
	
	public void showUnverified()
	{
		pager.setCurrentItem(2);
	}
	
	/**
	 * Fetches one feed entry by id and opens its detail screen; the access token and client id go
	 * in the query string.
	 */
	void loadFeedDetail(int feedId){
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject meta = response.getJSONObject("meta");
					int code = meta.getInt("code");
					// Non-ok codes are dropped without a message, and network errors are only
					// logged.
					if(code==ApiEndpoints.ResponseKeys.statusOk){
						JSONObject data = response.getJSONObject("data");
						FeedEntry feedEntry = FeedEntry.fromJson(data);
						Intent feedDetail = new Intent(getActivity(), FeedDetailActivityActivity.class);
						feedDetail.putExtra("feed", feedEntry.getFeed());
						// Status feeds carry a StatusItem and all other action types a BookItem,
						// so the extra key follows the action type.
						if(feedEntry.getFeed().getActionType().equals(Feed.statusAction))
							feedDetail.putExtra("statusItem", (StatusItem)feedEntry.getObject());
						else
							feedDetail.putExtra("bookItem", (BookItem)feedEntry.getObject());
						// Statistics are optional; without them the like extras are left out.
						if(feedEntry.getStatistics()!=null){
							feedDetail.putExtra("hasLike", feedEntry.getStatistics().getHasLike());
							feedDetail.putExtra("totalLikes", feedEntry.getStatistics().getTotalLikes());
						}
						MainNotificationFragment.this.startActivity(feedDetail);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				app.logDebug(this, error.toString());
			}
		};
		
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, app.getBaseUrl() + ApiEndpoints.feedDetailUrl + "?access_token=" + app.getAccessToken() +
				"&client_id=" + ApiEndpoints.clientId + "&feed_id=" + feedId, null, success, error);
		// the logged url leaves out the access token
		app.logDebug(this, app.getBaseUrl() + ApiEndpoints.feedDetailUrl + "?feed_id=" + feedId);
		app.getRequestQueue().add(request);
	}
	
	public void onNotificationsLoading() {
		listener.onNotificationsRefreshRequested();
		
	}

	public void onNotificationsLoaded() {
		listener.onInboxRefreshRequested();
		
	}

	public void refreshAll()
	{
		inboxFragment.refresh();
		notificationFragment.refresh();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (AksaramayaApp) activity.getApplication();
		listener = (RefreshListener) activity;
	}

	@Override
	public void onClick(View v) {
		// Only the inbox and notification tab views get this listener in onCreateView; any other
		// view passed in goes to showUnverified.
		if(v == inboxTab){
			showInbox();
		}
		else if(v == notificationTab){
			showNotification();
		}
		else{
			showUnverified();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent and kept in rootView, which selectTab uses for its label
		// lookups.
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.main_notification_fragment, null);
		pager = (SmartViewPager) rootView.findViewById(R.id.main_notification_fragment_pager);

		notificationFragment = new NotificationFragment();
		notificationFragment.setListener(this);
		inboxFragment = new InboxFragment();
		inboxFragment.setCallback(this);

		// The list order fixes the pager positions: 0 is notifications and 1 is inbox, matching
		// tabTextIds and tabLoaded.
		fragments = new ArrayList<Fragment>();
		fragments.add(notificationFragment);
		fragments.add(inboxFragment);

		titles = new String[] { getString(R.string.notification),
				getString(R.string.inbox) };

		// Uses the child fragment manager so the pages belong to this fragment.
		adapter = new TabPagerAdapter(getChildFragmentManager(), fragments,
				titles);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);
		
		inboxTab = rootView.findViewById(R.id.main_notification_fragment_showInbox);
		notificationTab = rootView.findViewById(R.id.main_notification_fragment_showNotification);
		inboxTab.setOnClickListener(this);
		notificationTab.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onScrollDown() {

	}

	@Override
	public void onScrollUp() {

	}

	@Override
	public void onInboxScrollDown() {

	}

	@Override
	public void onInboxScrollUp() {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Swipes and tab clicks both reach selectTab through here when the page changes, since the tab
	 * click methods only set the pager item.
	 */
	@Override
	public void onPageSelected(int position) {
		selectTab(position);
	}
	
	public void showInbox(){
		pager.setCurrentItem(1);
	}
	void showLibrary(ELibrary library){
		Intent intent = new Intent(getActivity(),EpustakaActivity.class);
		intent.putExtra("elibrary", library);
		startActivity(intent);
	}
	public void showNotification(){
		pager.setCurrentItem(0);
	}
	void showUser(UserResponse response){
		app.openUserDetail(getActivity(), response.getUser());
	}
}
