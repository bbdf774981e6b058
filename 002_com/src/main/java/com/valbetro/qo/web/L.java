/*
 * Logs an error or debug message only when logLevel matches: 0 for cnerr and cn, 1 for enerr and
 * en, so any other level logs nothing.
 */
package com.valbetro.qo.web;

import org.apache.log4j.Logger;

public class L {

	public static void cnerr(int logLevel, Logger logger, String errInfo) {
		if (logLevel == 0)
			logger.error(errInfo);
	}

	public static void enerr(int logLevel, Logger logger, String errInfo) {
		if (logLevel == 1)
			logger.error(errInfo);
	}

	public static void en(int logLevel, Logger logger, String debugInfo) {
		if (logLevel == 1)
			logger.debug(debugInfo);
	}

	public static void cn(int logLevel, Logger logger, String debugInfo) {
		if (logLevel == 0)
			logger.debug(debugInfo);
	}

}
