/*
 * Hosts a CommentFragment for one review and a button that loads older comments. The fragment's
 * callbacks drive the button: swiping down shows it and swiping up hides it. A change in comment
 * count restores its label and hides it after loadPrevious has switched it to loading.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;

@SuppressWarnings("ALL")
public class CommentActivity extends FragmentActivity implements CommentFragment.CommentListener {

    MocoButton loadPreviousButton;
    CommentFragment commentFragment;

    @Override
    public void onCommentsSwipeDown() {
        loadPreviousButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCommentCountChanged(int count) {
        loadPreviousButton.setText(getResources().getString(R.string.tap_to_load_previous_comment));
        loadPreviousButton.setVisibility(View.GONE);
    }

    @Override
    public void onCommentsSwipeUp() {
        loadPreviousButton.setVisibility(View.GONE);
    }

    public void back(View view) {
        finish();
    }

    public void loadPrevious(View view) {
        commentFragment.loadMoreComments();
        // The label shows the loading string until onCommentCountChanged restores it.
        loadPreviousButton.setText(getResources().getString(com.folioreader.R.string.loading));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_activity);

        loadPreviousButton = (MocoButton) findViewById(R.id.comment_activity_tvLoadPrevious);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        commentFragment = new CommentFragment();
        Bundle b = new Bundle();
        b.putString("type", "Review");
        // The review id arrives as an int and is passed on as a long under "key", with "type" set
        // to Review.
        b.putLong("key", getIntent().getExtras().getInt("review_id"));
        b.putBoolean("closeAfterComment", true);
        commentFragment.setArguments(b);
        ft.replace(R.id.comment_activity_container, commentFragment);
        ft.commit();
    }

}
