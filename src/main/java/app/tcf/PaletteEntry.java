package app.tcf;

/**
 * One PNG palette entry of the transaction-confirmation display characteristics (rgbPaletteEntry:
 * r, g, b, each written as two bytes by PngCharacteristics).
 */
public class PaletteEntry {
    private int r;
    private int g;
    private int b;

    public PaletteEntry(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public int getRed() { return r; }

    public int getGreen() { return g; }

    public int getBlue() { return b; }
}
