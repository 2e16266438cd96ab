/*
 * Wraps a stored PlaylistItem record whose fields point at one piece of content (an issue, title,
 * publisher or page) plus free-text notes. The typed getters cast the referenced objects. The two
 * resolver methods walk the references in a fixed order: issue, then title, then publisher, then
 * page. An item that references several things is therefore treated as the most specific one that
 * is set. Setters exist only for notes, issue and title.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * PlaylistItems hold references to the title, issue, publisher or page it relates to
 */

@ParseClassName("PlaylistItem")
public class PlaylistItem extends ParseObject {

    /**
     * Field keys in the stored record; every getter and setter below reads or writes through one
     * of these names.
     */
    public static final String PLAYLIST_ITEM_PAGE = "page";
    public static final String PLAYLIST_ITEM_NOTES = "notes";
    public static final String PLAYLIST_ITEM_TITLE = "title";
    public static final String PLAYLIST_ITEM_ISSUE = "issue";
    public static final String PLAYLIST_ITEM_PUBLISHER = "publisher";

    public String getPlaylistItemNotes() {
        return getString(PLAYLIST_ITEM_NOTES);
    }

    public Page getPlaylistItemPage() {
        return (Page) getParseObject(PLAYLIST_ITEM_PAGE);
    }

    public Title getPlaylistItemTitle() {
        return (Title) getParseObject(PLAYLIST_ITEM_TITLE);
    }

    public Issue getPlaylistItemIssue() {
        return (Issue) getParseObject(PLAYLIST_ITEM_ISSUE);
    }

    public Publisher getPlaylistItemPublisher() {
        return (Publisher) getParseObject(PLAYLIST_ITEM_PUBLISHER);
    }

    public void setPlaylistItemNotes(String notes) {
        put(PLAYLIST_ITEM_NOTES, notes);
    }

    public void setPlaylistItemIssue(Issue issue) {
        put(PLAYLIST_ITEM_ISSUE, issue);
    }

    public void setPlaylistItemTitle(Title title) {
        put(PLAYLIST_ITEM_TITLE, title);
    }

    /**
     * Picks a display image by precedence: the issue's thumbnail, then the title's logo, then the
     * publisher's logo. An item that references only a page, or whose references carry no image,
     * yields null.
     */
    public ParseFile getPlaylistItemImage() {
        if (getPlaylistItemIssue() != null && getPlaylistItemIssue().getThumbFile() != null) {
            return getPlaylistItemIssue().getThumbFile();
        }

        if (getPlaylistItemTitle() != null && getPlaylistItemTitle().getLogo() != null) {
            return getPlaylistItemTitle().getLogo();
        }

        if (getPlaylistItemPublisher() != null && getPlaylistItemPublisher().getLogo() != null) {
            return getPlaylistItemPublisher().getLogo();
        }

        // Pages provide no image here
        getPlaylistItemPage();
        return null;
    }

    /**
     * Returns the most specific referenced object, in the same order as the image lookup. The page
     * is used only when no issue, title or publisher is set, and null comes back when nothing is
     * referenced.
     */
    public ParseObject getPlaylistItem() {
        if (getPlaylistItemIssue() != null) {
            return getPlaylistItemIssue();
        }

        if (getPlaylistItemTitle() != null) {
            return getPlaylistItemTitle();
        }

        if (getPlaylistItemPublisher() != null) {
            return getPlaylistItemPublisher();
        }

        // Pages are returned when nothing else is referenced
        if (getPlaylistItemPage() != null) {
            return getPlaylistItemPage();
        }
        return null;
    }
}
