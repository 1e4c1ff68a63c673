/*
 * Shows an author's name, HTML-formatted description and photo, taking the author, the user and an
 * optional bitmap from the launching intent's extras. onCreate must run bindViews before populate,
 * because populate writes into the views that bindViews looks up. If no bitmap was passed, the
 * user's avatar URL is loaded asynchronously through the application's image loader, and the image
 * stays empty when that URL is null or empty.
 */
package mam.reader.ilibrary.author;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

public class AboutAuthor extends Activity {
	AksaramayaApp app;

	Activity activity;
	Author author;
	User user;

	Bitmap photo;

	ImageView photoView;
	MocoTextView nameView, descriptionView;
	
	void bindViews() {
		photoView = (ImageView)findViewById(R.id.about_author_ivPhoto);
		nameView = (MocoTextView)findViewById(R.id.about_author_tvName);
		descriptionView = (MocoTextView)findViewById(R.id.about_author_tvDescription);
	}

	void populate() {
		nameView.setText(author.getName());
		descriptionView.setText(Html.fromHtml(author.getDescription()));

		if (photo != null) {
			photoView.setImageBitmap(photo);
		} else {
			// no photo was passed in, load it from the user's photo url
			if (user.getAvatar() != null && user.getAvatar().length() > 0) {
				app.getImageLoader().displayImage(user.getAvatar(), photoView, app.getDefaultOptions(AksaramayaApp.avatarType), app.getImageDownloader());
			}
		}
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_author);

		app = (AksaramayaApp) getApplication();
		activity = this;

		// populate reads the author, and reads the user when no photo is given, so the launcher
		// must put both under these keys.
		Bundle bundle = getIntent().getExtras();
		photo = (Bitmap)bundle.getParcelable("photo");
		author = (Author)bundle.getParcelable("author");
		user = (User)bundle.getParcelable("user");

		bindViews();
		populate();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The screen view is logged on every resume, so coming back to this screen logs it again.
		app.onLogEvent("Author.About");
	}
}
