/*
 * Contract for extending a query result map with estimated rows.
 */
package com.valbetro.qo.query.ejb;

import java.util.HashMap;

public interface Estimator {


    public HashMap estimate(HashMap rs)throws Exception;

}
