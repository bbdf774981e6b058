package com.valbetro.qo.dbo.ejb;

/**
 * What ResourceReleaser releases, in its order.
 */
public interface ResourceHolder
{
    public void releaseResults() throws Exception;

    public void releaseStatements() throws Exception;

    public void releaseConnection() throws Exception;

    public void finish() throws Exception;
}
