/*
 * Packs and unpacks a 48-byte auth block: a 16-byte device id followed by a 32-byte key.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Authentification du socket d'envoi de fichier : device_id (16 octets) + clé (32 octets).
 */
data class FileTransferAuth(val deviceId: UUID, val key: ByteArray) {
    fun toBytes(): ByteArray = ByteBuffer.allocate(16 + 32).apply {
        put(deviceId.toBytes())
        put(key)
    }.array()

    companion object {
        // The key is bytes 16 to 47; copyOfRange throws if b is shorter.
        fun fromBytes(b: ByteArray): FileTransferAuth =
            FileTransferAuth(uuidFromBytes(b, 0), b.copyOfRange(16, 16 + 32))
    }
}
