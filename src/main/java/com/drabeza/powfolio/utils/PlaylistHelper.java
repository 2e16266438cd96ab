package com.drabeza.powfolio.utils;

import android.content.Context;
import android.widget.Toast;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.models.parse.Publisher;
import com.drabeza.powfolio.models.parse.Region;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.List;

/**
 * Helper class for working with playlists. Requires call to the callback.
 */

public abstract class PlaylistHelper {
    /**
     * Callback for when we fetch the image for a Playlist based on a valid age rating for the user.
     * Whenever we get a hit, we return the object.
     */
    public interface PlaylistImageCallback{
        void done(ParseFile image, ParseException ex);
    }

    /**
     * This method returns whether the age rating is valid for the user to show or not the current
     * playList item.
     * @param item
     * @param listOfAgeRatings
     * @return
     */
    public static boolean playlistItemAgeRatingValidation(PlaylistItem item, List<String> listOfAgeRatings){
        if(item.getPlaylistItemTitle() != null){
            // A title takes precedence over an issue when an item holds both.
            return listOfAgeRatings.contains(item.getPlaylistItemTitle().getAgeRating());
        }
        else if(item.getPlaylistItemIssue() != null){
            if(item.getPlaylistItemIssue().getTitle() != null){
                return listOfAgeRatings.contains(item.getPlaylistItemIssue().getTitle().getAgeRating());
            }
        }

        // Items with no title, or an issue with no title, pass the age check.
        return true;
    }

    /**
     * This method checks whether the user's region is blocked for the item or not.
     * @param item
     * @return
     */
    public static boolean userRegionIsAllowedToViewPlayListItem(PlaylistItem item){
        //I also need to check whether the item is allowed for the region. Otherwise just return false.
        User user = (User) ParseUser.getCurrentUser();

        if(user == null || item == null){
            // A null user or item blocks the item.
            return false;
        }

        //Check that the current user's region matches
        String userRegion = user.getString("region");
        if(userRegion == null){
            // A user without a stored region sees every item.
            return true;
        }

        //We need an issue with a loaded list of region locks
        if(item.getPlaylistItemIssue() != null && item.getPlaylistItemIssue().getRegionLocks() != null
                && item.getPlaylistItemIssue().getRegionLocks().size() > 0){

            //Iterate through the locks
            for(Region r : item.getPlaylistItemIssue().getRegionLocks()){
                if(r != null && r.getRegion() != null){
                    // A lock on "ALL" blocks every user; matching ignores case.
                    if(r.getRegion().equalsIgnoreCase("ALL") || r.getRegion().equalsIgnoreCase(userRegion)){
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * This method adds an item to a playlist. This is done manually, we add the current engine item
     * that currentPlaylistState names ("issue" or "title").
     * @param playlist
     */
    public static void addItemToPlaylist(Context context, Playlist playlist){
        if("issue".equals(Engine.getInstance().currentPlaylistState) && Engine.getInstance().currentIssue != null){
            PlaylistItem pLitem = new PlaylistItem();
            pLitem.setPlaylistItemIssue(Engine.getInstance().currentIssue);

            //Create the ACL: public read, write only for the current user
            ParseACL acl = new ParseACL();
            acl.setPublicReadAccess(true);
            // Throws if no user is logged in.
            acl.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true);
            pLitem.setACL(acl);


            // A false result means the item already exists, so nothing is saved.
            if(playlist.addItemToPlaylist(pLitem)){
                playlist.saveEventually((e)->{
                    // currentIssue is cleared only after the save callback, so it stays set until
                    // the eventual save runs.
                    Engine.getInstance().currentIssue = null;
                });
            }
            else{
                Toast.makeText(context, R.string.issue_exists_readlist, Toast.LENGTH_SHORT).show();
                Engine.getInstance().currentIssue = null;
            }
        }
        else if("title".equals(Engine.getInstance().currentPlaylistState) && Engine.getInstance().currentTitle != null){
            PlaylistItem pLitem = new PlaylistItem();
            pLitem.setPlaylistItemTitle(Engine.getInstance().currentTitle);

            //Create the ACL: public read, write only for the current user
            ParseACL acl = new ParseACL();
            acl.setPublicReadAccess(true);
            acl.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true);
            pLitem.setACL(acl);

            if(playlist.addItemToPlaylist(pLitem)){
                // Unlike the issue path, currentTitle is left set after saving.
                playlist.saveEventually((e)->{

                });
            }
            else{
                Toast.makeText(context, R.string.title_exists_readlist, Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(context, R.string.error_add_issue, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the image from a playlist
     * @param playlist
     * @param callback
     */
    public static void getPlaylistImageForCurrentAgeRating(Playlist playlist, final PlaylistImageCallback callback){
        // The first item passing both checks with loaded data supplies the image; the age ratings
        // are re-read for each item.
        for(PlaylistItem pItem : playlist.getPlaylistItems()){
            if(playlistItemAgeRatingValidation(pItem, User.getMaxAgeRatingsForCurrentUser())
                    && PlaylistHelper.userRegionIsAllowedToViewPlayListItem(pItem)){
                if(pItem.getPlaylistItem() instanceof Issue){
                    Issue issue = (Issue) pItem.getPlaylistItem();

                    if(issue != null && issue.isDataAvailable()){
                        callback.done(issue.getThumbFile(), null);
                        return;
                    }
                }
                else if(pItem.getPlaylistItem() instanceof Title){
                    Title title = (Title) pItem.getPlaylistItem();

                    if(title != null && title.isDataAvailable()){
                        callback.done(title.getLogo(), null);
                        return;
                    }
                }
                else if(pItem.getPlaylistItem() instanceof Publisher){
                    Publisher publisher = (Publisher) pItem.getPlaylistItem();

                    if(publisher != null && publisher.isDataAvailable()){
                        callback.done(publisher.getLogo(), null);
                        return;
                    }
                }
                else if(pItem.getPlaylistItem() instanceof Page){
                    // Page items supply no image, so the loop continues past them.
                    Page page = (Page) pItem.getPlaylistItem();
                }
            }
        }

        //Just notify the user that we didn't find any file.
        callback.done(null, new ParseException(ParseException.CONNECTION_FAILED, "No file"));
    }
}
