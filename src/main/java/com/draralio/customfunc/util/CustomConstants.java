/*
 * Holds the string keys of the result maps that CompileUtil builds and its callers read, so both
 * sides must use these constants, not literals.
 */
package com.draralio.customfunc.util;

public class CustomConstants {

  public static final String DIAGNOSTICS = "diagnostics";
  public static final String CLASS = "class";
  public static final String PACKAGE = "package";
  /**
   * The method map's key is "steps", and output keyed by these maps carries that value, not the
   * constant's name.
   */
  public static final String METHODS = "steps";
  public static final String JAVA_PATH="java_path";
  public static final String CLASS_PATH="class_path";
  public static final String DISPALY_NAME="display_names";
  public static final String ARGUMENT_TYPE="arg_types";
  public static final String FUNCTION="function";
  public static final String ID = "id";
  public static final String FUNCTION_ID = "fun_id";
  public static final String ARGUMENTS = "arguments";
  public static final String NAME = "name";
  public static final String FUNCTION_TYPE="fun_type";
}
