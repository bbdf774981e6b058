/*
 * Holds a mutable date window as yyyy-MM-dd strings. setRange fixes the start, the end and a
 * cursor, and nextDay moves the cursor forward one calendar day. nextDay uses a formatter and a
 * calendar that live on the instance and are reused on every call. SimpleDateFormat is not
 * thread-safe, so one object should not be stepped from several threads at once.
 */
package com.valbetro.qo.query.ejb;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class DateRangeImpl implements DateRange {
	String startDate = "1999-01-01";

	String currentDate = "1999-01-01";

	String endDate = "2000-02-01";

	String caseValue = "2000-01-02";

	String dayPart = "01";

	GregorianCalendar gc = new GregorianCalendar();

	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

	static Logger logger;
	static Class classRef;
	static{
		logger = Logger.getLogger((classRef == null ? (classRef = class$("com.valbetro.qo.query.ejb.DateRangeImpl")) : classRef).getName());
	}
	static Class class$(String as){
		Class class_= null;
		
		try{
			class_ = Class.forName(as);
		}catch(ClassNotFoundException classnotfoundexception){
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
		return class_;
	}

	/**
	 * The argument order is start, end, current: s1 becomes the end date and s2 becomes the
	 * cursor.
	 */
	public void setRange(String s, String s1, String s2) {
		startDate = s;
		currentDate = s2;
		endDate = s1;
	}

	public void setDay(String s) {
		dayPart = s;
	}

	public void setDayPart(String s) {
		dayPart = s;
	}

	public String getCurrentDate() {
		return currentDate;
	}

	/**
	 * Parses the cursor and adds one to Calendar.DATE (field 5), so the month and year roll over,
	 * e.g. 1999-12-31 becomes 2000-01-01. If the cursor cannot be parsed, it is returned
	 * unchanged.
	 */
	public String nextDay() {
		try {
			Date date = formatter.parse(currentDate);
			gc.setTime(date);
			gc.add(5, 1);
			date = gc.getTime();
			currentDate = formatter.format(date);
		} catch (Exception exception) {
			return currentDate;
		}
		return currentDate;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String setCaseValue(String s) {
		caseValue = s;
		return s;
	}

	public String getCaseValue() {
		return caseValue;
	}
}
