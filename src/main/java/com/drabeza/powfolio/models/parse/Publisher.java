/*
 * Reads the fields of a stored Publisher record: profile text, logo and cover files, the linked
 * user, like count and per-category title counts. Text getters put an empty string in place of a
 * missing or empty value, so callers can display them without null checks.
 * getTitleCountForCategory routes a category name to one of the per-category counts.
 */
package com.drabeza.powfolio.models.parse;

import com.drabeza.powfolio.utils.StringUtil;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Publisher")
public class Publisher extends ParseObject {
    /**
     * Record keys; the getters below read through these names, and callers can use them when
     * building queries on this class.
     */
    public static final String NAME = "name";
    public static final String LINK = "link";
    public static final String LOGO = "logo";
    public static final String TITLE_COUNT = "titleCount";
    public static final String TITLE_COUNT_COMIC = "titleCountComic";
    public static final String TITLE_COUNT_KIDS = "titleCountKids";
    public static final String TITLE_COUNT_GOLDEN = "titleCountGolden";
    public static final String LIKE_COUNT = "publisherLikeCount";
    public static final String USER = "user";
    public static final String CATEGORIES = "categories";
    public static final String TYPE = "type";
    public static final String DESCRIPTION = "description";
    public static final String CONTACT_NAME = "contact_name";
    public static final String COVER_IMAGE = "coverImage";
    public static final String APPROVAL_STATUS = "approvalStatus";
    public static final String ACTIVE = "active";

    public boolean isActive() {
        return getBoolean(ACTIVE);
    }

    /**
     * Returns an empty string when the stored contact name is null or empty; otherwise it returns
     * the stored value unchanged.
     */
    public String getContactName() {
        String contactName = getString(CONTACT_NAME);

        if (StringUtil.isNullOrEmpty(contactName)) {
            return "";
        }
        return getString(CONTACT_NAME);
    }

    public ParseFile getLogo() {
        return getParseFile(LOGO);
    }

    public ParseFile getCoverImage() {
        return getParseFile(COVER_IMAGE);
    }

    public String getPublisherName() {
        String name = getString(NAME);

        if (StringUtil.isNullOrEmpty(name)) {
            return "";
        }
        return getString(NAME);
    }

    /**
     * Counts are read with getInt, which yields 0 when the field is absent, so an unset count and
     * a real zero look the same.
     */
    public int getTitleCount() {
        return getInt(TITLE_COUNT);
    }

    public int getTitleCountComic() { return getInt(TITLE_COUNT_COMIC); }

    public int getTitleCountGolden() {
        return getInt(TITLE_COUNT_GOLDEN);
    }

    public int getTitleCountKids() {
        return getInt(TITLE_COUNT_KIDS);
    }

    public String getLink() {
        String link = getString(LINK);

        if (StringUtil.isNullOrEmpty(link)) {
            return "";
        }
        return getString(LINK);
    }

    public String getDescription() {
        String description = getString(DESCRIPTION);

        if (StringUtil.isNullOrEmpty(description)) {
            return "";
        }
        return getString(DESCRIPTION);
    }

    /**
     * Maps a category name to its stored count. "golden", "comic" and "kids" match exactly and
     * case-sensitively, and anything else gives 0; for example "Kids" returns 0. A null category
     * throws NullPointerException, as any switch on a null String does.
     */
    public int getTitleCountForCategory (String category) {
        switch (category) {
            case "golden":
                return getTitleCountGolden();
            case "comic":
                return getTitleCountComic();
            case "kids":
                return getTitleCountKids();
            default:
                return 0;
        }
    }

    public int getLikeCount() {
        return getInt(LIKE_COUNT);
    }

    /**
     * Only a null type becomes an empty string here; an empty stored type is returned as it is.
     */
    public String getPublisherType() {
        return getString(TYPE) != null ? getString(TYPE) : "";
    }

    /**
     * Casts the object stored under the user key to ParseUser, so a non-user object there throws
     * ClassCastException.
     */
    public ParseUser getUser() {
        return (ParseUser) getParseObject(USER);
    }

}
