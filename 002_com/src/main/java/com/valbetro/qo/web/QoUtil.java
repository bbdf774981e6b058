/*
 * Static helpers for query form keys and password checks. The two getKeysLike overloads collect
 * the index part of map keys that start with a given prefix. getMaxIdInAL finds the largest of the
 * numeric indexes. validPwd relies on numberOfStr to reject passwords that repeat one character
 * too often.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class QoUtil {

    static Logger logger = Logger.getLogger(QoUtil.class.getName());

    /**
     * @param key String: like key[KEY-OPEN-BRACKET001KEY-CLOSE-BRACKET],key[KEY-OPEN-BRACKET002KEY-CLOSE-BRACKET] 面向量的那些键的前缀 ：key[KEY-OPEN-BRACKET
     * @param qchm MyHashMap
     * @return ArrayList 从qchm取出的符合前缀：key[KEY-OPEN-BRACKET 的 ：001,002...
     */
    public static ArrayList getKeysLike(String key, MyHashMap qchm) {
        ArrayList a = new ArrayList();
        for (Iterator it = qchm.keySet().iterator(); it.hasNext(); ) {
            String tc = (String) it.next();
            if (tc.startsWith(key)) {
                // Takes the text after the first "OPEN-BRACKET" up to the first "CLOSE-BRACKET";
                // for a key ending "OPEN-BRACKET002KEY-CLOSE-BRACKET]" that is "002", stored as
                // Integer 2. Non-digit text there makes Integer.valueOf throw
                // NumberFormatException.
                String idvstr = tc.substring(tc.indexOf("OPEN-BRACKET") + "OPEN-BRACKET".length(),
                                             tc.indexOf("CLOSE-BRACKET"));
                a.add(Integer.valueOf(idvstr));
            }
        }
        // The elements are Integers, so the sort is numeric.
        Collections.sort(a);
        return a;
    }

    /**
     * @param key String: like key[001],key[002] 面向量的那些键的前缀 ：key[
     * @param qch ArrayList
     * @return ArrayList 从qchm取出的符合前缀：key[ 的 ：001,002...
     */
    public static ArrayList getKeysLike(String key, ArrayList qch) {
        ArrayList a = new ArrayList();
        for (int i = 0; i < qch.size(); i++) {
            MyHashMap qchm = (MyHashMap) qch.get(i);
            for (Iterator it = qchm.keySet().iterator(); it.hasNext(); ) {
                String tc = (String) it.next();
                if (tc.startsWith(key)) {
                    // Keeps the text between the first [ and the first ] as a String, so padding
                    // like "001" survives and the same index from several maps appears more than
                    // once.
                    a.add(tc.substring(tc.indexOf("[") + 1, tc.indexOf("]")));
                }
            }
        }
        // Strings sort lexically, so "10" comes before "2" unless the indexes are zero-padded.
        Collections.sort(a);
        return a;
    }

    public static int getMaxIdInAL(ArrayList al) {
        // Starts at 0, so an empty list or one holding only negative values returns 0; every
        // element must be an Integer or the cast fails.
        int max = 0;
        for (int i = 0; i < al.size(); i++) {
            Integer temp = (Integer) al.get(i);
            if (temp.intValue() > max)
                max = temp.intValue();
        }
        return max;
    }

    public static boolean validPwd(String pwd) {
        if (pwd == null || pwd.length() < 6) {
            return false;
        }
        // These checks are case-sensitive, so "ABCDEF" passes this step.
        if (pwd.indexOf("123456") != -1 || pwd.indexOf("654321") != -1 ||pwd.indexOf("abcdef") != -1) {
            return false;
        }
        // Together with the two letter loops, this rejects any single ASCII digit or letter that
        // appears six or more times anywhere. For example, "a1a2a3a4a5a6" has six a's and fails;
        // other characters are not counted.
        for (int i = '0'; i <= '9'; i++) {
            String cc = String.valueOf((char) i);
            if (numberOfStr(pwd, cc) >= 6) {
                return false;
            }
        }

        for (int i = 'a'; i <= 'z'; i++) {
            String cc = String.valueOf((char) i);
            if (numberOfStr(pwd, cc) >= 6) {
                return false;
            }
        }

        for (int i = 'A'; i <= 'Z'; i++) {
            String cc = String.valueOf((char) i);
            if (numberOfStr(pwd, cc) >= 6) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean containDigital(String str){
    	if ( str == null ) return false;
        // Only the ASCII digits 0-9 count.
        for (int i = '0'; i <= '9'; i++) {
            String cc = String.valueOf((char) i);
            if ( str.indexOf(cc) != -1 ) return true;
        }
        return false;
    }

    public static boolean containChar(String str){
    	if ( str == null ) return false;
        // Only the ASCII letters a-z and A-Z count.
        for (int i = 'a'; i <= 'z'; i++) {
            String cc = String.valueOf((char) i);
            if ( str.indexOf(cc) != -1 ) return true;
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            String cc = String.valueOf((char) i);
            if ( str.indexOf(cc) != -1 ) return true;
        }
        return false;
    }
    
    public static int numberOfStr(String ostr, String str) {
        int cc = 0;
        // Counts non-overlapping matches by cutting ostr after each one: "aaaa" with "aa" gives 2,
        // not 3.
        while (ostr.indexOf(str) != -1) {
            ostr = ostr.substring(ostr.indexOf(str) + str.length());
            cc++;
        }
        return cc;
    }

}
