/*
 * Declares native calls into the SSO library, loaded once at class initialisation, plus a Java
 * method returning a package signature hash.
 */
package tid.sktelecom.ssolib;

import android.content.Context;

import app.security.DeviceUtils;

public class JNIModule {
	private static Context mContext = null;
	static {
		System.loadLibrary("SSO");
	}

	/**
	 * Stores the context in the static field before the native check, so getFingerprint has a
	 * context after this call.
	 */
	public static int AuthCheck(Context context, String PackageName) {
		mContext = context;
		return AuthCheck(PackageName);
	}

	public static byte[] getFingerprint(String packageName) {
		return DeviceUtils.getPackageSignatureHash(mContext, packageName);
	}


	private static native int AuthCheck(String PackageName);

	public static native String getBuildType();	
	
	public static native String getPackageList();

	public static native String getPackageListVersion();	
	
	public static native String getPackageName(int nDownloadedPackageCnt);

	public static native byte[] getEncKey(String strBuildType);

}
