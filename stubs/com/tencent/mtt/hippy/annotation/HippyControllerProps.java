package com.tencent.mtt.hippy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Hippy's prop annotation (the engine is not in this repository): marks the
 * controller method that applies a prop.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HippyControllerProps {

    String STRING = "string";
    String NUMBER = "number";
    String ARRAY = "array";

    String name();

    String defaultType();

    String defaultString() default "";
}
