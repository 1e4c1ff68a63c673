/*
 * Shows a dialog with a list of option strings from the "items" argument and a switch preset from
 * the "switched" argument, and reports both to the host activity through PdfOptionListener.
 * Picking a list item reports its position and dismisses the dialog. Toggling the switch reports
 * the new state and leaves the dialog open.
 */
package mam.reader.ilibrary.pdfreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;

import mam.reader.ijakarta.R;

public class PdfOptionDialog extends DialogFragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    PdfOptionListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PdfOptionListener; otherwise the cast failure is only
        // printed and listener stays null.
        try{
            listener = (PdfOptionListener) activity;
        }catch (ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        listener.onSwitchChanged(isChecked);
    }

    public interface PdfOptionListener{
        public void onSwitchChanged(boolean isChecked);
        public void onItemSelected(int position);
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pdf_option, null);
        builder.setView(view);

        ListView listView = (ListView) view.findViewById(R.id.pdf_option_lvView);
        ArrayList<String> list = getArguments().getStringArrayList("items");
        // Each row inflates simple_text_large and puts the string into its simple_text_text view.
        listView.setAdapter(new ArrayAdapter(getActivity(), R.layout.simple_text_large, R.id.simple_text_text, list));
        listView.setOnItemClickListener(this);

        Switch switchButton = (Switch)view.findViewById(R.id.pdf_option_switch);
        // The preset state is applied before the listener is attached, so it does not fire
        // onSwitchChanged.
        switchButton.setChecked(getArguments().getBoolean("switched"));
        switchButton.setOnCheckedChangeListener(this);

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listener.onItemSelected(position);
        dismiss();
    }
}
