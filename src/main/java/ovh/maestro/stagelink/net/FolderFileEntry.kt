package ovh.maestro.stagelink.net

import android.net.Uri

/**
 * Un fichier à envoyer : chemin relatif dans l'arbre reconstruit, URI et taille
 * en octets (via `DocumentFile.length()`).
 */
data class FolderFileEntry(val relativePath: String, val uri: Uri, val size: Long)
