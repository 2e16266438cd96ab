/*
 * Builds the closing screen of the comic reader for the issue held in Engine's currentIssue. The
 * screen shows the cover, the like count and like toggle, a pinned comment, three comments per
 * sort tab, the next issue or a premium prompt, the subscribe state, recommended titles and an
 * optional external link banner. onViewCreated copies the issue into mCurrentIssue and calls
 * loadViews, which sets the synchronous parts and starts every Parse request; each callback then
 * updates its own views when its reply arrives, so replies can land in any order. Like and
 * subscribe state come from PowFolioHelper's local cache when present and from the server
 * otherwise. The chosen title or issue is handed to other screens through Engine's shared
 * currentTitle and currentIssue.
 */
package com.drabeza.powfolio.fragments

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drabeza.powfolio.R
import com.drabeza.powfolio.adapters.CommentsAdapter
import com.drabeza.powfolio.adapters.TitlesListAdapter
import com.drabeza.powfolio.models.parse.Comment
import com.drabeza.powfolio.models.parse.ExternalLink
import com.drabeza.powfolio.models.parse.Issue
import com.drabeza.powfolio.models.parse.Playlist
import com.drabeza.powfolio.models.parse.Title
import com.drabeza.powfolio.models.parse.User
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.platform.PowFolio
import com.drabeza.powfolio.screens.CommentsActivity
import com.drabeza.powfolio.screens.PurchasesActivity
import com.drabeza.powfolio.screens.TitleDetailsActivity
import com.drabeza.powfolio.screens.WelcomeActivity
import com.drabeza.powfolio.utils.IssueReaderHelper
import com.drabeza.powfolio.utils.PlaylistHelper
import com.drabeza.powfolio.utils.PowFolioHelper
import com.drabeza.powfolio.utils.StringUtil
import com.drabeza.powfolio.utils.SubscriptionHelper
import com.drabeza.powfolio.widget.CustomItemDecoration
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.parse.CountCallback
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.GetDataCallback
import com.parse.ParseAnonymousUtils
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.ui.widget.ParseImageView
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

/**
 * Created with no arguments through newInstance. Every field below is filled in loadViews, and the
 * private setup methods are called from loadViews or from listeners and callbacks it installs, so
 * they can rely on mCurrentIssue being set.
 */
class FinalPageFragment : Fragment() {

    /* Settings */
    private val MIN_LIKES_SHOW = -1
    /* End Settings */

    internal lateinit var mCurrentIssue: Issue
    /**
     * Subscription state for the issue's title. setUpSubscribed sets it from the cache or the
     * server, and its two label listeners flip it and pass it to
     * PowFolioHelper.setSubscribedTitle.
     */
    private var mSubscribed: Boolean = false
    /**
     * Whether the current user likes this issue, as last read from the cache or server or as
     * toggled in likeIssue. It picks the icon and decides whether likeIssue adds or removes one
     * from the count.
     */
    private var liked: Boolean = false
    /**
     * Like count, loaded from the server; likeIssue moves it by one on each like or unlike and
     * shows it. For example, a server count of 5 shows 6 after a like and 5 again after the unlike.
     */
    private var likeCount: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_compled_comic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both a shared current issue and an attached context are required. Without them no view
        // is filled, and the fragment keeps the bare inflated layout with no listeners.
        if (Engine.getInstance().currentIssue != null && context != null) {
            mCurrentIssue = Engine.getInstance().currentIssue
            loadViews()
        }
    }

    /**
     * Fills the page in a fixed order and starts each async Parse request along the way. The
     * synchronous steps use requireView(), which is safe because onViewCreated has just produced
     * the view. The callbacks use view?. instead, because the view can be destroyed before a reply
     * returns; a gone view makes them skip their updates. This method must run only after
     * mCurrentIssue is assigned.
     */
    private fun loadViews() {
        //setup layout touch listener - to toggle reader controls
        view?.findViewById<ConstraintLayout>(R.id.completedComicLayout)?.let {
            // Tapping blank space on the page runs the reader's shared toggle. With no callback
            // registered in Engine the tap does nothing.
            it.setOnClickListener {
                if (Engine.getInstance().viewPagerControlCallbacks != null)
                    Engine.getInstance().viewPagerControlCallbacks.toggle()
            }
        }

        //load cover image
        Picasso.with(context)
                .load(mCurrentIssue.thumbFile.url)
                .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                .into(requireView().findViewById<ImageView>(R.id.issueInfoCoverImageView))

        // The count is reset and hidden until the server replies. Only the callback reveals the
        // text, so a failed request leaves it hidden.
        likeCount = 0
        requireView().findViewById<TextView>(R.id.likesTextView).visibility = View.INVISIBLE
        PowFolioHelper.getLikesForIssue(mCurrentIssue, object : CountCallback {
            override fun done(likes: Int, e: ParseException?) {
                if (e == null) {
                    // With MIN_LIKES_SHOW at -1, a reply of 0 shows 0 and a reply of 12 shows 12.
                    // The server value also replaces likeCount, overwriting any change a tap made
                    // before the reply arrived.
                    if (likes > MIN_LIKES_SHOW) {
                        val s = likes.toString()
                        likeCount = likes

                        view?.findViewById<TextView>(R.id.likesTextView)?.let {
                            it.visibility = View.VISIBLE
                            it.text = s
                        }
                    }
                }
            }
        })

        //input button as not liked - reset
        requireView().findViewById<ImageView>(R.id.likeImageView).isEnabled = false
        // The icon stays disabled until the liked state is known, so a tap cannot toggle from a
        // guessed value. The cached branch enables it at once; the server branch enables it only
        // inside its callback.
        liked = false
        // The cached answer is used when checkIsCachedIssueLike reports one. Otherwise the server
        // is asked and its answer is cached at the end of the callback, so later openings of this
        // screen take this branch.
        if (PowFolioHelper.checkIsCachedIssueLike(context)) {
            requireView().findViewById<ImageView>(R.id.likeImageView).isEnabled = true
            if (PowFolioHelper.getCacheIsLikedIssue(mCurrentIssue, context)) {
                liked = true;
                requireView().findViewById<ImageView>(R.id.likeImageView).setImageResource(R.drawable.complete_comic_icon_liked)
            } else {
                liked = false;
                requireView().findViewById<ImageView>(R.id.likeImageView).setImageResource(R.drawable.complete_comic_icon_like)
            }
        } else {
            PowFolioHelper.getIsLikedForIssue(mCurrentIssue, object : CountCallback {
                // Here likeCount is the callback's own parameter, the server's count of this
                // user's likes on this issue, and it hides the field of the same name. Any value
                // above zero means liked, and the field is left untouched.
                override fun done(likeCount: Int, e: ParseException?) {
                    view?.findViewById<ImageView>(R.id.likeImageView)?.let {
                        it.isEnabled = true
                        if (likeCount > 0) {
                            liked = true
                            it.setImageResource(R.drawable.complete_comic_icon_liked)
                        } else {
                            liked = false
                            it.setImageResource(R.drawable.complete_comic_icon_like)
                        }
                    }

                    // Caching runs after the icon update and outside the view check, so it happens
                    // even when the view is already gone. In that case liked still holds the false
                    // it was reset to before the request.
                    PowFolioHelper.cacheIsLikedIssue(liked, mCurrentIssue, context)

                }
            })
        }

        //setup like issue
        requireView().findViewById<ImageView>(R.id.likeImageView).setOnClickListener {
            // Each tap flips the state, icon and count at once through likeIssue, without waiting
            // for a server reply.
            likeIssue()
        }

        //setup open comments tab click
        requireView().findViewById<ImageView>(R.id.commentsImageView).setOnClickListener {
            loadCommentsForIssue()
        }

        //setup share button
        requireView().findViewById<ImageView>(R.id.shareImageView).setOnClickListener { onShareClicked() }

        // The comment is fetched first and then its author. commentUser and profileImage are read
        // only inside these callbacks, after each fetch has completed.
        if(mCurrentIssue.pinnedComment != null) {
            mCurrentIssue.pinnedComment.fetchIfNeededInBackground(object : GetCallback<Comment> {
                override fun done(comment: Comment?, e: ParseException?) {
                    // A failed fetch or a missing comment returns early and leaves the pinned
                    // block as laid out; it is not hidden.
                    if (e != null || comment == null) return
                    val commentUser = comment.commentUser
                    commentUser.fetchIfNeededInBackground(object : GetCallback<User> {
                        override fun done(usr: User?, e: ParseException?) {
                            // The author is read through commentUser, not through the usr
                            // argument, and the error argument is not checked.
                            if (commentUser.profileImage != null) {
                                view?.findViewById<CircleImageView>(R.id.profileImageView)?.let {
                                    // The image is resized to 150 by 150 and then center-cropped,
                                    // so it fills the round view without distortion. Without a
                                    // profile image the default drawable is set directly.
                                    Picasso.with(PowFolio.getAppContext())
                                            .load(commentUser.profileImage!!.url)
                                            .placeholder(R.drawable.user_image_default)
                                            .resize(150, 150)
                                            .centerCrop()
                                            .into(it)
                                }
                            } else {
                                view?.findViewById<CircleImageView>(R.id.profileImageView)?.let {
                                    it.setImageResource(R.drawable.user_image_default)
                                }
                            }

                            view?.findViewById<TextView>(R.id.userNameTextView)?.let {
                                it.text = commentUser.username
                            }
                        }

                    })


                    // The comment text is set as soon as the comment arrives, without waiting for
                    // the author fetch started just above.
                    view?.findViewById<TextView>(R.id.commentTextView)?.let {
                        it.text = comment.comment
                    }
                }
            })
        } else {
            // With no pinned comment the whole block is removed from the layout, and loadComments
            // skips its exclusion filter.
            requireView().findViewById<ConstraintLayout>(R.id.pinnedComment).visibility = View.GONE
        }

        // Assumes a current ParseUser exists and is a User, and a null user makes this cast throw.
        // Anonymous users can also be current, which is why setUpGetPremiumThis checks for them.
        val userLoggedIn = ParseUser.getCurrentUser() as User

        if (userLoggedIn.profileImage != null) {
            // This uses the same 150 by 150 center crop as the pinned author's image. Without a
            // profile image the default drawable is set directly.
            Picasso.with(PowFolio.getAppContext())
                    .load(userLoggedIn.profileImage!!.url)
                    .placeholder(R.drawable.user_image_default)
                    .resize(150, 150)
                    .centerCrop()
                    .into(requireView().findViewById<CircleImageView>(R.id.userProfileImageView))
        } else {
            requireView().findViewById<CircleImageView>(R.id.userProfileImageView).setImageResource(R.drawable.user_image_default)
        }

        // Neither the reply area nor the comment field takes input on this page; both open the
        // full comments screen, like the comments icon does.
        requireView().findViewById<ConstraintLayout>(R.id.replyCTA).setOnClickListener {
            loadCommentsForIssue()
        }

        requireView().findViewById<TextView>(R.id.leaveCommentEditText).setOnClickListener {
            loadCommentsForIssue()
        }

        // Tab position 0 is loaded up front. Later tab changes reload through the listener below,
        // while reselecting a tab does nothing.
        loadComments(0)

        // The selected tab's position is passed straight to loadComments as its sort choice.
        requireView().findViewById<TabLayout>(R.id.commentsTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                loadComments(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        //get and load recommended titles
        getRecommendedTitles()

        //show feedback form
        PowFolioHelper.showFeedbackForm(context)

        //setup title
        mCurrentIssue.title.fetchIfNeededInBackground(object : GetCallback<Title> {
            // Only the title name comes from this fetch. A failed fetch leaves the title text as
            // laid out.
            override fun done(title: Title?, e: ParseException?) {
                if (e != null || title == null) return
                view?.findViewById<TextView>(R.id.issueInfoTitleNameTextView)?.let {
                    it.text = title.titleName
                }
            }

        })
        //set issue name
        view?.findViewById<TextView>(R.id.issueInfoIssueNameTextView)?.let {
            // The label is a #, numberToString, a space and issueName. For example, if
            // numberToString is 3 and issueName is Origins, the label reads #3 Origins.
            it.text = "#" + mCurrentIssue.numberToString + " " + mCurrentIssue.issueName
        }

        //setup next comic
        setUpNextIssue()

        //setup get premium (this comic)
        setUpGetPremiumThis(mCurrentIssue)

        //setup subscribe label
        setUpSubscribed()

        //setup external link
        setUpExternalLink()
    }

    /**
     * Shares a plain-text link built from a fixed prefix, the i/ path segment and the issue's
     * objectId. The subject names the issue and its title. titleName is read directly from
     * mCurrentIssue.title, so the subject depends on the title fetch started in loadViews.
     */
    private fun onShareClicked() {
        // With three plain %s placeholders the result is just the pieces joined in order. For
        // example, an objectId of abc123 ends the link with i/abc123.
        val text = String.format(Locale.getDefault(), "%s%s%s", "https://comics.example/", "i/", mCurrentIssue.objectId)

        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"

        val share = String.format(Locale.getDefault(), "Check out (%s) from (%s) in Inkwell.", mCurrentIssue.issueName, mCurrentIssue.title.titleName)
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, share)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
        // createChooser shows the app picker every time instead of a default share target, titled
        // from a string resource.
        requireContext().startActivity(Intent.createChooser(sharingIntent, requireContext().getString(R.string.share_this_title)))
    }

    /**
     * Asks for the single issue after the current one. With none, the single-cover block replaces
     * the next-issue covers and the swipe hint is hidden. With one, its cover and label fill the
     * next-issue block. In both cases setUpGetPremiumThis runs last, so a gated issue can hide the
     * cover blocks that were just shown.
     */
    private fun setUpNextIssue() {
        PowFolioHelper.fetchNextIssuesFor(mCurrentIssue, 1, object : FindCallback<Issue> {
            override fun done(objects: List<Issue>, e: ParseException?) {
                // On error nothing changes, and the layouts keep whatever loadViews and the first
                // setUpGetPremiumThis call set.
                if (e == null) {

                    // No following issue exists: show only the current cover and hide the swipe
                    // hint, since there is nothing to swipe to.
                    if (objects.isEmpty()) {
                        view?.findViewById<ConstraintLayout>(R.id.nextIssueCoversLayout)?.let {
                            it.visibility = View.GONE
                        }
                        view?.findViewById<ConstraintLayout>(R.id.singleIssueCoversLayout)?.let {
                            it.visibility = View.VISIBLE
                        }
                        //Gone
                        view?.findViewById<ConstraintLayout>(R.id.swipeNextLayout)?.let {
                            it.visibility = View.GONE
                        }
                        //show get premium CTA
                        setUpGetPremiumThis(mCurrentIssue)
                    } else {
                        view?.findViewById<ConstraintLayout>(R.id.nextIssueCoversLayout)?.let {
                            it.visibility = View.VISIBLE
                        }
                        view?.findViewById<ConstraintLayout>(R.id.singleIssueCoversLayout)?.let {
                            it.visibility = View.GONE
                        }
                        view?.findViewById<ImageView>(R.id.nextIssueCoverImageView)?.let {
                            Picasso.with(context)
                                    .load(objects[0].thumbFile.url)
                                    .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                                    .into(it)
                        }
                        view?.findViewById<TextView>(R.id.nextIssueNameTextView)?.let {
                            it.text = "#" + objects[0].numberToString + " " + objects[0].issueName
                        }
                        //Visible
                        view?.findViewById<ConstraintLayout>(R.id.swipeNextLayout)?.let {
                            it.visibility = View.VISIBLE
                        }


                        // This checks the next issue's access rule, not the current one's. Worked
                        // case: the current issue has no rule, the next has preview, and no
                        // subscription is cached. The premium block then appears and the
                        // next-issue covers set visible just above are hidden again.
                        setUpGetPremiumThis(objects[0])
                    }
                }
            }
        })
    }

    /**
     * Starts with all three subscribe views hidden, so nothing shows before the state is known. It
     * then shows either the subscribe prompt, or the subscribed label with its check. The cached
     * state is used when present and the server count otherwise. The two labels also act as the
     * toggle buttons.
     */
    private fun setUpSubscribed() {
        requireView().findViewById<TextView>(R.id.subscribeTextView).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.subscribedTextView).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.subscribedImageView).visibility = View.GONE
        mSubscribed = false

        // The cache lookup is per title, keyed through PowFolioHelper by mCurrentIssue.title.
        if (PowFolioHelper.checkIsCachedSubscribedTitle(context, mCurrentIssue.title)) {
            if (PowFolioHelper.getCacheIsSubscribedTitle(mCurrentIssue.title, context)) {
                mSubscribed = true
                //Button
                requireView().findViewById<TextView>(R.id.subscribeTextView).visibility = View.GONE
                //Text View
                requireView().findViewById<TextView>(R.id.subscribedTextView).visibility = View.VISIBLE
                //Check
                requireView().findViewById<ImageView>(R.id.subscribedImageView).visibility = View.VISIBLE

            } else {
                mSubscribed = false
                //Button
                requireView().findViewById<TextView>(R.id.subscribeTextView).visibility = View.VISIBLE
                //Text View
                requireView().findViewById<TextView>(R.id.subscribedTextView).visibility = View.GONE
                //Check
                requireView().findViewById<ImageView>(R.id.subscribedImageView).visibility = View.GONE
            }
        } else {
            PowFolioHelper.getIsSubscribedTitle(mCurrentIssue.title, object : CountCallback {
                override fun done(likeCount: Int, e: ParseException?) {
                    // likeCount here is the server's subscription count for this title, and any
                    // value above zero means subscribed. The error argument is not checked, and
                    // unlike the like query this answer is not written to the cache here.
                    if (likeCount > 0) {
                        mSubscribed = true
                        //Button
                        view?.findViewById<TextView>(R.id.subscribeTextView)?.let {
                            it.visibility = View.GONE
                        }
                        //Text View
                        view?.findViewById<TextView>(R.id.subscribedTextView)?.let {
                            it.visibility = View.VISIBLE
                        }
                        //Check
                        view?.findViewById<ImageView>(R.id.subscribedImageView)?.let {
                            it.visibility = View.VISIBLE
                        }

                    } else {
                        mSubscribed = false
                        //Button
                        view?.findViewById<TextView>(R.id.subscribeTextView)?.let {
                            it.visibility = View.VISIBLE
                        }
                        //Text View
                        view?.findViewById<TextView>(R.id.subscribedTextView)?.let {
                            it.visibility = View.GONE
                        }
                        //Check
                        view?.findViewById<ImageView>(R.id.subscribedImageView)?.let {
                            it.visibility = View.GONE
                        }
                    }


                }
            })
        }

        //setup subscribe button
        requireView().findViewById<TextView>(R.id.subscribeTextView).setOnClickListener {
            // Tapping subscribe flips the state at once and stores it through PowFolioHelper with
            // the application context. The views are swapped without waiting for any reply.
            mSubscribed = true
            PowFolioHelper.setSubscribedTitle(mCurrentIssue.title, mSubscribed, PowFolio.getAppContext())
            //Button
            requireView().findViewById<TextView>(R.id.subscribeTextView).visibility = View.GONE
            //Text View
            requireView().findViewById<TextView>(R.id.subscribedTextView).visibility = View.VISIBLE
            //Check
            requireView().findViewById<ImageView>(R.id.subscribedImageView).visibility = View.VISIBLE

        }

        //setup subscribed button
        requireView().findViewById<TextView>(R.id.subscribedTextView).setOnClickListener {
            // The subscribed label acts as unsubscribe, mirroring the listener above: the state
            // becomes false, is stored, and the prompt returns.
            mSubscribed = false
            PowFolioHelper.setSubscribedTitle(mCurrentIssue.title, mSubscribed, PowFolio.getAppContext())
            //Button
            requireView().findViewById<TextView>(R.id.subscribeTextView).visibility = View.VISIBLE
            //Text View
            requireView().findViewById<TextView>(R.id.subscribedTextView).visibility = View.GONE
            //Check
            requireView().findViewById<ImageView>(R.id.subscribedImageView).visibility = View.GONE
        }


    }

    /**
     * Decides whether the premium prompt replaces the next-issue area for the given issue. No
     * access rule hides the prompt, and so does a gated rule when a subscription is cached. A
     * gated rule without one shows the prompt, hides both cover blocks and the swipe hint, and
     * points the buy button by account type. Any other rule value changes nothing. loadViews calls
     * this for the current issue, and the next-issue callback calls it again, so the later call's
     * changes land on top.
     */
    private fun setUpGetPremiumThis(issue: Issue?) {
        // A null issue leaves every view unchanged.
        if (issue == null)
            return

        if (issue.accessRule == null) {
            view?.findViewById<ConstraintLayout>(R.id.premiumLayout)?.let {
                it.visibility = View.GONE
            }
        } else if (issue.accessRule == "preview" ||
                issue.accessRule == "active_subscription" ||
                issue.accessRule == "active_subscription_or_preview") {
            // Only the cached subscription status is consulted; no server check is made here.
            if (SubscriptionHelper.checkCachedSubscriptionStatus(PowFolio.getAppContext())) {
                //Gone
                view?.findViewById<ConstraintLayout>(R.id.premiumLayout)?.let {
                    it.visibility = View.GONE
                }
            } else {
                //Visible
                view?.findViewById<ConstraintLayout>(R.id.premiumLayout)?.let {
                    it.visibility = View.VISIBLE
                }
                //Gone
                view?.findViewById<ConstraintLayout>(R.id.nextIssueCoversLayout)?.let {
                    it.visibility = View.GONE
                }
                view?.findViewById<ConstraintLayout>(R.id.singleIssueCoversLayout)?.let {
                    it.visibility = View.GONE
                }
                //Gone
                view?.findViewById<ConstraintLayout>(R.id.swipeNextLayout)?.let {
                    it.visibility = View.GONE
                }
                //Show the Current Issue
                view?.findViewById<TextView>(R.id.previewIssueNameTextView)?.let {
                    // The preview always shows mCurrentIssue's number, name and cover, even when
                    // the gating rule came from the next issue.
                    it.text = "#" + mCurrentIssue.numberToString + " " + mCurrentIssue.issueName
                }
                view?.findViewById<ImageView>(R.id.previewCoverImageView)?.let {
                    Picasso.with(context)
                            .load(mCurrentIssue.thumbFile.url)
                            .placeholder(R.drawable.image_not_loaded_placeholder_overlay)
                            .into(it)
                }


                //Take to onBoarding
                if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    view?.findViewById<MaterialButton>(R.id.getPremiumButton)?.let {
                        it.setOnClickListener {
                            val intent = Intent(context, WelcomeActivity::class.java)
                            requireContext().startActivity(intent)
                        }
                    }
                } else {
                    //Take to buy premium
                    view?.findViewById<MaterialButton>(R.id.getPremiumButton)?.let {
                        it.setOnClickListener {
                            val intent = Intent(context, PurchasesActivity::class.java)
                            requireContext().startActivity(intent)
                        }
                    }
                }
            }
        }

    }


    /**
     * Opens the comments screen in issue mode at page 0. The Intent names the mode and page but
     * not the issue itself.
     */
    private fun loadCommentsForIssue() {
        val ri = Intent(context, CommentsActivity::class.java)
        ri.putExtra("commentsFor", CommentsActivity.COMMENTS_ISSUE)
        ri.putExtra("commentsPageNo", 0)
        requireContext().startActivity(ri)
    }

    /**
     * Loads up to three comments for the issue into the inline list. i is the tab position: 0
     * orders by createdAt, newest first, and any other tab orders by voteTotal, highest first. The
     * pinned comment is excluded so it is not listed twice, and include fetches each author in the
     * same query.
     */
    private fun loadComments(i: Int) {
        val allPostsQuery = ParseQuery.getQuery(Comment::class.java)

        allPostsQuery.whereEqualTo("issue", mCurrentIssue)

        if (mCurrentIssue.pinnedComment != null) {
            allPostsQuery.whereNotEqualTo("objectId", mCurrentIssue.pinnedComment!!.objectId)
        }

        allPostsQuery.include("user")

        if (i == 0) {
            allPostsQuery.orderByDescending("createdAt")
        } else {
            allPostsQuery.orderByDescending("voteTotal")
        }

        // CACHE_THEN_NETWORK can call the callback twice, first with the cached result and then
        // with the server's, so everything in it must tolerate running again. A cached result
        // older than maxCacheAge is not used.
        allPostsQuery.cachePolicy = ParseQuery.CachePolicy.CACHE_THEN_NETWORK
        allPostsQuery.maxCacheAge = 86400000L //cache data for 1 day

        allPostsQuery.limit = 3 //only three comments on this page.

        allPostsQuery.findInBackground(object : FindCallback<Comment> {
            override fun done(`object`: List<Comment>?, e: ParseException?) {
                // The context check skips results that arrive after the fragment has been
                // detached.
                if (e == null && context != null) {

                    if (`object` != null) {
                        // Each delivery builds a new adapter over the returned list and attaches
                        // it with a vertical layout manager.
                        val c = CommentsAdapter(context, `object`)
                        val lm = LinearLayoutManager(context)
                        val dividerItemDecoration = CustomItemDecoration(context, R.drawable.divider)
                        requireView().findViewById<RecyclerView>(R.id.commentsRV).addItemDecoration(dividerItemDecoration)
                        requireView().findViewById<RecyclerView>(R.id.commentsRV).layoutManager = lm
                        requireView().findViewById<RecyclerView>(R.id.commentsRV).adapter = c

                        // An empty result hides the sort tabs, and nothing in this class makes
                        // them visible again.
                        if (`object`.isEmpty()) {
                            requireView().findViewById<TabLayout>(R.id.commentsTabLayout).visibility = View.GONE
                        }

                        // The number shown is the size of this page, so it is at most the limit of
                        // three.
                        requireView().findViewById<TextView>(R.id.commentsTextView).text = `object`.size.toString()

                    }
                }
            }
        })
    }

    /**
     * Flips liked, stores it through PowFolioHelper.setIsLikedIssue, then moves the displayed
     * count by one and swaps the icon. If this runs before the count request returns, likeCount is
     * still 0, so a like writes 1 into text that is still hidden; the server reply later replaces
     * it.
     */
    private fun likeIssue() {
        liked = !liked
        PowFolioHelper.setIsLikedIssue(mCurrentIssue, liked, context)

        if (liked) {
            // The count is changed before it is shown, so the text always matches likeCount after
            // a tap.
            if (likeCount > MIN_LIKES_SHOW)
                requireView().findViewById<TextView>(R.id.likesTextView).text = (++likeCount).toString()

            requireView().findViewById<ImageView>(R.id.likeImageView).setImageResource(R.drawable.complete_comic_icon_liked)
        } else {
            if (likeCount > MIN_LIKES_SHOW)
                requireView().findViewById<TextView>(R.id.likesTextView).text = (--likeCount).toString()

            requireView().findViewById<ImageView>(R.id.likeImageView).setImageResource(R.drawable.complete_comic_icon_like)
        }
    }

    /**
     * Shows a styled link banner when the issue's title has an external link. The title is
     * fetched, then the link. Default styling is applied first. Then the icon, text color,
     * background color and label each come from the link's own field when set, and otherwise from
     * which known host substring the url contains. The substrings are checked in a fixed order and
     * the first match wins.
     */
    private fun setUpExternalLink() {
        mCurrentIssue.title.fetchIfNeededInBackground(object : GetCallback<ParseObject> {
            // The fetched object arrives as link but is not used; the title is read again through
            // mCurrentIssue.title. A fetch error leaves the banner as laid out.
            override fun done(link: ParseObject?, e: ParseException?) {
                if (e != null) return
                if (mCurrentIssue.title.externalLink != null) {
                    mCurrentIssue.title.externalLink!!.fetchIfNeededInBackground(object : GetCallback<ExternalLink> {
                        override fun done(link: ExternalLink?, e: ParseException?) {
                            if (e == null) {
                                if (link != null) {
                                    // Defaults come before any per-link field: the banner is
                                    // visible with a generic label, a chevron icon, a fixed
                                    // background color and white text, and the icon and background
                                    // image are fully transparent. Every later step only overrides
                                    // these.
                                    view?.findViewById<ConstraintLayout>(R.id.externalLinkLayout)?.let {
                                        it.visibility = View.VISIBLE
                                    }
                                    view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                        it.text = context!!.getString(R.string.discover_more_about_this_title)
                                    }
                                    view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                        it.setImageResource(R.drawable.external_link_icon_chevron)
                                    }
                                    view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                        it.alpha = 0f
                                    }
                                    view?.findViewById<ConstraintLayout>(R.id.externalLinkLayout)?.let {
                                        it.setBackgroundColor(Color.parseColor("#0074FF"))
                                    }
                                    view?.findViewById<ParseImageView>(R.id.externalLinkBG)?.let {
                                        it.alpha = 0f
                                    }
                                    view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                        it.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                                    }
                                    var url = link.url
                                    val parseFile = link.icon
                                    // An uploaded icon wins over host matching. It stays
                                    // transparent until its download callback runs, which sets
                                    // alpha to 1 whatever its error argument.
                                    if (parseFile != null) {
                                        view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                            it.setParseFile(parseFile)
                                        }
                                        view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                            it.loadInBackground(object : GetDataCallback {
                                                override fun done(data: ByteArray?, e: ParseException?) {
                                                    view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.alpha = 1f
                                                }
                                            })
                                        }
                                    } else {
                                        // Matching uses contains on the whole url, so a host name
                                        // anywhere in it counts. With no match the chevron stays
                                        // and is still revealed by the alpha below. With an empty
                                        // url and no icon, the icon stays transparent.
                                        if (!StringUtil.isNullOrEmpty(url)) {
                                            if (url.contains("patreon.com")) {
                                                view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                                    it.setImageResource(R.drawable.external_link_icon_patreon)
                                                }
                                            } else if (url.contains("kickstarter.com")) {
                                                view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                                    it.setImageResource(R.drawable.external_link_icon_kickstarter)
                                                }
                                            } else if (url.contains("instagram.com")) {
                                                view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                                    it.setImageResource(R.drawable.external_link_icon_instagram)
                                                }
                                            } else if (url.contains("facebook.com")) {
                                                view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                                    it.setImageResource(R.drawable.external_link_icon_facebook)
                                                }
                                            } else if (url.contains("twitter.com")) {
                                                view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                                    it.setImageResource(R.drawable.external_link_icon_twitter)
                                                }
                                            } else if (url.contains("linktr.ee")) {
                                                view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                                    it.setImageResource(R.drawable.external_link_icon_linktree)
                                                }
                                            }
                                            view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                                it.alpha = 1f
                                            }
                                        }
                                    }


                                    // A background image fades in only once its download callback
                                    // runs. Without one, the background view stays transparent
                                    // over the layout's color.
                                    val backgroundImage = link.backgroundImage
                                    if (backgroundImage != null) {
                                        view?.findViewById<ParseImageView>(R.id.externalLinkBG)?.let {
                                            it.setParseFile(backgroundImage)
                                        }
                                        view?.findViewById<ParseImageView>(R.id.externalLinkBG)?.let {
                                            it.loadInBackground(object : GetDataCallback {
                                                override fun done(data: ByteArray?, e: ParseException?) {
                                                    view?.findViewById<ParseImageView>(R.id.externalLinkBG)?.alpha = 1f
                                                }
                                            })
                                        }
                                    }


                                    // Color.parseColor throws IllegalArgumentException for a
                                    // string it cannot parse, so textColor and backgroundColor
                                    // must use a form it accepts, such as #RRGGBB.
                                    val textColor = link.textColor
                                    if (textColor != null) {
                                        view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                            it.setTextColor(Color.parseColor(textColor));
                                        }
                                    } else {
                                        // Every host match sets the same white as the default, so
                                        // without textColor the text is white in every case. Its
                                        // alpha is set to 1 only when the url is non-empty.
                                        if (!StringUtil.isNullOrEmpty(url)) {
                                            if (url.contains("patreon.com")) {
                                                view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                    it.setTextColor(Color.parseColor("#FFFFFF"))
                                                }
                                            } else if (url.contains("kickstarter.com")) {
                                                view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                    it.setTextColor(Color.parseColor("#FFFFFF"))
                                                }
                                            } else if (url.contains("instagram.com")) {
                                                view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                    it.setTextColor(Color.parseColor("#FFFFFF"))
                                                }
                                            } else if (url.contains("facebook.com")) {
                                                view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                    it.setTextColor(Color.parseColor("#FFFFFF"))
                                                }
                                            } else if (url.contains("twitter.com")) {
                                                view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                    it.setTextColor(Color.parseColor("#FFFFFF"))
                                                }
                                            } else if (url.contains("linktr.ee")) {
                                                view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                    it.setTextColor(Color.parseColor("#FFFFFF"))
                                                }
                                            }
                                            view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                it.alpha = 1f
                                            }
                                        }
                                    }

                                    // Without a backgroundColor, a matching host picks its own
                                    // color resource; no match keeps the fixed default set at the
                                    // start.
                                    val backgroundColor = link.backgroundColor
                                    if (backgroundColor != null) {
                                        view?.findViewById<ConstraintLayout>(R.id.externalLinkLayout)?.let {
                                            it.setBackgroundColor(Color.parseColor(backgroundColor));
                                        }
                                    } else {
                                        if (!StringUtil.isNullOrEmpty(url)) {
                                            if (url.contains("patreon.com")) {
                                                view?.findViewById<ConstraintLayout>(R.id.externalLinkLayout)?.let {
                                                    it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.external_link_bg_patreon));
                                                }
                                            } else if (url.contains("kickstarter.com")) {
                                                view?.findViewById<ConstraintLayout>(R.id.externalLinkLayout)?.let {
                                                    it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.external_link_bg_kickstarter));
                                                }
                                            } else if (url.contains("instagram.com")) {
                                                view?.findViewById<ConstraintLayout>(R.id.externalLinkLayout)?.let {
                                                    it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.external_link_bg_instagram));
                                                }
                                            } else if (url.contains("facebook.com")) {
                                                view?.findViewById<ConstraintLayout>(R.id.externalLinkLayout)?.let {
                                                    it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.external_link_bg_facebook));
                                                }
                                            } else if (url.contains("twitter.com")) {
                                                view?.findViewById<ConstraintLayout>(R.id.externalLinkLayout)?.let {
                                                    it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.external_link_bg_twitter));
                                                }
                                            } else if (url.contains("linktr.ee")) {
                                                view?.findViewById<ConstraintLayout>(R.id.externalLinkLayout)?.let {
                                                    it.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.external_link_bg_linktree));
                                                }
                                            }
                                            // This branch reveals the icon, not the background;
                                            // the background color needs no alpha change.
                                            view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                                it.alpha = 1f
                                            }
                                        }
                                    }

                                    // Only five host substrings have their own label string here.
                                    // A url matching none of them keeps the generic label set at
                                    // the start.
                                    val displayText = link.displayText
                                    if (displayText != null) {
                                        view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                            it.text = displayText
                                        }
                                    } else {
                                        if (!StringUtil.isNullOrEmpty(url)) {
                                            if (url.contains("patreon.com")) {
                                                view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                    it.text = context!!.getString(R.string.external_link_patreon_text)
                                                }
                                            } else if (url.contains("kickstarter.com")) {
                                                view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                    it.text = context!!.getString(R.string.external_link_kickstarter_text)
                                                }
                                            } else if (url.contains("instagram.com")) {
                                                view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                    it.text = context!!.getString(R.string.external_link_instagram_text)
                                                }
                                            } else if (url.contains("facebook.com")) {
                                                view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                    it.text = context!!.getString(R.string.external_link_facebook_text)
                                                }
                                            } else if (url.contains("twitter.com")) {
                                                view?.findViewById<TextView>(R.id.externalLinkTextView)?.let {
                                                    it.text = context!!.getString(R.string.external_link_twitter_text)
                                                }
                                            }
                                            view?.findViewById<ParseImageView>(R.id.externalLinkImageView)?.let {
                                                it.alpha = 1f
                                            }
                                        }
                                    }


                                    if (!StringUtil.isNullOrEmpty(url)) {
                                        if (!url.contains("http://") && !url.contains("https://"))
                                            url = "http://$url"


                                        view?.findViewById<ConstraintLayout>(R.id.externalLinkLayout)?.let {
                                            it.setOnClickListener {
                                                // ACTION_VIEW lets the system pick an app for the
                                                // url. The lambda reads url after any prefix has
                                                // been added.
                                                val i = Intent(Intent.ACTION_VIEW)
                                                i.data = Uri.parse(url)
                                                requireContext().startActivity(i)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    })
                } else {
                    // A title without externalLink hides the banner; this is the only place this
                    // class hides it.
                    view?.findViewById<ConstraintLayout>(R.id.externalLinkLayout)?.let {
                        it.visibility = View.GONE
                    }
                }
            }

        })
    }

    /**
     * Builds the recommended list from the first playlist returned for the issue's title. It keeps
     * items the user's region may view and whose age rating passes the user's limits, and skips
     * items without a title. The list gets a new TitlesListAdapter wired to this fragment's open,
     * read-now and overflow handlers, with the publisher handler left empty. A failed query
     * changes nothing.
     */
    private fun getRecommendedTitles() {
        PowFolioHelper.fetchRecommendedTitlesFor(mCurrentIssue.title, object : FindCallback<Playlist> {
            override fun done(items: List<Playlist>, e: ParseException?) {
                if (e == null) {
                    val recommendedTitles = ArrayList<Title>()


                    // The user's age rating limits are read once and reused for every item check.
                    val maxAgeRatings = User.getMaxAgeRatingsForCurrentUser()

                    // Titles keep the playlist's item order, minus the items filtered out.
                    for (pI in items[0].playlistItems!!) {
                        if (PlaylistHelper.userRegionIsAllowedToViewPlayListItem(pI)) {
                            if (PlaylistHelper.playlistItemAgeRatingValidation(pI, maxAgeRatings)) {
                                //load the title for this list item.
                                if (pI.playlistItemTitle != null) {

                                    val title = pI.playlistItemTitle
                                    recommendedTitles.add(title!!)
                                }
                            }
                        }
                    }



                    view?.findViewById<RecyclerView>(R.id.recommendedRecyclearView)?.let {
                        // The adapter is installed first, so the setData call below reaches it
                        // through the RecyclerView's adapter property.
                        it.adapter = TitlesListAdapter({ title -> openTitle(title)},
                                { publisher -> },
                                { title -> readNowClicked(title)},
                                { title -> titleMoreClicked(title)} )

                    }

                    view?.findViewById<RecyclerView>(R.id.recommendedRecyclearView)?.let {
                        it.layoutManager = LinearLayoutManager(context)
                    }


                    view?.findViewById<RecyclerView>(R.id.recommendedRecyclearView)?.let {
                        (it.adapter as TitlesListAdapter?)?.setData(recommendedTitles, true, false)
                    }

                }
            }

        })
    }

    /**
     * The Intent carries no extras; the chosen title is handed over only through Engine's shared
     * currentTitle, which is set before the activity starts.
     */
    internal fun openTitle(title: Title) {
        val ri = Intent(context, TitleDetailsActivity::class.java)

        Engine.getInstance().currentTitle = title

        requireContext().startActivity(ri)
    }

    internal fun readNowClicked(title: Title) {
        // Passes 1 to loadIssues and opens the first issue returned in the reader. Engine's
        // current issue and title are set before IssueReaderHelper.openIssue runs. An error or an
        // empty result shows a long toast instead.
        PowFolioHelper.loadIssues(title, 1, object : FindCallback<Issue> {

            override fun done(`object`: List<Issue>?, e: ParseException?) {
                if (e == null && `object` != null && !`object`.isEmpty()) {
                    Engine.getInstance().currentIssue = `object`[0]
                    Engine.getInstance().currentTitle = title

                    IssueReaderHelper.openIssue(`object`[0], context)
                } else {
                    Toast.makeText(context, R.string.error_loading_comic, Toast.LENGTH_LONG).show()
                }
            }
        })//just load the first issue
    }

    /**
     * Sets the shared current title, then shows the overflow dialog with no tag. The host context
     * must be an AppCompatActivity, or the cast below throws ClassCastException.
     */
    internal fun titleMoreClicked(tile: Title) {
        //set the global title to the one that was clicked
        Engine.getInstance().currentTitle = tile
        //show the dialog fragment:
        val frag = TitleOverflowDialogFragment()
        val context = requireContext() as AppCompatActivity
        frag.show(context.supportFragmentManager, null)
    }

    companion object {
        /**
         * Passes no arguments. The issue is read from Engine when the view is created, so Engine's
         * currentIssue has to be set by then.
         */
        @JvmStatic
        fun newInstance(): Fragment {
            return FinalPageFragment()
        }

    }

}
