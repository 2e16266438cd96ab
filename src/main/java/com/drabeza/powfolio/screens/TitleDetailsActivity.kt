/*
 * Shows one comic title taken from the shared Engine: its banner, name, publisher, genres,
 * creators, rating, counts, subscription and library state, plus a tabbed grid of issues split by
 * volume, with an Info tab for the description. Data arrives through background Parse fetches and
 * callbacks. Engine's shared fields carry the current title, issue and list model between this
 * screen, its dialogs and the reader. The issue grid shows the list in mIssueListModels stored
 * under mCurrentVolume, and both the tab listener and the sort button change that key. Download
 * progress and cancel events arrive over EventBus between onStart and onStop and update the
 * matching visible row in place, while the reader calls the next and previous methods to walk the
 * issues of the current volume.
 */
package com.drabeza.powfolio.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude
import com.drabeza.powfolio.R
import com.drabeza.powfolio.adapters.IssuesRecyclerViewAdapter
import com.drabeza.powfolio.adapters.ReaderPagerAdapter
import com.drabeza.powfolio.adapters.TitleIssuesAdapter
import com.drabeza.powfolio.fragments.GetPremiumPopUpDialogFragment
import com.drabeza.powfolio.fragments.IssueOverflowDialogFragment
import com.drabeza.powfolio.fragments.MainFeedFragment
import com.drabeza.powfolio.fragments.ReadListDialogFragment
import com.drabeza.powfolio.fragments.TitleOverflowDialogFragment
import com.drabeza.powfolio.models.IssueListModel
import com.drabeza.powfolio.models.parse.ExternalLink
import com.drabeza.powfolio.models.parse.Genre
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.models.parse.Person
import com.drabeza.powfolio.models.parse.Playlist
import com.drabeza.powfolio.models.parse.PlaylistItem
import com.drabeza.powfolio.models.parse.Publisher
import com.drabeza.powfolio.models.parse.Title
import com.drabeza.powfolio.models.parse.TitleRating
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.platform.PowFolio
import com.drabeza.powfolio.platform.messages.DownloadCanceledEvent
import com.drabeza.powfolio.platform.messages.DownloadProgressEvent
import com.drabeza.powfolio.utils.IssueReaderHelper
import com.drabeza.powfolio.utils.LibraryUtils
import com.drabeza.powfolio.utils.OpenIssuesHelper
import com.drabeza.powfolio.utils.PowFolioHelper
import com.drabeza.powfolio.utils.SubscriptionHelper
import com.drabeza.powfolio.utils.Utils
import com.drabeza.powfolio.widget.GraphyProgressBar
import com.drabeza.powfolio.widget.RateDialogFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.parse.CountCallback
import com.parse.FindCallback
import com.parse.ParseACL
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.ui.widget.ParseImageView

import java.util.HashMap
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Activity that needs Engine.currentTitle set before it starts; it also answers the reader's
 * next-issue callbacks and the issue list's callbacks.
 */
class TitleDetailsActivity : BaseActivity(), ReaderPagerAdapter.NextIssueCallbacks, IssuesRecyclerViewAdapter.IssueRecyclerCallbacks {

    /**
     * Set from Engine in onCreate and onRestart; being lateinit, it is only safe to read after
     * onCreate found a title, since otherwise the activity finishes.
     */
    lateinit var mCurrentTitle: Title
    /**
     * The signed-in user's own rating of this title; null until the query in
     * getGetCurrentTitleRating finds one or the rate dialog reports a new one.
     */
    private var mCurrentTitleRating: TitleRating? = null

    /**
     * Assigned in onCreate; loadViews and sortButtonClicked dereference it with !!, so neither may
     * run before onCreate has set it.
     */
    internal var mGeneralSharedPreferences: SharedPreferences? = null
    /**
     * Issue rows per volume number; the adapter is fed the list stored under mCurrentVolume, and
     * every lookup uses !!, so that key must exist in the map.
     */
    internal lateinit var mIssueListModels: HashMap<Double, List<IssueListModel>>
    /**
     * Flat issue list used to check download events by position and to rebuild volumes when
     * sorting; while null, download events are ignored.
     */
    internal var mIssueList: List<Issue>? = null

    /**
     * Key into mIssueListModels for the volume whose tab is showing; starts at 0.0.
     */
    internal var mCurrentVolume = 0.toDouble()
    internal var mTitleIssuesAdapter: TitleIssuesAdapter? = null
    /**
     * Used to find the on-screen row for a download event; its column count is refreshed on
     * configuration change.
     */
    internal var mGridLayoutManager: GridLayoutManager? = null

    /**
     * Time on the elapsedRealtime clock shared by onReadIssueClick and onQuickReadsClick, so a tap
     * on either within one second of a tap on the other is ignored.
     */
    private var mLastClickTime: Long = 0

    /**
     * Volume numbers in tab order; the tab listener reads tab position n as entry n.
     */
    var mListVolumes: List<Double> = listOf()
    /**
     * Adapter row to refresh when the reader returns, or -1 for none; exposed as a plain field for
     * Java callers.
     */
    @JvmField var reloadPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_title_details)

        setToolbar()

        // The caller must put the title on Engine first; without it there is nothing to show, so
        // the screen reports an error and closes.
        if (Engine.getInstance().currentTitle != null) {
            // Started before mCurrentTitle is assigned, so the query reads the title straight from
            // Engine.
            getGetCurrentTitleRating()

            mCurrentTitle = Engine.getInstance().currentTitle
            // The title may be only a pointer; the fetch fills its fields in the background, and
            // the callback is handed this activity.
            mCurrentTitle.fetchIfNeededInBackground(TitleLoadedCallback<Title>(this))
            mGeneralSharedPreferences = getSharedPreferences("GraphiteGeneralStuff", Context.MODE_PRIVATE)
        } else {
            Toast.makeText(getApplicationContext(), R.string.error_loading_title, Toast.LENGTH_LONG).show()
            finish()
        }

        // Logged in both branches, whether or not a title was found.
        Amplitude.getInstance().logEvent("title_opened")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "resumed")

        // Rebinds every row, so download and reading state changed while away, for example in the
        // reader, is redrawn.
        if (mTitleIssuesAdapter != null) {
            mTitleIssuesAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a return from the reader with a known row refreshes anything. The row is redrawn
        // and the marker reset, so a later unrelated result does nothing. RESULT_OK is passed back
        // to whoever opened this screen.
        if (requestCode == MainFeedFragment.READ_ISSUE_REQUEST_CODE && reloadPosition != -1) {
            mTitleIssuesAdapter!!.notifyItemChanged(reloadPosition)
            reloadPosition = -1

            setResult(Activity.RESULT_OK);
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (mGridLayoutManager != null) {
            // Re-reads the column count so that a rotation handled by the activity can change the
            // grid width without recreating it.
            mGridLayoutManager!!.spanCount = getResources().getInteger(R.integer.genre_recycler_view_columns)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The toolbar's up arrow only closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return false
        }
    }

    public override fun onStart() {
        super.onStart()
        // Download events reach this activity only while it is registered, so rows are updated
        // only while the screen is visible; onStop unregisters before super.onStop.
        EventBus.getDefault().register(this)
    }

    public override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    // Called on the main thread when a download progress event is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DownloadProgressEvent) {
        // Updates one visible row as a download advances. The event's position must fall inside
        // mIssueList, and the issue at that position must have the event's id, compared ignoring
        // case. Otherwise the event belongs to a list that has since changed, and it is dropped.
        Log.d(TAG, "onMessageEvent() called with: event = [$event]")

        if (mIssueList == null) {
            return
        }

        if (mIssueList!!.size > event.reloadPosition) {
            if (!mIssueList!![event.reloadPosition].objectId.equals(event.issueId, ignoreCase = true)) {
                return
            }
        } else {
            return
        }

        // Rows scrolled off screen have no view; they are skipped and get drawn from adapter state
        // when rebound.
        val v = mGridLayoutManager!!.findViewByPosition(event.reloadPosition) ?: return

        val issueProgressBar = v.findViewById<ProgressBar>(com.graphite.graphitecomics.R.id.issueProgressBar)
        val issueProgressGroup = v.findViewById<View>(R.id.issueProgressGroup) as Group
        val issueDownloadButton = v.findViewById<ImageButton>(R.id.downloadButton)
        // While downloading, the download button is disabled, the delete button is hidden, and the
        // bar switches to the download drawable and shows the event's progress.
        issueDownloadButton.isEnabled = false
        val issueDeleteButton = v.findViewById<View>(R.id.deleteButton)
        issueDeleteButton.visibility = View.GONE
        issueProgressGroup.visibility = View.VISIBLE
        issueProgressBar.progress = event.progress
        issueProgressBar.isIndeterminate = false
        issueProgressBar.progressDrawable = ContextCompat.getDrawable(this, R.drawable.download_progress_layout)

        // Completion needs exact equality, e.g. progress 40 of total 40; the row then offers
        // delete instead of download, and the bar goes back to the reading drawable.
        if (event.progress == event.total) {
            val issueDeleteButton = v.findViewById<View>(R.id.deleteButton)
            issueDeleteButton.visibility = View.VISIBLE

            issueDownloadButton.visibility = View.GONE
            issueDownloadButton.isEnabled = true
            issueProgressBar.progressDrawable = ContextCompat.getDrawable(this, R.drawable.progress_layout)

            // After the download the bar shows reading progress: a saved page above 0, e.g. 12,
            // becomes the bar value, while 0 means the issue was never opened and the group is
            // hidden.
            val openPageNumber: Int = OpenIssuesHelper.getOpenIssuePageNumber(event.issueId,this)
            if(openPageNumber > 0) {
                issueProgressBar.setProgress(openPageNumber)
            } else {
                issueProgressGroup.visibility = View.GONE
            }
        }
    }

    /**
     * Restores a row after a download is canceled, using the same bounds, id and visible-row
     * checks as onMessageEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCanceledEvent(canceledEvent: DownloadCanceledEvent) {

        if (mIssueList == null) {
            return
        }

        if (mIssueList!!.size > canceledEvent.reloadPosition) {
            if (!mIssueList!![canceledEvent.reloadPosition].objectId.equals(canceledEvent.issueId, ignoreCase = true)) {
                return
            }
        } else {
            return
        }

        val v = mGridLayoutManager!!.findViewByPosition(canceledEvent.reloadPosition) ?: return

        val issueProgressBar = v.findViewById<ProgressBar>(com.graphite.graphitecomics.R.id.issueProgressBar)
        val issueProgressGroup = v.findViewById<View>(R.id.issueProgressGroup) as Group
        val issueDownloadButton = v.findViewById<ImageButton>(R.id.downloadButton)
        val issueDeleteButton = v.findViewById<View>(R.id.deleteButton)
        // The download button comes back visible and enabled, the delete button stays hidden, and
        // the bar returns to the reading drawable.
        issueDeleteButton.visibility = View.GONE
        issueProgressGroup.visibility = View.VISIBLE
        issueProgressBar.isIndeterminate = false
        issueDownloadButton.visibility = View.VISIBLE
        issueDownloadButton.isEnabled = true
        issueProgressBar.progressDrawable = ContextCompat.getDrawable(this, R.drawable.progress_layout)

        val openPageNumber: Int = OpenIssuesHelper.getOpenIssuePageNumber(canceledEvent.issueId,this)

        // Same rule as after a finished download: a saved page above 0 shows as reading progress,
        // otherwise the group is hidden.
        if (openPageNumber > 0) {
            issueProgressBar.setProgress(openPageNumber)
            issueProgressGroup.visibility = View.VISIBLE
        } else {
            issueProgressGroup.visibility = View.GONE
        }
    }

    /**
     * Fills in the whole screen from mCurrentTitle, so the title's own fields must already be
     * loaded. It starts the issue, subscription, genre, creator, publisher and external link
     * loads, and wires every button and the tab listener.
     */
    internal fun loadViews() {
        // On API 21 and up the layout is drawn under a transparent status bar; setStatusBar then
        // moves content below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Transparent status bar
            val window = window
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.statusBarColor = resources.getColor(android.R.color.transparent)
        }

        // The subscribe button keeps its state in its view tag, 0 for not subscribed and 1 for
        // subscribed; it starts at 0 before setSubscriptionStatus and the click handler read it.
        findViewById<ImageView>(R.id.subscribeButton).setTag(0)

        val progressBarIndicator = findViewById<GraphyProgressBar>(R.id.progressBarIndicator)
        progressBarIndicator.visibility = View.VISIBLE

        loadTitleIssues()
        setSubscriptionStatus()

        val titlePreviewImageView = findViewById<ParseImageView>(R.id.titlePreviewImageView)
        titlePreviewImageView.parseFile = mCurrentTitle.featuredBanner
        findViewById<ParseImageView>(R.id.titlePreviewImageView).loadInBackground()

        // Genres are pointers on the title; the text is set only once all of them are fetched, and
        // on error the view keeps whatever it showed before.
        Genre.fetchAllIfNeededInBackground(mCurrentTitle.genres, object : FindCallback<Genre> {
            override fun done(objects: List<Genre>?, e: ParseException?) {
                if (e == null) {
                    val categoriesTextView = findViewById<TextView>(R.id.categoriesTextView)
                    categoriesTextView.text = mCurrentTitle.genresString
                }
            }
        })

        val titleNameTextView = findViewById<TextView>(R.id.titleNameTextView)
        titleNameTextView.text = mCurrentTitle.titleName

        // The publisher is fetched separately, and its callback is handed this activity.
        mCurrentTitle.publisher.fetchIfNeededInBackground(PublisherLoadedCallback<Publisher>(this))

        setRating()

        findViewById<MaterialButton>(R.id.rateTitleButton).setOnClickListener() { rateTitle() }
        findViewById<ImageButton>(R.id.shareButton).setOnClickListener() { shareTitle() }
        findViewById<ImageView>(R.id.addToPlaylistButton).setOnClickListener() { onQuickReadsClick(mCurrentTitle) }
        findViewById<ImageView>(R.id.subscribeButton).setOnClickListener() { subscribeButtonClicked() }

        // A 0 resource means no badge exists for this age rating, so the image is hidden instead
        // of left blank.
        if(Utils.getRatingImageFor(mCurrentTitle.ageRating) == 0) {
            findViewById<ImageView>(R.id.ratingImageView).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.ratingImageView).setImageResource(Utils.getTitleRatingImageFor(mCurrentTitle.ageRating))
        }

        // Volume tabs come first and the Info tab last; selection switches between the description
        // scroll view and the issue grid and restyles the tab text.
        findViewById<TabLayout>(R.id.tabbedLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                // The Info tab is recognised by its text, not by its position.
                if(tab.text != null && tab.text.toString() == getString(R.string.info)) {
                    val moreInfoScrollView = findViewById<ScrollView>(R.id.moreInfoScrollView)
                    moreInfoScrollView.visibility = View.VISIBLE
                    val issuesRecyclerView = findViewById<RecyclerView>(R.id.issuesRecyclerView)
                    issuesRecyclerView.visibility = View.GONE
                    val sortButton = findViewById<ImageButton>(R.id.sortButton)
                    sortButton.visibility = View.GONE

                    val tabTitle = SpannableStringBuilder()
                    val aNewTitleString = SpannableString(tab.text)
                    aNewTitleString.setSpan(ForegroundColorSpan(
                            ContextCompat.getColor(this@TitleDetailsActivity, R.color.secondaryColor)),
                            0,
                            aNewTitleString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    tabTitle.append(aNewTitleString)

                    tab.text = tabTitle
                } else {
                    val moreInfoScrollView = findViewById<ScrollView>(R.id.moreInfoScrollView)
                    moreInfoScrollView.visibility = View.GONE
                    val issuesRecyclerView = findViewById<RecyclerView>(R.id.issuesRecyclerView)
                    issuesRecyclerView.visibility = View.VISIBLE
                    val sortButton = findViewById<ImageButton>(R.id.sortButton)
                    sortButton.visibility = View.VISIBLE

                    if (mTitleIssuesAdapter != null) {
                        // Positions past the end fall back to the last volume. With volumes [1.0,
                        // 2.0, 3.0], position 1 picks 2.0, and position 2 reaches 3.0 through the
                        // else branch.
                        if(mListVolumes.size > tab.position+1) {
                            mCurrentVolume = mListVolumes[tab.position]
                        } else {
                            mCurrentVolume = mListVolumes[mListVolumes.size-1]
                        }
                        mTitleIssuesAdapter!!.setData(mIssueListModels[mCurrentVolume]!!)
                    }

                    val tabTitle = SpannableStringBuilder()
                    // Volume tab text may hold two lines; the first is colored and enlarged 1.3
                    // times, and the second is colored gray.
                    val ss = tab.text.toString().split("\n")
                    val aNewTitleString = SpannableString(ss[0])

                    aNewTitleString.setSpan(ForegroundColorSpan(
                            ContextCompat.getColor(this@TitleDetailsActivity, R.color.secondaryColor)),
                            0,
                            aNewTitleString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    aNewTitleString.setSpan(RelativeSizeSpan(1.3f), 0, aNewTitleString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    tabTitle.append(aNewTitleString)

                    if(ss.size > 1) {
                        tabTitle.append("\n")

                        val secondPart = SpannableString(ss[1])

                        secondPart.setSpan(ForegroundColorSpan(
                                ContextCompat.getColor(this@TitleDetailsActivity, R.color.gray_text_color)),
                                0,
                                secondPart.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                        tabTitle.append(secondPart)
                    }

                    tab.text = tabTitle
                }
            }

            // An unselected tab has its whole text recolored gray.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val tabTitle = SpannableStringBuilder()
                val aNewTitleString = SpannableString(tab.text)
                aNewTitleString.setSpan(ForegroundColorSpan(
                        ContextCompat.getColor(this@TitleDetailsActivity, R.color.gray_text_color)),
                        0,
                        aNewTitleString.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tabTitle.append(aNewTitleString)

                tab.text = tabTitle
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        val titleDescriptionLabel = findViewById<TextView>(R.id.titleDescriptionLabel)
        titleDescriptionLabel.text = mCurrentTitle.description

        // Same pattern as genres: creator names are shown only after every creator pointer is
        // fetched.
        Person.fetchAllIfNeededInBackground(mCurrentTitle.creators, object : FindCallback<Person> {
            override fun done(objects: List<Person>?,e: ParseException?) {
                if(e == null) {
                    val creatorTextView = findViewById<TextView>(R.id.creatorTextView)
                    creatorTextView.text = mCurrentTitle.creatorNames
                }
            }
        })

        findViewById<TextView>(R.id.publisherLabel).setOnClickListener() {
            // The also block runs while the intent is built, so Engine.currentPublisher is set
            // before startActivity opens the publisher screen.
            startActivity(Intent(this, PublisherDetailsActivity::class.java).also {
                Engine.getInstance().currentPublisher = mCurrentTitle.publisher
            })
        }

        // IssueSorting defaults to true, shown with the ascending icon; sortButtonClicked flips
        // it.
        if (mGeneralSharedPreferences!!.getBoolean("IssueSorting", true)) {
            findViewById<ImageButton>(R.id.sortButton).setImageResource(R.drawable.button_sort_ascending)
        } else {
            findViewById<ImageButton>(R.id.sortButton).setImageResource(R.drawable.button_sort_descending)
        }

        findViewById<ImageButton>(R.id.sortButton).setOnClickListener() { sortButtonClicked() }

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        setTitle(mCurrentTitle.titleName)
        setStatusBar()

        val titleViewsCountTextView = findViewById<TextView>(R.id.titleViewsCountTextView)
        titleViewsCountTextView.text = mCurrentTitle.totalPageViewsToString

        val titleCommentsCountTextView = findViewById<TextView>(R.id.titleCommentsCountTextView)
        // Both counts are formatted with %d in the default locale.
        titleCommentsCountTextView.text = String.format("%d", mCurrentTitle.commentCount)
        val titleSubscribeCountTextView = findViewById<TextView>(R.id.titleSubscribeCountTextView)
        titleSubscribeCountTextView.text = String.format("%d", mCurrentTitle.favoriteCount)

        // The overflow dialog gets this title through moreClicked, which puts it on Engine.
        findViewById<ImageView>(R.id.moreButtonImageView).setOnClickListener {
            moreClicked(mCurrentTitle)
        }

        updateQuickReadsUI(mCurrentTitle)
        setExternalLink()
    }

    /**
     * Shows whether the user follows this title. A cached answer is used when present; otherwise
     * the server count is requested and its answer cached. The button stays disabled until one of
     * these completes, so a tap can't flip an unknown state.
     */
    private fun setSubscriptionStatus() {
        val view = findViewById<ImageView>(R.id.subscribeButton)
        view.isEnabled = false
        if (PowFolioHelper.checkIsCachedSubscribedTitle(this, mCurrentTitle)) {
            findViewById<ImageView>(R.id.subscribeButton).isEnabled = true
            // A cached "not subscribed" leaves the tag at 0 and the default icon and text in
            // place.
            if (PowFolioHelper.getCacheIsSubscribedTitle(mCurrentTitle, this)) {
                findViewById<ImageView>(R.id.subscribeButton).setTag(1)
                findViewById<ImageView>(R.id.subscribeButton).setImageResource( if (findViewById<ImageView>(R.id.subscribeButton).tag as Int == 1) R.drawable.button_subscribed else R.drawable.button_subscribe)
                findViewById<TextView>(R.id.subscribeTextView).text = getString(if (findViewById<ImageView>(R.id.subscribeButton).tag as Int == 1) R.string.subscribed else R.string.subscribe)
            }
        } else {
            PowFolioHelper.getIsSubscribedTitle(mCurrentTitle, object : CountCallback {
                override fun done(count: Int, e: ParseException?) {
                    findViewById<ImageView>(R.id.subscribeButton).isEnabled = true
                    // Any positive count means subscribed; anything else is cached as not
                    // subscribed.
                    if (count > 0) {
                        PowFolioHelper.cacheIsSubscribedTitle(true, mCurrentTitle, this@TitleDetailsActivity)
                        findViewById<ImageView>(R.id.subscribeButton).setTag(1)
                        findViewById<ImageView>(R.id.subscribeButton).setImageResource( if (findViewById<ImageView>(R.id.subscribeButton).tag as Int == 1) R.drawable.button_subscribed else R.drawable.button_subscribe)
                        findViewById<TextView>(R.id.subscribeTextView).text = getString(if (findViewById<ImageView>(R.id.subscribeButton).tag as Int == 1) R.string.subscribed else R.string.subscribe)
                    } else {
                        PowFolioHelper.cacheIsSubscribedTitle(false, mCurrentTitle, this@TitleDetailsActivity)
                    }
                }
            })
        }
    }

    private fun loadTitleIssues() {
        // Engine's title can be null here, since onDestroy clears it, so the load is skipped when
        // it is gone.
        if (Engine.getInstance().currentTitle == null) {
            return
        }

        // Requests up to 1000 issues of the title; the callback is handed this activity.
        PowFolioHelper.loadIssues(mCurrentTitle, 1000, IssuesLoadedCallback<Issue>(this))
    }

    internal fun onMoreIssueClick(issue: Issue?) {
        // The overflow dialog takes the issue id, and the issue itself is left on Engine; a null
        // issue throws at the !!.
        Engine.getInstance().currentIssue = issue

        val fm = supportFragmentManager
        IssueOverflowDialogFragment.newInstance(issue!!.getObjectId()).show(fm, null)
    }

    private fun setMatureIssueLocked() {
        if (!SubscriptionHelper.checkCachedSubscriptionStatus(this)) {
            if (mCurrentTitle.ageRating == "MA") {
                val issueLockedTextView = findViewById<TextView>(R.id.issueLockedTextView)
                issueLockedTextView.visibility = View.VISIBLE

                findViewById<AppBarLayout>(R.id.appBarLayout).layoutParams.height = (findViewById<AppBarLayout>(R.id.appBarLayout).layoutParams.height * 1.1).toInt()
                findViewById<AppBarLayout>(R.id.appBarLayout).requestLayout()

            } else {
                val issueLockedTextView = findViewById<TextView>(R.id.issueLockedTextView)
                issueLockedTextView.visibility = View.GONE
            }
        } else {
            val issueLockedTextView = findViewById<TextView>(R.id.issueLockedTextView)
            issueLockedTextView.visibility = View.GONE
        }
    }

    /**
     * Places the publisher text below the toolbar and makes the toolbar title fade in as the app
     * bar collapses.
     */
    private fun setStatusBar() {
        val titlePublisherTextView = findViewById<TextView>(R.id.titlePublisherTextView)
        val params = titlePublisherTextView.layoutParams as ConstraintLayout.LayoutParams

        val r = resources
        // Fallback offset of 84dp in pixels, e.g. 168 px at density 2.0, used when the platform
        // has no status bar height resource.
        val px = 84 * r.displayMetrics.density

        var statusBarHeightID = 0
        // getIdentifier returns 0 when the resource doesn't exist, which selects the fallback
        // below.
        statusBarHeightID = resources.getIdentifier("status_bar_height", "dimen", "android")

        var actionBarHeightID = 0
        try {
            // Resolves the theme's action bar height in pixels; a failed lookup leaves it at 0.
            val tv = theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
            actionBarHeightID = tv.getDimension(0, 0f).toInt()
            tv.recycle()
        } catch (e:RuntimeException) {
            // the action bar height stays 0 when the attribute can't be resolved
        }

        if (statusBarHeightID > 0) {
            // The top margin is action bar height plus status bar height, e.g. 112 + 48 = 160 px.
            params.setMargins(0, (actionBarHeightID + resources.getDimensionPixelSize(statusBarHeightID)), 0, 0)
        } else {
            params.setMargins(0, px.toInt(), 0, 0)
        }

        titlePublisherTextView.layoutParams = params

        // A one-element array lets the anonymous listener store the scroll range once, on its
        // first call.
        val totalRange = intArrayOf(-1)
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (totalRange[0] == -1) {
                    totalRange[0] = appBarLayout.totalScrollRange
                }

                // Alpha rises as the bar collapses: an offset of -150 with a range of 300 gives
                // 0.5, and full collapse gives 1.
                toolbar.appBarTitleTextView.alpha = Math.abs(verticalOffset.toFloat()) / totalRange[0]
            }
        })
    }

    /**
     * Flips the saved sort order, swaps the icon, and rebuilds the volume tabs and the shown
     * issues in the new order.
     */
    private fun sortButtonClicked() {
        val editor = mGeneralSharedPreferences!!.edit()
        if (mGeneralSharedPreferences!!.getBoolean("IssueSorting", true)) {
            editor.putBoolean("IssueSorting", false)
            findViewById<ImageButton>(R.id.sortButton).setImageResource(R.drawable.button_sort_descending)
        } else {
            editor.putBoolean("IssueSorting", true)
            findViewById<ImageButton>(R.id.sortButton).setImageResource(R.drawable.button_sort_ascending)
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the read below already sees the new value.
        editor.apply()

        val sortAscending = mGeneralSharedPreferences!!.getBoolean("IssueSorting", true)
        // The volumes follow the new order, as the tabs do, so tab positions map onto them again.
        mListVolumes = PowFolioHelper.getListVolumesForTitle(mIssueList, sortAscending, true)
        // All tabs are dropped and rebuilt: sortIssueList is handed the tab layout, and the Info
        // tab is appended afterwards so it stays last.
        findViewById<TabLayout>(R.id.tabbedLayout).removeAllTabs()
        mIssueListModels = PowFolioHelper.sortIssueList(mIssueList, mCurrentTitle, sortAscending, true,
            findViewById(R.id.tabbedLayout), this)
        findViewById<TabLayout>(R.id.tabbedLayout).addTab(findViewById<TabLayout>(R.id.tabbedLayout).newTab().setText(R.string.info) )

        if (!mListVolumes.isEmpty()) {
            // The first volume tab is the selected one in either order.
            mCurrentVolume = mListVolumes[0]
        }

        // Shows the first volume's issues in the new order; the !! needs that volume to be a key
        // of the rebuilt map.
        if (mTitleIssuesAdapter != null) {
            mTitleIssuesAdapter!!.setData(mIssueListModels[mCurrentVolume]!!)
        }
    }

    /**
     * Toggles the subscription optimistically. The tag flips between 0 and 1, the tint, icon and
     * label follow it, and only then is the new state sent with setSubscribedTitle.
     */
    private fun subscribeButtonClicked() {
        findViewById<ImageView>(R.id.subscribeButton).setTag( if (findViewById<ImageView>(R.id.subscribeButton).tag as Int == 0) 1 else 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<ImageView>(R.id.subscribeButton).backgroundTintList = if (findViewById<ImageView>(R.id.subscribeButton).tag as Int == 1) resources.getColorStateList(R.color.green_color_background) else resources.getColorStateList(R.color.transparent_button_background)
        }

        findViewById<ImageView>(R.id.subscribeButton).setImageResource( if (findViewById<ImageView>(R.id.subscribeButton).tag as Int == 1) R.drawable.button_subscribed else R.drawable.button_subscribe)
        findViewById<TextView>(R.id.subscribeTextView).text = getString(if (findViewById<ImageView>(R.id.subscribeButton).tag as Int == 1) R.string.subscribed else R.string.subscribe)

        PowFolioHelper.setSubscribedTitle(mCurrentTitle, ( if (findViewById<ImageView>(R.id.subscribeButton).tag as Int == 1) true else false), this)
    }

    private fun addTitlePlaylist() {
        Engine.getInstance().currentPlaylistState = "title"
        ReadListDialogFragment.newInstance().show(supportFragmentManager, "dialog")
    }

    /**
     * Opens the rate dialog with the user's existing rating, if any. On success it updates the
     * title's running totals locally and redraws the rating.
     */
    private fun rateTitle() {
        val rateDialogFragment = RateDialogFragment.newInstance(mCurrentTitleRating, object : RateDialogFragment.RateTitleCallbacks {
            override fun onRateSuccess(titleRating: TitleRating) {
                mCurrentTitleRating = titleRating

                // A previousRating of 0 means this user had not rated before, so the number of
                // raters grows by one.
                if (titleRating.previousRating == 0) {
                    Engine.getInstance().currentTitle.ratingCount = Engine.getInstance().currentTitle.ratingCount + 1
                }

                // rating_total moves by the difference: a change from 4 to 2 adds -2, and from 2
                // to 5 adds 3, so the total stays the sum of each user's latest rating.
                if (titleRating.previousRating > titleRating.rating) {
                    Engine.getInstance().currentTitle.increment("rating_total", -(titleRating.previousRating - titleRating.rating))
                } else {
                    Engine.getInstance().currentTitle.increment("rating_total", titleRating.rating - titleRating.previousRating)
                }
                setRating()
            }
        })

        rateDialogFragment.show(getFragmentManager(), "rate")
    }

    /**
     * Shows the average rating and marks the rate button once the user has rated.
     */
    private fun setRating() {
        var rate = 0.toFloat()
        try {
            // The average is total over count as a float, capped at 5; e.g. a total of 14 over 4
            // ratings gives 3.5, shown as "3.5" and "(4 ratings)".
            rate = mCurrentTitle.ratingTotal / mCurrentTitle.ratingCount.toFloat()

            rate = Math.min(rate, 5.0f)
        } catch (exception: ArithmeticException) {

        }

        // A rate of 0 or less hides the group with INVISIBLE, which keeps its space in the layout.
        if (rate > 0) {
            findViewById<Group>(R.id.ratingGroup).visibility = View.VISIBLE
            findViewById<RatingBar>(R.id.currentTitleRating).rating = rate
            // The plural s is dropped only for exactly one rating, giving "(1 rating)".
            findViewById<TextView>(R.id.totalTitleRatesTextView).text = String.format(Locale.getDefault(), "(%d rating%s)",  mCurrentTitle.ratingCount,  if (mCurrentTitle.ratingCount == 1) "" else "s")
            findViewById<TextView>(R.id.titleCurrentRateTextView).text = String.format(Locale.getDefault(), "%.1f", rate)
        } else {
            findViewById<Group>(R.id.ratingGroup).visibility = View.INVISIBLE
        }

        // The green background and check mark show that the current user has already rated.
        if (mCurrentTitleRating != null) {
            if (mCurrentTitleRating!!.rating > 0) {
                findViewById<MaterialButton>(R.id.rateTitleButton).setBackgroundColor(ContextCompat.getColor(this, R.color.green_color_background))
                findViewById<MaterialButton>(R.id.rateTitleButton).setIcon(ContextCompat.getDrawable(this, R.drawable.check_mark_icon))
            }
        }
    }

    /**
     * Looks up the signed-in user's rating of Engine's current title. The first match becomes
     * mCurrentTitleRating and, if above 0, marks the rate button as setRating does. An error or no
     * match leaves it null.
     */
    private fun getGetCurrentTitleRating() {
        val query = ParseQuery.getQuery(TitleRating::class.java)
        query.whereEqualTo("title", Engine.getInstance().currentTitle)
        query.whereEqualTo("user", ParseUser.getCurrentUser())

        query.findInBackground(object : FindCallback<TitleRating> {
            override fun done(titleRatings: List<TitleRating>?, e: ParseException?) {
                if (e == null) {
                    if (titleRatings != null && !titleRatings.isEmpty()) {
                        mCurrentTitleRating = titleRatings[0]

                        if (mCurrentTitleRating != null) {
                            if (mCurrentTitleRating!!.rating > 0) {
                                findViewById<MaterialButton>(R.id.rateTitleButton).setBackgroundColor(ContextCompat.getColor(this@TitleDetailsActivity, R.color.green_color_background))
                                findViewById<MaterialButton>(R.id.rateTitleButton).setIcon(ContextCompat.getDrawable(this@TitleDetailsActivity, R.drawable.check_mark_icon))
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Shares a short link built from a fixed base, "t/" and the title's object id, with a subject
     * naming the title and its publisher, through the system chooser.
     */
    private fun shareTitle() {
        val shortLink = String.format(Locale.getDefault(), "%s%s%s",  "https://links.example/", "t/",  mCurrentTitle.objectId)

        val sendIntent = Intent()
        sendIntent.setAction(Intent.ACTION_SEND)
        sendIntent.setType("text/plain")
        // The publisher must already be fetched for its name to be present.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,  String.format(Locale.getDefault(), "Check out (%s) by (%s) in Panelhouse.",  mCurrentTitle.titleName,  mCurrentTitle.getPublisher().getPublisherName()))
        sendIntent.putExtra(Intent.EXTRA_TEXT, shortLink)
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_this_title)))
    }

    /**
     * Re-reads the shared title when this screen comes back, since Engine's title may have been
     * replaced or cleared while it was stopped; if it was cleared, the screen closes.
     */
    override fun onRestart() {
        super.onRestart()

        if (Engine.getInstance().currentTitle != null) {
            mCurrentTitle = Engine.getInstance().currentTitle
        } else {
            Toast.makeText(getApplicationContext(), "An error occurred while opening current comic", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared title so that a later screen doesn't pick it up.
        Engine.getInstance().currentTitle = null
    }

    /**
     * Reader callback that opens the entry after the current list model in the current volume.
     * indexOf gives -1 when the model isn't in the list, so entry 0 is tried. The new index must
     * be below both the title's issue count and the volume's list size.
     */
    override fun openNextIssue() {
        var currentIssueIndex = mIssueListModels[mCurrentVolume]!!.indexOf(Engine.getInstance().currentIssueListModel)
        currentIssueIndex++

        if (currentIssueIndex < Engine.getInstance().currentTitle.getListOfIssues().size) {
            if (currentIssueIndex < mIssueListModels[mCurrentVolume]!!.size) {
                Engine.getInstance().currentIssue = mIssueListModels[mCurrentVolume]!!.get(currentIssueIndex).getIssue()
                Engine.getInstance().currentIssueListModel = mIssueListModels[mCurrentVolume]!!.get(currentIssueIndex)
                // Remembered so that onActivityResult refreshes this row when the reader returns.
                reloadPosition = currentIssueIndex
                IssueReaderHelper.openIssueForResult(mIssueListModels[mCurrentVolume]!!.get(currentIssueIndex).getIssue(), this, MainFeedFragment.READ_ISSUE_REQUEST_CODE)
            }
        }
    }

    /**
     * Reader callback: true when an issue entry exists before the current one in the current
     * volume, skipping other entry types. For [header, issue A, issue B] with B current, index 1
     * is checked and matches; with A current, only the header is checked and the result is false.
     */
    override fun hasPrevIssue(): Boolean {
        var hasPrevIssue = false

        // This walks backward from the entry before the current index and stops at the first entry
        // of type 2.
        var currentIssueIndex = mIssueListModels[mCurrentVolume]!!.indexOf(Engine.getInstance().currentIssueListModel) - 1

        while (currentIssueIndex >= 0) {
            if (currentIssueIndex >= 0) {
                if (mIssueListModels[mCurrentVolume]!!.get(currentIssueIndex).getType() == IssueListModel.ISSUE_CONTENT) {
                    hasPrevIssue = true
                    break
                }

                currentIssueIndex--
            } else {
                break
            }
        }

        return hasPrevIssue
    }

    /**
     * Reader callback that opens the entry just before the current one in the current volume and
     * keeps Engine's current issue and list model in step; at index 0 nothing happens.
     */
    override fun openPrevIssue() {
        var currentIssueIndex = mIssueListModels[mCurrentVolume]!!.indexOf(Engine.getInstance().currentIssueListModel)
        currentIssueIndex--

        if (currentIssueIndex >= 0) {
            if (currentIssueIndex >= 0) {
                Engine.getInstance().currentIssue = mIssueListModels[mCurrentVolume]!!.get(currentIssueIndex).getIssue()
                Engine.getInstance().currentIssueListModel = mIssueListModels[mCurrentVolume]!!.get(currentIssueIndex)
                reloadPosition = currentIssueIndex
                IssueReaderHelper.openIssueForResult(mIssueListModels[mCurrentVolume]!!.get(currentIssueIndex).getIssue(), this, MainFeedFragment.READ_ISSUE_REQUEST_CODE)
            }
        }
    }

    /**
     * Reader callback that scans forward from the entry after the current one for an issue entry.
     * With [issue A, header, issue B] and A current, index 1 is skipped and index 2 matches. The
     * first check compares the volume index with the title's total issue count.
     */
    override fun hasNextIssue(): Boolean {
        var hasNextIssue = false
        var currentIssueIndex = mIssueListModels[mCurrentVolume]!!.indexOf(Engine.getInstance().currentIssueListModel)

        if (currentIssueIndex < Engine.getInstance().currentTitle.getListOfIssues().size) {
            currentIssueIndex++
            while (currentIssueIndex < mIssueListModels[mCurrentVolume]!!.size) {
                if (mIssueListModels[mCurrentVolume]!!.get(currentIssueIndex).getType() == IssueListModel.ISSUE_CONTENT) {
                    hasNextIssue = true
                    break
                }

                currentIssueIndex++
            }
        }

        return hasNextIssue
    }

    /**
     * Same scan as hasNextIssue, but it returns the entry it finds, or null when the volume has no
     * later issue.
     */
    override fun getNextIssue(): IssueListModel? {
        var currentIssueIndex = mIssueListModels[mCurrentVolume]!!.indexOf(Engine.getInstance().currentIssueListModel)

        if (currentIssueIndex < Engine.getInstance().currentTitle.getListOfIssues().size) {
            currentIssueIndex++
            while (currentIssueIndex < mIssueListModels[mCurrentVolume]!!.size) {
                if (mIssueListModels[mCurrentVolume]!!.get(currentIssueIndex).getType() == IssueListModel.ISSUE_CONTENT) {
                    return mIssueListModels[mCurrentVolume]!!.get(currentIssueIndex)
                }

                currentIssueIndex++
            }
        }

        return null
    }

    /**
     * The read list dialog takes the playlist state and current issue from Engine, so both are set
     * before it opens.
     */
    override fun didClickReadListForIssue(issue: Issue) {
        Engine.getInstance().currentPlaylistState = "issue"
        Engine.getInstance().currentIssue = issue
        ReadListDialogFragment.newInstance().show(supportFragmentManager, "dialog")
    }

    override fun addNewPlaylist() {
        // Opens the screen for creating a new read list.
        startActivity(Intent(this, NewReadListActivity::class.java))
    }

    internal fun onGetPremiumClick() {
        val fm = supportFragmentManager
        GetPremiumPopUpDialogFragment().show(fm, null)
    }

    /**
     * Opens the reader for a tapped issue and ignores taps that come within one second of the
     * previous one.
     */
    internal fun onReadIssueClick(issue: Issue?, position: Int) {
        // elapsedRealtime is monotonic, so changing the wall clock doesn't affect the one-second
        // gap.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Clears the shared list model and next-issue callbacks before the reader opens, so
        // navigation state from an earlier reading isn't reused.
        Engine.getInstance().currentIssueListModel = null
        Engine.getInstance().nextIssueCallbacks = null

        try {
            reloadPosition = position
        } catch (e: Exception) {

        }

        // Opened for a result, so that onActivityResult can refresh row reloadPosition.
        IssueReaderHelper.openIssueForResult(issue, this, MainFeedFragment.READ_ISSUE_REQUEST_CODE)
    }

    private fun moreClicked(tile : Title) {
        // The overflow dialog takes the title from Engine, so it is set first.
        Engine.getInstance().currentTitle = tile

        TitleOverflowDialogFragment().show(supportFragmentManager, null)
    }

    private fun updateQuickReadsUI(title : Title) {
        //Sets the appropriate image of the menu button based on the title
        //being in the library or not.
        if (LibraryUtils.isInLibrary(PowFolio.getAppContext(), title)) {
            findViewById<ImageView>(R.id.addToPlaylistButton).setImageDrawable(ContextCompat.getDrawable(PowFolio.getAppContext(), R.drawable.button_readlist_remove))
        } else {
            findViewById<ImageView>(R.id.addToPlaylistButton).setImageDrawable(ContextCompat.getDrawable(PowFolio.getAppContext(), R.drawable.button_readlist_add))
        }
    }

    /**
     * Adds the title to the user's library playlist or removes it, based on the local library
     * record, then updates the button. Uses the same one-second gap as onReadIssueClick.
     */
    private fun onQuickReadsClick(title : Title) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Finds the current user's playlist of type library, with its items and their nested
        // objects included.
        val query = ParseQuery.getQuery<Playlist>(Playlist::class.java)
        query.whereEqualTo("user", ParseUser.getCurrentUser())
        query.whereEqualTo("type", "library");

        query.include("playlistItems");
        query.include("playlistItems.publisher")
        query.include("playlistItems.title")
        query.include("playlistItems.title.genres")
        query.include("playlistItems.title.publisher")
        query.include("playlistItems.title.creator")
        query.include("playlistItems.issue")
        query.include("playlistItems.issue.title")
        query.include("playlistItems.title.title")
        query.include("playlistItems.title.title.age_rating")
        query.include("playlistItems.title.title.genres")
        query.include("playlistItems.title.title.publisher")
        query.include("playlistItems.title.title.creator")
        query.include("playlistItems.page")

        query.findInBackground(object : FindCallback<Playlist> {
            override fun done(playlists: List<Playlist>?, e: ParseException?) {
                // A query error does nothing: neither the server nor the local library changes.
                if (e == null) {
                    if (playlists != null && playlists.size > 0) {
                        // The add or remove choice comes from the local record, not from the
                        // fetched items.
                        if (LibraryUtils.isInLibrary(PowFolio.getAppContext(), title)) {
                            // Every item pointing at this title is deleted, so duplicates all go;
                            // items without a title are skipped. deleteEventually holds the delete
                            // until the network allows it.
                            for (playlistItem in playlists[0].getPlaylistItems()) {
                                if(playlistItem.getPlaylistItemTitle() == null) {
                                    continue;
                                }
                                if(playlistItem.getPlaylistItemTitle().objectId == title.objectId) {
                                    playlistItem.deleteEventually()
                                }
                            }

                            LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(), title, false)

                            updateQuickReadsUI(title)
                        } else {
                            val item = PlaylistItem()
                            item.setPlaylistItemTitle(title)
                            // Public read, with write granted to the current user;
                            // ParseUser.getCurrentUser must be non-null here.
                            val acl = ParseACL()
                            acl.setPublicReadAccess(true)
                            acl.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true)
                            item.setACL(acl)

                            // Only the first playlist returned is used.
                            playlists[0].addItemToPlaylist(item)
                            playlists[0].saveEventually()

                            // The local record changes right away, before the queued save reaches
                            // the server.
                            LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(), title, true)

                            updateQuickReadsUI(title)
                        }
                    } else {
                        // With no library playlist yet, one is created, named "LIBRARY" and owned
                        // by the user, with this title as its first item.
                        val playlist = Playlist()
                        playlist.setPlaylistName("library".toUpperCase())
                        playlist.setPlaylistUser(ParseUser.getCurrentUser())
                        playlist.setPlaylistType("library")

                        val acl = ParseACL();
                        acl.setPublicReadAccess(true);
                        acl.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true);

                        playlist.setACL(acl)

                        val item = PlaylistItem()
                        item.setPlaylistItemTitle(title)

                        val acl1 = ParseACL()
                        acl1.setPublicReadAccess(true)
                        acl1.setWriteAccess(ParseUser.getCurrentUser().getObjectId(), true)
                        item.setACL(acl1)


                        playlist.addItemToPlaylist(item)
                        playlist.saveEventually()

                        LibraryUtils.updateLocalLibrary(PowFolio.getAppContext(), title, true)

                        updateQuickReadsUI(title)
                    }
                }
            }
        })
    }

    private fun setExternalLink() {
        // Loads the external link only when the title has one, and its callback is handed this
        // activity.
        if (mCurrentTitle.getExternalLink() != null) {
            mCurrentTitle.getExternalLink().fetchIfNeededInBackground(TitleDetailsExternalLinkCallback<ExternalLink>(this))
        }
    }

    companion object {
        private const val TAG = "TitleDetailsActivity"
    }
}
