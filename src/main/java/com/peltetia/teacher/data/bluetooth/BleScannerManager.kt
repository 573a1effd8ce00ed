/*
 * Scans for BLE advertisements, optionally restricted to one service UUID, and collects every
 * service UUID seen into a map keyed by its UUID string. startScan stops any earlier scan, builds
 * the filter and registers a callback that replaces the map on each result. stopScan cancels that
 * callback but leaves the map alone. Entries are never removed, so the map keeps the latest
 * sighting of each UUID across scans.
 */
package com.peltetia.teacher.data.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

class BleScannerManager(private val context: Context) {

    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    private val scanner: BluetoothLeScanner?
        get() = bluetoothAdapter?.bluetoothLeScanner

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _detectedBeacons = MutableStateFlow<Map<String, DetectedBeacon>>(emptyMap())
    val detectedBeacons: StateFlow<Map<String, DetectedBeacon>> = _detectedBeacons.asStateFlow()

    private var activeCallback: ScanCallback? = null

    fun startScan(targetUuid: String? = null) {
        stopScan()

        // Returns without changing any state when no scanner is available.
        val bleScanner = scanner ?: return

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val scanFilters = mutableListOf<ScanFilter>()
        // A null or blank target leaves the filter list empty, so advertisements of any service
        // UUID are reported.
        if (!targetUuid.isNullOrBlank()) {
            // Ids that are not valid UUIDs are mapped to a name-based UUID
            val parsedUuid = try {
                ParcelUuid(UUID.fromString(targetUuid))
            } catch (e: Exception) {
                ParcelUuid(UUID.nameUUIDFromBytes(targetUuid.toByteArray()))
            }
            scanFilters.add(
                ScanFilter.Builder()
                    .setServiceUuid(parsedUuid)
                    .build()
            )
        }

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                result ?: return
                // Results with no scan record or no service UUIDs are skipped.
                val serviceUuids = result.scanRecord?.serviceUuids ?: return
                for (uuid in serviceUuids) {
                    // Keys are canonical UUID strings, so an id advertised through the name-based
                    // mapping appears here as that UUID, not as the original id.
                    val uuidStr = uuid.uuid.toString()
                    val beacon = DetectedBeacon(
                        uuid = uuidStr,
                        rssi = result.rssi,
                        timestamp = System.currentTimeMillis()
                    )
                    // A fresh map is assigned because StateFlow only emits when the new value
                    // differs from the old one. A repeated UUID overwrites its entry with the
                    // newer rssi and time.
                    val current = _detectedBeacons.value.toMutableMap()
                    current[uuidStr] = beacon
                    _detectedBeacons.value = current
                }
            }
        }
        activeCallback = callback

        try {
            bleScanner.startScan(scanFilters, settings, callback)
            // Set as soon as startScan returns without throwing.
            _isScanning.value = true
        } catch (e: Exception) {
            _isScanning.value = false
        }
    }

    fun stopScan() {
        activeCallback?.let { callback ->
            try {
                // Exceptions are ignored so the callback reference and flag are still cleared.
                scanner?.stopScan(callback)
            } catch (_: Exception) {
            }
            activeCallback = null
        }
        _isScanning.value = false
    }
}
