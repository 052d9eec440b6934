/*
 * PNG image characteristics with both a binary form and a Gson form: width, height, five one-byte
 * fields (bit depth, color type, compression, filter, interlace) and an optional palette under the
 * JSON key "plte". The byte-array constructor parses two 4-byte ints, then five single bytes, then
 * 6-byte palette entries. toBytes writes the same fields in the same order, so both must change
 * together.
 */
package app.tcf;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.codec.ByteUtil;

public class PngCharacteristics {
    public PngCharacteristics(){}

    @SerializedName("width")
    private long width;

    @SerializedName("height")
    private long height;

    @SerializedName("bitDepth")
    private short bitDepth;

    @SerializedName("colorType")
    private short colorType;

    @SerializedName("compression")
    private short compression;

    @SerializedName("filter")
    private short filter;

    @SerializedName("interlace")
    private short interlace;

    @SerializedName("plte")
    private List<PaletteEntry> palette;

    public void setHeight(long height) {
        this.height = height;
    }
    public void setBitDepth(short bitDepth) {
        this.bitDepth = bitDepth;
    }

    /**
     * A null palette writes no palette bytes at all. The IOException catch is needed because
     * OutputStream.write(byte[]) declares it, and on that path the method returns null.
     */
    public byte[] toBytes() {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            bos.write(ByteUtil.longToBytes(this.width));
            bos.write(ByteUtil.longToBytes(this.height));
            bos.write(ByteUtil.shortToByte(this.bitDepth));
            bos.write(ByteUtil.shortToByte(this.colorType));
            bos.write(ByteUtil.shortToByte(this.compression));
            bos.write(ByteUtil.shortToByte(this.filter));
            bos.write(ByteUtil.shortToByte(this.interlace));
            if(this.palette != null ) {
                for (PaletteEntry val : this.palette) {
                    bos.write(ByteUtil.shortToBytes(val.getRed()));
                    bos.write(ByteUtil.shortToBytes(val.getGreen()));
                    bos.write(ByteUtil.shortToBytes(val.getBlue()));
                }
            }
            return bos.toByteArray();
        } catch (IOException e) {

            return null;
        }

    }

    public long getWidth() {
        return this.width;
    }

    public void setWidth(long width){
        this.width = width;
    }
    public void setColorType(short colorType){
        this.colorType = colorType;
    }
    public void setCompression(short compression){
        this.compression = compression;
    }
    public void setFilter(short filter){
        this.filter = filter;
    }
    public void setInterlace(short interlace){
        this.interlace = interlace;
    }

    /**
     * The fixed part takes 13 bytes. ByteBuffer.wrap reads big-endian: getInt consumes 4 bytes
     * each for width and height, and get consumes one byte for each of the five single-byte
     * fields. An input shorter than 13 bytes makes a read throw BufferUnderflowException.
     */
    public PngCharacteristics(byte[] second) {

        ByteBuffer buffer = ByteBuffer.wrap(second);

        this.width = ByteUtil.bigEndianIntToLong(buffer.getInt());
        this.height = ByteUtil.bigEndianIntToLong(buffer.getInt());
        this.bitDepth = ByteUtil.unsignedByteValue(buffer.get());
        this.colorType = ByteUtil.unsignedByteValue(buffer.get());
        this.compression = ByteUtil.unsignedByteValue(buffer.get());
        this.filter = ByteUtil.unsignedByteValue(buffer.get());
        this.interlace = ByteUtil.unsignedByteValue(buffer.get());

        // Every further 6 bytes form one palette entry of three 2-byte values: red, green and
        // blue. For example, 19 bytes are 13 + 6, which gives one entry, while exactly 13 bytes
        // leave palette null. A remainder that is not a multiple of 6 makes a get throw
        // BufferUnderflowException.
        while(buffer.position() < second.length) {

            int r = ByteUtil.bytesToInt(new byte[]{buffer.get(), buffer.get()});
            int g = ByteUtil.bytesToInt(new byte[]{buffer.get(), buffer.get()});
            int b = ByteUtil.bytesToInt(new byte[]{buffer.get(), buffer.get()});
            PaletteEntry value = new PaletteEntry(r,g,b);
            // the palette list only exists once there is an entry to hold
            if (palette == null) {
                palette = new ArrayList<>();
            }
            palette.add(value);

        }
    }
}
