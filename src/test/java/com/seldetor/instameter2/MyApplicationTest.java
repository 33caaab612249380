package com.seldetor.instameter2;

import com.seldetor.instameter2.client.RealmClient;
import com.seldetor.instameter2.realm.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Application: at start it sets up the Realm that the web login's clients write to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class MyApplicationTest {

    static void store(String pk, String username) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Account account = new Account();
        account.pk = pk;
        account.username = username;
        realm.copyToRealmOrUpdate(account);
        realm.commitTransaction();
        realm.close();
    }

    @After
    public void tearDown() {
        // the stand-in's store outlives the test: leave it as it was
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(Account.class).equalTo("pk", "9001").findAll().deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void startSetsUpTheDefaultRealm() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNull(RealmClient.getAccountById("9001"));
        store("9001", "carol");
        assertEquals("carol", RealmClient.getAccountById("9001").username);
    }

    @Test
    public void restartOverAFilledRealmKeepsItsObjects() {
        store("9001", "carol");
        // a filled Realm goes through migrateRealm instead of the missing-file path
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("carol", RealmClient.getAccountById("9001").username);
        store("9001", "carol2");
        assertEquals("carol2", RealmClient.getAccountById("9001").username);
    }
}
