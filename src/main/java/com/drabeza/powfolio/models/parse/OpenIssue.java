package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parse object for an issue opened by a user
 */
@ParseClassName("OpenIssue")
public class OpenIssue extends ParseObject {

    // Entity field keys
    public static final String UPDATED_AT = "updatedAt";
    public static final String TITLE = "title";
    public static final String USER = "user";
    public static final String ISSUE = "issue";
    public static final String PAGE_NUMBER = "pageNumber";
    public static final String HIGHEST_PAGE_NUMBER = "highestPageNumber";
    public static final String CREATED_AT = "createdAt";

    public Title getTitle() {
        return (Title) get(TITLE);
    }

    public int getPageNumber() {
        return getInt(PAGE_NUMBER);
    }

    public int getHighestPageNumber() {
        return getInt(HIGHEST_PAGE_NUMBER);
    }

    public ParseUser getUser() {
        return (ParseUser) get(USER);
    }

    public Issue getIssue() {
        if (get(ISSUE) == null) {
            // A missing issue gives a new empty Issue, so the null check on the issue in
            // isValidOpenIssue never fails.
            return new Issue();
        } else {
            return (Issue) get(ISSUE);
        }
    }

    public final class OpenIssuePageNumber {

        /**
         * Negative page numbers here are states, not real page positions.
         */
        public static final int ACTIVE = -5;
        public static final int QUEUED = -10;
        public static final int CLOSED = -90;
        public static final int HIDDEN = -100;

        private OpenIssuePageNumber() {

        }
    }

    public Boolean isValidOpenIssue() {
        // Double check that the open issue contains a valid title and issue before loading it
        if (getTitle() == null || getIssue() == null) {
            return false;
        } else {

            // Every check runs even after one fails; each reads the current user's settings.
            boolean openIssueIsValid = true;

            // Double check that the open issue contains a valid title review status
            if (!User.getAllowedReviewStatus().contains(getTitle().getReviewStatus())) {
                openIssueIsValid = false;
            }

            // Double check that the open issue contains a valid issue review status
            if (!User.getAllowedReviewStatus().contains(getIssue().getReviewStatus())) {
                openIssueIsValid = false;
            }

            // Double check that the open issue contains a valid title age rating that is allowed by the user age rating
            if (!User.getMaxAgeRatingsForCurrentUser().contains(getTitle().getAgeRating())) {
                openIssueIsValid = false;
            }

            // Double check that the open issue contains a valid issue language that is allowed by the user
            if (!getIssue().issueContainedInLanguages(User.getLanguagesForCurrentUser())) {
                openIssueIsValid = false;
            }

            return openIssueIsValid;
        }
    }

    public static List<OpenIssue> filterOpenIssues(List<OpenIssue> openIssues) {
        List<OpenIssue> filteredOpenIssues = new ArrayList<>();
        // Keeps the input order and never changes the input list.
        for (OpenIssue openIssue : openIssues) {

            // Keep only open issues that contain all valid values
            if (openIssue.isValidOpenIssue()) {
                filteredOpenIssues.add(openIssue);
            }
        }

        return filteredOpenIssues;
    }
}
