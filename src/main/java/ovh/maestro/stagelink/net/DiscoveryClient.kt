/*
 * Finds servers on the local network by sending one UDP request to targetAddress and collecting
 * replies until a fixed deadline. Repeated replies from the same server collapse into one entry,
 * and entries keep their arrival order.
 */
package ovh.maestro.stagelink.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ovh.maestro.stagelink.protocol.DiscoveryProtocol

/**
 * Découverte UDP : envoie la requête à [targetAddress] sur le port de découverte et collecte
 * les réponses pendant [TIMEOUT_MS].
 */
object DiscoveryClient {
    private const val TIMEOUT_MS = 1500L

    /** Adresse de diffusion ; un réglage, pour viser une autre adresse que tout le réseau local. */
    @Volatile
    var targetAddress = "255.255.255.255"

    suspend fun discover(): List<DiscoveredServer> = withContext(Dispatchers.IO) {
        DatagramSocket().use { socket ->
            socket.broadcast = true
            val request = DiscoveryProtocol.REQUEST_MAGIC.toByteArray(Charsets.UTF_8)
            socket.send(DatagramPacket(request, request.size,
                InetAddress.getByName(targetAddress), DiscoveryProtocol.PORT))
            val found = LinkedHashSet<DiscoveredServer>()
            // Before each receive, the socket timeout is reset to the time left, so the whole wait
            // stays within 1500 ms: after a reply at 400 ms, the next receive waits at most 1100
            // ms.
            val deadline = System.currentTimeMillis() + TIMEOUT_MS
            val buffer = ByteArray(512)
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                socket.soTimeout = left.toInt()
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    break
                }
                val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
                // Replies that do not parse are skipped and the wait goes on. Only the port is
                // kept from a reply.
                val (_, port) = DiscoveryProtocol.tryParseResponse(text) ?: continue
                // The address comes from the packet's sender, not from the reply text.
                found.add(DiscoveredServer(packet.address.hostAddress ?: continue, port))
            }
            found.toList()
        }
    }
}
