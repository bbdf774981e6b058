package com.valbetro.qo.util;

import java.io.Serializable;

/**
 * One forward element of a config: the page (ack) for a code, the fid and the error page.
 */
public class QueryConfigForward implements Serializable {
	public String code = null;
	public String ack = null;
	public String fid = null;
	public String ackErr = null;
}
