/*
 * Stand-in for the XML parser library of the original product (package oracle.xml.parser.v2),
 * which may not be fetched. Only the members this project calls, built on Xerces and the JDK.
 */
package oracle.xml.parser.v2;

import java.io.Reader;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Non-validating, namespace-unaware parser that builds an XMLDocument. A document type
 * declaration is refused, so no external entity is ever resolved.
 */
public class DOMParser {
    private EntityResolver resolver;
    private XMLDocument document;

    public void setEntityResolver(EntityResolver resolver) {
        this.resolver = resolver;
    }

    /** Settings of the original parser; this one is always standalone and never expands entities. */
    public void setAttribute(String name, Object value) {
    }

    /** Validation mode of the original parser; this one never validates. */
    public void setValidationMode(int mode) {
    }

    public void parse(Reader reader) throws Exception {
        org.apache.xerces.parsers.DOMParser p = new org.apache.xerces.parsers.DOMParser();
        p.setFeature("http://xml.org/sax/features/namespaces", false);
        p.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        p.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        p.setFeature("http://apache.org/xml/features/create-cdata-nodes", false);
        p.setProperty("http://apache.org/xml/properties/dom/document-class-name", XMLDocument.Impl.class.getName());
        p.setEntityResolver(resolver);
        p.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        p.parse(new InputSource(reader));
        document = XMLDocument.of(p.getDocument());
    }

    public XMLDocument getDocument() {
        return document;
    }
}
