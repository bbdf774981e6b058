/*
 * Opens tt.txt, creating or emptying it without writing anything, then prints DateHelper's current
 * date and time, the first eight characters of a digit string and
 * DateHelper.formatSecondDateTime(3665).
 */
package com.valbetro.qo.util;

import java.io.FileOutputStream;

public class test {
	public static void main(String args[]) {

		try (
			// Create file
			// 用于写入的文件名并没有指定路径，因此它被解释为当前工作目录中的一个相对路径
			FileOutputStream out_file = new FileOutputStream("tt.txt")) {
			String str1 = DateHelper.getCurDate();
			System.out.println(" 目前的时间是：" + DateHelper.getCurDate() + DateHelper.getCurTime());
			System.out.println(" 目前的时间是：" + "1234567890".substring(0, 8));
			System.out.println(" 目前的时间是："+DateHelper.formatSecondDateTime(3665));

		} catch (Exception e) {// Catch exception if any
			System.out.println("e=" + e.getMessage());
		}
	}
}
