package co.ab180.airbridge.internal;

import android.content.Intent;
import android.net.Uri;

import co.ab180.airbridge.AirbridgeCallback;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.Job;

public interface DeepLinkResolver {
    /**
     * Returns a Job for the asynchronous resolution and hands the result to the callback.
     */
    Job resolveUriAsync(Intent intent, AirbridgeCallback<Uri> callback);

    /**
     * Suspending variant that delivers the Uri through the continuation.
     */
    Object resolveUri(Intent intent, Continuation<? super Uri> continuation);
}
