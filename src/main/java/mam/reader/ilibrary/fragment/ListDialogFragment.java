/*
 * Shows a titled list of strings from the arguments, highlights the preselected row, and reports
 * the tapped row's position together with the dialog's action code. The listener can be supplied
 * through setListener; if none was supplied, onItemClick looks for it first on the host activity
 * and then on the parent fragment. The dialog is dismissed before the listener is called.
 */
package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.adapter.SimpleTextAdapter;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * Dialog fragment for showing select item
 */
public class ListDialogFragment extends DialogFragment 
	implements AdapterView.OnItemClickListener{

	public static String KEY_ACTION = "action";
	public static String KEY_TITLE = "title";
	public static String KEY_ITEMS = "items";
	public static String KEY_SELECTED_POSITION = "selected_position";
	String title;
	ArrayList<String> items;
	/**
	 * Row index handed to the adapter for highlighting; 0 when KEY_SELECTED_POSITION is absent.
	 */
	int selectedPosition;
	int action;
	/**
	 * Either set by the caller or resolved on the first click, after which it is kept for later
	 * clicks.
	 */
	ItemSelectListener listener;
	
	/**
	 * Dialog fragment listener for passing action type and position
	 */
	public interface ItemSelectListener {
		public void onListItemSelected(int action, int position);
	}
	
	public void setListener(ItemSelectListener listener){
		this.listener = listener;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.list_dialog, null);        
        MocoTextView mainTitle = ((MocoTextView)v.findViewById(R.id.list_dialog_tvMainTitle));
        ListView lv = (ListView)v.findViewById(R.id.list_dialog_lv);
        builder.setView(v);
        
        Bundle args = getArguments();
        // KEY_ACTION is read without a containsKey check, so a missing key gives 0.
        action = args.getInt(KEY_ACTION);
        if(args.containsKey(KEY_TITLE)){
        	title = args.getString(KEY_TITLE);
        	mainTitle.setText(title);
        }
        if(args.containsKey(KEY_SELECTED_POSITION)){
        	selectedPosition = args.getInt(KEY_SELECTED_POSITION);
        }
        // Without KEY_ITEMS the list stays empty and no item listener is set, so the dialog shows
        // only the title.
        if(args.containsKey(KEY_ITEMS)){
        	items = args.getStringArrayList(KEY_ITEMS);
    		SimpleTextAdapter adapter = new SimpleTextAdapter(getActivity(), 
    				R.layout.simple_text_large, R.id.simple_text_text, items);  
    		lv.setAdapter(adapter);
    		// Set after setAdapter so the highlight is applied to the adapter the list is already
    		// using.
    		adapter.setSelectedPosition(selectedPosition);
    		lv.setOnItemClickListener(this);
        }
        
        return builder.create();
    }

	/**
	 * The parent fragment is tried only when casting the activity throws ClassCastException; an
	 * activity that implements ItemSelectListener wins even when a parent fragment also does.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		dismiss();
		if(listener == null){
			try{
				listener = (ItemSelectListener)getActivity();
			}catch(ClassCastException e){
				try{
					listener = (ItemSelectListener)getParentFragment();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		listener.onListItemSelected(action, position);
	}
}
