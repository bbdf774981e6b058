package com.valbetro.qo.dbo;

/**
 * 代码表的键值定义
 *
 * 重命名,对应数据表主键定义
 */


public class KeyBlock {
  /**
   * 类型: 代码表名称
   */
  public String type;   //唯一
  /**
   * 当前关键
   */
  public long curKey = 0;      //当前值
  /**
   * 最大的键值
   */
  public long maxKey = 0;       //当前缓存键值最大不可超越
    /**
     * 所有类型里最大的键值
     */
  public long allMaxKey = 0;       //所有缓存键值最大不可超越
}
