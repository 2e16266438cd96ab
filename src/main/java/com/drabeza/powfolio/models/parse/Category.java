/*
 * Wraps the Parse class Category with two plain string fields, a category value and a category
 * name. The setters only put values on the local object, and nothing here saves them.
 */
package com.drabeza.powfolio.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Category")
public class Category extends ParseObject {

    public static final String CATEGORY = "category";
    public static final String CATEGORY_NAME = "categoryName";

    /**
     * put changes only this in-memory object until it is saved elsewhere.
     */
    public void setCategory(String category) {
        put(CATEGORY, category);
    }

    public String getCategory() {
        return getString(CATEGORY);
    }

    public void setCategoryName(String categoryName) {
        put(CATEGORY_NAME, categoryName);
    }

    public String getCategoryName() {
        return getString(CATEGORY_NAME);
    }

}
