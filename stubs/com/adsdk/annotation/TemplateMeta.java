/*
 * Stand-in for the ad template SDK (com.adsdk), which is not served here: marks a template class
 * with the ids the SDK registers it under.
 */
package com.adsdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TemplateMeta {
    int[] value();
}
