package com.valbetro.qo.util;

/**
 * A condition of a query config as the statement builders read it (the DbConfigBean slots).
 */
public class QueryConfigCondition extends DbConfigBean {
}
