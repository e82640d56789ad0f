/*
 * Holds the state that the TCP channel clients share: subclasses store their socket and reading
 * coroutine here. close cancels the coroutine before it closes the socket, and closing the socket
 * also unblocks a read in progress.
 */
package ovh.maestro.stagelink.net

import java.net.Socket
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Ce que partagent les canaux TCP du client : le socket courant, sa coroutine et leur état. */
abstract class ChannelClient {
    protected val _statusChanged = MutableSharedFlow<ConnectionStatusEvent>(extraBufferCapacity = 16)
    val statusChanged: SharedFlow<ConnectionStatusEvent> = _statusChanged

    @Volatile
    protected var socket: Socket? = null
    protected var job: Job? = null

    fun disconnect() {
        close()
        // tryEmit never suspends, and with no collector the event is simply dropped.
        _statusChanged.tryEmit(ConnectionStatusEvent(ConnectionStatusKind.USER_DISCONNECTED))
    }

    protected fun close() {
        job?.cancel()
        job = null
        try { socket?.close() } catch (_: Exception) {}
        socket = null
    }

    internal companion object {
        const val CONNECT_TIMEOUT_MS = 5000
    }
}
