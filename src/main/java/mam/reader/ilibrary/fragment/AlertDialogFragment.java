/*
 * Shows a single-button alert whose title, message, button text and action code all come from
 * optional arguments. Clicking the button reports the action code to the listener given through
 * setListener, if one was given, and then dismisses the dialog. A tap outside also closes it, but
 * without calling the listener.
 */
package mam.reader.ilibrary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class AlertDialogFragment extends DialogFragment implements OnClickListener{

	/**
	 * Set only through setListener, never in onAttach, so it is null after the system recreates the
	 * fragment until setListener is called again.
	 */
	ActionListener listener;
	public static String KEY_ACTION = "action";
	public static String KEY_TITLE = "title";
	public static String KEY_MESSAGE = "message";
	public static String KEY_BTN_TEXT = "btnText";
	String title, message, btnText;
	/**
	 * Action code passed back unchanged to the listener; it stays 0 when the arguments carry no
	 * KEY_ACTION.
	 */
	int action;
	
	public interface ActionListener{
		public void onCommentCountChanged(int action);
	}

	/**
	 * Set action listener
	 */
	public void setListener(ActionListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * The listener is called before dismiss, while the dialog is still showing.
	 */
	@Override
	public void onClick(View v) {	
		if (listener != null) {
			listener.onCommentCountChanged(action);
		}
		dismiss();		
	}
	
	
    /**
     * Returns null when the fragment is not added to an activity. When it is added, getArguments
     * must be non-null because containsKey is called on it directly; each missing key leaves the
     * layout's own text in that view.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	if(this.isAdded()){
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        LayoutInflater inflater = LayoutInflater.from(getActivity());
	        View v = inflater.inflate(R.layout.alert_dialog, null);	
	        
	        builder.setView(v);
	        
	        MocoTextView mainTitle = ((MocoTextView)v.findViewById(R.id.alert_dialog_tvMainTitle));
	        MocoTextView mainMessage = ((MocoTextView)v.findViewById(R.id.alert_dialog_tvMessage));
	        MocoButton btnOk = ((MocoButton)v.findViewById(R.id.alert_dialog_btnAction));
	        
	        Bundle args = getArguments();
	        if(args.containsKey(KEY_ACTION)){
	        	action = args.getInt(KEY_ACTION);
	        }
	        if(args.containsKey(KEY_TITLE)){
	        	title = args.getString(KEY_TITLE);
	        	mainTitle.setText(title);
	        }
	        if(args.containsKey(KEY_MESSAGE)){
	        	message = args.getString(KEY_MESSAGE);
	        	mainMessage.setText(message);
	        }
	        if(args.containsKey(KEY_BTN_TEXT)){
	        	btnText = args.getString(KEY_BTN_TEXT);
	        	btnOk.setText(btnText);
	        }
	        
	        btnOk.setOnClickListener(this);
	        
	        AlertDialog dialog = builder.create();  	 
	        dialog.setCanceledOnTouchOutside(true);        
	    	
	        return dialog;
    	}else{
    		return null;
    	}
    }
}
