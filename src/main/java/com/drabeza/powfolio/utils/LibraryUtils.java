package com.drabeza.powfolio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.models.parse.Title;

import java.util.List;

/**
 * These are the different method for updating the status
 * library of the user. This is important to be stored locally, so as
 * we don't plot the same query twice.
 */
public class LibraryUtils {

    /**
     * Updates the local library with the issue's object ID
     * @param context
     * @param issue
     * @param addIt
     */
    public static void updateLocalLibrary(Context context, Issue issue, boolean addIt){
        // Issue library: one boolean key per issue object ID, present only while the issue is in
        // the library.
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.getSharedPreferences("GraphiteLibraryIssues"), Context.MODE_PRIVATE).edit();

        if(addIt){
            editor.putBoolean(issue.getObjectId(), true);
        }
        else{
            // Removing rather than writing false keeps isInLibrary's default of false as the only
            // "absent" state.
            editor.remove(issue.getObjectId());
        }

        //At this point we save the editor
        editor.apply();
    }


    /**
     * Updates the local library with the title's object ID
     * @param context
     * @param title
     * @param addIt
     */
    public static void updateLocalLibrary(Context context, Title title, boolean addIt){
        // Titles are kept in a separate preferences file so title and issue IDs never share a key
        // space.
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.getSharedPreferences("GraphiteLibraryTitles"), Context.MODE_PRIVATE).edit();

        if(addIt){
            editor.putBoolean(title.getObjectId(), true);
        }
        else{
            editor.remove(title.getObjectId());
        }

        //At this point we save the editor
        editor.apply();
    }

    /**
     * Updates the local library on the list of playlist items
     * @param context
     * @param list
     */
    public static void updateLocalLibrary(Context context, List<PlaylistItem> list){
        //We always clear the list, so as to start new
        SharedPreferences.Editor editor = context.getSharedPreferences(Constants.getSharedPreferences("GraphiteLibraryIssues"), Context.MODE_PRIVATE).edit();
        // The whole issue set is replaced by the playlist contents; an empty list leaves the
        // library empty. Title entries are untouched.
        editor.clear();

        for(PlaylistItem item : list){
            // Items holding a title rather than an issue are skipped.
            if(item.getPlaylistItemIssue() != null){
                editor.putBoolean(item.getPlaylistItemIssue().getObjectId(), true);
            }
        }

        editor.apply();
    }

    /**
     * Returns whether the issue is in the user's library or not
     * @param context
     * @param issue
     * @return
     */
    public static boolean isInLibrary(Context context, Issue issue){
        // An unknown issue returns false, because missing keys default to false.
        return context.getSharedPreferences(Constants.getSharedPreferences("GraphiteLibraryIssues"), Context.MODE_PRIVATE).getBoolean(issue.getObjectId(), false);

    }

    /**
     * Returns whether the title is in the user's library or not
     * @param context
     * @param title
     * @return
     */
    public static boolean isInLibrary(Context context, Title title){
        return context.getSharedPreferences(Constants.getSharedPreferences("GraphiteLibraryTitles"), Context.MODE_PRIVATE).getBoolean(title.getObjectId(), false);
    }
}
