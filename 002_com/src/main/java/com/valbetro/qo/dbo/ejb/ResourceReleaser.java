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
     * Releases in order: results, statements, connection, then finish. If one step throws, the
     * remaining steps do not run.
     */
    public void releaseAll() throws Exception
    {
        this.resources.releaseResults();
        this.resources.releaseStatements();
        this.resources.releaseConnection();
        this.resources.finish();
    }
}
