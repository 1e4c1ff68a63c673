/*
 * Collects a message to go with a recommendation to the users named in the "users" string-array
 * extra, which are shown joined on one line. Send returns the text to the caller under "message"
 * with RESULT_OK, and back returns RESULT_CANCELED.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoTextView;

public class AddRecommendationMessage extends Activity {

    EditText etMessage;
    AksaramayaApp app;
    String[] users;
    MocoTextView tvUsers;

    public void back(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_recommendation_message);

        app = (AksaramayaApp) getApplication();

        Intent intent = getIntent();
        users = intent.getStringArrayExtra("users");

        tvUsers = (MocoTextView) findViewById(R.id.add_recommendation_message_tvUsers);
        etMessage = (EditText) findViewById(R.id.add_recommendation_message_etMsg);

        tvUsers.setText("");
        // Names are joined with ", " and nothing follows the last one, e.g. {"a","b","c"} becomes
        // "a, b, c". An empty array leaves the blank text set just above.
        if(users.length == 1) {
            tvUsers.setText(users[0]);
        } else {
            for(int i=0;i<users.length;i++) {
                if(i != users.length-1)
                    tvUsers.append(users[i]+", ");
                else
                    tvUsers.append(users[i]);
            }
        }
    }

    public void send(View view) {
        // Any non-empty text is returned, even spaces alone. An empty field shows a toast and
        // keeps the screen open.
        if(etMessage.getText().toString().length() > 0) {
            Intent intent = new Intent();
            intent.putExtra("message", etMessage.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            app.showToast("Silahkan masukan pesan anda");
        }

    }

}
