package com.seldetor.instameter2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.seldetor.instameter2.client.InstagramClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import server.StandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host: the launcher activity is created and resumed the
 * way Android would, each activity it opens is started in turn, the main Looper runs, and what
 * the screen shows is printed (visible texts, and the names of the views on screen), on the main
 * screen once its first refresh is through. The stand-in servers (stubs/server) run in the same
 * JVM. On the login screen a stand-in user signs in (-Dlogin=, a seed username; alice by default)
 * as on the WebView's page, and the app goes on.
 * Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Each screen is followed in the order Android opens them: the launcher finishes itself at
     * once, so its next screen is the first real one.
     */
    @Test
    public void start() {
        // Robolectric decodes no media: the notification sound gets a length so that it can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        StandIn.start();
        // setup() creates, starts and resumes the launcher; follow() then starts each activity it
        // opened.
        Activity activity = follow(Robolectric.buildActivity(LogInActivity.class).setup().get());
        if (activity instanceof LogInWebActivity) {
            String user = System.getProperty("login", "alice");
            System.out.println("== LogInWebActivity: " + user + " signs in ==");
            // The sign-in cookies are stored before the page is reported loaded, as the login
            // screen reads them when the page finishes.
            pageLoaded(activity, StandIn.signIn(user));
            // The login screen finishes once it has taken the sign-in; up to 30 s of wall time are
            // allowed.
            run(activity::isFinishing, 30000);
            activity = follow(activity);
        }
        if (activity instanceof MainActivity) { // printed once its first refresh is through
            final View progress = activity.findViewById(R.id.refresh_wrap);
            // refresh_wrap stays visible while the first refresh runs; up to 60 s are allowed.
            run(() -> progress.getVisibility() != View.VISIBLE, 60000);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    /** Runs the main Looper, its clock 100 ms a step, until the condition holds or ms have passed. */
    static void run(BooleanSupplier until, long ms) {
        // The deadline uses the wall clock: idleFor only moves the Looper's clock, which would
        // never reach it.
        long end = System.currentTimeMillis() + ms;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The 10 ms sleep gives the network threads time to answer before the next step.
            LockSupport.parkNanos(10_000_000); // the answers come from the network
        }
    }

    /**
     * The WebView's part after a sign-in on its page: the page's cookies stored for the web host,
     * then the host's page reported loaded to the login screen's WebViewClient.
     */
    static void pageLoaded(Activity login, String... cookies) {
        for (String cookie : cookies) CookieManager.getInstance().setCookie(InstagramClient.getEndpointHost(), cookie);
        WebView web = login.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, InstagramClient.getEndpointHost());
    }

    /** Starts each activity that the current one opens, until one stays open. */
    static Activity follow(Activity activity) {
        Intent next;
        // getNextStartedActivity consumes the intent, so the loop ends when an activity opens
        // nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // Pending main-thread work, such as the finish() of the current activity, runs before
            // the next activity is built.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Only explicit intents are followed; the class comes from the intent's component.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The intent is passed on so that its extras reach the started activity.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
                activity = controller.get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void print(View view, String indent) {
        // A hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only the app's own ids are named. Their top byte is 0x7f (0x7f0a0012 >>> 24 == 0x7f).
        // View.NO_ID (-1) fails the > 0 test.
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
        if (name != null || !text.isEmpty()) {
            System.out.println(indent + (name != null ? name : view.getClass().getSimpleName())
                    + (text.isEmpty() ? "" : ": " + text.replace('\n', ' ')));
            // Children are indented only under a view that was printed.
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
