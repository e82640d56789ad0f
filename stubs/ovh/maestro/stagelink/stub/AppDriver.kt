/*
 * Takes the person's part for the app running under Robolectric, the host here: taps, typing into
 * fields, the phone's clipboard, touches on the video surface, soft-keyboard keys, and answers to
 * the document and folder pickers. The launcher and the tests drive the app through it.
 */
package ovh.maestro.stagelink.stub

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

class AppDriver(private val rule: AndroidComposeTestRule<*, out ComponentActivity>) {
    val activity: ComponentActivity get() = rule.activity

    init {
        LocalDocumentsProvider.register()
    }

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, timeoutMs: Long = 10_000) = rule.waitUntil(timeoutMs) { has(text) }

    /** Waits while the app runs: its main thread is idled between two checks. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) = rule.waitUntil(timeoutMs) {
        rule.waitForIdle()
        condition()
    }

    /** Taps the node showing exactly this text, else the first that contains it. */
    fun tap(text: String) {
        val exact = rule.onAllNodesWithText(text)
        (if (exact.fetchSemanticsNodes().isNotEmpty()) exact else rule.onAllNodesWithText(text, substring = true))[0].performClick()
    }

    fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** Copies a text to the phone's clipboard, as another app would. */
    fun copy(text: String) = clipboard().setPrimaryClip(ClipData.newPlainText("copy", text))

    fun clipboardText(): String? = clipboard().primaryClip?.getItemAt(0)?.text?.toString()

    private fun clipboard() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /** Screen texts, field values in brackets, every window (dialogs too). */
    fun screen(): List<String> = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts) +
        listOfNotNull("[clavier]".takeIf { keyboardVisible() })

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }) +
            node.children.flatMap(::texts)

    fun keyboardVisible() =
        shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible

    // --- The video surface, positions as fractions of its size ---

    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    private inline fun <reified T : View> find(): T = views(activity.window.decorView).filterIsInstance<T>().first()

    private var surfaceShown: SurfaceView? = null

    /** Creates the video surface, as the device does once the view is on screen. */
    fun attachSurface() {
        val surface = views(activity.window.decorView).filterIsInstance<SurfaceView>().firstOrNull()
        if (surface == null || surface === surfaceShown) return
        surfaceShown = surface
        // Robolectric's holder has no Surface: this one hands a real one to the app.
        val videoSurface = Surface(SurfaceTexture(0))
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            if (method.name == "getSurface") videoSurface else null
        } as SurfaceHolder
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    fun touch(action: Int, vararg points: Pair<Float, Float>) {
        val surface = find<SurfaceView>()
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) {
            MotionEvent.PointerCoords().apply { x = points[it].first * surface.width; y = points[it].second * surface.height; pressure = 1f }
        }
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        surface.dispatchTouchEvent(event)
        event.recycle()
    }

    fun tapSurface(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x to y)
        touch(MotionEvent.ACTION_UP, x to y)
    }

    fun drag(x1: Float, y1: Float, x2: Float, y2: Float) {
        touch(MotionEvent.ACTION_DOWN, x1 to y1)
        for (step in 1..4) touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 4 to y1 + (y2 - y1) * step / 4)
        touch(MotionEvent.ACTION_UP, x2 to y2)
    }

    /** Two fingers moved together by [dy] of the surface's height in [moves] moves; 0 is a two-finger tap. */
    fun twoFingers(dy: Float, moves: Int = 1) {
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(MotionEvent.ACTION_DOWN, 0.4f to 0.5f)
        touch(second, 0.4f to 0.5f, 0.6f to 0.5f)
        if (dy != 0f) for (step in 1..moves) touch(MotionEvent.ACTION_MOVE, 0.4f to 0.5f + dy * step / moves, 0.6f to 0.5f + dy * step / moves)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.4f to 0.5f + dy, 0.6f to 0.5f + dy)
        touch(MotionEvent.ACTION_UP, 0.4f to 0.5f + dy)
    }

    // --- The soft keyboard ---

    /** Text committed by the soft keyboard into the focused field. */
    fun keys(text: String) {
        find<EditText>().text.append(text)
    }

    fun key(keyCode: Int) {
        val field = find<EditText>()
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    // --- The pickers ---

    /** Answers the open document or folder picker with a local file or folder. */
    fun pick(path: File) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: error("no picker is open")
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(LocalDocumentsProvider.uriFor(path)))
    }
}
