/*
 * Lists the wire codes of all framed messages, grouped in tens by feature: pairing, input,
 * clipboard and cursor, video, audio, file transfer.
 */
package ovh.maestro.stagelink.protocol

/**
 * Type d'un message encadré par [MessageFramer]. Un code inconnu donne null.
 */
enum class MessageType(val value: Int) {
    PAIRING_HELLO(1),
    PAIRING_CODE_SUBMIT(2),
    PAIRING_RESULT(3),
    MOUSE_MOVE(10),
    MOUSE_BUTTON(11),
    MOUSE_WHEEL(12),
    KEY_EVENT(13),
    TEXT_SYNC(20),
    CURSOR_SHAPE(21),
    VIDEO_FORMAT_INFO(30),
    VIDEO_FRAME_H264(31),
    AUDIO_FORMAT_INFO(40),
    AUDIO_FRAME(41),
    FILE_TRANSFER_AUTH(50),
    FILE_TRANSFER_OFFER(51),
    FILE_TRANSFER_RESULT(52),
    ;

    companion object {
        /**
         * Searches the codes one by one, so an unknown code such as 99 gives null.
         */
        fun fromValue(value: Int): MessageType? = entries.firstOrNull { it.value == value }
    }
}
