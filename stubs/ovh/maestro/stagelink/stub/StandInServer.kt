/*
 * Stand-in for the StageLink desktop server, which this repository does not hold. It speaks the
 * app's own protocol classes on 127.0.0.1 only: discovery (UDP 8767), video (P), control (P+1),
 * files to the desktop (P+2), audio (P+4), and pushes files to the app's listener (P+3). Screen
 * capture, H.264 encoding and input injection are not rebuilt: video frames come from an .h264
 * file or are placeholders, and input events are printed where they would be injected.
 */
package ovh.maestro.stagelink.stub

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import ovh.maestro.stagelink.protocol.CursorKind
import ovh.maestro.stagelink.protocol.DiscoveryProtocol
import ovh.maestro.stagelink.protocol.FileTransferAuth
import ovh.maestro.stagelink.protocol.FileTransferOffer
import ovh.maestro.stagelink.protocol.FileTransferResult
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.MouseButtonKind
import ovh.maestro.stagelink.protocol.PairingResult
import ovh.maestro.stagelink.protocol.PairingStatus
import ovh.maestro.stagelink.protocol.VideoFormatInfo
import ovh.maestro.stagelink.protocol.uuidFromBytes

class StandInServer(
    private val port: Int,
    private val receiveDir: File,
    private val h264File: File? = null,
    private val password: String = "",
    private val log: (String) -> Unit = ::println,
) : Closeable {
    private val loopback = InetAddress.getLoopbackAddress()
    private val random = SecureRandom()
    private val closeables = CopyOnWriteArrayList<Closeable>()
    private val connections = CopyOnWriteArrayList<Socket>()
    private val acceptThreads = CopyOnWriteArrayList<Thread>()

    /** Keys issued on pairing, by device id. */
    private val issuedKeys = ConcurrentHashMap<UUID, ByteArray>()

    /** Codes printed for devices waiting to pair, by device id. */
    private val pendingCodes = ConcurrentHashMap<UUID, String>()
    private val controls = CopyOnWriteArrayList<Control>()

    /** The last device paired: where a push goes. */
    @Volatile
    var paired: Triple<InetAddress, UUID, ByteArray>? = null
        private set

    /** While set, incoming files are refused, as the desktop's user would. */
    @Volatile
    private var refuseFiles = false

    private class Control(val socket: Socket) {
        @Volatile
        var waitingDevice: UUID? = null
        fun send(type: MessageType, payload: ByteArray) = MessageFramer.writeMessage(socket.getOutputStream(), type, 0, payload)
    }

    fun start(): StandInServer {
        val udp = DatagramSocket(InetSocketAddress(loopback, DiscoveryProtocol.PORT)).also { closeables.add(it) }
        acceptThreads += thread(isDaemon = true) {
            val buffer = ByteArray(512)
            while (!udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { udp.receive(packet) } catch (_: IOException) { break }
                if (String(packet.data, 0, packet.length, Charsets.UTF_8) != DiscoveryProtocol.REQUEST_MAGIC) continue
                val reply = "STAGELINK_SERVER_V1|$password|$port".toByteArray(Charsets.UTF_8)
                udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
        listen(port, ::serveVideo)
        listen(port + 1, ::serveControl)
        listen(port + 2, ::serveFiles)
        listen(port + 4, ::serveAudio)
        log("Stand-in server on 127.0.0.1:$port (control ${port + 1}, files ${port + 2}, audio ${port + 4})")
        return this
    }

    private fun listen(tcpPort: Int, serve: (Socket) -> Unit) {
        val server = ServerSocket(tcpPort, 50, loopback).also { closeables.add(it) }
        acceptThreads += thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                connections.add(socket)
                thread(isDaemon = true) {
                    try { socket.use(serve) } catch (_: Exception) {} finally { connections.remove(socket) }
                }
            }
        }
    }

    /** A console line. Returns false on quit. */
    fun command(line: String): Boolean {
        val (verb, rest) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "deny" -> controls.forEach { control ->
                val device = control.waitingDevice ?: return@forEach
                pendingCodes.remove(device)
                control.waitingDevice = null
                control.send(MessageType.PAIRING_RESULT, PairingResult(PairingStatus.DENIED, false, null).toBytes())
                log("denied $device")
            }
            "clip" -> controls.forEach { it.send(MessageType.TEXT_SYNC, rest.toByteArray(Charsets.UTF_8)) }
            "cursor" -> {
                val kind = CursorKind.valueOf(rest.trim().uppercase())
                controls.forEach { it.send(MessageType.CURSOR_SHAPE, le(4).putInt(kind.value).array()) }
            }
            "close" -> connections.forEach { it.close() }
            "refuse" -> refuseFiles = rest.trim() != "off"
            "push" -> {
                val parts = rest.trim().split(" ", limit = 2)
                push(File(parts[0]), parts.getOrElse(1) { File(parts[0]).name })
            }
            "quit" -> return false
            "" -> Unit
            else -> log("commands: deny | clip TEXT | cursor KIND | close | refuse [off] | push PATH [NAME] | quit")
        }
        return true
    }

    private fun serveControl(socket: Socket) {
        val control = Control(socket)
        controls.add(control)
        try {
            val input = socket.getInputStream()
            while (true) {
                val message = MessageFramer.tryReadMessage(input) ?: break
                val b = message.payload
                when (message.type) {
                    MessageType.PAIRING_HELLO -> {
                        val device = uuidFromBytes(b, 0)
                        val keyPresent = b[16].toInt() != 0
                        val key = if (keyPresent) b.copyOfRange(17, 49) else null
                        val name = String(b, if (keyPresent) 49 else 17, b.size - if (keyPresent) 49 else 17, Charsets.UTF_8)
                        if (key != null && issued(FileTransferAuth(device, key))) {
                            paired = Triple(socket.inetAddress, device, key)
                            control.send(MessageType.PAIRING_RESULT, PairingResult(PairingStatus.APPROVED, false, null).toBytes())
                            log("approved $name ($device) by its key")
                        } else {
                            val code = (0 until 6).map { random.nextInt(10) }.joinToString("")
                            pendingCodes[device] = code
                            control.waitingDevice = device
                            control.send(MessageType.PAIRING_RESULT, PairingResult(PairingStatus.NEEDS_CODE, false, null).toBytes())
                            log("pairing code for $name: $code")
                        }
                    }
                    MessageType.PAIRING_CODE_SUBMIT -> {
                        val device = uuidFromBytes(b, 0)
                        val code = String(b, 16, b.size - 16, Charsets.UTF_8)
                        if (pendingCodes[device] == code) {
                            pendingCodes.remove(device)
                            control.waitingDevice = null
                            val key = ByteArray(32).also(random::nextBytes)
                            issuedKeys[device] = key
                            paired = Triple(socket.inetAddress, device, key)
                            control.send(MessageType.PAIRING_RESULT, PairingResult(PairingStatus.APPROVED, true, key).toBytes())
                            log("approved $device")
                        } else {
                            control.send(MessageType.PAIRING_RESULT, PairingResult(PairingStatus.INVALID_CODE, false, null).toBytes())
                            log("invalid code $code")
                        }
                    }
                    MessageType.MOUSE_MOVE -> le(b).let { log("move ${it.float} ${it.float}") }
                    MessageType.MOUSE_BUTTON -> le(b).let {
                        val value = it.get().toInt()
                        val button = MouseButtonKind.entries.first { kind -> kind.value == value }
                        log("button $button ${if (it.get().toInt() != 0) "down" else "up"} ${it.float} ${it.float}")
                    }
                    MessageType.MOUSE_WHEEL -> log("wheel ${le(b).int}")
                    MessageType.KEY_EVENT -> le(b).let { log("key 0x%02X %s".format(it.int, if (it.get().toInt() != 0) "down" else "up")) }
                    MessageType.TEXT_SYNC -> log("clipboard ${String(b, Charsets.UTF_8)}")
                    else -> log("ignored ${message.type}")
                }
            }
        } finally {
            controls.remove(control)
        }
    }

    /** True for a device id and key that this server issued. */
    private fun issued(auth: FileTransferAuth) = issuedKeys[auth.deviceId]?.contentEquals(auth.key) == true

    /** Reads the 48-byte auth of the video and audio channels (the layout of FileTransferAuth). */
    private fun authenticated(input: InputStream) = issued(FileTransferAuth.fromBytes(input.readNBytes(48)))

    private fun serveVideo(socket: Socket) {
        if (!authenticated(socket.getInputStream())) return log("video: unknown key")
        val output = socket.getOutputStream()
        MessageFramer.writeMessage(output, MessageType.VIDEO_FORMAT_INFO, 0, VideoFormatInfo(1280, 720).toBytes())
        log("video: streaming ${h264File ?: "placeholder frames"}")
        val units = h264File?.let { splitNalUnits(it.readBytes()) }
        var frame = 0
        while (true) {
            // A placeholder frame is one access unit delimiter NAL unit.
            val data = units?.get(frame % units.size) ?: byteArrayOf(0, 0, 0, 1, 0x09, 0x10)
            MessageFramer.writeMessage(output, MessageType.VIDEO_FRAME_H264, 0, data)
            frame++
            Thread.sleep(if (units != null) 33 else 200)
        }
    }

    /** Each NAL unit with its start code, cut at every 00 00 01. */
    private fun splitNalUnits(bytes: ByteArray): List<ByteArray> {
        val starts = (0 until bytes.size - 2).filter { bytes[it] == 0.toByte() && bytes[it + 1] == 0.toByte() && bytes[it + 2] == 1.toByte() }
            .map { if (it > 0 && bytes[it - 1] == 0.toByte()) it - 1 else it }
        return starts.mapIndexed { i, start -> bytes.copyOfRange(start, starts.getOrElse(i + 1) { bytes.size }) }
    }

    private fun serveAudio(socket: Socket) {
        if (!authenticated(socket.getInputStream())) return log("audio: unknown key")
        val output = socket.getOutputStream()
        val rate = 48000
        // AudioFormatInfo: rate, channels, bits (little-endian ints), then the float flag.
        MessageFramer.writeMessage(output, MessageType.AUDIO_FORMAT_INFO, 0, le(13).putInt(rate).putInt(2).putInt(16).put(0).array())
        log("audio: streaming a 440 Hz tone")
        var sample = 0L
        while (true) {
            val frames = rate / 50
            val pcm = le(frames * 4)
            repeat(frames) {
                val value = (sin(2 * PI * 440 * sample++ / rate) * 8000).toInt().toShort()
                pcm.putShort(value).putShort(value)
            }
            MessageFramer.writeMessage(output, MessageType.AUDIO_FRAME, 0, pcm.array())
            Thread.sleep(20)
        }
    }

    private fun serveFiles(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val answer = { accepted: Boolean, message: String ->
            MessageFramer.writeMessage(output, MessageType.FILE_TRANSFER_RESULT, 0, FileTransferResult(accepted, message).toBytes())
        }
        val authMessage = MessageFramer.tryReadMessage(input) ?: return
        val auth = FileTransferAuth.fromBytes(authMessage.payload)
        if (authMessage.type != MessageType.FILE_TRANSFER_AUTH || !issued(auth)) {
            log("files: unknown key")
            return answer(false, "Clé inconnue")
        }
        val offer = FileTransferOffer.fromBytes((MessageFramer.tryReadMessage(input) ?: return).payload)
        val root = receiveDir.canonicalFile
        val target = File(root, offer.fileName).canonicalFile
        val refusal = when {
            refuseFiles -> "Refusé par l'utilisateur"
            !target.toPath().startsWith(root.toPath()) || target == root -> "Chemin refusé"
            else -> null
        }
        if (refusal != null) {
            // The bytes are read and dropped so the sender gets the answer.
            input.skipNBytes(offer.fileSize)
            log("files: refused ${offer.fileName}: $refusal")
            return answer(false, refusal)
        }
        target.parentFile.mkdirs()
        target.outputStream().use { out ->
            var left = offer.fileSize
            val buffer = ByteArray(64 * 1024)
            while (left > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) throw IOException("short file")
                out.write(buffer, 0, read)
                left -= read
            }
        }
        log("files: received ${offer.fileName} (${offer.fileSize} bytes)")
        answer(true, "OK")
    }

    /** Sends a local file to the paired app's file listener (P+3), as the desktop's push does. */
    private fun push(file: File, name: String) {
        val (address, device, key) = paired ?: return log("push: no paired device")
        Socket(address, port + 3).use { socket ->
            val output = socket.getOutputStream()
            MessageFramer.writeMessage(output, MessageType.FILE_TRANSFER_AUTH, 0, FileTransferAuth(device, key).toBytes())
            MessageFramer.writeMessage(output, MessageType.FILE_TRANSFER_OFFER, 0, FileTransferOffer(file.length(), name, 0).toBytes())
            file.inputStream().use { it.copyTo(output) }
            output.flush()
            val result = MessageFramer.tryReadMessage(socket.getInputStream())?.let { FileTransferResult.fromBytes(it.payload) }
            log("push $name: ${result ?: "no answer"}")
        }
    }

    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private fun le(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    override fun close() {
        (closeables + connections).forEach { try { it.close() } catch (_: IOException) {} }
        // A closed socket keeps its port until the thread blocked on it returns: waiting here lets
        // a server started right after this one bind the same ports.
        acceptThreads.forEach { it.join(1000) }
    }
}

/** Arguments: [port (8765)] [folder for received files (received)] [video.h264]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8765
    val server = StandInServer(port, File(args.getOrElse(1) { "received" }), args.getOrNull(2)?.let(::File)).start()
    while (true) {
        val line = readLine() ?: break
        try {
            if (!server.command(line)) break
        } catch (e: Exception) {
            println("error: $e")
        }
    }
    server.close()
}
