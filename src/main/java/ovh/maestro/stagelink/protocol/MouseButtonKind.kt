/*
 * Mouse button codes, sent as the first byte of MOUSE_BUTTON.
 */
package ovh.maestro.stagelink.protocol

enum class MouseButtonKind(val value: Int) {
    LEFT(0),
    RIGHT(1),
}
