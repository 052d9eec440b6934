package cloud.ixmerio.sdk

import android.content.Context
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.extension.showShareDialog
import org.json.JSONObject

/**
 * The host app's callbacks from the player. Every method has a default (empty, but a share opens
 * the system share sheet), so a host overrides only what it handles.
 */
interface IxmeRioHandler {
    fun onReceivedCommand(context: Context, command: String, data: JSONObject) {}
    fun log(data: IxmeRioLog.Data) {}
    fun onChangedPlayerStatus(isPipMode: Boolean, playerLifecycle: IxmeRio.PlayerLifecycle) {}
    fun handleNavigation(context: Context, url: String) {}
    fun handleCustomAction(context: Context, id: String, type: String, payload: JSONObject, callback: IxmeRioHandlerCallback) {}
    fun handleCustomAction(context: Context, id: String, type: String, payload: String, callback: IxmeRioHandlerCallback) {}
    fun handleDownloadCoupon(context: Context, couponId: String, callback: IxmeRioHandlerCallback) {}
    fun onError(context: Context, code: String, message: String) {}
    fun onError(context: Context, error: IxmeRioCommonError) {}
    fun onChangeCampaignStatus(context: Context, campaignStatus: String) {}
    fun onCampaignInfo(campaignInfo: JSONObject) {}
    fun onSetUserName(jsonObject: JSONObject) {}
    fun handleShare(context: Context, data: IxmeRioPlayerShareData) { context.showShareDialog(data.url) }
}

/** How the host reports back the result of a coupon or custom action. */
interface IxmeRioHandlerCallback {
    fun complete() {}
    fun customActionResult(success: Boolean, message: String?, couponStatus: IxmeRio.CouponPopupStatus, alertType: IxmeRio.CouponPopupResultAlertType?) {}
    fun couponResult(success: Boolean, message: String?, resultCode: IxmeRio.CouponPopupStatus, alertType: IxmeRio.CouponPopupResultAlertType?) {}
}
