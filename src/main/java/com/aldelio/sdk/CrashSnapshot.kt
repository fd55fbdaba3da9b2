/*
 * Groups session, device, build and network details as immutable strings with data-class equality
 * and copy.
 */
package com.aldelio.sdk

data class CrashSnapshot(
    val sessionId: String,
    val deviceId: String,
    val environment: String,
    val appVersion: String,
    val osVersion: String,
    val deviceModel: String,
    val sdkVersion: String,
    val networkType: String
)
