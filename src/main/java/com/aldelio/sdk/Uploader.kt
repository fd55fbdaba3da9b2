/*
 * Sends queued analytics events and saved crash reports to the ingest endpoint, and fetches a
 * per-device logging setting, all on one background thread. start runs a flush every 10 seconds.
 * Each flush peeks up to 100 events, posts them, and removes them from the queue only after a 2xx
 * response, then queues another flush if events remain. Crash uploads pass each saved event
 * through the optional beforeSendCallback, delete the files of events it drops, and delete the
 * rest only after a successful post.
 */
package com.aldelio.sdk

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class Uploader(
    context: Context,
    private val queue: EventQueue,
    private val crashHandler: CrashHandler,
    private val token: String,
    private val apiUrl: String,
    private val beforeSendCallback: ((JSONObject) -> JSONObject?)? = null,
) {
    private companion object {
        const val FLUSH_INTERVAL_SECONDS = 10L
        const val MAX_BATCH_SIZE = 100
        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 10_000
    }

    private val appContext = context.applicationContext
    /**
     * One thread runs every flush, crash upload and settings fetch, so they execute one at a time
     * in the order they were submitted.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val uploading = AtomicBoolean(false)

    fun start() {
        // The first run starts after 10 seconds and then repeats every 10 seconds; if a run
        // throws, the scheduler suppresses all later runs.
        executor.scheduleAtFixedRate(
            { flushQueuedEvents() },
            FLUSH_INTERVAL_SECONDS,
            FLUSH_INTERVAL_SECONDS,
            TimeUnit.SECONDS,
        )
    }

    fun stop() {
        // Interrupts the running task and discards queued ones; any later execute call is rejected
        // with RejectedExecutionException.
        executor.shutdownNow()
    }

    fun flushQueuedEvents() {
        executor.execute {
            // A flush that finds the flag already set returns without doing anything; the finally
            // block clears the flag even when peek or upload throws.
            if (!uploading.compareAndSet(false, true)) return@execute

            var shouldContinue = false
            try {
                // Peeking leaves the events in the queue, so a failed upload keeps them for the
                // next run.
                val batch = queue.peek(MAX_BATCH_SIZE)
                if (batch.isEmpty()) return@execute

                if (upload(batch)) {
                    queue.removeFirst(batch.size)
                    shouldContinue = queue.count() > 0
                }
            } finally {
                uploading.set(false)
            }

            if (shouldContinue) {
                // This submits a new task after the flag is cleared, so that task passes
                // compareAndSet; for example, 250 queued events go out as 100, 100, then 50.
                flushQueuedEvents()
            }
        }
    }

    fun uploadPendingCrashes() {
        executor.execute {
            val crashes = crashHandler.loadPendingCrashes()
            if (crashes.isEmpty()) return@execute

            val deliverable = mutableListOf<PendingCrash>()
            val dropped = mutableListOf<PendingCrash>()

            for (crash in crashes) {
                val modified = if (beforeSendCallback != null) {
                    // A callback that throws sends the unmodified event; only a null return drops
                    // the crash.
                    try { beforeSendCallback(crash.event) } catch (_: Exception) { crash.event }
                } else {
                    crash.event
                }

                if (modified != null) {
                    deliverable.add(PendingCrash(crash.file, modified))
                } else {
                    dropped.add(crash)
                }
            }

            // Delete dropped crashes right away, one file at a time
            for (crash in dropped) {
                crashHandler.deleteCrashFiles(listOf(crash.file))
            }

            if (deliverable.isEmpty()) return@execute

            // On failure the files stay on disk, so the next call loads and retries them.
            if (upload(deliverable.map { it.event })) {
                crashHandler.deleteCrashFiles(deliverable.map { it.file })
            }
        }
    }

    fun fetchLoggingEnabled(deviceId: String, callback: (Boolean?) -> Unit) {
        executor.execute {
            val result = fetchLoggingEnabledSync(deviceId)
            callback(result)
        }
    }

    private fun fetchLoggingEnabledSync(deviceId: String): Boolean? {
        val endpoint = "${apiUrl.trimEnd('/')}/v1/sdk/device-settings?device_id=${deviceId.urlEncode()}"
        val connection = (URL(endpoint).openConnection() as? HttpURLConnection) ?: return null

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("X-SDK-Token", token)

            val status = connection.responseCode
            if (status !in 200..299) return null

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A missing key counts as enabled; a null result means the request failed or returned
            // a non-2xx status.
            JSONObject(body).optBoolean("logging_enabled", true)
        } catch (error: Exception) {
            AldelioSDK.logInternal("Failed to fetch device settings", error)
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun upload(events: List<JSONObject>): Boolean {
        val endpoint = "${apiUrl.trimEnd('/')}/v1/ingest"
        val connection = (URL(endpoint).openConnection() as? HttpURLConnection) ?: return false

        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-SDK-Token", token)

            val eventsJson = JSONArray().apply {
                events.forEach { put(it) }
            }

            val body = JSONObject().put("events", eventsJson).toString()
            connection.outputStream.writer().use { it.write(body) }

            val status = connection.responseCode
            // Any non-2xx status counts as failure, so callers keep their data.
            status in 200..299
        } catch (error: Exception) {
            AldelioSDK.logInternal("Failed to upload events", error)
            false
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * Applies form encoding in UTF-8, so spaces become '+'.
 */
internal fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
