package com.valbetro.util;

/**
 * Stand-in for the maker's com.valbetro.util.RO (not on any registry). Its only use is as the
 * parameter type of the native method CLC8Util.getLastErrC; no member of it is called.
 */
public class RO {
}
