/*
 * Stand-in for Realm (io.realm, not served here): the attributes a migration gives a new field.
 */
package io.realm;

/**
 * Realm also defines INDEXED, which this stub lacks.
 */
public enum FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
