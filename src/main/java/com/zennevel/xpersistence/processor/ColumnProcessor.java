package com.zennevel.xpersistence.processor;

import com.zennevel.xpersistence.annotation.Column;

import java.lang.reflect.Field;

public class ColumnProcessor {

    /**
     * Lay ten column trong table tương ứng với 1 Field
     *
     * @param field
     * @return
     */
    public static String getColumnName(Field field) {
        // Same lookup as AnnotationUtils.getColumnName; null when @Column is absent.
        Column column = field.getDeclaredAnnotation(Column.class);
        return column == null ? null : column.name();
    }

}
