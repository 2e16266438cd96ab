/*
 * Pages through one issue inside a feed row. getCount adds two slots after the issue's pages: an
 * empty card right after the last page and a trigger slot after that. Each page slot downloads its
 * image through a Picasso instance built for that page alone, so the CustomDownloader gets that
 * page's encryption flag and password. The instance is shut down once the load finishes. Building
 * the trigger slot fetches the previous issue, opens it in the reader or falls back to the title
 * details screen, and then calls fullReaderOpened.
 */
package com.drabeza.powfolio.adapters.mainfeed

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.screens.TitleDetailsActivity
import com.drabeza.powfolio.utils.CustomDownloader
import com.drabeza.powfolio.utils.IssueReaderHelper
import com.drabeza.powfolio.utils.PowFolioHelper
import com.parse.FindCallback
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient

class StripReaderAdapter(val issue: Issue, val context: Context, val fullReaderOpened: () -> Unit) : PagerAdapter() {
    private var mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = mLayoutInflater.inflate(R.layout.card_main_feed_reader_page, container, false)
        val titleImageView = itemView.findViewById<View>(com.graphite.graphitecomics.R.id.titleImageView) as ImageView
        val nextIndicatorImageView = itemView.findViewById<View>(R.id.nextIndicator) as ImageView

        if (position < issue.pages.size) {
            val createdClient: OkHttpClient = OkHttpClient.Builder().build()
            val picasso: Picasso = Picasso.Builder(context).downloader(
                    CustomDownloader(
                        createdClient,
                        issue.pages[position].isEncrypted,
                        issue.pages[position].encPass,
                        context
                    )
                ).build()

            // Every ".jp2" in the URL is replaced with ".jpg", and the memory cache is neither
            // read nor written, so rebuilding a slot downloads the page again.
            picasso.load(issue.pages[position].url.replace(".jp2", ".jpg"))
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(titleImageView, object : Callback {
                    override fun onSuccess() {
                        // The image is made visible only on success; on error it keeps the
                        // visibility set in the layout.
                        titleImageView.visibility = View.VISIBLE
                        picasso.shutdown()
                    }

                    override fun onError() {
                        picasso.shutdown()
                    }
                })

            // The first-page check comes first, so a one-page issue, whose index 0 is also
            // lastIndex, shows the next-panel icon rather than the last-panel one.
            if(position == 0) {
                nextIndicatorImageView.visibility = View.VISIBLE
                nextIndicatorImageView.setImageResource(R.drawable.strip_reader_icon_next_panel)
            } else if(position == issue.pages.lastIndex) {
                nextIndicatorImageView.visibility = View.VISIBLE
                nextIndicatorImageView.setImageResource(R.drawable.strip_reader_icon_last_panel)
            } else {
                nextIndicatorImageView.visibility = View.GONE
            }

        } else {
            // Reaching the slot past the trailing page opens the previous issue in the full reader
            if(position == issue.pages.size + 1) {
                // This fires on every instantiation of the trigger slot, including when the pager
                // builds it as an offscreen neighbour. With no previous issue found, the title
                // details screen is opened as on failure.
                PowFolioHelper.fetchPrevIssuesFor(issue, 1, FindCallback<Issue> { issues, e ->
                    if (e == null && issues.isNotEmpty()) {
                        Engine.getInstance().currentTitle = issues[0].title
                        IssueReaderHelper.openIssue(issues[0], context)
                    } else {
                        context.startActivity(Intent(context, TitleDetailsActivity::class.java))
                    }
                    // Called on both outcomes, so the callback runs whether the previous issue or
                    // the title details screen was opened.
                    fullReaderOpened()
                })
            }
        }
        container.addView(itemView)
        return itemView
    }

    override fun getCount(): Int {
        // For a 10-page issue this gives 12 slots: pages at 0 to 9, the empty card at 10 and the
        // trigger at 11.
        return issue.pages.size + 2
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    /**
     * Each slot's inflated view is itself the key returned by instantiateItem, so an identity
     * comparison matches it.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }
}
