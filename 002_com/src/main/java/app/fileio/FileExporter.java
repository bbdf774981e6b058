/*
 * Writes sectioned key=value text files from records held in the request's "ArrayList" parameter,
 * laid out the way FileImporter reads them. execute picks a writer from the "ftype" setting:
 * writeMapFile handles records that are MyHashMap instances, and writeLineFile handles LinkedLists
 * of CodeName pairs. Both writers first copy an existing target file to a timestamped backup, then
 * rewrite it with "\r\n" line ends. Each record becomes an optional "[id]" or "[id=value]" header
 * followed by its comment lines and key=value lines. writeLineFile uses lookupName to find the
 * section id.
 */
package app.fileio;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.ejb.FoExecutor;
import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>Title: 导出文件</p>
 *
 * <p>Description: 导出文件</p>
 */
public class FileExporter
    implements FoExecutor {
  /**
   * Supplies the "ftype" setting, the "ArrayList" data and the "_filename_" target path.
   */
  FoRequestI request;
  FoResponseI response;
  static Logger logger = Logger.getLogger(FileExporter.class.getName());

  public FileExporter(FoRequestI request, FoResponseI response) throws Exception {
    this.request = request;
    this.response = response;
  }

  /**
   * Only "RLine" selects the CodeName writer; "R2", any other value or a missing "ftype" falls
   * through to the map writer. Always returns 0 when no exception is thrown.
   */
  public int execute() throws Exception {

    String ftype = request.getQueryConfig().getValue("ftype");
    ArrayList list = (ArrayList) request.getParameter("ArrayList");
    if (ftype != null && ftype.equalsIgnoreCase("R2")) {

      return writeMapFile(list);
    }
    else if (ftype != null && ftype.equalsIgnoreCase("RLine")) {
      return writeLineFile(list);
    }
    else {
      return writeMapFile(list);
    }

  }

  /**
   * Reads only list.get(0), which is expected to be a list of MyHashMap records, one per section.
   * A record's "_indexId_" entry names its section key.
   */
  public int writeMapFile(ArrayList list) throws Exception {

    String filename = (String) request.getParameter("_filename_");
    File f = new File(filename);
    if (f.exists()) {
      String longestDate = DateHelper.getCurDateLongestString();
      String backupPath = new StringBuffer().append(SysPara.baseRealParentPath).append(
          "tmp\\").toString();
      ComUtil.copyFile(filename,
                       backupPath + f.getName() + "." + longestDate + ".bak");
    }
    FileWriter fw = new FileWriter(filename);
    try {
    String persiststr = "";
    ArrayList dataList = (ArrayList) list.get(0);

    for (int i = 0; dataList != null && i < dataList.size(); i++) {
      MyHashMap map = (MyHashMap) dataList.get(i);
      String indexId = (String) map.get2("_indexId_");

      String indexKey = map.get2(indexId);
      // With "_indexId_"="db", a value of "_null_" or a blank value for "db" writes "[db]", and
      // "main" writes "[db=main]". Each header is preceded by an empty line.
      if (indexId.length() > 0 &&
          (indexKey.equalsIgnoreCase("_null_") || indexKey.trim().length() == 0)) {
        String keystr = new StringBuffer().append("[").append(indexId).append("]").append(
            persiststr).
            toString();
        fw.write(new StringBuffer().append("\r\n").append(keystr).append("\r\n").toString());
        persiststr = "";
      }
      else if (indexId.length() > 0 &&
               !map.get2(indexId).equalsIgnoreCase("_null_")) {
        String keystr = new StringBuffer().append("[").append(indexId).append(
            "=").append(map.get2(indexId)).append("]").append(persiststr).
            toString();
        fw.write(new StringBuffer().append("\r\n").append(keystr).append("\r\n").toString());
        persiststr = "";
      }

      // The section key and "_indexId_" are skipped in this loop because the header above already
      // wrote them.
      Set keys = map.keySet();

      for (String key: (Set<String>) keys) {

        // "_null_" marks a bare key. It is written as "key= " with a single space after the "=".
        String v = (String) map.get2(key);if (v!=null&&
            v.equalsIgnoreCase("_null_")) v=" ";
        // Keys starting with "_comment_" write only their value, i.e. the original ";..." text, as
        // a line of its own.
        if (key.startsWith("_comment_")) {
          fw.write(new StringBuffer().append(v).append("\r\n").toString());
        }
        else if (key.equalsIgnoreCase("_indexId_") ||
                 key.equalsIgnoreCase(indexId)) {
          continue;
        }
        else {
          //用null 代表为空 key=value
          String str = new StringBuffer().append(key).append("=").append(v).
              append(persiststr).toString();
          fw.write(new StringBuffer().append(str).append("\r\n")
              .toString());
          persiststr = "";
        }
      }

    }
    } finally {
      // Closing in finally flushes the buffered output even when a write fails partway through.
      fw.close();
    }

    return 0;
  }

  /**
   * Returns the name of the first entry whose trimmed code equals the trimmed code argument, or
   * null if none matches. The scan stops at the first null element.
   */
  String lookupName(String code, LinkedList linklist) {
    int size = linklist.size();
    for (int j = 0; j < size; j++) {
      CodeName cn = (CodeName) linklist.get(j);
      if (cn == null) {
        break;

      }
      String c = cn.getCode();
      if (c != null && c.trim().equals(code.trim())) {
        return cn.getName();
      }
    }
    return null;
  }

  /**
   * Renames every entry whose trimmed code matches, not only the first, and stops at a null
   * element. It always returns null.
   */
  String setNameByCode(String code, String name, LinkedList linklist) {
    int size = linklist.size();
    for (int j = 0; j < size; j++) {
      CodeName cn = (CodeName) linklist.get(j);
      if (cn == null) {
        break;

      }
      String c = cn.getCode();
      if (c != null && c.trim().equals(code.trim())) {
        cn.setName(name);
      }
    }
    return null;
  }

  /**
   * Same output format as writeMapFile, but each record is a LinkedList of CodeName pairs, written
   * in list order.
   */
  public int writeLineFile(ArrayList list) throws Exception {


    String filename = (String) request.getParameter("_filename_");
    File f = new File(filename);
    if (f.exists()) {
      String longestDate = DateHelper.getCurDateLongestString();
      String backupPath = SysPara.baseRealParentPath + "tmp\\";
      ComUtil.copyFile(filename,
                       backupPath + f.getName() + "." + longestDate + ".bak");
    }
    FileWriter fw = new FileWriter(filename);
    try {
    String persiststr = "";
    ArrayList dataList = (ArrayList) list.get(0);

    for (int i = 0; dataList != null && i < dataList.size(); i++) {
      LinkedList linklist = (LinkedList) dataList.get(i);
      // Empty lists produce no output, not even a blank header line.
      if (linklist.size() == 0) {
        continue;
      }
      // When a list has no "_indexId_" entry, indexId stays null. Neither header branch runs, and
      // equalsIgnoreCase(null) is false, so no key is skipped for it.
      String indexId = (String) this.lookupName("_indexId_", linklist);

      String indexKey = indexId == null ? null : (String) this.lookupName(indexId, linklist);
      // For example, [("db","main"),("_indexId_","db"),("host","x")] writes "[db=main]" and then
      // "host=x".
      if (indexId != null && indexId.length() > 0 &&
          (indexKey.equalsIgnoreCase("_null_"))) {
        String keystr = new StringBuffer().append("[").append(indexId).append("]").append(
            persiststr).
            toString();
        fw.write(new StringBuffer().append("\r\n").append(keystr).append("\r\n").toString());
        persiststr = "";
      }
      else if (indexId != null && indexId.length() > 0 &&
               !indexKey.equalsIgnoreCase("_null_")) {
        String keystr = new StringBuffer().append("[").append(indexId).append(
            "=").append(indexKey).append("]").append(persiststr).
            toString();
        fw.write(new StringBuffer().append("\r\n").append(keystr).append("\r\n").toString());
        persiststr = "";
      }

      int j = 0;
      int size = linklist.size();
      for (j = 0; j < size; j++) {
        CodeName cn = (CodeName) linklist.get(j);
        // A null element ends this list's output; entries after it are not written.
        if (cn == null) {
          break;

        }
        String key = cn.getCode();
        String v = (String) cn.getName();if (v!=null&&
            v.equalsIgnoreCase("_null_")) v=" ";
        if (key.startsWith("_comment_")) {
          fw.write(new StringBuffer().append(v).append("\r\n").toString());
        }
        else if (key.equalsIgnoreCase("_indexId_") ||
                 key.equalsIgnoreCase(indexId)) {
          continue;
        }
        else {
          //用null 代表为空 key=value
          String str = new StringBuffer().append(key).append("=").append(v).
              append(persiststr).toString();

          fw.write(new StringBuffer().append(str).append("\r\n")
              .toString());
          persiststr = "";

        }
      }

    }
    } finally {
      fw.close();
    }

    return 0;
  }

}
