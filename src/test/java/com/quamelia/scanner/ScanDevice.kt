package com.quamelia.scanner

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner

/* Plays the OS for the tests and the example: the device, its Bluetooth stack and the tags. */

val context: Application get() = RuntimeEnvironment.getApplication()

val adapter get() = context.getSystemService(BluetoothManager::class.java)!!.adapter

val activeScans: List<ShadowBluetoothLeScanner.ScanParams>
    get() = shadowOf(adapter.bluetoothLeScanner).activeScans

/** A device with BLE, the scan permissions granted and Bluetooth on. */
fun readyDevice() {
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(context).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION
    )
    adapter.enable()
}

/** Sends the scan's own PendingIntent with [fill] filled in, as the Bluetooth stack does. */
fun deliver(fill: Intent) {
    activeScans.single().pendingIntent()!!.send(context, 0, fill)
    shadowOf(Looper.getMainLooper()).idle()
}

fun deliverResults(vararg results: ScanResult) = deliver(
    Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(*results))
)

fun deliverError(code: Int) = deliver(Intent().putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, code))

/** A sighting of [address] whose advertisement is the AD structures [ads] (type byte, then data). */
fun sighting(address: String, rssi: Int, vararg ads: ByteArray): ScanResult {
    val bytes = ads.flatMap { listOf(it.size.toByte()) + it.toList() }.toByteArray()
    return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), rssi, 0L)
}

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

fun name(text: String) = bytes(0x09) + text.toByteArray()

/** Apple manufacturer data holding an iBeacon frame: UUID 00112233-…-eeff, [major], [minor]. */
fun iBeacon(major: Int, minor: Int) = bytes(0xFF, 0x4C, 0x00, 0x02, 0x15) +
    ByteArray(16) { (it * 0x11).toByte() } +
    bytes(major shr 8, major, minor shr 8, minor, 0xC5)

/** The Eddystone service UUID 0xFEAA in the complete list of 16-bit service UUIDs. */
val eddystone = bytes(0x03, 0xAA, 0xFE)
