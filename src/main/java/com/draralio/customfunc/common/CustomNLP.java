/*
 * Runtime-kept method annotation holding an application type and an nlpGrammer string, both
 * required and readable through reflection.
 */
package com.draralio.customfunc.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomNLP {
    CustomNLPApplicationType applicationType();
    String nlpGrammer();
}
