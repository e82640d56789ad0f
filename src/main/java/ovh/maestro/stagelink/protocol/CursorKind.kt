package ovh.maestro.stagelink.protocol

/**
 * Type de curseur envoyé par le serveur. Une valeur inconnue retombe sur ARROW.
 */
enum class CursorKind(val value: Int) {
    ARROW(0),
    IBEAM(1),
    WAIT(2),
    CROSS(3),
    SIZE_NWSE(4),
    SIZE_NESW(5),
    SIZE_WE(6),
    SIZE_NS(7),
    SIZE_ALL(8),
    HAND(9),
    NO(10),
    APP_STARTING(11),
    HELP(12),
    ;

    companion object {
        /**
         * Codes match by value, not ordinal, and unknown codes such as 42 give ARROW instead of
         * throwing.
         */
        fun fromValue(value: Int): CursorKind = entries.firstOrNull { it.value == value } ?: ARROW
    }
}
