/*
 * Stand-in for the phone's documents provider, which is the host's part: it answers the
 * DocumentsContract uris (documents, trees and their children) with this machine's files and
 * folders, their absolute paths being the document ids, so that the launcher and the tests can
 * answer the app's document and folder pickers with local paths. A plain ContentProvider, since
 * Robolectric queries providers in the form that DocumentsProvider refuses.
 */
package ovh.maestro.stagelink.stub

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import org.robolectric.Robolectric

class LocalDocumentsProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val document = File(DocumentsContract.getDocumentId(uri))
        val files = if (uri.lastPathSegment == "children") document.listFiles().orEmpty().sorted() else listOf(document)
        return MatrixCursor(projection ?: COLUMNS).apply {
            for (file in files) {
                newRow().add(Document.COLUMN_DOCUMENT_ID, file.path)
                    .add(Document.COLUMN_DISPLAY_NAME, file.name)
                    .add(Document.COLUMN_SIZE, file.length())
                    .add(Document.COLUMN_MIME_TYPE, mimeOf(file))
                    .add(Document.COLUMN_FLAGS, 0)
            }
        }
    }

    override fun getType(uri: Uri): String = mimeOf(File(DocumentsContract.getDocumentId(uri)))

    private fun mimeOf(file: File) = if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "ovh.maestro.stagelink.stub.documents"
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS)

        /** A folder answers the folder picker (a tree uri), a file the document picker. */
        fun uriFor(file: File): Uri = file.absoluteFile.let {
            if (it.isDirectory) DocumentsContract.buildTreeDocumentUri(AUTHORITY, it.path)
            else DocumentsContract.buildDocumentUri(AUTHORITY, it.path)
        }

        fun register() {
            Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(AUTHORITY)
        }
    }
}
