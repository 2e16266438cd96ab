/*
 * Shows a list of Title objects as card rows in a RecyclerView, filling in text, cover image,
 * rating icon, language flag and, optionally, a rank number or a first-letter header for each row.
 * Taps on the row, publisher, read-now and more controls go out through the four constructor
 * callbacks, while the quick-reads control is handled inside this class. setData swaps the list
 * and display mode and rebinds every row. A quick-reads tap looks up the current user's "library"
 * Playlist on Parse in the background, removes or adds the title there, mirrors the change into
 * LibraryUtils' local library and then redraws the icon, whose state always comes from
 * LibraryUtils.isInLibrary.
 */
package com.drabeza.powfolio.adapters

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Playlist
import com.drabeza.powfolio.models.parse.PlaylistItem
import com.drabeza.powfolio.models.parse.Publisher
import com.drabeza.powfolio.models.parse.Title
import com.drabeza.powfolio.platform.PowFolio
import com.drabeza.powfolio.utils.LibraryUtils
import com.drabeza.powfolio.utils.Utils
import com.parse.FindCallback
import com.parse.ParseACL
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.ui.widget.ParseImageView
import com.squareup.picasso.Picasso
import java.util.ArrayList
import java.util.Locale

/**
 * Receives the callbacks from its owner and invokes them with the Title or Publisher bound to the
 * tapped row.
 */
class TitlesListAdapter(
    val titleClick: (Title) -> Unit, val publisherClick: (Publisher) -> Unit,
    val readNowClick: (Title) -> Unit, val moreClick: (Title) -> Unit
) : RecyclerView.Adapter<TitlesListAdapter.HotAndNewViewHolder>() {

    /**
     * Read by position in onBindViewHolder and by size in getItemCount, so it must be replaced
     * through setData to keep the rows in step with it.
     */
    var titles: List<Title> = ArrayList()

    /**
     * Checked before mShowAlphabet in onBindViewHolder, so when both are true only rank numbers
     * are shown.
     */
    private var mShowNumber: Boolean = false
    private var mShowAlphabet: Boolean = false

    /**
     * Shared by every row, so a quick-reads tap on any row is dropped if it comes within 1000 ms
     * of the last accepted tap on any row; it starts at 0 and is compared against
     * SystemClock.elapsedRealtime milliseconds.
     */
    private var mLastClickTime : Long = 0;

    /**
     * notifyDataSetChanged is used because the two mode flags change every row, not just the rows
     * whose items changed.
     */
    fun setData(titles: List<Title>, showNumber: Boolean, showAlphabet: Boolean) {
        this.titles = titles
        mShowNumber = showNumber
        mShowAlphabet = showAlphabet
        notifyDataSetChanged()
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotAndNewViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.card_list_title, parent, false)
        return HotAndNewViewHolder(listItem)
    }

    override fun getItemCount(): Int {
        return titles.size
    }

    /**
     * Holders are recycled, so each branch below sets visibility explicitly and each listener is
     * set again to capture the title at this position.
     */
    override fun onBindViewHolder(holder: HotAndNewViewHolder, position: Int) {
        val title = titles[position]

        holder.itemView.rootView.setOnClickListener {
            titleClick.invoke(title)
        }

        setCoverImage(holder, title)

        val titleNameTextView: TextView = holder.itemView.findViewById(R.id.titleTextView)
        titleNameTextView.text = title.titleName

        val genreTextView: TextView = holder.itemView.findViewById(R.id.genreTextView)
        genreTextView.text = title.genresString

        val publisherTextView: TextView = holder.itemView.findViewById(R.id.publisherTextView)
        // Needs a non-null publisher; a Title without one throws NullPointerException here and
        // again in the click listener.
        publisherTextView.text = title.publisher!!.publisherName

        holder.itemView.findViewById<TextView>(R.id.publisherTextView).setOnClickListener {
            publisherClick.invoke(title.publisher!!)
        }

        val ratingImageView: ImageView = holder.itemView.findViewById(R.id.titleRatingImageView)
        ratingImageView.setImageResource(Utils.getRatingImageFor(title.ageRating))
        val viewsTextView: TextView = holder.itemView.findViewById(R.id.viewsTextView)
        viewsTextView.text = title.totalPageViewsToString
        val likesTextView: TextView = holder.itemView.findViewById(R.id.likesTextView)
        likesTextView.text = title.favoriteCountToString
        val commentsTextView: TextView = holder.itemView.findViewById(R.id.commentsTextView)
        commentsTextView.text = title.commentCountToString

        // Rank comes from adapter position, so list order defines it: position 0 shows "1.",
        // position 9 shows "10.".
        if (mShowNumber) {
            holder.itemView.findViewById<TextView>(R.id.rankTextView).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.alphabetTextView).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.rankTextView).text =
                (position + 1).toString() + "."
        } else if (mShowAlphabet) {
            holder.itemView.findViewById<TextView>(R.id.alphabetTextView).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.rankTextView).visibility = View.GONE

            // Headers group by the first character, matching case exactly: for "Apex", "Atlas",
            // "Bolt" row 0 shows "A.", row 1 hides its header and row 2 shows "B.".
            val currentTitle = title.titleName.substring(0, 1)
            val previousTitle =
                if (position > 0) titles[position - 1].titleName.substring(0,1) else ""

            if (currentTitle == previousTitle) {
                holder.itemView.findViewById<TextView>(R.id.alphabetTextView).visibility = View.GONE
            } else {
                holder.itemView.findViewById<TextView>(R.id.alphabetTextView).text =
                    "${title.titleName.substring(0,1)}."
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.rankTextView).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.alphabetTextView).visibility = View.GONE
        }

        holder.itemView.findViewById<TextView>(R.id.readNowTextView).setOnClickListener {
            readNowClick.invoke(title)
        }

        holder.itemView.findViewById<TextView>(R.id.quickreadsTextView).setOnClickListener {
            onQuickReadsClick(holder, title)
        }

        // Sets the icon from local library state each time the row is bound, before any tap.
        updateQuickReadsUI(holder, title)

        holder.itemView.findViewById<ImageView>(R.id.moreImageView).setOnClickListener {
            moreClick.invoke(title)
        }

        // The flag image comes only from the first entry in languages.
        if (title.languages.isNotEmpty()) {
            // Titles whose first language has this id show no flag
            if (title.languages[0].objectId == "a8YzJ5miMh") {
                holder.itemView.findViewById<ImageView>(R.id.flagImageView).visibility = View.GONE
            } else {
                holder.itemView.findViewById<ImageView>(R.id.flagImageView).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.flagImageView)
                    .setImageResource(title.getTitlesLocalizationDrawable())
            }
        } else {
            holder.itemView.findViewById<ImageView>(R.id.flagImageView).visibility = View.GONE
        }

    }

    /**
     * Loads the logo URL through Picasso with the application context; when logo is null no load
     * is started.
     */
    private fun setCoverImage(holder: HotAndNewViewHolder, title: Title) {
        if (title.logo != null) {
            val image: ParseImageView = holder.itemView.findViewById(
                R.id.titleImageView
            )
            Picasso.with(PowFolio.getAppContext()).load(title.logo!!.url)
                .into(holder.itemView.findViewById(R.id.titleImageView) as ParseImageView)
        }
    }

    /**
     * Picks the blue active drawable when LibraryUtils reports the title as in the library and the
     * pink inactive one otherwise; called at bind and after each toggle.
     */
    private fun updateQuickReadsUI(
        holder: HotAndNewViewHolder,
        title: Title
    ) {
        if(LibraryUtils.isInLibrary(PowFolio.getAppContext(),title)){
            holder.itemView.findViewById<ImageView>(R.id.quickreadsImageView).setImageDrawable(
                ContextCompat.getDrawable(
                    PowFolio.getAppContext(), R.drawable.icon_button_quickreads_active_blue
                )
            )
        }
        else {
            holder.itemView.findViewById<ImageView>(R.id.quickreadsImageView).setImageDrawable(
                ContextCompat.getDrawable(
                    PowFolio.getAppContext(), R.drawable.icon_button_quickreads_inactive_pink
                )
            )
        }
    }

    private fun onQuickReadsClick(
        holder: HotAndNewViewHolder,
        title: Title
    ) {

        // Example: the last accepted tap was at 5000 ms; a tap at 5800 gives 800 and is ignored,
        // while a tap at 6000 gives 1000 and goes through.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        // Filters to the current user's playlist of type "library"; the include calls make Parse
        // return the referenced objects along those key paths in the same response.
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
        playlistQuery.include("playlistItems.page");

        playlistQuery.findInBackground(object : FindCallback<Playlist> {
            override fun done(objects: List<Playlist>?, e: ParseException?) {
                // On a query error the tap does nothing: no server change, no local update, no
                // icon change.
                if (e != null) {
                    return
                }

                // Only the first matching playlist is used when several come back.
                if (objects != null && objects.size > 0) {
                    // Whether to remove or add is decided by local library state, not by the items
                    // returned from the server.
                    if (LibraryUtils.isInLibrary(PowFolio.getAppContext(),title)) {
                        // Every item whose title objectId matches is queued for deletion, so
                        // duplicate entries are all removed.
                        objects[0].playlistItems!!.forEach {
                            if (it.playlistItemTitle != null && it.playlistItemTitle.objectId == title.objectId)
                                it.deleteEventually()
                        }
                        // The local library and icon update at once, without waiting for the
                        // queued deletes to reach the server.
                        LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(),title, false)

                        updateQuickReadsUI(holder, title)
                    } else {
                        // The new item is readable by everyone and writable only by the current
                        // user.
                        val playlistItem = PlaylistItem()
                        playlistItem.setPlaylistItemTitle(title)
                        val playlistItemAcl = ParseACL()
                        playlistItemAcl.setPublicReadAccess(true)
                        playlistItemAcl.setWriteAccess(ParseUser.getCurrentUser().objectId, true)
                        playlistItem.setACL(playlistItemAcl)
                        objects[0].addItemToPlaylist(playlistItem)

                        // Saving the playlist is what stores the newly added item.
                        objects[0].saveEventually()

                        LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(),title, true)

                        updateQuickReadsUI(holder, title)
                    }
                } else {
                    // With no library playlist yet, one is built here, named by upper-casing
                    // "library" in the device's default locale, and given the first item.
                    val playlist = Playlist()
                    playlist.setPlaylistName("library".toUpperCase(Locale.getDefault()))
                    playlist.setPlaylistUser(ParseUser.getCurrentUser())
                    playlist.setPlaylistType("library")
                    val playListAcl = ParseACL()
                    playListAcl.setPublicReadAccess(true)
                    playListAcl.setWriteAccess(ParseUser.getCurrentUser().objectId, true)
                    playlist.setACL(playListAcl)


                    val playlistItem = PlaylistItem()
                    playlistItem.setPlaylistItemTitle(title)
                    val playlistItemAcl = ParseACL()
                    playlistItemAcl.setPublicReadAccess(true)
                    playlistItemAcl.setWriteAccess(ParseUser.getCurrentUser().objectId, true)
                    playlistItem.setACL(playlistItemAcl)

                    playlist.addItemToPlaylist(playlistItem)

                    // saveEventually queues the save, so the local update below runs before the
                    // server has it.
                    playlist.saveEventually()

                    LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(),title, true)

                    updateQuickReadsUI(holder, title)
                }
            }
        })
    }

    /**
     * Holds no view references, so every bind looks its views up again with findViewById.
     */
    class HotAndNewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
