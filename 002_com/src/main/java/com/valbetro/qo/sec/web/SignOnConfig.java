/*
 * Parses an XML sign-on configuration from a URL once, in the constructor, and exposes the results
 * through getters that return the internal maps themselves. The constructor loads the root
 * element, then builds the protected map from security-constraint sections and the unprotected map
 * from security-unconstraint sections. It then builds two key-only maps from request-id
 * collections inside security-unconstraint sections. Each read step re-reads the login and error
 * page tags, so those fields hold whatever the last step found. A load failure is logged and
 * yields a null root, which makes getElementsByTagName in the first read step throw
 * NullPointerException out of the constructor.
 */
package com.valbetro.qo.sec.web;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SignOnConfig {

	public final static String loginPageTag = "signon-form-login-page";
	public final static String errorPageTag = "signon-form-error-page";
	public final static String securityConstraintTag = "security-constraint";
	public final static String securityUnconstraintTag = "security-unconstraint";
	public final static String webResourceCollectionTag = "web-resource-collection";
	public final static String webResourceNameTag = "web-resource-name";
	public final static String urlPatternTag = "url-pattern";
	public final static String authConstraintTag = "auth-constraint";
	public final static String roleNameTag = "role-name";
	public final static String appLoginClassTag = "app-login-class";
	public final static String appStartPageTag = "app-start-page";
        public final static String requestIdCollectionTag = "request-id-collection";
	public final static String requestTypeTag = "request-type";
        public final static String requestIdTag = "request-id";        

	private String appLoginClass = null;
        private String appStartPage = null;
	private String signOnPage = null;
	private String signOnErrorPage = null;
	/**
	 * Maps resource name to ProtectedResource from security-constraint sections; when a name
	 * repeats, the first definition is kept.
	 */
	private HashMap protectedResources = null;
	/**
	 * Same shape as protectedResources, filled from security-unconstraint sections.
	 */
	private HashMap unProtectedResources = null;
	/**
	 * Keys are the trimmed request type followed by the trimmed request id, and values are always
	 * null, so only containsKey carries meaning.
	 */
	private HashMap unprotectedRequestValues = null;
	/**
	 * Keys are trimmed request types, with null values.
	 */
	private HashMap unprotectedRequestTypes = null;		
	static Logger logger =
		Logger.getLogger(SignOnConfig.class.getName());

	/**
	 * Reads the sign-on configuration from the XML document at the given URL.
	 */
	public SignOnConfig(URL url) {

		super();

		// Must run before the read steps, which all walk this root element.
		Element rootEl = this.loadDocument(url);
		this.protectedResources = this.readProtectedResources(rootEl);
		this.unProtectedResources = this.readUnProtectedResources(rootEl);
		// Assigns both request maps itself instead of returning a value.
		this.readUnprotectedRequestValues(rootEl);		
	}

	public String getSignOnPage() {
		return this.signOnPage;
	}
	public String getSignOnErrorPage() {
		return this.signOnErrorPage;
	}
	public HashMap getProtectedResources() {
		return this.protectedResources;
	}
	public HashMap getUnProtectedResources() {
		return this.unProtectedResources;
	}
	public HashMap getUnprotectedRequestValues() {
		return this.unprotectedRequestValues;
	}	
	public HashMap getUnprotectedRequestTypes() {
		return this.unprotectedRequestTypes;
	}	
	public String getAppLoginClass() {
		return this.appLoginClass;
	}

 	public String getAppStartPage() {
		return this.appStartPage;
	}        

	private Element loadDocument(URL url) {
		Document doc = null;
		
		try {
			InputSource inp = new InputSource(url.openStream());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Disabling external general and parameter entities stops the parser from loading
			// entity content from outside the document.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(inp);
			Element rootEl = doc.getDocumentElement();
			// Merges adjacent text nodes, so the getFirstChild lookups below see an element's full
			// text as one node.
			rootEl.normalize();
			
			return rootEl;
		} catch(SAXParseException err)  {
			logger.error("SignOnDAO ** Parsing error" +
				", line " + err.getLineNumber() +
				", uri " + err.getSystemId());
			logger.error("SignOnDAO error: " + err.getMessage());
		} catch (SAXException e) {
			logger.error("SignOnDAO SAXerror: " + e);
		} catch (MalformedURLException me) {
			logger.error("SignOnDAO MalformedURLerror: " + me);
		} catch (IOException ieo) {
			logger.error("SignOnDAO IOerror: " + ieo);
		} catch (Exception ex) {
			logger.error("SignOnDAO OtherError: " + ex);
		}

		// Reached only after one of the catch blocks has logged a failure.
		return null;

	}
	
	private HashMap readProtectedResources(Element rootEl) {
		
		HashMap protectedResources = new HashMap();
		// getFirstTagValue returns "" when the tag is absent, so trim never receives null; the
		// login class and start page below are left untrimmed.
		this.signOnPage = this.getFirstTagValue(rootEl, loginPageTag).trim();
		this.signOnErrorPage = this.getFirstTagValue(rootEl, errorPageTag).trim();
		this.appLoginClass = this.getFirstTagValue(rootEl, appLoginClassTag);
		this.appStartPage = this.getFirstTagValue(rootEl, appStartPageTag);		
		// getElementsByTagName matches descendants at any depth, so nested sections are included
		// too.
		NodeList scNodes = rootEl.getElementsByTagName(securityConstraintTag);

		for (int i=0; i<scNodes.getLength(); i++) {
			Element scEl = (Element)scNodes.item(i);
			// This single role list is shared by every resource in the current section.
			ArrayList acList = new ArrayList();
			NodeList acNodes = scEl.getElementsByTagName(authConstraintTag);

			for (int j=0; j<acNodes.getLength(); j++) {
				String rname = this.getChildNodeValue(acNodes.item(j), roleNameTag);
				// getChildNodeValue returns "" for a missing role-name, so this skips both absent
				// and empty roles.
				if (rname == null || rname.equals("")) continue;
				acList.add(rname);
			}

			NodeList wrcNodes = scEl.getElementsByTagName(webResourceCollectionTag);
			
			for (int k=0; k<wrcNodes.getLength(); k++) {
				Node w = wrcNodes.item(k);
				if (w == null) continue;
				// A missing web-resource-name gives "", so all nameless resources in the file
				// collide on the key "".
				String resName = this.getChildNodeValue(w, webResourceNameTag);
				String resURIPattern = this.getChildNodeValue(w, urlPatternTag);
				ProtectedResource res = new ProtectedResource(resName, resURIPattern, acList);
				// The first definition of a name wins; later duplicates are logged and dropped.
				if (!protectedResources.containsKey(resName)) {
					protectedResources.put(resName, res);
				} else {
					logger.error("*** Non Fatal errror: Protected Resource " +
						resName + " defined more than once in screen definitions file");
				}
			}
		}

		return protectedResources;
	}

	private HashMap readUnProtectedResources(Element rootEl) {
		HashMap unProtectedResources = new HashMap();
		this.signOnPage = this.getFirstTagValue(rootEl, loginPageTag).trim();
		this.signOnErrorPage = this.getFirstTagValue(rootEl, errorPageTag).trim();

		// Unprotected entries reuse ProtectedResource and collect role lists in the same way as
		// protected ones.
		NodeList scNodes = rootEl.getElementsByTagName(securityUnconstraintTag);
		for (int i=0; i<scNodes.getLength(); i++) {
			Element scEl = (Element)scNodes.item(i);
			ArrayList acList = new ArrayList();
			NodeList acNodes = scEl.getElementsByTagName(authConstraintTag);

			for (int j=0; j<acNodes.getLength(); j++) {
				String rname = this.getChildNodeValue(acNodes.item(j), roleNameTag);
				if (rname == null || rname.equals("")) continue;
				acList.add(rname);
			}

			NodeList wrcNodes = scEl.getElementsByTagName(webResourceCollectionTag);
			for (int k=0; k<wrcNodes.getLength(); k++) {
				Node w = wrcNodes.item(k);
				if (w == null) continue;
				String resName = this.getChildNodeValue(w, webResourceNameTag);
				String resURIPattern = this.getChildNodeValue(w, urlPatternTag);
				ProtectedResource res = new ProtectedResource(resName, resURIPattern, acList);
				if (!unProtectedResources.containsKey(resName)) {
					unProtectedResources.put(resName, res);
				} else {
					logger.error("*** Non Fatal errror: Protected Resource " +
						resName + " defined more than once in screen definitions file");
				}
			}
		}

		return unProtectedResources;
	}	
	
	private void readUnprotectedRequestValues(Element rootEl) {
		this.unprotectedRequestValues = new HashMap();
		this.unprotectedRequestTypes = new HashMap();
		this.signOnPage = this.getFirstTagValue(rootEl, loginPageTag).trim();
		this.signOnErrorPage = this.getFirstTagValue(rootEl, errorPageTag).trim();

		NodeList scNodes = rootEl.getElementsByTagName(securityUnconstraintTag);
		for (int i=0; i<scNodes.getLength(); i++) {
			Element scEl = (Element)scNodes.item(i);
			// Request-id collections are read only inside security-unconstraint sections.
			NodeList wrcNodes = scEl.getElementsByTagName(requestIdCollectionTag);
			for (int k=0; k<wrcNodes.getLength(); k++) {
				Node w = wrcNodes.item(k);
				if (w == null) continue;
				String requestType = this.getChildNodeValue(w, requestTypeTag);
				String requestId = this.getChildNodeValue(w, requestIdTag);
				// An entry whose type or id is missing or blank is skipped entirely, so neither
				// map gets a key from it.
				if (requestType == null || requestId == null || 
					requestType.trim().length() == 0 || 
						requestId.trim().length() == 0) continue;

				// There is no separator, so type "AB" with id "C" and type "A" with id "BC" both
				// produce the key "ABC".
				String reqValue = requestType.trim() + requestId.trim(); 

				if (!unprotectedRequestValues.containsKey(reqValue)) {
					// Presence is the only information stored, which is why the value is null.
					unprotectedRequestValues.put(reqValue, null);
				} 
			
				if (!unprotectedRequestTypes.containsKey(requestType.trim())) {
					unprotectedRequestTypes.put(requestType.trim(), null);
				}
			
			}
		}
	}	

	/**
	 * Returns the named attribute of the first direct child called elName under any parentTagName
	 * element, scanned in document order, or "" if none matches.
	 */
	private String getAttributeValue(Element rootEl, String parentTagName, String elName, String attrName) {

		String elValue = "";

		NodeList recList = rootEl.getElementsByTagName(parentTagName);
		for (int i=0; i<recList.getLength(); i++) {
			Node recEl = (Node)recList.item(i);
			if (recEl == null) continue;

			NodeList attrList = recEl.getChildNodes();
			for (int j=0; j<attrList.getLength(); j++) {
				Node attrEl = attrList.item(j);
				if (attrEl != null && 
					attrEl.getNodeName() != null &&
					attrEl.getNodeName().equals(elName)) {
						if (attrEl instanceof Element) {
							return ((Element)attrEl).getAttribute(attrName);
						}
				}
			}
		}

		return elValue;
	}
	
	
	/**
	 * Looks only at direct children and returns the untrimmed first-child text of the first
	 * matching child. For example, <role-name>admin</role-name> yields "admin", while <role-name/>
	 * has no child, so the scan moves on; the result is "" if nothing matches.
	 */
	private String getChildNodeValue(Node recEl, String elName) {

		String elValue = "";
		if (recEl == null) return elValue;
		
		NodeList attrList = recEl.getChildNodes();
		for (int i=0; i<attrList.getLength(); i++) {
			Node attrEl = attrList.item(i);
			if (attrEl != null && 
				attrEl.getNodeName() != null &&
				attrEl.getNodeName().equals(elName)) {
				Node valueNode = attrEl.getFirstChild();
				if (valueNode != null && valueNode.getNodeValue() != null) {
					return valueNode.getNodeValue();
				}
			}
		}
		
		return elValue;
	}	

	/**
	 * Like getAttributeValue, but returns the first-child text of the matching child instead of an
	 * attribute.
	 */
	private String getChildValue(Element rootEl, String parentTagName, String elName) {

		String elValue = "";

		NodeList recList = rootEl.getElementsByTagName(parentTagName);
		for (int i=0; i<recList.getLength(); i++) {
			Node recEl = (Node)recList.item(i);
			if (recEl == null) continue;

			NodeList attrList = recEl.getChildNodes();
			for (int j=0; j<attrList.getLength(); j++) {
				Node attrEl = attrList.item(j);
				if (attrEl != null && 
					attrEl.getNodeName() != null &&
					attrEl.getNodeName().equals(elName)) {
						Node valueNode = attrEl.getFirstChild();
						if (valueNode.getNodeValue() != null) {
							return valueNode.getNodeValue();
						}
				}
			}
		}

		return elValue;
	}

	/**
	 * Returns the value of the first child of the first element with the
	 * given tag name that has one, or an empty string.
	 */
	private String getFirstTagValue(Element rootEl, String tagName) {
		String tagValue = "";
		NodeList xnodes = null;
		xnodes = rootEl.getElementsByTagName(tagName);

		// Elements with no text are skipped, so an empty first tag lets a later tag of the same
		// name supply the value.
		for (int i=0; i<xnodes.getLength(); i++) {
			Node n = (Node)xnodes.item(i);
			if (n == null) continue;
			Node firsNode = n.getFirstChild();
			if (firsNode != null && firsNode.getNodeValue() != null) {
				return firsNode.getNodeValue();
			}
		}

		return tagValue;
	}



}
