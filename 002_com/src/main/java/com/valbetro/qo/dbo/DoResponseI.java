package com.valbetro.qo.dbo;

/**
 * The answer of a do request: named values the writes hand back (generated keys as
 * <field>_generated, the index field's value, _select_ of a batch).
 */
public interface DoResponseI
{
	public String getParameter(String name);

	public void setParameter(String name,String value);
}
