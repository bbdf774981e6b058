/*
 * Turns a result map keyed by the strings 0, 1, 2 and onward into a list of its values in key
 * order.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class ResultListCollector implements OrConditionSource {
    QueryConfig config;
    QueryRequestI request;
    Connection con;

    public ResultListCollector(QueryConfig config, QueryRequestI request,
                               Connection con) {
        this.config = config;
        this.request = request;
        this.con = con;
    }

    public ArrayList getOrConditions(HashMap rs) throws Exception {
      ArrayList ol_al = new ArrayList();
      ArrayList or_temp;

      // Keys are looked up by position, so a gap in the numbering adds null and a non-numeric key
      // is never read.
      for (int k = 0;k < rs.size();k++) {
               String k0 = String.valueOf(k);
               or_temp = (ArrayList) rs.get(k0);
               ol_al.add(or_temp);
          }
      return ol_al;
    }//end of method getOrConditions
}
