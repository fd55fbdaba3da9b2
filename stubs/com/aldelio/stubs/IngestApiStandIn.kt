/*
 * A stand-in for the ingest API, not the API: a small server on this machine for the SDK's tests and
 * example, with only the two endpoints that the SDK calls. It keeps what it receives in memory.
 */
package com.aldelio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Listens on 127.0.0.1 at [port]; 0 takes a free one, and [url] tells which.
 */
class IngestApiStandIn(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val received = CopyOnWriteArrayList<JSONObject>()
    private val loggingDisabled = Collections.synchronizedSet(mutableSetOf<String>())

    /** Each request that carried a token, as "METHOD path?query", in the order received. */
    val requests = CopyOnWriteArrayList<String>()

    /** While true, every request gets 503 and nothing is kept, as from an API that is down. */
    @Volatile
    var unavailable = false

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val (status, body) = answer(it)
                val bytes = body.toByteArray()
                it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) it.responseBody.write(bytes)
            }
        }
        server.start()
    }

    /** The events received, in order. */
    fun events(): List<JSONObject> = received.toList()

    /** Devices start enabled; the setting is what device-settings answers for [deviceId]. */
    fun setLoggingEnabled(deviceId: String, enabled: Boolean) {
        if (enabled) loggingDisabled -= deviceId else loggingDisabled += deviceId
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange): Pair<Int, String> {
        if (exchange.requestHeaders.getFirst("X-SDK-Token").isNullOrBlank()) return 401 to ""
        requests += "${exchange.requestMethod} ${exchange.requestURI}"
        if (unavailable) return 503 to ""
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /v1/ingest" -> ingest(exchange.requestBody.readBytes().decodeToString())
            "GET /v1/sdk/device-settings" -> {
                val deviceId = exchange.requestURI.rawQuery.orEmpty().split('&')
                    .firstOrNull { it.startsWith("device_id=") }
                    ?.let { URLDecoder.decode(it.removePrefix("device_id="), "UTF-8") }
                    ?: return 400 to ""
                200 to JSONObject().put("logging_enabled", deviceId !in loggingDisabled).toString()
            }
            else -> 404 to ""
        }
    }

    private fun ingest(body: String): Pair<Int, String> {
        val events = try {
            val array = JSONObject(body).getJSONArray("events")
            (0 until array.length()).map { array.getJSONObject(it) }
        } catch (_: Exception) {
            return 400 to ""
        }
        received += events
        return 202 to JSONObject().put("accepted", events.size).toString()
    }
}
