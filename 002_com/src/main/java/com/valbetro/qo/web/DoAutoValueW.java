/*
 * Wraps the static DoAutoValue generators so callers can reach them through a serializable object.
 * Each method passes its arguments straight through and returns or throws whatever DoAutoValue
 * does. The generators take either a request with an open Connection, or a dbconn_id.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoAutoValue;
import com.valbetro.qo.dbo.DoRequestI;

import java.io.Serializable;
import java.sql.Connection;

public class DoAutoValueW implements Serializable{

  static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DoAutoValueW.class.getName());

  /**
   * The unsynchronized methods may run concurrently with each other and with the synchronized
   * ones.
   */
  public String getAutoValue( String prefix,
                                      String field_format, DoRequestI qr,Connection con) throws Exception{
    return DoAutoValue.resolveAutoValue(prefix,field_format,qr,con);
  }

  public String getAutoValueTabIdx( String prefix,
                                      String field_format,String tabName,
                                      DoRequestI qr,
                                      Connection con) throws Exception{
    return DoAutoValue.resolveAgIndexValue(prefix,field_format,tabName,qr,con);
  }

  public String getAutoValue(String suffix,
                                      DoRequestI qr,
                                      Connection con) throws Exception{
    return DoAutoValue.resolveAutoSuffixValue(suffix,qr,con);
  }

  /**
   * The synchronized methods lock only this wrapper, so calls through one instance run one at a
   * time, while calls through other instances or made directly on DoAutoValue are not held back.
   */
  public synchronized String getNewValueNoUsed(String suffix,
                                      DoRequestI qr,
                                      Connection con) throws Exception{
    return DoAutoValue.incrementPara(suffix,qr,con);
  }

  public synchronized String getNewValue(String suffix,
                                      DoRequestI qr,
                                      Connection con) throws Exception{
    return DoAutoValue.nextCachedSequence(suffix,qr,con);
  }

  public synchronized String getNewValue(String suffix,String dbconn_id) throws Exception{
    return DoAutoValue.getNewValue(suffix,dbconn_id);
  }


  public synchronized String getNewValueTabIdx(String dbconn_id,String tabName) throws Exception{
    return DoAutoValue.nextIndexValue(dbconn_id,tabName);
  }

}
