/*
 * Finds a desktop on the local network by sending a UDP discovery request with a pair code and
 * taking the first matching reply. discoverDesktop builds the JSON request, sends it to each
 * destination, then reads replies until a deadline. localBroadcasts supplies the IPv4 broadcast
 * address of each active interface. No state is kept between calls, since each call opens and
 * closes its own socket.
 */
package com.quadevel.mvp.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LanDiscovery {
    private const val DISCOVERY_PORT = 28444
    private const val HOST_PROPERTY = "lan.discovery.host"

    /**
     * Returns null for a blank pair code, on timeout, or when no valid reply arrives; it runs on
     * the IO dispatcher because the socket calls block.
     */
    suspend fun discoverDesktop(pairCode: String, timeoutMs: Int = 1500): DiscoveryResult? = withContext(Dispatchers.IO) {
        if (pairCode.isBlank()) return@withContext null
        val request = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("type", "discover_request")
            .put("pairCode", pairCode)
            .toString()
            .toByteArray(Charsets.UTF_8)

        DatagramSocket().use { socket ->
            socket.broadcast = true
            val destinations = LinkedHashSet<InetAddress>()
            // The system property lan.discovery.host, when set, sends the request to that host
            // alone instead of broadcasting.
            val onlyHost = System.getProperty(HOST_PROPERTY)
            if (onlyHost != null) {
                destinations.add(InetAddress.getByName(onlyHost))
            } else {
                destinations.add(InetAddress.getByName("255.255.255.255"))
                destinations.addAll(localBroadcasts())
            }

            // A failed send to one destination is ignored, so the rest are still tried.
            destinations.forEach { destination ->
                runCatching {
                    socket.send(DatagramPacket(request, request.size, destination, DISCOVERY_PORT))
                }
            }

            val buffer = ByteArray(2048)
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                // The timeout follows the time left but never drops below 100 ms, so 30 ms left
                // still waits 100 ms and the call can run slightly past the deadline; the floor
                // also keeps it above zero, which the socket would read as no timeout.
                val remaining = (deadline - System.currentTimeMillis()).toInt().coerceAtLeast(100)
                socket.soTimeout = remaining
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    // A receive timeout ends the whole wait, not just this read.
                    break
                }

                val text = runCatching { String(packet.data, packet.offset, packet.length, Charsets.UTF_8) }.getOrNull()
                    ?: continue
                val payload = runCatching { JSONObject(text) }.getOrNull() ?: continue
                // Packets that are not UTF-8 JSON or not discover_response are skipped; the host
                // comes from the sender's address, not from the payload.
                if (payload.optString("type") != "discover_response") continue
                val host = packet.address?.hostAddress ?: continue
                return@withContext DiscoveryResult(
                    host = host,
                    wsPort = payload.optInt("wsPort", 28443),
                    desktopId = payload.optString("desktopId", ""),
                    desktopName = payload.optString("desktopName", ""),
                )
            }
        }
        null
    }

    /**
     * Collects IPv4 broadcast addresses of interfaces that are up and not loopback; an exception
     * during enumeration keeps whatever was gathered so far.
     */
    private fun localBroadcasts(): List<InetAddress> {
        val result = LinkedHashSet<InetAddress>()
        runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (network in interfaces.asSequence()) {
                if (!network.isUp || network.isLoopback) continue
                for (address in network.interfaceAddresses) {
                    val broadcast = address.broadcast
                    if (broadcast is Inet4Address) {
                        result.add(broadcast)
                    }
                }
            }
        }
        return result.toList()
    }
}
