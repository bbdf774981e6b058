package com.app.dbo.ejb;

/**
 * Builds one SQL statement in parts; buildHead runs first, it sets the statement type.
 */
public interface StatementBuilder {
    public void buildHead() throws Exception;

    public void buildFrom() throws Exception;

    public void buildSetClause() throws Exception;

    public void buildWhere() throws Exception;

    public String getSql() throws Exception;
}
