/*
 * Reads a stored ShortLink record that names a link and points at what it opens: an issue,
 * playlist, page, publisher, title or a search term. Each getter returns the raw stored value, so
 * an unset target comes back as null and callers must check which one is present.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("ShortLink")
public class ShortLink extends ParseObject {
    /**
     * Record keys for the link's name and for each of its possible targets.
     */
    public static final String SHORT_LINK_NAME = "name";
    public static final String SHORT_LINK_ISSUE = "issue";
    public static final String SHORT_LINK_PLAYLIST = "playlist";
    public static final String SHORT_LINK_PAGE = "page";
    public static final String SHORT_LINK_PUBLISHER = "publisher";
    public static final String SHORT_LINK_TITLE = "title";
    public static final String SHORT_LINK_SEARCH = "searchTerm";

    public String getShortLinkName() {
        return getString(SHORT_LINK_NAME);
    }

    public String getShortLinkSearchTerm() {
        return getString(SHORT_LINK_SEARCH);
    }

    public Title getShortLinkTitle() {
        return (Title) getParseObject(SHORT_LINK_TITLE);
    }

    public Issue getShortLinkIssue() {
        return (Issue) getParseObject(SHORT_LINK_ISSUE);
    }

    public Publisher getShortLinkPublisher() {
        return (Publisher) getParseObject(SHORT_LINK_PUBLISHER);
    }

    public Playlist getShortLinkPlaylist() {
        return (Playlist) getParseObject(SHORT_LINK_PLAYLIST);
    }

    public Page getShortLinkPage() {
        return (Page) getParseObject(SHORT_LINK_PAGE);
    }
}
