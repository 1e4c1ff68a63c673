/*
 * Displays the text passed in the launching intent's "message" extra. When goToLoginPage is
 * invoked from the layout, it returns RESULT_OK to the caller and closes.
 */
package mam.reader.ilibrary.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoTextView;

public class ConfirmationActivity extends Activity {

    AksaramayaApp app;
    Context context;

    public void goToLoginPage(View v){
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (AksaramayaApp)getApplication();
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation);
        MocoTextView tvMessage = (MocoTextView)findViewById(R.id.confirmation_tvMessage);
        // Requires extras on the launching intent; getExtras() returns null otherwise and this
        // line throws.
        tvMessage.setText(getIntent().getExtras().getString("message"));
    }
}
