/*
 * Runs PhoneNumberFunctions against the in-memory server: an SMS is posted to a number id, getOTP
 * extracts a code from its message text, and the number is then released.
 */
package com.draralio.customfunc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.draralio.common.exception.MessageTimeOutException;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PhoneNumberFunctionsTest extends WithAgentServer {

    private final PhoneNumberFunctions phone = new PhoneNumberFunctions();

    @BeforeEach
    void handOn() {
        phone.setBaseUrl(server.getUrl() + "/api/agents/phone_numbers");
        phone.setJwtApiKey("key");
        phone.setSleepTime(5);
        phone.setMaxTries(1);
    }

    @Test
    void otpFromTheLatestSmsThenTheNumberIsReleased() throws Exception {
        send("POST", "/api/agents/phone_numbers/1/messages", Map.of("message", "Code 482913, ref AB-77"));
        // With no regex the six digits are taken, not the AB-77 reference.
        assertEquals("482913", phone.getOTP(null, 1, null));
        assertEquals("AVAILABLE", server.statuses.get("phone_numbers/1"));
        assertThrows(MessageTimeOutException.class, () -> phone.getLatestMessage(1, 0));

        // The release emptied the server's inbox for this number, so the same SMS is posted again
        // before the second getOTP.
        send("POST", "/api/agents/phone_numbers/1/messages", Map.of("message", "Code 482913, ref AB-77"));
        assertEquals("AB-77", phone.getOTP("[A-Z]{2}-\\d+", 1, null));
    }

    @Test
    void noSmsWithinTheTriesTimesOutAndReleasesTheNumber() throws Exception {
        assertThrows(MessageTimeOutException.class, () -> phone.getOTP(null, 9, null));
        assertEquals("AVAILABLE", server.statuses.get("phone_numbers/9"));

        // A message that is an object instead of a string also ends in a timeout, and the number
        // is still released.
        send("POST", "/api/agents/phone_numbers/7/messages", Map.of("message", Map.of("text", "Code 482913")));
        assertThrows(MessageTimeOutException.class, () -> phone.getOTP(null, 7, null));
        assertEquals("AVAILABLE", server.statuses.get("phone_numbers/7"));
    }
}
