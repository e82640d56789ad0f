/*
 * Converts a file offer to and from its payload bytes.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Offre de fichier, little-endian : taille (8 octets), flags (4 octets), nom UTF-8 (reste). */
data class FileTransferOffer(val fileSize: Long, val fileName: String, val flags: Int) {
    fun toBytes(): ByteArray {
        val name = fileName.toByteArray(Charsets.UTF_8)
        return ByteBuffer.allocate(12 + name.size).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(fileSize).putInt(flags).put(name).array()
    }

    companion object {
        fun fromBytes(b: ByteArray): FileTransferOffer {
            val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            // Arguments are evaluated left to right: size from bytes 0-7, the name from byte 12
            // on, then flags from bytes 8-11. For the name "a.txt" the payload is 17 bytes.
            return FileTransferOffer(bb.long, String(b, 12, b.size - 12, Charsets.UTF_8), bb.int)
        }
    }
}
