/*
 * Runs the app's main screen, where a side drawer and a bottom navigation bar swap five tab
 * fragments in and out of the mainContent container. The last chosen tab is saved to shared
 * preferences, so the next launch reopens it. onCreate first binds the views with findViews and
 * then calls loadViews, which restores a fragment and wires the listeners; loadViews runs again
 * whenever the local age-rating broadcast arrives. Every tab change goes through replaceFragment,
 * which reuses the fragment already registered under that tab's tag. In the background,
 * verifyPurchase checks the user's Parse Subscription and, if it has expired, reports recent Play
 * Billing subscription purchases to a cloud function.
 */
package com.drabeza.powfolio.screens

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.drabeza.powfolio.R
import com.drabeza.powfolio.fragments.ActivityFeedFragment
import com.drabeza.powfolio.fragments.FirstPopUpDialogFragment
import com.drabeza.powfolio.fragments.HotAndNewFragment
import com.drabeza.powfolio.fragments.MainFeedFragment
import com.drabeza.powfolio.fragments.MyWorldFragment
import com.drabeza.powfolio.fragments.PlaylistsFragment
import com.drabeza.powfolio.models.parse.Subscription
import com.drabeza.powfolio.models.parse.User
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.platform.PowFolio
import com.drabeza.powfolio.platform.messages.RefreshFeedMessage
import com.drabeza.powfolio.utils.ProfileImageUtil
import com.drabeza.powfolio.utils.StringUtil
import com.drabeza.powfolio.utils.SubscriptionHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.parse.FindCallback
import com.parse.FunctionCallback
import com.parse.ParseAnonymousUtils
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser

import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

/**
 * Serves as the listener for the drawer menu and also for the billing client built in
 * verifyPurchase, which is why it implements both interfaces.
 */
class GraphiteMainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener,
        PurchasesUpdatedListener {
    /**
     * The first back press on the comics tab sets this flag, and a posted runnable clears it 2000
     * ms later; a second press while it is still true exits.
     */
    private var doubleBackToExitPressedOnce: Boolean = false

    /**
     * Holds the fragment last committed by replaceFragment and stays null until the first commit.
     * replaceFragment compares against it by identity, and onResume checks it to restore the
     * main-tab toolbar.
     */
    private var currentFragment: Fragment? = null
    private lateinit var mNavigationView: NavigationView
    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mBottomNavigationView: BottomNavigationView
    /**
     * Assigned only on the launch where the first-time dialog is actually shown, so it stays
     * uninitialized on most runs.
     */
    private lateinit var mFirstTimeDialog: FirstPopUpDialogFragment
    /**
     * Set inside loadViews, so every load*Fragment call and replaceFragment must run after
     * loadViews has run at least once.
     */
    private lateinit var fragmentManager: FragmentManager

    /**
     * Registered in onCreate and unregistered in onDestroy. The only action it handles reruns all
     * of loadViews, which also redraws the drawer's age-rating icon from the current user.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent, a null action or any other action string falls through and does
            // nothing.
            intent?.action?.let {
                when (it) {
                    BROADCAST_CHANGE_AGE_RATING -> {
                        loadViews()
                    }
                }
            }
        }
    }
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Order matters here: findViews must run before loadViews, because loadViews dereferences the
     * lateinit views that findViews assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pow_folio_main)

        setToolbar()

        findViews()
        loadViews()

        // The extra defaults to false, so the welcome alert appears only when the launching intent
        // sets it explicitly.
        if (intent.getBooleanExtra("userLoggedIn", false)) {
            val alertDialog = AlertDialog.Builder(this).create()

            with(alertDialog)
            {
                // The alert's only button just dismisses it.
                setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), { dialogInterface, which -> dismiss() })
                setTitle(context.getString(R.string.welcome_message))
                show()
            }
        }

        showFirstTimeDialog()

        // Returns at once; its callbacks finish later and may call loadComicsFragment after the
        // screen is already showing.
        verifyPurchase()

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(broadCastReceiver, IntentFilter(BROADCAST_CHANGE_AGE_RATING))

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)


    }

    /**
     * Returning from another activity while the main feed is current reapplies the transparent
     * toolbar, the search icon and the saved tab, without replacing the fragment.
     */
    override fun onResume() {
        super.onResume()
        if (currentFragment is MainFeedFragment) {
            setToTransparent()
            setLastTab(TAG_FRAGMENT_MAIN)
            findViewById<ImageView>(R.id.appBarIconImageView).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.appBarIconImageView).setImageResource(R.drawable.menu_icon_search)
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
        super.onDestroy()
    }

    /**
     * Does nothing if the cached status check passes. Otherwise it queries the user's Subscription
     * rows; a query error or an empty result ends the check silently.
     */
    private fun verifyPurchase() {
        if (!SubscriptionHelper.checkCachedSubscriptionStatus(this)) {
            val query = ParseQuery.getQuery(Subscription::class.java)
            query.whereEqualTo("user", ParseUser.getCurrentUser())
            query.findInBackground(FindCallback<Subscription> { subscriptions, e ->
                if (e == null) {
                    // The query sets no ordering, so when there are several rows the one used is
                    // whichever comes back first.
                    if (subscriptions.size > 0) {
                        val subscription = subscriptions[0]
                        val currentDate = Date()
                        // When the stored expiry is before now, Play Billing is consulted; a
                        // still-valid row goes to the else branch below.
                        if (subscription.subscriptionValidUntil < currentDate) {
                            // The activity itself is the purchases listener, and its
                            // onPurchasesUpdated only logs.
                            val billingClient = BillingClient.newBuilder(this@GraphiteMainActivity).setListener(this).build()
                            billingClient.startConnection(object : BillingClientStateListener {
                                override fun onBillingSetupFinished(responseCode: Int) {
                                    // Any response code other than OK ends the check with no
                                    // retry.
                                    if (responseCode == BillingClient.BillingResponse.OK) {
                                        val queryresult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                                        if (queryresult.purchasesList.size > 0) {
                                            val purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                                            val purchases = purchaseResult.getPurchasesList()
                                            for (purchase in purchases) {
                                                // toDays truncates. For example, a purchase made 34
                                                // days and 23 hours ago gives 34 and passes, while
                                                // one made exactly 35 days ago gives 35 and is
                                                // skipped.
                                                val diff = currentDate.time - purchase.purchaseTime
                                                if (TimeUnit.MILLISECONDS.toDays(diff) < 35) {
                                                    // The duration and source are sent as fixed strings,
                                                    // whatever SKU the purchase is for.
                                                    val parameters = HashMap<String, Any>()
                                                    val user = ParseUser.getCurrentUser()
                                                    parameters["userId"] = user.objectId
                                                    parameters["subscription_duration"] = "monthly"
                                                    parameters["subscription_source"] = "google_play"
                                                    parameters["subscription_receipt_token"] = purchase.purchaseToken
                                                    parameters["subscription_purchase_date"] = Date(purchase.purchaseTime)

                                                    // Each qualifying purchase makes its own cloud call,
                                                    // so two recent purchases give two calls and two
                                                    // reloads of the comics tab.
                                                    ParseCloud.callFunctionInBackground<Any>("UpdateSubscription", parameters, object : FunctionCallback<Any> {
                                                        override fun done(`object`: Any?, e: ParseException?) {
                                                            // Runs whether or not the cloud call failed; it
                                                            // refreshes the status and passes a Runnable that
                                                            // reloads the comics tab.
                                                            SubscriptionHelper.getSubscriptionStatus(PowFolio.getAppContext(), Runnable { this@GraphiteMainActivity.loadComicsFragment() })
                                                        }
                                                    })
                                                }
                                            }
                                        }
                                    }
                                }

                                override fun onBillingServiceDisconnected() {

                                }
                            })

                        } else {
                            // A subscription that is still valid only refreshes the status; with a
                            // null callback, no UI reload follows.
                            SubscriptionHelper.getSubscriptionStatus(this@GraphiteMainActivity, null)
                        }
                    }
                }
            })
        }
    }

    /**
     * Shown only to anonymous-linked users who have never had the dialog. The flag is written
     * right after show(), so closing the dialog at once still counts as seen.
     */
    private fun showFirstTimeDialog() {
        val settings = getSharedPreferences("GraphiteGeneralStuff", Context.MODE_PRIVATE)
        if (!settings.getBoolean("welcomeScreenSkipped", false) && ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            // This local value shadows the class property fragmentManager and reads
            // supportFragmentManager directly.
            val fragmentManager = this.supportFragmentManager
            //first time dialog
            mFirstTimeDialog = FirstPopUpDialogFragment()
            mFirstTimeDialog.show(fragmentManager, null)
            settings.edit().putBoolean("welcomeScreenSkipped", true).apply()
        }
    }

    /**
     * Back is handled in three stages: close an open drawer, otherwise jump to the comics tab,
     * otherwise apply the double-press exit. For example, presses at 0 s and 1.5 s exit, while
     * presses at 0 s and 2.5 s each count as a first press.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            if (mBottomNavigationView.selectedItemId != R.id.comicTab) {
                // Changing the selected item fires the bottom bar's listener, and that listener
                // loads the comics fragment.
                mBottomNavigationView.selectedItemId = R.id.comicTab
            } else {
                // The toast appears on every back press on the comics tab, including the press
                // that exits.
                Toast.makeText(this, R.string.back_to_exit, Toast.LENGTH_SHORT).show()

                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed()
                    return
                }

                this.doubleBackToExitPressedOnce = true

                // The Handler is created on the main thread, so the reset runs on the main looper
                // after two seconds.
                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            }
        }
    }

    private fun findViews() {
        mNavigationView = findViewById(R.id.nav_view)
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mBottomNavigationView = findViewById(R.id.bottom_navigation)
    }

    /**
     * Wires the drawer, restores a tab fragment, installs the bottom-bar listener and sets up the
     * drawer's search and rating. Because it is also rerun on the age-rating broadcast, each step
     * is written to tolerate running twice.
     */
    @SuppressLint("RestrictedApi")
    private fun loadViews() {

        mNavigationView.setCheckedItem(R.id.nav_home)

        mNavigationView.setNavigationItemSelectedListener(this)
        mNavigationView.itemIconTintList = null

        // Each call creates a new toggle and installs it as the drawer listener.
        val toggle = ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        mDrawerLayout.setDrawerListener(toggle)
        toggle.syncState()

        fragmentManager = supportFragmentManager
        // A main fragment found under its tag is shown again. Otherwise the saved tab is restored.
        val mainFragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_MAIN)

        if(mainFragment == null){
            // getlastTab falls back to the main tag. A saved value matching none of the branches
            // loads no fragment.
            val lastTab = getlastTab()
            lastTab?.let {
                when(it){
                    TAG_FRAGMENT_ACTIVITY -> {
                        loadNotificationsFragment()
                        // The selected item is set after the fragment loads. On the first call the
                        // bottom listener is not installed yet, so this only moves the highlight;
                        // on a rerun the earlier listener reloads the same tag, which
                        // replaceFragment ignores because it is the same instance.
                        mBottomNavigationView.selectedItemId = R.id.activityTab
                    }
                    TAG_FRAGMENT_MAIN -> {
                        loadComicsFragment()
                        mBottomNavigationView.selectedItemId = R.id.comicTab
                    }
                    TAG_FRAGMENT_HOTANDNEW -> {
                        loadHotAndNewFragment()
                        mBottomNavigationView.selectedItemId = R.id.hotNewTab
                    }
                    TAG_FRAGMENT_MYWORLD -> {
                        loadMyWorldFragment()
                        mBottomNavigationView.selectedItemId = R.id.myWorldTab
                    }
                    TAG_FRAGMENT_DISCOVERY -> {
                        loadDiscoveryFragment()
                        mBottomNavigationView.selectedItemId = R.id.discoverTab
                    }
                }
            }
        }else{
            replaceFragment(mainFragment, TAG_FRAGMENT_MAIN)
        }

        // Every tab change starts by clearing the toolbar title and hiding both toolbar images,
        // then lets the loader set its own chrome. Returning true marks the item selected, even
        // for unmatched ids.
        mBottomNavigationView.setOnNavigationItemSelectedListener(object: BottomNavigationView.OnNavigationItemSelectedListener{

            override fun onNavigationItemSelected(item: MenuItem): Boolean {

                toolbar.title = ""
                toolbar.appLogoImageView.visibility = View.GONE
                toolbar.graphyImageView.visibility = View.GONE

                when(item.itemId){
                    R.id.activityTab -> {
                        loadNotificationsFragment()
                    }
                    R.id.comicTab ->{
                        loadComicsFragment()
                    }

                    R.id.discoverTab ->{
                        loadDiscoveryFragment()
                    }

                    R.id.hotNewTab ->{
                        loadHotAndNewFragment()
                    }
                    R.id.myWorldTab ->{
                        loadMyWorldFragment()
                    }
                    else -> {}
                }
                return true
            }

        })

        setUpDrawerSearch()

        setUpDrawerRating()

        setUpBarIcon()
    }

    /**
     * The click handler reads the saved tab at click time, not currentFragment. Only the main tab
     * opens search; every other loader sets the icon INVISIBLE, and those branches do nothing.
     */
    private fun setUpBarIcon() {
        findViewById<ImageView>(R.id.appBarIconImageView).setOnClickListener(object: View.OnClickListener {
            override  fun onClick(v: View?) {
                val lastTab = getlastTab()
                lastTab?.let {
                    when(it){
                        TAG_FRAGMENT_ACTIVITY -> {

                        }
                        TAG_FRAGMENT_MAIN -> {

                            val intent = Intent(this@GraphiteMainActivity, SearchActivity::class.java)
                            startActivity(intent)
                        }
                        TAG_FRAGMENT_HOTANDNEW -> {

                        }
                        TAG_FRAGMENT_MYWORLD -> {

                        }
                        TAG_FRAGMENT_DISCOVERY -> {

                        }
                    }
                }
            }
        })
    }

    /**
     * Internal because verifyPurchase's callback also calls it. It reuses a tagged main fragment
     * if there is one, then sets the transparent toolbar and the visible search icon.
     */
    internal fun loadComicsFragment() {
        val mainFragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_MAIN) ?: MainFeedFragment.newInstance()
        replaceFragment(mainFragment, TAG_FRAGMENT_MAIN)
        setToTransparent()
        setLastTab(TAG_FRAGMENT_MAIN)
        findViewById<ImageView>(R.id.appBarIconImageView).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.appBarIconImageView).setImageResource(R.drawable.menu_icon_search)
    }

    /**
     * The discovery tag holds a PlaylistsFragment.
     */
    private fun loadDiscoveryFragment() {
        val discoveryFragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_DISCOVERY) ?: PlaylistsFragment.newInstance()
        replaceFragment(discoveryFragment, TAG_FRAGMENT_DISCOVERY)
        setToColor(true)
        toolbar.setTitle(R.string.discover)
        setLastTab(TAG_FRAGMENT_DISCOVERY)
        findViewById<ImageView>(R.id.appBarIconImageView).visibility = View.INVISIBLE
    }

    /**
     * The activity tag holds an ActivityFeedFragment.
     */
    private fun loadNotificationsFragment() {
        val activityFragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_ACTIVITY) ?: ActivityFeedFragment.newInstance()
        replaceFragment(activityFragment, TAG_FRAGMENT_ACTIVITY)
        toolbar.setTitle(R.string.notifications)
        setToColor(true)
        setLastTab(TAG_FRAGMENT_ACTIVITY)
        findViewById<ImageView>(R.id.appBarIconImageView).visibility = View.INVISIBLE
    }

    private fun loadHotAndNewFragment() {
        // The constructor argument applies only when a new instance is made; a reused fragment
        // keeps whatever argument it was created with.
        val hotAndNewFragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_HOTANDNEW) ?: HotAndNewFragment.newInstance("StateTrendingTop50")
        replaceFragment(hotAndNewFragment, TAG_FRAGMENT_HOTANDNEW)
        toolbar.setTitle(R.string.hot_and_new)
        setToColor(true)
        setLastTab(TAG_FRAGMENT_HOTANDNEW)
        findViewById<ImageView>(R.id.appBarIconImageView).visibility = View.INVISIBLE
    }

    /**
     * Sets no title, so when reached from the bottom bar the toolbar keeps the empty title set by
     * that listener.
     */
    private fun loadMyWorldFragment() {
        val myWorldFragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_MYWORLD) ?: MyWorldFragment.newInstance()
        replaceFragment(myWorldFragment, TAG_FRAGMENT_MYWORLD)
        setToColor(true)
        setLastTab(TAG_FRAGMENT_MYWORLD)
        findViewById<ImageView>(R.id.appBarIconImageView).visibility = View.INVISIBLE
    }

    private fun setUpDrawerSearch() {


        // The header's text view acts as a button that opens SearchActivity rather than taking
        // text input.
        mNavigationView.getHeaderView(0).findViewById<TextView>(R.id.menuSearchEditText).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@GraphiteMainActivity, SearchActivity::class.java)
                startActivity(intent)
            }
        })

    }

    /**
     * Reads the rating from the current user, which must be a User instance for the cast to
     * succeed. A null or empty value defaults to "PA", and a value matching none of the five cases
     * leaves the image unchanged.
     */
    private fun setUpDrawerRating() {
        val menu = mNavigationView.menu
        val settings = menu.findItem(R.id.nav_settings)
        // The cast throws if the settings item's action view is not a ConstraintLayout.
        val cl = settings.actionView as ConstraintLayout

        val ratingImageView = cl.findViewById<ImageView>(R.id.settingRatingImageView)
        //get rating from User Parse object
        var ageRating = (ParseUser.getCurrentUser() as User).maxAgeRating
        val equate = StringUtil.isNullOrEmpty(ageRating)
        if (equate)
        //default to PA
            ageRating = "PA"

        ageRating?.let {
            when(it){
                "A" -> {
                    ratingImageView.setImageResource(R.drawable.title_age_rating_a)
                }
                "T" -> {
                    ratingImageView.setImageResource(R.drawable.title_age_rating_t)
                }
                "MA" -> {
                    ratingImageView.setImageResource(R.drawable.title_age_rating_ma)
                }
                "PA" -> {
                    ratingImageView.setImageResource(R.drawable.title_age_rating_pg)
                }
                "T+" -> {
                    ratingImageView.setImageResource(R.drawable.title_age_rating_tplus)
                }
            }
        }
    }

    /**
     * Branches are tested in order against the fragment currently in mainContent. Any RESULT_OK
     * not caught by the first three branches falls into the final settings-return branch. For
     * example, settings returning RESULT_OK while MyWorld is shown skips the third branch because
     * of the request-code check and reaches the last one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val fragment = supportFragmentManager.findFragmentById(R.id.mainContent)

        if (requestCode == MainFeedFragment.READ_ISSUE_REQUEST_CODE && fragment is MainFeedFragment) {
            // the main feed needs no reload here
        } else if(requestCode == MainFeedFragment.READ_ISSUE_REQUEST_CODE && fragment is MyWorldFragment){
            fragment.reloadForSelectedTab()
        }else if (resultCode == Activity.RESULT_OK && requestCode != MainFeedFragment.SETTINGS_REQUEST_CODE && fragment is MyWorldFragment) {
            // The profile image helper is taken from the MyWorld fragment; if it is null, the
            // camera and gallery results are dropped.
            val profileImageUtil = fragment.mProfileImageUtil
            if (profileImageUtil != null) {
                if (requestCode == ProfileImageUtil.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                    profileImageUtil.setPic()
                }

                if (requestCode == ProfileImageUtil.RESULT_LOAD_IMAGE) {
                    data?.let {
                        profileImageUtil.saveImageFromIntent(data)
                    }
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            //return back from settings screen
            mBottomNavigationView.selectedItemId = R.id.comicTab
            // Setting the comics tab above has already triggered a load through the bottom
            // listener, so this replace usually finds the same instance and commits nothing.
            var mainFragment: Fragment? = fragmentManager.findFragmentByTag(TAG_FRAGMENT_MAIN)
            if (mainFragment == null) {
                mainFragment = MainFeedFragment.newInstance()
            }
            replaceFragment(mainFragment!!, TAG_FRAGMENT_MAIN)
            // commitAllowingStateLoss is asynchronous, so pending transactions are flushed first;
            // otherwise the tag lookup below could return null and the cast would throw.
            fragmentManager.executePendingTransactions()
            val temp = fragmentManager.findFragmentByTag(TAG_FRAGMENT_MAIN) as MainFeedFragment
            temp.loadMainFeedTitles(true)
        }
    }

    /**
     * Each category item sets Engine's category and empties its cached title list before switching
     * to the comics tab and posting RefreshFeedMessage, so the feed reloads from an empty list.
     * The drawer closes afterwards for every item.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.nav_upload -> {
                val intent = Intent(this, PublishersActivity::class.java)
                intent.putExtra("type", PublishersActivity.TYPE_UPLOAD)
                startActivity(intent)
            }

            R.id.nav_home -> {
                Engine.getInstance().currentCategory = "all"
                Engine.getInstance().mainFeedTitlesList.clear()
                mBottomNavigationView.selectedItemId = R.id.comicTab
                EventBus.getDefault().post(RefreshFeedMessage())
            }

            R.id.nav_genres -> {
                val intent = Intent(this, GenreListActivity::class.java)
                startActivity(intent)
            }

            R.id.nav_home_graphics -> {
                Engine.getInstance().currentCategory = "comic"
                Engine.getInstance().mainFeedTitlesList.clear()
                mBottomNavigationView.selectedItemId = R.id.comicTab
                EventBus.getDefault().post(RefreshFeedMessage())
            }

            R.id.nav_home_manga -> {
                Engine.getInstance().currentCategory = "manga"
                Engine.getInstance().mainFeedTitlesList.clear()
                mBottomNavigationView.selectedItemId = R.id.comicTab
                EventBus.getDefault().post(RefreshFeedMessage())
            }

            R.id.nav_home_webcomics -> {
                Engine.getInstance().currentCategory = "webcomic"
                Engine.getInstance().mainFeedTitlesList.clear()
                mBottomNavigationView.selectedItemId = R.id.comicTab
                EventBus.getDefault().post(RefreshFeedMessage())
            }

            R.id.nav_home_webtoons -> {
                Engine.getInstance().currentCategory = "webtoon"
                Engine.getInstance().mainFeedTitlesList.clear()
                mBottomNavigationView.selectedItemId = R.id.comicTab
                EventBus.getDefault().post(RefreshFeedMessage())
            }

            R.id.nav_publishers -> {
                val intent = Intent(this, PublishersActivity::class.java)
                intent.putExtra("type", PublishersActivity.TYPE_PUBLISHERS)
                startActivity(intent)
            }

            R.id.nav_settings -> {
                //a RESULT_OK return reloads the main feed data
                startActivityForResult(Intent(this, SettingsActivity::class.java), MainFeedFragment.SETTINGS_REQUEST_CODE)
            }

            R.id.nav_quick_reads -> {
                Engine.getInstance().currentPlaylist = null
                startActivity(Intent(this, PlaylistDetailActivity::class.java))
            }
        }

        // Runs for every item, including those that start another activity.
        val temp = findViewById<DrawerLayout>(R.id.drawer_layout)
        temp?.closeDrawer(GravityCompat.START)

        return true
    }

    /**
     * Skips a commit when the same instance is already current. Because commitAllowingStateLoss
     * does not throw after state is saved, it is usable from async callbacks such as the billing
     * flow, but such a change can be lost on restore. currentFragment is updated before the
     * transaction actually executes.
     */
    private fun replaceFragment(fragment: Fragment, tag: String) {
        if (fragment !== currentFragment) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.mainContent, fragment, tag)
                    .commitAllowingStateLoss()

            currentFragment = fragment
        }
    }

    /**
     * Uses the same preferences file as the first-time dialog flag; apply() writes asynchronously.
     */
    private fun setLastTab(tab:String){
        getSharedPreferences("GraphiteGeneralStuff", Context.MODE_PRIVATE).edit().putString("lastTab", tab).apply()
    }

    private fun getlastTab():String?{
        return getSharedPreferences("GraphiteGeneralStuff", Context.MODE_PRIVATE).getString("lastTab", TAG_FRAGMENT_MAIN)
    }

    /**
     * This activity only queries purchases and never starts a purchase flow, so updates are only
     * logged.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        Log.d("onPurchasesUpdated", "$responseCode, $purchases")
    }

    /**
     * The tags serve both as fragment manager tags and as the saved lastTab values, so changing
     * one breaks restoring a previously saved tab.
     */
    companion object {
        private const val TAG_FRAGMENT_HOTANDNEW = "hotAndNewFragment"
        private const val TAG_FRAGMENT_MAIN = "mainFragment"
        private const val TAG_FRAGMENT_MYWORLD = "myWorldFragment"
        private const val TAG_FRAGMENT_DISCOVERY = "discoveryFragment"
        private const val TAG_FRAGMENT_ACTIVITY = "activityFragment"

        /**
         * Public so that other screens can send the broadcast that refreshes this screen after the
         * age rating changes.
         */
        const val BROADCAST_CHANGE_AGE_RATING = "broadcastChangeAgeRating"
    }
}
