/*
 * Runs OracleQueryBuilder against an in-memory H2 database in Oracle mode, so no server is needed.
 * A sequence starting at 5 and a table are created. Three items are then saved so that their keys
 * come from that sequence. The rows are then paged, sorted by ID, with and without a sort list.
 */
package com.zennevel.xpersistence.builder;

import static org.junit.Assert.*;

import com.zennevel.xpersistence.annotation.Column;
import com.zennevel.xpersistence.annotation.ID;
import com.zennevel.xpersistence.annotation.Table;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import org.junit.Test;

/** H2 in Oracle mode stands in for Oracle. */
public class OracleQueryBuilderTest {

    @Data
    @Table(name = "XP_ITEM")
    public static class Item {
        /**
         * Names the sequence expression that supplies ID on save, and the key comes back from save
         * as a Long while the field itself stays BigDecimal.
         */
        @ID(auto_increment = "XP_ITEM_SEQ.nextval")
        @Column(name = "ID")
        private BigDecimal id;
        @Column(name = "NAME")
        private String name;
    }

    @Test
    public void saveThroughSequenceAndPageWithOffsetFetch() throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:xp;MODE=Oracle");
        try (Statement st = conn.createStatement()) {
            st.execute("create sequence XP_ITEM_SEQ start with 5");
            st.execute("create table XP_ITEM (ID NUMBER(19) primary key, NAME VARCHAR2(50))");
        }
        QueryBuilder<Item> q = new OracleQueryBuilder<>(conn, Item.class);
        for (String name : Arrays.asList("a", "b", "c")) {
            Item item = new Item();
            item.setName(name);
            // The sequence starts at 5, so a, b and c get keys 5, 6 and 7, which is 5 plus the
            // name's index in abc.
            assertEquals(Long.valueOf(5 + "abc".indexOf(name)), q.save(item));
        }
        Specification spec = new Specification().like("NAME", "%");
        // Page 2 of size 2 over three rows sorted by ID holds only c, whose ID 7 is read back as a
        // BigDecimal.
        PagingData<List<Item>> page = q.findAll(spec, new Pageable(2, 2, Arrays.asList("ID")));
        assertEquals(1, page.getData().size());
        assertEquals("c", page.getData().get(0).getName());
        assertEquals(new BigDecimal(7), page.getData().get(0).getId());
        // A Pageable built without a sort list still pages, giving two rows for page 1.
        assertEquals(2, q.findAll(spec, new Pageable(1, 2)).getData().size());
        assertEquals(2, page.getPageable().getTotal_page());
    }
}
