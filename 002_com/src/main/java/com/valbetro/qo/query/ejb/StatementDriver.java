/*
 * Runs the six building steps of a CallStatementStep in a fixed order; calling toSql is left to
 * the caller.
 */
package com.valbetro.qo.query.ejb;

public class StatementDriver {

	private CallStatementStep step;

	public StatementDriver(CallStatementStep step){
		this.step = step;
	}

	public void runSteps() throws Exception {
		step.beginCall();
		step.loadQuery();
		step.buildParams();
		step.clearTail();
		step.setSuffix();
		step.finish();
	}

}
