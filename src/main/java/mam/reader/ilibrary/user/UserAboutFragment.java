/*
 * Shows the name and HTML description of a user or an author, and reports long vertical swipes on
 * its scroll view to the host activity. onAttach has to run before anything else: it stores the
 * app and casts the host activity to ScrollListener, which the host must implement. onCreateView
 * reads the "loadwhat" argument and takes its data from the "user" parcelable for TYPE_USER, or
 * from "author" otherwise. setBadge and setDescription only change text once onCreateView has
 * created the views.
 */
package mam.reader.ilibrary.user;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

public class UserAboutFragment extends Fragment implements View.OnTouchListener
{
	/**
	 * Values for the "loadwhat" argument; any value other than TYPE_USER is handled as an author.
	 */
	public static int TYPE_USER = 1, TYPE_AUTHOR = 2;
	public interface ScrollListener
	{
		public void onSwipeDown();
		public void onSwipeUp();
	}
	
	ScrollListener listener;
	AksaramayaApp app;
	
	View view;
	int mode;
	ScrollView scrollView;
	MocoTextView badgeView;
	MocoTextView nameView;
	MocoTextView descriptionView;
	/**
	 * Y of the last down and up touches, compared on release to decide whether a swipe happened.
	 */
	float downY;
	float upY;
	
	public void setBadge(String text){
		if(badgeView != null){
			badgeView.setText(text);
		}
	}
	
	/**
	 * Null or empty text shows the no_description string; anything else is parsed as HTML.
	 */
	public void setDescription(String description){
		if(descriptionView != null){
			if(description == null || description.length() <= 0){
				descriptionView.setText(getResources().getString(R.string.no_description));
			} else {
				descriptionView.setText(Html.fromHtml(description));
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (AksaramayaApp) activity.getApplication();
		// Throws ClassCastException if the host activity does not implement ScrollListener.
		listener = (ScrollListener) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = LayoutInflater.from(getActivity()).inflate(R.layout.user_about, null);
		String name = "";
		String about = "";
		
		mode = getArguments().getInt("loadwhat");
		
		if(mode == TYPE_USER){
			// The parcelable for the chosen mode must be present; a missing about text shows
			// the no-description text.
			User user = getArguments().getParcelable("user");
			user.getAvatar();
			name = user.getName();
			about = user.getAbout();
		} else {
			Author author = getArguments().getParcelable("author");
			author.getAvatar();
			name = author.getName();
			about = author.getDescription();
		}
		
		scrollView = (ScrollView) view.findViewById(R.id.user_about_Scroll);
		badgeView = (MocoTextView) view.findViewById(R.id.user_about_tvBadge);
		badgeView.setText(name);
		nameView = (MocoTextView) view.findViewById(R.id.user_about_tvName);
		// getResources needs the fragment to be attached, so the texts are only set while it is
		// added.
		if(isAdded()){
			nameView.setText(getResources().getString(R.string.about) + " " + name);
		}
		descriptionView = (MocoTextView) view.findViewById(R.id.user_about_tvDesc);
		if(isAdded()){
			// TextUtils.isEmpty treats null and "" alike, so both show no_description.
			descriptionView.setText(TextUtils.isEmpty(about) ? getResources().getString(R.string.no_description) : Html.fromHtml(about));
		}
		
		// onTouch returns false, so the scroll view still gets every event and keeps scrolling.
		scrollView.setOnTouchListener(this);
		
		return view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				app.logDebug(this, "DOWN");
				downY = event.getY();
			break;
			
			case MotionEvent.ACTION_UP:
				app.logDebug(this, "UP");
				upY = event.getY();
				
				// Up needs more than 150 px and down more than 300 px, e.g. down 400, up 200 gives
				// 200 > 150 and calls onSwipeUp, while down 200, up 450 gives 250, which is not
				// above 300, so nothing fires; equal Y fires nothing.
				if(upY < downY)
				{
					if(downY - upY > 150){
						listener.onSwipeUp();
					}
				} else if(upY > downY){
					if(upY - downY > 300){
						listener.onSwipeDown();
					}
				}
			break;
		}
		
		// We're not tracking onTouch. We definitely don't want
		// to eat the event and we don't need to know more events.
		return false;
	}
}
