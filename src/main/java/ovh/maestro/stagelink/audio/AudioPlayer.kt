/*
 * Plays the PCM stream of the audio channel. configure builds and starts a streaming AudioTrack
 * for each new format, feedFrame writes each frame to whichever track is current, and release
 * tears that track down. The lock serializes configure and release, and configure can call release
 * inside it because JVM monitors are reentrant. feedFrame and setMuted read the volatile fields
 * without taking the lock.
 */
package ovh.maestro.stagelink.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import ovh.maestro.stagelink.protocol.AudioFormatInfo

/**
 * Lecture PCM des trames audio reçues, via un [AudioTrack] en streaming. Le mute local baisse le
 * volume à zéro ; les trames continuent d'être consommées.
 */
class AudioPlayer {
    private val lock = Any()
    private var format: AudioFormatInfo? = null

    @Volatile
    private var track: AudioTrack? = null

    @Volatile
    private var muted = false

    fun configure(info: AudioFormatInfo) = synchronized(lock) {
        // The same format keeps the running track.
        if (info == format && track != null) return
        release()
        format = info
        // Float takes priority over bit depth, and any depth other than 8 is played as 16-bit.
        val encoding = when {
            info.isIeeeFloat -> AudioFormat.ENCODING_PCM_FLOAT
            info.bitsPerSample == 8 -> AudioFormat.ENCODING_PCM_8BIT
            else -> AudioFormat.ENCODING_PCM_16BIT
        }
        val channelMask = if (info.channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        // Example: at 48000 Hz with a minimum buffer of 7680 bytes, max(15360, 48000) gives a
        // buffer of 48000 bytes.
        val minBuffer = AudioTrack.getMinBufferSize(info.sampleRate, channelMask, encoding)
        track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(info.sampleRate).setEncoding(encoding)
                .setChannelMask(channelMask).build())
            .setBufferSizeInBytes(maxOf(minBuffer * 2, info.sampleRate))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .apply {
                // The stored mute flag carries over to each new track.
                setVolume(if (muted) 0f else 1f)
                play()
            }
    }

    /** Frames that arrive before [configure] are dropped. */
    fun feedFrame(data: ByteArray) {
        // WRITE_BLOCKING makes the calling thread wait until the whole frame is queued.
        track?.write(ByteBuffer.wrap(data), data.size, AudioTrack.WRITE_BLOCKING)
    }

    fun setMuted(value: Boolean) {
        muted = value
        track?.setVolume(if (value) 0f else 1f)
    }

    fun release() = synchronized(lock) {
        val old = track
        track = null
        format = null
        old?.release()
    }
}
