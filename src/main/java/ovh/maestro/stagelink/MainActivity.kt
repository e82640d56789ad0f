/*
 * Hosts the Compose connect screen and links it to the system document pickers. The two launchers
 * turn a picked file or folder URI into a send on the shared ConnectionViewModel, and a cancelled
 * pick, which gives a null URI, does nothing.
 */
package ovh.maestro.stagelink

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import ovh.maestro.stagelink.ui.ConnectScreen
import ovh.maestro.stagelink.ui.ConnectionViewModel
import ovh.maestro.stagelink.ui.StageLinkTheme

class MainActivity : ComponentActivity() {
    private val viewModel: ConnectionViewModel by viewModels()

    /**
     * Launchers are registered as property initializers, before the activity starts, as
     * registerForActivityResult requires.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.sendFile(uri)
    }

    private val pickFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) viewModel.sendFolder(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the splash screen library
        // expects.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContent {
            StageLinkTheme {
                ConnectScreen(
                    viewModel,
                    onSendFile = { pickFile.launch(arrayOf("*/*")) },
                    onSendFolder = { pickFolder.launch(null) },
                )
            }
        }
    }
}
