package com.aldelio.sdk

import org.json.JSONObject

/**
 * Configuration for the SDK.
 *
 * @property apiUrl Base URL of the API instance.
 * @property environment Deployment environment (production, staging, etc.).
 * @property sampleRate Sampling rate for reports.
 * @property targetCategory Optional target category.
 * @property serviceName Optional service name of the target organisation.
 * @property appIdentifier Optional identifier of the target organisation.
 * @property beforeSend Optional hook to modify a report before it is sent.
 */
data class AldelioConfig(
    val apiUrl: String = "https://api.crash-reports.example",
    val environment: String = "production",
    val sampleRate: Float = 1.0f,
    val targetCategory: String? = null,
    val serviceName: String? = null,
    val appIdentifier: String? = null,
    val beforeSend: ((JSONObject) -> JSONObject?)? = null
)
