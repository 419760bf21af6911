/*
 * Runs a Bluetooth LE scan that the operating system keeps alive and reports through a broadcast
 * PendingIntent, and records its progress in the shared state that TagStore holds. start checks
 * support, permission and adapter state, then either reports the scan as already running or stops
 * and restarts it with filters built from a JSON config. onScanError and stop clear the stored
 * config, so the next start always restarts the scan. onScanError also lowers the filter cap that
 * start later reads. status reads the same stored keys back as a JSON summary.
 */
package com.quamelia.scanner

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Controls the native BLE tag scanner.
 *
 * Scans are requested as OS-managed PendingIntent scans, so results are delivered to
 * [TagScanReceiver] as broadcasts.
 */
object TagScanner {

    private const val REQUEST_CODE = 7301
    private const val MAX_ADDRESSES = 40
    private const val MAX_NAMES = 20
    private const val MIN_FILTERS = 4

    private const val REFRESH_MS = 120_000L
    private val EDDYSTONE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB")

    private fun adapter(context: Context): BluetoothAdapter? {
        return (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    fun isSupported(context: Context): Boolean {
        // The startScan overload that takes a PendingIntent exists only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return false
        return adapter(context) != null
    }

    /** Scanning requires location permission up to Android 11 and, in addition,
     *  BLUETOOTH_SCAN from Android 12 onwards. */
    private fun hasPermission(context: Context): Boolean {
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Every listed permission must be granted, so from Android 12 a missing location
        // permission alone gives false.
        return needed.all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun pendingIntent(context: Context): PendingIntent {
        // The same request code and an equal intent give back the same PendingIntent, so stopScan
        // here matches a scan started earlier.
        val intent = Intent(context, TagScanReceiver::class.java).setPackage(context.packageName)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The intent is mutable because the system adds the scan results to it as extras.
            flags = flags or PendingIntent.FLAG_MUTABLE
        }
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }

    /** Build the scan filter set from the configured addresses and names, bounded by [cap]. */
    private fun buildFilters(config: JSONObject, cap: Int): List<ScanFilter> {
        val filters = mutableListOf<ScanFilter>()
        // Base filters: iBeacon frames and Eddystone tags.
        filters += ScanFilter.Builder()
            .setManufacturerData(
                0x004C, // Apple company identifier
                byteArrayOf(0x02, 0x15),
                byteArrayOf(0xFF.toByte(), 0xFF.toByte())
            )
            .build()
        // These two base filters are always added, whatever the cap, so the cap limits only the
        // address and name filters.
        filters += ScanFilter.Builder().setServiceUuid(EDDYSTONE).build()

        val addresses = config.optJSONArray("addresses") ?: JSONArray()
        var addedAddresses = 0
        for (i in 0 until addresses.length()) {
            // Two limits apply to addresses: at most 40 valid ones are added, and the loop stops
            // once the cap is reached. For example, with cap 4 the list holds the 2 base filters
            // and then 2 addresses, and no names.
            if (addedAddresses >= MAX_ADDRESSES || filters.size >= cap) break
            val address = addresses.optString(i).trim().uppercase()
            // Invalid entries are skipped and do not count toward MAX_ADDRESSES.
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                filters += ScanFilter.Builder().setDeviceAddress(address).build()
                addedAddresses++
            }
        }

        val names = config.optJSONArray("names") ?: JSONArray()
        // Only the first 20 entries are examined, and blank ones use up a slot without adding a
        // filter.
        val nameCount = minOf(names.length(), MAX_NAMES)
        for (i in 0 until nameCount) {
            if (filters.size >= cap) break
            val name = names.optString(i).trim()
            if (name.isNotEmpty()) filters += ScanFilter.Builder().setDeviceName(name).build()
        }
        return filters
    }

    /** Start the PendingIntent scan, idempotent and with a periodic refresh. */
    fun start(context: Context, configJson: String): String {
        if (!isSupported(context)) return "unsupported"
        if (!hasPermission(context)) return "no_permission"
        // isSupported has already checked the adapter, but fetching it again here gives a non-null
        // value.
        val btAdapter = adapter(context) ?: return "unsupported"
        if (!btAdapter.isEnabled) {
            // Marking the scan as not running while Bluetooth is off lets the next start and
            // status see that no scan is active.
            TagStore.setState(context) { it.putBoolean("running", false) }
            return "bluetooth_off"
        }
        val scanner = btAdapter.bluetoothLeScanner ?: return "bluetooth_off"

        // Invalid config JSON becomes an empty object, which selects low-power mode and adds only
        // the base filters.
        val config = try { JSONObject(configJson) } catch (_: Exception) { JSONObject() }
        val mode = if (config.optString("mode") == "balanced") {
            ScanSettings.SCAN_MODE_BALANCED
        } else {
            ScanSettings.SCAN_MODE_LOW_POWER
        }
        val configKey = config.toString()

        val state = TagStore.state(context)
        val startedAt = state.getLong("startedElapsed", -1L)
        val now = SystemClock.elapsedRealtime()
        // The scan counts as alive only under three conditions: the stored config matches,
        // startedAt is not later than now, and it is under REFRESH_MS old. If the device rebooted,
        // elapsed time restarts, so a stored startedAt larger than now forces a restart.
        val alive = state.getBoolean("running", false)
            && state.getString("config", null) == configKey
            && startedAt in 0..now
            && now - startedAt < REFRESH_MS
        if (alive) return "running"

        val pending = pendingIntent(context)

        try {
            // Any earlier scan on this PendingIntent is stopped first, so a refresh replaces the
            // scan instead of adding a second one.
            try { scanner.stopScan(pending) } catch (_: Exception) {}

            val settings = ScanSettings.Builder()
                .setScanMode(mode)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(0L)
                .build()
            // There is no limit until onScanError stores a cap.
            val cap = state.getInt("filterCap2", Int.MAX_VALUE)
            val filters = buildFilters(config, cap)

            val code = scanner.startScan(filters, settings, pending)
            // A non-zero return means the system refused the scan, and the code is kept in
            // lastError.
            if (code != 0) {
                TagStore.setState(context) {
                    it.putBoolean("running", false).putString("lastError", "start failed $code")
                }
                return "error: start failed $code"
            }

            TagStore.setState(context) {
                it.putBoolean("running", true)
                    .putString("config", configKey)
                    .putLong("startedElapsed", now)
                    .putLong("startedAt", System.currentTimeMillis())
                    .putInt("filters", filters.size)
            }
            return "started"
        } catch (_: SecurityException) {
            // State is left unchanged here, so an earlier running flag may remain.
            return "no_permission"
        } catch (e: Exception) {
            TagStore.setState(context) {
                it.putBoolean("running", false).putString("lastError", e.message ?: "start")
            }
            return "error: ${e.message}"
        }
    }

    /** Reacts to a scanning failure reported by the system.
     *  On hardware exhaustion, the filter cap becomes half the filters last used
     *  (at least [MIN_FILTERS]), so the next start uses fewer filters. */
    fun onScanError(context: Context, code: Int) {
        val prefs = TagStore.state(context)
        val filters = prefs.getInt("filters", 0)
        val cap = if (code == ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES) {
            // Examples: 10 filters give a cap of 5, 6 filters give 3, which is raised to 4, and
            // with no stored count the base of 4 halves to 2, which is also raised to 4.
            val base = if (filters > 0) filters else MIN_FILTERS
            maxOf(MIN_FILTERS, base / 2)
        } else {
            // Other error codes keep the existing cap.
            prefs.getInt("filterCap2", Int.MAX_VALUE)
        }
        TagStore.setState(context) {
            it.putBoolean("running", false)
                .remove("config") // force rebuild on next start
                .putInt("filterCap2", cap)
                .putString("lastError", "scan error $code")
                .putLong("lastErrorAt", System.currentTimeMillis())
        }
    }

    /** Stop system scanning. */
    fun stop(context: Context) {
        // State is cleared before the adapter checks, so it is reset even when Bluetooth is off
        // and the system scan cannot be stopped.
        TagStore.setState(context) { it.putBoolean("running", false).remove("config") }
        val btAdapter = adapter(context) ?: return
        if (!btAdapter.isEnabled) return
        val scanner = btAdapter.bluetoothLeScanner ?: return
        try { scanner.stopScan(pendingIntent(context)) } catch (_: Exception) {}
    }

    /** Operational status for diagnostics. */
    fun status(context: Context): String {
        val state = TagStore.state(context)
        val result = JSONObject()
        result.put("supported", isSupported(context))
        result.put("permission", hasPermission(context))
        result.put("bluetoothOn", adapter(context)?.isEnabled == true)
        result.put("running", state.getBoolean("running", false))
        result.put("filters", state.getInt("filters", 0))
        // Optional fields appear only once start or onScanError has written them.
        if (state.contains("filterCap2")) result.put("filterCap", state.getInt("filterCap2", 0))
        if (state.contains("lastErrorAt")) result.put("lastErrorAt", state.getLong("lastErrorAt", 0L))
        if (state.contains("startedAt")) result.put("startedAt", state.getLong("startedAt", 0L))
        if (state.contains("lastResultAt")) result.put("lastResultAt", state.getLong("lastResultAt", 0L))
        state.getString("lastError", null)?.let { result.put("lastError", it) }
        return result.toString()
    }
}
