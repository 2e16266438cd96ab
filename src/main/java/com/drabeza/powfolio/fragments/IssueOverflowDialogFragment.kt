/*
 * Shows a dialog of details and actions for the issue held in Engine's currentIssue: its cover,
 * name, volume label, description, like and comment counts, credits and links. onCreateView
 * inflates the layout and styles the window. onViewCreated then hands the issue to loadIssueInfo,
 * which fills the views, runs the setUp helpers and wires each click handler. Likes and the
 * quick-reads library state are loaded through Parse callbacks that can finish after the view is
 * gone, so those paths check for a view before touching it. The handlers share fields for the
 * issue, the like count, the liked flag and the last quick-reads click time.
 */
package com.drabeza.powfolio.fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Credit
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.models.parse.Playlist
import com.drabeza.powfolio.models.parse.PlaylistItem
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.platform.PowFolio
import com.drabeza.powfolio.screens.CommentsActivity
import com.drabeza.powfolio.screens.PlaylistDetailActivity
import com.drabeza.powfolio.screens.PublisherDetailsActivity
import com.drabeza.powfolio.utils.LibraryUtils
import com.drabeza.powfolio.utils.PowFolioHelper
import com.drabeza.powfolio.widget.HelveticaTextView
import com.parse.CountCallback
import com.parse.ParseACL
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseQuery
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import java.util.Locale

class IssueOverflowDialogFragment : DialogFragment() {

    /**
     * Set in loadIssueInfo. Every handler and setUp method reads it, so none of them may run
     * before onViewCreated.
     */
    private lateinit var issue: Issue
    /**
     * Filled from the ISSUE_ID argument in onCreateView when present. The issue that is shown
     * comes from Engine, not from this id.
     */
    private lateinit var issueId: String
    /**
     * Like total as last reported by the server count callback, then moved by one on each like
     * tap. It stays 0 when the server reports none.
     */
    private var likeCount: Int = 0
    /**
     * Time of the last accepted quick-reads tap on the elapsedRealtime clock, used to drop taps
     * that come within 1000 ms of it.
     */
    private var mLastClickTime: Long = 0
    /**
     * Whether the current user likes the issue. setUpLike sets it from the cache or the server,
     * and onLikeClick flips it.
     */
    private var mLiked: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_dialog_issue_overflow, container, false)
        // A transparent window background shows the layout's own background instead of the default
        // dialog frame. The no-title feature must be requested before the dialog's content is set,
        // which is why it is done here during view creation.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // If the arguments or the id are missing, issueId stays uninitialised, and reading it
        // would then throw.
        arguments?.let {
           it.getString(ISSUE_ID)?.let { id -> issueId = id }
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after onCreateView returns, so requireView works for every lookup in loadIssueInfo.
        loadIssueInfo(Engine.getInstance().currentIssue)

    }


    private fun loadIssueInfo(issue: Issue) {
        this.issue = issue

        requireView().findViewById<HelveticaTextView>(R.id.issueNameTextView).text = issue.issueName

        val issueCoverFile: ParseFile? = issue.getThumbFile()
        // Picasso loads the thumbnail asynchronously and shows the placeholder until it arrives.
        // The !! requires the issue to have a thumb file; a null one throws here.
        Picasso
                .with(activity)
                .load(issueCoverFile!!.url)
                .placeholder(R.drawable.preloading_image_placeholder)
                .into(requireView().findViewById<ImageView>(R.id.issueCoverImageView))

        // A count of zero leaves the layout's default text in place, so 0 is never written out.
        if (issue.commentCount > 0) {
            requireView().findViewById<TextView>(R.id.commentsTextView).text = String.format("%d", issue.commentCount)
        }

        if (issue.likeCount > 0) {
            requireView().findViewById<TextView>(R.id.likesTextView).text = String.format("%d", issue.likeCount)
        }

        // Only the first credit's person is shown as the author. With no credits, the author line
        // is removed from the layout.
        if (issue.credits.size > 0) {
            requireView().findViewById<TextView>(R.id.authorTextView).text = resources.getString(R.string.by_x, issue.credits[0].creditPerson.personName)
        } else {
            requireView().findViewById<TextView>(R.id.authorTextView).visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.descriptionTextView).text = issue.description

        // The setUp helpers and updateQuickReadsUI read this.issue, so they must run after the
        // assignment at the top of this method.
        setUpLike()
        setUpVolumeIssueLabel()
        setUpCredits()
        updateQuickReadsUI()

        // A link row is hidden when its link is null or empty. Its click listener is still set
        // below, but a GONE view cannot be tapped.
        if (issue.externalLink == null || issue.externalLink.isEmpty()) {
            requireView().findViewById<TextView>(R.id.externalLinkTextView).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.externalLinkImageView).visibility = View.GONE
        }

        if (issue.purchaseLink == null || issue.purchaseLink.isEmpty()) {
            requireView().findViewById<TextView>(R.id.purchaseTextView).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.purchaseLinkImageView).visibility = View.GONE
        }

        requireView().findViewById<ImageView>(R.id.commentsImageView).setOnClickListener {
            onCommentsClick()
        }

        requireView().findViewById<TextView>( R.id.descriptionTextView).setOnClickListener {
            onDescriptionClick()
        }

        // Clearing currentPlaylist before launching PlaylistDetailActivity leaves that screen with
        // no playlist selected in Engine.
        requireView().findViewById<ImageView>(R.id.openQuickReadsimageView).setOnClickListener {
            Engine.getInstance().currentPlaylist = null
            val detailIntent = Intent(activity, PlaylistDetailActivity::class.java)
            startActivity(detailIntent)
        }

        requireView().findViewById<TextView>(R.id.quickReadTTextView).setOnClickListener {
            onQuickReadsClick()
        }

        // The reading-list dialog gets its context through Engine fields rather than arguments, so
        // they are written before it is shown. It is shown as a child of this dialog.
        requireView().findViewById<TextView>(R.id.readListTextView).setOnClickListener {
            Engine.getInstance().currentPlaylistState = "issue"
            Engine.getInstance().currentIssue = issue

            val fragment = ReadListDialogFragment.newInstance()
            fragment.show(childFragmentManager, "dialog")
        }

        // The publisher screen reads its publisher from Engine, which is set here from the issue's
        // title.
        requireView().findViewById<TextView>( R.id.viewPublisherTextView).setOnClickListener {
            Engine.getInstance().currentPublisher = issue.title.publisher

            val publisherIntent = Intent(activity, PublisherDetailsActivity::class.java)
            startActivity(publisherIntent)
        }

        requireView().findViewById<TextView>( R.id.shareTextView).setOnClickListener {
            onShareClicked()
        }

        requireView().findViewById<TextView>(R.id.viewCreditsTextView).setOnClickListener {
            onViewCreditsClick()
        }

        requireView().findViewById<TextView>(R.id.externalLinkTextView).setOnClickListener {
            onExternalLinkClick()
        }

        requireView().findViewById<TextView>(R.id.purchaseTextView).setOnClickListener{
            onPurchaselLinkClick()
        }

    }

    private fun setUpVolumeIssueLabel() {
        // Webtoon issues use season and episode wording; any other reader type, including null,
        // uses volume and issue. For volume 2 and number 5 the label reads "Volume 2, Issue #5".
        if (issue.readerType == "webtoon") {
            requireView().findViewById<HelveticaTextView>(R.id.volumeIssueNumberTextView).text = String.format(Locale.getDefault(),"Season %s, Episode #%s", issue.volumeNumberToString, issue.numberToString)
        } else {
            requireView().findViewById<HelveticaTextView>(R.id.volumeIssueNumberTextView).text = String.format(Locale.getDefault(),"Volume %s, Issue #%s", issue.volumeNumberToString, issue.numberToString)
        }

    }

    private fun onDescriptionClick() {
        val description = requireView().findViewById<TextView>(R.id.descriptionTextView)

        // Toggles between a three-line preview and the full text. If maxLines starts at anything
        // other than 3, the first tap collapses it to 3.
        if (description.maxLines == 3) {
            description.maxLines = Integer.MAX_VALUE
        } else {
            description.maxLines = 3
        }
    }

    private fun onCommentsClick() {
        val intent = Intent(activity, CommentsActivity::class.java)
        // The extra tells CommentsActivity that the comments belong to an issue; no issue id is
        // put in the intent.
        intent.putExtra("commentsFor", CommentsActivity.COMMENTS_ISSUE)
        startActivity(intent)
    }

    private fun onExternalLinkClick() {
        if (issue.externalLink.isBlank() && issue.externalLink.isEmpty()) {
            return
        }

        // ACTION_VIEW lets whichever app handles the URI, usually a browser, open the link.
        val uriUrl = Uri.parse(issue.externalLink)
        val launchBrowser = Intent(Intent.ACTION_VIEW, uriUrl)
        startActivity(launchBrowser)
    }

    private fun onPurchaselLinkClick() {
        if (issue.purchaseLink.isBlank() && issue.purchaseLink.isEmpty()) {
            return
        }

        // Same ACTION_VIEW launch as onExternalLinkClick, using the purchase link instead.
        val uriUrl = Uri.parse(issue.purchaseLink)
        val launchBrowser = Intent(Intent.ACTION_VIEW, uriUrl)
        startActivity(launchBrowser)
    }

    /**
     * Builds two parallel columns, credit types and person names, with one line per credit so the
     * rows line up.
     */
    private fun setUpCredits() {
        // With no credits, both the toggle row and its icon are removed, and the credit labels
        // keep their layout text.
        if (issue.credits.size == 0) {
            requireView().findViewById<TextView>(R.id.viewCreditsTextView).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.creditsImageView).visibility = View.GONE
            return
        }

        var label = ""
        var artistNames = ""

        for (credit: Credit in issue.credits) {
            // A type already in the label gets a blank line instead, so each type is named once
            // while its rows stay aligned with the names. For Writer A, Artist B, Artist C the
            // label is "Writer\nArtist\n\n" and the names are "A\nB\nC\n".
            if (label.contains(credit.creditType)) {
                label += "\n"
            } else {
                label += "${credit.creditType}\n"
            }

            artistNames += "${credit.creditPerson.personName}\n"
        }

        // toTitleCase capitalises the first letter of each type line.
        requireView().findViewById<TextView>(R.id.artistLabel).text = toTitleCase(label)
        requireView().findViewById<TextView>(R.id.artistTextView).text = artistNames
    }


    private fun setUpLike() {
        // The count stays hidden until the server returns a count above zero. An error or a zero
        // count leaves it hidden and likeCount unchanged.
        requireView().findViewById<TextView>(R.id.likesTextView).visibility = View.INVISIBLE
        PowFolioHelper.getLikesForIssue(
                Engine.getInstance().currentIssue,
                CountCallback { num: Int, parseException: ParseException? ->
                    if (parseException == null) {
                        if (num > 0) {
                            likeCount = num
                            // This callback may run after the view is gone; the safe calls then
                            // skip the update.
                            view?.findViewById<TextView>(R.id.likesTextView)?.visibility = View.VISIBLE
                            view?.findViewById<TextView>(R.id.likesTextView)?.text = num.toString()
                        }
                    }
                }
        )

        // The button stays disabled until the liked state is known, so a tap cannot flip mLiked
        // before the real value arrives.
        requireView().findViewById<ImageView>(R.id.likesImageView).isEnabled = false

        mLiked = false

        // A cached liked state is used at once. Otherwise the state comes from a server count,
        // where any count above zero means liked.
        if (PowFolioHelper.checkIsCachedIssueLike(requireContext())) {
            requireView().findViewById<ImageView>(R.id.likesImageView).isEnabled = true

            if (PowFolioHelper.getCacheIsLikedIssue(Engine.getInstance().currentIssue, requireContext())) {
                mLiked = true
                requireView().findViewById<ImageView>(R.id.likesImageView).setImageResource(R.drawable.info_icon_like_active)
            } else {
                mLiked = false
                requireView().findViewById<ImageView>(R.id.likesImageView).setImageResource(R.drawable.info_icon_like_inactive)
            }

        } else {
            PowFolioHelper.getIsLikedForIssue(
                    Engine.getInstance().currentIssue,
                    object : CountCallback{
                        override fun done(num: Int, parseException: ParseException?) {
                            // parseException is not checked here, so in every case the button is
                            // enabled and the state is set from num.
                            view?.findViewById<ImageView>(R.id.likesImageView)?.isEnabled = true

                            if (num > 0) {
                                mLiked = true
                                view?.findViewById<ImageView>(R.id.likesImageView)?.setImageResource(R.drawable.info_icon_like_active)
                            } else {
                                mLiked = false
                                view?.findViewById<ImageView>(R.id.likesImageView)?.setImageResource(R.drawable.info_icon_like_inactive)
                            }
                        }
                    })
        }

        requireView().findViewById<ImageView>(R.id.likesImageView).setOnClickListener {
            onLikeClick()
        }
    }

    private fun onLikeClick() {
        // Each tap moves likeCount by one and shows it, so toggling back and forth shows the
        // server count again rather than drifting.
        mLiked = !mLiked
        // setIsLikedIssue is given the new state, while the count and icon are updated locally
        // without waiting for it.
        PowFolioHelper.setIsLikedIssue(Engine.getInstance().currentIssue, mLiked, activity);
        if (mLiked) {
            requireView().findViewById<TextView>(R.id.likesTextView).text = "${++likeCount}"
            requireView().findViewById<ImageView>(R.id.likesImageView).setImageResource(R.drawable.info_icon_like_active)
        } else {
            requireView().findViewById<TextView>(R.id.likesTextView).text = "${--likeCount}"
            requireView().findViewById<ImageView>(R.id.likesImageView).setImageResource(R.drawable.info_icon_like_inactive)
        }
    }

    private fun onViewCreditsClick() {
        // Toggles the credits panel filled by setUpCredits. INVISIBLE counts as not visible, so it
        // becomes VISIBLE.
        if (requireView().findViewById<ConstraintLayout>(R.id.creditsLayout).visibility == View.VISIBLE) {
            requireView().findViewById<ConstraintLayout>(R.id.creditsLayout).visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.creditsLayout).visibility = View.VISIBLE
        }
    }

    private fun onQuickReadsClick() {
        // Taps within 1000 ms of the last accepted one are dropped. elapsedRealtime keeps counting
        // across wall-clock changes, so the gap stays accurate.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        // Finds the current user's playlist of type library. The include paths fetch the items and
        // their nested objects in the same request, so playlistItems can be read in the callback.
        val parseQuery = ParseQuery.getQuery(Playlist::class.java)
        parseQuery.whereEqualTo("user", ParseUser.getCurrentUser())
        parseQuery.whereEqualTo("type", "library")
        parseQuery.include("playlistItems")
        parseQuery.include("playlistItems.publisher")
        parseQuery.include("playlistItems.title")
        parseQuery.include("playlistItems.title.genres")
        parseQuery.include("playlistItems.title.publisher")
        parseQuery.include("playlistItems.title.creator")
        parseQuery.include("playlistItems.issue")
        parseQuery.include("playlistItems.issue.title")
        parseQuery.include("playlistItems.title.title")
        parseQuery.include("playlistItems.title.title.age_rating")
        parseQuery.include("playlistItems.title.title.genres")
        parseQuery.include("playlistItems.title.title.publisher")
        parseQuery.include("playlistItems.title.title.creator")
        parseQuery.include("playlistItems.page")
        // If the query fails, nothing changes. When several playlists match, only the first one is
        // used.
        parseQuery.findInBackground { parseObjects: MutableList<Playlist?>?, e: ParseException? ->
            if (e == null) {
                if (parseObjects != null && parseObjects!!.size > 0) {
                    // Whether to add or remove is decided by the local library cache, not by the
                    // items fetched from the server.
                    if (LibraryUtils.isInLibrary(PowFolio.getAppContext(), issue)) {
                        val libraryPlaylist: Playlist? = parseObjects[0]
                        // Every item pointing to this issue is removed, duplicates included.
                        // deleteEventually queues each delete until the network allows it.
                        for (listItem: PlaylistItem? in libraryPlaylist!!.playlistItems) {
                            if (listItem!!.playlistItemIssue != null && listItem.playlistItemIssue.getObjectId() == issue.getObjectId()) {
                                listItem.deleteEventually()
                            }
                        }


                        // remove from library local cache
                        LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(), issue, false)
                        // This runs inside the query callback; updateQuickReadsUI returns early if
                        // the dialog's view is already gone.
                        updateQuickReadsUI()
                    } else {
                        // add to library local cache
                        val playlistItem = PlaylistItem()
                        playlistItem.playlistItemIssue = issue
                        // The new item can be read by anyone and written only by the current user,
                        // the same ACL the new playlist gets below.
                        val acl1 = ParseACL()
                        acl1.publicReadAccess = true
                        acl1.setWriteAccess(ParseUser.getCurrentUser().objectId, true)
                        playlistItem.setACL(acl1)
                        parseObjects[0]!!.addItemToPlaylist(playlistItem)
                        // saveEventually may defer the server write, while the local cache and the
                        // UI change at once.
                        parseObjects[0]!!.saveEventually()

                        LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(), issue, true)
                        updateQuickReadsUI()
                    }
                } else {
                    // With no library playlist yet, one is created with the upper-cased name,
                    // owned by the current user, and holding this issue as its first item.
                    val libraryPlaylist = Playlist()
                    libraryPlaylist.playlistName = "library".uppercase(Locale.getDefault())
                    libraryPlaylist.playlistUser = ParseUser.getCurrentUser()
                    libraryPlaylist.playlistType = "library"
                    val acl = ParseACL()
                    acl.publicReadAccess = true
                    acl.setWriteAccess(ParseUser.getCurrentUser().objectId, true)
                    libraryPlaylist.setACL(acl)

                    val playlistItem = PlaylistItem()
                    playlistItem.playlistItemIssue = issue
                    val acl1 = ParseACL()
                    acl1.publicReadAccess = true
                    acl1.setWriteAccess(ParseUser.getCurrentUser().objectId, true)
                    playlistItem.setACL(acl1)
                    libraryPlaylist.addItemToPlaylist(playlistItem)
                    libraryPlaylist.saveEventually()

                    // add to library local cache
                    LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(), issue, true)
                    updateQuickReadsUI()
                }
            }
        }
    }

    private fun updateQuickReadsUI() {
        // Guards calls from the background query callback that arrive after the dialog is
        // dismissed.
        if (view == null || context == null) return
        // The label and icon both follow the local library cache: they offer removal when the
        // issue is in it and adding when it is not.
        if (LibraryUtils.isInLibrary(activity, issue)) {
            requireView().findViewById<TextView>(R.id.quickReadTTextView).text = requireContext().resources.getString(R.string.remove_from_quick_reads)
            requireView().findViewById<ImageView>(R.id.quickReadsImageView).setImageDrawable(
                    ContextCompat.getDrawable(PowFolio.getAppContext(), R.drawable.icon_quickreads_remove))
        } else {
            requireView().findViewById<ImageView>(R.id.quickReadsImageView).setImageDrawable(
                    ContextCompat.getDrawable(PowFolio.getAppContext(), R.drawable.icon_quickreads_add))
            requireView().findViewById<TextView>(R.id.quickReadTTextView).text  = requireContext().resources.getString(R.string.add_to_quick_reads)
        }
    }

    private fun onShareClicked() {
        // The shared text is a link built from a fixed prefix and the issue's objectId. The
        // subject names the issue and its title.
        val issueId = String.format(Locale.getDefault(), "%s%s%s", "https://share.example/", "i/", issue.getObjectId())
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val subject: String = String.format(Locale.getDefault(),"Check out (%s) from (%s) in Panelbook.", issue.issueName, issue.title.titleName)

        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, issueId)
        // createChooser always shows the app picker instead of going straight to a default target.
        startActivity(Intent.createChooser(intent, getString(R.string.share_this_title)))
    }

    /**
     * Capitalises the first character of each line and leaves the rest unchanged; empty lines stay
     * empty. Because split keeps a trailing empty entry, "writer\n" becomes "Writer\n\n".
     */
    private fun toTitleCase(givenString: String): String {
        var outputString = ""

        val arr = givenString.split("\n")
        for (s:String in arr) {
            if (s.isEmpty()) {
                outputString += "\n"
                continue
            }

            outputString += s.substring(0, 1).uppercase(Locale.getDefault()) + s.substring(1) + "\n"
        }

        return outputString
    }

    companion object {
        const val TAG = "IssueOverflowDialogFragment"
        /**
         * Bundle key under which newInstance stores the id and from which onCreateView reads it.
         */
        const val ISSUE_ID = "issueId"

        @JvmStatic
        fun newInstance(issueId: String): IssueOverflowDialogFragment  {

            return IssueOverflowDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ISSUE_ID, issueId)
                }
            }
        }
    }
}
