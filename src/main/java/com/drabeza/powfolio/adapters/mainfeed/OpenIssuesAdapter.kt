/*
 * Shows the user's open issues in a RecyclerView, each row with a thumbnail, a reading progress
 * bar, a close button and a tap that opens the reader. setOpenIssues replaces the backing list,
 * and the close button removes rows from that same list while marking the issue closed both
 * locally and through OpenIssuesHelper.updateOpenIssue. Tapping a row first fetches any issue
 * pages that are not yet available, behind a blocking dialog. Only then does it call openIssue,
 * which stores the title and issue in the Engine singleton before launching the reader.
 */
package com.drabeza.powfolio.adapters.mainfeed

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.drabeza.powfolio.R
import com.drabeza.powfolio.fragments.MainFeedFragment
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.models.parse.OpenIssue
import com.drabeza.powfolio.models.parse.Page
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.utils.IssueReaderHelper
import com.drabeza.powfolio.utils.OpenIssuesHelper
import com.parse.FindCallback
import com.parse.GetDataCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ui.widget.ParseImageView

class OpenIssuesAdapter(val context: Context) : RecyclerView.Adapter<OpenIssuesAdapter.OpenIssuesViewHolder>() {

    var items: MutableList<OpenIssue> = mutableListOf()

    fun setOpenIssues(openIssues: List<OpenIssue>) {
        // The cast keeps the caller's list instance rather than copying it, so later row removals
        // change that list too.
        this.items = openIssues as MutableList<OpenIssue>
        notifyDataSetChanged()
    }

    // This is where we inflate the View and use it to create a ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OpenIssuesViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.main_feed_item_open_issue, parent, false)
        return OpenIssuesViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // Take a ViewHolder and put some data into the UI elements in that ViewHolder
    override fun onBindViewHolder(holder: OpenIssuesViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val openIssue = items[position]
        val issue = openIssue.issue

        // The placeholder is set on every bind, before either load path below runs.
        holder.itemView.findViewById<ParseImageView>(R.id.titleImageView)!!
            .setPlaceholder(ContextCompat.getDrawable(context, R.drawable.image_not_loaded_placeholder_overlay))
        if (issue.thumbFile != null) {
            // Data already held locally is loaded through the ParseImageView; otherwise the bytes
            // are fetched in the background and decoded straight into a bitmap, and a fetch error
            // or null data leaves the placeholder.
            if (issue.thumbFile.isDataAvailable) {
                holder.itemView.findViewById<ParseImageView>(R.id.titleImageView)!!.parseFile = issue.thumbFile
                holder.itemView.findViewById<ParseImageView>(R.id.titleImageView)!!.loadInBackground()
            } else {
                issue.thumbFile.getDataInBackground(object : GetDataCallback {
                    override fun done(bytes: ByteArray?, e: ParseException?) {
                        if (e == null) {
                            if (bytes != null) {
                                holder.itemView.findViewById<ParseImageView>(R.id.titleImageView)!!
                                    .setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                            }
                        }
                    }
                })
            }
        }

        holder.itemView.findViewById<ImageButton>(R.id.closeOpenIssueButton)!!.setOnClickListener {
            // The bound position goes stale once earlier rows are removed
            val currentPosition = holder.adapterPosition
            // NO_POSITION or an index past the end means the row is no longer in the list, so the
            // click is ignored.
            if (currentPosition != RecyclerView.NO_POSITION && currentPosition < items.size) {
                items.removeAt(currentPosition)
                notifyItemRemoved(currentPosition)
                // After the row is gone, the issue is marked CLOSED in the local cache and
                // remotely, passing the highest page number read so far and no callback.
                OpenIssuesHelper.updateLocalCacheForIssue(
                    openIssue.issue,
                    OpenIssue.OpenIssuePageNumber.CLOSED,
                    context
                )
                OpenIssuesHelper.updateOpenIssue(
                    openIssue.issue,
                    openIssue.title,
                    OpenIssue.OpenIssuePageNumber.CLOSED,
                    OpenIssuesHelper.getOpenIssueHighestPageNumber(openIssue.issue.objectId, context),
                    null
                )
            }
        }

        holder.itemView.findViewById<ProgressBar>(R.id.openIssueProgressBar)!!.visibility = View.VISIBLE
        // Progress is the saved page number against the page count, e.g. page 12 of a 24-page
        // issue fills half the bar.
        holder.itemView.findViewById<ProgressBar>(R.id.openIssueProgressBar)!!.progress =
            OpenIssuesHelper.getOpenIssuePageNumber(issue.objectId, context)
        holder.itemView.findViewById<ProgressBar>(R.id.openIssueProgressBar)!!.max = issue.pagesRawList.size
        holder.itemView.rootView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // If any page is not yet available, all pages are fetched first behind an
                // indeterminate dialog that cannot be cancelled; it is dismissed on both outcomes,
                // and a failure shows a toast instead of opening.
                if (!issue.allPagesAreAvailable()) {
                    val progressDialog = ProgressDialog.show(
                        context,
                        context.getString(R.string.loading_issue),
                        "",
                        true,
                        false
                    )

                    ParseObject.fetchAllIfNeededInBackground(
                        issue.pagesRawList,
                        object :
                            FindCallback<Page> {
                            override fun done(objects: List<Page>?, e: ParseException?) {
                                progressDialog.dismiss()
                                if (e == null) {
                                    openIssue(issue)
                                } else {
                                    Toast.makeText(context, R.string.error_loading_comic, Toast.LENGTH_LONG).show()
                                }
                            }
                        })
                } else {
                    openIssue(issue)
                }
            }
        })
    }

    /**
     * Holds only the row view; child views are looked up with findViewById on every bind.
     */
    class OpenIssuesViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView)

    internal fun openIssue(issue: Issue) {
        val openIssueBundle = Bundle()
        openIssueBundle.putBoolean("IsOpenIssue", true)
        /**
         * The reader gets its title and issue through the Engine singleton, with
         * nextIssueCallbacks cleared, and is started for a result under MainFeedFragment's request
         * code; context must be an Activity.
         */
        Engine.getInstance().currentTitle = issue.title
        Engine.getInstance().currentIssue = issue
        Engine.getInstance().nextIssueCallbacks = null

        IssueReaderHelper.openIssueForResult(
            issue,
            context as Activity,
            MainFeedFragment.READ_ISSUE_REQUEST_CODE,
            openIssueBundle
        )
    }
}
