/*
 * Advertises a session id through the app's BleAdvertiser, reads the UUID that went on air from
 * Robolectric's shadow advertiser, and checks that BleScanner filters on that same UUID whether
 * given the UUID string or the raw id.
 */
package com.peltetia.teacher

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BleTest : AppTestBase() {
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /** A sighting whose advertisement carries one complete 128-bit service UUID. */
    private fun sighting(uuid: UUID, rssi: Int): ScanResult {
        // One 18-byte advertising structure: a length of 17 covering the type byte and 16 UUID
        // bytes, then the type, then the UUID little-endian, least significant half first.
        val record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put(17).put(7)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        return ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0L)
    }

    @Test fun scanForSessionIdFindsItsAdvertisedBeaconAndKeepsLatestSighting() {
        shadowOf(adapter).setEnabled(true)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        app.bleAdvertiser.startAdvertising("SES-0042")
        val onAir = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids.single().uuid
        // Ids that are not UUIDs go on air as their name-based UUID; UUID ids as themselves.
        assertEquals(UUID.nameUUIDFromBytes("SES-0042".toByteArray()), onAir)
        // Though stronger, this unrelated beacon must not appear in detectedBeacons.
        scanner.addScanResult(sighting(UUID.randomUUID(), -40))
        scanner.addScanResult(sighting(onAir, -70))
        for (id in listOf(onAir.toString(), "SES-0042")) {
            app.bleScanner.startScan(id)
            // Starting a second scan still leaves a single active scan with a single filter.
            assertEquals(onAir, scanner.activeScans.single().scanFilters().single().serviceUuid!!.uuid)
        }
        assertEquals(mapOf(onAir.toString() to -70), app.bleScanner.detectedBeacons.value.mapValues { it.value.rssi })
        // A later callback for the same UUID replaces its entry.
        scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sighting(onAir, -55))
        assertEquals(-55, app.bleScanner.detectedBeacons.value.getValue(onAir.toString()).rssi)
    }
}
