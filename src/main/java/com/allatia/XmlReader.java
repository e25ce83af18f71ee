/*
 * Loads one XML document from pak bytes, an asset file or a stream, and then answers XPath queries
 * against it. Every Open method ends in OpenStream, which replaces doc. A failed parse leaves doc
 * null, while an asset that cannot be opened leaves the previous doc unchanged. ReadNodeAttribute
 * and ReadNodeValue return "" when a query fails or matches nothing.
 */
package com.allatia;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlReader {
    private void Log(String text) {
        JNexusInterface.PrintDebug("XML-READER: " + text);
    }

    private JNexusInterface m_parent;
    private AssetManager assetMgr;
    private Document doc;

    public XmlReader(JNexusInterface parent) {
        super();
        m_parent = parent;
        assetMgr = m_parent.getAssets();
    }

    /**
     * Closes the stream after the parse. On any failure doc becomes null and the method returns
     * false.
     */
    public boolean OpenStream(InputStream stream) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true); // never forget this

            // keep external entities from being resolved where the parser supports it
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (Exception ignored) {
            }

            DocumentBuilder builder = dbf.newDocumentBuilder();
            doc = builder.parse(stream);
            stream.close();
        }
        catch (Exception e) {
            doc = null;
            Log("OpenStream - " + e);
            try { stream.close(); } catch (Exception ignored) { }
            return false;
        }
        return true;
    }
    public boolean OpenData(byte [] data) {
        // Logs the whole document, decoded with the platform default charset. A null array throws
        // here, and OpenFilePak catches that and reports false.
        Log("OpenData " + new String(data));

        InputStream ist = null;
        try {
            ist = new ByteArrayInputStream(data);
        }
        catch (Exception e) {
            Log("OpenData - " + e);
            e.printStackTrace();
        }

        return OpenStream(ist);
    }
    public boolean OpenFilePak (String filename) {
        try {
            return OpenData(NativeFunctions.read_file_in_pak(filename));
        }
        catch (Exception e) {
            Log("OpenFilePak - " + e);
            return false;
        }
    }
    /**
     * Reads from the application's assets rather than the pak; the stream is handed to OpenStream,
     * which closes it.
     */
    public boolean OpenFile(String filename) {
        InputStream ist = null;

        // attempt to open data
        try {
            ist = assetMgr.open(filename);
        }
        catch (Exception e) {
            Log("OpenFile - " + e);
            return false;
        }

        return OpenStream(ist);
    }

    /**
     * Builds a new XPath instance for every query. Compile or evaluation failures return null, so
     * callers treat them the same as no match.
     */
    private Object getXpath(String query, QName resulttype) {
        Object results = null;

        final XPathFactory xPathFactory = XPathFactory.newInstance();
        final XPath xPath = xPathFactory.newXPath();

        XPathExpression expr;
        Log("query is " + query);
        try {
            expr = xPath.compile(query);
        }
        catch(XPathExpressionException e) {
            Log("Xpath compile failed");
            e.printStackTrace();
            return null;
        }

        if(expr != null) {
            try {
                results = expr.evaluate(doc, resulttype);
            }
            catch(XPathExpressionException e) {
                Log("Xpath evaluation failed");
                e.printStackTrace();
                return null;
            }
        }

        if(results != null)
            Log("returning " + results.toString());
        else
            Log("returning null");
        return results;
    }

    public String ReadNodeAttribute(String query) {
        Node n = (Node) getXpath(query, XPathConstants.NODE);
        if(n == null) return "";
        return n.getNodeValue();
    }

    /**
     * Uses only the first match. getNodeValue returns text for text or attribute nodes, and null
     * for element nodes.
     */
    public String ReadNodeValue(String query) {
        NodeList node_list = (NodeList) getXpath(query, XPathConstants.NODESET);
        if(node_list == null) return "";
        if(node_list.getLength() == 0) return "";
        Node n = node_list.item(0);
        return n.getNodeValue();
    }
}
