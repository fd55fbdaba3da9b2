/*
 * Units for metric values; wireValue is written as the payload's unit.
 */
package com.aldelio.sdk

enum class RumMetricUnit(val wireValue: String) {
    MS("ms"),
    COUNT("count"),
    BYTES("bytes"),
    PERCENT("percent"),
}
