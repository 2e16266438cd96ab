/*
 * Shows every entry of allLanguages as a row and lets the user edit their own language list in one
 * of two modes chosen by type: "primary" shows radio buttons for picking one main language, and
 * any other value shows checkboxes for picking several. userLanguages is state shared with the
 * caller, because the passed list is kept by reference and the click listeners edit it in place.
 * Call setData before binding. The primary language is always the first entry of userLanguages,
 * and the radio handler keeps that rule by moving the chosen language to index 0.
 */
package com.drabeza.powfolio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.drabeza.powfolio.R
import com.drabeza.powfolio.models.parse.Language
import com.drabeza.powfolio.utils.PowFolioHelper

class LanguageSelectionAdapter :
        RecyclerView.Adapter<LanguageSelectionAdapter.LanguageSelectionViewHolder>() {

    /**
     * The value "primary" selects radio-button mode; any other string selects checkbox mode.
     */
    var type: String = "primary"
    var userLanguages: ArrayList<Language> = ArrayList()
    var allLanguages: List<Language> = emptyList()
    /**
     * objectId of the language whose radio button is checked. It keeps its previous value when
     * setData receives an empty user list.
     */
    var primaryLanguageId: String = ""


    fun setData(userLanguages: List<Language>, allLanguages: List<Language>, type: String) {
        this.type = type
        // Precondition: the list must be an ArrayList at runtime, or this cast throws
        // ClassCastException. It is kept by reference, so later edits reach the caller's list.
        this.userLanguages = userLanguages as ArrayList<Language>
        this.allLanguages = allLanguages
        // The first user language is the primary one
        if (userLanguages.isNotEmpty()) primaryLanguageId = userLanguages[0].objectId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageSelectionViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.card_language_selection, parent, false)
        return LanguageSelectionViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Rows come from allLanguages, so a user language that is missing from allLanguages is
        // never shown.
        return allLanguages.size
    }

    override fun onBindViewHolder(holder: LanguageSelectionViewHolder, position: Int) {
        val languageTextView = holder.itemView.findViewById<TextView>(R.id.languageTextView)
        languageTextView.text = allLanguages[position].name
        // Rows are recycled, so the visibility of both widgets is set again on every bind.
        if (type == "primary") {
            holder.itemView.findViewById<CheckBox>(R.id.languageCheckBox).visibility = View.GONE
            holder.itemView.findViewById<RadioButton>(R.id.languageRadioButton).visibility = View
                    .VISIBLE
            // Only the row whose objectId equals primaryLanguageId is checked. Exclusivity comes
            // from this comparison together with the full refresh after each click.
            holder.itemView.findViewById<RadioButton>(R.id.languageRadioButton).isChecked =
                    primaryLanguageId == allLanguages[position].objectId
            holder.itemView.findViewById<RadioButton>(R.id.languageRadioButton)
                    .setOnClickListener {
                        primaryLanguageId = allLanguages[position].objectId
                        // Removes every copy of the chosen language and then reinserts it at index
                        // 0. For example, [fr, en, de] with en clicked becomes [en, fr, de], so
                        // the first element stays the primary.
                        val it = userLanguages.iterator()
                        while (it.hasNext()) {
                            val obj = it.next()
                            if (obj.objectId == allLanguages[position].objectId) {
                                it.remove()
                            }
                        }

                        userLanguages.add(0, allLanguages[position])
                        PowFolioHelper.cacheLocale(allLanguages[position].language)
                        // Redraws all rows so the previously checked radio button clears.
                        notifyDataSetChanged()
                    }
        } else {
            holder.itemView.findViewById<CheckBox>(R.id.languageCheckBox).visibility = View
                    .VISIBLE
            holder.itemView.findViewById<RadioButton>(R.id.languageRadioButton).visibility = View
                    .GONE
            holder.itemView.findViewById<CheckBox>(R.id.languageCheckBox).isChecked =
                    isUserLanguage(allLanguages[position])
            holder.itemView.findViewById<CheckBox>(R.id.languageCheckBox)
                    .setOnClickListener {
                        // Reads the checkbox after the click has toggled it. Checked adds the
                        // language; unchecked removes every entry with the same objectId. No
                        // refresh follows, because the checkbox already shows its new state.
                        if (holder.itemView.findViewById<CheckBox>(R.id.languageCheckBox).isChecked) {
                            userLanguages.add(allLanguages[position])
                        } else {
                            val it = userLanguages.iterator()
                            while (it.hasNext()) {
                                val obj = it.next()
                                if (obj.objectId == allLanguages[position].objectId) {
                                    it.remove()
                                }
                            }
                        }
                    }
        }
    }

    /**
     * Compares by objectId, so separate Language instances for the same record count as the same
     * language.
     */
    private fun isUserLanguage(language: Language): Boolean {
        for (lang in userLanguages) {
            if (lang.objectId == language.objectId) {
                return true
            }
        }
        return false
    }


    class LanguageSelectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
