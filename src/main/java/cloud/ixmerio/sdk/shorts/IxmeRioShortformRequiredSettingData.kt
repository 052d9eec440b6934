package cloud.ixmerio.sdk.shorts

import cloud.ixmerio.sdk.network.request.IxmeRioShortformTagSearchOperator

/** The filters a list view was set up with, handed on to the detail player a tap opens. */
open class IxmeRioShortformRequiredSettingData(
    open val shortsCollectionId: String?,
    open val tags: List<String>?,
    open val tagSearchOperator: IxmeRioShortformTagSearchOperator?,
    open val brands: List<String>?,
    open val skus: List<String>?
) {
    internal fun toLadingData(shortsId: String?, sessionId: String): IxmeRioShortformRequiredLandingData =
        IxmeRioShortformRequiredLandingData(
            sessionId,
            shortsId,
            shortsCollectionId,
            tags,
            tagSearchOperator,
            brands,
            skus
        )
}
