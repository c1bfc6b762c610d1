/*
 * Lombok @Data generates accessors, equals and hashCode over both fields, so two pages compare
 * equal by their rows and paging values.
 */
package com.zennevel.xpersistence.builder;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * One page of a findAll: the rows, and the Pageable that findAll filled with the bounds and totals.
 */
@Data
@ToString
@EqualsAndHashCode
public class PagingData<T> {
    private T data;
    private Pageable pageable;
}
