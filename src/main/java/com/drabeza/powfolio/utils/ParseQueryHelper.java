package com.drabeza.powfolio.utils;

import com.drabeza.powfolio.models.parse.Category;
import com.drabeza.powfolio.models.parse.Region;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * HElper class to handle common queries.
 */

public abstract class ParseQueryHelper {
    /**
     * Adds to a non-specified query the 2 main region locks analysed
     * @param query
     * @return
     */
    public static ParseQuery<? extends ParseObject> addRegionLocksToQuery(ParseQuery<?extends ParseObject> query){
        //We add the region that are allowed to be viewed
        final List<String> allowedIds = User.getAllRegionsForCurrentUser();

        //We get the allowedRegions
        final ParseQuery<Region> allowedRegions = ParseQuery.getQuery(Region.class);
        // Regions the current user belongs to.
        allowedRegions.whereContainedIn("region", allowedIds);

        //We now get all regions associated to All.
        final ParseQuery<Region> blockedRegion = ParseQuery.getQuery(Region.class);
        blockedRegion.whereEqualTo("region", "ALL");

        //List that will keep all the filters
        List<ParseQuery<Region>> list = new ArrayList<>(2);
        list.add(allowedRegions);
        list.add(blockedRegion);

        //At this point, we add the filter for hiding regions of the user not allowed, and of All
        ParseQuery<Region> regionQueries = ParseQuery.or(list);
        // Excludes any object whose regionLocks holds the user's regions or "ALL", so a lock on
        // "ALL" hides the item for everyone.
        query.whereDoesNotMatchQuery("regionLocks", regionQueries);

        return query;
    }

    /**
     * This method returns the query to correctly retrieve all the categories depending on the current
     * category.
     * @return
     */
    public static ParseQuery<Category> getCategoryQuery(boolean allCategoriesWanted){
        ParseQuery<Category> categoryQuery = ParseQuery.getQuery(Category.class);

        //Check now the category
        if (Engine.getInstance().currentCategory.equalsIgnoreCase("all") ||
                allCategoriesWanted) {

            // "all" or the flag widens the query to the four fixed categories; a new category must
            // be added to this list.
            categoryQuery.whereContainedIn("category",
                    Arrays.asList("comic",
                            "manga",
                            "webtoon",
                            "webcomic"));
        }
        else {
            // currentCategory must be non-null, or the equalsIgnoreCase call above throws.
            categoryQuery.whereEqualTo("category", Engine.getInstance().currentCategory);
        }

        return categoryQuery;
    }
}
