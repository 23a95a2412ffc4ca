package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Growable buffer for tag-length-value data with 16-bit little-endian tags and lengths; position
 * marks the end of written data.
 */
class FidoAuthenticatorTLVBuilder
{
    private byte[] buffer;
    private int position = 0;

    FidoAuthenticatorTLVBuilder()
    {
        this.buffer = new byte[16];
    }

    public FidoAuthenticatorTLVBuilder(int initialSize)
    {
        this.buffer = new byte[initialSize];
    }

    /**
     * write length bytes of data, starting at index in data, without checking for capacity
     * must call ensureCapacity first before calling any method that uses this
     */
    private void uncheckedWrite(@NonNull byte[] data, int index, int length)
    {
        // The caller must have called ensureCapacity for position + length first, or this throws
        // IndexOutOfBoundsException.
        System.arraycopy(data, index, this.buffer, this.position, length);
        this.position += length;
    }

    /**
     * write a little-endian 16-bit tag and 16-bit length without checking for capacity
     * must call ensureCapacity first before calling any method that uses this
     */
    private void uncheckedWriteTagLength(int tag, int length)
    {
        // Only the low 16 bits of tag and length are kept; tag 0x9007 with length 3 is written as
        // 07 90 03 00.
        this.buffer[this.position++] = (byte) (tag & 0xFF);
        this.buffer[this.position++] = (byte) ((tag & 0xFF00) >> 8);
        this.buffer[this.position++] = (byte) (length & 0xFF);
        this.buffer[this.position++] = (byte) ((length & 0xFF00) >> 8);
    }

    /**
     * write any given data (for any tag)
     */
    public void write(@NonNull byte[] data)
    {
        // Growth goes to the next power of two above the need: a 16-byte buffer needing 17 bytes
        // becomes 32.
        this.ensureCapacity(this.position + data.length);
        this.uncheckedWrite(data, 0, data.length);
    }

    /**
     * write a tag length value triplet
     */
    public void write(int tag, @NonNull byte[] value)
    {
        // Reserves 4 header bytes plus the value.
        this.ensureCapacity(this.position + 4 + value.length);
        this.uncheckedWriteTagLength(tag, value.length);
        this.uncheckedWrite(value, 0, value.length);
    }

    /**
     * write a tag and length header
     */
    public void write(int tag, int length)
    {
        this.ensureCapacity(this.position + 4);
        this.uncheckedWriteTagLength(tag, length);
    }

    /**
     * write a single byte
     */
    public void writeUInt8(int uint8)
    {
        this.ensureCapacity(this.position + 1);
        // Only the low 8 bits are kept.
        this.buffer[this.position] = (byte) uint8;
        this.position++;
    }

    /**
     * write ushort16bits
     */
    public void writeUInt16(int uint16)
    {
        this.ensureCapacity(this.position + 2);
        // Little-endian: 0x1234 is written as 34 12.
        this.buffer[this.position] = (byte) uint16;
        this.buffer[this.position + 1] = (byte) ((uint16 & 0xFF00) >> 8);
        this.position += 2;
    }

    /**
     * write a composite structure tag
     */
    public void writeComposite(int tag, @NonNull TLVBuilderRunnable nestedProcess) throws GeneralSecurityException
    {
        // write the tag
        this.write(new byte[]{(byte) ((tag) & 0xFF), (byte) ((tag & 0xFF00) >> 8)});
        // fold out space for composite tag length
        this.ensureCapacity(this.position + 2);
        // The length slot is filled after nestedProcess runs, because the nested size is only
        // known then. An offset is kept rather than the array, since nested writes may replace the
        // buffer.
        int strctLengthStartOffset = this.position;
        this.position += 2;
        // execute nested process
        nestedProcess.run();
        // store the size of the structsure
        int size = this.position - strctLengthStartOffset - 2;
        // Negative only if the nested process moved position back before the slot, as clear()
        // does.
        if (size < 0) throw new IndexOutOfBoundsException();
        this.buffer[strctLengthStartOffset] = (byte) (size & 0xFF);
        this.buffer[strctLengthStartOffset + 1] = (byte) ((size & 0xFF00) >> 8);
    }

    /**
     * write a BigInteger in 2's complement form, padded to numBytes length
     */
    public void writeBigInt(@NonNull byte[] bytes, int numBytes)
    {
        this.ensureCapacity(this.position + numBytes);
        // Longer input keeps its trailing numBytes bytes: {0x00, 0x8F} with numBytes 1 writes 8F.
        // Shorter input is left-padded with zeros: {0x05} with numBytes 3 writes 00 00 05.
        if (bytes.length > numBytes)
        {
            this.uncheckedWrite(bytes, bytes.length - numBytes, numBytes);
        }
        else
        {

            if (bytes.length < numBytes)
            {
                // we need to pad with 0's
                int padStart = this.position;
                this.position += numBytes - bytes.length;
                // Explicit zeroing is needed because clear() leaves earlier bytes in the buffer.
                Arrays.fill(this.buffer, padStart, this.position, (byte) 0);
            }
            this.uncheckedWrite(bytes, 0, bytes.length);
        }
    }

    /**
     * just reset position to 0
     */
    public void clear()
    {
        // Buffer contents and capacity are kept; later writes overwrite from the start.
        this.position = 0;
    }

    /**
     * check capacity and grow buffer where necessary
     */
    private void ensureCapacity(int minCapacity)
    {
        // overflow-conscious code
        if (minCapacity - this.buffer.length > 0)
        {
            // grow to the next power of 2 above the required capacity
            int newCapacity = Integer.highestOneBit(minCapacity) << 1;
            // check for overflow condition
            if (newCapacity < minCapacity) throw new OutOfMemoryError();
            // do the expansion
            this.buffer = Arrays.copyOf(this.buffer, newCapacity);
        }
    }

    /**
     * output a copy of the bytes written so far
     */
    @NonNull
    public byte[] toBytes()
    {
        // A copy up to position, so later writes or clear() do not change the returned array.
        return Arrays.copyOf(this.buffer, this.position);
    }

    public interface TLVBuilderRunnable
    {
        void run() throws GeneralSecurityException;
    }
}
