package ovh.maestro.stagelink

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ovh.maestro.stagelink.net.DiscoveryClient
import ovh.maestro.stagelink.stub.AppDriver
import ovh.maestro.stagelink.stub.StandInServer

/** MainActivity against the stand-in desktop server on 127.0.0.1:[PORT]. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    /** What the stand-in printed. */
    val log = CopyOnWriteArrayList<String>()
    /**
     * Set in startStandIn; a test may reassign server, and stopStandIn closes whichever instance
     * is current.
     */
    lateinit var received: File
    lateinit var server: StandInServer
    lateinit var app: AppDriver

    @Before
    fun startStandIn() {
        // Set before the server starts and the driver is built.
        DiscoveryClient.targetAddress = "127.0.0.1"
        received = tmp.newFolder("received")
        server = StandInServer(PORT, received, log = log::add).start()
        app = AppDriver(rule)
    }

    @After
    fun stopStandIn() = server.close()

    /** The last stand-in line that starts with [prefix], waited for up to 10 s. */
    fun expectLog(prefix: String): String {
        app.waitUntil { log.any { it.startsWith(prefix) } }
        return log.last { it.startsWith(prefix) }
    }

    fun connect(port: Int = PORT) {
        app.type("Adresse IP", "127.0.0.1")
        app.type("Port", port.toString())
        app.tap("Connecter")
    }

    /** Connects and pairs with the code that the stand-in prints. */
    fun pair() {
        connect()
        // The code is the last space-separated word of the newest "pairing code" line.
        val code = expectLog("pairing code").substringAfterLast(' ')
        app.waitFor("Code requis")
        app.type("Code requis", code)
        app.tap("Valider")
        app.waitFor("Son activé")
        expectLog("video: streaming")
    }

    companion object {
        const val PORT = 28765
    }
}
