/*
 * Drives the login screen under Robolectric against StandIn's servers: a test opens the activity,
 * hands it a signed-in session's cookies through AppStart.pageLoaded, waits for it to finish, then
 * inspects Realm, MyDatabase and the screen started next. screen holds the controller of whichever
 * login screen is open; tearDown destroys it, calls NetworkJobs' stop and deletes the accounts,
 * messages and notifications of every pk the tests sign in as, since that store persists between
 * tests. open resets StandIn before building the activity, so each test starts from the same
 * server state.
 */
package com.seldetor.instameter2;

import android.app.Instrumentation;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.seldetor.instameter2.client.InstagramClient;
import com.seldetor.instameter2.client.RealmClient;
import com.seldetor.instameter2.realm.Account;
import com.seldetor.instameter2.realm.Message;
import com.seldetor.instameter2.realm.Notification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import io.realm.Realm;
import server.StandIn;

import static com.seldetor.instameter2.NetworkJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowView.clickOn;

/** The login screen against the stand-in servers: the web host's page of the session, the meter server's account call. */
@RunWith(RobolectricTestRunner.class)
public class LogInWebActivityTest {
    /**
     * Assigned by open or by add; tearDown destroys it, so every test must set it.
     */
    private ActivityController<LogInWebActivity> screen;

    @After
    public void tearDown() {
        screen.destroy(); // off the bus, as Android would destroy it
        stop();
        Realm realm = Realm.getDefaultInstance(); // the Realm stand-in's store outlives the test
        realm.beginTransaction();
        // 1001, 1002 and 3000000001 are the ids the three signed-in users get.
        for (String id : new String[] {"1001", "1002", "3000000001"}) {
            realm.where(Account.class).equalTo("pk", id).findAll().deleteAllFromRealm();
            realm.where(Message.class).equalTo("to", id).findAll().deleteAllFromRealm();
            realm.where(Notification.class).equalTo("accountId", id).findAll().deleteAllFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }

    /** The login screen (type 0, as the launcher opens it) or the privacy page (type 1). */
    LogInWebActivity open(int type) {
        // Registered before any screen starts, so any source reports a duration of 100 with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the main screen's sound
        StandIn.reset();
        // type picks the login page or the privacy page; setup runs the activity through create,
        // start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogInWebActivity.class).putExtra("type", type);
        screen = Robolectric.buildActivity(LogInWebActivity.class, intent).setup();
        return screen.get();
    }

    @Test
    public void signedInSessionOpensTheMainScreenOfItsAccount() {
        final LogInWebActivity login = open(0);
        // The returned cookies feed pageLoaded; cookies[1] holds the session value checked against
        // every log line below.
        String[] cookies = StandIn.signIn("alice");
        AppStart.pageLoaded(login, cookies);
        await(login::isFinishing);
        assertEquals("Success!", text(login, R.id.success_banner));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(cookies[1])); // no session in the log
        MainActivity a = (MainActivity) AppStart.follow(login);
        Helper h = a.gethelper();
        // The helper carries the id, name and both tokens of the sign-in, and Realm gets the same
        // account, marked logged in, with its session cookie.
        assertEquals("1001 alice tok-alice back-alice", h.id + " " + h.name + " " + h.token + " " + h.tokenBack);
        Account account = RealmClient.getAccountById("1001");
        assertEquals("alice tok-alice back-alice true", account.username + " " + account.tokenInstagram + " " + account.token + " " + account.is_logged);
        assertTrue(account.cookie.contains("sessionid=1001%3A"));
        assertEquals(1, RealmClient.getMessages("1001").size()); // the welcome message, from the app ("0")
        assertEquals("0", RealmClient.getMessages("1001").first().from);
        // The welcome text sits in MyDatabase beside other messages, so the loop ORs over every
        // row rather than checking the first.
        Cursor um = h.db.getMessages("1001"); // the app generation's welcome, beside the back end's messages
        boolean welcome = false;
        while (um.moveToNext()) welcome |= um.getString(um.getColumnIndex("m")).startsWith("Thank you for downloading Instameter!");
        um.close();
        assertTrue(welcome);
        StringBuilder types = new StringBuilder(); // the first notifications, newest first
        for (Notification n : RealmClient.getNotifications("1001")) types.append(n.type);
        assertEquals("6574", types.toString());
    }

    @Test
    public void accountWithAnIdPastTheIntRangeSignsIn() {
        final LogInWebActivity login = open(0);
        // The id exceeds Integer.MAX_VALUE (2147483647), and the logged user row must read it back
        // in full.
        AppStart.pageLoaded(login, StandIn.signIn("pia")); // her id is 3000000001
        await(login::isFinishing);
        assertEquals("Success!", text(login, R.id.success_banner));
        MyDatabase db = new MyDatabase(login);
        Cursor logged = db.getLoggedUser();
        assertTrue(logged.moveToFirst());
        assertEquals("3000000001", logged.getString(logged.getColumnIndex("id")));
        logged.close();
        db.close();
    }

    @Test
    public void refusedSessionShowsTheErrorAndItsTapReloadsTheLoginPage() {
        final LogInWebActivity login = open(0);
        WebView web = login.findViewById(R.id.webview);
        // The WebView is moved to the web host first, so the tap after the error must bring it
        // back to the login page.
        web.loadUrl(InstagramClient.getEndpointHost()); // the page went on to the web host
        // The session value is the id followed by eighty zeros, which the server refuses: the
        // banner turns red and no account is stored.
        AppStart.pageLoaded(login, "ds_user_id=1001", "sessionid=1001%3A" + "0".repeat(80));
        await(() -> text(login, R.id.success_banner).equals("Error!"));
        assertEquals(login.getResources().getColor(R.color.red),
                ((ColorDrawable) login.findViewById(R.id.success_banner).getBackground()).getColor());
        assertEquals("Tap here to try again", text(login, R.id.success_text));
        assertNull(RealmClient.getAccountById("1001"));
        clickOn(login.findViewById(R.id.wrap_success));
        assertEquals(View.GONE, login.findViewById(R.id.wrap_success).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(InstagramClient.getEndpointLogin(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void addOpensTheLoginScreenWhoseAccountTheMainScreenThenShows() {
        MainActivity main = start("back-alice");
        screen = add(main);
        // Back finishes the login screen, and once the main screen resumes it still shows the
        // first account.
        clickOn(screen.get().findViewById(R.id.backBtnTxt)); // Back: the main screen stays as it was
        assertTrue(screen.get().isFinishing());
        new Instrumentation().callActivityOnResume(main);
        assertEquals("1001", main.gethelper().id);
        screen.destroy();
        screen = add(main);
        final LogInWebActivity login = screen.get();
        AppStart.pageLoaded(login, StandIn.signIn("bob"));
        await(login::isFinishing);
        // The intent the finished login screen started is delivered to the existing main screen
        // instead of building a new one.
        new Instrumentation().callActivityOnNewIntent(main, shadowOf(login).getNextStartedActivity()); // to the main screen below
        main = (MainActivity) AppStart.follow(main);
        assertEquals("1002", main.gethelper().id);
        ListView settings = main.findViewById(R.id.settingsList);
        // The settings list starts with the add row, the new account and a remove row for the
        // first one, and MyDatabase marks just one user as logged in.
        assertEquals(Arrays.asList("Accounts +Add", "bob", "Remove alice"), rows(settings.getAdapter()).subList(0, 3));
        Cursor logged = main.gethelper().db.getLoggedUser();
        assertEquals(1, logged.getCount());
        logged.close();
    }

    /** Taps the settings drawer's "+Add" and opens the screen it starts. */
    private static ActivityController<LogInWebActivity> add(MainActivity main) {
        clickOn(main.findViewById(R.id.navBtn2));
        settle(500); // the drawer does not slide open under Robolectric here: its button is pressed where it is laid out
        ((ListView) main.findViewById(R.id.settingsList)).getChildAt(0).findViewById(R.id.btn).performClick();
        new Instrumentation().callActivityOnPause(main); // below the login screen
        // Built from the intent the main screen started, so the login screen opens with whatever
        // extras "+Add" put there.
        return Robolectric.buildActivity(LogInWebActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void privacyPageOpensWithItsTitle() {
        LogInWebActivity a = open(1);
        // Type 1 titles the back button "Privacy" and loads the privacy page; tapping Back
        // finishes the screen.
        assertEquals("Privacy", text(a, R.id.backBtnTxt));
        WebView web = a.findViewById(R.id.webview);
        assertEquals("https://com-seldetor-followmeter.appspot.com/privacy", shadowOf(web).getLastLoadedUrl());
        clickOn(a.findViewById(R.id.backBtnTxt));
        assertTrue(a.isFinishing());
    }
}
