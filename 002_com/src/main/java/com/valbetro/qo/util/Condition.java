package com.valbetro.qo.util;

import java.util.HashMap;

/**
 * One condition element of a config, as QueryConfig.getConditions fills it.
 */
public class Condition extends QueryConfigCondition {
	public String code = null;
	public String expr = null;
	public String type = null;
	public String id = null;
	public String statementCode = null;
	public String joinTable = null;
	public String joinCode = null;
	public HashMap orValues = extraProperties;
}
