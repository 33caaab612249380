/*
 * Stand-in for Realm (io.realm, not served here): the sort directions of queries and results.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
