/*
 * Maps the Parse "Playlist" record to getters and setters for its name, descriptions, image,
 * owner, type, category, age rating and list of PlaylistItem pointers. Setters only change the
 * local object through put or add; nothing here saves it. addItemToPlaylist is the one method with
 * logic: it reads the current items and appends the new one only when no existing item refers to
 * the same object. It compares by objectId, so the items must have their pointed-to objects set.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@ParseClassName("Playlist")
public class Playlist extends ParseObject {

    /**
     * Parse item keys
     */
    public static final String PLAYLIST_IMAGE = "image";
    public static final String PLAYLIST_USER = "user";
    public static final String PLAYLIST_NAME = "name";
    public static final String PLAYLIST_SHORT_DESCR = "descriptionShort";
    public static final String PLAYLIST_DESCRIPTION = "description";
    public static final String PLAYLIST_FOLLOWER_COUNT = "followerCount";
    public static final String PLAYLIST_PRIORITY = "priority";
    public static final String PLAYLIST_ITEMS = "playlistItems";
    public static final String PLAYLIST_TYPE = "type";
    public static final String PLAYLIST_CATEGORY = "category";
    public static final String PLAYLIST_CREATED_AT = "updatedAt";
    public static final String PLAYLIST_UPDATED_AT = "updatedAt";
    public static final String PLAYLIST_AGE_RATING = "age_rating";

    /**
     * Allowed values for the type field; setPlaylistType stores whatever string it is given
     * without checking it against these.
     */
    public static final String PLAYLIST_TYPE_USER = "user";
    public static final String PLAYLIST_TYPE_SYSTEM = "system";
    public static final String PLAYLIST_TYPE_ALGORITHMIC = "algorithmic";
    public static final String PLAYLIST_TYPE_GLOBAL = "global";
    public static final String PLAYLIST_TYPE_LIBRARY = "library";

    /** Getters */
    public String getPlaylistShortDescr() {
        return getString(PLAYLIST_SHORT_DESCR);
    }
    public String getPlaylistName() {
        return getString(PLAYLIST_NAME);
    }
    public ParseUser getPlaylistUser() {
        return (ParseUser) getParseObject(PLAYLIST_USER);
    }

    @SuppressWarnings("unchecked")
    public List<PlaylistItem> getPlaylistItems() {
        // A missing items array gives a new empty list that is not attached to the record, so
        // adding to it does not change the playlist; use addItemToPlaylist instead.
        if(this.<PlaylistItem>getList(PLAYLIST_ITEMS) == null) {
            return new ArrayList<>();
        }
        return getList(PLAYLIST_ITEMS);
    }
    public int getPlaylistFollowerCount() {
        return getInt(PLAYLIST_FOLLOWER_COUNT);
    }
    public String getPlaylistType() {
        return getString(PLAYLIST_TYPE);
    }
    public ParseFile getPlaylistImage() {
        return getParseFile(PLAYLIST_IMAGE);
    }
    public String getPlaylistCategory() { return getString(PLAYLIST_CATEGORY); }

    @Override
    public Date getCreatedAt() { return getDate(PLAYLIST_CREATED_AT); }
    @Override
    public Date getUpdatedAt() { return getDate(PLAYLIST_UPDATED_AT); }
    public String getPlaylistAgeRating() { return getString(PLAYLIST_AGE_RATING); }

    /** Setters */
    public boolean addItemToPlaylist(PlaylistItem playlistItem) {

        // Duplicates are judged by the objectId of the object each item points at, not by the
        // PlaylistItem's own id. Two different PlaylistItem records wrapping the same object are
        // therefore rejected.
        List<PlaylistItem> playlistItems = getPlaylistItems();
        for (PlaylistItem currentPlaylistItem : playlistItems) {
            if (currentPlaylistItem.getPlaylistItem().getObjectId().contentEquals(playlistItem.getPlaylistItem().getObjectId())) {
                // Returns false without changing the playlist when the item is already present, so
                // callers can tell a duplicate from a successful add.
                return false;
            }
        }

        // ParseObject.add appends to the items array field locally; a save is still needed to
        // persist it.
        add(PLAYLIST_ITEMS, playlistItem);
        return true;
    }
    /**
     * The setters below write straight into the local record with no checks; an empty or null name
     * is stored as given.
     */
    public void setPlaylistName(String name) { put(PLAYLIST_NAME, name); }
    public void setPlaylistShortDescription(String descriptionShort) { put(PLAYLIST_SHORT_DESCR, descriptionShort); }
    public void setPlaylistDescription(String description) { put(PLAYLIST_DESCRIPTION, description); }
    public void setPlaylistAgeRating(String ageRating) { put(PLAYLIST_AGE_RATING, ageRating); }
    public void setPlaylistType(String type) { put(PLAYLIST_TYPE, type); }
    public void setPlaylistUser(ParseUser user) { put(PLAYLIST_USER, user); }

}
