/*
 * Handles the fetch of the title. On success it stores the title on the activity, fetches its
 * categories in the background and calls loadViews only after they arrive. A failure in either
 * step shows an error toast and finishes the activity.
 */
package com.drabeza.powfolio.screens

import android.widget.Toast

import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Category
import com.drabeza.powfolio.models.parse.Title
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject

class TitleLoadedCallback<T : ParseObject>(val activity: TitleDetailsActivity) : GetCallback<Title>
{
    override fun done(title: Title?, e: ParseException?)
    {
        if (e == null)
        {
            // The !! throws if the fetch reports no error but returns a null title.
            activity.mCurrentTitle = title!!

            //Fetch the title's categories before loading the views
            Category.fetchAllIfNeededInBackground(activity.mCurrentTitle!!.listOfCategories, FindCallback { categories, e ->
                if (e == null) {
                    activity.loadViews()
                } else {
                    Toast.makeText(activity.applicationContext, R.string.error_loading_title, Toast.LENGTH_LONG).show()
                    activity.finish()
                }
            })

        } else {
            Toast.makeText(activity.applicationContext, R.string.error_loading_title, Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }
}
