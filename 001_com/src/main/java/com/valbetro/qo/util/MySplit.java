/*
 * Splits delimited text into string arrays, where a backslash before the separator escapes it and,
 * in splitStr, a doubled double quote stands for one quote. splitFileStrict reads a file line by
 * line and joins lines with unbalanced double quotes into one record. It passes each record to
 * splitStr and stores the record text and its fields as alternating list entries. splitBasic and
 * its comma and semicolon wrappers drop blank fields, while splitBasicNull splits on a single char
 * and keeps every empty field. The separators given to splitStr and splitBasic are regular
 * expressions, used by String.replaceAll and String.split.
 */
package com.valbetro.qo.util;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

public class  MySplit{
    static Logger logger = Logger.getLogger(MySplit.class.getName());

    /** 将字符串根据\\"m"切成字符数组

    @param line : 要切割的字符串
    @param m : 切割字符串: 可以为",",":"等等分隔符
    @return: 字符串数组
    */
    public static String[] splitStr(String line, String m) throws Exception{
        if (line == null) throw new Exception("splitStr null string!切割空指针");

        // The prefix shields leading whitespace from trim, so only trailing whitespace is removed
        // before the prefix is cut off; "  a,b  " becomes "  a,b".
        line ="%$^"+line;

        line = line.trim();

        line=line.substring(3);

        // Escaped separators and doubled quotes are swapped for placeholder text so split ignores
        // them, then restored in each field; with m "," the line a\,b,c""d gives fields a,b and
        // c"d.
        line = line.replaceAll("\\\\"+m,"&Xx@#%");

        line = line.replaceAll("\"\"","@#LCall%#9");

        // String.split drops trailing empty fields, so "a,b,," yields two elements.
        String[] r = line.split(m);
        if(r!=null) {


        for (int j = 0; j < r.length; j++) {
              r[j] = r[j].replaceAll("&Xx@#%",m);

              r[j] = r[j].replaceAll("@#LCall%#9","\"");

          }
        }
        return r;
    }

    /**
     * 以默认的方法分割文件中的行记录(不跳过空行)
     * @param fpath 文件路径
     * @param m 分隔符
     * @return 依次存放原始行和切割后的字符串数组
     * @throws Exception
     */
    public static ArrayList splitFile(String fpath, String m)
      throws Exception {
      return splitFileStrict(fpath, m, false);
    }


    /**
     * 从文件中提取各个字段
     *
     * @param fpath String
     * @param m_para String 分隔符
     * @param skipEmptyLine boolean 是否跳过空行
     * @return ArrayList
     */
    public static ArrayList splitFileStrict(String fpath, String m_para, boolean skipEmptyLine) throws Exception {
        //--列表中依次存放原始行和切割后的String[]

        ArrayList rVec=new ArrayList();

        // The result alternates: record text at an even index, its String[] at the next index.
        FileReader fr=new FileReader(fpath);

        System.out.println("splitFile");

        LineNumberReader d_csvfile= new LineNumberReader(fr);
        try {
        String m=m_para;

        int t_flag=0;

        long linenos=0;
        String line=null;

        String line_comb="";
        while( (line=d_csvfile.readLine())!=null) {

  //防止空行扰乱文件
          if (skipEmptyLine) {
            // With skipEmptyLine, a line holding only separators and whitespace, such as ",, ", is
            // skipped and not counted.
            String tm=line.replaceAll(m,"");
            tm=tm.trim();
            if (tm.length()== 0) continue;
          }

            System.out.println("splitFile line="+linenos++);


                // The parity of the quote count drives t_flag, where 1 means a record is open. An
                // even count is a whole record when none is open, or otherwise joins the open one
                // with a newline. An odd count opens a record, or closes the open one and emits
                // it.
                int qcnts= 0;
                 if (line.length()>=0) {
                    for ( int qi= 0; qi < line.length(); qi++) {
                         if (line.charAt(qi)=='\"') qcnts++;
                     }

                     //偶数个双引起的包含一个或多个分隔符D的行，可以直接进行字符串分割
                     if (qcnts % 2 == 0) {
                         //设定不出现多行记录的标志
                         if (t_flag == 0) {  //最正常详单出现的情况
                             rVec.add(line);
                             rVec.add(splitStr(line,m));
                             t_flag=0;
                             line_comb="";
                         } else
                         if (t_flag==1) {
                             //上一行以双引号起头
                             line_comb=line_comb+line+"\n";


                         }
                     } else {
                         //如果奇数个

                      //上一行以双引号起头
                         if (t_flag==1) {
                             //如果本行是前面未结束行的接续
                             line_comb=line_comb+line;


                             rVec.add(line_comb);
                             rVec.add(splitStr(line_comb,m));

                             t_flag=0;
                             line_comb="";
                             //清空临时行记录
                         } else {
                         //本行是新行
                             t_flag=1;
                             line_comb=line_comb+line+"\n";

                         }
                     }

                }
            }

            } finally {
            // Runs in finally, so the reader is closed even when splitStr throws.
            d_csvfile.close();
            fr.close();
            }
            return rVec;
        }

    public static String[] splitSColon(String line) throws Exception{
        if (line!=null)
        //--首先转换字符串中的中文分号
        line=line.replaceAll("；"+"",";");


        // "\\;" is the regex for a literal semicolon, so "a\;b;;c" returns ["a;b", "c"].
        return splitBasic(line,"\\;");

    }


    public static String[] splitComma(String line) throws Exception{
        if (line!=null)
        //--首先转换字符串中的中文逗号
        line=line.replaceAll("，"+"",",");


        return splitBasic(line,"\\,");

    }

    public static String[] splitBasic(String line,String m) throws Exception{
          String r[]=new String[0];
          // Null or blank input returns an empty array.
          if (line==null) return r;

          line=line.trim();
          if (line.length()==0) return r;

          //--将转义的分隔符全部转成一个稀奇古怪的字符串，防止被后面分析
          line = line.replaceAll("\\\\"+m,"&XxIT9000@#%");

          // Unlike splitStr there is no doubled-quote handling; restoring uses m as a replacement
          // string, where "\;" yields ";".
          r = line.split(m);

          if (r!=null) {
              for (int j=0; j< r.length; j++)
              r[j] = r[j].replaceAll("&XxIT9000@#%",m);

          }

          // Two passes: the first counts non-blank fields to size the array, the second copies
          // them untrimmed, so "a ; ;b" gives ["a ", "b"].
          int rcnts=0;

          for (int i=0; i< r.length; i++) {
             if (r[i]!=null) {
                 if (r[i].trim().length()>0) rcnts++;
             }
          }

          String nr[] = new String[rcnts];
          rcnts=0;

          for (int i=0; i< r.length; i++) {
             if (r[i]!=null) {
                 if (r[i].trim().length()>0) {
                     nr[rcnts]=r[i];
                     rcnts++;
                 }
             }
          }
          return nr;

    }


  public static String [] splitBasicNull_OLD(String w, char c) throws Exception {
    Vector v = new java.util.Vector(); // 返回的数值
    String s = new String();

    // Splits on every occurrence of c and keeps empty and trailing fields: "a||b|" gives ["a", "",
    // "b", ""] and "" gives [""].
    for (int i = 0; i < w.length(); i++) {
      if (w.charAt(i) == c) {
        v.add(s); // 得到一个分析单位
        s = new String();
      }
      else
        s += w.charAt(i); // 得到分析内容

    }
    // 最后一个分段
    v.add(s);

    // 转换成一个数组
    String ss[] = new String[v.size()];
    for (int i = 0; i < ss.length; i++) {
      ss[i] = new String( (String) v.elementAt(i));
    }
    return ss;

  }

  public static String [] splitBasicNull(String w, char c) throws Exception {
    Vector v = new java.util.Vector(); // 返回的数值
    String s = new String();
    // Gives the same result as splitBasicNull_OLD, reusing one buffer that is cleared after each
    // field.
    StringBuffer sb= new StringBuffer(56);

    for (int i = 0; i < w.length(); i++) {
      if (w.charAt(i) == c) {
        v.add(sb.toString()); // 得到一个分析单位
        sb.delete(0,sb.length());
      }
      else
        sb.append(w.charAt(i)); // 得到分析内容

    }
    // 最后一个分段
    v.add(sb.toString());

    // 转换成一个数组
    String ss[] = new String[v.size()];
    for (int i = 0; i < ss.length; i++) {
      ss[i] = (String) v.elementAt(i);
    }
    return ss;

  }


    /**
     * Shows String.split dropping the trailing empty field; prints "ss===901 902".
     */
    public static void main(String args[]){
        /////连续分隔符
       try{

        String line=   "901|902|";

        String[]  split_comma = line.split("\\|");

        System.out.println("ss==="+ split_comma[0]+" "+split_comma[1]);

        }
        catch (Exception e) {
          System.out.println("here 4"+e.getMessage());
        }

    }


}
