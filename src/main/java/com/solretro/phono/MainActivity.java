package com.solretro.phono;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Main screen: the Home, Reward and Transactions screens, one at a time, picked by its buttons.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the shown screen itself.
        if (savedInstanceState == null) {
            show(new HomeFragment());
        }
        findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new HomeFragment());
            }
        });
        findViewById(R.id.reward_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new RewardFragment());
            }
        });
        findViewById(R.id.transaction_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new TransactionFragment());
            }
        });

        // Set by the splash screen when the server asks the user to invite friends.
        if (getIntent().getBooleanExtra("invite", false)) {
            startActivity(new Intent(this, InviteActivity.class));
        }
    }

    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
