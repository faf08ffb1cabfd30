/*
 * A screen that only shows the about layout, using BaseActivity's shared setup.
 */
package com.garrolin.apps.gsds;

import android.os.Bundle;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
