/*
 * Fetches one test-data record by id with an authenticated GET and maps the JSON body onto
 * TestDataEntity. The singleton has a private constructor, so getInstance is the only way to
 * obtain it. baseUrl must be set before fetching, because it is the prefix of every request URL.
 */
package com.draralio.customfunc.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draralio.customfunc.entity.TestDataEntity;
import com.draralio.customfunc.util.DraralioHttpClientBuilder;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class TestDataProvider {
	private static final Logger log = LogManager.getLogger(TestDataProvider.class);
	/**
	 * The id is appended directly to this value, so it must end with the path separator; it
	 * defaults to empty.
	 */
	private String baseUrl = "";
	private static TestDataProvider _instance = null;

	public static TestDataProvider getInstance() {
		if (_instance == null)
			_instance = new TestDataProvider();
		return _instance;
	}

	private TestDataProvider() {
	}

	/**
	 * envSettings must supply envRunId and jwtApiKey. Any failure, including a 404, is logged with
	 * its stack trace and rethrown as a new plain Exception that carries only the message, not the
	 * cause.
	 */
	public TestDataEntity getTestDataEntity(Long testDataId, Map<String, String> envSettings) throws Exception {
		String responseString = null;
		try (CloseableHttpClient httpClient = DraralioHttpClientBuilder.createHttpClientBuilder().build()) {
			Map<String, String> queryParams = new HashMap<>();
			queryParams.put("environmentResultId", envSettings.get("envRunId"));
			String url = testDataURL(testDataId, queryParams);
			String authHeader = "Bearer " + envSettings.get("jwtApiKey");
			HttpGet getRequest = new HttpGet(url);
			getRequest.setHeader(HttpHeaders.AUTHORIZATION, authHeader);
			try (CloseableHttpResponse response = httpClient.execute(getRequest)) {
				log.info(String.format("Response from set test data profile request [%s] - [%s] ",
						response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
				// Thrown inside the try, so the catch below rewraps it with this same message.
				if (response.getStatusLine().getStatusCode() == 404)
					throw new Exception(
							"Test Data Not Found, Please verify if selected/provided Testdata profile is present.");
				responseString = EntityUtils.toString(response.getEntity());
			}
			// Unknown JSON properties are ignored, so extra fields in the response do not break
			// deserialization.
			TestDataEntity testDataEntity = new ObjectMapper()
					.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
					.readValue(responseString, TestDataEntity.class);
			log.info("Response entity -  " + responseString);
			return testDataEntity;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new Exception(e.getLocalizedMessage());
		}
	}

	private String testDataURL(Long testDataId, Map<String, String> queryParams) throws URISyntaxException {
		// With baseUrl "B/" and id 42, the URL becomes "B/42?environmentResultId=..."; a null id
		// appends the text "null".
		String url = baseUrl + testDataId;
		URIBuilder uriBuilder = new URIBuilder(url);
		for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
			uriBuilder.addParameter(queryParam.getKey(), queryParam.getValue());
		}
		return uriBuilder.build().toString();
	}
}
