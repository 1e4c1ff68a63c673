/*
 * Renders each Category as a list row showing its name, colored by the category's own selected
 * flag. Rows are recycled through a view holder stored in the view's tag, so the view lookups run
 * only when a new row is inflated.
 */
package mam.reader.ilibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.model.book.Category;
import mam.reader.ilibrary.view.MocoTextView;

public class CategoryAdapter extends ArrayAdapter<Category> {
	CategoryViewHolder holder;
	int selectedPosition = -10;
	
	public CategoryAdapter(Context context, int layoutId)
	{
		super(context, layoutId);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			holder = new CategoryViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.category_adapter, null);
			holder.nameView = (MocoTextView)convertView.findViewById(R.id.category_adapter_name);
			holder.checkedIcon = (ImageView)convertView.findViewById(R.id.category_adapter_ivChecked);
            convertView.setTag(holder);
		}
		// The holder is read back from the tag on every call, so the shared holder field always
		// points at the row being bound, whether it is new or recycled.
		holder = (CategoryViewHolder) convertView.getTag();
		
		// Both color branches are needed because a recycled row still carries the color set for
		// its previous category.
		Category category = getItem(position);
		holder.nameView.setText(category.getName());
		// Selected categories are highlighted in the base color
		if(category.isSelected())
			holder.nameView.setTextColor(getContext().getResources().getColor(R.color.base_color));
		else
			holder.nameView.setTextColor(getContext().getResources().getColor(R.color.black));
		
		return convertView;
	}
	
	class CategoryViewHolder{
		MocoTextView nameView;
		ImageView checkedIcon;
	}
}
