package com.valbetro.qo.util;

/**
 * A code and its name (written from its callers: the file readers and writers keep INI
 * entries as CodeName lists, web.DimCodeName keeps dimension entries).
 */
public class CodeName implements java.io.Serializable
{
	String code;
	String name;

	public CodeName()
	{
	}

	public CodeName(String code,String name)
	{
		this.code=code;
		this.name=name;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code=code;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name=name;
	}
}
