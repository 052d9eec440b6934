/*
 * Read-only Gson model of displayable content: the content string, its content type, and PNG
 * characteristics under the JSON key "tcDisplayPNGCharacteristics". Gson fills it by reflection
 * because there are no setters.
 */
package app.tcf;

import com.google.gson.annotations.SerializedName;

public class DisplayContent {
    @SerializedName("content")
    private String content;

    @SerializedName("contentType")
    private String contentType;

    @SerializedName("tcDisplayPNGCharacteristics")
    private PngCharacteristics characteristics;

    public String getContent() {
        return this.content;
    }

    public String getContentType() {
        return this.contentType;
    }

    public PngCharacteristics getCharacteristics() {
        return this.characteristics;
    }
}
