/*
 * Stand-in for io.realm.RealmMigration (Realm's native core runs only on Android devices): the
 * migration step a RealmConfiguration carries. The in-memory Realm stand-in keeps no schema on
 * disk, so it never finds an older version to migrate from.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
