/*
 * Contract for running a configured query and reporting when execution started.
 */
package com.valbetro.qo.query.ejb;

import java.sql.ResultSet;

public interface QueryExecuter {
        public ResultSet executeQuery2() throws Exception ;

        public long getStartTime() ;
}
