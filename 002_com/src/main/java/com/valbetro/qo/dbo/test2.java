/*
 * displayTime returns null for any input; main assigns two null locals, and its catch block prints
 * "here 4" with the exception message.
 */
package com.valbetro.qo.dbo;

public class test2 {
  public test2() {
  }

public static  String displayTime(long sec){
    return null;
  }

  public static void main(String[] args) {

    try {
      Object instance = null;
      Object mm = null;
    }
    catch (Exception ex) {
              System.out.println ( new StringBuffer().append("here 4").
                        append(ex.getMessage()).
                        toString());

    }
  }
}
