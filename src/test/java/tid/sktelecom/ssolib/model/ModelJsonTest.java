/*
 * Checks how the request and reply models map onto the server's field names. SSORequest is checked
 * both as nested JSON and as a flat query string. The tests also cover its clone, its builder
 * copying a LoginWithWebviewParam, the parsing of SSOResponse and SSOExtendedResponse through
 * JsonUtil.fromJson2, and WebViewDefault turning a command name plus payload into a sub-webview
 * action. Each test builds its own objects, so the tests share no state.
 */
package tid.sktelecom.ssolib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.security.JsonUtil;

/** Request and reply shapes on the wire. */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {
    @Test
    public void request_jsonAndFlatQuery_useTheServersNames() {
        HashMap<String, String> oidc = new HashMap<>();
        oidc.put("client_id", "c1");
        SSORequest request = new SSORequest();
        request.setClientType("ANDROID");
        request.setOidc(oidc);
        request.getDeviceInfo().setDeviceId("d1");
        request.getBodyData().setServiceType("10");
        request.getBodyData().setSSOLoginID("id1");

        // In the JSON form the body fields sit in a nested body_data object under snake_case
        // names.
        String json = request.getJsonString();
        assertTrue(json, json.contains("\"body_data\":{"));
        assertTrue(json, json.contains("\"sso_login_id\":\"id1\""));
        assertTrue(json, json.contains("\"device_id\":\"d1\""));

        // In the flat query, the oidc map, device info and body fields all appear at one level.
        String query = request.getQueryString();
        for (String part : new String[]{"client_type=ANDROID", "client_id=c1", "device_id=d1", "service_type=10", "sso_login_id=id1"}) {
            // Wrapping both the query and the part in & matches whole key=value pairs only. For
            // example, client_id=c1 would not match inside client_id=c10 or xclient_id=c1.
            assertTrue(query, ("&" + query + "&").contains("&" + part + "&"));
        }
        // Fields never set, such as the session key, must not appear as empty pairs.
        assertTrue("unset fields are left out", !query.contains("session_key"));
    }

    @Test
    public void clone_keepsTheCopiesApart() {
        SSORequest request = new SSORequest();
        request.getBodyData().setServiceType("10");
        // Changing the copy's body data must leave the original at 10. That only holds if clone
        // gives the copy its own BodyData rather than sharing it.
        SSORequest copy = (SSORequest) request.clone();
        copy.getBodyData().setServiceType("11");
        assertEquals("10", request.getBodyData().getServiceType());
    }

    @Test
    public void builder_copiesTheParam_andDropsSessionsWhenNotNeeded() {
        LoginWithWebviewParam param = new LoginWithWebviewParam();
        param.setServiceType("11");
        param.setCode("enc-code");
        param.setSsoSessions("enc-sessions");
        param.setDontNeeedSessions(true);
        // The fourth constructor argument ends up as the body's unified device ID.
        SSORequest request = new SSORequest.SSORequestBuilder(new HashMap<>(), "null", "d1", "enc-dev", "app", param)
                .serviceType().setCode().ssoSessions().build();
        assertEquals("11", request.getBodyData().getServiceType());
        assertEquals("enc-code", request.getBodyData().getCode());
        assertEquals("enc-dev", request.getBodyData().getUnifiedDeviceId());
        assertNull(request.getBodyData().getSSOSessions());
    }

    @Test
    public void response_parsesTokenSetsAndLists() {
        // An empty error string and the nested token sets must parse without failing.
        SSOResponse response = JsonUtil.fromJson2("{\"error\":\"\",\"channel_data\":{\"sso_login_id\":\"id1\"},"
                + "\"visible_type\":\"S2\",\"validate_yn\":\"N\",\"sso_token_set\":{\"sso_token\":\"t\",\"sso_real_yn\":\"Y\"},"
                + "\"access_token_set\":{\"access_token\":\"a\"}}", SSOResponse.class);
        assertEquals("id1", response.getChannelData().get("sso_login_id"));
        assertEquals("S2", response.getVisibleType());
        assertEquals("N", response.getValidateYN());
        assertEquals("t", response.getSSOTokenSet().getSSOToken());
        assertEquals("Y", response.getSSOTokenSet().getSSORealYN());
        assertEquals("a", response.getAccessTokenSet().getAccessToken());

        SSOExtendedResponse list = JsonUtil.fromJson2("{\"validate_yn\":\"Y\",\"sso_token_set_list\":"
                + "[{\"sso_login_id\":\"id1\"},{\"sso_login_id\":\"id2\"}]}", SSOExtendedResponse.class);
        assertEquals("Y", list.getValidateYn());
        assertEquals("id2", list.getSsoTokenSetList().get(1).getSSOLoginID());
        // Input that isn't JSON gives null rather than throwing.
        assertNull("not JSON", JsonUtil.fromJson2("<html>", SSOResponse.class));
    }

    @Test
    public void webViewCommands_openAndClose() {
        // For the open command, the URL comes from the payload's url field.
        WebViewType open = new WebViewDefault("openWebview", "{\"url\":\"https://x.test/p\",\"title\":\"T\"}");
        assertEquals(WebViewType.SUB_WEBVIEW_TYPE.OPEN_SUB_WEBVIEW, open.getWebViewType());
        assertEquals("https://x.test/p", open.getAccountUrl());
        assertEquals(WebViewType.SUB_WEBVIEW_TYPE.CLOSE_SUB_WEBVIEW, new WebViewDefault("closeWebview", "closeWebview").getWebViewType());
    }
}
