package com.seldetor.instameter2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seldetor.instameter2.bus.BusProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own screens, opened from the launcher on an account stored in ndb3.db. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MyDatabase logIn(String id, String name, float score) {
        MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
        db.insertUser(id, "token-" + id, "back-" + id, name, "https://pic.example/" + id + ".jpg");
        db.updateUserScore(id, score, "");
        db.updateDashboard(id, "12", "340", "200");
        return db;
    }

    static <T extends Activity> T start() {
        return (T) AppStart.follow(Robolectric.buildActivity(LogInActivity.class).setup().get());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The visible texts under a view, in screen order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static View secondPage(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        return ((MainActivityPager) pager.getAdapter()).getItem(1).getView();
    }

    @After
    public void tearDown() {
        if (MainActivity.getInstance() != null) MainActivity.getInstance().gethelper().destroy();
    }

    @Test
    public void launcherOpensLoginScreenWithoutAccount() {
        Activity activity = start();
        assertTrue(activity instanceof LogInWebActivity);
        assertNotNull(activity.findViewById(R.id.webview));
        BusProvider.getInstance().unregister(activity); // as its onDestroy would: later tests' login answers must not reach it
    }

    @Test
    public void launcherOpensMainScreenOfLoggedInAccount() {
        logIn("42", "alice", 60).close();
        MainActivity activity = start();
        assertEquals("60.0%", ((TextView) activity.findViewById(R.id.popularity)).getText().toString());
        assertEquals("1/1", ((TextView) activity.findViewById(R.id.rank)).getText().toString());
        click(activity, R.id.navBtn2);
        assertTrue(texts(activity.findViewById(R.id.settingsList)).contains("alice"));
    }

    @Test
    public void dashboardPagesAndDrawersShowTheirRows() {
        logIn("42", "alice", 60).close();
        MainActivity activity = start();
        View dash = activity.findViewById(R.id.vpDash);
        assertTrue(texts(dash).contains("340"));
        click(activity, R.id.btn_engagement);
        assertEquals(1, ((ViewPager) dash).getCurrentItem());
        assertTrue(texts(dash).contains("Blocked Me"));
        click(activity, R.id.btn_discover);
        assertEquals(2, ((ViewPager) dash).getCurrentItem());
        click(activity, R.id.navBtn1);
        assertTrue(texts(activity.findViewById(R.id.notifList)).toString(), texts(activity.findViewById(R.id.notifList)).contains("Read Message"));
    }

    @Test
    public void dashboardRowOpensItsListOnTheSecondPage() {
        MyDatabase db = logIn("42", "alice", 60);
        db.insertFriendFollowedBy("42", "501", "nina", "https://pic.example/501.jpg", "1000", 1);
        db.close();
        MainActivity activity = start();
        ListView rows = activity.findViewById(R.id.vpDash).findViewById(R.id.list);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        idle();
        List<String> page = texts(secondPage(activity));
        assertTrue(page.toString(), page.contains("New Followers") && page.contains("nina"));
    }

    @Test
    public void lockedAndMessagesPagesOpenOnTheSecondPage() {
        logIn("42", "alice", 60).close();
        MainActivity activity = start();
        activity.dashClick(6);
        idle();
        assertTrue(texts(secondPage(activity)).contains("Blocked Me"));
        assertNotNull(secondPage(activity).findViewById(R.id.locked_btn1));
        activity.scrollToMessages();
        idle();
        assertTrue(texts(secondPage(activity)).get(0).startsWith("Thank you for downloading"));
    }

    @Test
    public void pushMessagePostsItsNotification() {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, GcmIntentService.class).putExtra("msg", "bob unfollowed you")
                .putExtra("account", "77").putExtra("sound", "0");
        Robolectric.buildIntentService(GcmIntentService.class, push).create().get().onHandleIntent(push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("bob unfollowed you", shadowOf(posted).getContentText().toString());
    }
}
