/*
 * Holds a frame of three byte arrays and converts it to and from a byte sequence. The first two
 * parts are written or read as they stand, and the third part is preceded by its length. Parts are
 * stored as given references, with no copying.
 */
package uaf.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.codec.ByteUtil;

public class PacketFrame {
    private byte[] firstPart;
    private byte[] secondPart;
    private byte[] thirdPart;
    public PacketFrame() {

    }

    public void setSecondPart(byte[] secondPart) {
        this.secondPart = secondPart;
    }

    /**
     * Concatenates firstPart, secondPart, the bytes ByteUtil.shortToByte gives for thirdPart's
     * length, and thirdPart, in that order. All three parts must be set first. Returns null if a
     * write throws IOException.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(firstPart);
            baos.write(secondPart);
            baos.write(ByteUtil.shortToByte((short) (thirdPart.length)));
            baos.write(thirdPart);
        } catch (IOException e) {
            return null;
        }
        return baos.toByteArray();
    }

    public void setThirdPart(byte[] thirdPart) {
        this.thirdPart = thirdPart;
    }

    public byte[] getSecondPart() {
        return secondPart;
    }

    public void setFirstPart(byte[] firstPart) {
        this.firstPart = firstPart;
    }

    public byte[] getThirdPart() {
        return thirdPart;
    }

    public byte[] getFirstPart() {
        return firstPart;
    }

    /**
     * Reads bitSize bytes into firstPart, bitSize more into secondPart, then one length byte and
     * that many bytes into thirdPart. For example, bitSize 2 with buffer {1,2,3,4,2,9,9} gives
     * {1,2}, {3,4} and {9,9}. If buffer runs short, read stops early and the unread tail of each
     * array stays zero.
     */
    public PacketFrame(byte[] buffer, int bitSize) {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        firstPart = new byte[bitSize];
        secondPart = new byte[bitSize];
        bais.read(firstPart, 0, bitSize);
        bais.read(secondPart, 0, bitSize);

        // the third part is prefixed by a single length byte
        byte[] l = new byte[1];
        bais.read(l, 0, 1);
        short length = ByteUtil.unsignedByteValue(l[0]);
        thirdPart = new byte[length];
        bais.read(thirdPart, 0, length);
    }
}
