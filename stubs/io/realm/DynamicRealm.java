/*
 * Stand-in for io.realm.DynamicRealm (Realm's native core runs only on Android devices): the realm
 * handed to a RealmMigration. No member of it is used.
 */
package io.realm;

public class DynamicRealm {
    DynamicRealm() {
    }
}
