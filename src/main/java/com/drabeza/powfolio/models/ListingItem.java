/*
 * Describes one row of a listing: a view type code, a background color, a text color and an
 * optional Parse object for the row's content. ListingHeader extends it with header text, so one
 * list can mix header rows and content rows and choose a layout from getItemType.
 */
package com.drabeza.powfolio.models;

import com.parse.ParseObject;

public class ListingItem {

    /**
     * View type codes returned by getItemType. Header rows use the first two, content rows the
     * other two.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_HEADER_FEATURED = 1;
    public static final int VIEW_TYPE_ITEM = 2;
    public static final int VIEW_TYPE_FEATURE_ITEM = 3;

    /**
     * Colors are kept as ints and passed through unchanged.
     */
    private int mItemType;
    private int mBackgroundColor;
    private int mTextColor;

    /**
     * The content object for the row; header rows pass null here through ListingHeader.
     */
    private ParseObject mListItem;

    /**
     * Argument order (type, background, text, object) differs from the field order; swapping the
     * two color ints compiles but paints the row wrong.
     */
    public ListingItem(int itemType, int backgroundColor, int textColor, ParseObject object) {
        mItemType = itemType;
        mListItem = object;
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
    }

    public int getItemType() {
        return mItemType;
    }

    public void setItemType(int itemType) {
        mItemType = itemType;
    }

    public ParseObject getListItem() {
        return mListItem;
    }

    public void setListItem(ParseObject listItem) {
        mListItem = listItem;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }
}
