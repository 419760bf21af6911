/*
 * Checks TagScanner on a simulated device: each test readies it with readyDevice, calls start,
 * stop or status, and reads back the scan the shadow Bluetooth scanner registered. The tests read
 * filters by position: the manufacturer 0x004C filter comes first, then the 0xFEAA service filter,
 * then addresses, then names.
 */
package com.quamelia.scanner

import android.Manifest
import android.bluetooth.le.ScanSettings
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TagScannerTest {

    private fun status() = JSONObject(TagScanner.status(context))

    /**
     * single() fails the test unless exactly one scan is registered.
     */
    private fun filters() = activeScans.single().scanFilters()

    @Test
    fun supportedWithBluetoothLe() {
        assertFalse(TagScanner.isSupported(context))
        readyDevice()
        assertTrue(TagScanner.isSupported(context))
    }

    @Test
    fun startScansForTheConfiguredTags() {
        readyDevice()
        // The lower-case address is expected upper-cased, the one ending in 0X is dropped and so
        // is the blank name. That gives 2 base filters, 1 address and 1 name, 4 filters in all.
        val config = """{"mode":"balanced","addresses":["aa:bb:cc:dd:ee:01","AA:BB:CC:DD:EE:0X"],
            "names":["Dock 3"," "]}"""
        assertEquals("started", TagScanner.start(context, config))

        assertEquals(ScanSettings.SCAN_MODE_BALANCED, activeScans.single().scanSettings()!!.scanMode)
        assertEquals(listOf(null, null, "AA:BB:CC:DD:EE:01", null), filters().map { it.deviceAddress })
        assertEquals("Dock 3", filters()[3].deviceName)
    }

    @Test
    fun malformedConfigScansLowPowerWithTheBaseFilters() {
        readyDevice()
        // Unparseable JSON is not refused: the scan still starts, in low-power mode, with only the
        // two base filters.
        assertEquals("started", TagScanner.start(context, "{mode"))
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, activeScans.single().scanSettings()!!.scanMode)
        assertEquals(0x004C, filters()[0].manufacturerId)
        assertEquals("0000feaa-0000-1000-8000-00805f9b34fb", filters()[1].serviceUuid.toString())
        assertEquals(2, filters().size)
    }

    @Test
    fun sameConfigRunsUntilTheRefresh() {
        readyDevice()
        val config = """{"names":["Dock 3"]}"""
        assertEquals("started", TagScanner.start(context, config))
        // An identical config while the scan runs is answered "running"; a different one restarts
        // the scan.
        assertEquals("running", TagScanner.start(context, config))
        assertEquals("started", TagScanner.start(context, """{"names":["Dock 4"]}"""))
        assertEquals("Dock 4", filters()[2].deviceName)
        // After 121 s of main-looper time, even the same config starts afresh, and it still leaves
        // one scan, not two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertEquals("started", TagScanner.start(context, """{"names":["Dock 4"]}"""))
        assertEquals(1, activeScans.size)
    }

    @Test
    fun startAnswersWhatIsMissing() {
        // The answers show the order of the checks: "unsupported" before readyDevice, then
        // "bluetooth_off". Once BLUETOOTH_SCAN is denied, "no_permission" wins although Bluetooth
        // is still off.
        assertEquals("unsupported", TagScanner.start(context, "{}"))
        readyDevice()
        adapter.disable()
        assertEquals("bluetooth_off", TagScanner.start(context, "{}"))
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        assertEquals("no_permission", TagScanner.start(context, "{}"))
        assertTrue(activeScans.isEmpty())
    }

    @Test
    fun stopEndsTheScan() {
        readyDevice()
        TagScanner.start(context, "{}")
        TagScanner.stop(context)
        assertTrue(activeScans.isEmpty())
        assertFalse(status().getBoolean("running"))
        // After stop, the same config counts as new.
        assertEquals("started", TagScanner.start(context, "{}"))
    }

    @Test
    fun statusReportsTheRunningScan() {
        readyDevice()
        TagScanner.start(context, "{}")
        val status = status()
        for (key in listOf("supported", "permission", "bluetoothOn", "running")) {
            assertTrue(key, status.getBoolean(key))
        }
        // The empty config gives only the two base filters, and there is no filterCap until a scan
        // error sets one.
        assertEquals(2, status.getInt("filters"))
        assertFalse(status.has("filterCap"))
    }

    @Test
    fun scanErrorsFromTheOsSetTheFilterCapOfTheNextStart() {
        readyDevice()
        // Ten addresses plus the two base filters make 12 filters. Error 5 cuts the cap to 6 and
        // marks the scan stopped.
        val addresses = JSONArray((1..10).map { "AA:BB:CC:DD:EE:%02X".format(it) })
        val config = JSONObject().put("addresses", addresses).toString()
        TagScanner.start(context, config)
        deliverError(5)
        assertEquals(6, status().getInt("filterCap"))
        assertFalse(status().getBoolean("running"))

        // The next start honours the cap, with 6 filters instead of 12. Error 2 only records
        // lastError, while a second error 5 lowers the cap from 6 to 4.
        assertEquals("started", TagScanner.start(context, config))
        assertEquals(6, filters().size)
        deliverError(2)
        assertEquals(6, status().getInt("filterCap"))
        assertEquals("scan error 2", status().getString("lastError"))
        deliverError(5)
        assertEquals(4, status().getInt("filterCap"))
    }
}
