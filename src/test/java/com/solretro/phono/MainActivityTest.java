/*
 * Robolectric tests of the main screen: the balance read from the "prefs" preferences, the
 * fragment each button puts in the container, and the invite extra opening the invite screen.
 */
package com.solretro.phono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The fragment transaction commits asynchronously, so the main looper is idled before asking
     * which fragment fills the container.
     */
    private Object shown(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void showsBalanceAndEachScreenByItsButton() {
        // commit, unlike apply, writes the balance before the activity reads it; 12.5f must appear
        // as "₹12.5".
        app.getSharedPreferences("prefs", 0).edit().putFloat("balance", 12.5f).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("₹12.5",
                ((TextView) activity.findViewById(R.id.balance_text_view)).getText().toString());
        assertTrue(shown(activity, R.id.reward_button) instanceof RewardFragment);
        assertTrue(shown(activity, R.id.transaction_button) instanceof TransactionFragment);
        assertTrue(shown(activity, R.id.home_button) instanceof HomeFragment);
        // Without the invite extra, switching screens starts no other activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inviteExtraOpensInvite() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("invite", true)).setup().get();

        assertEquals(InviteActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
