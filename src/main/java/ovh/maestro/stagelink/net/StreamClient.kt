package ovh.maestro.stagelink.net

import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ovh.maestro.stagelink.protocol.AudioAuth
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType

/**
 * Canal authentifié en réception (vidéo, audio) : envoie device_id + clé (48 octets, la
 * disposition d'[AudioAuth]), puis émet chaque message reçu.
 */
open class StreamClient<T>(
    private val scope: CoroutineScope,
    private val wrap: (MessageType?, ByteArray) -> T,
) : ChannelClient() {
    /** Each message waits for the collectors, so no frame is dropped while they are busy. */
    private val _messageReceived = MutableSharedFlow<T>()
    val messageReceived: SharedFlow<T> = _messageReceived

    fun connect(host: String, port: Int, deviceId: UUID, key: ByteArray) {
        close()
        job = scope.launch(Dispatchers.IO) {
            val error = try {
                Socket().use { s ->
                    socket = s
                    s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                    s.getOutputStream().apply { write(AudioAuth(deviceId, key).toBytes()); flush() }
                    _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CONNECTED, host, port))
                    // The first messages (format info) wait in the socket until someone collects.
                    _messageReceived.subscriptionCount.first { it > 0 }
                    val input = s.getInputStream()
                    while (true) {
                        val message = MessageFramer.tryReadMessage(input) ?: break
                        _messageReceived.emit(wrap(message.type, message.payload))
                    }
                }
                null
            } catch (e: Exception) {
                e
            }
            ensureActive()
            _statusChanged.emit(
                if (error == null) ConnectionStatusEvent(ConnectionStatusKind.CLOSED_BY_SERVER, host, port)
                else ConnectionStatusEvent(ConnectionStatusKind.CONNECTION_LOST, host, port, error.message)
            )
        }
    }
}
