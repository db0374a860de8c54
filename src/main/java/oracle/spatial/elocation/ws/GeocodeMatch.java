/*
 * Flattens one match element from a geocode reply into bean fields, which JAXB writes back out in
 * the listed property order. The XML constructor reads five attributes of the match element itself
 * and twelve attributes of its output_address child, each through an XPath relative to the
 * element. The setters and getters then serve JAXB and callers. Any attribute that is missing
 * leaves its field at the default.
 */
package oracle.spatial.elocation.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

/**
 * A single match.  Takes the XML of a match object from the Geocoder to make it 
 * human readable.  The result returned by the geocode service could have 
 * multiple matches.
 * 
 */
@XmlRootElement(name = "GeocodeMatch", namespace = "http://elocation.oracle.com/elocation/wsdl")

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "geocodeMatchType", 
         propOrder = { "sequence", "longitude", "latitude", "matchCode", 
                       "matchVector", "name", "houseNumber", "street", 
                       "settlement", "builtupArea", "municipality", 
                       "order1Area", "country", "postalCode", "side", 
                       "percent", "edgeId"})
public class GeocodeMatch {
    
    // Kept as the attribute's text and not parsed as a number.
    @XmlElement
    private String sequence;
    // Coordinates stay strings, so the reply's exact text, digits and sign included, passes
    // through unchanged.
    @XmlElement
    private String longitude;
    @XmlElement
    private String latitude;
    @XmlElement
    private String matchCode;
    @XmlElement
    private String matchVector;
    @XmlElement
    private String name;
    @XmlElement
    private String houseNumber;
    @XmlElement
    private String street;
    @XmlElement
    private String settlement;
    @XmlElement 
    private String builtupArea;
    @XmlElement
    private String municipality;
    @XmlElement
    private String order1Area;
    @XmlElement
    private String country;
    @XmlElement
    private String postalCode;
    // Copied as the side attribute's text, with no check of its value.
    @XmlElement
    private String side;
    // The only numeric field. It stays 0.0 when output_address has no percent attribute, which
    // cannot be told apart from a reported 0.
    @XmlElement
    private float percent;
    @XmlElement
    private String edgeId;
    
    private static Logger logger = Logger.getLogger(GeocodeMatch.class.getName());
    
    // No-argument constructor needed by JAXB; it leaves every field unset.
    public GeocodeMatch() {
        super();
    }

    /**
     * Constructor for Geocode Match.  This object requires a match node.
     * @param e The match node
     */
    public GeocodeMatch(XMLElement e) {
        super();
        logger.finest("Creating GeocodeMatch from input XML element");
        // Each check evaluates its XPath once to test for presence and again to read the value; a
        // missing node keeps the field null.
        if (XMLUtil.getFirstNode(e, "@sequence") != null)
            sequence = XMLUtil.getFirstNode(e, "@sequence").getTextContent();
        if (XMLUtil.getFirstNode(e, "@longitude") != null)
            longitude = XMLUtil.getFirstNode(e, "@longitude").getTextContent();
        if (XMLUtil.getFirstNode(e, "@latitude") != null)
            latitude = XMLUtil.getFirstNode(e, "@latitude").getTextContent();
        if (XMLUtil.getFirstNode(e, "@match_code") != null)
            matchCode = XMLUtil.getFirstNode(e, "@match_code").getTextContent();
        if (XMLUtil.getFirstNode(e, "@match_vector") != null)
            matchVector = XMLUtil.getFirstNode(e, "@match_vector").getTextContent();
    
        // Paths starting with output_address/ read attributes of the output_address child, so a
        // match without that child leaves every address field null.
        if (XMLUtil.getFirstNode(e, "output_address/@name") != null)
            name = XMLUtil.getFirstNode(e, "output_address/@name").getTextContent();
        if (XMLUtil.getFirstNode(e, "output_address/@house_number") != null)
            houseNumber = XMLUtil.getFirstNode(e, "output_address/@house_number").getTextContent();
        if (XMLUtil.getFirstNode(e, "output_address/@street") != null)
            street = XMLUtil.getFirstNode(e, "output_address/@street").getTextContent();
        if (XMLUtil.getFirstNode(e, "output_address/@settlement") != null)
            settlement = XMLUtil.getFirstNode(e, "output_address/@settlement").getTextContent();
        if (XMLUtil.getFirstNode(e, "output_address/@builtup_area") != null)
            builtupArea = XMLUtil.getFirstNode(e, "output_address/@builtup_area").getTextContent();
        if (XMLUtil.getFirstNode(e, "output_address/@municipality") != null)
            municipality = XMLUtil.getFirstNode(e, "output_address/@municipality").getTextContent();
        if (XMLUtil.getFirstNode(e, "output_address/@order1_area") != null)
            order1Area = XMLUtil.getFirstNode(e, "output_address/@order1_area").getTextContent();
        if (XMLUtil.getFirstNode(e, "output_address/@country") != null)
            country = XMLUtil.getFirstNode(e, "output_address/@country").getTextContent();
        if (XMLUtil.getFirstNode(e, "output_address/@postal_code") != null)
            postalCode = XMLUtil.getFirstNode(e, "output_address/@postal_code").getTextContent();
        if (XMLUtil.getFirstNode(e, "output_address/@side") != null)
            side = XMLUtil.getFirstNode(e, "output_address/@side").getTextContent();
        // Float.valueOf parses the text, so "87.5" becomes 87.5f after unboxing. Non-numeric text
        // throws NumberFormatException out of the constructor, and no GeocodeMatch is built.
        if (XMLUtil.getFirstNode(e, "output_address/@percent") != null)
            percent = Float.valueOf(XMLUtil.getFirstNode(e, "output_address/@percent").getTextContent());
        if (XMLUtil.getFirstNode(e, "output_address/@edge_id") != null)
            edgeId = XMLUtil.getFirstNode(e, "output_address/@edge_id").getTextContent();
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getSequence() {
        return sequence;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setMatchCode(String matchCode) {
        this.matchCode = matchCode;
    }

    public String getMatchCode() {
        return matchCode;
    }

    public void setMatchVector(String matchVector) {
        this.matchVector = matchVector;
    }

    public String getMatchVector() {
        return matchVector;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet() {
        return street;
    }

    public void setSettlement(String settlement) {
        this.settlement = settlement;
    }

    public String getSettlement() {
        return settlement;
    }

    public void setBuiltupArea(String builtupArea) {
        this.builtupArea = builtupArea;
    }

    public String getBuiltupArea() {
        return builtupArea;
    }

    public void setMunicipality(String municipality) {
        this.municipality = municipality;
    }

    public String getMunicipality() {
        return municipality;
    }

    public void setOrder1Area(String order1Area) {
        this.order1Area = order1Area;
    }

    public String getOrder1Area() {
        return order1Area;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public String getSide() {
        return side;
    }

    // Accepts any float value with no range check.
    public void setPercent(float percent) {
        this.percent = percent;
    }

    public float getPercent() {
        return percent;
    }

    public void setEdgeId(String edgeId) {
        this.edgeId = edgeId;
    }

    public String getEdgeId() {
        return edgeId;
    }
}
