/*
 * Implements DateRange for months kept as yyyyMM strings. setRange turns a start and an end year
 * into January and December of those years and takes the current month as given. nextDay advances
 * the month by one calendar month, and setCaseValue reduces a yyyy-MM-dd date to its month.
 */
package com.valbetro.qo.query.ejb;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class MonthPeriod implements DateRange{
           String startMonth="199901";
           String endMonth="199901";
           String maxMonth="200002";
           String sampleMonth="200001";
           String monthCode="01";
           GregorianCalendar calendar=new GregorianCalendar();
           SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");

static Logger logger = Logger.getLogger(MonthPeriod.class.getName());
 
public void setRange(String startDate,String endDate,String maxDate){
      // startDate and endDate are expected as four-digit years here: 1999 gives 199901, and 2000
      // as the end gives 200012.
      startMonth=startDate+"01";
      endMonth=maxDate;
      maxMonth=endDate+"12";
}
public void setDay(String monthCode){
      this.monthCode=monthCode;
} 
public void setDayPart(String monthCode){
      this.monthCode=monthCode;
}

public String getCurrentDate(){
      return endMonth;
}
public String nextDay(){
        String str;
        try {
          // Example: 199912 becomes 1999-12-01, one month later is 2000-01-01, and the result is
          // 200001; a parse failure leaves endMonth unchanged.
          str=endMonth.substring(0,4)+"-"+endMonth.substring(4,6)+"-"+"01";  
          Date d=dateFormat.parse(str);
          calendar.setTime(d);
          calendar.add(Calendar.MONTH,1);  
          Date d2=calendar.getTime();  
          str= dateFormat.format(d2);
          endMonth=str.substring(0,4)+str.substring(5,7);
       }catch (Exception e) {
      }
      return endMonth;
}
public String getStartDate()
{
       return  startMonth ;
}
public String getEndDate()
{
       return  maxMonth;
}
public String setCaseValue(String block)
{                                   
    sampleMonth=block.substring(0,4)+block.substring(5,7);
    return sampleMonth;
}
public String getCaseValue()
{
    return sampleMonth;
}

}
