/*
 * Holds a displayTime helper that returns null for any input and a main that only declares two
 * local strings.
 */
package com.valbetro.qo.fo;

public class test2 {
  public test2() {
  }

  public static String displayTime(long realTime) {

    return null;
  }

  public static void main(String[] args) {
    try {
      String s1 = null;
      String s2 = null;
    }
    catch (
        Exception e) {
      System.out.println("here 4" + e.getMessage());
    }
  }
}
