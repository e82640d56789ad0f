package ovh.maestro.stagelink.video

import android.view.Surface
import ovh.maestro.stagelink.protocol.VideoFormatInfo

/**
 * Pont entre les trames video recues et un [H264Decoder] rendu sur la Surface courante.
 * Le decodeur est reconstruit a chaque changement de Surface ou de format.
 */
class VideoRenderer {

    private val lock = Any()
    private var surface: Surface? = null
    private var format: VideoFormatInfo? = null
    private var decoder: H264Decoder? = null

    @Volatile
    var rebuildCount: Int = 0
        private set

    /** Derniere erreur levee lors d'une tentative de creation d'un [H264Decoder], ou
     * `null` si la derniere tentative a reussi ou si aucune n'a echoue. */
    @Volatile
    var lastDecoderError: String? = null
        private set

    fun setSurface(newSurface: Surface?) {
        synchronized(lock) {
            surface = newSurface
            rebuild()
        }
    }

    fun feedFrame(data: ByteArray) {
        synchronized(lock) {
            // Runs under the lock, so a frame never reaches a decoder being released by rebuild.
            decoder?.feedFrame(data)
        }
    }

    fun setFormat(newFormat: VideoFormatInfo) {
        synchronized(lock) {
            // A format equal by == keeps the running decoder.
            if (format == newFormat) {
                return
            }
            format = newFormat
            rebuild()
        }
    }

    fun currentFormat(): VideoFormatInfo? = synchronized(lock) { format }

    /**
     * Vrai si le decodeur a recu une trame dans les 2 dernieres secondes mais n'a rien
     * rendu a l'ecran depuis plus de [STUCK_THRESHOLD_MS] (ou depuis sa creation s'il
     * n'a encore rien rendu).
     */
    fun isStuck(nowMs: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        val decoder = decoder ?: return false
        // A decoder that has never been fed is never reported stuck.
        val lastFrameAge = if (decoder.lastFrameFedAtMs == 0L) {
            return false
        } else {
            nowMs - decoder.lastFrameFedAtMs
        }
        // Feeding older than 2 s means the stream paused, not the decoder, so this is not
        // reported.
        if (lastFrameAge > 2_000L) {
            return false
        }
        // Without any output yet, age counts from creation. For example, created at 0, fed at
        // 5500, now 6000: 6000 > 5000, so stuck.
        val lastOutputAt = if (decoder.lastOutputAtMs == 0L) decoder.createdAtMs else decoder.lastOutputAtMs
        nowMs - lastOutputAt > STUCK_THRESHOLD_MS
    }

    /**
     * Jette le décodeur courant et le reconstruit immédiatement sur la Surface/le
     * format déjà connus.
     */
    fun forceRebuild() = synchronized(lock) { rebuild() }

    private fun rebuild() {
        // The old codec is released before the new one is built. With no Surface or format, no
        // decoder remains and frames are silently dropped.
        decoder?.release()
        decoder = null
        val currentSurface = surface ?: return
        val currentFormat = format ?: return
        decoder = try {
            H264Decoder(currentFormat.width, currentFormat.height, currentSurface).also { lastDecoderError = null }
        } catch (e: Exception) {
            // Pas de decodeur disponible : on continue sans, en gardant l'erreur pour le diagnostic.
            lastDecoderError = "${e.javaClass.simpleName}: ${e.message}"
            null
        }
        // Only successful builds are counted.
        if (decoder != null) rebuildCount++
    }

    /**
     * Instantane de l'etat interne du pont video, pour le diagnostic.
     */
    fun diagnosticSnapshot(): String = synchronized(lock) {
        val decoderNow = decoder
        buildString {
            appendLine("surface: ${if (surface != null) "prete" else "absente"}")
            appendLine("format: ${format?.let { "${it.width}x${it.height}" } ?: "non recu"}")
            appendLine("decodeur: ${if (decoderNow != null) "cree" else "absent"} (reconstructions: $rebuildCount)")
            appendLine("derniere erreur construction: ${lastDecoderError ?: "aucune"}")
            if (decoderNow != null) {
                appendLine("trames envoyees au decodeur: ${decoderNow.framesFedCount}")
                appendLine("trames rejetees (pas de buffer d'entree libre): ${decoderNow.framesDroppedNoInputBufferCount}")
                appendLine("trames rendues a l'ecran: ${decoderNow.framesRenderedCount}")
                appendLine("derniere exception feedFrame: ${decoderNow.lastFeedExceptionMessage ?: "aucune"}")
            }
        }
    }

    fun release() {
        synchronized(lock) {
            decoder?.release()
            decoder = null
            // The Surface is kept but the format is cleared, so the next setFormat rebuilds even
            // with equal values.
            format = null
        }
    }

    companion object {
        /** Delai sans aucun rendu a l'ecran au-dela duquel le decodeur est considere bloque. */
        private const val STUCK_THRESHOLD_MS = 5_000L
    }
}
