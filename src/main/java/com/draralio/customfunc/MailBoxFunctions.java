/*
 * Polls a mailbox REST service for the newest message of a numbered mailbox and pulls test data
 * out of it: an OTP, links, attachment URLs, body text, subject and sender. Public helpers turn an
 * optional timeout into a try count and call getLatestMessage. That method GETs
 * baseUrl/{mailBox}/latest_message and calls itself after a sleep while the message is not ready
 * or the fetch fails. The helpers then parse the returned DTO with regular expressions or jsoup,
 * and several of them PUT the mailbox back to AVAILABLE through releaseEmail. The configuration
 * fields are the only shared state, and each GET or PUT attempt builds its own HTTP client.
 */
package com.draralio.customfunc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.Lists;
import com.draralio.common.exception.MailBoxVerificationFailedException;
import com.draralio.common.exception.MessageTimeOutException;
import com.draralio.customfunc.dto.MailBoxMessageDTO;
import com.draralio.customfunc.entity.MailBoxStatus;
import com.draralio.customfunc.entity.OTPMessageStatus;
import com.draralio.customfunc.request.MailBoxRequest;
import com.draralio.customfunc.util.DraralioHttpClientBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Test-step helpers that read the latest message of a numbered mailbox from a REST service at
 * baseUrl, sending JwtApiKey as a bearer token. The poll budget is maxTries unless a call gives
 * a timeout, which sets the budget for that call alone.
 */
@Data
public class MailBoxFunctions {
  private static final Logger log = LogManager.getLogger(MailBoxFunctions.class);
  /**
   * Root of every request URL; paths are appended as "/{mailBox}/latest_message" for reads and
   * "/{id}" for releases, so a trailing slash here would give a double slash in each URL.
   */
  public String baseUrl = "";
  /**
   * Sent as "Bearer <key>" in the Authorization header of every GET and PUT, read through the
   * Lombok getter in getHeaders.
   */
  public String JwtApiKey;
  /**
   * Optional browser session; when set, each wait between polls first calls keepSessionAlive on
   * it, and when null the wait is only a sleep.
   */
  RemoteWebDriver remoteWebDriver;
  /**
   * Milliseconds slept between polls and between release retries; it is also the divisor that
   * turns a timeout in seconds into a try count.
   */
  private Integer sleepTime = 30000;
  /**
   * Default try budget when no usable timeout is passed; with the 30-second sleep, 10 allows up to
   * 11 GETs and 300 seconds of sleeping in total.
   */
  private Integer maxTries = 10;
  private boolean isMobileApp = false;
  /**
   * Formatted with the caller's timeout in seconds; a null timeout prints as "null".
   */
  private final String timeOutExceededMessage = "\n Waited for %d seconds to receive the email message, but did not receive Any message . Please check the email Id.";

  /**
   * Waits for the latest message and releases the mailbox. It then returns the first OTP match
   * from the text body, or from the HTML body when the text has none, and a null regex falls back
   * to the default digit pattern in parseOTP.
   */
  public String getOTP(String regex, Integer mailBox, Integer timeout) throws Exception {
    String parsedOTP = null;

    // Only a timeout from 30 to 300 seconds changes the budget. For example, 90 gives
    // 90*1000/30000 = 3 tries, 300 gives 10, and 45 truncates to 1. Outside that range, including
    // null, the budget is maxTries, 10 unless set.
    int tries = maxTries;
    if (timeout != null && timeout >= 30 && timeout <= 300) {
      tries = timeout * 1000 / sleepTime;
    }

    MailBoxMessageDTO mailBoxMessageDTO = null;
    try {
      mailBoxMessageDTO = getLatestMessage(mailBox, tries);
    } catch (MessageTimeOutException e) {
      // No message arrived, so there is no DTO id; the mailbox number itself is released, with up
      // to 2 retries, before the timeout is rethrown with the caller's timeout in its text.
      releaseEmail(mailBox.longValue(), 2);
      throw new MessageTimeOutException(" . Waited " +
          timeout + " seconds to receive the OTP message, but did not receive Any message . Please check the email Id.");
    }
    // Release happens before parsing, so the mailbox is set AVAILABLE even when parseOTP then
    // throws.
    releaseEmail(mailBoxMessageDTO.getMailBoxId(), 2);
    parsedOTP = parseOTP(regex, mailBoxMessageDTO);
    log.info(String.format("Mailbox parsedOTP is %s", parsedOTP));

    log.info("Parsed OTP is - " + parsedOTP);
    return parsedOTP;
  }

  /**
   * Returns the attachment URL at a zero-based position among the values of the message's
   * attachment map, in that map's iteration order.
   */
  public String getAttachmentLinkByIndex(Integer mailBox, Integer index, Integer timeout) throws Exception {
    int tries = maxTries;
    if (timeout != null && timeout >= 30 && timeout <= 300) {
      tries = timeout * 1000 / sleepTime;
    }
    MailBoxMessageDTO mailBoxMessageDTO = null;
    try {
      mailBoxMessageDTO = getLatestMessage(mailBox, tries);
    } catch (MessageTimeOutException e) {
      releaseEmail(mailBox.longValue(), 2);
      throw new MessageTimeOutException(" . Waited " +
          timeout + " seconds to receive the OTP message, but did not receive Any message . Please check the email Id.");
    }
    if (mailBoxMessageDTO == null) {
      throw new Exception("Mail not received to mailbox");
    }
    releaseEmail(mailBoxMessageDTO.getMailBoxId(), 2);
    if (mailBoxMessageDTO.getAttachmentUrls() != null && !mailBoxMessageDTO.getAttachmentUrls().isEmpty()) {
      // skip(index) drops the first index values; with three attachments, index 1 yields the
      // second, and index 3 leaves nothing, which falls through to the exception below.
      Optional<String> result = mailBoxMessageDTO.getAttachmentUrls().values().stream().skip(index).findFirst();
      if (result.isPresent()) {
        return result.get();
      }
    }
    throw new Exception("No attachments found in the received mail");
  }

  /**
   * Returns the first match of regex, or of the default URL pattern when regex is null, found in
   * the text body followed by the HTML body.
   */
  public String getLinkFromContent(String regex, Integer mailBox, Integer timeout) throws Exception {
    String parsedLink = null;
    int tries = maxTries;
    if (timeout != null && timeout >= 30 && timeout <= 300) {
      tries = timeout * 1000 / sleepTime;
    }

    MailBoxMessageDTO mailBoxMessageDTO = null;
    try {
      mailBoxMessageDTO = getLatestMessage(mailBox, tries);
    } catch (MessageTimeOutException e) {
      releaseEmail(mailBox.longValue(), 2);
      throw new MessageTimeOutException(" . Waited " +
          timeout + " seconds to receive the OTP message, but did not receive Any message . Please check the email Id.");
    }
    releaseEmail(mailBoxMessageDTO.getMailBoxId(), 2);
    if (mailBoxMessageDTO.getTextMessage() != null || mailBoxMessageDTO.getHtmlMessage() != null) {
      // Text and HTML are concatenated so one search covers both, and the first match wins. A null
      // part counts as empty.
      parsedLink = extractLinks(regex, Objects.toString(mailBoxMessageDTO.getTextMessage(), "") + Objects.toString(mailBoxMessageDTO.getHtmlMessage(), ""));
    }
    assert parsedLink != null;
    log.info("Parsed Links are - " + parsedLink);
    return parsedLink;
  }

  /**
   * Returns true only when the text body exists and its parsed value equals compareString; a regex
   * that does not compile makes parseContent throw instead of returning false.
   */
  public boolean contentVerification(String regex, Integer mailBox, String compareString, Integer timeout) throws Exception {
    int tries = maxTries;
    if (timeout != null && timeout >= 30 && timeout <= 300) {
      tries = timeout * 1000 / sleepTime;
    }

    MailBoxMessageDTO mailBoxMessageDTO = null;
    try {
      mailBoxMessageDTO = getLatestMessage(mailBox, tries);
    } catch (MessageTimeOutException e) {
      releaseEmail(mailBox.longValue(), 2);
      throw new MessageTimeOutException(" . Waited " +
          timeout + " seconds to receive the OTP message, but did not receive Any message . Please check the email Id.");
    }
    releaseEmail(mailBoxMessageDTO.getMailBoxId(), 2);
    // Content is compared only when a text body exists, so a null text body returns false without
    // comparing. A null regex compares the whole body; otherwise the first match must equal
    // compareString exactly.
    if (mailBoxMessageDTO.getTextMessage() != null) {
      String parsedContent = parseContent(regex, mailBoxMessageDTO.getTextMessage());
      if (parsedContent != null && parsedContent.equals(compareString)) {
        log.info(String.format("email content [%s] is verified with compare string [%s] - ", mailBoxMessageDTO.getTextMessage(), compareString));
      } else {
        log.info(String.format("email content [%s] verification with compare string [%s] is failed. ", mailBoxMessageDTO.getTextMessage(), compareString));
        return false;
      }
    }
    return mailBoxMessageDTO.getTextMessage() != null;
  }

  /**
   * Mirrors contentVerification on the subject line through parseSubject; regex "Order \d+" on the
   * subject "Your Order 42 shipped" extracts "Order 42", which must then equal compareString
   * exactly.
   */
  public boolean subjectVerification(String regex, Integer mailBox, String compareString, Integer timeout) throws Exception {
    int tries = maxTries;
    if (timeout != null && timeout >= 30 && timeout <= 300) {
      tries = timeout * 1000 / sleepTime;
    }

    MailBoxMessageDTO mailBoxMessageDTO = null;
    try {
      mailBoxMessageDTO = getLatestMessage(mailBox, tries);
    } catch (MessageTimeOutException e) {
      releaseEmail(mailBox.longValue(), 2);
      throw new MessageTimeOutException(" . Waited " +
          timeout + " seconds to receive the OTP message, but did not receive Any message . Please check the email Id.");
    }
    releaseEmail(mailBoxMessageDTO.getMailBoxId(), 2);
    // Same rule as content verification: a null subject returns false, and a null regex compares
    // the whole subject.
    if (mailBoxMessageDTO.getSubject() != null) {
      String parsedSubject = parseSubject(regex, mailBoxMessageDTO.getSubject());
      if (parsedSubject != null && parsedSubject.equals(compareString)) {
        log.info(String.format("email subject [%s] is verified with compare string [%s] - ", mailBoxMessageDTO.getSubject(), compareString));
      } else {
        log.info(String.format("email subject [%s] verification with compare string [%s] is failed. ", mailBoxMessageDTO.getSubject(), compareString));
        return false;
      }
    }
    return mailBoxMessageDTO.getSubject() != null;
  }

  /**
   * Fetches the newest message once and, while it is not ready, sleeps and calls itself with one
   * fewer try. A budget of n allows n+1 GETs and n sleeps: with n = 3 and the 30-second sleep,
   * requests go out at about 0, 30, 60 and 90 seconds before MessageTimeOutException. The
   * parameter shadows the maxTries field.
   */
  public MailBoxMessageDTO getLatestMessage(Integer mailBox, int maxTries) throws InterruptedException, MessageTimeOutException {
    MailBoxMessageDTO mailBoxMessageDTO = new MailBoxMessageDTO();
    String responseString = null;
    // A fresh client is built per attempt and closed by try-with-resources once this attempt,
    // including any recursive retry made inside it, returns.
    try (CloseableHttpClient client = DraralioHttpClientBuilder.createHttpClientBuilder().build()) {
      String url = baseUrl + "/" + mailBox + "/latest_message";
      log.info("sending GET request to " + url);
      final HttpGet getRequest = new HttpGet(url);
      getRequest.setHeaders(getHeaders());
      try (CloseableHttpResponse response = client.execute(getRequest)) {
        // The status code is only logged; an error response is handled by what follows, failing
        // either when its body is mapped to the DTO or at the status check.
        log.info(String.format("Response from get email request [%s] - [%s] ", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
        responseString = EntityUtils.toString(response.getEntity());
        log.info("Response entity -  " + responseString);
        // The body must be JSON that maps onto MailBoxMessageDTO; anything else throws here and
        // lands in the generic catch, which retries it like a network error.
        mailBoxMessageDTO = new ObjectMapper().readValue(responseString, MailBoxMessageDTO.class);
        log.info("Parsed Message -  " + mailBoxMessageDTO);
      }

      // Poll again while the mailbox is still waiting, until the tries run out
      if (mailBoxMessageDTO.getStatus().equals(OTPMessageStatus.WAITING_FOR_MESSAGE) && maxTries > 0) {
        // The driver receives a command before each sleep, so a browser session is touched during
        // every wait.
        keepSessionAlive(remoteWebDriver);
        Thread.sleep(sleepTime);
        return getLatestMessage(mailBox, maxTries - 1);
      } else if (mailBoxMessageDTO.getStatus().equals(OTPMessageStatus.WAITING_FOR_MESSAGE) && maxTries == 0) {
        throw new MessageTimeOutException();
      }
      return mailBoxMessageDTO;
    } catch (MessageTimeOutException | InterruptedException e) {
      throw e;
    } catch (Exception e) {
      log.error("Email fetching failed in MailBox Functions - " + e.getMessage(), e);
      log.info("maxTries - " + maxTries);
      // Network, parse and status errors use the same retry budget as an empty mailbox. Once tries
      // reach 0 the method throws MessageTimeOutException with the last error as its cause.
      if (maxTries > 0) {
        keepSessionAlive(remoteWebDriver);
        Thread.sleep(sleepTime);
        log.info("Email fetch retrying");
        return getLatestMessage(mailBox, maxTries - 1);
      }
      throw new MessageTimeOutException("Email fetching failed - " + e.getMessage(), e);
    }
  }

  /**
   * Sets a mailbox back to AVAILABLE with a PUT to baseUrl/{id} whose JSON body holds the id and
   * that status. Any exception leads to a sleep and a retry, so maxTries 2 allows up to three
   * attempts; after the last failure the error is only logged and the method returns normally.
   */
  public void releaseEmail(Long emailId, int maxTries) throws InterruptedException {
    try (CloseableHttpClient client = DraralioHttpClientBuilder.createHttpClientBuilder().build()) {
      String url = baseUrl + "/" + emailId.toString();
      final HttpPut putRequest = new HttpPut(url);
      putRequest.setHeaders(getHeaders());
      MailBoxRequest mailBoxRequest = new MailBoxRequest();
      mailBoxRequest.setId(emailId);
      mailBoxRequest.setStatus(MailBoxStatus.AVAILABLE);
      putRequest.setEntity(prepareBody(mailBoxRequest));
      log.info("Sending PUT request to api/agents/emails/" + emailId + "Request Data: " + mailBoxRequest);
      try (CloseableHttpResponse response = client.execute(putRequest)) {
        String responseString = EntityUtils.toString(response.getEntity());
        // A status other than 202 is not treated as a failure; its body is only logged at debug
        // level and no retry happens.
        if (response.getStatusLine().getStatusCode() != 202) {
          log.debug("Release email response:::{}", responseString);
        }
      }
    } catch (Exception e) {
      log.error("Release email failed in OTPFunctions.");
      if (maxTries > 0) {
        Thread.sleep(sleepTime);
        log.info("Release email retrying");
        releaseEmail(emailId, maxTries - 1);
      }
    }
  }

  /**
   * Returns the text body when fromTextMessage is true or null and that body exists, otherwise the
   * HTML body. fromTextMessage false returns the HTML even when text is present, and a message
   * with neither body throws MailBoxVerificationFailedException.
   */
  public String getEmailContent(Integer mailBox, Integer timeout, Boolean fromTextMessage) throws MessageTimeOutException, MailBoxVerificationFailedException {
    int tries = populateMaxTries(timeout);

    MailBoxMessageDTO mailBoxMessageDTO = null;
    try {
      mailBoxMessageDTO = getLatestMessage(mailBox, tries);
    } catch (MessageTimeOutException | InterruptedException e) {
      // An interrupt during a sleep is reported as the same timeout, with the caller's timeout in
      // seconds filled into the shared message.
      throw new MessageTimeOutException(String.format(timeOutExceededMessage, timeout));
    }
    if (BooleanUtils.toBooleanDefaultIfNull(fromTextMessage, true) && mailBoxMessageDTO.getTextMessage() != null) {
      return mailBoxMessageDTO.getTextMessage();
    } else if (mailBoxMessageDTO.getHtmlMessage() != null) {
      return mailBoxMessageDTO.getHtmlMessage();
    } else {
      throw new MailBoxVerificationFailedException("Error Occurred while reading Email content");
    }
  }

  /**
   * Waits like getEmailContent and returns the raw subject, throwing
   * MailBoxVerificationFailedException when the message has none.
   */
  public String getEmailSubject(Integer mailBox, Integer timeout) throws MessageTimeOutException, MailBoxVerificationFailedException {
    int tries = populateMaxTries(timeout);

    MailBoxMessageDTO mailBoxMessageDTO = null;
    try {
      mailBoxMessageDTO = getLatestMessage(mailBox, tries);
    } catch (MessageTimeOutException | InterruptedException e) {
      throw new MessageTimeOutException(String.format(timeOutExceededMessage, timeout));
    }
    if (mailBoxMessageDTO.getSubject() != null) {
      return mailBoxMessageDTO.getSubject();
    } else {
      throw new MailBoxVerificationFailedException("Error Occurred while reading Email Subject");
    }
  }

  /**
   * Looks up the href of the anchor showing the given text in the HTML body, trying jsoup first
   * and the raw regex fallback second.
   */
  public String urlWithText(String text, Integer mailBox, Integer timeout) throws Exception {
    String url = getLinkWithTextFromHtml(mailBox, text, timeout);
    if (url != null) {
      return url;
    } else {
      throw new Exception("No Url found");
    }
  }

  /**
   * Collects every URL in the HTML body with the default pattern, then returns the first whose
   * text contains substring, compared case-sensitively; substring "reset" picks a reset link even
   * when an unrelated link comes earlier.
   */
  public String urlWhichContains(String substring, Integer mailBox, Integer timeout) throws Exception {
    List<String> allLinks = getLinksFromContent(null, mailBox, timeout);
    for (String url : allLinks) {
      if (url.contains(substring)) {
        return url;
      }
    }
    throw new Exception("No Url found");
  }

  /**
   * Returns the first case-insensitive match of regex in the HTML body, in document order.
   */
  public String urlMatchingRegex(String regex, Integer mailBox, Integer timeout) throws Exception {
    List<String> urls = getLinksFromContent(regex, mailBox, timeout);
    if (urls.size() > 0) {
      return urls.get(0);
    } else {
      throw new Exception("No Url found for given regex");
    }
  }

  /**
   * Builds the two headers sent on every request: a JSON content type and the bearer token from
   * JwtApiKey; a null key is sent as the text "Bearer null".
   */
  private Header[] getHeaders() {
    final var contentType = new BasicHeader("Content-Type", "application/json");
    final var authentication = new BasicHeader("Authorization", "Bearer " + getJwtApiKey());
    List<Header> headers = Lists.newArrayList(contentType, authentication);
    final Header[] itemsArray = new Header[headers.size()];
    return headers.toArray(itemsArray);
  }

  /**
   * A String is sent as given. Any other object is serialized by Jackson with FAIL_ON_EMPTY_BEANS
   * off, so an object with no serializable properties becomes {} instead of raising an error; both
   * forms are encoded as UTF-8.
   */
  private StringEntity prepareBody(Object data) throws IOException {
    ObjectMapper mapper = new ObjectMapper();

    if (data instanceof String) {
      return new StringEntity(data.toString(), "UTF-8");
    } else {
      mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
      String json = mapper.writeValueAsString(data);
      return new StringEntity(json, "UTF-8");
    }
  }

  /**
   * The default pattern takes the first run of 4 to 8 digits, greedily: in "code 1234567890" it
   * returns "12345678", and in "PIN 123" it finds nothing in that body. A compile error, or no
   * match in either body, is rethrown with an "OTP parsing failed - " prefix.
   */
  private String parseOTP(String regex, MailBoxMessageDTO mailBoxMessageDTO) throws Exception {
    String otp;
    log.info(String.format("Parsing OTP. regex - [%s] and message - [%s]", regex, mailBoxMessageDTO));
    regex = (regex != null) ? regex : "\\d{4,8}";
    try {
      Pattern pattern = Pattern.compile(regex);
      otp = extractOTP(pattern, mailBoxMessageDTO.getTextMessage());

      // The HTML body is searched only when the text body is missing, blank or has no match.
      if (otp == null) {
        otp = extractOTP(pattern, mailBoxMessageDTO.getHtmlMessage());
      }

      if (otp == null) {
        throw new Exception("OTP parsing failed with given regex.");
      }
      return otp;
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new Exception("OTP parsing failed - " + e.getMessage());
    }
  }

  /**
   * Returns the whole first match, not a capture group, so a regex like "code: (\d+)" yields
   * "code: 1234" rather than "1234"; null or blank input returns null so the caller moves on to
   * the next body.
   */
  private String extractOTP(Pattern pattern, String msg) {
    if (msg == null || msg.isBlank()) {
      return null;
    }
    Matcher matcher = pattern.matcher(msg);
    return matcher.find() ? matcher.group() : null;
  }

  /**
   * Same range rule as the inline checks: 30 to 300 seconds divided by sleepTime, otherwise
   * maxTries.
   */
  private int populateMaxTries(Integer timeout) {
    if (timeout != null && timeout >= 30 && timeout <= 300) {
      return timeout * 1000 / sleepTime;
    }
    return maxTries;
  }

  /**
   * Searches only the HTML body, unlike getLinkFromContent, and returns every match in document
   * order; a null regex uses the default URL pattern in extractLinksAsList.
   */
  public List<String> getLinksFromContent(String regex, Integer mailBox, Integer timeout) throws Exception {
    List<String> parsedLink = null;
    int tries = maxTries;
    if (timeout != null && timeout >= 30 && timeout <= 300) {
      tries = timeout * 1000 / sleepTime;
    }

    MailBoxMessageDTO mailBoxMessageDTO = null;
    try {
      mailBoxMessageDTO = getLatestMessage(mailBox, tries);
    } catch (MessageTimeOutException | InterruptedException e) {
      throw new MessageTimeOutException(String.format(timeOutExceededMessage, timeout));
    }
    if (mailBoxMessageDTO.getHtmlMessage() != null) {
      parsedLink = extractLinksAsList(regex, mailBoxMessageDTO.getHtmlMessage());
    }
    assert parsedLink != null;
    log.info("Parsed Links are - " + parsedLink);
    return parsedLink;
  }

  /**
   * Collects each match of the case-insensitive pattern from left to right. An empty result
   * throws, so callers get either a non-empty list or an exception whose message starts with " :
   * URLs extraction failed - ".
   */
  public List<String> extractLinksAsList(String regex, String message) throws Exception {
    log.info(String.format("Parsing URLs. regex - [%s] and message - [%s]", regex, message));
    // The default pattern accepts http, https, ftp and file URLs and cannot end on characters such
    // as . , ; ? or !, so a URL written at the end of a sentence is returned without the full
    // stop.
    regex = (regex != null) ? regex : "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
    try {
      Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(message);
      List<String> parsedURLs = new ArrayList<>();
      while (matcher.find()) {
        // The substring from start to end equals group(0), the whole match, so capture groups in a
        // caller's regex do not narrow the result.
        parsedURLs.add(message.substring(matcher.start(0), matcher.end(0)));
      }
      if (parsedURLs.size() > 0) {
        return parsedURLs;
      } else {
        throw new Exception(" No URL found with matching condition in the email message.");
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new Exception(" : URLs extraction failed - " + e.getMessage());
    }
  }

  /**
   * Matches like extractLinksAsList but returns only the first match; its failure message also
   * carries the regex and the whole searched message.
   */
  private String extractLinks(String regex, String message) throws Exception {
    log.info(String.format("Parsing URLs. regex - [%s] and message - [%s]", regex, message));
    regex = (regex != null) ? regex : "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
    try {
      Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(message);
      List<String> parsedURLs = new ArrayList<>();
      while (matcher.find()) {
        parsedURLs.add(message.substring(matcher.start(0), matcher.end(0)));
      }
      if (parsedURLs.size() > 0) {
        return parsedURLs.get(0);
      } else {
        String exceptionMessage = String.format(" No URL found with the given regex in the email message.\nRegEx=%s\nMessage=%s", regex, message);
        throw new Exception(exceptionMessage);
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new Exception(" : URLs extraction failed - " + e.getMessage());
    }
  }

  /**
   * Waits for the message and hands its HTML body to parseLinkWithTextFromHtml; the text body is
   * never searched.
   */
  private String getLinkWithTextFromHtml(Integer mailBox, String text, Integer timeout) throws Exception {
    String parsedLink = null;
    int tries = maxTries;
    if (timeout != null && timeout >= 30 && timeout <= 300) {
      tries = timeout * 1000 / sleepTime;
    }

    MailBoxMessageDTO mailBoxMessageDTO = null;
    try {
      mailBoxMessageDTO = getLatestMessage(mailBox, tries);
    } catch (MessageTimeOutException | InterruptedException e) {
      throw new MessageTimeOutException(String.format(timeOutExceededMessage, timeout));
    }
    if (mailBoxMessageDTO.getHtmlMessage() != null) {
      parsedLink = parseLinkWithTextFromHtml(mailBoxMessageDTO.getHtmlMessage(), text);
    }
    assert parsedLink != null;
    log.info("Parsed Links are - " + parsedLink);
    return parsedLink;
  }

  /**
   * Picks the first anchor whose trimmed visible text contains text as a substring,
   * case-sensitively. If that anchor's href is empty the search stops there instead of trying
   * later anchors; that case, no matching anchor, and any parse error all go to the regex
   * fallback.
   */
  private String parseLinkWithTextFromHtml(String htmlMessage, String text) throws Exception {
    try {
      Document doc = Jsoup.parse(htmlMessage);
      Elements links = doc.select("a");
      for (Element link : links) {
        if (link.text().trim().contains(text)) {
          // jsoup returns an empty string for a missing attribute, which the check below treats
          // like an empty href.
          String url = link.attr("href");
          if (!url.isEmpty()) {
            return url;
          }
          throw new Exception("No URL found in the link with text: " + text);
        }
      }
      throw new Exception("No link found with text: " + text);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return parseLinkWithRegexFallback(htmlMessage, text);
    }
  }

  /**
   * Stricter than the jsoup path: the text, quoted so its characters are literal, must be the
   * anchor's whole content apart from surrounding whitespace, and the href must be in double
   * quotes.
   */
  private static String parseLinkWithRegexFallback(String htmlMessage, String text) throws Exception {
    // Matches an anchor (optionally wrapping nested anchors) whose text is the given text, capturing its href
    String aTagRegex = "<a\\s+[^>]*href=\"([^\"]*)\"[^>]*>(?:<a[^>]*>)*\\s*" + Pattern.quote(text) + "\\s*(?:</a>)*</a\\s*>";
    String urlRegex = "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";

    try {
      Matcher aTagMatcher = Pattern.compile(aTagRegex).matcher(htmlMessage);
      if (aTagMatcher.find()) {
        Matcher urlMatcher = Pattern.compile(urlRegex).matcher(aTagMatcher.group(1));
        if (urlMatcher.find()) {
          // The URL is cut from the href with the default link pattern minus its leading word
          // boundary, then run through jsoup to decode entities, so an href holding "?a=1&amp;b=2"
          // comes back with a plain "&".
          String result = aTagMatcher.group(1).substring(urlMatcher.start(0), urlMatcher.end(0));
          return Jsoup.parse(result).text();
        } else {
          throw new Exception("No URL exists for link with text: " + text);
        }
      } else {
        throw new Exception("No link found with text: " + text);
      }
    } catch (Exception e) {
      // Failures go to standard error and are rethrown with a "URL Parsing Failed - " prefix,
      // which reaches the caller of urlWithText.
      System.err.println("Regex parsing failed: " + e.getMessage());
      throw new Exception("URL Parsing Failed - " + e.getMessage());
    }
  }

  /**
   * Returns group 0 of the first match, so capture groups do not narrow it, or null when nothing
   * matches, which contentVerification counts as a failed comparison; only a regex that fails to
   * compile throws.
   */
  private String parseContent(String regex, String content) throws Exception {
    log.info(String.format("Parsing Content for verification regex - [%s] and message - [%s]", regex, content));
    if (regex == null) return content;
    try {
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(content);
      if (!matcher.find())
        return null;
      else
        return matcher.group(0);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new Exception("email content parsing failed - " + e.getMessage());
    }
  }

  /**
   * Same logic as parseContent, applied to the subject line.
   */
  private String parseSubject(String regex, String subject) throws Exception {
    log.info(String.format("Parsing subject for verification regex - [%s] and message - [%s]", regex, subject));
    if (regex == null) return subject;
    try {
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(subject);
      if (!matcher.find())
        return null;
      else
        return matcher.group(0);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new Exception("email subject parsing failed - " + e.getMessage());
    }
  }

  /**
   * The page source is fetched and discarded; any failure is logged so polling goes on.
   */
  private void keepSessionAlive(RemoteWebDriver remoteWebDriver) {
    if (remoteWebDriver == null) {
      log.info("Skipping keep session alive since driver is null");
      return;
    }
    try {
      remoteWebDriver.getPageSource();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Reads receivedFrom from the latest message and returns its address part through
   * getParsedRecievedData; a missing receivedFrom throws MailBoxVerificationFailedException.
   */
  public String getSenderEmail(Integer mailBox, Integer timeout) throws MessageTimeOutException, MailBoxVerificationFailedException, InterruptedException {
    MailBoxMessageDTO mailBoxMessageDTO = getLatestMailBoxMessageDTO(mailBox, timeout);
    String email = "";
    if (mailBoxMessageDTO.getReceivedFrom() != null) {
      String recievedFrom = mailBoxMessageDTO.getReceivedFrom();
      email = getParsedRecievedData(recievedFrom, true);
    } else {
      throw new MailBoxVerificationFailedException("Error Occurred while reading Received data from Message");
    }
    return email;
  }

  /**
   * Like getSenderEmail but returns the display name, which is empty when receivedFrom is a bare
   * address.
   */
  public String getSenderName(Integer mailBox, Integer timeout) throws MessageTimeOutException, MailBoxVerificationFailedException, InterruptedException {
    MailBoxMessageDTO mailBoxMessageDTO = getLatestMailBoxMessageDTO(mailBox, timeout);
    String name = "";
    if (mailBoxMessageDTO.getReceivedFrom() != null) {
      String recievedFrom = mailBoxMessageDTO.getReceivedFrom();
      name = getParsedRecievedData(recievedFrom, false);
    } else {
      throw new MailBoxVerificationFailedException("Error Occurred while reading Received data from Message");
    }
    return name;
  }

  /**
   * Waits with the try budget from populateMaxTries. The mailbox is released only when that wait
   * times out or is interrupted, and a message that does arrive is returned without a release.
   */
  public MailBoxMessageDTO getLatestMailBoxMessageDTO(Integer mailBox, Integer timeout) throws MessageTimeOutException, InterruptedException {
    int tries = populateMaxTries(timeout);

    MailBoxMessageDTO mailBoxMessageDTO = null;
    try {
      mailBoxMessageDTO = getLatestMessage(mailBox, tries);
    } catch (MessageTimeOutException | InterruptedException e) {
      releaseEmail(mailBox.longValue(), 2);
      throw new MessageTimeOutException(String.format(timeOutExceededMessage, timeout));
    }
    return mailBoxMessageDTO;
  }

  /**
   * The whole string must match, with exactly one space before the angle bracket: "Billing Team
   * <box>" gives the name "Billing Team" and the address "box". "Billing Team<box>" does not
   * match, so it is returned whole and trimmed as the address with an empty name.
   */
  public String getParsedRecievedData(String recievedFrom, boolean isMail) {
    // Splits "Name <address>" into the display name (group 1) and the address (group 2); a plain
    // address has no display name
    String regex = "([^<]+) <([^>]+)>";

    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(recievedFrom);

    if (matcher.matches()) {
      if (isMail) {
        return matcher.group(2).trim();
      } else {
        return matcher.group(1).trim();
      }
    } else {
      return isMail ? recievedFrom.trim() : "";
    }
  }
}
