package com.app.dbo.ejb;

/**
 * Runs the statement a do config and a request describe, alone or in a batch
 * (implemented by DoExecuterImpl, created by DoFactory, driven by DoController).
 */
public interface DoExecuter {
    public int executeUpdate2() throws Exception;

    public String getLastSql();

    public int addBatch() throws Exception;

    public int[] executeBatch() throws Exception;

    public int clearBatch() throws Exception;
}
