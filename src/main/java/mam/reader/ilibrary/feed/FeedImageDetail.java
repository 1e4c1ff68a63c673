/*
 * Shows one feed image full-screen with like, comment and share controls, starting from the feed,
 * sender, like flag and like/comment counts passed in the launching intent. onCreate reads those
 * extras into fields and then calls initViews, which wires the three buttons and draws the image
 * and the counts. The like button posts to either the add-like or the cancel-like endpoint, and
 * only a status-ok response changes hasLike and totalLikes and redraws, so the icon follows the
 * server's answer rather than the tap. The comment button hands the current state on to
 * FeedImageDetail2 and closes this screen.
 */
package mam.reader.ilibrary.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.feed.Feed;
import mam.reader.ilibrary.model.feed.StatusItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedImageDetail extends Activity implements View.OnClickListener{	
	
	View likeButton, commentButton, shareButton;
	ImageView image, likeIcon, commentIcon, shareIcon;
	MocoTextView likeCommentText;
	/**
	 * 1 when the current user has liked the feed, 0 otherwise; onClick and updateLikeViews both
	 * branch on these values.
	 */
	int hasLike;
	/**
	 * Local copy of the like count, changed only by successful like or unlike responses and passed
	 * on when opening the comment screen.
	 */
	int totalLikes;
	int totalComments;
	String imageUrl;
	AksaramayaApp app;
	Feed feed;
	User sender;
	StatusItem statusItem;
	 
	
	/**
	 * Must run after onCreate has set app, imageUrl, hasLike and the counts, because it draws the
	 * like icon, the summary text and the image from them straight away.
	 */
	void initViews(){
		image = (ImageView)findViewById(R.id.feed_image_detail_image);
		likeCommentText = (MocoTextView)findViewById(R.id.feed_image_detail_tvLikeComment);
		likeButton = findViewById(R.id.feed_image_detail_btnLike);
		likeIcon = (ImageView)findViewById(R.id.feed_image_detail_ivLike);
		commentButton = findViewById(R.id.feed_image_detail_btnComment);
		commentIcon = (ImageView)findViewById(R.id.feed_image_detail_ivComment);
		shareButton = findViewById(R.id.feed_image_detail_btnShare);
		shareIcon = (ImageView)findViewById(R.id.feed_image_detail_ivShare);
	
		likeButton.setOnClickListener(this);
		commentButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		updateLikeViews();
		app.getImageLoader().displayImage(imageUrl, image, app.getPlainOptions(AksaramayaApp.coverType));
	}	
	
	/**
	 * Posts a JSON body of access token, type "Feed" and the feed id. If building the body throws,
	 * the exception is only printed and the request is still sent with whatever fields were
	 * already added.
	 */
	public void sendLike(){
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("access_token", app.getAccessToken());
			jsonObject.put("type", "Feed");
			jsonObject.put("key", feed.getId());
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject arg0) {
				app.logDebug(this, arg0.toString());
				ApiResponse response = new ApiResponse(FeedImageDetail.this, arg0);
				// Only a status-ok response changes local state; for example, with totalLikes 3 a
				// success sets it to 4 and hasLike to 1 before redrawing.
				if(response.getCode() == ApiEndpoints.ResponseKeys.statusOk){
					hasLike =  1;
					totalLikes++;
					updateLikeViews();
				}
			}
		};
		
		// Network or server errors are only logged, so the icon and count stay as they were and
		// the user can tap again.
		Response.ErrorListener errorListener = new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError arg0) {
				app.logDebug(this, arg0.toString());
			}			
		};
		
    	com.android.volley.toolbox.JsonObjectRequest req = new com.android.volley.toolbox.JsonObjectRequest(
                Request.Method.POST, app.getBaseUrl() + ApiEndpoints.addLikeUrl, jsonObject, listener,
                errorListener) {
            
			@Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        app.logDebug(this, req.getUrl());
        app.getRequestQueue().add(req);

	}
	
	
	public void back(View v){
		finish();
	}
	
	/**
	 * Same request shape as sendLike but sent to the cancel-like endpoint; on status ok it sets
	 * hasLike to 0 and decrements totalLikes, e.g. 4 becomes 3.
	 */
	public void sendUnlike(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("access_token", app.getAccessToken());
			jsonObject.put("type", "Feed");
			jsonObject.put("key", feed.getId());
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>(){
			@Override
			public void onResponse(JSONObject arg0) {
				app.logDebug(this, arg0.toString());
				ApiResponse response = new ApiResponse(FeedImageDetail.this, arg0);
				if(response.getCode() == ApiEndpoints.ResponseKeys.statusOk){
					hasLike = 0;
					totalLikes--;
					updateLikeViews();
				}			
				
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError arg0) {
				app.logDebug(this, arg0.toString());
			}			
		};
		
    	
		com.android.volley.toolbox.JsonObjectRequest req = new com.android.volley.toolbox.JsonObjectRequest(
                Request.Method.POST, app.getBaseUrl() + ApiEndpoints.cancelLikeUrl, jsonObject, listener,
                errorListener) {
            
			@Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };
        app.logDebug(this, req.getUrl());
        app.getRequestQueue().add(req);		
	}
	
	/**
	 * Picks the active or plain icon from hasLike, then builds the summary from the two counts: 2
	 * likes and 5 comments gives "2 <like>. 5 <comment>", 2 and 0 gives only the like part, 0 and
	 * 3 only the comment part, and 0 and 0 hides the text. A negative count matches no branch, so
	 * the text and its visibility are left unchanged.
	 */
	void updateLikeViews(){
		if(hasLike == 1){
			likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.like_active));
		}else{
			likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.like));
		}
		
		String likeCommentString = "";
		if(totalLikes > 0 && totalComments > 0){
			likeCommentText.setVisibility(View.VISIBLE);
			likeCommentString = totalLikes + " " + getResources().getString(R.string.like) + ". "
					+ totalComments + " " + getResources().getString(R.string.comment);
			likeCommentText.setText(likeCommentString);
		}else if(totalLikes > 0 && totalComments == 0){
			likeCommentText.setVisibility(View.VISIBLE);
			likeCommentString = totalLikes + " " + getResources().getString(R.string.like);
			likeCommentText.setText(likeCommentString);	
		}else if(totalLikes == 0 && totalComments > 0){
			likeCommentText.setVisibility(View.VISIBLE);
			likeCommentString =  totalComments + " " + getResources().getString(R.string.comment);
			likeCommentText.setText(likeCommentString);	
		}else if(totalLikes == 0 && totalComments == 0){
			likeCommentText.setVisibility(View.GONE);			
		}
	}

	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.feed_image_detail_btnLike:
			// Any value other than 0 counts as liked and sends an unlike instead.
			if(hasLike == 0){
				sendLike();
			}else{
				sendUnlike();
			}
			break;
			
		// Shares by image URL through the application object, with "Share" passed as the label.
		case R.id.feed_image_detail_btnShare:
			app.shareImage(this, this.imageUrl, "Share");
			break;
			
		// Passes the current state on, including any like change made here, then finishes so this
		// screen is not returned to.
		case R.id.feed_image_detail_btnComment:
			Intent i = new Intent(FeedImageDetail.this, FeedImageDetail2.class);
			i.putExtra("feed", feed);
			if(statusItem != null){
				i.putExtra("statusItem", statusItem);
			}			
			i.putExtra("sender", sender);
			i.putExtra("imageUrl", imageUrl);
			i.putExtra("hasLike", hasLike);
			i.putExtra("totalLikes", totalLikes);
			i.putExtra("totalComments", totalComments);
			startActivity(i);
			finish();
			break;
		}
	}
	
	/**
	 * Counts and the like flag default to 0 when their extras are missing; the image URL comes
	 * from the "url" extra. statusItem is read from the "statItem" extra only when that extra
	 * exists, so it otherwise stays null and is left out when the comment screen is opened.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.feed_image_detail);    
		app = (AksaramayaApp) this.getApplication();
		feed = (Feed)this.getIntent().getParcelableExtra("feed");
		sender = (User)this.getIntent().getParcelableExtra("sender");
		if(this.getIntent().hasExtra("statItem")){
			statusItem = (StatusItem)this.getIntent().getParcelableExtra("statItem");
		}
		
		this.hasLike = this.getIntent().getIntExtra("hasLike", 0);
		this.totalLikes = this.getIntent().getIntExtra("totalLikes", 0);
		this.totalComments = this.getIntent().getIntExtra("totalComments", 0);
		
		this.imageUrl = this.getIntent().getStringExtra("url");
		initViews();
        
	}	
}
