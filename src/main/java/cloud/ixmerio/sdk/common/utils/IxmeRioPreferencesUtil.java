/*
 * Contract for reading and writing two nullable string identifiers, the CeId and the GuestUid.
 */
package cloud.ixmerio.sdk.common.utils;

import org.jetbrains.annotations.Nullable;

public interface IxmeRioPreferencesUtil {
    @Nullable
    String getCeId();
    @Nullable
    String getGuestUid();
    void setCeId(@Nullable String ceId);
    void setGuestUid(@Nullable String guestUid);
}
