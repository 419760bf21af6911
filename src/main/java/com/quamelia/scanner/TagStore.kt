package com.quamelia.scanner

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.SharedPreferences
import android.os.ParcelUuid
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Native storage for BLE scan results and the scanner's operational state.
 *
 * Two collections are stored:
 *  · `pending` — results waiting to be delivered; it is emptied by [drain].
 *  · `recent`  — latest sighting per tag for [RECENT_MS]; it is not emptied by [drain].
 *
 * Each collection is a map keyed by tag ID that keeps the best signal per ID.
 */
object TagStore {

    /**
     * One preferences file holds both the tag maps and the scanner state written through setState.
     */
    private const val PREFS = "ontrack_tag_scanner"
    private const val PENDING = "pending"
    private const val RECENT = "recent"
    /** Maximum number of tags in each map. */
    private const val MAX_TAGS = 300
    /** How long a tag remains in `recent` after it was last seen. */
    private const val RECENT_MS = 10 * 60 * 1000L

    /** Apple company identifier, used by iBeacon frames. */
    private const val APPLE_ID = 0x004C
    private val EDDYSTONE = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB")

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private fun read(context: Context, key: String): JSONObject {
        return try {
            // Stored JSON that cannot be parsed is replaced by an empty map instead of raising an
            // error.
            JSONObject(prefs(context).getString(key, null) ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }
    }

    /** Converts a scan result to the JSON form stored in the maps. */
    private fun toTag(result: ScanResult, seenAt: Long): JSONObject {
        val tag = JSONObject()
        tag.put("id", result.device.address)
        tag.put("rssi", result.rssi)
        tag.put("seenAt", seenAt)

        val record = result.scanRecord
        val name = record?.deviceName
        if (!name.isNullOrBlank()) tag.put("name", name)

        var kind = "tag"
        // iBeacon frames are decoded here; Eddystone is only recognized.
        val beacon = record?.getManufacturerSpecificData(APPLE_ID)
        // iBeacon payload: bytes 0–1 are 0x02 0x15, bytes 2–17 the UUID, bytes 18–19 major and
        // bytes 20–21 minor, both big-endian.
        if (beacon != null && beacon.size >= 22 &&
            beacon[0].toInt() == 0x02 && beacon[1].toInt() == 0x15
        ) {
            kind = "ibeacon"
            val uuidHex = beacon.copyOfRange(2, 18)
                .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            tag.put(
                "beaconUuid",
                "${uuidHex.substring(0, 8)}-${uuidHex.substring(8, 12)}-" +
                    "${uuidHex.substring(12, 16)}-${uuidHex.substring(16, 20)}-" +
                    uuidHex.substring(20)
            )
            // Bytes are signed, so each is masked with 0xFF. Example: 0x01 0xC8 gives 456, where
            // an unmasked 0xC8 would be -56.
            tag.put("major", ((beacon[18].toInt() and 0xFF) shl 8) or (beacon[19].toInt() and 0xFF))
            tag.put("minor", ((beacon[20].toInt() and 0xFF) shl 8) or (beacon[21].toInt() and 0xFF))
        } else if (record?.getServiceData(EDDYSTONE) != null ||
            record?.serviceUuids?.contains(EDDYSTONE) == true
        ) {
            kind = "eddystone"
        }
        tag.put("kind", kind)
        return tag
    }

    /** Merge into a map: per ID it keeps the stronger signal and the latest sighting time. */
    private fun merge(map: JSONObject, tag: JSONObject) {
        val id = tag.getString("id")
        val previous = map.optJSONObject(id)
        // A weaker reading only refreshes seenAt and keeps the stronger entry's other fields.
        // Example: stored -60 and new -75 keeps -60. On equal RSSI the new tag replaces the old
        // one. A missing rssi counts as -999.
        if (previous != null && previous.optInt("rssi", -999) > tag.optInt("rssi", -999)) {
            previous.put("seenAt", tag.getLong("seenAt"))
            return
        }
        map.put(id, tag)

        // Cap: when the map grows past MAX_TAGS, drop the least recently seen entry.
        if (map.length() > MAX_TAGS) {
            var oldest: String? = null
            var oldestAt = Long.MAX_VALUE
            for (key in map.keys()) {
                val at = map.optJSONObject(key)?.optLong("seenAt", 0L) ?: 0L
                if (at < oldestAt) {
                    oldest = key
                    oldestAt = at
                }
            }
            if (oldest != null) map.remove(oldest)
        }
    }

    /** Removes from `recent` those tags not seen within [RECENT_MS]. */
    private fun pruneRecent(recent: JSONObject, now: Long) {
        val stale = mutableListOf<String>()
        for (key in recent.keys()) {
            val at = recent.optJSONObject(key)?.optLong("seenAt", 0L) ?: 0L
            // An entry without seenAt reads as 0 and is always pruned.
            if (now - at > RECENT_MS) stale.add(key)
        }
        for (key in stale) recent.remove(key)
    }

    /**
     * Stores a ScanResult batch: merges it into `pending` (to be returned by [drain])
     * and into `recent` (latest sightings).
     */
    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun add(context: Context, results: List<ScanResult>) {
        if (results.isEmpty()) return
        // The whole batch shares one timestamp.
        val now = System.currentTimeMillis()
        val pending = read(context, PENDING)
        val recent = read(context, RECENT)
        for (result in results) {
            val tag = toTag(result, now)
            // A separate copy goes to pending so that a seenAt update in one map does not change
            // the other map's object.
            merge(pending, JSONObject(tag.toString()))
            merge(recent, tag)
        }
        // Only recent is pruned by age. pending is bounded only by MAX_TAGS until drained.
        pruneRecent(recent, now)
        prefs(context).edit()
            .putString(PENDING, pending.toString())
            .putString(RECENT, recent.toString())
            .putLong("lastResultAt", now)
            .commit() // synchronous write
    }

    /** Drains `pending`: returns its content as an array and empties the map.
     *  `recent` is not affected. */
    @Synchronized
    fun drain(context: Context): String {
        val pending = read(context, PENDING)
        // add and drain are synchronized on the same object, so no batch can land between this
        // read and the reset.
        prefs(context).edit().putString(PENDING, "{}").commit()
        return toArray(pending).toString()
    }

    /** Tags seen within [RECENT_MS]; does not empty the map. */
    @Synchronized
    fun recent(context: Context): String {
        val recent = read(context, RECENT)
        // The pruned map is not written back. Stale entries stay stored until the next add.
        pruneRecent(recent, System.currentTimeMillis())
        return toArray(recent).toString()
    }

    /** Clears both collections. */
    @Synchronized
    fun clear(context: Context) {
        prefs(context).edit().remove(PENDING).remove(RECENT).commit()
    }

    private fun toArray(map: JSONObject): JSONArray {
        val array = JSONArray()
        for (key in map.keys()) {
            map.optJSONObject(key)?.let { array.put(it) }
        }
        return array
    }

    /** Applies a change to the operational scan state. */
    fun setState(context: Context, block: (SharedPreferences.Editor) -> Unit) {
        val editor = prefs(context).edit()
        block(editor)
        // commit writes synchronously. Unlike add, this is not synchronized.
        editor.commit()
    }

    fun state(context: Context): SharedPreferences = prefs(context)
}
