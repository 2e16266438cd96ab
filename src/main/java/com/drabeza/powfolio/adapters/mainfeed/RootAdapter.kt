/*
 * Builds the main feed as a RecyclerView adapter with five fixed rows followed by one row per
 * genre. The fixed rows are a featured banner pager, a user details card, a continue-reading
 * strip, trending titles and latest content. Rows backed by empty lists start a Parse query when
 * bound; the callback stores the result in the adapter, hands it to Engine, and asks for that row
 * to be rebound. The constructor also loads a large trending batch grouped by genre name into
 * genreTitles, which feeds the genre rows. It also loads open issues, then read issues, and pushes
 * both to OpenIssuesHelper.
 */
package com.drabeza.powfolio.adapters.mainfeed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.content.res.Configuration.ORIENTATION_UNDEFINED
import android.graphics.Color
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.drabeza.powfolio.R
import com.drabeza.powfolio.adapters.InfinitePagerAdapter
import com.drabeza.powfolio.models.parse.Genre
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.models.parse.OpenIssue
import com.drabeza.powfolio.models.parse.Title
import com.drabeza.powfolio.models.parse.User
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.platform.PowFolio
import com.drabeza.powfolio.screens.GenreTitlesActivity
import com.drabeza.powfolio.screens.PurchasesActivity
import com.drabeza.powfolio.screens.SettingsActivity
import com.drabeza.powfolio.screens.WelcomeActivity
import com.drabeza.powfolio.utils.OpenIssuesHelper
import com.drabeza.powfolio.utils.ParseQueryHelper
import com.drabeza.powfolio.utils.PowFolioHelper
import com.drabeza.powfolio.utils.StringUtil
import com.drabeza.powfolio.utils.SubscriptionHelper
import com.parse.FindCallback
import com.parse.ParseAnonymousUtils
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import com.pixplicity.multiviewpager.MultiViewPager
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Adapter whose positions and view types share the companion constants. Positions 0 to 4 are fixed
 * rows, and every later position p shows genres[p - 5].
 */
class RootAdapter(context: Context, shouldUseCache: Boolean) : RecyclerView.Adapter<RootAdapter.RootViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RootViewHolder {
        // The layout is picked from the view type, not the position. Type REGULAR is shared by
        // positions 3 and 4 and by plain genre rows, so these holders may be recycled between
        // them.
        val viewHolder: RootViewHolder = when (viewType) {
            FEATURED_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.main_list_header_featured, parent, false)
                RootViewHolder(view)
            }
            USER_DETAILS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.card_mainfeed_banner, parent, false)
                RootViewHolder(view)
            }
            OPEN_ISSUES -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.main_list_header_open_issues, parent, false)
                // Open issues uses its own header layout with a background, an icon and a
                // horizontal list.
                RootViewHolder(view)                }
            STRIP_READER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.card_main_feed_reader, parent, false)
                RootViewHolder(view)
            }
            else -> {
                // Both REGULAR and any unlisted type use the generic section header. This includes
                // TENDENCY, which getItemViewType never returns.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.main_list_header, parent, false)
                RootViewHolder(view)
            }
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        // Five fixed rows plus one row per genre. For example, 8 genres give 13 rows, and the
        // genre rows sit at positions 5 to 12.
        return genres.size + 5
    }

    override fun onBindViewHolder(holder: RootViewHolder, position: Int) {
        // Positions 0 to 4 are matched directly. Position 3 (REGULAR) shows trending titles and
        // position 4 (TENDENCY) shows latest content. STRIP_READER is a view type only, so
        // position 5 falls through to the genre branch.
        when(position) {
            FEATURED_HEADER ->   setFeaturedHeader(holder)
            USER_DETAILS -> setUserDetails(holder)
            OPEN_ISSUES -> setOpenIssues(holder)
            TENDENCY -> setUpLatestContent(holder)
            REGULAR -> setUpTrendingTitles(holder)
            else -> {
                // For genre rows, the view type decides between a plain horizontal title list and
                // a reader strip.
                if (getItemViewType(position) == REGULAR) {
                    setUpGenreTitles(holder, position)
                } else if(getItemViewType(position) == STRIP_READER) {
                    setUpReader(holder, position)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Positions 3 and 4 both report REGULAR, so they share the generic header layout.
        return if(position == FEATURED_HEADER) {
            FEATURED_HEADER
        } else if(position == USER_DETAILS) {
            USER_DETAILS
        } else if(position == OPEN_ISSUES) {
            OPEN_ISSUES
        } else if(position != REGULAR && position != TENDENCY) {
            // Genre position 7 reads genres[2]; if its genreType is "feature_genre" the row
            // becomes a reader strip. This indexing assumes position is at least 5 and below
            // getItemCount.
            if (genres[position - 5].genreType == "feature_genre") {

                    STRIP_READER
            } else REGULAR
        } else {
            REGULAR
        }
    }

    /**
     * Kept as a var; callers cast it to Activity for layout managers, RegularAdapter and
     * startActivity, so it must be an Activity context at bind time.
     */
    var context: Context
    /**
     * Chooses the Parse cache policy in queryTitles, read on every query this adapter builds.
     */
    private var shouldUseCache: Boolean
    /**
     * Drives the featured pager's auto-advance. Posts run on the thread the adapter was created
     * on, which is expected to be the main thread.
     */
    private val mScrollHandler: Handler = Handler()
    /**
     * Holds the runnable most recently posted for the featured pager. Each bind of the header
     * replaces it, and page changes reschedule it.
     */
    private var mScrollRunnable: Runnable? = null
    /**
     * These four lists start empty. An empty list makes its row fire a query on bind instead of
     * rendering, and the callback fills the list and rebinds the row.
     */
    private var featuredHeaderItems: List<Title> = emptyList()
    private var openIssues: List<OpenIssue> = emptyList()
    private var latestContentItems: List<Title> = emptyList()
    private var trendingTitles: List<Title> = emptyList()

    private fun setFeaturedHeader(holder: RootViewHolder) {
        // The banner pager sizes itself from the screen width. The layout params read here are
        // written back at the end of the method in both branches.
        val imageView = holder.itemView.findViewById<MultiViewPager>(R.id.viewPager)
        val layoutParams = imageView.layoutParams
        if (featuredHeaderItems.isNotEmpty()) {
            val orientation = context.resources.configuration.orientation
            when (orientation) {
                // Landscape and undefined orientations leave 400 px of padding on each side so
                // neighbouring pages peek in. The 800 px of padding is subtracted before applying
                // the 1.4545 ratio. For a 2400 px wide screen the height is (2400 - 800) / 1.4545,
                // which truncates to 1100.
                ORIENTATION_LANDSCAPE, ORIENTATION_UNDEFINED -> {
                    layoutParams.width = context.resources.displayMetrics.widthPixels
                    layoutParams.height = ((layoutParams.width - 800) / 1.4545).toInt()

                    holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).clipToPadding = false
                    holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).setPadding(400, 0, 400, 0)

                }
                // Portrait uses the full width for the ratio. For example, 1080 / 1.4545 truncates
                // to 742 px.
                ORIENTATION_PORTRAIT -> {
                    layoutParams.width = context.resources.displayMetrics.widthPixels
                    layoutParams.height = ((layoutParams.width / 1.4545)).toInt()
                }
            }
            // A fresh pager adapter is built on every bind, wrapping the featured titles in
            // InfinitePagerAdapter. The pager then opens on index 1 without animation.
            holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).adapter = InfinitePagerAdapter(HeaderFeaturedAdapter(context, featuredHeaderItems))
            holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).setCurrentItem(1, false)
            holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).offscreenPageLimit = 1
            holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).pageMargin = context.resources.getDimensionPixelSize(R.dimen.feature_banner_page_padding)

            // The first advance is scheduled 4000 ms after binding. FeaturedHeaderRunnable
            // receives the holder so it can reach the pager.
            mScrollRunnable = FeaturedHeaderRunnable(holder)

            if(mScrollRunnable != null) {
                mScrollHandler.postDelayed(mScrollRunnable!!, 4000)
            }

            //attach the ChangeListener to the Pager
            holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).addOnPageChangeListener( object  : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(p0: Int) {
                }

                override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
                }

                override fun onPageSelected(p0: Int) {
                    mScrollRunnable?.let {
                        mScrollHandler.removeCallbacks(it)
                        mScrollHandler.postDelayed(it, 4000)
                    }
                }
            })

        } else {
            // Fetches at most five titles ordered by featuredDate. On success the header is
            // rebound with notifyItemChanged, so the non-empty branch above then runs.
            val queuedQuery = queryTitles(5, QUERY_FEATURED_HEADER)
            queuedQuery.findInBackground(object : FindCallback<Title> {
                override fun done(titles: MutableList<Title>?, pe: ParseException?) {
                    // On error nothing is notified, so the row stays empty until it is bound
                    // again. A successful but empty result is not notified either.
                    if(pe == null) {
                        if (titles != null) {
                            Engine.getInstance().setFeaturedHeaderTitles(titles)
                            featuredHeaderItems = titles
                        }
                        if (!titles.isNullOrEmpty()) notifyItemChanged(FEATURED_HEADER)
                    }
                }

            })
        }

        // Written back in both branches. When no titles are loaded yet, the params are reapplied
        // unchanged.
        holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).layoutParams = layoutParams


    }

    /**
     * Renders only from data already loaded by the constructor's open-issues query and never
     * queries itself. With no open issues, the background, icon and list are hidden, which
     * collapses the row.
     */
    private fun setOpenIssues(holder: RootViewHolder) {
        if(openIssues.isNotEmpty()) {
            holder.itemView.findViewById<ImageView>(R.id.openIssuesBG).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.continueReadingIcon).visibility = View.VISIBLE
            holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).visibility = View.VISIBLE

            // A new layout manager and OpenIssuesAdapter are created on every bind with data, and
            // the list is passed straight to it.
            val linearLayoutManager = LinearLayoutManager(context as Activity, LinearLayoutManager.HORIZONTAL, false)
            holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).layoutManager = linearLayoutManager
            holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter = OpenIssuesAdapter(context)
            (holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter as OpenIssuesAdapter).setOpenIssues(openIssues)

        } else {
            holder.itemView.findViewById<ImageView>(R.id.openIssuesBG).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.continueReadingIcon).visibility = View.GONE
            holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).visibility = View.GONE
        }
    }

    /**
     * Latest-content row at position 4. With data it fills the horizontal list; otherwise it
     * queries up to 30 titles by newContentDate and rebinds position 4 on success.
     */
    private fun setUpLatestContent(holder: RootViewHolder) {
        if(latestContentItems.isNotEmpty()) {
            holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).visibility = View.VISIBLE
            // A holder with no adapter gets its header text, colours, layout manager and a
            // RegularAdapter with a null genre. A holder that already has an adapter, for example
            // one recycled from another REGULAR row, reuses it. The header is restyled in both
            // cases because recycled holders may carry a genre's colours and name.
            if(holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter == null) {
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setText(R.string.latest_content)
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setBackgroundColor(Color.parseColor("#FFFFFF"))
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setTextColor(ContextCompat.getColor(context, R.color.primaryColor))

                val linearLayoutManager = LinearLayoutManager(context as Activity, LinearLayoutManager.HORIZONTAL, false)
                holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).layoutManager = linearLayoutManager
                holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter = RegularAdapter(context as Activity, null)
                (holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter as RegularAdapter).setTitles(latestContentItems)
            } else {
                (holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter as RegularAdapter).setTitles(latestContentItems)
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setText(R.string.latest_content)
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setBackgroundColor(Color.parseColor("#FFFFFF"))
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setTextColor(ContextCompat.getColor(context, R.color.primaryColor))
            }
            // Refreshes whichever adapter the list holds after setTitles.
            holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter?.notifyDataSetChanged()
        } else {
            val queuedQuery = queryTitles(30, QUERY_LATEST_CONTENT)
            queuedQuery.findInBackground(object : FindCallback<Title> {
                override fun done(titles: MutableList<Title>?, pe: ParseException?) {
                    if(pe == null) {
                        val engine = Engine.getInstance()
                        if (titles != null) {
                            engine.setLatestTitles(titles)
                            latestContentItems = titles
                        }
                        // An empty success or an error leaves the list empty and triggers no
                        // rebind, so the next bind of this row queries again.
                        if (!titles.isNullOrEmpty()) notifyItemChanged(TENDENCY)
                    }
                }

            })
        }
        // Explore-all is hidden and its listener cleared because genre rows share this layout and
        // install a click handler that would otherwise survive recycling.
        holder.itemView.findViewById<TextView>(R.id.exploreAllTextView).visibility = View.GONE
        holder.itemView.findViewById<ImageView>(R.id.exploreAllImageView).visibility = View.GONE
        holder.itemView.findViewById<ConstraintLayout>(R.id.exploreAllLayout).setOnClickListener(
            null
        )
    }

    /**
     * Trending row at position 3. It mirrors setUpLatestContent, but orders by effectivePageViews,
     * uses the secondary colour and rebinds position 3.
     */
    private fun setUpTrendingTitles(holder: RootViewHolder) {
        // The explore-all listener is cleared first, but its visibility is left as is, unlike the
        // latest-content row.
        holder.itemView.findViewById<ConstraintLayout>(R.id.exploreAllLayout).setOnClickListener(null)
        if(trendingTitles.isNotEmpty()) {
            holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).visibility = View.VISIBLE
            if(holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter == null) {
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setText(R.string.trending_titles)
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setBackgroundColor(Color.parseColor("#FFFFFF"))
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setTextColor(ContextCompat.getColor(context, R.color.secondaryColor))

                val linearLayoutManager = LinearLayoutManager(context as Activity, LinearLayoutManager.HORIZONTAL, false)
                holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).layoutManager = linearLayoutManager
                holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter = RegularAdapter(context as Activity, null)
                (holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter as RegularAdapter).setTitles(trendingTitles)
            } else {
                (holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter as RegularAdapter).setTitles(trendingTitles)
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setText(R.string.trending_titles)
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setBackgroundColor(Color.parseColor("#FFFFFF"))
                holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setTextColor(ContextCompat.getColor(context, R.color.secondaryColor))
            }
            holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter?.notifyDataSetChanged()
        } else {
            val queuedQuery = queryTitles(30, QUERY_TRENDING_TITLES)
            queuedQuery.findInBackground(object : FindCallback<Title> {
                override fun done(titles: MutableList<Title>?, pe: ParseException?) {
                    if(pe == null) {
                        val engine = Engine.getInstance()
                        if (titles != null) {
                            engine.setTrendingTitles(titles)
                            trendingTitles = titles
                        }
                        if (!titles.isNullOrEmpty()) notifyItemChanged(REGULAR)
                    }
                }

            })
        }

    }

    /**
     * Maps a lowercased genre name to the titles from the constructor's trending query whose genre
     * entries have orderStandard >= 0. addTitleToKey only ever creates a list together with its
     * first title, so stored lists are never empty.
     */
    private val genreTitles: HashMap<String, MutableList<Title>> = hashMapOf()

    /**
     * Reader strip for a "feature_genre" row. It shows the genre name and loads issues for that
     * genre's first title, which is the earliest in the sorted trending batch.
     */
    private fun setUpReader(holder: RootViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).text = genres[position - 5].genreName

        val titles = genreTitles[genres[position - 5].genre.lowercase(Locale.getDefault())]
        val title = titles?.get(0)

        // Before the trending batch arrives, or when the genre has no titles, nothing is loaded
        // and only the name is shown. The constructor's notifyItemRangeChanged rebinds the row
        // later.
        if(title != null) {
            // The callback receives the adapter, title, holder and position so it can fill the
            // holder once issues arrive.
            PowFolioHelper.loadIssues(title, 0, SetUpReaderCallback<Issue>(this, title, holder, position))
        }

    }

    /**
     * Plain genre row. It styles the header from the genre's colour strings and wires explore-all
     * to the genre screen. It then shows the genre's titles only when genreTitles has at least
     * three for it, and hides the row otherwise.
     */
    private fun setUpGenreTitles(holder: RootViewHolder, position: Int) {
        if(genres.isNotEmpty()) {
            val genre = genres[position - 5]
            // Color.parseColor throws IllegalArgumentException if backgroundDisplayColor or
            // textDisplayColor is not a valid colour string.
            holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setBackgroundColor(Color.parseColor(genre.backgroundDisplayColor))
            holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).setTextColor(Color.parseColor(genre.textDisplayColor))
            // The localized name is lowercased and then uppercased, so it is always shown in upper
            // case for the default locale.
            val genreNameString = genre.localizedGenreName.lowercase(Locale.getDefault())
            holder.itemView.findViewById<TextView>(R.id.sectionTitleTextView).text = genreNameString.uppercase(Locale.getDefault())
            holder.itemView.findViewById<ConstraintLayout>(R.id.exploreAllLayout)
                .setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The listener captures this bind's genre, so a recycled holder opens
                            // the genre it was last bound to.
                            onGenreClick(genre)
                        }
                    }
                )
        }

        // A new RegularAdapter tied to this genre is attached on every bind, before it is known
        // whether any titles exist.
        holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter = RegularAdapter(context, genres[position - 5])

        val linearLayoutManager = LinearLayoutManager(context as Activity, LinearLayoutManager.HORIZONTAL, false)
        holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).layoutManager = linearLayoutManager

        // No entry means the trending batch has not arrived yet or contained no title for this
        // genre. Both the list and explore-all are hidden, collapsing the row to its header.
        if (genreTitles[genres[position - 5].genre.lowercase(Locale.getDefault())] == null) {
            Log.d("RootAdapter", "no titles for ${genres[position - 5].genre} for position: $position")
            holder.itemView.findViewById<ConstraintLayout>(R.id.exploreAllLayout).visibility = View.GONE
            holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).visibility = View.GONE
        } else {
            holder.itemView.findViewById<ConstraintLayout>(R.id.exploreAllLayout).visibility = View.VISIBLE
            holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).visibility = View.VISIBLE

            // With one or two titles the row is hidden as well. With three or more, the whole list
            // is handed to the new adapter.
            if(genreTitles[genres[position - 5].genre.lowercase(Locale.getDefault())]!!.size < 3) {
                holder.itemView.findViewById<ConstraintLayout>(R.id.exploreAllLayout).visibility = View.GONE
                holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).visibility = View.GONE
                Log.d("RootAdapter", "Less than 4 titles for: ${genres[position - 5].genre}")
            } else {
                (holder.itemView.findViewById<RecyclerView>(R.id.mainFeedSectionRecyclerView).adapter as RegularAdapter).setTitles(genreTitles[genres[position - 5].genre.lowercase(Locale.getDefault())]!!)
            }
        }
    }

    /**
     * Taken from Engine once in the constructor. Item count and every genre-row lookup index into
     * it, so replacing it requires a full data-set notification.
     */
    var genres: List<Genre>

    init {
        this.context = context
        this.shouldUseCache = shouldUseCache

        // genres must be set before any query callback, because the trending callback notifies a
        // range sized by genres.size.
        genres = Engine.getInstance().genres

        // Fetches up to 1000 trending titles once per adapter and groups them by genre for the
        // genre and reader rows. The row-level trending list is loaded separately with limit 30.
        val trendingTitlesQuery = queryTitles(1000, QUERY_TRENDING_TITLES)
        trendingTitlesQuery.findInBackground(object : FindCallback<Title> {
            override fun done(titles: MutableList<Title>?, pe: ParseException?) {
                if(pe == null) {
                    // On success the title list is assumed non-null and is sorted in place before
                    // grouping, so list order within each genre follows that sort.
                    Title.sortByNonEnglish(titles!!)
                    for(title in titles) {
                        if (title.genres != null) {
                            for (i in title.genres.indices) {
                                // Only genre links with a non-negative orderStandard count. A
                                // title listed under several such genres goes into each of their
                                // lists, and repeats of the same genre add it again.
                                if (title.genres[i].orderStandard >= 0) {
                                    addTitleToKey(title.genres[i].genre.lowercase(Locale.getDefault()), title)
                                }
                            }
                        } else {
                            Log.d("NullGenre", title.titleName)
                        }
                    }
                    // Rebinds every genre row, positions 5 through 4 + genres.size, so they pick
                    // up the new grouping.
                    notifyItemRangeChanged(5, genres.size)
                }
            }
        })

        val openIssuesQuery = queryOpenIssues()
        openIssuesQuery.findInBackground(object : FindCallback<OpenIssue> {
            override fun done(openIssues: MutableList<OpenIssue>?, pe: ParseException?) {
                if(pe == null) {
                    if(openIssues != null) {
                        // The filtered list replaces the field, and the local store and row 2 are
                        // updated only when something remains after filtering.
                        this@RootAdapter.openIssues = OpenIssue.filterOpenIssues(openIssues)
                        if(this@RootAdapter.openIssues.isNotEmpty()) {
                            OpenIssuesHelper.updateLocalOpenIssues(this@RootAdapter.openIssues, this@RootAdapter.context)
                            notifyItemChanged(OPEN_ISSUES)
                        }
                    }

                }
                // Runs after every open-issues response, including errors, so read issues are
                // always refreshed once open issues have been tried.
                loadReadIssues()
            }
        })
    }

    /**
     * Appends to an existing list or starts a new one holding this title, then stores it back
     * under the key. The key must be non-null or the final !! throws.
     */
    private fun addTitleToKey(key: String?, title: Title) {
        val titles: MutableList<Title>?
        if(genreTitles[key] != null) {
            titles = genreTitles[key]
            titles!!.add(title)
        } else {
            titles = mutableListOf()
            titles.add(title)
        }
        genreTitles[key!!] = titles
    }

    /**
     * Holds no view references, so every bind looks views up through findViewById.
     */
    class RootViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    /**
     * Builds the shared title query. It matches titles in allowed categories, with a default-type
     * genre, active before the start of today, and within the user's age ratings, review statuses,
     * languages and region locks, ordered by requestName.
     */
    private fun queryTitles(limit: Int, requestName: String): ParseQuery<Title> {
        // The cutoff is today at 00:00:00.001 local time, so a title whose active_date is anywhere
        // later today is excluded until tomorrow.
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR] = 0
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 1
        val query = ParseQuery.getQuery(Title::class.java)

        query.limit = limit

        val innerQuery = ParseQueryHelper.getCategoryQuery(false)
        query.whereMatchesQuery("categories", innerQuery)

        // Pointer fields are included so rows can read genres, publisher, creator and categories
        // without further fetches.
        query.include("genres")
        query.include("publisher")
        query.include("creator")
        query.include("categories")

        query.whereLessThan("active_date", calendar.time)
        query.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser())
        query.whereContainedIn("reviewStatus", User.getAllowedReviewStatus())
        val languages = User.getLanguagesForCurrentUser()
        // An empty language list adds no language constraint, which allows every language rather
        // than none.
        if(languages.size > 0) {
            query.whereContainedIn("languages", languages)
        }

        // An unknown requestName adds no ordering, so the server's default order applies.
        when(requestName) {
            QUERY_TRENDING_TITLES -> {
                query.orderByDescending("effectivePageViews")
            }
            QUERY_LATEST_CONTENT -> {
                query.orderByDescending("newContentDate")
            }
            QUERY_FEATURED_HEADER -> {
                query.orderByDescending("featuredDate")
            }
        }

        val gq = ParseQuery.getQuery(Genre::class.java)
        gq.whereEqualTo("type", "default")
        // Titles must link to at least one Genre whose type is "default".
        query.whereMatchesQuery("genres", gq)
        ParseQueryHelper.addRegionLocksToQuery(query)

        // Cached results older than one day are not used. With shouldUseCache the cache is tried
        // first and the network on a miss; otherwise the network is tried first and the cache only
        // on failure.
        query.maxCacheAge = TimeUnit.DAYS.toMillis(1)
        Log.d("RootAdapter", "Using cache: $shouldUseCache")
        if(shouldUseCache) {
            query.cachePolicy = ParseQuery.CachePolicy.CACHE_ELSE_NETWORK
        } else {
            query.cachePolicy = ParseQuery.CachePolicy.NETWORK_ELSE_CACHE
        }
        Log.d("Cache before", query.hasCachedResult().toString())
        return query
    }

    /**
     * Selects the current user's OpenIssue rows with pageNumber >= 0, newest update first. Each
     * row's title must pass the age-rating and review filters, and its issue must pass the
     * language, review, region and live-date filters.
     */
    private fun queryOpenIssues(): ParseQuery<OpenIssue> {
        val openIssueQuery = ParseQuery.getQuery(OpenIssue::class.java)
        openIssueQuery
            .whereEqualTo("user", ParseUser.getCurrentUser())
            .whereGreaterThanOrEqualTo("pageNumber", 0)

        openIssueQuery.include("title")
        openIssueQuery.include("issue")

        val readerQuery = ParseQuery.getQuery(Title::class.java)
        readerQuery.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser())
        readerQuery.whereContainedIn("reviewStatus", User.getAllowedReviewStatus())

        val issueQuery = ParseQuery.getQuery(Issue::class.java)
        // Unlike queryTitles, the language list is applied even when it is empty.
        issueQuery.whereContainedIn("languages", User.getLanguagesForCurrentUser())
        issueQuery.whereContainedIn("reviewStatus", User.getAllowedReviewStatus())
        ParseQueryHelper.addRegionLocksToQuery(issueQuery)
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR] = 0
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 1
        // Uses the same midnight-plus-one-millisecond cutoff as queryTitles, so issues going live
        // later today are left out.
        issueQuery.whereLessThan("live_date", calendar.time)
        openIssueQuery.whereMatchesQuery("title", readerQuery)
        openIssueQuery.whereMatchesQuery("issue", issueQuery)

        openIssueQuery.addDescendingOrder("updatedAt")

        return openIssueQuery
    }

    /**
     * Fetches every OpenIssue of the current user with highestPageNumber of at least 1, filtered
     * only by the title's age rating and review status. The result goes to OpenIssuesHelper as
     * read issues, and errors are ignored.
     */
    private fun loadReadIssues() {
        val query = ParseQuery.getQuery(OpenIssue::class.java)
        query
            .whereEqualTo("user", ParseUser.getCurrentUser())
            .whereGreaterThanOrEqualTo("highestPageNumber", 1)
        query.include("title")
        query.include("issue")
        val readerQuery = ParseQuery.getQuery(Title::class.java)
        readerQuery.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser())
        readerQuery.whereContainedIn("reviewStatus", User.getAllowedReviewStatus())
        query.whereMatchesQuery("title", readerQuery)
        query.addDescendingOrder("updatedAt")
        query.findInBackground(object : FindCallback<OpenIssue> {
            override fun done(`object`: MutableList<OpenIssue>?, e: ParseException?) {
                if (e == null) {
                    if(`object` != null) {
                        OpenIssuesHelper.updateLocalReadIssues(`object`, context)
                    }
                }
            }
        })
    }

    /**
     * Fills the user card with the age rating label, current category, up to four language flags
     * and a premium prompt. The cast assumes the current Parse user is a User.
     */
    private fun setUserDetails(holder: RootViewHolder) {
        val user = ParseUser.getCurrentUser() as User
        // A missing or empty rating shows "16+", the same label as "PA". An unrecognised rating
        // leaves the text from the layout or a previous bind.
        if(StringUtil.isNullOrEmpty(user.maxAgeRating)) {
            holder.itemView.findViewById<TextView>(R.id.ageRatingTextView).text = "16+"
        } else {
            when (user.maxAgeRating) {
                "A" -> {
                    holder.itemView.findViewById<TextView>(R.id.ageRatingTextView).text = "ALL"
                }
                "T" -> {
                    holder.itemView.findViewById<TextView>(R.id.ageRatingTextView).text = "10+"
                }
                "T+" -> {
                    holder.itemView.findViewById<TextView>(R.id.ageRatingTextView).text = "13+"
                }
                "PA" -> {
                    holder.itemView.findViewById<TextView>(R.id.ageRatingTextView).text = "16+"
                }
                "MA" -> {
                    holder.itemView.findViewById<TextView>(R.id.ageRatingTextView).text = "18+"
                }
            }
        }

        // "all" and unknown categories leave categoryTextView unchanged.
        when(Engine.getInstance().currentCategory) {
            "all" -> {
            }
            "webtoon" -> {
                holder.itemView.findViewById<TextView>(R.id.categoryTextView).text = context.getString(R.string.menu_comics_webtoon)
            }
            "comic" -> {
                holder.itemView.findViewById<TextView>(R.id.categoryTextView).text = context.getString(R.string.menu_comics_graphics)
            }
            "manga" -> {
                holder.itemView.findViewById<TextView>(R.id.categoryTextView).text = context.getString(R.string.menu_comics_manga)
            }
            "webcomic" -> {
                holder.itemView.findViewById<TextView>(R.id.categoryTextView).text = context.getString(R.string.menu_comics_webcomics)
            }
        }

        // Shows one flag per non-English language, in list order, up to four. Slots beyond the
        // list size are hidden. A fifth language and beyond are not shown.
        if(User.getNonEnglishLanguagesForCurrentUser().isEmpty()) {
            holder.itemView.findViewById<ImageView>(R.id.flag1ImageView).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.flag2ImageView).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.flag3ImageView).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.flag4ImageView).visibility = View.GONE
        } else {
            if(User.getNonEnglishLanguagesForCurrentUser().size >= 1) {
                holder.itemView.findViewById<ImageView>(R.id.flag1ImageView)
                    .setImageResource(getLocalizationDrawable(User.getNonEnglishLanguagesForCurrentUser()[0].objectId))
            } else {
                holder.itemView.findViewById<ImageView>(R.id.flag1ImageView).visibility = View.GONE
            }
            if(User.getNonEnglishLanguagesForCurrentUser().size >= 2) {
                holder.itemView.findViewById<ImageView>(R.id.flag2ImageView)
                    .setImageResource(getLocalizationDrawable(User.getNonEnglishLanguagesForCurrentUser()[1].objectId))
            } else {
                holder.itemView.findViewById<ImageView>(R.id.flag2ImageView).visibility = View.GONE
            }
            if(User.getNonEnglishLanguagesForCurrentUser().size >= 3) {
                holder.itemView.findViewById<ImageView>(R.id.flag3ImageView)
                    .setImageResource(getLocalizationDrawable(User.getNonEnglishLanguagesForCurrentUser()[2].objectId))
            } else {
                holder.itemView.findViewById<ImageView>(R.id.flag3ImageView).visibility = View.GONE
            }
            if(User.getNonEnglishLanguagesForCurrentUser().size >= 4) {
                holder.itemView.findViewById<ImageView>(R.id.flag4ImageView)
                    .setImageResource(getLocalizationDrawable(User.getNonEnglishLanguagesForCurrentUser()[3].objectId))
            } else {
                holder.itemView.findViewById<ImageView>(R.id.flag4ImageView).visibility = View.GONE
            }
        }

        // Tapping the item's root view opens the settings screen.
        holder.itemView.rootView.setOnClickListener {
            val i = Intent(context, SettingsActivity::class.java)
            context.startActivity(i)
        }

        // Users with a cached active subscription get no premium prompt.
        if(SubscriptionHelper.checkCachedSubscriptionStatus(PowFolio.getAppContext())) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.getPremiumLayout).visibility = View.GONE
        } else {
            holder.itemView.findViewById<ConstraintLayout>(R.id.getPremiumLayout).visibility = View.VISIBLE
            holder.itemView.findViewById<ConstraintLayout>(R.id.getPremiumLayout).setOnClickListener {
                // Users who are not anonymous go to purchases; anonymous users are sent to the
                // welcome screen instead. The layout and the button share this rule.
                if(!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    val intent = Intent(context, PurchasesActivity::class.java)
                    context.startActivity(intent)
                } else {
                    context.startActivity(Intent(context, WelcomeActivity::class.java))
                }
            }

            holder.itemView.findViewById<TextView>(R.id.getPremiumButton).setOnClickListener {
                if(!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    val intent = Intent(context, PurchasesActivity::class.java)
                    context.startActivity(intent)
                } else {
                    context.startActivity(Intent(context, WelcomeActivity::class.java))
                }
            }
        }
    }

    /**
     * Maps a language objectId to its flag drawable. Any id not listed returns 0.
     */
    private fun getLocalizationDrawable(langObjectId: String): Int {
        when (langObjectId) {
            "pbxtrXHBXN" -> {
                return R.drawable.icon_flag_es
            }
            "hQxs6SxlYq" -> {
                return R.drawable.icon_flag_id
            }
            "ImbLogOUgj" -> {
                return R.drawable.icon_flag_da
            }
            "rhBHbRg7LG" -> {
                return R.drawable.icon_flag_de
            }
            "cdsA9aULeB" -> {
                return R.drawable.icon_flag_it
            }
            "45jKFPg1si" -> {
                return R.drawable.icon_flag_no
            }
            "0ofezgZXep" -> {
                return R.drawable.icon_flag_pt
            }
            "VSDV3rH3lN" -> {
                return R.drawable.icon_flag_sv
            }
            "p75RUtd5hq" -> {
                return R.drawable.icon_flag_fr
            }
            "Lbvc0duUJA" -> {
                return R.drawable.icon_flag_ar
            }
            "3PdZ4pMc0F" -> {
                return R.drawable.icon_flag_ru
            }
            "WivBNiEVdJ" -> {
                return R.drawable.icon_flag_fi
            }
            "ElHmb3m40B" -> {
                return R.drawable.icon_flag_ja
            }
            "kS5qMBqKVI" -> {
                return R.drawable.icon_flag_ko
            }
            "ru3jGtFrVd" -> {
                return R.drawable.icon_flag_nl
            }
            "sJSaFkGgLI" -> {
                return R.drawable.icon_flag_ms
            }
        }
        return 0
    }

    /**
     * Opens the genre title list with the genre's localized name and objectId as extras
     * "genreName" and "genreId".
     */
    private fun onGenreClick(genre: Genre) {
        val i = Intent(context, GenreTitlesActivity::class.java)
        i.putExtra("genreName", genre.localizedGenreName)
        i.putExtra("genreId", genre.objectId)
        (context as Activity).startActivity(i)
    }

    /**
     * The first five values serve both as fixed positions and as view types. STRIP_READER is only
     * a view type.
     */
    companion object {
        const val FEATURED_HEADER = 0
        const val USER_DETAILS = 1
        const val OPEN_ISSUES = 2
        const val REGULAR = 3
        const val TENDENCY = 4
        const val STRIP_READER = 5

        /**
         * Request names passed to queryTitles; they choose only the sort field.
         */
        const val QUERY_TRENDING_TITLES = "trendingTitles"
        const val QUERY_FEATURED_HEADER = "featuredHeader"
        const val QUERY_LATEST_CONTENT = "latestContent"
    }

}
