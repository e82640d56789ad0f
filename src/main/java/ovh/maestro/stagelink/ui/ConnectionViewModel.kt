/*
 * Runs a remote-control client from one Android view model and exposes its state to Compose.
 * `connect` opens only the control channel, on the entered video port plus one. When that channel
 * reports CONNECTED, the client sends a pairing hello. An APPROVED result that yields a key then
 * opens the video and audio channels, the file pull listener and clipboard sync, all on ports
 * derived from the same video port. Collectors started in `init` turn every client flow into
 * observable fields. The device UUID and one Base64 pairing key per "host:port" entry persist in
 * private shared preferences.
 */
package ovh.maestro.stagelink.ui

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import ovh.maestro.stagelink.R
import ovh.maestro.stagelink.audio.AudioPlayer
import ovh.maestro.stagelink.clipboard.ClipboardSync
import ovh.maestro.stagelink.net.AudioClient
import ovh.maestro.stagelink.net.ConnectionStatusEvent
import ovh.maestro.stagelink.net.ConnectionStatusKind
import ovh.maestro.stagelink.net.ControlClient
import ovh.maestro.stagelink.net.DiscoveredServer
import ovh.maestro.stagelink.net.DiscoveryClient
import ovh.maestro.stagelink.net.FilePullListener
import ovh.maestro.stagelink.net.FileTransferClient
import ovh.maestro.stagelink.net.FolderTransferHelper
import ovh.maestro.stagelink.net.ReceivedVideoMessage
import ovh.maestro.stagelink.net.VideoClient
import ovh.maestro.stagelink.protocol.AudioFormatInfo
import ovh.maestro.stagelink.protocol.CursorKind
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.MouseButtonKind
import ovh.maestro.stagelink.protocol.PairingStatus

class ConnectionViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The same preferences file holds the device ID and one pairing key per server, so clearing it
     * means both a new identity and pairing again with every server.
     */
    private val prefs: SharedPreferences =
        app.getSharedPreferences("stagelink_client", Context.MODE_PRIVATE)

    /**
     * Property initializers run in declaration order, so this must stay below `prefs`, which
     * `loadOrCreateDeviceId` reads.
     */
    private val deviceId: UUID = loadOrCreateDeviceId()
    /**
     * `trim` drops the leading or trailing space left when either Build field is blank; the result
     * is sent as the display name in the pairing hello.
     */
    private val deviceName: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /**
     * `port` is the video port as typed by the user; every other port is derived from it by adding
     * one of the companion offsets.
     */
    var host by mutableStateOf("192.168.1.")
    var port by mutableStateOf("8765")

    /**
     * `str` calls `getApplication`, which already works here because the `AndroidViewModel`
     * constructor has run before these initializers.
     */
    var statusText by mutableStateOf(str(R.string.status_disconnected))
    var pairingText by mutableStateOf(str(R.string.pairing_initial))
    var isConnected by mutableStateOf(false)
    var canDisconnect by mutableStateOf(false)
    var showPairingDialog by mutableStateOf(false)
    var pairingDialogError by mutableStateOf<String?>(null)

    /**
     * Written by `connect` before the control channel opens, so pairing results and file sends
     * look up the key of the server entered last.
     */
    private var currentServerKey = ""  // "host:port" de la connexion en cours

    /**
     * All clients run in `viewModelScope`, so their coroutines are cancelled with the view model.
     */
    private val controlClient = ControlClient(viewModelScope)
    private val videoClient = VideoClient(viewModelScope)
    private val audioClient = AudioClient(viewModelScope)

    /** true tant que le canal vidéo est connecté. */
    var videoActive by mutableStateOf(false)

    /** Flux de messages vidéo reçus. */
    val videoMessages: SharedFlow<ReceivedVideoMessage> = videoClient.messageReceived

    /** Port vidéo de la connexion en cours : le port de contrôle est videoPort + 1. */
    private var connectedVideoPort = 0
    /**
     * Host of the last `connect`, reused for the video, audio and file connections opened after
     * pairing.
     */
    private var connectedHost = ""

    // --- Découverte serveurs ---

    var isDiscovering by mutableStateOf(false)
    /**
     * Filled by `discover`; the UI can pick another entry through `selectDiscoveredServer`.
     */
    var discoveredServers by mutableStateOf<List<DiscoveredServer>>(emptyList())
    /** Message d'état de la découverte (aucun serveur trouvé) ; null sinon. */
    var discoveryStatusText by mutableStateOf<String?>(null)

    // --- Audio ---

    /** true = lecture audio coupée localement (le paquet continue d'arriver). */
    var audioMuted by mutableStateOf(false)

    /**
     * Configured and fed from the audio collector on `Dispatchers.Default`, while mute and release
     * come from UI-side calls.
     */
    private val audioPlayer = AudioPlayer()

    // --- Fichiers ---

    /** Progression d'envoi 0..1, null si aucun envoi en cours. */
    var fileSendProgress by mutableStateOf<Float?>(null)
    /** Dernier message des transferts de fichiers (réception/envoi) ; null tant que rien n'a eu lieu. */
    var fileTransferStatusText by mutableStateOf<String?>(null)

    /**
     * Started only after an approved pairing, on the video port plus three.
     */
    private val filePullListener = FilePullListener(viewModelScope, app.applicationContext)

    // --- Presse-papier ---

    private val clipboardSync = ClipboardSync(app.applicationContext) { text ->
        controlClient.sendTextSync(text.toByteArray(Charsets.UTF_8))
        // Reports the outgoing clipboard text once it has been handed to the control channel as
        // UTF-8 bytes.
        clipboardStatusText = str(R.string.clipboard_sent)
    }
    /** Dernier événement du presse-papier synchronisé ; null tant que rien n'a eu lieu. */
    var clipboardStatusText by mutableStateOf<String?>(null)

    /**
     * On mémorise l'instant d'un clic gauche. Si dans les
     * [CURSOR_CONFIRM_WINDOW_MS] qui suivent le curseur distant passe en I-beam
     * (focus sur un champ de texte), [keyboardAutoShowTrigger] s'incrémente.
     */
    private var lastLeftClickAtMs: Long = 0L

    /**
     * Incrémenté à chaque CursorShape(IBEAM) qui suit un clic gauche de l'app.
     */
    var keyboardAutoShowTrigger by mutableStateOf(0)
        /**
         * Only the cursor collector changes it; the UI reacts to each increment, not to the value
         * itself.
         */
        private set

    /**
     * Each flow gets its own coroutine so that one slow collector does not hold up the others; all
     * of them start with the view model, before any connection exists.
     */
    init {
        viewModelScope.launch {
            controlClient.statusChanged.collect { event -> handleConnectionStatus(event) }
        }
        viewModelScope.launch {
            // Any status other than CONNECTED, including CONNECTING, sets this back to false.
            videoClient.statusChanged.collect { event ->
                videoActive = event.kind == ConnectionStatusKind.CONNECTED
            }
        }
        // Audio is handled on `Dispatchers.Default`, off the main thread; a format message
        // reconfigures the player, frames are fed to it and every other message type is dropped.
        viewModelScope.launch(Dispatchers.Default) {
            audioClient.messageReceived.collect { message ->
                when (message.type) {
                    MessageType.AUDIO_FORMAT_INFO -> audioPlayer.configure(
                        AudioFormatInfo.fromBytes(message.payload)
                    )
                    MessageType.AUDIO_FRAME -> audioPlayer.feedFrame(message.payload)
                    else -> Unit
                }
            }
        }
        viewModelScope.launch {
            // Remote text is written into the local clipboard, then reported in the status field.
            controlClient.textReceived.collect { text ->
                clipboardSync.applyRemoteText(text)
                clipboardStatusText = str(R.string.clipboard_received)
            }
        }
        viewModelScope.launch {
            controlClient.cursorShapeReceived.collect { kind ->
                if (kind == CursorKind.IBEAM && System.currentTimeMillis() - lastLeftClickAtMs
                        in 0..CURSOR_CONFIRM_WINDOW_MS) {
                    keyboardAutoShowTrigger++
                }
            }
        }
        viewModelScope.launch {
            filePullListener.fileReceived.collect { event ->
                fileTransferStatusText = if (event.success) {
                    // A null error message is shown as "?".
                    str(R.string.file_received, event.fileName)
                } else {
                    str(R.string.file_receive_failed, event.fileName, event.errorMessage ?: "?")
                }
            }
        }
        viewModelScope.launch {
            controlClient.pairingResultReceived.collect { result ->
                when (result.status) {
                    PairingStatus.APPROVED -> {
                        pairingText = str(R.string.pairing_approved)
                        showPairingDialog = false
                        pairingDialogError = null
                        // Clé fournie par le serveur (alors mémorisée), sinon clé déjà enregistrée.
                        val key = if (result.keyPresent) {
                            saveKeyFor(currentServerKey, result.key!!)
                            result.key
                        } else {
                            loadKeyFor(currentServerKey)
                        }
                        // With no key from either source, no extra channel opens even though
                        // pairing is shown as approved.
                        if (key != null) {
                            // Example with video port 8765: video on 8765, control on 8766, file
                            // send on 8767, file pull on 8768, audio on 8769.
                            videoClient.connect(connectedHost, connectedVideoPort, deviceId, key)
                            audioClient.connect(
                                connectedHost,
                                connectedVideoPort + AUDIO_PORT_OFFSET,
                                deviceId,
                                key,
                            )
                            filePullListener.start(
                                connectedVideoPort + FILE_PULL_PORT_OFFSET, deviceId, key,
                            )
                            clipboardSync.start()
                        }
                    }
                    // Opens the code dialog without an error line; the entered code goes out
                    // through `submitPairingCode`.
                    PairingStatus.NEEDS_CODE -> {
                        pairingText = str(R.string.pairing_needs_code)
                        pairingDialogError = null
                        showPairingDialog = true
                    }
                    // Keeps the dialog open and adds a retry prompt so the user can submit another
                    // code.
                    PairingStatus.INVALID_CODE -> {
                        pairingText = str(R.string.pairing_invalid_code)
                        pairingDialogError = str(R.string.pairing_retry_prompt)
                        showPairingDialog = true
                    }
                    PairingStatus.DENIED -> {
                        pairingText = str(R.string.pairing_denied)
                        showPairingDialog = false
                        // A refusal tears down every channel, as a manual disconnect does.
                        disconnect()
                    }
                }
            }
        }
    }

    /** Lance une découverte des serveurs ; pré-remplit l'hôte avec le premier serveur trouvé. */
    fun discover() {
        // A second call while a search is running is ignored.
        if (isDiscovering) return
        isDiscovering = true
        discoveredServers = emptyList()
        discoveryStatusText = null
        viewModelScope.launch {
            // Any discovery failure is treated as finding no servers.
            val servers = try {
                DiscoveryClient.discover()
            } catch (e: Exception) {
                emptyList()
            }
            discoveredServers = servers
            when {
                servers.isEmpty() -> discoveryStatusText = str(R.string.discovery_none_found)
                else -> selectDiscoveredServer(servers.first())
            }
            isDiscovering = false
        }
    }

    fun selectDiscoveredServer(server: DiscoveredServer) {
        host = server.address
        // The field takes the video port, because `connect` adds the offsets itself.
        port = server.videoPort.toString()
    }

    fun clearDiscoveredServers() {
        discoveredServers = emptyList()
    }

    /**
     * Lance la connexion au contrôle. Retourne un message d'erreur de validation
     * à afficher, ou null si tout est OK.
     */
    fun connect(): String? {
        val hostTrim = host.trim()
        val videoPort = port.trim().toIntOrNull()
        // Rejects non-numeric input such as "abc", and values outside 1..65535 such as 0 or 70000,
        // before any state changes.
        if (videoPort == null || videoPort !in 1..65535) {
            return str(R.string.error_invalid_port)
        }
        currentServerKey = "$hostTrim:$videoPort"
        connectedHost = hostTrim
        connectedVideoPort = videoPort
        controlClient.connect(host = hostTrim, port = videoPort + CONTROL_PORT_OFFSET)
        return null
    }

    /**
     * `isConnected` and `statusText` are changed only by `handleConnectionStatus`, so they follow
     * the status events of the control client.
     */
    fun disconnect() {
        controlClient.disconnect()
        videoClient.disconnect()
        audioClient.disconnect()
        audioPlayer.release()
        filePullListener.stop()
        clipboardSync.stop()
        fileTransferStatusText = null
        clipboardStatusText = null
        showPairingDialog = false
    }

    /** Bascule le mute local de la lecture audio. */
    fun toggleAudioMuted() {
        audioMuted = !audioMuted
        // Only local playback is muted; frames keep arriving and being fed.
        audioPlayer.setMuted(audioMuted)
    }

    fun submitPairingCode(code: String) {
        // The server's answer comes back through `pairingResultReceived` and is handled in `init`.
        controlClient.sendPairingCodeSubmit(deviceId, code)
    }

    // --- Événements de touch/clavier, transmis au protocole de contrôle ---

    fun sendMouseMove(normX: Float, normY: Float) = controlClient.sendMouseMove(normX, normY)

    fun sendMouseButton(button: MouseButtonKind, isDown: Boolean, normX: Float, normY: Float) =
        controlClient.sendMouseButton(button, isDown, normX, normY)

    fun sendMouseWheel(delta: Int) = controlClient.sendMouseWheel(delta)

    fun sendKey(virtualKeyCode: Int, isDown: Boolean) = controlClient.sendKey(virtualKeyCode, isDown)

    /** Mémorise l'instant d'un clic gauche (voir [keyboardAutoShowTrigger]). */
    fun onLeftClickForKeyboard() {
        // Used by the IBEAM collector to check whether the cursor change follows this click.
        lastLeftClickAtMs = System.currentTimeMillis()
    }

    // --- Transfert fichiers ---

    /** Envoie au serveur le fichier choisi (port vidéo + 2). Ignoré si un envoi est déjà en cours. */
    fun sendFile(uri: Uri) {
        // A non-null progress marks an upload in progress; `sendFolder` uses the same field, so
        // only one transfer runs at a time.
        if (fileSendProgress != null) return
        // Without a stored pairing key for the current server, nothing is sent.
        val key = loadKeyFor(currentServerKey)
        if (key == null) {
            fileTransferStatusText = str(R.string.file_not_paired)
            return
        }
        val resolver = getApplication<Application>().contentResolver
        val fileInfo = queryFileInfo(resolver, uri)
        if (fileInfo == null) {
            fileTransferStatusText = str(R.string.file_cannot_read)
            return
        }
        val (name, size) = fileInfo
        // Set before launching, so a second call made right away is rejected by the guard above.
        fileSendProgress = 0f
        fileTransferStatusText = str(R.string.file_sending, name)
        viewModelScope.launch {
            try {
                // A null stream makes `result` null, which is reported as "cannot open" rather
                // than as an error.
                val result = resolver.openInputStream(uri)?.use { input ->
                    FileTransferClient.sendFile(
                        host = connectedHost,
                        port = connectedVideoPort + FILE_TRANSFER_PORT_OFFSET,
                        clientId = deviceId,
                        serverKey = key,
                        fileName = name,
                        fileSize = size,
                        content = input,
                        onProgress = { progress -> fileSendProgress = progress },
                    )
                }
                fileTransferStatusText = if (result == null) {
                    str(R.string.file_cannot_open)
                } else if (result.accepted) {
                    str(R.string.file_sent, name)
                } else {
                    str(R.string.file_rejected, result.message)
                }
            } catch (e: Exception) {
                fileTransferStatusText = str(R.string.file_send_failed, name, e.message ?: "?")
            } finally {
                // Runs on success, rejection and exception alike, which re-enables sending.
                fileSendProgress = null
            }
        }
    }

    /**
     * Envoie au serveur l'ensemble d'un dossier choisi (une connexion par fichier, arborescence relative préservée). Ignoré si un envoi est déjà en cours.
     */
    fun sendFolder(treeUri: Uri) {
        if (fileSendProgress != null) return
        val key = loadKeyFor(currentServerKey)
        if (key == null) {
            fileTransferStatusText = str(R.string.file_not_paired)
            return
        }
        val context = getApplication<Application>()
        // The folder is listed before the coroutine starts; an empty listing ends the call without
        // starting a transfer.
        val files = FolderTransferHelper.walk(context, treeUri)
        if (files.isEmpty()) {
            fileTransferStatusText = str(R.string.folder_empty)
            return
        }
        fileSendProgress = 0f
        viewModelScope.launch {
            val resolver = context.contentResolver
            var sent = 0
            // Files are sent one after another, each on its own connection, using the file's
            // relative path as its name.
            files.forEachIndexed { index, file ->
                fileTransferStatusText = str(R.string.file_sending, file.relativePath)
                val result = try {
                    resolver.openInputStream(file.uri)?.use { input ->
                        FileTransferClient.sendFile(
                            host = connectedHost,
                            port = connectedVideoPort + FILE_TRANSFER_PORT_OFFSET,
                            clientId = deviceId,
                            serverKey = key,
                            fileName = file.relativePath,
                            fileSize = file.size,
                            content = input,
                            onProgress = { progress ->
                                fileSendProgress = (index + progress) / files.size
                            },
                        )
                    }
                } catch (_: Exception) {
                    null
                }
                if (result?.accepted == true) sent++
            }
            // Reports how many files were accepted out of the total, for example 3 of 4.
            fileTransferStatusText = str(R.string.folder_sent, sent, files.size)
            fileSendProgress = null
        }
    }

    /** (nom, taille) du fichier désigné par l'URI, ou null si inaccessible. */
    private fun queryFileInfo(resolver: ContentResolver, uri: Uri): Pair<String, Long>? {
        // Returns null if the query gives no cursor, no rows, no display-name column, a null name,
        // or a missing or negative size.
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                val name = if (nameIndex >= 0) cursor.getString(nameIndex) else null
                val size = if (sizeIndex >= 0) cursor.getLong(sizeIndex) else -1L
                if (name != null && size >= 0) return name to size
            }
        }
        return null
    }

    /**
     * Closing the dialog also drops the connection, since pairing cannot go on without a code.
     */
    fun cancelPairingDialog() {
        showPairingDialog = false
        disconnect()
    }

    private fun handleConnectionStatus(event: ConnectionStatusEvent) {
        when (event.kind) {
            ConnectionStatusKind.CONNECTING -> {
                // `canDisconnect` stays true from CONNECTING until USER_DISCONNECTED, so a
                // connection attempt or a lost connection can still be cancelled.
                statusText = str(R.string.status_connecting, event.host ?: "?", event.port)
                canDisconnect = true
            }
            ConnectionStatusKind.CONNECTED -> {
                statusText = str(R.string.status_connected)
                isConnected = true
                pairingText = str(R.string.pairing_in_progress)
                // Appairage : hello (clé stockée si déjà appairé) puis code (ou attente).
                controlClient.sendPairingHello(deviceId, loadKeyFor(currentServerKey), deviceName)
            }
            ConnectionStatusKind.CONNECTION_LOST -> {
                // The retry delay is cut to whole seconds for display; `canDisconnect` is left as
                // it was.
                statusText = str(
                    R.string.status_connection_lost,
                    event.errorMessage ?: "?",
                    event.retrySeconds.toInt(),
                )
                isConnected = false
            }
            ConnectionStatusKind.CLOSED_BY_SERVER -> {
                statusText = str(R.string.status_closed_by_server)
                isConnected = false
            }
            ConnectionStatusKind.USER_DISCONNECTED -> {
                statusText = str(R.string.status_disconnected)
                isConnected = false
                canDisconnect = false
            }
        }
    }

    /**
     * Formats the string resource with the given arguments.
     */
    private fun str(resId: Int, vararg formatArgs: Any): String =
        getApplication<Application>().getString(resId, *formatArgs)

    /** ID stable du poste, généré une fois et conservé (identifie l'appairage). */
    private fun loadOrCreateDeviceId(): UUID {
        val stored = prefs.getString(PREF_DEVICE_ID, null)
        // A stored ID is reused, so pairing keys saved for servers stay valid across restarts.
        if (stored != null) return UUID.fromString(stored)
        val fresh = UUID.randomUUID()
        // `apply` writes asynchronously; the new ID is returned right away.
        prefs.edit().putString(PREF_DEVICE_ID, fresh.toString()).apply()
        return fresh
    }

    private fun loadKeyFor(serverKey: String): ByteArray? {
        // Keys are stored under "paired_" followed by "host:port".
        val encoded = prefs.getString(PREF_KEY_PREFIX + serverKey, null) ?: return null
        return try {
            // Malformed Base64 gives null, which is treated like a server that has never been
            // paired.
            Base64.decode(encoded, Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Overwrites any earlier key for the same "host:port".
     */
    private fun saveKeyFor(serverKey: String, key: ByteArray) {
        prefs.edit()
            .putString(PREF_KEY_PREFIX + serverKey, Base64.encodeToString(key, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Stops the same channels as `disconnect`, but leaves the UI state untouched because the view
     * model is going away.
     */
    override fun onCleared() {
        controlClient.disconnect()
        videoClient.disconnect()
        audioClient.disconnect()
        audioPlayer.release()
        filePullListener.stop()
        clipboardSync.stop()
    }

    /**
     * Offsets from the video port: control +1, file send +2, file pull +3, audio +4.
     */
    companion object {
        private const val PREF_DEVICE_ID = "device_id"
        private const val PREF_KEY_PREFIX = "paired_"
        /** Port de contrôle = port vidéo + 1. */
        private const val CONTROL_PORT_OFFSET = 1
        /** Port audio = port vidéo + 4 (3 = pull de fichiers). */
        private const val AUDIO_PORT_OFFSET = 4
        /** Fenêtre (ms) pour lier un clic gauche à un CursorShape(IBEAM) qui ouvre le clavier. */
        private const val CURSOR_CONFIRM_WINDOW_MS = 500L
        /** Port de transfert fichiers = port vidéo + 2. */
        private const val FILE_TRANSFER_PORT_OFFSET = 2
        /** Port du pull de fichiers = port vidéo + 3. */
        private const val FILE_PULL_PORT_OFFSET = 3

    }
}
