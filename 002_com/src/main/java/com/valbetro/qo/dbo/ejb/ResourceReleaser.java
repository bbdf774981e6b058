package com.valbetro.qo.dbo.ejb;

public class ResourceReleaser
{
    private ResourceHolder resources = null;

    public ResourceReleaser(ResourceHolder resource)
    {
        super();
        this.resources = resource;
    }

    /**
     * Releases in order: results, statements, connection, then finish. If releasing results or
     * statements throws, the connection is still released and finish still runs.
     */
    public void releaseAll() throws Exception
    {
        try
        {
            this.resources.releaseResults();
            this.resources.releaseStatements();
        }
        finally
        {
            this.resources.releaseConnection();
            this.resources.finish();
        }
    }
}
