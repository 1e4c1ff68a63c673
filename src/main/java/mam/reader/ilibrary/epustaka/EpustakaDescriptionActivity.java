/*
 * Shows one library's cover, name, address and description on a separate screen, taken from the
 * "library" parcelable in the launching intent. onCreate sets the layout before bindViews so that
 * the views exist, and bindViews loads the cover through the app's image loader.
 */
package mam.reader.ilibrary.epustaka;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.elibrary.Library;
import mam.reader.ilibrary.view.MocoTextView;

public class EpustakaDescriptionActivity extends Activity{
	
	AksaramayaApp app ;
	Context context;
	Library library;
	
	void bindViews() {

		ImageView thumb = (ImageView) findViewById(R.id.epustaka_description_ivCover);
		MocoTextView name = (MocoTextView) findViewById(R.id.epustaka_description_tvName);
		MocoTextView location = (MocoTextView) findViewById(R.id.epustaka_description_tvPlace);
		MocoTextView description = (MocoTextView) findViewById(R.id.epustaka_description_tvDescription);
		app.getImageLoader().displayImage(
				library.getImage(),
				thumb,
				app.getPlainOptions(AksaramayaApp.epustakaType),
				app.getImageDownloader());
		name.setText(library.getName());
		location.setText(library.getAddress());
		// The about text is rendered as HTML. A null value shows a fixed "No description
		// available" message instead.
		description
				.setText(library.getAbout() != null ? Html.fromHtml(library
						.getAbout()) : "No description available");
		
	}
	
	/**
	 * The View parameter matches the signature Android requires for XML onClick handlers, and the
	 * method closes the screen.
	 */
	public void back(View v) {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epustaka_description);
		app = (AksaramayaApp) getApplication();
		context = this;
		
		// Without the extra, library stays null and bindViews dereferences it.
		if (getIntent().hasExtra("library")) {
			library = getIntent().getParcelableExtra("library");
		}
		
		bindViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
