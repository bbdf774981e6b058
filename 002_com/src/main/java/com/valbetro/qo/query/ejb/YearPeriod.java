/*
 * Implements DateRange for years kept as four-digit strings, with monthCode naming the month in
 * which a year starts. setRange stores the bounds and the current year, and nextDay advances the
 * current year by one. setCaseValue maps a yyyy-MM-dd date to the year that contains it under that
 * start month.
 */
package com.valbetro.qo.query.ejb;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class YearPeriod implements DateRange{
           String startYear="1999";
           String currentYear="1999";
           String endYear="2000";
           String resultYear="2000";
           String monthCode="01";
           GregorianCalendar calendar=new GregorianCalendar();
           SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");

static Logger logger = Logger.getLogger(YearPeriod.class.getName());
 public void setRange(String startDate,String endDate,String maxDate){
       startYear=startDate;
       currentYear=maxDate;
       endYear=endDate;
    }
 public void setDay(String monthCode){
       this.monthCode=monthCode;
    }
 public void setDayPart(String monthCode){
       this.monthCode=monthCode;
    }



 public String getCurrentDate(){
       return currentYear;
    }
 public String nextDay(){
        try {
          // Only the first four characters are used; a parse failure leaves currentYear unchanged.
          String this_month= currentYear.substring(0,4)+"-01"+"-01";
          Date d=dateFormat.parse(this_month);
          calendar.setTime(d);
          calendar.add(Calendar.YEAR,1);
          Date d2=calendar.getTime();
          String str= dateFormat.format(d2);
          currentYear=str.substring(0,4);
       }catch (Exception e) {
      }
      return currentYear;
    }
 public String getStartDate()
    {
       return  startYear ;
    }
 public String getEndDate()
    {
       return  endYear;
    }
 public String setCaseValue(String block)
    {
       // Example: monthCode 04 with block 2000-03-15 gives 3 < 4, so the date counts toward 1999;
       // block 2000-04-01 gives 2000.
       if( Integer.valueOf(this.monthCode).intValue()<=Integer.valueOf(block.substring(5,7)).intValue())  resultYear=block.substring(0,4);
       else  resultYear = String.valueOf(Integer.valueOf(block.substring(0,4)).intValue()-1);
       return resultYear;
    }
 public String getCaseValue()
    {
       return resultYear;
    }


}
