package oracle.spatial.elocation.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers shared by the dispatcher, its agents and the clients. XPath expressions are
 * evaluated with the given node as context; none of these methods throws a checked exception.
 */
public class XMLUtil {
    private static Logger log = Logger.getLogger(XMLUtil.class.getName());

    /** The first node the XPath selects, or null when nothing matches or the context is null. */
    public static Node getFirstNode(XMLElement context, String xpath) {
        NodeList nodes = getAllNodes(context, xpath);
        return nodes.getLength() > 0 ? nodes.item(0) : null;
    }

    /** The nodes the XPath selects in document order; never null. */
    public static NodeList getAllNodes(XMLElement context, String xpath) {
        if (context != null) {
            try {
                // An invalid expression is logged and gives the empty list. Callers cannot tell a
                // bad XPath from no match.
                return context.selectNodes(xpath);
            } catch (Exception e) {
                log.error("Cannot evaluate " + xpath + ": " + e.getMessage());
            }
        }
        return EMPTY;
    }

    /**
     * One shared empty list: item gives null for every index.
     */
    private static final NodeList EMPTY = new NodeList() {
        public Node item(int index) {
            return null;
        }

        public int getLength() {
            return 0;
        }
    };

    /** The upper-cased text of the first node the XPath selects, or "" when there is none. */
    public static String getUppercasedNotNullValue(XMLElement context, String xpath) {
        return getUppercasedNotNullValue(context, xpath, "");
    }

    public static String getUppercasedNotNullValue(XMLElement context, String xpath, String defaultValue) {
        Node n = getFirstNode(context, xpath);
        // Upper-casing uses the JVM's default locale.
        return n == null ? defaultValue : n.getTextContent().toUpperCase();
    }

    /** Adds the attribute unless the value is null. */
    public static void addAttribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    /** Appends a new element, with a text child unless text is null, and returns it. */
    public static Element addChild(Element parent, String name, String text) {
        Document doc = parent.getOwnerDocument();
        Element child = doc.createElement(name);
        if (text != null) {
            child.appendChild(doc.createTextNode(text));
        }
        parent.appendChild(child);
        return child;
    }

    /** The root element of the XML text, or null when it is not well-formed XML. */
    public static XMLElement parseXMLStr(String xml) {
        // Null text gives null without logging anything.
        return xml == null ? null : parse(new StringReader(xml));
    }

    public static XMLElement parseXMLFile(File file) {
        try {
            // The file is always decoded as UTF-8. A Reader is passed on, so the encoding in the
            // XML declaration has no effect.
            return parse(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.error("Cannot read " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static XMLElement parse(Reader reader) {
        // try-with-resources closes the reader on success and on failure. This includes the file
        // stream opened by parseXMLFile.
        try (Reader r = reader) {
            DOMParser parser = new DOMParser();
            parser.parse(r);
            return (XMLElement) parser.getDocument().getDocumentElement();
        } catch (Exception e) {
            // Parse failures are logged only at debug; the caller sees null.
            log.debug("Not well-formed XML: " + e.getMessage());
            return null;
        }
    }

    public static Document createNewDocument(String rootName) {
        // rootName must be a valid element name. Otherwise parseXMLStr gives null and this line
        // throws NullPointerException.
        return parseXMLStr("<" + rootName + "/>").getDocument();
    }

    /** The element and its subtree as text, without an XML declaration; null on failure. */
    public static String getStringFromElement(Element element) {
        try {
            StringWriter sw = new StringWriter();
            ((XMLElement) element).print(sw);
            return sw.toString();
        } catch (Exception e) {
            log.error("Cannot print element: " + e.getMessage());
            return null;
        }
    }

    public static <T> ArrayList<T> toArrayList(NodeList nodes, T type) {
        ArrayList<T> list = new ArrayList<T>();
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            // T only serves to fix the type. The cast is unchecked, so a wrong T fails later,
            // where the elements are used.
            list.add((T) nodes.item(i));
        }
        return list;
    }

    /** An XML document whose root element holds the escaped message. */
    public static String createErrorXMLStr(String rootName, String message) {
        // rootName is inserted as it is and must be a valid element name. Only the message is
        // escaped.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + rootName + ">" + escape(message) + "</" + rootName + ">";
    }

    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first so the entities added by the later replacements are not escaped
        // again. Apostrophes stay, so the result fits text and double-quoted attributes only.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
