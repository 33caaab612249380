package com.seldetor.instameter2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.seldetor.instameter2.NetworkJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowView.clickOn;

/** The refresh and the scans, run against the stand-in servers (seed: stubs/server/seed.json). */
@RunWith(RobolectricTestRunner.class)
public class RefreshJobsTest {

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void refreshShowsScoreCountsAndWhoCameAndWent() {
        final MainActivity a = startRefreshed();
        // alice's score on the seed's data; she ranks first.
        assertEquals("47.3%", text(a, R.id.popularity));
        assertTrue(text(a, R.id.rank).startsWith("1/"));
        assertEquals("3 9 8", text(a, R.id.posts) + " " + text(a, R.id.followers) + " " + text(a, R.id.following));
        final ListView alerts = a.findViewById(R.id.notifList);
        assertTrue(rows(alerts.getAdapter()).stream().noneMatch(n -> n.endsWith("followed you"))); // a first scan has no news
        // bob leaves, frank and omar come, alice drops 1004: followers 9 - 1 + 2 = 10, following 8
        // - 1 = 7, posts stay 3.
        act("tok-bob", "users/1001/relationship", "unfollow");
        act("tok-frank", "users/1001/relationship", "follow");
        act("tok-omar", "users/1001/relationship", "follow");
        act("tok-alice", "users/1004/relationship", "unfollow");
        // A scan in the same second as the first would not count as a new scan.
        nextSecond();
        View refresh = a.findViewById(R.id.refresh);
        clickOn(refresh);
        settle(100);
        clickOn(refresh); // tapped again while refreshing: ignored
        final List<String> dash = Arrays.asList("1 Unfollowers", "2 New Followers", "1 Not Following Me Back", "4 I'm Not Following Back");
        await(() -> refreshed(a) && rows(list(a, DashActivityDash.class).getAdapter()).equals(dash));
        assertEquals("3 10 7", text(a, R.id.posts) + " " + text(a, R.id.followers) + " " + text(a, R.id.following));
        // Only the counts that changed show their arrow.
        assertEquals(View.GONE, a.findViewById(R.id.posts_arrow).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.followers_arrow).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.following_arrow).getVisibility());
        clickOn(a.findViewById(R.id.navBtn1));
        List<String> news = rows(alerts.getAdapter());
        assertTrue(news.toString(), news.containsAll(Arrays.asList("bob unfollowed you", "frank followed you", "omar followed you")));
        // Exactly one: the second tap did not run a second scan with its own notifications.
        assertEquals(1, news.stream().filter(n -> n.endsWith("unfollowed you")).count());
        recycledRowKeepsItsPicture(a, alerts.getAdapter(), news.indexOf("bob unfollowed you"), news.indexOf("frank followed you"));
        a.findViewById(R.id.notifBtn).performClick(); // Clear, in the drawer laid out off screen
        alerts.performItemClick(alerts.getChildAt(0), 0, 0); // its "No new notifications" row: nothing opens
        // After Clear only the empty-list row remains.
        assertEquals(1, alerts.getAdapter().getCount());
    }

    @Test
    public void secondPageListsAndClear() {
        final MainActivity a = startRefreshed();
        act("tok-bob", "users/1001/relationship", "unfollow");
        act("tok-frank", "users/1001/relationship", "follow");
        nextSecond();
        clickOn(a.findViewById(R.id.refresh));
        final ListView dash = list(a, DashActivityDash.class);
        await(() -> rows(dash.getAdapter()).contains("1 New Followers") && refreshed(a));
        assertEquals(Arrays.asList("Following bob"), page(a, 1));
        assertEquals(Arrays.asList("Follow frank"), page(a, 2));
        assertEquals(Arrays.asList("Following bob", "Following dave"), page(a, 3));
        assertEquals(Arrays.asList("Follow carol", "Follow gina", "Follow frank"), page(a, 4));
        ListView list = a.secondPage.getView().findViewById(R.id.list);
        recycledRowKeepsItsPicture(a, list.getAdapter(), 0, 1);
        Dialog shown = ShadowAlertDialog.getLatestDialog();
        // Nothing new shown: the latest dialog is still the one taken before the click.
        list.performItemClick(list.getChildAt(0), 0, 0); // no photo app installed to open the profile in: nothing opens
        assertSame(shown, ShadowAlertDialog.getLatestDialog());
        for (int p = 1; p <= 2; p++) {
            page(a, p);
            // clicked without running the Looper: a mutual scan that read the counts before the clear can't post them in between
            a.secondPage.getView().findViewById(R.id.clear).performClick();
            assertEquals(p == 1 ? "No unfollowers" : "No new followers", text(a, R.id.emptyText));
        }
        assertEquals(Arrays.asList("0 Unfollowers", "0 New Followers"), rows(dash.getAdapter()).subList(0, 2));
        // 97 inserted plus carol, gina and frank already on page 4 make 100.
        for (int i = 0; i < 97; i++) a.gethelper().db.insertFriendFollowedBy("1001", "2" + i, "fan" + i, "https://images.example/fan.png", "1", 0);
        assertEquals(100, page(a, 4).size()); // one full page of followers alice does not follow back
        ((ListView) a.secondPage.getView().findViewById(R.id.list)).setSelection(99);
        settle(500); // scrolled to the end: the next page is empty, the list stays
        assertEquals(100, listRows(a).size());
        a.scrollToMainPage(null);
        ListView engagement = list(a, DashActivityEngagement.class);
        // Row 1 of the engagement list opens Blocked Me.
        engagement.performItemClick(engagement.getChildAt(1), 1, 1);
        settle(500);
        assertEquals("Blocked Me", text(a, R.id.locked_text1)); // engagement pages stay locked until bought
    }

    @Test
    public void scansFillTheirLists() {
        final MainActivity a = startRefreshed();
        final SharedPreferences prefs = a.getSharedPreferences("MyPreferences", 0);
        await(() -> prefs.getInt("b1001", 0) == 1); // the first silent scans are through
        // An empty task submitted now is done only after the writes queued before it.
        await(a.gethelper().executorServiceBackground.submit(() -> { })::isDone); // and so are their writes
        buyEngagement(a);
        // Page 1 first, so share_wrap being visible is page 6's doing.
        page(a, 1); // a page without sharing
        assertEquals(Arrays.asList("1 erin"), page(a, 6));
        assertEquals(View.VISIBLE, a.findViewById(R.id.share_wrap).getVisibility());
        // alice's own comment and likes on her posts are not counted
        assertEquals(Arrays.asList("1 bob 2", "2 erin 1", "3 frank 1", "4 hugo 1"), page(a, 14));
        assertEquals(Arrays.asList("1 bob 3", "2 carol 1", "3 frank 1", "4 hugo 1", "5 ines 1"), page(a, 9));
        // kay likes alice's post p103, so the rescan adds her as a sixth row with one like.
        act("tok-kay", "media/p103/likes", "");
        clickOn(a.secondPage.getView().findViewById(R.id.clear)); // the page's scan again
        await(() -> listRows(a).contains("6 kay 1"));
        // Waited for, since the list fills only when the scan answers.
        page(a, 12); // opened empty: scans what alice liked
        await(() -> listRows(a).equals(Arrays.asList("1 bob 2", "2 dave 1", "3 hugo 1")));
        assertEquals(Arrays.asList("1 nora 1"), page(a, 13)); // gina's post is private: not seen
    }

    @Test
    public void popularPostOpensAndScansGetPastAGonePost() {
        final MainActivity a = startRefreshed();
        final SharedPreferences prefs = a.getSharedPreferences("MyPreferences", 0);
        await(() -> prefs.getInt("b1001", 0) == 1);
        buyEngagement(a);
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // With the photo app installed, Yes starts an activity; without it nothing opens.
        shadowOf(a.getPackageManager()).installPackage(instagram);
        page(a, 11);
        final View second = a.secondPage.getView();
        String top = openedPost(a, second);
        ((GridView) second.findViewById(R.id.grid)).performItemClick(null, 1, 1);
        page(a, 11); // opened again: its large image shows the top post
        assertEquals(top, openedPost(a, second));
        a.gethelper().db.cleanUserPics("1001", ""); // alice's posts deleted since the refresh
        page(a, 11);
        Dialog shown = ShadowAlertDialog.getLatestDialog();
        clickOn(second.findViewById(R.id.image)); // no post to open
        assertSame(shown, ShadowAlertDialog.getLatestDialog());
        // Stored but unknown to the service: each page's scan must still finish.
        a.gethelper().db.insertUserPics("1001", "p199", "1", "1", "", "", "0"); // one stored, gone on the service
        for (int p : new int[] {9, 14}) {
            page(a, p);
            clickOn(second.findViewById(R.id.clear)); // the page's scan again
            final View progress = second.findViewById(R.id.refresh_wrap);
            // Waiting for the progress to show first keeps a not yet started scan from passing as
            // done.
            await(() -> progress.getVisibility() == View.VISIBLE);
            await(() -> progress.getVisibility() == View.GONE);
            assertEquals("All done!", ((TextView) second.findViewById(R.id.progressText)).getText().toString());
        }
    }

    /** The post that tapping the large image and Yes opens in the photo app. */
    private static String openedPost(MainActivity a, View second) {
        clickOn(second.findViewById(R.id.image));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        // Null, and so a NullPointerException, when nothing was started.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    /** A row's view reused for another row before its picture came: the late picture must not land on it. */
    private static void recycledRowKeepsItsPicture(MainActivity a, Adapter adapter, int first, int second) {
        // Pictures must now load late, leaving time to reuse a row before its picture comes.
        a.gethelper().imageLoader.clearMemoryCache();
        final ImageView loaded = adapter.getView(second, null, null).findViewById(R.id.icon);
        // The second row's picture is cached once this passes, so rebinding to it needs no load.
        await(() -> ((BitmapDrawable) loaded.getDrawable()).getBitmap() != a.gethelper().placeholder);
        View row = adapter.getView(first, null, null); // its picture on the way
        adapter.getView(second, row, null);
        ImageView icon = row.findViewById(R.id.icon);
        Drawable shown = icon.getDrawable();
        // Time for the first row's late picture to arrive; it must not replace the second's.
        settle(3000);
        assertSame(shown, icon.getDrawable());
    }

    @Test
    public void backgroundLoopsScoreFriendsAndFindPeople() {
        final MainActivity a = startRefreshed();
        // alice plus eight friends.
        await(() -> text(a, R.id.rank).equals("1/9")); // all eight friends scored
        final ListView engagement = list(a, DashActivityEngagement.class);
        // nora is followed by all eight friends; omar by three, too few; alice herself is skipped
        await(() -> rows(engagement.getAdapter()).contains("1 People You May Know"));
        buyEngagement(a);
        // Keeps reopening the page until every friend's follows have been scanned.
        await(() -> page(a, 5).equals(Arrays.asList("1 Follow 8 nora"))); // all friends' follows seen
        // Ordered by score, highest first.
        assertEquals(Arrays.asList("1 alice 47.3%", "2 hugo 41.6%", "3 max 40.3%", "4 bob 39.8%", "5 jon 38.9%",
                "6 dave 38.8%", "7 ines 38.8%", "8 lea 37.6%", "9 kay 5.6%"), page(a, 10));
    }

    @Test
    public void friendWithoutPostsIsScoredAndTheScanGoesOn() {
        StandIn.reset();
        act("tok-alice", "users/1006/relationship", "follow"); // frank has no posts
        final MainActivity a = launch("back-alice");
        // 1/10: alice, the eight seed friends and frank.
        await(() -> text(a, R.id.rank).equals("1/10"));
    }

    @Test
    public void peopleYouMayKnowCountsTheLastFriendsPage() {
        StandIn.reset();
        act("tok-alice", "users/1002/relationship", "unfollow");
        act("tok-alice", "users/1009/relationship", "unfollow"); // left: six friends, each following nora on one page
        final MainActivity a = launch("back-alice");
        final ListView engagement = list(a, DashActivityEngagement.class);
        await(() -> rows(engagement.getAdapter()).contains("1 People You May Know"));
    }

    @Test
    public void clearStillClearsAfterARescanPage() {
        final MainActivity a = startRefreshed();
        act("tok-bob", "users/1001/relationship", "unfollow");
        nextSecond();
        clickOn(a.findViewById(R.id.refresh));
        await(() -> refreshed(a) && rows(list(a, DashActivityDash.class).getAdapter()).contains("1 Unfollowers"));
        buyEngagement(a);
        page(a, 7); // its rescan button takes over the CLEAR button's listener
        assertEquals(Arrays.asList("Following bob"), page(a, 1));
        // Must still clear the unfollowers list, not start page 7's rescan.
        clickOn(a.secondPage.getView().findViewById(R.id.clear));
        settle(500);
        // The list is empty after the clear.
        assertEquals(Collections.emptyList(), listRows(a));
    }
}
