/*
 * Shows the titles of one genre in a grid, with the genre id and name taken from Intent extras.
 * onCreate runs loadViews, which wires the adapter callbacks, sets up the grid and starts a
 * background Parse query for the genre's titles. The query is filtered by category, active date,
 * age rating, language and region. The result is kept in mTitlesList, and sortTitles re-sorts that
 * list in place whenever a tab is selected. Each click handler stores the chosen Title in
 * Engine.getInstance().currentTitle before opening the detail screen, the reader or the overflow
 * dialog, so the next screen gets the title through that shared singleton rather than through the
 * Intent.
 */
package com.drabeza.powfolio.screens

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drabeza.powfolio.R
import com.drabeza.powfolio.adapters.TitlesListAdapter
import com.drabeza.powfolio.fragments.TitleOverflowDialogFragment
import com.drabeza.powfolio.models.parse.Genre
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.models.parse.Title
import com.drabeza.powfolio.models.parse.User
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.utils.IssueReaderHelper
import com.drabeza.powfolio.utils.ParseQueryHelper
import com.drabeza.powfolio.utils.PowFolioHelper
import com.drabeza.powfolio.utils.StringUtil
import com.drabeza.powfolio.utils.Utils
import com.google.android.material.tabs.TabLayout
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import kotlinx.android.synthetic.main.activity_genre_titles.*
import java.util.Calendar
import java.util.Collections

class GenreTitlesActivity : BaseActivity() {
    private lateinit var mGenreName: String
    private lateinit var mGenreId: String
    private lateinit var mGenreRecyclerAdapter: TitlesListAdapter
    /**
     * Starts as an empty list and is replaced only by a successful query, so a tab change before
     * loading finishes sorts nothing.
     */
    private var mTitlesList: List<Title> = listOf()
    private lateinit var mGridLayoutManager: GridLayoutManager

    companion object {
        const val GENRE_ID = "genreId"
        const val GENRE_NAME = "genreName"

        /**
         * Values match TabLayout positions, because onTabSelected passes tab.position directly:
         * tab 0 is trending, tab 1 is A to Z and tab 2 is latest.
         */
        const val SORT_TRENDING = 0
        const val SORT_A_TO_Z = 1
        const val SORT_LATEST = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must be set before setToolbar and loadViews, which use views from this
        // layout.
        setContentView(R.layout.activity_genre_titles)
        setToolbar()

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        loadViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadViews() {
        // Both extras are required, because !! throws if the launching Intent leaves either out.
        mGenreName = intent.getStringExtra(GENRE_NAME)!!
        mGenreId = intent.getStringExtra(GENRE_ID)!!
        // The second callback is an empty lambda, so that adapter action does nothing on this
        // screen.
        mGenreRecyclerAdapter = TitlesListAdapter(::openTitleDetails, { }, ::readNowClicked, ::moreClicked)

        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        mGridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.genre_recycler_view_columns), RecyclerView.VERTICAL, false)
        genreRecyclerView.layoutManager = mGridLayoutManager
        genreRecyclerView.adapter = mGenreRecyclerAdapter

        toolbar.title = mGenreName
        title = " $mGenreName "

        // The first result is shown in trending order, because the query callback calls
        // sortTitles(SORT_TRENDING).
        loadGenreTitles()

        genreTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reselecting the active tab is ignored, so the list is not sorted again.
            override fun onTabReselected(tab: TabLayout.Tab) { }

            override fun onTabUnselected(tab: TabLayout.Tab) { }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // A position above 2 matches no sort branch and only scrolls the list to the top.
                sortTitles(tab.position)
            }

        })
    }

    private fun openTitleDetails(title: Title) {
        val intent = Intent(this, TitleDetailsActivity::class.java)
        // The Intent carries no extras, so Engine's currentTitle must be set before startActivity.
        Engine.getInstance().currentTitle = title
        startActivity(intent)
    }

    private fun readNowClicked(title: Title) {
        // On success with at least one Issue, the first Issue and the title go into Engine before
        // the reader opens. An error, a null list or an empty list shows a toast instead.
        PowFolioHelper.loadIssues(title, 1, object: FindCallback<Issue> {
            override fun done(results: MutableList<Issue>?, e: ParseException?) {
                if (e == null && results != null && results.size > 0) {
                    Engine.getInstance().currentIssue = results[0]
                    Engine.getInstance().currentTitle = title
                    IssueReaderHelper.openIssue(results[0], this@GenreTitlesActivity)
                } else {
                    Toast.makeText(this@GenreTitlesActivity, R.string.error_loading_comic, Toast.LENGTH_LONG).show()
                }
            }

        })
    }

    private fun moreClicked(tile: Title) {
        // The dialog gets the title only through Engine's currentTitle, so this must happen before
        // show.
        Engine.getInstance().currentTitle = tile
        val dialog = TitleOverflowDialogFragment()
        dialog.show(this@GenreTitlesActivity.supportFragmentManager, null)
    }

    private fun loadGenreTitles() {
        // With no genre id, nothing is queried, the list stays empty and the progress bar is never
        // shown.
        if (StringUtil.isNullOrEmpty(mGenreId)) {
            return
        }

        val query = ParseQuery.getQuery<Title>(Title::class.java)
        // The nested query matches Title rows whose genres field points to the Genre with this
        // objectId.
        val genreQuery = ParseQuery.getQuery<Genre>(Genre::class.java)
        genreQuery.whereEqualTo("objectId", mGenreId)
        query.whereMatchesQuery("genres", genreQuery)
        query.whereMatchesQuery("categories", ParseQueryHelper.getCategoryQuery(false))
        query.include("genres")
        query.include("publisher")
        query.include("creator")
        query.include("categories")
        val calendar = Calendar.getInstance()
        // Only titles whose active_date is earlier than the moment of the query are returned.
        query.whereLessThan("active_date", calendar.time)
        query.whereContainedIn("age_rating", User.getMaxAgeRatingsForCurrentUser())
        val userLanguages = User.getLanguagesForCurrentUser()
        // With no languages for the user, the language filter is skipped and titles in any
        // language match.
        if (userLanguages != null && userLanguages.isNotEmpty()) {
            query.whereContainedIn("languages", userLanguages)
        }
        // The server order matches the trending sort that the callback applies anyway.
        query.orderByDescending("effectivePageViews")
        ParseQueryHelper.addRegionLocksToQuery(query)

        progressBar.visibility = View.VISIBLE
        query.findInBackground(object: FindCallback<Title> {
            override fun done(titlesList: MutableList<Title>?, e: ParseException?) {
                if (e == null && titlesList != null) {
                    mTitlesList = titlesList
                    sortTitles(SORT_TRENDING)
                }
                // The progress bar is hidden on failure too; a failed query leaves the previous
                // list unchanged.
                progressBar.visibility = View.GONE
            }
        })
    }

    private fun sortTitles(sortType: Int) {
        when (sortType) {
            SORT_TRENDING -> {
                // The !! operators assume the list holds no null elements; views are compared in
                // descending order, most viewed first.
                Collections.sort(mTitlesList) { o1: Title?,
                                                o2: Title? ->
                    Utils.compareIntDesc(o1!!.effectivePageViews, o2!!.effectivePageViews)
                }

                mGenreRecyclerAdapter.setData(mTitlesList, showNumber = true, showAlphabet = false)
            }
            SORT_A_TO_Z -> {
                // Kotlin String.compareTo is case-sensitive, so "apple" sorts after "Zebra".
                Collections.sort(mTitlesList) { o1: Title?,
                                   o2: Title? ->
                    o1!!.titleName.compareTo(o2!!.titleName)
                }

                mGenreRecyclerAdapter.setData(mTitlesList, showNumber = false, showAlphabet = true)
            }
            SORT_LATEST -> {
                // o2 is compared with o1, so the most recently updated title comes first.
                Collections.sort(mTitlesList) { o1: Title?,
                                                o2: Title? ->
                    o2!!.updatedAt.compareTo(o1!!.updatedAt)
                }

                mGenreRecyclerAdapter.setData(mTitlesList, showNumber = true, showAlphabet = false)
            }
        }

        // Every re-sort jumps back to the top, so the first item after a tab change is the first
        // item of the new order.
        genreRecyclerView.scrollToPosition(0)
    }

}
