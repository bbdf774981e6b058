/*
 * Implements DateRange for daily dates kept as yyyy-MM-dd strings, stepping a current date forward
 * one month at a time on a fixed day of the month. setRange fixes the start, the end and the
 * current date. setDay or setDayPart sets the target day, and setCaseValue moves a given date back
 * to the latest date that falls on that day. nextDay advances the current date, and the getters
 * read what those calls leave behind, while nextDay and setCaseValue share one calendar and one
 * formatter.
 */
package com.valbetro.qo.query.ejb;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class DayPeriod implements DateRange{
            String startDate="1999-01-01";
            String currentDate="1999-01-01";
            String endDate="2000-02-01";
            String resultDate="2000-01-02";
            String targetDay="01";
            GregorianCalendar calendar=new GregorianCalendar();
            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");

 static Logger logger = Logger.getLogger(DayPeriod.class.getName());

  public void setRange(String startDate,String endDate,String maxDate){
       this.startDate=startDate;
       // The maxDate argument becomes the current date that nextDay advances from.
       this.currentDate=maxDate;
       this.endDate=endDate;
    }
  public void setDay(String day){
        this.targetDay=day;
    }
  /**
   * Has the same effect as setDay: both set the day of the month that setCaseValue aligns to.
   */
  public void setDayPart(String day){
        this.targetDay=day;
    }


  public String getCurrentDate(){
        return currentDate;
    }
  /**
   * Moves currentDate to the same day of the next month. The last day of the next month is found
   * by going two months ahead, then to that month's first day, then back one day. If the day does
   * not exist in that month, the result falls in the month after: 1999-01-31 sees February end on
   * the 28th and becomes 1999-03-31. A parse failure is swallowed and the old currentDate is
   * returned.
   */
  public String nextDay(){
         int n_day;
         String twoMonthsLater;
         Date d;
         try {
          n_day=Integer.valueOf(this.currentDate.substring(8)).intValue();// days,formate from 01 to 31.
          d=dateFormat.parse(this.currentDate);// must parse from current date.
          calendar.setTime(d);
          calendar.add(Calendar.MONTH,2);// move two months ahead
          Date d2=calendar.getTime();
          twoMonthsLater= dateFormat.format(d2);
          String s2=twoMonthsLater.substring(0,8)+"01";
          d=dateFormat.parse(s2);
          calendar.setTime(d);
          calendar.add(Calendar.DAY_OF_MONTH,-1);// because the date should be the desired day of previous month, so -1
          d2=calendar.getTime();
          s2= dateFormat.format(d2);
           // Example: 1999-01-15 gives a last day of 1999-02-28, and 15 fits, so the result is
           // 1999-02-15.
           if(n_day<=Integer.valueOf(s2.substring(8)).intValue()) {
                if(n_day<10) this.currentDate=s2.substring(0,8)+"0"+String.valueOf(n_day).toString();
                else this.currentDate=s2.substring(0,8)+String.valueOf(n_day).toString();
            }
           else
            {
               this.currentDate=twoMonthsLater.substring(0,8)+String.valueOf(n_day).toString();
            }
       }catch (Exception e) {
      }

      return currentDate;
    }
  public String getStartDate()
    {
       return  startDate;
    }
  public String getEndDate()
    {
       return  endDate;
    }
  /**
   * Returns the latest date on or before block whose day of the month equals targetDay, stepping
   * back at most two month ends. Example: target 15 with block 1999-03-20 gives 1999-03-15 at
   * once. A non-numeric day throws from Integer.valueOf before the try. A parse error inside the
   * try is only logged and leaves resultDate at its previous value.
   */
  public String setCaseValue(String block)
    {
         int n_day=Integer.valueOf(block.substring(8)).intValue();
         int n_target=Integer.valueOf(this.targetDay).intValue();
         if( n_target<=n_day) {
                       if(n_target<10) this.resultDate=block.substring(0,8)+"0"+String.valueOf(n_target).toString();
                       else this.resultDate=block.substring(0,8)+String.valueOf(n_target).toString();
           }
         else {//such as taget==31, block="1999-02-03" -->result="1999-01-31"
            try{
               String monthStart="";
               String prevMonthEnd="";
               monthStart=block.substring(0,8)+"01";
               Date d1=dateFormat.parse(monthStart);
               calendar.setTime(d1);
               calendar.add(Calendar.DAY_OF_MONTH,-1);
               Date d2=calendar.getTime();
               prevMonthEnd= dateFormat.format(d2);//previous month's last day "1999-01-31"
               if(n_target <= Integer.valueOf(prevMonthEnd.substring(8)) .intValue() ) {
                        if(n_target<10) this.resultDate=prevMonthEnd.substring(0,8)+"0"+String.valueOf(n_target).toString();
                        else this.resultDate=prevMonthEnd.substring(0,8)+String.valueOf(n_target).toString();
              }
              else{//such as target==31, block="1999-03-03", prevMonthEnd(previous month's last day)=="1999-02-28",go back one more month-->resulte="1999-01-31"
                  monthStart=prevMonthEnd.substring(0,8)+"01";
                  d1=dateFormat.parse(monthStart);
                  calendar.setTime(d1);
                  calendar.add(Calendar.DAY_OF_MONTH,-1);
                  d2=calendar.getTime();
                  prevMonthEnd= dateFormat.format(d2);
                  this.resultDate=prevMonthEnd.substring(0,8)+String.valueOf(n_target).toString();
              }
            }catch (Exception e) {
               logger.error("EstimateLongitudinalDayComputer"+e);
            }
        }        
       return this.resultDate;
    }
  public String getCaseValue()
    {
       return this.resultDate;
    }

}
