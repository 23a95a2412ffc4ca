/*
 * Checks how ReaderProtocol.result turns a reader's reply bytes into a result, and how TLVWrapper
 * finds nested tags. A length that runs past the reply is rejected, and a decision byte with its
 * top bit set counts as a denial. A big-endian composite is searched in its own byte order.
 */
package com.mellarel.security.mobileaccess

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import java.nio.ByteOrder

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
        // 0x81 is 0x80 with 0x01 added, so the top bit decides the denial even though the low bits
        // are not zero.
        val reply = TLVWrapper(ReaderProtocol.TAG_REPLY, TLVWrapper(ReaderProtocol.TAG_DECISION, 0x81.toByte())).serialize()

        val result = ReaderProtocol.result(reply, AuthenticationAction.access(), "phone") as AccessResult

        assertFalse(result.isAccessGranted)
        assertEquals(AccessDecision.DENIED, result.accessDecision)
    }

    @Test
    fun aBigEndianCompositeIsSearchedInItsOwnByteOrder() {
        val child = TLVWrapper(0x8001.toShort(), byteArrayOf(1, 2), ByteOrder.BIG_ENDIAN).serialize()
        // The serialized outer wrapper is parsed again as a composite, so the child's tag is found
        // only if its tag and length are also read big-endian.
        val composite = TLVWrapper(TLVWrapper(0x9001.toShort(), child, ByteOrder.BIG_ENDIAN).serialize(), ByteOrder.BIG_ENDIAN)

        assertArrayEquals(byteArrayOf(1, 2), composite.getValueForKey(0x8001.toShort()))
    }
}
