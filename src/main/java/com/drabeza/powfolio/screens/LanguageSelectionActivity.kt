/*
 * Lets the current user choose languages of one kind, primary or others, as given by the TYPE
 * extra. loadLanguages reads the user's userLanguages and queries every Language except two
 * excluded ids, ordered by name. It then hands both lists and the type to
 * LanguageSelectionAdapter. onDestroy writes userLanguages back through setLanguage and saves the
 * user in the background.
 */
package com.drabeza.powfolio.screens

import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.drabeza.powfolio.R
import com.drabeza.powfolio.adapters.LanguageSelectionAdapter
import com.drabeza.powfolio.models.parse.Language
import com.drabeza.powfolio.models.parse.User
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import kotlinx.android.synthetic.main.activity_language_selection.*

class LanguageSelectionActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key whose value must be PRIMARY or OTHERS.
         */
        const val TYPE = "type"

        const val PRIMARY = "primary"
        const val OTHERS = "others"
    }

    var type = PRIMARY
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_selection)

        setToolbar()

        // The default PRIMARY is always overwritten here, and !! throws if the extras or the TYPE
        // entry are missing.
        type = intent.extras!!.getString(TYPE)!!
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
        // Other menu items return false without calling the superclass.
        return false
    }

    fun loadViews() {
        // A type other than PRIMARY or OTHERS leaves the screen title unchanged.
        if (type == PRIMARY) {
            title = getString(R.string.primary_language)
        } else if (type == OTHERS) {
            title = getString(R.string.other_languages)
        }
        languagesRecyclerView.layoutManager = LinearLayoutManager(applicationContext)
        languagesRecyclerView.adapter = LanguageSelectionAdapter()

        loadLanguages()
    }

    private fun loadLanguages() {
        // The cast requires the current user to be a non-null User, and the list is read once
        // before the query starts.
        val userLanguages = (ParseUser.getCurrentUser() as User).userLanguages

        // Language ids left out of the selectable list
        var excluded = ArrayList<String>()
        excluded.add("7tOrexPaiP")
        excluded.add("nBS0ovO4g1")

        var query = ParseQuery.getQuery<Language>(Language::class.java)
        query.whereNotContainedIn("objectId", excluded)
        query.orderByAscending("name")
        query.findInBackground(object: FindCallback<Language> {
            override fun done(languages: MutableList<Language>?, e: ParseException?) {
                // A failed or empty result leaves the adapter without data, so the list stays
                // blank.
                if (e == null && languages != null && languages.isNotEmpty()) {
                    (languagesRecyclerView.adapter as LanguageSelectionAdapter).setData(
                        userLanguages, languages, type
                    )
                }
            }
        })
    }

    // The user's languages are written and saved before super.onDestroy(), and the save runs
    // without waiting for the result.
    override fun onDestroy() {
        (ParseUser.getCurrentUser() as User).setLanguage((ParseUser.getCurrentUser() as User).userLanguages)
        (ParseUser.getCurrentUser() as User).saveInBackground()
        super.onDestroy()
    }
}
