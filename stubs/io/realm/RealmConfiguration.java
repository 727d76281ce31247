/*
 * Stand-in for io.realm.RealmConfiguration (Realm's native core runs only on Android devices):
 * holds the migration the app registers for its default realm.
 */
package io.realm;

public class RealmConfiguration {
    private final RealmMigration migration;

    private RealmConfiguration(RealmMigration migration) {
        this.migration = migration;
    }

    public static class Builder {
        private RealmMigration migration;

        public Builder() {
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        /**
         * The migration is kept but never run here.
         */
        public RealmConfiguration build() {
            return new RealmConfiguration(migration);
        }
    }
}
