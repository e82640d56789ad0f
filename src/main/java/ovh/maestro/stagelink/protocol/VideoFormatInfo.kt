/*
 * Converts a video size to and from its 8-byte payload.
 */
package ovh.maestro.stagelink.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Format vidéo, little-endian : largeur puis hauteur (4 octets chacune). */
data class VideoFormatInfo(val width: Int, val height: Int) {
    fun toBytes(): ByteArray =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(width).putInt(height).array()

    companion object {
        fun fromBytes(b: ByteArray): VideoFormatInfo {
            val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            // Arguments are evaluated in order, so the first int read becomes the width and the
            // second the height.
            return VideoFormatInfo(bb.int, bb.int)
        }
    }
}
