/*
 * Plain public-field holder for a string name, value, type, label and remark.
 */
package com.valbetro.qo.util;

public class StringRecord {

	public String name = null;
	public String value = null;
	public String type = null;
	public String label = null;
	public String remark = null;
}
