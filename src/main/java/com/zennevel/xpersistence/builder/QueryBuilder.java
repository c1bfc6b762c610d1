/*
 * Contract for entity access over JDBC: finders, counts, updates, deletes and inserts, most of
 * them filtered by a Specification. OracleQueryBuilder overrides saveRetuningList, which returns
 * generated values in the order of returningColumns.
 */
package com.zennevel.xpersistence.builder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public interface QueryBuilder<T> {

    int update(T entity) throws Exception;

    List<T> findAll() throws Exception;

    PagingData<List<T>> findAll(Specification specification, Pageable pageable) throws Exception;

    List<T> findAll(Specification specification) throws Exception;

    List<T> findAll(Specification specification, List<String> sorter) throws Exception;

    <X> List<X> getList(ResultSet rs, Class<X> clazz) throws Exception;

    List<Object> saveRetuningList(T obj, String[] returningColumns) throws Exception;

    Object saveRetuning(T obj, String returningColumn) throws Exception;

    Long save(T entity) throws Exception;

    /**
     * OracleQueryBuilder calls both close methods in finally blocks after each statement.
     */
    void close(ResultSet rs);

    void close(PreparedStatement ps);

    int delete(Specification specification) throws Exception ;

    T findFirst(Specification specification, List<String> sorter) throws Exception;

    T findFirst() throws Exception;

    T findFirst(Specification specification) throws Exception;

    long count(Specification specification) throws Exception;

    long count() throws Exception;
}
