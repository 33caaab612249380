/*
 * Stand-in for Realm (io.realm, not served here): the interface Realm's generated proxies carry.
 * The stand-in makes no proxies, so no model object is ever one.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
