/*
 * Keeps one WebSocket from the phone to the desktop and drives it through pairing, heartbeats and
 * reconnects, reporting changes through the ConnectionCallbacks given to initialize. initialize
 * must run first, because it creates the main-thread Handler that every later step posts to.
 * connect opens a socket whose onOpen sends the pair request. A positive PAIR_RESULT marks it
 * paired and starts heartbeats. After that, a lost socket is retried with a growing delay; before
 * it, any loss ends the connection with an error. Listener events are moved to the main thread and
 * dropped unless they belong to the current socket.
 */
package com.quadevel.mvp.connection

import android.content.Context
import android.os.Handler
import com.quadevel.mvp.i18n.AppLanguage
import com.quadevel.mvp.network.ConnectionState
import com.quadevel.mvp.network.DeviceSlotState
import com.quadevel.mvp.network.Envelope
import com.quadevel.mvp.network.FocusState
import com.quadevel.mvp.network.ImageSendProgress
import com.quadevel.mvp.network.ImageSendResult
import com.quadevel.mvp.network.MessageType
import com.quadevel.mvp.network.OutboundImageMeta
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The WebSocket to the desktop: pairing, heartbeats, sends and reconnects. Everything here runs on
 * the main thread, callbacks included.
 */
object ConnectionRepository {
    /**
     * Once paired, a HEARTBEAT goes out every 10 s. This is separate from OkHttp's own pings every
     * 15 s.
     */
    private const val HEARTBEAT_INTERVAL_MS = 10_000L
    private const val RECONNECT_BASE_DELAY_MS = 500L
    /**
     * The reconnect delay is 500 ms shifted left by the attempt count, capped at 4 doublings: 500,
     * 1000, 2000, 4000, then 8000 ms for every later attempt.
     */
    private const val RECONNECT_MAX_DOUBLINGS = 4

    /**
     * The desktop serves a self-signed certificate, so this client accepts the desktop's
     * certificate as it is.
     */
    private val trustDesktop = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    /**
     * A single client serves every socket opened here. When a ping gets no pong, OkHttp fails the
     * socket, which reaches onFailure and then lost.
     */
    private val client = OkHttpClient.Builder()
        .sslSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustDesktop), null) }.socketFactory,
            trustDesktop
        )
        .hostnameVerifier { _, _ -> true }
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    /**
     * Set by initialize. connect, disconnect and every timer use it, so calling any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mainHandler: Handler
    private var callbacks = ConnectionCallbacks()
    private var stableDeviceId = ""
    private var devicePublicFingerprint = ""
    private var languageProvider: () -> AppLanguage = AppLanguage::detectSystemLanguage
    /**
     * Stored and read back only; nothing in this object acts on it.
     */
    private var foregroundServiceRunning = false
    private var serverUrl = ""
    private var pairCode = ""
    private var deviceName = ""
    private var state = ConnectionState.DISCONNECTED
    private var socket: WebSocket? = null
    private var sessionId = ""
    /**
     * Raised only when a message is actually sent. It is never reset, so seq keeps rising across
     * sockets and sessions.
     */
    private var seq = 0L
    // Set once the desktop accepts the pair code; from then on a lost connection is retried.
    private var paired = false
    /**
     * Counts attempts since the last successful pairing or connect call, and is also the shift
     * used for the reconnect delay.
     */
    private var reconnectAttempt = 0
    private var lastFailure = ""

    /**
     * Sends one HEARTBEAT and reschedules itself until closeSocket removes it. closeSocket runs
     * before every new socket, so only one loop runs per paired socket.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            send(MessageType.HEARTBEAT)
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    /**
     * Runs after the delay set in lost. It counts the attempt, reports it with the last failure
     * reason, and opens a socket to the current serverUrl, which updateServerUrl may have changed
     * in the meantime.
     */
    private val reconnect = Runnable {
        reconnectAttempt++
        callbacks.onReconnectAttempt(reconnectAttempt, lastFailure)
        open()
    }

    private val listener = object : WebSocketListener() {
        // Every new socket, reconnects included, starts by sending the pair request again with the
        // stored pair code. The language is read at the moment of sending.
        override fun onOpen(webSocket: WebSocket, response: Response) = onMain(webSocket) {
            send(
                MessageType.PAIR_REQUEST,
                JSONObject()
                    .put("pairCode", pairCode)
                    .put("deviceId", stableDeviceId)
                    .put("deviceName", deviceName)
                    .put("publicKeyFingerprint", devicePublicFingerprint)
                    .put("language", languageProvider().code)
            )
        }

        override fun onMessage(webSocket: WebSocket, text: String) = onMain(webSocket) {
            // Text that Envelope.fromJson cannot parse is dropped without any report.
            runCatching { Envelope.fromJson(text) }.onSuccess(::handle)
        }

        // A close started by the desktop counts as a loss. An empty reason becomes, for example,
        // "closed (1001)".
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = onMain(webSocket) {
            lost(reason.ifBlank { "closed ($code)" })
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onMain(webSocket) {
            // When the exception has no message, its simple class name becomes the reason.
            lost(t.message ?: t.javaClass.simpleName)
        }
    }

    fun initialize(
        appContext: Context,
        stableDeviceId: String,
        devicePublicFingerprint: String,
        callbacks: ConnectionCallbacks,
        languageProvider: () -> AppLanguage
    ) {
        // Everything posted through onMain, the heartbeat and the reconnect timer runs on this
        // main-looper Handler.
        mainHandler = Handler(appContext.mainLooper)
        this.stableDeviceId = stableDeviceId
        this.devicePublicFingerprint = devicePublicFingerprint
        this.callbacks = callbacks
        this.languageProvider = languageProvider
    }

    fun updateCallbacks(callbacks: ConnectionCallbacks) {
        this.callbacks = callbacks
    }

    fun setForegroundServiceRunning(running: Boolean) {
        foregroundServiceRunning = running
    }

    fun isForegroundServiceRunning(): Boolean = foregroundServiceRunning

    /**
     * The address that the next reconnect attempt goes to.
     */
    fun updateServerUrl(url: String) {
        serverUrl = url
    }

    /**
     * closeSocket comes first: it cancels the old timers and nulls socket, so onMain drops the old
     * socket's late events. Clearing paired means a loss before the new PAIR_RESULT ends with an
     * error instead of a retry.
     */
    fun connect(serverUrl: String, pairCode: String, deviceName: String) {
        closeSocket()
        this.serverUrl = serverUrl
        this.pairCode = pairCode
        this.deviceName = deviceName
        paired = false
        reconnectAttempt = 0
        setState(ConnectionState.CONNECTING)
        open()
    }

    fun disconnect() {
        // reconnectAttempt is left as it is; connect and a successful pairing reset it.
        closeSocket()
        paired = false
        setState(ConnectionState.DISCONNECTED)
    }

    fun sendSubmitText(text: String, action: String = "type") =
        send(MessageType.SUBMIT_TEXT, JSONObject().put("text", text).put("action", action))

    fun sendClipboard(text: String, hash: String) =
        send(MessageType.CLIPBOARD_SYNC, JSONObject().put("text", text).put("sha256", hash))

    fun sendImageStart(meta: OutboundImageMeta) = send(
        MessageType.IMAGE_START,
        JSONObject()
            .put("imageId", meta.imageId)
            .put("mime", meta.mime)
            .put("width", meta.width)
            .put("height", meta.height)
            .put("originalBytes", meta.originalBytes)
            .put("compressedBytes", meta.compressedBytes)
            .put("sha256", meta.sha256)
    )

    fun sendImageChunk(imageId: String, index: Int, total: Int, dataBase64: String) = send(
        MessageType.IMAGE_CHUNK,
        JSONObject().put("imageId", imageId).put("index", index).put("total", total).put("data", dataBase64)
    )

    fun sendImageCommit(imageId: String) = send(MessageType.IMAGE_COMMIT, JSONObject().put("imageId", imageId))

    fun sendImageCancel(imageId: String) = send(MessageType.IMAGE_CANCEL, JSONObject().put("imageId", imageId))

    /**
     * With no socket, the safe call skips its argument, so nothing is sent and seq does not
     * advance. Messages sent during a reconnect delay are lost, not queued.
     */
    private fun send(type: String, payload: JSONObject = JSONObject()) {
        socket?.send(Envelope(type = type, sessionId = sessionId, seq = ++seq, payload = payload).toJsonText())
    }

    private fun handle(envelope: Envelope) {
        val payload = envelope.payload
        // Message types not listed here are ignored.
        when (envelope.type) {
            // Pairing resets the counter, so the next loss starts again at 500 ms, and starts the
            // heartbeat at once.
            MessageType.PAIR_RESULT -> if (payload.optBoolean("ok")) {
                paired = true
                reconnectAttempt = 0
                setState(ConnectionState.PAIRED)
                mainHandler.post(heartbeat)
            } else {
                // The desktop's reason is reported as it is, for example PAIR_CODE_MISMATCH; with
                // no reason given, PAIR_REJECTED is used.
                fail(payload.optString("reason", "PAIR_REJECTED"))
            }

            MessageType.DEVICE_SLOT -> {
                val slot = DeviceSlotState.fromPayload(payload)
                callbacks.onDeviceSlot(slot)
                // ACTIVE while the desktop reports this device's slot as active, PAIRED on standby.
                setState(if (slot.slotState == "active") ConnectionState.ACTIVE else ConnectionState.PAIRED)
            }

            MessageType.FOCUS_STATE -> callbacks.onFocusState(FocusState.fromPayload(payload))
            // An empty or missing reason reaches the callback as null.
            MessageType.SUBMIT_ACK -> callbacks.onSubmitAck(payload.optBoolean("ok"), payload.optString("reason").ifBlank { null })
            MessageType.IMAGE_PROGRESS -> callbacks.onImageProgress(ImageSendProgress.fromPayload(payload))
            MessageType.IMAGE_ACK -> callbacks.onImageAck(ImageSendResult.fromPayload(payload))
            // The ack is stamped with the phone's clock on arrival; the payload is not read.
            MessageType.HEARTBEAT_ACK -> callbacks.onHeartbeatAck(System.currentTimeMillis())
            MessageType.ERROR -> callbacks.onError(payload.optString("message"))
        }
    }

    private fun open() {
        // A URL that OkHttp cannot parse, blank included, ends the connection through fail instead
        // of throwing. OkHttp accepts ws and wss along with http and https.
        val request = runCatching { Request.Builder().url(serverUrl).build() }.getOrElse {
            fail(it.message.orEmpty())
            return
        }
        // Each socket gets a new sessionId, which goes out in every envelope sent on it.
        sessionId = UUID.randomUUID().toString()
        socket = client.newWebSocket(request, listener)
    }

    /**
     * Both timers are cancelled before closing, so no heartbeat or pending reconnect fires against
     * the next socket.
     */
    private fun closeSocket() {
        mainHandler.removeCallbacks(heartbeat)
        mainHandler.removeCallbacks(reconnect)
        socket?.close(1000, null)
        socket = null
    }

    /**
     * Ends the connection with its reason: a refused pair code, or a desktop never reached.
     */
    private fun fail(reason: String) {
        // The error is reported before the DISCONNECTED state change.
        callbacks.onError(reason)
        disconnect()
    }

    private fun lost(reason: String) {
        closeSocket()
        // Before pairing succeeds, any loss is final. After it, the socket is retried.
        if (!paired) {
            fail(reason)
            return
        }
        lastFailure = reason
        setState(ConnectionState.RECONNECTING)
        // For example, the first loss after pairing has reconnectAttempt 0 and waits 500 ms. If
        // that attempt also fails, the count is 1 and the wait is 1000 ms.
        mainHandler.postDelayed(reconnect, RECONNECT_BASE_DELAY_MS shl min(reconnectAttempt, RECONNECT_MAX_DOUBLINGS))
    }

    private fun setState(next: ConnectionState) {
        // Repeated states are not reported, so two DEVICE_SLOT messages with the same slot give
        // one state callback.
        if (next == state) return
        state = next
        callbacks.onConnectionState(next)
    }

    /**
     * Events of a socket that has since been replaced or closed are dropped.
     */
    private fun onMain(webSocket: WebSocket, block: () -> Unit) {
        // The identity check runs on the main thread at delivery, so a socket replaced between the
        // event and its delivery is also caught.
        mainHandler.post { if (webSocket === socket) block() }
    }
}
