package ovh.maestro.stagelink.net

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * Parcours récursif d'un dossier sélectionné via un SAF tree URI (ACTION_OPEN_DOCUMENT_TREE)
 * pour l'envoi de dossier.
 *
 * `treeUri` référence le dossier choisi lui-même ; les chemins des fichiers
 * retournés sont reconstruits à partir de son nom (`DocumentFile.name`).
 */
object FolderTransferHelper {

    fun walk(context: Context, treeUri: Uri): List<FolderFileEntry> {
        val rootDir = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
        // A missing or blank root name falls back to "dossier", so every relative path still
        // starts with a top-level folder name.
        val rootName = rootDir.name?.takeIf { it.isNotBlank() } ?: "dossier"
        val out = mutableListOf<FolderFileEntry>()
        walkInto(rootDir, rootName, out)
        return out
    }

    private fun walkInto(dir: DocumentFile, relativePrefix: String, out: MutableList<FolderFileEntry>) {
        for (child in dir.listFiles()) {
            // Children with no usable name are skipped, and for a directory that drops its whole
            // subtree.
            val childName = child.name?.takeIf { it.isNotBlank() } ?: continue
            val childRelativePath = "$relativePrefix/$childName"
            if (child.isDirectory) {
                walkInto(child, childRelativePath, out)
            } else if (child.isFile) {
                out.add(FolderFileEntry(childRelativePath, child.uri, child.length()))
            }
        }
    }
}
