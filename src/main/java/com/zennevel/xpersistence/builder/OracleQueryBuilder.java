/*
 * Builds and runs an INSERT for an annotated entity, binding every value through a prepared
 * statement, and can read back columns generated by the driver. saveRetuningList walks the
 * entity's declared fields. It takes the @ID value from getSequenceNextVal and the other @Column
 * values from bean getters. Both methods store their statement in the inherited ps field, so each
 * sequence lookup opens and closes its statement inside the field loop, before ps is reassigned
 * for the insert.
 */
package com.zennevel.xpersistence.builder;

import com.zennevel.xpersistence.annotation.ID;
import com.zennevel.xpersistence.annotation.SkipInsertable;
import com.zennevel.xpersistence.processor.AnnotationUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

public class OracleQueryBuilder<T> extends AbsQueryBuidler<T> {

    public OracleQueryBuilder(Connection conn, Class<T> clz) {
        super(conn, clz);
    }

    @Override
    public List<Object> saveRetuningList(T obj, String[] returningColumns) throws Exception {
        Class<?> clazz = obj.getClass();
        String tableName = AnnotationUtils.getTableName(obj.getClass());
        StringBuilder queryHeaderStringBuilder = new StringBuilder();
        queryHeaderStringBuilder.append(String.format("insert into %s (", tableName));
        StringBuilder queryBodyStringBuilder = new StringBuilder();
        queryBodyStringBuilder.append("values (");
        List<Object> values = new ArrayList<>();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            ID id = field.getAnnotation(ID.class);
            // An @ID field takes its column name from @Column and its value from a sequence
            // fetched before the insert; the entity's own id is not read. Example: id (@ID,
            // @Column "ID"), name (@Column "NAME") and a @SkipInsertable field give insert into T
            // (ID,NAME) values (?,?) with values [next sequence value, getName()].
            if (id != null) {
                String headerColumnName = AnnotationUtils.getColumnName(field);
                queryHeaderStringBuilder.append(String.format("%s,", headerColumnName));
                queryBodyStringBuilder.append("?,");
                String sequence = id.auto_increment();
                values.add(getSequenceNextVal(sequence));
            } else {
                SkipInsertable skipInsertable = field.getAnnotation(SkipInsertable.class);
                if (skipInsertable != null) {
                    continue;
                }
                String columnName = AnnotationUtils.getColumnName(field);
                if (columnName != null) {
                    queryHeaderStringBuilder.append(String.format("%s,", columnName));
                    queryBodyStringBuilder.append("?,");
                    values.add(PropertyUtils.getProperty(obj, field.getName()));
                }
            }
        }
        String queryHeaderString = queryHeaderStringBuilder.toString();
        String queryBodyString = queryBodyStringBuilder.toString();
        // Cuts the trailing comma before closing each list, which expects at least one column;
        // with none, the opening parenthesis is cut instead.
        queryHeaderString = String.format("%s) ", queryHeaderString.substring(0, queryHeaderString.length() - 1));
        queryBodyString = String.format("%s)", queryBodyString.substring(0, queryBodyString.length() - 1));

        String queryString = queryHeaderString + queryBodyString;
        if (showSql) {
            logger.info(String.format("[X-PERSISTENCE] QUERY STRING -> %s", queryString));
        }
        List<Object> objs = new ArrayList<>();
        try {
            // Columns are requested from the driver only when the caller asks for some.
            if (returningColumns.length > 0) {
                ps = conn.prepareStatement(queryString, returningColumns);
            } else {
                ps = conn.prepareStatement(queryString);
            }
            for (int i = 0; i < values.size(); i++) {
                // Placeholders are 1-based and were appended in the same order as values, so
                // position i+1 takes values[i].
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
            ResultSet rs = returningColumns.length > 0 ? ps.getGeneratedKeys() : null;
            try {
                // Only the first generated-key row is read, one object per requested column in
                // array order; with no row the list stays empty.
                if (rs != null && rs.next()) {
                    for (int i = 0; i < returningColumns.length; i++) {
                        objs.add(rs.getObject(i + 1));
                    }
                }
            } finally {
                close(rs);
            }
        } finally {
            close(ps);
        }
        return objs;
    }

    public Long getSequenceNextVal(String sequence) throws Exception {
        Long nextval = null;
        ResultSet rs = null;
        try {
            // The annotation's sequence text goes into the SQL as given, aliased sequence so the
            // read below can find it by label.
            String sql = "select " + sequence + " sequence from dual";
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            if (rs != null && rs.next()) {
                // getLong gives 0 for a SQL NULL, so nextval stays null only when no row comes
                // back.
                nextval = rs.getLong("sequence");
            }
        } finally {
            close(rs);
            close(ps);
        }
        return nextval;
    }
}
