package ovh.maestro.stagelink.net

import ovh.maestro.stagelink.protocol.MessageType

/** Message audio reçu : type + payload. */
data class ReceivedAudioMessage(val type: MessageType?, val payload: ByteArray)
