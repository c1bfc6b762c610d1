/*
 * Unchecked exception that passes the caller's message to RuntimeException.
 */
package com.zennevel.xpersistence.exception;

public class NotFoundAnnotationException extends RuntimeException{
    public NotFoundAnnotationException(String msg) {
        super(msg);
    }
}
