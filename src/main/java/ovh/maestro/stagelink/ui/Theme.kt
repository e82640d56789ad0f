/*
 * Builds a dark Material 3 colour scheme from StageLinkColors and applies it to composable content
 * through StageLinkTheme.
 */
package ovh.maestro.stagelink.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles left out here keep darkColorScheme's defaults.
 */
private val StageLinkColorScheme = darkColorScheme(
  primary = StageLinkColors.Accent,
  onPrimary = StageLinkColors.AccentText,
  secondary = StageLinkColors.Accent2,
  background = StageLinkColors.Background,
  onBackground = StageLinkColors.Text,
  surface = StageLinkColors.Panel,
  onSurface = StageLinkColors.Text,
  surfaceVariant = StageLinkColors.Panel2,
  error = StageLinkColors.Danger,
)

/**
 * Wrap the screen content in this so that Material components read these colours.
 */
@Composable
fun StageLinkTheme(content: @Composable () -> Unit) {
  MaterialTheme(colorScheme = StageLinkColorScheme, content = content)
}
