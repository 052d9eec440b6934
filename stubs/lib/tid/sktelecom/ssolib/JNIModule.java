/*
 * Stand-in for the native library libSSO.so behind tid.sktelecom.ssolib.JNIModule (the original
 * class, which loads the library, stays in src/main/java and out of the build). Same members, pure
 * Java: the partner-app list is a setting (registerPartner), the caller check accepts a package
 * only when it is a registered partner whose signing-certificate SHA-256 matches the registered
 * one, and the IPC key is derived from the package name alone, so both sides of a sync agree.
 */
package tid.sktelecom.ssolib;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import app.security.DeviceUtils;

public class JNIModule {
	private static Context mContext = null;
	/** Partner package -> SHA-256 of its signing certificate. */
	private static final Map<String, byte[]> partners = new LinkedHashMap<String, byte[]>();
	private static final String KEY_SALT = "tid.sktelecom.ssolib.ipc";

	/** Setting: adds a partner app (package and the SHA-256 of its signing certificate). */
	public static synchronized void registerPartner(String packageName, byte[] signatureSha256) {
		partners.put(packageName, signatureSha256 == null ? null : signatureSha256.clone());
	}

	public static synchronized void clearPartners() {
		partners.clear();
	}

	public static int AuthCheck(Context context, String PackageName) {
		mContext = context;
		return AuthCheck(PackageName);
	}

	public static byte[] getFingerprint(String packageName) {
		return DeviceUtils.getPackageSignatureHash(mContext, packageName);
	}

	/** 1 for a registered partner whose signature matches, -1 otherwise. */
	private static synchronized int AuthCheck(String PackageName) {
		if (PackageName == null || !partners.containsKey(PackageName)) {
			return -1;
		}
		byte[] expected = partners.get(PackageName);
		byte[] actual = getFingerprint(PackageName);
		return expected != null && actual != null && Arrays.equals(expected, actual) ? 1 : -1;
	}

	public static String getBuildType() {
		return "release";
	}

	/** '|'-separated partner packages. */
	public static synchronized String getPackageList() {
		StringBuilder sb = new StringBuilder();
		for (String name : partners.keySet()) {
			if (sb.length() > 0) sb.append('|');
			sb.append(name);
		}
		return sb.toString();
	}

	/** A tag that changes whenever the partner list changes. */
	public static synchronized String getPackageListVersion() {
		return Integer.toHexString(getPackageList().hashCode());
	}

	public static synchronized String getPackageName(int nDownloadedPackageCnt) {
		int i = 0;
		for (String name : partners.keySet()) {
			if (i++ == nDownloadedPackageCnt) return name;
		}
		return null;
	}

	/** A 32-byte AES key that depends only on the package name. */
	public static byte[] getEncKey(String strBuildType) {
		try {
			return MessageDigest.getInstance("SHA-256")
					.digest((strBuildType + "#" + KEY_SALT).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}
}
