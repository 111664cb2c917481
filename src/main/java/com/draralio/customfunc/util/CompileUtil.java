/*
 * Compiles one Java source string with the system compiler, loads the resulting class and reports
 * which of its methods are custom steps or custom data functions. compileJavaStr drives the flow:
 * it compiles into classesPath and, only on success, calls getCustomAnnotatedMethods, then saves a
 * second source text beside the class file. Every output goes into one map keyed by
 * CustomConstants, where the caller reads diagnostics, paths and the discovered methods.
 * getMessage turns the stored diagnostics into one string.
 */
package com.draralio.customfunc.util;

import com.draralio.customfunc.common.CustomTestData;
import com.draralio.customfunc.common.CustomTestStep;
import com.draralio.customfunc.common.JavaSourceFromString;
import com.draralio.customfunc.constants.CustomFunctionTypes;
import com.draralio.customfunc.result.TestStepResult;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

public class CompileUtil {

  public static final String MSG_INVALID_RETURN_TYPE="Custom test step must return object of type com.draralio.customfunc.result.TeststepResult";
  public static final String MSG_DATA_INVALID_RETURN_TYPE="Custom test data function must return a value";

  /**
   * Each diagnostic is prefixed with a comma and substring(1) drops the first one, so diagnostics
   * A and B give "A,B", and none give an empty string.
   */
  public static String getMessage(DiagnosticCollector<JavaFileObject> diagnostics) {
    StringBuilder errorStr = new StringBuilder();
    for (Diagnostic diagnostic : diagnostics.getDiagnostics()) {
      errorStr.append(",").append(diagnostic);
    }
    return errorStr.length() > 0 ? errorStr.substring(1) : "";
  }
  
  /**
   * sourceCode is what gets compiled, while javaStr is what gets written to disk, so the saved
   * .java need not match the compiled source.
   */
  public Map<String,Object> compileJavaStr(String className, String sourceCode, String javaStr, String classesPath, String libraryPath) throws Exception {
	 JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
	 DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
	 File directory = new File(classesPath);
	 // mkdir creates only the last path segment, so the parent of classesPath must already exist.
	 if (!directory.exists()) {
		  directory.mkdir();
	   }
	 JavaFileObject file = new JavaSourceFromString(className, sourceCode);
	 Iterable <? extends JavaFileObject> compilationUnits = Arrays.asList(file);
	 // libraryPath must hold the classes the source imports. -parameters keeps the real parameter
	 // names in the class file, and getCustomAnnotatedMethods reports them as display names.
	 String options[] = new String[]{"-d", classesPath, "-classpath", libraryPath, "-proc:full", "-parameters"};
	 JavaCompiler.CompilationTask task = compiler.getTask(null, null, diagnostics, Arrays.asList(options), null,
			   compilationUnits);
	 System.out.println(diagnostics.getDiagnostics().toString());
	 Map<String, Object> toReturn = new HashMap<>();
	 // The collector is stored before compiling and task.call fills it, so after a failed compile
	 // the map holds only diagnostics, with no paths or methods.
	 toReturn.put(CustomConstants.DIAGNOSTICS, diagnostics);
	 boolean success = task.call();
	 if (success) {
	     try {
  		    // An invalid return type throws here, before javaStr is written, so no paths are
  		    // recorded.
  		    getCustomAnnotatedMethods(classesPath, className, toReturn);
  		    Files.write(Paths.get(classesPath + File.separator + className + ".java"), javaStr.getBytes());
  		  toReturn.put(CustomConstants.JAVA_PATH, classesPath + File.separator + className + ".java");
  		  toReturn.put(CustomConstants.CLASS_PATH, classesPath + File.separator + className + ".class");
  		}
	     catch(ClassNotFoundException e) {
	    	  // Only ClassNotFoundException is rewrapped, as a plain Exception whose message
	    	  // starts with its type name; other failures propagate unchanged.
	    	  throw new Exception(e.getClass().getName() + ":" + e.getMessage());
	    }
	}
	return toReturn;
	}
  
  private void getCustomAnnotatedMethods(String filePath,String name, Map<String, Object> toReturn) throws Exception {
    toReturn.put(CustomConstants.PACKAGE, "");
    toReturn.put(CustomConstants.CLASS, name);
    Map<String, Object> steps = new HashMap<>();
    try {
      // The loader delegates to this class's loader first, so TestStepResult and the annotation
      // types seen by the compiled class are the same Class objects used in the checks below;
      // otherwise getAnnotation would not match.
      URLClassLoader classLoader = URLClassLoader.newInstance(
        new URL[]{new File(filePath).toURI().toURL()},
        CompileUtil.class.getClassLoader()
      );
      // Passing true runs the class's static initializers while loading it.
      Class clazz = Class.forName(name, true, classLoader);
      Method[] methods = clazz.getDeclaredMethods();
      for (Method method : methods) {
    	CustomTestStep stepAnnotation = method.getAnnotation(CustomTestStep.class);
    	CustomTestData dataAnnotation = method.getAnnotation(CustomTestData.class);
    	Map<String, Object> paramsMap = new HashMap<>();
    	  if (stepAnnotation != null || dataAnnotation != null) {
    	    // The step return type is compared by class name, not by Class identity. A method with
    	    // both annotations must pass both checks and is recorded as a step.
    	    if(stepAnnotation != null && !method.getReturnType().getName().equals(TestStepResult.class.getName())){
    	      throw new Exception(MSG_INVALID_RETURN_TYPE);
          }
          if(dataAnnotation != null && method.getReturnType().equals(void.class)){
    	      throw new Exception(MSG_DATA_INVALID_RETURN_TYPE);
          }
    	  	String methodName = method.getName();
    	  	Map<String, String> params = new HashMap<>();
    	  	Map<String, String> displayName = new HashMap<>();
    	  	Parameter[] parameters = method.getParameters();
    	  	String arg = "arg";
    	  	// Parameters are keyed by position: (String url, int n) gives arg_types {arg0:
    	  	// java.lang.String, arg1: int} and display_names {arg0: url, arg1: n}.
    	  	for (int i = 0; i < parameters.length; i++) {
    	  		Parameter param = parameters[i];
    	  		params.put(arg + i, param.getType().getName());
    	  		displayName.put(arg + i, param.getName());
    	  	}
    	  	paramsMap.put(CustomConstants.ARGUMENT_TYPE, params);
    	  	paramsMap.put(CustomConstants.DISPALY_NAME, displayName);
    	  	Integer type = stepAnnotation!=null ? CustomFunctionTypes.CustomTestStep.getId() : CustomFunctionTypes.CustomTestData.getId() ;
    	  	paramsMap.put(CustomConstants.FUNCTION_TYPE, type);
    	  	// Entries are keyed by method name, so overloads collapse into one entry and whichever
    	  	// getDeclaredMethods lists last wins.
    	  	steps.put(methodName, paramsMap);
    	  }
      }
      toReturn.put(CustomConstants.METHODS, steps);
    } catch (Exception e) {
      // The exception is printed and rethrown unchanged to compileJavaStr.
      e.printStackTrace();
      throw e;
    }
  }
}
