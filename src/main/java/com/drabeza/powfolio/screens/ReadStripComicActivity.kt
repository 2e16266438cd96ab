/*
 * Shows the current issue from Engine as a vertically scrolling strip in a RecyclerView, then
 * loads neighbouring issues into the same adapter in the background. onCreate wires the views
 * first, then the listeners, then init, which stops with a toast when Engine has no current issue.
 * The adapter reports taps, comment requests and page changes back to toggle, loadCommentsForIssue
 * and pageChanged. One Handler drives the top controls that hide on their own. Users who are not
 * subscribed get a MoPub banner once the SDK finishes initializing, and may be sent to the premium
 * ad screen as pages change; subscribed users have the banner hidden.
 */
package com.drabeza.powfolio.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.drabeza.powfolio.R
import com.drabeza.powfolio.adapters.StripIssuesAdapter
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.models.parse.Title
import com.drabeza.powfolio.models.parse.User
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.platform.PowFolio
import com.drabeza.powfolio.utils.Constants
import com.drabeza.powfolio.utils.PowFolioHelper
import com.drabeza.powfolio.utils.SubscriptionHelper
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubView
import com.parse.CountCallback
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser

import kotlinx.android.synthetic.main.activity_read_strip.*

class ReadStripComicActivity : BaseActivity() {

    // Assigned in init; because it is lateinit, reading it before then throws.
    private lateinit var mOpenIssuesSharedPreferences: SharedPreferences
    private var mTitleTextView: TextView? = null

    private var mCloseOpenedIssueImageButton: ImageButton? = null
    private var mToTitleTextView: TextView? = null
    private var mInterstitial: MoPubInterstitial? = null

    private var mTopControlsLayout: View? = null
    private var mMoPubBannerAdView: MoPubView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_strip)

        setToolbar()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.navigationBarColor = ContextCompat.getColor(this, R.color.reader_dark)
        }

        // findViews must run before initListeners and init, because both dereference the found
        // views with !!.
        findViews()
        initListeners()
        init()
    }

    // Created while the activity is constructed on the main thread, so every delayed runnable
    // below runs on the main looper and may touch views.
    private val mHideHandler = Handler()
    private val mHideRunnable = Runnable { hide() }
    // Posted by show to hide the controls again 2500 ms after they appear.
    private val mHidePart1Runnable = Runnable {
        mTopControlsLayout!!.visibility = View.GONE
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Starts the first auto-hide once creation is done: the controls are visible when the
        // reader opens and disappear after AUTO_HIDE_DELAY_MILLIS (3000 ms).
        delayedHide()
    }

    override fun onDestroy() {
        // The banner is released before super; the ?. call skips this when no banner view was
        // found.
        mMoPubBannerAdView?.destroy()
        super.onDestroy()
    }

    private fun init() {
        mOpenIssuesSharedPreferences = getSharedPreferences(Constants.getSharedPreferences("GraphiteOpenIssues"), Context.MODE_PRIVATE)
        // Engine holds the issue to read; when it is null there is nothing to show, so the
        // activity closes before loadViews, which reads the issue without null checks.
        val issue = Engine.getInstance().currentIssue

        if (issue == null) {
            Toast.makeText(this, R.string.error_loading_comic, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        loadViews()
        // Records the open together with the cached subscription flag and increments the user's
        // view counter, both only after the views have loaded.
        PowFolioHelper.setIssueWasOpened(issue, issue.title, SubscriptionHelper.checkCachedSubscriptionStatus(PowFolio.getAppContext()))
        PowFolioHelper.incrementUserIssuesViews()
    }

    private fun findViews() {
        mMoPubBannerAdView = findViewById(R.id.moPubBannedAdView)
        mTopControlsLayout = findViewById(R.id.fullscreen_content_controls)
        mToTitleTextView = findViewById(R.id.toTitleTextView)
        mCloseOpenedIssueImageButton = findViewById(R.id.closeImageButton)
        mTitleTextView = findViewById(com.graphite.graphitecomics.R.id.titleTextView)
    }

    private fun loadViews() {

        // The adapter's three lambdas route, in order, a tap on the strip, a request for an
        // issue's comments and a page change back into this activity.
        stripRecyclerView.layoutManager = LinearLayoutManager(this)
        stripRecyclerView.adapter = StripIssuesAdapter(this,
            {   toggle() },
            { issue -> loadCommentsForIssue(issue)},
            {   pageChanged() }
        )

        // Seeds the adapter with only the current issue, so something is shown before the network
        // calls return.
        val issue = mutableListOf<Issue>()
        val iss = Engine.getInstance().currentIssue
        issue.add(iss)
        (stripRecyclerView.adapter as StripIssuesAdapter).setIssues(issue)

        // get next issues
        PowFolioHelper.fetchNextIssuesFor(Engine.getInstance().currentIssue, 0, object: FindCallback<Issue>{
            // Previous issues are requested only after next issues arrive without error; if the
            // first query fails or returns null, the previous issues are never fetched.
            override fun done(nextIssues: MutableList<Issue>?, e: ParseException?) {
                if (e == null && nextIssues != null) {
                    (stripRecyclerView.adapter as StripIssuesAdapter).setIssues(nextIssues)
                    // get prev issues
                    PowFolioHelper.fetchPrevIssuesFor(Engine.getInstance().currentIssue, 0, object: FindCallback<Issue>{
                        override fun done(issues: MutableList<Issue>?, e: ParseException?) {
                            if (e == null && issues != null) {
                                (stripRecyclerView.adapter as StripIssuesAdapter).setPrevIssues(issues)
                            }
                        }
                    })
                }
            }
        })

        // Ads are set up only for users whose cached status is not subscribed; the banner becomes
        // visible in initSdkListener once the SDK reports that it is ready.
        if (!SubscriptionHelper.checkCachedSubscriptionStatus(this)) {
            val networkList = java.util.ArrayList<String>()
            networkList.add("com.mopub.mobileads.VungleRewardedVideo")

            val mediatedNetworks: MutableMap<String, String?> = HashMap()
            mediatedNetworks["npa"] = "1"

            val sdkConfiguration = SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID")
                .withLogLevel(MoPubLog.LogLevel.DEBUG)
                .withMediatedNetworkConfiguration(GooglePlayServicesAdapterConfiguration::class.java.name, mediatedNetworks)
                .withLegitimateInterestAllowed(false)
                .build()

            MoPub.initializeSdk(this, sdkConfiguration, initSdkListener())
        } else {
            mMoPubBannerAdView!!.visibility = View.GONE
        }
        // The title is fetched in the background if it is not loaded yet; on error the title text
        // stays as laid out.
        Engine.getInstance().currentIssue.title.fetchIfNeededInBackground<Title>(GetCallback { title, e -> if (e == null) mTitleTextView?.text = title.titleName })

        setUpSubscribed(Engine.getInstance().currentIssue)
    }

    private fun initListeners() {
        mCloseOpenedIssueImageButton!!.setOnClickListener { closeReader(false) }

        // When Engine has no next-issue callbacks, the link to TitleDetailsActivity is shown, and
        // tapping it finishes this reader after launching that screen; otherwise the link is made
        // INVISIBLE, which keeps its layout space.
        if (Engine.getInstance().nextIssueCallbacks == null) {
            mToTitleTextView!!.visibility = View.VISIBLE
            mToTitleTextView!!.setOnClickListener {
                val titlesActivityIntent = Intent(this, TitleDetailsActivity::class.java)
                startActivity(titlesActivityIntent)

                finish()
            }
        } else {
            mToTitleTextView!!.visibility = View.INVISIBLE
        }
    }

    private fun initSdkListener(): SdkInitializationListener {
        return object : SdkInitializationListener {
            override fun onInitializationFinished() {
                // Runs after MoPub initialization; the banner picks the tablet or phone ad unit
                // from checkIsTablet before loading.
                mMoPubBannerAdView!!.run {
                    visibility = View.VISIBLE
                    when (checkIsTablet()) {
                        true -> {
                            adUnitId = "YOUR_MOPUB_TABLET_AD_UNIT_ID"
                        }
                        false -> {
                            adUnitId = "YOUR_MOPUB_AD_UNIT_ID"
                        }
                    }
                    loadAd()
                }

                val orientation: Int = this@ReadStripComicActivity.getResources().getConfiguration().orientation
            }
        }
    }

    /* true on large and extra-large screens; picks the tablet ad unit */
    private fun checkIsTablet(): Boolean
    {
        // For example, SCREENLAYOUT_SIZE_NORMAL (2) gives false, while LARGE (3) and XLARGE (4)
        // give true; the infix and binds tighter than >=, so the mask is applied before the
        // comparison.
        return resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= 3
    }

    override fun setToolbar() {
        toolbar = findViewById(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            if (supportActionBar != null)
                // The toolbar's built-in title is suppressed; the issue's title name is written
                // into titleTextView instead.
                supportActionBar!!.setDisplayShowTitleEnabled(false)
            toolbar?.findViews()
        }
    }

    /**
     * Schedules a call to hide() in [AUTO_HIDE_DELAY_MILLIS] milliseconds,
     * canceling any previously scheduled calls.
     */
    private fun delayedHide() {
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, AUTO_HIDE_DELAY_MILLIS)
    }

    private fun hide() {
        mTopControlsLayout!!.visibility = View.GONE
    }

    private fun show() {
        // Controls shown by a tap stay up for UI_ANIMATION_DELAY_PART_1 (2500 ms); removing the
        // pending runnable first restarts that timer when show is called again.
        mHideHandler.removeCallbacks(mHidePart1Runnable)
        mHideHandler.postDelayed(mHidePart1Runnable, UI_ANIMATION_DELAY_PART_1.toLong())
        mTopControlsLayout!!.visibility = View.VISIBLE
    }

    fun closeReader(openNext: Boolean) {
        // The result is set before finish, so the caller receives RESULT_OK.
        closeActivityForResult()

        // The next issue is opened 2000 ms later through a new main-thread Handler, while this
        // reader finishes at once; the callback therefore runs after this activity is gone and
        // must not rely on it.
        if (openNext && Engine.getInstance().nextIssueCallbacks != null) {
            Handler().postDelayed(
                {
                    Engine.getInstance().nextIssueCallbacks.openNextIssue()
            }, 2000)
        }
        finish()
    }

    private fun closeActivityForResult() {
        // When this activity is hosted inside a parent activity, the result is set on the parent
        // so that the caller receives it.
        if (parent == null) {
            setResult(Activity.RESULT_OK)
        } else {
            parent.setResult(Activity.RESULT_OK)
        }
    }

    fun toggle() {
        // Called from the adapter on a tap: visible controls hide at once, and hidden ones appear
        // and hide again later through show.
        if (mTopControlsLayout!!.visibility == View.VISIBLE) {
            hide()
        } else {
            show()
        }
    }

    private fun pageChanged() {
        // Subscribers skip this; for other users, shouldShowFullScreenAd uses the user's
        // pages-viewed count to decide whether this page change opens the premium ad screen.
        if (!SubscriptionHelper.checkCachedSubscriptionStatus(this)) {
            val user = ParseUser.getCurrentUser() as User
            if (PowFolioHelper.shouldShowFullScreenAd(user.getPagesViewed(), applicationContext)) {
                val premiumIntent = Intent(this, PremiumAdActivity::class.java)
                startActivity(premiumIntent)
            }
        }
    }

    private fun loadCommentsForIssue(issue: Issue) {
        // The tapped issue replaces Engine's shared current issue before the comments screen
        // starts; the intent itself carries only the COMMENTS_ISSUE marker under "commentsFor".
        Engine.getInstance().currentIssue = issue
        val commentsIntent = Intent(this, CommentsActivity::class.java)
        commentsIntent.putExtra(
            "commentsFor",
            CommentsActivity.COMMENTS_ISSUE
        )
        startActivity(commentsIntent)
    }


    private fun setUpSubscribed(issue: Issue) {
        // Captured by the callback and by both click listeners, so it tracks the latest state the
        // user chose.
        var isSubscribed = false

        // Both labels start hidden, so neither shows a wrong state while an uncached status is
        // being fetched.
        subscribeTextView.visibility = View.GONE
        subscribedTextView.visibility = View.GONE

        // A cached answer is applied right away; otherwise the server count is awaited, and any
        // count above zero means subscribed.
        if (PowFolioHelper.checkIsCachedSubscribedTitle(this, issue.title)) {
            isSubscribed = PowFolioHelper.getCacheIsSubscribedTitle(issue.title, this)
            if (isSubscribed) {
                subscribeTextView.visibility = View.GONE
                subscribedTextView.visibility = View.VISIBLE
            } else
            {
                subscribeTextView.visibility = View.VISIBLE
                subscribedTextView.visibility = View.GONE
            }
        } else {
            PowFolioHelper.getIsSubscribedTitle(issue.title, object : CountCallback {
                override fun done(i: Int, e: ParseException?) {
                    if (i > 0) {
                        isSubscribed = true
                        subscribeTextView?.visibility = View.GONE
                        subscribedTextView?.visibility = View.VISIBLE
                    }
                    else {
                        isSubscribed = false
                        subscribeTextView?.visibility = View.VISIBLE
                        subscribedTextView?.visibility = View.GONE
                    }
                }
            })
        }
        // Each tap passes the new state to setSubscribedTitle and then swaps which label is
        // visible.
        subscribeTextView.setOnClickListener {
            isSubscribed = true
            PowFolioHelper.setSubscribedTitle(issue.title, isSubscribed, PowFolio.getAppContext())
            subscribeTextView.visibility = View.GONE
            subscribedTextView.visibility = View.VISIBLE
        }
        subscribedTextView.setOnClickListener {
            isSubscribed = false
            PowFolioHelper.setSubscribedTitle(issue.title, isSubscribed, PowFolio.getAppContext())
            subscribeTextView.visibility = View.VISIBLE
            subscribedTextView.visibility = View.GONE
        }
    }

    companion object {
        /**
         * The number of milliseconds to wait before hiding the top controls.
         */
        private val AUTO_HIDE_DELAY_MILLIS: Long = 3000

        const val TAG = "ReadWebComicActivity"

        /**
         * Delay before the top controls are hidden again after being shown.
         */
        private val UI_ANIMATION_DELAY_PART_1 = 2500
    }
}
