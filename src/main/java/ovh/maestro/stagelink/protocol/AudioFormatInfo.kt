/*
 * Decodes a 13-byte little-endian audio format block: sample rate, channels and bits per sample as
 * 32-bit ints, then one flag byte.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Format audio, encodé little-endian. */
data class AudioFormatInfo(
    val sampleRate: Int,
    val channels: Int,
    val bitsPerSample: Int,
    val isIeeeFloat: Boolean,
) {
    companion object {
        fun fromBytes(b: ByteArray): AudioFormatInfo {
            val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            // Any nonzero last byte means IEEE float; fewer than 13 bytes throws
            // BufferUnderflowException.
            return AudioFormatInfo(
                sampleRate = bb.int,
                channels = bb.int,
                bitsPerSample = bb.int,
                isIeeeFloat = bb.get().toInt() != 0,
            )
        }
    }
}
