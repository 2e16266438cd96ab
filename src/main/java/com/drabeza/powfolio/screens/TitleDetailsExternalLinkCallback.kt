/*
 * Fills in the external link footer on the title details screen once an ExternalLink lookup
 * finishes. The done callback first resets the footer to a default look: visible, generic text,
 * hidden chevron icon, blue background, hidden background image and white text. It then overrides
 * each part from the record's own fields or, when a field is empty, from the domain its URL
 * contains. Server-hosted icon and background images go to ExternalLinkImageCallback and
 * ExternalLinkBgCallback, which load them asynchronously. Last, a click listener that opens the
 * URL is attached to the footer.
 */
package com.drabeza.powfolio.screens

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.ExternalLink
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ui.widget.ParseImageView

/**
 * Keeps the activity only to look up its views, resources and strings; all of the work happens in
 * done.
 */
internal class TitleDetailsExternalLinkCallback<T : ParseObject> constructor(private val activity: TitleDetailsActivity): GetCallback<ExternalLink> {
    override fun done(externalLink: ExternalLink?, e: ParseException?) {
        // On an error or a missing record nothing is changed, so the footer keeps whatever state
        // the layout or an earlier call gave it.
        if (e == null && externalLink != null) {
            // Show the external link footer
            val externalLinkLayout: ConstraintLayout =  activity.findViewById(R.id.externalLinkLayout)
            externalLinkLayout.visibility = View.VISIBLE

            activity.findViewById<TextView>(R.id.externalLinkTextView).text = "Discover more about this title"
            activity.findViewById<ParseImageView>(R.id.externalLinkImageView).setImageResource(R.drawable.external_link_icon_chevron)
            // The icon starts hidden and is set back to 1 only by the domain fallbacks below, or,
            // for a server icon, by whatever ExternalLinkImageCallback does after
            // loading.
            activity.findViewById<ParseImageView>(R.id.externalLinkImageView).alpha = 0f
            // This default blue stays unless the record has a background color or the URL matches
            // one of the known domains below.
            activity.findViewById<ConstraintLayout>(R.id.externalLinkLayout).setBackgroundColor(Color.parseColor("#0074FF"))
            // The background image view stays transparent here and this class never raises its
            // alpha, so showing it is left to ExternalLinkBgCallback.
            activity.findViewById<ParseImageView>(R.id.externalLinkBG).alpha = 0f
            activity.findViewById<TextView>(R.id.externalLinkTextView).setTextColor(ContextCompat.getColor(activity, android.R.color.white))

            // May be null or empty, and in that case every domain fallback and the click listener
            // below are skipped.
            val link = externalLink.getUrl()
            // Set the link's image
            val icon = externalLink.getIcon()
            // A server icon takes precedence over the domain icons, and the chevron stays in the
            // view until the background load replaces it.
            if (icon != null) {
                activity.findViewById<ParseImageView>(R.id.externalLinkImageView).parseFile = icon
                activity.findViewById<ParseImageView>(R.id.externalLinkImageView).loadInBackground(ExternalLinkImageCallback(activity))
            } else if (!link.isNullOrEmpty()){
                // Matching is a plain substring test tried in this order, so the first domain
                // found wins. A URL containing both "instagram.com" and "facebook.com" gets the
                // Instagram icon. With no match the chevron set above stays.
                if (link.contains("patreon.com")) {
                    activity.findViewById<ParseImageView>(R.id.externalLinkImageView).setImageResource(R.drawable.external_link_icon_patreon)
                } else if (link.contains("kickstarter.com")) {
                    activity.findViewById<ParseImageView>(R.id.externalLinkImageView).setImageResource(R.drawable.external_link_icon_kickstarter)
                } else if (link.contains("instagram.com")) {
                    activity.findViewById<ParseImageView>(R.id.externalLinkImageView).setImageResource(R.drawable.external_link_icon_instagram)
                } else if (link.contains("facebook.com")) {
                    activity.findViewById<ParseImageView>(R.id.externalLinkImageView).setImageResource(R.drawable.external_link_icon_facebook)
                } else if (link.contains("twitter.com")) {
                    activity.findViewById<ParseImageView>(R.id.externalLinkImageView).setImageResource(R.drawable.external_link_icon_twitter)
                } else if (link.contains("linktr.ee")) {
                    activity.findViewById<ParseImageView>(R.id.externalLinkImageView).setImageResource(R.drawable.external_link_icon_linktree)
                }
                // Set even when no domain matched, which reveals the default chevron:
                // "example.com/page" ends with the chevron at full opacity.
                activity.findViewById<ParseImageView>(R.id.externalLinkImageView).alpha = 1f
            }

            // Set the link's background image
            val bgImage = externalLink.getBackgroundImage()
            if (bgImage != null) {
                activity.findViewById<ParseImageView>(R.id.externalLinkBG).parseFile = bgImage
                activity.findViewById<ParseImageView>(R.id.externalLinkBG).loadInBackground(ExternalLinkBgCallback(activity))
            }

            // Set the link's text color
            val textColor = externalLink.getTextColor()
            if (textColor != null) {
                // The stored string must be in a form Color.parseColor accepts, such as "#RRGGBB";
                // otherwise this call throws inside the callback.
                val color = Color.parseColor(textColor)
                activity.findViewById<TextView>(R.id.externalLinkTextView).setTextColor(color)
            } else if (!link.isNullOrEmpty()){
                if (link.contains("patreon.com")) {
                    // Every domain gets white, the same as the default set above, so for a matched
                    // link this block leaves the visible text color as it was.
                    activity.findViewById<TextView>(R.id.externalLinkTextView).setTextColor(Color.parseColor("#FFFFFF"))
                } else if (link.contains("kickstarter.com")) {
                    activity.findViewById<TextView>(R.id.externalLinkTextView).setTextColor(Color.parseColor("#FFFFFF"))
                } else if (link.contains("instagram.com")) {
                    activity.findViewById<TextView>(R.id.externalLinkTextView).setTextColor(Color.parseColor("#FFFFFF"))
                } else if (link.contains("facebook.com")) {
                    activity.findViewById<TextView>(R.id.externalLinkTextView).setTextColor(Color.parseColor("#FFFFFF"))
                } else if (link.contains("twitter.com")) {
                    activity.findViewById<TextView>(R.id.externalLinkTextView).setTextColor(Color.parseColor("#FFFFFF"))
                } else if (link.contains("linktr.ee")) {
                    activity.findViewById<TextView>(R.id.externalLinkTextView).setTextColor(Color.parseColor("#FFFFFF"))
                }
                // This block and the two later fallback blocks raise the icon alpha whether or not
                // a server icon was chosen. With a server icon, no text color and a non-empty URL,
                // the icon view becomes visible here, possibly before its image finishes loading.
                activity.findViewById<ParseImageView>(R.id.externalLinkImageView).alpha = 1f
            }

            // Set the link's background color
            val backgroundColor = externalLink.getBackgroundColor()
            // A record color takes precedence over the per-domain color resources and follows the
            // same parseColor format rule as the text color.
            if (backgroundColor != null) {
                val color = Color.parseColor(backgroundColor)
                activity.findViewById<ConstraintLayout>(R.id.externalLinkLayout).setBackgroundColor(color)
            } else if (!link.isNullOrEmpty()){
                if (link.contains("patreon.com")) {
                    activity.findViewById<ConstraintLayout>(R.id.externalLinkLayout).setBackgroundColor(
                        ContextCompat.getColor(activity, R.color.external_link_bg_patreon)
                    )
                } else if (link.contains("kickstarter.com")) {
                    activity.findViewById<ConstraintLayout>(R.id.externalLinkLayout).setBackgroundColor(
                        ContextCompat.getColor(activity, R.color.external_link_bg_kickstarter)
                    )
                } else if (link.contains("instagram.com")) {
                    activity.findViewById<ConstraintLayout>(R.id.externalLinkLayout).setBackgroundColor(
                        ContextCompat.getColor(activity, R.color.external_link_bg_instagram)
                    )
                } else if (link.contains("facebook.com")) {
                    activity.findViewById<ConstraintLayout>(R.id.externalLinkLayout).setBackgroundColor(
                        ContextCompat.getColor(activity, R.color.external_link_bg_facebook)
                    )
                } else if (link.contains("twitter.com")) {
                    activity.findViewById<ConstraintLayout>(R.id.externalLinkLayout).setBackgroundColor(
                        ContextCompat.getColor(activity, R.color.external_link_bg_twitter)
                    )
                } else if (link.contains("linktr.ee")) {
                    activity.findViewById<ConstraintLayout>(R.id.externalLinkLayout).setBackgroundColor(
                        ContextCompat.getColor(activity, R.color.external_link_bg_linktree)
                    )
                }
                activity.findViewById<ParseImageView>(R.id.externalLinkImageView).alpha = 1f
            }

            // Set the link's display text
            val displayText = externalLink.getDisplayText()
            // Fallback texts come from string resources, and there is no linktr.ee case here. A
            // Linktree URL without display text therefore keeps "Discover more about this title".
            if (displayText != null) {
                activity.findViewById<TextView>(R.id.externalLinkTextView).text = displayText
            } else if (!link.isNullOrEmpty()){
                if (link.contains("patreon.com")) {
                    activity.findViewById<TextView>(R.id.externalLinkTextView).text = activity.getString(R.string.external_link_patreon_text)
                } else if (link.contains("kickstarter.com")) {
                    activity.findViewById<TextView>(R.id.externalLinkTextView).text = activity.getString(R.string.external_link_kickstarter_text)
                } else if (link.contains("instagram.com")) {
                    activity.findViewById<TextView>(R.id.externalLinkTextView).text = activity.getString(R.string.external_link_instagram_text)
                } else if (link.contains("facebook.com")) {
                    activity.findViewById<TextView>(R.id.externalLinkTextView).text = activity.getString(R.string.external_link_facebook_text)
                } else if (link.contains("twitter.com")) {
                    activity.findViewById<TextView>(R.id.externalLinkTextView).text = activity.getString(R.string.external_link_twitter_text)
                }
                activity.findViewById<ParseImageView>(R.id.externalLinkImageView).alpha = 1f
            }

            // Activate the link
            if (!link.isNullOrEmpty()) {
                var mainurl = link;
                if (!link.contains("http://") && !link.contains("https://")) {
                    mainurl = "http://$mainurl";
                }
                // No listener is set when the URL is null or empty, so in that case this callback
                // leaves any existing listener on the layout in place.
                activity.findViewById<ConstraintLayout>(R.id.externalLinkLayout).setOnClickListener (ExternalLinkClickListener(activity, mainurl))
            }
        }
    }
}
