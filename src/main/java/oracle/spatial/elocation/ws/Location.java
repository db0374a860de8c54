/*
 * Carries a point given by latitude and longitude for reverse geocoding and writes it into the
 * dispatcher's request XML. The web service calls createXMLChild once per point, which appends an
 * input_location with id, longitude and latitude attributes. The start and end flags are bound
 * only through JAXB.
 */
package oracle.spatial.elocation.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * A location represented by a longitude/latitude pair.
 * 
 */
@XmlRootElement(name = "Location", namespace = "http://elocation.oracle.com/elocation/wsdl")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "locationType", propOrder = { "id", "latitude", "longitude",
                                              "startLocation", "endLocation" })
public class Location implements GenericLocation {
  
  @XmlElement(required = true)
  private String id;    
  @XmlElement
  private double latitude;
    
  @XmlElement
  private double longitude;
  
  @XmlElement
  private boolean startLocation = false; 
  @XmlElement
  private boolean endLocation = false; 
  
  private static Logger logger = Logger.getLogger(Location.class.getName());
    
  // Leaves both coordinates at 0.0 and the id null until they are set.
  public Location() {
      super();
  }

  // Takes latitude first, while createXMLChild writes longitude first; the id stays null until
  // setId is called.
  public Location (double latitude, double longitude){
      super();
      this.latitude = latitude;
      this.longitude = longitude;
  }  
  
    public double getLatitude() {
        return latitude;
    }
    
    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    public Element createXMLChild(Element parent) {
        logger.finest("Creating XML child from input XML element");
        
        Element inputLocation = XMLUtil.addChild(parent, "input_location", null);

        XMLUtil.addAttribute(inputLocation, "id", getId());
        // String.valueOf uses Double.toString, so 10.5 becomes "10.5" but 0.0001 becomes "1.0E-4"
        // in scientific notation.
        XMLUtil.addAttribute(inputLocation, "longitude", 
                              String.valueOf(getLongitude()));
        XMLUtil.addAttribute(inputLocation, "latitude",
                              String.valueOf(getLatitude()));
        return inputLocation;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setStartLocation(boolean startLocation) {
        this.startLocation = startLocation;
    }

    public boolean isStartLocation() {
        return startLocation;
    }

    public void setEndLocation(boolean endLocation) {
        this.endLocation = endLocation;
    }

    public boolean isEndLocation() {
        return endLocation;
    }
}
