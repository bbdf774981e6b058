package com.valbetro.qo.fo;

/**
 * The answer of a file operation: a parameter map (the readers put "ArrayList" in it).
 */
public interface FoResponseI {
	public Object getParameter(String name);

	public void setParameter(String name, Object value);
}
