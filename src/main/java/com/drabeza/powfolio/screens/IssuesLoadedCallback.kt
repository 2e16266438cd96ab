/*
 * Handles the result of the query for a title's issues and stores it on TitleDetailsActivity to
 * build the issue grid. On success with a non-empty list, it derives the volume list and a
 * per-volume map of issue models. It then picks the first volume and adds an info tab. It also
 * wires a grid RecyclerView to a TitleIssuesAdapter whose three click lambdas call back into the
 * activity. Finally it sets the read-now button to open the first issue of the current volume. The
 * progress indicator is hidden in every case, including errors and empty results.
 */
package com.drabeza.powfolio.screens

import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drabeza.powfolio.R
import com.drabeza.powfolio.adapters.TitleIssuesAdapter
import com.drabeza.powfolio.fragments.MainFeedFragment
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.utils.IssueReaderHelper
import com.drabeza.powfolio.utils.PowFolioHelper
import com.drabeza.powfolio.widget.GraphyProgressBar
import com.google.android.material.tabs.TabLayout
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject

class IssuesLoadedCallback<T : ParseObject>(val activity: TitleDetailsActivity) : FindCallback<Issue>
{
    override fun done(issues: List<Issue>?, e: ParseException?)
    {
        /***** get all issues for current title *****/
        if (e == null && issues != null && issues.isNotEmpty())
        {
            activity.mIssueList = issues

            // Both derivations read the "IssueSorting" preference, defaulting to true, so volume
            // order and issue order follow the same setting.
            activity.mListVolumes = PowFolioHelper.getListVolumesForTitle(issues, activity.mGeneralSharedPreferences!!.getBoolean
            ("IssueSorting", true), true)
            activity.mIssueListModels = PowFolioHelper.sortIssueList(issues, activity.mCurrentTitle, activity.mGeneralSharedPreferences!!.getBoolean
            ("IssueSorting", true),
                    true, activity.findViewById<TabLayout>(R.id.tabbedLayout), activity)

            //As default we take first volume
            if (activity.mListVolumes.isNotEmpty())
            {
                // The first volume chooses which issue list the adapter shows at start.
                activity.mCurrentVolume = activity.mListVolumes[0]
                // Added after sortIssueList has run, so it follows any tabs in the layout at that
                // point.
                activity.findViewById<TabLayout>(R.id.tabbedLayout).addTab(activity.findViewById<TabLayout>(R.id.tabbedLayout).newTab().setText(R.string.info))

                activity.mGridLayoutManager = GridLayoutManager(activity.applicationContext, activity.resources.getInteger(R.integer
                        .genre_recycler_view_columns))

                activity.findViewById<RecyclerView>(R.id.issuesRecyclerView).layoutManager = activity.mGridLayoutManager

                activity.mTitleIssuesAdapter = TitleIssuesAdapter(activity, { issueListModel, position -> activity.onReadIssueClick(issueListModel
                , position)},
                        { activity.onGetPremiumClick() }, { issueListModel -> activity.onMoreIssueClick(issueListModel) })
                // The !! throws if the map has no entry for the chosen volume.
                activity.mTitleIssuesAdapter!!.setData(activity.mIssueListModels[activity.mCurrentVolume]!!)

                activity.findViewById<RecyclerView>(R.id.issuesRecyclerView).adapter = activity.mTitleIssuesAdapter

                //init read now button to open currently viewed volume first issue
                activity.findViewById<Button>(R.id.readNowButton).setOnClickListener {
                    // The check counts volumes in the map, and the reads below take element 0 of
                    // the current volume's list, so that list must hold at least one model.
                    // mCurrentVolume is read at click time, so the button follows whichever volume
                    // is current then.
                    if (activity.mIssueListModels.size > 0) {
                        Engine.getInstance().currentIssue = activity.mIssueListModels[activity.mCurrentVolume]!![0].issue
                        Engine.getInstance().currentIssueListModel = activity.mIssueListModels[activity.mCurrentVolume]!![0]
                        // Zero marks the volume's first issue as the one being read.
                        activity.reloadPosition = 0
                        // Opened for a result with MainFeedFragment's read-issue request code.
                        IssueReaderHelper.openIssueForResult(activity.mIssueListModels[activity.mCurrentVolume]!![0].issue, activity, MainFeedFragment.READ_ISSUE_REQUEST_CODE)
                    }
                }

            }
        }
        /***** get all issues for current title - ends *****/

        activity.findViewById<GraphyProgressBar>(R.id.progressBarIndicator).visibility = View.GONE
    }
}
