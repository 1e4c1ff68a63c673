/*
 * Screen that shows the current connection mode and offers a button to change it. onCreate reads
 * the "isoffline" boolean extra and fills the title, texts, image and button label for that mode,
 * and only one of the two switch buttons is made visible. Any click on a wired button closes the
 * screen. Only the main mode button sets RESULT_OK first, so a caller that started this screen for
 * a result can tell a mode change request from a plain exit.
 */
package mam.reader.ilibrary.olcm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class PengaturanMode extends Activity implements OnClickListener {

	ImageView deviceImage;
	MocoButton switchToOnlineButton, switchToOfflineButton, modeButton;
	MocoTextView modeTitle, modeNowText, modeAccessText, modeNoteText;
	
	boolean isOffline;

	/**
	 * Closes without setting a result, so a caller waiting for one gets Activity's default
	 * RESULT_CANCELED.
	 */
	public void back(View v) {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		
		// The two switch buttons skip setResult and just finish, which leaves the default
		// cancelled result.
		if(v.getId() == R.id.pengaturan_mode_btnMode) {
			setResult(RESULT_OK);
		}
		
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pengaturan_mode);
		
		// getExtras() is used without a null check, so the screen must be started with extras. A
		// missing "isoffline" key reads as false and the online texts are shown.
		isOffline = getIntent().getExtras().getBoolean("isoffline");
		
		modeTitle = (MocoTextView) findViewById(R.id.pengaturan_mode_tvMode);
		modeButton = (MocoButton) findViewById(R.id.pengaturan_mode_btnMode);
		modeNowText = (MocoTextView) findViewById(R.id.pengaturan_mode_tvModeNow);
		modeAccessText = (MocoTextView) findViewById(R.id.pengaturan_mode_tvModeAkses);
		modeNoteText = (MocoTextView) findViewById(R.id.pengaturan_mode_tvKeteranganMode);
		deviceImage = (ImageView) findViewById(R.id.pengaturan_mode_ivDevice);
		switchToOnlineButton = (MocoButton) findViewById(R.id.pengaturan_mode_btnRubahModeDaring);
		switchToOfflineButton = (MocoButton) findViewById(R.id.pengaturan_mode_btnRubahModeLuring);
		
		switchToOnlineButton.setOnClickListener(this);
		switchToOfflineButton.setOnClickListener(this);
		modeButton.setOnClickListener(this);
		
		
		// In the offline branch the label offers the make-online action and only the
		// switch-to-online button stays visible. The else branch is the reverse.
		if(isOffline) {
			modeTitle.setText(getResources().getString(R.string.mode_luring));
			modeButton.setText(getResources().getString(R.string.make_daring));
			modeNowText.setText(getResources().getString(R.string.mode_luring));
			modeAccessText.setText("Mode akses " + getResources().getString(com.folioreader.R.string.app_name) + " melalui koneksi server lokal.");
			modeNoteText.setText("Klik tombol Jadikan Daring agar anda dapat kembali menikmati akses " + getResources().getString(com.folioreader.R.string.app_name) + " melalui koneksi internet, buku dan karya ekslusif komunitas tidak akan tersedia pada mode Daring.");
			deviceImage.setImageResource(R.drawable.device_daring);
			switchToOnlineButton.setVisibility(View.VISIBLE);
			switchToOfflineButton.setVisibility(View.GONE);
		}
		else {
			modeTitle.setText(getResources().getString(R.string.mode_during));
			modeButton.setText(getResources().getString(R.string.make_luring));
			modeNowText.setText(getResources().getString(R.string.mode_during));
			modeAccessText.setText("Mode akses " + getResources().getString(com.folioreader.R.string.app_name) + " melalui koneksi internet.");
			modeNoteText.setText("Klik tombol Jadikan Luring agar anda dapat menikmati akses " + getResources().getString(com.folioreader.R.string.app_name) + " melalui server lokal, sehingga anda dapat menikmati buku dan karya ekslusif komunitas dengan lebih cepat.");
			deviceImage.setImageResource(R.drawable.device_laring);
			switchToOnlineButton.setVisibility(View.GONE);
			switchToOfflineButton.setVisibility(View.VISIBLE);
		}

	}

}
