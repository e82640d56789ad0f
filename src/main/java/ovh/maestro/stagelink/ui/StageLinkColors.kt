/*
 * Fixed ARGB colours for the app's dark look, read by the Material colour scheme in Theme.kt. Each
 * value is opaque (alpha FF).
 */
package ovh.maestro.stagelink.ui

import androidx.compose.ui.graphics.Color

object StageLinkColors {
  val Background = Color(0xFF05070A)
  val Panel = Color(0xFF0C1118)
  val Panel2 = Color(0xFF111821)
  val Text = Color(0xFFF6F1E8)
  val Muted = Color(0xFFB8C0CA)
  val Accent = Color(0xFFF3C35B)
  val Accent2 = Color(0xFF67D7BA)
  val Danger = Color(0xFFFFB1A3)
  val AccentText = Color(0xFF171104)
}
