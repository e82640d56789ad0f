package ovh.maestro.stagelink.protocol

/**
 * Réponse d'appairage : statut (1 octet), présence de clé (1 octet), puis la clé de 32 octets
 * quand elle est présente.
 */
class PairingResult(val status: PairingStatus, val keyPresent: Boolean, val key: ByteArray?) {
    fun toBytes(): ByteArray =
        byteArrayOf(status.value.toByte(), if (keyPresent) 1 else 0) + (key ?: ByteArray(0))

    companion object {
        fun fromBytes(b: ByteArray): PairingResult {
            val keyPresent = b[1].toInt() != 0
            return PairingResult(
                PairingStatus.entries.first { it.value == b[0].toInt() },
                keyPresent,
                if (keyPresent) b.copyOfRange(2, 2 + 32) else null,
            )
        }
    }
}
