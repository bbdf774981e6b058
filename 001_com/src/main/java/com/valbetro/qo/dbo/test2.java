/*
 * Standalone main that pulls the quoted display name out of a SIP From header string and prints
 * each step; displayTime is not called.
 */
package com.valbetro.qo.dbo;

public class test2 {
	public static String displayTime(long lt) {
		return null;
	}
	public static void main(String[] args) {
		try{
			Object apx=null;
			Object opx =null;
			String sv="\"08001\" <sip:991@192.168.0.101>;tag=3463336728";
			sv=sv.trim();
			String  callerd="";
			// extracts the quoted display name from a SIP From header
			if(sv.charAt(0)=='\"') {
				    System.out.println(new StringBuffer("getCallerD 11 ").append(sv).toString());
				    callerd=sv.substring(1);
				    System.out.println(new StringBuffer("getCallerD callerd ").append(callerd).toString());
					callerd=callerd.substring(0,callerd.indexOf("\""));
					System.out.println(new StringBuffer("getCallerD callerd ").append(callerd).toString());
			}
			System.out.println("here 4");
		}catch(Exception ex) {	
			System.out.println(new StringBuffer("here 4").append(ex.getMessage()).toString());
		}
	}
	
}
