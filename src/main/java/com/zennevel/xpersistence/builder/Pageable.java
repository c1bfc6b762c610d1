/*
 * Paging state with Lombok accessors, equals, hashCode and toString. The constructors set only
 * index, size and optionally sorter, so the begin/end range and totals stay zero until set.
 */
package com.zennevel.xpersistence.builder;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class Pageable {
    private int index;
    private int size;

    private int begin_index;
    private int end_index;

    private int total_record;
    private int total_page;

    private List<String> sorter;

    public Pageable(int index, int size, List<String> sorter) {
        this.index = index;
        this.size = size;
        this.sorter = sorter;
    }

    public Pageable(int index, int size) {
        this.index = index;
        this.size = size;
    }
}
