package ovh.maestro.stagelink.ui

import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import ovh.maestro.stagelink.protocol.MouseButtonKind
import ovh.maestro.stagelink.video.VideoRenderer

/**
 * Gesture interpreter for the touchscreen-as-mouse control surface. The display
 * rectangle is recomputed from renderer.currentFormat() for every event, so a frame
 * size change mid-gesture always uses the current frame size, never a cached one.
 *
 * A two-finger gesture counts as a right-click tap when its accumulated centroid
 * travel stays below touchSlop*3 at lift time.
 */
class TouchInputController(
  private val view: View,
  private val renderer: VideoRenderer,
  private val onMove: (x: Float, y: Float) -> Unit,
  private val onButton: (button: MouseButtonKind, down: Boolean, x: Float, y: Float) -> Unit,
  private val onWheel: (delta: Int) -> Unit,
  private val onLeftClick: () -> Unit,
) {
  private enum class Mode { NONE, DRAG, TWO_FINGER }

  private var mode: Mode = Mode.NONE
  private var pointerCount: Int = 0

  private var lastDragX = 0f
  private var lastDragY = 0f

  private var twoFingerMidX = 0f
  private var twoFingerMidY = 0f
  private var twoFingerTravel = 0f
  private var lastAvgY = 0f
  private var lastMoveAvgY = 0f

  private val touchSlopPx: Int = ViewConfiguration.get(view.context).scaledTouchSlop
  private val wheelStepPx: Float = view.context.resources.displayMetrics.density * WHEEL_STEP_DP

  fun onTouch(event: MotionEvent): Boolean {
    // Returning false on ACTION_DOWN means the rest of that gesture is not delivered here.
    val format = renderer.currentFormat() ?: return false
    val displayRect = computeDisplayRect(view.width, view.height, format.width, format.height) ?: return false
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        pointerCount = 1
        val mapped = mapToNormalizedStrict(event.x, event.y, displayRect)
        if (mapped != null) {
          val (nx, ny) = mapped
          lastDragX = event.x
          lastDragY = event.y
          onMove(nx, ny)
          // The move is sent before the press, so the press lands at the touched point.
          onButton(MouseButtonKind.LEFT, true, nx, ny)
          onLeftClick()
          mode = Mode.DRAG
        } else {
          // A touch outside the content rectangle (e.g. letterbox bars) is not
          // forwarded as a click at all.
          mode = Mode.NONE
        }
        return true
      }

      MotionEvent.ACTION_POINTER_DOWN -> {
        pointerCount += 1
        // Only the second finger starts two-finger mode; a third finger leaves the running gesture
        // alone.
        if (pointerCount == 2 && event.pointerCount >= 2) {
          // Release the left press that the first finger's drag still holds.
          if (mode == Mode.DRAG) {
            val (nx, ny) = clampToNormalized(lastDragX, lastDragY, displayRect)
            onButton(MouseButtonKind.LEFT, false, nx, ny)
          }
          mode = Mode.TWO_FINGER
          twoFingerTravel = 0f
          lastAvgY = averageY(event)
          lastMoveAvgY = lastAvgY
          // The midpoint uses only pointers 0 and 1, whatever the number of fingers down.
          twoFingerMidX = (event.getX(0) + event.getX(1)) / 2f
          twoFingerMidY = (event.getY(0) + event.getY(1)) / 2f
        }
        return true
      }

      MotionEvent.ACTION_POINTER_UP -> {
        pointerCount -= 1
        // Lifting one of two fingers ends the gesture, and the finger left on screen does not
        // resume dragging.
        if (mode == Mode.TWO_FINGER && pointerCount <= 1) {
          finishTwoFinger(displayRect)
        }
        return true
      }

      MotionEvent.ACTION_MOVE -> {
        when (mode) {
          Mode.DRAG -> {
            lastDragX = event.x
            lastDragY = event.y
            val (nx, ny) = clampToNormalized(event.x, event.y, displayRect)
            onMove(nx, ny)
          }
          Mode.TWO_FINGER -> {
            if (event.pointerCount >= 2) {
              val avgY = averageY(event)
              val deltaY = avgY - lastAvgY
              // Travel counts every vertical movement, including movement spent as wheel notches,
              // each move's own step once.
              twoFingerTravel += abs(avgY - lastMoveAvgY)
              lastMoveAvgY = avgY
              // Example at density 2: one step is 48 px. A move of 110 px gives 2 notches and
              // sends -240, and lastAvgY moves by 96, so the 14 px left over carries into the next
              // move. Moving down sends a negative delta.
              if (abs(deltaY) >= wheelStepPx) {
                val notches = (deltaY / wheelStepPx).toInt()
                onWheel(-notches * WHEEL_DELTA_PER_NOTCH)
                lastAvgY += notches * wheelStepPx
              }
              twoFingerMidX = (event.getX(0) + event.getX(1)) / 2f
              twoFingerMidY = (event.getY(0) + event.getY(1)) / 2f
            }
          }
          Mode.NONE -> {}
        }
        return true
      }

      // A cancel also releases a held left button, so it never stays pressed.
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        when (mode) {
          Mode.DRAG -> {
            val (nx, ny) = clampToNormalized(event.x, event.y, displayRect)
            onButton(MouseButtonKind.LEFT, false, nx, ny)
          }
          Mode.TWO_FINGER -> finishTwoFinger(displayRect)
          Mode.NONE -> {}
        }
        mode = Mode.NONE
        pointerCount = 0
        return true
      }
    }
    return true
  }

  private fun finishTwoFinger(displayRect: RectF) {
    // Example: a touch slop of 16 px gives a 48 px tap limit.
    if (twoFingerTravel < touchSlopPx * TAP_TRAVEL_SLOP_FACTOR) {
      val (nx, ny) = clampToNormalized(twoFingerMidX, twoFingerMidY, displayRect)
      onButton(MouseButtonKind.RIGHT, true, nx, ny)
      onButton(MouseButtonKind.RIGHT, false, nx, ny)
    }
    mode = Mode.NONE
  }

  private fun averageY(event: MotionEvent): Float {
    var sum = 0f
    for (i in 0 until event.pointerCount) {
      sum += event.getY(i)
    }
    return sum / event.pointerCount
  }

  companion object {
    // Wheel delta sent per scroll notch.
    private const val WHEEL_DELTA_PER_NOTCH = 120

    // Travel threshold (x touchSlop) below which a two-finger gesture counts as a
    // tap rather than a scroll drag.
    private const val TAP_TRAVEL_SLOP_FACTOR = 3

    // Finger travel, in dp, that produces one wheel notch.
    private const val WHEEL_STEP_DP = 24f
  }
}
