/*
 * Binds User rows for several layouts, showing an avatar, a name, a description chosen by mode and
 * showExtra, and follow or unfollow buttons. Button taps and paging are forwarded to a
 * UserActionListener. It is taken from the Activity when the Activity implements the interface, or
 * it is set later with setListener. Views missing from a layout come back as null and are skipped.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

public class UserAdapter extends ArrayAdapter<User> {
	UserViewHolder holder;
	UserActionListener listener;
	AksaramayaApp app;
	int photoSize;
	int layoutId;
	int mode;
	/**
	 * Extra entries counted toward the page size together with getCount; incrementExtraCount
	 * raises this count.
	 */
	int extraCount;
	Context context;
	boolean showExtra;

	/**
	 * mode starts at 0, so the copy count is shown only after setMode(MODE_DEFAULT) is called.
	 */
	public static int MODE_DEFAULT = 1;

	public UserAdapter(Activity context, int layoutId) {
		super(context, layoutId);
		this.context = context;
		try{
			// If the Activity does not implement the interface, the exception is printed and
			// listener stays null until setListener is called.
			listener = (UserActionListener)context;
		}catch(ClassCastException e){
			e.printStackTrace();
		}
        app = (AksaramayaApp)context.getApplication();
        this.layoutId = layoutId;
	}
	
	public void incrementExtraCount()
	{
		extraCount += 1;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public void setListener(UserActionListener listener)
	{
		this.listener = listener;
	}
	
	public void setShowExtra(boolean showExtra)
	{
		this.showExtra = showExtra;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			// photoSize is set from the layout only when a new row is inflated; other layouts keep
			// the previous value.
			if(layoutId== R.layout.user_action_of_book_adapter)
				photoSize = (int)context.getResources().getDimension(R.dimen.photo_size_small);
			else if(layoutId== R.layout.user_adapter)
				photoSize = (int)context.getResources().getDimension(R.dimen.photo_size_very_small);

			convertView = LayoutInflater.from(getContext()).inflate(layoutId, null);
			holder = new UserViewHolder();
			holder.photoView = (ImageView)convertView.findViewById(R.id.user_adapter_ivPhoto);
			holder.nameView = (MocoTextView)convertView.findViewById(R.id.user_adapter_tvName);
			holder.descriptionView = (MocoTextView)convertView.findViewById(R.id.user_adapter_tvDesc);
			holder.addButton = (ImageView)convertView.findViewById(R.id.user_adapter_ivAdd);
			holder.removeButton = (ImageView)convertView.findViewById(R.id.user_adapter_ivRemove);
			convertView.setTag(holder);
		}
		
		User user = getItem(position);
		holder = (UserViewHolder)convertView.getTag();

		String url = user.getAvatar();
		if(url != null && url.length()>0)
			app.getImageLoader().displayImage(url, holder.photoView, app.getDefaultOptions(AksaramayaApp.avatarType), app.getImageDownloader());
		
		if(holder.nameView != null)
		{
			String name = user.getName();
			if(name != null)
				holder.nameView.setText(name);
			else
				holder.nameView.setText("Moco User");
		}
		
		if(holder.descriptionView != null)
		{
			if(mode == MODE_DEFAULT)
			{
				// Default mode shows the user's total copy count followed by a copy label taken
				// from the folioreader strings.
				holder.descriptionView.setText(user.getTotalCopy() + " " + getContext().getResources().getString(com.folioreader.R.string.copy));
			}else{
				if(!showExtra)
				{
					// Prefer the address, fall back to the city
					String address = user.getAddress();
					// An empty address counts as missing, but an empty city is shown as it is.
					if(address != null && address.length()>0)
						holder.descriptionView.setText(address);
					else
					{
						String city = user.getCity();
						if(city != null)
							holder.descriptionView.setText(city);
						else
							holder.descriptionView.setText("No Address");
					}
				}else{
					String about = user.getAbout();
					holder.descriptionView.setText(about);
				}

			}
		}
		
		if(holder.addButton != null) {
			// A row whose id equals the saved user_id (0 when none is saved) is the logged-in user
			// and hides both buttons; other rows show add when not following and remove when
			// following.
			if (getItem(position).getId() != app.getPrefs().getInt("user_id", 0)) {
				holder.addButton.setVisibility(getItem(position).isFollowing() ? View.GONE : View.VISIBLE);
				holder.addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onFollowClick(position);
					}
				});
			} else {
				holder.addButton.setVisibility(View.GONE);
			}
		}


		if(holder.removeButton != null) {
			if (getItem(position).getId() != app.getPrefs().getInt("user_id", 0)) {
				holder.removeButton.setVisibility(getItem(position).isFollowing() ? View.VISIBLE : View.GONE);
				holder.removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onUnfollowClick(position);
					}
				});
			} else {
				holder.removeButton.setVisibility(View.GONE);
			}
		}
		// Paging fires when the last row is bound and the item count plus extraCount reaches
		// perPage; with perPage 10, 8 items and extraCount 2, binding row 7 calls onLoadMore.
		if(position+1 == getCount()&& getCount()+extraCount >= app.perPage)
			listener.onLoadMore();
		
		return convertView;
	}

	class UserViewHolder{
		ImageView photoView;
		MocoTextView nameView;
		MocoTextView descriptionView;
		ImageView addButton;
		ImageView removeButton;
	}
	
	public interface UserActionListener{
		void onFollowClick(int pos);
		void onUnfollowClick(int pos);
		void onLoadMore();
	}
	
}
