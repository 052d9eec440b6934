/*
 * Handles incoming push messages and token refreshes. Airbridge uninstall-tracking pushes are
 * dropped before the base service sees them, and each new token goes to both the base service and
 * Airbridge.
 */
package sk.com.talsavia;

import co.ab180.airbridge.Airbridge;

import com.google.firebase.messaging.RemoteMessage;
import com.tms.sdk.push.FcmMessageService;

public class BelrarelFCMPushService extends FcmMessageService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Airbridge 삭제 추적용 푸시는 처리하지 않음
        if (remoteMessage.getData().containsKey("airbridge-uninstall-tracking")) return;
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        Airbridge.registerPushToken(newToken);
    }
}
