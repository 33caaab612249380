/*
 * Stand-in for Realm (io.realm, not served here): the configuration the app builds. The
 * in-memory store keeps only the current schema, so the version and migration are not kept.
 */
package io.realm;

public class RealmConfiguration {

    public static class Builder {

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
