/*
 * Calls a billing backend over HTTP from coroutines. One call posts a JSON checkout request and
 * returns an order id and a checkout URL. The other fetches a user's entitlement through a query
 * string. Both calls run blocking OkHttp requests on the IO dispatcher and turn any failure,
 * including a non-2xx status, into a failed Result. They build their endpoints from a base URL
 * passed through normalizeBaseUrl.
 */
package com.quadevel.mvp.billing

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object BillingApi {
    private val httpClient = OkHttpClient()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * wireValue is the string the JSON body carries, not the enum constant's name.
     */
    enum class Plan(val wireValue: String) {
        PRO_MONTHLY("pro_monthly"),
        PRO_YEARLY("pro_yearly")
    }

    enum class Channel(val wireValue: String) {
        STRIPE("stripe"),
        ALIPAY("alipay")
    }

    data class CheckoutSession(val orderId: String, val checkoutUrl: String)

    data class Entitlement(
        val userId: String,
        val isPro: Boolean,
        val plan: String,
        val expireAt: String,
        val trialUsed: Boolean,
        val gracePeriod: Boolean
    )

    suspend fun createCheckoutSession(
        baseUrl: String,
        userId: String,
        channel: Channel,
        plan: Plan,
        successUrl: String? = null,
        cancelUrl: String? = null
    ): Result<CheckoutSession> = withContext(Dispatchers.IO) {
        /**
         * Network errors, the status exception and JSON parse errors all come back as
         * Result.failure instead of being thrown.
         */
        runCatching {
            val endpoint = normalizeBaseUrl(baseUrl) + "/billing/checkout-session"
            val payload = JSONObject()
                .put("userId", userId)
                .put("channel", channel.wireValue)
                .put("plan", plan.wireValue)
            // A null or blank URL is left out of the payload; any other URL is sent trimmed.
            if (!successUrl.isNullOrBlank()) payload.put("successUrl", successUrl.trim())
            if (!cancelUrl.isNullOrBlank()) payload.put("cancelUrl", cancelUrl.trim())

            val requestBody = payload.toString().toRequestBody(jsonMediaType)
            val request = Request.Builder().url(endpoint).post(requestBody).build()
            httpClient.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException("create checkout failed(${response.code}): $raw")
                }
                val json = JSONObject(raw)
                // optString gives an empty string for a missing key, so a successful response
                // without these fields still yields a session.
                CheckoutSession(
                    orderId = json.optString("orderId"),
                    checkoutUrl = json.optString("checkoutUrl")
                )
            }
        }
    }

    suspend fun getEntitlement(baseUrl: String, userId: String): Result<Entitlement> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Form-style encoding, so "a b&c" becomes "a+b%26c".
                val encodedUserId = URLEncoder.encode(userId, Charsets.UTF_8.name())
                val endpoint = normalizeBaseUrl(baseUrl) + "/entitlement?userId=$encodedUserId"
                val request = Request.Builder().url(endpoint).get().build()
                httpClient.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        throw IllegalStateException("get entitlement failed(${response.code}): $raw")
                    }
                    val json = JSONObject(raw)
                    // Missing boolean fields default to false, so an incomplete response reads as
                    // not Pro.
                    Entitlement(
                        userId = json.optString("userId"),
                        isPro = json.optBoolean("isPro", false),
                        plan = json.optString("plan"),
                        expireAt = json.optString("expireAt"),
                        trialUsed = json.optBoolean("trialUsed", false),
                        gracePeriod = json.optBoolean("gracePeriod", false)
                    )
                }
            }
        }

    fun normalizeBaseUrl(url: String): String = url.trim().trimEnd('/')
}
