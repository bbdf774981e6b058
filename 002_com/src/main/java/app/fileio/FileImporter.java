/*
 * Reads a text file named by the request's "_filename_" parameter and stores the parsed content in
 * the response as "ArrayList". The result is a one-element list that wraps a list of records. The
 * "ftype" setting selects the parser. readDelimitedFile maps split columns onto the configured
 * fields and escapes markup characters. readMapFile and readCodeNameFile parse sectioned key=value
 * files into one record per "[...]" section, keeping comments as "_comment_N" entries. The records
 * come back as MyHashMap or LinkedList of CodeName respectively, which is the shape FileExporter
 * writes back.
 */
package app.fileio;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.ejb.FoExecutor;
import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * <p>Title: 处理文件导入</p>
 *
 * <p>Description: 处理文件导入，支持由Request转入的文件路径名</p>
 */
public class FileImporter
    implements FoExecutor {
  FoRequestI request;
  FoResponseI response;
  public FileImporter(FoRequestI request, FoResponseI response) throws Exception {
    this.request = request;
    this.response = response;
  }

  /**
   * A missing "ftype", "R" or any value other than "R2" and "RLine" uses the delimited reader.
   */
  public int execute() throws Exception {

    String ftype = request.getQueryConfig().getValue("ftype");
    if (ftype != null && !ftype.equalsIgnoreCase("R")) {
      if (ftype.equalsIgnoreCase("R2")) {
        return readMapFile();
      }
      else if (ftype.equalsIgnoreCase("RLine")) {
        return readCodeNameFile();
      }
      else {
        return readDelimitedFile(); // 支持分割符为分号等其他符号
      }
    }
    else {
      return readDelimitedFile();
    }

  }
/**
 *  读取分隔符文件
 * @return int 返回0表明成功
 * @throws Exception
 */

  public int readDelimitedFile() throws Exception {

    // resultList will hold a single element, dataList, with one MyHashMap per input record.
    ArrayList resultList = new ArrayList();
    ArrayList dataList = new ArrayList();

    String delimiter = request.getQueryConfig().getValue("delimiter");
    ArrayList list = MySplit.splitFile( (String) request.getParameter(
        "_filename_"), delimiter);
    // An empty or unreadable file is reported as an exception instead of producing an empty
    // result.
    if (list == null || list.size() == 0) {
      throw new Exception("文件内容为空或不存在！");
    }

    String[] row = null;

    // The split list is read in pairs: the raw line at an even index, then its String[] columns.
    // Both increments of i keep every pass starting on an even index.
    for (int i = 0; i < list.size(); i++) {

      MyHashMap map = new MyHashMap();

      // 获取输入数据的记录
      if (i % 2 == 0) {
        map.put("_oldstr_", (String) list.get(i));
        i++;
        row = (String[]) list.get(i);
      }
      // Configured fields are matched to columns by position. The loop ends when either the fields
      // or the columns run out, so any extra columns or extra fields are left out of the map.
      request.getQueryConfig().beginGetField();
      for (int j = 0;
                  request.getQueryConfig().fetchOneField() != null && j < row.length;
                  j++) {

        // A null column becomes an empty string; all other columns are trimmed.
        String s = row[j] == null ? "" : row[j].trim();

        // 对输入数据的清洁和整顿
        s = s.replaceAll("\"", "YLHWXDquot;");

        // Single quotes are doubled, so O'Neil becomes O''Neil.
        s = s.replaceAll("'", "''");
        s = s.replaceAll("<", "YLHWXDlt;");
        s = s.replaceAll(">", "YLHWXDgt;");
        s = s.replaceAll("&", "YLHWXDamp;");
        // The markup characters were first swapped for placeholders, and only now does the
        // placeholder prefix become "&". The "&" characters this creates are therefore never
        // escaped again. For example, a"b<c becomes a&quot;b&lt;c.
        s = s.replaceAll("YLHWXD", "&");


        map.put(request.getQueryConfig().getFieldCode(), s);

      }
      request.getQueryConfig().endGetField();


      dataList.add(map);
    }
    resultList.add(dataList);
    response.setParameter("ArrayList", resultList);
      return 0;
  }

  /**
   * 读取配置文件
   *
   * @return int 返回0表明成功
   * @throws Exception
   */

  public int readMapFile() throws Exception {

    ArrayList resultList = new ArrayList();
    // The comment prefix defaults to ";" when "commPrefix" is unset or blank.
    String commPrefix = request.getQueryConfig().getValue("commPrefix");
    if (commPrefix == null || commPrefix.trim().length() == 0) {
      commPrefix = ";";
    }

    String filename = (String) request.getParameter("_filename_");
    FileReader fr = new FileReader(filename);
    LineNumberReader lr = new LineNumberReader(fr);
    try {

    ArrayList dataList = new ArrayList();
    String persiststr ;
    MyHashMap map = new MyHashMap();
    String sline;
    int j = 0;
    while ( (sline = lr.readLine()) != null) {
      String line = sline.trim();
      persiststr = (line.length() == 0) ? "" : line;
      if (persiststr.length() == 0) {
        continue;
      }
      else if (persiststr.startsWith(commPrefix)) {
        // Comment numbering restarts at 0 in each section, so keys such as "_comment_0" are unique
        // only within one record.
        map.put("_comment_" + (j++), persiststr);
        continue;
      }
      else if (persiststr.indexOf(commPrefix) != -1 &&
               !persiststr.startsWith(commPrefix)) {
        // For "host=abc ;note", "_comment_" stores ";note", and the line is cut to "host=abc ",
        // which keeps the space before the prefix in the value.
        String tmpl = persiststr.substring(persiststr.indexOf(commPrefix));
        map.put("_comment_" + (j++), tmpl);
        persiststr = persiststr.substring(0, persiststr.indexOf(commPrefix));
      }

      // A header closes the current record. Lines before the first header form a first record,
      // which is empty if the file starts with a header.
      if (persiststr.startsWith("[")) {
        String indexVal = persiststr.substring(1, persiststr.indexOf("]"));
        dataList.add(map);
        map = new MyHashMap();
        j = 0;
        // "[tree]" stores tree→"_null_". "[db=main]" stores db→"main". Either way "_indexId_"
        // records the section key.
        if (indexVal.indexOf("=") == -1) { //[tree]接下来为同一类的,key=value的记录
          map.put(indexVal, "_null_");
          map.put("_indexId_", indexVal);
        }
        else {
          String indexKey = indexVal.substring(0, indexVal.indexOf("="));
          map.put(indexKey, indexVal.substring(indexVal.indexOf("=") + 1));
          map.put("_indexId_", indexKey);
        }

      }
      else {
        // A line with no "=" becomes a bare key with the "_null_" marker. Otherwise the text
        // splits at the first "=", so "a=b=c" gives a→"b=c".
        if (persiststr.indexOf("=") == -1) {
          map.put(persiststr, "_null_");
        }
        else {
          map.put(persiststr.substring(0, persiststr.indexOf("=")),

                  persiststr.substring(persiststr.indexOf("=") + 1));
        }
      }
    }
    // The last section has no following header, so it is added here.
    dataList.add(map);
    resultList.add(dataList);
    response.setParameter("ArrayList", resultList);
    }
    finally {
    // The wrapping reader is closed before the underlying FileReader.
    lr.close();
    fr.close();
    }

    return 0;
  }


  /**
   * Same parsing as readMapFile, but the comment prefix is always ";". Each record is a LinkedList
   * of CodeName entries, which keeps file order and repeated keys.
   */
  public int readCodeNameFile() throws Exception {

    ArrayList resultList = new ArrayList();

    String filename = (String) request.getParameter("_filename_");
    FileReader fr = new FileReader(filename);
    LineNumberReader lr = new LineNumberReader(fr);
    try {

    ArrayList dataList = new ArrayList();
    String persiststr ;
    LinkedList linklist = new LinkedList();

    String sline;
    int j = 0;
    while ( (sline = lr.readLine()) != null) {
      String line = sline.trim(); //\n可能带了回车等
      persiststr = (line.length() == 0) ? "" : line;
      if (persiststr.length() == 0) {
        continue;
      }
      else if (persiststr.startsWith(";")) {
        // Whole-line comments are kept in place as ("_comment_N", line) pairs.
        linklist.addLast(new CodeName("_comment_" + (j++), persiststr));
        continue;
      }
      else if (persiststr.indexOf(";") != -1 &&
               !persiststr.startsWith(";")) {

        String tmpl = persiststr.substring(persiststr.indexOf(";"));
        linklist.addLast(new CodeName("_comment_" + (j++), tmpl));
        persiststr = persiststr.substring(0, persiststr.indexOf(";"));
      }

      // Header handling matches readMapFile: the section key entry comes first, then ("_indexId_",
      // key).
      if (persiststr.startsWith("[")) {
        String indexVal = persiststr.substring(1, persiststr.indexOf("]"));

        // The list built so far is added even if empty. FileExporter's line writer skips empty
        // lists.
        dataList.add(linklist);
        linklist = new LinkedList();
        j = 0;
        if (indexVal.indexOf("=") == -1) {
          linklist.addLast(new CodeName(indexVal, "_null_"));
          linklist.addLast(new CodeName("_indexId_", indexVal));
        }
        else {
          String indexKey = indexVal.substring(0, indexVal.indexOf("="));
          String indexValue = indexVal.substring(indexVal.indexOf("=") + 1);
          linklist.addLast(new CodeName(indexKey, indexValue));
          linklist.addLast(new CodeName("_indexId_", indexKey));
        }

      }
      else {
        if (persiststr.indexOf("=") == -1) {
          linklist.addLast(new CodeName(persiststr, "_null_"));
        }
        else {
          String code = persiststr.substring(0, persiststr.indexOf("="));
          String name = persiststr.substring(persiststr.indexOf("=") + 1);
          linklist.addLast(new CodeName(code, name));
        }
      }
    }
    // The last section is added after the loop, since no header follows it.
    dataList.add(linklist);
    resultList.add(dataList);
    response.setParameter("ArrayList", resultList);
    }
    finally {
    lr.close();
    fr.close();
    }

    return 0;
  }

}
