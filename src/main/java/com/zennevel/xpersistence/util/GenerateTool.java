/*
 * Prints Java source for an entity class matching one table to standard output, built from the
 * table's JDBC column metadata. The settings live in static fields shared by the lazily created
 * singleton. The with methods overwrite those fields and return the singleton, so calls can be
 * chained before generateTable.
 */
package com.zennevel.xpersistence.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/*
    @Description: Tạo Entity Class cho Table khi đã xác định được bảng và cột trong xpersistence.
                Chỉ chạy dc đối với code 1 nguồn không join  hoặc liên quan nhiều table.
*/

public class GenerateTool {

    private static String URL = "jdbc:mysql://localhost:3306/aptech_student_management?serverTimezone=UTC";
    private static String USER = "db_user";
    private static String PASSWORD = "<password>";

    private static GenerateTool ins = null;

    public static GenerateTool getInstance() {
        if (ins == null) {
            ins = new GenerateTool();
        }
        return ins;
    }

    public GenerateTool withURL(String URL) {
        this.URL = URL;
        return this.ins;
    }

    public GenerateTool withUser(String USER) {
        this.USER = USER;
        return this.ins;
    }

    public GenerateTool withPassword(String PASSWORD) {
        this.PASSWORD = PASSWORD;
        return this.ins;
    }

    public static void main(String[] args) throws Exception {
        GenerateTool.getInstance().withURL(URL).withUser(USER).withPassword(PASSWORD).generateTable("sinh_vien");
    }

    public void generateTable(String tblName) throws Exception {

        // The header lines print before the connection opens, so a failure leaves a partial class
        // in the output.
        System.out.println("@Data");
        System.out.println("@ToString");
        System.out.println(String.format("@Table(name = \"%s\")", tblName));
        StringBuilder classNameSb = new StringBuilder();
        // The class name is built from underscore-separated parts, each with its first letter
        // upper-cased and the rest lower-cased: order_item gives OrderItem. An empty part, as from
        // a double underscore, makes substring(0, 1) throw.
        String[] classNameArr = tblName.split("_");
        for (String s : classNameArr) {
            classNameSb.append(s.substring(0, 1).toUpperCase()).append(s.substring(1).toLowerCase());
        }
        System.out.println(String.format("public class %s {", classNameSb.toString()));
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            conn = DriverManager.getConnection(URL, USER, PASSWORD);
            // The condition is always false, so no rows come back, yet the result still carries
            // the column metadata.
            String queryString = String.format("select * from %s where 1=2", tblName);
            ps = conn.prepareStatement(queryString);
            rs = ps.executeQuery();
            if (rs != null) {
                ResultSetMetaData metaData = rs.getMetaData();
                int count = metaData.getColumnCount();
                for (int i = 0; i < count; i++) {
                    // Only the first column is marked @ID, with a sequence name made of the table
                    // name plus _SEQ.
                    if (i == 0) {
                        System.out.println(String.format("@ID(auto_increment=\"%s\")", tblName + "_SEQ"));
                    }
                    System.out.println(String.format("@Column(name = \"%s\")", metaData.getColumnName(i + 1)));
                    String className = metaData.getColumnClassName(i + 1);
                    // Keeps only the simple class name for the field type: java.math.BigDecimal
                    // becomes BigDecimal.
                    int lastIdx = className.split("\\.").length - 1;
                    className = className.split("\\.")[lastIdx];

                    // Field names are the column names lower-cased, with no camel-casing.
                    System.out.println(String.format("private %s %s;", className, metaData.getColumnName(i + 1).toLowerCase()));
                }
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
            if (rs != null) {
                rs.close();
            }
            if (conn != null) {
                conn.close();
            }
        }

        System.out.println("}");
    }
}
