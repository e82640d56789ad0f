/*
 * Draws the whole UI from ConnectionViewModel state. When videoActive is set it shows the video
 * under an action bar; otherwise it shows a scrolling form for host, port, discovery and status.
 * Buttons call view-model methods directly, and file sending goes through the callbacks the
 * activity passes in. The pairing dialog sits outside the Surface so it can appear over either
 * layout, and TransferStatus repeats the transfer and clipboard lines in both.
 */
package ovh.maestro.stagelink.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ovh.maestro.stagelink.R

/**
 * Écran de connexion ; une fois le canal vidéo établi, la vidéo sous une barre d'actions.
 */
@Composable
fun ConnectScreen(viewModel: ConnectionViewModel, onSendFile: () -> Unit, onSendFolder: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (viewModel.videoActive) {
            // The Column comes after VideoSurface in the Box, so the action bar is drawn over the
            // video.
            Box(modifier = Modifier.fillMaxSize()) {
                VideoSurface(viewModel, Modifier.fillMaxSize())
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = onSendFile, content = sendFileButtonLambda)
                        Button(onClick = onSendFolder, content = sendFolderButtonLambda)
                        Button(onClick = viewModel::toggleAudioMuted) {
                            // The label follows audioMuted, so it changes once toggleAudioMuted
                            // updates that state.
                            Text(stringResource(if (viewModel.audioMuted) R.string.btn_audio_muted else R.string.btn_audio_on))
                        }
                        Button(onClick = viewModel::disconnect, content = disconnectButtonSecondLambda)
                    }
                    TransferStatus(viewModel)
                }
            }
        } else {
            ConnectForm(viewModel, onSendFile, onSendFolder)
        }
    }
    // Shown whenever showPairingDialog is set, whichever layout is active.
    if (viewModel.showPairingDialog) PairingDialog(viewModel)
}

@Composable
private fun ConnectForm(viewModel: ConnectionViewModel, onSendFile: () -> Unit, onSendFolder: () -> Unit) {
    // Holds what the last connect() returned, so a null return clears the error on screen. The
    // value lives in this composable and is lost once the form leaves composition, for example
    // while video plays.
    var connectError by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each keystroke is written straight to the view model, which holds the field value.
        OutlinedTextField(
            value = viewModel.host,
            onValueChange = { viewModel.host = it },
            label = ipLabelLambda,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The port stays a string, and KeyboardType.Number is only a hint, so any text can still
        // be typed.
        OutlinedTextField(
            value = viewModel.port,
            onValueChange = { viewModel.port = it },
            label = portLabelLambda,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        connectError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { connectError = viewModel.connect() }, content = connectButtonLambda)
            Button(onClick = viewModel::disconnect, enabled = viewModel.canDisconnect, content = disconnectButtonLambda)
            // Disabled while a discovery runs, so taps cannot start overlapping searches.
            Button(onClick = viewModel::discover, enabled = !viewModel.isDiscovering) {
                Text(stringResource(if (viewModel.isDiscovering) R.string.btn_discovering else R.string.btn_discover))
            }
        }
        for (server in viewModel.discoveredServers) {
            // Each row is clickable across its full width. The padding lies inside the click area
            // because it comes after clickable.
            Text(
                text = stringResource(R.string.discovered_server_row, server.address, server.videoPort),
                color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.fillMaxWidth().clickable { viewModel.selectDiscoveredServer(server) }.padding(8.dp),
            )
        }
        viewModel.discoveryStatusText?.let { Text(it) }
        // Unlike the optional lines, the status and pairing texts are always laid out.
        Text(viewModel.statusText)
        Text(viewModel.pairingText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The send buttons also appear before any video connection exists.
            Button(onClick = onSendFile, content = sendFileButtonLambda)
            Button(onClick = onSendFolder, content = sendFolderButtonLambda)
        }
        TransferStatus(viewModel)
    }
}

@Composable
private fun TransferStatus(viewModel: ConnectionViewModel) {
    // Null hides both the line and the bar. The fraction is scaled to a whole percentage, so 0.427
    // shows 42.
    viewModel.fileSendProgress?.let { progress ->
        Text(stringResource(R.string.file_send_progress, (progress * 100).toInt()))
        // The lambda form reads progress at draw time.
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
    }
    viewModel.fileTransferStatusText?.let { Text(it) }
    viewModel.clipboardStatusText?.let { Text(it) }
}

@Composable
private fun PairingDialog(viewModel: ConnectionViewModel) {
    // The typed code lives only in the dialog and starts empty each time the dialog enters
    // composition.
    var code by remember { mutableStateOf("") }
    // Dismissing by back press or an outside tap cancels, the same as the cancel button.
    AlertDialog(
        onDismissRequest = viewModel::cancelPairingDialog,
        title = pairingTitleLambda,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.dialog_pairing_message))
                // On confirm, the code is trimmed before it reaches submitPairingCode.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text(stringResource(R.string.pairing_needs_code)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                viewModel.pairingDialogError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.submitPairingCode(code.trim()) }, content = validateButtonLambda) },
        dismissButton = { TextButton(onClick = viewModel::cancelPairingDialog, content = cancelButtonLambda) },
    )
}
