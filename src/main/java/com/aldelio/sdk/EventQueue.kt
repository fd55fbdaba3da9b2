/*
 * Persists pending JSON events, oldest first, as one JSON array string in private
 * SharedPreferences. Each public call holds one lock while it loads the whole array, changes it
 * and writes it back, so calls on one instance never interleave. peek does not remove anything;
 * removeFirst drops from the front, so events enqueued between the two calls stay behind the
 * batch. Above 500 entries, trimming drops the oldest non-crash events first.
 */
package com.aldelio.sdk

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

internal class EventQueue(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val lock = Any()

    fun enqueue(event: JSONObject): Int {
        synchronized(lock) {
            val queue = loadLocked()
            queue.put(event)
            trimLocked(queue)
            saveLocked(queue)
            // Size after trimming, so at most 500.
            return queue.length()
        }
    }

    fun peek(limit: Int): List<JSONObject> {
        synchronized(lock) {
            val queue = loadLocked()
            val count = minOf(limit, queue.length())
            val result = ArrayList<JSONObject>(count)
            for (index in 0 until count) {
                // Entries that are not objects are skipped, so the list can be shorter than limit.
                queue.optJSONObject(index)?.let { result.add(JSONObject(it.toString())) }
            }
            return result
        }
    }

    fun removeFirst(count: Int) {
        synchronized(lock) {
            val queue = loadLocked()
            if (count <= 0 || queue.length() == 0) {
                return
            }
            val updated = JSONArray()
            // With 5 stored, removeFirst(2) keeps indices 2 to 4; a count at or above the size
            // saves an empty array.
            for (index in count until queue.length()) {
                updated.put(queue.opt(index))
            }
            saveLocked(updated)
        }
    }

    fun count(): Int {
        synchronized(lock) {
            return loadLocked().length()
        }
    }

    private fun loadLocked(): JSONArray {
        val existing = preferences.getString(QUEUE_KEY, null)
        if (existing.isNullOrBlank()) {
            return JSONArray()
        }

        return try {
            JSONArray(existing)
        } catch (error: Exception) {
            // Unparsable content is deleted and treated as empty, so those events are lost.
            AldelioSDK.logInternal("Resetting corrupted event queue", error)
            preferences.edit().remove(QUEUE_KEY).apply()
            JSONArray()
        }
    }

    private fun saveLocked(queue: JSONArray) {
        preferences.edit().putString(QUEUE_KEY, queue.toString()).apply()
    }

    /**
     * Each pass drops one entry and rewrites it into the same array, since the caller saves that
     * reference; 501 entries whose first non-crash is index 3 lose index 3.
     */
    private fun trimLocked(queue: JSONArray) {
        while (queue.length() > MAX_QUEUE_SIZE) {
            val dropIndex = findDropIndex(queue)
            val updated = JSONArray()
            for (index in 0 until queue.length()) {
                if (index != dropIndex) {
                    updated.put(queue.opt(index))
                }
            }

            for (index in 0 until updated.length()) {
                queue.put(index, updated.opt(index))
            }
            while (queue.length() > updated.length()) {
                queue.remove(queue.length() - 1)
            }
        }
    }

    // Oldest non-crash event; falls back to the oldest event when all are crashes.
    private fun findDropIndex(queue: JSONArray): Int {
        for (index in 0 until queue.length()) {
            val item = queue.optJSONObject(index)
            // A non-object entry or a missing event_type is not "crash", so it is dropped first.
            val eventType = item?.optString("event_type")
            if (eventType != "crash") {
                return index
            }
        }
        return 0
    }

    private companion object {
        const val PREFS_NAME = "com.aldelio.sdk.queue"
        const val QUEUE_KEY = "pending_events"
        const val MAX_QUEUE_SIZE = 500
    }
}
