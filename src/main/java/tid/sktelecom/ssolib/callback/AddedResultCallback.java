/*
 * Wraps a login ResultCallback: the plain String result is merged into extraResult, and an account
 * list is attached under sso_login_id_list before onCompleted receives it. CallbackConfig, an
 * inner class, sets the context, request type and real-name flag on its enclosing callback.
 * Without a context only the merge happens. Accounts come from a server list already in
 * extraResult or from the local token database, and are filtered by real-name status and the
 * stored visible type.
 */
package tid.sktelecom.ssolib.callback;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.prefs.PrefsStore;
import app.security.SsoLog;

import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * 로그인 결과에 sso_login_id_list를 추가하여 onCompleted로 전달하는 resultCallback.
 */
public abstract class AddedResultCallback implements SSOInterface.ResultCallback {
    /**
     * Creating one needs an existing AddedResultCallback instance, whose fields it writes; it
     * keeps no state of its own.
     */
    public class CallbackConfig {
        public CallbackConfig(Context context, RequestType requestType, boolean isRealName) {
            mContext = context;
            AddedResultCallback.this.requestType = requestType;
            AddedResultCallback.this.isRealName = isRealName;

        }

        /**
         * Replaces extraResult outright, so it belongs before onResult; a null is tolerated there
         * and reset to an empty map.
         */
        public void setExtraResult(HashMap<String, Object> extraResult) {
            AddedResultCallback.this.extraResult = extraResult;
        }

    }

    public enum RequestType {
        SSO_LOGIN_ID_LIST, SERVER_SSO_LOGIN_ID_LIST
    }

    private final String SSO_LOGIN_ID_LIST = "sso_login_id_list";
    private final String SSO_LOGIN_ID = "sso_login_id";
    private final String SSO_REAL_YN = "sso_real_yn";
    boolean isRealName;
    RequestType requestType;
    Context mContext;
    /**
     * Holds the merged result passed to onCompleted; keys from result overwrite entries of the
     * same name.
     */
    HashMap<String, Object> extraResult = new HashMap<String, Object>();
    /**
     * Rebuilt on each onResult call that has a context.
     */
    private List<Map<String, String>> resultTokenList;

    /**
     * Appends, in list order, only the tokens whose real flag matches real_yn, ignoring case.
     */
    private void addAccount(List<SSOToken> serverList, String real_yn) {
        for (SSOToken ssoToken : serverList) {
            if (real_yn.equalsIgnoreCase(ssoToken.getRealYN())) {
                resultTokenList.add(addSSOToken(ssoToken));
            }
        }
    }

    private HashMap<String, String> addSSOToken(SSOToken token) {
        HashMap<String, String> addedToken = null;
        // Each account becomes a map with only the login id and real flag; a null token yields
        // null.
        if (token != null) {
            addedToken = new HashMap<String, String>();
            addedToken.put(SSO_LOGIN_ID, token.getLoginID());
            addedToken.put(SSO_REAL_YN, token.getRealYN());
            SsoLog.debugWithTag(SsoLog.getTag(), "sso_login_id:" + token.getLoginID() + ", real_name_yn:" + token.getRealYN());
        }
        return addedToken;
    }

    /**
     * 결과를 extraResult에 합치고, 실명 여부와 노출 타입에 따라 계정 목록을 만들어 전달한다.
     */
    @Override
    public void onResult(HashMap<String, String> result) {
        if (extraResult == null) {
            extraResult = new HashMap<String, Object>();
        }
        Iterator<String> it = result.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            extraResult.put(key, result.get(key));
        }

        // Without a context the list step is skipped and extraResult is delivered as merged.
        if (mContext != null) {
            resultTokenList = new ArrayList<Map<String, String>>();
            PrefsStore prefsStore_Cf = new PrefsStore(mContext);
            String visibleType = prefsStore_Cf.getDecrypted("PREF_VISIBLE_TYPE", "");
            List<SSOToken> serverList;
            // SERVER_SSO_LOGIN_ID_LIST expects a List of SSOToken already stored under
            // sso_login_id_list, for example through setExtraResult; any other type reads the
            // local token database.
            if (RequestType.SERVER_SSO_LOGIN_ID_LIST == requestType) {
                serverList = (List<SSOToken>) extraResult.get(SSO_LOGIN_ID_LIST);
            } else {
                serverList = SSOInterface.getDBHandler(mContext).getTokens();
            }
            if (serverList != null) {
                int cntY = 0;
                int cntN = 0;
                // Any flag other than Y, ignoring case, counts as N.
                for (int i = 0; i < serverList.size(); i++) {
                    if (serverList.get(i).getRealYN().equalsIgnoreCase("Y")) {
                        cntY++;
                    } else {
                        cntN++;
                    }
                }
                // When only one kind is present it is added whole, and in every branch Y entries
                // come before N entries in the output.
                if (cntY == 0 || cntN == 0) {
                    if (cntY > 0) {
                        addAccount(serverList, "Y");
                    }
                    if (cntN > 0) {
                        addAccount(serverList, "N");
                    }
                } else {
                    // Mixed lists are filtered only for real-name requests: S2 keeps both kinds,
                    // S1 keeps only Y, and any other visible type leaves the list empty. Example:
                    // 2 Y and 1 N with S1 give the two Y accounts.
                    if (isRealName) { // realname api 에서만 filter 적용
                        if (visibleType.equalsIgnoreCase("S2")) {
                            if (cntY > 0) {
                                addAccount(serverList, "Y");
                            }
                            if (cntN > 0) {
                                addAccount(serverList, "N");
                            }
                        } else if (visibleType.equalsIgnoreCase("S1")) {
                            if (cntY > 0) {
                                addAccount(serverList, "Y");
                            }
                        }
                    } else {
                        // Without the real-name flag a mixed list is returned whole, Y first.
                        if (cntY > 0) {
                            addAccount(serverList, "Y");
                        }
                        if (cntN > 0) {
                            addAccount(serverList, "N");
                        }
                    }
                }
                // The list of maps replaces any SSOToken list under the same key; when the source
                // list is null the key is left as it was.
                extraResult.put(SSO_LOGIN_ID_LIST, resultTokenList);
            }
        }
        // Called on every onResult, whether or not a list was built.
        onCompleted(extraResult);
    }

    public abstract void onCompleted(HashMap<String, Object> extraResult);
}
