/*
 * Declares one method that maps a HashMap to an ArrayList and may throw.
 */
package com.valbetro.qo.query.ejb;

import java.util.ArrayList;
import java.util.HashMap;

public interface OrConditionSource {


    ArrayList getOrConditions(HashMap hashmap) throws Exception;
}
