/*
 * Turns keyboard input on an EditText into virtual-key press and release calls to onKey. The key
 * listener catches the control keys and digit keys directly and consumes them. Other typing
 * arrives as text through the TextWatcher. That text is split into characters, and each one is
 * sent as a VK press and release, wrapped in shift 0x10 when needed. The field is then cleared, so
 * the next edit holds only new input.
 */
package ovh.maestro.stagelink.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.widget.EditText

/**
 * The key listener checks these keycodes first, so ENTER, NUMPAD_ENTER and DEL never reach the
 * fallback mapping in CHAR_KEY_MAP.
 */
private val CONTROL_KEY_MAP: Map<Int, Int> = mapOf(
  KeyEvent.KEYCODE_ENTER to 0x0D,
  KeyEvent.KEYCODE_NUMPAD_ENTER to 0x0D,
  KeyEvent.KEYCODE_DEL to 0x08,
  KeyEvent.KEYCODE_FORWARD_DEL to 0x2E,
  KeyEvent.KEYCODE_TAB to 0x09,
  KeyEvent.KEYCODE_ESCAPE to 0x1B,
  KeyEvent.KEYCODE_DPAD_LEFT to 0x25,
  KeyEvent.KEYCODE_DPAD_UP to 0x26,
  KeyEvent.KEYCODE_DPAD_RIGHT to 0x27,
  KeyEvent.KEYCODE_DPAD_DOWN to 0x28,
  KeyEvent.KEYCODE_MOVE_HOME to 0x24,
  KeyEvent.KEYCODE_MOVE_END to 0x23,
  KeyEvent.KEYCODE_PAGE_UP to 0x21,
  KeyEvent.KEYCODE_PAGE_DOWN to 0x22,
)

// Android digit keycodes KEYCODE_0..KEYCODE_9 (7..16) are contiguous, so the
// digit VK is derived from keyCode - KEYCODE_0 + 0x30.
private val DIGIT_KEY_MAP: Map<Int, Int> =
  (KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9).associateWith { it - KeyEvent.KEYCODE_0 + 0x30 }

/**
 * Each character maps to its VK and a flag for whether shift must be held. Upper and lower case
 * share a code: 'c' and 'C' both give 0x41 + 2 = 0x43, with the flag false and true. Shifted
 * symbols reuse their base key's code, so '!' is (0x31, true).
 */
private val ASCII_TO_VK: Map<Char, Pair<Int, Boolean>> = buildMap {
  for (digit in '0'..'9') put(digit, (0x30 + (digit - '0')) to false)
  for (lower in 'a'..'z') put(lower, (0x41 + (lower - 'a')) to false)
  for (upper in 'A'..'Z') put(upper, (0x41 + (upper - 'A')) to true)
  put(' ', 0x20 to false)
  put('-', 0xBD to false)
  put('_', 0xBD to true)
  put('=', 0xBB to false)
  put('+', 0xBB to true)
  put(',', 0xBC to false)
  put('<', 0xBC to true)
  put('.', 0xBE to false)
  put('>', 0xBE to true)
  put('/', 0xBF to false)
  put('?', 0xBF to true)
  put(';', 0xBA to false)
  put(':', 0xBA to true)
  put('\'', 0xDE to false)
  put('"', 0xDE to true)
  put('[', 0xDB to false)
  put('{', 0xDB to true)
  put(']', 0xDD to false)
  put('}', 0xDD to true)
  put('\\', 0xDC to false)
  put('|', 0xDC to true)
  put('`', 0xC0 to false)
  put('~', 0xC0 to true)
  put('!', 0x31 to true)
  put('@', 0x32 to true)
  put('#', 0x33 to true)
  put('$', 0x34 to true)
  put('%', 0x35 to true)
  put('^', 0x36 to true)
  put('&', 0x37 to true)
  put('*', 0x38 to true)
  put('(', 0x39 to true)
  put(')', 0x30 to true)
}

/**
 * Used only for the key events that KeyCharacterMap produces for characters missing from
 * ASCII_TO_VK. The two shift keycodes map to 0x10, so any modifier presses in those events are
 * forwarded too.
 */
private val CHAR_KEY_MAP: Map<Int, Int> = buildMap {
  for (letter in 0 until 26) put(KeyEvent.KEYCODE_A + letter, 'A'.code + letter)
  for (digit in 0..9) put(KeyEvent.KEYCODE_0 + digit, '0'.code + digit)
  put(KeyEvent.KEYCODE_SPACE, 0x20)
  put(KeyEvent.KEYCODE_ENTER, 0x0D)
  put(KeyEvent.KEYCODE_TAB, 0x09)
  put(KeyEvent.KEYCODE_DEL, 0x08)
  put(KeyEvent.KEYCODE_SHIFT_LEFT, 0x10)
  put(KeyEvent.KEYCODE_SHIFT_RIGHT, 0x10)
  put(KeyEvent.KEYCODE_COMMA, 0xBC)
  put(KeyEvent.KEYCODE_PERIOD, 0xBE)
  put(KeyEvent.KEYCODE_MINUS, 0xBD)
  put(KeyEvent.KEYCODE_EQUALS, 0xBB)
  put(KeyEvent.KEYCODE_SLASH, 0xBF)
  put(KeyEvent.KEYCODE_SEMICOLON, 0xBA)
  put(KeyEvent.KEYCODE_APOSTROPHE, 0xDE)
  put(KeyEvent.KEYCODE_LEFT_BRACKET, 0xDB)
  put(KeyEvent.KEYCODE_RIGHT_BRACKET, 0xDD)
  put(KeyEvent.KEYCODE_BACKSLASH, 0xDC)
  put(KeyEvent.KEYCODE_GRAVE, 0xC0)
}

/**
 * The key listener returns true for mapped keys, so the EditText does not also insert them. Any
 * other key returns false and gets the widget's default handling.
 */
fun wireKeyboardInput(editText: EditText, onKey: (vk: Int, down: Boolean) -> Unit) {
  editText.setOnKeyListener { _, keyCode, event ->
    val control = CONTROL_KEY_MAP[keyCode]
    if (control != null) {
      // Only down and up are reported, but a mapped key is consumed whatever its action.
      if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
        onKey(control, event.action == KeyEvent.ACTION_DOWN)
      }
      return@setOnKeyListener true
    }
    val digit = DIGIT_KEY_MAP[keyCode]
    if (digit != null) {
      when (event.action) {
        KeyEvent.ACTION_DOWN -> onKey(digit, true)
        KeyEvent.ACTION_UP -> onKey(digit, false)
      }
      return@setOnKeyListener true
    }
    false
  }
  editText.addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
      val text = s?.toString().orEmpty()
      // The empty check also ends the second afterTextChanged call that s?.clear() below causes,
      // so nothing is sent twice.
      if (text.isEmpty()) return
      sendTextAsKeys(text, onKey)
      // Clearing after sending means each later callback sees only newly entered characters.
      s?.clear()
    }
  })
}

/**
 * Each character becomes a full press and release, in the order the characters appear in the text.
 */
private fun sendTextAsKeys(text: String, onKey: (vk: Int, down: Boolean) -> Unit) {
  // The virtual-keyboard map is loaded once per batch and used for every fallback character in it.
  val characterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
  for (char in text) {
    val mapped = ASCII_TO_VK[char]
    if (mapped != null) {
      val (vk, shift) = mapped
      if (shift) onKey(0x10, true)
      onKey(vk, true)
      onKey(vk, false)
      if (shift) onKey(0x10, false)
    } else {
      // Fallback: let KeyCharacterMap produce the key events for the char and
      // forward those whose keyCode has a VK mapping.
      val events = characterMap.getEvents(charArrayOf(char)) ?: continue
      for (event in events) {
        // Events whose keycode has no VK entry are dropped, while the rest keep their down or up
        // action.
        val vk = CHAR_KEY_MAP[event.keyCode] ?: continue
        onKey(vk, event.action == KeyEvent.ACTION_DOWN)
      }
    }
  }
}
