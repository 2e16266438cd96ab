/*
 * Shows a pop-up that steers the user toward premium, with a different offer depending on whether
 * the current Parse user is anonymous. onCreateView inflates the layout and styles the dialog
 * window, then onViewCreated calls loadViews, which reads the current ParseUser and chooses which
 * buttons to show. Anonymous users see sign-up and login buttons plus an extra text; everyone else
 * sees a single get-premium button. Each button opens its screen and then dismisses the dialog,
 * while the close icon only dismisses it.
 */
package com.drabeza.powfolio.fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.drabeza.powfolio.R
import com.drabeza.powfolio.screens.LoginActivity
import com.drabeza.powfolio.screens.PurchasesActivity
import com.drabeza.powfolio.screens.SignUpActivity
import com.google.android.material.button.MaterialButton
import com.parse.ParseAnonymousUtils
import com.parse.ParseUser

class GetPremiumPopUpDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dialog_get_premium, container, false)
        // Both lets are skipped when the fragment has no dialog or the dialog has no window, so
        // the layout is then returned unstyled.
        dialog?.let {
            it.window?.let {
                // A transparent background and no title bar leave only the inflated layout
                // visible.
                dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog!!.window?.requestFeature(Window.FEATURE_NO_TITLE)
            }
        }
        return view
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        loadViews()
    }

    private fun loadViews() {
        // Visibility is set explicitly in both branches, so the result never depends on the
        // layout's defaults.
        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            requireView().findViewById<MaterialButton>(R.id.getPremiumButton).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.premiumPopUp2TextView).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.signupButton).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.loginButton).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.loginButton).setOnClickListener { onLoginClick() }
            requireView().findViewById<MaterialButton>(R.id.signupButton).setOnClickListener { onSignUpClick() }
        } else {
            requireView().findViewById<MaterialButton>(R.id.signupButton).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.loginButton).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.premiumPopUp2TextView).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.getPremiumButton).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.getPremiumButton).setOnClickListener { onGetPremiumClick() }
        }
        // The close icon is wired in both branches.
        requireView().findViewById<ImageView>(R.id.closeImageView).setOnClickListener { dismiss() }
    }

    private fun onGetPremiumClick() {
        val myIntent = Intent(activity, PurchasesActivity::class.java)
        activity!!.startActivity(myIntent)
        // Dismissing after starting the screen means the pop-up is gone when the user returns.
        dismiss()
    }

    private fun onLoginClick() {
        val intent = Intent(activity, LoginActivity::class.java)
        startActivity(intent)
        dismiss()
    }

    private fun onSignUpClick() {
        val intent = Intent(activity, SignUpActivity::class.java)
        startActivity(intent)
        dismiss()
    }
}
