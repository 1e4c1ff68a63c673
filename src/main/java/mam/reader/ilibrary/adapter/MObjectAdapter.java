/*
 * Lists typed items with a photo, name, description and a follow or unfollow button, and each row
 * can open a detail screen. A button tap calls follow, which flips the item's followed flag at
 * once and redraws the list. It then posts the change through the app's request queue and flips
 * the flag back if the reply has a non-OK meta code or the request fails. getView also asks the
 * LoadMoreListener for the next page when the last row of a full page is bound.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MObjectAdapter extends ArrayAdapter<MObject> {
	MObjectViewHolder holder;
	AksaramayaApp app;
	boolean endReached;
	ArrayList<MObject> items;
	LoadMoreListener loadMoreListener;
	
	/**
	 * Action codes passed to follow; any value other than FOLLOW is handled as an unfollow.
	 */
	static int FOLLOW = 0;
	static int UNFOLLOW = 1;

	public MObjectAdapter(Context context, int layoutId) {
		super(context, layoutId);
		// The context must be an Activity whose application is AksaramayaApp, or these casts
		// throw.
		app = (AksaramayaApp)((Activity)context).getApplication();
		items = new ArrayList<>();
	}
	
	public void markEndReached()
	{
		endReached = true;
	}
	
	public void setLoadMoreListener(LoadMoreListener listener)
	{
		loadMoreListener = listener;
	}
	
	/**
	 * The object captured here is the one the callbacks later revert, even if the list has changed
	 * by the time the reply arrives.
	 */
	public void follow(final int action, final int position)
	{
		final MObject mobject = getItem(position);
		// Update the state right away; it is reverted if the request fails
		if(action == FOLLOW)
			mobject.setFollowed(true);
		else
			mobject.setFollowed(false);
		notifyDataSetChanged();
		
		JSONObject params = new JSONObject();
		try{
			// The token is read from the app's preferences and is sent as an empty string when
			// none is saved; recipient type and key identify the object to follow.
			params.put("access_token", app.getPrefs().getString("access_token", ""));
			params.put("recipient_type", mobject.getType());
			params.put("recipient_key", mobject.getKey());
		}catch(JSONException e){
			e.printStackTrace();
			// On a JSON error no request is sent, and the flag already set above is left as it is.
			return;
		}
		
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
              app.logDebug(this, response.toString());
              
              try{
	              JSONObject meta = response.getJSONObject("meta");
		  		  // A reply that parses but carries a meta code other than statusOk undoes the
		  		  // change; a reply without a meta object only prints the exception and keeps the
		  		  // new state.
		  		  if(meta.getInt("code") != ApiEndpoints.ResponseKeys.statusOk){
		  			  if(action == FOLLOW)
		  				mobject.setFollowed(false);
		  			  else
		  				mobject.setFollowed(true);
		  			notifyDataSetChanged();
		  		  }
              }catch(JSONException e)
              {
            	  e.printStackTrace();
              }
            }
        };
        
        Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.logDebug(this, error.toString());
				// Network or HTTP errors also restore the flag to its value before the tap.
				if(action == FOLLOW)
					mobject.setFollowed(false);
				else
					mobject.setFollowed(true);
				notifyDataSetChanged();
			}
		};
        
		String url = null;
		if(action == FOLLOW)
			url = ApiEndpoints.followUrl;
		else
			url = ApiEndpoints.unfollowUrl;
		url = app.getBaseUrl() + url;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, successListener, errorListener);
        
        app.logDebug(this, request.getUrl());
        app.getRequestQueue().add(request);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.mobject_adapter, null);
			holder = new MObjectViewHolder();
			holder.photoView = (ImageView)convertView.findViewById(R.id.mobject_adapter_ivPhoto);
			holder.nameView = (MocoTextView)convertView.findViewById(R.id.mobject_adapter_tvName);
			holder.descriptionView = (MocoTextView)convertView.findViewById(R.id.mobject_adapter_tvDescription);
			holder.addButton = (ImageView)convertView.findViewById(R.id.mobject_adapter_ivAdd);
			holder.removeButton = (ImageView)convertView.findViewById(R.id.mobject_adapter_ivRemove);
			// Child views are made non-focusable so they do not take focus from the list row,
			// which keeps the row's own item clicks working.
			holder.photoView.setFocusable(false);
			holder.photoView.setFocusableInTouchMode(false);
			holder.addButton.setFocusable(false);
			holder.addButton.setFocusableInTouchMode(false);
			holder.removeButton.setFocusable(false);
			holder.removeButton.setFocusableInTouchMode(false);
			convertView.setTag(holder);
		}
		
		holder = (MObjectViewHolder)convertView.getTag();
		final MObject mobject = getItem(position);
		if(mobject.getType().equals(MObject.TYPE_USER)||mobject.getType().equals(MObject.TYPE_AUTHOR))
			app.getImageLoader().displayImage(mobject.getImageUrl(), holder.photoView, app.getDefaultOptions(AksaramayaApp.avatarType), app.getImageDownloader());
		else
			app.getImageLoader().displayImage(mobject.getImageUrl(), holder.photoView, app.getDefaultOptions(AksaramayaApp.epustakaType), app.getImageDownloader());
		holder.nameView.setText(mobject.getName());
		holder.descriptionView.setText(mobject.getDescription());
		
		// One of the two buttons is shown to match the followed flag; the self check at the end
		// may then hide both.
		if(mobject.isFollowed())
		{
			holder.addButton.setVisibility(View.GONE);
			holder.removeButton.setVisibility(View.VISIBLE);
		}else
		{
			holder.addButton.setVisibility(View.VISIBLE);
			holder.removeButton.setVisibility(View.GONE);
		}
		
		// A new listener is built on each bind so it captures this row's position and object, not
		// those of the row the view was recycled from.
		android.view.View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId())
				{
				case R.id.mobject_adapter_ivAdd:
					follow(FOLLOW, position);
					break;
				case R.id.mobject_adapter_ivPhoto:
				case R.id.mobject_adapter_tvName:
					// Photo and name taps branch on type: authors and epustaka entries open their
					// own screens, and any other type is handled as a user, whose key is cast to
					// int for the user id.
					if(mobject.getType().equals(MObject.TYPE_AUTHOR)){
						Author author = new Author();
						author.setId(mobject.getKey());
						author.setName(mobject.getName());
						author.setAvatar(mobject.getImageUrl());
						app.openAuthorDetail((Activity)getContext(), author);
					}else if(mobject.getType().equals(MObject.TYPE_EPUSTAKA)){
						app.openEpustaka((Activity)getContext(), mobject.getEpustaka());
					} else {
						User user = new User();
						user.setId((int) mobject.getKey());
						user.setName(mobject.getName());
						user.setAvatar(mobject.getImageUrl());

						app.openUserDetail((Activity) getContext(), user);
					}
					break;
				case R.id.mobject_adapter_ivRemove:
					follow(UNFOLLOW, position);
					break;
				}
				
			}
		};

		holder.addButton.setOnClickListener(listener);
		holder.photoView.setOnClickListener(listener);
		holder.nameView.setOnClickListener(listener);
		holder.removeButton.setOnClickListener(listener);
		
		// A page is requested only when the last row is bound and the list holds at least perPage
		// items; with perPage 10, binding row 9 of 10 items calls onLoadMore, while a list of 7
		// items never does.
		if(position == getCount()-1&&loadMoreListener != null && getCount() >= app.perPage)
			loadMoreListener.onLoadMore();

		// The logged-in user cannot follow or unfollow themselves
		if(mobject.getType().equals(MObject.TYPE_USER)){
			// This runs after the button visibility is set so that it overrides it, and it is
			// skipped when no user is saved.
			if(app != null && app.getSavedUser() != null)
				if(mobject.getKey() == app.getSavedUser().getId()){
					holder.addButton.setVisibility(View.GONE);
					holder.removeButton.setVisibility(View.GONE);
				}
		}
		
		return convertView;
	}

	class MObjectViewHolder{
		ImageView photoView;
		MocoTextView nameView;
		MocoTextView descriptionView;
		ImageView addButton;
		ImageView removeButton;
	}
	
	public interface LoadMoreListener{
		void onLoadMore();
	}
	
}
