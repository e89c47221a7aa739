/*
 * Stand-in for the billing service that the app checks its subscription with; it is not that
 * service and takes no payment. It answers every user as unpaid (isPro false, trialUsed true) from
 * its own record of that user, and records checkout orders, each with a page of its own. Only a
 * test's own call to markPaid marks a user paid: no request, setting or start can. Runs alone on
 * port 8090 (see the README) or in-process from tests, on this machine's loopback.
 */
package stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class BillingStandIn(private val port: Int = 8090) : Closeable {
    private data class Record(val isPro: Boolean = false, val plan: String = "", val expireAt: String = "", val gracePeriod: Boolean = false)

    private val users = ConcurrentHashMap<String, Record>()
    /** The checkout requests taken, each with its orderId. */
    val orders: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    private val server = MockWebServer()

    fun start(): BillingStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        println("billing stand-in: http://${server.hostName}:${server.port}")
        return this
    }

    override fun close() = server.shutdown()

    /** For a test's own call alone. */
    fun markPaid(userId: String, plan: String, expireAt: String, gracePeriod: Boolean = false) {
        users[userId] = Record(true, plan, expireAt, gracePeriod)
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, JSONObject().put("error", "bad request"))
        return when {
            request.method == "GET" && url.encodedPath == "/entitlement" -> {
                val userId = url.queryParameter("userId").orEmpty()
                if (userId.isBlank()) return json(400, JSONObject().put("error", "userId is required"))
                val record = users.getOrPut(userId) { Record() }
                json(
                    200,
                    JSONObject()
                        .put("userId", userId)
                        .put("isPro", record.isPro)
                        .put("trialUsed", true)
                        .put("plan", record.plan)
                        .put("expireAt", record.expireAt)
                        .put("gracePeriod", record.gracePeriod)
                )
            }

            request.method == "POST" && url.encodedPath == "/billing/checkout-session" -> checkout(request)
            request.method == "GET" && url.encodedPath.startsWith("/checkout/") ->
                MockResponse().setBody("Checkout stand-in, order ${url.pathSegments.last()}: no payment is taken here.")

            else -> json(404, JSONObject().put("error", "not found"))
        }
    }

    private fun checkout(request: RecordedRequest): MockResponse {
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrNull()
            ?: return json(400, JSONObject().put("error", "the body is not JSON"))
        val reason = when {
            body.optString("userId").isBlank() -> "userId is required"
            body.optString("channel") !in CHANNELS -> "unknown channel: ${body.optString("channel")}"
            body.optString("plan") !in PLANS -> "unknown plan: ${body.optString("plan")}"
            else -> null
        }
        if (reason != null) return json(400, JSONObject().put("error", reason))
        val orderId = UUID.randomUUID().toString()
        orders += body.put("orderId", orderId)
        println("billing: order $orderId, ${body.optString("channel")} ${body.optString("plan")} for ${body.optString("userId")}")
        return json(200, JSONObject().put("orderId", orderId).put("checkoutUrl", server.url("/checkout/$orderId").toString()))
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        private val CHANNELS = setOf("stripe", "alipay")
        private val PLANS = setOf("pro_monthly", "pro_yearly")

        @JvmStatic
        fun main(args: Array<String>) {
            BillingStandIn().start()
            Thread.currentThread().join()
        }
    }
}
