/*
 * Evaluates plain arithmetic strings and substitutes run-time data references in a function's
 * first argument. processArguments rewrites the "arg0" entry in place, asking runtimeDataProvider
 * for each $|name| token with envSettings, so both must be set through the Lombok setters before
 * it runs. evaluate checks an expression against two regexes and, only if both pass, hands it to
 * the Nashorn script engine and returns the result's string form.
 */
package com.draralio.customfunc;

import com.draralio.customfunc.common.RuntimeDataProvider;
import com.draralio.customfunc.common.TestDataProvider;
import com.draralio.customfunc.entity.TestDataEntity;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
Custom functions for evaluating number expressions
*/
@Data
public class NumberFunctions {

    private static final Logger log = LogManager.getLogger(NumberFunctions.class);

    private String baseUrl = "";
    private String JwtApiKey;
    private Map<String, String> envSettings;
    private RuntimeDataProvider runtimeDataProvider;
    private TestDataProvider testDataProvider;
    private TestDataEntity testDataEntity;
    private static String RUN_TIME_IDENTIFIER = "$|";
    private static String TEST_DATA_IDENTIFIER = "@|";
    private static String ENVIRONMENT_IDENTIFIER = "*|";

    public String evaluate(String expression) throws Exception {
        // Both checks must pass: isValidExpression enforces the number-operator-number shape, and
        // the character class allows only digits, whitespace, dots, + - * / and parentheses, so
        // "2*(3+4)" is evaluated while "2*x" or null throws.
        if (expression == null || !isValidExpression(expression)
                || !expression.matches("[\\d\\s.+\\-*/()]*")) {
            throw new Exception("Invalid number expression: " + expression);
        }
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
        Object output = engine.eval(expression);
        return output.toString();
    }

    // Replaces $|name| run time data references in arg0 with their values
    public Map<String, String> processArguments(Map<String, String> args) throws Exception {

        String expression = args.get("arg0");
        // Matches $| followed by word characters or the listed punctuation and ends at the next |,
        // since | is not in the class; in "$|price|*2" the token is "$|price|".
        String regex = "\\$\\|[!@#$%^&*() _+\\-=\\[\\]{};':\",.<>\\/?\\w]*\\|";
        Matcher runtimeDataMatcher = Pattern.compile(regex).matcher(expression);
        while (runtimeDataMatcher.find()) {
            String param = runtimeDataMatcher.group();
            // Every $ and | is stripped, so "$|price|" becomes "price".
            String variableName = param.replace("$", "").replace("|", "");
            String runtimeData = runtimeDataProvider.getRuntimeData(variableName, envSettings);
            if(runtimeData != null){
                // String.replace swaps every occurrence of the token, and the matcher keeps
                // scanning the original string, so a repeated token is looked up again and its
                // replace changes nothing.
                expression = expression.replace(param, runtimeData);
            }
            else{
                throw new Exception("Run time data not available in "+variableName);
            }
        }
        // The caller's map is modified and the same map is returned.
        args.put("arg0",expression);
        return args;
    }

    public static boolean isValidExpression(String expression) {
        // Each operand is an optional minus, digits and an optional decimal part, or a
        // parenthesized group whose contents are not checked; "-1.5 + (2*3)" passes, "1 +" fails.
        String regex = "^\\s*(-?\\d+(\\.\\d+)?|\\(.*\\))\\s*([+\\-*/]\\s*(-?\\d+(\\.\\d+)?|\\(.*\\))\\s*)*$";
        return expression.matches(regex);
    }
}
