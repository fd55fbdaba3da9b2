/*
 * Five log levels whose ordinal and compareTo follow declaration order, DEBUG lowest.
 */
package com.aldelio.sdk

enum class LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    FATAL
}
