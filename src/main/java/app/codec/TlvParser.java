/*
 * Splits a byte array into tag-length-value entries, reading each 2-byte tag and 2-byte length in
 * the constructor's byte order as unsigned values. parse walks the array header by header. When an
 * entry's tag shares no bits with tagMask, its value is copied and skipped. When the tag hits the
 * mask, the value stays null and its bytes are read as the following headers, so nested entries
 * land flat in the same list.
 */
package app.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class TlvParser {
    
    private ByteOrder byteOrder;
    
    /**
     * Its fields are filled only by readHeader; valueOffset is the index in the parsed array where
     * the value starts.
     */
    public class TlvHeader {

        private int tag;
        private int length;
        private int valueOffset;

        public int getTag() {
            return tag;
        }
        
        public int getLength() {
            return length;
        }

        public int getValueOffset() {
            return valueOffset;
        }
    }
    
    public class TlvEntry extends TlvHeader {

        private byte[] value;
        
        public byte[] getValue() {
            return value;
        }
    }
    
    public TlvParser(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }
    
    /**
     * Reads 4 bytes and advances the position past them; fewer than 4 remaining bytes throw
     * BufferUnderflowException.
     */
    private static void readHeader(ByteBuffer buf, TlvHeader entry) {
        entry.tag = ByteUtil.unsignedShort(buf.getShort());
        entry.length = ByteUtil.unsignedShort(buf.getShort());
        entry.valueOffset = buf.position();
    }

    /**
     * Parses a byte array and extracts the tagged info
     * @param tagMask is a mask to filter entries based on tag information.
     * @param dataBytes to be parsed
     * @return a list of TlvEntry
     */
    public List<TlvEntry> parse(int tagMask, byte[] dataBytes) {
        if (null == dataBytes || 0 == dataBytes.length){
            throw new IllegalArgumentException("dataBytes is null");
        }
        List<TlvEntry> entries = new ArrayList<TlvEntry>();
        ByteBuffer wrappedBuf = ByteBuffer.wrap(dataBytes);
        wrappedBuf.order(byteOrder);
        int length = dataBytes.length;
        while(wrappedBuf.position() < length) {
            TlvEntry entry = new TlvEntry();
            readHeader(wrappedBuf, entry);
            // With tagMask 0x8000, tag 0x0001 gives 0 and its value is consumed, while tag 0x8001
            // does not, so the next header is read right after its length field.
            if (0 == (entry.getTag() & tagMask)) {
                int len = entry.getLength();
                entry.value = new byte[len];
                // A length that runs past the end of the array makes arraycopy throw
                // IndexOutOfBoundsException.
                System.arraycopy(dataBytes, entry.getValueOffset(), entry.value, 0, len);
                ((Buffer) wrappedBuf).position(wrappedBuf.position() + len);
            }
            entries.add(entry);
        }
        return entries;
    }
}
