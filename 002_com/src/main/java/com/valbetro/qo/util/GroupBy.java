package com.valbetro.qo.util;

/**
 * One group_by element of a query config, as QueryConfig.getGroupbys fills it.
 */
public class GroupBy extends StringRecord {
	public String joinTable = null;
	public String joinCode = null;
	public String code = null;
	public String statementCode = null;
	public String tabfield = null;
}
