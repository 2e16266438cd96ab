/*
 * Opens the given url with an ACTION_VIEW intent, started from the title details activity, when
 * the attached view is clicked.
 */
package com.drabeza.powfolio.screens

import android.content.Intent
import android.net.Uri
import android.view.View

class ExternalLinkClickListener(val activity: TitleDetailsActivity, val url: String) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(browserIntent)
    }
}
