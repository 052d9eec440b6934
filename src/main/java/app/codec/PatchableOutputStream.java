package app.codec;

import java.io.ByteArrayOutputStream;

public class PatchableOutputStream extends ByteArrayOutputStream {
    
    public PatchableOutputStream() {
        super();
    }
    
    /**
     * Write over an already written section of the stream
     * @param offset is the index into the stream.
     * @param buffer holds the data to write into the stream.
     * @param length is the number of bytes to write. 
     */
    public void writeAt(int offset, byte[] buffer, int length) {
        final int remaining = this.count - length; 
        if (offset < 0 || offset > this.count || offset > remaining) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return;
        }
        System.arraycopy(buffer, 0, this.buf, offset, length);
    }

    @Override
    public final int size() {
        return count;
    }
}
