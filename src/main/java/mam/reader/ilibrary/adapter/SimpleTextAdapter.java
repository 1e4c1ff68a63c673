/*
 * Shows a list of strings and colors the row at selectedPosition with the base color and every
 * other row with the deactive color.
 */
package mam.reader.ilibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoTextView;

public class SimpleTextAdapter extends ArrayAdapter<String> {
	SimpleTextViewHolder holder;
	ArrayList<String> items;
	int textViewId;
	/**
	 * -1 matches no row, so nothing is highlighted at first; setSelectedPosition does not redraw,
	 * so callers refresh the list to show a change.
	 */
	int selectedPosition = -1;
	
	public SimpleTextAdapter(Context context, int layoutId, int textViewId, ArrayList<String> items)
	{
		super(context, layoutId);
		this.textViewId = textViewId;
		this.items = items;
		// The strings are added to the adapter so getCount reflects them, while getView reads each
		// row's text from the same list kept in items.
		addAll(items);
	}
	
	public void setSelectedPosition(int selectedPosition)
	{
		this.selectedPosition = selectedPosition;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			// This fixed layout is always inflated; textViewId names the text view inside it, and
			// layoutId only goes to the superclass.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_text_grey_2, null);
			holder = new SimpleTextViewHolder();
			holder.textView = (MocoTextView)convertView.findViewById(textViewId);
			convertView.setTag(holder);
		}
		holder = (SimpleTextViewHolder)convertView.getTag();
		String text = items.get(position);
		holder.textView.setText(text);
		
		if(position == selectedPosition)
			holder.textView.setTextColor(getContext().getResources().getColor(R.color.base_color));
		else
			holder.textView.setTextColor(getContext().getResources().getColor(R.color.deactive));
		
		return convertView;
	}

	class SimpleTextViewHolder{
		MocoTextView textView;
	}
}
