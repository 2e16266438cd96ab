/*
 * Shows comic issues as vertically scrolling cards in a RecyclerView, each holding a horizontal
 * page pager plus title, publisher, comment, like and share controls. Binding a card starts
 * several background Parse fetches for the title, pages, publisher and like counts, and each
 * callback writes into the holder's views. Like state is stored as a Boolean in the like button's
 * tag, which the bind step sets and the click handler flips. Taps, comment requests and page
 * changes are passed back to the host through the constructor lambdas.
 */
package com.drabeza.powfolio.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.models.parse.Publisher
import com.drabeza.powfolio.models.parse.Title
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.platform.PowFolio
import com.drabeza.powfolio.utils.PowFolioHelper
import com.drabeza.powfolio.utils.SubscriptionHelper
import com.parse.CountCallback
import com.parse.ParseObject

import kotlinx.android.synthetic.main.card_strip_issue.view.*

import java.util.Locale

/**
 * The toggle lambda runs on taps on the card or its pager, loadComments receives the issue whose
 * comment icon was tapped, and pageChanged is handed on to each StripPageAdapter.
 */
class StripIssuesAdapter(val context: Context,
                         val toggle: () -> Unit,
                         val loadComments: (Issue) -> Unit,
                         val pageChanged: () -> Unit) :
        RecyclerView.Adapter<StripIssuesAdapter.StripIssueViewHolder>() {

    /**
     * Backing list in display order, extended at either end by the two setters below.
     */
    private var issues: MutableList<Issue> = ArrayList()

    /**
     * Appends to the end and redraws every row.
     */
    fun setIssues(issues: List<Issue>) {
        this.issues.addAll(issues)
        notifyDataSetChanged()
    }

    /**
     * Prepends before the current first item and reports only the inserted range, so the rows
     * already shown move down by issues.size positions.
     */
    fun setPrevIssues(issues: List<Issue>) {
        this.issues.addAll(0, issues)
        notifyItemRangeInserted(0, issues.size)
    }

    class StripIssueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StripIssueViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_strip_issue, parent, false)
        return StripIssueViewHolder(view)
    }

    override fun getItemCount(): Int {
        return issues.size
    }

    override fun onBindViewHolder(holder: StripIssueViewHolder, position: Int) {
        holder.itemView.setOnClickListener { toggle() }

        val issue = issues[position]

        holder.itemView.viewPager.setOnClickListener{ toggle() }

        // Every bind overwrites the engine's current title, so it ends up as the title of
        // whichever row finished fetching last.
        issue.title.fetchIfNeededInBackground<Title> { title, _ ->
            val engine = Engine.getInstance()
            engine.currentTitle = title
        }

        // Recycled holders may already show another issue when this callback runs. The identity
        // check, with getOrNull covering the -1 that adapterPosition returns for a detached
        // holder, attaches pages only to the row that still shows this issue.
        ParseObject.fetchAllIfNeededInBackground(issue.getList("pages")) { _, e ->
            if (e == null && issues.getOrNull(holder.adapterPosition) === issue) {
                holder.itemView.viewPager.adapter = StripPageAdapter(issue, context, pageChanged)
                holder.itemView.viewPager.setCurrentItem(0, false)
                holder.itemView.viewPager.offscreenPageLimit = 1
            }
        }
        // Full screen width, height scaled by the first page's aspect ratio
        val layoutParams = holder.itemView.viewPager.layoutParams
        // For example, a 1080 px wide screen and a first-page aspectRatio of 1.5 give a height of
        // 1620 px.
        layoutParams.height = (context.resources.displayMetrics.widthPixels * issue.pages[0].aspectRatio).toInt()
        layoutParams.width = context.resources.displayMetrics.widthPixels
        holder.itemView.viewPager.layoutParams = layoutParams

        holder.itemView.issueNameTextView.text = "${issue.title.titleName} - #${issue.numberToString} ${issue.issueName}"
        issue.title.publisher.fetchIfNeededInBackground<Publisher> { publisher, _  -> if (publisher != null) holder.itemView.publisherTextView.text = context.getString(R.string.by_x, publisher.publisherName) }

        holder.itemView.commentsTextView.text = String.format("%d", issue.commentCount)
        holder.itemView.commentsImageView.setOnClickListener { loadComments(issue) }

        holder.itemView.shareImageView.setOnClickListener { onShareClicked(issue) }

        // Cleared before the async count arrives, so a recycled row does not briefly show the
        // previous issue's likes.
        holder.itemView.likesTextView.text = "0"

        PowFolioHelper.getLikesForIssue(issue, CountCallback { count, e ->
            if (e == null) {
                holder.itemView.likesTextView.text = count.toString()
            }
        })

        val btnLiked = holder.itemView.likeImageView

        // The button stays disabled until the liked state is known, because likeEpisode casts the
        // tag to Boolean.
        btnLiked.isEnabled = false
        btnLiked.tag = false
        if (PowFolioHelper.checkIsCachedIssueLike(btnLiked.context)) {
            btnLiked.isEnabled = true
            if (PowFolioHelper.getCacheIsLikedIssue(issue, btnLiked.context)) {
                btnLiked.tag = true
                btnLiked.setImageResource(R.drawable.strip_reader_icon_liked)
            }
            else {
                btnLiked.tag = false
                btnLiked.setImageResource(R.drawable.strip_reader_icon_like)
            }
        }
        else {
            // With no cached like state, a positive server count means the user liked the issue,
            // and the answer is cached for later binds.
            PowFolioHelper.getIsLikedForIssue(issue, CountCallback { count, _ ->
                btnLiked.isEnabled = true
                if (count > 0) {
                    btnLiked.tag = true
                    btnLiked.setImageResource(R.drawable.strip_reader_icon_liked)
                    PowFolioHelper.cacheIsLikedIssue(true, issue, btnLiked.context)
                }
                else {
                    btnLiked.tag = false
                    btnLiked.setImageResource(R.drawable.strip_reader_icon_like)
                    PowFolioHelper.cacheIsLikedIssue(false, issue, btnLiked.context)
                }
            })
        }

        btnLiked.setOnClickListener { likeEpisode(issue, btnLiked, holder.itemView.likesTextView) }

        val isSubscribed = SubscriptionHelper.checkCachedSubscriptionStatus(PowFolio.getAppContext())

        // Runs on every bind, so scrolling back to a row records the open and the view again.
        PowFolioHelper.setIssueWasOpened(issue, issue.title, isSubscribed)
        PowFolioHelper.incrementUserIssuesViews()
    }

    private fun likeEpisode(issue : Issue, btn : ImageView, txtLikes : TextView) {
        // Flips the liked flag before it is saved, so setIsLikedIssue receives the new state.
        btn.tag = if (btn.tag as Boolean) { false } else { true }

        PowFolioHelper.setIsLikedIssue(issue, btn.tag as Boolean, context)

        // The count is adjusted from the displayed text rather than refetched. For example, "12"
        // becomes 13 on like and 11 on unlike.
        var likes = txtLikes.text.toString().toInt()
        if (btn.tag as Boolean) {
            btn.setImageResource(R.drawable.strip_reader_icon_liked)
            likes++
        }
        else {
            btn.setImageResource(R.drawable.strip_reader_icon_like)
            likes--
        }

        txtLikes.text = likes.toString()
    }

    private fun onShareClicked(issue: Issue) {
        // Builds the share link from a fixed base, the "i/" segment and the issue's objectId.
        val shareBody = String.format(Locale.getDefault(), "%s%s%s", "https://share.example/", "i/",
                issue.objectId)
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        val subject =  String.format(Locale.getDefault(), "Check out (%s) from (%s) in Inkwell.",
                issue.issueName, issue.title.titleName)
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        // Wraps the send intent in a chooser so the user picks the target app.
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_this_title)))
    }
}
