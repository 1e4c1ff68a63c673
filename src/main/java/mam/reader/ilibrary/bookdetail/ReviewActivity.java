/*
 * Hosts a ReviewFragment built from the "data" bundle of the launching intent. It asks the
 * fragment to refresh each time the activity restarts, for example when the user comes back from
 * another screen. The fragment's listener callbacks are accepted here but do nothing.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import mam.reader.ijakarta.R;

public class ReviewActivity extends FragmentActivity implements ReviewFragment.ReviewListener {

	/**
	 * Has the single View parameter that layout onClick handlers need, and simply closes the
	 * screen.
	 */
	public void back(View v) {
		finish();
	}
	
	@Override
	public void setTotalReviews(int totalReviews) {
		
	}

	ReviewFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_activity);
		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
		fragment = new ReviewFragment();
		// If the intent has no "data" extra, getBundleExtra returns null and the fragment gets no
		// arguments.
		fragment.setArguments(getIntent().getBundleExtra("data"));
		fTransaction.replace(R.id.review_activity_container, fragment);
		fTransaction.commit();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(fragment != null) {
			// Reloads the fragment's content when the activity comes back to the foreground.
			fragment.refresh();
		}
	}

	@Override
	public void setTotalComments(int totalComments) {
		
	}

	@Override
	public void showHeader() {
		
	}

	@Override
	public void hideHeader() {
		
	}

}
