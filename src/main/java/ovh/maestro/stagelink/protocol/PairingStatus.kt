/*
 * Status codes, read from the first byte of a pairing result.
 */
package ovh.maestro.stagelink.protocol

enum class PairingStatus(val value: Int) {
    APPROVED(0),
    NEEDS_CODE(1),
    INVALID_CODE(2),
    DENIED(3),
}
