/*
 * Wraps the Android LocationManager as a single shared Device that turns each location fix into
 * Data and fires it to listeners. The fix is sent as location, and from the second fix on also as
 * slope, bearing, speed, running distance and distance delta. getInstance builds the one instance,
 * and its constructor calls resume. resume reloads the saved distance, gets the manager, checks
 * for an enabled provider and, on the main thread, asks for GPS updates, falling back to network
 * updates. pause saves the distance and removes updates, and close only calls pause.
 * locationMgrLock guards the manager inside resume, pause and getLastLocation.
 */
package com.fenvito.cycletrack.sensors

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.fenvito.cycletrack.R
import com.fenvito.cycletrack.preferences.PreferenceKey
import com.fenvito.util.Globals
import com.fenvito.util.data.Data
import com.fenvito.util.data.DataType
import com.fenvito.util.logging.LLog
import com.fenvito.util.util.Calc
import com.fenvito.util.util.SleepAndWake
import com.fenvito.util.util.ToastHelper

/**
 * A GPS sensor.
 */
class GpsDevice : Device {
	/**
	 * Set in resume and cleared in pause once updates are removed.
	 */
	private var locationMgr: LocationManager? = null
	private val locationMgrLock = Any()
	private val gpsLocationListener: GpsLocationListener =
		GpsLocationListener()

	constructor(listener : Listener?): super(listener) {
		resume()
		name="GPS"
	}

	/**
	 * In metres per second, from the last two fixes; it stays NaN until a second fix arrives.
	 */
	private var speed = Double.NaN
	/**
	 * Time in milliseconds of the last write of distance to preferences; it starts at 0, so the
	 * first delta after start is written at once.
	 */
	private var distanceUpdate: Long = 0

	override val name :String

	override fun close() {
		pause()
	}

	/**
	 * Prefers the listener's latest fix. Otherwise, given fine or coarse permission, it asks for
	 * the last known GPS fix, then the network one. It returns null with no context, no permission
	 * or no manager.
	 */
	private fun getLastLocation(): Location? {
		if (gpsLocationListener.prevLocation != null)
			return gpsLocationListener.prevLocation
		val context = Globals.getAppContext()

		if (context == null || ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
					 != PackageManager.PERMISSION_GRANTED) && (ActivityCompat
				.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED))
		) {
			LLog.d("No permission to access fine or coarse location")
			return null
		}
		synchronized(locationMgrLock) {
			var location = locationMgr?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
			if (location == null) {
				location = locationMgr?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
			}
			return location
		}
	}


	/**
	 * Loads the saved distance first so the total carries on across sessions. If a manager is
	 * already held, close() saves the distance and removes the listener before a new request is
	 * made.
	 */
	fun resume() {
		distance = PreferenceKey.GPS_DISTANCE.double
		if (locationMgr != null) {
			  close()
		}
		LLog.d("Resuming")
		val context = Globals.getAppContext() ?: return
		var available = false
		synchronized(locationMgrLock) {
			locationMgr = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
			if (locationMgr == null) {
				return
			}
			lastLocation = getLastLocation()
			// With no enabled non-passive provider, the user gets a toast and no updates are
			// requested.
			for (provider in locationMgr!!.allProviders) {
				// The passive provider only passes on other providers' fixes.
				if (provider != LocationManager.PASSIVE_PROVIDER && locationMgr!!.isProviderEnabled(provider)) {
					available = true
				}
			}
		}
		if ( !available) {
			ToastHelper.showToastLong(R.string.no_provider)
			return
		}
		// requestLocationUpdates without a Looper argument delivers callbacks on the calling
		// thread's looper, so the request is posted to the main thread. Permission is checked
		// again there before the call.
		SleepAndWake.runInMain({
			if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) && (ActivityCompat
					.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED)
			) {
				LLog.d("No permission to access fine or coarse location")
				ToastHelper.showToastLong(R.string.no_location_access)
				return@runInMain
			}
			// A 1000 ms interval and a 0 m minimum distance let every fix through. Any exception
			// from the GPS request tries the network provider; if that fails too, a toast is
			// shown.
			try {
				synchronized(locationMgrLock) {
					locationMgr?.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, GPS_INTERVAL,
						GPS_MIN_DISTANCE, gpsLocationListener
					)
				}
			} catch (e: Exception) {
				try {
					synchronized(locationMgrLock) {
						locationMgr?.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, GPS_INTERVAL,
							GPS_MIN_DISTANCE, gpsLocationListener
						)
					}
				} catch (e1: Exception) {
					ToastHelper.showToastLong(R.string.no_location_device)
				}
			}
		}, "GpsDevice.resume")
	}

	/**
	 * Saves the running distance before removing updates. Without a context or location permission
	 * it returns early, and the manager stays set.
	 */
	fun pause() {
		PreferenceKey.GPS_DISTANCE.set(distance)
		synchronized(locationMgrLock) {
			if (locationMgr != null) {
				val context = Globals.getAppContext()
				if (context == null || ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) && (ActivityCompat
						.checkSelfPermission(
							context,
							Manifest.permission.ACCESS_COARSE_LOCATION
						)
							 != PackageManager.PERMISSION_GRANTED))
				) {
					LLog.d("No permission to access fine or coarse location")
					return
				}
				locationMgr?.removeUpdates(gpsLocationListener)
				locationMgr = null
			}
		}
	}

	/**
	 * Listener for location events from the GPS.
	 */
	@Suppress("MemberVisibilityCanBePrivate")
	private inner class GpsLocationListener : LocationListener {
		/**
		 * The previously received location.
		 */
		var prevLocation: Location? = null

		/**
		 * Example: fixes 10 m and 2000 ms apart give speed 1000*10/2000 = 5 m/s. Altitudes of 102
		 * and 100 m give slope 2/10 = 0.2.
		 */
		override fun onLocationChanged(location: Location) {
			val now = System.currentTimeMillis()
			val value = doubleArrayOf(location.latitude, location.longitude)
			val data = Data().add(name, DataType.LOCATION, value)

			if (prevLocation != null) {
				val deltaDistance = location.distanceTo(prevLocation).toDouble()
				if (location.hasAltitude() && prevLocation!!.hasAltitude() && deltaDistance > 0) {
					// Rise over ground distance; two fixes at the same spot give no slope.
					val slope = (location.altitude - prevLocation!!.altitude) / deltaDistance
					data.add(name, DataType.SLOPE, slope)
				}
				speed = 1000 * deltaDistance / (location.time - prevLocation!!.time)
				val bearing = Calc.bearing(prevLocation, location)
				distance += deltaDistance
				// Writes the total to preferences at most once every 60 s while fixes keep
				// arriving; pause writes the final value.
				if (now - distanceUpdate > 60000) {
					PreferenceKey.GPS_DISTANCE.set(distance)
					distanceUpdate = now
				}
				data.add(name, DataType.BEARING, bearing).add(name, DataType.SPEED, speed)
						.add(name, DataType.DISTANCE, distance)
						.add(name, DataType.DISTANCE_DELTA, deltaDistance)
			}

			// An altitude of exactly 0.0 is treated as missing and not sent.
			if (location.altitude != 0.0) {
				data.add(name, DataType.ALTITUDE, location.altitude)
			}
			val extras: Bundle? = location.extras
			if (extras != null && extras.containsKey("satellites")) {
				atStateChanged(State.SATELLITES_IN_VIEW, extras.getInt("satellites"))
				data.add(name, DataType.SATELLITES_USED, extras.getInt("satellites"))
			}

			// fireData skips listeners when the data equals what was already merged. prevLocation
			// and lastLocation are still updated, so the next delta is measured from this fix.
			fireData(data)
			prevLocation = location
			lastLocation = location
		}

		/**
		 * Logs the state label only when DEBUG is true; otherwise it just fetches the context.
		 */
		private fun atStateChanged(state: State, vararg objects: Any) {
			val context = Globals.getAppContext()
			if (DEBUG) {
				LLog.v(String.format("%s:%s", state.name, state.getLabel(context, *objects)))
			}
		}

		override fun onProviderDisabled(provider: String) {
			atStateChanged(State.PROVIDER_DISABLED, provider)
		}

		override fun onProviderEnabled(provider: String) {
			atStateChanged(State.PROVIDER_ENABLED, provider)
		}

		/**
		 * Notify that the GPS state has changed.
		 *
		 * @param provider The GPS provider. For example "gps".
		 * @param status   The current status.
		 * @param extras   Any extra data.
		 */
		override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
			// Maps the provider status to a State for logging; other status values are ignored.
			when (status) {
				LocationProvider.OUT_OF_SERVICE -> {
					LLog.d("Status provider out of service")
					atStateChanged(State.PROVIDER_OUT_OF_SERVICE, provider)
				}
				LocationProvider.TEMPORARILY_UNAVAILABLE -> {
					LLog.d("Status provider temporarily unavailable")
					atStateChanged(State.PROVIDER_TEMPORARILY_UNAVAILABLE, provider)
				}
				LocationProvider.AVAILABLE -> atStateChanged(State.PROVIDER_AVAILABLE, provider)
			}

			// The satellite count is fired on its own, as a fresh Data holding just that value.
			if (extras != null && extras.containsKey("satellites")) {
				atStateChanged(State.SATELLITES_IN_VIEW, extras.getInt("satellites"))
				fireData(Data().add(name, DataType.SATELLITES_USED, extras.getInt("satellites")))
			}
		}
	}

	/**
	 * States reported by the location provider.
	 */
	private enum class State(private val idLabel: Int) {
		PROVIDER_DISABLED(R.string.provider_disabled),
		PROVIDER_ENABLED(R.string.provider_enabled),
		PROVIDER_AVAILABLE(R.string.provider_available),
		PROVIDER_OUT_OF_SERVICE(R.string.provider_out_of_service),
		PROVIDER_TEMPORARILY_UNAVAILABLE(R.string.provider_temporarily_unavailable),
		SATELLITES_IN_VIEW(R.string.satellites_in_view),
		LOCATION_FIRST_FIX(R.string.location_first_fix);

		/**
		 * Fills the string resource with the given args, or returns "unknown state" when there is
		 * no context.
		 */
		fun getLabel(context: Context?, vararg args: Any?): String {
			if (context == null) {
				LLog.e("No context in Device.State.getLabel")
				return "unknown state"
			}
			return context.getString(idLabel, *args)
		}

	}

	companion object {
		private val instanceLock = Any()
		/**
		 * The single shared instance, read and written under instanceLock.
		 */
		private var instance: GpsDevice? = null

		/**
		 * Minimum time between location updates in milliseconds.
		 */
		const val GPS_INTERVAL = 1000L
		private const val GPS_MIN_DISTANCE = 0.0f
		/**
		 * Shared across instances; it is set in resume and on every fix.
		 */
		var lastLocation: Location? = null
		/**
		 * Running distance in metres, summed from Location.distanceTo. It lives in the companion,
		 * so it outlasts any instance and is loaded and saved through PreferenceKey.GPS_DISTANCE.
		 */
		private var distance = 0.0

		fun removeListener(listener: Listener?) {
			synchronized(instanceLock)
			{
				if (listener != null && instance != null) {
					instance!!.removeListener(listener)
				}
			}
		}
		/**
		 * Pauses the instance but keeps it, so getInstance later returns the same paused object,
		 * and resume must be called to restart updates.
		 */
		fun stopInstance() {
			synchronized(instanceLock)
			{
				if (instance != null) {
					instance!!.close()
				}
			}
		}

		/**
		 * Is the phone able to give a GPS location.
		 *
		 * @return True if is available. Note does not
		 * guarantee success
		 */
		fun available(): Boolean {
			// Counts enabled providers as reported by getProviders(true); unlike resume, it does
			// not leave out the passive provider.
			val context = Globals.getAppContext() ?: return false
			val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
			val providers = locationManager.getProviders(true)
			return providers.size > 0
		}

		/**
		 * The first call builds the instance, which starts updates at once. Later calls only add
		 * the listener, when it is non-null.
		 */
		fun getInstance(listener: Listener ? = null) : GpsDevice {
			synchronized(instanceLock) {
				if (instance == null) {
					instance = GpsDevice(listener)
				} else if ( listener != null) {
					instance?.addListener(listener)
				}
			}
			return instance!!
		}

		private const val DEBUG = false

	}
}
