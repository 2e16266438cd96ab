/*
 * Shows a premium upsell screen whose buttons depend on the current Parse user. A user who is not
 * anonymously linked sees only a get-premium button, while an anonymous user sees sign-up and
 * log-in buttons. The close icon starts hidden, and a five-second countdown reveals it. Back
 * presses are ignored, so the screen is left through the close icon or a button. Each button opens
 * its target activity and finishes this one, so backing out of that screen does not return here.
 */
package com.drabeza.powfolio.screens

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.drabeza.powfolio.R
import com.google.android.material.button.MaterialButton
import com.parse.ParseAnonymousUtils
import com.parse.ParseUser

class PremiumAdActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium_ad)

        loadViews()
    }

    private fun loadViews() {
        // Each branch sets the visibility of all three buttons, so the layout's defaults never
        // decide which ones appear.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            findViewById<MaterialButton>(R.id.signupButton).visibility = View.GONE
            findViewById<MaterialButton>(R.id.loginButton).visibility = View.GONE
            findViewById<MaterialButton>(R.id.getPremiumButton).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.getPremiumButton).setOnClickListener {
                onGetPremiumClick()
            }
        }
        else {
            findViewById<MaterialButton>(R.id.getPremiumButton).visibility = View.GONE
            findViewById<MaterialButton>(R.id.signupButton).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.loginButton).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.loginButton).setOnClickListener {
                onLoginClick()
            }
            findViewById<MaterialButton>(R.id.signupButton).setOnClickListener {
                onSignUpClick()
            }
        }

        // Starts hidden so the user must wait out the timer started below before closing.
        findViewById<ImageView>(R.id.closeImageView).visibility = View.GONE
        findViewById<ImageView>(R.id.closeImageView).setOnClickListener {
            finish()
        }

        // Show the close button only after 5 seconds
        object: CountDownTimer(5 * 1000, 1000) {
            override fun onFinish() {
                findViewById<ImageView>(R.id.closeImageView)?.visibility = View.VISIBLE
            }
            override fun onTick(millisUntilFinished: Long) {}
        }.start()
    }

    private fun onGetPremiumClick() {
        startActivity(Intent(this, PurchasesActivity::class.java))
        finish()
    }

    private fun onLoginClick() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun onSignUpClick() {
        startActivity(Intent(this, SignUpActivity::class.java))
        finish()
    }

    /**
     * Does not call super, so the system back action does nothing here.
     */
    override fun onBackPressed() {
        // No back press allowed
    }
}
