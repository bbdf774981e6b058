/*
 * Wraps one DoController built in the constructor and serializable with it. Each short-named
 * method forwards to that controller, so the connection, commit, rollback, close and release state
 * all live in it.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoController;

import java.io.Serializable;
import java.sql.Connection;

public class DCW implements Serializable {
	DoController doController = null ;

	public DCW(){
		doController = new DoController();
	}

	public void mct( String ds , boolean transaction ) throws Exception
	{
	      doController.makeConnection( ds , transaction);
	}

	public Connection gc()
	{
		return doController.getCurrentConnection();
	}

	public void ct() throws Exception
	{
	     doController.commit();
	}

	public void rt() throws Exception
	{
	     doController.rollback();
	}

	public void remct() throws Exception
	{
	     doController.close();
	}
	public void relct() throws Exception
	{
	     doController.release();
	}


}
