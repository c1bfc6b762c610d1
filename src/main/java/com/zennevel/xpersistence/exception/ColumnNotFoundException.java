/*
 * Unchecked exception whose message names the column it is given.
 */
package com.zennevel.xpersistence.exception;

public class ColumnNotFoundException extends RuntimeException {
    public ColumnNotFoundException(String column) {
        super(String.format("Column %s not found !",column));
    }
}
