/*
 * Defines the common contract for a DO request: reading and setting named parameters, reaching the
 * query configuration and database id, and optionally reaching servlet objects. DoRequestHttp
 * backs it with a live servlet request, while DoRequestLocal uses an in-memory map and returns
 * null from the servlet getters.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.util.QueryConfig;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface DoRequestI
{
	/**
	 * 从文本框或session中取参数
	 * @param name String
	 * @return String
	 */
	public String getParameter(String name);

	public void setParameter(String name,Object value);

	public void removeParameter(String name);

	   /**
	    * 取当前会话
	    * @return HttpSession
	    */
	   public HttpSession getSession() throws Exception;
	   public HttpServletRequest getHttpRequest() throws Exception;
	   public HttpServletResponse getHttpResponse()throws Exception;
	   // 配置文件解析器
	   public QueryConfig getQueryConfig() throws Exception;
         /**
          * 取相同名称数值
          * @throws Exception
          * @return String[]
          */
         public String[] getParameterValues(String name)throws Exception;
	   /**
		 * 取数据库标识
		 * @return String
		 */
		public String getDbId()throws Exception;
        public ArrayList getAllNames()throws Exception;
        public void removeAllParameters()throws Exception;
        /**
         * Releases the held references; the request should not be used afterwards.
         */
        public void clear();
}
