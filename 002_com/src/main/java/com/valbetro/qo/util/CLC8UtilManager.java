package com.valbetro.qo.util;

import org.apache.log4j.Logger;

/**
 * function: holds the shared CLC8Util instance.
 *
 */
public class CLC8UtilManager 
{
    private static CLC8Util instance = null;

	static Logger log = 
		Logger.getLogger(CLC8UtilManager.class.getName());

    /**
     * Create a new or get CLC8Util instance.
     */
    public static CLC8Util getInstance() {
        // If the constructor throws, the error is logged, null is returned, and the next call
        // tries again.
        if (instance == null) {
            try {
                instance = new CLC8Util();
            } catch (Exception e) {
                log.error(
                        "CLC8Manager,Couldn't create CLC8Util."
                                + e.getMessage());
            }
        }
        return instance;
    }
}
