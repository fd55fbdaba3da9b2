/*
 * Keeps the newest 50 breadcrumbs under one lock and turns the whole list into a JSON array string
 * after each add or clear. Readers then get the stored string from snapshot() and never serialize
 * anything themselves.
 */
package com.aldelio.sdk

import org.json.JSONArray
import org.json.JSONObject

internal class BreadcrumbBuffer {

    private val lock = Any()
    private val breadcrumbs = ArrayList<Breadcrumb>()

    /**
     * This is empty until the first add or clear, and it becomes empty again after a serialization
     * failure.
     */
    private var preSerializedSnapshot = ""

    fun add(category: String, message: String, level: String, data: JSONObject? = null) {
        synchronized(lock) {
            breadcrumbs += Breadcrumb(
                timestamp = AldelioSDK.isoTimestamp(),
                category = category,
                message = message,
                level = level,
                data = data
            )

            // The oldest entries go first: the 51st add drops index 0, which leaves 50.
            while (breadcrumbs.size > MAX_BREADCRUMBS) {
                breadcrumbs.removeAt(0)
            }

            updatePreSerializedSnapshot()
        }
    }

    fun snapshot(): String {
        return synchronized(lock) { preSerializedSnapshot }
    }

    fun clear() {
        synchronized(lock) {
            breadcrumbs.clear()
            updatePreSerializedSnapshot()
        }
    }

    private fun updatePreSerializedSnapshot() {
        preSerializedSnapshot = try {
            val array = JSONArray()
            breadcrumbs.forEach { breadcrumb -> array.put(breadcrumb.toJson()) }
            array.toString()
        } catch (error: Exception) {
            AldelioSDK.logInternal("Failed to serialize breadcrumbs", error)
            ""
        }
    }

    private companion object {
        const val MAX_BREADCRUMBS = 50
    }
}
