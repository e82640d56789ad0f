package ovh.maestro.stagelink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 2, 3, 4 and 13: discover, connect, pair, disconnect. */
class ConnectionJobsTest : StandInTest() {
    @Test
    fun discoverListsFillsAndSelects() {
        app.tap("Rechercher")
        app.waitFor("127.0.0.1 : $PORT")
        assertTrue(app.screen().containsAll(listOf("[127.0.0.1]", "[$PORT]")))
        // Changing the port and then picking the row must bring back the discovered port.
        app.type("Port", "1")
        app.tap("127.0.0.1 : $PORT")
        app.waitUntil { "[$PORT]" in app.screen() }
        server.close()
        app.tap("Rechercher")
        app.waitFor("Aucun serveur trouvé")
    }

    @Test
    fun badPortOpensNothing() {
        // A non-numeric port and a port above 65535 must both be rejected, leaving the app
        // disconnected.
        for (port in listOf("abc", "70000")) {
            app.type("Port", port)
            app.tap("Connecter")
            app.waitFor("Port invalide")
            assertTrue(app.has("Déconnecté"))
        }
        assertTrue(log.none { it.startsWith("pairing") })
    }

    @Test
    fun closedByServerAndLostWithRetry() {
        pair()
        server.command("close")
        app.waitFor("Connexion fermée par le serveur")
        // With the server down, connecting reports a lost connection and the 3 s retry. Restarting
        // the server must then let a later retry reach Connecté within 15 s.
        server.close()
        app.tap("Connecter")
        app.waitFor("nouvel essai dans 3 s")
        server = ovh.maestro.stagelink.stub.StandInServer(PORT, received, log = log::add).start()
        app.waitFor("Connecté", 15_000)
    }

    @Test
    fun pairWrongCodeThenRightThenStoredKey() {
        connect()
        app.waitFor("Code requis")
        app.type("Code requis", "x")
        app.tap("Valider")
        app.waitFor("Code incorrect, réessayez")
        // The valid code is the last word of the server's pairing code log line.
        val code = expectLog("pairing code").substringAfterLast(' ')
        app.type("Code requis", code)
        app.tap("Valider")
        app.waitFor("Son activé")
        assertFalse(app.has("Valider"))
        app.tap("Déconnecter")
        app.waitFor("Déconnecté")
        // The second connect must be approved by the stored key, with no code dialog.
        app.tap("Connecter")
        app.waitFor("Son activé")
        assertFalse(app.has("Valider"))
        assertTrue(log.last { it.startsWith("approved") }.endsWith("by its key"))
    }

    @Test
    fun denyAndCancelDisconnect() {
        connect()
        app.waitFor("Code requis")
        server.command("deny")
        app.waitFor("Appairage refusé")
        app.waitFor("Déconnecté")
        app.tap("Connecter")
        app.waitFor("Code requis")
        app.tap("Annuler")
        app.waitFor("Déconnecté")
        assertFalse(app.has("Valider"))
    }

    @Test
    fun disconnectClosesEveryChannel() {
        pair()
        app.waitFor("Son activé")
        app.tap("Déconnecter")
        app.waitFor("Déconnecté")
        assertEquals(listOf("Connecter"), app.screen().filter { it == "Connecter" })
        // Binding PORT + 3 throws if anything still holds that port, which fails the test.
        java.net.ServerSocket(PORT + 3).close()
    }
}
