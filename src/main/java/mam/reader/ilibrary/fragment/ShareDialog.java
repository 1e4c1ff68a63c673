/*
 * Offers sharing to Twitter or Facebook and tells the host activity which network was picked and
 * whether an account for it is linked. An account counts as linked when the app's preferences hold
 * a non-empty username under that network's key, and the same stored values label the two text
 * buttons. onAttach casts the activity to ShareListener and caches the application object, both of
 * which onCreateDialog, onClick and onDismiss rely on. Each dismissal, including the one after a
 * share choice, calls onShareDismissed.
 */
package mam.reader.ilibrary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.AppConstants;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * Share dialog fragment 
 */
public class ShareDialog extends DialogFragment implements OnClickListener{

	ShareListener listener;
	View dialogView;
	AksaramayaApp app;

    public interface ShareListener {
        public void onShareDismissed();
        public void onTwitterShare(boolean isTwitterLinked);
        public void onFacebookShare(boolean isFacebookLinked);
    }
	
	private MocoTextView facebookText,twitterText;
	

    /**
     * Only passes the result on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // A host activity that does not implement ShareListener fails here with
        // ClassCastException.
        listener = (ShareListener) activity;
		app = (AksaramayaApp)activity.getApplication();
	}

	/**
	 * The icon and the text label of each network fall into the same case, so either tap gives the
	 * same result.
	 */
	@Override
	public void onClick(View view) {
		boolean isTwitterLinked, isFacebookLinked;
		switch(view.getId()){
			case R.id.share_ibClose:
                dismiss();
				break;
		    case R.id.share_ibTwitter:
		    case R.id.share_textviewTwitter:
                isTwitterLinked = false;
                dismiss();
                // Linked is decided by the stored username: a missing or empty value gives false,
                // and any non-empty value gives true.
                if(app.getPrefs().getString(AppConstants.TWITTER_USERNAME_KEY, "").length() > 0){
                    isTwitterLinked = true;
                }
				listener.onTwitterShare(isTwitterLinked);
				break;
            case R.id.share_ibFacebook:
            case R.id.share_textviewFB:
                isFacebookLinked = false;
                // share in facebook
                dismiss();
                if(app.getPrefs().getString(AppConstants.FACEBOOK_USERNAME_KEY, "").length() > 0){
                    isFacebookLinked = true;
                }
                listener.onFacebookShare(isFacebookLinked);
                break;
			default:
				break;
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialogView = inflater.inflate(R.layout.share, null);
        ImageButton close = ((ImageButton) dialogView.findViewById(R.id.share_ibClose));
        ImageButton twitter = ((ImageButton) dialogView.findViewById(R.id.share_ibTwitter));
        ImageButton facebook = ((ImageButton) dialogView.findViewById(R.id.share_ibFacebook));
        this.facebookText = (MocoTextView)dialogView.findViewById(R.id.share_textviewFB);
        this.twitterText = (MocoTextView)dialogView.findViewById(R.id.share_textviewTwitter);

        close.setOnClickListener(this);
        twitter.setOnClickListener(this);
        facebook.setOnClickListener(this);
        this.twitterText.setOnClickListener(this);
        this.facebookText.setOnClickListener(this);
        builder.setView(dialogView);
        Dialog d = builder.create();
        // The window attributes are read and written back unchanged.
        Window window = d.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.setAttributes(wlp);
        
        // Each label shows the stored username when there is one, otherwise the network's name;
        // for example, an empty stored Facebook value shows "Facebook".
        String facebookUsername = app.getPrefs().getString(AppConstants.FACEBOOK_USERNAME_KEY, "");
        String twitterUsername = app.getPrefs().getString(AppConstants.TWITTER_USERNAME_KEY, "");
        
        //Twitter and facebook label changing in ShareDialog
        
        if(facebookUsername.length() > 0){
        	facebookText.setText(facebookUsername);
        }
        else
        	facebookText.setText("Facebook");
        
        if(twitterUsername.length() > 0)
        	twitterText.setText(twitterUsername);
        else
        	twitterText.setText("Twitter");
        
        return d;
	}

    /**
     * Runs for every dismissal, whether it comes from the close button, a share choice or the
     * dialog being cancelled, so the activity is always told when the dialog goes away.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onShareDismissed();
    }
}
