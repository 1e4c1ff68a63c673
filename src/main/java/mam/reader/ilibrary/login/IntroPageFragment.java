package mam.reader.ilibrary.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the intro pager. It only shows the layout whose id comes in the "layout_id"
 * argument.
 */
public class IntroPageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getArguments().getInt("layout_id"), container, false);
	}

}
