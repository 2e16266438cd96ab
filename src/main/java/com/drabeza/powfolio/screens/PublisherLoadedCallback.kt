/*
 * Fills in the publisher name in two text views once the publisher fetch completes. One of those
 * views opens PublisherDetailsActivity when clicked.
 */
package com.drabeza.powfolio.screens

import android.content.Intent
import android.widget.TextView

import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Publisher
import com.drabeza.powfolio.platform.Engine
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject

class PublisherLoadedCallback<T : ParseObject>(val activity: TitleDetailsActivity): GetCallback<Publisher>
{
    /**
     * Nothing is shown when the fetch fails; otherwise the name is read from the current title's
     * publisher.
     */
    override fun done(publisher: Publisher?, e: ParseException?)
    {
        if (e != null || publisher == null) return
        // Both !! assertions throw if mCurrentTitle or its publisher is null at this point.
        activity.findViewById<TextView>(R.id.titlePublisherTextView).text = activity.mCurrentTitle!!.publisher!!.publisherName
        activity.findViewById<TextView>(R.id.publisherTextView).text = activity.mCurrentTitle!!.publisher!!.publisherName

        activity.findViewById<TextView>(R.id.titlePublisherTextView).setOnClickListener{
            // The publisher goes to the Engine singleton before the activity starts, because the
            // intent carries no extras.
            Engine.getInstance().currentPublisher = activity.mCurrentTitle!!.publisher
            val intent = Intent (activity, PublisherDetailsActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
