/*
 * Makes the externalLinkImageView image fully opaque when a Parse data fetch completes, whether or
 * not the fetch succeeded.
 */
package com.drabeza.powfolio.screens

import com.drabeza.powfolio.R
import com.parse.GetDataCallback
import com.parse.ParseException
import com.parse.ui.widget.ParseImageView

class ExternalLinkImageCallback(val activity: TitleDetailsActivity) : GetDataCallback
{
    override fun done(data: ByteArray?, e: ParseException?)
    {
        activity.findViewById<ParseImageView>(R.id.externalLinkImageView).alpha = 1f
    }
}
