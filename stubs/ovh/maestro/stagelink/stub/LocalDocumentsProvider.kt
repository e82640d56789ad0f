/*
 * Stand-in for the phone's documents provider, which is the host's part: it serves this machine's
 * files and folders, with their absolute paths as document ids, so that the launcher and the tests
 * can answer the app's document and folder pickers with local paths.
 */
package ovh.maestro.stagelink.stub

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import org.robolectric.Robolectric

class LocalDocumentsProvider : DocumentsProvider() {
    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection ?: arrayOf())

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        rows(projection, listOf(File(documentId)))

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        rows(projection, File(parentDocumentId).listFiles().orEmpty().sorted())

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")

    private fun rows(projection: Array<out String>?, files: List<File>) = MatrixCursor(projection ?: COLUMNS).apply {
        for (file in files) {
            newRow().add(Document.COLUMN_DOCUMENT_ID, file.path)
                .add(Document.COLUMN_DISPLAY_NAME, file.name)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_FLAGS, 0)
        }
    }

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
            Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            })
        }
    }
}
