/*
 * Declares a date window as strings: start, end, a movable current date, a day part and a case
 * value.
 */
package com.valbetro.qo.query.ejb;

public interface DateRange {

	String getStartDate();

	String getEndDate();

	void setRange(String s, String s1, String s2);

	void setDay(String s);

	void setDayPart(String s);

	String getCurrentDate();

	String nextDay();

	String setCaseValue(String s);

	String getCaseValue();
}
