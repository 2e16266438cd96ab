package com.drabeza.powfolio.adapters;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Playlist;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

/**
 * find query callback passed from IssuesRecyclerViewAdapter.libraryClickEvent()
 * <p>
 * done() hands the issue, holder and found objects to adapter.onLibraryIssuesFound()
 */
final class IssuesLibraryFindCallback implements FindCallback<Playlist> {

    /**
     * the parent adapter to be referenced
     */
    private final IssuesRecyclerViewAdapter adapter;

    /**
     * the issue to be referenced
     */
    private final Issue issue;

    /**
     * the holder to be referenced
     */
    private final IssuesRecyclerViewAdapter.IssueViewHolder holder;

    /**
     * Constructor
     *
     * @param adapter the parent adapter to be referenced
     * @param issue   the issue to be referenced
     * @param holder  the holder to be referenced
     */
    IssuesLibraryFindCallback(final IssuesRecyclerViewAdapter adapter,
                              final Issue issue,
                              final IssuesRecyclerViewAdapter.IssueViewHolder holder) {
        // The issue and holder are fixed at click time and are passed back with the results so
        // they can be related to the issue that was clicked.
        this.adapter = adapter;
        this.issue = issue;
        this.holder = holder;
    }

    /**
     * Invoked when the query finishes
     *
     * @param libraryIssues the objects found by the query
     * @param e             FindCallback returning ParseException entered into done if any
     */
    @Override
    public void done(final List<Playlist> libraryIssues, final ParseException e) {

        // The raw, untyped list is handed over as it is, so the adapter must cast its elements and
        // check the exception.
        adapter.onLibraryIssuesFound(issue, holder, libraryIssues, e);

    }

}
