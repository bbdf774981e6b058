/*
 * Fills a text template by loading a file, finding %name% placeholders and {…} repeating blocks,
 * and substituting values supplied by the caller. Call setTemplFile first, since it reads and
 * parses the file; then call setKeyValue for single values and setLoopKeyValue for block rows;
 * then call getText once. Parsing records placeholder keys in simpleValues and block texts in
 * loopBlocks. fillTemplate turns each of these into its final string and replaces it in the joined
 * template content. Block rows build up in loopMaps, and a block is emitted once for each row that
 * supplies every one of its names.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 *
 *    TEMPLATE                      VALUE
 *    key1                   --->   v1
 *    key2                   --->   v2
 *    {结果标志
 *    key3  %r1%    %r2%     --->   v31   v32
 *    key  < %r3%                   v33
 *    key  = %r3%                   v34
 *    }结果标志
 *    {结果标志
 *    key2                          v2
 *    }
 *
 *
 */
public class Template {
   String templatePath = null;
   String resultText = null;
   /**
    * Keys keep their percent signs, e.g. "%NAME%", and the values stay empty strings until
    * fillTemplate sets them.
    */
   HashMap simpleValues = new HashMap();  // key      --->   v
   /**
    * Each key is the full block text including both braces. parseTemplate sets its value to a map
    * of the block's %name% keys, and fillTemplate then swaps that map for the rendered string, so
    * a second getText call fails when it casts the string back to HashMap.
    */
   HashMap loopBlocks = new HashMap();    // 循环块        --->   k=v内容块的内容combine
   /**
    * Keyed by the bare name without percent signs.
    */
   HashMap keyValues = new HashMap(); //setKeyValue传入的参数
   /**
    * The row now being filled; it is always the last element of loopMaps.
    */
   HashMap currentLoop = new HashMap(); // setLoopKeyValue传入的参数
   ArrayList loopMaps = new ArrayList();

   /**
    * Trimmed template lines joined with no separator, so markup may span lines but line breaks do
    * not reach the output.
    */
   StringBuffer content =  new StringBuffer();
   static Logger logger = Logger.getLogger(Template.class.getName());

   public Template () {
   }

   /**
    * Looks for fn under baseRealParentPath + runenv/template and falls back to dfltTplFile there
    * when fn is not a regular file. It throws, naming fn, when neither file exists.
    */
   public void setTemplFile(String fn,String dfltTplFile) throws Exception {
      templatePath = new StringBuffer(String.valueOf(SysPara.baseRealParentPath)).append("runenv").append(SysPara.pathSep).append("template").append(SysPara.pathSep).append(fn).toString();
      File f = new File(templatePath);
      if (!f.exists() || !f.isFile()) {
         templatePath = new StringBuffer(String.valueOf(SysPara.baseRealParentPath)).append("runenv").append(SysPara.pathSep).append("template").append(SysPara.pathSep).append(dfltTplFile).toString();
         f = new File(templatePath);
         if (!f.exists() || !f.isFile()) throw new Exception(new StringBuffer("模板文件").append(fn).append("不存在").toString());
      }

      FileReader fr = new FileReader(f);
      LineNumberReader lnr = new LineNumberReader(fr);
      String line = null;
      while ((line = lnr.readLine()) != null) {
         line = line.trim();
         if (line.length() == 0) continue; //略过空行
         // Lines starting with ';' are template comments and are dropped.
         if (line.startsWith(";")) continue;
         content.append(line);
      }
      fr.close();
      parseTemplate();
   }

   /**
    * Two flags drive the scan: state is 1 inside a %key% and loopState is 1 inside a {block}.
    * Placeholders are only collected outside blocks; block interiors are parsed separately by
    * parseKeys.
    */
   void parseTemplate() throws Exception {
      // Registers the first row, so loop values set before any name repeats are kept.
      loopMaps.add(currentLoop); // 第一组循环 k=v 值

      StringReader sr = new StringReader(content.toString());
      int state = 0, loopState = 0;
      int ichar;
      char c;
      char[] keyBuff = new char[content.length()];
      char[] loopBuff = new char[content.length()];
      int keyIdx = 0, loopIdx = 0;
      while ((ichar = sr.read()) != -1 && (c = (char)ichar) != 0xffff) {
         if (c == '%' && state == 0 && loopState == 0) {
            keyBuff[keyIdx] = c;
            state = 1;
            keyIdx ++;
            continue;
         }
         else if (c != '%' && state == 1 && c != '{' && loopState == 0) {
            keyBuff[keyIdx] = c;
            keyIdx ++;
            continue;
         }
         else if (c == '%' && state == 1 && loopState == 0) {
            keyBuff[keyIdx] = c;
            keyIdx ++;
            if (keyIdx == 2) throw new Exception("模板文件%%之间无内容");
            String k = new String(keyBuff,0,keyIdx);
            simpleValues.put(k,"");
            state = 0;
            keyIdx = 0;
            continue;
         }

         else if (c == '{' && loopState == 0) {
            if (state != 0) throw new Exception("模板文件格式错误");
            loopBuff[loopIdx] = c;
            loopState = 1;
            loopIdx ++;
            continue;
         }
         else if (c != '{' && c != '}' && loopState == 1) {
            loopBuff[loopIdx] = c;
            loopIdx ++;
            continue;
         }
         else if (c == '}' && loopState == 1) {
            loopBuff[loopIdx] = c;
            loopIdx ++;
            // loopIdx 2 means the block was just "{}".
            if (loopIdx == 2) throw new Exception("模板文件{}之间无内容");
            String k = new String(loopBuff,0,loopIdx);
            loopBlocks.put(k,"");
            loopState = 0;
            loopIdx = 0;
            continue;
         }

      }
      if (state != 0 || loopState != 0) throw new Exception(new StringBuffer("模板文件%不匹配 ").append(state).append(" ").append(loopState).toString());

      // Putting values for keys that already exist is not a structural change to the HashMap, so
      // this iterator stays valid.
      for (Iterator it = loopBlocks.keySet().iterator(); it.hasNext(); ) { //处理各循环块值
         String k = (String) it.next();
         HashMap v = parseKeys(k); //返回所有key的HASHMAP
         loopBlocks.put(k,v);
      }
   }

   HashMap parseKeys(String text) throws Exception{      //解析各 KEY HASHMAP
      StringReader sr = new StringReader(text.toString());
      int state = 0;
      int ichar= 0;
      char c;
      char[] keyBuff = new char[text.length()];
      int keyIdx = 0;
      HashMap keys = new HashMap();
      while ((ichar = sr.read()) != -1 && (c = (char)ichar) != 0xffff) {
         if (c == '%' && state == 0) {
            keyBuff[keyIdx] = c;
            state = 1;
            keyIdx ++;
            continue;
         }
         else if (c != '%' && state == 1) {
            keyBuff[keyIdx] = c;
            keyIdx ++;
            continue;
         }
         else if (c == '%' && state == 1) {
            keyBuff[keyIdx] = c;
            keyIdx ++;
            if (keyIdx == 2) throw new Exception("模板文件%%之间无内容");
            String k = new String(keyBuff,0,keyIdx);
            keys.put(k,"");
            state = 0;
            keyIdx = 0;
            continue;
         }
      }
      if (state != 0) throw new Exception("模板文件%不匹配");
      return keys;
   }

   public void setKeyValue(String k,String v) throws Exception {
      keyValues.put(k,v);
   }

   /**
    * A name already in the current row starts a new row. For example, a=1, b=2, a=3 gives rows
    * {a=1,b=2} and {a=3}.
    */
   public void setLoopKeyValue(String k,String v) throws Exception {
      if(currentLoop.containsKey(k)) {
         currentLoop = new HashMap();
         loopMaps.add(currentLoop);
         currentLoop.put(k,v);
      }
      else{
         currentLoop.put(k,v);
      }
   }

   void fillTemplate() throws Exception {
      for (Iterator it = simpleValues.keySet().iterator(); it.hasNext(); ) {
         String k = (String) it.next();
         String kk = k.substring(1,k.length()-1);
         // DATE and TIME always come from DateHelper and ignore keyValues.
         if (kk.equals("DATE")) {
            simpleValues.put(k,DateHelper.getCurDate());
            continue;
         }
         if (kk.equals("TIME")) {
            simpleValues.put(k,DateHelper.getCurTime());
            continue;
         }
         String v = (String)keyValues.get(kk);
         if (v == null) v = ""; //模板中有 值没有 替换为空
         simpleValues.put(k,v);
      }

      // for block \\ 每组数据
      for (Iterator it = loopBlocks.keySet().iterator(); it.hasNext(); ) {
         String k = (String) it.next();
         HashMap hh = (HashMap) loopBlocks.get(k);
         String kk = k.substring(1,k.length()-1);
         StringBuffer sb = new StringBuffer();
         String value = kk; //block的每次loop 所填充的值（在后面replace）
         // Example: block {<td>%n%</td>} with rows {n=1} and {n=2} renders as
         // <td>1</td><td>2</td>.
         for (int l = 0; l < loopMaps.size(); l ++) {
            HashMap hhh = (HashMap) loopMaps.get(l); //取出每组 k=v 值串
            boolean append = true;
            for (Iterator itt = hh.keySet().iterator(); itt.hasNext(); ) {
               String key = (String)itt.next();
               String kkk = key.substring(1,key.length()-1);
               String vvv = (String) hhh.get(kkk);
               // A row missing any of the block's names is skipped, so the initial row adds
               // nothing if it stays empty. A block with no names is repeated once per row.
               if (vvv == null) { //如果当前k=v组中k不存在
                  append = false;
                  break;
               }
               else{
                  value = value.replaceAll(new StringBuffer("%").append(kkk).append("%").toString(),Matcher.quoteReplacement(vvv));
               }
            }
            if (append) {
               sb.append(value);
            }
            // Resets to the raw block text so each row starts from unreplaced placeholders.
            value = kk;
         }
         //一个循环完 更新loopBlocks 的key的值
         loopBlocks.put(k,sb.toString());
      }

      resultText = content.toString();
      // Simple keys are used as regex patterns, while quoteReplacement keeps any '$' or '\' in
      // values literal.
      for (Iterator it = simpleValues.keySet().iterator(); it.hasNext(); ) {
         String k = (String) it.next();
         String v = (String) simpleValues.get(k);
         resultText = resultText.replaceAll(k,Matcher.quoteReplacement(v));
      }

      for (Iterator it = loopBlocks.keySet().iterator(); it.hasNext(); ) {
         String k = (String) it.next();
         String v = (String) loopBlocks.get(k);
         // Because "\Q" has no closing "\E", the whole block text is matched literally, braces
         // included. Blocks are replaced after simple keys, so a block is only found if the
         // simple-key pass left its text unchanged.
         resultText = resultText.replaceAll(new StringBuffer("\\Q").append(k).toString(),Matcher.quoteReplacement(v));
      }

   }

   /**
    * Returns its input unchanged; being public, it lets a subclass post-process the filled text.
    */
   public String convert(String a_buf) throws Exception {
      return a_buf;
   }

   /**
    * Runs the fill and then convert; it depends on setTemplFile having parsed the template first.
    */
   public String getText() throws Exception{
      fillTemplate();
      resultText = convert(resultText);
      return resultText;
   }
}
