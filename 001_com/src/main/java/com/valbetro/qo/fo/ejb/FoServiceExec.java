/*
 * Routes a request to a handler chosen by its "action" parameter. Some handlers edit a segment
 * held by the file controller, and others store, register or delete uploaded attachments. Every
 * segment handler reads the segment with act_type READ, finds the record whose "_indexId_" key and
 * key value match the request, changes it in place, then writes the whole list back with act_type
 * WRITE. Upload handlers parse a multipart body, check the file name and module, and save the file
 * under SysPara.attachPath. They register the file through FileBean and rename it to
 * "<id>.<name>". The currentAction field set by dispatch is later read by updateAttachField, so
 * dispatch must run first on the same instance.
 */
package com.valbetro.qo.fo.ejb;

import com.jspsmart.upload.File;
import com.jspsmart.upload.SmartUpload;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.FileBean;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FoServiceExec {
	static Logger logger = Logger.getLogger(FoServiceExec.class.getName());
	/**
	 * Supplies the file controller used for every segment READ and WRITE in this class.
	 */
	BeanManager beanManager = new BeanManager();
	/**
	 * Instance state written by each dispatch call; updateAttachField sees the value from the most
	 * recent dispatch on this object.
	 */
	String currentAction = null;

	public FoServiceExec() {
	}

	/**
	 * Matches the action exactly and case-sensitively, in the order shown, and returns the chosen
	 * handler's code. A null action throws, and so does any name not listed, with the name
	 * appended to the message. "updateSegmentByIndexLine" goes to the CodeName-list variant, while
	 * "addfile0" and "delfile0" share one handler that tells them apart by currentAction.
	 */
	public int dispatch(FoRequestI freq, FoResponseI fresp) throws Exception {
		currentAction = (String) freq.getParameter("action");
		if (currentAction == null)
			throw new Exception("FoServiceExec action is null!");
		if (currentAction.equals("batchRead"))
			return readSegment(freq, fresp);
		if (currentAction.equals("updateSegmentByIndex"))
			return updateSegmentByIndex(freq, fresp);
		if (currentAction.equals("updateSegmentByIndexLine"))
			return updateSegmentLineByIndex(freq, fresp);
		if (currentAction.equals("delSegmentByIndex"))
			return deleteSegmentByIndex(freq, fresp);
		if (currentAction.equals("delFieldInSegmentByIndex"))
			return deleteFieldInSegmentByIndex(freq, fresp);
		if (currentAction.equals("clearAllFieldsInSegmentByIndexService"))
			return clearAllFieldsInSegmentByIndex(freq, fresp);
		if (currentAction.equals("addSegmentByIndex"))
			return addSegmentByIndex(freq, fresp);
		if (currentAction.equals("uploadFile"))
			return uploadFile(freq, fresp);
		if (currentAction.equals("uploadFileSmart"))
			return uploadFileSmart(freq, fresp);
		if (currentAction.equals("delUploadFile"))
			return deleteUploadFile(freq, fresp);
		if (currentAction.equals("addfile0") || currentAction.equals("delfile0"))
			return updateAttachField(freq, fresp);
		else
			throw new Exception((new StringBuffer("FoServiceExec invalid action defined!")).append(currentAction)
					.toString());
	}

	/**
	 * Forces act_type to READ, overriding any value the client sent, so the controller fills the
	 * response's "ArrayList" parameter. Every segment handler calls this first and then reads that
	 * parameter from fresp.
	 */
	int readSegment(FoRequestI freq, FoResponseI fresp) throws Exception {
		freq.setParameter("act_type", "READ");
		int rc = beanManager.getFileController().execute(freq, fresp);
		return rc;
	}

	/**
	 * Removes every record in the first group whose index key and key value both match the
	 * request, ignoring case. Example: with _indexId_=code and code=A01, the record
	 * {_indexId_:code, code:a01} is dropped and {_indexId_:code, code:B02} is kept. Records with
	 * an empty "_indexId_" are always kept.
	 */
	private int deleteSegmentByIndex(FoRequestI freq, FoResponseI fresp) throws Exception {
		readSegment(freq, fresp);
		ArrayList oldL = (ArrayList) fresp.getParameter("ArrayList");
		if (oldL == null)
			throw new Exception("No segment exists!");
		String indexId = (String) freq.getParameter("_indexId_");
		if (indexId == null)
			throw new Exception("No indexId input!");
		String indexValue = (String) freq.getParameter(indexId);
		// A missing or blank key value is replaced by the literal "_null_", so it is compared
		// against that marker and not against an empty string; the other segment handlers apply
		// the same rule.
		if (indexValue == null || indexValue.trim().length() == 0)
			indexValue = "_null_";
		// The write list is rebuilt from scratch and holds only the filtered first group; any
		// later groups in the read result are not carried into the write.
		ArrayList newL = new ArrayList();
		ArrayList newa = new ArrayList();
		ArrayList aArray = (ArrayList) oldL.get(0);
		for (int i = 0; i < aArray.size(); i++) {
			MyHashMap mp = (MyHashMap) aArray.get(i);
			String index_id = (String) mp.get2("_indexId_");
			if (index_id.length() > 0) {
				String index_value = (String) mp.get2(index_id);
				// A record is kept if either its key name or its key value differs, so only
				// records matching on both are removed.
				if (!index_value.equalsIgnoreCase(indexValue) || !index_id.equalsIgnoreCase(indexId))
					newa.add(mp);
			} else {
				newa.add(mp);
			}
		}

		newL.add(newa);
		freq.setParameter("ArrayList", newL);
		freq.setParameter("act_type", "WRITE");
		int rc = beanManager.getFileController().execute(freq, fresp);
		return rc;
	}

	/**
	 * Finds the first record matching the index key and value and removes the single field named
	 * by "_fieldToDel_" from it. It then writes the read list back, since that record is the same
	 * object held inside oldL.
	 */
	private int deleteFieldInSegmentByIndex(FoRequestI freq, FoResponseI fresp) throws Exception {
		readSegment(freq, fresp);
		ArrayList oldL = (ArrayList) fresp.getParameter("ArrayList");
		if (oldL == null)
			throw new Exception("No segment exists!");
		String indexId = (String) freq.getParameter("_indexId_");
		if (indexId == null)
			throw new Exception("No indexId input!");
		String indexValue = (String) freq.getParameter(indexId);
		if (indexValue == null || indexValue.trim().length() == 0)
			indexValue = "_null_";
		boolean exists = false;
		MyHashMap mp = new MyHashMap();
		ArrayList aArray = (ArrayList) oldL.get(0);
		for (int i = 0; i < aArray.size(); i++) {
			// mp is reassigned on each pass, so after the break it is the matching record. When
			// nothing matches, the exception below prevents the last record visited from being
			// changed.
			mp = (MyHashMap) aArray.get(i);
			String index_id = (String) mp.get2("_indexId_");
			if (index_id.length() > 0) {
				String index_value = (String) mp.get2(index_id);
				if (index_value.equalsIgnoreCase(indexValue) && index_id.equalsIgnoreCase(indexId)) {
					exists = true;
					break;
				}
			}
		}

		if (!exists)
			throw new Exception("No IndexId exists in segment!");
		String name = (String) freq.getParameter("_fieldToDel_");
		mp.remove(name);
		freq.setParameter("ArrayList", oldL);
		freq.setParameter("act_type", "WRITE");
		int rc = beanManager.getFileController().execute(freq, fresp);
		return rc;
	}

	/**
	 * Replaces the matching record with a new map holding only "_indexId_" and the key field.
	 * Example: {_indexId_:code, code:A01, name:X, qty:3} becomes {_indexId_:code, code:A01}. The
	 * key value is copied from the stored record, so its original letter case is kept.
	 */
	private int clearAllFieldsInSegmentByIndex(FoRequestI freq, FoResponseI fresp) throws Exception {
		readSegment(freq, fresp);
		ArrayList oldL = (ArrayList) fresp.getParameter("ArrayList");
		if (oldL == null)
			throw new Exception("No segment exists!");
		String indexId = (String) freq.getParameter("_indexId_");
		if (indexId == null)
			throw new Exception("No indexId input!");
		String indexValue = (String) freq.getParameter(indexId);
		if (indexValue == null || indexValue.trim().length() == 0)
			indexValue = "_null_";
		boolean exists = false;
		MyHashMap map = new MyHashMap();
		ArrayList aArray = (ArrayList) oldL.get(0);
		int i = 0;
		// The do/while with a size check and explicit break scans indexes 0 to size-1, like a for
		// loop, and stops at the first match.
		do {
			if (i >= aArray.size())
				break;
			map = (MyHashMap) aArray.get(i);
			String index_id = (String) map.get2("_indexId_");
			if (index_id.length() > 0) {
				String index_value = (String) map.get2(index_id);
				if (index_value.equalsIgnoreCase(indexValue) && index_id.equalsIgnoreCase(indexId)) {
					exists = true;
					MyHashMap newmap = new MyHashMap();
					// set(i, ...) swaps the element inside the list that oldL holds, so writing
					// oldL carries the cleared record.
					aArray.set(i, newmap);
					newmap.put("_indexId_", index_id);
					newmap.put(index_id, index_value);
					break;
				}
			}
			i++;
		} while (true);
		if (!exists) {
			throw new Exception("No IndexId exists in segment!");
		} else {
			freq.setParameter("ArrayList", oldL);
			freq.setParameter("act_type", "WRITE");
			int rc = beanManager.getFileController().execute(freq, fresp);
			return rc;
		}
	}

	/**
	 * Appends a new record to the first group, built from the segment configs whose indexId
	 * matches the request key. A record with the same key and value, compared without regard to
	 * case, must not already exist. Example: config {indexId:code, code:"code, name, qty"} with
	 * request code=A01 and name=X gives {code:A01, _indexId_:code, name:X}; qty is left out
	 * because its parameter is null.
	 */
	private int addSegmentByIndex(FoRequestI freq, FoResponseI fresp) throws Exception {
		readSegment(freq, fresp);
		ArrayList oldL = (ArrayList) fresp.getParameter("ArrayList");
		if (oldL == null)
			throw new Exception("No segment exists!");
		String indexId = (String) freq.getParameter("_indexId_");
		if (indexId == null)
			throw new Exception("No indexId input!");
		String indexValue = (String) freq.getParameter(indexId);
		if (indexValue == null || indexValue.trim().length() == 0)
			indexValue = "_null_";
		boolean exists = false;
		ArrayList aArray = (ArrayList) oldL.get(0);
		for (int i = 0; i < aArray.size(); i++) {
			MyHashMap mp = (MyHashMap) aArray.get(i);
			String index_id = (String) mp.get2("_indexId_");
			// This test puts the key-name check in the outer condition, so records keyed by
			// another field are skipped before their value is read.
			if (index_id.length() > 0 && index_id.equalsIgnoreCase(indexId)) {
				String index_value = (String) mp.get2(index_id);
				if (index_value.equalsIgnoreCase(indexValue)) {
					exists = true;
					break;
				}
			}
		}

		if (exists)
			throw new Exception("IndexId already exists in segment!");
		MyHashMap mp1 = new MyHashMap();
		// Configs come from the request's query config under "segment"; each entry is a map with
		// at least "indexId" and a comma-separated "code" list.
		ArrayList qarray = freq.getQueryConfig().getConfigs("segment");
		for (int i = 0; i < qarray.size(); i++) {
			HashMap map1 = (HashMap) qarray.get(i);
			String index = (String) map1.get("indexId");
			// The config key is trimmed and compared without regard to case, so " CODE " in the
			// config matches a request key of "code".
			if (index == null || !index.trim().equalsIgnoreCase(indexId))
				continue;
			mp1.put(indexId, indexValue);
			mp1.put("_indexId_", indexId);
			String codeString = (String) map1.get("code");
			String codes[] = MySplit.splitComma(codeString);
			for (int j = 0; j < codes.length; j++) {
				// If the code list includes the key field itself, its raw request value replaces
				// the "_null_" or trimmed-check value put just above.
				String value = (String) freq.getParameter(codes[j].trim());
				if (value != null)
					mp1.put(codes[j].trim(), value);
			}

		}

		// An empty map means no config entry matched the key, so nothing is appended and the write
		// is skipped.
		if (mp1.size() == 0)
			throw new Exception("No input value can be written to file!");
		aArray.add(mp1);
		freq.setParameter("ArrayList", oldL);
		freq.setParameter("act_type", "WRITE");
		int rc = beanManager.getFileController().execute(freq, fresp);
		return rc;
	}

	/**
	 * Updates the matching record from request parameters listed in the matching segment configs.
	 * Plain codes overwrite or add a field. Codes containing "[%" expand to indexed names. Fields
	 * not named in the config, or whose parameter is absent, are left as stored.
	 */
	private int updateSegmentByIndex(FoRequestI freq, FoResponseI fresp) throws Exception {
		readSegment(freq, fresp);
		ArrayList oldL = (ArrayList) fresp.getParameter("ArrayList");
		if (oldL == null)
			throw new Exception("No segment exists!");
		String indexId = (String) freq.getParameter("_indexId_");
		if (indexId == null)
			throw new Exception("No indexId input!");
		String indexValue = (String) freq.getParameter(indexId);
		if (indexValue == null || indexValue.trim().length() == 0)
			indexValue = "_null_";
		boolean exists = false;
		MyHashMap mp = new MyHashMap();
		ArrayList aArray = (ArrayList) oldL.get(0);
		for (int i = 0; i < aArray.size(); i++) {
			mp = (MyHashMap) aArray.get(i);
			String index_id = (String) mp.get2("_indexId_");
			if (index_id.length() > 0) {
				String index_value = (String) mp.get2(index_id);
				if (index_value.equalsIgnoreCase(indexValue) && index_id.equalsIgnoreCase(indexId)) {
					exists = true;
					break;
				}
			}
		}

		if (!exists)
			throw new Exception("No IndexId exists in segment!");
		ArrayList qarray = freq.getQueryConfig().getConfigs("segment");
		for (int i = 0; i < qarray.size(); i++) {
			HashMap map1 = (HashMap) qarray.get(i);
			String index = (String) map1.get("indexId");
			if (index == null || !index.trim().equalsIgnoreCase(indexId))
				continue;
			String codeString = (String) map1.get("code");
			String codes[] = MySplit.splitComma(codeString);
			for (int j = 0; j < codes.length; j++) {
				String code = codes[j].trim();
				// "name[%...]" expands to the indexed parameters name[0] .. name[511]
				if (code.indexOf("[%") != -1) {
					// Example: code "items[%]" gives name "items"; with request items[0]=a and
					// items[3]=b, only keys items[0] and items[3] are set. All 512 indexes from 0
					// to 511 are looked up every time, and indexes beyond 511 are never read.
					String name = code.substring(0, code.indexOf("[%"));
					for (int k = 0; k < 512; k++) {
						String value = (String) freq.getParameter((new StringBuffer(String.valueOf(name))).append("[")
								.append(k).append("]").toString());
						if (value != null)
							mp.put((new StringBuffer(String.valueOf(name))).append("[").append(k).append("]")
									.toString(), value);
					}

					continue;
				}
				String value = (String) freq.getParameter(code);
				if (value == null)
					continue;
				// Stored keys are compared after trimming, so a stored key " name " has its value
				// replaced under its own spelling rather than gaining a second "name" entry. A new
				// key is added only when no stored key matches.
				boolean hasCode = false;
				Set keys = mp.keySet();
				for (Iterator i1 = keys.iterator(); i1.hasNext();) {
					String key = (String) i1.next();
					if (key.trim().equals(code.trim())) {
						mp.put(key, value);
						hasCode = true;
					}
				}

				if (!hasCode)
					mp.put(code, value);
			}

		}

		freq.setParameter("ArrayList", oldL);
		freq.setParameter("act_type", "WRITE");
		int rc = beanManager.getFileController().execute(freq, fresp);
		return rc;
	}

	/**
	 * Scans the list from the start and returns the name of the first CodeName whose trimmed code
	 * equals the trimmed argument. It returns null when nothing matches or when a null element is
	 * reached first, since the loop stops there. Entries with a null code are skipped.
	 */
	String getNameByCode(String code, LinkedList l) {
		String ret = null;
		int j = 0;
		for (int size = l.size(); j < size;) {
			CodeName cn = (CodeName) l.get(j);
			j++;
			if (cn == null)
				break;
			String incode = cn.getCode();
			if (incode != null && incode.trim().equals(code.trim()))
				return cn.getName();
		}

		return ret;
	}

	/**
	 * Sets the new name on every entry whose trimmed code matches, not just the first, and stops
	 * at the first null element. Unmatched codes are not added, and the return value is always
	 * null.
	 */
	String setNameByCode(String code, String newName, LinkedList l) {
		String ret = null;
		int j = 0;
		for (int size = l.size(); j < size;) {
			CodeName cn = (CodeName) l.get(j);
			j++;
			if (cn == null)
				break;
			String incode = cn.getCode();
			if (incode != null && incode.trim().equals(code.trim()))
				cn.setName(newName);
		}

		return ret;
	}

	/**
	 * Same flow as updateSegmentByIndex, but each record is a LinkedList of CodeName pairs. The
	 * "_indexId_" entry's name gives the key field's code, and that code's entry gives the key
	 * value. Only entries that already exist can change, because setNameByCode never adds a code.
	 */
	private int updateSegmentLineByIndex(FoRequestI freq, FoResponseI fresp) throws Exception {
		readSegment(freq, fresp);
		ArrayList oldL = (ArrayList) fresp.getParameter("ArrayList");
		if (oldL == null)
			throw new Exception("No segment exists!");
		String indexId = (String) freq.getParameter("_indexId_");
		if (indexId == null)
			throw new Exception("No indexId input!");
		String indexValue = (String) freq.getParameter(indexId);
		if (indexValue == null || indexValue.trim().length() == 0)
			indexValue = "_null_";
		boolean exists = false;
		LinkedList mp = new LinkedList();
		ArrayList aArray = (ArrayList) oldL.get(0);
		for (int i = 0; i < aArray.size(); i++) {
			// Empty records and records without an "_indexId_" entry are skipped. After the break,
			// mp is the matching record that the updates below modify in place.
			mp = (LinkedList) aArray.get(i);
			if (mp.size() == 0)
				continue;
			String index_id = getNameByCode("_indexId_", mp);
			if (index_id == null)
				continue;
			String index_value = getNameByCode(index_id, mp);
			if (index_id.length() > 0) {
				if (index_value.equalsIgnoreCase(indexValue) && index_id.equalsIgnoreCase(indexId)) {
					exists = true;
					break;
				}
			} else {
				continue;
			}
		}

		if (!exists)
			throw new Exception("No IndexId exists in segment!");
		ArrayList qarray = freq.getQueryConfig().getConfigs("segment");
		for (int i = 0; i < qarray.size(); i++) {
			HashMap map1 = (HashMap) qarray.get(i);
			String index = (String) map1.get("indexId");
			if (index == null || !index.trim().equalsIgnoreCase(indexId))
				continue;
			String codeString = (String) map1.get("code");
			String codes[] = MySplit.splitComma(codeString);
			for (int j = 0; j < codes.length; j++) {
				String code = codes[j].trim();
				// Indexed names follow the same 0 to 511 expansion as updateSegmentByIndex, but
				// only name[k] entries already in the record receive the value.
				if (code.indexOf("[%") != -1) {
					String name = code.substring(0, code.indexOf("[%"));
					for (int k = 0; k < 512; k++) {
						String value = (String) freq.getParameter((new StringBuffer(String.valueOf(name))).append("[")
								.append(k).append("]").toString());
						if (value != null)
							setNameByCode((new StringBuffer(String.valueOf(name))).append("[").append(k).append("]")
									.toString(), value, mp);
					}

					continue;
				}
				String value = (String) freq.getParameter(code);
				if (value != null)
					setNameByCode(code, value, mp);
			}

		}

		freq.setParameter("ArrayList", oldL);
		freq.setParameter("act_type", "WRITE");
		int rc = beanManager.getFileController().execute(freq, fresp);
		return rc;
	}

	/**
	 * Unlike the other segment handlers, this searches every group and stops at the first group
	 * holding a match; aArray then refers to that group. Each request parameter except action,
	 * _filename_ and act_type is then written into that group.
	 */
	private int updateSegmentFields(FoRequestI freq, FoResponseI fresp) throws Exception {
		readSegment(freq, fresp);
		ArrayList oldL = (ArrayList) fresp.getParameter("ArrayList");
		if (oldL == null)
			throw new Exception("No segment exists!");
		String indexId = (String) freq.getParameter("_indexId_");
		if (indexId == null)
			throw new Exception("No indexId input!");
		String indexValue = (String) freq.getParameter(indexId);
		if (indexValue == null || indexValue.trim().length() == 0)
			indexValue = "_null_";
		boolean exists = false;
		ArrayList aArray = null;
		// Null groups are skipped, so a read result with gaps can still be searched.
		for (int g = 0; g < oldL.size(); g++) {
			aArray = (ArrayList) oldL.get(g);
			if (aArray == null)
				continue;
			for (int i = 0; i < aArray.size(); i++) {
				MyHashMap mp = (MyHashMap) aArray.get(i);
				String index_id = (String) mp.get2("_indexId_");
				if (index_id.length() > 0) {
					String index_value = (String) mp.get2(index_id);
					if (index_value.equalsIgnoreCase(indexValue) && index_id.equalsIgnoreCase(indexId)) {
						exists = true;
						break;
					}
				}
			}

			if (exists)
				break;
		}

		if (!exists)
			throw new Exception("No IndexId exists in segment!");
		String key = null;
		for (Iterator par = freq.getIterator(); par.hasNext();) {
			String value = null;
			key = (String) par.next();
			if (key.equalsIgnoreCase("action") || key.equalsIgnoreCase("_filename_")
					|| key.equalsIgnoreCase("act_type"))
				continue;
			value = (String) freq.getParameter(key);
			boolean isLocated = false;
			// The value goes into every record in the group where the key already has a non-empty
			// value. Example: request name=Y with two records that both hold name gives both the
			// value Y.
			for (int i = 0; aArray != null && i < aArray.size(); i++) {
				MyHashMap mpp = (MyHashMap) aArray.get(i);
				String oldValue = (String) mpp.get2(key);
				if (oldValue.length() > 0) {
					mpp.put(key, value);
					isLocated = true;
				}
			}

			// When no record in the group holds the key, a new one-field record {key:value} is
			// appended to the group.
			if (!isLocated) {
				MyHashMap mp = new MyHashMap();
				mp.put(key, value);
				aArray.add(mp);
			}
		}

		freq.setParameter("ArrayList", oldL);
		freq.setParameter("act_type", "WRITE");
		int rc = beanManager.getFileController().execute(freq, fresp);
		return rc;
	}

	/**
	 * Deletes every whitespace character, every literal '?', and every character outside 7-bit
	 * ASCII. Example: "a b?é" becomes "ab".
	 */
	String removeWhitespace(String s) {
		String ret = null;
		ret = Pattern.compile("[\\s]|[\t]|[\r]|[\n]|[?]|[^\\p{ASCII}]").matcher(s).replaceAll("");
		return ret;
	}

	/**
	 * Returns "" for null or empty input. Inside a character class '*' and '|' are literal, so the
	 * pattern deletes them along with the ideographic and other listed space characters and \s
	 * whitespace; for example "a |b*c" becomes "abc".
	 */
	public static String removeSpaces(String str) {
		String ret = "";
		if (str != null && !"".equals(str))
			ret = str.replaceAll("[　*| *| *|\\s*]*", "");
		return ret;
	}

	/**
	 * Applies the same character class as removeSpaces anchored at each end, so only leading and
	 * trailing runs are removed. Example: "  report  " becomes "report", and so does "*report|".
	 * Null or empty input gives "".
	 */
	public static String trimSpaces(String str) {
		String ret = "";
		if (str != null && !"".equals(str))
			ret = str.replaceAll("^[　*| *| *|\\s*]*", "").replaceAll("[　*| *| *|\\s*]*$", "");
		return ret;
	}

	/**
	 * The base name is the text before the last dot, or the whole name if there is none. It is
	 * "trimmed" when trimSpaces leaves its length unchanged. Example: "a.txt" passes, while "
	 * a.txt" and "a .txt" fail because the base gains or loses a space when trimmed.
	 */
	public boolean isBaseNameTrimmed(String filename) {
		int dot = filename.lastIndexOf(".");
		String baseName = dot == -1 ? filename : filename.substring(0, dot);
		if (baseName.length() != trimSpaces(baseName).length())
			return false;
		return true;
	}

	/**
	 * Interruption and any other exception from sleep are ignored, so the call may return early.
	 * The millisecond count is int arithmetic.
	 */
	void sleepSeconds(int seconds) {
		try {
			Thread.sleep(seconds * 1000);
		} catch (Exception e) {
		}
	}

	// Doubles single quotes so a value cannot end its SQL string literal.
	static String escapeSqlValue(String value) {
		if (value == null)
			return null;
		return value.replace("'", "''");
	}

	/**
	 * Both paths are canonicalized, which resolves "." and ".." and links, before comparing. The
	 * separator is appended to the base so that "/data/attach2" does not count as inside
	 * "/data/attach". Example: base "/data/attach" with module "../etc" resolves to "/data/etc"
	 * and returns false.
	 */
	private static boolean isUnderDir(String dir, java.io.File f) throws java.io.IOException {
		String base = new java.io.File(dir).getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + java.io.File.separator);
	}

	/**
	 * Accepts a letter or underscore followed by letters, digits, '_', '$' or '.', so a qualified
	 * name such as "crm.t_doc" passes. "t doc", "1abc", "t;x" and null are rejected.
	 */
	private static boolean isSqlIdentifier(String name) {
		return name != null && name.matches("[A-Za-z_][A-Za-z0-9_$.]*");
	}

	/**
	 * Upload path built on SmartUpload. It merges parameters from the servlet request and the
	 * multipart body, checks the first file, saves it into the module folder, registers it with
	 * FileBean, and renames it to "<id>.<name>". In Ajax mode the result is an XML message;
	 * otherwise it is a one-map ArrayList in the response.
	 */
	public int uploadFileSmart(FoRequestI freq, FoResponseI fresp) throws Exception {
		int cnt = 0;
		FoResponse resp = (FoResponse) fresp;
		cnt = 0;
		FileBean fb = null;
		String module = null;
		String idModule = null;
		String idArea = null;
		String _if_rewrite = "0";
		String _ifAjax = null;
		int maxSize = 0;
		boolean ifAjax = false;
		String msgField = "id_file";
		String msg = "执行成功";
		try {
			logger.debug("uploadFile .......");
			SmartUpload su = new SmartUpload();
			logger.debug("uploadFile .......1");
			su.initialize(freq.getServletConfig(), freq.getHttpRequest(), freq.getHttpResponse());
			logger.debug("uploadFile .......11");
			// The size limit is read from the multipart parameters first and then from the
			// request.
			String _maxSize = su.getRequest().getParameter("maxSize");
			logger.debug((new StringBuffer("uploadFile .......maxSize= ")).append(_maxSize).toString());
			if (_maxSize == null)
				_maxSize = (String) freq.getParameter("maxSize");
			logger.debug((new StringBuffer("uploadFile .......maxsize2= ")).append(_maxSize).toString());
			_ifAjax = su.getRequest().getParameter("ifAjax");
			logger.debug((new StringBuffer("uploadFile .......ifAjaxs= ")).append(_ifAjax).toString());
			// The default of 5242880 bytes is 5 × 1024 × 1024. A non-numeric maxSize makes
			// Integer.valueOf throw, and the catch block rethrows that error because its text
			// lacks the size marker.
			maxSize = 5242880;
			if (_maxSize != null)
				maxSize = Integer.valueOf(_maxSize).intValue();
			su.setMaxFileSize(maxSize);
			logger.debug("uploadFile .......2");
			ArrayList aArray = new ArrayList();
			MyHashMap mp = new MyHashMap();
			aArray.add(mp);
			// Parsing happens here. An over-limit file raises an exception whose text contains
			// "Size exceeded for", which the catch block turns into a size message.
			su.upload();
			logger.debug("uploadFile .......3");
			// Only the first file field is processed; any further files in the body are ignored.
			File f1 = su.getFiles().getFile(0);
			logger.debug("uploadFile .......4");
			logger.debug((new StringBuffer("uploadFile f1=")).append(f1).toString());
			msg = "\u6267\u884C\u6210\u529F";
			String fileName = f1.getFileName();
			logger.debug((new StringBuffer("uploadFile file name=")).append(fileName).append(" size=").append(
					f1.getSize()).toString());
			// Servlet request parameters go into mp first. Multipart parameters with the same name
			// then overwrite them, and they are also copied into freq so later freq lookups see
			// them.
			Enumeration en_request = freq.getHttpRequest().getParameterNames();
			String pname = null;
			for (; en_request.hasMoreElements(); mp.put(pname, freq.getHttpRequest().getParameter(pname)))
				pname = (String) en_request.nextElement();

			for (en_request = su.getRequest().getParameterNames(); en_request.hasMoreElements();) {
				pname = (String) en_request.nextElement();
				mp.put(pname, su.getRequest().getParameter(pname));
				freq.setParameter(pname, su.getRequest().getParameter(pname));
			}

			// For an empty file, the one-map list is put in the response before the error is
			// raised or reported.
			if (f1.getSize() == 0L) {
				resp.setParameter("ArrayList", aArray);
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("\u6587\u4EF6\u4E3A\u7A7A!");
					return 0;
				} else {
					throw new Exception((new StringBuffer("file ")).append(fileName).append(" size=0").toString());
				}
			}
			// The single-argument URLDecoder.decode uses the platform default charset. It turns
			// "%20" and "+" into spaces, so the trimmed-name check below runs on the decoded name.
			fileName = URLDecoder.decode(fileName);
			logger.debug((new StringBuffer("after decode uploadFile file name=")).append(fileName).toString());
			if (_ifAjax != null && _ifAjax.equals("true"))
				ifAjax = true;
			if (fileName.indexOf("?") != -1 || fileName.indexOf("\uFF1F") != -1 || !isBaseNameTrimmed(fileName))
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6\u540D!");
					return 0;
				} else {
					throw new Exception("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6\u540D!");
				}
			mp.put("_filename_", fileName);
			// The extension test runs on the lower-cased name and looks only at the final suffix.
			// "RUN.EXE" is rejected, while "run.exe.txt" is accepted.
			if (fileName.toLowerCase().endsWith(".bat") || fileName.toLowerCase().endsWith(".js") || fileName.toLowerCase().endsWith(".jsp")
					|| fileName.toLowerCase().endsWith(".php") || fileName.toLowerCase().endsWith(".dll") || fileName.toLowerCase().endsWith(".exe")) {
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6!");
					return 0;
				} else {
					throw new Exception("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6!");
				}
			}
			_if_rewrite = su.getRequest().getParameter("_if_rewrite_");
			module = su.getRequest().getParameter("_module_");
			if (module == null)
				module = (String) freq.getParameter("_module_");
			idModule = su.getRequest().getParameter("_id_module_");
			if (idModule == null)
				idModule = (String) freq.getParameter("_id_module_");
			String useDate = su.getRequest().getParameter("_usedate_");
			logger.debug((new StringBuffer("module=")).append(module).append(" id_module=").append(idModule).append(
					" _usedate_=").append(useDate).toString());
			// Missing values and the literal text "null" are both treated as absent for module and
			// id_module.
			if (module == null || idModule == null || module.equals("null") || idModule.equals("null")) {
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("module\u6216id_module\u8BBE\u7F6E\u4E0D\u5B58\u5728");
					return 0;
				} else {
					throw new Exception((new StringBuffer("module\u6216id_module\u8BBE\u7F6E\u4E0D\u5B58\u5728![")).append(
							module).append("][").append(idModule).append("]").toString());
				}
			}
			String forward = (String) freq.getParameter("forward");
			logger.debug((new StringBuffer("forward=")).append(forward).toString());
			String forward2 = su.getRequest().getParameter("forward");
			logger.debug((new StringBuffer("forward2=")).append(forward2).toString());
			// A forward value from the multipart body is copied into freq only when the request
			// has none, so a request value wins.
			if (forward == null && forward2 != null)
				freq.setParameter("forward", forward2);
			idArea = su.getRequest().getParameter("id_area");
			logger.debug((new StringBuffer("id_area=")).append(idArea).toString());
			// When id_area is absent, a fixed default area value is used.
			if (idArea == null)
				idArea = "10010101";
			String memo = su.getRequest().getParameter("memo");
			logger.debug((new StringBuffer("memo=")).append(memo).toString());
			if (memo == null)
				memo = "";
			// A separator is added when attachPath lacks one, so appending the module gives a
			// child path. Example: "/data/attach" plus "docs" becomes "/data/attach/docs".
			String attachPath = SysPara.attachPath;
			if (!attachPath.endsWith(SysPara.pathSep))
				attachPath = (new StringBuffer(String.valueOf(attachPath))).append(SysPara.pathSep).toString();
			if (!ComUtil.checkFileExisted(attachPath, ""))
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror((new StringBuffer("\u9644\u4EF6\u76EE\u5F55\u4E0D\u5B58\u5728!")).append(attachPath)
							.toString());
					return 0;
				} else {
					throw new Exception((new StringBuffer("\u9644\u4EF6\u76EE\u5F55\u4E0D\u5B58\u5728!")).append(attachPath)
							.toString());
				}

			// The module folder must resolve inside the attachment root. A module such as "../x"
			// fails the check and throws before any folder is created.
			java.io.File f = new java.io.File((new StringBuffer(String.valueOf(attachPath))).append(module).toString());
			if (!isUnderDir(attachPath, f))
				throw new Exception("invalid module path");
			// mkdir creates one level only and its result is not checked; a failure shows up later
			// when saving.
			if (!f.exists())
				f.mkdir();
			String filePath = null;
			String fileDir = null;
			String suffix = null;
			java.io.File filetmp = null;
			// With _usedate_=true, the first eight characters of the DateHelper string for the
			// current time name a subfolder. deleteUploadFile rebuilds that folder from the stored
			// "dt_upload" with '-' removed, so both must give the same eight characters.
			if (useDate != null && useDate.equals("true")) {
				String dateDir = DateHelper.formatDateLongestString(System.currentTimeMillis()).substring(0, 8);
				filetmp = new java.io.File((new StringBuffer(String.valueOf(attachPath))).append(module).append(
						SysPara.pathSep).append(dateDir).toString());
				if (!filetmp.exists())
					filetmp.mkdir();
				filePath = (new StringBuffer(String.valueOf(attachPath))).append(module).append(SysPara.pathSep).append(
						dateDir).append(SysPara.pathSep).append(fileName).toString();
				fileDir = (new StringBuffer(String.valueOf(attachPath))).append(module).append(SysPara.pathSep).append(
						dateDir).toString();
			} else {
				filePath = (new StringBuffer(String.valueOf(attachPath))).append(module).append(SysPara.pathSep).append(
						fileName).toString();
				fileDir = (new StringBuffer(String.valueOf(attachPath))).append(module).toString();
			}
			filetmp = new java.io.File(filePath);
			logger.debug((new StringBuffer("uploadFile filetmp=")).append(filePath).append(" name=").append(fileName)
					.append(" exists=").append(filetmp.exists()).toString());
			// A file already stored under the plain name is deleted first, so the save below
			// writes the new content.
			if (filetmp.exists()) {
				ComUtil.delFile(filePath);
			}
			cnt = su.save(fileDir);
			// save returns the number of files written; any count other than 1 aborts.
			if (cnt != 1)
				throw new Exception((new StringBuffer(" save file error count=")).append(cnt).append(" path=").append(
						fileDir).append(" name=").append(fileName).toString());
			logger.debug((new StringBuffer(" save ok ...")).append(fileDir).toString());
			fb = new FileBean();
			// saveFilename returns the new file id. The saved file is then copied to
			// "<id>.<fileName>" and the plain copy deleted. Example: id 123 and "plan.doc" end up
			// as "<fileDir>/123.plan.doc".
			String id_file = fb.saveFilename(module, idModule, fileName, idArea, memo);
			suffix = ComUtil.getFileSuffix(fileName);
			if (suffix == null)
				suffix = "nosuffix";
			ComUtil.copyFile(filePath, (new StringBuffer(String.valueOf(fileDir))).append(SysPara.pathSep).append(
					id_file).append(".").append(fileName).toString());
			ComUtil.delFile(filePath);
			logger.debug((new StringBuffer(" copy file ok count=")).append(cnt).append(" path=").append(fileDir)
					.append(" id_module=").append(idModule).append(" name=").append(fileName).append(" id_file=")
					.append(id_file).toString());
			// "_filepath_" is the module folder and does not include the date subfolder.
			mp.put("_id_file_", id_file);
			mp.put("_filepath_", (new StringBuffer(String.valueOf(attachPath))).append(module).append(
					SysPara.pathSep).toString());
			// The Ajax reply carries the id in an "id_file" XML field and returns before the
			// ArrayList is set in the response.
			if (ifAjax) {
				resp.setRCode(0);
				msgField = "id_file";
				resp.setXMLmsg(msgField, id_file, msg);
				return 0;
			}
			resp.setParameter("ArrayList", aArray);
			return 0;
		} catch (Exception ex) {
			String errString = ex.toString();
			// Only failures whose text contains "Size exceeded for" become a size message, giving
			// the limit in KB. Example: 5242880 / 1024 = 5120. Every other exception is rethrown
			// unchanged.
			if (errString != null && errString.indexOf("Size exceeded for") != -1) {
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror((new StringBuffer("\u6587\u4EF6\u592A\u5927\u4E0D\u5F97\u8D85\u8FC7")).append(
							maxSize / 1024).append("k\u5B57\u8282").toString());
					return 0;
				} else {
					throw new Exception((new StringBuffer("\u6587\u4EF6\u592A\u5927\u4E0D\u5F97\u8D85\u8FC7")).append(
							maxSize / 1024).append("k\u5B57\u8282").toString());
				}
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Deletes the stored file "<id>.<filename>" and then the FileBean record for "_id_file_". Any
	 * failure after the blank-id check only adds to the message, so the reply code is 0 in every
	 * such case. The folder is the module folder, or its date subfolder when _usedate_=true.
	 */
	public int deleteUploadFile(FoRequestI freq, FoResponseI fresp) throws Exception {
		FoResponse resp = (FoResponse) fresp;
		ArrayList aaArray = new ArrayList();
		// The empty list is set up front, so the response carries an ArrayList on every return.
		resp.setParameter("ArrayList", aaArray);
		String attachPath = SysPara.attachPath;
		if (!attachPath.endsWith(SysPara.pathSep))
			attachPath = (new StringBuffer(String.valueOf(attachPath))).append(SysPara.pathSep).toString();
		FileBean fb = null;
		String id_file_ = (String) freq.getParameter("_id_file_");
		String module = (String) freq.getParameter("_module_");
		String useDate = (String) freq.getParameter("_usedate_");
		logger.debug((new StringBuffer("delUplaodFile id_file=")).append(id_file_).append(" _usedate_ ").append(
				useDate).toString());
		// A missing or blank id returns 0 with code -1 and an error message, and nothing is
		// deleted.
		if (id_file_ == null || id_file_.trim().length() == 0) {
			resp.setRCode(-1);
			resp.setXMLerror("\u6587\u4EF6\u540D\u4E3A\u7A7A!");
			return 0;
		}
		String msg = "\u6267\u884C\u6210\u529F";
		String filepath2 = (new StringBuffer(String.valueOf(attachPath))).append(module).toString();
		fb = new FileBean();
		try {
			MyHashMap mp = fb.getFileInfo(id_file_);
			if (mp != null) {
				if (useDate != null && useDate.equals("true")) {
					String ss = mp.get2("dt_upload");
					ss = ss.replaceAll("-", "");
					// The stored upload date with '-' removed must be exactly eight characters to
					// name the date folder.
					if (ss.trim().length() == 8)
						filepath2 = (new StringBuffer(String.valueOf(attachPath))).append(module).append(
								SysPara.pathSep).append(ss).toString();
					else {
						msg = (new StringBuffer(String.valueOf(msg))).append("\u4E0A\u4F20\u65E5\u671F\u4E0D\u5B58\u5728").toString();
						// Throwing here jumps to the catch block below, which skips the file
						// removal but still lets the record deletion run.
						throw new Exception("");
					}
				}
				// The name is rebuilt as "<id>.<stored filename>", matching the name the upload
				// handlers rename to.
				java.io.File f = new java.io.File((new StringBuffer(String.valueOf(filepath2))).append(SysPara.pathSep).append(
						id_file_).append(".").append((String) mp.get2("filename")).toString());
				// A file missing from disk is logged and noted in the message; the record is still
				// deleted below.
				if (!f.exists()) {
					logger.error((new StringBuffer(String.valueOf(filepath2))).append(SysPara.pathSep).append(
							id_file_).append(".").append((String) mp.get2("filename")).append(" \u4E0D\u5B58\u5728 ")
							.toString());
					msg = (new StringBuffer(String.valueOf(msg))).append(",\u786C\u76D8\u6587\u4EF6").append(id_file_)
							.append("\u4E0D\u5B58\u5728").toString();
				} else {
					f.delete();
				}
			}
		} catch (Exception ex) {
		}
		// The record is removed even when looking up or removing the disk file failed; only this
		// step's failure is added to the message.
		try {
			fb.delFilename(id_file_);
		} catch (Exception ex) {
			msg = (new StringBuffer(String.valueOf(msg))).append(",\u5220\u9664\u6587\u4EF6id\u5BF9\u7167\u5931\u8D25")
					.toString();
		}
		resp.setRCode(0);
		resp.setXMLmsg("id_file", id_file_, msg);
		logger.debug((new StringBuffer("delUplaodFile  fresp=")).append(resp.toString()).toString());
		return 0;
	}

	/**
	 * Rebuilds a semicolon-separated list of file ids held in a table column, using the current
	 * list value from the request. It writes the list with one UPDATE through DoService and
	 * returns the row read back through QueryService as the response's ArrayList. The column
	 * defaults to "file0" when "attachFieldName" is absent.
	 */
	public int updateAttachField(FoRequestI freq, FoResponseI fresp) throws Exception {
		FoResponse resp = (FoResponse) fresp;
		int cnt = 0;
		String id_file = (String) freq.getParameter("id_file");
		String table = (String) freq.getParameter("table");
		String indexId = (String) freq.getParameter("indexId");
		String indexName = (String) freq.getParameter("indexName");
		String attachFiledName = (String) freq.getParameter("attachFieldName");
		if (attachFiledName == null)
			attachFiledName = "file0";
		String attach_ids = (String) freq.getParameter(attachFiledName);
		logger.debug((new StringBuffer("updateFile0 here0 table=")).append(table).append(" id_file=").append(id_file)
				.append(" attachFiledName=").append(attachFiledName).append(" indexId=").append(indexId).append(
						" indexName=").append(indexName).toString());
		if (attach_ids == null || id_file == null)
			throw new Exception("attachFieldName \u6216 id_file \u4E3A\u7A7A");
		String newattach_ids = "";
		// For an add, ";" plus the id is appended; a result longer than 50 characters is rejected.
		// Example: "12;15" with id 31 gives "12;15;31", length 8.
		if (currentAction.equals("addfile0"))
			if ((attach_ids = (new StringBuffer(String.valueOf(attach_ids))).append(";").append(id_file).toString())
					.length() > 50)
				throw new Exception("\u9644\u4EF6\u4E2A\u6570\u592A\u591A");
			else
				newattach_ids = attach_ids;
		else if (currentAction.equals("delfile0")) {
			// For a delete, every id not equal to id_file is kept and each is followed by ";".
			// Example: "12;15;31" without 15 gives "12;31;".
			String ids[] = MySplit.splitSColon(attach_ids);
			for (int i = 0; i < ids.length; i++)
				if (!ids[i].equals(id_file))
					newattach_ids = (new StringBuffer(String.valueOf(newattach_ids))).append(ids[i]).append(";")
							.toString();

		} else {
			throw new Exception((new StringBuffer("unsupported action")).append(currentAction).toString());
		}
		// Table, column and key names are placed in the statement unquoted, so they must pass the
		// identifier pattern. The two values are quoted after escaping.
		if (!isSqlIdentifier(table) || !isSqlIdentifier(attachFiledName) || !isSqlIdentifier(indexName))
			throw new Exception("invalid table or field name");
		DoRequestI dreq = new DoRequestLocal("do_fastsql");
		dreq.setParameter("action", "fastSQL");
		dreq.setParameter("_statement_", (new StringBuffer("update ")).append(table).append(" set ").append(
				attachFiledName).append(" =   '").append(escapeSqlValue(newattach_ids)).append("' where ").append(indexName).append(
				" = '").append(escapeSqlValue(indexId)).append("'").toString());
		DoResponse dresp = new DoResponse();
		DoService dservice = new DoService();
		cnt = dservice.execute(dreq, dresp);
		// The update must affect exactly one row; zero rows, or several rows sharing the key,
		// raise an error.
		if (cnt != 1)
			throw new Exception((new StringBuffer("attachFieldName \u66F4\u65B0\u51FA\u9519! cnt=")).append(cnt).toString());
		// Reads back every column of the updated row so the caller sees the new list.
		QueryRequestLocal qreq = new QueryRequestLocal("qo_fastsql");
		qreq.setParameter("_statement_", (new StringBuffer("select * from ")).append(table).append(
				"  where ").append(indexName).append(" = '").append(escapeSqlValue(indexId)).append("'").toString());
		QueryService qs = new QueryService();
		resp.setParameter("ArrayList", qs.getMultipleRows(qreq));
		return 0;
	}

	/**
	 * Upload path built on Commons FileUpload. Multipart form fields are merged into freq as
	 * UTF-8, and the first non-form item is the file. It is written under the module folder and,
	 * unless "_use_file_id_" is "false", registered and renamed to "<id>.<name>".
	 */
	public int uploadFileCommons(FoRequestI freq, FoResponseI fresp) throws Exception {
		FoResponse resp = (FoResponse) fresp;
		int cnt = 0;
		cnt = 0;
		FileBean fb = null;
		String module = null;
		String idModule = null;
		String idArea = null;
		String _if_rewrite = "0";
		String ifAjaxs = null;
		int maxSize = 0;
		boolean ifAjax = false;
		String msgField = "id_file";
		String msg = "执行成功";
		try {
			logger.debug((new StringBuffer("uploadFile 1.......")).toString());
			String _maxSize = (String) freq.getParameter("maxSize");
			logger.debug((new StringBuffer("uploadFile .......maxSize= ")).append(_maxSize).toString());
			if (_maxSize == null)
				maxSize = 0x500000;
			else
				maxSize = Integer.valueOf(_maxSize).intValue();
			ifAjaxs = (String) freq.getParameter("ifAjax");
			logger.debug((new StringBuffer("uploadFile .......ifAjaxs= ")).append(ifAjaxs).toString());
			msg = "\u6267\u884C\u6210\u529F";
			String attachPath = SysPara.attachPath;
			if (!attachPath.endsWith(SysPara.pathSep))
				attachPath = (new StringBuffer(String.valueOf(attachPath))).append(SysPara.pathSep).toString();
			if (!ComUtil.checkFileExisted(attachPath, ""))
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror((new StringBuffer("\u9644\u4EF6\u76EE\u5F55\u4E0D\u5B58\u5728!")).append(attachPath)
							.toString());
					return 0;
				} else {
					throw new Exception((new StringBuffer("\u9644\u4EF6\u76EE\u5F55\u4E0D\u5B58\u5728!")).append(attachPath)
							.toString());
				}

			// Items larger than 8192 bytes are buffered as temporary files in the attachment root
			// rather than in memory.
			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setRepository(new java.io.File(attachPath));
			factory.setSizeThreshold(8192);
			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setHeaderEncoding("UTF-8");
			// Each file is limited to maxSize, and the whole request to 0xa00000 bytes (10 × 1024
			// × 1024 = 10485760).
			upload.setFileSizeMax(maxSize);
			upload.setSizeMax(0xa00000L);
			ArrayList aArray = new ArrayList();
			MyHashMap mp = new MyHashMap();
			aArray.add(mp);
			resp.setParameter("ArrayList", aArray);
			// Parsing reads the multipart body; a size limit breach raises an exception whose text
			// contains "exceeds its maximum permitted".
			List ls = upload.parseRequest(freq.getHttpRequest());
			for (int i = 0; i < ls.size(); i++) {
				FileItem item = (FileItem) ls.get(i);
				FileItem f1 = null;
				if (item.isFormField()) {
					logger.debug((new StringBuffer("fileupload field ")).append(item.getFieldName()).append(" - ")
							.append(item.getString("utf-8")).toString());
					// Form field values are decoded as UTF-8 and copied into freq, so the
					// parameter lookups below see the multipart values.
					freq.setParameter(item.getFieldName(), item.getString("utf-8"));
					continue;
				}
				f1 = item;
				logger.debug((new StringBuffer("fileupload picture ")).append(f1).toString());
			}

			_if_rewrite = (String) freq.getParameter("_if_rewrite_");
			module = (String) freq.getParameter("_module_");
			if (module == null)
				module = (String) freq.getParameter("_module_");
			idModule = (String) freq.getParameter("_id_module_");
			if (idModule == null)
				idModule = (String) freq.getParameter("_id_module_");
			String useDate = (String) freq.getParameter("_usedate_");
			logger.debug((new StringBuffer("module=")).append(module).append(" id_module=").append(idModule).append(
					" _usedate_=").append(useDate).toString());
			if (module == null || idModule == null || module.equals("null") || idModule.equals("null")) {
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("module\u6216id_module\u8BBE\u7F6E\u4E0D\u5B58\u5728");
					return 0;
				} else {
					throw new Exception((new StringBuffer("module\u6216id_module\u8BBE\u7F6E\u4E0D\u5B58\u5728![")).append(
							module).append("][").append(idModule).append("]").toString());
				}
			}
			String forward = (String) freq.getParameter("forward");
			logger.debug((new StringBuffer("forward=")).append(forward).toString());
			idArea = (String) freq.getParameter("id_area");
			logger.debug((new StringBuffer("id_area=")).append(idArea).toString());
			if (idArea == null)
				idArea = "10010101";
			String memo = (String) freq.getParameter("memo");
			logger.debug((new StringBuffer("memo=")).append(memo).toString());
			if (memo == null)
				memo = "";
			Enumeration en_request = freq.getHttpRequest().getParameterNames();
			String pname = null;
			for (; en_request.hasMoreElements(); mp.put(pname, freq.getHttpRequest().getParameter(pname)))
				pname = (String) en_request.nextElement();

			String _allowfileNULL_ = (String) freq.getParameter("_allowfileNULL_");
			String allowfileNULL_ = "true";
			logger.debug((new StringBuffer("_allowfileNULL_=")).append(_allowfileNULL_).append(" fresp2=").append(
					fresp).append("　").append(fresp.getParameter("ArrayList")).toString());
			if (_allowfileNULL_ == null || _allowfileNULL_ != null && _allowfileNULL_.equals("true"))
				allowfileNULL_ = "true";
			else
				allowfileNULL_ = "false";
			// The first non-form item is taken as the file.
			FileItem f1 = null;
			for (int i = 0; i < ls.size() && f1 == null; i++)
				if (!((FileItem) ls.get(i)).isFormField())
					f1 = (FileItem) ls.get(i);
			logger.debug((new StringBuffer("FileItem=")).append(f1).toString());
			if (f1 == null || f1.getName() == null || f1.getSize() == 0L) {
				resp.setParameter("ArrayList", aArray);
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("\u6587\u4EF6\u4E3A\u7A7A!");
					return 0;
				} else {
					throw new Exception((new StringBuffer("file ")).append(f1).append(" size=0").toString());
				}
			}
			String fileName = f1.getName();
			// Any leading directory part, delimited by SysPara.pathSep, is cut off. Example: with
			// "/" as separator, "dir/a.txt" becomes "a.txt".
			fileName = fileName.substring(fileName.lastIndexOf(SysPara.pathSep) + 1);
			logger.debug((new StringBuffer("fileupload fileName   ")).append(fileName).toString());
			if (ifAjaxs != null && ifAjaxs.equals("true"))
				ifAjax = true;
			if (fileName.indexOf("?") != -1 || fileName.indexOf("\uFF1F") != -1 || !isBaseNameTrimmed(fileName))
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6\u540D!");
					return 0;
				} else {
					throw new Exception("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6\u540D!");
				}
			if (fileName.toLowerCase().endsWith(".bat") || fileName.toLowerCase().endsWith(".js") || fileName.toLowerCase().endsWith(".jsp")
					|| fileName.toLowerCase().endsWith(".php") || fileName.toLowerCase().endsWith(".dll") || fileName.toLowerCase().endsWith(".exe")) {
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6\u540E\u7F00!");
					return 0;
				} else {
					throw new Exception("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6\u540E\u7F00!");
				}
			}
			String extension = f1.getContentType();
			mp.put("_filename_", fileName);
			java.io.File f = new java.io.File((new StringBuffer(String.valueOf(attachPath))).append(module).toString());
			if (!f.exists())
				f.mkdir();
			String filePath = null;
			String fileDir = null;
			String suffix = null;
			java.io.File filetmp = null;
			if (useDate != null && useDate.equals("true")) {
				String dateDir = DateHelper.formatDateLongestString(System.currentTimeMillis()).substring(0, 8);
				filetmp = new java.io.File((new StringBuffer(String.valueOf(attachPath))).append(module).append(
						SysPara.pathSep).append(dateDir).toString());
				if (!filetmp.exists())
					filetmp.mkdir();
				filePath = (new StringBuffer(String.valueOf(attachPath))).append(module).append(SysPara.pathSep).append(
						dateDir).append(SysPara.pathSep).append(fileName).toString();
				fileDir = (new StringBuffer(String.valueOf(attachPath))).append(module).append(SysPara.pathSep).append(
						dateDir).toString();
			} else {
				filePath = (new StringBuffer(String.valueOf(attachPath))).append(module).append(SysPara.pathSep).append(
						fileName).toString();
				fileDir = (new StringBuffer(String.valueOf(attachPath))).append(module).toString();
			}
			filetmp = new java.io.File(filePath);
			logger.debug((new StringBuffer("uploadFile filetmp=")).append(filePath).append(" fileName=").append(
					fileName).append(" exists=").append(filetmp.exists()).toString());
			if (filetmp.exists()) {
				ComUtil.delFile(filePath);
			}
			logger.debug((new StringBuffer("fileupload copyInputStreamToFile   -> ")).append(filePath).toString());
			// The upload stream is written to filePath; the plain-named file exists from here
			// until the rename below.
			FileUtils.copyInputStreamToFile(f1.getInputStream(), new java.io.File(filePath));
			String id_file = "";
			boolean useFileId = true;
			String useFileId_ = (String) freq.getParameter("_use_file_id_");
			// Only the exact text "false" disables registration. The file then keeps its plain
			// name and id_file stays "".
			if (useFileId_ != null && useFileId_.equals("false"))
				useFileId = false;
			logger.debug((new StringBuffer("fileupload copyInputStreamToFile  ok _use_file_id_ ")).append(useFileId_)
					.append(" usefileid ").append(useFileId).toString());
			if (useFileId) {
				fb = new FileBean();
				id_file = fb.saveFilename(module, idModule, fileName, idArea, memo);
				suffix = ComUtil.getFileSuffix(fileName);
				if (suffix == null)
					suffix = "nosuffix";
				ComUtil.copyFile(filePath, (new StringBuffer(String.valueOf(fileDir))).append(SysPara.pathSep)
						.append(id_file).append(".").append(fileName).toString());
				ComUtil.delFile(filePath);
				logger.debug((new StringBuffer(" copy file ok count=")).append(cnt).append(" path=").append(fileDir)
						.append(" id_module=").append(idModule).append(" name=").append(fileName).append(" id_file=")
						.append(id_file).toString());
			}
			// The Ajax reply returns before the id and path are put into mp.
			if (ifAjax) {
				resp.setRCode(0);
				msgField = "id_file";
				resp.setXMLmsg(msgField, id_file, msg);
				return 0;
			}
			mp.put("_id_file_", id_file);
			mp.put("_filepath_", (new StringBuffer(String.valueOf(attachPath))).append(module).append(
					SysPara.pathSep).toString());
			return 0;
		} catch (Exception ex) {
			logger.error((new StringBuffer("fileupload err ")).append(ex).toString());
			String errString = ex.toString();
			// Size failures are reported in KB from the per-file limit; every other exception is
			// rethrown unchanged.
			if (errString != null && errString.indexOf("exceeds its maximum permitted") != -1) {
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror((new StringBuffer("\u6587\u4EF6\u592A\u5927\u4E0D\u5F97\u8D85\u8FC7")).append(
							maxSize / 1024).append("k\u5B57\u8282").toString());
					return 0;
				} else {
					throw new Exception((new StringBuffer("\u6587\u4EF6\u592A\u5927\u4E0D\u5F97\u8D85\u8FC7")).append(
							maxSize / 1024).append("k\u5B57\u8282").toString());
				}
			} else {
				throw ex;
			}
		}
	}

	/**
	 * The upload path reached from dispatch, built on Commons FileUpload. Unlike
	 * uploadFileCommons, it keeps the last file item, checks that the module folder lies inside
	 * the attachment root, and also sets the response message to the id on a non-Ajax success.
	 */
	public int uploadFile(FoRequestI freq, FoResponseI fresp) throws Exception {
		FoResponse resp = (FoResponse) fresp;
		int cnt = 0;
		cnt = 0;
		FileBean fb = null;
		String module = null;
		String idModule = null;
		String idArea = null;
		String _if_rewrite = "0";
		String ifAjaxs = null;
		int maxSize = 0;
		boolean ifAjax = false;
		String msgField = "id_file";
		String msg = "执行成功";
		try {
			logger.debug((new StringBuffer("uploadFile 1.......")).toString());
			String _maxSize = (String) freq.getParameter("maxSize");
			logger.debug((new StringBuffer("uploadFile .......maxSize= ")).append(_maxSize).toString());
			if (_maxSize == null)
				maxSize = 0x500000;
			else
				maxSize = Integer.valueOf(_maxSize).intValue();
			ifAjaxs = (String) freq.getParameter("ifAjax");
			logger.debug((new StringBuffer("uploadFile .......ifAjaxs= ")).append(ifAjaxs).toString());
			msg = "\u6267\u884C\u6210\u529F";
			String attachPath = SysPara.attachPath;
			if (!attachPath.endsWith(SysPara.pathSep))
				attachPath = (new StringBuffer(String.valueOf(attachPath))).append(SysPara.pathSep).toString();
			if (!ComUtil.checkFileExisted(attachPath, ""))
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror((new StringBuffer("\u9644\u4EF6\u76EE\u5F55\u4E0D\u5B58\u5728!")).append(attachPath)
							.toString());
					return 0;
				} else {
					throw new Exception((new StringBuffer("\u9644\u4EF6\u76EE\u5F55\u4E0D\u5B58\u5728!")).append(attachPath)
							.toString());
				}
			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setRepository(new java.io.File(attachPath));
			factory.setSizeThreshold(8192);
			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setHeaderEncoding("UTF-8");
			upload.setFileSizeMax(maxSize);
			upload.setSizeMax(0xa00000L);
			ArrayList aArray = new ArrayList();
			MyHashMap mp = new MyHashMap();
			aArray.add(mp);
			resp.setParameter("ArrayList", aArray);
			// The Ajax flag is read from the request before parsing, so a size error raised during
			// parsing can already be answered as XML.
			if (ifAjaxs != null && ifAjaxs.equals("true"))
				ifAjax = true;
			List ls = upload.parseRequest(freq.getHttpRequest());
			logger.debug((new StringBuffer("fileupload parseRequest  list")).append(ls).toString());
			FileItem f1 = null;
			FileItem item = null;
			// Every non-form item overwrites f1, so when several files are sent only the last one
			// is stored.
			for (int i = 0; i < ls.size(); i++) {
				item = (FileItem) ls.get(i);
				if (item.isFormField()) {
					logger.debug((new StringBuffer("fileupload field ")).append(item.getFieldName()).append(" - ")
							.append(item.getString("utf-8")).toString());
					freq.setParameter(item.getFieldName(), item.getString("utf-8"));
					continue;
				}
				f1 = item;
				logger.debug((new StringBuffer("fileupload picture ")).append(f1).toString());
			}

			_if_rewrite = (String) freq.getParameter("_if_rewrite_");
			module = (String) freq.getParameter("_module_");
			if (module == null)
				module = (String) freq.getParameter("_module_");
			idModule = (String) freq.getParameter("_id_module_");
			if (idModule == null)
				idModule = (String) freq.getParameter("_id_module_");
			String useDate;
			// When the Ajax flag was absent before parsing, it is read again here from the merged
			// parameters, so it may also come from the multipart body.
			if (ifAjaxs == null) {
				ifAjaxs = (String) freq.getParameter("ifAjax");
				useDate = (String) freq.getParameter("_usedate_");
			} else {
				useDate = (String) freq.getParameter("_usedate_");
			}
			if (ifAjaxs != null && ifAjaxs.equals("true"))
				ifAjax = true;
			logger.debug((new StringBuffer("module=")).append(module).append(" id_module=").append(idModule).append(
					" _usedate_=").append(useDate).toString());
			if (module == null || idModule == null || module.equals("null") || idModule.equals("null")) {
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("module\u6216id_module\u8BBE\u7F6E\u4E0D\u5B58\u5728");
					return 0;
				} else {
					throw new Exception((new StringBuffer("module\u6216id_module\u8BBE\u7F6E\u4E0D\u5B58\u5728![")).append(
							module).append("][").append(idModule).append("]").toString());
				}
			}
			String forward = (String) freq.getParameter("forward");
			logger.debug((new StringBuffer("forward=")).append(forward).toString());
			idArea = (String) freq.getParameter("id_area");
			logger.debug((new StringBuffer("id_area=")).append(idArea).toString());
			if (idArea == null)
				idArea = "10010101";
			String memo = (String) freq.getParameter("memo");
			logger.debug((new StringBuffer("memo=")).append(memo).toString());
			if (memo == null)
				memo = "";
			Enumeration en_request = freq.getHttpRequest().getParameterNames();
			String pname = null;
			for (; en_request.hasMoreElements(); mp.put(pname, freq.getHttpRequest().getParameter(pname)))
				pname = (String) en_request.nextElement();

			String _allowfileNULL_ = (String) freq.getParameter("_allowfileNULL_");
			String allowfileNULL_ = "true";
			logger.debug((new StringBuffer("_allowfileNULL_=")).append(_allowfileNULL_).append(" fresp2=").append(
					fresp).append("　").append(fresp.getParameter("ArrayList")).toString());
			if (_allowfileNULL_ == null || _allowfileNULL_ != null && _allowfileNULL_.equals("true"))
				allowfileNULL_ = "true";
			else
				allowfileNULL_ = "false";
			item = null;
			if (f1 != null)
				item = f1;
			logger.debug((new StringBuffer("FileItem=")).append(item).toString());
			if (item == null || item.getName() == null || item.getSize() == 0L) {
				resp.setParameter("ArrayList", aArray);
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("\u6587\u4EF6\u4E3A\u7A7A!");
					return 0;
				} else {
					throw new Exception((new StringBuffer("file ")).append(item).append(" size=0").toString());
				}
			}
			String fileName = item.getName();
			fileName = fileName.substring(fileName.lastIndexOf(SysPara.pathSep) + 1);
			logger.debug((new StringBuffer("fileupload fileName   ")).append(fileName).toString());
			if (ifAjaxs != null && ifAjaxs.equals("true"))
				ifAjax = true;
			if (fileName.indexOf("?") != -1 || fileName.indexOf("\uFF1F") != -1 || !isBaseNameTrimmed(fileName))
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6\u540D!");
					return 0;
				} else {
					throw new Exception("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6\u540D!");
				}
			if (fileName.toLowerCase().endsWith(".bat") || fileName.toLowerCase().endsWith(".js") || fileName.toLowerCase().endsWith(".jsp")
					|| fileName.toLowerCase().endsWith(".php") || fileName.toLowerCase().endsWith(".dll") || fileName.toLowerCase().endsWith(".exe")) {
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6\u540E\u7F00!");
					return 0;
				} else {
					throw new Exception("\u4E0D\u5408\u6CD5\u7684\u6587\u4EF6\u540E\u7F00!");
				}
			}
			String extension = item.getContentType();
			mp.put("_filename_", fileName);
			java.io.File f = new java.io.File((new StringBuffer(String.valueOf(attachPath))).append(module).toString());
			// The module folder must resolve inside the attachment root, as in uploadFileSmart.
			if (!isUnderDir(attachPath, f))
				throw new Exception("invalid module path");
			if (!f.exists())
				f.mkdir();
			String filePath = null;
			String fileDir = null;
			String suffix = null;
			java.io.File filetmp = null;
			if (useDate != null && useDate.equals("true")) {
				String dateDir = DateHelper.formatDateLongestString(System.currentTimeMillis()).substring(0, 8);
				filetmp = new java.io.File((new StringBuffer(String.valueOf(attachPath))).append(module).append(
						SysPara.pathSep).append(dateDir).toString());
				if (!filetmp.exists())
					filetmp.mkdir();
				filePath = (new StringBuffer(String.valueOf(attachPath))).append(module).append(SysPara.pathSep).append(
						dateDir).append(SysPara.pathSep).append(fileName).toString();
				fileDir = (new StringBuffer(String.valueOf(attachPath))).append(module).append(SysPara.pathSep).append(
						dateDir).toString();
			} else {
				filePath = (new StringBuffer(String.valueOf(attachPath))).append(module).append(SysPara.pathSep).append(
						fileName).toString();
				fileDir = (new StringBuffer(String.valueOf(attachPath))).append(module).toString();
			}
			filetmp = new java.io.File(filePath);
			logger.debug((new StringBuffer("uploadFile filetmp=")).append(filePath).append(" fileName=").append(
					fileName).append(" exists=").append(filetmp.exists()).toString());
			if (filetmp.exists()) {
				ComUtil.delFile(filePath);
			}
			logger.debug((new StringBuffer("fileupload copyInputStreamToFile   -> ")).append(filePath).toString());
			// The upload stream is written to filePath under the plain name before registration.
			FileUtils.copyInputStreamToFile(item.getInputStream(), new java.io.File(filePath));
			String id_file = "";
			boolean useFileId = true;
			String useFileId_ = (String) freq.getParameter("_use_file_id_");
			if (useFileId_ != null && useFileId_.equals("false"))
				useFileId = false;
			logger.debug((new StringBuffer("fileupload copyInputStreamToFile  ok _use_file_id_ ")).append(useFileId_)
					.append(" usefileid ").append(useFileId).toString());
			if (useFileId) {
				fb = new FileBean();
				id_file = fb.saveFilename(module, idModule, fileName, idArea, memo);
				suffix = ComUtil.getFileSuffix(fileName);
				if (suffix == null)
					suffix = "nosuffix";
				ComUtil.copyFile(filePath, (new StringBuffer(String.valueOf(fileDir))).append(SysPara.pathSep)
						.append(id_file).append(".").append(fileName).toString());
				ComUtil.delFile(filePath);
				logger.debug((new StringBuffer(" copy file ok count=")).append(cnt).append(" path=").append(fileDir)
						.append(" id_module=").append(idModule).append(" name=").append(fileName).append(" id_file=")
						.append(id_file).toString());
			}
			if (ifAjax) {
				resp.setRCode(0);
				msgField = "id_file";
				resp.setXMLmsg(msgField, id_file, msg);
				String ss = resp.getmsg();
				logger.debug((new StringBuffer(" fresp=")).append(resp).append("  key xml=").append(ss).toString());
				return 0;
			}
			mp.put("_id_file_", id_file);
			mp.put("_filepath_", (new StringBuffer(String.valueOf(attachPath))).append(module).append(
					SysPara.pathSep).toString());
			// In non-Ajax mode the id is also returned as the response message besides being put
			// in mp.
			resp.setmsg(id_file);
			if (ifAjax) {
				resp.setRCode(0);
				resp.setXMLmsg((new StringBuffer("<id_file>")).append(id_file).append("</id_file>").toString());
			}
			return 0;
		} catch (Exception ex) {
			logger.error((new StringBuffer("fileupload err ")).append(ex).toString());
			String errString = ex.toString();
			// Size failures become a KB message using the per-file limit. Example: the default
			// 5242880 / 1024 = 5120. Every other exception is rethrown unchanged.
			if (errString != null && errString.indexOf("exceeds its maximum permitted") != -1) {
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror((new StringBuffer("\u6587\u4EF6\u592A\u5927\u4E0D\u5F97\u8D85\u8FC7")).append(
							maxSize / 1024).append("k\u5B57\u8282").toString());
					return 0;
				} else {
					throw new Exception((new StringBuffer("\u6587\u4EF6\u592A\u5927\u4E0D\u5F97\u8D85\u8FC7")).append(
							maxSize / 1024).append("k\u5B57\u8282").toString());
				}
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Stores one uploaded picture as "<userId>.jpg" directly in the attachment root. userId comes
	 * from a multipart form field that is copied to a request attribute. No FileBean record is
	 * made, and ifAjax is never set here, so size errors are always thrown.
	 */
	public int uploadUserPhoto(FoRequestI freq, FoResponseI fresp) throws Exception {
		FoResponse resp = (FoResponse) fresp;
		int cnt = 0;
		cnt = 0;
		int maxSize = 0;
		boolean ifAjax = false;
		try {
			logger.debug((new StringBuffer("uploadFile wx.......")).toString());
			String _maxSize = (String) freq.getParameter("maxSize");
			logger.debug((new StringBuffer("uploadFile .......maxSize= ")).append(_maxSize).toString());
			if (_maxSize == null)
				maxSize = 0x500000;
			else
				maxSize = Integer.valueOf(_maxSize).intValue();
			String ifAjaxs = (String) freq.getParameter("ifAjax");
			logger.debug((new StringBuffer("uploadFile .......ifAjaxs= ")).append(ifAjaxs).toString());
			String msg = "\u6267\u884C\u6210\u529F";
			String attachPath = SysPara.attachPath;
			if (!attachPath.endsWith(SysPara.pathSep))
				attachPath = (new StringBuffer(String.valueOf(attachPath))).append(SysPara.pathSep).toString();
			if (!ComUtil.checkFileExisted(attachPath, ""))
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror((new StringBuffer("\u9644\u4EF6\u76EE\u5F55\u4E0D\u5B58\u5728!")).append(attachPath)
							.toString());
					return 0;
				} else {
					throw new Exception((new StringBuffer("\u9644\u4EF6\u76EE\u5F55\u4E0D\u5B58\u5728!")).append(attachPath)
							.toString());
				}
			HttpServletRequest request = freq.getHttpRequest();
			java.io.File f = new java.io.File(attachPath);
			if (!f.exists())
				f.mkdir();
			System.out.println((new StringBuffer("path=")).append(attachPath).toString());
			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setRepository(f);
			factory.setSizeThreshold(8192);
			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setHeaderEncoding("UTF-8");
			upload.setFileSizeMax(maxSize);
			upload.setSizeMax(0xa00000L);
			try {
				List items = upload.parseRequest(request);
				FileItem picture = null;
				for (int i = 0; i < items.size(); i++) {
					FileItem fileItem = (FileItem) items.get(i);
					boolean isFormField = fileItem.isFormField();
					String name = fileItem.getFieldName();
					// Form fields become request attributes using FileItem's default decoding, and
					// the last file item is kept as the picture.
					if (isFormField) {
						String value = fileItem.getString();
						request.setAttribute(name, value);
						System.out.println((new StringBuffer("name=")).append(name).append(",value=").append(value)
								.toString());
					} else {
						picture = fileItem;
						System.out.println((new StringBuffer("picture=")).append(picture).toString());
						String fileName = fileItem.getName();
						long size = fileItem.getSize();
						if (fileName != null && !fileName.equals("") || size != 0L)
							System.out.println((new StringBuffer("fileName=")).append(fileName).append(" size=").append(
									size).toString());
					}
				}

				// StringBuffer appends a null attribute as "null", so a missing userId yields
				// "null.jpg". Example: userId "42" gives attachPath + "42.jpg".
				String savePath = (new StringBuffer()).append(request.getAttribute("userId")).append(".jpg")
						.toString();
				savePath = (new StringBuffer(String.valueOf(attachPath))).append(savePath).toString();
				System.out.println((new StringBuffer("destPath=")).append(savePath).toString());
				java.io.File destFile = new java.io.File(savePath);
				// The canonical parent of the target must equal the canonical attachment root.
				// This rejects a userId containing separators or "..", such as "../x".
				if (!destFile.getCanonicalFile().getParentFile().equals(new java.io.File(attachPath).getCanonicalFile()))
					throw new Exception("invalid userId");
				// Copies in 1024-byte chunks until read returns -1. The nested finally blocks
				// close the input and then the output even when a write fails.
				OutputStream out = new FileOutputStream(destFile);
				try {
					InputStream in = picture.getInputStream();
					try {
						int length = 0;
						byte buf[] = new byte[1024];
						while ((length = in.read(buf)) != -1) {
							out.write(buf, 0, length);
						}
					} finally {
						in.close();
					}
				} finally {
					out.close();
				}
			} catch (Exception e) {
				System.out.println(e);
				throw e;
			}
			return 0;
		} catch (Exception ex) {
			logger.error((new StringBuffer("fileupload err ")).append(ex).toString());
			String errString = ex.toString();
			if (errString != null && errString.indexOf("exceeds its maximum permitted") != -1) {
				if (ifAjax) {
					resp.setRCode(-1);
					resp.setXMLerror((new StringBuffer("\u6587\u4EF6\u592A\u5927\u4E0D\u5F97\u8D85\u8FC7")).append(
							maxSize / 1024).append("k\u5B57\u8282").toString());
					return 0;
				} else {
					throw new Exception((new StringBuffer("\u6587\u4EF6\u592A\u5927\u4E0D\u5F97\u8D85\u8FC7")).append(
							maxSize / 1024).append("k\u5B57\u8282").toString());
				}
			} else {
				throw ex;
			}
		}
	}

}
