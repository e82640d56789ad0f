package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Authentification du socket audio : device_id (16 octets) + clé (32 octets).
 */
data class AudioAuth(val deviceId: UUID, val key: ByteArray) {
    /**
     * Fixed 48 bytes: a key longer than 32 bytes throws BufferOverflowException.
     */
    fun toBytes(): ByteArray = ByteBuffer.allocate(16 + 32).apply {
        put(deviceId.toBytes())
        put(key)
    }.array()
}
