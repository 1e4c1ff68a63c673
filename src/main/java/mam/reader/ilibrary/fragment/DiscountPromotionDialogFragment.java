/*
 * Shows a promotion popup whose text is the "value" argument and whose background colour is chosen
 * from the "background" argument.
 */
package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.model.book.BookTypes;
import mam.reader.ilibrary.view.MocoTextView;

public class DiscountPromotionDialogFragment extends DialogFragment{

	/**
	 * Arguments must be set and must contain "background", because equals is called on it. The
	 * colour starts as base_color and becomes blue or green when the type equals
	 * BookTypes.BLUE_TYPE or GREEN_TYPE; any other type keeps base_color.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater factory = LayoutInflater.from(getActivity());
		View view = factory.inflate(R.layout.discount_promotion, null);
		builder.setView(view);
		
		String value = this.getArguments().getString("value");
		String type = this.getArguments().getString("background");
		this.getArguments().getString("end");
		
		view.findViewById(R.id.discount_promotion_container);
		int bgColor = getActivity().getResources().getColor(R.color.base_color);
		if(type.equals(BookTypes.BLUE_TYPE)){
			bgColor = getActivity().getResources().getColor(R.color.blue);			
		}else if(type.equals(BookTypes.GREEN_TYPE)){
			bgColor = getActivity().getResources().getColor(R.color.green);
		}
		
		// The colour is applied to the whole inflated root view.
		view.setBackgroundColor(bgColor);
		MocoTextView discountPercent = (MocoTextView) view.findViewById(R.id.discount_promotion_tvValue);
		discountPercent.setText(value);
		
		return builder.create();
	}
	
}
