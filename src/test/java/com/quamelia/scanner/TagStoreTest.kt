/*
 * Checks TagStore's two views of sightings: drain hands out and empties the pending set, while
 * recent keeps a tag for a time (still kept at 9 minutes, gone at 11) or until clear. Time is the
 * main looper's clock, advanced by later, and seenAt follows it. The last test sends results
 * through the scan's PendingIntent to show that the receiver feeds the store.
 */
package com.quamelia.scanner

import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TagStoreTest {

    /**
     * tagA carries a complete local name; tagB has an empty advertisement and so no name.
     */
    private val tagA = sighting("AA:BB:CC:DD:EE:01", -60, name("Dock 3"))
    private val tagB = sighting("AA:BB:CC:DD:EE:02", -70)

    /**
     * Keys each reported tag by its id, which the tests expect to be the device address.
     */
    private fun tags(json: String): Map<String, JSONObject> {
        val array = JSONArray(json)
        return (0 until array.length()).map { array.getJSONObject(it) }.associateBy { it.getString("id") }
    }

    private fun later(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test
    fun drainEmptiesPendingAndLeavesRecent() {
        TagStore.add(context, listOf(tagA, tagB))
        assertEquals(setOf("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"), tags(TagStore.drain(context)).keys)
        assertEquals("[]", TagStore.drain(context))
        assertEquals(2, tags(TagStore.recent(context)).size)
    }

    @Test
    fun recentForgetsTagsAfterTenMinutes() {
        TagStore.add(context, listOf(tagA))
        later(9)
        assertEquals("Dock 3", tags(TagStore.recent(context)).getValue("AA:BB:CC:DD:EE:01").getString("name"))
        later(2)
        assertEquals("[]", TagStore.recent(context))
    }

    @Test
    fun clearEmptiesBoth() {
        TagStore.add(context, listOf(tagA))
        TagStore.clear(context)
        assertEquals("[]", TagStore.recent(context))
        assertEquals("[]", TagStore.drain(context))
    }

    @Test
    fun addDecodesIBeaconsAndRecognisesEddystone() {
        TagStore.add(context, listOf(
            sighting("AA:BB:CC:DD:EE:03", -50, iBeacon(0x80C8, 0xFF01)),
            sighting("AA:BB:CC:DD:EE:04", -50, eddystone),
            tagB
        ))
        val tags = tags(TagStore.drain(context))
        val beacon = tags.getValue("AA:BB:CC:DD:EE:03")
        assertEquals("ibeacon", beacon.getString("kind"))
        assertEquals("00112233-4455-6677-8899-aabbccddeeff", beacon.getString("beaconUuid"))
        // Major 0x80C8 and minor 0xFF01 have their high bit set, so they come back as 32968 and
        // 65281 only if the bytes are read unsigned.
        assertEquals(0x80C8, beacon.getInt("major"))
        assertEquals(0xFF01, beacon.getInt("minor"))
        assertEquals("eddystone", tags.getValue("AA:BB:CC:DD:EE:04").getString("kind"))
        // A sighting with neither iBeacon data nor the Eddystone UUID is of kind "tag".
        assertEquals("tag", tags.getValue("AA:BB:CC:DD:EE:02").getString("kind"))
    }

    @Test
    fun addKeepsTheStrongerSignalPerTag() {
        TagStore.add(context, listOf(tagA))
        val firstSeen = tags(TagStore.recent(context)).getValue("AA:BB:CC:DD:EE:01").getLong("seenAt")
        later(1)
        // A weaker sighting a minute later keeps the stronger rssi and its name, but still moves
        // seenAt forward by 60,000 ms.
        TagStore.add(context, listOf(sighting("AA:BB:CC:DD:EE:01", -80, name("Far"))))
        val kept = tags(TagStore.recent(context)).getValue("AA:BB:CC:DD:EE:01")
        assertEquals(-60, kept.getInt("rssi"))
        assertEquals("Dock 3", kept.getString("name"))
        assertEquals(firstSeen + 60_000, kept.getLong("seenAt"))

        // An equal rssi does replace the kept name.
        TagStore.add(context, listOf(sighting("AA:BB:CC:DD:EE:01", -60, name("Dock 4"))))
        assertEquals("Dock 4", tags(TagStore.drain(context)).getValue("AA:BB:CC:DD:EE:01").getString("name"))
    }

    @Test
    fun addDropsTheLeastRecentlySeenPast300Tags() {
        TagStore.add(context, listOf(tagA))
        later(1)
        TagStore.add(context, listOf(tagB))
        later(1)
        TagStore.add(context, listOf(tagA))
        // tagA was seen again after tagB, so with 301 distinct tags the one dropped is tagB, the
        // least recently seen. The format yields 299 distinct addresses.
        TagStore.add(context, (1..299).map { sighting("00:00:00:00:%02X:%02X".format(it / 256, it % 256), -90) })
        val kept = tags(TagStore.drain(context))
        assertEquals(300, kept.size)
        assertFalse("AA:BB:CC:DD:EE:02" in kept)
    }

    @Test
    fun resultsFromTheOsReachTheStore() {
        readyDevice()
        // start is needed so that there is exactly one active scan whose PendingIntent
        // deliverResults can send.
        TagScanner.start(context, "{}")
        deliverResults(tagA, sighting("AA:BB:CC:DD:EE:03", -50, iBeacon(1, 2)))
        assertEquals(2, tags(TagStore.drain(context)).size)
        assertEquals("ibeacon", tags(TagStore.recent(context)).getValue("AA:BB:CC:DD:EE:03").getString("kind"))
    }
}
