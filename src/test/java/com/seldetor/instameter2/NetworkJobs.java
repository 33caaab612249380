package com.seldetor.instameter2;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.Billing;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the network job tests share: the signed-in account alice of the stand-in servers' seed, and waiting for answers. */
final class NetworkJobs {
    private NetworkJobs() { }

    /** Fresh stand-in state, alice signed in with the back-end token given, the app started. */
    static MainActivity start(String backToken) {
        // Undoes the follows and unfollows an earlier test made through act, so every test sees
        // the seed.
        StandIn.reset();
        return launch(backToken);
    }

    /** The app started on the stand-in state as it is, alice signed in with the back-end token given. */
    static MainActivity launch(String backToken) {
        stop(); // what the start before this one left running
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the notification sound
        MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
        // 1001 is alice's id in the seed: tests address her as users/1001 and act as her with
        // tok-alice.
        db.insertUser("1001", "tok-alice", backToken, "alice", "https://images.example/alice.png");
        db.close();
        // A stored user makes the launcher lead to MainActivity; without one the cast fails.
        return (MainActivity) AppStart.follow(Robolectric.buildActivity(LogInActivity.class).setup().get());
    }

    /** Started, and the first refresh (score 0) done. */
    static MainActivity startRefreshed() {
        final MainActivity a = start("back-alice");
        // Both must hold: the score leaves its initial 0.0% when the refresh answers, and the
        // progress is hidden when it ends.
        await(() -> !text(a, R.id.popularity).equals("0.0%") && refreshed(a));
        return a;
    }

    /** Ends the session: the app left (paused: answers still on their way are dropped), the Helper singleton and the activity. */
    static void stop() {
        MainActivity a = MainActivity.getInstance();
        // Null when no app was started, as in a login-only test; then only the paid flag is reset.
        if (a != null) {
            new Instrumentation().callActivityOnPause(a);
            Helper helper = a.gethelper();
            // the jobs still on the executors of a Helper not yet destroyed post to the main Looper: their posts run in this test, not in the next
            if (!helper.executorService.isShutdown()) {
                try {
                    // get() blocks until each executor reaches this empty task.
                    helper.executorService.submit(() -> { }).get();
                    helper.executorServiceBackground.submit(() -> { }).get();
                } catch (Exception e) {
                    // A failed or interrupted wait fails this test instead of leaving jobs for the
                    // next one.
                    throw new AssertionError(e);
                }
                // Runs what those jobs posted while the activity is paused, before the Helper is
                // destroyed.
                shadowOf(Looper.getMainLooper()).idle();
            }
            helper.destroy();
            a.finish();
        }
        Billing.setPaid(false);
    }

    /** Buys engagement through the unlock button, the billing stand-in told by this test to answer paid. */
    static void buyEngagement(final MainActivity a) {
        Billing.setPaid(true);
        ShadowView.clickOn(a.findViewById(R.id.btn_engagement));
        settle(300);
        ShadowView.clickOn(a.findViewById(R.id.unlock));
        // The unlock is done only once the Helper's flag turns true; the purchase answer arrives
        // through the main Looper.
        await(() -> a.gethelper().unlockedEngagement);
    }

    /** Opens a second page as the dashboard's rows do; its list's rows 1.5 s later (the main Looper's clock). */
    static List<String> page(MainActivity a, int page) {
        a.scrollToPage(page, false);
        settle(1500);
        return listRows(a);
    }

    static List<String> listRows(MainActivity a) {
        // Fails if the second page's fragment has no view yet.
        return rows(((ListView) a.secondPage.getView().findViewById(R.id.list)).getAdapter());
    }

    /** The view with the id in the shown fragment of the class (ids like list and text2 recur across fragments). */
    static View view(MainActivity a, Class<?> fragment, int id) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped; the first shown match wins.
            if (fragment.isInstance(f) && f.getView() != null) return f.getView().findViewById(id);
        }
        throw new AssertionError(fragment.getSimpleName() + " not shown");
    }

    static ListView list(MainActivity a, Class<?> fragment) {
        return (ListView) view(a, fragment, R.id.list);
    }

    /** Whether the main screen's refresh progress is hidden. */
    static boolean refreshed(MainActivity a) {
        return view(a, MainActivityFragment.class, R.id.refresh_wrap).getVisibility() == View.GONE;
    }

    /** Runs the main Looper, its clock 100 ms a step, until the condition holds (60 s at most). */
    static void await(BooleanSupplier until) {
        AppStart.run(until, 60000);
        // run can return at the 60 s limit with the condition still false; this turns that into a
        // failure.
        assertTrue("timed out", until.getAsBoolean());
    }

    /** Runs the main Looper for ms of its clock. */
    static void settle(long ms) {
        // Rounds up to whole 100 ms steps: settle(150) runs two steps, 200 ms; zero or less runs
        // none.
        for (long t = 0; t < ms; t += 100) step();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            // Real time for background threads and network callbacks between Looper steps; the
            // shadow clock alone does not run them.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the wall clock's next second: the app stamps each scan with its second, so a new scan needs a later one. */
    static void nextSecond() {
        long now = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == now) step();
    }

    /** Another user's doing on the photo service (token's holder POSTs to path), waited for. */
    static void act(String token, String path, String action) {
        RequestParams params = new RequestParams();
        params.add("access_token", token);
        params.add("action", action);
        // An array so the anonymous handler can set it.
        final boolean[] done = new boolean[1];
        RestClient.post("https://api.instagram.com/v1/" + path, params, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {
                // onFinish comes on success and on failure alike, so a failed action is waited for
                // and not reported.
                done[0] = true;
            }
        });
        await(() -> done[0]);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Each row of the adapter as the texts of its TextViews, joined by spaces. */
    static List<String> rows(Adapter adapter) {
        List<String> rows = new ArrayList<>();
        // Fresh views (no convertView); trim drops the space after the last text: TextViews "1",
        // "bob", "2" give "1 bob 2".
        for (int i = 0; i < adapter.getCount(); i++) rows.add(texts(adapter.getView(i, null, null)).trim());
        return rows;
    }

    static String texts(View v) {
        // GONE and INVISIBLE subtrees give nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Tested before ViewGroup: a TextView ends its branch, and its text is followed by a
        // space.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
