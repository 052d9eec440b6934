package app.codec;

import java.nio.ByteOrder;
import java.util.Stack;

/**
 * Provides API's needed to build/create a buffer with TLV formatted content.
 */
public class TlvBuilder {
    
    private PatchableOutputStream stream;
    private ByteOrder byteOrder;
    private byte[] placeholder;
    private Stack<Integer> openOffsets;
    
    /**
     * Constructor with enumeration specifying little endian or big endian byte order
     * @param byteOrder
     */
    public TlvBuilder(ByteOrder byteOrder) {
        this.stream = new PatchableOutputStream();
        this.placeholder = new byte[2]; 
        this.byteOrder = byteOrder;
        openOffsets = new Stack<Integer>();
    }
    
    /**
     * Converts a 16 bit integer into a 2 byte array 
     * @param value is a 16 bit integer
     * @return resulting converted value as a 2 element byte array
     */
    private byte[] encodeShort(int value) {
        byte[] data = new byte[2];

        if (ByteOrder.BIG_ENDIAN == byteOrder) {
            data[0] = (byte) (value >> 8);
            data[1] = (byte) value;
        } else { // Little endian
            data[0] = (byte) value;
            data[1] = (byte) (value >> 8);
        }
        return data;
    }
    
    private byte[] encodeLength(int length) {
        byte[] data = encodeShort(length);
        return data;
    }
  
    private byte[] encodeTag(int tag) {
        byte[] data = encodeShort(tag);
        return data;
    }
    
    /**
     * Adds a constructed tag with length zero.
     * @param tag is the unique identifier.
     * @return this instance of TlvBuilder
     */
    public TlvBuilder addTag(int tag) {
        if (65535 < tag) {
            throw new IllegalArgumentException("invalid paramters");
        }
        byte[] temp = encodeTag(tag);
        stream.write(temp, 0, 2);
        temp = encodeLength(0);
        stream.write(temp, 0, 2);
        
        return this;
    }
 
    /**
     * Adds a tagged element to the stream
     * @param tag is the unique identifier
     * @param data is a byte array specifying the value bytes associate with the tag
     * @return this instance of TlvBuilder
     */
    public TlvBuilder addTlv(int tag, byte[] data) {
        if (65535 < tag || null == data || 65535 < data.length) {
            throw new IllegalArgumentException("invalid paramters");
        }
        byte[] temp = encodeTag(tag);
        stream.write(temp, 0, 2);
        temp = encodeLength(data.length);
        stream.write(temp, 0, 2);
        stream.write(data, 0, data.length); 
        
        return this;
    }
    
    /**
     * Returns the accumulated contents of the builder.
     * @return the accumulated contents of the builder.
     */
    public byte[] build() {
        if (!openOffsets.isEmpty()) {
            throw new IllegalStateException();
        }
        byte[] rv = stream.toByteArray();
        // reset data for next invocation
        this.stream = new PatchableOutputStream(); 
        this.openOffsets = new Stack<Integer>();
        this.placeholder = new byte[2];
        return rv;
    }

    /**
     * Mark the end of a constructed tag
     * @return this instance of TlvBuilder
     */
    public TlvBuilder endConstructed() {
        if (openOffsets.isEmpty()) {
            throw new IllegalStateException();
        }
        int offset = openOffsets.pop();
        // Everything from the offset +2 to the end of the stream is the .value
        int length = stream.size() - offset - 2;
        if (65535 < length) {
            throw new IllegalArgumentException("exceeds max value size");
        }
        byte[] data = encodeLength(length);
        stream.writeAt(offset, data, 2);
        return this;
    }

    /**
     * Mark the beginning of a constructed tag
     * @param tag to be applied to all entries included under this TAG
     * @return this instance of TlvBuilder
     */
    public TlvBuilder beginConstructed(int tag) {
        byte[] temp = encodeTag(tag);
        stream.write(temp, 0, 2);
        
        openOffsets.push(stream.size());
        
        stream.write(placeholder, 0, 2);
        return this;
    }

    /**
     * Mark the beginning of a constructed tag
     * @param tag to be applied to all entries included under this TAG
     * @return this instance of TlvBuilder
     */
    public TlvBuilder beginConstructedChecked(int tag) {
        if (65535 < tag){
            throw new IllegalArgumentException("invalid parameters");
        }
        byte[] temp = encodeTag(tag);
        stream.write(temp, 0, 2);
        
        openOffsets.push(stream.size());
        
        stream.write(placeholder, 0, 2);
        return this;
    }

}
