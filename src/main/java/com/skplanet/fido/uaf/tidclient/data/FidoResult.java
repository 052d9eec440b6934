package com.skplanet.fido.uaf.tidclient.data;

/** The end of a FIDO process at the RP server: the location the page goes to next. */
public class FidoResult {
    private final String location;

    public FidoResult(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "FidoResult{location=" + location + "}";
    }
}
