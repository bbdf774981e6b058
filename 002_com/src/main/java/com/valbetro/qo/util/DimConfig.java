/*
 * Finds, in an XML query configuration, the dim element whose single dim_id text equals the
 * requested id, and answers lookups against it. The constructor must succeed first. getDimValue
 * reads one named segment of that dim. initFields captures its field elements and rewinds a
 * cursor, nextField moves the cursor to the next field, and getFieldCode, getFieldName and
 * getFieldValue read from that field. So the calls must run in that order, or the current field is
 * still null.
 */
package com.valbetro.qo.util;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DimConfig {
  //维配置文件查询辅助类

  private Element dimElement = null;
  /**
   * Field elements found under the matched dim; set by initFields and also replaced by
   * getFieldCount.
   */
  private NodeList fieldNodes = null;
  private int fieldCount;
  /**
   * Index of the field nextField hands out next, from 0 up to fieldCount.
   */
  private int fieldIndex;
  /**
   * Field chosen by the latest nextField call; the getField methods read from it.
   */
  private Element currentField = null;
  private int marker = 0;
  private String dimId = null;
  private String label = null;
  private NodeList spareNodes = null;

  public DimConfig(String dimId, String queryConfig) throws Exception {
    //获得对应维ID的结点

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // 禁止加载外部实体和外部DTD
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document doc = null;
    NodeList nodes = null;

    this.dimId = dimId;

    try {
      // parse(String) takes a URI, so queryConfig names where the XML is rather than holding its
      // text; any parse failure becomes a QueryConfigException.
      doc = factory.newDocumentBuilder().parse(queryConfig);
    } catch (Exception e) {
      throw new QueryConfigException("Documentbuilder error" + e.getMessage());
    }

    // getElementsByTagName searches all descendants of the root, so dim elements at any depth are
    // examined.
    nodes = doc.getDocumentElement().getElementsByTagName("dim");

    for (int i = 0; i < nodes.getLength(); i++) {
      Element cube = (Element) nodes.item(i);
      NodeList cubedimid = cube.getElementsByTagName("dim_id");

      // A dim with zero or several dim_id elements is skipped. An empty dim_id has no child node,
      // so that dim is skipped as well.
      if (cubedimid.getLength() == 1
          && ( (Element) cubedimid.item(0)).getFirstChild() != null) {
        String cube_id = ( (Text) ( (Element) cubedimid.item(0)).
                          getFirstChild()).getNodeValue();
        // The loop does not stop on a match, so when several dims carry the same id the last one
        // in document order is kept.
        if (dimId.equals(cube_id)) {
          dimElement = cube;
        }
      }
    }
    if (dimElement == null) {
      throw new QueryConfigException("get Dimid " + dimId + "'s config error!");
    }
  }

  /**
   * Descendants at any depth count, so a segment name that is also used inside field elements
   * gives more than one match and therefore null.
   */
  public String getDimValue(String segment) throws Exception {
    //获得维配置文件中指定段的值

    NodeList nodes = dimElement.getElementsByTagName(segment);

    if (nodes.getLength() != 1) {
      return null;
    }
    if (nodes.getLength() == 1) {
      Element element = (Element) nodes.item(0);
      if (element.getFirstChild() == null) return null;
      // The first child must be a text node; e.g. an element holding " T1 " yields "T1".
      String text = ( (Text) element.getFirstChild()).getNodeValue().trim();
      return text;
    }
    return null;
  }

  public int getFieldCount() throws Exception {
    //获得维配置文件中包含的字段个数

    fieldNodes = dimElement.getElementsByTagName("field");
    return fieldNodes.getLength();
  }



  /**
   * Must run before nextField; with no field element it throws instead of returning "ok".
   */
  public String initFields() throws Exception {
    fieldNodes = dimElement.getElementsByTagName("field");

    if (fieldNodes.getLength() < 1) {
      throw new QueryConfigException("get Dim config field error!");
    }
    fieldCount = fieldNodes.getLength();
    fieldIndex = 0;
    return "ok";
  }


  /**
   * With 2 fields, the first two calls return "ok" and the third returns null, leaving the last
   * field current.
   */
  public String nextField() {

    if (fieldIndex == fieldCount) {
      return null;
    }
    currentField = (Element) fieldNodes.item(fieldIndex);
    fieldIndex++;
    return "ok";
  }


  public String getFieldCode() {
    NodeList nodes = currentField.getElementsByTagName("code");
    if (nodes.getLength() == 1) {
      Element element = (Element) nodes.item(0);
      // Unlike getDimValue the text is not trimmed, and the code element must have a text first
      // child.
      String text = ( (Text) element.getFirstChild()).getNodeValue();
      return text;
    }
    else {
      return null;
    }
  }

  public String getFieldValue(String fieldValue) {
    NodeList nodes = currentField.getElementsByTagName(fieldValue);
    if (nodes.getLength() == 1) {
      Element element = (Element) nodes.item(0);
      String text = ( (Text) element.getFirstChild()).getNodeValue();
      return text;
    }
    else {
      return null;
    }
  }

  public String getFieldName() {
    NodeList nodes = currentField.getElementsByTagName("name");
    if (nodes.getLength() == 1) {
      Element element = (Element) nodes.item(0);
      String text = ( (Text) element.getFirstChild()).getNodeValue();
      return text;
    }
    else {
      return null;
    }
  }

}
