package com.mellarel.security.mobileaccess

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * The reader's replies as the SDK reads them.
 */
class ReaderProtocolTest {
    @Test
    fun aMalformedReplyIsAProtocolViolation() {
        // The decision TLV claims 5 bytes and carries 1
        assertThrows(ProtocolViolationException::class.java) {
            ReaderProtocol.result(byteArrayOf(0x08, 0x90.toByte(), 0x05, 0x00, 0x0A, 0x80.toByte(), 0x05, 0x00, 0x01), AuthenticationAction.access(), "phone")
        }
    }

    @Test
    fun aDecisionByteWithTheTopBitSetIsADenial() {
        val reply = TLVWrapper(0x9008.toShort(), TLVWrapper(0x800A.toShort(), 0x81.toByte())).serialize()

        val result = ReaderProtocol.result(reply, AuthenticationAction.access(), "phone") as AccessResult

        assertFalse(result.isAccessGranted)
        assertEquals(AccessDecision.DENIED, result.accessDecision)
    }
}
