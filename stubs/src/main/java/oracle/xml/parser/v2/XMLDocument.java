/*
 * Stand-in for the XML parser library of the original product (package oracle.xml.parser.v2),
 * which may not be fetched. Only the members this project calls, built on Xerces and the JDK.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * A parsed document. The callers use it both as a Document and as an XMLElement (selectNodes,
 * selectSingleNode and print with the document node as context), so it is an XMLElement that
 * hands every Document and Node call on to the Xerces document that holds the tree.
 */
public class XMLDocument extends XMLElement implements Document {

    /** The Xerces document the parser builds: its nodes are XMLElement, XMLText and XMLComment. */
    public static class Impl extends DocumentImpl {
        final XMLDocument wrapper = new XMLDocument(this);

        public Element createElement(String tagName) {
            return new XMLElement(this, tagName);
        }

        public Text createTextNode(String data) {
            return new XMLText(this, data);
        }

        public CDATASection createCDATASection(String data) {
            // Creating a CDATA section throws UnsupportedOperationException in this stub, unlike
            // the DOM Document contract, under which an XML document returns a new CDATA section
            // node; the parser's create-cdata-nodes setting makes parsed CDATA arrive as plain
            // text, and createCDATASection on the wrapper document throws the same way.
            throw new UnsupportedOperationException("CDATA sections are parsed as text");
        }

        public Comment createComment(String data) {
            return new XMLComment(this, data);
        }
    }

    private final Impl doc;

    private XMLDocument(Impl doc) {
        this.doc = doc;
    }

    static XMLDocument of(Document d) {
        return d instanceof Impl ? ((Impl) d).wrapper : (XMLDocument) d;
    }

    public XMLDocument getDocument() {
        return this;
    }

    public NodeList selectNodes(String xpath) throws XSLException {
        return select(doc, xpath);
    }

    public void print(Writer out) throws IOException {
        write(doc, out, false);
    }

    // Document
    public DocumentType getDoctype() { return doc.getDoctype(); }
    public DOMImplementation getImplementation() { return doc.getImplementation(); }
    public Element getDocumentElement() { return doc.getDocumentElement(); }
    public Element createElement(String tagName) { return doc.createElement(tagName); }
    public DocumentFragment createDocumentFragment() { return doc.createDocumentFragment(); }
    public Text createTextNode(String data) { return doc.createTextNode(data); }
    public Comment createComment(String data) { return doc.createComment(data); }
    public CDATASection createCDATASection(String data) { return doc.createCDATASection(data); }
    public ProcessingInstruction createProcessingInstruction(String target, String data) { return doc.createProcessingInstruction(target, data); }
    public Attr createAttribute(String name) { return doc.createAttribute(name); }
    public EntityReference createEntityReference(String name) { return doc.createEntityReference(name); }
    public NodeList getElementsByTagName(String tagname) { return doc.getElementsByTagName(tagname); }
    public Node importNode(Node importedNode, boolean deep) { return doc.importNode(importedNode, deep); }
    public Element createElementNS(String uri, String qualifiedName) { return doc.createElementNS(uri, qualifiedName); }
    public Attr createAttributeNS(String uri, String qualifiedName) { return doc.createAttributeNS(uri, qualifiedName); }
    public NodeList getElementsByTagNameNS(String uri, String localName) { return doc.getElementsByTagNameNS(uri, localName); }
    public Element getElementById(String elementId) { return doc.getElementById(elementId); }
    public String getInputEncoding() { return doc.getInputEncoding(); }
    public String getXmlEncoding() { return doc.getXmlEncoding(); }
    public boolean getXmlStandalone() { return doc.getXmlStandalone(); }
    public void setXmlStandalone(boolean standalone) { doc.setXmlStandalone(standalone); }
    public String getXmlVersion() { return doc.getXmlVersion(); }
    public void setXmlVersion(String version) { doc.setXmlVersion(version); }
    public boolean getStrictErrorChecking() { return doc.getStrictErrorChecking(); }
    public void setStrictErrorChecking(boolean check) { doc.setStrictErrorChecking(check); }
    public String getDocumentURI() { return doc.getDocumentURI(); }
    public void setDocumentURI(String uri) { doc.setDocumentURI(uri); }
    public Node adoptNode(Node source) { return doc.adoptNode(source); }
    public DOMConfiguration getDomConfig() { return doc.getDomConfig(); }
    public void normalizeDocument() { doc.normalizeDocument(); }
    public Node renameNode(Node n, String uri, String qualifiedName) { return doc.renameNode(n, uri, qualifiedName); }

    // Node
    public String getNodeName() { return doc.getNodeName(); }
    public String getNodeValue() { return doc.getNodeValue(); }
    public void setNodeValue(String nodeValue) { doc.setNodeValue(nodeValue); }
    public short getNodeType() { return Node.DOCUMENT_NODE; }
    public Node getParentNode() { return null; }
    public NodeList getChildNodes() { return doc.getChildNodes(); }
    public Node getFirstChild() { return doc.getFirstChild(); }
    public Node getLastChild() { return doc.getLastChild(); }
    public Node getPreviousSibling() { return null; }
    public Node getNextSibling() { return null; }
    public NamedNodeMap getAttributes() { return null; }
    public Document getOwnerDocument() { return null; }
    public Node insertBefore(Node newChild, Node refChild) { return doc.insertBefore(newChild, refChild); }
    public Node replaceChild(Node newChild, Node oldChild) { return doc.replaceChild(newChild, oldChild); }
    public Node removeChild(Node oldChild) { return doc.removeChild(oldChild); }
    public Node appendChild(Node newChild) { return doc.appendChild(newChild); }
    public boolean hasChildNodes() { return doc.hasChildNodes(); }
    public Node cloneNode(boolean deep) { return doc.cloneNode(deep); }
    public void normalize() { doc.normalize(); }
    public String getTextContent() { return doc.getTextContent(); }
    public void setTextContent(String textContent) { doc.setTextContent(textContent); }
    public short compareDocumentPosition(Node other) { return doc.compareDocumentPosition(other); }
    public String getBaseURI() { return doc.getBaseURI(); }
    public boolean isSameNode(Node other) { return other == this || doc.isSameNode(other); }
    public boolean isEqualNode(Node arg) { return doc.isEqualNode(arg instanceof XMLDocument ? ((XMLDocument) arg).doc : arg); }
    public boolean hasAttributes() { return false; }
    public Object setUserData(String key, Object data, UserDataHandler handler) { return doc.setUserData(key, data, handler); }
    public Object getUserData(String key) { return doc.getUserData(key); }
}
