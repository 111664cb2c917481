/*
 * Standalone utility that logs, for each method declared in the Java Faker Number class, its name
 * and two JSON objects of parameter types and parameter names. It uses the same argN keys as
 * CompileUtil.
 */
package com.draralio.customfunc.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MethodParamJson {
  
  private static final Logger log = LogManager.getLogger(MethodParamJson.class);

  public static void main(String[] args) throws Exception {
	  displayJson();
  }
  public static void displayJson() throws Exception {
	// The library must be on the classpath; otherwise Class.forName throws ClassNotFoundException
	// out of main.
	Class clazz = Class.forName("com.github.javafaker.Number");
	Method[] methods = clazz.getDeclaredMethods();
	for (Method method : methods) {
	  // LinkedHashMap keeps arg0, arg1 and so on in parameter order in the JSON, unlike the
	  // HashMap used in CompileUtil.
	  Map<String, String> params = new LinkedHashMap<>();
	  Map<String, String> displayName = new LinkedHashMap<>();
	  Parameter[] parameters = method.getParameters();
	  String arg = "arg";
	  for (int i = 0; i < parameters.length; i++) {
		Parameter param = parameters[i];
		params.put(arg + i, param.getType().getName());
		// If the class file holds no parameter names, getName returns synthesized names such as
		// arg0.
		displayName.put(arg + i, param.getName());
	  }
	  log.info(method.getName());
	  log.info(new ObjectMapper().writeValueAsString(params));
	  log.info(new ObjectMapper().writeValueAsString(displayName));
	}
  }
}
