/*
 * Creates one FoServiceExec per instance and hands each request and response pair to its dispatch
 * method, returning that method's result.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.fo.ejb.FoServiceExec;

public class FoService
{
  FoServiceExec dispatcher = null; 

  public FoService()
  {
      dispatcher = new FoServiceExec(); 
  }

  public int execute(FoRequestI request,FoResponseI response) throws Exception
  {
      return dispatcher.dispatch(request,response); 
  }

}
