/*
 * Top-level composable lambdas that each draw one Text showing a string resource, used as labels
 * for buttons, input fields and a pairing dialog title. The RowScope-receiver lambdas fit button
 * content slots. Being top-level vals, each is created once, so callers pass the same lambda
 * instance on every recomposition.
 */
package ovh.maestro.stagelink.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ovh.maestro.stagelink.R

internal val sendFileButtonLambda: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.btn_send_file))
}

internal val sendFolderButtonLambda: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.btn_send_folder))
}

internal val disconnectButtonLambda: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.btn_disconnect))
}

/**
 * Has no RowScope receiver, like the port label and pairing title, so it fits a slot typed () ->
 * Unit rather than a row content slot.
 */
internal val ipLabelLambda: @Composable (() -> Unit) = @Composable {
    Text(stringResource(R.string.ip_label))
}

internal val portLabelLambda: @Composable (() -> Unit) = @Composable {
    Text(stringResource(R.string.port_label))
}

internal val connectButtonLambda: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.btn_connect))
}

/**
 * Renders the same text as disconnectButtonLambda but is a separate instance.
 */
internal val disconnectButtonSecondLambda: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.btn_disconnect))
}

internal val validateButtonLambda: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.dialog_btn_validate))
}

internal val cancelButtonLambda: @Composable (RowScope.() -> Unit) = @Composable {
    Text(stringResource(R.string.dialog_btn_cancel))
}

internal val pairingTitleLambda: @Composable (() -> Unit) = @Composable {
    Text(stringResource(R.string.dialog_pairing_title))
}
