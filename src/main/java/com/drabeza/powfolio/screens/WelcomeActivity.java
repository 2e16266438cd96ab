package com.drabeza.powfolio.screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.WelcomeScreenPagerAdapter;

/**
 * Onboarding screen for anonymous users: a carousel of welcome slides with buttons to log in or
 * sign up. It finishes once the login or signup screen reports success.
 */
public class WelcomeActivity extends BaseActivity {

    private static final int REQUEST_CODE_SIGNUP = 100;
    private static final int REQUEST_CODE_LOGIN = 200;

    private ViewPager mViewPager;
    private Button mLoginButton;
    private Button mSignupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        findViews();
        loadViews();
    }

    private void findViews() {
        mViewPager = findViewById(R.id.welcomeViewPager);
        mLoginButton = findViewById(R.id.loginButton);
        mSignupButton = findViewById(R.id.signupButton);
    }

    private void loadViews() {
        mViewPager.setAdapter(new WelcomeScreenPagerAdapter(this));

        mLoginButton.setOnClickListener(v ->
                startActivityForResult(new Intent(WelcomeActivity.this, LoginActivity.class), REQUEST_CODE_LOGIN));
        mSignupButton.setOnClickListener(v ->
                startActivityForResult(new Intent(WelcomeActivity.this, SignUpActivity.class), REQUEST_CODE_SIGNUP));
    }

    /**
     * LoginActivity returns RESULT_OK after a successful login, so this screen finishes. The
     * signup screen returns RESULT_OK with "redirectLogin" when its login button is tapped; the
     * user is still anonymous then, so the login screen opens instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_SIGNUP && null != data && data.getBooleanExtra("redirectLogin", false)) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_CODE_LOGIN);
        } else if (requestCode == REQUEST_CODE_LOGIN || requestCode == REQUEST_CODE_SIGNUP) {
            finish();
        }
    }
}
