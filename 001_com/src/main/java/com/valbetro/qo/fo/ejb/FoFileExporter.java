/*
 * Writes the data in the request's "ArrayList" parameter to the file named by the "_filename_"
 * parameter as INI-style text, with CRLF line endings. Each entry becomes a bracketed section
 * header followed by key=value lines. The query config's "ftype" chooses how each entry is read:
 * "RLine" reads entries as LinkedLists of CodeName pairs, while any other value, or none, reads
 * them as MyHashMaps. Before an existing file is overwritten, it is copied to a timestamped .bak
 * file in the tmp folder under SysPara.baseRealParentPath. The constructor only stores the request
 * and response, so export must be called to write anything.
 */
package com.valbetro.qo.fo.ejb;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.ComUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class FoFileExporter implements FoExporter
{

    FoRequestI  request      = null;
    FoResponseI response     = null;
    static org.apache.log4j.Logger log =  org.apache.log4j.Logger.getLogger (com.valbetro.qo.fo.ejb.FoFileExporter.class.getName());
    public FoFileExporter(FoRequestI request,FoResponseI response) throws Exception { 
      this.request  = request;
      this.response = response;
    }   

    public int export() throws Exception
    {

      ArrayList arrayList = null;
           
      String ftype = request.getQueryConfig().getValue("ftype"); 
      arrayList = (ArrayList) request.getParameter("ArrayList");
      // The ftype match ignores case. "R2" and the fallback both lead to writeR2File.
      if (ftype != null && ftype.equalsIgnoreCase("R2"))
        return this.writeR2File(arrayList);
      else 
      if (ftype != null && ftype.equalsIgnoreCase("RLine"))
        return this.writeLineFile(arrayList);
      else
        return this.writeR2File(arrayList);
    }

  /**
   * Each map in arrayList.get(0) becomes one section, and its "_indexId_" value names the key that
   * becomes the header. For example, {_indexId_=db, db=_null_, host=x} writes "[db]" and then
   * "host=x".
   */
  public int writeR2File(ArrayList arrayList) throws Exception
    {
      String projname = null, comment = "";
      String line         = null;
      String projName     = null;
      
      String filename = (String) request.getParameter("_filename_");
      File f = new File(filename);
      if (f.exists())
      {
        // keep a dated backup of the existing file
        String today       = DateHelper.getCurDateLongestString();
        // For a file named a.ini, the backup becomes tmp/a.ini.<current date string>.bak, relative
        // to the base parent path.
        String path        = SysPara.baseRealParentPath + "tmp" + SysPara.pathSep;
        ComUtil.copyFile(filename, path + f.getName() + "." + today + ".bak");
      }

      // FileWriter replaces any earlier content. The writer is closed in the finally block even
      // when a row fails partway through.
      FileWriter fw = new FileWriter(filename);
      try {
      int i;
      // Only the first element is written. If that element is null, the file is left empty.
      ArrayList list = (ArrayList) arrayList.get(0);
      for (i = 0; list != null && i < list.size(); i++)
      {
          MyHashMap conf = (MyHashMap) list.get(i);
          projName       = (String) conf.get2("_indexId_");
          line           = (String) conf.get2(projName);
          
          // A value of "_null_" or a blank value gives "[name]", and any other value gives
          // "[name=value]". An empty index name writes no header.
          if (projName.length() > 0 && (line.equalsIgnoreCase("_null_") || line.trim().length() == 0))
          {
            line = "[" + projName + "]" + comment;
            fw.write("\r\n" + line + "\r\n");
            comment = "";
          }
          else
          if (projName.length() > 0 && !conf.get2(projName).equalsIgnoreCase("_null_"))
          {
            line = "[" + projName + "=" + conf.get2(projName) + "]" + comment;
            fw.write("\r\n" + line + "\r\n");
            comment = "";
          }
          Iterator qits = conf.keySet().iterator();
          while (qits.hasNext())
          {
            projname = (String) qits.next();; 
            line     = (String) conf.get2(projname);
            // "_null_" values are written as a single space, so "port" mapped to "_null_" is
            // written as "port= ".
            if (line != null && line.equalsIgnoreCase("_null_"))
             {
               line = " ";
             }
            // Keys that start with "_comment_" write their value alone, with no key, on a line of
            // its own.
            if (projname.startsWith("_comment_"))
            {
               fw.write(line +  "\r\n");
               continue;
            }
             
            // The index key and the section key are skipped because the header already shows them.
            // Both checks ignore case.
            if (projname.equalsIgnoreCase("_indexId_") || projname.equalsIgnoreCase(projName))
            {
               continue;
            }
            line = projname + "=" + line + comment;
            fw.write(line + "\r\n");
            comment = "";
          }                                         
      }
      
      } finally {
        fw.close();
      }
      return 0;
    }

  /**
   * Scans the list in order and returns the name of the first CodeName whose trimmed code equals
   * the trimmed argument. The scan stops at the first null element, and the method returns null
   * when nothing matches.
   */
  String lookupName(String name, LinkedList projList)
  {

    int i = 0;
    int j = projList.size();
    for (i = 0; i < j; i++)
    {
      CodeName codeName = (CodeName) projList.get(i);
      if (codeName == null)
      {
        break;
      }
      String code = codeName.getCode();
      if (code != null && code.trim().equals(name.trim()))
      {
        return codeName.getName();
      }
    }
    return null;
  }

  /**
   * Unlike lookupName, this sets the new name on every matching CodeName before the first null
   * element, and it returns null in every case.
   */
  String updateName(String name, String nvalue, LinkedList projList)
  {

    int i = 0;
    int j = projList.size();
    for (i = 0; i < j; i++)
    {
      CodeName codeName = (CodeName) projList.get(i);
      if (codeName == null)
      {
        break;
      }
      String code = codeName.getCode();
      if (code != null && code.trim().equals(name.trim()))
      {
        codeName.setName(nvalue);
      }
    }
    return null;
   }

   /**
    * Follows the same section layout as writeR2File, but each entry is a LinkedList of CodeName
    * pairs that is written in list order. Values are found by matching codes.
    */
   public int writeLineFile(ArrayList arrayList) throws Exception
    {

      String projname = null, value = null, comment = "";
      LinkedList projList = null;
      String line         = null;
      String projName     = null;
      String filename = (String) request.getParameter("_filename_");
      File f = new File(filename);
      if (f.exists())
      {
        // keep a dated backup of the existing file
        String today       = DateHelper.getCurDateLongestString();
        String path        = SysPara.baseRealParentPath + "tmp" + SysPara.pathSep;
        ComUtil.copyFile(filename, path + f.getName() + "." + today + ".bak");
      }
 
      FileWriter fw = new FileWriter(filename);

      try {
      int i;
      ArrayList list = (ArrayList) arrayList.get(0);
      for (i = 0; list != null && i < list.size(); i++)
        {
          projList = (LinkedList) list.get(i);
          // An empty list produces no header and no lines.
          if (projList.size()==0)
          {
             continue;
           }
          projName = this.lookupName("_indexId_", projList);
          // When there is no "_indexId_" code, projName becomes empty and the section is written
          // with no header.
          if (projName == null) projName = "";
          line     = this.lookupName(projName, projList);
          // Here only "_null_" gives a bare "[name]" header. A blank value gives "[name=]", while
          // writeR2File would write "[name]".
          if (projName.length() > 0 && line.equalsIgnoreCase("_null_"))
          {
            line = "[" + projName + "]" + comment;
            fw.write("\r\n" + line + "\r\n");
            comment = "";
          }
          else
          if (projName.length() > 0 && !line.equalsIgnoreCase("_null_"))
          {
            line = "[" + projName + "=" + line + "]" + comment;
            fw.write("\r\n" + line + "\r\n");
            comment = "";
          }

            int i1 = 0;
            int j1 = projList.size();
            for (i1 = 0; i1 < j1; i1++)
            {
              CodeName codeName = (CodeName) projList.get(i1);
              // A null element ends this entry, so any pairs after it are not written.
              if (codeName == null)
              {
                break;
              }

              projname = codeName.getCode();
              value = codeName.getName();
              if (value != null && value.equalsIgnoreCase("_null_"))
              {
                value = " ";
              }
              if (projname.startsWith("_comment_"))
              {
                fw.write(value + "\r\n");
                continue;
              }
             
              // The index code and the section code are skipped, ignoring case, because the header
              // already shows them.
              if (projname.equalsIgnoreCase("_indexId_") || projname.equalsIgnoreCase(projName ))
              {
                continue;
              }

              line = projname + "=" + value + comment;
              fw.write(line + "\r\n");
              comment = "";
            }
      }
      } finally {
        fw.close();
      }
      return 0;
    }
}
