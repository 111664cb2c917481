package com.draralio.customfunc.common;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * A Java source file held in memory, so the system compiler can read it without a file on disk.
 */
public class JavaSourceFromString extends SimpleJavaFileObject {

	private final String code;

	public JavaSourceFromString(String className, String code) {
		super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
		this.code = code;
	}

	@Override
	public CharSequence getCharContent(boolean ignoreEncodingErrors) {
		return code;
	}
}
