/*
 * Shows a list of playlists as rows, each with a cover image and the playlist name, and reports
 * taps through playlistClick. setData swaps the whole list and refreshes every row. Each bind
 * takes the image of the playlist's first item and has ParseImageView load it in the background.
 */
package com.drabeza.powfolio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Playlist
import com.drabeza.powfolio.models.parse.PlaylistItem
import com.drabeza.powfolio.widget.StagSansBookTextView
import com.parse.ui.widget.ParseImageView

class ReadListAdapter(val playlistClick: (Playlist) -> Unit)
    :
        RecyclerView.Adapter<ReadListAdapter.ReadListViewHolder>() {

    var playlists: List<Playlist> = ArrayList()

    fun setData(playlists: List<Playlist>) {
        this.playlists = playlists
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReadListViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_read_list_dialog_item, parent, false)
        return ReadListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return playlists.size
    }

    override fun onBindViewHolder(holder: ReadListViewHolder, position: Int) {
        val playlist = playlists[position]
        holder.itemView.findViewById<ParseImageView>(R.id.readListImageView).run {
            // A playlist with no items yields a null file. Otherwise the first entry must be a
            // PlaylistItem, or the cast throws ClassCastException.
            val image = if (playlist.playlistItems.size > 0) (playlist.playlistItems[0] as
                    PlaylistItem).playlistItemImage else null
            visibility = View.VISIBLE
            setParseFile(image)
            loadInBackground()
        }
        holder.itemView.findViewById<StagSansBookTextView>(R.id.readListTitleTextView).text =
                playlist.playlistName
        // The listener captures the Playlist from this bind, so a tap reports the playlist most
        // recently bound to the row.
        holder.itemView.setOnClickListener {
            playlistClick.invoke(playlist)
        }
    }

    class ReadListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
