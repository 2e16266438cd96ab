/*
 * Starts GraphiteMainActivity as soon as it is created and then finishes, so this activity does
 * not remain in the back stack.
 */
package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(SplashActivity.this,GraphiteMainActivity.class);
        startActivity(intent);
        finish();
    }
}
