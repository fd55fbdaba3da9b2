/*
 * Runs AldelioSDK through its public calls against an IngestApiStandIn on a free port, then checks
 * the requests and events that server recorded, or the crash files the SDK writes under the app's
 * files directory. start() inits and waits for a new settings GET. within() polls with a deadline,
 * idling the main looper between checks. received() waits for events of one type. networkChange()
 * turns Robolectric's default network on or off, which the tests use to make the SDK flush its
 * queue. The handler installed in setUp must be in place before each init, since the SDK is
 * expected to chain to it.
 */
package com.aldelio.sdk

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import com.aldelio.stubs.IngestApiStandIn
import java.io.File
import java.io.IOException
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * Each job through the SDK's public calls, with the ingest API's stand-in on a free port. AldelioSDK
 * outlives a test in Robolectric's sandbox, so every test starts it afresh.
 */
@RunWith(RobolectricTestRunner::class)
class AldelioSDKTest {
    /**
     * Robolectric's Application for this test; its filesDir holds the crash directory that
     * savedCrash() reads.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and port;
     * tearDown closes it.
     */
    private val api = IngestApiStandIn()
    /**
     * Filled by the default handler set in setUp;
     * anUncaughtExceptionIsSavedAndUploadedByTheNextInit expects exactly one entry after the SDK's
     * handler has run.
     */
    private val uncaught = mutableListOf<Throwable>()
    /**
     * A getter, so each use builds the File again from filesDir rather than keeping one.
     */
    private val crashDirectory get() = File(app.filesDir, "aldelio-crashes")

    /**
     * Must run before any init, or the SDK would chain to whatever handler the previous test left.
     */
    @Before
    fun setUp() {
        // The previous handler that the SDK chains to; without one it would end the process.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught += error }
    }

    /**
     * Stops the server at once; the SDK object is not reset, so the next test's start() replaces
     * its state through init.
     */
    @After
    fun tearDown() = api.close()

    /**
     * Starts the SDK and waits for its settings poll, init's last upload task: saved crashes and
     * the queue have been handled by then.
     */
    private fun start(config: AldelioConfig = AldelioConfig(apiUrl = api.url)) {
        // Counts earlier polls first because several tests call start() more than once on one
        // server; with one poll already made, it waits until there are two.
        val polls = settingsRequests.size
        AldelioSDK.init(app, "token-1", config)
        assertTrue(within { settingsRequests.size > polls })
    }

    /** Polls with a bound, idling the main looper so the ANR watchdog sees it running. */
    private fun within(millis: Long = 5_000, condition: () -> Boolean): Boolean {
        // Converts milliseconds to nanoseconds: the default 5_000 ms gives a deadline
        // 5_000_000_000 ns ahead.
        val deadline = System.nanoTime() + millis * 1_000_000
        while (!condition()) {
            // Returns false instead of failing, so a caller can assert that something did not
            // happen, as blankTokenAndBlankMessageAreIgnored does over 1_000 ms.
            if (System.nanoTime() > deadline) return false
            // Runs whatever is posted to the main thread, then sleeps 20 ms so the SDK's own
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A condition that is already true returns at once, without idling or sleeping.
        return true
    }

    /**
     * Waits for at least count matching events but asserts nothing; callers that use single() or
     * destructuring fail if the number is wrong.
     */
    private fun received(eventType: String = "log", count: Int = 1): List<JSONObject> {
        // A lambda, so each call filters a fresh copy from events() instead of a list taken once.
        val matching = { api.events().filter { it.getString("event_type") == eventType } }
        within { matching().size >= count }
        return matching()
    }

    /**
     * Covers every event type in order received; optString gives an empty string when a payload
     * has no message.
     */
    private fun messages() = api.events().map { it.getJSONObject("payload").optString("message") }

    /**
     * GET requests are what start() counts as settings polls; ingest uploads are POSTs.
     */
    private val settingsRequests get() = api.requests.filter { it.startsWith("GET ") }

    /**
     * The one network comes up, or goes, and Robolectric tells each registered callback, as Android
     * does; the SDK flushes when one comes up.
     */
    private fun networkChange(lost: Boolean = false) =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(!lost)

    /**
     * join() returns only after the thread has died, and the uncaught handler runs on that thread
     * before it dies, so the crash is handled before the next line.
     */
    private fun crashOnWorkerThread(error: Throwable) = Thread { throw error }.let { it.start(); it.join() }

    /**
     * single() fails unless exactly one file exists, and !! fails if the directory was never
     * created.
     */
    private fun savedCrash() = JSONObject(crashDirectory.listFiles()!!.single().readText())

    private fun breadcrumbMessages(crash: JSONObject) = crash.getJSONObject("payload").getJSONArray("breadcrumbs")
        .let { breadcrumbs -> (0 until breadcrumbs.length()).map { breadcrumbs.getJSONObject(it).getString("message") } }

    @Test
    fun initNormalisesTheConfigAndAsksForDeviceSettings() {
        // A second server, to show that a later init sends only to its own apiUrl.
        val first = IngestApiStandIn()
        AldelioSDK.init(app, "token-1", AldelioConfig(apiUrl = first.url))
        // A blank environment is expected to become "production"; the log still arrives, so a
        // sampleRate of 3 does not drop it.
        start(AldelioConfig(apiUrl = api.url, environment = " ", sampleRate = 3f))
        AldelioSDK.log(LogLevel.INFO, "started")
        networkChange()

        val event = received().single()
        assertEquals("production", event.getString("environment"))
        assertEquals("android_app", event.getString("target_category"))
        assertEquals(app.packageName, event.getString("app_identifier"))
        // toSet() merges duplicates, so this checks which kinds of request were made, not how
        // many.
        assertEquals(
            setOf("GET /v1/sdk/device-settings?device_id=${event.getString("device_id")}", "POST /v1/ingest"),
            api.requests.toSet(),
        )
        // The second init replaced the first: nothing went to the first API after its settings poll.
        assertTrue(first.requests.all { it.startsWith("GET ") })
        // Closed here because tearDown closes only api.
        first.close()
    }

    @Test
    fun blankTokenAndBlankMessageAreIgnored() {
        AldelioSDK.init(app, " ", AldelioConfig(apiUrl = api.url))
        // With a blank token, init is expected to send nothing at all, not even a settings poll.
        assertFalse(within(1_000) { api.requests.isNotEmpty() })

        start()
        AldelioSDK.log(LogLevel.INFO, " ")
        AldelioSDK.log(LogLevel.INFO, "kept")
        networkChange()
        received()
        assertEquals(listOf("kept"), messages())
    }

    @Test
    fun logSendsTheNormalisedDataAndTheUser() {
        start()
        AldelioSDK.setUser("user-1", "a@example.com")
        // Expected results: the top-level null entry is dropped, NaN and infinity become strings,
        // and the null inside the list is kept.
        AldelioSDK.log(
            LogLevel.WARNING,
            "checkout failed",
            mapOf(
                "missing" to null,
                "ratio" to Double.NaN,
                "limit" to Float.POSITIVE_INFINITY,
                "cart" to mapOf("items" to listOf(1, "two", null), "total" to 9.5),
            ),
        )
        networkChange()

        val event = received().single()
        assertEquals("android", event.getString("os_name"))
        val payload = event.getJSONObject("payload")
        assertEquals("warning", payload.getString("level"))
        assertEquals("checkout failed", payload.getString("message"))
        // The network type expected is the one the SDK reads from Robolectric's default network.
        assertEquals("cellular", payload.getString("network_type"))
        assertEquals(
            """{"ratio":"NaN","limit":"Infinity","cart":{"items":[1,"two",null],"total":9.5}}""",
            payload.getJSONObject("data").toString(),
        )
        assertEquals("""{"id":"user-1","email":"a@example.com"}""", payload.getJSONObject("user").toString())
    }

    @Test
    fun setUserIgnoresABlankIdAndLeavesOutABlankEmail() {
        start()
        // A blank email leaves the id and omits the email; the blank id in the next call is
        // ignored, so "user-2" stays.
        AldelioSDK.setUser("user-2", " ")
        AldelioSDK.setUser(" ", "ignored@example.com")
        AldelioSDK.log(LogLevel.INFO, "with user")
        networkChange()

        assertEquals("""{"id":"user-2"}""", received().single().getJSONObject("payload").getJSONObject("user").toString())
    }

    @Test
    fun startSessionGivesANewSessionIdAndClearsTheBreadcrumbs() {
        start()
        AldelioSDK.log(LogLevel.INFO, "first session")
        AldelioSDK.startSession()
        AldelioSDK.log(LogLevel.INFO, "second session")
        networkChange()
        // Destructuring needs at least two events.
        val (first, second) = received(count = 2)
        crashOnWorkerThread(IllegalStateException("boom"))

        assertNotEquals(first.getString("session_id"), second.getString("session_id"))
        val crash = savedCrash()
        assertEquals(second.getString("session_id"), crash.getString("session_id"))
        // "first session" is absent, so startSession cleared earlier breadcrumbs; the network
        // breadcrumb comes from networkChange().
        assertEquals(listOf("second session", "Network: cellular"), breadcrumbMessages(crash))
    }

    @Test
    fun rumMetricsAreSentCleanedAndANonFiniteValueSendsNothing() {
        start()
        // A NaN value sends nothing; the final check that exactly 2 events exist relies on this.
        AldelioSDK.trackRumMetric(RumMetricType.SCREEN_LOAD, Double.NaN)
        AldelioSDK.trackRumMetric(
            RumMetricType.NETWORK_REQUEST,
            182.0,
            RumMetricUnit.MS,
            name = "n".repeat(200),
            route = "/orders/42?tab=items",
            tags = mapOf("cached" to true, "status" to 200, "empty" to null),
        )
        AldelioSDK.reportAppStart()
        networkChange()

        val (request, appStart) = received("rum_metric", 2).map { it.getJSONObject("payload") }
        assertEquals("network_request", request.getString("metric_type"))
        assertEquals("ms", request.getString("unit"))
        // A 200-character name is cut to 128.
        assertEquals(128, request.getString("name").length)
        assertEquals("/orders/42", request.getString("route"))
        assertEquals("""{"cached":true,"status":200}""", request.getJSONObject("tags").toString())
        assertEquals("app_start", appStart.getString("metric_type"))
        assertEquals(2, api.events().size)
    }

    @Test
    fun routesAreCutAtTheFirstQueryOrFragmentAndTagsAreCleanedAndCapped() {
        // The cut is at whichever of '?' or '#' comes first: in "/p#x?y" that is '#', giving "/p".
        assertEquals("/p", RumMetricPayloadBuilder.sanitizedRoute("/p#x?y"))
        assertEquals("/a", RumMetricPayloadBuilder.sanitizedRoute("/a?b#c"))

        // 28 entries in order: three invalid ones that are expected to be dropped, then 25
        // strings, of which only tag1 to tag20 remain under the cap of 20.
        val tags = mapOf("nan" to Double.NaN, "list" to listOf(1), "none" to null) +
            (1..25).associate { "tag$it" to "value$it" }
        val cleaned = RumMetricPayloadBuilder.sanitizedTags(tags)
        assertEquals(20, cleaned.length())
        assertEquals("value20", cleaned.getString("tag20"))
        // When every tag is dropped, the payload has no "tags" key at all.
        assertNull(
            RumMetricPayloadBuilder.buildPayload(RumMetricType.CUSTOM, 1.0, tags = mapOf("nan" to Double.NaN))!!.opt("tags"),
        )
    }

    @Test
    fun sampleRateZeroDropsLogsButNotMetrics() {
        start(AldelioConfig(apiUrl = api.url, sampleRate = 0f))
        AldelioSDK.log(LogLevel.ERROR, "sampled out")
        AldelioSDK.trackRumMetric(RumMetricType.MEMORY, 512.0, RumMetricUnit.BYTES)
        networkChange()

        received("rum_metric")
        // Only the metric arrives: a sampleRate of 0 drops logs but not RUM metrics.
        assertEquals(listOf("rum_metric"), api.events().map { it.getString("event_type") })
    }

    @Test
    fun beforeSendEditsDropsAndSurvivesAThrow() {
        // Returning null drops an event; a throwing callback lets the event through unchanged,
        // which is why "throw" arrives with environment "production".
        start(
            AldelioConfig(apiUrl = api.url, beforeSend = { event ->
                when (event.getJSONObject("payload").getString("message")) {
                    "edit" -> event.put("environment", "edited")
                    "drop" -> null
                    else -> throw IllegalStateException("broken callback")
                }
            }),
        )
        AldelioSDK.log(LogLevel.INFO, "edit")
        AldelioSDK.log(LogLevel.INFO, "drop")
        AldelioSDK.log(LogLevel.INFO, "throw")
        networkChange()

        val events = received(count = 2)
        assertEquals(listOf("edit", "throw"), messages())
        assertEquals(listOf("edited", "production"), events.map { it.getString("environment") })
    }

    @Test
    fun anUncaughtExceptionIsSavedAndUploadedByTheNextInit() {
        // A second init's handler takes the first one's place, so the crash is written once, by it.
        start()
        // Set before the second init; the user the crash carries is the one set afterwards.
        AldelioSDK.setUser("user-2")
        start()
        AldelioSDK.setUser("user-3")
        // A NaN in the data does not stop the log from becoming a breadcrumb.
        AldelioSDK.log(LogLevel.INFO, "before the crash", mapOf("ratio" to Double.NaN))
        // Three linked throwables; the stack_trace check below expects the frames of all three in
        // one array.
        val error = IllegalStateException("boom", IOException("disk", RuntimeException("root")))
        crashOnWorkerThread(error)

        // assertSame: the SDK passes the original error, not a copy, to the previous handler, and
        // does so only once.
        assertSame(error, uncaught.single())
        val payload = savedCrash().getJSONObject("payload")
        assertEquals("boom", payload.getString("message"))
        assertEquals("java.lang.IllegalStateException", payload.getString("exception_type"))
        assertEquals(
            error.stackTrace.size + error.cause!!.stackTrace.size + error.cause!!.cause!!.stackTrace.size,
            payload.getJSONArray("stack_trace").length(),
        )
        assertEquals("user-3", payload.getJSONObject("user").getString("id"))
        assertEquals(listOf("before the crash"), breadcrumbMessages(savedCrash()))

        // The third init uploads the saved file, then deletes it.
        start()
        assertEquals("boom", received("crash").single().getJSONObject("payload").getString("message"))
        assertTrue(within { crashDirectory.listFiles()!!.isEmpty() })
    }

    @Test
    fun savedCrashesAreKeptAfterAFailedUploadAndDroppedByBeforeSendOrWhenUnreadable() {
        start()
        crashOnWorkerThread(IllegalStateException("boom"))
        // Uploads now get 503, so the next init cannot send the saved crash and must keep it.
        api.unavailable = true
        start()
        assertEquals(1, crashDirectory.listFiles()!!.size)

        // An unparseable file in the crash directory; beforeSend returning null then drops the
        // readable crash, and no file is left.
        File(crashDirectory, "crash-0.json").writeText("{not json")
        start(AldelioConfig(apiUrl = api.url, beforeSend = { null }))
        assertEquals(0, crashDirectory.listFiles()!!.size)
    }

    @Test
    fun aStalledMainThreadIsReportedOncePerStall() {
        // Not start(), which idles the main looper: from init on it stalls for over two watchdog
        // rounds, while its clock moves on. The reports wait in the queue until the API is back. A
        // second init replaces the first one's watchdog.
        api.unavailable = true
        // Two inits back to back, without idling the main looper, so only the second init's
        // watchdog should report.
        repeat(2) { AldelioSDK.init(app, "token-1", AldelioConfig(apiUrl = api.url)) }
        AldelioSDK.setUser("user-4")
        // Eleven seconds of real sleep, with Robolectric's clock moved on by the same amount,
        // while the main looper is never idled.
        repeat(11) {
            Thread.sleep(1_000)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        }
        api.unavailable = false
        networkChange()

        // single(): one report for the whole stall, even though it spans several watchdog rounds.
        val payload = received().single().getJSONObject("payload")
        assertEquals("anr", payload.getString("kind"))
        assertEquals("error", payload.getString("level"))
        assertEquals(5_000, payload.getLong("timeout_ms"))
        assertEquals("user-4", payload.getJSONObject("user").getString("id"))
    }

    @Test
    fun queuedEventsSurviveARestartAndDrainInBatchesOf100() {
        api.unavailable = true
        start()
        // Reaching 100 queued events is what triggers the flush that the next line waits for.
        repeat(100) { AldelioSDK.log(LogLevel.DEBUG, "event $it") }
        // The 100th queued event flushed at once; the failed answer kept all of them.
        assertTrue(within { "POST /v1/ingest" in api.requests })
        repeat(50) { AldelioSDK.log(LogLevel.DEBUG, "event ${100 + it}") }
        // Re-init; the 150 queued events must still be there afterwards.
        start()

        api.unavailable = false
        val before = api.requests.size
        networkChange()
        received(count = 150)
        assertEquals((0 until 150).map { "event $it" }, messages())
        // Exactly two uploads after the network returns: 150 events split into 100 and 50.
        assertEquals(listOf("POST /v1/ingest", "POST /v1/ingest"), api.requests.drop(before))
    }

    @Test
    fun theQueueKeepsAtMost500DroppingTheOldestNonCrashEventFirst() {
        api.unavailable = true
        start(
            AldelioConfig(apiUrl = api.url, beforeSend = { event ->
                event.apply { if (getJSONObject("payload").getString("message") == "0") put("event_type", "crash") }
            }),
        )
        // One event over the cap of 500.
        repeat(501) { AldelioSDK.log(LogLevel.DEBUG, "$it") }
        api.unavailable = false
        networkChange()

        assertTrue(within { api.events().size >= 500 })
        // "1" is the event lost: the oldest that is not a crash.
        assertEquals(listOf("0") + (2..500).map { "$it" }, messages())
    }

    @Test
    fun theDeviceSettingSwitchesLogsOffAndAFailedAnswerKeepsTheSetting() {
        start()
        // The device id is read from the query of the only settings GET.
        val deviceId = settingsRequests.single().substringAfter("device_id=")
        api.setLoggingEnabled(deviceId, false)
        start()
        // Waits because the settings answer is applied asynchronously after the poll.
        assertTrue(within { !AldelioSDK.loggingEnabled })

        AldelioSDK.log(LogLevel.INFO, "switched off")
        AldelioSDK.trackRumMetric(RumMetricType.CUSTOM, 1.0)
        networkChange()
        received("rum_metric")
        assertEquals(listOf("rum_metric"), api.events().map { it.getString("event_type") })

        // A failed answer leaves logging as init set it: on.
        api.unavailable = true
        // This settings poll fails with 503, so the earlier "disabled" answer must not carry over.
        start()
        AldelioSDK.trackRumMetric(RumMetricType.CUSTOM, 2.0)
        networkChange()
        // A POST as the last request shows the queued metric was still sent.
        assertTrue(within { api.requests.last() == "POST /v1/ingest" })
        assertTrue(AldelioSDK.loggingEnabled)
    }

    @Test
    fun networkChangesAndTheAppLifecycleLeaveBreadcrumbs() {
        // Registered once a process; each Robolectric test has an Application of its own.
        AldelioSDK::class.java.getDeclaredField("lifecycleCallbacksRegistered").apply { isAccessible = true }
            .setBoolean(AldelioSDK, false)
        start()
        AldelioSDK.log(LogLevel.INFO, "queued")
        networkChange(lost = true)
        // While the network is lost, nothing is uploaded within 500 ms.
        assertFalse(within(500) { "POST /v1/ingest" in api.requests })
        networkChange()
        assertEquals("queued", received().single().getJSONObject("payload").getString("message"))
        // Starting and then stopping an Activity gives the foregrounded and backgrounded
        // breadcrumbs, in that order.
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        crashOnWorkerThread(IllegalStateException("boom"))

        assertEquals(
            listOf("queued", "Network: none", "Network: cellular", "App foregrounded", "App backgrounded"),
            breadcrumbMessages(savedCrash()),
        )
    }
}
