/*
 * Hosts two pager tabs, notifications at position 0 and inbox at position 1, and routes their
 * clicks to detail screens. setupViews builds both fragments and registers this activity as their
 * listener and as the pager's page-change listener. The tab label colours follow the selected
 * page. While resumed, a broadcast receiver listens for the new-notification action, cancels a
 * posted notification and refreshes both lists. Leaving through back or the back button sets
 * RESULT_OK.
 */
package mam.reader.ilibrary.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.TabPagerAdapter;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.model.review.BookEntry;
import mam.reader.ilibrary.model.comment.CommentItem;
import mam.reader.ilibrary.model.message.InboxMessage;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.notification.NotificationItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.model.user.UserResponse;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.ilibrary.view.SmartViewPager;

public class NotificationActivity extends FragmentActivity
    implements ViewPager.OnPageChangeListener, InboxFragment.InboxCallback, NotificationFragment.NotificationListener
{

  Activity activity;
  AksaramayaApp app;
  SmartViewPager pager;
  TabPagerAdapter pagerAdapter;
  NotificationFragment notificationFragment;
  InboxFragment inboxFragment;
  ArrayList<Fragment> fragments;
  String[] tabTitles;
  NotificationReceiver receiver;

  /**
   * Tab label view ids in pager order; the array index equals the page position.
   */
  int[] tabTextIds = {
      R.id.main_notification_tab_notif_text, 
      R.id.main_notification_tab_inbox_text
      };

  public void back (View view)
  {
    setResult(RESULT_OK);
    finish();
  } 

  @Override
  public void onBackPressed ()
  {
    setResult(RESULT_OK);
    super.onBackPressed();
  }

  void trackTab (int position)
  {
    // A position other than 0 or 1 leaves the tag null, and it is still passed to onLogEvent.
    String analyticTag = null;
    switch (position)
    {
      case 0:
        analyticTag = "User.NotificationPage";
        break;
      case 1:
        analyticTag = "User.InboxList";
        break;
    }
    app.onLogEvent(analyticTag);
  }

  /**
   * Greys every label, then colours the chosen one black, so exactly one label is highlighted;
   * position must be a valid index into tabTextIds.
   */
  void selectTab (int position)
  {
    //deselect all
    for (int i = 0; i < tabTextIds.length; i++)
    {
      MocoTextView mtv = (MocoTextView) findViewById(tabTextIds[i]);
      mtv.setTextColor(getResources().getColor(R.color.deactive));
    }
    //select clicked
    MocoTextView mtv = (MocoTextView) findViewById(tabTextIds[position]);
    mtv.setTextColor(getResources().getColor(R.color.black));
    
    //analytics
    trackTab(position);
  }

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_notification);
    app = (AksaramayaApp) getApplication();
    activity = NotificationActivity.this;
    setupViews();
    // Created once, but registered only in onResume and unregistered in onPause, so each
    // registration is paired with one removal.
    receiver = new NotificationReceiver();
  }

  void setupViews ()
  {
    pager = (SmartViewPager) findViewById(R.id.main_notification_pager);
    notificationFragment = new NotificationFragment();
    notificationFragment.setListener(NotificationActivity.this);
    inboxFragment = new InboxFragment();
    inboxFragment.setCallback(NotificationActivity.this);
    fragments = new ArrayList<Fragment>();
    fragments.add(notificationFragment);
    fragments.add(inboxFragment);
    tabTitles = new String[] {getResources().getString(R.string.notification), getResources().getString(R.string.inbox)};
    pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(NotificationActivity.this);
    // Highlights the first tab at start; later tabs are coloured by onPageSelected as the pager
    // moves.
    selectTab(0);
  }

  public void showInbox (View view)
  {
    // Changing the page fires onPageSelected, which updates the tab labels and analytics.
    pager.setCurrentItem(1);
  }

  public void showNotification (View view)
  {
    pager.setCurrentItem(0);
  }

  @Override
  public void onScrollDown ()
  {
  }

  @Override
  public void onScrollUp ()
  {
  }

  @Override
  public void onPageScrollStateChanged (int o)
  {
  }

  @Override
  public void onPageScrolled (int o, float p2, int p3)
  {
  }

  @Override
  public void onPageSelected (int position)
  {
    selectTab(position);
  }

  @Override
  public void onInboxScrollDown ()
  {
  }

  @Override
  public void onInboxScrollUp ()
  {
  }

  @Override
  protected void onPause ()
  {
    super.onPause();
    unregisterReceiver(receiver);
  }

  @Override
  protected void onResume ()
  {
    super.onResume();
    IntentFilter filter = new IntentFilter("mam.reader.app.NEW_NOTIFICATION");
    registerReceiver(receiver, filter);
  }

  class NotificationReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive (Context context, Intent intent)
    {
      String action = intent.getAction();
      // The action is compared case-insensitively. Each fragment's refresh clears its list and
      // loads page 1 again.
      if (action.equalsIgnoreCase("mam.reader.app.NEW_NOTIFICATION"))
      {
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(123);
        if (notificationFragment != null) notificationFragment.refresh();
        if (inboxFragment != null) inboxFragment.refresh();
      }
    }
  }
  
  void openConversation (User user)
  {
    Intent intent = new Intent(NotificationActivity.this, MessagingActivity.class);
    intent.putExtra("user", user);
    startActivity(intent);
  }

  void openBookDetail(BookItem item)
  {
    Intent intent = new Intent(NotificationActivity.this, BookDetail.class);
    // Opens the book as if from home: not an epustaka book, not from the current tab, with library
    // id 0.
    intent.putExtra("bookId", item.getBook().getId());
    intent.putExtra("extension", item.getBook().getExtension());
    intent.putExtra(BookDetail.FROM_WHERE, BookDetail.FROM_HOME);
    intent.putExtra(BookDetail.IS_EPUSTAKA_BOOK, false);
    intent.putExtra(BookDetail.FROM_CURRENT_TAB, false);
    intent.putExtra(BookDetail.LIBRARY_ID, 0);
    startActivity(intent);
  }
  
  void showLibrary (ELibrary library)
  {
    Intent intent = new Intent(NotificationActivity.this, EpustakaActivity.class);
    intent.putExtra("elibrary", library);
    startActivity(intent);
  }
  
  void showUser (UserResponse response)
  {
    app.openUserDetail(activity, response.getUser());
  }

  @Override
  public void onItemClicked (NotificationItem item)
  {
    // Picks a screen by the payload's runtime type. A null payload is ignored, and a type not
    // listed does nothing.
    Object obj = item.getData();
    if (obj != null)
    {
      if (obj instanceof ELibrary)
      {
        showLibrary((ELibrary) obj);
      }
      else if (obj instanceof BookItem)
      {
        openBookDetail((BookItem) obj);
      }
      else if (obj instanceof UserResponse)
      {
        // For user and message payloads the target comes from getSource, not from the
        // payload itself.
        showUser((UserResponse) item.getSource());
      }
      else if (obj instanceof InboxMessage)
      {
        openConversation(((UserResponse) item.getSource()).getUser());
      }
      else if (obj instanceof BookEntry)
      {
        openBookDetail((BookItem) obj);
      }
      else if (obj instanceof CommentItem)
      {
        openBookDetail((BookItem) obj);
      }
    }
  }
  
  @Override
  public void openMessaging (User user)
  {
    // Does the same as openConversation, but builds the intent from the activity field.
    Intent intent = new Intent(activity, MessagingActivity.class);
    intent.putExtra("user", user);
    startActivity(intent);
  }
}
