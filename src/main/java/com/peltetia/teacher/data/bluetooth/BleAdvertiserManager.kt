/*
 * Broadcasts a session id as a BLE service UUID in a non-connectable advertisement that runs until
 * stopped, and reports the outcome through StateFlows. startAdvertising first tears down any
 * earlier advertisement and checks that the adapter exists, supports advertising and is enabled.
 * It then builds the settings and payload and hands a callback to the system. Success or failure
 * arrives later on that callback, which updates isAdvertising, currentUuid and advertisingError.
 * The callback is kept in activeCallback because stopAdvertising needs that same object to cancel,
 * and stopAdvertising resets all three flows.
 */
package com.peltetia.teacher.data.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

class BleAdvertiserManager(private val context: Context) {

    /**
     * Null when the service is not a BluetoothManager; isBleSupported and isBluetoothEnabled then
     * return false instead of throwing.
     */
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * Read on each access rather than cached, so the adapter's current state is seen every time.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    private val advertiser: BluetoothLeAdvertiser?
        get() = bluetoothAdapter?.bluetoothLeAdvertiser

    private val _isAdvertising = MutableStateFlow(false)
    val isAdvertising: StateFlow<Boolean> = _isAdvertising.asStateFlow()

    private val _currentUuid = MutableStateFlow<String?>(null)
    val currentUuid: StateFlow<String?> = _currentUuid.asStateFlow()

    private val _advertisingError = MutableStateFlow<String?>(null)
    val advertisingError: StateFlow<String?> = _advertisingError.asStateFlow()

    /**
     * Held from startAdvertising until stopAdvertising; the system identifies which advertisement
     * to stop by this callback instance.
     */
    private var activeCallback: AdvertiseCallback? = null

    fun isBleSupported(): Boolean {
        return bluetoothAdapter?.isMultipleAdvertisementSupported == true
    }

    fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter?.isEnabled == true
    }

    fun startAdvertising(
        sessionUuid: String,
        onStarted: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Stopping first lets a second call replace the old advertisement, and clears any previous
        // error before the checks below may set a new one.
        stopAdvertising()

        if (!isBleSupported()) {
            val err = "BLE Multiple Advertisement is not supported on this device."
            _advertisingError.value = err
            onError(err)
            return
        }

        if (!isBluetoothEnabled()) {
            val err = "Bluetooth is disabled. Please enable Bluetooth."
            _advertisingError.value = err
            onError(err)
            return
        }

        val bleAdvertiser = advertiser
        if (bleAdvertiser == null) {
            val err = "Bluetooth LE Advertiser is unavailable."
            _advertisingError.value = err
            onError(err)
            return
        }

        // A timeout of zero keeps advertising until stopAdvertising is called.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(false)
            .setTimeout(0)
            .build()

        // Session ids that are not valid UUIDs are mapped to a name-based UUID
        val parsedUuid = try {
            UUID.fromString(sessionUuid)
        } catch (e: Exception) {
            // A session id not in UUID form becomes the MD5-based version-3 UUID of its UTF-8
            // bytes; BleScannerManager maps its target the same way, so its filter matches this
            // advertisement.
            UUID.nameUUIDFromBytes(sessionUuid.toByteArray())
        }
        val parcelUuid = ParcelUuid(parsedUuid)

        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(true)
            .addServiceUuid(parcelUuid)
            .build()

        val callback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                _isAdvertising.value = true
                // Stores the raw session id, not the parsed UUID, so for non-UUID ids this value
                // differs from the key a scanner reports.
                _currentUuid.value = sessionUuid
                _advertisingError.value = null
                onStarted()
            }

            override fun onStartFailure(errorCode: Int) {
                _isAdvertising.value = false
                _currentUuid.value = null
                val errMsg = when (errorCode) {
                    ADVERTISE_FAILED_DATA_TOO_LARGE -> "BLE advertising data too large."
                    ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "Too many BLE advertisers active."
                    ADVERTISE_FAILED_ALREADY_STARTED -> "BLE advertising already started."
                    ADVERTISE_FAILED_INTERNAL_ERROR -> "BLE internal error."
                    ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "BLE advertising feature unsupported."
                    else -> "BLE advertising failed with error code $errorCode."
                }
                _advertisingError.value = errMsg
                onError(errMsg)
            }
        }
        // Stored before the start request so stopAdvertising can cancel it even if the result has
        // not arrived yet.
        activeCallback = callback

        try {
            bleAdvertiser.startAdvertising(settings, data, callback)
        } catch (e: Exception) {
            // isAdvertising stays false here; advertisingError becomes null if the exception has
            // no message, while onError still gets a fallback text.
            _advertisingError.value = e.message
            onError(e.message ?: "Failed to start BLE advertising")
        }
    }

    fun stopAdvertising() {
        activeCallback?.let { callback ->
            try {
                // Exceptions are ignored so the flows below are reset in every case.
                advertiser?.stopAdvertising(callback)
            } catch (_: Exception) {
            }
            activeCallback = null
        }
        _isAdvertising.value = false
        _currentUuid.value = null
        _advertisingError.value = null
    }
}
