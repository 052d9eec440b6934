/*
 * Fixed metadata for two authenticators, fingerprint and PIN, plus mappings between their AAIDs,
 * index numbers and short tags. Index 0 is fingerprint and 1 is PIN in getUserVerificationIndex,
 * getTagFromIndex and getAaidFromIndex, so those three must change together.
 */
package fido.authenticator;

import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import app.tcf.PngCharacteristics;

import java.util.ArrayList;
import java.util.List;

// "CD01#07D2" is the fingerprint AAID, "CD01#07D1" the PIN AAID
public final class AuthConstants {
    /**
     * One PNG description built when the class loads: 320 by 240 pixels, bit depth 16 and colour
     * type 2 (truecolour in PNG), with compression, filter and interlace all 0.
     */
    static public final List<PngCharacteristics> keyInfoList = new ArrayList<PngCharacteristics>() {{
        PngCharacteristics pngCharacteristics = new PngCharacteristics();
        pngCharacteristics.setWidth(Integer.valueOf(320).longValue());
        pngCharacteristics.setHeight(Integer.valueOf(240).longValue());
        pngCharacteristics.setBitDepth(Integer.valueOf(16).shortValue());
        pngCharacteristics.setColorType((short) 2);
        pngCharacteristics.setCompression((short) 0);
        pngCharacteristics.setFilter((short) 0);
        pngCharacteristics.setInterlace((short) 0);
        add(pngCharacteristics);
    }};

    static public final CommonConstants.AuthenticationAlgorithm authAlgorithm = CommonConstants.AuthenticationAlgorithm.UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER;
    static public final List<Integer> attestationTags = new ArrayList<Integer>() {{
        add(CommonConstants.UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE.getValue());
    }};
    /**
     * Declared after authAlgorithm, so static initialisation order gives it a value; moving it
     * above would pass null.
     */
    static public final String hashAlgorithm = CommonConstants.AuthenticationAlgorithm.getHashAlgorithm(authAlgorithm);
    static public final CommonConstants.PubKeyRepresentationFormat pubKeyFormat = CommonConstants.PubKeyRepresentationFormat.UAF_ALG_KEY_ECC_X962_DER;

    /**
     * Unknown or null AAIDs give -1.
     */
    public static int getUserVerificationIndex(String aaid) {
        if (TextUtils.equals(aaid, "CD01#07D2")) {
            return 0;
        } else if (TextUtils.equals(aaid, "CD01#07D1")) {
            return 1;
        }
        return -1;
    }

    public static String getAaidFromTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return "";
        }
        // The comparison ignores case, so "pin", "Fpt" and "BIO-FPT" all match; anything else
        // gives "".
        if (TextUtils.equals(tag.toUpperCase(), "PIN")) {
            return "CD01#07D1";
        } else if (TextUtils.equals(tag.toUpperCase(), "FPT")
                || TextUtils.equals(tag.toLowerCase(), "bio-fpt")) {
            return "CD01#07D2";
        }
        return "";
    }

    public static String getTagFromIndex(int index) {
        switch (index) {
            case 0:
                return "FPT";
            case 1:
                return "PIN";
            default:
                return "";
        }
    }

    public static String getAaidFromIndex(int index) {
        switch (index) {
            case 0:
                return "CD01#07D2";
            case 1:
                return "CD01#07D1";
            default:
                return "";
        }
    }
}
