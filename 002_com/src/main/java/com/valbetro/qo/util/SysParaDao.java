package com.valbetro.qo.util;

/**
 * Written from its only caller: the type of the field LoginInfo.sysparado (no member of it is used).
 */
public class SysParaDao {
}
