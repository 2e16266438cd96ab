/*
 * Makes sure an issue's pages are fetched from Parse and reports through one FindCallback. Under
 * 100 pages it fetches the list in place; from 100 up it queries pages by object id and swaps the
 * fetched objects into the issue's raw page list.
 */
package com.drabeza.powfolio.utils;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.Page;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

abstract public class IssuePagesHelper {
    public static void fetchAllIfNeededInBackground(Issue issue, FindCallback<Page> listener) {
        if(issue == null || issue.getPagesRawList() == null ||
                issue.getPagesRawList().size() == 0) {
            // With nothing to fetch, the listener is called at once with a null list and error
            // code 1024.
            listener.done(null, new ParseException(1024, "No objects to fetch!"));
        } else if(issue.getPagesRawList().size() < 100) {
            ParseObject.fetchAllIfNeededInBackground(issue.getPagesRawList(), listener);
        } else {
            List<String> objectIds = new ArrayList<>(issue.getPagesRawList().size());
            for(Page p: issue.getPagesRawList()) {
                if(p.getObjectId() != null) {
                    objectIds.add(p.getObjectId());
                }
            }

            ParseQuery<Page> pageQuery = ParseQuery.getQuery(Page.class);
            pageQuery.whereContainedIn("objectId", objectIds);
            // The limit is raised to the id count so one query can return every page.
            pageQuery.setLimit(objectIds.size());
            // replace the raw pages with the fetched ones, matched by object id
            pageQuery.findInBackground((list, e) -> {
                if(e == null) {
                    for(Page r1: issue.getPagesRawList()) {
                        if(r1.getObjectId() != null) {
                            for(Page r2: list) {
                                if(r2.getObjectId() != null && r1.getObjectId().equalsIgnoreCase(r2.getObjectId())) {
                                    // Setting at the found index keeps the issue's page order.
                                    int idx = issue.getPagesRawList().indexOf(r1);
                                    issue.getPagesRawList().set(idx, r2);
                                    break;
                                }
                            }
                        }
                    }
                }
                // The listener gets the query's result list, in the query's order, or the query
                // error with the raw list unchanged.
                listener.done(list, e);
            });
        }
    }
}
