/*
 * Holds one breadcrumb and turns it into a JSON object.
 */
package com.aldelio.sdk

import org.json.JSONObject

internal data class Breadcrumb(
    val timestamp: String,
    val category: String,
    val message: String,
    val level: String,
    val data: JSONObject?
) {
    fun toJson(): JSONObject {
        return JSONObject()
            .put("timestamp", timestamp)
            .put("category", category)
            .put("message", message)
            .put("level", level)
            .also { out ->
                if (data != null) {
                    out.put("data", data)
                }
            }
    }
}
