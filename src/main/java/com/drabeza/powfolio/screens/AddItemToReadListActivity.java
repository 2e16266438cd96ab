/*
 * Screen that adds the issue or title currently held in the Engine singleton to Engine's current
 * playlist, with optional notes. Which item is shown and saved depends on
 * Engine.currentPlaylistState, matched against TITLE_STATE and ISSUE_STATE. On Done a PlaylistItem
 * is built with the notes and an ACL, appended to the current playlist, and the playlist is saved
 * with saveEventually through a callback object that receives this activity. The two saved
 * handlers clear Engine's playlist and state and finish with RESULT_OK. currentPlaylist must be
 * non-null when the screen opens, because the header text reads its name unconditionally.
 */
package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.platform.Engine;
import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.ui.widget.ParseImageView;

import java.util.Locale;

public class AddItemToReadListActivity extends BaseActivity {


    /**
     * Values compared with Engine.currentPlaylistState in the switch in loadViews; any other value
     * selects neither branch.
     */
    public static final String TITLE_STATE = "title";
    public static final String ISSUE_STATE ="issue";
    public static final String CURRENT_STATE = "current_state";

    private TextInputLayout mCommentsInputLayout;
    private TextView mReadlistNameTextView;
    private TextView mItemNameTextView;
    private ParseImageView mParseImageView;
    private Button mDoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item_to_read_list);
        // The toolbar must be set before loadViews, because BaseActivity.setTitle writes nothing
        // while toolbar is null.
        setToolbar();
        findViews();
        loadViews();
    }

    private void findViews() {
        mCommentsInputLayout = findViewById(R.id.commentsTextInputLayout);
        mReadlistNameTextView = findViewById(com.graphite.graphitecomics.R.id.readListTitleTextView);
        mItemNameTextView = findViewById(R.id.itemNameTextView);
        mParseImageView = findViewById(R.id.parseImageView);
        mDoneButton = findViewById(R.id.doneButton);
    }

    private void loadViews() {
        setTitle(R.string.add_to_playlist);
        // Header is the localized label, a colon and the playlist name; a null currentPlaylist
        // throws here.
        mReadlistNameTextView.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.add_to_playlist), Engine.getInstance().currentPlaylist.getPlaylistName()));

        // A String switch on a null state throws NullPointerException. An unmatched value, such as
        // the empty string left by the saved handlers, attaches no listener to the Done button and
        // leaves the image and name empty.
        switch (Engine.getInstance().currentPlaylistState) {
            case ISSUE_STATE:
                // Only the thumbnail load is guarded; a NullPointerException there leaves the
                // image blank, while the name on the next line is set outside the guard.
                try {
                    mParseImageView.setParseFile(Engine.getInstance().currentIssue.getThumbFile());
                    mParseImageView.loadInBackground();
                } catch (NullPointerException e) { /* NO OP */ }
                mItemNameTextView.setText(Engine.getInstance().currentIssue.getIssueName());
                // Everything below runs at click time and reads Engine again, so it sees the
                // values current at that moment rather than those present at creation.
                mDoneButton.setOnClickListener(view -> {

                    PlaylistItem playlistItem = new PlaylistItem();
                    playlistItem.setPlaylistItemIssue(Engine.getInstance().currentIssue);
                    playlistItem.setPlaylistItemNotes(mCommentsInputLayout.getEditText().getText().toString());

                    // Anyone may read the item, and only the current user may write it;
                    // getCurrentUser() must return a logged-in user.
                    ParseACL defaultACL = new ParseACL();
                    defaultACL.setPublicReadAccess(true);
                    defaultACL.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true);
                    playlistItem.setACL(defaultACL);

                    // Checked again at click time; if the playlist is gone, only a toast is shown
                    // and nothing is saved.
                    if (Engine.getInstance().currentPlaylist != null) {

                        Engine.getInstance().currentPlaylist.addItemToPlaylist(playlistItem);

                        // when update done
                        Engine.getInstance().currentPlaylist.saveEventually(new AddItemToReadListActivityIssueSavedCallback(this));

                    } else {
                        Toast.makeText(AddItemToReadListActivity.this, R.string.error_add_issue, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case TITLE_STATE:
                // Unlike the issue branch, the name is set inside the guard, so a
                // NullPointerException skips both the logo and the name.
                try {
                    mParseImageView.setParseFile(Engine.getInstance().currentTitle.getLogo());
                    mParseImageView.loadInBackground();
                    mItemNameTextView.setText(Engine.getInstance().currentTitle.getTitleName());
                } catch (NullPointerException e) { /* NO OP */ }
                mDoneButton.setOnClickListener(view -> {

                    PlaylistItem playlistItem = new PlaylistItem();
                    playlistItem.setPlaylistItemTitle(Engine.getInstance().currentTitle);
                    playlistItem.setPlaylistItemNotes(mCommentsInputLayout.getEditText().getText().toString());

                    ParseACL defaultACL = new ParseACL();
                    defaultACL.setPublicReadAccess(true);
                    defaultACL.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true);
                    playlistItem.setACL(defaultACL);

                    if (Engine.getInstance().currentPlaylist != null) {

                        Engine.getInstance().currentPlaylist.addItemToPlaylist(playlistItem);

                        // when update done
                        Engine.getInstance().currentPlaylist.saveEventually(new AddItemToReadListActivityTitleSavedCallback(this));

                    } else {
                        Toast.makeText(AddItemToReadListActivity.this, R.string.error_add_issue, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        } // end switch
    }

    /**
     * Handles the saved playlist after an issue was added: clears the playlist, sends the result
     * and closes the screen.
     */
    public void onReadListSaved(ParseException e) {

        // clear variables
        Engine.getInstance().currentPlaylist = null;

        // send result
        setResult(Activity.RESULT_OK);
        // The state is reset after finish() is called, so a later launch must set
        // currentPlaylistState again before either branch can run.
        finish();

        Engine.getInstance().currentPlaylistState = "";
    }

    /**
     * Handles the saved playlist after a title was added, the same way as for an issue.
     */
    public void onReadListItemSaved(ParseException e) {
        // clear variables
        Engine.getInstance().currentPlaylist = null;

        // send result
        setResult(Activity.RESULT_OK);
        finish();

        Engine.getInstance().currentPlaylistState = "";
    }
}
