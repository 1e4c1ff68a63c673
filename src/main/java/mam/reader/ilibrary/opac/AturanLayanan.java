/*
 * Fragment that shows the service-rules layout with a single agree button. Tapping it calls
 * onAgreed on the hosting activity, which must implement AgreementListener or the cast in onAttach
 * throws. The application instance is also fetched at attach time.
 */
package mam.reader.ilibrary.opac;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoButton;

public class AturanLayanan extends Fragment implements OnClickListener {

	MocoButton agreeButton;
	
	AgreementListener listener;
	
	AksaramayaApp app;
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		listener = (AgreementListener) activity;
		
		app = (AksaramayaApp) getActivity().getApplication();
	}
	
	@Override
	public void onClick(View v) {
		
		// Nothing disables the button, so every tap calls onAgreed again.
		listener.onAgreed();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.aturan_layanan, null);
		
		agreeButton = (MocoButton) v.findViewById(R.id.aturan_layanan_btnMenyetujui);
		
		agreeButton.setOnClickListener(this);
		
		return v;
	}

	public interface AgreementListener {
		public void onAgreed();
	}
}
