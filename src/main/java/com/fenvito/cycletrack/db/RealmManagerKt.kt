/*
 * Detaches query results into a plain list using the current thread's cached realm; returns null
 * if there is no realm.
 */
@file:JvmName("RealmManagerKt")

package com.fenvito.cycletrack.db

import io.realm.RealmObject
import io.realm.RealmResults

fun <T : RealmObject> RealmResults<T>.getUnmanagedList(): List<T>? {
    RealmManager.getRealm()?.let {
        return it.copyFromRealm(this)
    }
    return null
}
