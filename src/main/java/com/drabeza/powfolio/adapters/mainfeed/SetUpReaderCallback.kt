/*
 * Handles an issue query for one genre row of the main feed and binds the row to the first issue
 * returned. It stores the title and issue in the Engine singleton and fetches the issue's pages in
 * the background. When that fetch returns, it installs a StripReaderAdapter on the row's pager.
 * The header, issue and publisher labels are filled at once from the genre at position minus five,
 * and each label click sets the Engine's current title or publisher just before starting the
 * matching details activity.
 */
package com.drabeza.powfolio.adapters.mainfeed

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.widget.TextView
import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.models.parse.Page
import com.drabeza.powfolio.models.parse.Title
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.screens.PublisherDetailsActivity
import com.drabeza.powfolio.screens.TitleDetailsActivity
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.pixplicity.multiviewpager.MultiViewPager
import java.util.Locale

class SetUpReaderCallback<T : ParseObject>(
    private val adapter: RootAdapter,
    private val title: Title,
    private val holder: RootAdapter.RootViewHolder,
    private val position: Int
) : FindCallback<Issue> {

    override fun done(issues: MutableList<Issue>?, e: ParseException?) {
        if (e == null && !issues.isNullOrEmpty()) {
            Engine.getInstance().currentTitle = title
            // Only the first issue in the result is used; an empty or null list leaves the row
            // unbound.
            Engine.getInstance().currentIssue = issues!![0]
            // The page callback ignores its own list and error, so the pager adapter is installed
            // whether or not the page fetch succeeded.
            Page.fetchAllIfNeededInBackground(issues[0].getList("pages"),
                FindCallback<Page> { _, _ ->
                    holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).adapter =
                        StripReaderAdapter(issues[0], adapter.context) {
                            // Invoked by the strip adapter once it has opened the full reader;
                            // 2000 ms later the row rewinds to its first page.
                            Handler().postDelayed(
                                {
                                    holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).setCurrentItem(0, false)
                                }, 2000
                            )
                        }
                    holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).setCurrentItem(0, false)
                    // Keeps one page on each side of the current one alive in the pager.
                    holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).offscreenPageLimit = 1
                })
            // Genre rows start after the first five feed rows
            holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setBackgroundColor(
                Color.parseColor(
                    adapter.genres[position - 5]
                        .backgroundDisplayColor
                )
            )
            // Both colors are strings given to Color.parseColor, which throws
            // IllegalArgumentException on an unparsable value; for example, position 7 is styled
            // from genres[2].
            holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setTextColor(
                Color.parseColor(
                    adapter.genres[position - 5]
                        .textDisplayColor
                )
            )
            holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).text = (adapter.genres[position - 5].genreName).toUpperCase(
                    Locale.getDefault())
            // Built by plain concatenation, so a missing title prints as null, for example "null:
            // #3 Origins".
            holder.itemView.findViewById<TextView>(R.id.readerIssueName).text =
                issues[0].title?.titleName + ": #" + issues[0].numberToString + " " + issues[0].issueName

            holder.itemView.findViewById<TextView>(R.id.readerIssueName).setOnClickListener {
                Engine.getInstance().currentTitle = issues[0].title
                adapter.context.startActivity(Intent(adapter.context, TitleDetailsActivity::class.java))
            }
            holder.itemView.findViewById<TextView>(R.id.readerPublisherName).text = adapter.context.getString(R.string.by_x,
                issues[0].title?.publisher?.publisherName)
            holder.itemView.findViewById<TextView>(R.id.readerPublisherName).setOnClickListener {
                // Unlike the other listeners, this one asserts that the title is non-null and
                // throws at click time if it is missing.
                Engine.getInstance().currentPublisher = issues[0].title!!.publisher
                adapter.context.startActivity(Intent(adapter.context, PublisherDetailsActivity::class.java))
            }
            holder.itemView.findViewById<TextView>(R.id.exploreAllTextView).text = adapter.context.getString(R.string.explore_title).toUpperCase(
                    Locale.getDefault())
            holder.itemView.findViewById<TextView>(R.id.exploreAllTextView).setOnClickListener {
                Engine.getInstance().currentTitle = issues[0].title
                adapter.context.startActivity(Intent(adapter.context, TitleDetailsActivity::class.java))
            }
        }
    }
}
