/*
 * Shows a two-button confirmation whose id, action code, list position and texts come from
 * optional arguments, and reports the choice to the host activity. onAttach casts the activity to
 * ConfirmListener, so a host that does not implement it fails with ClassCastException on attach.
 * The cancel button calls onConfirmCancelled and any other clicked view calls onConfirm with the
 * stored values; both paths then dismiss.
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

public class ConfirmDialogFragment extends DialogFragment implements OnClickListener{

	ConfirmListener listener;
	public static String KEY_ID = "id";
	public static String KEY_ACTION = "action";
	public static String KEY_TITLE = "title";
	public static String KEY_MESSAGE = "message";
	public static String KEY_BTN_TEXT = "btnText";
	public static String KEY_POSITION = "position";
	/**
	 * id, action and position are echoed back to onConfirm so the caller can tell which item and
	 * which operation were confirmed; each stays 0 when its key is missing.
	 */
	long id;
	String title, message;
	int action, position;
	
	public interface ConfirmListener{
		public void onConfirm(int action, long id, int position);
        public void onConfirmCancelled() ;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (ConfirmListener)activity;
	}
	
	/**
	 * Only the cancel button is matched by id, so the OK button reaches the default branch.
	 */
	@Override
	public void onClick(View v) {
        switch(v.getId()) {
        case R.id.confirm_dialog_btnCancel:
            listener.onConfirmCancelled();

            break;

        default:
        	listener.onConfirm(action, id, position);
            break;

        }
		dismiss();		
	}
	
    /**
     * Returns null when not added. Arguments must be set; a missing title, message or button text
     * leaves the layout's defaults, and the button text is applied without being stored in a
     * field.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	if(this.isAdded()){
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        LayoutInflater inflater = LayoutInflater.from(getActivity());
	        View v = inflater.inflate(R.layout.confirm_dialog, null);	        
	        builder.setView(v);
	        
	        MocoTextView mainTitle = ((MocoTextView)v.findViewById(R.id.confirm_dialog_tvMainTitle));
	        MocoTextView mainMessage = ((MocoTextView)v.findViewById(R.id.confirm_dialog_tvMessage));
	        MocoButton btnCancel = ((MocoButton)v.findViewById(R.id.confirm_dialog_btnCancel));
	        MocoButton btnOk = ((MocoButton)v.findViewById(R.id.confirm_dialog_btnOk));
	        
	        Bundle args = getArguments();
	        if(args.containsKey(KEY_ID)){
	        	id = args.getLong(KEY_ID);
	        }
	        if(args.containsKey(KEY_ACTION)){
	        	action = args.getInt(KEY_ACTION);
	        }
	        if(args.containsKey(KEY_TITLE)){
	        	title = args.getString(KEY_TITLE);
	        	mainTitle.setText(title);
	        }     
	        if(args.containsKey(KEY_POSITION)){
	        	position = args.getInt(KEY_POSITION);
	        }	        
	        if(args.containsKey(KEY_MESSAGE)){
	        	message = args.getString(KEY_MESSAGE);
	        	mainMessage.setText(message);
	        }	        
	        if(args.containsKey(KEY_BTN_TEXT)){
	        	btnOk.setText(args.getString(KEY_BTN_TEXT));
	        }

	        
	        btnCancel.setOnClickListener(this);
	        btnOk.setOnClickListener(this);
	        
	    	return builder.create();
    	}else{
    		return null;
    	}
    }

}
