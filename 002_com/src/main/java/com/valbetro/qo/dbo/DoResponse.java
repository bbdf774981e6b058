/*
 * Keeps the named String values a write hands back in one HashMap; getParameter casts each stored
 * value back to String.
 */
package com.valbetro.qo.dbo;

import java.util.HashMap;

/**
 * DoResponseI backed by one map.
 */
public class DoResponse implements DoResponseI, java.io.Serializable
{
	HashMap parameters = new HashMap();

	public String getParameter(String name)
	{
		// Gives null for a name never set.
		return (String)parameters.get(name);
	}

	public void setParameter(String name,String value)
	{
		parameters.put(name,value);
	}

	public String toString()
	{
		return parameters.toString();
	}
}
