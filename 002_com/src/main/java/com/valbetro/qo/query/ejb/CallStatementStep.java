/*
 * Steps that build a statement string; StatementDriver calls the six void steps in declared order,
 * then toSql returns the text.
 */
package com.valbetro.qo.query.ejb;

public interface CallStatementStep {
	public void beginCall() throws Exception;
	public void loadQuery() throws Exception;
	public void buildParams() throws Exception;
	public void clearTail() throws Exception;
	public void setSuffix() throws Exception;
	public String toSql() throws Exception;
	public void finish() throws Exception;
}
