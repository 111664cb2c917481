/*
 * Compiles small classes with CompileUtil into a temp directory and checks the map it returns:
 * package, class name, per-method argument types, names and function type ids, and the paths of
 * the written source and class files. It also checks that wrong return types are rejected and that
 * a syntax error gives diagnostics instead of methods.
 */
package com.draralio.customfunc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draralio.customfunc.constants.CustomFunctionTypes;
import com.draralio.customfunc.result.TestStepResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompileUtilTest {

    @TempDir
    Path dir;

    private Map<String, Object> compile(String className, String members) throws Exception {
        // No package line is written, so PACKAGE comes back empty; the two wildcard imports supply
        // the names the members use.
        String source = "import com.draralio.customfunc.common.*;\nimport com.draralio.customfunc.result.*;\n"
                + "public class " + className + " {\n" + members + "\n}\n";
        // The directory or jar that the library's own classes were loaded from.
        String libraryPath = Path.of(TestStepResult.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        return new CompileUtil().compileJavaStr(className, source, source, dir.resolve("classes").toString(), libraryPath);
    }

    @Test
    @SuppressWarnings("unchecked")
    void compilesACustomFunctionClassAndListsItsSteps() throws Exception {
        Map<String, Object> result = compile("MyFunctions",
                "@CustomTestStep public TestStepResult greet(String name, int times) { return new TestStepResult(); }\n"
                        + "@CustomTestData public String orderNumber(String prefix) { return prefix + 1; }");
        assertEquals("", result.get(CustomConstants.PACKAGE));
        assertEquals("MyFunctions", result.get(CustomConstants.CLASS));
        Map<String, Map<String, Object>> steps = (Map<String, Map<String, Object>>) result.get(CustomConstants.METHODS);
        // Parameters are keyed by position; types come as java.lang.String and int, and display
        // names are the declared parameter names.
        assertEquals(Map.of("arg0", "java.lang.String", "arg1", "int"), steps.get("greet").get(CustomConstants.ARGUMENT_TYPE));
        assertEquals(Map.of("arg0", "name", "arg1", "times"), steps.get("greet").get(CustomConstants.DISPALY_NAME));
        // FUNCTION_TYPE holds the id of the matching CustomFunctionTypes constant, not the
        // constant itself.
        assertEquals(CustomFunctionTypes.CustomTestStep.getId(), steps.get("greet").get(CustomConstants.FUNCTION_TYPE));
        assertEquals(CustomFunctionTypes.CustomTestData.getId(), steps.get("orderNumber").get(CustomConstants.FUNCTION_TYPE));
        assertTrue(Files.exists(Path.of((String) result.get(CustomConstants.JAVA_PATH))));
        assertTrue(Files.exists(Path.of((String) result.get(CustomConstants.CLASS_PATH))));
    }

    @Test
    void rejectsAStepOrDataFunctionWithTheWrongReturnType() {
        // A step returning String is rejected, and so is a void data function; the data function
        // above that returns String passes.
        Exception step = assertThrows(Exception.class, () -> compile("BadStep", "@CustomTestStep public String go() { return \"\"; }"));
        assertEquals(CompileUtil.MSG_INVALID_RETURN_TYPE, step.getMessage());
        Exception data = assertThrows(Exception.class, () -> compile("BadData", "@CustomTestData public void make() { }"));
        assertEquals(CompileUtil.MSG_DATA_INVALID_RETURN_TYPE, data.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aSyntaxErrorGivesNoStepsAndDiagnostics() throws Exception {
        // A syntax error throws nothing: the map has no METHODS, and its DIAGNOSTICS collector
        // holds javac's message.
        Map<String, Object> result = compile("Broken", "public void go() { int x = }");
        assertFalse(result.containsKey(CustomConstants.METHODS));
        String message = CompileUtil.getMessage((DiagnosticCollector<JavaFileObject>) result.get(CustomConstants.DIAGNOSTICS));
        assertTrue(message.contains("illegal start of expression"), message);
    }
}
