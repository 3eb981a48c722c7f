package com.vellalia.floatutil;

import android.app.Activity;
import android.os.Bundle;

/**
 * Example host app: asks for consent when it starts, and lets the library hide and show the
 * dialog as the activity pauses and resumes.
 */
public class ExampleActivity extends Activity {
    String choice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FloatWindowManager.init(this, new FloatCallback() {
            @Override
            public void onRefused() {
                choice = "refused";
                finish();
            }

            @Override
            public void onAccepted() {
                choice = "accepted";
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        FloatWindowManager.pauseFloat(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FloatWindowManager.resumeFloat(this);
    }
}
