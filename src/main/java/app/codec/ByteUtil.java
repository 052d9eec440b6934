/*
 * Static helpers convert between Java integers and byte arrays, reading and writing multi-byte
 * values least significant byte first and widening signed bytes, shorts and ints to their unsigned
 * values.
 */
package app.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

 public class ByteUtil {

        /**
         * Reads b little-endian: {0x01, 0x02} gives 0x0201 = 513, and an empty array gives 0.
         */
        public static int bytesToInt(byte[] b) {
            int result = 0;
            for (int i = 0; i < b.length; i++) {
                result |= (b[i] & 0xFF) << (i * 8);
            }
            return result;
        }
        
        /**
         * Splits value most significant byte first and then reassembles it little-endian, so the
         * byte order is reversed and the result is unsigned: 0x01020304 becomes 0x04030201.
         */
        public static long bigEndianIntToLong(int value) {
            byte[] bytes = new byte[4];
            bytes[0] = (byte) (value >> 24);
            bytes[1] = (byte) (value >> 16);
            bytes[2] = (byte) (value >> 8);
            bytes[3] = (byte) value;
            return bytesToLong(bytes);
        }

        public static long bytesToLong(byte[] b) {
            long result = 0;
            for (int i = 0; i < b.length; i++) {
                result |= (b[i] & 0xFFL) << (i * 8);
            }
            return result;
        }
        
 
        /**
         * Only the first byte is read, so byte order has no effect and its sign is kept; an empty
         * array throws BufferUnderflowException.
         */
        public static short readSignedByte(byte[] data) {
            ByteBuffer dbuf = ByteBuffer.wrap(data);
            dbuf.order(ByteOrder.LITTLE_ENDIAN);
            return (short) dbuf.get();
        }
        
        /**
         * Adding 256 maps negative bytes into 0..255: -1 gives 255, while 5 gives 261 % 256 = 5.
         */
        public static short unsignedByteValue(byte b) {
            return (short) ((b + 256) % 256); 
        }

        /**
         * Keeps only the low 32 bits of x, least significant byte first.
         */
        public static byte[] longToBytes(long x) {

            byte[] data = new byte[4];
            data[0] = (byte) (x & 0xFFL);
            data[1] = (byte) ((x >> 8) & 0xFFL);
            data[2] = (byte) ((x >> 16) & 0xFFL);
            data[3] = (byte) ((x >> 24) & 0xFFL);
            return data;
        }
        
        public static byte [ ] shortToByte(short b) {
            byte[] bytes = new byte[1];
            bytes[0] = (byte) (b & 0xff);
             return bytes;
       }
 
        public static int unsignedShort(short short1 ) {
            return short1 & 0xffff;
        }

       
        public static short unsignedByteAsShort(byte i) {
            return (short) (i & 0xFF);
        }
        
        public static byte[] shortToBytes(int i) {
          byte[] bytes = new byte[2];
          bytes[0] = (byte) (i & 0xff);
          bytes[1] = (byte) ((i >> 8) & 0xff);
          return bytes;
        }
        
        /**
         * The mask is 2 * Integer.MAX_VALUE + 1 = 0xFFFFFFFF, so -1 becomes 4294967295.
         */
        public static long unsignedIntToLong(int i) {
            return i & ((long)Integer.MAX_VALUE * 2L + 1L);
        }


}
