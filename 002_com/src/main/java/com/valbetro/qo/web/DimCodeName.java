package com.valbetro.qo.web;

import com.valbetro.qo.util.CodeName;

/**
 * One dimension entry (code and name) of the lists DimBean builds; setter style.
 */
public class DimCodeName extends CodeName
{
}
