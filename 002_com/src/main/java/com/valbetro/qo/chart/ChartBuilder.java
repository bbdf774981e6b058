/*
 * Contract shared by the chart builders: buildChart returns a saved image name or an empty string.
 */
package com.valbetro.qo.chart;

public interface ChartBuilder {
	public String buildChart() throws Exception;
}
