/*
 * Shows each Voucher as a row with its price in thousands and its value formatted as currency,
 * using a view holder kept in the row's tag.
 */
package mam.reader.ilibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.model.Voucher;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoTextView;

public class VoucherAdapter extends ArrayAdapter<Voucher> {
	VoucherViewHolder holder;

	public VoucherAdapter(Context context, int layoutId)
	{
		super(context, layoutId);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null)
		{
			// Rows always use the point layout, whatever layoutId was given to the constructor.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.point_adapter, null);
			holder = new VoucherViewHolder();
			holder.pointView = (MocoTextView)convertView.findViewById(R.id.point_adapter_tvPoint);
			holder.pointValueView = (MocoTextView)convertView.findViewById(R.id.point_adapter_tvPointValue);
			convertView.setTag(holder);
		}
		// The holder is read from the tag on each call so a recycled row updates its own text
		// views.
		holder = (VoucherViewHolder) convertView.getTag();
		Voucher voucher = getItem(position);

		// Dividing by 1000 gives the point figure, so a price of 50000 gives 50.
		holder.pointView.setText(String.valueOf(voucher.getPrice()/1000));
		holder.pointValueView.setText(CurrencyFormatter.format(voucher.getValue()));

		return convertView;
	}
	
	class VoucherViewHolder{
		MocoTextView pointView;
		MocoTextView pointValueView;
	}
}
