/*
 * Lists the kinds of metric a payload can carry; each constant's wireValue is the string
 * buildPayload writes as metric_type.
 */
package com.aldelio.sdk

enum class RumMetricType(val wireValue: String) {
    APP_START("app_start"),
    SCREEN_LOAD("screen_load"),
    SLOW_FRAME("slow_frame"),
    NETWORK_REQUEST("network_request"),
    MEMORY("memory"),
    CUSTOM("custom"),
    SCREEN_VIEW("screen_view"),
    SCREEN_DURATION("screen_duration"),
    APP_FOREGROUND("app_foreground"),
    APP_BACKGROUND("app_background"),
    ANR_OR_FREEZE("anr_or_freeze"),
    CRASH_FREE_SESSION("crash_free_session"),
}
