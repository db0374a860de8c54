/*
 * Stand-in for the XML parser library of the original product (package oracle.xml.parser.v2),
 * which may not be fetched. Only the members this project calls, built on Xerces and the JDK.
 */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CommentImpl;
import org.apache.xerces.dom.CoreDocumentImpl;

/** Every comment node of a parsed document. */
public class XMLComment extends CommentImpl {
    public XMLComment(CoreDocumentImpl owner, String data) {
        super(owner, data);
    }
}
