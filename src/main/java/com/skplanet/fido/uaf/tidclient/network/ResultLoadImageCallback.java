package com.skplanet.fido.uaf.tidclient.network;

import android.graphics.Bitmap;

/** Result of ServerConnection.loadUrlImage (called on its worker thread). */
public interface ResultLoadImageCallback {
    void onResponse(boolean ok, int code, Bitmap bitmap, Object tag);
}
