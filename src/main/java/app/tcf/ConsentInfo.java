/*
 * Mutable holder for one consent record: a label, version, content type, description, lists of
 * names and codes, an ImageHeader and a list of PngCharacteristics. There is no logic. Each setter
 * stores the given reference and each getter returns it, so lists are shared with the caller
 * rather than copied, and later changes on either side show through. Unset object fields stay null
 * and version stays 0.
 */
package app.tcf;

import java.util.List;

public class ConsentInfo {
    private ImageHeader header;

    private String label;
    /**
     * Kept as a short, unlike ImageHeader, which holds its version as an int.
     */
    private short version;
    private String contentType;
    private List<String> names;
    private List<Integer> codes;
    private String description;
    private List<PngCharacteristics> characteristics;

    public String getLabel() {
        return this.label;
    }

    public void setHeader(ImageHeader header) {
        this.header = header;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCodes(List<Integer> codes) {
        this.codes = codes;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public List<Integer> getCodes() {
        return this.codes;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCharacteristics(List<PngCharacteristics> characteristics) {
        this.characteristics = characteristics;
    }

    public short getVersion() {
        return this.version;
    }

    public ImageHeader getHeader() {
        return this.header;
    }

    public List<String> getNames() {
        return this.names;
    }

    public String getDescription() {
        return this.description;
    }

    public List<PngCharacteristics> getCharacteristics() {
        return this.characteristics;
    }
}
