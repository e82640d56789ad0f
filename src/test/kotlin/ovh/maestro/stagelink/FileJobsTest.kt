package ovh.maestro.stagelink

import android.content.ContentUris
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ovh.maestro.stagelink.net.FileTransferClient

/** Jobs 9, 10, 11 and 12: send a file, send a folder, receive files, clipboard. */
class FileJobsTest : StandInTest() {
    /**
     * Parent folders are created first so nested paths such as album/sub/deeper/c.txt can be
     * written, and random content means a partial or shifted copy cannot match.
     */
    private fun file(path: String, size: Int): File =
        File(tmp.root, path).apply { parentFile.mkdirs(); writeBytes(Random.nextBytes(size)) }

    /**
     * The tap must come first: it opens the picker that pick answers, and pick errors with "no
     * picker is open" when nothing was started.
     */
    private fun send(button: String, path: File) {
        app.tap(button)
        app.pick(path)
    }

    @Test
    fun sendFileAndItsFailures() {
        val photo = file("photo.jpg", 3_000_000)
        send("Envoyer un fichier", photo)
        app.waitFor("Non appairé : connectez-vous d'abord")
        pair()
        send("Envoyer un fichier", photo)
        app.waitFor("Fichier envoyé : photo.jpg")
        assertArrayEquals(photo.readBytes(), File(received, "photo.jpg").readBytes())
        // After the "refuse" command, the next send is expected to end with the refusal text and
        // its reason, not with a failure.
        server.command("refuse")
        send("Envoyer un fichier", photo)
        app.waitFor("Fichier refusé : Refusé par l'utilisateur")
        server.close()
        send("Envoyer un fichier", photo)
        app.waitFor("Échec d'envoi de photo.jpg")
    }

    @Test
    fun sendFolderKeepsRelativePaths() {
        val files = listOf("album/a.txt", "album/sub/b.txt", "album/sub/deeper/c.txt").map { file(it, 1000) }
        pair()
        send("Envoyer un dossier", File(tmp.root, "album"))
        app.waitFor("Dossier envoyé : 3 sur 3 fichiers")
        // relativeTo(tmp.root) gives paths such as album/sub/b.txt, so each file must arrive under
        // the same relative path inside received, top folder included.
        for (sent in files) assertArrayEquals(sent.readBytes(), File(received, sent.relativeTo(tmp.root).path).readBytes())
        send("Envoyer un dossier", tmp.newFolder("empty"))
        app.waitFor("Dossier vide")
    }

    @Test
    fun receivedFilesLandInDownloads() {
        val resolver = shadowOf(app.activity.application.contentResolver)
        // Registers byte sinks for Downloads rows 1 and 2, so the bytes the app writes into its
        // first two inserted entries can be read back; row 3, used by the cut transfer below, gets
        // none.
        val sinks = (1L..2L).map { id ->
            ByteArrayOutputStream().also { sink ->
                resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), sink)
            }
        }
        pair()
        val report = file("report.pdf", 5000)
        server.command("push ${report.path}")
        app.waitFor("Fichier reçu : report.pdf")
        // The second push names a path with a .. segment and a backslash; the expected
        // RELATIVE_PATH Download/StageLink/scans/2024/mars shows .. dropped and the backslash
        // taken as a separator, while DISPLAY_NAME keeps only page.pdf and the message keeps the
        // name as sent.
        server.command("push ${report.path} scans/../2024\\mars/page.pdf")
        app.waitFor("Fichier reçu : scans/../2024\\mars/page.pdf")
        val inserts = resolver.insertStatements.map { it.contentValues }
        assertEquals(listOf("Download/StageLink", "Download/StageLink/scans/2024/mars"),
            inserts.map { it.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) })
        assertEquals(listOf("report.pdf", "page.pdf"), inserts.map { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) })
        for (sink in sinks) assertArrayEquals(report.readBytes(), sink.toByteArray())

        // The listener closes on a wrong key: no result, or a broken pipe if it closes first.
        val refused = runCatching {
            runBlocking {
                // PORT + 3 is where the tests expect the app's own listener; a random device id
                // with a fresh key matches no pairing.
                FileTransferClient.sendFile("127.0.0.1", PORT + 3, UUID.randomUUID(), ByteArray(32), "x.txt", 3, "abc".byteInputStream()) {}
            }
        }
        // Passes whether the call threw (null result) or returned a result that is not accepted.
        assertFalse(refused.getOrNull()?.accepted ?: false)
        // Still two inserts, so the refused sender created no Downloads entry.
        assertEquals(2, resolver.insertStatements.size)

        // A sender gone after 10 of 1000 bytes: the entry is deleted, never published.
        val (_, device, key) = server.paired!!
        // Announces 1000 bytes but supplies only 10; runCatching swallows whatever the client
        // throws, since only the app's side is checked.
        runCatching {
            runBlocking { FileTransferClient.sendFile("127.0.0.1", PORT + 3, device, key, "cut.bin", 1000, ByteArray(10).inputStream()) {} }
        }
        app.waitFor("Échec de réception de cut.bin")
        // The cut transfer is the third insert, id 3; it must be the only deleted URI and never
        // receive an update.
        val cut = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 3)
        assertEquals(listOf(cut), resolver.deletedUris)
        assertTrue(resolver.updateStatements.none { it.uri == cut })
    }

    @Test
    fun clipboardBothWaysWithoutEcho() {
        pair()
        app.copy("bonjour")
        assertEquals("clipboard bonjour", expectLog("clipboard"))
        app.waitFor("Presse-papiers envoyé à l'ordinateur")
        server.command("clip salut")
        app.waitFor("Presse-papiers reçu de l'ordinateur")
        assertEquals("salut", app.clipboardText())
        assertTrue(log.none { it == "clipboard salut" })
    }
}
