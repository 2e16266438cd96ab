package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Object for users following Playlists
 */
@ParseClassName("PlaylistFollow")
public class PlaylistFollow extends ParseObject {

    /**
     * Parse item keys
     */
    public static final String USER = "user";
    public static final String PLAYLIST = "playlist";
}
