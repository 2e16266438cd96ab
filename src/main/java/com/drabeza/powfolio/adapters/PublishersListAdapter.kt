/*
 * Displays a mixed list of section headers and publisher cards built from ListingItem entries,
 * whose itemType drives both the choice of layout and the binding. getItemViewType returns each
 * item's itemType. onCreateViewHolder then picks the header layout, the publisher card layout or a
 * fallback publisher layout. onBindViewHolder casts the item to ListingHeader or reads its
 * listItem as a Publisher. Background, text and underline colours come from the item as colour
 * resource ids, resolved through the application context. Tapping a card passes its Publisher to
 * the publisherClick callback given at construction.
 */
package com.drabeza.powfolio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.ListingHeader
import com.drabeza.powfolio.models.ListingItem
import com.drabeza.powfolio.models.parse.Publisher
import com.drabeza.powfolio.platform.PowFolio
import com.squareup.picasso.Picasso

class PublishersListAdapter(val publisherClick: (Publisher) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole by setData; the adapter itself never edits it.
     */
    private var publisherList: List<ListingItem> = ArrayList()

    fun setData(list: List<ListingItem>) {
        this.publisherList = list
        notifyDataSetChanged()
    }

    // View types 0 and 1 are headers, 2 and 3 are publisher cards
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any itemType outside the four listed constants gets a PublisherItemViewHolder with the
        // publisher_list_item_new layout. onBindViewHolder has no branch for such types, so it
        // binds nothing for them.
        return when (viewType) {
            ListingItem.VIEW_TYPE_HEADER, ListingItem.VIEW_TYPE_HEADER_FEATURED -> ListingHeaderViewHolder(LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.publisher_list_item_header, parent, false))
            ListingItem.VIEW_TYPE_ITEM, ListingItem.VIEW_TYPE_FEATURE_ITEM -> PublisherItemViewHolder(LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.card_publisher_list_item, parent, false))
            else -> PublisherItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout
                    .publisher_list_item_new, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return publisherList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            ListingItem.VIEW_TYPE_HEADER, ListingItem.VIEW_TYPE_HEADER_FEATURED -> {
                // Precondition: header view types must be ListingHeader instances, and card types
                // must carry a Publisher in listItem, otherwise these casts throw
                // ClassCastException.
                val publisherListHeader = publisherList[position] as ListingHeader
                (holder as ListingHeaderViewHolder).itemView.findViewById<TextView>(R.id
                        .headerTitleTextView).text = publisherListHeader.headerText
                adjustHeaderViewHolder(holder, publisherListHeader)
            }
            ListingItem.VIEW_TYPE_ITEM, ListingItem.VIEW_TYPE_FEATURE_ITEM -> {
                val publisher = publisherList[position].listItem as Publisher
                bindPublisherViewHolder(holder as PublisherItemViewHolder, publisher)
                // Colours are applied after binding, for plain and featured cards alike. They come
                // from the ListingItem, not from the Publisher.
                adjustPublisherViewHolderForType(holder, publisherList[position])
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return publisherList[position].itemType
    }

    private fun bindPublisherViewHolder(holder: PublisherItemViewHolder, publisher: Publisher) {
        // Resets the logo to the placeholder first because the holder may be recycled from another
        // publisher. Picasso replaces it once the logo loads, and a publisher without a logo keeps
        // the placeholder.
        holder.itemView.findViewById<ImageView>(R.id.publisherLogoImageView).setImageResource(R
                .drawable.publisher_logo_placeholder)
        if (publisher != null) {
            if (publisher.logo != null) {
                Picasso.with(PowFolio.getAppContext())
                        .load(publisher.logo.url)
                        .into(holder.itemView.findViewById<ImageView>(R.id.publisherLogoImageView))
            }
            holder.itemView.findViewById<TextView>(R.id.publisherNameTextView).text = publisher
                    .publisherName
            holder.itemView.findViewById<TextView>(R.id
                    .publisherDescTextView).text = publisher.description
            // The count is shown only when it is above one. For example, 5 gives "5 titles", while
            // 1 or 0 gives an empty label.
            holder.itemView.findViewById<TextView>(R.id.publisherTitlesTextView).text = if (publisher
                            .titleCount > 1) ("${publisher.titleCount} titles") else ""
            holder.itemView.setOnClickListener {
                publisherClick.invoke(publisher)
            }
        }
    }


    private fun adjustPublisherViewHolderForType(holder: PublisherItemViewHolder,
                                                 listingItem: ListingItem) {
        // backgroundColor and textColor are colour resource ids, turned into colour values by
        // ContextCompat.getColor with the application context.
        holder.itemView.rootView
                .setBackgroundColor(ContextCompat.getColor(PowFolio.getAppContext(), listingItem
                        .backgroundColor))
        holder.itemView.findViewById<TextView>(R.id.publisherNameTextView).setTextColor(ContextCompat.getColor(PowFolio.getAppContext(), listingItem
                .textColor))
    }

    /**
     * The underline, background and title text colours are each resource ids taken from the
     * ListingHeader.
     */
    private fun adjustHeaderViewHolder(holder: ListingHeaderViewHolder,
                                       publisherListHeader: ListingHeader) {
        holder.itemView.findViewById<View>(R.id.headerUnderlineView).setBackgroundColor(ContextCompat
                .getColor(PowFolio.getAppContext(), publisherListHeader.headerUnderlineColor))
        holder.itemView.setBackgroundColor(ContextCompat.getColor(PowFolio.getAppContext(),
                publisherListHeader.backgroundColor))
        holder.itemView.findViewById<TextView>(R.id.headerTitleTextView).setTextColor(
                ContextCompat.getColor(PowFolio.getAppContext(), publisherListHeader.textColor))
    }

    class ListingHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class PublisherItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
