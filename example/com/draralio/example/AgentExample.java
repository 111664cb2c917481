/*
 * Plays the part of the test agent that loads this library: it creates one class, hands it what
 * the agent hands it and calls its methods with string arguments, printing what each returns.
 *
 *   AgentExample <serverUrl> <Class> <method> [arg ...] [-- <method> [arg ...]] ...
 *
 * <Class> is a class name under com.draralio.customfunc (MailBoxFunctions, common.RuntimeDataProvider
 * ...). An argument "null" is passed as null, and "@file" as the text of that file.
 */
package com.draralio.example;

import com.draralio.customfunc.MailBoxFunctions;
import com.draralio.customfunc.NumberFunctions;
import com.draralio.customfunc.PhoneNumberFunctions;
import com.draralio.customfunc.common.RuntimeDataProvider;
import com.draralio.customfunc.common.TestDataProvider;
import com.draralio.customfunc.step.DefaultSteps;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.htmlunit.HtmlUnitDriver;

public class AgentExample {

    /**
     * Shared by every target: the same run id and key go into envSettings and into the setters in
     * handOn.
     */
    private static final String RUN_ID = "1";
    private static final String API_KEY = "example-key";

    public static void main(String[] args) throws Exception {
        String serverUrl = args[0];
        // Copied because Map.of is immutable; this copy is what every Map parameter receives.
        Map<String, String> envSettings = new HashMap<>(Map.of("envRunId", RUN_ID, "jwtApiKey", API_KEY));
        Class<?> clazz = Class.forName("com.draralio.customfunc." + args[1]);
        Object target;
        // A public static getInstance is preferred; only when it is missing is a public
        // no-argument constructor used.
        try {
            target = clazz.getMethod("getInstance").invoke(null);
        } catch (NoSuchMethodException e) {
            target = clazz.getConstructor().newInstance();
        }
        handOn(target, serverUrl, envSettings);
        try {
            List<String> call = new ArrayList<>();
            // Calls are split at "--": "getOTP null 1 -- releaseEmail 6 0" gives [getOTP, null, 1]
            // here and [releaseEmail, 6, 0] after the loop.
            for (String arg : Arrays.asList(args).subList(2, args.length)) {
                if (arg.equals("--")) {
                    invoke(target, call, envSettings);
                    call.clear();
                } else {
                    call.add(arg);
                }
            }
            // The last group has no closing "--"; an empty group, as after a trailing one, fails
            // at call.get(0) in invoke.
            invoke(target, call, envSettings);
        } finally {
            // Quits the HtmlUnit browser set in handOn even when a call throws.
            if (target instanceof DefaultSteps steps)
                steps.getDriver().quit();
        }
    }

    private static void handOn(Object target, String serverUrl, Map<String, String> envSettings) {
        if (target instanceof MailBoxFunctions mail) {
            mail.setBaseUrl(serverUrl + "/api/agents/emails");
            mail.setJwtApiKey(API_KEY);
        } else if (target instanceof PhoneNumberFunctions phone) {
            phone.setBaseUrl(serverUrl + "/api/agents/phone_numbers");
            phone.setJwtApiKey(API_KEY);
        } else if (target instanceof RuntimeDataProvider runtimeData) {
            runtimeData.setServerUrl(serverUrl);
            runtimeData.setEnvRunId(RUN_ID);
            runtimeData.setJwtKey(API_KEY);
        } else if (target instanceof TestDataProvider testData) {
            testData.setBaseUrl(serverUrl + "/api/agents/test_data/");
        } else if (target instanceof NumberFunctions numbers) {
            // NumberFunctions reads run-time data through this instance, so it is configured first
            // by the same method with the same arguments.
            handOn(RuntimeDataProvider.getInstance(), serverUrl, envSettings);
            numbers.setRuntimeDataProvider(RuntimeDataProvider.getInstance());
            numbers.setEnvSettings(envSettings);
        } else if (target instanceof DefaultSteps steps) {
            // The true argument turns on JavaScript in HtmlUnit.
            steps.setDriver(new HtmlUnitDriver(true));
        }
    }

    /**
     * Matches a public method by name and by its count of non-Map parameters, and each Map
     * parameter gets envSettings; for a method taking (String, int, Map) and the call [name, x,
     * 5], values become ["x", 5, envSettings].
     */
    @SuppressWarnings("unchecked")
    private static void invoke(Object target, List<String> call, Map<String, String> envSettings) throws Exception {
        Map<String, String> arguments = new HashMap<>();
        for (int i = 1; i < call.size(); i++)
            arguments.put("arg" + (i - 1), call.get(i));
        try {
            try {
                Method processArguments = target.getClass().getMethod("processArguments", Map.class);
                arguments = (Map<String, String>) processArguments.invoke(target, arguments);
            } catch (NoSuchMethodException e) {
                // Only classes that resolve $|name| references have it.
            }
            // getMethods returns methods in no set order, so among same-named overloads with equal
            // counts whichever comes first is run.
            for (Method method : target.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (!method.getName().equals(call.get(0))
                        || Arrays.stream(types).filter(t -> t != Map.class).count() != arguments.size())
                    continue;
                Object[] values = new Object[types.length];
                int next = 0;
                for (int i = 0; i < types.length; i++)
                    values[i] = types[i] == Map.class ? envSettings : convert(arguments.get("arg" + next++), types[i]);
                System.out.println(call.get(0) + " -> " + method.invoke(target, values));
                return;
            }
        } catch (InvocationTargetException e) {
            // Wraps what processArguments or the chosen method threw; printing the cause and
            // returning lets main go on with the next group.
            System.out.println(call.get(0) + " threw " + e.getCause());
            return;
        }
        throw new NoSuchMethodException(call.get(0) + " with " + arguments.size() + " arguments");
    }

    private static Object convert(String value, Class<?> type) throws Exception {
        if (value.equals("null"))
            return null;
        if (value.startsWith("@"))
            value = Files.readString(Path.of(value.substring(1)));
        if (type == String.class)
            return value;
        // wrap() maps int to Integer, so "5" becomes Integer.valueOf("5"), which invoke unboxes
        // for an int parameter; a type with no valueOf(String) throws NoSuchMethodException.
        return MethodType.methodType(type).wrap().returnType().getMethod("valueOf", String.class).invoke(null, value);
    }
}
