/*
 * Unit checks of the wire formats, with no app or socket. MessageFramer is checked for round
 * trips, unknown types, a clean end of stream and a cut frame. The tests also cover
 * toBytes/fromBytes for the transfer and pairing messages, discovery reply parsing and cursor
 * codes.
 */
package ovh.maestro.stagelink

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ovh.maestro.stagelink.protocol.CursorKind
import ovh.maestro.stagelink.protocol.DiscoveryProtocol
import ovh.maestro.stagelink.protocol.FileTransferAuth
import ovh.maestro.stagelink.protocol.FileTransferOffer
import ovh.maestro.stagelink.protocol.FileTransferResult
import ovh.maestro.stagelink.protocol.MessageFramer
import ovh.maestro.stagelink.protocol.MessageType
import ovh.maestro.stagelink.protocol.PairingResult
import ovh.maestro.stagelink.protocol.PairingStatus

class ProtocolTest {
    @Test
    fun framerReadsWhatItWritesAndStopsAtTheEnd() {
        val out = ByteArrayOutputStream()
        MessageFramer.writeMessage(out, MessageType.KEY_EVENT, 7, byteArrayOf(1, 2, 3))
        MessageFramer.writeMessage(out, MessageType.TEXT_SYNC, 0, ByteArray(0))
        val bytes = out.toByteArray()
        bytes[12 + 3] = 99 // the second message's type code is unknown
        val input = ByteArrayInputStream(bytes)
        val first = MessageFramer.tryReadMessage(input)!!
        assertEquals(MessageType.KEY_EVENT, first.type)
        assertArrayEquals(byteArrayOf(1, 2, 3), first.payload)
        val second = MessageFramer.tryReadMessage(input)!!
        // An unknown type code still yields a message with a null type and its payload read, so
        // the reader stays in step for what follows.
        assertNull(second.type)
        assertEquals(0, second.payload.size)
        // Null marks a clean end of stream between messages.
        assertNull(MessageFramer.tryReadMessage(input))
    }

    @Test(expected = EOFException::class)
    fun framerRefusesACutMessage() {
        val out = ByteArrayOutputStream()
        MessageFramer.writeMessage(out, MessageType.AUDIO_FRAME, 0, ByteArray(100))
        // Truncating a frame with a 100-byte payload to 60 bytes ends the stream mid-message,
        // which must throw EOFException rather than return null.
        MessageFramer.tryReadMessage(ByteArrayInputStream(out.toByteArray().copyOf(60)))
    }

    @Test
    fun transferMessagesRoundTrip() {
        // 3,000,000,000 is beyond Int range, so the size must travel as a Long; the name also
        // carries a slash and a non-ASCII letter.
        val offer = FileTransferOffer(3_000_000_000L, "dossier/été.wav", 0)
        assertEquals(offer, FileTransferOffer.fromBytes(offer.toBytes()))
        val result = FileTransferResult(false, "Taille invalide")
        assertEquals(result, FileTransferResult.fromBytes(result.toBytes()))
        val auth = FileTransferAuth(UUID.randomUUID(), ByteArray(32) { it.toByte() })
        val back = FileTransferAuth.fromBytes(auth.toBytes())
        // Fields are compared one by one, the key with assertArrayEquals so its contents count.
        assertEquals(auth.deviceId, back.deviceId)
        assertArrayEquals(auth.key, back.key)
    }

    @Test
    fun pairingResultCarriesItsKeyOnlyWhenPresent() {
        // The key survives the round trip only with an approved result; the INVALID_CODE result
        // comes back with a null key.
        val key = ByteArray(32) { 7 }
        val approved = PairingResult.fromBytes(PairingResult(PairingStatus.APPROVED, true, key).toBytes())
        assertEquals(PairingStatus.APPROVED, approved.status)
        assertArrayEquals(key, approved.key)
        val invalid = PairingResult.fromBytes(PairingResult(PairingStatus.INVALID_CODE, false, null).toBytes())
        assertEquals(PairingStatus.INVALID_CODE, invalid.status)
        assertNull(invalid.key)
    }

    @Test
    fun discoveryAndCursorParsing() {
        // A reply needs the V1 marker, exactly two fields after it and a numeric port; V2, an
        // extra field or a non-numeric port gives null.
        assertEquals("abc" to 9000, DiscoveryProtocol.tryParseResponse("STAGELINK_SERVER_V1|abc|9000"))
        assertNull(DiscoveryProtocol.tryParseResponse("STAGELINK_SERVER_V2|abc|9000"))
        assertNull(DiscoveryProtocol.tryParseResponse("STAGELINK_SERVER_V1|a|b|9000"))
        assertNull(DiscoveryProtocol.tryParseResponse("STAGELINK_SERVER_V1|abc|port"))
        // Code 1 is IBEAM and the unknown code 42 falls back to ARROW.
        assertEquals(CursorKind.IBEAM, CursorKind.fromValue(1))
        assertEquals(CursorKind.ARROW, CursorKind.fromValue(42))
    }
}
