package cloud.ixmerio.sdk.common

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cloud.ixmerio.sdk.common.extension.toRandomString
import cloud.ixmerio.sdk.common.utils.IxmeRioJWT
import cloud.ixmerio.sdk.common.utils.IxmeRioPreferencesUtilImpl
import java.io.File
import java.util.concurrent.atomic.AtomicReference

@Keep
class IxmeRioCommon {
	companion object {

		// region - AtomicContext
		/**
		 * Returns the shared reference, not a copy. The auth setter needs a context in it before
		 * it can save ids.
		 */
		@JvmStatic
		val atomicContext = AtomicReference<Context?>(null)
		// endregion


		// region - User JWT
		private var ixmeRioCommonUser: IxmeRioCommonUser? = null
		// endregion


		// region - auth
		@Volatile
		internal var auth: IxmeRioCommonAuth? = null
			get() {
				// 값이 없으면 빈 IxmeRioCommonAuth 를 만들어 둔다
				if (field == null) {
					// Reads never return null: an empty object is created here without going
					// through the setter, so nothing is saved to preferences.
					field = IxmeRioCommonAuth()
				}
				return field
			}
			set(value) {
				// guestUid, ceId 는 preferences 에 저장된 값이 없을 때만 저장한다
				atomicContext.get()?.let { context ->
						val guestUid = value?.guestUid
						// Only the first guestUid is saved; later values change the field but not
						// the stored one. Without a context nothing is saved.
						if(guestUid != null && IxmeRioPreferencesUtilImpl(context).getGuestUid() == null) {
							IxmeRioPreferencesUtilImpl(context).setGuestUid(guestUid)
						}
				}
				atomicContext.get()?.let { context ->
					val ceId = value?.ceId
					// Same rule as guestUid: preferences keep the first ceId only.
					if(ceId != null && IxmeRioPreferencesUtilImpl(context).getCeId() == null) {
						IxmeRioPreferencesUtilImpl(context).setCeId(ceId)
					}
				}
				// Assigning null is allowed, but the next read replaces it with an empty object.
				field = value
			}

		@JvmStatic
		fun setAuth(auth: IxmeRioCommonAuth?) {
			this.auth = auth
		}

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체를
		 * IxmeRio 에서 가져오는 함수
		 * @return    IxmeRioCommonAuth 객체
		 */
		@JvmStatic
		fun getAuth(): IxmeRioCommonAuth? = auth


		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 userJWT 값을
		 * IxmeRio 에서 가져오는 함수
		 * @return    IxmeRioCommonAuth 객체의 설정 된 userJWT 값 (빈 값이면 null)
		 */
		@JvmStatic
		var authToken: String?
			get() = auth?.userJWT?.let { if(it.isNotEmpty()) auth?.userJWT else null}

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 userJWT 값을
		 * IxmeRio 에 설정하는 함수
		 */
			set(s) {
				// The getter never yields null, so copy always runs and the other fields are kept.
				auth = auth?.copy(userJWT = s)
			}

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 userId 값을
		 * IxmeRio 에서 가져오는 함수
		 * @return    IxmeRioCommonAuth 객체의 userId 값
		 */
		@JvmStatic
		val userId: String? get() = auth?.userId

		@JvmStatic
		fun isLoggedIn(): Boolean {
			// Logged in means userJWT is non-null and non-empty.
			return authToken != null
		}

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 guestUid 값을
		 * IxmeRio 에서 가져오는 함수 (userJWT 가 있으면 null)
		 * @return    IxmeRioCommonAuth 객체의 설정 된 guestUid 값
		 */
		@JvmStatic
		var guestUid: String?
			get() = auth?.guestUid?.let { if(authToken != null) null else auth?.guestUid }
			internal set(guestUid) {
				auth = auth?.copy(guestUid = guestUid)
			}

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 anonId 값을
		 * IxmeRio 에서 가져오는 함수
		 * @return    IxmeRioCommonAuth 객체의 anonId 값
		 */
		@JvmStatic
		var anonId: String?
			get() = auth?.anonId

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 anonId 값을
		 * IxmeRio 에 설정하는 함수
		 */
			set(anonId) {
				auth = auth?.copy(anonId = anonId)
			}

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 ceId 값을
		 * IxmeRio SDK 내에서 가져오는 함수
		 * @return    IxmeRioCommonAuth 객체의 ceId 값
		 */
		@JvmStatic
		var ceId: String?
			get() = auth?.ceId
			internal set(ceId) {
				auth = auth?.copy(ceId = ceId)
			}

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 accessKey 값을
		 * IxmeRio 에서 가져오는 함수
		 * @return    IxmeRioCommonAuth 객체의 accessKey 값
		 */
		@JvmStatic
		var accessKey: String?
			get() = auth?.accessKey

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 accessKey 값을
		 * IxmeRio 에 설정하는 함수
		 */
			set(accessKey) {
				auth = auth?.copy(accessKey = accessKey)
			}

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 utmSource 값을
		 * IxmeRio 에서 가져오는 함수
		 * @return    IxmeRioCommonAuth 객체의 utmSource 값
		 */
		@JvmStatic
		var utmSource: String?
			get() = auth?.utmSource

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 utmSource 값을
		 * IxmeRio 에 설정하는 함수
		 */
			set(utmSource) {
				auth = auth?.copy(utmSource = utmSource)
			}

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 utmMedium 값을
		 * IxmeRio 에서 가져오는 함수
		 * @return    IxmeRioCommonAuth 객체의 utmMedium 값
		 */
		@JvmStatic
		var utmMedium: String?
			get() = auth?.utmMedium

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 utmMedium 값을
		 * IxmeRio 에 설정하는 함수
		 */
			set(utmMedium) {
				auth = auth?.copy(utmMedium = utmMedium)
			}

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 utmCampaign 값을
		 * IxmeRio 에서 가져오는 함수
		 * @return    IxmeRioCommonAuth 객체의 utmCampaign 값
		 */
		@JvmStatic
		var utmCampaign: String?
			get() = auth?.utmCampaign

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 utmCampaign 값을
		 * IxmeRio 에 설정하는 함수
		 */
			set(utmCampaign) {
				auth = auth?.copy(utmCampaign = utmCampaign)
			}

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 utmContent 값을
		 * IxmeRio 에서 가져오는 함수
		 * @return    IxmeRioCommonAuth 객체의 utmContent 값
		 */
		@JvmStatic
		var utmContent: String?
			get() = auth?.utmContent

		/**
		 * IxmeRio 연동에 필요한 IxmeRioCommonAuth 객체 중 utmContent 값을
		 * IxmeRio 에 설정하는 함수
		 */
			set(utmContent) {
				auth = auth?.copy(utmContent = utmContent)
			}
		// endregion


		// region - Global User
		/**
		 * 설정 된 accessKey 로 IxmeRioCommonUser 를 설정하는 함수
		 * (accessKey 가 없으면 아무것도 하지 않음)
		 * @param    user 설정할 사용자, null 이면 사용자 정보를 지움
		 */
		@JvmStatic
		fun setUser(user: IxmeRioCommonUser?) {
			// With no accessKey this does nothing, and an existing user is not cleared either.
			IxmeRioCommon.accessKey?.let {
				IxmeRioCommon.setUser(it, user)
			}

		}

		/**
		 * IxmeRioCommonUser 로 userJWT 를 만들어 userId 와 함께 설정하는 함수
		 * @param    accessKey JWT 생성에 쓰이는 accessKey
		 * @param    user 설정할 사용자, null 이면 userJWT 와 userId 를 지움
		 */
		@JvmStatic
		fun setUser(accessKey : String, user: IxmeRioCommonUser?) {
			// A null user clears only userJWT and userId. guestUid, accessKey and the utm fields
			// stay.
			if(user == null) {
				auth = auth?.copy(userJWT = null, userId = null)
				ixmeRioCommonUser = null
				return
			}
			val jwt = IxmeRioJWT.make(accessKey, user)
			auth = auth?.copy(userJWT = jwt, userId = user.userId)
			ixmeRioCommonUser = user
		}
		// endregion


		// region - Internal Methods
		internal fun makeIxmerioCeId(): String {
			// Base-36 milliseconds followed by 16.toRandomString(). A millisecond value below 36^8
			// (about 2.8e12) gives 8 digits.
			val unixTimestampInB36 = System.currentTimeMillis().toString(36)
			return unixTimestampInB36 + 16.toRandomString()
		}

		@Volatile
		private var adId: String? = null

		internal fun setAdId(adId: String?) {
			this.adId = adId
		}

		internal fun getAdId(): String? = adId
		@JvmStatic
		val adIdentifier: String? get() = getAdId()
		// endregion


		// region - Utils
		fun makeIxmerioSeesionId(): String {
			val unixTimestampInB36 = System.currentTimeMillis().toString(36)
			// Base-36 milliseconds, a hyphen, then 8.toRandomString().
			return unixTimestampInB36 + "-" + 8.toRandomString()
		}

		@JvmStatic
		fun getCacheDirectory(context: Context): File {
			val rootCacheDirectory = File(context.cacheDir, "ixmerio")
			// The result is ignored. This returns false when the folder already exists.
			rootCacheDirectory.mkdir()
			return rootCacheDirectory
		}

		private fun getCacheDirectoryBytes(rootDirectory: File): Long {
			// listFiles gives null for a non-directory or an I/O error, which counts as 0 bytes.
			val files = rootDirectory.listFiles() ?: return 0L
			var total = 0L
			files.forEach {
				total += if (it.isDirectory) {
					getCacheDirectoryBytes(it)
				} else if (it.isFile) {
					it.length()
				} else {
					0L
				}
			}
			return total
		}

		@JvmStatic
		fun getCacheDirectoryBytes(context: Context): Long {
			val rootDirectory = IxmeRioCommon.getCacheDirectory(context)
			return getCacheDirectoryBytes(rootDirectory)
		}

		@JvmStatic
		fun deleteCacheFiles(parent: File): Boolean {
			// This removes parent as well. The result is false if any entry could not be deleted.
			return parent.deleteRecursively()
		}
		// endregion


		// region - Life Cycle
		@JvmStatic
		fun clearAuth(){
			ixmeRioCommonUser = null
			// userJWT and userId are cleared. Every other field stays.
			auth = auth?.copy(userJWT = null, userId = null)
		}

		@JvmStatic
		fun dispose() {
			clearAuth()
		}
		// endregion


		// region - Global Font Typeface

		@JvmStatic
		fun setTextTypeface(typeface: Typeface?) {
			// LiveData.setValue must be called on the main thread. A null typeface is passed on to
			// observers.
			privateTypefaceLiveData.value = typeface
		}

		fun getTypefaceLiveData(): LiveData<Typeface> {
			return privateTypefaceLiveData
		}

		/**
		 * There is no initial value, so observers receive nothing until a typeface is set.
		 */
		private val privateTypefaceLiveData = MutableLiveData<Typeface>()
		// endregion
	}
}
