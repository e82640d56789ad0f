package ovh.maestro.stagelink.net

/** Événement de fin de réception d'un fichier. */
data class ReceivedFileEvent(val fileName: String, val success: Boolean, val errorMessage: String? = null)
