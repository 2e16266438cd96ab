/*
 * Builds the pages of a featured-banner ViewPager, one per ParseObject in the list, each cast to
 * Title. instantiateItem inflates a page, sizes its cover for the current orientation and picks a
 * banner image. It then wires the tap action named by the title's featuredAction string, attaches
 * the page to the container and returns the View itself as the page key. isViewFromObject matches
 * by identity against that View and destroyItem removes it, so all three must keep treating the
 * View as the key. Taps hand their target to other screens through the Engine singleton, not
 * through Intent extras.
 */
package com.drabeza.powfolio.adapters.mainfeed

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Title
import com.drabeza.powfolio.platform.Engine
import com.drabeza.powfolio.screens.PublisherDetailsActivity
import com.drabeza.powfolio.screens.TitleDetailsActivity
import com.parse.ParseObject
import com.parse.ui.widget.ParseImageView

class HeaderFeaturedAdapter(val context: Context, private val items: List<ParseObject>) : PagerAdapter() {
    /**
     * Created once from the constructor's context and reused for every page inflation.
     */
    private var mLayoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return items.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, @SuppressLint("RecyclerView") position: Int): Any {
        // Inflated with attachToRoot false; the page joins the container only when a branch below
        // calls addView just before returning.
        val itemView = mLayoutInflater.inflate(R.layout.fragment_main_slider_framgent, container, false)

        val titleIV = itemView.findViewById<ParseImageView>(com.graphite.graphitecomics.R.id.titleImageView)!!
        val bottom = itemView.findViewById<View>(R.id.bottomTitleLayout)
        val titleTV = itemView.findViewById<TextView>(com.graphite.graphitecomics.R.id.titleIssueTextView)
        val publisherTV = itemView.findViewById<TextView>(com.graphite.graphitecomics.R.id.publisherTextView)
        val rate = itemView.findViewById<RatingBar>(R.id.ratingLayout)
        val layout = itemView.findViewById<ConstraintLayout>(R.id.vg_cover)!!
        val params = layout.layoutParams as ViewPager.LayoutParams

        val r = context.resources
        // Undefined and landscape use fixed banner dimensions, square keeps whatever size the
        // layout was inflated with, and portrait fills the screen width minus padding on both
        // sides.
        when (r.configuration.orientation) {
            Configuration.ORIENTATION_UNDEFINED -> {
                params.width = context.resources.getDimensionPixelSize(R.dimen.feature_banner_width)
                params.height = context.resources.getDimensionPixelSize(R.dimen.feature_banner_height)
            }
            Configuration.ORIENTATION_SQUARE -> {

            }
            Configuration.ORIENTATION_PORTRAIT -> {
                // Example: a 1080 px wide screen with 40 px padding gives 1080 - 80 = 1000 px
                // wide, and 1000 / 1.4545 truncates to 687 px high.
                params.width =
                    (context.resources.displayMetrics.widthPixels - context.resources.getDimension(R.dimen.feature_banner_page_padding) * 2).toInt()
                params.height = (params.width / 1.4545).toInt()
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                params.width = context.resources.getDimensionPixelSize(R.dimen.feature_banner_width)
                params.height = context.resources.getDimensionPixelSize(R.dimen.feature_banner_height)
            }
        }
        // Reassigning the params object makes the view request a new layout with the computed
        // size.
        layout.layoutParams = params


        val currentTitle = items[position] as Title

        // Image priority is featuredBannerSpecial, then featuredBanner, then logo; the first
        // non-null one is loaded in the background, and if all three are null the image view keeps
        // its inflated content.
        when {
            currentTitle.featuredBannerSpecial != null -> {
                titleIV.parseFile = currentTitle.featuredBannerSpecial
                titleIV.loadInBackground()
            }
            currentTitle.featuredBanner != null -> {
                titleIV.parseFile = currentTitle.featuredBanner
                titleIV.loadInBackground()
            }
            currentTitle.logo != null -> {
                titleIV.parseFile = currentTitle.logo
                titleIV.loadInBackground()
            }
        }

        // Each recognised action finishes the page and returns early; a null action or any other
        // string falls through to the title layout at the end, which matches goToTitle.
        val action = currentTitle.featuredAction
        if (action != null) {
            when (action) {
                // Do nothing on press
                "doNothing" -> {
                    // Hides the name and rating strip and clears any click listener, so the banner
                    // is display-only.
                    bottom.visibility = View.GONE
                    titleIV.setOnClickListener(null)
                    container.addView(itemView)
                    return itemView
                }
                "goToCategory" -> {
                    bottom.visibility = View.GONE
                    // Switches the Engine's category to featuredActionValue, then recreates the
                    // host Activity so it is rebuilt under that category; context must be an
                    // Activity for the cast.
                    titleIV.setOnClickListener {
                        Engine.getInstance().switchToCategory(currentTitle.featuredActionValue)
                        (context as Activity).recreate()
                    }
                    container.addView(itemView)
                    return itemView
                }
                "goToPublisher" -> {
                    bottom.visibility = View.GONE

                    // The Intent carries no extras; the publisher is passed only through
                    // Engine.currentPublisher, which is set before the start.
                    titleIV.setOnClickListener {
                        val intent = Intent(context, PublisherDetailsActivity::class.java)
                        Engine.getInstance().currentPublisher = currentTitle.publisher
                        (context as Activity).startActivity(intent)
                    }
                    container.addView(itemView)
                    return itemView
                }
                "goToTitle" -> {
                    bottom.visibility = View.VISIBLE

                    titleTV.text = currentTitle.titleName
                    publisherTV.text = currentTitle.publisher.publisherName
                    // Stores the title in Engine.currentTitle, then starts the details screen for
                    // a result under request code 101.
                    titleIV.setOnClickListener {
                        val intent = Intent(context, TitleDetailsActivity::class.java)
                        Engine.getInstance().currentTitle = currentTitle
                        (context as Activity).startActivityForResult(intent, 101)
                    }

                    //Setup ratings
                    var rating = 0.0f
                    try {
                        // Average rating, e.g. a total of 18 over 4 ratings gives 4.5.
                        rating = currentTitle.ratingTotal.toFloat() / currentTitle.ratingCount.toFloat()
                    } catch (e: ArithmeticException) {
                        //catch divide by zero
                    }

                    // Safe call because the rating bar lookup returns null if the layout lacks
                    // ratingLayout.
                    rate?.rating = rating

                    container.addView(itemView)
                    return itemView
                }
                else -> {
                }
            }
        }
        bottom.visibility = View.VISIBLE

        titleTV.text = currentTitle.titleName
        publisherTV.text = currentTitle.publisher.publisherName
        titleIV.setOnClickListener {
            val intent = Intent(context, TitleDetailsActivity::class.java)
            Engine.getInstance().currentTitle = currentTitle
            (context as Activity).startActivityForResult(intent, 101)
        }

        //Setup ratings
        var rating = 0.0f
        try {
            rating = currentTitle.ratingTotal.toFloat() / currentTitle.ratingCount.toFloat()
        } catch (e: ArithmeticException) {
            //catch divide by zero
        }

        rate?.rating = rating

        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
