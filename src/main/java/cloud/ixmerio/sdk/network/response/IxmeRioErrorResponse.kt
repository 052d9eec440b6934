package cloud.ixmerio.sdk.network.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * API 오류 응답을 표현하는 데이터 클래스.
 *
 * 서버에서 반환된 오류 응답 본문을 역직렬화할 때 사용한다.
 * 상태 코드와 오류 메시지를 포함한다.
 *
 * @property code API 상태 코드 (_s 필드)
 * @property _e API 에러 메시지 (_e 필드, 대체 필드명)
 * @property _errorMessage API 에러 메시지 (message 필드, 기본 필드명)
 * @property message 실제 에러 메시지 (_e 가 있으면 _e, 없으면 _errorMessage)
 */
@Keep
data class IxmeRioErrorResponse(
    @SerializedName("_s")
    val code: Int,
    @SerializedName("_e")
    private val _e: String?,
    @SerializedName("message")
    private val _errorMessage: String?

) {
    /**
     * Only a null _e falls back to message; an empty _e is still returned. Null when both are
     * absent.
     */
    val message: String?
        get() {
            return _e ?: _errorMessage
        }
}
