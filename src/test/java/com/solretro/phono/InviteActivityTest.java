/*
 * Robolectric tests of the invite screen that run AsyncTask work on the calling thread, so the
 * token lookup finishes during setup. They check that a stored "Uno" token produces a share link
 * with its referrer and opens a send chooser. They also check that a missing account or token
 * sends the user to the splash screen in a cleared new task, and that an activity destroyed before
 * its task runs starts nothing.
 */
package com.solretro.phono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {

    @Before
    public void runTasksInline() {
        // Each AsyncTask's background work runs at once on the calling thread, but results posted
        // back still wait for the paused main looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private InviteActivity start() {
        InviteActivity activity = Robolectric.setupActivity(InviteActivity.class);
        // Idling delivers the task's result to the activity before the tests read its views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void shareLinkCarriesReferrerAndOpensChooser() {
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        Account phono = new Account("Phono", "com.solretro.phono");
        accountManager.addAccountExplicitly(phono, "", null);
        // With the token "17_secret" stored, the link must end in "&referrer=17".
        accountManager.setAuthToken(phono, "Uno", "17_secret");

        InviteActivity activity = start();
        String link = ((EditText) activity.findViewById(R.id.share_link_edit_text)).getText().toString();
        assertTrue(link, link.endsWith("&referrer=17"));

        activity.findViewById(R.id.share_link_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    private static void assertSplashInANewTask(Intent intent) {
        assertEquals(SplashScreenActivity.class.getName(), intent.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that each one is set, whatever other flags the intent
        // carries.
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void withoutAccountOrTokenOpensSplashScreenInANewTask() {
        assertSplashInANewTask(shadowOf(start()).getNextStartedActivity());

        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account("Phono", "com.solretro.phono"), "", null);
        // An account alone, with no token stored, must still lead to the splash screen.
        assertSplashInANewTask(shadowOf(start()).getNextStartedActivity());
    }

    @Test
    public void leavingBeforeTheTokenArrivesOpensNothing() {
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account("Phono", "com.solretro.phono"), "", null);
        List<Runnable> tasks = new ArrayList<>();
        // Here the tasks are only queued, so the activity can be destroyed before its background
        // work runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<InviteActivity> invite = Robolectric.buildActivity(InviteActivity.class).setup();
        invite.pause().stop().destroy();

        // Running the queued work and then idling delivers the result to an already destroyed
        // activity, which must start no screen.
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(invite.get()).getNextStartedActivity());
    }
}
