/*
 * Starts the app as the phone would: MainActivity under Robolectric, the host here, until quit.
 * It prints the screen's texts whenever they change and reads the person's part from standard
 * input, one line each (see HELP). Discovery is pointed at 127.0.0.1, where the stand-in listens.
 */
package ovh.maestro.stagelink.stub

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ovh.maestro.stagelink.MainActivity
import ovh.maestro.stagelink.net.DiscoveryClient

private const val HELP = """tap TEXT | type LABEL = TEXT | copy TEXT | touch X Y | drag X1 Y1 X2 Y2 | scroll DY | twotap
keys TEXT | key ENTER|DEL|... | pick PATH | wait MS | quit   (X, Y, DY: fractions of the video surface)"""

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        DiscoveryClient.targetAddress = "127.0.0.1"
        val driver = AppDriver(rule)
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::put)
            lines.put("quit")
        }
        println(HELP)
        var shown = emptyList<String>()
        while (true) {
            rule.waitForIdle()
            driver.attachSurface()
            val now = driver.screen()
            if (now != shown) println("=== " + now.joinToString("  |  "))
            shown = now
            val line = lines.poll(100, TimeUnit.MILLISECONDS)?.trim()
            if (line == "quit") break
            if (!line.isNullOrEmpty()) {
                try {
                    run(driver, line)
                } catch (e: Throwable) {
                    println("! $e")
                }
            }
        }
    }

    private fun run(driver: AppDriver, line: String) {
        val (verb, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val numbers = { rest.split(" ").filter(String::isNotBlank).map(String::toFloat) }
        when (verb) {
            "tap" -> driver.tap(rest)
            "type" -> rest.split("=", limit = 2).let { driver.type(it[0].trim(), it.getOrElse(1) { "" }.trim()) }
            "copy" -> driver.copy(rest)
            "touch" -> numbers().let { driver.tapSurface(it[0], it[1]) }
            "drag" -> numbers().let { driver.drag(it[0], it[1], it[2], it[3]) }
            "scroll" -> driver.twoFingers(numbers()[0])
            "twotap" -> driver.twoFingers(0f)
            "keys" -> driver.keys(rest)
            "key" -> driver.key(KeyEvent.keyCodeFromString("KEYCODE_${rest.trim().uppercase()}"))
            "pick" -> driver.pick(File(rest.trim()))
            "wait" -> {
                val end = System.currentTimeMillis() + rest.trim().toLong()
                while (System.currentTimeMillis() < end) rule.waitForIdle()
            }
            else -> println(HELP)
        }
    }
}
