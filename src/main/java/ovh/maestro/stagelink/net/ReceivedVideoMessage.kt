package ovh.maestro.stagelink.net

import ovh.maestro.stagelink.protocol.MessageType

/** Message vidéo reçu : type + payload. */
data class ReceivedVideoMessage(val type: MessageType?, val payload: ByteArray)
