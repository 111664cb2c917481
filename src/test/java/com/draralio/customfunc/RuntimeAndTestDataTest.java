/*
 * Checks NumberFunctions.evaluate, $|name| substitution through processArguments, and storing,
 * reading and clearing run-time values on the in-memory server, then reads a test-data profile by
 * id. Each test sets the server URL, run id and key again before use.
 */
package com.draralio.customfunc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.draralio.customfunc.common.RuntimeDataProvider;
import com.draralio.customfunc.common.TestDataProvider;
import com.draralio.customfunc.entity.TestDataEntity;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RuntimeAndTestDataTest extends WithAgentServer {

    /**
     * Using run id "7" here, in setEnvRunId and in clearRunTimeData keeps every store, every read
     * and the clear on one run.
     */
    private final Map<String, String> envSettings = Map.of("envRunId", "7", "jwtApiKey", "key");
    private final RuntimeDataProvider runtimeData = RuntimeDataProvider.getInstance();
    private final NumberFunctions numbers = new NumberFunctions();

    @BeforeEach
    void handOn() {
        runtimeData.setServerUrl(server.getUrl());
        runtimeData.setEnvRunId("7");
        runtimeData.setJwtKey("key");
        numbers.setRuntimeDataProvider(runtimeData);
        numbers.setEnvSettings(envSettings);
    }

    @Test
    void evaluate() throws Exception {
        // Whole results print without a fraction, and 7/2 gives 3.5, so division is not integer
        // division.
        assertEquals("20", numbers.evaluate("(2+3)*4"));
        assertEquals("3.5", numbers.evaluate("7/2"));
        // A null expression is reported the same way, with the text "null" in the message.
        for (String invalid : new String[] {"(a)", "1 +", null})
            assertEquals("Invalid number expression: " + invalid,
                    assertThrows(Exception.class, () -> numbers.evaluate(invalid)).getMessage());
    }

    @Test
    void runTimeDataInAnExpression() throws Exception {
        runtimeData.storeRuntimeVariable("count", "41", envSettings);
        Map<String, String> args = numbers.processArguments(new HashMap<>(Map.of("arg0", "$|count| + 1")));
        // processArguments only replaces the reference with the stored text; the sum comes from
        // evaluate.
        assertEquals("41 + 1", args.get("arg0"));
        assertEquals("42", numbers.evaluate(args.get("arg0")));

        Exception e = assertThrows(Exception.class, () -> numbers.processArguments(new HashMap<>(Map.of("arg0", "$|none| + 1"))));
        assertEquals("Run time data not available in none", e.getMessage());
    }

    @Test
    void storeReadAndClearRunTimeData() throws Exception {
        // A space and a plus sign in the names check that names come back unchanged from the
        // server.
        runtimeData.storeRuntimeVariable("first name", "Ann", envSettings);
        runtimeData.storeRuntimeVariable("a+b", "3", envSettings);
        assertEquals("Ann", runtimeData.getRuntimeData("first name", envSettings));
        assertEquals("3", runtimeData.getRuntimeData("a+b", envSettings));
        // An unknown name gives null here, unlike the exception processArguments throws for one.
        assertNull(runtimeData.getRuntimeData("absent", envSettings));

        // Clearing run 7 removes all of its values.
        runtimeData.clearRunTimeData("7");
        assertNull(runtimeData.getRuntimeData("first name", envSettings));
    }

    @Test
    void testDataProfile() throws Exception {
        // Stored under id 3 directly on the server, as another client would do.
        send("PUT", "/api/agents/test_data/3", Map.of("testDataName", "login", "testData", "{\"user\":\"ann\"}"));
        TestDataProvider testData = TestDataProvider.getInstance();
        testData.setBaseUrl(server.getUrl() + "/api/agents/test_data/");

        TestDataEntity entity = testData.getTestDataEntity(3L, envSettings);
        assertEquals("login", entity.getTestDataName());
        assertEquals("{\"user\":\"ann\"}", entity.getTestData());
        Exception e = assertThrows(Exception.class, () -> testData.getTestDataEntity(4L, envSettings));
        assertEquals("Test Data Not Found, Please verify if selected/provided Testdata profile is present.", e.getMessage());
    }
}
