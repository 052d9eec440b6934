package app.tcf;

import com.google.gson.annotations.SerializedName;

/** UAF / ASM extension {id, data, fail_if_unknown}. */
public class Extension2 {
    @SerializedName("id")
    private String id;
    @SerializedName("data")
    private String data;
    @SerializedName("fail_if_unknown")
    private Boolean failIfUnknown;

    public String getId() {
        return id;
    }

    public String getData() {
        return data;
    }
}
