package com.valbetro.qo.web;

import org.apache.log4j.Logger;

/**
 * Written from its only caller AppPara: logs a debug message when the language flag is 0.
 */
public class ConditionalLog
{
	public static void debugIfZero(int flag, Logger logger, String msg)
	{
		if (flag == 0)
		{
			logger.debug(msg);
		}
	}
}
