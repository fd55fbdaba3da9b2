/*
 * An example, not a test: an app that starts the SDK from its Application, hosted by Robolectric
 * (Android's stand-in on these machines) and sending to the ingest API's stand-in in stubs/. It
 * prints the events that the stand-in received and asserts nothing. README.md gives its command.
 */
package com.aldelio.example

import android.app.Application
import android.os.Looper
import com.aldelio.sdk.AldelioConfig
import com.aldelio.sdk.AldelioSDK
import com.aldelio.sdk.LogLevel
import com.aldelio.sdk.RumMetricType
import com.aldelio.sdk.RumMetricUnit
import com.aldelio.stubs.IngestApiStandIn
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AldelioSDK.init(
            this,
            "example-token",
            AldelioConfig(apiUrl = System.getProperty("example.apiUrl"), environment = "staging", serviceName = "shop"),
        )
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleLaunch {
    companion object {
        private lateinit var api: IngestApiStandIn

        /** Runs before Robolectric creates the app. */
        @BeforeClass
        @JvmStatic
        fun startApi() {
            api = IngestApiStandIn()
            System.setProperty("example.apiUrl", api.url)
            // Plays Android's own default handler, which would end the app.
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                println("(the app ends here: ${error.message} on ${thread.name})")
            }
        }
    }

    @Test
    fun run() {
        AldelioSDK.setUser("user-42", "ada@example.com")
        AldelioSDK.log(LogLevel.INFO, "Cart opened", mapOf("items" to 3))
        AldelioSDK.log(LogLevel.WARNING, "Slow checkout", mapOf("ms" to 2300, "coupon" to null))
        AldelioSDK.log(LogLevel.ERROR, "Payment declined", mapOf("card" to mapOf("code" to "declined")))
        AldelioSDK.trackRumMetric(
            RumMetricType.SCREEN_LOAD, 412.0, RumMetricUnit.MS,
            screen = "Checkout", route = "/checkout?step=2", tags = mapOf("cold" to false),
        )
        AldelioSDK.reportAppStart()
        Thread({ error("Out of stock") }, "worker").run { start(); join() }

        // The next launch: its start uploads the saved crash and flushes the queue.
        (RuntimeEnvironment.getApplication() as ExampleApp).onCreate()
        // Three logs, two metrics and the crash.
        val deadline = System.currentTimeMillis() + 10_000
        while (api.events().size < 6 && System.currentTimeMillis() < deadline) {
            // The main thread keeps running while it waits, so the SDK sees no ANR.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        api.events().forEach { println("${it.getString("event_type")}: ${it.getJSONObject("payload")}") }
        api.close()
    }
}
