/*
 * Stand-in for the GML reader of the original product's spatial library (package
 * oracle.spatial.util), which may not be fetched. Only the member this project calls.
 */
package oracle.spatial.util;

import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reads a GML polygon or line string whose ordinates are in a coordinates or posList element. */
public class GML {
    public static JGeometry fromNodeToGeometry(Node node) throws Exception {
        Element e = (Element) node;
        String text = null;
        NodeList all = e.getElementsByTagName("*");
        // Only the first coordinate list is kept, so inner rings are dropped; the library also
        // reads them.
        for (int i = 0; i < all.getLength() && text == null; i++) {
            String n = localName(all.item(i).getNodeName());
            if (n.equals("coordinates") || n.equals("posList")) {
                text = all.item(i).getTextContent().trim();
            }
        }
        if (text == null) {
            throw new Exception("No coordinates in GML element " + e.getNodeName());
        }
        String[] parts = text.split("[,\\s]+");
        double[] ords = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ords[i] = Double.parseDouble(parts[i]);
        }
        return new JGeometry(ords, localName(e.getNodeName()).equals("Polygon"));
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }
}
