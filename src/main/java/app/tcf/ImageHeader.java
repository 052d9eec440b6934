/*
 * Fixed 15-byte binary header with seven fields: version (2 bytes), format (1), length (4), count
 * (2), start (2), end (2) and checksum (2). toBytes writes the fields in that order, and the
 * byte-array constructor reads them back in the same order and widths, so the two must change
 * together. The no-argument constructor leaves every field zero, to be filled through setters.
 */
package app.tcf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.codec.ByteUtil;

public class ImageHeader{

    private int version;
    private short format;
    private long length;
    private int count;
    private int start;
    private int end;
    private int checksum;

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public void setLength(long length) {
        this.length = length;
        return;
    }

    public void setFormat(short format) {
        this.format= format;
        return;
    }

    public int getVersion() {
        return this.version;
    }
    public void setVersion(int version) {
        this.version = version;
        return;
    }

    public void setCount(int count) {
        this.count = count;
        return;
    }

    public ImageHeader(){}


    /**
     * Each write keeps only the leading bytes of what ByteUtil returns for the field: two for the
     * short fields, one for format and four for length. The widths add up to 15 bytes.
     */
    public byte[] toBytes() {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write(ByteUtil.shortToBytes(this.version),0,2);
        bos.write(ByteUtil.shortToByte(this.format),0,1);
        bos.write(ByteUtil.longToBytes(this.length),0,4);
        bos.write(ByteUtil.shortToBytes(this.count),0,2);
        bos.write(ByteUtil.shortToBytes(this.start),0,2);
        bos.write(ByteUtil.shortToBytes(this.end),0,2);
        bos.write(ByteUtil.shortToBytes(this.checksum),0,2);
        return bos.toByteArray();

    }

    public int getCount() {

        return count;
    }

    public void setStart(int start) {

        this.start = start;
    }

    public int getStart() {

        return this.start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getEnd() {
        return this.end;
    }


    public long getLength() {

        return this.length;
    }


    /**
     * Bytes past the first 15 are ignored. If first holds fewer than 15, ByteArrayInputStream.read
     * copies only what remains; the rest of that buffer and every later buffer stay all zero
     * before conversion.
     */
    public ImageHeader(byte[] first){

        ByteArrayInputStream byte_inputStream = new ByteArrayInputStream(first);
        byte[] version = new byte[2];
        byte[] format = new byte[1];
        byte[] length = new byte[4];
        byte[] count = new byte[2];
        byte[] start = new byte[2];
        byte[] end = new byte[2];
        byte[] checksum = new byte[2];

        byte_inputStream.read(version,0,2);
        byte_inputStream.read(format,0,1);
        byte_inputStream.read(length,0,4);
        byte_inputStream.read(count,0,2);
        byte_inputStream.read(start,0,2);
        byte_inputStream.read(end,0,2);
        byte_inputStream.read(checksum,0,2);

        this.version      =  ByteUtil.bytesToInt(version);
        this.format       = ByteUtil.unsignedByteValue(format[0]);
        this.length       = ByteUtil.bytesToLong(length);
        this.count  = ByteUtil.bytesToInt(count);
        this.start   = ByteUtil.bytesToInt(start);
        this.end   = ByteUtil.bytesToInt(end);
        this.checksum   = ByteUtil.bytesToInt(checksum);


    }


}
