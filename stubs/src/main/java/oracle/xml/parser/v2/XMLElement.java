/*
 * Stand-in for the XML parser library of the original product (package oracle.xml.parser.v2),
 * which may not be fetched. Only the members this project calls, built on Xerces and the JDK.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element of a parsed document: a Xerces element with XPath selection (the JDK's XPath 1.0
 * engine, evaluated with this node as context) and printing without an XML declaration.
 */
public class XMLElement extends ElementImpl {
    private static final ThreadLocal<XPath> XPATH =
            ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());

    public XMLElement() {
    }

    public XMLElement(CoreDocumentImpl owner, String name) {
        super(owner, name);
    }

    /** The document this element belongs to. */
    public XMLDocument getDocument() {
        return XMLDocument.of(getOwnerDocument());
    }

    public NodeList selectNodes(String xpath) throws XSLException {
        return select(this, xpath);
    }

    public Node selectSingleNode(String xpath) throws XSLException {
        NodeList nodes = selectNodes(xpath);
        return nodes.getLength() == 0 ? null : nodes.item(0);
    }

    /** The direct element children with the given tag name. */
    public NodeList getChildrenByTagName(String name) {
        List<Node> found = new ArrayList<>();
        for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                found.add(n);
            }
        }
        return list(found);
    }

    public void addText(String text) {
        appendChild(getOwnerDocument().createTextNode(text));
    }

    public void print(Writer out) throws IOException {
        write(this, out, true);
    }

    static NodeList select(Node context, String xpath) throws XSLException {
        try {
            return (NodeList) XPATH.get().evaluate(xpath, context, XPathConstants.NODESET);
        } catch (Exception e) {
            throw new XSLException("Cannot evaluate XPath " + xpath + ": " + e.getMessage(), e);
        }
    }

    static void write(Node node, Writer out, boolean omitDeclaration) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            if (omitDeclaration) {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            t.transform(new DOMSource(node), new StreamResult(out));
            out.flush();
        } catch (Exception e) {
            throw new IOException("Cannot print XML: " + e.getMessage(), e);
        }
    }

    static NodeList list(List<Node> nodes) {
        return new NodeList() {
            public Node item(int index) {
                return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
            }

            public int getLength() {
                return nodes.size();
            }
        };
    }
}
