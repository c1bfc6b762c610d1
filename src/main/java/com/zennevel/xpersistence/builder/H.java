/*
 * Holds a single static presence check over arbitrary values.
 */
package com.zennevel.xpersistence.builder;

import java.util.Collection;

public class H {

    /**
     * false for null, an empty string and an empty collection; true for any other value.
     */
    public static boolean isTrue(Object value) {
        if (value instanceof String) {
            return !((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        // A null fails both instanceof tests above, so it reaches this line and yields false,
        // while any other type, such as a number, yields true.
        return value != null;
    }
}
