/*
 * Plain holder for the four edge coordinates of a rectangle.
 */
package com.valbetro.qo.util;

/**
 * 矩形类，记录上下左右边界
 */
public class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;
}
