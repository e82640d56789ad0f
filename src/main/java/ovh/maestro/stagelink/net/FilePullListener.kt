/*
 * Runs a TCP server that takes authenticated file uploads and saves them in the shared
 * Downloads/StageLink folder. start binds a fresh ServerSocket on an IO coroutine and launches one
 * child coroutine for each accepted connection. stop cancels that loop and closes the socket,
 * which makes the blocking accept throw and ends it. Each handler reads an auth frame and then an
 * offer frame through MessageFramer, streams exactly fileSize raw bytes into a MediaStore entry
 * opened by openDownloadSink, replies with a result frame and emits a ReceivedFileEvent on
 * fileReceived. The sink's close publishes the entry only when every byte arrived.
 */
package ovh.maestro.stagelink.net

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import ovh.maestro.stagelink.protocol.FileTransferAuth
import ovh.maestro.stagelink.protocol.FileTransferOffer
import ovh.maestro.stagelink.protocol.FileTransferResult
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType

/**
 * Serveur d'enregistrements : ecoute sur un port TCP. Le pair se connecte
 * (FileTransferAuth + FileTransferOffer), l'app accepte le fichier,
 * l'enregistre dans Downloads/StageLink et repond par un FileTransferResult.
 * Le deviceId et la cle authentifient la connexion.
 */
class FilePullListener(
    private val scope: CoroutineScope,
    private val context: Context,
) {
    companion object {
        /**
         * Each connection allocates its own buffer of 256 × 1024 = 262,144 bytes.
         */
        private const val CHUNK_SIZE = 256 * 1024
        /**
         * 2 × 1024³ = 2,147,483,648 bytes; an offer above this, or a negative one, gets a failure
         * reply.
         */
        private const val MAX_FILE_SIZE = 2L * 1024 * 1024 * 1024  // 2 GB
    }

    /**
     * With no replay, collectors see only events emitted after they subscribe. The 8 extra slots
     * let tryEmit succeed without suspending while up to eight events wait for a slow collector.
     */
    private val _fileReceived = MutableSharedFlow<ReceivedFileEvent>(extraBufferCapacity = 8)
    /** Emis a chaque transfert recu (succes ou echec). */
    val fileReceived: SharedFlow<ReceivedFileEvent> = _fileReceived

    private var serverSocket: ServerSocket? = null
    private var acceptJob: Job? = null

    fun start(port: Int, deviceId: UUID, key: ByteArray) {
        // Calling stop first means a second start closes the previous socket and cancels its loop
        // before the fields are replaced.
        stop()
        // Held before the coroutine binds it, so a stop() that comes first still closes it.
        val server = ServerSocket()
        serverSocket = server
        acceptJob = scope.launch(Dispatchers.IO) {
            try {
                // The socket binds on all interfaces. If binding fails (for example, the port is
                // in use), the coroutine ends without emitting any event.
                server.bind(InetSocketAddress(port))
            } catch (_: Exception) {
                return@launch
            }
            while (!server.isClosed) {
                val client = try {
                    // Coroutine cancellation does not interrupt this blocking call; only closing
                    // the socket in stop makes it throw and leave the loop.
                    server.accept()
                } catch (_: Exception) {
                    break
                }
                // Each client gets its own child coroutine, so a long transfer does not hold up
                // later accepts.
                launch(Dispatchers.IO) { handleClient(client, deviceId, key) }
            }
        }
    }

    fun stop() {
        acceptJob?.cancel()
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
    }

    private fun handleClient(socket: Socket, deviceId: UUID, key: ByteArray) {
        // Declared outside the try so that catch can name the file; it stays empty when the
        // failure comes before the offer is parsed.
        var fileName = ""
        try {
            socket.tcpNoDelay = true
            val input = socket.getInputStream()
            val output = socket.getOutputStream()

            val authMsg = MessageFramer.tryReadMessage(input)
            if (authMsg == null || authMsg.type != MessageType.FILE_TRANSFER_AUTH) return
            val auth = FileTransferAuth.fromBytes(authMsg.payload)
            // If the id or key does not match, the socket is closed with no reply and no event.
            if (auth.deviceId != deviceId || !auth.key.contentEquals(key)) return

            val offerMsg = MessageFramer.tryReadMessage(input)
            if (offerMsg == null || offerMsg.type != MessageType.FILE_TRANSFER_OFFER) return
            val offer = FileTransferOffer.fromBytes(offerMsg.payload)
            fileName = offer.fileName

            if (offer.fileSize < 0 || offer.fileSize > MAX_FILE_SIZE) {
                sendResult(output, false, "Taille invalide")
                _fileReceived.tryEmit(ReceivedFileEvent(fileName, false, "Taille invalide"))
                return
            }

            val sink = openDownloadSink(fileName, offer.fileSize)
            if (sink == null) {
                sendResult(output, false, "Stockage indisponible")
                _fileReceived.tryEmit(ReceivedFileEvent(fileName, false, "Stockage indisponible"))
                return
            }
            sink.use { out ->
                val buffer = ByteArray(CHUNK_SIZE)
                var remaining = offer.fileSize
                while (remaining > 0) {
                    // Reads are capped at what remains, so bytes past fileSize are never consumed.
                    // For example, a 300,000-byte file is read as up to 262,144 bytes and then up
                    // to 37,856.
                    val read = input.read(buffer, 0, minOf(CHUNK_SIZE.toLong(), remaining).toInt())
                    // The exception leaves sink.use, which closes the sink; close sees too few
                    // bytes and deletes the entry. No result frame is sent on this path.
                    if (read < 0) throw IOException("Connexion fermee prematurement")
                    out.write(buffer, 0, read)
                    remaining -= read
                }
            }
            // This is reached only after sink.use has closed the sink, so the entry is already
            // published.
            sendResult(output, true, "OK")
            _fileReceived.tryEmit(ReceivedFileEvent(fileName, true))
        } catch (e: Exception) {
            // A fallback to toString keeps the event's message non-null for exceptions that carry
            // no message.
            _fileReceived.tryEmit(ReceivedFileEvent(fileName, false, e.message ?: e.toString()))
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Write errors are swallowed, so a peer that has already left does not turn a stored file into
     * a failure event.
     */
    private fun sendResult(output: OutputStream, accepted: Boolean, message: String) {
        try {
            MessageFramer.writeMessage(output, MessageType.FILE_TRANSFER_RESULT, 0,
                FileTransferResult(accepted, message).toBytes())
        } catch (_: Exception) {}
    }

    /** Nettoie le chemin recu : renvoie le sous-dossier relatif et le nom de fichier. */
    private fun sanitizeRelativePath(fileName: String): Pair<String, String> {
        // Both separator styles are split, and empty, ".", ".." and colon-bearing segments are
        // dropped. For example, "a\..\b/c.txt" becomes ("a/b", "c.txt"), and "" becomes ("",
        // "stagelink_fichier").
        val segments = fileName.replace('\\', '/')
            .split('/')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "." && it != ".." && !it.contains(':') }
        val baseName = segments.lastOrNull()?.takeIf { it.isNotBlank() } ?: "stagelink_fichier"
        return segments.dropLast(1).joinToString("/") to baseName
    }

    /**
     * Ouvre un flux d'ecriture vers Downloads/StageLink via MediaStore
     * (API 29+).
     */
    private fun openDownloadSink(fileName: String, fileSize: Long): OutputStream? {
        // MediaStore.Downloads and RELATIVE_PATH need API 29. Returning null here leads to the
        // "Stockage indisponible" reply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val (subDir, baseName) = sanitizeRelativePath(fileName)
        // The extension is the text after the last dot; a name with no dot, or an unknown
        // extension, falls back to octet-stream.
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(baseName.substringAfterLast('.', ""))
            ?: "application/octet-stream"
        val relativePath = if (subDir.isEmpty()) {
            "${Environment.DIRECTORY_DOWNLOADS}/StageLink"
        } else {
            "${Environment.DIRECTORY_DOWNLOADS}/StageLink/$subDir"
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, baseName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // A pending entry stays hidden from other apps until close clears this flag.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val cr = context.contentResolver
        val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        val raw = cr.openOutputStream(uri) ?: return null
        return object : OutputStream() {
            /**
             * This counts the bytes passed through, so close can tell whether the full fileSize
             * arrived.
             */
            private var written = 0L
            override fun write(b: Int) = raw.write(b).also { written++ }
            override fun write(b: ByteArray, off: Int, len: Int) = raw.write(b, off, len).also { written += len }
            /**
             * The raw stream is closed before IS_PENDING is cleared so the entry is published only
             * after its data is written; an entry short of fileSize (sender gone) is deleted.
             */
            override fun close() {
                raw.close()
                if (written < fileSize) {
                    cr.delete(uri, null, null)
                    return
                }
                val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                cr.update(uri, done, null, null)
            }
        }
    }
}
