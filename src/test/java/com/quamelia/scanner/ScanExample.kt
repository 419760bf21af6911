package com.quamelia.scanner

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example: plays the app that calls this code and the OS that runs the scan.
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class ScanExample {

    @Test
    fun run() {
        readyDevice()
        val config = """{"mode":"balanced","addresses":["C3:00:00:00:00:01","C3:00:00:00:00:02"]}"""
        println("start: " + TagScanner.start(context, config))
        deliverResults(
            sighting("C3:00:00:00:00:01", -58, iBeacon(456, 7)),
            sighting("C3:00:00:00:00:02", -71, eddystone, name("Dock 3"))
        )
        println("status: " + TagScanner.status(context))
        println("drain: " + TagStore.drain(context))
        println("recent: " + TagStore.recent(context))
        deliverError(5)
        println("status after error 5: " + TagScanner.status(context))
        TagScanner.stop(context)
        TagStore.clear(context)
    }
}
