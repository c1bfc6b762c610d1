/*
 * Runtime annotation on an entity class that holds the name of the database table its queries
 * address.
 */
package com.zennevel.xpersistence.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
/**
 * @description	table in database
 */
public @interface Table {
	String name();
}
