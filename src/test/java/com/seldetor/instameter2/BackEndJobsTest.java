package com.seldetor.instameter2;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.seldetor.instameter2.NetworkJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowView.clickOn;

/** The calls to the app's back end, run against the stand-in servers (seed: stubs/server/seed.json). */
@RunWith(RobolectricTestRunner.class)
public class BackEndJobsTest {

    @After
    public void tearDown() {
        // stop() ends the run after every test. Some tests also call it midway before starting
        // again.
        stop();
    }

    @Test
    public void followAndUnfollowFromListRows() {
        MainActivity a = startRefreshed();
        page(a, 4);
        ListView list = a.secondPage.getView().findViewById(R.id.list);
        clickOn(list.getChildAt(0).findViewById(R.id.btn));
        // The first row's button follows carol.
        await(() -> listRows(a).get(0).equals("Following carol"));
        clickOn(list.getChildAt(1).findViewById(R.id.btn));
        await(() -> listRows(a).equals(Arrays.asList("Following carol", "Requested gina"))); // gina's account is private
        // 1 is following and 2 is requested, as the rows "Following carol" and "Requested gina"
        // show.
        assertEquals(1, a.gethelper().db.checkIfUserIsFollowingFriend("1001", "1003"));
        assertEquals(2, a.gethelper().db.checkIfUserIsFollowingFriend("1001", "1007"));
        page(a, 3);
        list = a.secondPage.getView().findViewById(R.id.list);
        final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        clickOn(list.getChildAt(0).findViewById(R.id.btn)); // a third change in the hour: over alice's budget of two
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Limit reached", shadowOf(limit).getTitle());
        // The refused change leaves dave followed, in the row and in the database alike.
        assertEquals(Arrays.asList("Following dave"), listRows(a));
        assertEquals(1, a.gethelper().db.checkIfUserIsFollowingFriend("1001", "1004"));
    }

    @Test
    public void discoverGridProfileReserveAndFollow() {
        final MainActivity a = startRefreshed();
        // This is in seconds: 2 * 86400 = 172800 s, two days before now.
        long twoDaysAgo = System.currentTimeMillis() / 1000 - 2 * 86400;
        a.gethelper().db.insertDiscover("1012", "lea", "https://images.example/lea.png", "2", "1", "Old", 1, twoDaysAgo + "", 0);
        clickOn(a.findViewById(R.id.btn_discover));
        final GridView grid = (GridView) view(a, DashActivityDiscover.class, R.id.grid);
        await(() -> rows(grid.getAdapter()).equals(Arrays.asList("Above Average carol", "+ Add me", "Sorta Popular hugo")));
        List<String> cached = new ArrayList<>();
        Cursor c = a.gethelper().db.getDiscover(); // lea's stale entry is dropped from the cache
        while (c.moveToNext()) cached.add(c.getString(c.getColumnIndex("n")));
        c.close();
        assertEquals(Arrays.asList("carol", "hugo"), cached);
        clickOn(view(a, DashActivityDiscover.class, R.id.text2));
        await(() -> text(a, R.id.text7).equals("Hurry only 6 spots left!"));
        clickOn(a.findViewById(R.id.btn1));
        await(() -> !touchLocked(a) && text(a, R.id.btn1).startsWith("Show in feed")); // the spot held, the purchase answered: unpaid
        assertEquals(0, a.gethelper().isFeed);
        clickOn(a.findViewById(R.id.textBottom1));
        settle(500);
        clickOn(view(a, DashActivityDiscover.class, R.id.text2));
        await(() -> text(a, R.id.text7).equals("Hurry only 6 spots left!")); // the unpaid spot was released
        clickOn(a.findViewById(R.id.btn3));
        // After the follow, the profile's follow row is emptied and text8 is blank.
        await(() -> ((ViewGroup) a.findViewById(R.id.follow_wrap)).getChildCount() == 0);
        assertEquals("", text(a, R.id.text8));
    }

    @Test
    public void discoverGridReadsItsSpotsWhileTheAnswerIsStored() {
        final MainActivity a = startRefreshed();
        final MyDatabase db = a.gethelper().db;
        final GridView grid = (GridView) view(a, DashActivityDiscover.class, R.id.grid);
        final int[] changes = new int[1];
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (++changes[0] == 5) db.startTransaction(); // the second load shows its cached spots: its answer waits to be stored
            }
        });
        clickOn(a.findViewById(R.id.btn_discover));
        await(() -> changes[0] == 3); // cleared, the cache (empty), the back end's spots
        clickOn(a.findViewById(R.id.btn_discover)); // and again
        // This waits until DashActivityDiscover's thread is blocked in startTransaction, which the
        // open transaction holds.
        await(() -> Thread.getAllStackTraces().values().stream().map(Arrays::toString)
                .anyMatch(s -> s.contains("DashActivityDiscover") && s.contains("MyDatabase.startTransaction")));
        List<String> spots = Arrays.asList("Above Average carol", "+ Add me", "Sorta Popular hugo");
        // While the write is blocked, the grid still shows the cached spots.
        assertEquals(spots, rows(grid.getAdapter()));
        // Ending the transaction lets the answer be stored, which brings the sixth change.
        db.endTransaction();
        await(() -> changes[0] == 6);
        assertEquals(spots, rows(grid.getAdapter()));
    }

    @Test
    public void followAnsweredAfterLeavingTheDiscoverProfile() {
        final MainActivity a = startRefreshed();
        clickOn(a.findViewById(R.id.btn_discover));
        clickOn(view(a, DashActivityDiscover.class, R.id.text2));
        await(() -> text(a, R.id.text7).equals("Hurry only 6 spots left!"));
        final Button follow = a.findViewById(R.id.btn3);
        follow.performClick();
        // Tasks run one at a time, at most 1000, until the rotate animation shows the request was
        // sent.
        for (int i = 0; i < 1000 && !(follow.getAnimation() instanceof RotateAnimation); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // until the follow request is sent
        }
        a.findViewById(R.id.textBottom1).performClick(); // back to the grid before the answer
        await(() -> follow.getText().toString().equals("Following")); // the answer shown on the profile left
    }

    private static boolean touchLocked(MainActivity a) {
        // Touch is locked while FLAG_NOT_TOUCHABLE is set in the window's flags.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    @Test
    public void messagesPromoAndPurchaseFlags() {
        final MainActivity a = startRefreshed(); // its first sync brought the waiting messages; no promo on a first run
        assertEquals(ViewGroup.GONE, a.findViewById(R.id.wrap_promo).getVisibility());
        a.newMessages(false); // what a "newmessage" push does
        await(() -> a.findViewById(R.id.wrap_promo).getVisibility() == ViewGroup.VISIBLE);
        assertEquals("Try Photo Tips", text(a, R.id.promo_title));
        a.newMessages(false); // again: the blast's version is now the app's, so it is not sent twice
        settle(1500);
        assertFalse(a.gethelper().unlockedEngagement || a.gethelper().unlockedInsights); // purchases: unpaid
        SharedPreferences prefs = a.getSharedPreferences("MyPreferences", 0);
        // Unpaid purchases leave no key of 64 lowercase hex characters.
        assertTrue(prefs.getAll().keySet().stream().noneMatch(k -> k.matches("[0-9a-f]{64}")));
        ((ListView) a.findViewById(R.id.settingsList)).performItemClick(null, 1 + 7, 0);
        settle(500);
        List<String> messages = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof SecondActivityMessagesFragment) messages = rows(((ListView) f.getView()).getAdapter());
        }
        // Four messages means the welcome message first and the three others once each. The second
        // newMessages added none.
        assertEquals(4, messages.size());
        assertTrue(messages.get(0).startsWith("Thank you for downloading Instameter!"));
        for (String m : Arrays.asList("Your weekly report is ready.", "Tip: refresh daily to catch every unfollower.", "New: see who blocked you")) {
            assertEquals(m, 1, messages.stream().filter(x -> x.startsWith(m)).count());
        }
    }

    @Test
    public void pushTogglesSavedWhenTheBackEndSaysSo() {
        MainActivity a = start("back-old"); // a back-end token the back end no longer has
        toggle(a, 4); // "When someone Follows me"
        toggle(a, 3); // "Notification Sounds": kept on the device only
        settle(3000);
        SharedPreferences prefs = a.getSharedPreferences("MyPreferences", 0);
        // Keys are the account id, then "s", then the row less two. Row 4 of account 1001 is
        // "1001s2", and row 3 is "1001s1".
        assertFalse(prefs.contains("1001s2"));
        assertEquals(0, prefs.getInt("1001s1", 1));
        stop();
        a = start("back-alice"); // signed in again
        toggle(a, 4);
        toggle(a, 6); // "Popularity Score Changed"
        // Rows 4 and 6 are saved once the back end accepts the token.
        await(() -> prefs.getInt("1001s2", 1) == 0 && prefs.getInt("1001s4", 1) == 0);
        // Row 5 was never toggled, so "1001s3" is still 1 or absent.
        assertEquals(1, prefs.getInt("1001s3", 1));
    }

    /** Flips the toggle in the settings drawer's row (one account: rows 3 to 6). */
    private static void toggle(MainActivity a, int position) {
        ListView settings = a.findViewById(R.id.settingsList);
        // Settling first lets the list lay out its rows before a child is read.
        settle(500);
        // The drawer does not slide open under Robolectric here; the row's toggle is pressed where it is laid out.
        settings.getChildAt(position).findViewById(R.id.toggle).performClick();
    }
}
