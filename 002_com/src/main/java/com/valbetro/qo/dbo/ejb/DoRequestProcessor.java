/*
 * Contract for handlers that process a data-operation request and its response.
 */
package com.valbetro.qo.dbo.ejb;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponseI;

public interface DoRequestProcessor {
    public void process(DoRequestI dreq, DoResponseI dresp) throws Exception;

}
