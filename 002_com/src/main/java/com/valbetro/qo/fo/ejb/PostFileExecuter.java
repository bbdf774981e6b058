/*
 * Runs the class named by the query config's postFileExecuter value. It loads the class through
 * the thread context class loader, creates it with its no-argument constructor and calls process
 * with this request and response. Nothing runs when the value is null, and a class that cannot be
 * loaded or cast makes execute throw.
 */
package com.valbetro.qo.fo.ejb;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;

public class PostFileExecuter implements PostProcessor {
	
	FoRequestI	request;
	FoResponseI	response;

	public PostFileExecuter(FoRequestI request, FoResponseI response) {
		this.request = request;
		this.response = response;
	}
	public int execute() throws Exception {
		//后处理：加载配置的处理类并执行
		String execClassName = request.getQueryConfig().getValue("postFileExecuter");
		if(execClassName!=null){
                   PostProcessor execMessage = (PostProcessor)Thread.currentThread()
		                    .getContextClassLoader()
		                    .loadClass(execClassName)
		                    .newInstance();
		   execMessage.process(request,response);
		}		     
	  return 0;
	}
	public int process(FoRequestI request,FoResponseI response){
	    
	    return 0;
	}
}
