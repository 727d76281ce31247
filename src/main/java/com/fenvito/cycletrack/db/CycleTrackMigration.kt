/*
 * Realm migration hook that only logs the old and new schema versions and changes no schema.
 */
package com.fenvito.cycletrack.db

import com.fenvito.util.logging.LLog
import io.realm.DynamicRealm
import io.realm.RealmMigration

class CycleTrackMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        LLog.d("Migration of DB from $oldVersion to $newVersion")
    }
}
