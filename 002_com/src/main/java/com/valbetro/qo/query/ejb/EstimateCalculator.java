/*
 * Extends a base series of rows with estimated rows, one per period, projecting each configured
 * field from its average period-over-period growth. estimate gets a DateRange from QueryFactory
 * and aligns maxDate with setCaseValue. It then seeds the range, checks the dates and the row
 * count, and lets appendEstimatedPeriods call nextDay until the end date is passed. The DateRange
 * field is shared by both methods, so estimate must set it up first.
 */
package com.valbetro.qo.query.ejb;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigField;
import com.valbetro.qo.web.QueryFactory;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class    EstimateCalculator extends EstimateBase  implements Estimator {
    static Logger logger2 = Logger.getLogger(EstimateCalculator.class.getName());
    /**
     * Relative growth above this is clamped to 1 before averaging, which equals the default cap.
     */
    double growthCap=1.0;//max growth rate
    DateRange periodComputer=null;

    public EstimateCalculator(QueryConfig config, QueryRequestI request, Connection con)
                 throws  Exception {
        super.init(config,request,con);
       }
 public HashMap estimate(HashMap rs)throws Exception  {
       ArrayList rs_al = (ArrayList) rs.get("0");
       periodComputer = (new QueryFactory()).createDateRange(config,request,connection);
       String estMax = periodComputer.setCaseValue(this.maxDate);
       periodComputer.setRange(this.startDate,this.endDate,estMax);
       logger2.debug("here est_start="+this.startDate+ " est_end="+this.endDate+" est_max="+estMax );
       if(rs_al.size()==0) {
            logger2.debug("Input parameter cause no base data result! No estimate!");
            throw new Exception("Input parameter cause no base data result! No estimate!");
       }
       // Dates are compared as strings with compareTo, which follows calendar order only when both
       // sides share one fixed-width, zero-padded layout. Estimation needs current before end,
       // start before end, start no later than the aligned maximum, and at least two base rows to
       // give a growth rate.
       if(( periodComputer.getCurrentDate().compareTo(periodComputer.getEndDate())<0)&&(periodComputer.getStartDate().compareTo(periodComputer.getEndDate())<0)&&(periodComputer.getStartDate().compareTo(periodComputer.getCaseValue())<=0)   ) {
           if(rs_al.size()==1) {
                logger2.debug("Input parameter cause only one record.No estimate!");
                throw new Exception("Input parameter cause only one record.No estimate!");
            }
        }
        else{
            logger2.debug("Input parameter cause date error. No estimate!");
            throw new Exception("Input parameter cause date error. No estimate!");
        }
       // The list is extended in place, so the added rows are also visible through rs under key 0.
       rs_al= appendEstimatedPeriods(rs_al,0);
       logger2.debug("here est_max="+periodComputer.getCaseValue());
       request.setParameter("est_max",periodComputer.getCaseValue());
       return  rs;
     }
  /**
   * Example for one field with values 100, 110 and 121: the growths 0.1 and 0.1 average 0.1, so
   * the new row holds 133.1. Each estimated row joins the averages for the next period. The
   * recursive call's result is ignored because it extends the same list, and m only counts the
   * depth for the log.
   */
  public ArrayList appendEstimatedPeriods(ArrayList rs_al,int m) throws Exception{
      String nextPeriod=periodComputer.nextDay();
      logger2.debug("here est_end="+this.endDate+" est_next="+nextPeriod +" n="+m);
      if( nextPeriod.compareTo(periodComputer.getEndDate())>0) {
              return rs_al;
      }
      MyHashMap mmap =new MyHashMap();
      mmap.put("fxjd",nextPeriod);
      ArrayList al = this.config.getFields();
      int n = al.size();
      for (int j = 0; j < n ; j++) {
         QueryConfigField field = (QueryConfigField) al.get(j);
         double fx=0;
         String v1;
         int c=0;
         double dv1=0.00;
         String s2 ="0.00";
         for (int i = 0; i < rs_al.size(); i++) {
            MyHashMap map = (MyHashMap) rs_al.get(i);
            String value = map.get(field.code);
            if(value.equals("&nbsp;"))  value = "0";
            // A zero previous value would divide by zero, so that pair is skipped and not counted
            // in c.
            if( i>0 && Double.valueOf(s2).doubleValue()!=0) {
                    dv1=(Double.valueOf(value).doubleValue()-Double.valueOf(s2).doubleValue())/Double.valueOf(s2).doubleValue();
                    if (dv1 > growthCap) dv1 = 1;
                    fx = fx + dv1;
                    c++;
            }
            s2 =value;
          }
          double dnext = Double.valueOf(s2).doubleValue() *(1+(c>0?fx/c:0));
          v1=String.valueOf(dnext);
          mmap.put(field.code,v1);
        }
        rs_al.add(mmap);
        m++;
        appendEstimatedPeriods(rs_al,m);
        return rs_al;

}
}
