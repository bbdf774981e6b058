/*
 * Standalone check that opens a JDBC-ODBC connection to a Microsoft Access database file and
 * selects the dm_oper rows whose id_oper is 1000. For each row it prints the id_oper column, read
 * as raw bytes and decoded as UTF-8. Any failure is caught and its stack trace printed, including
 * a missing driver class.
 */
package com.valbetro.qo.web;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class Testdb {

   public static void main(String[] args) {
      Connection conn = null;
      Statement stmt = null;
      ResultSet rs = null;

      try{
         String mdbPath = "E:\\EIT\\VR6\\v\\db\\vr.mdb";
         // Loading the bridge driver class registers it, so DriverManager can resolve the
         // jdbc:odbc URL.
         Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
         String url = new StringBuffer("jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb)};DBQ=").append(mdbPath).toString();

         String mysqlPath = "jdbc:mysql://203.0.113.62:3306/company";

         conn = DriverManager.getConnection(url,"sa","<password>");
         stmt = conn.createStatement();
         rs = stmt.executeQuery("select * from dm_oper where id_oper=1000");

         while (rs.next()) {
            String a = "";
            byte[] tt = rs.getBytes("id_oper");
            a = new String(tt,"UTF-8");
            System.out.println(new StringBuffer(a).append(" tt=").append(tt).toString());
         }

      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }
}
