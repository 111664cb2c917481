/*
 * Reads, stores and clears run-time variables over HTTP at serverUrl plus runtimeDataUri, using
 * GET, PUT and DELETE with a bearer token. The URL, session id, token and run id live in fields
 * set through Lombok-generated setters on the shared singleton, so they must be set before the
 * calls that use them. The token source differs: getRuntimeData and storeRuntimeVariable read
 * jwtApiKey from envSettings, while clearRunTimeData uses the jwtKey field. The run id also
 * differs: getRuntimeData reads envRunId from envSettings, while storeRuntimeVariable uses the
 * envRunId field.
 */
package com.draralio.customfunc.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.draralio.customfunc.entity.RuntimeEntity;
import com.draralio.customfunc.util.DraralioHttpClientBuilder;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class RuntimeDataProvider {
    private static final Logger log = LogManager.getLogger(RuntimeDataProvider.class);

    @Getter(AccessLevel.NONE)
    private String jwtKey;
    /**
     * Setter only; getDefaultQueryParams turns it into the environmentResultId query value for
     * storeRuntimeVariable.
     */
    @Getter(AccessLevel.NONE)
    private String envRunId;
    @Getter(AccessLevel.NONE)
    private String QUERY_PARAM_ENV_RESULT_ID = "environmentResultId";
    /**
     * Sent as the sessionId query value by getRuntimeData and as the sessionId body field by
     * storeRuntimeVariable.
     */
    private String SESSION_ID;
    /**
     * Joined to runtimeDataUri by plain concatenation, so it should carry no trailing slash, since
     * runtimeDataUri starts with one.
     */
    private String serverUrl = "";
    /**
     * Ends with a slash so that runtimeDataURL can append the encoded variable name directly as
     * the last path segment.
     */
    private String runtimeDataUri = "/api/agents/run_time_data/";
    private static final String runTimeDataParamURI = "/api/agents/run_time_data/variable";
    public static final String BEARER = "Bearer";
    private static RuntimeDataProvider _instance = null;

    /**
     * Every caller shares one instance, so a setter called anywhere changes the URLs and ids seen
     * by all later requests.
     */
    public static RuntimeDataProvider getInstance() {
        if (_instance == null)
            _instance = new RuntimeDataProvider();
        return _instance;
    }

    /**
     * Drops every run-time value of the run. A failure is logged, not thrown.
     */
    public void clearRunTimeData(String executionID) {
        // A new client is built per call and closed by try-with-resources, along with the
        // response.
        try (CloseableHttpClient httpClient = DraralioHttpClientBuilder.createHttpClientBuilder().build()) {
            Map<String, String> queryParams = new HashMap<>();
            // Only environmentResultId is sent, with no sessionId, so the delete is scoped by run
            // rather than by session.
            queryParams.put(QUERY_PARAM_ENV_RESULT_ID, executionID);
            HttpDelete deleteRequest = new HttpDelete(runTimeNewDataURL(queryParams));
            deleteRequest.setHeader(HttpHeaders.AUTHORIZATION, BEARER + " " + jwtKey);
            try (CloseableHttpResponse response = httpClient.execute(deleteRequest)) {
                // Only the status code is logged; an error status does not raise an exception.
                log.info("Clear runtime data {} - {} ", executionID, response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns the response body for any status other than 404, including other error codes.
     * Returns null on a 404 or on any exception, such as a null envSettings map. envSettings must
     * supply envRunId and jwtApiKey.
     */
    public String getRuntimeData(String variableName, Map<String, String> envSettings) {
        try (CloseableHttpClient httpClient = DraralioHttpClientBuilder.createHttpClientBuilder().build()) {
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put(QUERY_PARAM_ENV_RESULT_ID, envSettings.get("envRunId"));
            queryParams.put("sessionId", SESSION_ID);
            String url = runtimeDataURL(variableName, queryParams);
            String authHeader = BEARER + " " + envSettings.get("jwtApiKey");
            HttpGet getRequest = new HttpGet(url);
            getRequest.setHeader(HttpHeaders.AUTHORIZATION, authHeader);
            try (CloseableHttpResponse response = httpClient.execute(getRequest)) {
                log.info("Response from get email request [{}] - [{}] ", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                // Thrown inside the outer try, so it is caught below, logged, and turned into a
                // null return.
                if (response.getStatusLine().getStatusCode() == 404) throw new Exception("Runtime Data Not Found");
                String responseString = EntityUtils.toString(response.getEntity());
                log.info("Response entity -  {}", responseString);
                return responseString;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Only IOException is logged before being rethrown. Other exceptions propagate without
     * logging, such as the URISyntaxException from the URL builder or the NullPointerException
     * from a null variableName. The response status is not checked.
     */
    public void storeRuntimeVariable(String variableName, String value, Map<String, String> envSettings) throws Exception {
        try (CloseableHttpClient httpClient = DraralioHttpClientBuilder.createHttpClientBuilder().build()) {
            Map<String, String> queryParams = getDefaultQueryParams();
            String url = runTimeNewDataURL(queryParams);
            String authHeader = BEARER + " " + envSettings.get("jwtApiKey");
            RuntimeEntity entity = new RuntimeEntity();
            // The name is trimmed, so "  total " is stored as "total".
            entity.setName(variableName.trim());
            entity.setValue(value);
            entity.setSessionId(getSESSION_ID());
            HttpPut putRequest = new HttpPut(url);
            putRequest.setHeader(HttpHeaders.AUTHORIZATION, authHeader);
            putRequest.setEntity(prepareBody(entity));
            try (CloseableHttpResponse response = httpClient.execute(putRequest)) {
                log.debug("Store runtime variable {} - {} ", variableName, response.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * A String is sent as-is. Any other object is serialized to JSON, with FAIL_ON_EMPTY_BEANS off
     * so that a bean with no properties becomes {} instead of throwing. Only the first 1000
     * characters are logged, so a 2500-character body logs 1000.
     */
    private StringEntity prepareBody(Object data) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        if (data instanceof String) {
            return new StringEntity(data.toString(), "UTF-8");
        } else {
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            String json = mapper.writeValueAsString(data);
            log.info("Request Data: " + json.substring(0, Math.min(json.length(), 1000)));
            return new StringEntity(json, "UTF-8");
        }
    }

    private Map<String, String> getDefaultQueryParams() {
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put(QUERY_PARAM_ENV_RESULT_ID, envRunId);
        return queryParams;
    }

    /**
     * After URIBuilder adds the query parameters, toString is used without build(), so the URI
     * syntax is not re-validated there.
     */
    private String runtimeDataURL(String parameterName, Map<String, String> queryParams) throws URISyntaxException {
        // The variable name is a path segment, so spaces become %20 rather than form-style "+"
        String url = serverUrl + runtimeDataUri + URLEncoder.encode(parameterName, StandardCharsets.UTF_8).replaceAll("\\+", "%20");
        URIBuilder uriBuilder = new URIBuilder(url);
        for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
            uriBuilder.addParameter(queryParam.getKey(), queryParam.getValue());
        }
        // Every "+" left anywhere in the finished URL string is rewritten as %2B.
        return StringUtils.replace(uriBuilder.toString(), "+", "%2B");
    }

    /**
     * Builds the base URL without a variable segment, used by the store and clear calls. build()
     * validates the syntax and throws URISyntaxException on a malformed URL.
     */
    public String runTimeNewDataURL(Map<String, String> queryParams) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(serverUrl + runtimeDataUri);
        for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
            uriBuilder.addParameter(queryParam.getKey(), queryParam.getValue());
        }
        return uriBuilder.build().toString();
    }
}
