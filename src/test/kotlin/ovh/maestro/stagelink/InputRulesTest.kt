package ovh.maestro.stagelink

import android.graphics.RectF
import android.view.KeyEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ovh.maestro.stagelink.ui.computeDisplayRect
import ovh.maestro.stagelink.ui.mapToNormalizedStrict
import ovh.maestro.stagelink.ui.wireKeyboardInput

@RunWith(RobolectricTestRunner::class)
class InputRulesTest {
    @Test
    fun displayRectLetterboxesPillarboxesAndMapsStrictly() {
        // A 1920x1080 frame in a 1920x1200 view keeps full width with (1200-1080)/2 = 60 bars
        // above and below; a 1000x1000 frame in 1920x1000 gets (1920-1000)/2 = 460 at each side; a
        // frame height of 0 gives null.
        assertEquals(RectF(0f, 60f, 1920f, 1140f), computeDisplayRect(1920, 1200, 1920, 1080))
        assertEquals(RectF(460f, 0f, 1460f, 1000f), computeDisplayRect(1920, 1000, 1000, 1000))
        assertNull(computeDisplayRect(1920, 1200, 1920, 0))
        val rect = RectF(0f, 60f, 1920f, 1140f)
        // Centre maps to (960-0)/1920 = 0.5 and (600-60)/1080 = 0.5; y 30 lies in the top bar and
        // x 1920 is the right edge, both expected to give null.
        assertEquals(0.5f to 0.5f, mapToNormalizedStrict(960f, 600f, rect))
        assertNull(mapToNormalizedStrict(960f, 30f, rect))
        assertNull(mapToNormalizedStrict(1920f, 600f, rect))
    }

    private fun keysOf(action: (EditText) -> Unit): List<String> {
        val sent = mutableListOf<String>()
        val field = EditText(RuntimeEnvironment.getApplication())
        wireKeyboardInput(field) { vk, down -> sent.add("%02X %s".format(vk, if (down) "down" else "up")) }
        action(field)
        return sent
    }

    @Test
    fun hardwareDigitsAreUnshiftedAndControlKeysConsumed() {
        val sent = keysOf { field ->
            field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7))
            field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7))
            field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        }
        // Digit 7 gives 0x37 with no shift around it; DPAD_LEFT gives only 0x25 down because only
        // its down event is dispatched.
        assertEquals(listOf("37 down", "37 up", "25 down"), sent)
    }

    @Test
    fun typedSymbolsAndTheFallbackMap() {
        // Appended ':' is sent as shift 0x10 around 0xBA, '.' as 0xBE with no shift, and a tab as
        // 0x09.
        assertEquals(listOf("10 down", "BA down", "BA up", "10 up", "BE down", "BE up"),
            keysOf { it.text.append(":.") })
        assertEquals(listOf("09 down", "09 up"), keysOf { it.text.append("\t") })
    }
}
