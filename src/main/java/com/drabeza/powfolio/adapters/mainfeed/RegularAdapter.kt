/*
 * Feeds a RecyclerView with a list of Title rows, followed by one extra "explore all" card only
 * when the adapter was built with a Genre. getItemCount and getItemViewType share one rule:
 * positions below items.size are titles, and the one extra position is the card.
 * onCreateViewHolder inflates a layout for each type, and onBindViewHolder either fills a title
 * row or wires the card's click. setTitles supplies the data; tapping a title opens its details
 * screen, and tapping the card opens the genre's title list.
 */
package com.drabeza.powfolio.adapters.mainfeed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Genre
import com.drabeza.powfolio.models.parse.Language
import com.drabeza.powfolio.models.parse.Title
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.screens.GenreTitlesActivity
import com.drabeza.powfolio.screens.TitleDetailsActivity
import com.drabeza.powfolio.utils.PowFolioHelper
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.main_feed_item.view.*

class RegularAdapter(val context: Context, val genre: Genre?) :
    RecyclerView.Adapter<RegularAdapter.RegularViewHolder>() {

    // Starts empty, so before setTitles the adapter shows only the explore-all card if a genre is
    // set, or nothing at all.
    private var items: List<Title> =  listOf()

    // Replaces the list reference outright and redraws every row without diffing, so each data
    // change needs a fresh call.
    fun setTitles(titles: List<Title>) {
        this.items = titles
        notifyDataSetChanged()
    }

    // Only TITLE gets the feed item layout; every other type, in practice EXPLORE_ALL, gets the
    // explore-all card.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegularViewHolder {
        return when (viewType) {
            TITLE -> {
                // Create a new View
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.main_feed_item, parent, false)
                RegularViewHolder(view)
            }
            else -> {
                // Create a new View
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_explore_all, parent, false)
                RegularViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        // Adds one slot for the card only when a genre exists; for example, 5 titles give 6
        // positions with a genre and 5 without one.
        return if (genre == null) items.size else items.size + 1
    }

    override fun onBindViewHolder(holder: RegularViewHolder, position: Int) {
        // The card position lies past the end of items, so it must be handled before
        // items[position] is read.
        if (getItemViewType(position) != TITLE) {
            holder.itemView.setOnClickListener {
                onGenreClick(genre)
            }
        } else {

            val title = items[position]

            /** Set placeholder for title image view */
            holder.itemView.titleImageView.setPlaceholder(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.image_not_loaded_placeholder_overlay
                )
            )
            // Picasso is called only when a logo exists, and it scales the image to 134 by 134
            // with the same placeholder drawable.
            if (title.getLogo() != null) {
                val parseFile = title.logo
                Picasso.with(context).load(parseFile!!.url).resize(134, 134)
                    .placeholder(
                        ContextCompat.getDrawable(
                            context, R.drawable.image_not_loaded_placeholder_overlay
                        )
                    )
                    .into(holder.itemView.titleImageView)
            }

            holder.itemView.titleIssueTextView.text = title.getTitleName()
            holder.itemView.publisherTextView.text = title.publisher.publisherName
            holder.itemView.rootView.setOnClickListener {
                val intent = Intent(context, TitleDetailsActivity::class.java)
                // The tapped title is passed through Engine.getInstance().currentTitle rather than
                // intent extras, and the screen is started with request code 101.
                Engine.getInstance().currentTitle = title
                (context as Activity).startActivityForResult(intent, 101)
            }

            when {
                /** The content is not older than a day and is issue */
                PowFolioHelper.isContentLessThanADay(title.newContentDate) && title.newContentValue.equals(
                    "issue",
                    true
                ) -> {
                    // Each branch sets both overlay views because rows are recycled. This branch
                    // matches "issue" ignoring case, but the next one matches exactly, so an
                    // "Issue" title shows the out-today overlay within its first day and no
                    // overlay afterwards.
                    holder.itemView.outTodayOverlayImageView.visibility = View.VISIBLE
                    holder.itemView.newIssueImageView.visibility = View.GONE
                }
                /** The content is still new */
                PowFolioHelper.isContentStillNew(title.newContentDate) -> {

                    holder.itemView.outTodayOverlayImageView.visibility = View.GONE
                    when (title.newContentValue) {
                        "issue" -> {
                            holder.itemView.newIssueImageView.setImageResource(R.drawable.overlay_new_issue)
                            holder.itemView.newIssueImageView.visibility = View.VISIBLE
                        }
                        "title" -> {
                            holder.itemView.newIssueImageView.setImageResource(R.drawable.overlay_new_title)
                            holder.itemView.newIssueImageView.visibility = View.VISIBLE
                        }
                        else -> {
                            holder.itemView.newIssueImageView.visibility = View.GONE
                        }
                    }
                }
                else -> {
                    holder.itemView.outTodayOverlayImageView.visibility = View.GONE
                    holder.itemView.newIssueImageView.visibility = View.GONE
                }
            }
            // Hidden on every bind, whatever the title.
            holder.itemView.issueLockedimageView.visibility = View.GONE
            holder.itemView.totalViewsTextView.text = title.totalPageViewsToString

            // Only the first language decides the flag: an objectId equal to the fixed id below
            // hides it, and any other shows titlesLocalizationDrawable.
            if (title.languages.isNotEmpty()) {
                val language: Language = title.languages[0]
                if (language.objectId.equals("a8YzJ5miMh")) holder.itemView.flagImageView.visibility =
                    View.GONE else {
                    holder.itemView.flagImageView.visibility = View.VISIBLE
                    holder.itemView.flagImageView.setImageResource(title.titlesLocalizationDrawable)
                }
            } else {
                holder.itemView.flagImageView.visibility = View.GONE
            }

        }
    }

    // Does nothing for a null genre; otherwise it sends the localized name and objectId under the
    // "genreName" and "genreId" keys.
    private fun onGenreClick(genre: Genre?) {
        genre?.let {
            val intent = Intent(context, GenreTitlesActivity::class.java)
            intent.putExtra("genreName", it.localizedGenreName)
            intent.putExtra("genreId", it.objectId)
            context.startActivity(intent)
        }
    }

    // Any position at or past items.size is treated as the card, which matches the extra slot in
    // getItemCount.
    override fun getItemViewType(position: Int): Int {
        return when {
            position < items.size -> {
                TITLE
            }
            else -> {
                //EXPLORE ALL Button
                EXPLORE_ALL
            }
        }
    }

    // Holds no view references; binding reaches child views through synthetic properties on
    // itemView.
    class RegularViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    companion object {
        const val EXPLORE_ALL = 0
        const val TITLE = 1
    }

}
