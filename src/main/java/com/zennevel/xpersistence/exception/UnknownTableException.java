/*
 * Unchecked exception; AnnotationUtils.getTableName throws it when @Table is absent.
 */
package com.zennevel.xpersistence.exception;

public class UnknownTableException extends RuntimeException {
    public UnknownTableException(String msg) {
        super(msg);
    }
}
