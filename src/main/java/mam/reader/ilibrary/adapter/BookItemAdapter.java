/*
 * Binds BookItem rows for a shelf list or grid from a reused view holder, and shows or hides
 * panels according to the item's flags, its media extension and the current shelfType. The "more"
 * button opens a popup menu picked by shelf type and login state. Its delete entry opens a
 * ConfirmDialogFragment whose arguments carry an action code, an id and the row position. The info
 * and close controls flip the item's available flag and redraw, which toggles the info panel. When
 * the last row of a full page is bound, the hosting activity is told through LastItemListener so
 * it can load more.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;

import java.io.File;
import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.SendThingToFriends;
import mam.reader.ilibrary.fragment.ConfirmDialogFragment;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.shelf.ShelfBookFragment;
import mam.reader.ilibrary.util.AppConstants;
import mam.reader.ilibrary.view.MocoTextView;

public class BookItemAdapter extends ArrayAdapter<BookItem> {

	/**
	 * Action codes put under ConfirmDialogFragment.KEY_ACTION: return for borrowed items, remove
	 * for history and delete for queue entries.
	 */
	public  static int ACTION_RETURN = 1;
	public static int ACTION_REMOVE = 2;
	public static int ACTION_DELETE = 3;
	int viewModeDefault = 1; // seperti list biasa
	int viewModeCompact = 2;	
	private AksaramayaApp app;
	private Activity activity;
	/**
	 * Set when a borrowed book's return is being confirmed, to the local file built from the
	 * signed-in email and the file name of the item's out path.
	 */
	public static File pendingFile;
	private int layoutResId;
	private BookItemViewHolder holder;
	/**
	 * Compared against the ShelfBookFragment MODE_ constants to choose the menu, the delete action
	 * and whether the percent text and info clicks apply.
	 */
	private int shelfType;
	private LastItemListener listener;
	private int columnCount;
	private boolean adjustCoverHeight;
	private boolean showTitle = true;
	ArrayList<ImageView> coverViews=new ArrayList<ImageView>();
	

	/**
	 * The context must be an Activity whose application is AksaramayaApp and which implements
	 * LastItemListener, or the casts throw ClassCastException. Cover height adjustment starts
	 * switched on.
	 */
	public BookItemAdapter(Context context,int layout,int shelfType, int columnCount) {
		super(context,layout);
		activity = (Activity) context;
		app = (AksaramayaApp) activity.getApplication();
		layoutResId = layout;
		this.shelfType = shelfType;
		this.columnCount=columnCount;
		listener = (LastItemListener) context;
		adjustCoverHeight=true;
	}
	
	public void setShelfType(int shelfType){
		this.shelfType = shelfType;
	}
	
	/**
	 * Writes the item's available flag, which getView reads to show or hide the info panel;
	 * callers call notifyDataSetChanged afterwards to redraw.
	 */
	public void setItemSelected(int position,boolean isSelected){
		getItem(position).setAvailable(isSelected);
		
	}
	
	public void setAdjustCoverHeight(boolean adjustCoverHeight) {
		this.adjustCoverHeight = adjustCoverHeight;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Views are looked up once per inflated row and cached in the tag; any lookup can be null
		// when the layout lacks that id, which the later null checks allow for.
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(layoutResId, null);
			holder = new BookItemViewHolder();
			holder.cover = (ImageView) view.findViewById(R.id.book_item_ivCover);
			holder.infoPanel = view.findViewById(R.id.book_item_panel_info);
			holder.isFreeIcon = (ImageView) view.findViewById(R.id.book_item_ivIsFree);
			holder.titleText = (MocoTextView) view.findViewById(R.id.book_item_tvTitle);
			holder.authorText = (MocoTextView) view.findViewById(R.id.book_item_tvAuthor);
			holder.readTotalText = (MocoTextView) view.findViewById(R.id.book_item_tvReadTotal);
			holder.reviewTotalText = (MocoTextView) view.findViewById(R.id.book_item_tvReviewTotal);			
			holder.wantTotalText = (MocoTextView) view.findViewById(R.id.book_item_tvWantTotal);
			holder.infoIcon = (ImageView) view.findViewById(R.id.book_item_ivInfo);
			holder.infoText = (MocoTextView) view.findViewById(R.id.book_item_tvInfo);
			holder.moreButton = (ImageButton) view.findViewById(R.id.book_item_btnMore);
			holder.contentPanel = view.findViewById(R.id.book_item_panel_content);
			holder.percentText = (MocoTextView) view.findViewById(R.id.book_item_tvPercent);
			holder.percentSymbolText = (MocoTextView) view.findViewById(R.id.book_item_tvPercentSymbol);
			holder.closeInfoText = (MocoTextView) view.findViewById(R.id.book_item_tvCloseInfo);
			holder.queueIcon = (ImageView) view.findViewById(R.id.book_item_ivQueue);
			holder.readsAndReviewsText = (MocoTextView) view.findViewById(R.id.book_item_tvTotalReadsAndReviews);
			holder.totalQueueText = (MocoTextView) view.findViewById(R.id.book_item_tvTotalQueue);
			holder.expiredText = (MocoTextView) view.findViewById(R.id.book_item_tvExpired);
			holder.typeText= (MocoTextView) view.findViewById(R.id.book_item_tvType);
			holder.typeIcon= (ImageView) view.findViewById(R.id.book_item_ivIconType);
			holder.audioPanel =  view.findViewById(R.id.book_item_vAudio);
			holder.bookPanel =  view.findViewById(R.id.book_item_vBook);
			holder.cover2 = (ImageView) view.findViewById(R.id.book_item_ivCover2);
			holder.dlsText = (MocoTextView) view.findViewById(R.id.book_item_tvDLS);
			holder.dls2Text  = (MocoTextView) view.findViewById(R.id.book_item_tvDLS2);
			
			view.setTag(holder);
		}
		holder = (BookItemViewHolder) view.getTag();
		// Sizes the cover as a portrait box from the parent width: with a 720 px parent and 3
		// columns the width is 720/3-30 = 210 and the height 210+210/3 = 280. Only the book cover
		// is resized, not the audio cover.
		if(adjustCoverHeight){
		int desiredWidth = parent.getWidth()/columnCount-30;
		int desireHeight = desiredWidth+desiredWidth/3;
		app.logDebug(this, "height : "+columnCount);
		holder.cover.getLayoutParams().height=desireHeight;
		}

		final BookItem item = getItem(position);

		// cek item available
		if (item.isAvailable()) {			
			if (holder.infoPanel != null) {
				holder.infoPanel.setVisibility(View.VISIBLE);
				// Only borrowed items show the percent text, and it is filled from the item's
				// price.
				if (shelfType == ShelfBookFragment.MODE_BORROWED) {
					holder.percentText.setVisibility(View.VISIBLE);
					holder.percentText.setText(String.valueOf(item.getItem().getPrice()));	
				}else{
					holder.percentText.setVisibility(View.GONE);
				}
			}			
		}else{
			if (holder.infoPanel != null) {
				holder.infoPanel.setVisibility(View.GONE);
			}
		}

		// The button is made non-focusable so the list row itself can still take clicks.
		if (holder.moreButton != null) {
			holder.moreButton.setFocusable(false);
			holder.moreButton.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					final PopupMenu popup = new PopupMenu(BookItemAdapter.this.getContext(),v);
					
					app.logDebug(this, shelfType+"");
					
					// Borrowed books and the general case each have a logged-in menu and a reduced
					// one; queue and history show only delete.
					if(shelfType == ShelfBookFragment.MODE_BORROWED){
						if(app.isLoggedIn())
							popup.getMenuInflater().inflate(R.menu.book_item_menu_current, popup.getMenu());
						else
							popup.getMenuInflater().inflate(R.menu.book_item_menu_current_no_conn, popup.getMenu());
					}else if(shelfType == ShelfBookFragment.MODE_QUEUE || shelfType == ShelfBookFragment.MODE_HISTORY){
						popup.getMenuInflater().inflate(R.menu.book_item_only_delete,popup.getMenu());
					}else{
						if(app.isLoggedIn())
							popup.getMenuInflater().inflate(R.menu.book_item_menu, popup.getMenu());
						else
							popup.getMenuInflater().inflate(R.menu.book_item_menu_no_conn, popup.getMenu());
					}
					
					popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							switch (menuItem.getItemId()) {
							case R.id.book_item_menu_delete:
								
								ConfirmDialogFragment confirmDialogFragment = new ConfirmDialogFragment();
								Bundle params = new Bundle();
								// Each shelf type fills its own action, id and message. The queue
								// uses the queue entry id, while borrowed and history use the item
								// id. Other shelf types get only the title and position.
								if(shelfType == ShelfBookFragment.MODE_BORROWED){
									params.putInt(ConfirmDialogFragment.KEY_ACTION, ACTION_RETURN);
									params.putLong(ConfirmDialogFragment.KEY_ID, item.getItem().getId());
									params.putString(ConfirmDialogFragment.KEY_MESSAGE, activity.getResources().getString(R.string.are_you_sure_return));
									
									String path = getItem(position).getItem().getOut();
									// Takes the part after the last slash, so "a/b/book.epub"
									// gives "book.epub"; a path with no slash is used whole
									// because lastIndexOf returns -1.
									String fileName = path.substring(path.lastIndexOf("/")+1, path.length());
									pendingFile = new File(AppConstants.dataDir,"."+app.getPrefs().getString("email","")+"_"+fileName);
									
								}
								
								if(shelfType == ShelfBookFragment.MODE_QUEUE){
									params.putInt(ConfirmDialogFragment.KEY_ACTION, ACTION_DELETE);
									params.putLong(ConfirmDialogFragment.KEY_ID, item.getQueue().getId());
									params.putString(ConfirmDialogFragment.KEY_MESSAGE, activity.getResources().getString(R.string.are_you_sure_delete));
								}
								
								if(shelfType == ShelfBookFragment.MODE_HISTORY){
									params.putInt(ConfirmDialogFragment.KEY_ACTION, ACTION_REMOVE);
									params.putLong(ConfirmDialogFragment.KEY_ID, item.getItem().getId());
									params.putString(ConfirmDialogFragment.KEY_MESSAGE, activity.getResources().getString(R.string.are_you_sure_delete));
								}
								
								params.putString(ConfirmDialogFragment.KEY_TITLE, activity.getResources().getString(R.string.confirm));							
								params.putInt(ConfirmDialogFragment.KEY_POSITION, position);
								confirmDialogFragment.setArguments(params);
								confirmDialogFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "confirm");
								
								break;
							case R.id.book_item_menu_recommend:
								// Without an access token the user is sent to LoginActivity
								// instead, and the result comes back under
								// AksaramayaApp.loginRequestCode.
								if (app.hasAccessToken()) {
                                    Intent intent = new Intent(activity,
                                            SendThingToFriends.class);
                                    intent.putExtra(SendThingToFriends.sendWhatKey,
                                            SendThingToFriends.modeRecommend);
                                    intent.putExtra(SendThingToFriends.bookItemKey,
                                            getItem(position));
                                    ((Activity) getContext()).startActivity(intent);
								} else {
									Intent intent = new Intent(activity,
                                            LoginActivity.class);
                                    ((Activity) getContext()).startActivityForResult(
                                            intent, AksaramayaApp.loginRequestCode);
								}
								

								break;
							case R.id.book_item_menu_share:
								app.trackEvent("Book", "Share",getItem(position).getBook().getTitle(), 0L);
								app.shareText((Activity) getContext(), getItem(position).getBook().getUrlProfile(), getItem(position).getBook().getTitle());
								break;

							}
							// Returning true marks every menu click as handled, including ids not
							// matched above.
							return true;
						}
					});
					popup.show();
				}
			});
		}


		if (holder.infoIcon != null && holder.infoText != null) {
			// Only borrowed rows let the info text or icon open the info panel; the close text
			// works on every shelf.
			if(shelfType == ShelfBookFragment.MODE_BORROWED){
				holder.infoText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setItemSelected(position, true);
						notifyDataSetChanged();
					}
				});
				holder.infoIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setItemSelected(position, true);
						notifyDataSetChanged();
					}
				});
			}
		}
		if (holder.closeInfoText != null) {
			holder.closeInfoText.setFocusable(false);
			holder.closeInfoText.setFocusableInTouchMode(false);
			holder.closeInfoText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setItemSelected(position, false);
					notifyDataSetChanged();					
				}
			});
		}
		
		if (holder.expiredText != null) {
			// Hidden first so a recycled row keeps no old expiry. It is shown only when the item
			// has a non-empty expired date, with the getExpiredIn text after the expired label.
			holder.expiredText.setVisibility(View.GONE);

			if(item.getItem() != null){
				if( item.getItem().getExpiredDate() != null && item.getItem().getExpiredDate().length() > 0){
					holder.expiredText.setText(activity.getString(R.string.expired) + " " + item.getItem().getExpiredIn() );
					holder.expiredText.setVisibility(View.VISIBLE);
				} else {
					holder.expiredText.setVisibility(View.GONE);	
				}
			}
		}


		// Extensions ending in mp3 or mp4 use the audio panel and load the cover into cover2;
		// everything else, including a null extension, uses the book panel and the main cover.
		if(item.getBook().getExtension()!=null && (item.getBook().getExtension().endsWith("mp3")|| item.getBook().getExtension().endsWith("mp4"))){
			holder.audioPanel.setVisibility(View.VISIBLE);
			holder.bookPanel.setVisibility(View.GONE);
			app.getImageLoader().displayImage(item.getBook().getCover(),
					holder.cover2,
					app.getPlainOptions(AksaramayaApp.coverType),
					app.getImageDownloader());
		}else{
			holder.audioPanel.setVisibility(View.GONE);
			holder.bookPanel.setVisibility(View.VISIBLE);
			app.getImageLoader().displayImage(item.getBook().getCover(),
					holder.cover,
					app.getPlainOptions(AksaramayaApp.coverType),
					app.getImageDownloader());
		}
		// The regex strips leading whitespace from the title.
		holder.titleText.setText(item.getBook().getTitle().replaceFirst("^\\s*", ""));
		holder.titleText.setVisibility(showTitle ? View.VISIBLE : View.GONE);

		holder.authorText.setText(item.getBook().getAuthors());

		// Each statistics text is written only when the row has that view and the item has
		// statistics.
		if (holder.readTotalText != null && item.getStatistic() != null) {
			holder.readTotalText.setText(item.getStatistic()
					.getTotalReads()
					+ " "
					+ activity.getResources().getString(R.string.reader) + " .");
		}

		if (holder.reviewTotalText != null && item.getStatistic() != null) {
			holder.reviewTotalText.setText(" "+item.getStatistic().getReviewCount()
					+ " "
					+ activity.getResources().getString(R.string.review) + " .");
		}

		if (holder.wantTotalText != null && item.getStatistic() != null) {
			holder.wantTotalText.setText(item.getStatistic().getWantCount() + "");
		}
		// The free badge is hidden on every row.
		if (holder.isFreeIcon != null) {
			holder.isFreeIcon.setVisibility(View.GONE);
		}

		if (holder.queueIcon != null && item.getStatistic() != null) {
			holder.queueIcon
					.setImageResource(item.getStatistic().isInQueue() ? R.drawable.queue
							: R.drawable.queue_inactive);

		}

		if (holder.totalQueueText != null && item.getStatistic() != null) {
			holder.totalQueueText
					.setText(item.getStatistic().getQueueCount() + "");
		}
		
		
		if (holder.readsAndReviewsText != null && item.getStatistic() != null) {
			holder.readsAndReviewsText.setText(item.getStatistic().getTotalReads()+" "+activity.getResources().getString(R.string.reader)+". "+item.getStatistic().getReviewCount()+" "+activity.getResources().getString(R.string.review));
		}
		
		// mp3 is labelled Audio with a headset icon and mp4 Video with a play icon; other or
		// missing extensions hide both. The icon is assumed present whenever the type text is.
		if (holder.typeText  != null) {
			if(item.getBook().getExtension()!=null){
				if(item.getBook().getExtension().endsWith("mp3")){
					holder.typeText.setVisibility(View.VISIBLE);
					holder.typeIcon.setVisibility(View.VISIBLE);
					holder.typeText.setText("Audio");
					holder.typeIcon.setImageResource(R.drawable.ic_headset);
				}else if(item.getBook().getExtension().endsWith("mp4")){
					holder.typeText.setVisibility(View.VISIBLE);
					holder.typeIcon.setVisibility(View.VISIBLE);
					holder.typeText.setText("Video");
					holder.typeIcon.setImageResource(R.drawable.ic_play2);
				}else{
					holder.typeText.setVisibility(View.GONE);
					holder.typeIcon.setVisibility(View.GONE);				
				}
			}else{
				holder.typeText.setVisibility(View.GONE);
				holder.typeIcon.setVisibility(View.GONE);				
			}
		}

		if(holder.dlsText!=null && holder.dls2Text!=null){
			if(item.isEnabled()){
				holder.dlsText.setVisibility(View.VISIBLE);
				holder.dls2Text.setVisibility(View.VISIBLE);
			}else{
				holder.dlsText.setVisibility(View.GONE);
				holder.dls2Text.setVisibility(View.GONE);
			}
		}

		// Fires only on the last row and only when the list holds at least a page; for example,
		// with 20 items and perPage at most 20, binding position 19 calls the listener with the
		// current shelfType.
		if (position + 1 == getCount() && getCount() >= app.perPage) {
			app.logDebug(this, "LISTNER "+(listener==null?"NULL":"NOT NULL"));
			listener.onLastItemShown(shelfType);
		}

		return view;
	}

	// object menyimpan view
	private class BookItemViewHolder {
		ImageView cover;
		View infoPanel;
		ImageView isFreeIcon;
		MocoTextView titleText;
		MocoTextView authorText;
		MocoTextView readTotalText;
		MocoTextView reviewTotalText;
		MocoTextView wantTotalText;
		ImageView infoIcon;
		MocoTextView infoText;
		ImageButton moreButton;
		View contentPanel;
		MocoTextView percentText;
		MocoTextView percentSymbolText;
		MocoTextView closeInfoText;
		ImageView queueIcon;
		MocoTextView readsAndReviewsText;
		MocoTextView totalQueueText;
		MocoTextView expiredText;
		View audioPanel;
		View bookPanel;
		MocoTextView typeText;
		ImageView typeIcon;
		MocoTextView dlsText;
		MocoTextView dls2Text;
		
		ImageView cover2;
	}

	/**
	 * Implemented by the hosting activity to page in more items for the given shelf mode.
	 */
	public interface LastItemListener {
		void onLastItemShown(int mode);
	}

}
