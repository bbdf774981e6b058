/*
 * Parses an XML configuration file into a DOM document and finds one "query" element whose id
 * child text equals a requested id. When SysPara.queryConfigCache is on, documents are kept per
 * URI in a static map. Read helpers turn that element's children into trimmed strings, typed
 * values and lists of condition, field, forward and group_by objects, each built once per
 * instance. Separate begin/fetch/end cursors walk configs or conditions, query ids and fields. Row
 * methods treat every element with a given tag as a row keyed by an id child, and two save methods
 * write the document back with a backup.
 */
package com.valbetro.qo.util;

import com.valbetro.util.ComUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class QueryConfig implements Serializable {
	/**
	 * Static map from the URI string to its parsed Document, shared by every instance. Because the
	 * same Document object is handed out, DOM edits made through one QueryConfig (setValue, addRow
	 * and the like) are seen by every other instance loaded from that URI until reload() swaps the
	 * map.
	 */
	static HashMap documentCache = new HashMap();
	/**
	 * The element matched by the id-taking constructors. It stays null for the URI-only and
	 * Document-only constructors, so only the id-matching constructors prepare an instance for the
	 * query-level getters; getCurrentRow is the one that checks for null.
	 */
	private Element queryElement = null;
	/**
	 * Cursor state shared by beginGetConfig and beginGetCondition. getFieldCnt also overwrites
	 * fieldNodes and getQueryIds rewinds fdCurPos, so neither should be called while one of these
	 * cursors is open.
	 */
	private NodeList fieldNodes = null;
	private int fdLength;
	private int fdCurPos;
	Document doc = null;
	/**
	 * Element most recently returned by fetchOneConfig or fetchOneCondition; getConfigValue,
	 * getConditionCode and getConditionValue read from it.
	 */
	private Element fdElement = null;
	private int queryidcnt = 0;
	private String queryId = null;
	private String uri = null;
	String tagName;
	String tagIDName;
	private NodeList conditionNodes = null;
	/**
	 * Lazily built lists: each getter fills its list on the first call and returns the same
	 * ArrayList afterwards, so a caller that mutates a returned list changes what later calls see.
	 */
	ArrayList allQueryids = null;
	ArrayList allFields = null;
	ArrayList allConditions = null;
	ArrayList allForwards = null;
	ArrayList allGroupbys = null;
	/**
	 * Per-tag cache for getConfigs, keyed by the tag string.
	 */
	HashMap configHP = new HashMap();
	
	static Logger logger = Logger.getLogger(QueryConfig.class.getName());
	
	public QueryConfig() 
		throws Exception
	{
	}
	/**
	 * Replacing the map makes later constructors reparse their files; instances already built keep
	 * the Document they hold.
	 */
	public static void reload() {
		documentCache = new HashMap();
		
	}
	/**
	 * creates a document builder factory that does not resolve external entities
	 */
	private static DocumentBuilderFactory newSafeFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// If the parser rejects either feature, the factory is still returned with its default
		// settings.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}catch (ParserConfigurationException e){
			logger.debug("parser does not support disabling external entities: " + e.getMessage());
		}
		return dbf;
	}
	/**
	 * Uses the caller's document as is, without touching documentCache. The match loop visits
	 * every element named tag anywhere under the root. It skips any element that does not hold
	 * exactly one descendant named taid. When several elements carry the same id the last one
	 * wins, because the loop never breaks.
	 */
	public QueryConfig(String queryId_, String  tag, String taid, Document doc_)
		throws Exception 
	{
		queryId = queryId_;
		tagName = tag;
		tagIDName = taid;
		doc = doc_;
		if( doc == null ){
			throw new QueryConfigException("Documentbuilder error! doc null queryId_=" + queryId_);
		}
		NodeList nl = null;
		nl = doc.getDocumentElement().getElementsByTagName(tagName);
		for( int i=0; i<nl.getLength(); i++) { // for each query node
			Element el = (Element) nl.item(i);
			// getElementsByTagName searches all descendants, so an id element nested deeper inside
			// the query still counts, and a query with two such elements is skipped.
			NodeList fl = el.getElementsByTagName(tagIDName);
			if( fl.getLength() == 1) {
				Element ele = (Element) fl.item(0);
				// The id element's first child must be a text node: an empty id element yields
				// null and the next line throws NullPointerException, while an element or comment
				// as first child throws ClassCastException.
				Text txt = (Text) ele.getFirstChild();
				String idv = txt.getNodeValue();
				if( queryId_.equals(idv) ) {
					queryElement = el;
				}
			}
		}
		if( queryElement == null) {
			throw new QueryConfigException("get " + tagIDName + " " + queryId_ + " 's config error!");
		}
	}
	/**
	 * The cache is read only when SysPara.queryConfigCache is true; on a miss the file is parsed
	 * and stored under the same key. Parse failures are wrapped in QueryConfigException. An id
	 * that matches no query element raises a plain Exception here, which a handler catching only
	 * QueryConfigException will not catch.
	 */
	public QueryConfig(String queryId_, String tag, String taid, String uri_) 
		throws Exception 
	{
		DocumentBuilderFactory dbf = newSafeFactory();
		queryId = queryId_;
		tagName = tag;
		tagIDName = taid;
		uri = uri_;
		if( SysPara.queryConfigCache )
			doc = (Document )documentCache.get(uri_);
		if( doc == null ) {
			try {
				doc = dbf.newDocumentBuilder().parse(uri_);
				if( doc != null && SysPara.queryConfigCache ){
					documentCache.put(uri_, doc);
				}
			}catch (Exception e){
				logger.debug("doc=" + doc + " new config queryid=" + queryId_  + " tag=" + tag + " tagidn=" + taid + " uri=" + uri_ + " querycache=" + SysPara.queryConfigCache);
				throw new QueryConfigException("Documentbuilder error! 3 " + uri_ + " |" + e.getMessage());
			}
		}
		if( doc == null ){
			throw new QueryConfigException("Documentbuilder error! doc null uri=" + uri_);
		}
		NodeList nl = null;
		nl = doc.getDocumentElement().getElementsByTagName(tagName);
		for( int i=0; i<nl.getLength(); i++) { // for each query node
			Element el = (Element) nl.item(i);
			NodeList fl = el.getElementsByTagName(tagIDName);
			if( fl.getLength() == 1) {
				Element ele = (Element) fl.item(0);
				Text txt = (Text) ele.getFirstChild();
				String idv = txt.getNodeValue();
				if( queryId_.equals(idv) ) {
					queryElement = el;
				}
			}
		}
		if( queryElement == null) {
			throw new Exception("get " + tagIDName + "[" + queryId_ + "]'s config error!");
		}
	}
	

	/**
	 * The uri_ argument still goes to DocumentBuilder.parse(String), which reads it as a URI in
	 * both branches; the flag only decides whether the cache may supply the document. This
	 * constructor leaves tagName and tagIDName null, and getAllRows() reads tagName.
	 */
	public QueryConfig(String queryId_, String  tag, String taid, String uri_, boolean isFromString) 
		throws Exception 
	{
		DocumentBuilderFactory dbf = newSafeFactory();
		Document doc1 = null;
		queryId = queryId_;
		uri = uri_;
		if( isFromString ) // always parse anew, bypassing the cache
		{
			try {
				doc1 = dbf.newDocumentBuilder().parse(uri_);
			}catch (Exception e){
				throw new QueryConfigException("Documentbuilder error! 4 " + uri_ + " |" + e.getMessage());
			}
		}
		
		else {
			if( SysPara.queryConfigCache )
				doc = (Document )documentCache.get(uri_);
			if( doc == null ) {
				try {
					doc1 = dbf.newDocumentBuilder().parse(uri_);
				}catch (Exception e){
					throw new Exception("Documentbuilder error 2! " + uri_ + " |" + e.getMessage());
				}
			}
			
		}
		// A freshly parsed document replaces any cached one for the key, so a forced reparse also
		// changes what later constructors receive. Instances built earlier keep the old object.
		if( doc1 != null ) { // freshly parsed document
			if( SysPara.queryConfigCache )
				documentCache.put(uri_, doc1);
			doc = doc1;
		}
		if( doc == null ){
			throw new QueryConfigException("Documentbuilder error 6! " + uri_);
		}
		NodeList nl = null;
		nl = doc.getDocumentElement().getElementsByTagName(tag);
		for( int i=0; i<nl.getLength(); i++) { // for each query node
			Element el = (Element) nl.item(i);
			NodeList fl = el.getElementsByTagName(taid);
			if( fl.getLength() == 1) {
				Element ele = (Element) fl.item(0);
				Text txt = (Text) ele.getFirstChild();
				String idv = txt.getNodeValue();
				if( queryId_.equals(idv) ) {
					queryElement = el;
				}
			}
		}
		if( queryElement == null) {
			
			logger.error("get " + taid + queryId_ + "'s config error!");
			throw new QueryConfigException("get " + taid + queryId_ + "'s config error!");
		}
	}
	/**
	 * Always parses anew and never reads or fills the cache. Each id found is stored under the
	 * decimal index of its element in document order, so skipped elements leave gaps: three query
	 * elements where the second lacks an id give keys "0" and "2".
	 */
	public static HashMap getAllIds(String  tag, String taid, String uri_) 
		throws Exception 
	{
		HashMap m = new HashMap();
		Document doc1 = null;
			try {
				DocumentBuilderFactory dbf = newSafeFactory();
				doc1 = dbf.newDocumentBuilder().parse(uri_);
			}catch (Exception e){
				throw new QueryConfigException("Documentbuilder error! 5 " + uri_ + " |" + e.getMessage());
			}
		
		if( doc1 == null ){
			throw new QueryConfigException("Documentbuilder error! doc null uri=" + uri_);
		}
		NodeList nl = null;
		nl = doc1.getDocumentElement().getElementsByTagName(tag);
		for( int i=0; i<nl.getLength(); i++) { // for each query node
			Element el = (Element) nl.item(i);
			NodeList fl = el.getElementsByTagName(taid);
			if( fl.getLength() == 1) {
				Element ele = (Element) fl.item(0);
				Text txt = (Text) ele.getFirstChild();
				String idv = txt.getNodeValue();
				m.put(String.valueOf(i), idv);
			}
		}
		
		return m;
	}
	public String getQueryString()
		throws Exception
	{
		
		return getValue("statement");
	}
	/**
	 * Returns a single space when there is no order_by, so callers can append the result
	 * unconditionally; an order_by of "a desc" gives " order by a desc".
	 */
	public String getOrderByString()
		throws Exception
	{
		String order = getValue("order_by");
		if( order == null ) return " ";
		return " order by " + getValue("order_by");
	}
	
	/**
	 * Defaults to "auto" when the style element is absent or has no text.
	 */
	public String getStyle()
	throws Exception
	{
		String s = getValue("style");
		if( s == null) return "auto";
		return getValue("style");
	}
	public String getAckJsp()
		throws Exception
	{
		return getValue("ackjsp");
	}
	public String getTopJsp()
	throws Exception
	{
		return getValue("topjsp");
	}
	/**
	 * Also leaves fieldNodes pointing at the field list, which replaces whatever an open config or
	 * condition cursor was walking.
	 */
	public int getFieldCnt()
		throws Exception
	{
		fieldNodes = queryElement.getElementsByTagName("field");
		return fieldNodes.getLength();
	}
	/**
	 * Works for any child tag name. The cursor length is fixed here, and the call order is begin,
	 * then fetch until null with getConfigValue after each fetch, then end.
	 */
	public String beginGetConfig(String nodetag) 
	throws Exception
	{
		fieldNodes = queryElement.getElementsByTagName(nodetag);
		fdLength = fieldNodes.getLength();
		fdCurPos = 0;
		return "ok";
	}
	public String fetchOneConfig()
	{
		// Returns null once every node counted at begin time has been fetched; "ok" otherwise.
		if( fdCurPos >= fdLength) return null;
		fdElement = (Element) fieldNodes.item(fdCurPos);
		fdCurPos++;
		return "ok";
	}
	/**
	 * Needs a prior successful fetchOneConfig or fetchOneCondition, since fdElement is null before
	 * that. It returns the raw untrimmed text only when exactly one descendant has the name; zero
	 * or several matches give null.
	 */
	public String getConfigValue(String name) {
		NodeList fl = fdElement.getElementsByTagName(name);
		Element ele = null;
		Text txt;
		if( fl.getLength() == 1) {
			ele = (Element) fl.item(0);
			if( ele == null ) return null;
			txt = (Text) ele.getFirstChild();
			if( txt == null) return null;
			return (txt.getNodeValue());
		}
		else return null;
	}
	public void endGetConfig()
	{
		fieldNodes = null;
		fdLength = 0;
		fdCurPos = 0;
		fdElement = null;
	}
	/**
	 * Each matching element becomes a map from its child element names to their full text content,
	 * including the text of nested elements. A repeated child name overwrites the earlier one.
	 * Elements with no element children add nothing, so the list can be shorter than the number of
	 * matches.
	 */
	public ArrayList getConfigs(String tag) 
		throws Exception
	{
		ArrayList a = (ArrayList) configHP.get(tag);
		if( a == null ){
			a = new ArrayList();
			// The empty list is cached before filling, so it is the same object later calls
			// return.
			configHP.put(tag, a);
			NodeList nl = queryElement.getElementsByTagName(tag);
			int length = nl.getLength();
			for (int i = 0; i < length; i++) {
				Element c = (Element)nl.item(i);
				c.getNodeName();
				NodeList nchilds = c.getChildNodes();
				HashMap h = null;
				if(nchilds==null || nchilds.getLength() <=0) continue;
				h = null;
				for (int j = 0; j < nchilds.getLength(); j++) {
					Node cixml = nchilds.item(j);
					// Whitespace text, comments and other non-element children are ignored.
					if(cixml.getNodeType() != Node.ELEMENT_NODE) continue;
					if(h == null) {h = new HashMap();}
					h.put(cixml.getNodeName(), cixml.getTextContent());
				}
				if (h != null) {
					a.add(h);
				}

			}

			return a;
		}
		else return a;
	}
	/**
	 * Builds one Condition per condition element in document order and keeps the list for later
	 * calls. Missing children leave the matching fields null.
	 */
	public ArrayList getConditions()
	throws Exception
	{
		if( allConditions != null ) return allConditions;
		allConditions = new ArrayList();
		NodeList conds = queryElement.getElementsByTagName("condition");
		int length = conds.getLength();
		for (int i = 0; i < length; i++) {
			Element ele = (Element)conds.item(i);
			Condition c = new Condition();
			c.code = getConfigValueByName(ele, "code");
			// expr goes through toOperator, so "le" is stored as "<=" while other values pass
			// through unchanged.
			c.expr = toOperator(ele.getElementsByTagName("expr"));
			c.type = getConfigValueByName(ele, "type");
			c.id = getConfigValueByName(ele, "id");
			c.statementCode = getConfigValueByName(ele, "statement_code");
			c.joinTable = getConfigValueByName(ele, "join_table");
			c.joinCode = getConfigValueByName(ele, "join_code");
			// up to 20 alternative (OR) groups per condition
			for(int j=0; j< 20; j++) {
				// Index 0 reads the unsuffixed tags; every later index reads tags ending in "_"
				// plus the index. For example, or_code_3 is stored in orValues under the key
				// "or_code_3". Absent tags add no key, so orValues holds only what the file
				// defines.
				if( j == 0) {
					String oi = getConfigValueByName(ele, "or_id");
					String oc = getConfigValueByName(ele, "or_code");
					String ov = getConfigValueByName(ele, "or_expr"); // = < > le ge lt
					String ot = getConfigValueByName(ele, "or_type");
					String ojt = getConfigValueByName(ele, "or_join_table");
					String ojc = getConfigValueByName(ele, "or_join_code");
					String ostc = getConfigValueByName(ele, "or_statement_code");
					if( oc != null) c.orValues.put("or_code", oc);
					if( oi != null) c.orValues.put("or_id", oi);
					if( ov != null) c.orValues.put("or_expr", ov);
					if( ot != null) c.orValues.put("or_type", ot);
					if( ojt != null) c.orValues.put("or_join_table", ojt);
					if( ojc != null) c.orValues.put("or_join_code", ojc);
					if( ostc != null) c.orValues.put("or_statement_code", ostc);
				}
				else {
				String oi = getConfigValueByName(ele, "or_id_" + j);
				String ot = getConfigValueByName(ele, "or_type_" + j);
				String ov = getConfigValueByName(ele, "or_expr_" + j); // = < > le ge lt
				String oc = getConfigValueByName(ele, "or_code_" + j);
				String ojt = getConfigValueByName(ele, "or_join_table_" + j);
				String ojc = getConfigValueByName(ele, "or_join_code_" + j);
				String ostc = getConfigValueByName(ele, "or_statement_code_" + j);
				if( oc != null) c.orValues.put("or_code_" + j, oc);
				if( oi != null) c.orValues.put("or_id_" + j, oi);
				if( ov != null) c.orValues.put("or_expr_" + j, ov);
				if( ot != null) c.orValues.put("or_type_" + j, ot);
				if( ojt != null) c.orValues.put("or_join_table_" + j, ojt);
				if( ojc != null) c.orValues.put("or_join_code_" + j, ojc);
				if( ostc != null) c.orValues.put("or_statement_code_" + j, ostc);

				}
			}
			// the statement builders read a condition through the DbConfigBean slots
			c.ip = c.code; c.port = c.expr; c.database = c.id; c.user = c.type;
			c.password = c.statementCode; c.dbType = c.joinTable; c.dbPath = c.joinCode;
			allConditions.add(c);
		}
		return allConditions;
	}

	/**
	 * Same lookup as getConfigValue but on a given element. The text is returned untrimmed, and
	 * null comes back when the name matches zero or several descendants or the match has no first
	 * child.
	 */
	public String getConfigValueByName(Element ele, String name) {
		NodeList fl = ele.getElementsByTagName(name);
		Element ele1 = null;
		Text txt;
		if( fl.getLength() == 1) {
			ele1 = (Element) fl.item(0);
			if( ele1 == null ) return null;
			txt = (Text) ele1.getFirstChild();
			if( txt == null) return null;
			return (txt.getNodeValue());
		}
		else return null;
	}

	/**
	 * One QueryConfigForward per forward element, read once and kept in allForwards.
	 */
	public ArrayList getForwards()
	throws Exception
	{
		if( allForwards != null) return allForwards;
		allForwards = new ArrayList();
		NodeList conds = queryElement.getElementsByTagName("forward");
		int length = conds.getLength();
		for (int i = 0; i < length; i++) {
			Element ele = (Element)conds.item(i);
			QueryConfigForward c = new QueryConfigForward();
			
			c.code = getConfigValueByName(ele, "code");
			c.ack = getConfigValueByName(ele, "ack");
			c.fid = getConfigValueByName(ele, "fid");
			c.ackErr = getConfigValueByName(ele, "ackErr");
			
			allForwards.add(c);
		}
		return allForwards;
	}
	
	/**
	 * The local fieldNodes shadows the cursor field, so building this list does not disturb an
	 * open config or condition cursor.
	 */
	public ArrayList getFields()
	throws Exception
	{
		if( allFields != null) return allFields;
		allFields = new ArrayList();
		NodeList fieldNodes = queryElement.getElementsByTagName("field");
		int length = fieldNodes.getLength();
		for (int i = 0; i < length; i++) {
			Element ele = (Element)fieldNodes.item(i);
			QueryConfigField field = new QueryConfigField();
			
			field.code = getConfigValueByName(ele, "code");
			field.width = getConfigValueByName(ele, "width");
			field.name = getConfigValueByName(ele, "name");
			field.tab = getConfigValueByName(ele, "tab");
			field.indexField = getConfigValueByName(ele, "indexField");
			field.mtype = getConfigValueByName(ele, "mtype");
			field.display = getConfigValueByName(ele, "display");
			field.isseq = getConfigValueByName(ele, "isseq");
			field.id = getConfigValueByName(ele, "id");
			field.type = getConfigValueByName(ele, "type");
			field.compute = getConfigValueByName(ele, "compute");
			field.role = getConfigValueByName(ele, "role");
			field.nformat = getConfigValueByName(ele, "nformat");
			field.aquery_idx = getConfigValueByName(ele, "aquery_idx");
			field.max = getConfigValueByName(ele, "max");
			field.min = getConfigValueByName(ele, "min");
			field.maxLen = getConfigValueByName(ele, "maxLen");
			allFields.add(field);
		}
		
		return allFields;
	}
	/**
	 * One GroupBy per group_by element; tags that are absent stay null in both the named fields
	 * and the copied slots.
	 */
	public ArrayList getGroupbys()
	throws Exception
	{
		if( allGroupbys != null) return allGroupbys;
		allGroupbys = new ArrayList();
		NodeList conds = queryElement.getElementsByTagName("group_by");
		int length = conds.getLength();
		for (int i = 0; i < length; i++) {
			Element ele = (Element)conds.item(i);
			GroupBy c = new GroupBy();
			c.joinTable = getConfigValueByName(ele, "join_table");
			c.joinCode = getConfigValueByName(ele, "join_code");
			c.code = getConfigValueByName(ele, "code");
			c.statementCode = getConfigValueByName(ele, "statement_code");
			c.tabfield = getConfigValueByName(ele, "tabfield");
			// StatementBuilderForA reads a group_by through the StringRecord slots
			c.name = c.code; c.value = c.statementCode; c.type = c.joinTable; c.label = c.joinCode; c.remark = c.tabfield;
			allGroupbys.add(c);
		}
		return allGroupbys;
	}
	/**
	 * Unlike beginGetConfig, this throws when the query has no condition element. It shares
	 * fieldNodes, fdLength and fdCurPos with that cursor, so the two cannot be open at the same
	 * time.
	 */
	public String beginGetCondition() throws QueryConfigException
	{
		fieldNodes = queryElement.getElementsByTagName("condition");
		if( fieldNodes.getLength() < 1) throw new QueryConfigException("get query config condition error!");
		fdLength = fieldNodes.getLength();
		fdCurPos = 0;
		return "ok";
	}
	public String fetchOneCondition()
	{
		if( fdCurPos >= fdLength) return null;
		fdElement = (Element) fieldNodes.item(fdCurPos);
		fdCurPos++;
		return "ok";
	}
	/**
	 * Has no null checks: an empty code element makes getNodeValue throw NullPointerException.
	 * Zero or several code elements give null.
	 */
	public String getConditionCode()
	{
		Element ele = null;
		NodeList nl = fdElement.getElementsByTagName("code");
		Text txt;
		if( nl.getLength() == 1) {
			ele = (Element) nl.item(0);
			txt = (Text) ele.getFirstChild();
			return (txt.getNodeValue());
		}
		else return null;
	}
	/**
	 * Same rules as getConfigValue applied to the current condition, with empty elements giving
	 * null.
	 */
	public String getConditionValue(String name)
	{
		Element ele = null;
		NodeList nl = fdElement.getElementsByTagName(name);
		Text txt;
		if( nl==null ) return null;
		if( nl.getLength() == 1) {
			ele = (Element) nl.item(0);
			if( ele == null ) return null;
			txt = (Text) ele.getFirstChild();
			if( txt == null) return null;
			return (txt.getNodeValue());

		}
		else return null;
	}

	/**
	 * Compares the trimmed text against le, ge, lt, gt and add, giving "<=", ">=", "<", ">" and an
	 * empty string. Any other text is returned untrimmed, so " = " stays " = ". The result is null
	 * unless exactly one expr element exists.
	 */
	private String toOperator(NodeList nl) {
		if( nl.getLength() == 1) {
			Element ele = (Element) nl.item(0);
			Text txt = (Text) ele.getFirstChild();
			if( txt.getNodeValue().trim().equals("le")) return "<=";
			if( txt.getNodeValue().trim().equals("ge")) return ">=";
			if( txt.getNodeValue().trim().equals("lt")) return "<";
			if( txt.getNodeValue().trim().equals("gt")) return ">";
			if( txt.getNodeValue().trim().equals("add")) return "";
			return (txt.getNodeValue());
		}
		else return null;
	}
	public void endGetCondition()
	{
		fieldNodes = null;
		fdLength = 0;
		fdCurPos = 0;
		fdElement = null;
	}
	/**
	 * Cursor over getQueryIds (this query's id, then each aid), with its own state.
	 */
	private int qidCurPos = 0;
	/**
	 * These two fields are independent of the config and condition cursor, so query ids can be
	 * walked while such a cursor is open.
	 */
	private String curQueryId = null;
	public String beginGetQueryId() throws Exception
	{
		// Builds the id list on first use; later calls reuse it.
		getQueryIds();
		qidCurPos = 0;
		curQueryId = null;
		return "ok";
	}
	public String fetchOneQueryId()
	{
		// Null before beginGetQueryId or after the last id; getQueryId then still returns the last
		// id fetched until endGetQueryId clears it.
		if( allQueryids == null || qidCurPos >= allQueryids.size()) return null;
		curQueryId = (String) allQueryids.get(qidCurPos);
		qidCurPos++;
		return "ok";
	}
	public String getQueryId()
	{
		return curQueryId;
	}
	public void endGetQueryId()
	{
		qidCurPos = 0;
		curQueryId = null;
	}
	/**
	 * Cursor over the field elements, with its own state (open beside a condition cursor).
	 */
	private NodeList fieldCurNodes = null;
	/**
	 * This state is separate from fieldNodes and fdCurPos, so a field walk can run while a
	 * condition cursor is open.
	 */
	private int fieldCurPos = 0;
	private Element fieldCurElement = null;
	public String beginGetField()
	{
		// Takes the live list of field descendants; fetchOneField checks its length at every step
		// rather than once.
		fieldCurNodes = queryElement.getElementsByTagName("field");
		fieldCurPos = 0;
		fieldCurElement = null;
		return "ok";
	}
	public String fetchOneField()
	{
		if( fieldCurNodes == null || fieldCurPos >= fieldCurNodes.getLength()) return null;
		fieldCurElement = (Element) fieldCurNodes.item(fieldCurPos);
		fieldCurPos++;
		return "ok";
	}
	public String getFieldValue(String name)
	{
		// Needs a prior successful fetchOneField; before that fieldCurElement is null and
		// getElementsByTagName throws.
		return getConfigValueByName(fieldCurElement, name);
	}
	public String getFieldCode()
	{
		return getFieldValue("code");
	}
	public String getFieldName()
	{
		return getFieldValue("name");
	}
	public String getFieldWidth()
	{
		return getFieldValue("width");
	}
	public String getFieldTab()
	{
		return getFieldValue("tab");
	}
	public void endGetField()
	{
		fieldCurNodes = null;
		fieldCurPos = 0;
		fieldCurElement = null;
	}
	/**
	 * The first entry is always this query's own id, followed by the text of each aid element in
	 * document order. For example, id "9988" with aids "a1" and "a2" gives ["9988", "a1", "a2"].
	 * The list is built once. The loop uses fdCurPos as its index and leaves it at the aid count,
	 * so a config or condition cursor open at the time loses its position.
	 */
	public ArrayList getQueryIds()
		throws Exception
	{
		if( allQueryids != null) return allQueryids;
		allQueryids = new ArrayList();
		allQueryids.add(queryId);
		NodeList aidNodes = queryElement.getElementsByTagName("aid");
		int length = aidNodes.getLength();
		if( length==0) return allQueryids;
		fdCurPos = 0;
		logger.debug("getQueryIds fdLength " + length);
		for (int i = 0; i < length; i++) {
			Element ele = (Element)aidNodes.item(fdCurPos);
			Text txt = (Text) ele.getFirstChild();
			logger.debug("getQueryIds " + " t.getNodeValue() " + txt.getNodeValue());
			allQueryids.add( txt.getNodeValue());
			fdCurPos++;
		}
		return allQueryids;
	}
	public Document getDoc() {
		return doc;
	}
	/**
	 * Returns the trimmed text only when the exact name matches exactly one descendant. Whenever
	 * that lookup gives zero or several elements, the result is null whatever the lower- and
	 * upper-case lookups find. Two elements with the same name therefore read as absent.
	 */
	public String getValue( String name) 
		throws Exception
	{
		
		NodeList fl = queryElement.getElementsByTagName(name);
		if( fl.getLength() != 1) {
			fl = queryElement.getElementsByTagName(name.toLowerCase());
			if( fl.getLength() != 1){
				fl = queryElement.getElementsByTagName(name.toUpperCase());
				if( fl.getLength() != 1) {return null;}
				return null;
			}
			return null;
		}
		Element ele = null;
		Text txt;
		if( fl.getLength() == 1) {
			ele = (Element) fl.item(0);
			if( ele == null) return null;
			txt = (Text) ele.getFirstChild();
			if( txt == null || txt.getNodeValue()==null ) return null;
			return (txt.getNodeValue()).trim();
		}
		else return null;
	}
	
	/**
	 * An absent or blank value falls back to the default, so "  42 " gives 42 and "" gives
	 * defaultValue. Text that is not a number throws NumberFormatException.
	 */
	public long getLongValue( String name, long defaultValue) 
	throws Exception
	{
		String sv = getValue(name);
		if( sv == null) sv = String.valueOf(defaultValue);
		sv = sv.trim();
		if( ((sv)).length() == 0 ) sv = String.valueOf(defaultValue);
		return Long.valueOf(sv).longValue();
	}
	/**
	 * Same fallback as getLongValue, parsed with Integer.valueOf, so values outside the int range
	 * throw NumberFormatException.
	 */
	public int getIntValue( String name, int defaultValue) 
	throws Exception
	{
		String sv = getValue(name);
		if( sv == null) sv = String.valueOf(defaultValue);
		sv = sv.trim();
		if( ((sv)).length() == 0 ) sv = String.valueOf(defaultValue);
		return Integer.valueOf(sv).intValue();
	}
	/**
	 * Boolean.valueOf accepts only "true" in any case; "yes" or "1" give false rather than the
	 * default.
	 */
	public boolean getBoolValue( String name, boolean defaultValue) 
	throws Exception
	{
		String sv = getValue(name);
		if( sv== null) sv = String.valueOf(defaultValue);
		sv = sv.trim();
		if( ((sv)).length() == 0 ) sv = String.valueOf(defaultValue);
		return Boolean.valueOf(sv).booleanValue();
	}
	/**
	 * Tries the exact name, then lower case, then upper case, and throws if none yields exactly
	 * one element. removeChild is called on queryElement, so the found element must be a direct
	 * child; a deeper match raises a DOM NOT_FOUND_ERR.
	 */
	public int removeValue( String name) 
		throws Exception
	{
		
		NodeList fl = queryElement.getElementsByTagName(name);
		if( fl.getLength() != 1) {
			fl = queryElement.getElementsByTagName(name.toLowerCase());
			if( fl.getLength() != 1){
				fl = queryElement.getElementsByTagName(name.toUpperCase());
				if( fl.getLength() != 1) {throw new Exception("could not find node by name " + name);}
			}
		}
		Element ele = null;
		if( fl.getLength() == 1) {
			ele = (Element) fl.item(0);
			queryElement.removeChild(ele);
			return 0;
		}
		return 0;
	}
	/**
	 * Appends without checking for an existing element of the same name. A second element makes
	 * getValue return null for that name, because the exact-name lookup then finds two.
	 */
	public int addValue( String name, String value) 
		throws Exception
	{
		Element e = doc.createElement(name);
		e.appendChild(doc.createTextNode(value));
		queryElement.appendChild(e);
		return 0;
	}
	/**
	 * Only a single exact-name match is edited in place. Every other case appends a new element
	 * through addValue, even when the lower- or upper-case lookup finds exactly one.
	 */
	public int setValue( String name, String value) 
		throws Exception
	{
		
		NodeList fl = queryElement.getElementsByTagName(name);
		if( fl.getLength() != 1) {
			fl = queryElement.getElementsByTagName(name.toLowerCase());
			if( fl.getLength() != 1){
				fl = queryElement.getElementsByTagName(name.toUpperCase());
				if( fl.getLength() != 1) {
					return addValue(name, value);
				}
				return addValue(name, value);
			}
			return addValue(name, value);
		}
		Element ele = null;
		Text txt;
		if( fl.getLength() == 1) {
			ele = (Element) fl.item(0);
			if( ele == null) {
				removeValue(name);
				return addValue( name, value);
			}
			// An element with no content is replaced by remove plus add, which moves it to the end
			// of the query element.
			txt = (Text) ele.getFirstChild();
			if( txt == null ) {
				removeValue(name);
				return addValue(name, value);
			}
			// Replaces only the first child's text; a first child that is not a Text node throws
			// ClassCastException.
			txt.setNodeValue(value);
			return 0;
		}
		throw new Exception("duplicated " + name + "exists!");
	}
	public void saveToFile(String file)
		throws Exception
	{
		// Serializes the whole document, so every other query held in the same file is rewritten
		// too.
		Source source = new DOMSource(getDoc());
		String f = DateHelper.getCurDateLongestString();
		// Backups go to a tmp folder under SysPara.baseRealParentPath. For a file named 9988.xml
		// the copy becomes tmp/9988.xml. + the DateHelper string + .bak, so each save leaves its
		// own backup.
		String bakPrefix = SysPara.baseRealParentPath + "tmp" + SysPara.pathSep;
		File a2 = new File(file);
		logger.debug("savetofile bakpatch=" + bakPrefix + " sep=" + SysPara.pathSep);
		// The copy is made before the file is opened for writing, so the catch block below can
		// restore it if the transform fails part-way.
		ComUtil.copyFile(file, bakPrefix+a2.getName()+ "." + f + ".bak");
		try {
			Result result = new StreamResult(new File(file));
	        Transformer t = TransformerFactory.newInstance().newTransformer();

	        Properties properties = t.getOutputProperties();
	        // Output is declared and encoded as gb2312 with indentation; characters outside that
	        // charset depend on the transformer's handling.
	        properties.setProperty(OutputKeys.ENCODING, "gb2312");
	        properties.setProperty(OutputKeys.VERSION, "1.0");

	       
	        t.setOutputProperties(properties);
	        t.setOutputProperty(OutputKeys.INDENT, "yes");
	       
			t.transform(source, result);
		}catch(Exception e){
			ComUtil.copyFile(bakPrefix+a2.getName()+ "." + f + ".bak", file);
			throw e;
		}
	}
	/**
	 * The written file holds only the wrapper element named ext around this one query, not the
	 * rest of the document. Unlike saveToFile, no indentation is requested.
	 */
	public void saveNLToFile(String ext, String file)
		throws Exception
	{
		// A copy of the query element goes into the new wrapper, so doc (shared through the cache)
		// keeps it.
		Element e = doc.createElement(ext);
		e.appendChild(queryElement.cloneNode(true));
		Source source = new DOMSource(e);
		String f = DateHelper.getCurDateLongestString();
		String bakPrefix = SysPara.baseRealParentPath + "tmp" + SysPara.pathSep;
		File a2 = new File(file);
		// Same backup naming as saveToFile, so both methods write backups into the same folder
		// under the same naming scheme.
		ComUtil.copyFile(file, bakPrefix+a2.getName()+ "." + f + ".bak");
		try {
			Result result = new StreamResult(new File(file));
	        Transformer t = TransformerFactory.newInstance().newTransformer();
	        Properties properties = t.getOutputProperties();
	        properties.setProperty(OutputKeys.ENCODING, "gb2312");
	        properties.setProperty(OutputKeys.VERSION, "1.0");
	        t.setOutputProperties(properties);
			t.transform(source, result);
		}catch(Exception ex){
			// restore the backup on failure
			ComUtil.copyFile(bakPrefix+a2.getName()+ "." + f + ".bak", file);
			throw ex;
		}

	}
	public String getURI() {
		return uri;
	}
	/**
	 * Loads and caches the document but matches no query, so queryElement stays null. Only the
	 * document-level row methods and getDoc are usable on such an instance.
	 */
	public QueryConfig(String uri_) 
	throws Exception 
{
	DocumentBuilderFactory dbf = newSafeFactory();
	uri = uri_;
	if( SysPara.queryConfigCache )
		doc = (Document )documentCache.get(uri_);
	if( doc==null) {
		try {
			doc = dbf.newDocumentBuilder().parse(uri_);
			if( doc != null && SysPara.queryConfigCache){
				documentCache.put(uri_, doc);
			}
		}catch (Exception e){
			throw new QueryConfigException("Documentbuilder error 1! " + uri_ + " |" + e.getMessage());
		}
	}
	if( doc == null ){
		throw new QueryConfigException("Documentbuilder error! doc null uri=" + uri_);
	}
}
	/**
	 * Keeps the given document with no caching and no query lookup; uri is still null here, so the
	 * error message shows "null".
	 */
	public QueryConfig(Document docm) 
	throws Exception 
	{
		doc = docm;
		if( doc == null ){
			throw new QueryConfigException("Document error! doc null uri=" + uri);
		}
	}
	/**
	 * get all ids of specific rows
	 * @param tag
	 * @param idname
	 * @return
	 */
	public ArrayList getAllRowIds(String tag, String idname) {
		// Collects the text of every direct child named idname, from each tag element in document
		// order. A child counts only when it has exactly one child node, and duplicate ids are all
		// kept. addRow relies on this list to reject an id that is already present.
		ArrayList a = new ArrayList();
		Element ele = doc.getDocumentElement();
		if( ele == null) return a;
		NodeList nl = ele.getElementsByTagName(tag);
		if( nl == null || nl.getLength()==0 ) return a;
		for (int i = 0; i < nl.getLength(); i++) {
			ele = (Element) nl.item(i);
			if( ele == null ) continue;
			NodeList cl = ele.getChildNodes();
			if( cl == null || cl.getLength()==0 ) continue;
			for (int j = 0; j < cl.getLength(); j++) {
				Node n = cl.item(j);
				// Whitespace between elements comes through as "#text" nodes and is skipped here.
				if( n == null || n.getNodeName()==null || (n.getNodeName()).equals("#text") ) continue;
				NodeList cns = n.getChildNodes();
				if(cns == null || cns.getLength() != 1 ) continue;
				Node cn = cns.item(0);
				if( cn == null ) continue;
				if( (n.getNodeName()).equals(idname) && cn.getNodeValue() != null) {
					a.add(cn.getNodeValue());
				}
			}
		}
		return a;
	}
	
	/**
	 * removeSpecificRow
	 * @param qval
	 * @return
	 */
	public int removeSpecificRow(String qval, String tag, String idname) 
	{
		// Finds the last row whose single id descendant matches qval and removes it from the root
		// element. The row must therefore be a direct child of the root, or removeChild raises a
		// DOM exception. The result is 0 whether or not a row was removed.
		Element ele = null;
		int res = 0;
		Text txt;
		Element ele1 = doc.getDocumentElement();
		new HashMap();
		NodeList nl = ele1.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			Element a = (Element) nl.item(i);
			NodeList fl = a.getElementsByTagName(idname);
			if( fl.getLength() == 1) {
				Element ele2 = (Element) fl.item(0);
				txt = (Text) ele2.getFirstChild();
				String idv = txt.getNodeValue();
				if( qval.equals(idv) ) {
					ele = a;
				}
			}
		}
		if( ele != null) {
			ele1.removeChild(ele);
		}
		return res;
	}
	
	/**
	 * get a specific row with a given id  
	 * @param qval
	 * @return
	 */
	public HashMap getSpecificRow(String qval, String tag, String idname) 
	{
		// Returns an empty map when no row matches. A child with one child node maps its name to
		// that node's value. A child with several child nodes adds to a list under its name one
		// map from grandchild names to their single text. For example, <row><id>7</id><item>
		// <k>a</k> </item></row> gives {id=7, item=[{k=a}]}.
		Element ele = null;
		Text txt;
		Element ele1 = doc.getDocumentElement();
		HashMap rt = new HashMap();
		NodeList nl = ele1.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			Element a = (Element) nl.item(i);
			NodeList fl = a.getElementsByTagName(idname);
			if( fl.getLength() == 1) {
				Element ele2 = (Element) fl.item(0);
				txt = (Text) ele2.getFirstChild();
				String idv = txt.getNodeValue();
				if( qval.equals(idv) ) {
					ele = a;
				}
			}
		}
		if( ele == null) {
			return rt;
		}
		nl = ele.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if( (n.getNodeName()).equals("#text") ) continue;
			NodeList cns = n.getChildNodes();
			// A child whose only content is one element with no surrounding whitespace lands here,
			// and its value is null because an element's node value is null.
			if(cns.getLength() == 1 ) {
				Node cn = cns.item(0);
				rt.put(n.getNodeName(), cn.getNodeValue());
			}
			else if(cns.getLength() > 1 ) {
				ArrayList al=null;
				// Repeated names with several child nodes each add one map to the same list, so a
				// list keeps one map per occurrence in document order.
				if( rt.containsKey(n.getNodeName()) ){
					al = (ArrayList ) rt.get(n.getNodeName());
				}
				else {
					al = new ArrayList();
				}
				HashMap md = new HashMap();
				for (int k = 0; k < cns.getLength(); k++) {
					Node cn = cns.item(k);
					if( (cn.getNodeName()).equals("#text") ) continue;
					NodeList cdns = cn.getChildNodes();
					if(cdns.getLength() == 1 ) {
						Node cdn = cdns.item(0);
						md.put(cn.getNodeName(), cdn.getNodeValue());
					}
				}
				al.add(md);
				if( !rt.containsKey(n.getNodeName()) ){
					rt.put(n.getNodeName(), al);
				}
			}
		}
		return rt;
	}

	/**
	 * <b>getCurrentRow</b>
	 * get current row by the configure path, which is single level
	 * @return
	 */
	public HashMap getCurrentRow() 
	{
		// Same flattening as getSpecificRow, applied to the query element matched at construction;
		// empty when there is none.
		HashMap rt = new HashMap();
		if( queryElement == null) return rt;
		NodeList nl = queryElement.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if( (n.getNodeName()).equals("#text") ) continue;
			NodeList cns = n.getChildNodes();
			if(cns.getLength() == 1 ) {
				Node cn = cns.item(0);
				rt.put(n.getNodeName(), cn.getNodeValue());
			}
			else if(cns.getLength() > 1 ) {
				ArrayList al=null;
				if( rt.containsKey(n.getNodeName()) ){
					al = (ArrayList ) rt.get(n.getNodeName());
				}
				else {
					al = new ArrayList();
				}
				HashMap md = new HashMap();
				for (int k = 0; k < cns.getLength(); k++) {
					Node cn = cns.item(k);
					if( (cn.getNodeName()).equals("#text") ) continue;
					NodeList cdns = cn.getChildNodes();
					if(cdns.getLength() == 1 ) {
						Node cdn = cdns.item(0);
						md.put(cn.getNodeName(), cdn.getNodeValue());
					}
				}
				al.add(md);
				if( !rt.containsKey(n.getNodeName()) ){
					rt.put(n.getNodeName(), al);
				}
			}
			
		}
		return rt;
}
	/**
	 * get all children , which is two levels
	 * @return
	 */
	public ArrayList getAllRows() {
		// One map per tagName element, in document order. An empty child such as <flag/> has zero
		// child nodes, falls into the else branch and yields flag=[{}]; getAllRows(name) skips it
		// instead.
		ArrayList rt = new ArrayList();
		Element a1;
		Element ele1=doc.getDocumentElement();
		NodeList nl = ele1.getElementsByTagName(tagName);
		for (int i = 0; i < nl.getLength(); i++) {
			a1 = (Element) nl.item(i);
			Element ele = a1;
			NodeList ll = ele.getChildNodes();
			 HashMap rt1 = new HashMap();
			for (int j = 0; j < ll.getLength(); j++) {
				Node n = ll.item(j);
				if( (n.getNodeName()).equals("#text") ) continue;
				NodeList cns = n.getChildNodes();
				if(cns.getLength() == 1 ) {
					Node cn = cns.item(0);
					rt1.put(n.getNodeName(), cn.getNodeValue());
				}
				else {
					ArrayList al = null;
					if( rt1.containsKey(n.getNodeName()) ){
						al = (ArrayList ) rt1.get(n.getNodeName());
					}
					else {
						al = new ArrayList();
					}
					HashMap md = new HashMap();
					for (int k = 0; k < cns.getLength(); k++) {
						Node cn = cns.item(k);
						if( (cn.getNodeName()).equals("#text") ) continue;
						NodeList cdns = cn.getChildNodes();
						if(cdns.getLength() == 1 ) {
							Node cdn = cdns.item(0);
							md.put(cn.getNodeName(), cdn.getNodeValue());
						}
					}
					al.add(md);
					if( !rt1.containsKey(n.getNodeName()) ){
						rt1.put(n.getNodeName(), al);
					}
				}
			}
			rt.add(rt1);
		}
		return rt;
	}
	
	public ArrayList getAllRows(String name) {
		ArrayList rt = new ArrayList();
		Element a1;
		Element ele1=doc.getDocumentElement();
		NodeList nl = ele1.getElementsByTagName(name);
		for (int i = 0; i < nl.getLength(); i++) {
			a1 = (Element) nl.item(i);
			Element ele = a1;
			NodeList ll = ele.getChildNodes();
			 HashMap rt1 = new HashMap();
			for (int j = 0; j < ll.getLength(); j++) {
				Node n = ll.item(j);
				if( (n.getNodeName()).equals("#text") ) continue;
				NodeList cns = n.getChildNodes();
				// Empty children are left out of the row map here rather than mapped to a list
				// holding an empty map.
				if(cns.getLength() == 0 ) {
					continue;
				}
				if(cns.getLength() == 1 ) {
					Node cn = cns.item(0);
					rt1.put(n.getNodeName(), cn.getNodeValue());
				}
				else {
					ArrayList al = null;
					if( rt1.containsKey(n.getNodeName()) ){
						al = (ArrayList ) rt1.get(n.getNodeName());
					}
					else {
						al = new ArrayList();
					}
					HashMap md = new HashMap();
					for (int k = 0; k < cns.getLength(); k++) {
						Node cn = cns.item(k);
						if( (cn.getNodeName()).equals("#text") ) continue;
						NodeList cdns = cn.getChildNodes();
						if(cdns.getLength() == 1 ) {
							Node cdn = cdns.item(0);
							md.put(cn.getNodeName(), cdn.getNodeValue());
						}
					}
					al.add(md);
					if( !rt1.containsKey(n.getNodeName()) ){
						rt1.put(n.getNodeName(), al);
					}
				}
			}
			rt.add(rt1);
		}
		return rt;
	}
	/**
	 * Same three-step name lookup as removeValue, but finding nothing returns 0 quietly. A match
	 * that is not a direct child of ele makes removeChild raise a DOM exception.
	 */
	private int removeChildByName(Element ele, String name) 
		throws Exception
{
		NodeList fl = ele.getElementsByTagName(name);
	if( fl.getLength() != 1) {
		fl = ele.getElementsByTagName(name.toLowerCase());
		if( fl.getLength() != 1){
			fl = ele.getElementsByTagName(name.toUpperCase());
			if( fl.getLength() != 1) {return 0;}
		}
	}
	Element ele1 = null;
	if( fl.getLength() == 1) {
		ele1 = (Element) fl.item(0);
		ele.removeChild(ele1);
	}
	return 0;
}
	private int appendChildWithText(Element ele, String name, String value) 
		throws Exception
{
	// The newline and tab text nodes place the new child on its own indented line when the
	// document is serialized.
	ele.appendChild(doc.createTextNode("\n"));
	ele.appendChild(doc.createTextNode("\t"));
	Element e = doc.createElement(name);
	e.appendChild(doc.createTextNode(value));
	ele.appendChild(e);
	return 1;
}
	/**
	 * Mirrors setValue for an arbitrary row element but appends through appendChildWithText, and
	 * returns 1 on success.
	 */
	private int setChildValue(Element ele, String name, String value) 
		throws Exception
{
	NodeList fl = ele.getElementsByTagName(name);
	Element ele1 = null;
	Text txt;
	if( fl.getLength() != 1) {
		fl = ele.getElementsByTagName(name.toLowerCase());
		if( fl.getLength() != 1){
			fl = ele.getElementsByTagName(name.toUpperCase());
			if( fl.getLength() != 1) {
				return appendChildWithText(ele, name, value);
			}
			return appendChildWithText(ele, name, value);
		}
		return appendChildWithText(ele, name, value);
	}
	if( fl.getLength() == 1) {
		ele1 = (Element) fl.item(0);
		if( ele1 == null) {
			removeChildByName(ele, name);
			return appendChildWithText(ele, name, value);
		}
		txt = (Text) ele1.getFirstChild();
		if( txt == null ) {
			removeChildByName(ele, name);
			return appendChildWithText(ele, name, value);
		}
		txt.setNodeValue(value);
		return 1;
	}
	throw new Exception("duplicated " + name + "exists!");
	
}
	/**
	 * update the string fields of a row
	 * @param qval
	 * @return
	 */
	public int updateStringFieldsInRow(String qval, 
			String tag, String idname, HashMap gs) 
		throws Exception
	{
		// Locates the last tag element whose single idname descendant equals qval, and throws if
		// there is none. Each map entry is then written through setChildValue, which edits an
		// existing child or appends a new one.
		Element ele = null;
		Text txt;
		NodeList nl = doc.getDocumentElement().getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			Element a = (Element) nl.item(i);
			NodeList fl = a.getElementsByTagName(idname);
			if( fl.getLength() == 1) {
				Element ele1 = (Element) fl.item(0);
				txt = (Text) ele1.getFirstChild();
				String idv = txt.getNodeValue();
				if( qval.equals(idv) ) {
					ele = a;
				}
			}
		}
		if( ele == null) {
			throw new Exception("No row id=" + qval + " existed!");
		}
		Object o;
		String k;
		Set key = gs.keySet();
		for (Iterator it = key.iterator(); it.hasNext();) {
			k = (String)(it.next());
			o = gs.get(k);
			// Null values are skipped, and so are values whose class name lacks "String", such as
			// an Integer, which leave the row unchanged.
			if( o == null) continue;
			if (o.getClass().getName().indexOf("String") != -1) {
				 setChildValue(ele, k, (String)o);
		 	}
		}
		
		return 1;
	}
	/**
	 * add a row
	 * @param qval
	 * @return
	 */
	public int addRow(String qval, 
			String tag, String idname, HashMap gs) 
		throws Exception
	{
		// Rejects an id already returned by getAllRowIds, then appends a new row holding only the
		// id element at the end of the root. The rest of the map is written through
		// updateStringFieldsInRow, which picks the last matching row, that is the new one.
		ArrayList idlist = getAllRowIds(tag, idname);
		if( idlist.contains(qval)) throw new Exception("A row with id=" + qval + " alreay existed!");
		Element ele = doc.createElement(tag);
		ele.appendChild(doc.createTextNode("\n"));
		ele.appendChild(doc.createTextNode("\t"));
		Element c1 = doc.createElement(idname);
		c1.appendChild(doc.createTextNode(qval));
		ele.appendChild(c1);
		Element fel = doc.getDocumentElement();
		fel.appendChild(ele);
		fel.appendChild(doc.createTextNode("\n"));
		// This puts the id into the caller's map, so the map keeps that entry after the call. The
		// update then rewrites the same id text in place.
		gs.put(idname, qval);
		return updateStringFieldsInRow(qval, tag, idname, gs);
	}
	/**
	 * remove the children of a row that match a name and value
	 * @param qval
	 * @return
	 */
	public int removeChildInRow(String qval, 
			String tag, String idname, String childTag, 
			String conditionName, String conditionValue) 
		throws Exception
	{
		// Removes, from the row with id qval, each childTag element (matched case-insensitively)
		// that has a grandchild named conditionName whose text equals conditionValue ignoring
		// case. Only child elements with other than one child node are examined. A missing row
		// returns 0.
		Element rowEle = null;
		Element ele1 = doc.getDocumentElement();
		NodeList nl = ele1.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			Element a = (Element) nl.item(i);
			NodeList fl = a.getElementsByTagName(idname);
			if( fl.getLength() == 1) {
				Element ele2 = (Element) fl.item(0);
				Text txt = (Text) ele2.getFirstChild();
				String idv = txt.getNodeValue();
				if( qval.equals(idv) ) {
					rowEle = a;
				}
			}
		}
		if( rowEle == null ) return 0;
		NodeList rowLengths = rowEle.getChildNodes();
		for (int j = 0; j < rowLengths.getLength(); j++) {
			Node n = rowLengths.item(j);
			if( (n.getNodeName()).equals("#text") ) continue;
			NodeList cns = n.getChildNodes();
			if(cns.getLength() != 1 ) {
				if( n.getNodeName().equalsIgnoreCase(childTag)){
					for (int k = 0; k < cns.getLength(); k++) {
						Node cn = cns.item(k);
						if( (cn.getNodeName()).equals("#text") ) continue;
						NodeList cdns = cn.getChildNodes();
						if(cdns.getLength() == 1 ) {
							Node cdn = cdns.item(0);
							if(cn.getNodeName().equalsIgnoreCase(conditionName)
								&&  cdn.getNodeValue().equalsIgnoreCase(conditionValue)){
								rowEle.removeChild(n);
							}
						}
					}
				}
			}
		}
		return 0;
	}
	/**
	 * ifChildInRow
	 */
	public boolean ifChildInRow(String qval, 
			String tag, String idname, String childTag, 
			String cname, String cval) 
		throws Exception
	{
		// Uses the same row search and matching rules as removeChildInRow and returns true at the
		// first match; a missing row gives false.
		Element rowEle = null;
		Element ele1 = doc.getDocumentElement();
		NodeList nl = ele1.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			Element a = (Element) nl.item(i);
			NodeList fl = a.getElementsByTagName(idname);
			if( fl.getLength() == 1) {
				Element ele2 = (Element) fl.item(0);
				Text txt = (Text) ele2.getFirstChild();
				String idv = txt.getNodeValue();
				if( qval.equals(idv) ) {
					rowEle = a;
				}
			}
		}
		if( rowEle == null ) return false;
		NodeList rowLengths = rowEle.getChildNodes();
		for (int j = 0; j < rowLengths.getLength(); j++) {
			Node n = rowLengths.item(j);
			if( (n.getNodeName()).equals("#text") ) continue;
			NodeList cns = n.getChildNodes();
			if(cns.getLength() != 1 ) {
				if( n.getNodeName().equalsIgnoreCase(childTag)){
					for (int k = 0; k < cns.getLength(); k++) {
						Node cn = cns.item(k);
						if( (cn.getNodeName()).equals("#text") ) continue;
						NodeList cdns = cn.getChildNodes();
						if(cdns.getLength() == 1 ) {
							Node cdn = cdns.item(0);
							if(cn.getNodeName().equalsIgnoreCase(cname)
								&&  cdn.getNodeValue().equalsIgnoreCase(cval)){
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * addChild
	 * @param qval
	 * @return
	 */
	public int addChildInRow(String qval, 
			String tag, String idname, String childTag, String checkId, HashMap gs) 
		throws Exception
	{
		// The map must hold a non-null value under checkId, and that value must not already appear
		// in a childTag element of the row. Each non-null entry becomes one sub-element, in
		// HashMap iteration order, which is unspecified. Every value is cast to String, so any
		// other type throws ClassCastException.
		String ckValue = (String ) gs.get(checkId);
		if( ckValue == null ) throw new Exception("ChildId " + checkId + " is null!");
		if( ifChildInRow(qval, tag, idname, childTag, checkId, ckValue)){
			throw new Exception("ChildId " + checkId + " " 
					+ " value=" + ckValue + "  already existed!");
		}
		Element rowObj = null;
		Element ele1 = doc.getDocumentElement();
		NodeList nl = ele1.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			Element a = (Element) nl.item(i);
			NodeList fl = a.getElementsByTagName(idname);
			if( fl.getLength() == 1) {
				Element ele2 = (Element) fl.item(0);
				Text txt = (Text) ele2.getFirstChild();
				String idv = txt.getNodeValue();
				if( qval.equals(idv) ) {
					rowObj = a;
				}
			}
		}
		if( rowObj == null) {
			throw new Exception("No row id=" + qval + " existed!");
		}
		Element c1 = doc.createElement(childTag);
		Set key = gs.keySet();
		String k;
		String o;
		for (Iterator it = key.iterator(); it.hasNext();) {
			k = (String)(it.next());
			o = (String)gs.get(k);
			if( o == null) continue;
			Element c2 = doc.createElement(k);
			// One newline and two tab text nodes put each sub-element on its own line, indented
			// one level deeper than the child element.
			c1.appendChild(doc.createTextNode("\n"));
			c1.appendChild(doc.createTextNode("\t"));
			c1.appendChild(doc.createTextNode("\t"));
			c1.appendChild(c2);
			c2.appendChild(doc.createTextNode(o));
		}
		// Closing layout nodes put the child's end tag on its own line, and the newline after it
		// keeps following rows apart.
		c1.appendChild(doc.createTextNode("\n"));
		c1.appendChild(doc.createTextNode("\t"));
		rowObj.appendChild(c1);
		rowObj.appendChild(doc.createTextNode("\n"));
		return 0;
	}
	public String toString() {
		if( doc != null ) {
			// Gives whatever the DOM implementation's toString returns, not the serialized XML;
			// null when no document is held.
			return doc.toString();
		}
		return null;
	}
	public int removeAllChildInRow(String qval, 
			String tag, String idname, String childTag) 
		throws Exception
	{
		// Removes every direct child of the matched row whose name equals childTag ignoring case.
		// Returns 0 in all cases, including when no row has the id.
		Element ele = null;
		Element ele1 = doc.getDocumentElement();
		NodeList nl = ele1.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			Element a = (Element) nl.item(i);
			NodeList fl = a.getElementsByTagName(idname);
			if( fl.getLength() == 1) {
				Element ele2 = (Element) fl.item(0);
				Text txt = (Text) ele2.getFirstChild();
				String idv = txt.getNodeValue();
				if( qval.equals(idv) ) {
					ele = a;
				}
			}
		}
		if( ele == null) return 0;
		NodeList nl1 = ele.getChildNodes();
		for (int j = 0; j < nl1.getLength(); j++) {
			Node n = nl1.item(j);
			if( (n.getNodeName()).equals("#text") ) continue;
			if( n.getNodeName().equalsIgnoreCase(childTag)){
				ele.removeChild(n);
			}
			
		}
		return 0;
	}
	
	
	public static void main(String[] args) {
		try {
			// Builds an instance for id 9988 from a fixed local file, prints its query ids and the
			// number of condition entries from getConfigs, and prints any exception as an err=
			// line.
			QueryConfig config = new QueryConfig("9988", "query", "query_id", "E:\\EIT\\VR6\\cont\\webapps\\..\\..\\v\\WebRoot\\sc\\qoaccess\\9988.xml");
			System.out.println("que rycontrollb " + config.getQueryIds());
			ArrayList al = config.getConfigs("condition");
			System.out.println("que getConditions " + al.size());
			for (int i = 0; i < al.size(); i++) {
				ArrayList alc = (ArrayList) al.get(i);
				System.out.println("que a con " + alc.size());
			}
			return;
		}catch(Exception e) {
			System.out.println("err="+e);
		}
	}

}
