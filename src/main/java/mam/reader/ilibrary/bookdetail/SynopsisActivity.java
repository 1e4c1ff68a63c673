/*
 * Shows a book's cover, title, authors and synopsis from values passed in the launching intent.
 * When the action type is a recommendation, it shows the recommender's message and the list of
 * recipients instead. onCreate reads every optional extra into fields, binds the views and calls
 * populateViews once. Tapping the book opens its detail screen. Tapping the recipients opens one
 * user directly, or opens a picker whose chosen position maps back into recipients.
 */
package mam.reader.ilibrary.bookdetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.model.notification.ActionType;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.view.MocoTextView;

public class SynopsisActivity extends FragmentActivity implements ListDialogFragment.ItemSelectListener {

    MocoTextView tvHeader,tvTitle,tvAuthor,tvDescription,tvRecipients;
    ImageView ivCover;
    Bitmap cover;
    Context context;
    AksaramayaApp app;
    String title,description,extension,authorNames,message,coverUrl;
    /**
     * Starts empty so the equals checks in populateViews work when the intent carries no
     * actionType.
     */
    String actionType = "";
    long bookId;
    ArrayList<Author> authors;
    ArrayList<User> recipients;
    View panelRecipient;

    void populateViews(){
        tvHeader.setText(actionType.equals(ActionType.RECOMMEND) ? getResources().getString(R.string.book_recommendation) : getResources().getString(R.string.sinopsis) );

        // A bitmap passed in the intent is shown directly; otherwise the cover is loaded from
        // coverUrl through the app's image loader.
        if(cover != null){
            ivCover.setImageBitmap(cover);
        } else {
            app.getImageLoader().displayImage(coverUrl, ivCover, app.getPlainOptions(AksaramayaApp.coverType),app.getImageDownloader());
        }
        tvTitle.setText(title);

        // A parsed author list takes precedence over the plain authorNames string. Several authors
        // are appended comma-separated, for example A, B, C, with no comma after the last.
        if(authors != null && authors.size() > 0){
            if(authors.size() == 1){
                tvAuthor.setText(authors.get(0).getName());
            } else {
                for(int x = 0; x < authors.size();x++){
                    tvAuthor.append( x == authors.size() - 1 ? authors.get(x).getName() : authors.get(x).getName() + ", ");
                }
            }
        } else {
            tvAuthor.setText(authorNames);
        }

        // Recommendations show the message in quotes; otherwise the description is rendered as
        // HTML, or a fixed no-description string is shown when none was passed.
        tvDescription.setText(actionType.equals(ActionType.RECOMMEND) ? "\"" + message + "\"" : description != null ? Html.fromHtml(description) : getResources().getString(R.string.no_description) );

        // This check ignores case, while the header and description checks above match case
        // exactly.
        if(actionType.equalsIgnoreCase(ActionType.RECOMMEND)){
            panelRecipient.setVisibility(View.VISIBLE);
            // Recipients follow the same joining rule as authors; an empty or absent list shows
            // the no-other-receiver text.
            if(recipients != null && recipients.size() >0 ){
                if(recipients.size() ==1 ){
                    tvRecipients.setText(recipients.get(0).getName());
                } else {
                    for(int x = 0; x < recipients.size();x++){
                        tvRecipients.append( x == recipients.size() - 1 ? recipients.get(x).getName() : recipients.get(x).getName() + ", ");
                    }
                }
            } else {
                tvRecipients.setText(getResources().getString(R.string.no_other_receiver));
            }
        } else {
            panelRecipient.setVisibility(View.GONE);
        }
    }
    public void back(View v){ finish(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.synopsis);
        app = (AksaramayaApp)getApplication();
        context = this;

        // Each extra is read only if present, so absent ones leave the field's default: null, an
        // empty actionType, or 0 for bookId.
        if (getIntent().hasExtra("actionType")) { actionType = getIntent().getStringExtra("actionType"); }
        if (getIntent().hasExtra("cover")) { cover = getIntent().getParcelableExtra("cover"); }
        if (getIntent().hasExtra("bookId")) { bookId = getIntent().getLongExtra("bookId", 0); }
        if (getIntent().hasExtra("title")) { title = getIntent().getStringExtra("title"); }
        if (getIntent().hasExtra("desc")) { description = getIntent().getStringExtra("desc"); }
        if (getIntent().hasExtra("extension")) { extension = getIntent().getStringExtra("extension"); }
        if (getIntent().hasExtra("coverUrl")) {coverUrl = getIntent().getStringExtra("coverUrl");}
        if (getIntent().hasExtra("authors")) {authors = getIntent().getParcelableArrayListExtra("authors");}
        if (getIntent().hasExtra("authorNames")) { authorNames = getIntent().getStringExtra("authorNames"); }
        if (getIntent().hasExtra("message")) {message = getIntent().getStringExtra("message");}
        if (getIntent().hasExtra("recipients")) {recipients = getIntent().getParcelableArrayListExtra("recipients");}

        panelRecipient = findViewById(R.id.synopsis_panel_recipients);
        ivCover = (ImageView) findViewById(R.id.synopsis_ivCover);
        tvHeader = (MocoTextView) findViewById(R.id.synopsis_tvHeader);
        tvTitle = (MocoTextView) findViewById(R.id.synopsis_tvTitle);
        tvAuthor = (MocoTextView) findViewById(R.id.synopsis_tvAuthor);
        tvDescription = (MocoTextView) findViewById(R.id.synopsis_tvDescription);
        tvRecipients = (MocoTextView)findViewById(R.id.synopsis_tvRecipients);

        app.logDebug(this, "receipients : " + recipients);
        app.logDebug(this, "message : " + message);


        populateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a view event keyed by the book title each time the screen resumes.
        app.onLogEvent("Book.FullSynopsis." + title);
    }

    public void showBookDetail(View v){
        // Opens the book detail for bookId and finishes this screen so it is removed from the back
        // stack.
        app.openBookDetail(this, bookId, extension, false, BookDetail.FROM_STORE);
        finish();
    }

    public void showUser(View v){
        // Does nothing without recipients; one recipient opens that user at once, and more than
        // one opens a picker dialog.
        if (recipients != null){

            if(recipients.size() == 1){
                app.openUserDetail(this, recipients.get(0));
            } else {
                int x = 0;
                ListDialogFragment userPicker = new ListDialogFragment();
                userPicker.setListener(this);
                Bundle bundle2 = new Bundle();
                bundle2.putString("title", getResources().getString(R.string.select_user));
                ArrayList<String> item = new ArrayList<String>();

                // Names keep the same order as recipients so the picked position maps back in
                // onListItemSelected.
                for (User user : recipients) {
                    item.add(x,user.getName());
                    x++;
                }
                bundle2.putStringArrayList("items", item);
                userPicker.setArguments(bundle2);
                userPicker.show(getSupportFragmentManager(), "userChoices");

            }

        }
    }

    @Override
    public void onListItemSelected(int listId, int position) {
        // position indexes the names list built in showUser, which keeps the same order as
        // recipients.
        app.openUserDetail(this, recipients.get(position));
        finish();
    }

}
