package ovh.maestro.stagelink.protocol

/**
 * Constantes et parsing de la découverte automatique. Réponse attendue :
 * `STAGELINK_SERVER_V1|<mot_de_passe>|<port>`.
 */
object DiscoveryProtocol {
    const val PORT = 8767

    const val REQUEST_MAGIC = "STAGELINK_DISCOVER_V1"
    private const val RESPONSE_MAGIC = "STAGELINK_SERVER_V1"

    /**
     * Renvoie `(mot_de_passe, port)` ou `null` si la réponse n'est pas
     * au format attendu.
     */
    fun tryParseResponse(text: String): Pair<String, Int>? {
        // Exactly three fields are required, so a password containing '|' gets the response
        // rejected. For example "STAGELINK_SERVER_V1|abc|9000" gives ("abc", 9000).
        val parts = text.split("|")
        if (parts.size != 3 || parts[0] != RESPONSE_MAGIC) return null
        // The port is not range-checked, so zero or negative values pass.
        val port = parts[2].toIntOrNull() ?: return null
        return parts[1] to port
    }
}
