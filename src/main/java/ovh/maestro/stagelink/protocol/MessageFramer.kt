package ovh.maestro.stagelink.protocol

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Message lu sur un socket : type (null si inconnu) + payload. */
class FramedMessage(val type: MessageType?, val payload: ByteArray)

/**
 * Encadrement des messages, little-endian : type (4 octets), flags (4 octets),
 * longueur du payload (4 octets), payload.
 */
object MessageFramer {
    private const val HEADER_SIZE = 12

    /** Renvoie le message suivant, ou null si le flux se termine avant un nouvel en-tête. */
    fun tryReadMessage(input: InputStream): FramedMessage? {
        val data = DataInputStream(input)
        val header = ByteArray(HEADER_SIZE)
        val first = input.read()
        if (first < 0) return null
        header[0] = first.toByte()
        data.readFully(header, 1, HEADER_SIZE - 1)
        val bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val type = MessageType.fromValue(bb.int)
        bb.int // flags
        val length = bb.int
        val payload = ByteArray(length)
        data.readFully(payload)
        return FramedMessage(type, payload)
    }

    fun writeMessage(output: OutputStream, type: MessageType, flags: Int, payload: ByteArray) {
        val header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(type.value).putInt(flags).putInt(payload.size).array()
        // One write per message, so messages written from several threads never interleave.
        synchronized(output) {
            output.write(header + payload)
            output.flush()
        }
    }
}
