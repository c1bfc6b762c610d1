/*
 * Collects SQL condition fragments, each starting with and, together with their bind values in
 * linkedValue, in the same order as the ? placeholders in queryString. Every method returns this
 * so calls chain, and build returns the text so far. Column names go into the SQL as given, while
 * values are bound.
 */
package com.zennevel.xpersistence.builder;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class Specification {

    private final StringBuilder queryString = new StringBuilder();
    private final List<Object> linkedValue = new ArrayList<>();

    public Specification equal(String column, Object value) {
        if (H.isTrue(value)) {
            queryString.append(String.format(" and %s = ? ", column));
            linkedValue.add(value);
        }
        return this;
    }

    public Specification like(String column, Object value) {
        if (H.isTrue(value)) {
            queryString.append(String.format(" and lower(%s) like lower(?) ", column));
            linkedValue.add(value);
        }
        return this;
    }

    /**
     * lt and gt give inclusive bounds (<= and >=); like compares both sides in lower case, so any
     * wildcards must be inside the value.
     */
    public Specification lt(String column, Object value) {
        if (H.isTrue(value)) {
            queryString.append(String.format(" and %s <= ? ", column));
            linkedValue.add(value);
        }
        return this;
    }

    public Specification gt(String column, Object value) {
        if (H.isTrue(value)) {
            queryString.append(String.format(" and %s >= ? ", column));
            linkedValue.add(value);
        }
        return this;
    }

    public Specification isNull(String column) {
        queryString.append(String.format(" and %s is null ", column));
        return this;
    }

    /**
     * Adds one placeholder per element: [1, 2, 3] gives and col in (?,?,?) and three bound values;
     * if the check fails, nothing is added.
     */
    public Specification in(String column, List<Object> values) {
        if (H.isTrue(values)) {
            StringBuilder strParamSb = new StringBuilder();
            for (Object o : values){
                strParamSb.append("?,");
                linkedValue.add(o);
            }
            String strParam = strParamSb.substring(0, strParamSb.length() - 1);
            queryString.append(String.format(" and %s in (%s) ", column, strParam));
        }
        return this;
    }

    public String build() {
        return queryString.toString();
    }
}
