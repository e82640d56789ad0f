/*
 * Tests VideoRenderer's stuck detection and FilePullListener directly, without the app's screen.
 * The listener test runs a real listener on its own PORT. It reaches that listener through
 * FileTransferClient and through a raw socket written with MessageFramer, covering an accepted
 * file with progress, an oversized offer and a short local file.
 */
package ovh.maestro.stagelink

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.Surface
import java.io.IOException
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import ovh.maestro.stagelink.net.FilePullListener
import ovh.maestro.stagelink.net.FileTransferClient
import ovh.maestro.stagelink.protocol.FileTransferAuth
import ovh.maestro.stagelink.protocol.FileTransferOffer
import ovh.maestro.stagelink.protocol.FileTransferResult
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.VideoFormatInfo
import ovh.maestro.stagelink.video.VideoRenderer

@RunWith(RobolectricTestRunner::class)
class StreamRulesTest {
    @Test
    fun decoderWithoutOutputIsStuckOnlyWhileFed() {
        // Input buffers of 1024 bytes, output size 0 and a codec that does nothing, so no frame
        // ever comes out.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1024, 0) { _, _ -> })
        val renderer = VideoRenderer()
        renderer.setFormat(VideoFormatInfo(640, 480))
        renderer.setSurface(Surface(SurfaceTexture(0)))
        // With nothing fed yet, the renderer is not stuck even 10 s ahead.
        assertFalse(renderer.isStuck(System.currentTimeMillis() + 10_000))
        Thread.sleep(4_000)
        renderer.feedFrame(byteArrayOf(0, 0, 0, 1, 0x09, 0x10))
        val fed = System.currentTimeMillis()
        // With no output, the renderer must report stuck 1.5 s after the feed but not at 2.5 s,
        // and a forced rebuild clears it.
        assertTrue(renderer.isStuck(fed + 1_500))
        assertFalse(renderer.isStuck(fed + 2_500))
        renderer.forceRebuild()
        assertFalse(renderer.isStuck(fed + 1_500))
    }

    @Test
    fun pullListenerTakesAFileWithProgressRefusesOversizedAndShortOnes() = runBlocking {
        val deviceId = UUID.randomUUID()
        val key = ByteArray(32) { 1 }
        val listener = FilePullListener(CoroutineScope(Dispatchers.IO), RuntimeEnvironment.getApplication())
        listener.start(PORT, deviceId, key)
        val progress = mutableListOf<Float>()
        // Up to 50 attempts, 50 ms apart, until the listener accepts; Thread.sleep returns Unit,
        // so let turns it into null and firstNotNullOf keeps trying.
        val sent = (1..50).firstNotNullOf {
            runCatching {
                FileTransferClient.sendFile("127.0.0.1", PORT, deviceId, key, "a.bin", 600_000, ByteArray(600_000).inputStream()) {
                    progress.add(it)
                }
            }.getOrNull() ?: Thread.sleep(50).let { null }
        }
        assertTrue(sent.accepted)
        // Progress comes per 262,144-byte chunk: 262144/600000 is about 0.437, 524288/600000 about
        // 0.874, then 1 after the last 75,712 bytes.
        assertEquals(listOf(262_144 / 600_000f, 524_288 / 600_000f, 1f), progress)
        // The listener answers before it emits, so the accepted file's event may still come first.
        val events = async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { listener.fileReceived.first { !it.success } }
        val socket = Socket("127.0.0.1", PORT)
        socket.use {
            MessageFramer.writeMessage(it.getOutputStream(), MessageType.FILE_TRANSFER_AUTH, 0, FileTransferAuth(deviceId, key).toBytes())
            MessageFramer.writeMessage(it.getOutputStream(), MessageType.FILE_TRANSFER_OFFER, 0,
                FileTransferOffer(3L shl 30, "big.iso", 0).toBytes())
            val result = FileTransferResult.fromBytes(MessageFramer.tryReadMessage(it.getInputStream())!!.payload)
            assertEquals(FileTransferResult(false, "Taille invalide"), result)
        }
        assertEquals("big.iso", events.await().fileName)
        val short = runCatching {
            FileTransferClient.sendFile("127.0.0.1", PORT, deviceId, key, "a.txt", 10, "abc".byteInputStream()) {}
        }
        // The client announces 10 bytes but the stream holds 3, so it throws an IOException with
        // this message.
        assertEquals("Fichier local plus court que prevu", (short.exceptionOrNull() as IOException).message)
        listener.stop()
    }

    private companion object {
        const val PORT = 28800
    }
}
