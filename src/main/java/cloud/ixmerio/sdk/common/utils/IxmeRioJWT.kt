package cloud.ixmerio.sdk.common.utils

import android.util.Base64
import androidx.annotation.Keep
import cloud.ixmerio.sdk.common.IxmeRioCommon
import cloud.ixmerio.sdk.common.IxmeRioCommonError
import cloud.ixmerio.sdk.common.IxmeRioCommonErrorData
import cloud.ixmerio.sdk.common.IxmeRioCommonUser
import java.sql.Timestamp
import org.json.JSONObject

/**
 * JWT 생성 유틸리티 클래스.
 *
 * Access Key 기반의 JWT(JSON Web Token)를 생성하는 기능을 제공합니다.
 *
 * ## JWT 구조
 * JWT는 `Header.Payload.` 형식으로 구성되며, Signature 부분은 생략됩니다:
 * - **Header**: 토큰 타입(JWT)을 Base64URL로 인코딩
 * - **Payload**: 사용자 정보 및 클레임을 Base64URL로 인코딩
 *
 * ## 생성되는 Payload 필드
 * - `userId`: 사용자 고유 ID (필수)
 * - `userName`: 사용자 닉네임 (선택)
 * - `age`: 나이 (선택)
 * - `gender`: 성별 (선택)
 * - `userScore`: 사용자 점수 (선택)
 * - `accessKey`: 프로젝트 Access Key (필수)
 * - `iat`: 토큰 발행 시간 (자동 생성)
 * - 사용자 커스텀 필드 (선택)
 */
internal class IxmeRioJWT {

    /**
     * JWT Header 데이터 클래스.
     *
     * @property data 토큰 타입 등 헤더 필드 맵
     */
    @Keep
    data class Header (@JvmField val data : Map<String,Any?>)

    /**
     * JWT Payload 데이터 클래스.
     *
     * 사용자 정보, 타임스탬프, 커스텀 필드를 포함합니다.
     *
     * @property data 클레임 및 커스텀 필드 맵
     */
    @Keep
    data class Payload (@JvmField val data : Map<String,Any?>)

    companion object {

        /**
         * IxmeRioCommonUser 객체로부터 JWT 토큰을 생성합니다.
         *
         * 전역 설정된 Access Key를 사용합니다.
         *
         * @param userData 사용자 정보를 담은 [IxmeRioCommonUser] 객체
         * @return 생성된 JWT 토큰 문자열
         * @throws IxmeRioCommonError Access Key가 설정되지 않은 경우 [IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY]
         */
        @JvmStatic
        @Throws(IxmeRioCommonError::class)
        fun make(userData : IxmeRioCommonUser) : String {
            val accessKey = IxmeRioCommon.accessKey ?: throw IxmeRioCommonError(IxmeRioCommonErrorData.NOT_INITIALIZED_ACCESS_KEY)
            return make(accessKey, userData)
        }

        /**
         * 지정된 Access Key와 IxmeRioCommonUser로부터 JWT 토큰을 생성합니다.
         *
         * Header와 Payload를 Base64URL로 인코딩하여 Signature 없는 JWT를 생성합니다.
         *
         * @param accessKey 프로젝트 Access Key
         * @param userData 사용자 정보를 담은 [IxmeRioCommonUser] 객체
         * @return 생성된 JWT 토큰 문자열 (Header.Payload. 형식)
         */
        @JvmStatic
        fun make(accessKey : String,userData : IxmeRioCommonUser) : String {
            val payload = mutableMapOf<String,Any?>().apply {
                put("userId",userData.userId)
                userData.userName?.let {
                    put("userName",it)
                }
                userData.age?.let {
                    put("age",it)
                }
                userData.gender?.let {
                    put("gender",it.text)
                }
                userData.userScore?.let {
                    put("userScore",it)
                }
                put("accessKey",accessKey)
                putAll(userData.custom ?: emptyMap())
            }
            return make(Payload(payload))
        }

        /**
         * Header와 Payload로부터 JWT 토큰을 생성합니다.
         *
         * Header와 Payload를 각각 JSON으로 변환 후 패딩 없는 Base64URL로 인코딩합니다.
         * Payload에 `iat`(Issued At) 필드가 없으면 자동으로 현재 시간을 추가합니다.
         * Payload 필드는 TreeMap으로 정렬되어 일관된 순서를 유지합니다.
         *
         * @param header JWT 헤더 (예: `mapOf("typ" to "JWT")`)
         * @param payload JWT 페이로드 (인증 필드 및 커스텀 필드 포함)
         * @return 생성된 JWT 토큰 문자열 (Header.Payload. 형식, Signature 없음)
         */
        @JvmStatic
        internal fun make(header : Header,payload : Payload) : String {
            return StringBuilder().apply {
                append(
                    Base64.encodeToString(
                        JSONObject(header.data).toString().toByteArray(),
                        Base64.URL_SAFE or Base64.NO_WRAP
                    ).replace("=","")
                )
                append(".")
                append(
                    Base64.encodeToString(
                        JSONObject(
                            payload.data.toMutableMap().apply {
                                if (!containsKey("iat")) put(
                                    "iat",
                                    Timestamp(
                                        System.currentTimeMillis() / 1000
                                    ).time
                                )
                            }.toSortedMap()
                        ).toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP
                    ).replace("=","")
                )
                append(".")
            }.run { toString() }
        }

        /**
         * 기본 JWT 헤더(`{"typ":"JWT"}`)로 토큰을 생성합니다.
         *
         * @param payload JWT 페이로드
         * @return 생성된 JWT 토큰 문자열
         */
        @JvmStatic
        internal fun make(payload: Payload) : String {
            return make(Header(mapOf("typ" to "JWT")),payload)
        }
    }

}
