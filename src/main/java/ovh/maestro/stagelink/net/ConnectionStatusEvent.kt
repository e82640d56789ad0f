package ovh.maestro.stagelink.net

/** État d'un canal ; [retrySeconds] est le délai avant le prochain essai après une perte. */
data class ConnectionStatusEvent(
    val kind: ConnectionStatusKind,
    val host: String? = null,
    val port: Int = 0,
    val errorMessage: String? = null,
    val retrySeconds: Long = 0L,
)
