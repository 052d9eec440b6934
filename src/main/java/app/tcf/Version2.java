/*
 * Major and minor version pair that Gson maps to the JSON keys "major" and "minor". The fields are
 * boxed Shorts, so the getters return null if the pair was built with nulls; the setters take a
 * primitive short.
 */
package app.tcf;

import com.google.gson.annotations.SerializedName;

public class Version2 {

    public Version2(Short major, Short minor){
        this.major = major;
        this.minor = minor;
    }

    @SerializedName("major")
    private Short major;

    @SerializedName("minor")
    private Short minor;

    public Short getMajor() {
        return major;
    }

    public Short getMinor() {
        return minor;
    }

    public void setMajor(short major) {
        this.major = major;
    }

    public void setMinor(short minor) {
        this.minor = minor;
    }
}
