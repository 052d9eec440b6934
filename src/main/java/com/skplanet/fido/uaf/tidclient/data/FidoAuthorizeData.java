/*
 * Parses an authorization request JSON into its operation, app id, transaction id, a
 * space-separated AMR string and a list of username/display pairs. The AMR string is also split
 * into a mutable list that works as a queue: popArm takes from the front, getNextArm peeks by
 * index, and checkNextAmr tests for remaining entries. toJson writes the fields back in the same
 * key layout. It writes amr from amrType, so popping entries never changes the serialized value.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.skplanet.fido.uaf.tidclient.util.JsonUtils;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FidoAuthorizeData {

    private String operation = "";
    /**
     * Stays null when the constructor gets null data. By contrast, operation and amrType default
     * to "".
     */
    private String appId;
    private String transactionId;
    private String amrType = "";
    private List<Authenticator> authenticators = new ArrayList<Authenticator>();

    /**
     * Working copy of the AMR values. popArm removes entries from it, while amrType keeps the full
     * original string.
     */
    private ArrayList<String> amrList = new ArrayList<String>();

    /**
     * A non-static inner class, so new instances need an enclosing FidoAuthorizeData.
     */
    public class Authenticator {
        private String userName;
        private String display;

        public Authenticator(String userName, String display) {
            this.userName = userName;
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }

        public String getUserName() {
            return userName;
        }

        public void setDisplay(String display) {
            this.display = display;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }

    public FidoAuthorizeData(final String authData) {

        if (authData == null) {
            // Null input keeps the defaults: empty strings, null ids and empty lists.
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(authData);

            operation = JsonUtils.getString(jsonObject, "op");
            appId = JsonUtils.getString(jsonObject, "app_id");
            transactionId = JsonUtils.getString(jsonObject, "transaction_id");

            amrType = JsonUtils.getString(jsonObject, "amr");
            // Splitting on a single space turns "fp pin" into ["fp", "pin"]. An empty string gives
            // one empty entry, so checkNextAmr reports true once and popArm then returns "".
            amrList.addAll(Arrays.asList(amrType.split(" ")));

            JSONArray jsonArray = JsonUtils.getJsonArray(jsonObject, "authenticators");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                Authenticator authenticator = new Authenticator(JsonUtils.getString(jsonObject2, "username"),
                        JsonUtils.getString(jsonObject2, "display"));
                authenticators.add(authenticator);
            }
        } catch (JSONException e) {
            RpLog.logError("Json Parsing error : " + e.getMessage());
        }
    }

    public String getOp() {
        return operation;
    }

    public String getAppId() {
        return appId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getAmrType() {
        return amrType;
    }

    public String popArm() {
        if (amrList.size() == 0) {
            return "";
        } else {
            // Removes from the front so values come out in their original order. An empty list
            // returns "" rather than null.
            String popedArm = amrList.get(0);
            amrList.remove(0);
            return popedArm;
        }
    }

    public String getNextArm(int index) {
        // Reads without removing. The index counts from the current front, so it shifts after each
        // popArm.
        if (amrList.size() > index)
            return amrList.get(index);
        else
            return "";
    }

    public boolean checkNextAmr() {
        return amrList.size() > 0;
    }

    public List<Authenticator> getAuthenticators() {
        return authenticators;
    }

    public void setAmrType(String amrType) {
        this.amrType = amrType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAuthenticators(List<Authenticator> authenticators) {
        this.authenticators = authenticators;
    }

    public void setOp(String op) {
        this.operation = op;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getUserName() {
        if(authenticators == null || authenticators.size() == 0) {
            return "";
        }
        // Only the first authenticator's username is used. An empty or null list gives "".
        return authenticators.get(0).getUserName();
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op", operation);
            jsonObject.put("app_id", appId);
            jsonObject.put("transaction_id", transactionId);
            jsonObject.put("amr", amrType);

            // A null list from setAuthenticators leaves out the "authenticators" key.
            if (authenticators != null) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < authenticators.size(); i++) {
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("username", authenticators.get(i).getUserName());
                    jsonObject1.put("display", authenticators.get(i).getDisplay());
                    jsonArray.put(jsonObject1);
                }
                jsonObject.put("authenticators", jsonArray);
            }
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("op : ").append(operation).append("\n");
        builder.append("appId : ").append(appId).append("\n");
        builder.append("transactionId : ").append(transactionId).append("\n");
        builder.append("amrType : ").append(amrType).append("\n");
        builder.append("Authenticator : ").append(authenticators).append("\n");
        return builder.toString();
    }
}
