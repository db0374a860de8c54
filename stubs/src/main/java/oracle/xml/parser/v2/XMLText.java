/*
 * Stand-in for the XML parser library of the original product (package oracle.xml.parser.v2),
 * which may not be fetched. Only the members this project calls, built on Xerces and the JDK.
 */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.TextImpl;

/** Every text node (CDATA included) of a parsed document. */
public class XMLText extends TextImpl {
    public XMLText(CoreDocumentImpl owner, String data) {
        super(owner, data);
    }
}
