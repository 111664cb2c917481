/*
 * Runs MailBoxFunctions against the in-memory server: each test posts a message into a mailbox id,
 * then calls a function that reads the latest message and checks what it extracts or that it
 * throws. After getOTP or releaseEmail the mailbox is empty, since a following getLatestMessage
 * times out, so later steps deliver again before reading.
 */
package com.draralio.customfunc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draralio.common.exception.MailBoxVerificationFailedException;
import com.draralio.common.exception.MessageTimeOutException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MailBoxFunctionsTest extends WithAgentServer {

    private final MailBoxFunctions mail = new MailBoxFunctions();

    @BeforeEach
    void handOn() {
        mail.setBaseUrl(server.getUrl() + "/api/agents/emails");
        mail.setJwtApiKey("key");
        // One try with a short sleep makes a read of an empty mailbox end in
        // MessageTimeOutException quickly instead of polling.
        mail.setSleepTime(5);
        mail.setMaxTries(1);
    }

    private static void deliver(int mailBox, Object message) throws Exception {
        send("POST", "/api/agents/emails/" + mailBox + "/messages", message);
    }

    @Test
    void otpFromTheTextBodyBeforeTheHtmlOneThenTheMailboxIsReleased() throws Exception {
        deliver(1, Map.of("textMessage", "Your code is 482913", "htmlMessage", "<b>135790</b>"));
        // With no regex the six digits of the text body are taken, not the digits of the HTML
        // body.
        assertEquals("482913", mail.getOTP(null, 1, null));
        assertThrows(MessageTimeOutException.class, () -> mail.getLatestMessage(1, 0));

        deliver(1, Map.of("htmlMessage", "<p>PIN AB-77</p>"));
        // When there is no text body, the given regex finds the code in the HTML body.
        assertEquals("AB-77", mail.getOTP("[A-Z]{2}-\\d+", 1, null));

        deliver(1, Map.of("textMessage", "no code here"));
        Exception e = assertThrows(Exception.class, () -> mail.getOTP(null, 1, null));
        assertTrue(e.getMessage().startsWith("OTP parsing failed"), e.getMessage());
    }

    @Test
    void noMessageWithinTheTriesTimesOutAndReleasesTheMailbox() throws Exception {
        // Mailbox 9 never gets a message; the timeout still ends with the status AVAILABLE
        // recorded by the server.
        assertThrows(MessageTimeOutException.class, () -> mail.getOTP(null, 9, null));
        assertEquals("AVAILABLE", server.statuses.get("emails/9"));

        // A message whose attachments property is the string "many" also ends in a timeout, even
        // though its text holds a code.
        deliver(7, Map.of("textMessage", "Your code is 482913", "attachments", "many"));
        assertThrows(MessageTimeOutException.class, () -> mail.getOTP(null, 7, null));
        assertEquals("AVAILABLE", server.statuses.get("emails/7"));
    }

    @Test
    void linksFromTheHtmlBody() throws Exception {
        deliver(2, Map.of("htmlMessage", "<a href=\"https://shop.test/reset/1\">Reset password</a>"
                + " <a href=\"https://cdn.shop.test/logo.png\">Logo</a>"
                + " <a href=\"https://shop.test/verify\"><a>Verify</a></a>"));
        // Hrefs come back in document order, including the nested anchor's outer one.
        assertEquals(List.of("https://shop.test/reset/1", "https://cdn.shop.test/logo.png", "https://shop.test/verify"),
                mail.getLinksFromContent(null, 2, null));
        assertEquals("https://cdn.shop.test/logo.png", mail.urlWhichContains("cdn", 2, null));
        assertEquals("https://shop.test/verify", mail.urlMatchingRegex("https://shop.test/v\\w+", 2, null));
        assertEquals("https://shop.test/reset/1", mail.urlWithText("Reset", 2, null));
        // Jsoup splits the nested anchors, so the link is found by the regex fall-back.
        assertEquals("https://shop.test/verify", mail.urlWithText("Verify", 2, null));

        assertEquals("No Url found", assertThrows(Exception.class, () -> mail.urlWhichContains("none", 2, null)).getMessage());
        assertThrows(Exception.class, () -> mail.urlMatchingRegex("ftp://\\w+", 2, null));
        assertThrows(Exception.class, () -> mail.urlWithText("Unsubscribe", 2, null));
    }

    @Test
    void linkFromATextOnlyEmail() throws Exception {
        deliver(3, Map.of("textMessage", "Confirm at https://shop.test/confirm"));
        assertEquals("https://shop.test/confirm", mail.getLinkFromContent(null, 3, null));

        deliver(3, Map.of("textMessage", "No link at all"));
        assertThrows(Exception.class, () -> mail.getLinkFromContent(null, 3, null));
    }

    @Test
    void attachmentLinkByIndex() throws Exception {
        // Written as a raw JSON string because Map.of has no set iteration order, and index 1 must
        // be b.pdf.
        deliver(4, "{\"attachmentUrls\":{\"a.pdf\":\"https://files.test/a.pdf\",\"b.pdf\":\"https://files.test/b.pdf\"}}");
        assertEquals("https://files.test/b.pdf", mail.getAttachmentLinkByIndex(4, 1, null));

        deliver(4, Map.of("textMessage", "nothing attached"));
        Exception e = assertThrows(Exception.class, () -> mail.getAttachmentLinkByIndex(4, 0, null));
        assertEquals("No attachments found in the received mail", e.getMessage());
    }

    @Test
    void contentAndSubjectVerification() throws Exception {
        Map<String, String> order = Map.of("subject", "Order 1234 shipped", "textMessage", "Order 1234 is on its way");
        deliver(5, order);
        // The regex takes "1234" out of the text body, and it equals the expected value.
        assertTrue(mail.contentVerification("\\d+", 5, "1234", null));
        deliver(5, order);
        // Without a regex, a value that only appears inside the text gives false, so this is not a
        // substring search.
        assertFalse(mail.contentVerification(null, 5, "1234", null));
        deliver(5, order);
        assertTrue(mail.subjectVerification(null, 5, "Order 1234 shipped", null));
        deliver(5, order);
        // The regex takes "1234" from the subject, which differs from "9999".
        assertFalse(mail.subjectVerification("\\d+", 5, "9999", null));
        deliver(5, Map.of("htmlMessage", "<p>Order 1234</p>"));
        // An HTML-only message fails the content check, and a missing subject gives false here,
        // where getEmailSubject throws.
        assertFalse(mail.contentVerification(null, 5, "1234", null));
        deliver(5, Map.of("htmlMessage", "<p>Order 1234</p>"));
        assertFalse(mail.subjectVerification(null, 5, "Order 1234 shipped", null));
    }

    @Test
    void contentSubjectAndSenderThenRelease() throws Exception {
        deliver(6, Map.of("subject", "Welcome", "textMessage", "text body", "htmlMessage", "<p>html body</p>",
                "receivedFrom", "Shop Team <team@shop.test>"));
        // null gives the text body and false gives the HTML body.
        assertEquals("text body", mail.getEmailContent(6, null, null));
        assertEquals("<p>html body</p>", mail.getEmailContent(6, null, false));
        assertEquals("Welcome", mail.getEmailSubject(6, null));
        // The display name and the address in angle brackets are split apart; a bare address gives
        // an empty name below.
        assertEquals("team@shop.test", mail.getSenderEmail(6, null));
        assertEquals("Shop Team", mail.getSenderName(6, null));
        mail.releaseEmail(6L, 0);
        assertThrows(MessageTimeOutException.class, () -> mail.getLatestMessage(6, 0));

        deliver(6, Map.of("receivedFrom", "team@shop.test"));
        assertEquals("team@shop.test", mail.getSenderEmail(6, null));
        assertEquals("", mail.getSenderName(6, null));
        deliver(6, Map.of("sentTo", "me@shop.test"));
        // A message with only a recipient has no content, subject or sender, so each read throws
        // the checked exception.
        assertThrows(MailBoxVerificationFailedException.class, () -> mail.getEmailContent(6, null, true));
        assertThrows(MailBoxVerificationFailedException.class, () -> mail.getEmailSubject(6, null));
        assertThrows(MailBoxVerificationFailedException.class, () -> mail.getSenderEmail(6, null));
    }
}
