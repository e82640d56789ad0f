/*
 * Converts a transfer result to and from its payload bytes.
 */
package ovh.maestro.stagelink.protocol

/** Résultat d'un transfert : accepté (1 octet) + message UTF-8 (reste). */
data class FileTransferResult(val accepted: Boolean, val message: String) {
    fun toBytes(): ByteArray = byteArrayOf(if (accepted) 1 else 0) + message.toByteArray(Charsets.UTF_8)

    companion object {
        // Needs at least one byte, and a one-byte payload gives an empty message.
        fun fromBytes(b: ByteArray): FileTransferResult =
            FileTransferResult(b[0].toInt() != 0, String(b, 1, b.size - 1, Charsets.UTF_8))
    }
}
