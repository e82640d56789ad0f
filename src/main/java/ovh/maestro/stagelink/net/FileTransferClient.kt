/*
 * Uploads one file to a remote listener that speaks the same framed protocol, running on the IO
 * dispatcher. It connects with ChannelClient's timeout and writes an auth frame and an offer
 * frame. It then streams exactly fileSize bytes from content in 256 KiB chunks while reporting
 * progress, and reads one result frame. use closes the socket on every path; content is not closed
 * here.
 */
package ovh.maestro.stagelink.net

import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ovh.maestro.stagelink.protocol.FileTransferAuth
import ovh.maestro.stagelink.protocol.FileTransferOffer
import ovh.maestro.stagelink.protocol.FileTransferResult
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType

/**
 * Envoi de fichiers du telephone vers un listener TCP distant,
 * via FILE_TRANSFER_AUTH puis FILE_TRANSFER_OFFER.
 */
object FileTransferClient {
    private const val CHUNK_SIZE = 256 * 1024

    /**
     * Connecte au listener distant, authentifie, envoie le fichier en streaming (jamais charge en
     * entier en memoire) et lit le resultat. Lance une exception sur erreur reseau/protocole.
     */
    suspend fun sendFile(
        host: String,
        port: Int,
        clientId: UUID,
        serverKey: ByteArray,
        fileName: String,
        fileSize: Long,
        content: InputStream,
        onProgress: (Float) -> Unit,
    ): FileTransferResult = withContext(Dispatchers.IO) {
        Socket().use { socket ->
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(host, port), ChannelClient.CONNECT_TIMEOUT_MS)
            val output = socket.getOutputStream()

            MessageFramer.writeMessage(output, MessageType.FILE_TRANSFER_AUTH, 0,
                FileTransferAuth(clientId, serverKey).toBytes())
            MessageFramer.writeMessage(output, MessageType.FILE_TRANSFER_OFFER, 0,
                FileTransferOffer(fileSize, fileName, 0).toBytes())

            val buffer = ByteArray(CHUNK_SIZE)
            var sent = 0L
            // When fileSize is 0, the loop is skipped and onProgress is never called.
            while (sent < fileSize) {
                // Any bytes in content beyond fileSize are left unread.
                val read = content.read(buffer, 0, minOf(CHUNK_SIZE.toLong(), fileSize - sent).toInt())
                if (read < 0) throw IOException("Fichier local plus court que prevu")
                output.write(buffer, 0, read)
                sent += read
                // onProgress runs on the IO thread. For example, 524,288 bytes sent of 1,048,576
                // gives 0.5.
                onProgress(sent.toFloat() / fileSize)
            }
            // The flush pushes any buffered bytes to the peer before this side blocks waiting for
            // its reply.
            output.flush()

            // A missing reply frame becomes a failed result instead of an exception.
            val resultMsg = MessageFramer.tryReadMessage(socket.getInputStream())
                ?: return@withContext FileTransferResult(false, "Pas de reponse du serveur")
            FileTransferResult.fromBytes(resultMsg.payload)
        }
    }
}
