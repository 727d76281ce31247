/*
 * Sets up Realm with a schema migration when the app is created, declares the permissions the main
 * activity requests, and stops GPS and closes the Model on termination. Listeners register through
 * the companion object to hear when internet activity starts or ends. The fire methods hand
 * delivery to SleepAndWake.runInMain and walk the listener set under one shared lock, which every
 * add, remove and clear also takes.
 */
package com.fenvito.cycletrack

import android.Manifest
import com.fenvito.cycletrack.db.CycleTrackMigration
import com.fenvito.cycletrack.model.Model
import com.fenvito.cycletrack.sensors.GpsDevice
import com.fenvito.util.LumiApp
import com.fenvito.util.activity.LumiMainActivity
import com.fenvito.util.util.SleepAndWake
import io.realm.Realm
import io.realm.RealmConfiguration

class CycleTrackApp : LumiApp() {
  interface Listener {
    fun onStartInternetActivity()

    fun onEndInternetActivity()
  }

  override fun onCreate() {
    super.onCreate()
    Realm.init(this)
    // Realm.getDefaultInstance uses this configuration, so it must be set before any code opens
    // the database.
    Realm.setDefaultConfiguration(RealmConfiguration.Builder().migration(CycleTrackMigration()).build())
  }

  override fun doTerminate() {
    GpsDevice.stopInstance()
    Model.close()

    // After a restart the set stays empty until listeners register again, because doRestart does
    // not restore them.
    synchronized(listenerLock) { listeners.clear() }

    super.doTerminate()
  }

  /**
   * A start after termination opens the Model again; GPS resumes with the main activity.
   */
  override fun doRestart() {
    Model.open()
  }

  init {
    // The boolean array has one entry per permission, matching the array above by position.
    LumiMainActivity.setPermissions(
      arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET
      ),
      booleanArrayOf(true, true, true, true),
      false,
      false
    )
  }

  companion object {
    /**
     * Being a HashSet, adding the same listener twice keeps one entry, so one removeListener call
     * drops it.
     */
    private val listeners = HashSet<Listener>()

    fun addListener(listener: Listener) {
      synchronized(listenerLock) { listeners.add(listener) }
    }

    private val listenerLock = Any()

    fun removeListener(listener: Listener) {
      synchronized(listenerLock) { listeners.remove(listener) }
    }

    fun fireOnStartInternetActivity() {
      SleepAndWake.runInMain(
        Runnable {
          synchronized(listenerLock) {
            // Callbacks run while the lock is held, so another thread calling addListener or
            // removeListener waits until every listener has been notified.
            for (listener in listeners) {
              listener.onStartInternetActivity()
            }
          }
        },
        "fireOnStartInternetActivity"
      )
    }

    fun fireOnEndInternetActivity() {
      SleepAndWake.runInMain(
        Runnable {
          synchronized(listenerLock) {
            for (listener in listeners) {
              listener.onEndInternetActivity()
            }
          }
        },
        "fireOnEndInternetActivity"
      )
    }
  }
}
