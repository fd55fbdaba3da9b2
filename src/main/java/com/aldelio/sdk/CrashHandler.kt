/*
 * Saves uncaught exceptions as JSON files in app-private storage and reports main-thread stalls.
 * install() stores the snapshot and breadcrumb providers and the stall callback, makes its lambda
 * the default uncaught-exception handler and starts a watchdog thread. On a crash that handler
 * builds an event from the snapshot, the user and the breadcrumbs, writes and syncs it, then
 * passes the exception on or ends the process. Later, loadPendingCrashes() reads the saved events
 * back and deleteCrashFiles() removes them.
 */
package com.aldelio.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject

internal class CrashHandler(context: Context) {

    private val appContext = context.applicationContext
    private val crashDirectory = File(appContext.filesDir, CRASH_DIRECTORY).apply { mkdirs() }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val watchdogRunning = AtomicBoolean(false)

    /**
     * This is the handler that each crash is passed on to after it is saved; when it is null the
     * process is killed instead.
     */
    @Volatile
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    @Volatile
    private var snapshotProvider: (() -> CrashSnapshot)? = null

    @Volatile
    private var anrCallback: ((String, Long) -> Unit)? = null

    /**
     * Only updateUser sets this, and it always replaces the whole object, so a crashing thread
     * reads one complete object.
     */
    @Volatile
    private var userContext: JSONObject? = null

    @Volatile
    private var breadcrumbSnapshotProvider: (() -> String)? = null

    fun install(
        provider: () -> CrashSnapshot,
        onAnrDetected: (String, Long) -> Unit,
        breadcrumbProvider: () -> String
    ) {
        snapshotProvider = provider
        anrCallback = onAnrDetected
        breadcrumbSnapshotProvider = breadcrumbProvider

        // A handler that an earlier install() set is replaced, not chained to: chained, it would
        // write each crash again, or, set by this same instance, call itself without end.
        val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Example: the first install finds the system handler and chains to it. A second install
        // finds its own lambda as the current handler, so it chains to that same system handler
        // again.
        previousHandler = if (currentHandler === installedHandler) installedPreviousHandler else currentHandler
        installedPreviousHandler = previousHandler
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            persistCrash(thread, throwable)
            // This runs only after persistCrash returns. With no earlier handler, the process is
            // killed and exit status 10 is used.
            previousHandler?.uncaughtException(thread, throwable)
                ?: run {
                    android.os.Process.killProcess(android.os.Process.myPid())
                    exitProcess(10)
                }
        }
        // The handler is read back from Thread so that the next install can match the exact
        // installed object by identity.
        installedHandler = Thread.getDefaultUncaughtExceptionHandler()

        startWatchdog()
    }

    fun updateUser(id: String, email: String?) {
        userContext = JSONObject()
            .put("id", id)
            .also { if (!email.isNullOrBlank()) it.put("email", email) }
    }

    fun loadPendingCrashes(): List<PendingCrash> {
        // Files come oldest first by modification time. A null listing, as for a missing
        // directory, gives an empty list.
        return crashDirectory
            .listFiles { file -> file.isFile && file.name.endsWith(".json") }
            ?.sortedBy { it.lastModified() }
            ?.mapNotNull { file ->
                try {
                    PendingCrash(file = file, event = JSONObject(file.readText()))
                } catch (error: Exception) {
                    // Unparseable files are deleted so that later loads don't keep failing on
                    // them.
                    AldelioSDK.logInternal("Dropping unreadable crash file: ${file.name}", error)
                    file.delete()
                    null
                }
            }
            ?: emptyList()
    }

    fun deleteCrashFiles(files: List<File>) {
        files.forEach { file ->
            if (!file.delete()) {
                AldelioSDK.logInternal("Failed to delete crash file: ${file.name}", null)
            }
        }
    }

    private fun persistCrash(thread: Thread, throwable: Throwable) {
        // With no snapshot provider nothing is saved, but the exception still reaches the
        // handler's next step.
        val snapshot = snapshotProvider?.invoke() ?: return
        val breadcrumbsJson = breadcrumbSnapshotProvider?.invoke().orEmpty()
        // The user object is copied through its string form, so the event holds its own object,
        // and the breadcrumbs are parsed back from their JSON string.
        val event = JSONObject()
            .put("event_type", "crash")
            .put("session_id", snapshot.sessionId)
            .put("device_id", snapshot.deviceId)
            .put("timestamp", AldelioSDK.isoTimestamp())
            .put("sdk_version", snapshot.sdkVersion)
            .put("app_version", snapshot.appVersion)
            .put("os_name", "android")
            .put("os_version", snapshot.osVersion)
            .put("device_model", snapshot.deviceModel)
            .put("environment", snapshot.environment)
            .put(
                "payload",
                JSONObject()
                    .put("message", throwable.message ?: "Uncaught exception")
                    .put("exception_type", throwable.javaClass.name)
                    .put("thread_name", thread.name)
                    .put("network_type", snapshot.networkType)
                    .put("stack_trace", stackTraceToJson(throwable))
                    .also { payload ->
                        userContext?.let { payload.put("user", JSONObject(it.toString())) }
                        if (breadcrumbsJson.isNotEmpty()) {
                            payload.put("breadcrumbs", JSONArray(breadcrumbsJson))
                        }
                    }
            )

        val targetFile = File(crashDirectory, "crash-${System.currentTimeMillis()}.json")
        try {
            targetFile.outputStream().use { output ->
                output.write(event.toString().toByteArray(Charsets.UTF_8))
                // This forces the bytes to storage before the handler may kill the process.
                output.fd.sync()
            }
        } catch (error: Exception) {
            AldelioSDK.logInternal("Failed to persist crash event", error)
        }
    }

    private fun startWatchdog() {
        watchdogRunning.set(false)
        // This stops the watchdog of any earlier install, even one made by another instance. An
        // interrupted sleep breaks its loop, and an interrupt that arrives outside sleep stays
        // set, so its next sleep throws at once.
        watchdogThread?.interrupt()

        watchdogRunning.set(true)
        val thread = Thread {
            // With 0 here and -1 below, a main thread that never runs the first tick is still
            // reported after the first sleep.
            var lastTickUptime = 0L
            var lastReportedUptime = -1L

            while (watchdogRunning.get()) {
                val tickUptime = SystemClock.uptimeMillis()
                mainHandler.post {
                    // Running a tiny runnable on the main thread proves the UI loop is still responsive.
                    lastTickUptime = tickUptime
                }

                try {
                    Thread.sleep(ANR_TIMEOUT_MS)
                } catch (_: InterruptedException) {
                    break
                }

                // The posted runnable didn't run in time. A stall is reported once: again only after
                // the main thread has run a tick since the last report.
                if (lastTickUptime < tickUptime && lastReportedUptime != lastTickUptime) {
                    // Example: a tick is posted at uptime 20000 and the last tick that ran was
                    // 15000. Since 15000 < 20000, it reports and stores 15000; the next round,
                    // still at 15000, matches it and stays silent.
                    lastReportedUptime = lastTickUptime
                    anrCallback?.invoke("Main thread did not respond within ${ANR_TIMEOUT_MS}ms", ANR_TIMEOUT_MS)
                }
            }
        }.apply {
            name = "aldelio-anr-watchdog"
            isDaemon = true
        }
        watchdogThread = thread
        thread.start()
    }

    /**
     * Appends the frames of the throwable, then of each cause, into one flat array with no marker
     * between them. At most five throwables are walked, which also ends a cause chain that loops.
     */
    private fun stackTraceToJson(throwable: Throwable): JSONArray {
        val stack = JSONArray()
        var current: Throwable? = throwable
        var depth = 0

        while (current != null && depth < MAX_CAUSE_DEPTH) {
            // The file falls back to the class name when a frame has no source file name.
            current.stackTrace.forEach { frame ->
                stack.put(
                    JSONObject()
                        .put("file", frame.fileName ?: frame.className)
                        .put("function", frame.className + "." + frame.methodName)
                        .put("line", frame.lineNumber)
                )
            }
            current = current.cause
            depth++
        }

        return stack
    }

    private companion object {
        const val CRASH_DIRECTORY = "aldelio-crashes"
        const val ANR_TIMEOUT_MS = 5_000L
        const val MAX_CAUSE_DEPTH = 5

        /**
         * One per process, not per instance: each init makes a new CrashHandler, and its install
         * must stop the watchdog of the one before.
         */
        @Volatile
        var watchdogThread: Thread? = null

        /** The handler that install() last set, and the one that it chains to, for the next install(). */
        @Volatile
        var installedHandler: Thread.UncaughtExceptionHandler? = null

        @Volatile
        var installedPreviousHandler: Thread.UncaughtExceptionHandler? = null
    }
}
