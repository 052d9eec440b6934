package com.skplanet.fido.uaf.tidclient.operataion;

import android.content.Intent;

/** One FIDO client request started for a result; the caller hands the activity result back. */
public interface Operation {
    Operation setRequestCode(int requestCode);

    boolean execute();

    void setResult(int requestCode, int resultCode, Intent data);
}
