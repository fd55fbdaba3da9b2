/*
 * Collects log, RUM metric and ANR events, wraps each in a shared envelope of session, device and
 * configuration fields, and hands them to an event queue that the uploader drains. Events can be
 * dropped by the logging flag, by sampling or by the beforeSend callback. init builds the device
 * info, queue, crash handler, uploader and breadcrumb buffer under one lock. It stops the previous
 * uploader and settings poller first, then starts a poll that can switch logging off remotely
 * every 60 seconds. Each capture method builds its event inside the lock, runs the optional
 * beforeSend callback in a second locked block, then enqueues outside the lock. Breadcrumbs from
 * logs, network changes, activity lifecycle and ANRs reach crash reports through the crash
 * handler's breadcrumb provider.
 */
package com.aldelio.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

public object AldelioSDK {
    private const val TAG = "AldelioSDK"
    private const val SDK_VERSION = "0.1.0"
    private const val DEFAULT_API_URL = "https://api.aldelio.dev"
    private const val SETTINGS_INTERVAL_SECONDS = 60L

    /**
     * Every public method takes this monitor while it reads or writes configuration, sessionId,
     * userContext, the callback or the component references.
     */
    private val lock = Any()

    /**
     * Set true only as the last step of a successful init and never cleared here; every capture
     * method returns early while it is false.
     */
    @Volatile
    private var initialized = false

    /**
     * Reset to true on each init and overwritten by the settings poll callback, which writes it
     * without taking the lock. It gates only log(), not RUM metrics or ANRs.
     */
    @Volatile
    internal var loggingEnabled = true

    private var configuration: AldelioConfig = AldelioConfig()
    private var sessionId = UUID.randomUUID().toString()
    private var deviceInfo: DeviceInfo? = null
    private var queue: EventQueue? = null
    private var uploader: Uploader? = null
    private var crashHandler: CrashHandler? = null
    private var breadcrumbBuffer: BreadcrumbBuffer? = null
    private var settingsExecutor: ScheduledExecutorService? = null
    private var userContext: JSONObject? = null
    private var lifecycleCallbacksRegistered = false
    private var beforeSendCallback: ((JSONObject) -> JSONObject?)? = null
    /**
     * Elapsed-realtime stamp of the latest init. If init ran at 12000 ms and reportAppStart at
     * 12850 ms, the reported duration is 850 ms.
     */
    private var initRealtimeMs: Long = 0

    /**
     * A blank token leaves any earlier state untouched. Exceptions are caught and logged rather
     * than thrown to the caller.
     */
    public fun init(context: Context, token: String, config: AldelioConfig = AldelioConfig()) {
        try {
            if (token.isBlank()) {
                logInternal("Ignoring init with blank SDK token", null)
                return
            }

            synchronized(lock) {
                // The previous uploader and poller are stopped before their references are
                // replaced, so a second init does not leave two running.
                uploader?.stop()
                settingsExecutor?.shutdownNow()
                initRealtimeMs = SystemClock.elapsedRealtime()

                // Normalises the caller's config: a blank apiUrl becomes the default, and a
                // sampleRate of 1.5 becomes 1.0 while -0.2 becomes 0.0.
                configuration = config.copy(
                    apiUrl = config.apiUrl.ifBlank { DEFAULT_API_URL },
                    environment = config.environment.ifBlank { "production" },
                    sampleRate = config.sampleRate.coerceIn(0.0f, 1.0f),
                    targetCategory = config.targetCategory ?: "android_app",
                    appIdentifier = config.appIdentifier ?: context.packageName,
                )
                beforeSendCallback = config.beforeSend
                // Each init starts a new session and clears the user, so a user set before init is
                // discarded.
                sessionId = UUID.randomUUID().toString()
                loggingEnabled = true
                userContext = null

                // Components receive the application context rather than whatever context the
                // caller passed in.
                val appContext = context.applicationContext
                val nextDeviceInfo = DeviceInfo(appContext)
                val nextQueue = EventQueue(appContext)
                val nextCrashHandler = CrashHandler(appContext)
                val nextUploader =
                    Uploader(
                        context = appContext,
                        queue = nextQueue,
                        crashHandler = nextCrashHandler,
                        token = token,
                        apiUrl = configuration.apiUrl,
                        beforeSendCallback = beforeSendCallback,
                    )

                // The fields are assigned before the network callback and crash handler are wired
                // up, because those lambdas read the fields when they fire.
                deviceInfo = nextDeviceInfo
                queue = nextQueue
                crashHandler = nextCrashHandler
                uploader = nextUploader
                breadcrumbBuffer = BreadcrumbBuffer()

                // Once connectivity returns, push out anything that was held back.
                nextDeviceInfo.networkChangeCallback = { networkType ->
                    breadcrumbBuffer?.add("network", "Network: $networkType", "info")
                    if (networkType != "none") {
                        uploader?.flushQueuedEvents()
                        uploader?.uploadPendingCrashes()
                    }
                }

                // The crash handler pulls its session snapshot and breadcrumbs through these
                // lambdas, and reports ANRs back through enqueueAnr.
                nextCrashHandler.install(
                    provider = { crashSnapshot() },
                    onAnrDetected = { message, timeoutMs -> enqueueAnr(message, timeoutMs) },
                    breadcrumbProvider = { breadcrumbBuffer?.snapshot() ?: "" },
                )

                // Crash reports held from earlier runs are sent first, then any queued events.
                nextUploader.start()
                nextUploader.uploadPendingCrashes()
                nextUploader.flushQueuedEvents()
                startSettingsPolling()
                // The scheduled poll first runs only after 60 seconds, so one poll is made
                // directly to learn the logging flag at once.
                pollDeviceSettings()
                registerLifecycleCallbacks(appContext)
                // Set last, so a failure part-way through init leaves capture methods disabled.
                initialized = true
            }
        } catch (error: Exception) {
            logInternal("Failed to initialize SDK", error)
        }
    }

    public fun log(level: LogLevel, message: String, data: Map<String, Any?>? = null) {
        try {
            if (message.isBlank()) {
                return
            }

            // Breadcrumbs are kept even for logs later dropped by sampling or loggingEnabled;
            // before init the buffer is null and nothing is recorded. The data is normalised as for
            // the event, since a NaN left in would fail the buffer's serialisation.
            breadcrumbBuffer?.add(
                category = "log",
                message = message,
                level = level.name.lowercase(Locale.ROOT),
                data = normalizeMap(data),
            )

            val event = synchronized(lock) {
                if (!initialized || !loggingEnabled) {
                    return
                }

                // Sampling is decided per event, after the initialized and loggingEnabled checks.
                if (!shouldSample(configuration.sampleRate)) {
                    return
                }

                val payload = JSONObject()
                    .put("level", level.name.lowercase(Locale.ROOT))
                    .put("message", message)
                    .put("network_type", deviceInfo?.currentNetworkType() ?: "unknown")
                    .put("manufacturer", deviceInfo?.manufacturer ?: "unknown")
                    .put("build_number", deviceInfo?.buildNumber ?: "unknown")

                normalizeMap(data)?.let { payload.put("data", it) }

                // The user object is rebuilt from its string form, so the payload does not share
                // the instance held in userContext.
                userContext?.let { payload.put("user", JSONObject(it.toString())) }

                // makeEvent returns null when device info is missing. This return leaves log()
                // entirely, since synchronized takes an inline lambda.
                makeEvent("log", payload) ?: return
            }

            // A failing callback keeps the original event; a null result drops it.
            val finalEvent = synchronized(lock) {
                val callback = beforeSendCallback
                if (callback != null) {
                    try {
                        callback(event)
                    } catch (_: Exception) {
                        event
                    }
                } else {
                    event
                }
            } ?: return

            // Enqueueing happens outside the lock, so a flush triggered by a full queue does not
            // run while the lock is held.
            enqueue(finalEvent)
        } catch (error: Exception) {
            logInternal("Failed to capture log event", error)
        }
    }

    public fun setUser(id: String, email: String? = null) {
        try {
            if (id.isBlank()) {
                return
            }

            // Also works before init, but init then resets userContext, and crashHandler is still
            // null at that point.
            synchronized(lock) {
                val user = JSONObject().put("id", id)
                if (!email.isNullOrBlank()) {
                    user.put("email", email)
                }
                userContext = user

                crashHandler?.updateUser(id, email)
            }
        } catch (error: Exception) {
            logInternal("Failed to set user context", error)
        }
    }

    /**
     * Before init this does nothing. Afterwards it issues a new session id and drops the
     * breadcrumbs gathered so far.
     */
    public fun startSession() {
        try {
            synchronized(lock) {
                if (!initialized) {
                    return
                }

                sessionId = UUID.randomUUID().toString()
                breadcrumbBuffer?.clear()
            }
        } catch (error: Exception) {
            logInternal("Failed to start session", error)
        }
    }

    /**
     * Unlike log(), metrics ignore loggingEnabled and sampling. A null result from the payload
     * builder drops the metric.
     */
    public fun trackRumMetric(
        metricType: RumMetricType,
        value: Double,
        unit: RumMetricUnit? = null,
        name: String? = null,
        screen: String? = null,
        route: String? = null,
        operation: String? = null,
        tags: Map<String, Any?>? = null,
    ) {
        try {
            val event = synchronized(lock) {
                if (!initialized) {
                    return
                }

                val payload = RumMetricPayloadBuilder.buildPayload(
                    metricType = metricType,
                    value = value,
                    unit = unit,
                    name = name,
                    screen = screen,
                    route = route,
                    operation = operation,
                    tags = tags,
                ) ?: return

                makeEvent("rum_metric", payload) ?: return
            }

            val finalEvent = synchronized(lock) {
                val callback = beforeSendCallback
                if (callback != null) {
                    try {
                        callback(event)
                    } catch (_: Exception) {
                        event
                    }
                } else {
                    event
                }
            } ?: return

            enqueue(finalEvent)
        } catch (error: Exception) {
            logInternal("Failed to capture RUM metric", error)
        }
    }

    public fun reportAppStart() {
        // Before init the stamp is 0, but trackRumMetric then returns without recording anything.
        val durationMs = SystemClock.elapsedRealtime() - initRealtimeMs
        trackRumMetric(RumMetricType.APP_START, durationMs.toDouble(), RumMetricUnit.MS)
    }

    /**
     * Both branches write at error level, whatever the message.
     */
    internal fun logInternal(message: String, error: Throwable?) {
        if (error == null) {
            Log.e(TAG, message)
        } else {
            Log.e(TAG, message, error)
        }
    }

    /**
     * ANRs are sent with event_type "log" and kind "anr". They skip loggingEnabled and sampling
     * but still pass through beforeSend.
     */
    internal fun enqueueAnr(message: String, timeoutMs: Long) {
        breadcrumbBuffer?.add("anr", message, "error", JSONObject().put("timeout_ms", timeoutMs))
        val event = synchronized(lock) {
            if (!initialized) {
                return
            }

            val payload = JSONObject()
                .put("level", "error")
                .put("kind", "anr")
                .put("message", message)
                .put("timeout_ms", timeoutMs)
                .put("network_type", deviceInfo?.currentNetworkType() ?: "unknown")

            userContext?.let { payload.put("user", JSONObject(it.toString())) }

            makeEvent("log", payload) ?: return
        }
        val finalEvent = synchronized(lock) {
            val callback = beforeSendCallback
            if (callback != null) {
                try {
                    callback(event)
                } catch (_: Exception) {
                    event
                }
            } else {
                event
            }
        } ?: return
        enqueue(finalEvent)
    }

    /**
     * Once the queue reports 100 or more events after an add, a flush is started. A count of 99
     * waits for the uploader's own schedule.
     */
    private fun enqueue(event: JSONObject) {
        queue?.let { eventQueue ->
            val count = eventQueue.enqueue(event)
            if (count >= 100) {
                uploader?.flushQueuedEvents()
            }
        }
    }

    /**
     * Reads sessionId and configuration without locking, so callers must hold the lock, as every
     * caller here does.
     */
    private fun makeEvent(eventType: String, payload: JSONObject): JSONObject? {
        val currentDeviceInfo = deviceInfo ?: return null
        val event = JSONObject()
            .put("event_type", eventType)
            .put("session_id", sessionId)
            .put("device_id", currentDeviceInfo.deviceId)
            .put("timestamp", isoTimestamp())
            .put("sdk_version", SDK_VERSION)
            .put("app_version", currentDeviceInfo.appVersion)
            .put("os_name", "android")
            .put("os_version", currentDeviceInfo.osVersion)
            .put("device_model", currentDeviceInfo.deviceModel)
            .put("environment", configuration.environment)
            .put("target_category", configuration.targetCategory)

        // Optional fields are left out of the envelope when null, rather than written as null.
        configuration.serviceName?.let { event.put("service_name", it) }
        configuration.appIdentifier?.let { event.put("app_identifier", it) }

        event.put("payload", payload)
        return event
    }

    /**
     * When device info or its id is missing, a fresh random UUID stands in, so such crash reports
     * do not share a device id.
     */
    private fun crashSnapshot(): CrashSnapshot {
        val currentDeviceInfo = deviceInfo
        return CrashSnapshot(
            sessionId = sessionId,
            deviceId = currentDeviceInfo?.deviceId ?: UUID.randomUUID().toString(),
            environment = configuration.environment,
            appVersion = currentDeviceInfo?.appVersion ?: "unknown",
            osVersion = currentDeviceInfo?.osVersion ?: "unknown",
            deviceModel = currentDeviceInfo?.deviceModel ?: "unknown",
            sdkVersion = SDK_VERSION,
            networkType = currentDeviceInfo?.currentNetworkType() ?: "unknown",
        )
    }

    /**
     * Single-threaded, so polls never overlap. The first scheduled run comes one interval after
     * start.
     */
    private fun startSettingsPolling() {
        val executor = Executors.newSingleThreadScheduledExecutor()
        executor.scheduleAtFixedRate(
            { pollDeviceSettings() },
            SETTINGS_INTERVAL_SECONDS,
            SETTINGS_INTERVAL_SECONDS,
            TimeUnit.SECONDS,
        )
        settingsExecutor = executor
    }

    private fun pollDeviceSettings() {
        // With no uploader or device id the poll quietly does nothing.
        val currentUploader = uploader ?: return
        val currentDeviceInfo = deviceInfo ?: return
        val deviceId = currentDeviceInfo.deviceId ?: return
        currentUploader.fetchLoggingEnabled(deviceId) { enabled ->
            if (enabled != null) {
                loggingEnabled = enabled
            }
        }
    }

    internal fun isoTimestamp(): String {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Output is
        // UTC with millisecond precision and a literal Z.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    private fun registerLifecycleCallbacks(context: Context) {
        // Registers at most once per process. A context that is not an Application is skipped
        // without setting the flag.
        if (lifecycleCallbacksRegistered || context !is Application) return
        lifecycleCallbacksRegistered = true
        context.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Number of started activities; crossing zero marks a foreground/background switch.
            private var activeCount = 0

            override fun onActivityStarted(activity: Activity) {
                // Post-increment compares the old count, so the first started activity (0 to 1)
                // marks foregrounding.
                if (activeCount++ == 0) {
                    breadcrumbBuffer?.add("app.lifecycle", "App foregrounded", "info")
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Pre-decrement compares the new count, so the last stopped activity (1 to 0)
                // marks backgrounding.
                if (--activeCount == 0) {
                    breadcrumbBuffer?.add("app.lifecycle", "App backgrounded", "info")
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * With a rate of 0.25, an event is kept when the random draw is at most 0.25, so about a
     * quarter of events pass.
     */
    private fun shouldSample(sampleRate: Float): Boolean {
        if (sampleRate >= 1.0f) {
            return true
        }
        if (sampleRate <= 0.0f) {
            return false
        }
        return Math.random().toFloat() <= sampleRate
    }

    /**
     * Null or empty input gives null. Entries whose values normalise to null are dropped, and if
     * none remain the result is null, so no data key is written.
     */
    private fun normalizeMap(data: Map<String, Any?>?): JSONObject? {
        if (data.isNullOrEmpty()) {
            return null
        }

        val json = JSONObject()
        for ((key, value) in data) {
            normalizeValue(value)?.let { json.put(key, it) }
        }

        return if (json.length() == 0) null else json
    }

    /**
     * Non-finite numbers become strings such as "NaN" or "Infinity", because org.json rejects them
     * as numbers.
     */
    private fun normalizeValue(value: Any?): Any? {
        return when (value) {
            null -> null
            is String, is Boolean -> value
            is Double -> if (value.isFinite() && !value.isNaN()) value else value.toString()
            is Float -> if (value.isFinite() && !value.isNaN()) value else value.toString()
            is Number -> value
            is Map<*, *> -> {
                val json = JSONObject()
                for ((key, nestedValue) in value.entries) {
                    // Entries with non-String keys are skipped, since JSON object keys must be
                    // strings.
                    if (key is String) {
                        normalizeValue(nestedValue)?.let { json.put(key, it) }
                    }
                }
                json
            }
            is Iterable<*> -> {
                val array = JSONArray()
                for (item in value) {
                    // Null items are kept in place, so array positions match the source
                    // collection.
                    array.put(normalizeValue(item))
                }
                array
            }
            is Array<*> -> {
                val array = JSONArray()
                for (item in value) {
                    array.put(normalizeValue(item))
                }
                array
            }
            else -> value.toString()
        }
    }
}
