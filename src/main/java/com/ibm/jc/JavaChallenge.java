package com.ibm.jc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that can be used to tag code that is meant to solve an existing Java Challenge.
 *
 */
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface JavaChallenge {

    // Required, with no default, so every use of the annotation must supply both values.
    String organization();
    // Kept at runtime, so tagged classes can be found and read by reflection.
    String name();

}
