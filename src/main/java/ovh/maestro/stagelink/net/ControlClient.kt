/*
 * Keeps the control channel open and dispatches its traffic. connect runs one loop on
 * Dispatchers.IO that connects, publishes the output stream, reads messages until the stream ends,
 * and then either stops or retries. Incoming pairing results, clipboard text and cursor shapes go
 * out on their own flows. Outgoing input events are encoded little-endian and written through
 * send, which uses the output that the loop published.
 */
package ovh.maestro.stagelink.net

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import ovh.maestro.stagelink.protocol.CursorKind
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.MouseButtonKind
import ovh.maestro.stagelink.protocol.PairingResult
import ovh.maestro.stagelink.protocol.toBytes

/**
 * Canal de contrôle (port vidéo + 1) : appairage, souris, clavier, presse-papiers et forme du
 * curseur. Une connexion perdue est retentée après [RETRY_DELAY_SECONDS] ; une connexion que le
 * serveur ferme ne l'est pas.
 */
class ControlClient(private val scope: CoroutineScope) : ChannelClient() {
    /**
     * A buffer of 8 lets the read loop emit without waiting on slow collectors until they fall 8
     * messages behind.
     */
    private val _pairingResultReceived = MutableSharedFlow<PairingResult>(extraBufferCapacity = 8)
    val pairingResultReceived: SharedFlow<PairingResult> = _pairingResultReceived

    private val _textReceived = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val textReceived: SharedFlow<String> = _textReceived

    private val _cursorShapeReceived = MutableSharedFlow<CursorKind>(extraBufferCapacity = 8)
    val cursorShapeReceived: SharedFlow<CursorKind> = _cursorShapeReceived

    /** Writes leave the caller's thread but keep their order. */
    private val writeDispatcher = Dispatchers.IO.limitedParallelism(1)

    @Volatile
    private var output: OutputStream? = null

    fun connect(host: String, port: Int) {
        // Closing first cancels any earlier loop and its socket before a new loop starts.
        close()
        job = scope.launch(Dispatchers.IO) {
            while (true) {
                _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CONNECTING, host, port))
                val error = try {
                    // The socket is stored before connecting, so disconnect can close it while the
                    // connect is still pending.
                    Socket().use { s ->
                        socket = s
                        s.tcpNoDelay = true
                        s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                        // Output is published only once the connection is up, so send drops
                        // messages until then.
                        output = s.getOutputStream()
                        // If disconnect ran during the connect, the coroutine stops here instead
                        // of reporting CONNECTED.
                        ensureActive()
                        _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CONNECTED, host, port))
                        readMessages(s.getInputStream())
                    }
                    // Reaching here means readMessages returned, so the server ended the stream
                    // cleanly.
                    null
                } catch (e: Exception) {
                    e
                } finally {
                    // Cleared on every exit, so a send called after a drop discards its message.
                    output = null
                }
                // After disconnect() the closed socket throws here: nothing more is reported.
                ensureActive()
                // A clean end of stream is final, and the loop stops without retrying.
                if (error == null) {
                    _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CLOSED_BY_SERVER, host, port))
                    return@launch
                }
                _statusChanged.emit(ConnectionStatusEvent(ConnectionStatusKind.CONNECTION_LOST, host, port,
                    error.message ?: error.toString(), RETRY_DELAY_SECONDS))
                // 3 s becomes 3000 ms. delay is cancellable, so a disconnect during the wait ends
                // the loop.
                delay(RETRY_DELAY_SECONDS * 1000)
            }
        }
    }

    private suspend fun readMessages(input: InputStream) {
        while (true) {
            // Null means the stream ended between two messages.
            val message = MessageFramer.tryReadMessage(input) ?: return
            when (message.type) {
                MessageType.PAIRING_RESULT -> _pairingResultReceived.emit(PairingResult.fromBytes(message.payload))
                MessageType.TEXT_SYNC -> _textReceived.emit(String(message.payload, Charsets.UTF_8))
                // The shape code is the first 4 payload bytes, read as a little-endian int.
                MessageType.CURSOR_SHAPE -> _cursorShapeReceived.emit(CursorKind.fromValue(le(message.payload).int))
                else -> Unit
            }
        }
    }

    /** Hello : device_id (16 octets), clé présente (1 octet), clé (32 octets si présente), nom UTF-8. */
    fun sendPairingHello(deviceId: UUID, key: ByteArray?, deviceName: String) = send(MessageType.PAIRING_HELLO,
        deviceId.toBytes() + byteArrayOf(if (key != null) 1 else 0) + (key ?: ByteArray(0)) +
            deviceName.toByteArray(Charsets.UTF_8))

    /** Code : device_id (16 octets), code UTF-8. */
    fun sendPairingCodeSubmit(deviceId: UUID, code: String) =
        send(MessageType.PAIRING_CODE_SUBMIT, deviceId.toBytes() + code.toByteArray(Charsets.UTF_8))

    /**
     * 8 bytes: normX then normY, as little-endian floats.
     */
    fun sendMouseMove(normX: Float, normY: Float) =
        send(MessageType.MOUSE_MOVE, le(8).putFloat(normX).putFloat(normY).array())

    /**
     * 10 bytes: button code (1), down flag (1), then normX and normY (4 each).
     */
    fun sendMouseButton(button: MouseButtonKind, isDown: Boolean, normX: Float, normY: Float) =
        send(MessageType.MOUSE_BUTTON, le(10).put(button.value.toByte()).put(if (isDown) 1 else 0)
            .putFloat(normX).putFloat(normY).array())

    /**
     * 4 bytes: the signed wheel delta as a little-endian int.
     */
    fun sendMouseWheel(delta: Int) = send(MessageType.MOUSE_WHEEL, le(4).putInt(delta).array())

    /**
     * 5 bytes: the key code as a little-endian int, then the down flag.
     */
    fun sendKey(virtualKeyCode: Int, isDown: Boolean) =
        send(MessageType.KEY_EVENT, le(5).putInt(virtualKeyCode).put(if (isDown) 1 else 0).array())

    fun sendTextSync(text: ByteArray) = send(MessageType.TEXT_SYNC, text)

    /** Dropped while no connection is up. */
    private fun send(type: MessageType, payload: ByteArray) {
        // The stream is captured now, so the write goes to the connection that is current at call
        // time.
        val out = output ?: return
        scope.launch(writeDispatcher) {
            try {
                MessageFramer.writeMessage(out, type, 0, payload)
            } catch (_: IOException) {
                // The read loop sees the broken connection and reports it.
            }
        }
    }

    /**
     * Fresh little-endian buffer for building a payload of exactly size bytes.
     */
    private fun le(size: Int): ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private fun le(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    companion object {
        const val RETRY_DELAY_SECONDS = 3L
    }
}
