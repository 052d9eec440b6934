package cloud.ixmerio.sdk.network;

import cloud.ixmerio.sdk.common.IxmeRioCommonError;
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest;
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCreateResult;
import cloud.ixmerio.sdk.network.response.IxmeRioUploadAvailabilityData;
import cloud.ixmerio.sdk.network.response.IxmeRioUploadResult;

import kotlin.coroutines.Continuation;

/**
 * Suspend-style calls take a Continuation and return either the value or Kotlin's suspended
 * marker.
 */
public interface IxmeRioUploaderService {
    public Object checkForUploadAvailability(Continuation<? super IxmeRioUploadAvailabilityData> callback) throws IxmeRioCommonError;
    public Object createShortForm(IxmeRioShortformUploadRequest request, Continuation<? super IxmeRioShortformCreateResult> callback) throws IxmeRioCommonError;
    /**
     * init is the only plain call here and returns nothing.
     */
    public void init();
    public Object upload(String projectName, String fileName, String uploadUrl, String shortformSection, Continuation<? super IxmeRioUploadResult> continuation);
}
