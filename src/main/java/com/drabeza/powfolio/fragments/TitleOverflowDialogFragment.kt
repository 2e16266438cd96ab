/*
 * Shows a dialog of details and actions for the title stored in Engine.currentTitle, which
 * onViewCreated reads and passes to loadTitleInfo to fill the views and attach the tap handlers.
 * Several actions pass data to the next screen only through fields on the Engine singleton, which
 * are set just before that screen or dialog opens. The quick-reads action looks up the current
 * user's "library" playlist on the server and removes the title from it, adds it, or creates the
 * playlist. It then updates LibraryUtils' local record and refreshes the button. loadTitleInfo
 * must run before any handler, because they all read the lateinit title.
 */
package com.drabeza.powfolio.fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import com.drabeza.powfolio.models.parse.Playlist
import com.drabeza.powfolio.models.parse.PlaylistItem
import com.drabeza.powfolio.models.parse.Title
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.platform.PowFolio
import com.drabeza.powfolio.screens.CommentsActivity
import com.drabeza.powfolio.screens.PlaylistDetailActivity
import com.drabeza.powfolio.screens.PublisherDetailsActivity
import com.drabeza.powfolio.utils.LibraryUtils
import com.drabeza.powfolio.widget.HelveticaTextView
import com.parse.FindCallback
import com.parse.ParseACL
import com.parse.ParseQuery
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import java.util.Locale

class TitleOverflowDialogFragment : DialogFragment() {

    /**
     * Assigned in loadTitleInfo; every handler and updateQuickReadsUI reads it, so calling them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var title: Title
    /**
     * elapsedRealtime of the last accepted quick-reads tap; it starts at 0, so the first tap
     * passes unless it comes within a second of boot.
     */
    private var mLastClickTime: Long  = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dialog_title_overflow, container, false)

        // The background is made transparent so only the inflated layout's own shape shows.
        // requestFeature only works before the dialog's content is set, and DialogFragment sets it
        // after onCreateView returns.
        if (dialog != null && dialog!!.window != null) {
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title is not passed as an argument, so whoever shows this dialog must set
        // Engine.currentTitle first.
        val title = Engine.getInstance().currentTitle
        loadTitleInfo(title)
    }

    private fun loadTitleInfo(title: Title) {
        this.title = title
        requireView().findViewById<HelveticaTextView>(R.id.issueNameTextView).text = title.titleName
        Picasso.with(activity)
                .load(title.logo.url)
                .placeholder(R.drawable.preloading_image_placeholder)
                .into(requireView().findViewById<ImageView>(R.id.issueCoverImageView))
        // Counts are written only when positive; at zero the layout's default text stays.
        if (title.commentCount > 0) {
            requireView().findViewById<TextView>(R.id.commentsTextView).text = String.format("%d", title.commentCount)
        }

        if (title.favoriteCount > 0) {
            requireView().findViewById<TextView>(R.id.likesTextView).text = String.format("%d", title.favoriteCount)
        }

        run {
            // Only the first creator is named, so a title with three creators shows just
            // creators[0]; with none, the author line is removed from the layout.
            if (title.creators.size > 0) {
                requireView().findViewById<TextView>(R.id.authorTextView).text = getString(R.string.by_x, title.creators[0].personName)
            } else {
                requireView().findViewById<TextView>(R.id.authorTextView).visibility = View.GONE
            }
        }

        requireView().findViewById<TextView>(R.id.descriptionTextView).text = title.description

        requireView().findViewById<ImageView>(R.id.commentsImageView).setOnClickListener { onCommentsClick() }
        requireView().findViewById<TextView>(R.id.descriptionTextView).setOnClickListener { onDescriptionClick() }
        // Engine.currentPlaylist is cleared before the detail screen opens; the intent carries no
        // extras, so that screen gets its state only from Engine.
        requireView().findViewById<ImageView>(R.id.openQuickReadsimageView).setOnClickListener {
            Engine.getInstance().currentPlaylist = null
            val intent = Intent(activity, PlaylistDetailActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.quickReadTTextView).setOnClickListener { onQuickReadsClick() }
        requireView().findViewById<TextView>(R.id.readListTextView).setOnClickListener {
            // The state flag is set before the read-list dialog opens, and that dialog is added
            // through childFragmentManager so it is nested under this fragment.
            Engine.getInstance().currentPlaylistState = "title"
            ReadListDialogFragment.newInstance().show(childFragmentManager, "dialog")
        }
        requireView().findViewById<TextView>(R.id.viewPublisherTextView).setOnClickListener {
            // The publisher is handed over through Engine rather than as an intent extra.
            Engine.getInstance().currentPublisher = title.publisher
            val intent = Intent(activity, PublisherDetailsActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.shareTextView).setOnClickListener { onShareClicked() }
        requireView().findViewById<TextView>(R.id.viewCreditsTextView).setOnClickListener { onViewCreditsClick() }
        // Sets the quick-reads label and icon to match the title's current library membership.
        updateQuickReadsUI()
    }

    private fun onDescriptionClick() {
        // Toggles between 3 lines and unlimited; any other starting maxLines, such as the layout's
        // default, collapses to 3 on the first tap.
        if (requireView().findViewById<TextView>(R.id.descriptionTextView).maxLines == 3) {
            requireView().findViewById<TextView>(R.id.descriptionTextView).setMaxLines(Integer.MAX_VALUE)
        } else {
            requireView().findViewById<TextView>(R.id.descriptionTextView).maxLines = 3
        }
    }

    private fun onCommentsClick() {
        val intent = Intent(activity, CommentsActivity::class.java)
        // The title's comments: CommentsActivity reads the title from Engine.currentTitle.
        intent.putExtra("commentsFor", CommentsActivity.COMMENTS_TITLE)
        startActivity(intent)
    }

    private fun onViewCreditsClick() {
        // Only VISIBLE counts as shown, so a panel that is INVISIBLE or GONE becomes VISIBLE on
        // the next tap.
        if (requireView().findViewById<ConstraintLayout>(R.id.creditsLayout).visibility == View.VISIBLE) {
            requireView().findViewById<ConstraintLayout>(R.id.creditsLayout).visibility = View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.creditsLayout).visibility = View.VISIBLE
        }
    }

    private fun onQuickReadsClick() {
         // Ignore repeated taps within one second
         if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
             return
         }
        // The time is recorded before the query starts, so taps made while the background request
        // is pending are also ignored for a second.
        mLastClickTime = SystemClock.elapsedRealtime()
        // The query finds the current user's playlist of type "library", and the include paths
        // load its items and their nested pointers in the same request.
        val playlistQuery = ParseQuery.getQuery(Playlist::class.java)
        playlistQuery.whereEqualTo("user", ParseUser.getCurrentUser())
        playlistQuery.whereEqualTo("type", "library")
        playlistQuery.include("playlistItems")
        playlistQuery.include("playlistItems.publisher")
        playlistQuery.include("playlistItems.title")
        playlistQuery.include("playlistItems.title.genres")
        playlistQuery.include("playlistItems.title.publisher")
        playlistQuery.include("playlistItems.title.creator")
        playlistQuery.include("playlistItems.issue")
        playlistQuery.include("playlistItems.issue.title")
        playlistQuery.include("playlistItems.title.title")
        playlistQuery.include("playlistItems.title.title.age_rating")
        playlistQuery.include("playlistItems.title.title.genres")
        playlistQuery.include("playlistItems.title.title.publisher")
        playlistQuery.include("playlistItems.title.title.creator")
        playlistQuery.include("playlistItems.page")
        playlistQuery.findInBackground(FindCallback { objects, e ->
            if (e == null){
                if (objects != null && objects.size > 0) {
                    // Whether to remove or add is decided by LibraryUtils' local record, not by
                    // the items just fetched. Only the first returned playlist, objects[0], is
                    // used.
                    if (LibraryUtils.isInLibrary(PowFolio.getAppContext(), title)) {
                        for (item in objects[0].playlistItems) {
                            // Matches by comparing the item's title objectId against the title's
                            // objectId. Items whose title is null are skipped.
                            if (item.playlistItemTitle != null && item.playlistItemTitle!!.objectId == title.objectId) {
                                // Every item that matches is queued for deletion, so duplicate
                                // entries of the title are removed together.
                                item.deleteEventually()
                            }
                        }
               
                        // The local record and the button change right away, without waiting for
                        // the queued deletion to reach the server.
                        LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(), title, false)
                        updateQuickReadsUI()
                    } else {
                        // New items get public read access and write access for the current user
                        // only.
                        val item = PlaylistItem()
                        item.playlistItemTitle =  title
                        val acl = ParseACL()
                        acl.publicReadAccess = true
                        acl.setWriteAccess(ParseUser.getCurrentUser().objectId, true)
                        item.acl = acl
                        // The item is attached to the playlist, and only the playlist is passed to
                        // saveEventually.
                        objects[0].addItemToPlaylist(item)
                        objects[0].saveEventually()
                        LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(), title, true)
                        updateQuickReadsUI()
                    }

                } else {
                    // With no library playlist, one is created with name "LIBRARY" (the type
                    // string upper-cased), type "library", and the same ACL pattern as its single
                    // new item.
                    val playlist = Playlist()
                    playlist.playlistName = "library".toUpperCase(Locale.getDefault())
                    playlist.playlistUser = ParseUser.getCurrentUser()
                    playlist.playlistType = "library"
                    val playlistAcl = ParseACL()
                    playlistAcl.publicReadAccess = true
                    playlistAcl.setWriteAccess(ParseUser.getCurrentUser().objectId, true)
                    playlist.acl = playlistAcl
                    val item = PlaylistItem()
                    item.playlistItemTitle =  title
                    val itemAcl = ParseACL()
                    itemAcl.publicReadAccess = true
                    itemAcl.setWriteAccess(ParseUser.getCurrentUser().objectId, true)
                    item.acl = itemAcl
                    playlist.addItemToPlaylist(item)
                    playlist.saveEventually()
                    LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(), title, true)
                    updateQuickReadsUI()
                }
            }
        })
    }

    private fun updateQuickReadsUI(){
        // The query callback can arrive after the dialog is dismissed; without this check,
        // requireView would throw once the view is gone.
        if (!isAdded || view == null) {
            return
        }

        // In the library, the button offers removal; otherwise it offers adding. Both the text and
        // the icon are set in each branch.
        if (LibraryUtils.isInLibrary(activity, title)) {
            requireView().findViewById<TextView>(R.id.quickReadTTextView).text = requireContext().resources.getString(R.string.remove_from_quick_reads)
            requireView().findViewById<ImageView>(R.id.quickReadsImageView).setImageDrawable(ContextCompat.getDrawable(PowFolio.getAppContext(), R.drawable.icon_quickreads_remove))
        }
        else{
            requireView().findViewById<ImageView>(R.id.quickReadsImageView).setImageDrawable(ContextCompat.getDrawable(PowFolio.getAppContext(), R.drawable.icon_quickreads_add))
            requireView().findViewById<TextView>(R.id.quickReadTTextView).text = requireContext().resources.getString(R.string.add_to_quick_reads)
        }
    }

    private fun onShareClicked() {

        // The share link is a fixed base followed by "t/" and the title's objectId, so objectId
        // "abc" ends the link with "t/abc".
        val issueUrl = String.format(Locale.getDefault(),
                "%s%s%s", "https://share.example/", "t/", title.objectId)

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // The subject puts the title name in parentheses, for example "(Name)".
        val shareSubject = String.format(Locale.getDefault(), "Check out (%s) in ComicShelf.", title.titleName)
        intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
        intent.putExtra(Intent.EXTRA_TEXT, issueUrl)
        // createChooser asks the user to pick a target app on every share instead of reusing a
        // default.
        startActivity(Intent.createChooser(intent, getString(R.string.share_this_title)))
    }

    companion object {
        const val TAG = "IssueOverflowDialogFragment"
    }
}
