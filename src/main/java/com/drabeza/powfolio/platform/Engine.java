/*
 * Holds app-wide state shared between screens in one instance created when the class loads. The
 * current category, publisher, issue, title and playlist, the feed lists and the reader's pager
 * callbacks are plain public fields that callers set and read directly. The four private lists are
 * reached through setters and getters that never return null.
 */
package com.drabeza.powfolio.platform;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.drabeza.powfolio.adapters.ReaderPagerAdapter;
import com.drabeza.powfolio.models.IssueListModel;
import com.drabeza.powfolio.models.parse.Genre;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.models.parse.Publisher;
import com.drabeza.powfolio.models.parse.Title;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Engine {

    public String currentCategory = "all";

    public List<Title> mainFeedTitlesList = new ArrayList<>();
    public ArrayMap<String, List<? extends ParseObject>> mainFeedTitleList;
    public PlaylistItem currentPlaylistItem;
    public IssueListModel currentIssueListModel;
    public List<? extends ParseObject> currentGenre;
    public Publisher currentPublisher;
    public Issue currentIssue;
    public Title currentTitle;
    public List<Playlist> discoveryPlaylists;
    public String currentPlaylistState;
    public Playlist currentPlaylist;

    private List<Title> featuredHeaderTitles;
    private List<Title> latestTitles;
    private List<Title> trendingTitles;
    private List<Genre> genres;

    // callbacks
    public ReaderPagerAdapter.ViewPagerControlCallbacks viewPagerControlCallbacks;
    public ReaderPagerAdapter.NextIssueCallbacks nextIssueCallbacks;

    /**
     * Created when the class loads, so getInstance never returns null and needs no lazy setup.
     */
    private static Engine ourInstance = new Engine();

    public static Engine getInstance() {
        return ourInstance;
    }

    private Engine() {
    }

    public void switchToCategory(String categoryName) {
        currentCategory = categoryName;
    }

    @NonNull
    public List<Title> getFeaturedHeaderTitles() {
        // A null list, as before its setter runs, comes back as Collections.emptyList(), which is
        // immutable, so adding to it throws UnsupportedOperationException; a list passed to the
        // setter is returned as given. The other three getters work the same way.
        return featuredHeaderTitles!= null ? featuredHeaderTitles : Collections.emptyList();
    }

    public void setFeaturedHeaderTitles(List<Title> featuredHeaderTitles) {
        this.featuredHeaderTitles = featuredHeaderTitles;
    }

    @NonNull
    public List<Title> getLatestTitles() {
        return latestTitles!= null ? latestTitles : Collections.emptyList();
    }

    public void setLatestTitles(List<Title> latestTitles) {
        this.latestTitles = latestTitles;
    }

    @NonNull
    public List<Title> getTrendingTitles() {
        return trendingTitles!= null ? trendingTitles : Collections.emptyList();
    }

    public void setTrendingTitles(List<Title> trendingTitles) {
        this.trendingTitles = trendingTitles;
    }

    @NonNull
    public List<Genre> getGenres() {
        return genres!= null ? genres : Collections.emptyList();
    }

    public void setGenres(List<Genre> genres) {
        this.genres = genres;
    }
}
