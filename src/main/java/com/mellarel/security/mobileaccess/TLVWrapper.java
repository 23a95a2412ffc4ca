/*
 * Represents one tag-length-value record: a 16-bit tag, a byte value, and the byte order used to
 * read and write them. A record is parsed from bytes laid out as tag, then a 16-bit length, then
 * that many value bytes. It can also be built from a tag and a value, or from child records whose
 * serialized forms are joined end to end. When a tag has bit 0x1000 set, get, getAll and the key
 * lookups parse its value into child records again on every call, and return the shared EMPTY
 * record when no child matches. serialize writes the same tag, length, value layout back out.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TLVWrapper
{
   @NonNull private static final Logger LOG = LoggerFactory.getLogger(TLVWrapper.class);
   /**
    * Shared result for lookups that find nothing. Its null value makes getValue return null and
    * serialize return an empty array.
    */
   @NonNull private static final TLVWrapper EMPTY = new TLVWrapper();

   private final short mTag;
   @Nullable private final byte[] mValue;
   @NonNull private final ByteOrder mByteOrder;

   private TLVWrapper()
   {
      mTag = 0;
      mValue = null;
      mByteOrder = ByteOrder.LITTLE_ENDIAN;
   }

   TLVWrapper(@NonNull final byte[] data)
         throws BufferUnderflowException, IndexOutOfBoundsException
   {
      mByteOrder = ByteOrder.LITTLE_ENDIAN;
      final ByteBuffer byteBuffer =
            ByteBuffer.wrap(data).order(mByteOrder);
      // Requires at least the four header bytes for the tag and the length.
      Util.Assert(byteBuffer.remaining() >= Short.BYTES  + Short.BYTES);
      mTag = byteBuffer.getShort();
      final short length = byteBuffer.getShort();
      // A length word with its top bit set reads as negative and makes this allocation throw. A
      // length larger than the bytes left makes the get below throw BufferUnderflowException.
      mValue = new byte[length];
      byteBuffer.get(mValue, 0, mValue.length);
   }

   /**
    * Constructor that wraps the byte[] in a byte buffer and then reads the first 2 bytes for the property identifier
    * and the 2nd 2 bytes are the length of the property value.  It then reads that many bytes for the property value,
    * or stores no value if the length is not positive.
    * @param data the serialized tag, length and value
    * @param byteOrder the byte ordering to use
    */
   public TLVWrapper(@NonNull final byte[] data, @NonNull final ByteOrder byteOrder)
   {
      mByteOrder = byteOrder;
      final ByteBuffer byteBuffer =
            ByteBuffer.wrap(data).order(mByteOrder);
      Util.Assert(byteBuffer.remaining() >= Short.BYTES  + Short.BYTES);
      mTag = byteBuffer.getShort();
      // Read into an int and tested for sign, so a zero or negative length leaves mValue null and
      // getLength returns 0.
      final int length = byteBuffer.getShort();
      if (length > 0)
      {
         mValue = new byte[length];
         byteBuffer.get(mValue, 0, mValue.length);
      }
      else
      {
         mValue = null;
      }
   }

   public TLVWrapper(final short tag, @NonNull final byte[] value, @NonNull final ByteOrder byteOrder)
   {
      mTag = tag;
      // The caller's array is kept without copying, so later changes to it show up in getValue and
      // serialize.
      mValue = value;
      mByteOrder = byteOrder;
   }

   public TLVWrapper(final short tag, final byte value, @NonNull final ByteOrder byteOrder)
   {
      mTag = tag;
      mValue = new byte[] { value};
      mByteOrder = byteOrder;
   }

   public TLVWrapper(final short tag, final byte value)
   {
      this(tag, value, ByteOrder.LITTLE_ENDIAN);
   }

   public TLVWrapper(final short tag, @NonNull final byte[] value)
   {
      this(tag, value, ByteOrder.LITTLE_ENDIAN);
   }

   /**
    * Used for composite tags: the value is the concatenation of the serialized children.
    */
   public TLVWrapper(final short tag, final TLVWrapper... values)
   {
      // The children keep their own byte orders, but the parent is always little-endian. For
      // example, two children with 1-byte values make a 10-byte value, since each one serializes
      // to 4 + 1 bytes.
      int size = 0;
      final byte[][] bytes = new byte[values.length][];
      for(int i = 0; i< values.length; ++i)
      {
         bytes[i] = values[i].serialize();
         size += bytes[i].length;
      }

      final ByteBuffer byteBuffer = ByteBuffer.allocate(size);
      for(final byte[] arr : bytes)
      {
         byteBuffer.put(arr);
      }

      mTag = tag;
      // allocate makes a heap buffer of exactly size bytes, so array() is the whole concatenation
      // with no spare room.
      mValue = byteBuffer.array();
      mByteOrder = ByteOrder.LITTLE_ENDIAN;
   }

   @Nullable
   public byte[] getValue()
   {
      return mValue;
   }

   public int getLength()
   {
      return mValue == null ? 0 : mValue.length;
   }

   public short getTag()
   {
      return mTag;
   }

   @Nullable
   public byte[] getValueForKey(short key)
   {
      // Looks only at direct children; a non-composite record or a missing tag yields null through
      // EMPTY.
      return get(key).getValue();
   }

   public byte getByteValueForKey(short key)
   {
      final byte [] value = getValueForKey(key);
      // Rejects a missing value and any value that is not exactly one byte, such as a two-byte
      // value.
      if(value == null || value.length != 1)
      {
         throw new FatalError("Requested a byte but found null or a byte array");
      }
      return value[0];
   }

   public String getUtf8StringValueForKey(short key)
   {
      final byte [] value = getValueForKey(key);
      if(value == null)
      {
         return null;
      }
      else
      {
         return new String(value, StandardCharsets.UTF_8);
      }
   }

   @NonNull
   public TLVWrapper get(short tagToSearch)
   {
      // findFirst stops the lazy iterator at the first match, so the bytes after it are not
      // parsed.
      return getTagStream(tagToSearch)
            .findFirst()
            .orElse(empty());
   }

   private Stream<TLVWrapper> getTagStream()
   {
      // Valueless records and non-composite tags have no children, so every lookup on them comes
      // back empty.
      if(mValue == null || !isCompositeTag(mTag))
      {
         return Stream.empty();
      }
      // Children are parsed in this wrapper's byte order, and each child keeps it.
      final ByteBuffer byteBuffer = ByteBuffer.wrap(mValue).order(mByteOrder);
      return Stream.of(new Iterator<TLVWrapper>()
      {
         @Override
         public boolean hasNext()
         {
            // Iteration ends only when the buffer is used up. One to three trailing bytes make a
            // getShort in next throw BufferUnderflowException.
            return byteBuffer.hasRemaining();
         }

         @Override
         public TLVWrapper next()
         {
            final short tag = byteBuffer.getShort();
            final short length = byteBuffer.getShort();
            // A negative length passes this check and then fails when the array is allocated.
            if(length > byteBuffer.remaining())
            {
               throw new FatalError("The length of the tag is more than what is remaining in the byte buffer");
            }
            final byte[] value = new byte[length];
            byteBuffer.get(value, 0, length);
            return new TLVWrapper(tag, value, mByteOrder);
         }
      });
   }

   private Stream<TLVWrapper> getTagStream(short tagToSearch)
   {
      return getTagStream()
            .filter(t->t.getTag() == tagToSearch);
   }

   @NonNull
   public List<TLVWrapper> getAll(short tagToSearch)
   {
      // Collects every direct child with the tag, in buffer order; nested composites are not
      // searched.
      return getTagStream(tagToSearch).collect(Collectors.toList());
   }

   @NonNull
   public byte[] serialize()
   {
      return serialize(mByteOrder);
   }

   @NonNull
   private byte[] serialize(@NonNull final ByteOrder byteOrder)
   {
      // A record without a value produces no bytes at all, not even a zero-length header, so such
      // a child disappears from a composite.
      if (mValue == null)
      {
         return new byte[0];
      }
      // The header length is the value length narrowed to 16 bits and written in the given byte
      // order.
      final short length = Integer.valueOf(mValue.length)
            .shortValue();
      Util.Assert(length < Short.MAX_VALUE);
      // The output is four header bytes plus the value; for example, a 3-byte value gives 7 bytes.
      return ByteBuffer.allocate(length + Short.BYTES + Short.BYTES).order(byteOrder)
            .putShort(mTag).putShort(length).put(mValue).array();
   }

   @NonNull
   public static TLVWrapper empty()
   {
      return EMPTY;
   }

   private static boolean isCompositeTag(short tag)
   {
      // For example, 0x1001 is composite and 0x0001 is not.
      return (tag & 0x1000) != 0;
   }
}
