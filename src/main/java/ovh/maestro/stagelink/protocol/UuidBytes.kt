package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.util.UUID

/** 16 octets big-endian : bits de poids fort puis de poids faible. */
fun UUID.toBytes(): ByteArray =
    ByteBuffer.allocate(16).putLong(mostSignificantBits).putLong(leastSignificantBits).array()

fun uuidFromBytes(bytes: ByteArray, offset: Int): UUID {
    val bb = ByteBuffer.wrap(bytes, offset, 16)
    return UUID(bb.long, bb.long)
}
