/*
 * Pairs a File with a JSON event object in one immutable holder.
 */
package com.aldelio.sdk

import java.io.File
import org.json.JSONObject

internal data class PendingCrash(
    val file: File,
    val event: JSONObject
)
