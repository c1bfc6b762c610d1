/*
 * Runtime marker on a mapped field that makes update omit that field's column from its SET list,
 * while inserts and reads still include it.
 */
package com.zennevel.xpersistence.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
/**
 * This annotation work with {@link Column} annotation <br>
 * skipp column in update query
 */
public @interface SkipUpdatable {

}
