/*
 * Fetches an OTP text message for a phone number from an HTTP service under baseUrl, extracts the
 * code and marks the number AVAILABLE again. getOTP turns a timeout into a retry count,
 * getLatestMessage polls GET baseUrl/{number}/latest_message recursively with sleepTime pauses
 * while the status is WAITING_FOR_MESSAGE or a request fails, and releasePhoneNumber sends a PUT
 * with its own retries. Each request carries a JSON content type and a bearer token from
 * JwtApiKey, and between polls the optional RemoteWebDriver is touched to keep its session alive.
 * baseUrl, JwtApiKey and remoteWebDriver are set through the Lombok accessors before use.
 */
package com.draralio.customfunc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.Lists;
import com.draralio.common.exception.MessageTimeOutException;
import com.draralio.customfunc.dto.MessageDTO;
import com.draralio.customfunc.entity.OTPMessageStatus;
import com.draralio.customfunc.entity.PhoneNumberStatus;
import com.draralio.customfunc.request.PhoneNumberRequest;
import com.draralio.customfunc.util.DraralioHttpClientBuilder;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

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
import org.openqa.selenium.remote.RemoteWebDriver;

@Data
public class PhoneNumberFunctions {

    private static final Logger log = LogManager.getLogger(PhoneNumberFunctions.class);

    public String baseUrl = "";
    public String JwtApiKey;
    /**
     * May stay null; keepSessionAlive then skips the ping.
     */
    RemoteWebDriver remoteWebDriver;
    /**
     * The wait between retries is in milliseconds. maxTries is the budget for a getOTP call
     * without a timeout.
     */
    private Integer sleepTime = 30000;
    /**
     * With the default of 10, a poll makes up to 11 requests and sleeps up to 300 seconds in
     * total.
     */
    private Integer maxTries = 10;
    private boolean isMobileApp = false;

    // timeout(min 30 max 300)
    public String getOTP(String regex, Integer phoneNumber, Integer timeout) throws Exception {
        // Stays null, and is returned as null, when the fetched message text is null.
        String parsedOTP = null;

        // The timeout is in seconds. A null timeout or one outside 30..300 uses maxTries. A
        // timeout of 90 gives 90000/30000 = 3 tries, and integer division turns 45 into 1.
        int tries = maxTries;
        if (timeout != null && timeout >= 30 && timeout <= 300) {
            tries = (timeout * 1000) / sleepTime;
        }

        MessageDTO messageDTO = null;
        // With 3 tries this makes up to 4 requests with three 30 s sleeps between them. On
        // timeout, the Integer phone number itself is the release id, while the success path uses
        // the id from the message.
        try{
            messageDTO = getLatestMessage(phoneNumber,tries);
        }catch(MessageTimeOutException e){
            // If timeout exception should release the phone number
            releasePhoneNumber((long) phoneNumber,2);
            // throw an exception saying no messages has come within the timeout
            throw  new MessageTimeOutException(" . Waited " + timeout + " seconds to receive the OTP message, but did not receive Any message . Please check the mobile number.");
        }

        // Release the phone number once the message is fetched
        releasePhoneNumber( messageDTO.getPhoneNumberId(),2);
        // The number is released before parsing, so a parsing failure still leaves it AVAILABLE.
        if (messageDTO.getMessage() != null) {
            parsedOTP = parseOTP(regex, messageDTO.getMessage());
        }

        log.info("Parsed OTP is - " + parsedOTP);
        return parsedOTP;

    }

    // Get latest message
    public MessageDTO getLatestMessage(Integer phoneNumber, int maxTries) throws InterruptedException, MessageTimeOutException {
        // Each recursive call opens and closes its own HTTP client, so no connection is held
        // across the sleep.
        MessageDTO messageDTO = new MessageDTO();
        String responseString = null;

        try(CloseableHttpClient httpClient = DraralioHttpClientBuilder.createHttpClientBuilder().build()) {
            String url = baseUrl + "/" + phoneNumber + "/latest_message";
            log.info("sending GET request to {}", url);
            HttpGet getRequest = new HttpGet(url);
            getRequest.setHeaders(getHeaders());
            try (CloseableHttpResponse response = httpClient.execute(getRequest)) {
                log.info("Response from get phone number request [{}] - [{}] ", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                responseString = EntityUtils.toString(response.getEntity());
            }
            log.info("Response entity -  {}", responseString);
            messageDTO = new ObjectMapper().readValue(responseString, MessageDTO.class);
            log.info("Parsed latest Message -  " + messageDTO);

            // A null status throws inside the try and is handled by the generic catch below, so it
            // is retried like a failed request.
            if (messageDTO.getStatus().equals(OTPMessageStatus.WAITING_FOR_MESSAGE) && maxTries > 0) {
                keepSessionAlive(remoteWebDriver);
                Thread.sleep(sleepTime);
                return getLatestMessage(phoneNumber, maxTries - 1);
            }else if (messageDTO.getStatus().equals(OTPMessageStatus.WAITING_FOR_MESSAGE) && maxTries == 0 ){
                throw new MessageTimeOutException();
            }

        }
        catch (MessageTimeOutException | InterruptedException e){
            // This handler sits before the generic one so a timeout or an interrupt propagates
            // instead of being retried.
            throw e;
        }
        // on unknown exceptions
        catch (Exception e) {
            log.error("Phone Number fetching failed in OTPFunctions - " + e.getMessage(), e);
            log.info("maxTries - " + maxTries);
            // Once retries run out on other errors, MessageTimeOutException is thrown with the
            // last error as its cause.
            if (maxTries > 0) {
                keepSessionAlive(remoteWebDriver);
                Thread.sleep(sleepTime);
                log.info("Phone number fetch retrying");
                return getLatestMessage(phoneNumber, maxTries - 1);
            }
            // The last error becomes the cause, so callers see the underlying failure through
            // getCause.
            throw new MessageTimeOutException("Phone Number fetching failed - " + e.getMessage(), e);
        }
        // Reached only when the status is something other than WAITING_FOR_MESSAGE.
        return messageDTO;
    }

        // Release phone number
        public void releasePhoneNumber(Long phoneNumberId,int maxTries) throws InterruptedException {

            // Only exceptions are retried; a non-202 response is logged at debug and accepted.
            // With maxTries 2 there are up to 3 attempts, and after the last failure the error is
            // swallowed.
            try (CloseableHttpClient client = DraralioHttpClientBuilder.createHttpClientBuilder().build()) {

                // A null id throws here inside the try, so it goes through the same retry path as
                // a failed request.
                String url =  baseUrl + "/" + phoneNumberId.toString();
                HttpPut putRequest = new HttpPut(url);
                putRequest.setHeaders(getHeaders());
                PhoneNumberRequest phoneNumberRequest = new PhoneNumberRequest();
                phoneNumberRequest.setId(phoneNumberId);
                phoneNumberRequest.setStatus(PhoneNumberStatus.AVAILABLE);
                putRequest.setEntity(prepareBody(phoneNumberRequest));
                log.info("Sending PUT request to api/agents/phone_numbers/{}Request Data: {}", phoneNumberId, phoneNumberRequest);

                try (CloseableHttpResponse response = client.execute(putRequest)) {
                    String responseString = EntityUtils.toString(response.getEntity());
                    if (response.getStatusLine().getStatusCode() != 202) {
                        log.debug("Release phone number response:::{}", responseString);
                    }
                }
            } catch (Exception e) {
                log.error("Release phone number failed in OTPFunctions.");
                if (maxTries > 0) {
                    Thread.sleep(sleepTime);
                    log.info("Release Phone number retrying");
                    releasePhoneNumber(phoneNumberId, maxTries - 1);
                }
            }
        }

        /**
         * Built fresh on each call, so a JwtApiKey changed through the setter applies to the next
         * request.
         */
        private Header[] getHeaders() {
            Header contentType = new BasicHeader("Content-Type", "application/json");
            Header authentication = new BasicHeader("Authorization", "Bearer " + getJwtApiKey());
            List<Header> headers = Lists.newArrayList(contentType,authentication);
            Header[] itemsArray = new Header[headers.size()];
            return headers.toArray(itemsArray);
        }

        /**
         * Strings are sent as they are; other objects are serialized by Jackson as UTF-8 JSON.
         */
        private StringEntity prepareBody(Object data) throws IOException {
            String json;
            ObjectMapper mapper = new ObjectMapper();
            if( data instanceof String) {
                return new StringEntity(data.toString(), "UTF-8");
            }
            // With FAIL_ON_EMPTY_BEANS off, an object with no serializable properties becomes "{}"
            // instead of an error.
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            json = mapper.writeValueAsString(data);
            return new StringEntity(json,"UTF-8");
        }

        // To parse the message
        private String parseOTP(String regex, String message) throws Exception {
            log.info(String.format("Parsing OTP. regex - [%s] and message - [%s]", regex, message));

            if (regex == null) {
                // The default takes the first run of 4 to 8 digits: "Your code is 123456" gives
                // "123456", and "1234567890" gives "12345678".
                regex = "\\d{4,8}";
            }

            try {
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(message);
                if (matcher.find()) {
                    return matcher.group(0);
                } else {
                    throw new Exception("OTP parsing failed with given regex.");
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new Exception("OTP parsing failed - " + e.getMessage());
            }
        }

        /**
         * getPageSource sends a command to the remote session; any failure is only logged so
         * polling goes on.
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
    }
