/*
 * Checks that GenerateTool reads a table's columns from a live database and prints an annotated
 * entity class to standard output. The test captures System.out while the tool runs and then
 * searches the printed text for the expected class.
 */
package com.zennevel.xpersistence.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

public class GenerateToolTest {

    @Test
    public void printsEntityWithTheColumnsOwnClasses() throws Exception {
        String url = "jdbc:mysql://127.0.0.1:3306/test";
        try (Connection conn = DriverManager.getConnection(url, "root", ""); Statement st = conn.createStatement()) {
            st.execute("create table if not exists xp_gen_row (id bigint auto_increment primary key,"
                    + " full_name varchar(20), score decimal(4,2))");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is redirected only around the call and restored in finally, so a failing tool
        // cannot leave System.out captured for later tests.
        System.setOut(new PrintStream(out, true));
        try {
            GenerateTool.getInstance().withURL(url).withUser("root").withPassword("").generateTable("xp_gen_row");
        } finally {
            System.setOut(stdout);
        }
        // Carriage returns are dropped so the match holds whether lines end in \r\n or \n.
        String printed = out.toString().replace("\r", "");
        // Expects a camel-case class name from the table name, field names kept as the column
        // names, types following the columns (bigint to Long, varchar to String, decimal to
        // BigDecimal) and the key's sequence named as table plus _SEQ.
        assertTrue(printed, printed.contains("@Table(name = \"xp_gen_row\")\npublic class XpGenRow {\n"
                + "@ID(auto_increment=\"xp_gen_row_SEQ\")\n@Column(name = \"id\")\nprivate Long id;\n"
                + "@Column(name = \"full_name\")\nprivate String full_name;\n"
                + "@Column(name = \"score\")\nprivate BigDecimal score;\n}"));
    }
}
