/*
 * Binds each issue of a title to a card in a RecyclerView. Each card shows the issue's title,
 * counts, cover, reading progress and an overlay telling the reader whether and how the issue can
 * be opened. setData swaps in the list and redraws it. onBindViewHolder then wires the card's tap
 * and more-button callbacks and calls the private setters in a fixed order: text info, cover,
 * mature-content tease, read status, then the access-rule overlay. The setters share the same card
 * views, so a later setter can overwrite the visibility, images and click listener an earlier one
 * set. All taps go back to the three lambdas passed to the constructor.
 */
package com.drabeza.powfolio.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.IssueListModel
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.models.parse.User
import com.drabeza.powfolio.platform.PowFolio
import com.drabeza.powfolio.utils.OpenIssuesHelper
import com.drabeza.powfolio.utils.PowFolioHelper
import com.drabeza.powfolio.utils.SubscriptionHelper
import com.parse.GetDataCallback
import com.parse.ParseUser
import kotlinx.android.synthetic.main.card_title_issue.view.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Receives three callbacks from its owner. issueClick gets the tapped issue and its bound
 * position, premiumClick is used when a card is locked behind the premium offer, and moreClick
 * gets the issue when its more button is tapped. context supplies string resources and the cached
 * subscription check. Drawables and the open-issue lookups go through PowFolio.getAppContext()
 * instead.
 */
class TitleIssuesAdapter(
        var context: Context,
        val issueClick: (Issue, Int) -> Unit,
        val premiumClick: () -> Unit,
        val moreClick: (Issue) -> Unit
) : RecyclerView.Adapter<TitleIssuesAdapter.IssueViewHolder>() {

    /**
     * Rows in display order; getItemCount and onBindViewHolder read it directly, and only the
     * issue field of each entry is used here. It starts empty, so the list shows nothing until
     * setData is called.
     */
    var issues: List<IssueListModel> = ArrayList()

    /**
     * Stores the caller's list as given and asks the RecyclerView to rebind every row, since no
     * per-item difference is computed. An empty list clears the display.
     */
    fun setData(issues: List<IssueListModel>) {
        this.issues = issues
        notifyDataSetChanged()
    }

    /**
     * Every row uses the same card layout. Passing the parent with attachToRoot false gives the
     * card the parent's layout params without adding it to the parent, which the RecyclerView does
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            IssueViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_title_issue, parent, false))


    override fun getItemCount() = issues.size

    /**
     * Runs with the card's root view as receiver, so the synthetic view names below resolve
     * against this holder's card. The click listeners are set first because setTeaseMA and
     * setBlockedIssueUI may replace the card's listener with premiumClick for locked issues.
     */
    override fun onBindViewHolder(holder: IssueViewHolder, position: Int) = holder.itemView.run {

        val issue = issues[position].issue
        // Only the exact string "webtoon" counts; any other or null reader type is treated as a
        // paged issue.
        val isWebtoon = issue.readerType == "webtoon"
        // position is captured at bind time, so the callback receives the index this card was
        // bound at.
        setOnClickListener({
            issueClick.invoke(issue, position)
        })
        moreButtonImageView.setOnClickListener({
            moreClick.invoke(issue)
        })
        // Order matters. setReadStatus shows or hides the read button and progress bar.
        // setBlockedIssueUI runs last and may hide them again for a preview-only issue. In its
        // openable branch it also hides the premium button and blocked texts that setTeaseMA may
        // have shown.
        setIssueInfo(holder, issue)
        setCoverImage(holder, issue)
        setTeaseMA(holder, issue)
        setReadStatus(holder, issue, isWebtoon)
        setBlockedIssueUI(holder, issue)

        if (!isWebtoon) {
            descriptionTextView.text = issue.description
            // Paged issues show a page count taken from the "pages" list. Because of the !!, that
            // list must be present for any non-webtoon issue, or binding throws.
            pagesTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.x_pages, issue.getList<String>("pages")!!.size)
            pagesTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Picks between a finished state and an in-progress state by comparing the highest page number
     * stored for this issue with its raw page count. Example: with 24 raw pages, a stored highest
     * page of 24 or more gives the finished state, while a stored highest page of 10 falls through
     * to setReadingProgressBar.
     */
    private fun setReadStatus(holder: IssueViewHolder, issue: Issue, isWebtoon: Boolean) {
        holder.itemView.run {
            // The size check keeps an issue with no raw pages out of the finished state, since any
            // stored page number of zero or more would otherwise pass the first comparison.
            if (OpenIssuesHelper.getOpenIssueHighestPageNumber(issue.objectId, PowFolio.getAppContext()) >= issue.pagesRawList.size &&
                    issue.pagesRawList.size > 0) {
                // Finished issues under the "active_subscription_or_preview" rule skip this block.
                // A null rule or any other rule shows the completed icon, dims the cover to 30%
                // opacity and hides the progress bar.
                if (issue.accessRule == null || issue.accessRule != "active_subscription_or_preview") {
                    readButton.setImageDrawable(ContextCompat.getDrawable(PowFolio.getAppContext(),
                            R.drawable.button_read_complete))
                    issueImageView.alpha = .3f
                    readButton.visibility = View.VISIBLE
                    issueProgressBar.visibility = View.GONE
                }
            } else {
                // Unfinished or page-less issues get the play icon and full cover opacity back;
                // setReadingProgressBar then decides whether the button and bar are visible.
                readButton.setImageDrawable(ContextCompat.getDrawable(PowFolio.getAppContext(),
                        R.drawable.titledisplay_issue_button_play))
                issueImageView.alpha = 1.0f
                setReadingProgressBar(holder, issue, isWebtoon)
            }
        }
    }

    private fun setIssueInfo(holder: IssueViewHolder, issue: Issue) {
        holder.itemView.run {
            // The title reads as number, period, space, name, so a numberToString of "3" gives "3.
            // " followed by the issue name. The counts use %d with the default locale.
            issueTitleTextView.text = String.format(Locale.getDefault(), "%s. %s", issue.numberToString, issue.issueName)
            issueCommentsCountTextView.text = String.format("%d", issue.commentCount)
            issueLikesCountTextView.text = String.format("%d", issue.likeCount)
        }
    }


    private fun setCoverImage(holder: IssueViewHolder, issue: Issue) {
        holder.itemView.run {
            // Loading starts only when the issue has a thumbnail file; otherwise the cover image
            // view is not touched on this bind.
            if (issue.thumbFile != null) {
                with(issueImageView) {
                    setParseFile(issue.thumbFile)
                    setPlaceholder(ContextCompat.getDrawable(PowFolio.getAppContext(),
                            R.drawable.image_not_loaded_placeholder_overlay))
                    // Load errors are only printed to the stack trace; the callback does nothing
                    // else with the result.
                    loadInBackground(GetDataCallback { bytes, e -> if (e != null) e.printStackTrace() })
                }
            }
            // The new badge is set on every bind. It is visible only while
            // PowFolioHelper.isContentStillNew returns true for the issue's live date.
            newIssueImageView.visibility = if (PowFolioHelper.isContentStillNew(issue.liveDate)) View.VISIBLE else View.GONE
        }
    }

    /**
     * Called only from the unfinished path of setReadStatus. The bar's maximum is the raw page
     * count and its progress is the stored open page. With 20 pages and page 5 stored, the bar
     * shows a quarter filled.
     */
    private fun setReadingProgressBar(holder: IssueViewHolder, issue: Issue, isWebtoon: Boolean) {
        holder.itemView.run {
            issueProgressBar.setMax(issue.pagesRawList.size)
            // Webtoons never show the bar or read button here, and neither does a paged issue
            // whose stored page is not above zero. The helper is queried twice: once for the check
            // and once for the value.
            if (OpenIssuesHelper.getOpenIssuePageNumber(issue.objectId, PowFolio.getAppContext()) > 0 &&
                    !isWebtoon) {
                issueProgressBar.setProgress(OpenIssuesHelper.getOpenIssuePageNumber(issue.objectId, PowFolio.getAppContext()))
                issueProgressBar.visibility = View.VISIBLE
                readButton.visibility = View.VISIBLE
            } else {
                issueProgressBar.visibility = View.GONE
                readButton.visibility = View.GONE
            }
        }
    }

    /**
     * Locks an issue whose title is rated "MA" for a user whose max age rating is not "MA". It
     * shows the premium button with its two texts, the foreground lock image and the status icon,
     * routes card taps to premiumClick and disables the more button. In every other case it only
     * hides both lock images.
     */
    private fun setTeaseMA(holder: IssueViewHolder, issue: Issue) {
        holder.itemView.run {

            val title = issue.getTitle()
            if (title.getAgeRating() == "MA") {
                // Assumes a current user exists and is a User; the cast throws otherwise. This
                // lookup happens only for MA titles.
                val currentUser = ParseUser.getCurrentUser() as User
                val maxRating = currentUser.getMaxAgeRating()
                if (maxRating != "MA") {
                    getPremiumButton.visibility = View.VISIBLE
                    smallBlockedTextView.visibility = View.VISIBLE
                    smallBlockedTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.read_with)
                    bigBlockedTextView.visibility = View.VISIBLE
                    bigBlockedTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.graphite_premium)
                    maLockedBgImageView.visibility = View.GONE
                    maLockedFgImageView.visibility = View.VISIBLE
                    issueStatusIconImageView.visibility = View.VISIBLE
                    // Replaces the issueClick listener set in onBindViewHolder, so a locked card
                    // cannot open the issue. The next bind sets issueClick again before this
                    // method runs.
                    holder.itemView.setOnClickListener {
                        premiumClick.invoke()
                    }
                    // With the listener removed, taps on this card's more button do nothing.
                    moreButtonImageView.setOnClickListener(null)
                    readButton.visibility = View.GONE
                } else {
                    maLockedBgImageView.visibility = View.GONE
                    maLockedFgImageView.visibility = View.GONE
                }
            } else {
                maLockedBgImageView.visibility = View.GONE
                maLockedFgImageView.visibility = View.GONE
            }

        }
    }

    /**
     * Draws the access-rule overlay; it is the last setter to run on each bind.
     * PowFolioHelper.canOpenIssueWithRule splits the work. If it returns true, the overlay texts
     * and premium button are hidden, and only a status icon or the preview prompt may appear. If
     * it returns false, each known rule gets its own button image, two-part message and status
     * icon, and an unknown or null rule falls back to not available.
     */
    private fun setBlockedIssueUI(holder: IssueViewHolder, issue: Issue) {
        holder.itemView.run {
            if (PowFolioHelper.canOpenIssueWithRule(issue)) {
                // if there is a rule and we can open it anyway, the rule does not apply in the title display

                getPremiumButton.visibility = View.GONE
                smallBlockedTextView.visibility = View.GONE
                bigBlockedTextView.visibility = View.GONE

                // Only three rules change anything in this openable branch: "active_subscription",
                // "active_subscription_or_preview" and "early_access". Any other rule, or no rule,
                // hides the status icon.
                val accessRule = issue.getAccessRule()
                if (accessRule != null) {
                    when (accessRule) {
                        "active_subscription" -> {
                            issueStatusIconImageView.visibility = View.VISIBLE
                            issueStatusIconImageView
                                    .setImageResource(R.drawable.indicator_icon_subscriber)

                        }

                        "active_subscription_or_preview" -> {
                            issueStatusIconImageView.visibility = View.GONE
                            // Without a cached active subscription the issue is offered as a
                            // preview. The premium button and the read-now and preview texts
                            // appear, and the read button and progress bar set by setReadStatus
                            // are hidden again.
                            if (!(SubscriptionHelper.checkCachedSubscriptionStatus(this@TitleIssuesAdapter.context))) {
                                getPremiumButton.visibility = View.VISIBLE
                                smallBlockedTextView.visibility = View.VISIBLE
                                bigBlockedTextView.visibility = View.VISIBLE
                                readButton.visibility = View.GONE
                                issueProgressBar.visibility = View.GONE
                                smallBlockedTextView.text = this@TitleIssuesAdapter.context.getString(R.string.read_now) + " "
                                bigBlockedTextView.text = this@TitleIssuesAdapter.context.getString(R.string.preview)
                            }
                        }

                        "early_access" -> {
                            val date = issue.getAccessDate()
                            // Date() is the current time. Once the access date has passed, this
                            // branch changes nothing, so the subscriber icon is shown only during
                            // the early period.
                            if (Date().before(date)) {
                                // Still within the early access period
                                issueStatusIconImageView.visibility = View.VISIBLE
                                issueStatusIconImageView
                                        .setImageResource(R.drawable.indicator_icon_subscriber)
                            }
                        }

                        else -> issueStatusIconImageView.visibility = View.GONE
                    }
                } else {
                    issueStatusIconImageView.visibility = View.GONE
                }

            } else {
                val accessRule = issue.getAccessRule()
                val accessDate = issue.getAccessDate()
                // The dates in the messages below are formatted as month/day/four-digit year with
                // the default locale. The formatter is created on every bind.
                val format = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())

                // Most rules show the premium button, a small text, a big text and the status
                // icon. "android" and "mobile" change nothing, and only some rules set the button
                // or icon image.
                if (accessRule != null) {
                    when (accessRule) {

                        "android", "mobile" -> {
                            // Nothing to show for these rules
                        }
                        "active_subscription" -> {
                            getPremiumButton.visibility = View.VISIBLE
                            smallBlockedTextView.visibility = View.VISIBLE
                            smallBlockedTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.read_with)
                            bigBlockedTextView.visibility = View.VISIBLE
                            bigBlockedTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.graphite_premium)
                            issueStatusIconImageView.visibility = View.VISIBLE
                            // In this blocked branch, only this rule redirects the card tap to
                            // premiumClick. The other blocked rules keep the issueClick listener
                            // from onBindViewHolder unless setTeaseMA replaced it.
                            holder.itemView.setOnClickListener {
                                premiumClick.invoke()
                            }

                        }
                        "web" -> {
                            // The "web" and "ios" rules share the last-chance button image and
                            // differ only in the platform named by the big text.
                            issueStatusIconImageView.visibility = View.VISIBLE
                            getPremiumButton.visibility = View.VISIBLE
                            getPremiumButton.setImageResource(R.drawable.icon_read_lastchance)
                            smallBlockedTextView.visibility = View.VISIBLE
                            smallBlockedTextView
                                    .text = this@TitleIssuesAdapter.context.resources.getString(R.string.only_available)
                            bigBlockedTextView.visibility = View.VISIBLE
                            bigBlockedTextView
                                    .text = this@TitleIssuesAdapter.context.resources.getString(R.string.on_web)
                        }
                        "ios" -> {
                            issueStatusIconImageView.visibility = View.VISIBLE
                            getPremiumButton.visibility = View.VISIBLE
                            getPremiumButton.setImageResource(R.drawable.icon_read_lastchance)
                            smallBlockedTextView.visibility = View.VISIBLE
                            smallBlockedTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.only_available)
                            bigBlockedTextView.visibility = View.VISIBLE
                            bigBlockedTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.on_ios)

                        }
                        "early_access" -> {
                            // Each of the date-based rules ("early_access", "until" and "from")
                            // has a null-date fallback that keeps the same layout but uses a
                            // string with no date in it.
                            if (accessDate != null) {
                                getPremiumButton.visibility = View.VISIBLE
                                smallBlockedTextView.visibility = View.VISIBLE
                                smallBlockedTextView
                                        .text = this@TitleIssuesAdapter.context.resources.getString(R.string.read_it_on_x_or, format.format(accessDate))
                                bigBlockedTextView.visibility = View.VISIBLE
                                bigBlockedTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.get_early_access_now)
                                issueStatusIconImageView.visibility = View.VISIBLE
                            } else {
                                issueStatusIconImageView.visibility = View.VISIBLE
                                getPremiumButton.visibility = View.VISIBLE
                                smallBlockedTextView.visibility = View.VISIBLE
                                smallBlockedTextView
                                        .text = this@TitleIssuesAdapter.context.resources.getString(R.string.read_it_on_unknown_date_or)
                                bigBlockedTextView.visibility = View.VISIBLE
                                bigBlockedTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.get_early_access_now)

                            }
                        }
                        "logged_in" -> {
                            getPremiumButton.visibility = View.VISIBLE
                            getPremiumButton.setImageResource(R.drawable.icon_read_comingsoon)
                            smallBlockedTextView.visibility = View.VISIBLE
                            smallBlockedTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.login_or_signup)
                            bigBlockedTextView.visibility = View.VISIBLE
                            bigBlockedTextView
                                    .text = this@TitleIssuesAdapter.context.resources.getString(R.string.required_to_read)
                            issueStatusIconImageView.visibility = View.VISIBLE
                        }
                        "preview" -> {
                            issueStatusIconImageView.visibility = View.VISIBLE
                            getPremiumButton.visibility = View.VISIBLE
                            getPremiumButton.setImageResource(R.drawable.icon_read_comingsoon)
                            smallBlockedTextView.visibility = View.VISIBLE
                            smallBlockedTextView
                                    .text = this@TitleIssuesAdapter.context.resources.getString(R.string.coming_soon)
                            bigBlockedTextView.visibility = View.VISIBLE
                            bigBlockedTextView
                                    .text = this@TitleIssuesAdapter.context.resources.getString(R.string.check_back_later)
                        }
                        "until" -> {
                            // For "until" the issue is no longer available. The big text names the
                            // date it went dark, the icon is the not-available indicator and the
                            // button shows the last-chance image.
                            if (accessDate != null) {
                                getPremiumButton.visibility = View.VISIBLE
                                smallBlockedTextView.visibility = View.VISIBLE
                                smallBlockedTextView
                                        .text = this@TitleIssuesAdapter.context.resources.getString(R.string.no_longer_available)
                                bigBlockedTextView.visibility = View.VISIBLE
                                bigBlockedTextView
                                        .text = this@TitleIssuesAdapter.context.resources
                                        .getString(R.string.went_dark_on_x, format.format(accessDate))
                                issueStatusIconImageView.visibility = View.VISIBLE
                                issueStatusIconImageView
                                        .setImageResource(R.drawable.indicator_icon_notavailable)
                                getPremiumButton.visibility = View.VISIBLE
                                getPremiumButton.setImageResource(R.drawable.icon_read_lastchance)

                            } else {
                                getPremiumButton.visibility = View.VISIBLE
                                smallBlockedTextView.visibility = View.VISIBLE
                                smallBlockedTextView
                                        .text = this@TitleIssuesAdapter.context.resources.getString(R.string.no_longer_available)
                                bigBlockedTextView.visibility = View.VISIBLE
                                bigBlockedTextView
                                        .text = this@TitleIssuesAdapter.context.resources
                                        .getString(R.string.went_dark_on_unknown_date)
                                issueStatusIconImageView.visibility = View.VISIBLE
                                issueStatusIconImageView
                                        .setImageResource(R.drawable.indicator_icon_notavailable)
                                getPremiumButton.visibility = View.VISIBLE
                                getPremiumButton.setImageResource(R.drawable.icon_read_lastchance)
                            }
                        }
                        "from" -> {
                            // For "from" the issue is not out yet. The big text names the date it
                            // can be read and the icon is the coming-soon indicator.
                            if (accessDate != null) {
                                getPremiumButton.visibility = View.VISIBLE
                                smallBlockedTextView.visibility = View.VISIBLE
                                smallBlockedTextView
                                        .text = this@TitleIssuesAdapter.context.resources.getString(R.string.coming_soon)
                                bigBlockedTextView.visibility = View.VISIBLE
                                bigBlockedTextView
                                        .text = this@TitleIssuesAdapter.context.resources
                                        .getString(R.string.read_on_x, format.format(accessDate))
                                issueStatusIconImageView.visibility = View.VISIBLE
                                issueStatusIconImageView
                                        .setImageResource(R.drawable.indicator_icon_comingsoon)
                            } else {
                                getPremiumButton.visibility = View.VISIBLE
                                smallBlockedTextView.visibility = View.VISIBLE
                                smallBlockedTextView
                                        .text = this@TitleIssuesAdapter.context.resources.getString(R.string.coming_soon)
                                bigBlockedTextView.visibility = View.VISIBLE
                                bigBlockedTextView
                                        .text = this@TitleIssuesAdapter.context.resources.getString(R.string.read_on_unknown_date)
                                issueStatusIconImageView.visibility = View.VISIBLE
                                issueStatusIconImageView
                                        .setImageResource(R.drawable.indicator_icon_comingsoon)
                            }
                        }
                        else -> {
                            // Any unrecognised rule gets the same not-available overlay as a
                            // missing rule below.
                            issueStatusIconImageView.visibility = View.VISIBLE
                            getPremiumButton.visibility = View.VISIBLE
                            getPremiumButton.setImageResource(R.drawable.icon_read_lastchance)
                            smallBlockedTextView.visibility = View.VISIBLE
                            smallBlockedTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.not_available)
                            bigBlockedTextView.visibility = View.VISIBLE
                            bigBlockedTextView.text = this@TitleIssuesAdapter.context.resources.getString(R.string.check_back_later)
                        }
                    }
                } else {
                    // A blocked issue with no rule at all is shown as not available, with the
                    // last-chance button image and a check-back-later message.
                    issueStatusIconImageView.visibility = View.VISIBLE
                    getPremiumButton.visibility = View.VISIBLE
                    getPremiumButton.setImageResource(R.drawable.icon_read_lastchance)
                    smallBlockedTextView.visibility = View.VISIBLE
                    smallBlockedTextView
                            .text = this@TitleIssuesAdapter.context.resources.getString(R.string.not_available)
                    bigBlockedTextView.visibility = View.VISIBLE
                    bigBlockedTextView
                            .text = this@TitleIssuesAdapter.context.resources.getString(R.string.check_back_later)
                }
            }

        }
    }

    /**
     * Holds only the card view. Child views are reached through the synthetic accessors on
     * itemView rather than stored as fields here.
     */
    class IssueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
