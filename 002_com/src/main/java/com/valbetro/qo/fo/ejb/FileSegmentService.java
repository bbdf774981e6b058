/*
 * Edits segment files and stores uploaded attachments, choosing one handler from the "action"
 * request parameter. Each segment handler first reads the file through the bean manager's file
 * controller with act_type READ. It then changes the first group of segments in memory and writes
 * the whole structure back with act_type WRITE. The two upload handlers parse a multipart request,
 * check the file name and module, and store the file under the attachment root as
 * "<id_file>.<name>" after registering it with FileBean. updateAttachField rewrites a
 * semicolon-separated id column with SQL and reads the action from the field that execute2 sets,
 * so it relies on execute2 having run first on the same object.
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

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FileSegmentService {
	static Logger logger = Logger.getLogger(FileSegmentService.class.getName());

	/**
	 * Each service object has its own BeanManager, and every segment handler reaches the file
	 * controller through it.
	 */
	BeanManager beanManager = new BeanManager();
	/**
	 * execute2 overwrites this on every call, so it always holds the action of the latest dispatch
	 * on this object; updateAttachField reads it to choose between appending and removing an id.
	 */
	String action = null;

	/**
	 * Compares the action by exact, case-sensitive string equality and returns the chosen
	 * handler's result. A missing action throws, and an unknown action throws with the action text
	 * appended. addfile0 and delfile0 both go to updateAttachField, which tells them apart through
	 * the action field.
	 */
	public int execute2(FoRequestI request, FoResponseI resp)
			throws Exception {

		action = (String) request.getParameter("action");
		if (action == null) {
			throw new Exception("FoServiceExec action is null!");
		}
		if (action.equals("batchRead")) {
			return loadSegments(request, resp);
		}
		if (action.equals("updateSegmentByIndex")) {
			return updateSegment(request, resp);
		}
		if (action.equals("updateSegmentByIndexLine")) {
			return updateSegmentLine(request, resp);
		}
		if (action.equals("delSegmentByIndex")) {
			return deleteSegment(request, resp);
		}
		if (action.equals("delFieldInSegmentByIndex")) {
			return deleteField(request, resp);
		}
		if (action.equals("clearAllFieldsInSegmentByIndexService")) {
			return clearSegmentFields(request, resp);
		}

		if (action.equals("addSegmentByIndex")) {
			return addSegment(request, resp);
		}
		if (action.equals("uploadFile")) {
			return uploadFile(request, resp);
		}
		if (action.equals("uploadFileSmart")) {
			return uploadSmart(request, resp);
		}
		if (action.equals("delUploadFile")) {
			return deleteUploadFile(request, resp);
		}
		if (action.equals("addfile0") || action.equals("delfile0")) {
			return updateAttachField(request, resp);
		}
		throw new Exception(
				"FoServiceExec invalid action defined!" + action);

	}

	/**
	 * Overwrites any act_type the caller supplied. The other handlers cast the response's
	 * "ArrayList" to an outer list whose element 0 is the list of segments, so they all call this
	 * method before touching that value.
	 */
	int loadSegments(FoRequestI request, FoResponseI resp)
			throws Exception {
		request.setParameter("act_type", "READ");
		return beanManager.getFileController().execute(request, resp);
	}

	/**
	 * Removes every segment in group 0 whose index field name and value both match the request,
	 * ignoring case, then writes the result back.
	 */
	private int deleteSegment(FoRequestI request, FoResponseI resp)
			throws Exception {

		loadSegments(request, resp);

		ArrayList segs = (ArrayList) resp.getParameter("ArrayList");
		if (segs == null) {
			throw new Exception("No segment exists!");
		}
		// "_indexId_" names the request parameter that carries the index value; for example
		// _indexId_=code with code=A7 looks for the segment whose code is A7.
		String indexId = (String) request.getParameter("_indexId_");
		if (indexId == null) {
			throw new Exception("No indexId input!");
		}
		String indexValue = (String) request.getParameter(indexId);

		// A blank or missing value becomes the "_null_" sentinel, so it only matches segments
		// stored with that sentinel as their index value.
		if (indexValue == null || indexValue.trim().length() == 0) {
			indexValue = "_null_";
		}
		ArrayList al2 = new ArrayList();
		ArrayList al = new ArrayList();
		MyHashMap hash = new MyHashMap();

		al = (ArrayList)segs.get(0);

		for (int i = 0; i < al.size(); i++) {
			hash = (MyHashMap) al.get(i);

			// Each segment records the name of its own index field under "_indexId_", so segments
			// keyed by different fields can share one group.
			String indexId2 = hash.get2("_indexId_");

			// keep every segment except the one matching the index value
			if (!(indexId2.length() > 0
					&& hash.get2(indexId2)
							.equalsIgnoreCase(indexValue)
					&& indexId2.equalsIgnoreCase(indexId))) {
				al2.add(hash);
			}
		}

		// The kept segments become the only group of the written structure. A value that matches
		// nothing still rewrites the file, with every segment kept; for example, with codes A1, A7
		// and A9, deleting a7 writes A1 and A9.
		al = new ArrayList();
		al.add(al2);

		request.setParameter("ArrayList", al);
		request.setParameter("act_type", "WRITE");
		return beanManager.getFileController().execute(request, resp);
	}

	/**
	 * Drops the single field named by "_fieldToDel_" from the first matching segment; the other
	 * segments and fields are written back unchanged.
	 */
	private int deleteField(FoRequestI request, FoResponseI resp)
			throws Exception {

		loadSegments(request, resp);

		ArrayList segs = (ArrayList) resp.getParameter("ArrayList");
		if (segs == null) {
			throw new Exception("No segment exists!");
		}
		String indexId = (String) request.getParameter("_indexId_");
		if (indexId == null) {
			throw new Exception("No indexId input!");
		}
		String indexValue = (String) request.getParameter(indexId);

		if (indexValue == null || indexValue.trim().length() == 0) {
			indexValue = "_null_";
		}

		boolean exists = false;
		MyHashMap hash = new MyHashMap();

		ArrayList al = (ArrayList)segs.get(0);
		for (int i = 0; i < al.size(); i++) {
			hash = (MyHashMap) al.get(i);

			String indexId2 = hash.get2("_indexId_");

			// Matches on the index field name and value, both case-insensitively, and stops at the
			// first hit.
			if (indexId2.length() > 0
					&& hash.get2(indexId2).equalsIgnoreCase(
							indexValue)
					&& indexId2.equalsIgnoreCase(indexId)) {
				exists = true;
				String fid = (String) request.getParameter("_fieldToDel_");
				hash.remove(fid);
				break;
			}

		}

		// Without a match, nothing is written and the call fails.
		if (!exists) {
			throw new Exception("No IndexId exists in segment!");
		}
		// The matched map was changed in place inside segs, so writing segs saves the edit.
		request.setParameter("ArrayList", segs);

		request.setParameter("act_type", "WRITE");
		return beanManager.getFileController().execute(request, resp);
	}

	/**
	 * Empties one segment but keeps its identity, so later updates can still find it by index.
	 */
	private int clearSegmentFields(FoRequestI request, FoResponseI resp)
			throws Exception {

		loadSegments(request, resp);

		ArrayList segs = (ArrayList) resp.getParameter("ArrayList");
		if (segs == null) {
			throw new Exception("No segment exists!");
		}
		String indexId = (String) request.getParameter("_indexId_");
		if (indexId == null) {
			throw new Exception("No indexId input!");
		}
		String indexValue = (String) request.getParameter(indexId);

		if (indexValue == null || indexValue.trim().length() == 0) {
			indexValue = "_null_";
		}

		boolean exists = false;
		MyHashMap hash = new MyHashMap();

		ArrayList al = (ArrayList)segs.get(0);

		for (int i = 0; i < al.size(); i++) {
			hash = (MyHashMap) al.get(i);

			String indexId2 = hash.get2("_indexId_");

			if (indexId2.length() > 0
					&& hash.get2(indexId2).equalsIgnoreCase(
							indexValue)
					&& indexId2.equalsIgnoreCase(indexId)) {
				exists = true;
				// The new map replaces the old one at the same position; for example
				// {_indexId_=code, code=A7, qty=3, name=x} becomes {_indexId_=code, code=A7}.
				MyHashMap hash2 = new MyHashMap();
				al.set(i, hash2);
				hash2.put("_indexId_", indexId2);
				hash2.put(indexId2, hash.get2(indexId2));
				break;
			}

		}

		if (!exists) {
			throw new Exception("No IndexId exists in segment!");
		}
		request.setParameter("ArrayList", segs);

		request.setParameter("act_type", "WRITE");
		return beanManager.getFileController().execute(request, resp);
	}

	/**
	 * Appends a new segment built from request parameters, after first checking that no segment
	 * already has this index value.
	 */
	private int addSegment(FoRequestI request, FoResponseI resp)
			throws Exception {


		loadSegments(request, resp);

		ArrayList segs = (ArrayList) resp.getParameter("ArrayList");
		if (segs == null) {
			throw new Exception("No segment exists!");
		}
		String indexId = (String) request.getParameter("_indexId_");
		if (indexId == null) {
			throw new Exception("No indexId input!");
		}
		String indexValue = (String) request.getParameter(indexId);

		if (indexValue == null || indexValue.trim().length() == 0) {
			indexValue = "_null_";
		}

		// This duplicate check uses the same case-insensitive rules as the other handlers, so A7
		// and a7 count as the same index.
		boolean exists = false;
		ArrayList segments = (ArrayList) segs.get(0);
		for (int i = 0; i < segments.size(); i++) {
			MyHashMap segment = (MyHashMap) segments.get(i);
			String indexId2 = segment.get2("_indexId_");
			if (indexId2.length() > 0
					&& indexId2.equalsIgnoreCase(indexId)
					&& segment.get2(indexId2).equalsIgnoreCase(
							indexValue)) {
				exists = true;
				break;
			}

		}

		if (exists) {
			throw new Exception(
					"IndexId already exists in segment!");
		}
		MyHashMap hash = new MyHashMap();

		// Every "segment" config entry is a map whose "indexId" names an index field and whose
		// "code" holds a comma-separated list of field codes.
		ArrayList fields = request.getQueryConfig().getConfigs(
				"segment");
		for (int i = 0; i < fields.size(); i++) {
			HashMap field = (HashMap) fields.get(i);

			String indexId2 = (String) field.get("indexId");
			if (indexId2 != null
					&& indexId2.trim().equalsIgnoreCase(indexId)) {

				// The index pair is set only when a config entry's indexId matches. Codes listed
				// there are copied only when the request supplies them, and the copied values are
				// not trimmed.
				hash.put(indexId, indexValue);
				hash.put("_indexId_", indexId);

				String codes = (String) field.get("code");
				String[] ss = MySplit.splitComma(codes);
				for (int j = 0; j < ss.length; j++) {

					String value = (String) request
							.getParameter(ss[j].trim());
					if (value != null) {
						hash.put(ss[j].trim(), value);
					}

				}

			}

		}

		// An empty map means no config entry matched the requested indexId, so nothing is
		// appended.
		if (hash.size() == 0) {
			throw new Exception(
					"No input value can be written to file!");
		}

		// The new segment goes at the end of group 0.
		segments.add(hash);

		request.setParameter("ArrayList", segs);
		request.setParameter("act_type", "WRITE");
		return beanManager.getFileController().execute(request, resp);
	}

	/**
	 * Overwrites fields of an existing segment with request values, limited to the codes that the
	 * matching "segment" config entry lists.
	 */
	private int updateSegment(FoRequestI request, FoResponseI resp)
			throws Exception {

		loadSegments(request, resp);

		ArrayList segs = (ArrayList) resp.getParameter("ArrayList");
		if (segs == null) {
			throw new Exception("No segment exists!");
		}
		String indexId = (String) request.getParameter("_indexId_");
		if (indexId == null) {
			throw new Exception("No indexId input!");
		}
		String indexValue = (String) request.getParameter(indexId);

		if (indexValue == null || indexValue.trim().length() == 0) {
			indexValue = "_null_";
		}

		boolean exists = false;
		MyHashMap hash = new MyHashMap();

		// Because of the break below, hash is left holding the matched segment; the config loop
		// then writes into that same map.
		ArrayList al = (ArrayList)segs.get(0);

		for (int i = 0; i < al.size(); i++) {
			hash = (MyHashMap) al.get(i);

			String indexId2 = hash.get2("_indexId_");

			if (indexId2.length() > 0
					&& hash.get2(indexId2).equalsIgnoreCase(
							indexValue)
					&& indexId2.equalsIgnoreCase(indexId)) {
				exists = true;
				break;
			}

		}

		if (!exists) {
			throw new Exception("No IndexId exists in segment!");
		}

		ArrayList fields = request.getQueryConfig().getConfigs(
				"segment");
		for (int i = 0; i < fields.size(); i++) {
			HashMap field = (HashMap) fields.get(i);
			String indexId2 = (String) field.get("indexId");
			if (indexId2 == null
					|| !indexId2.trim().equalsIgnoreCase(indexId)) {
				continue;
			}

			String codes = (String) field.get("code");
			String[] ss = MySplit.splitComma(codes);
			for (int j = 0; j < ss.length; j++) {
				String code = ss[j].trim();

				// A code containing "[%" stands for an indexed family. For example, "amt[%]" gives
				// the prefix "amt", and the loop then looks for the parameters amt[0] through
				// amt[511].
				if (code.indexOf("[%") != -1) {

					String code2 = code.substring(0, code
							.indexOf("[%"));

					// Indices 512 and above are never read, and gaps are allowed because each
					// index is probed on its own.
					for (int k = 0; k < 512; k++) {
						String value = (String) request
								.getParameter(code2 + "[" + k + "]");
						if (value != null) {
							hash.put(code2 + "[" + k + "]", value);
						}

					}

				} else {
					String value = (String) request
							.getParameter(code);
					if (value != null) {
						// Stored keys are compared after trimming, so a stored key "qty " receives
						// the new value under its original spelling. When no stored key matches,
						// the code is added as a new key. Putting values for existing keys during
						// the iteration does not change the key set.
						boolean b = false;

						Set set = hash.keySet();

						Iterator itr = set.iterator();

						while (itr.hasNext()) {
							String hkey = (String) itr.next();

							String hkey2 = hkey.trim();
							if (hkey2.equals(code.trim())) {
								hash.put(hkey, value);
								b = true;
							}

						}

						if (!b) {
							hash.put(code, value);
						}

					}
				}

			}

		}

		request.setParameter("ArrayList", segs);
		request.setParameter("act_type", "WRITE");
		return beanManager.getFileController().execute(request, resp);
	}

	/**
	 * Scans the list in order and returns the name of the first item whose trimmed code equals the
	 * trimmed argument, or null. The scan stops at the first null element, so items after it are
	 * never seen, while items whose code is null are skipped. The code argument must not be null.
	 */
	String findNameByCode(String code, LinkedList list) {

		for (int i = 0, j = list.size(); i < j; i++) {
			CodeName myItem = (CodeName) list.get(i);
			if (myItem == null) {
				break;
			}
			String code2 = myItem.getCode();

			if (code2 == null) {
				continue;
			}
			if (code2.trim().equals(code.trim())) {
				return myItem.getName();
			}

		}
		return null;
	}

	/**
	 * Sets the name on every matching item, not just the first, and never adds an item; the return
	 * value is always null.
	 */
	String setNameByCode(String code, String name, LinkedList list) {

		for (int i = 0, j = list.size(); i < j; i++) {
			CodeName myItem = (CodeName) list.get(i);
			if (myItem == null) {
				break;
			}
			String code2 = myItem.getCode();

			if (code2 == null) {
				continue;
			}
			if (code2.trim().equals(code.trim())) {
				myItem.setName(name);
			}

		}
		return null;
	}

	/**
	 * Works like updateSegment for segments stored as LinkedLists of CodeName pairs instead of
	 * maps.
	 */
	private int updateSegmentLine(FoRequestI request, FoResponseI resp)
			throws Exception {

		loadSegments(request, resp);

		ArrayList segs = (ArrayList) resp.getParameter("ArrayList");

		if (segs == null) {
			throw new Exception("No segment exists!");
		}
		String indexId = (String) request.getParameter("_indexId_");
		if (indexId == null) {
			throw new Exception("No indexId input!");
		}
		String indexValue = (String) request.getParameter(indexId);

		if (indexValue == null || indexValue.trim().length() == 0) {
			indexValue = "_null_";
		}

		boolean exists = false;
		LinkedList line = new LinkedList();

		ArrayList al = (ArrayList)segs.get(0);

		for (int i = 0; i < al.size(); i++) {
			line = (LinkedList) al.get(i);

			// Empty lines and lines without a "_indexId_" entry cannot be matched and are skipped.
			if (line.size() == 0) {
				continue;
			}
			// This takes two lookups. For example, the entries (_indexId_, code) and (code, A7)
			// give the index field name "code" and then the value "A7".
			String indexIdName = findNameByCode("_indexId_", line);
			if (indexIdName == null) {
				continue;
			}
			String indexValue2 = findNameByCode(indexIdName, line);

			if (indexIdName.length() > 0
					&& indexValue2.equalsIgnoreCase(indexValue)
					&& indexIdName.equalsIgnoreCase(indexId)) {
				exists = true;
				break;
			}
		}

		if (!exists) {
			throw new Exception("No IndexId exists in segment!");
		}

		ArrayList fields = request.getQueryConfig().getConfigs(
				"segment");
		for (int i = 0; i < fields.size(); i++) {
			HashMap field = (HashMap) fields.get(i);
			String indexId2 = (String) field.get("indexId");
			if (indexId2 == null
					|| !indexId2.trim().equalsIgnoreCase(indexId)) {
				continue;
			}

			String codes = (String) field.get("code");
			String[] ss = MySplit.splitComma(codes);
			for (int j = 0; j < ss.length; j++) {
				String code = ss[j].trim();

				if (code.indexOf("[%") != -1) {

					String code2 = code.substring(0, code
							.indexOf("[%"));

					for (int k = 0; k < 512; k++) {
						String value = (String) request
								.getParameter(code2 + "[" + k + "]");
						if (value != null) {
							// Only codes already present in the line are changed; unlike
							// updateSegment, a missing code is not added.
							setNameByCode(code2 + "[" + k + "]",
									value, line);
						}

					}

				} else {
					String value = (String) request
							.getParameter(code);
					if (value != null) {

						setNameByCode(code, value, line);
					}
				}

			}

		}

		request.setParameter("ArrayList", segs);
		request.setParameter("act_type", "WRITE");
		return beanManager.getFileController().execute(request, resp);
	}

	private int addFieldsToSegments(FoRequestI request, FoResponseI resp)
			throws Exception {

		loadSegments(request, resp);

		ArrayList segs = (ArrayList) resp.getParameter("ArrayList");
		if (segs == null) {
			throw new Exception("No segment exists!");
		}
		String indexId = (String) request.getParameter("_indexId_");
		if (indexId == null) {
			throw new Exception("No indexId input!");
		}
		String indexValue = (String) request.getParameter(indexId);

		if (indexValue == null || indexValue.trim().length() == 0) {
			indexValue = "_null_";
		}

		boolean exists = false;
		MyHashMap hash = new MyHashMap();

		ArrayList al = null;

		for (int i = 0; i < segs.size(); i++) {
			al = (ArrayList)segs.get(i);

			if (al == null) {
				continue;
			}

			for (int j = 0; j < al.size(); j++) {
				hash = (MyHashMap) al.get(j);

				String indexId2 = hash.get2("_indexId_");

				if (indexId2.length() > 0
						&& hash.get2(indexId2).equalsIgnoreCase(
								indexValue)
						&& indexId2.equalsIgnoreCase(indexId)) {
					exists = true;
					break;
				}

			}

			if (exists) {
				break;
			}
		}

		if (!exists) {
			throw new Exception("No IndexId exists in segment!");
		}

		Iterator itr = request.getIterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (key.equalsIgnoreCase("action")
					|| key.equalsIgnoreCase("_filename_")
					|| key.equalsIgnoreCase("act_type")) {
				continue;
			}
			String value = (String) request.getParameter(key);

			boolean b = false;
			for (int j = 0; al != null && j < al.size(); j++) {
				MyHashMap myhash = (MyHashMap) al.get(j);

				String value1 = myhash.get2(key);
				if (value1.length() > 0) {
					myhash.put(key, value);
					b = true;
				}
			}

			if (!b) {
				MyHashMap myhash = new MyHashMap();
				myhash.put(key, value);
				al.add(myhash);
			}

		}

		request.setParameter("ArrayList", segs);

		request.setParameter("act_type", "WRITE");
		return beanManager.getFileController().execute(request, resp);
	}

	String stripWhitespaceAndNonAscii(String str) {
		String regExp = "[\\s]|[\t]|[\r]|[\n]|[?]|[^\\p{ASCII}]"; // Pattern对象(所有空白字符，换行，回车，tab键，非ASCII)
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(str);
		str = m.replaceAll(""); // 正则替换
		return str;
	}

	/**
	 * Null and empty input both give an empty string. Otherwise every character in the class is
	 * removed throughout the string, whereas trimSpaces only cuts the two ends.
	 */
	public static String removeAllSpaces(String oldstr) {
		String newstr = "";
		if (oldstr == null || "".equals(oldstr)) {
			return newstr;
		}
		newstr = oldstr.replaceAll("[　*| *| *|\\s*]*", "");
		return newstr;
	}

	/**
	 * The first replacement is anchored at the start and the second at the end, so characters of
	 * the class inside the string are kept.
	 */
	public static String trimSpaces(String oldstr) {
		String newstr = "";
		if (oldstr == null || "".equals(oldstr)) {
			return newstr;
		}
		newstr = oldstr.replaceAll("^[　*| *| *|\\s*]*", "")
				.replaceAll("[　*| *| *|\\s*]*$", "");
		return newstr;
	}

	/**
	 * Rejects a name whose base part, the text before the last dot, has characters that trimSpaces
	 * would cut from its ends. For example, " a.txt" has the base " a" of length 2, which trims to
	 * "a" of length 1, so the name is refused. A name without a dot is checked as a whole.
	 */
	public boolean isValidFileName(String filename) {

		String filenameortype = filename.lastIndexOf(".") < 0 ? filename
				: filename.substring(0, filename.lastIndexOf("."));
		if (filenameortype.length() != trimSpaces(filenameortype).length()) {
			return false;
		}
		return true;
	}

	/**
	 * Converts seconds to milliseconds in int arithmetic, and returns early without an error if
	 * the sleep is interrupted.
	 */
	void sleepSeconds(int seconds) {

		try {
			Thread.sleep(seconds * 1000);
		} catch (Exception err) {
		}
	}

	/**
	 * Upload variant built on SmartUpload. It returns 0 both on success and on the Ajax error
	 * paths, where the error is set as an XML error with result code -1. Without Ajax, the same
	 * problems are thrown as exceptions instead.
	 */
	public int uploadSmart(FoRequestI request, FoResponseI resp) throws Exception {
		FoResponse fresp = (FoResponse) resp;
		int j = 0;
		int ifAjax = 0;
		String errorId = "0";
		int maxsize = 0;
		try {
			logger.debug("uploadFile .......");
			SmartUpload su = new SmartUpload();
			logger.debug("uploadFile .......1");
			su.initialize(request.getServletConfig(), request
					.getHttpRequest(), request.getHttpResponse());
			logger.debug("uploadFile .......11");

			// When maxSize is absent here, the plain request parameter is used. A non-numeric
			// value makes Integer.valueOf throw, and the catch rethrows that exception.
			String ms = su.getRequest().getParameter("maxSize");

			logger.debug("uploadFile .......maxSize= " + ms);
			if (ms == null) {
				ms = (String) request.getParameter("maxSize");
			}
			logger.debug("uploadFile .......maxsize2= " + ms);
			// The default is 5 * 1024 * 1024 = 5,242,880 bytes.
			maxsize = 5 * 1024 * 1024; // 5M
			if (ms != null) {

				maxsize = Integer.valueOf(ms);
			}

			su.setMaxFileSize(maxsize);

			logger.debug("uploadFile .......2");

			// emptylist holds the single map hm, which collects the parameters and the stored file
			// details and is returned under "ArrayList".
			ArrayList emptylist = new ArrayList();
			MyHashMap hm = new MyHashMap();
			emptylist.add(hm);

			// upload
			su.upload();
			// the form fields are known only once the upload is parsed
			String s5 = su.getRequest().getParameter("ifAjax");

			logger.debug("uploadFile .......ifAjaxs= " + s5);
			if (s5 != null && s5.equals("true")) {
				ifAjax = 1;
			}

			logger.debug("uploadFile .......3");

			// Only the first uploaded file is handled.
			File f1 = su.getFiles().getFile(0);

			logger.debug("uploadFile .......4");
			logger.debug("uploadFile f1=" + f1);

			String retmsg = "执行成功";
			String filename = f1.getFileName();

			logger.debug("uploadFile file name=" + filename + " size="
					+ f1.getSize());

			// Plain HTTP parameters go in first and multipart fields second, so a multipart field
			// with the same name overwrites the earlier value. The multipart fields are also
			// copied into the request so that later getParameter calls see them.
			Enumeration pNames0 = request.getHttpRequest()
					.getParameterNames();
			while (pNames0.hasMoreElements()) {
				String key2 = (String) pNames0.nextElement();

				String value2 = request.getHttpRequest()
						.getParameter(key2);

				hm.put(key2, value2);
			}

			Enumeration pNames = su.getRequest().getParameterNames();
			while (pNames.hasMoreElements()) {
				String key = (String) pNames.nextElement();

				String value = su.getRequest().getParameter(key);

				hm.put(key, value);
				request.setParameter(key, su.getRequest()
						.getParameter(key));
			}

			if (f1.getSize() == 0) {
				fresp.setParameter("ArrayList", emptylist);
				if (ifAjax == 1) {
					fresp.setRCode(-1);
					fresp.setXMLerror("文件为空!");
					return 0;
				} else {
					throw new Exception("file " + filename + " size=0");
				}
			}

			// The one-argument URLDecoder.decode uses the platform default charset and turns "+"
			// into a space; for example "a%20b.txt" becomes "a b.txt".
			String filename2 = URLDecoder.decode(filename);
			logger.debug("after decode uploadFile file name="
					+ filename2);

			// Rejects names containing an ASCII or a full-width question mark, and names whose
			// base part begins or ends with characters that trimSpaces would remove.
			if (filename2.indexOf("?") != -1
					|| filename2.indexOf("？") != -1
					|| !isValidFileName(filename2)) {
				if (ifAjax == 1) {
					fresp.setRCode(-1);
					fresp.setXMLerror("不合法的文件名!");
					return 0;
				} else {

					throw new Exception("不合法的文件名!");
				}
			}

			hm.put("_filename_", filename2);
			// Only the last suffix is compared, ignoring case, so "RUN.EXE" is refused while
			// "x.exe.txt" passes.
			if (filename2.toLowerCase().endsWith(".bat")
					|| filename2.toLowerCase().endsWith(".js")
					|| filename2.toLowerCase().endsWith(".jsp")
					|| filename2.toLowerCase().endsWith(".php")
					|| filename2.toLowerCase().endsWith(".dll")
					|| filename2.toLowerCase().endsWith(".exe")) {
				if (ifAjax == 1) {
					fresp.setRCode(-1);
					fresp.setXMLerror("不合法的文件!");
					return 0;
				} else {

					throw new Exception("不合法的文件!");
				}
			}

			String rewrite = su.getRequest().getParameter(
					"_if_rewrite_");

			String module = su.getRequest()
					.getParameter("_module_");
			if (module == null) {
				module = (String) request.getParameter("_module_");
			}
			String id_module = su.getRequest().getParameter(
					"_id_module_");
			if (id_module == null) {
				id_module = (String) request
						.getParameter("_id_module_");
			}

			String usedate = su.getRequest().getParameter(
					"_usedate_");

			logger.debug("module=" + module + " id_module="
					+ id_module + " _usedate_=" + usedate);

			// module becomes a directory name under the attachment root, so it is refused when
			// missing, when it is the text "null", or when it contains "..". id_module is refused
			// only when missing or "null".
			if (module == null || id_module == null
					|| module.equals("null")
					|| module.indexOf("..") != -1
					|| id_module.equals("null")) {
				if (ifAjax == 1) {
					fresp.setRCode(-1);
					fresp.setXMLerror("module或id_module设置不存在");
					return 0;
				} else {

					throw new Exception("module或id_module设置不存在!["
							+ module + "][" + id_module + "]");
				}

			}

			String forword = (String) request.getParameter("forward");
			logger.debug("forward=" + forword);
			String forward2 = su.getRequest().getParameter("forward");
			logger.debug("forward2=" + forward2);
			if (forword == null) {
				if (forward2 != null) {
					String forward3 = forward2;
					if (forward3 != null) {
						request.setParameter("forward", forward3);
					}
				}
			}

			String id_area = su.getRequest().getParameter("id_area");
			logger.debug("id_area=" + id_area);
			if (id_area == null) {
				id_area = "10010101";
			}

			String memo = su.getRequest().getParameter("memo");
			logger.debug("memo=" + memo);
			if (memo == null) {
				memo = "";
			}

			// Makes sure the attachment root ends with the separator before names are appended to
			// it.
			String path = SysPara.attachPath;
			if (!path.endsWith(SysPara.pathSep)) {
				path = path + SysPara.pathSep;
			}

			if (!ComUtil.checkFileExisted(path, "")) {
				if (ifAjax == 1) {
					fresp.setRCode(-1);
					fresp.setXMLerror("附件目录不存在!" + path);
					return 0;
				} else {
					throw new Exception("附件目录不存在!" + path);
				}
			}

			// mkdir creates only this one directory level and its result is not checked.
			java.io.File mf1 = new java.io.File(path + module);
			if (!mf1.exists()) {
				mf1.mkdir();

			}

			String fullfilename = null;
			String mypath = null;
			// When usedate is "true", the file goes into a subdirectory named after the first 8
			// characters of the formatted current time.
			if (usedate != null && usedate.equals("true")) {

				String prex = DateHelper
						.formatDateLongestString(System
								.currentTimeMillis());

				prex = prex.substring(0, 8);
				java.io.File mf1b = new java.io.File(path + module + SysPara.pathSep
						+ prex);
				if (!mf1b.exists()) {
					mf1b.mkdir();

				}
				fullfilename = path + module + SysPara.pathSep + prex + SysPara.pathSep
						+ filename2;
				mypath = path + module + SysPara.pathSep + prex;
			} else {
				fullfilename = path + module + SysPara.pathSep + filename2;
				mypath = path + module;
			}

			java.io.File f2tmp = new java.io.File(fullfilename);

			logger.debug("uploadFile filetmp=" + fullfilename
					+ " name=" + filename2 + " exists="
					+ f2tmp.exists());

			// A file already stored under the same plain name is deleted first, so the save below
			// writes fresh content.
			if (f2tmp.exists()) {
				ComUtil.delFile(fullfilename);

			}

			// SmartUpload writes the parsed files into mypath under their own names; any count
			// other than 1 fails the call.
			int count = su.save(mypath);

			if (count != 1) {
				throw new Exception(" save file error count=" + count
						+ " path=" + mypath + " name=" + filename2);
			}

			logger.debug(" save ok ..." + mypath);

			FileBean fb = new FileBean();

			// FileBean returns the id of the new record. The file is then copied to
			// "<id_file>.<name>" and the plain-named copy is deleted; for example, id 345 and
			// "a.txt" give "345.a.txt".
			String id_file = fb.saveFilename(module, id_module,
					filename2, id_area, memo);

			String suffix = ComUtil.getFileSuffix(filename2);
			if (suffix == null) {
				suffix = "nosuffix";
			}

			ComUtil.copyFile(fullfilename, mypath + SysPara.pathSep
					+ id_file + "." + filename2);
			ComUtil.delFile(fullfilename);

			logger.debug(" copy file ok count="
					+ count + " path=" + mypath + " id_module="
					+ id_module + " name=" + filename2
					+ " id_file=" + id_file);

			hm.put("_id_file_", id_file);
			// _filepath_ leaves out the date subdirectory even when usedate was used.
			hm.put("_filepath_", path + module + SysPara.pathSep);
			// An Ajax caller receives id_file in the XML message. Other callers receive the hm
			// list, which now includes _id_file_.
			if (ifAjax == 1) {
				fresp.setRCode(0);
				fresp.setXMLmsg("id_file", id_file, retmsg);
				return 0;
			} else {

				fresp.setParameter("ArrayList", emptylist);
				return 0;
			}

		} catch (Exception err) {
			// The text "Size exceeded for" marks a SmartUpload size failure; for example,
			// 5,242,880 / 1024 reports a limit of 5120 KB. Any other exception is rethrown
			// unchanged.
			String msg = err.toString();
			if (msg != null && msg.indexOf("Size exceeded for") != -1) {
				if (ifAjax == 1) {
					fresp.setRCode(-1);
					fresp.setXMLerror("文件太大不得超过" + (maxsize / 1024)
							+ "k字节");
					return 0;
				} else {
					throw new Exception("文件太大不得超过" + (maxsize / 1024)
							+ "k字节");
				}

			} else {
				throw err;
			}
		}
	}

	/**
	 * Deletes the stored file and its id record. After the id check, the result code is always 0,
	 * and msg collects notes about any step that did not succeed.
	 */
	public int deleteUploadFile(FoRequestI request,
			FoResponseI resp) throws Exception {
		FoResponse fresp = (FoResponse) resp;
		ArrayList emptylist = new ArrayList();
		// The response list is set to empty up front, so every return path leaves an empty
		// "ArrayList".
		fresp.setParameter("ArrayList", emptylist);

		String path = SysPara.attachPath;
		if (!path.endsWith(SysPara.pathSep)) {
			path = path + SysPara.pathSep;
		}
		String id_file = (String) request.getParameter("_id_file_");
		String module = (String) request.getParameter("_module_");

		String usedate = (String) request
				.getParameter("_usedate_");

		logger.debug("delUplaodFile id_file=" + id_file
				+ " _usedate_ " + usedate);
		if (id_file == null || id_file.trim().length() == 0) {
			fresp.setRCode(-1);
			fresp.setXMLerror("文件名为空!");
			return 0;
		}

		String msg = "执行成功";
		String filepath = path + module;

		FileBean fileBean = new FileBean();

		try {
			MyHashMap mhp = fileBean.getFileInfo(id_file);
			if (mhp != null) {

				// Rebuilds the date subdirectory from dt_upload with its dashes removed; a
				// ten-character YYYY-MM-DD value gives the 8 characters the upload used.
				if (usedate != null && usedate.equals("true")) {

					String prex = mhp.get2("dt_upload")
							.replaceAll("-", "");
					if (prex.trim().length() != 8) {
						msg += "上传日期不存在";
						// This throw lands in the catch below, which ignores it, so the disk file
						// is left in place but the note in msg stays and the record is still
						// deleted.
						throw new Exception("");
					}

					filepath = path + module + SysPara.pathSep + prex;
				}
				// The path follows the upload naming "<id_file>.<filename>" under the module
				// directory and, when usedate is "true", the date subdirectory.
				java.io.File fp = new java.io.File(filepath + SysPara.pathSep + id_file
						+ "." + mhp.get2("filename"));
				if (!fp.exists()) {
					logger.error(filepath + SysPara.pathSep + id_file + "."
							+ mhp.get2("filename") + " 不存在 ");
					msg += ",硬盘文件" + id_file + "不存在";
				} else {
					fp.delete();
				}
			}

		} catch (Exception err0) {

		}

		try {
			// Record deletion always runs, whether or not the disk file was found or deleted.
			fileBean.delFilename(id_file);
		} catch (Exception err0) {
			msg += ",删除文件id对照失败";

		}

		fresp.setRCode(0);
		fresp.setXMLmsg("id_file", id_file, msg);
		logger.debug("delUplaodFile  fresp="
				+ fresp.toString());
		return 0;
	}
	
	
	
	
	/**
	 * Accepts a letter or underscore followed by letters, digits, underscores or dots; for example
	 * "t_doc.file0" passes, while "a b" and null throw.
	 */
	private static void checkIdentifier(String name) throws Exception {
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			throw new Exception("invalid identifier " + name);
		}
	}

	// addfile0 appends the file id to the attachment field, delfile0 removes it
	public int updateAttachField(FoRequestI request,
			FoResponseI resp) throws Exception {

		FoResponse fresp = (FoResponse) resp;

		// attachFieldName names both the column to update and the request parameter carrying its
		// current value, and defaults to "file0".
		String id_file = (String) request.getParameter("id_file");
		String table = (String) request.getParameter("table");
		String indexIdFld = (String) request.getParameter("indexId");
		String indexName = (String) request
				.getParameter("indexName");
		String attachFiledName = (String) request
				.getParameter("attachFieldName");
		if (attachFiledName == null) {
			attachFiledName = "file0";
		}
		String attachFiledValue = (String) request
				.getParameter(attachFiledName);

		logger.debug("updateFile0 here0 table=" + table
				+ " id_file=" + id_file + " attachFiledName="
				+ attachFiledName + " indexId=" + indexIdFld
				+ " indexName=" + indexName);
		// An empty current value is allowed; only a missing value or a missing id fails.
		if (attachFiledValue == null || id_file == null) {
			throw new Exception("attachFieldName 或 id_file 为空");

		}

		String attachFiledNewV = "";
		if (action.equals("addfile0")) {

			// For example, the current value "12" and id "34" give "12;34", and an empty value
			// gives ";34". Results longer than 50 characters are refused.
			attachFiledNewV = attachFiledValue + ";" + id_file;

			if (attachFiledNewV.length() > 50) {
				throw new Exception("附件个数太多");
			}
		} else if (action.equals("delfile0")) {

			// Every entry equal to id_file is dropped and each kept entry gets a trailing
			// semicolon; for example, "12;34;56" minus "34" gives "12;56;".
			String[] ss = MySplit.splitSColon(attachFiledValue);

			for (int i = 0; i < ss.length; i++) {

				if (!ss[i].equals(id_file)) {
					attachFiledNewV += ss[i] + ";";
				}
			}
		} else {
			throw new Exception("unsupported action" + action);
		}

		// The table and column names are placed into the statement without quotes, so only the
		// identifier pattern is accepted for them.
		checkIdentifier(table);
		checkIdentifier(attachFiledName);
		checkIdentifier(indexName);

		// quote characters in literal values are doubled
		String safeIndexId = String.valueOf(indexIdFld).replace("'", "''");

		// The statement text is handed to the DoService under "_statement_", with the action
		// fastSQL.
		DoRequestI doRequest = new DoRequestLocal("do_fastsql");

		doRequest.setParameter("action", "fastSQL");

		doRequest.setParameter("_statement_", "update " + table
				+ " set " + attachFiledName + " =  " + " '"
				+ attachFiledNewV.replace("'", "''") + "' where " + indexName
				+ " = '" + safeIndexId + "'");

		DoResponse doResponse = new DoResponse();

		DoService doService = new DoService();

		int ck = doService.execute(doRequest, doResponse);

		// Any result other than 1 fails the call, for example when no row has this index value.
		if (ck != 1) {
			throw new Exception("attachFieldName 更新出错! cnt=" + ck);
		}

		// to get others array
		QueryRequestLocal qreqt = new QueryRequestLocal(
				"qo_fastsql");

		// Reads the same row back by the same key and returns it to the caller under "ArrayList".
		qreqt.setParameter("_statement_", "select * from "
				+ table + "  where " + indexName + " = '"
				+ safeIndexId + "'");
		QueryService qs = new QueryService();

		// put back to to result
		fresp.setParameter("ArrayList", qs.getMultipleRows(qreqt));

		return 0;

	}

	/**
	 * Upload variant built on commons-fileupload. Its checks and storage layout follow
	 * uploadSmart, but it reads the form fields from the parsed items.
	 */
	public int uploadFile(FoRequestI request, FoResponseI resp)
			throws Exception {
		FoResponse fresp = (FoResponse) resp;
		
		
		int j = 0;
		int ifAjax = 0;
		String errorId = "0";
		int maxsize = 0;
		try {
			logger.debug("uploadFile .......");
			String ms = (String) request.getParameter("maxSize");

			logger.debug("uploadFile .......maxSize= " + ms);
			
			// The default per-file limit is 5 * 1024 * 1024 = 5,242,880 bytes.
			if (ms == null) {
				maxsize = 5 * 1024 * 1024; // 5M
			} else {

				maxsize = Integer.valueOf(ms);
			}
					
		    // ifAjax is read from the request parameters before the body is parsed, so a
		    // multipart-only ifAjax field does not take effect.
		    String s5=(String) request.getParameter("ifAjax");
		    logger.debug("uploadFile .......ifAjaxs= "+s5);
			if (s5!=null&&s5.equals("true")) {
				ifAjax=1;
			}
		    
			String retmsg="执行成功";
			
			String appendPath=SysPara.attachPath;
			
			if(!appendPath.endsWith(SysPara.pathSep)) {
				appendPath+=SysPara.pathSep;
			}
			
			if (!ComUtil.checkFileExisted(appendPath,"")) {
				if (ifAjax==1) {
					fresp.setRCode(-1);
					fresp.setXMLerror("附件目录不存在!"+appendPath);
					return 0;
				}
				else
					throw new Exception("附件目录不存在!"+appendPath);
			}	
			

			// Parts larger than 8 * 1024 = 8192 bytes are buffered in temporary files in the
			// attachment root; smaller parts stay in memory.
			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setRepository(new java.io.File(appendPath)); 
			factory.setSizeThreshold(8*1024); 
			
			ServletFileUpload adduploadf = new ServletFileUpload (factory);
			
			adduploadf.setHeaderEncoding("UTF-8");
			
			// maxsize limits each file, while setSizeMax caps the whole request at 10 * 1024 *
			// 1024 = 10,485,760 bytes.
			adduploadf.setFileSizeMax(maxsize);  
			adduploadf.setSizeMax(10*1024*1024);  
			
			ArrayList emptylist=new ArrayList();
			MyHashMap hm=new MyHashMap();
	
			emptylist.add(hm);
			
			// The list goes into the response before parsing, and hm is filled later through the
			// same reference, so even the early returns carry whatever hm holds by then.
			fresp.setParameter("ArrayList", emptylist);
			
			@SuppressWarnings("rawtypes")
			List items=adduploadf.parseRequest(request.getHttpRequest());
			
			 // Form fields are decoded as UTF-8 and copied into the request, so the lookups below
			 // see them.
			 for (int i = 0; i < items.size(); i++) {
				 FileItem item = (FileItem)items.get(i);
				 if (item.isFormField()) { 
					 // 如果接到的是字段信息 	  
					logger.debug("fileupload filed "+item.getFieldName()+" - "+item.getString("utf-8"));
					request.setParameter(item.getFieldName(), item.getString("utf-8"));  
					  
				 }
			 }
			 
			String rewrite = (String) request.getParameter("_if_rewrite_");
			
			 String module=(String) request.getParameter("_module_");
			 if (module==null) {
				 module=(String) request.getParameter("_module_");
			 }
			 String id_module=(String) request.getParameter("_id_module_");
			 if (id_module==null) {
				 id_module=(String) request.getParameter("_id_module_");
			 }		
			 String usedate=(String) request.getParameter("_usedate_");
			 logger.debug("module="+module+" id_module="+id_module+" _usedate_="+usedate);
			 if (module==null||id_module==null||module.equals("null")||module.indexOf("..")!=-1||id_module.equals("null")) 	{
					if (ifAjax==1) {
						fresp.setRCode(-1);
						fresp.setXMLerror("module或id_module设置不存在");
						return 0;
					}
					else
					throw new Exception("module或id_module设置不存在!["+module+"]["+id_module+"]");
			 }
			 				
			String forword=(String) request.getParameter("forward");
			logger.debug("forward="+forword);

			String id_area=(String) request.getParameter("id_area");
			logger.debug("id_area="+id_area);
			if (id_area==null) {
				id_area="10010101";
			}
			String memo=(String) request.getParameter("memo");
			logger.debug("memo="+memo);
			if (memo==null) {
				memo="";
			}
			
			// Only plain HTTP parameters are copied into hm here; unlike uploadSmart, the
			// multipart fields are not added to it.
			Enumeration pNames0=request.getHttpRequest().getParameterNames();
			while(pNames0.hasMoreElements()) {
	        String key2=(String)pNames0.nextElement();
	       
	        String value2=request.getHttpRequest().getParameter(key2);

	     	hm.put(key2, value2) ;
			}

		
			// whether an empty file is allowed; allowed unless set to something other than true
			boolean alwnf=false;
			String pallow=(String) request.getParameter("_allowfileNULL_");
			
			logger.debug("_allowfileNULL_="+pallow+" fresp2="+resp+"　"+resp.getParameter("ArrayList") );
			
			if(pallow==null) {
				alwnf=true;
			}
			else if(pallow!=null) {
				if (pallow.equals("true")) {
					alwnf=true;
				}
			}
			
			// The first non-field item is the file; any later file items are ignored.
			FileItem item = null;
			for (int i = 0; i < items.size(); i++) {
				if (!((FileItem) items.get(i)).isFormField()) {
					item = (FileItem) items.get(i);
					break;
				}
			}
			
			logger.debug("FileItem="+item);
			
			// Covers a request with no file part, a part without a name, and an empty file.
			if (item==null||item.getName()==null||item.getSize()==0) {
				fresp.setParameter("ArrayList", emptylist);
				if (ifAjax==1) {
					fresp.setRCode(-1);
					fresp.setXMLerror("文件为空!");
					return 0;
				}
				else
				throw new Exception("file "+item+" size=0");
			}				

			String filename =item.getName();
			// Strips any client-side path. For example, "C:\\docs\\a.txt" gives "a.txt", and a
			// name with neither separator is kept whole because -1 + 1 is 0.
			filename=filename.substring(Math.max(filename.lastIndexOf("\\"), filename.lastIndexOf("/"))+1);	
			logger.debug("fileupload fileName   "+filename);	
		
			if (filename.indexOf("?")!=-1||filename.indexOf("？")!=-1||!isValidFileName(filename)){
				if (ifAjax==1) {
					fresp.setRCode(-1);
					
					fresp.setXMLerror("不合法的文件名!");
					return 0;
				}
				else
				throw new Exception("不合法的文件名!");
			}		
			
			// Uses the same refused suffixes as uploadSmart, compared after lowercasing.
			if (filename.toLowerCase().endsWith(".bat")
					||filename.toLowerCase().endsWith(".js")
					||filename.toLowerCase().endsWith(".jsp")
					||filename.toLowerCase().endsWith(".php")
					||filename.toLowerCase().endsWith(".dll")
					||filename.toLowerCase().endsWith(".exe")
					){
				if (ifAjax==1) {
					fresp.setRCode(-1);
					fresp.setXMLerror("不合法的文件后缀!");
					
					return 0;
				}
				else
				throw new Exception("不合法的文件后缀!");
			}
			
			String contentType = item.getContentType();
			hm.put("_filename_", filename);		
			
			
			String fulls=null;
			String mypath=null;
			// As in uploadSmart, only the module directory level is created here.
			java.io.File mf1=new java.io.File(appendPath+module);
			if(!mf1.exists()) {
				mf1.mkdir();
				
			}		

				if (usedate!=null&&usedate.equals("true")) {
					

					String prex=DateHelper.formatDateLongestString(System.currentTimeMillis());
					
					// first 8 characters hold the date
					prex=prex.substring(0,8);
					java.io.File mf1b=new java.io.File(appendPath+module+SysPara.pathSep+prex);
					if(!mf1b.exists()) {
						mf1b.mkdir();
						
					}
					fulls=appendPath+module+SysPara.pathSep+prex+SysPara.pathSep+filename;
					mypath=appendPath+module+SysPara.pathSep+prex;
				}
				else {
					fulls=appendPath+module+SysPara.pathSep+filename;
					mypath=appendPath+module;
				}	
			
			
			java.io.File f2tmp=new java.io.File(fulls);
					
			//--delete if exists
			
			
			logger.debug("uploadFile filetmp="+fulls+" fileName="+filename+" exists="+f2tmp.exists());
			// A file already stored under the plain name is deleted before the new content is
			// written.
			if (f2tmp.exists()) {
				ComUtil.delFile(fulls);
				
			}					
	

			//save uploaded content
			logger.debug("fileupload copyInputStreamToFile   -> "+fulls);
			FileUtils.copyInputStreamToFile(item.getInputStream(), new java.io.File(fulls));
			logger.debug("fileupload copyInputStreamToFile  ok");
			

			FileBean fb=new FileBean();

			// Registers the file with FileBean and then renames it to "<id_file>.<name>" by
			// copying and deleting, as uploadSmart does.
			String id_file=fb.saveFilename(module, id_module, filename, id_area, memo);
			
			String suffix=ComUtil.getFileSuffix(filename);
			if (suffix==null) {
				suffix="nosuffix";
			}
			//cp file for new filename
			ComUtil.copyFile(fulls, mypath+SysPara.pathSep+id_file+"."+filename);
			ComUtil.delFile(fulls);					
			
			logger.debug(" copy file ok count="+j+" path="+mypath+" id_module="+id_module+" name="+filename+" id_file="+id_file);
			
			
			
			
			
			// An Ajax caller receives the id only through the XML message; otherwise hm receives
			// _id_file_ and _filepath_, the latter without any date subdirectory.
			if (ifAjax==1) {
				fresp.setRCode(0);
				fresp.setXMLmsg("id_file", id_file, retmsg);
			}
			else {
				hm.put("_id_file_", id_file);
				hm.put("_filepath_", appendPath+module+SysPara.pathSep);
			}
			
			return 0;

		}
		catch (Exception err) {
			// The message text "exceeds its maximum permitted" is turned into a size error, and
			// any other exception is rethrown unchanged.
			logger.error("fileupload err "+err);
			String msg=err.toString();
			if (msg!=null&&msg.indexOf("exceeds its maximum permitted")!=-1) {
				if (ifAjax==1) {
					fresp.setRCode(-1);
					fresp.setXMLerror("文件太大不得超过"+(maxsize/1024)+"k字节");
					return 0;
				}
				else
				throw new Exception("文件太大不得超过"+(maxsize/1024)+"k字节");
			}
			else
			throw err;
		}
		
	}


}
