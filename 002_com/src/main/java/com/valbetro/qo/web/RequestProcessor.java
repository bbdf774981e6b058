/*
 * Single entry point through which the query handlers receive a wrapped request to process.
 */
package com.valbetro.qo.web;

 public  interface RequestProcessor  {

   public  void processRequest(QueryRequestI q) throws Exception  ;

  }
