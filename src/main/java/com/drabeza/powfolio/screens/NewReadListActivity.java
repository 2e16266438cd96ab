/*
 * Starts a new user read list: the user enters a name and a description. Next stays disabled while
 * the name is empty. Pressing Next builds an unsaved Playlist of type "user", and its ACL gives
 * everyone read access and only the current user write access. The playlist is handed to the next
 * screen through the Engine singleton's currentPlaylist rather than through the intent.
 * AddItemToReadListActivity is then started for a result, and if it returns RESULT_OK this screen
 * closes too.
 */
package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.Button;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.platform.Engine;
import com.google.android.material.textfield.TextInputLayout;
import com.parse.ParseACL;
import com.parse.ParseUser;

public class NewReadListActivity extends BaseActivity {

    /**
     * This request code links the result in onActivityResult to the launch made by the Next
     * button.
     */
    private static final int ADD_TO_PLAYLIST_RC = 233;

    private Button mNextButton;
    private TextInputLayout mReadListNameTextInput;
    private TextInputLayout mReadListDescriptionTextInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_read_list);
        setToolbar();

        findViews();
        loadViews();
    }

    private void findViews() {
        mReadListNameTextInput = findViewById(R.id.playlistNameTextInput);
        mReadListDescriptionTextInput = findViewById(R.id.playlistDescriptionTextInput);
        mNextButton = findViewById(R.id.nextButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out, keeps this screen open so the name can
        // be edited.
        if (requestCode == ADD_TO_PLAYLIST_RC && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void loadViews() {

        setTitle(getString(R.string.create_new_readlist_title));

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Next starts disabled when the name field is empty, and the watcher below keeps it in
        // step after that.
        if (mReadListNameTextInput.getEditText().getText().length() == 0) {
            mNextButton.setEnabled(false);
        }
        mReadListNameTextInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Any non-empty name enables Next, including one made only of spaces. Deleting the
                // last character disables it again.
                mNextButton.setEnabled(charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });
        mNextButton.setOnClickListener(v -> {
            Playlist newPlaylist = new Playlist();
            newPlaylist.setPlaylistName(mReadListNameTextInput.getEditText().getText().toString());
            // The single description field fills both the short and the full description.
            newPlaylist.setPlaylistShortDescription(mReadListDescriptionTextInput.getEditText().getText().toString());
            newPlaylist.setPlaylistDescription(mReadListDescriptionTextInput.getEditText().getText().toString());
            // Fixed values: the age rating is "A" and the type is "user". PlaylistDetailActivity
            // offers swipe-to-delete only on "user" playlists owned by the current user.
            newPlaylist.setPlaylistAgeRating("A");
            newPlaylist.setPlaylistUser(ParseUser.getCurrentUser());
            newPlaylist.setPlaylistType("user");

            // A logged-in user is assumed here, because that user's object id becomes the only one
            // with write access.
            ParseACL playListACL = new ParseACL();
            playListACL.setPublicReadAccess(true);
            playListACL.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true);
            newPlaylist.setACL(playListACL);

            // The playlist exists only in memory at this point; the shown code never saves it.
            Engine.getInstance().currentPlaylist = newPlaylist;

            Intent intentAddItemToReadListActivity = new Intent(this, AddItemToReadListActivity.class);
            startActivityForResult(intentAddItemToReadListActivity, ADD_TO_PLAYLIST_RC);

        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
