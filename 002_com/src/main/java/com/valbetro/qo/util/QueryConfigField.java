package com.valbetro.qo.util;

import java.io.Serializable;

/**
 * One field element of a query or do config, as QueryConfig.getFields reads it; each value is
 * null when the element is absent.
 */
public class QueryConfigField implements Serializable {
	public String code = null;
	public String width = null;
	public String name = null;
	public String tab = null;
	public String indexField = null;
	public String mtype = null;
	public String display = null;
	public String isseq = null;
	public String id = null;
	public String type = null;
	public String compute = null;
	public String role = null;
	public String nformat = null;
	public String aquery_idx = null;
	public String max = null;
	public String min = null;
	public String maxLen = null;
}
