/*
 * Stand-in for Realm (io.realm, not served here): called on the caller's Looper with the
 * results or object once an async query has loaded.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
