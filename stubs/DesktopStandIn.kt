/*
 * Stand-in for the desktop program that the app pairs with; it is not that program. It answers LAN
 * discovery on UDP port 28444 when the pair code is its own, serves the app's WebSocket over TLS
 * with a self-signed certificate made at start, pairs by code, keeps one device active and the
 * others standby, prints the text and [Enter] that it would type, checks clipboard texts and images
 * by SHA-256, and writes the images it receives into a folder. Runs alone (see the README) or
 * in-process from tests, on this machine's loopback.
 */
package stubs

import com.quadevel.mvp.HexFormatByte
import com.quadevel.mvp.network.Envelope
import com.quadevel.mvp.network.MessageType
import com.quadevel.mvp.network.SCHEMA_VERSION
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class DesktopStandIn(
    private val pairCode: String = "123456",
    private val outputDir: File = File("target/desktop-images"),
    private val wsPort: Int = 0
) : Closeable {
    /** What the desktop did, in order: typed text, "[Enter]", "clipboard: …" and "image: <file>". */
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = MockWebServer()
    private val discovery = DatagramSocket(null)
    private val desktopId = UUID.randomUUID().toString()
    private val seq = AtomicLong()
    // The first device is the active one; the others wait on standby.
    private val devices = mutableListOf<Device>()

    val port: Int get() = server.port
    val pairedDevices: Int get() = synchronized(this) { devices.size }

    private class Device(val socket: WebSocket, val id: String, val name: String) {
        val uploads = HashMap<String, Upload>()
    }

    private class Upload(val meta: JSONObject) {
        val data = ByteArrayOutputStream()
    }

    fun start(): DesktopStandIn {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Session())
        }
        server.start(InetAddress.getLoopbackAddress(), wsPort)
        discovery.reuseAddress = true
        discovery.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), DISCOVERY_PORT))
        thread(isDaemon = true) { answerDiscovery() }
        println("desktop stand-in: pair code $pairCode, wss://${server.hostName}:${server.port}")
        return this
    }

    override fun close() {
        discovery.close()
        server.shutdown()
    }

    private fun answerDiscovery() {
        val buffer = ByteArray(2048)
        while (!discovery.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            if (runCatching { discovery.receive(packet) }.isFailure) return
            val request = runCatching { JSONObject(String(packet.data, packet.offset, packet.length)) }.getOrNull() ?: continue
            if (request.optString("type") != "discover_request" || request.optString("pairCode") != pairCode) continue
            val reply = JSONObject()
                .put("schemaVersion", SCHEMA_VERSION)
                .put("type", "discover_response")
                .put("wsPort", server.port)
                .put("desktopId", desktopId)
                .put("desktopName", DESKTOP_NAME)
                .toString()
                .toByteArray()
            discovery.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    private inner class Session : WebSocketListener() {
        private var device: Device? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val envelope = Envelope.fromJson(text)
            synchronized(this@DesktopStandIn) {
                if (envelope.type == MessageType.PAIR_REQUEST) {
                    device = pair(webSocket, envelope.payload)
                } else {
                    device?.let { handle(it, envelope.type, envelope.payload) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = leave()

        private fun leave() {
            synchronized(this@DesktopStandIn) { if (devices.remove(device)) reportSlots() }
        }
    }

    private fun pair(socket: WebSocket, payload: JSONObject): Device? {
        if (payload.optString("pairCode") != pairCode) {
            reply(socket, MessageType.PAIR_RESULT, JSONObject().put("ok", false).put("reason", "PAIR_CODE_MISMATCH"))
            socket.close(1000, "PAIR_CODE_MISMATCH")
            return null
        }
        val device = Device(socket, payload.optString("deviceId"), payload.optString("deviceName"))
        // A device that comes back takes the place of its lost connection.
        devices.removeAll { it.id == device.id }
        devices += device
        println("paired: ${device.name} (${device.id})")
        reply(socket, MessageType.PAIR_RESULT, JSONObject().put("ok", true))
        reply(
            socket,
            MessageType.FOCUS_STATE,
            JSONObject().put("editable", true).put("appName", DESKTOP_NAME).put("windowTitle", "stdout").put("controlType", "console")
        )
        reportSlots()
        return device
    }

    private fun reportSlots() {
        val active = devices.firstOrNull()
        devices.forEach { device ->
            reply(
                device.socket,
                MessageType.DEVICE_SLOT,
                JSONObject()
                    .put("slotState", if (device === active) "active" else "standby")
                    .put("activeDeviceId", active?.id)
                    .put("activeDeviceName", active?.name)
                    .put("standbyCount", devices.size - 1)
                    .put("canSend", device === active)
            )
        }
    }

    private fun handle(device: Device, type: String, payload: JSONObject) {
        val socket = device.socket
        val active = devices.firstOrNull() === device
        val imageId = payload.optString("imageId")
        when (type) {
            MessageType.HEARTBEAT -> reply(socket, MessageType.HEARTBEAT_ACK, JSONObject())
            MessageType.SUBMIT_TEXT -> {
                if (active) record(if (payload.optString("action") == "enter") "[Enter]" else payload.optString("text"))
                val ack = JSONObject().put("ok", active)
                reply(socket, MessageType.SUBMIT_ACK, if (active) ack else ack.put("reason", BUSY_ACTIVE_DEVICE))
            }

            MessageType.CLIPBOARD_SYNC -> {
                val text = payload.optString("text")
                if (sha256(text.toByteArray()) == payload.optString("sha256")) {
                    record("clipboard: $text")
                } else {
                    reply(socket, MessageType.ERROR, JSONObject().put("message", "CLIPBOARD_HASH_MISMATCH"))
                }
            }

            MessageType.IMAGE_START -> when {
                !active -> imageAck(socket, imageId, BUSY_ACTIVE_DEVICE)
                payload.optInt("compressedBytes") > IMAGE_MAX_BYTES -> imageAck(socket, imageId, "IMAGE_TOO_LARGE")
                else -> device.uploads[imageId] = Upload(payload)
            }

            MessageType.IMAGE_CHUNK -> {
                val upload = device.uploads[imageId] ?: return
                upload.data.write(Base64.getDecoder().decode(payload.optString("data")))
                val receivedChunks = payload.optInt("index") + 1
                val totalChunks = payload.optInt("total")
                reply(
                    socket,
                    MessageType.IMAGE_PROGRESS,
                    JSONObject()
                        .put("imageId", imageId)
                        .put("stage", "receiving")
                        .put("receivedChunks", receivedChunks)
                        .put("totalChunks", totalChunks)
                        .put("percent", receivedChunks * 100 / maxOf(totalChunks, 1))
                )
            }

            MessageType.IMAGE_COMMIT -> {
                val upload = device.uploads.remove(imageId) ?: return
                val bytes = upload.data.toByteArray()
                when {
                    bytes.size > IMAGE_MAX_BYTES -> imageAck(socket, imageId, "IMAGE_TOO_LARGE")
                    sha256(bytes) != upload.meta.optString("sha256") -> imageAck(socket, imageId, "IMAGE_DECODE_FAILED")
                    else -> {
                        val extension = if (upload.meta.optString("mime") == "image/png") "png" else "jpg"
                        val file = File(outputDir.apply { mkdirs() }, "$imageId.$extension")
                        file.writeBytes(bytes)
                        record("image: $file")
                        // It pastes into no window, so every image goes out as a file.
                        imageAck(socket, imageId, null, "file_attachment_fallback")
                    }
                }
            }

            MessageType.IMAGE_CANCEL -> if (device.uploads.remove(imageId) != null) imageAck(socket, imageId, "TRANSFER_CANCELLED")
        }
    }

    private fun imageAck(socket: WebSocket, imageId: String, reason: String?, delivery: String = "none") = reply(
        socket,
        MessageType.IMAGE_ACK,
        JSONObject().put("imageId", imageId).put("ok", reason == null).put("reason", reason).put("delivery", delivery)
    )

    private fun reply(socket: WebSocket, type: String, payload: JSONObject) {
        socket.send(Envelope(type = type, sessionId = desktopId, seq = seq.incrementAndGet(), payload = payload).toJsonText())
    }

    private fun record(line: String) {
        println(line)
        received += line
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("", transform = HexFormatByte)

    companion object {
        private const val DISCOVERY_PORT = 28444
        private const val DESKTOP_NAME = "Desktop stand-in"
        private const val BUSY_ACTIVE_DEVICE = "BUSY_ACTIVE_DEVICE"
        private const val IMAGE_MAX_BYTES = 10 * 1024 * 1024

        /** Arguments: the pair code (123456 unless given). The WebSocket listens on port 28443. */
        @JvmStatic
        fun main(args: Array<String>) {
            DesktopStandIn(pairCode = args.getOrElse(0) { "123456" }, wsPort = 28443).start()
            Thread.currentThread().join()
        }
    }
}
