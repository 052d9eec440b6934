/*
 * Collects a provider's registered FIDO key entries and derives which of them are usable.
 * setKeyInformation appends to userData and marks success. updateAliveUser then filters userData
 * down to entries whose authenticator index matches a supported AAID, and isPossilbeUseFido
 * depends on that filtered list. Usernames are stored Base64-encoded and compared as SHA-256
 * Base64 hashes.
 */
package com.skplanet.fido.uaf.tidclient.data;

import android.text.TextUtils;

import fido.authenticator.AuthConstants;
import app.base.Encoding;

import java.util.ArrayList;
import java.util.List;

public class ProviderFidoData {
    private boolean success = false;
    private String sdkVersion = "";

    private ArrayList<ProviderAuthenticatorVo> userData = new ArrayList<ProviderAuthenticatorVo>();
    /**
     * Stays empty until updateAliveUser or setAliveUserData fills it, so isPossilbeUseFido is
     * false before then.
     */
    private ArrayList<ProviderAuthenticatorVo> aliveUserData = new ArrayList<ProviderAuthenticatorVo>();

    public ProviderFidoData() {
    }

    public ArrayList<ProviderAuthenticatorVo> getAliveUserData() {
        return aliveUserData;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public ArrayList<ProviderAuthenticatorVo> getUserData() {
        return userData;
    }

    public String getUserName(String hashedUserNalem) {
        if(getAliveUserData() == null) {
            return "";
        } else {
            for (int i = 0; i < getAliveUserData().size(); i++) {
                // The hash is taken over the stored Base64 text, and the decoded name is returned
                // on a match. No match returns "".
                if (TextUtils.equals(hashedUserNalem, Encoding.sha256Base64(getAliveUserData().get(i).getUserName()))) {
                    return Encoding.decodeBase64(getAliveUserData().get(i).getUserName());
                }
            }
        }
        return "";
    }

    public boolean isCheckSync(String userName, List<String> supportAAIDs){
        boolean returnValue = false;
        if(supportAAIDs == null || supportAAIDs.size() == 0)
            return returnValue;
        if(userData == null || userData.size() == 0)
            return returnValue;

        // Counts matching pairs of entry and AAID, not distinct AAIDs. With AAIDs [A, B] and two
        // matching entries for A but none for B, the count is 2, and the check passes.
        int ii = 0;
        for(int i = 0; i < userData.size(); i++) {
            for(int j = 0; j < supportAAIDs.size(); j++) {
                int authenticatorIndex = AuthConstants.getUserVerificationIndex(
                        AuthConstants.getAaidFromTag(supportAAIDs.get(j)));
                if(userData.get(i).getAuthenticatorIndex() == authenticatorIndex &&
                        TextUtils.equals(Encoding.sha256Base64(Encoding.decodeBase64(userData.get(i).getUserName())), userName)){
                    ii++;
                }
            }
        }
        // Passes only when the pair count equals the number of supported AAIDs. Null or empty
        // inputs give false.
        if(supportAAIDs.size() == ii)
            returnValue = true;

        return returnValue;

    }

    public boolean isPossilbeUseFido(){
        return success && aliveUserData.size() > 0;
    }

    public boolean isSuccess() {
        return success;
    }


    public void setAliveUserData(ArrayList<ProviderAuthenticatorVo> aliveUserData) {
        this.aliveUserData = aliveUserData;
    }

    public void setKeyInformation(ProviderAuthenticatorVo keyInformation) {
        // Any added entry marks the data as successful, even if success was set to false before.
        this.success = true;
        userData.add(keyInformation);
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("isSuccess : ").append(success).append(" / ");
        sb.append("userData : ").append(userData).append(" / ");
        sb.append(getSdkVersion());

        return sb.toString();
    }

    public boolean updateAliveUser(List<String> supportAAIDs) {
        // On these early returns aliveUserData is not cleared, so an earlier filtered list stays
        // in place.
        if(supportAAIDs == null)
            return false;
        if(supportAAIDs.size() == 0)
            return false;

        if(userData == null || userData.size() == 0)
            return false;

        aliveUserData.clear();


        // Entries are added grouped by AAID order. An entry can be added twice if two AAIDs map to
        // the same index.
        for (int j = 0; j < supportAAIDs.size(); j++) {
            int authenticatorIndex = AuthConstants.getUserVerificationIndex(
                    AuthConstants.getAaidFromTag(supportAAIDs.get(j)));
            for (int i = 0; i < userData.size(); i++) {
                if (userData.get(i).getAuthenticatorIndex() == authenticatorIndex){
                    aliveUserData.add(userData.get(i));
                }
            }
        }
        if(aliveUserData.size() > 0){
            return true;
        } else {
            return false;
        }
    }

    public ProviderFidoData(boolean result) {
        success = result;
    }
}
