/*
 * A ListingItem for a section header that adds header text and an underline color. It passes null
 * as the ParseObject to the superclass, so getListItem returns null for every header.
 */
package com.drabeza.powfolio.models;

public class ListingHeader extends ListingItem {

    private String mHeaderText;
    private int mHeaderUnderlineColor;

    /**
     * The caller supplies the view type as listingType; this constructor does not pick between the
     * header view types.
     */
    public ListingHeader(String headerTitle, int headerUnderlineColor, int bkColor, int textColor,
                         int listingType) {
        // The colors are stored by ListingItem, so header rows read them with the same getters as
        // content rows.
        super(listingType, bkColor, textColor, null);

        mHeaderText = headerTitle;
        mHeaderUnderlineColor = headerUnderlineColor;
    }

    public String getHeaderText() {
        return mHeaderText;
    }

    public int getHeaderUnderlineColor() {
        return mHeaderUnderlineColor;
    }

    public void setHeaderText(String headerText) {
        mHeaderText = headerText;
    }

    public void setHeaderUnderlineColor(int headerUnderlineColor) {
        mHeaderUnderlineColor = headerUnderlineColor;
    }
}
