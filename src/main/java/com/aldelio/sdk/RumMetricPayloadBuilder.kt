/*
 * Turns one RUM metric reading into a JSON object for upload, or returns null when the value is
 * not finite. buildPayload writes the metric type and the value. Each optional field is added only
 * when it is present and non-blank, and strings are cut to fixed lengths. The route passes through
 * sanitizedRoute to strip its query and fragment, and the tags are filtered through sanitizedTags.
 */
package com.aldelio.sdk

import org.json.JSONObject

object RumMetricPayloadBuilder {
    fun buildPayload(
        metricType: RumMetricType,
        value: Double,
        unit: RumMetricUnit? = null,
        name: String? = null,
        screen: String? = null,
        route: String? = null,
        operation: String? = null,
        tags: Map<String, Any?>? = null,
    ): JSONObject? {
        // NaN and infinite values yield null, so callers get no payload rather than a non-finite
        // number.
        if (!value.isFinite()) return null

        return JSONObject().apply {
            put("metric_type", metricType.wireValue)
            put("value", value)
            if (unit != null) put("unit", unit.wireValue)
            if (!name.isNullOrBlank()) put("name", name.take(128))
            if (!screen.isNullOrBlank()) put("screen", screen.take(256))
            // The query and fragment are removed before the 256-character cut, so the limit
            // applies to the path alone.
            if (!route.isNullOrBlank()) put("route", sanitizedRoute(route).take(256))
            if (!operation.isNullOrBlank()) put("operation", operation.take(128))
            if (!tags.isNullOrEmpty()) {
                val cleaned = sanitizedTags(tags)
                // A tags map whose entries are all unsupported types or non-finite numbers yields
                // an empty object, which is left out.
                if (cleaned.length() > 0) put("tags", cleaned)
            }
        }
    }

    fun sanitizedRoute(route: String): String {
        val queryIndex = route.indexOf('?')
        val fragmentIndex = route.indexOf('#')
        val cutIndex =
            when {
                // The earlier of '?' and '#' wins: "/a?x=1#f" has '?' at 2 and '#' at 6, so the
                // result is "/a".
                queryIndex >= 0 && fragmentIndex >= 0 -> minOf(queryIndex, fragmentIndex)
                queryIndex >= 0 -> queryIndex
                fragmentIndex >= 0 -> fragmentIndex
                else -> return route
            }
        return route.substring(0, cutIndex)
    }

    fun sanitizedTags(tags: Map<String, Any?>): JSONObject {
        val result = JSONObject()
        var count = 0

        for ((key, rawValue) in tags) {
            // At most 20 tags are kept, in the map's iteration order; skipped entries do not count
            // toward the limit.
            if (count >= 20) break
            // Keys that share their first 64 characters collapse into one, and the later value
            // overwrites the earlier one.
            val cleanKey = key.take(64)

            when (rawValue) {
                is String -> {
                    result.put(cleanKey, rawValue.take(1024))
                    count++
                }
                is Boolean -> {
                    result.put(cleanKey, rawValue)
                    count++
                }
                is Number -> {
                    // Every Number is stored as a Double, so an Int 3 becomes 3.0; NaN or infinite
                    // values are skipped.
                    val doubleVal = rawValue.toDouble()
                    if (doubleVal.isFinite()) {
                        result.put(cleanKey, doubleVal)
                        count++
                    }
                }
                else -> {
                    // Ignore unsupported types
                }
            }
        }

        return result
    }
}
