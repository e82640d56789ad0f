/*
 * Status kinds carried by ConnectionStatusEvent and emitted by the channel clients.
 */
package ovh.maestro.stagelink.net

enum class ConnectionStatusKind {
    CONNECTING,
    CONNECTED,
    CONNECTION_LOST,
    CLOSED_BY_SERVER,
    USER_DISCONNECTED,
}
