/*
 * Declares the suspend calls that check upload availability, create a shortform record and upload
 * an image and a video. Only the first two declare IxmeRioCommonError as checked for Java callers.
 */
package cloud.ixmerio.sdk.network

import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.network.request.IxmeRioShortformUploadRequest
import cloud.ixmerio.sdk.network.response.IxmeRioShortformCreateResult
import cloud.ixmerio.sdk.network.response.IxmeRioUploadAvailabilityData
import cloud.ixmerio.sdk.network.response.IxmeRioUploadResult

interface IxmeRioUploaderService {
    @Throws(IxmeRioCommonError::class)
    suspend fun checkForUploadAvailability(): IxmeRioUploadAvailabilityData
    @Throws(IxmeRioCommonError::class)
    suspend fun createShortForm(data: IxmeRioShortformUploadRequest?): IxmeRioShortformCreateResult
    /**
     * init is the only plain call here and returns nothing.
     */
    fun init()
    /**
     * Takes file paths and a session secret, not file contents, and declares no checked exception
     * for Java callers.
     */
    suspend fun upload(url: String, sessionSecret: String, imagePath: String, videoPath: String): IxmeRioUploadResult
}
