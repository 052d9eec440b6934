/*
 * Keeps the results of ASM discovery in memory: one AuthSession per ASM index, the requesters
 * still waiting for replies keyed by request index, and grouped lists of requesters and
 * authenticator infos. The two find methods walk every session and match authenticators to app
 * registrations through the authenticator index. They write key IDs into the AuthenticatorInfo
 * objects the sessions return. getAuthenticators builds transport Authenticator objects from the
 * same flattened list that getAuthenticatorInfos returns, and clear() empties every container,
 * inner lists included.
 */
package fido.asm;

import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMRequester;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AppRegistration;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.Authenticator;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import util.IntentLogger;
import fido.session.AuthSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class AsmInfoStore {

    private String tag = IntentLogger.getTag(AsmInfoStore.class);

    public Map<Integer, AuthSession> asmInfoByIndex = null;
    /**
     * Keyed by the index a request's execute() returned. The response handler removes entries as
     * replies arrive, so the size of this map is the number of requests still outstanding.
     */
    public Map<Integer, ASMRequester> requestersByIndex = null;

    /**
     * Not assigned in this class, so clear() tests it for null.
     */
    public List<ArrayList<ASMRequester>> requesterLists;
    public List<ArrayList<AuthenticatorInfo>> authenticatorInfoLists;

    public int requestCount = 0;

    /**
     * Both maps are ConcurrentHashMaps, so the find methods can iterate them without a null check.
     * The two list fields stay null.
     */
    public AsmInfoStore(){
        asmInfoByIndex = new ConcurrentHashMap<>();

        if (requestersByIndex != null){
            requestersByIndex.clear();
        }else{
            requestersByIndex = new ConcurrentHashMap<>();
        }
    }

    /* return AuthenticatorInfo which has 1) the same aaid and 2) the same appId */
    public AuthenticatorInfo findAuthenticator(String appId, String aaid){
        for (Map.Entry<Integer, AuthSession> entry : asmInfoByIndex.entrySet()){
            AuthSession authSession = entry.getValue();
            Map<Integer, List<AppRegistration>> regMap = authSession.getRegistrations();
            List<AuthenticatorInfo> authList = authSession.getAuthenticators();

            for (AuthenticatorInfo authenticatorInfo : authList){
                if (authenticatorInfo.getAaid().equals(aaid)){
                    // The short authenticator index is cast to int so it boxes to an Integer and
                    // matches the map's Integer keys; a Short key would never equal one.
                    List<AppRegistration> appRegList = regMap.get((int)authenticatorInfo.getAuthenticatorIndex());

                    if (appRegList != null){
                        for (AppRegistration appReg : appRegList){

                            // The first registration whose app ID matches wins, and its key IDs
                            // are written onto the session's AuthenticatorInfo before it is
                            // returned. ConcurrentHashMap has no fixed iteration order, so if
                            // several sessions hold the same AAID and app ID, which one answers is
                            // not fixed.
                            if (appReg.getAppID().equals(appId)){
                                authenticatorInfo.setKeyIDs(appReg.getKeyIDs());
                                return authenticatorInfo;
                            }
                        }
                    }
                }
            }
        }

        // Reached when no authenticator has both the AAID and a registration for appId, including
        // when the store is empty.
        return null;
    }

    /* return AuthenticatorInfos which have the same appId */
    public List<AuthenticatorInfo> findAuthenticatorsForApp(String appId){
        List<AuthenticatorInfo> aiList = new ArrayList<>();

        for (Map.Entry<Integer, AuthSession> entry : asmInfoByIndex.entrySet()){
            AuthSession authSession = entry.getValue();
            Map<Integer, List<AppRegistration>> regMap = authSession.getRegistrations();
            List<AuthenticatorInfo> authenticatorList = authSession.getAuthenticators();

            // Every authenticator is added whether or not it matches appId. Only matching ones get
            // key IDs set; the others keep whatever key IDs they already carried. If several
            // registrations match, the last one's key IDs remain.
            for (AuthenticatorInfo authenticatorInfo : authenticatorList){
                List<AppRegistration> appRegList = regMap.get((int)authenticatorInfo.getAuthenticatorIndex());
                if (appRegList != null){
                    for (AppRegistration appReg : appRegList){

                        if (appReg.getAppID().equals(appId)){
                            authenticatorInfo.setKeyIDs(appReg.getKeyIDs()); /* add kid to authenticatorInfo */
                        }
                    }
                }

                aiList.add(authenticatorInfo);
            }
        }

        return aiList;
    }

    public void clear(){
        if (asmInfoByIndex != null) {
            RpLog.logChunked(tag, "!!! ASM INFO clser (2) : " + asmInfoByIndex);
            asmInfoByIndex.clear();
        }

        if(requestersByIndex != null){
            requestersByIndex.clear();
        }

        // Inner lists are emptied before the outer list, so any other holder of one of those
        // ArrayList references also sees it empty.
        if(authenticatorInfoLists != null){
            for (ArrayList<AuthenticatorInfo> list : authenticatorInfoLists){
                if(list != null) list.clear();
            }
            authenticatorInfoLists.clear();
        }

        if(requesterLists != null){
            for (ArrayList<ASMRequester> list : requesterLists){
                list.clear();
            }
            requesterLists.clear();
        }
    }

    /* get all authenticator infos */
    public List<AuthenticatorInfo> getAuthenticatorInfos(){
        List<AuthenticatorInfo> aiList = new ArrayList<>();

        for (Map.Entry<Integer, AuthSession> entry : asmInfoByIndex.entrySet()){
            AuthSession authSession = entry.getValue();
            List<AuthenticatorInfo> curAiList = authSession.getAuthenticators();

            // addAll puts the same AuthenticatorInfo references into the result, so key IDs set by
            // the find methods show through. The result is empty when there are no sessions.
            aiList.addAll(curAiList);
        }

        return aiList;
    }

    public List<Authenticator> getAuthenticators(){
        List<AuthenticatorInfo> authList = getAuthenticatorInfos();
        // Each entry copies the info's fields one by one and keeps the order of
        // getAuthenticatorInfos. Key IDs and the authenticator index are not carried over, and the
        // ASM versions fill the supported UAF versions.
        List<Authenticator> authenticators = new Vector<Authenticator>();
        for (AuthenticatorInfo ai : authList){
            Authenticator authenticator = new Authenticator();

            authenticator.setAaid(ai.getAaid());
            authenticator.setAssertionScheme(ai.getAssertionScheme());
            authenticator.setAttachmentHint(ai.getAttachmentHint());
            authenticator.setAttestationTypes(ai.getAttestationTypes());
            authenticator.setAuthenticationAlgorithm(ai.getAuthenticationAlgorithm());
            authenticator.setDescription(ai.getDescription());
            authenticator.setIcon(ai.getIcon());
            authenticator.setIsSecondFactorOnly(ai.isSecondFactorOnly());
            authenticator.setKeyProtection(ai.getKeyProtection());
            authenticator.setMatcherProtection(ai.getMatcherProtection());
            authenticator.setSupportedExtensionIDs(ai.getSupportedExtensionIDs());
            authenticator.setSupportedUAFVersions(ai.getAsmVersions());
            authenticator.setTcDisplay(ai.getTcDisplay());
            authenticator.setTcDisplayContentType(ai.getTcDisplayContentType());
            authenticator.setTcDisplayPNGCharacteristics(ai.getTcDisplayPNGCharacteristics());
            authenticator.setTitle(ai.getTitle());
            authenticator.setUserVerification(ai.getUserVerification());

            authenticators.add(authenticator);
        }

        return authenticators;
    }
}
