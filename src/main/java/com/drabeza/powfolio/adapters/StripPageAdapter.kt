/*
 * Shows an issue's pages as swipeable pager views, each loading its image through a Picasso built
 * for that page, whose downloader gets the page's encryption flag and password. instantiateItem
 * inflates a card, starts the image load, sets the next-panel indicator, reports the page to
 * PowFolioHelper.pageWasViewed and calls pageChanged. destroyItem removes the view and shuts down
 * the Picasso that pagePicassos holds for it.
 */
package com.drabeza.powfolio.adapters

import android.animation.ObjectAnimator
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.models.parse.Page
import com.drabeza.powfolio.utils.CustomDownloader
import com.drabeza.powfolio.utils.PowFolioHelper
import com.drabeza.powfolio.utils.SubscriptionHelper
import com.crashlytics.android.Crashlytics
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient

public class StripPageAdapter( val issue : Issue, val context:Context, val pageChanged: ()->Unit ) : PagerAdapter() {

    private var mLayoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Keyed by page view so destroyItem can find and shut down that page's Picasso; entries exist
     * only for positions inside issue.pages.
     */
    private val pagePicassos = mutableMapOf<View, Picasso>()
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the inflated view itself as the key object, so an equality check
        // is enough.
        return view == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = mLayoutInflater.inflate(R.layout.card_strip_page, container, false)

        val nextIndicator = itemView.findViewById<ImageView>(R.id.nextIndicator)
        val imageView = itemView.findViewById<ImageView>(R.id.stripPageImageView)
        val thumbImageView = itemView.findViewById<ImageView>(R.id.stripPageThumbImageView)

        // Positions past the page list get a bare card with no image or indicator set, yet
        // pageChanged still fires and the view is still added.
        if (position < issue.pages.size) {
            // Each page gets its own Picasso instance so the downloader can decrypt that page
            val urlConnectionDownloaderPicasso = Picasso.Builder(context)
                    .downloader(CustomDownloader(OkHttpClient.Builder().build(), issue.pages[position].isEncrypted, issue.pages[position].encPass, context))
                    .build()
            pagePicassos[itemView] = urlConnectionDownloaderPicasso

            val callback = object: Callback{
                override fun onSuccess() {
                    // On load, the full image is shown and the thumbnail fades to transparent over
                    // 500 ms.
                    imageView.visibility = View.VISIBLE
                    val fadeOut = ObjectAnimator.ofFloat(thumbImageView, "alpha", 0f)
                    fadeOut.setDuration(500)
                    fadeOut.start()
                }

                override fun onError() {

                }

            }

            // The ".jp2" suffix is swapped for ".jpg" (for example "p1.jp2" becomes "p1.jpg"), and
            // memory caching is off for both reading and storing, so each instantiation fetches
            // the image again.
            urlConnectionDownloaderPicasso.load(issue.pages[position].url.replace(".jp2",".jpg"))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(imageView, callback)

            when(position){
                // With 5 pages, position 4 hides the indicator and positions 0 to 3 show it.
                issue.pages.lastIndex -> nextIndicator.visibility=View.GONE

                else -> {
                    nextIndicator.visibility=View.VISIBLE
                    nextIndicator.setImageResource(R.drawable.strip_reader_icon_next_panel)
                }
            }



            pageViewed(issue, issue.pages[position], position)

        }
        pageChanged()
        //Add the view
        container.addView(itemView)

        return itemView
    }

    override fun getCount(): Int {
        return issue.pages.size!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        // remove returns null for cards that got no Picasso, so shutdown is then skipped.
        pagePicassos.remove(`object`)?.shutdown()
    }

    private fun pageViewed(issue: Issue, page: Page, position: Int) {
        try {
            PowFolioHelper.pageWasViewed(issue, issue.title, page,
                    SubscriptionHelper.checkCachedSubscriptionStatus(context)
            )
            Log.d("PageViewed", "pageViewed() called with: position = [$position] for url: ${page.url!!.replace("jpf", "jpg")}")
        } catch(e: IndexOutOfBoundsException) {
            Crashlytics.setString("IssueId", issue.objectId)
            Crashlytics.setInt("PageNumber", position)
            Crashlytics.logException(e)
        }
    }
}
