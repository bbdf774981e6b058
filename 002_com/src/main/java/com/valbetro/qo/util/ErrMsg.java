package com.valbetro.qo.util;

/**
 * Turns an exception into the text kept in session "ERRMSG" for the error page (written from its
 * callers FoDisplay and DoRequestDisplay).
 */
public class ErrMsg
{
	public static String transException(Exception e)
	{
		if (e == null)
			return "";
		String msg = e.getMessage();
		if (msg == null || msg.trim().length() == 0)
			msg = e.toString();
		return msg;
	}
}
