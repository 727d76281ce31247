package com.fenvito.cycletrack.sensors

import com.fenvito.util.data.Data
import com.fenvito.util.data.DataType

/**
 * An abstract class that can communicate with a sensor.
 */
abstract class Device(listener: Listener?) {
	protected var singleCall = false

	/**
	 * The listeners who are informed of new data.
	 */
	private val listeners = HashSet<Listener>()

	private val data = Data()

	init {
		// Register the initial listener, if any
		if (listener != null) {
			listeners.add(listener)
		}
	}

	/**
	 * @return The name by which this sensor can be identified.
	 */
	abstract val name: String

	/**
	 * The states a device can be in.
	 */
	enum class StateInfo {
		CONNECTED, DISCONNECTED, COMS, DEAD, CLOSED, SEARCHING, TRACKTING, PROCESSING_REQUEST, UNRECOGNIZED
	}

	internal fun addListener(listener: Listener) {
		listeners.add(listener)
	}

	internal fun removeListener(listener: Listener) {
		listeners.remove(listener)
	}

	/**
	 * Stop informing the listeners.
	 * Can be overridden to add closing logic.
	 */
	open fun close() {
		listeners.clear()
	}

	/**
	 * Send data from the device to the listeners.
	 *
	 * @param data The data to send.
	 * @param checkEqual whether to check if this is duplicate data.
	 */
	@JvmOverloads
	protected fun fireData(data: Data?, checkEqual : Boolean = true): Boolean {
	// Null or empty data is never merged or sent, and the call returns false.
	if (data != null && data.hasData()) {
			// Every non-empty batch goes into the shared store first, so getDoubleValue sees it
			// even when listeners are not called.
			allData.merge(data)
		// With checkEqual set, listeners are only told when merging into this device's own data
		// reports a change; duplicates return false.
		if ( !checkEqual || !this.data.mergeCheckEqual(data, false)) {
			for (listener in listeners) {
					listener.onDeviceData(this, data)
				}
				return true
			}
		}
		return false
	}

	/**
	 * Listener to data from a sensor.
	 */
	interface Listener {
		/**
		 * @param device The sensor that has produced the data.
		 * @param data   The data that is produced.
		 */
		fun onDeviceData(device: Device, data: Data)
	}

	companion object {
		/**
		 * Shared by every Device, so a value from one device can be replaced by a later value from
		 * another.
		 */
		private val allData = Data()

		/**
		 * @param type The type of data.
		 * @return The latest value for the selected type provided by any Device.
		 */
		fun getDoubleValue(type: DataType) :Double {
			return allData.getDouble(null, type)
		}
	}

}
