/*
 * Exercises MySqlQueryBuilder through JDBC against a live database, using annotated entity classes
 * to check which columns each operation writes, reads, filters and sorts. Before every test the
 * two tables are created if absent and then truncated, so each test sees only the rows it inserts
 * itself. Most tests share one builder for Person, while others build their own over Log,
 * PrimitiveAge or Bare to reach the cases of no @ID field, a primitive field and a class without
 * @Table. Rows are compared as name lists, so the expected order of unsorted queries follows the
 * insertion order used by seed.
 */
package com.zennevel.xpersistence.builder;

import static org.junit.Assert.*;

import com.zennevel.xpersistence.annotation.Column;
import com.zennevel.xpersistence.annotation.ID;
import com.zennevel.xpersistence.annotation.SkipInsertable;
import com.zennevel.xpersistence.annotation.SkipUpdatable;
import com.zennevel.xpersistence.annotation.Table;
import com.zennevel.xpersistence.exception.UnknownTableException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import org.junit.Before;
import org.junit.Test;

/** Runs on the MariaDB server of this machine, database test. */
public class MySqlQueryBuilderTest {

    /**
     * Uses every annotation the builder reads: id is generated by the table, code is left out of
     * inserts and note is left out of updates, as the save and update tests check.
     */
    @Data
    @Table(name = "xp_person")
    public static class Person {
        @ID
        @Column(name = "id")
        private Long id;
        @Column(name = "name")
        private String name;
        @Column(name = "age")
        private Integer age;
        @SkipInsertable
        @Column(name = "code")
        private String code;
        @SkipUpdatable
        @Column(name = "note")
        private String note;
    }

    @Data
    @Table(name = "xp_log")
    public static class Log {
        @Column(name = "msg")
        private String msg;
    }

    /**
     * Maps the same xp_person table onto a primitive int, to check that findFirst can fill a
     * primitive field from an int column.
     */
    @Data
    @Table(name = "xp_person")
    public static class PrimitiveAge {
        @Column(name = "age")
        private int age;
    }

    @Data
    public static class Bare {
        @Column(name = "id")
        private Long id;
    }

    private Connection conn;
    /**
     * Replaced in setUp before every test and bound to Person over conn.
     */
    private QueryBuilder<Person> q;

    @Before
    public void setUp() throws Exception {
        conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
        // The tables are created only when absent and then truncated, so each test starts empty
        // whatever an earlier run left behind.
        try (Statement st = conn.createStatement()) {
            st.execute("create table if not exists xp_person (id bigint auto_increment primary key, name varchar(50),"
                    + " age int, code varchar(10) default 'def', note varchar(50))");
            st.execute("create table if not exists xp_log (msg varchar(50))");
            st.execute("truncate table xp_person");
            st.execute("truncate table xp_log");
        }
        q = new MySqlQueryBuilder<>(conn, Person.class);
    }

    /**
     * Leaves id and code unset, so a saved row takes its key from the database and its code from
     * the column default.
     */
    private Person person(String name, int age, String note) {
        Person p = new Person();
        p.setName(name);
        p.setAge(age);
        p.setNote(note);
        return p;
    }

    /**
     * Inserts four rows in this order with ages 20, 22, 25 and 30, and only An has a null note,
     * which the isNull and unsorted expectations rely on.
     */
    private void seed() throws Exception {
        q.save(person("An", 20, null));
        q.save(person("Binh", 22, "b"));
        q.save(person("Chi", 25, "c"));
        q.save(person("Dung", 30, "d"));
    }

    /**
     * Keeps the order the builder returned, so assertions check both which rows came back and in
     * what order.
     */
    private List<String> names(List<Person> list) {
        List<String> names = new ArrayList<>();
        list.forEach(p -> names.add(p.getName()));
        return names;
    }

    /**
     * Both id 999 and code x are set, yet save must omit them: the returned key differs from 999
     * and code keeps the column default def.
     */
    @Test
    public void saveLeavesOutIdAndSkipInsertableAndReturnsKey() throws Exception {
        Person p = person("An", 20, "n");
        p.setId(999L);
        p.setCode("x");
        Long id = q.save(p);
        Person saved = q.findFirst(new Specification().equal("id", id));
        assertNotEquals(Long.valueOf(999), id);
        assertEquals("An", saved.getName());
        assertEquals("def", saved.getCode());
    }

    @Test
    public void saveWithoutIdInsertsAndReturnsNull() throws Exception {
        Log log = new Log();
        log.setMsg("hello");
        QueryBuilder<Log> logs = new MySqlQueryBuilder<>(conn, Log.class);
        assertNull(logs.save(log));
        assertEquals("hello", logs.findFirst().getMsg());
    }

    @Test
    public void updateChangesRowButNotSkipUpdatable() throws Exception {
        Person p = person("An", 20, "before");
        p.setId(q.save(p));
        p.setName("Anh");
        p.setNote("after");
        // Update reports one changed row, and note stays before because it is @SkipUpdatable while
        // name becomes Anh.
        assertEquals(1, q.update(p));
        Person row = q.findFirst();
        assertEquals("Anh", row.getName());
        assertEquals("before", row.getNote());
    }

    @Test
    public void findAllAndFindFirst() throws Exception {
        // On empty tables findFirst returns null and findAll returns an empty list rather than
        // null.
        assertNull(q.findFirst());
        assertTrue(q.findAll().isEmpty());
        seed();
        assertEquals(Arrays.asList("An", "Binh", "Chi", "Dung"), names(q.findAll()));
        assertEquals("An", q.findFirst().getName());
        // Age 20 of the first row must land in the int field of PrimitiveAge.
        assertEquals(20, new MySqlQueryBuilder<>(conn, PrimitiveAge.class).findFirst().getAge());
    }

    @Test
    public void filters() throws Exception {
        seed();
        assertEquals(Arrays.asList("Binh"), names(q.findAll(new Specification().equal("name", "Binh"))));
        // The pattern %N% matches An, Binh and Dung, which contain only a lowercase n, so the
        // comparison here disregards case.
        assertEquals(Arrays.asList("An", "Binh", "Dung"), names(q.findAll(new Specification().like("name", "%N%"))));
        // The expected Binh and Chi, aged 22 and 25, show that gt and lt include their bounds and
        // that both conditions must hold.
        assertEquals(Arrays.asList("Binh", "Chi"), names(q.findAll(new Specification().gt("age", 22).lt("age", 25))));
        assertEquals(Arrays.asList("An"), names(q.findAll(new Specification().isNull("note"))));
        assertEquals(Arrays.asList("An", "Dung"), names(q.findAll(new Specification().in("age", Arrays.asList(20, 30)))));
        assertEquals("Chi", q.findFirst(new Specification().gt("age", 23)).getName());
        // A null value, an empty string and an empty list add no condition, so all four rows match
        // and no values are bound.
        Specification empty = new Specification().equal("name", null).like("name", "").in("age", new ArrayList<>());
        assertEquals(4, q.findAll(empty).size());
        assertTrue(empty.getLinkedValue().isEmpty());
    }

    @Test
    public void sort() throws Exception {
        seed();
        // A null specification means no filter, and each sort entry is a column with an optional
        // direction, here age descending.
        assertEquals(Arrays.asList("Dung", "Chi", "Binh", "An"), names(q.findAll(null, Arrays.asList("age desc"))));
        // gt 21 keeps Binh, Chi and Dung, and ascending age puts Binh, aged 22, first.
        assertEquals("Binh", q.findFirst(new Specification().gt("age", 21), Arrays.asList("age")).getName());
    }

    @Test
    public void pageTwiceWithOneSpecification() throws Exception {
        seed();
        // The same Specification serves two page queries, so its conditions and bound values must
        // still give the same filter on the second call.
        Specification spec = new Specification().gt("age", 21);
        PagingData<List<Person>> first = q.findAll(spec, new Pageable(1, 2, Arrays.asList("age desc")));
        assertEquals(Arrays.asList("Dung", "Chi"), names(first.getData()));
        PagingData<List<Person>> second = q.findAll(spec, new Pageable(2, 2, Arrays.asList("age desc")));
        assertEquals(Arrays.asList("Binh"), names(second.getData()));
        Pageable page = second.getPageable();
        // gt 21 matches three rows, so page 2 of size 2 holds only row 3, giving 1-based begin and
        // end indexes of 3 and a page total of ceil(3 / 2) = 2.
        assertEquals(3, page.getBegin_index());
        assertEquals(3, page.getEnd_index());
        assertEquals(3, page.getTotal_record());
        assertEquals(2, page.getTotal_page());
    }

    @Test
    public void deleteAndCount() throws Exception {
        seed();
        Specification old = new Specification().gt("age", 26);
        assertEquals(1, q.count(old));
        assertEquals(1, q.delete(old));
        assertEquals(3, q.count());
        // delete requires a specification, and a null one throws a NullPointerException with
        // exactly this message.
        NullPointerException e = assertThrows(NullPointerException.class, () -> q.delete(null));
        assertEquals("Specification is null !!!", e.getMessage());
    }

    @Test
    public void classWithoutTableIsRefused() {
        // Building the builder for Bare does not throw, so the refusal comes from each operation
        // call.
        QueryBuilder<Bare> bare = new MySqlQueryBuilder<>(conn, Bare.class);
        assertThrows(UnknownTableException.class, () -> bare.save(new Bare()));
        assertThrows(UnknownTableException.class, () -> bare.update(new Bare()));
        assertThrows(UnknownTableException.class, () -> bare.findAll(null, new Pageable(1, 2)));
        assertThrows(UnknownTableException.class, () -> bare.delete(new Specification()));
        assertThrows(UnknownTableException.class, () -> bare.count());
    }
}
