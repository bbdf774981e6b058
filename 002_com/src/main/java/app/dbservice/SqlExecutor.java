/*
 * Builds a statement with SqlBuilder, logs it, and runs it on the given connection with
 * executeUpdate, returning the affected row count.
 */
package app.dbservice;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SqlExecutor implements Executable{
  QueryConfig config = null;
  DoRequestI request = null;
  Connection connection =null;
  
  static Logger logger = Logger.getLogger(SqlExecutor.class.getName());
  
  public SqlExecutor(QueryConfig config,DoRequestI request,Connection connection) throws Exception {
    this.config = config;
    this.request = request;
    this.connection = connection;
  }
  
  
  public int execute() throws Exception {
    String sql = null;
    //生成SQL语句
    try {
      SqlSource source = new SqlBuilder(config,request);
      SqlRunner runner = new SqlRunner(source);
      // The runner fills the builder's parts before build joins them, so this order must stay.
      runner.run();
      sql = source.build();
      if(SysPara.lang==0)logger.debug( "数据库操作:连接号="+connection.toString().substring(32) +" 语句="+sql);
              else logger.debug( "DoExecuter  con="+ connection.toString().substring(13)+" select ="+sql);

    }catch(Exception e) {
      // Any build error, including a bad act_type or a missing condition, is rethrown with its
      // message before a statement is created.
      throw new Exception("DoExecuterForTException Err!"+ e.getMessage());
    }
    
    Statement stmt = connection.createStatement();
    int cnt;
    try {
      cnt = stmt.executeUpdate(sql);
    } finally {
      // The statement is closed even when executeUpdate throws; the connection itself is left
      // open.
      stmt.close();
    }
    if(SysPara.lang==0) logger.debug( "数据库操作:"+ cnt+"行记录成功" );
      else logger.debug( "DoExecuter database executeUpdate cnt ="+cnt);
    return cnt;
  }
}
