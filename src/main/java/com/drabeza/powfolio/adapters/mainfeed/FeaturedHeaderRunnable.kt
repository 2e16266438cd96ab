/*
 * Each run looks up the row's view pager afresh and smoothly scrolls it one page past its current
 * item.
 */
package com.drabeza.powfolio.adapters.mainfeed

import com.drabeza.powfolio.R
import com.pixplicity.multiviewpager.MultiViewPager

class FeaturedHeaderRunnable(private val holder: RootAdapter.RootViewHolder) : Runnable {

    override fun run() {
        val multiViewPager: MultiViewPager = holder.itemView.findViewById(R.id.viewPager)
        multiViewPager.setCurrentItem(holder.itemView.findViewById<MultiViewPager>(R.id.viewPager).currentItem + 1, true)
    }
}
