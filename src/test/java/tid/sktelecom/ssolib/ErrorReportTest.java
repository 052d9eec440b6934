/*
 * Reports a block-store failure through SsoErrorResult.ErrorReporter and checks the JSON body that
 * reaches the loopback server's log path. setUp points LoggerTransferTask at the server and sets
 * the static client id and app name that the report's sdkInfo carries. tearDown resets the host to
 * null and then stops the server.
 */
package tid.sktelecom.ssolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tid.sktelecom.ssolib.SsoTestSupport.await;

import com.google.gson.JsonObject;
import com.skt.tid.common.network.LoggerTransferTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** An error of the library reaches the event-log host: ErrorCode -> SsoErrorResult -> LogSender. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    private SignInServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = SsoTestSupport.startServer();
        // Set before report() runs, because the reporter posts to whatever host LoggerTransferTask
        // holds at that moment.
        LoggerTransferTask.setHostUrl(server.url());
        SSOInterface.clientId = "shop-client";
        SSOInterface.appName = RuntimeEnvironment.getApplication().getPackageName();
    }

    @After
    public void tearDown() {
        LoggerTransferTask.setHostUrl(null);
        server.stop();
    }

    @Test
    public void blockStoreFailure_isSentAsErrorList() throws Exception {
        // Reports COMMON_ERROR_BLOCK_PUT with the exception and the request data "put". The body
        // is expected to carry errorCode 1601, with the exception message inside errorContent.
        new SsoErrorResult.ErrorReporter(ErrorCode.COMMON_ERROR_BLOCK_PUT)
                .report(RuntimeEnvironment.getApplication(), new IllegalStateException("store down"), "put");

        // The post is asynchronous, so await keeps polling while the lambda returns null, that is,
        // until at least one call to LOG_PATH is recorded.
        List<SignInServerStandIn.Call> calls = await(() -> {
            List<SignInServerStandIn.Call> c = server.calls(LoggerTransferTask.LOG_PATH);
            return c.isEmpty() ? null : c;
        });
        JsonObject entry = calls.get(0).body.getAsJsonArray("errorList").get(0).getAsJsonObject();
        assertEquals("1601", entry.getAsJsonObject("error").get("errorCode").getAsString());
        assertEquals("shop-client", entry.getAsJsonObject("sdkInfo").get("clientId").getAsString());
        assertEquals("put", entry.getAsJsonObject("optional").get("requestData").getAsString());
        assertTrue(entry.getAsJsonObject("optional").get("errorContent").getAsString().contains("store down"));
        // The body must have no top-level id field; only the first errorList entry is checked for
        // content.
        assertTrue("ids stay local", !calls.get(0).body.has("id"));
    }
}
