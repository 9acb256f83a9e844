package com.solretro.phono;

import android.app.Activity;
import android.os.Bundle;

/**
 * The empty screen the banner ends on: it shows nothing and closes at once.
 */
public class BlankActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
