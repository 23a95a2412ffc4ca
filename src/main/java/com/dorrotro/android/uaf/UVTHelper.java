/*
 * Builds a little-endian tag-length-value byte array from an app id, key id, optional user id and
 * UVI, a counter and a matcher version. The setters return this so calls can be chained before
 * createUVT. createUVT first computes the exact size from the fields that are present, then writes
 * each entry as a two-byte tag, a two-byte length and the value.
 */
package com.dorrotro.android.uaf;

import com.dorrotro.android.client.utils.Charsets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UVTHelper {
    private String appId;
    private byte[] userId = null;
    private byte[] keyId;
    private byte[] uvi = null;
    private byte[] extra = null;
    private int counter = 0;
    private byte matcherVersion = 0;

    public UVTHelper(String appId, byte[] keyId) {
        this.appId = appId;
        this.keyId = keyId;
    }

    public UVTHelper setUserID(byte[] userId) {
        this.userId = userId;
        return this;
    }

    public UVTHelper setUVI(byte[] uvi) {
        this.uvi = uvi;
        return this;
    }

    public UVTHelper setMatcherVersion(byte version) {
        this.matcherVersion = version;
        return this;
    }

    public byte[] createUVT() {
        // Only a 32-byte user id is written
        boolean hasUserId = userId != null && userId.length == 32;
        byte[] appIdBytes = appId.getBytes(Charsets.utf8Charset);
        // Four entries are always written (app id, key id, counter, matcher version), and each
        // present optional field adds one.
        int entryCount = 4 /*required*/ + (hasUserId ? 1 : 0) + (uvi == null ? 0 : 1) + (extra == null ? 0 : 1);

        // Example: a 10-byte app id, no user id, a 16-byte key id and no UVI give 10+16+4+1+4*4 =
        // 47 bytes. The size must match the writes exactly, since array() returns the whole buffer
        // and an overrun throws BufferOverflowException.
        int totalSize = appIdBytes.length + (hasUserId ? 32 : 0)
                + keyId.length + 4 /* counter*/ + 1
                + (uvi == null ? 0 : uvi.length) + (extra == null ? 0 : extra.length)
                + entryCount * 4 /* tag + length */;

        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        // Tags, lengths and the counter are written least significant byte first.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort((short) 0x6205);
        buffer.putShort((short) appIdBytes.length);
        buffer.put(appIdBytes);
        if (hasUserId) {
            buffer.putShort((short) 0x6207);
            buffer.putShort((short) userId.length);
            buffer.put(userId);
        }

        buffer.putShort((short) 0x620A);
        buffer.putShort((short) keyId.length);
        buffer.put(keyId);

        if (uvi != null) {
            buffer.putShort((short) 0x0103);
            buffer.putShort((short) uvi.length);
            buffer.put(uvi);
        }

        if (extra != null) {
            buffer.putShort((short) 0x0105);
            buffer.putShort((short) extra.length);
            buffer.put(extra);
        }

        // The counter entry always has length 4 and holds the int field as it stands.
        buffer.putShort((short) 0x620B);
        buffer.putShort((short) 4);
        buffer.putInt(counter);

        buffer.putShort((short) 0x6208);
        buffer.putShort((short) 1);
        buffer.put(matcherVersion);

        return buffer.array();
    }
}
