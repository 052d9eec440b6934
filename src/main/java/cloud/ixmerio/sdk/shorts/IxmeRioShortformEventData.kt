/*
 * Holds one nullable shorts event name, compared and copied by value.
 */
package cloud.ixmerio.sdk.shorts

data class IxmeRioShortformEventData constructor(
    val name: IxmeRioShortformEvent?
)
