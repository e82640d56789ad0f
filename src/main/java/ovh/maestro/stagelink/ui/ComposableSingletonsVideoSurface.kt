/*
 * Two button-content lambdas for a row slot: the keyboard label comes from a string resource,
 * while the diagnostic label is a literal that stays the same in every locale.
 */
package ovh.maestro.stagelink.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ovh.maestro.stagelink.R

internal val keyboardButtonLambda: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.btn_keyboard))
}

internal val diagnosticButtonLambda: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Diagnostic")
}
