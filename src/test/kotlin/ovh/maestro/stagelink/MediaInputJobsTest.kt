package ovh.maestro.stagelink

import android.media.MediaFormat
import android.view.KeyEvent
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import ovh.maestro.stagelink.stub.StandInServer

/** Jobs 5, 6, 7 and 8: video, touch as mouse, keyboard, audio. */
class MediaInputJobsTest : StandInTest() {
    /**
     * Registers an AVC decoder with 1024-byte buffers that copies each input's remaining bytes
     * into a thread-safe list, since the codec is fed off the test thread; onConfigured asserts a
     * width of 1280, then runs the hook, which a test may make throw.
     */
    private fun decoder(onConfigured: () -> Unit = {}): List<ByteArray> {
        val fed = CopyOnWriteArrayList<ByteArray>()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1024, 1024,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {
                    fed.add(ByteArray(input.remaining()).also { input.get(it) })
                }
                override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                    assertEquals(1280, format.getInteger(MediaFormat.KEY_WIDTH))
                    onConfigured()
                }
            }))
        return fed
    }

    @Test
    fun videoFramesReachTheDecoder() {
        val fed = decoder()
        pair()
        app.attachSurface()
        app.waitUntil { fed.isNotEmpty() }
        // The first input must be exactly the 6-byte frame 00 00 00 01 09 10.
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x09, 0x10), fed[0])
    }

    @Test
    fun framesTooLargeForTheInputBufferDoNotStallDecoding() {
        val fed = decoder()
        // A 2 kB frame, over the 1 kB input buffer, then a 6-byte one, in turn: the small ones go on past ten input buffers.
        val h264 = File(tmp.root, "big.h264").apply { writeBytes(byteArrayOf(0, 0, 0, 1, 0x65) + ByteArray(2000) { 1 } + byteArrayOf(0, 0, 0, 1, 0x09, 0x10)) }
        // The default server is replaced by one that streams this file, and server is reassigned
        // so stopStandIn closes the new one.
        server.close()
        server = StandInServer(PORT, received, h264, log = log::add).start()
        pair()
        app.attachSurface()
        app.waitUntil { fed.count { it.size == 6 } > 20 }
    }

    @Test
    fun decoderThatCannotBeBuiltShowsItsError() {
        // Throwing from onConfigured makes configuring fail, and the app must show the exception's
        // class and message.
        decoder { throw IllegalStateException("codec refused") }
        pair()
        app.attachSurface()
        app.waitFor("Decodage video impossible : IllegalStateException: codec refused")
    }

    @Test
    fun touchMovesClicksScrollsAndRightClicks() {
        pair()
        // Only the centre tap may show up: the expected log has one move and one press and
        // release, all at 0.5 0.5, and nothing for the tap at y 0.02.
        app.tapSurface(0.5f, 0.02f)
        app.tapSurface(0.5f, 0.5f)
        expectLog("button LEFT up")
        assertEquals(listOf("move 0.5 0.5", "button LEFT down 0.5 0.5", "button LEFT up 0.5 0.5"), log.filter { it.startsWith("move") || it.startsWith("button") })
        log.clear()
        app.drag(0.5f, 0.5f, 0.6f, 0.5f)
        expectLog("button LEFT up")
        // A tap gave a move before its press, so the four drag steps plus that first move make
        // five move lines.
        assertEquals(5, log.count { it.startsWith("move") })
        log.clear()
        // A 0.2 two-finger move gives one wheel line, negative and a multiple of 120; the
        // following move-free two-finger tap gives the single right press.
        app.twoFingers(0.2f)
        app.twoFingers(0f)
        expectLog("button RIGHT up")
        val wheel = log.single { it.startsWith("wheel") }.substringAfter(' ').toInt()
        assertTrue(wheel < 0 && wheel % 120 == 0)
        assertEquals(1, log.count { it.startsWith("button RIGHT down") })
        log.clear()
        // A slow drift under one wheel step, in eight moves, is still a tap.
        app.twoFingers(0.04f, moves = 8)
        expectLog("button RIGHT up")
        assertTrue(log.none { it.startsWith("wheel") })
    }

    @Test
    fun keyboardButtonTypedKeysAndIbeamWindow() {
        pair()
        app.tap("⌨")
        assertTrue(app.keyboardVisible())
        app.tap("⌨")
        assertFalse(app.keyboardVisible())
        app.keys("aB1")
        app.key(KeyEvent.KEYCODE_ENTER)
        app.key(KeyEvent.KEYCODE_DEL)
        expectLog("key 0x08 up")
        // 'a' gives 0x41, 'B' wraps 0x42 in shift 0x10, '1' gives 0x31, Enter 0x0D and Delete
        // 0x08, each as down then up.
        assertEquals(listOf("0x41 down", "0x41 up", "0x10 down", "0x42 down", "0x42 up", "0x10 up", "0x31 down", "0x31 up",
            "0x0D down", "0x0D up", "0x08 down", "0x08 up"), log.filter { it.startsWith("key") }.map { it.removePrefix("key ") })

        // An IBEAM cursor arriving some 700 ms after a tap must not open the keyboard, while one
        // sent right after a tap must; the 500 ms settle lets a late reaction appear before the
        // check.
        app.tapSurface(0.5f, 0.5f)
        val late = System.currentTimeMillis() + 700
        app.waitUntil { System.currentTimeMillis() > late }
        server.command("cursor IBEAM")
        val settle = System.currentTimeMillis() + 500
        app.waitUntil { System.currentTimeMillis() > settle }
        assertFalse(app.keyboardVisible())
        app.tapSurface(0.5f, 0.5f)
        server.command("cursor IBEAM")
        app.waitUntil { app.keyboardVisible() }
    }

    @Test
    fun audioPlaysAndMutesLocally() {
        // Each audio write is recorded by size, and every write must be at 48000 Hz.
        val written = CopyOnWriteArrayList<Int>()
        ShadowAudioTrack.addAudioDataListener { _, data, format ->
            assertEquals(48000, format.sampleRate)
            written.add(data.size)
        }
        pair()
        app.waitUntil { written.isNotEmpty() }
        // Muting is local: after the label turns to "Son coupé", writes are still expected to
        // arrive.
        app.tap("Son activé")
        app.waitFor("Son coupé")
        val before = written.size
        app.waitUntil { written.size > before }
    }
}
