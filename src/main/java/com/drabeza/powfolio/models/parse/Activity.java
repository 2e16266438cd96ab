/*
 * Wraps a row of the Parse class Activity as a feed entry and turns its stored templates into
 * display text. The notes, name, source and header fields may hold bracketed tokens. The getters
 * swap each token for the name of a linked Title, Issue, Publisher, Playlist, Page, Comment or
 * User, fall back to a related object when the direct link is absent, and otherwise drop the token
 * or return an empty string. getActivityNotes also bolds each substituted name and appends a blue
 * relative age.
 */
package com.drabeza.powfolio.models.parse;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.platform.PowFolio;
import com.drabeza.powfolio.utils.StringUtil;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;
import java.util.Objects;

import org.ocpsoft.prettytime.PrettyTime;

@ParseClassName("Activity")
public class Activity extends ParseObject {

    /**
     * Known values of the type field read by getActivityType; no method in this class branches on
     * them.
     */
    public static final String ACTIVITY_TYPE_STORY = "story";
    public static final String ACTIVITY_TYPE_TEXT_AD = "text_ad";
    public static final String ACTIVITY_TYPE_BANNER_AD = "banner_ad";
    public static final String ACTIVITY_TYPE_NEW_TITLE = "new_title";
    public static final String ACTIVITY_TYPE_NEW_ISSUE = "new_issue";
    public static final String ACTIVITY_TYPE_NEW_ISSUE_COMMENT = "new_issue_comment";
    public static final String ACTIVITY_TYPE_NEW_PAGE = "new_page";
    public static final String ACTIVITY_TYPE_NEW_COMMENT_REPLY = "new_comment_reply";
    public static final String ACTIVITY_TYPE_PLAYLIST_UPDATED = "playlist_updated";

    /**
     * Column keys on the Parse row. ACTIVITY_FIELD_USER and ACTIVITY_USER are different columns,
     * read by getUserActivity and getActivityUser respectively.
     */
    public static final String ACTIVITY_ACTIVE_OBJECT = "activeObject";
    public static final String ACTIVITY_FIELD_USER = "user";
    public static final String ACTIVITY_USER = "activityUser";
    public static final String ACTIVITY_COMMENT = "comment";
    public static final String ACTIVITY_TITLE = "title";
    public static final String ACTIVITY_ISSUE = "issue";
    public static final String ACTIVITY_PAGE = "page";
    public static final String ACTIVITY_PUBLISHER = "publisher";
    public static final String ACTIVITY_PLAYLIST = "playlist";
    public static final String ACTIVITY_STORY_IMAGE = "storyImageSource";
    public static final String ACTIVITY_RIGHT_IMAGE = "rightImageSource";
    public static final String ACTIVITY_LEFT_IMAGE = "leftImageSource";
    public static final String ACTIVITY_CREATED_AT = "createdAt";
    public static final String ACTIVITY_TYPE = "type";
    public static final String ACTIVITY_NOTES = "notes";
    public static final String ACTIVITY_NAME = "name";
    public static final String ACTIVITY_URL = "url";
    public static final String ACTIVITY_HEADER = "header";
    public static final String ACTIVITY_IMAGE_URL = "imageUrl";
    public static final String ACTIVITY_SOURCE = "source";

    /**
     * Placeholders for the text fields. In notes a token may sit anywhere inside the text. In name
     * only [user] may be embedded. In source and header a token is recognized only when it is the
     * entire field value.
     */
    public static final String ACTIVITY_USER_TOKEN = "[activityUser]";
    public static final String ACTIVITY_TITLE_TOKEN = "[title]";
    public static final String ACTIVITY_ISSUE_TOKEN = "[issue]";
    public static final String ACTIVITY_PLAYLIST_TOKEN = "[playlist]";
    public static final String ACTIVITY_PUBLISHER_TOKEN = "[publisher]";
    public static final String ACTIVITY_URL_TOKEN = "[url]";
    public static final String ACTIVITY_LOCAL_USER_TOKEN = "[user]";
    public static final String ACTIVITY_COMMENT_TOKEN = "[comment]";
    public static final String ACTIVITY_OBJECT_TYPE_TOKEN = "[objectType]";

    /**
     * Builds the display text from notes by handling tokens in a fixed order: url, user,
     * publisher, title, issue, playlist, object type, comment. Only the first occurrence of each
     * token is touched, and a second copy stays as literal text. Example: "[activityUser] liked
     * [title]" with user ann and title Saga becomes "ann liked Saga", bold over 0..3 and 10..14.
     */
    public SpannableStringBuilder getActivityNotes() {

        String notesString = getString(ACTIVITY_NOTES);

        // Null or empty notes give an empty builder rather than null, and no date suffix is
        // appended in that case.
        if (StringUtil.isNullOrEmpty(notesString)) {
            return SpannableStringBuilder.valueOf("");
        }

        SpannableStringBuilder notes = new SpannableStringBuilder(notesString);
        // Recomputed for every token because each earlier replace or delete shifts the positions
        // after it.
        int tokenIndex;

        // Url
        if (notes.toString().contains(ACTIVITY_URL_TOKEN)) {
            tokenIndex = notes.toString().indexOf(ACTIVITY_URL_TOKEN);

            // The bold span runs from the token start for exactly the length of the inserted text;
            // when no url is set, the token is simply removed.
            if (getActivityUrl() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_URL_TOKEN.length(), getActivityUrl());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex, tokenIndex + getActivityUrl().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                notes = notes.delete(tokenIndex, tokenIndex + ACTIVITY_URL_TOKEN.length());
            }
        }

        // User
        if (notes.toString().contains(ACTIVITY_USER_TOKEN)) {
            tokenIndex = notes.toString().indexOf(ACTIVITY_USER_TOKEN);

            // Inserts the raw username even for anonymous users, unlike getSource and
            // getActivityHeader, which show a string resource for them.
            if (getActivityUser() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_USER_TOKEN.length(), getActivityUser().getUsername());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex, tokenIndex + getActivityUser().getUsername().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                notes = notes.delete(tokenIndex, tokenIndex + ACTIVITY_USER_TOKEN.length());
            }
        }

        // Publisher
        if (notes.toString().contains(ACTIVITY_PUBLISHER_TOKEN)) {
            tokenIndex = notes.toString().indexOf(ACTIVITY_PUBLISHER_TOKEN);

            // Prefers the activity's own publisher, then the publisher of the linked title; with
            // neither, the token is deleted.
            if (getActivityPublisher() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_PUBLISHER_TOKEN.length(),
                        getActivityPublisher().getPublisherName());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex, tokenIndex + getActivityPublisher().getPublisherName().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (getActivityTitle() != null && getActivityTitle().getPublisher() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_PUBLISHER_TOKEN.length(),
                        getActivityTitle().getPublisher().getPublisherName());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex,
                        tokenIndex + getActivityTitle().getPublisher().getPublisherName().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                notes = notes.delete(tokenIndex, tokenIndex + ACTIVITY_PUBLISHER_TOKEN.length());
            }
        }

        // Title
        if (notes.toString().contains(ACTIVITY_TITLE_TOKEN)) {
            tokenIndex = notes.toString().indexOf(ACTIVITY_TITLE_TOKEN);

            // Falls back to the title of the linked issue when no title is linked directly; the
            // issue's title is null-checked first.
            if (getActivityTitle() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_TITLE_TOKEN.length(),
                        getActivityTitle().getTitleName());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex, tokenIndex + getActivityTitle()
                        .getTitleName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (getActivityIssue() != null && getActivityIssue().getTitle() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_TITLE_TOKEN.length(),
                        getActivityIssue().getTitle().getTitleName());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex,
                        tokenIndex + getActivityIssue().getTitle().getTitleName().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                notes = notes.delete(tokenIndex, tokenIndex + ACTIVITY_TITLE_TOKEN.length());
            }
        }

        // Issue
        if (notes.toString().contains(ACTIVITY_ISSUE_TOKEN)) {
            tokenIndex = notes.toString().indexOf(ACTIVITY_ISSUE_TOKEN);

            // Unlike the title token, there is no fallback here; without a linked issue the token
            // is deleted.
            if (getActivityIssue() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_ISSUE_TOKEN.length(),
                        getActivityIssue().getIssueName());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex, tokenIndex + getActivityIssue()
                        .getIssueName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                notes = notes.delete(tokenIndex, tokenIndex + ACTIVITY_ISSUE_TOKEN.length());
            }
        }

        // Playlist
        if (notes.toString().contains(ACTIVITY_PLAYLIST_TOKEN)) {
            tokenIndex = notes.toString().indexOf(ACTIVITY_PLAYLIST_TOKEN);

            if (getActivityPlaylist() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_PLAYLIST_TOKEN.length(),
                        getActivityPlaylist().getPlaylistName());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex, tokenIndex + getActivityPlaylist()
                        .getPlaylistName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                notes = notes.delete(tokenIndex, tokenIndex + ACTIVITY_PLAYLIST_TOKEN.length());
            }
        }

        // Object Type
        if (notes.toString().contains(ACTIVITY_OBJECT_TYPE_TOKEN)) {

            // Chooses the first linked object in the order issue, page, publisher, title. A page
            // contributes its url rather than a name.
            tokenIndex = notes.toString().indexOf(ACTIVITY_OBJECT_TYPE_TOKEN);

            if (getActivityIssue() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_OBJECT_TYPE_TOKEN.length(),
                        getActivityIssue().getIssueName());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex, tokenIndex + getActivityIssue()
                        .getIssueName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (getActivityPage() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_OBJECT_TYPE_TOKEN.length(),
                        getActivityPage().getUrl());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex, tokenIndex + getActivityPage()
                        .getUrl().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (getActivityPublisher() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_OBJECT_TYPE_TOKEN.length(),
                        getActivityPublisher().getPublisherName());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex, tokenIndex +
                        getActivityPublisher().getPublisherName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (getActivityIssue() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_OBJECT_TYPE_TOKEN.length(),
                        getActivityIssue().getIssueName());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex, tokenIndex +
                        getActivityIssue().getIssueName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (getActivityTitle() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_OBJECT_TYPE_TOKEN.length(),
                        getActivityTitle().getTitleName());
                notes.setSpan(new StyleSpan(Typeface.BOLD), tokenIndex, tokenIndex +
                        getActivityTitle().getTitleName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                notes = notes.delete(tokenIndex, tokenIndex + ACTIVITY_OBJECT_TYPE_TOKEN.length());
            }
        }

        // Comment
        if (notes.toString().contains(ACTIVITY_COMMENT_TOKEN)) {
            tokenIndex = notes.toString().indexOf(ACTIVITY_COMMENT_TOKEN);

            // The comment text is inserted without a bold span. getComment returns "" rather than
            // null when the message is missing, so the replace never receives null.
            if (getActivityComment() != null) {
                notes = notes.replace(tokenIndex, tokenIndex + ACTIVITY_COMMENT_TOKEN.length(),
                        getActivityComment().getComment());

            } else {
                notes = notes.delete(tokenIndex, tokenIndex + ACTIVITY_COMMENT_TOKEN.length());
            }
        }

        // Append created at date
        if (getActivityCreatedAtDate() != null) {
            // PrettyTime formats the date relative to the current time, so the same row reads
            // differently as time passes.
            PrettyTime p = new PrettyTime();
            String timePassed = p.format(getActivityCreatedAtDate());
            // The length is taken before appending, so the blue span covers exactly the leading
            // space and the age text. INCLUSIVE_INCLUSIVE would also color text appended later.
            int len = notes.toString().length();
            notes.append(String.format(" %s", timePassed));
            notes.setSpan(new ForegroundColorSpan(Color.BLUE), len,
                    notes.toString().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return notes;
    }

    public String getActivityActiveObject() {
        return getString(ACTIVITY_ACTIVE_OBJECT);
    }

    /**
     * Resolves the name field: null or empty gives "". An embedded [user] is replaced everywhere
     * by the signed-in user's name. A value that is exactly the title, issue, publisher or
     * playlist token becomes that object's name, or "" when it is not linked. Any other text is
     * returned as stored.
     */
    public String getActivityName() {

        // Name is not populated from cloud, generic
        if (StringUtil.isNullOrEmpty(getString(ACTIVITY_NAME))) {
            return "";
        }

        // Name contains the local user token
        if (Objects.requireNonNull(getString(ACTIVITY_NAME)).contains(ACTIVITY_LOCAL_USER_TOKEN)) {
            return Objects.requireNonNull(getString(ACTIVITY_NAME)).replace(ACTIVITY_LOCAL_USER_TOKEN,
                    ParseUser.getCurrentUser().getUsername());
        }

        // Because [user] is handled above, a name of exactly "[user]" never reaches this switch.
        // "[activityUser]" has no case and falls to default, so it is returned literally.
        switch (Objects.requireNonNull(getString(ACTIVITY_NAME))) {
            case ACTIVITY_TITLE_TOKEN:
                // Name based on title
                if (getActivityTitle() != null) {
                    return getActivityTitle().getTitleName();

                    // Name based on issue
                } else if (getActivityIssue() != null && getActivityIssue().getTitle() != null) {
                    // As in getSource, the issue's title is checked for null before it is used.
                    return getActivityIssue().getTitle().getTitleName();
                } else {
                    return "";
                }

            case ACTIVITY_ISSUE_TOKEN:
                // Name based on issue
                if (getActivityIssue() != null) {
                    return getActivityIssue().getIssueName();
                } else {
                    return "";
                }

            case ACTIVITY_PUBLISHER_TOKEN:
                // Name based on publisher
                if (getActivityPublisher() != null) {
                    return getActivityPublisher().getPublisherName();
                } else {
                    return "";
                }

            case ACTIVITY_PLAYLIST_TOKEN:
                // Name based on playlist
                if (getActivityPlaylist() != null) {
                    return getActivityPlaylist().getPlaylistName();
                } else {
                    return "";
                }

            default:
                return getString(ACTIVITY_NAME);
        }
    }

    /**
     * Resolves the source field by whole-value token match, like getActivityName, but without
     * partial substitution. It also understands the activity user, url and local user tokens.
     */
    public String getSource() {

        // Source is not populated from cloud, generic
        if (StringUtil.isNullOrEmpty(getString(ACTIVITY_SOURCE))) {
            return "";
        }

        switch (Objects.requireNonNull(getString(ACTIVITY_SOURCE))) {
            case ACTIVITY_TITLE_TOKEN:
                // Name based on title
                if (getActivityTitle() != null) {
                    return getActivityTitle().getTitleName();

                    // Name based on issue
                } else if (getActivityIssue() != null && getActivityIssue().getTitle() != null) {
                    return getActivityIssue().getTitle().getTitleName();
                } else {
                    return "";
                }

            case ACTIVITY_ISSUE_TOKEN:
                // Name based on issue
                if (getActivityIssue() != null) {
                    return getActivityIssue().getIssueName();
                } else {
                    return "";
                }

            case ACTIVITY_PUBLISHER_TOKEN:
                // Name based on publisher
                if (getActivityPublisher() != null) {
                    return getActivityPublisher().getPublisherName();
                } else {
                    return "";
                }

            // An anonymous-linked activity user is shown through a string resource read from the
            // app context instead of its username.
            case ACTIVITY_USER_TOKEN:
                // Name based on activity user
                if (getActivityUser() == null) {
                    return "";
                } else if (ParseAnonymousUtils.isLinked(getActivityUser())) {
                    return PowFolio.getAppContext().getResources().getString(R.string.a_graphite_user);
                } else {
                    return getActivityUser().getUsername();
                }

            // Returns the url field directly, so this branch yields null when the url is unset,
            // whereas the other token branches yield "".
            case ACTIVITY_URL_TOKEN:
                // Name based on url
                return getActivityUrl();

            case ACTIVITY_LOCAL_USER_TOKEN:
                // Name based on current user
                return ParseUser.getCurrentUser().getUsername();

            default:
                return getString(ACTIVITY_SOURCE);
        }
    }

    /**
     * Reads the activityUser pointer used by every user-token substitution. getParseObject gives
     * null when it is unset, and the token code relies on that null.
     */
    public User getActivityUser() {
        return (User) getParseObject(ACTIVITY_USER);
    }

    public Page getActivityPage() {
        return (Page) getParseObject(ACTIVITY_PAGE);
    }

    public String getActivityLeftImage() {
        return getString(ACTIVITY_LEFT_IMAGE);
    }

    public Playlist getActivityPlaylist() {
        return (Playlist) getParseObject(ACTIVITY_PLAYLIST);
    }

    public Title getActivityTitle() {
        return (Title) getParseObject(ACTIVITY_TITLE);
    }

    public Issue getActivityIssue() {
        return (Issue) getParseObject(ACTIVITY_ISSUE);
    }

    public String getActivityRightImage() {
        return getString(ACTIVITY_RIGHT_IMAGE);
    }

    public String getActivityType() {
        return getString(ACTIVITY_TYPE);
    }

    /**
     * Reads the separate user column through getParseUser; none of the token substitutions use
     * this value.
     */
    public User getUserActivity() {
        return (User) getParseUser(ACTIVITY_FIELD_USER);
    }

    /**
     * getActivityNotes omits the age suffix whenever this returns null.
     */
    public Date getActivityCreatedAtDate() {
        return getDate(ACTIVITY_CREATED_AT);
    }

    public Publisher getActivityPublisher() {
        return (Publisher) getParseObject(ACTIVITY_PUBLISHER);
    }

    public String getActivityUrl() {
        return getString(ACTIVITY_URL);
    }

    public String getActivityStoryImage() {
        return getString(ACTIVITY_STORY_IMAGE);
    }

    /**
     * Uses the same whole-value matching as getSource, except that the playlist token shows the
     * publisher's name. There is no local user case, so a header of "[user]" is returned
     * literally.
     */
    public String getActivityHeader() {

        // Header is not populated from cloud, generic
        if (StringUtil.isNullOrEmpty(getString(ACTIVITY_HEADER))) {
            return "";
        }

        switch (Objects.requireNonNull(getString(ACTIVITY_HEADER))) {
            case ACTIVITY_PLAYLIST_TOKEN:
                // Playlist headers show the publisher
                if (getActivityPublisher() != null) {
                    return getActivityPublisher().getPublisherName();
                } else {
                    return "";
                }
            case ACTIVITY_TITLE_TOKEN:
                if (getActivityTitle() != null) {
                    return getActivityTitle().getTitleName();
                } else {
                    return "";
                }
            case ACTIVITY_ISSUE_TOKEN:
                if (getActivityIssue() != null) {
                    return getActivityIssue().getIssueName();
                } else {
                    return "";
                }
            case ACTIVITY_PUBLISHER_TOKEN:
                if (getActivityPublisher() != null) {
                    return getActivityPublisher().getPublisherName();
                } else {
                    return "";
                }
            case ACTIVITY_USER_TOKEN:
                if (getActivityUser() == null) {
                    return "";
                } else if (ParseAnonymousUtils.isLinked(getActivityUser())) {
                    return PowFolio.getAppContext().getResources().getString(R.string.a_graphite_user);
                } else {
                    return getActivityUser().getUsername();
                }
            case ACTIVITY_URL_TOKEN:
                // May return null when the url field is unset.
                return getActivityUrl();
            default:
                return getString(ACTIVITY_HEADER);
        }
    }

    public String getActivityImageUrl() {
        return getString(ACTIVITY_IMAGE_URL);
    }

    /**
     * Supplies the message for the [comment] token in getActivityNotes.
     */
    public Comment getActivityComment() {
        return (Comment) getParseObject(ACTIVITY_COMMENT);
    }
}
