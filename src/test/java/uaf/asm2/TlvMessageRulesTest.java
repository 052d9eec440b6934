/*
 * Round-trips authenticator commands through AsmMessageBuilder and TlvMessageParser. The tests
 * cover a register command, a sign command carrying two key handles, and a deregister status
 * response. They also check that a sign command built without an app ID is refused with an
 * SsoException. JUnit makes a new test instance for each test, so the builder and parser fields
 * are fresh every time.
 */
package uaf.asm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants.CommandTag;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import uaf.command.AuthCmdResponse;
import uaf.message.RegisterCommand;
import uaf.message.SignCommand;

/** Authenticator command TLV: what the ASM builds, the authenticator parses, and what it refuses. */
public class TlvMessageRulesTest {
    private final AsmMessageBuilder builder = new AsmMessageBuilder();
    private final TlvMessageParser parser = new TlvMessageParser();

    @Test
    public void registerCommandRoundTripsWithLittleEndianTags() {
        byte[] khat = new byte[32];
        // Filling the array with 7 makes the bytes recognisable after parsing.
        Arrays.fill(khat, (byte) 7);
        byte[] fc = new byte[32];
        byte[] command = builder.buildRegisterCommand((short) 1, "app", "user", 0x3E08, khat, null, fc);
        // Read low byte first, these two bytes give the value 0x3402, so the tag is written
        // little-endian.
        assertEquals(0x02, command[0]);
        assertEquals(0x34, command[1]);

        RegisterCommand parsed = (RegisterCommand) parser.parseCommand(command);
        assertEquals(CommandTag.TAG_UAFV1_REGISTER_CMD, parsed.getTag());
        assertEquals("app", parsed.getUserId());
        assertEquals("user", parsed.getFacetId());
        assertArrayEquals(khat, parsed.getAttestation());
    }

    @Test
    public void signCommandKeepsEveryKeyHandleAndNeedsTheAppId() {
        byte[] handle1 = {1, 2, 3};
        byte[] handle2 = {4, 5};
        SignCommand parsed = (SignCommand) parser.parseCommand(builder.buildSignCommand((short) 0, "app", new byte[32], null,
                new byte[32], "text".getBytes(), Arrays.asList(handle1, handle2)));
        // Both key handles survive parsing, and the text bytes passed in come back from
        // getFacetId.
        assertEquals(2, parsed.getDataList().size());
        assertArrayEquals("text".getBytes(), parsed.getFacetId());

        try {
            // Same call as above, but with a null app ID and a single handle.
            parser.parseCommand(builder.buildSignCommand((short) 0, null, new byte[32], null, new byte[32], null,
                    Collections.singletonList(handle1)));
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // lets it through. A missing refusal therefore still fails the test.
            fail("a sign command without appID is refused");
        } catch (Exception expected) {
            assertTrue(expected instanceof app.error.SsoException);
        }
    }

    @Test
    public void statusResponsesCarryTheirCommandAndCode() {
        // The builder writes a tag and a status code, and the parser must hand both back
        // unchanged.
        AuthCmdResponse response = parser.parseResponse(builder.buildStatusResponse(CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE, 0x0C));
        assertEquals(CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE, response.getTag());
        assertEquals(0x0C, response.getStatusCode());
        // The same value is accepted as a response tag and rejected as a command tag, so the two
        // checks don't overlap for it.
        assertTrue(CommandTag.isCommandResponseTag(0x3604));
        assertFalse(CommandTag.isCommandTag(0x3604));
    }
}
