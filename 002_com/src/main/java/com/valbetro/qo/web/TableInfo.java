/*
 * Lazily loads each table's column map once, under the class lock, through a QueryService and a
 * local request, then answers column questions from the cached map. Every public getter calls
 * loadTable and then a parse helper that splits the column's line and converts one field to int.
 * Zero stands for every miss: unknown table, unknown column, too few fields or non-numeric text,
 * so a real zero cannot be told apart from a failure.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MySplit;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Process-wide cache of column metadata per table, loaded with the "qo_tableinfo" query. Each
 * column maps to a comma-separated line whose fields 0 to 4 are read as type, size, precision,
 * scale and nullable. Access to the static maps is synchronized on the class.
 */
public class TableInfo
{
    static Logger logger = Logger.getLogger(TableInfo.class.getName());
    /**
     * Table name to the column map returned by getTableInfo, keyed by column name.
     */
    static HashMap  tables=new HashMap();
    /**
     * Table name to "1" after a successful load or "0" after a failed one; any entry stops
     * loadTable from querying again.
     */
    static HashMap  loaded=new HashMap();

    /**
     * Drops every cached map and load marker, so the next lookup of each table queries again.
     */
    static synchronized void clearCache()
    {
        tables.clear();
        loaded.clear();
    }

    static synchronized void loadTable(String tableName)
    {
        String v=(String)loaded.get(tableName);
        // A failed load is remembered too, so a table whose query threw keeps answering 0 or false
        // until reset or clearCache.
        if(v==null)
        {
            QueryService db = new QueryService();
            HashMap ret=null;
            try
            {
                // A fresh local request for qo_tableinfo carries the table name as _table_.
                QueryRequestI qr = new QueryRequestLocal("qo_tableinfo");
                qr.setParameter("_table_",tableName);
                ret =db.getTableInfo(qr);
                db.close();

            }catch (Exception e)
            {
                logger.debug("tableinfo getDB e="+e);
                loaded.put(tableName,"0");
                return;
            }

            // The map is stored even if null; lookups then treat it like an unknown table.
            tables.put(tableName,ret);
            loaded.put(tableName,"1");
        }
    }

    /**
     * All public methods lock the class, so a lookup that triggers a load blocks every other
     * TableInfo caller until the query returns; the nested loadTable call reenters the same lock.
     */
    public static synchronized boolean hasColumn(String tableName,String columnName)
    {
       loadTable(tableName);
       HashMap table = (HashMap) tables.get(tableName);
       return containsColumn(table,columnName);
    }

    /**
     * Removes only the load marker: the old map stays and is replaced by the next successful load,
     * while a failed reload keeps it in place with marker "0".
     */
    public static synchronized void reset( String tableName)
    {
        loaded.remove(tableName);
    }

    static boolean containsColumn(HashMap table,String columnName)
    {
        // Column names must match the map's keys exactly.
        if(table==null)
            return false;
        else
            return table.containsKey(columnName);
    }

    public static synchronized int getColType(String tableName,String columnName)
    {
       loadTable(tableName);
       HashMap table = (HashMap) tables.get(tableName);
       return parseColumnType(table,columnName);
    }

    static int parseColumnType(HashMap table,String columnName)
    {
        if(table==null)
            return 0;
        String line= (String)table.get(columnName);
        if (line==null)
            return 0;
        try {
            // For the line "12,20,4,2,1", fields 0 to 4 give type 12, size 20, precision 4, scale
            // 2 and nullable 1.
            String tmp[]=MySplit.splitComma(line);
            if(tmp.length<=0)
                return 0;
            else
                return Integer.valueOf(tmp[0]).intValue();
        }catch (Exception e)
        {
            // A field such as "x" makes Integer.valueOf throw; the whole table map is logged and 0
            // returned.
            logger.error("getColType error columnName="+columnName+" "+table);
        }
        return 0;
    }

    public static synchronized int getColSize(String tableName,String columnName)
    {
       loadTable(tableName);
       HashMap table = (HashMap) tables.get(tableName);
       return parseColumnSize(table,columnName);
    }

    static int parseColumnSize(HashMap table,String columnName)
    {
        if(table==null)
            return 0;
        String line= (String)table.get(columnName);
        if (line==null)
            return 0;
        try {
            String tmp[]=MySplit.splitComma(line);
            // Each parser checks the field count first: the line "12,20" has two fields, so size
            // is 20 while precision, scale and nullable fall back to 0.
            if(tmp.length<=1)
                return 0;
            else
                return Integer.valueOf(tmp[1]).intValue();
        }catch (Exception e)
        {
            logger.error("getColSize error columnName="+columnName+" "+table);
        }
        return 0;
    }

    public static synchronized int getColPrecision(String tableName,String columnName)
    {
       loadTable(tableName);
       HashMap table = (HashMap) tables.get(tableName);
       return parseColumnPrecision(table,columnName);
    }

    static int  parseColumnPrecision(HashMap table,String columnName)
    {
        if(table==null)
            return 0;
        String line= (String)table.get(columnName);
        if (line==null)
            return 0;
        try {
            String tmp[]=MySplit.splitComma(line);
            if(tmp.length<=2)
                return 0;
            else
                return Integer.valueOf(tmp[2]).intValue();
        }catch (Exception e)
        {
            logger.error("getColPrecision error columnName="+columnName+" "+table);
        }
        return 0;
    }

    public static synchronized int getColScale(String tableName,String columnName)
    {
       loadTable(tableName);
       HashMap table = (HashMap) tables.get(tableName);
       return parseColumnScale(table,columnName);
    }

    static int  parseColumnScale(HashMap table,String columnName)
    {
        if(table==null)
            return 0;
        String line= (String)table.get(columnName);
        if (line==null)
            return 0;
        try {
            String tmp[]=MySplit.splitComma(line);
            if(tmp.length<=3)
                return 0;
            else
                return Integer.valueOf(tmp[3]).intValue();
        }catch (Exception e)
        {
            logger.error("getColScale error columnName="+columnName+" "+table);
        }
        return 0;
    }
    
    public static synchronized int getColNullable(String tableName,String columnName)
    {
       loadTable(tableName);
       HashMap table = (HashMap) tables.get(tableName);
       return parseColumnNullable(table,columnName);
    }

   static int  parseColumnNullable(HashMap table,String columnName)
    {
        if(table==null)
            return 0;
        String line= (String)table.get(columnName);
        if (line==null)
            return 0;
        try {
            String tmp[]=MySplit.splitComma(line);
            if(tmp.length<=4)
                return 0;
            else
                return Integer.valueOf(tmp[4]).intValue();
        }catch (Exception e)
        {
            logger.error("getColNullable error columnName="+columnName+" "+table);
        }
        return 0;
    }
    


}
