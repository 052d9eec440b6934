package cloud.ixmerio.sdk.shorts

import androidx.annotation.Keep

/** Names of the messages sent to the host's own page (through connectBridgeInterface). */
@Keep
enum class IxmeRioShortformCustomerSendingMessage {
    ON_CHANGED_USER_AUTH_SDK,
    ON_CHANGED_SHORTFORM_DETAIL_PLAYER_SHOWN,
    REQUEST_SHORTFORM_PREVIEW,
    ON_CLICK_SHORTFORM_PREVIEW,
    ON_CLICK_SHORTFORM_PREVIEW_CLOSE,
    ON_SHORTFORM_PREVIEW_SHOWN,
    ON_SHORTFORM_PREVIEW_HIDDEN,
}

/** Names of the messages sent to the detail player page. */
@Keep
enum class IxmeRioShortformPlayerSendingMessage {
    SEND_CLIENT_VERSION,
    ON_CHANGED_SAFE_AREA,
    ON_CHANGED_SESSION_INFO,
    ON_CLICK_SYSTEM_BACK_BUTTON,
    ON_COMMENT_NATIVE_INPUT_SHOWN,
    ON_SHORTFORM_DETAIL_PAGE_ACTIVE,
    ON_SHORTFORM_DETAIL_PAGE_INACTIVE,
    ON_VIDEO_DURATION_CHANGED,
    ON_VIDEO_LOOPED,
    ON_VIDEO_MUTED,
    ON_VIDEO_PAUSED,
    ON_VIDEO_TIME_UPDATED,
    SEND_SHORTFORM_COMMENT_INPUT_VALUE,
    SET_COMMENT_INPUT_HEIGHT,
    SET_COMMENT_LIST_MARGIN_BOTTOM,
    SET_SHORTS_SINGLE_DETAIL_VIEW,
}

/** Commands sent to the YouTube wrapper page. */
@Keep
internal enum class IxmeRioShortformYoutubeSendingMessage {
    SDK_YTP_GET_CURRENT_TIME,
    SDK_YTP_GET_DURATION,
    SDK_YTP_GET_IS_MUTED,
    SDK_YTP_GET_PLAYER_STATE,
    SDK_YTP_PAUSE_VIDEO,
    SDK_YTP_PLAY_VIDEO,
    SDK_YTP_DESTROY_AND_RELOAD,
    SDK_YTP_SEEK_TO,
    SDK_YTP_MUTE,
    SDK_YTP_UNMUTE,
}

/** The `name` of the data the YouTube wrapper page sends back. */
@Keep
internal enum class IxmeRioShortformYoutubeEvent {
    SDK_YTP_ON_PLAYER_READY,
    SDK_YTP_ON_PLAYER_STATE_CHANGE,
    SDK_YTP_ON_ERROR,
    SDK_YTP_GET_DURATION,
    SDK_YTP_GET_CURRENT_TIME,
    SDK_YTP_GET_IS_MUTED,
    SDK_YTP_GET_PLAYER_STATE,
}

/** The outer event name of a message from the YouTube wrapper page. */
@Keep
enum class IxmeRioShortformEvent {
    SDK_YOUTUBE_PLAYER_SUPPORT,
}
