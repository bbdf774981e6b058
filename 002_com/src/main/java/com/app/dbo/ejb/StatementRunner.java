package com.app.dbo.ejb;

/**
 * Calls the parts of a StatementBuilder in order: head, from, set clause, where.
 */
public class StatementRunner {
    StatementBuilder builder = null;

    public StatementRunner(StatementBuilder builder) {
        this.builder = builder;
    }

    public void build() throws Exception {
        builder.buildHead();
        builder.buildFrom();
        builder.buildSetClause();
        builder.buildWhere();
    }
}
