/*
 * Checks, under Robolectric, that starting from LogInActivity reaches the right screen and that a
 * push handled by GcmIntentService posts its notification. AppStart.follow takes the launcher
 * activity to the screen it leads to: LogInWebActivity when nothing was seeded, MainActivity once
 * NetworkJobs.start has stored alice. tearDown runs after each test so that no activity or Helper
 * carries over into the next.
 */
package com.seldetor.instameter2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.seldetor.instameter2.bus.BusProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.seldetor.instameter2.NetworkJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowView.clickOn;

/** The app's start from the launcher, and a push. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        // NetworkJobs.stop pauses any running MainActivity, lets its Helper's queued jobs post and
        // run, destroys the Helper, finishes the activity and resets billing to unpaid.
        stop();
    }

    @Test
    public void launcherOpensLoginScreenWithoutAccount() {
        Activity activity = AppStart.follow(Robolectric.buildActivity(LogInActivity.class).setup().get());
        assertTrue(activity instanceof LogInWebActivity);
        assertNotNull(activity.findViewById(R.id.webview));
        BusProvider.getInstance().unregister(activity); // as its onDestroy would: later tests' login answers must not reach it
    }

    @Test
    public void launcherOpensMainScreenOfLoggedInAccount() {
        MainActivity a = start("back-alice");
        clickOn(a.findViewById(R.id.navBtn2));
        // rows trims each row's joined TextView texts, so contains needs a row that shows exactly
        // alice.
        assertTrue(rows(((ListView) a.findViewById(R.id.settingsList)).getAdapter()).contains("alice"));
    }

    @Test
    public void pushMessagePostsItsNotification() {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, GcmIntentService.class).putExtra("msg", "bob unfollowed you")
                .putExtra("account", "77").putExtra("sound", "0");
        // Calling onHandleIntent directly handles the push on the test thread rather than on the
        // service's worker thread.
        Robolectric.buildIntentService(GcmIntentService.class, push).create().get().onHandleIntent(push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("bob unfollowed you", shadowOf(posted).getContentText().toString());
    }
}
