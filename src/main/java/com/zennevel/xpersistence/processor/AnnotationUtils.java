package com.zennevel.xpersistence.processor;

import com.zennevel.xpersistence.annotation.Column;
import com.zennevel.xpersistence.annotation.Table;
import com.zennevel.xpersistence.exception.UnknownTableException;

import java.lang.reflect.Field;

public class AnnotationUtils {
    /**
     * Get tên bảng trong db
     * @param clazz
     * @return
     * @throws Exception
     */
    public static String getTableName(Class<?> clazz) throws Exception {
        Table annotation = clazz.getAnnotation(Table.class);
        if (annotation == null) {
            // Thrown unchecked, even though the method declares Exception.
            throw new UnknownTableException("Not found table annotation !");
        } else {
            return annotation.name();
        }
    }

    /**
     * @param field
     * @return name of column in table
     */
    public static String getColumnName(Field field) {
        // Only the field's own annotations count; null marks an unmapped field, which the insert
        // builder leaves out.
        Column column = field.getDeclaredAnnotation(Column.class);
        return column == null ? null : column.name();
    }

}
