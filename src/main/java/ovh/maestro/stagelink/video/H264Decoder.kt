package ovh.maestro.stagelink.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.view.Surface

/**
 * Decodeur H.264 materiel base sur [MediaCodec], alimente trame par trame et rendu
 * directement sur la [Surface] fournie.
 */
class H264Decoder(width: Int, height: Int, surface: Surface) {

    private val codec: MediaCodec = MediaCodec.createDecoderByType(MIME_TYPE)

    @Volatile
    private var released = false

    val createdAtMs: Long = System.currentTimeMillis()

    @Volatile
    var lastFrameFedAtMs: Long = 0L
        private set

    @Volatile
    var lastOutputAtMs: Long = 0L
        private set

    @Volatile
    var framesFedCount: Int = 0
        private set

    @Volatile
    var framesRenderedCount: Int = 0
        private set

    @Volatile
    var framesDroppedNoInputBufferCount: Int = 0
        private set

    @Volatile
    var lastFeedExceptionMessage: String? = null
        private set

    init {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, width, height)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // KEY_LOW_LATENCY limite le nombre de trames retenues par le decodeur
            // avant d'emettre un rendu.
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        }
        try {
            codec.configure(format, surface, null, 0)
            codec.start()
        } catch (e: Exception) {
            // The caller never gets this instance, so the codec is released here.
            codec.release()
            throw e
        }
    }

    /**
     * Any exception is swallowed and only its message is kept. Counters and timestamps are updated
     * only after a successful queue.
     */
    fun feedFrame(data: ByteArray) {
        if (released) {
            return
        }
        try {
            // Waits up to 10 ms for a free input buffer. If none is free, the frame is dropped and
            // counted, never retried.
            val inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
            if (inputIndex < 0) {
                framesDroppedNoInputBufferCount++
                return
            }
            val inputBuffer = codec.getInputBuffer(inputIndex)
            if (inputBuffer == null || data.size > inputBuffer.capacity()) {
                // Handed back empty, so a frame that can't be fed doesn't cost an input buffer.
                codec.queueInputBuffer(inputIndex, 0, 0, 0, 0)
                return
            }
            inputBuffer.clear()
            inputBuffer.put(data)
            // The presentation time is in microseconds from the monotonic clock, not the wall
            // clock.
            codec.queueInputBuffer(inputIndex, 0, data.size, System.nanoTime() / 1000, 0)
            lastFrameFedAtMs = System.currentTimeMillis()
            framesFedCount++
            drainOutput()
        } catch (e: Exception) {
            // Garde l'exception pour le diagnostic au lieu de la perdre.
            lastFeedExceptionMessage = "${e.javaClass.simpleName}: ${e.message}"
        }
    }

    private fun drainOutput() {
        val bufferInfo = MediaCodec.BufferInfo()
        while (true) {
            // Any negative index ends the drain, including format-change notices. Output left in
            // the codec is picked up on the next feed.
            val outputIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US)
            if (outputIndex < 0) {
                return
            }
            // Every decoded buffer is rendered to the Surface as soon as it is dequeued.
            codec.releaseOutputBuffer(outputIndex, /* render= */ true)
            lastOutputAtMs = System.currentTimeMillis()
            framesRenderedCount++
        }
    }

    fun release() {
        // Set first so later feedFrame calls return without touching the codec.
        released = true
        try {
            codec.stop()
        } catch (_: Exception) {
        }
        // Separate try, so a failing stop still lets release run.
        try {
            codec.release()
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val DEQUEUE_TIMEOUT_US = 10_000L
    }
}
