/*
 * Carries a free-form address to be geocoded and writes it into the dispatcher's geocode request
 * XML. The web service calls createXMLChild once per location. That call appends an input_location
 * with the id, an input_address in relax_postal_code match mode, and one address_line per filled
 * field under an unformatted element. The start and end flags travel only through the JAXB
 * binding, since createXMLChild does not write them.
 */
package oracle.spatial.elocation.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * A free-style location item, that, if passed, will be geocoded.  This item
 * can mix street, city, state, postal code, and countries, as long as they go
 * from finest grain to coarsest.
 * 
 */
@XmlRootElement(name = "FreeStyleLocation", namespace = "http://elocation.oracle.com/elocation/wsdl")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "freeStyleLocationType", 
         propOrder = { "id", "street", "city", "state", "zip", "country",
                       "startLocation", "endLocation"})
public class FreeStyleLocation implements GenericLocation {
  
  // Written as the id attribute of input_location; the web service's error result also reports it.
  @XmlElement(required = true)
  private String id;  
  // Any of these may be null. A null field is left out of the request, while an empty string still
  // produces an address_line.
  @XmlElement
  private String street, city, state, zip, country; 
  @XmlElement
  private boolean startLocation = false; 
  @XmlElement
  private boolean endLocation = false; 
  
  private static Logger logger = Logger.getLogger(FreeStyleLocation.class.getName());
  
  public String getStreet() {
    return street;
  }

  public String getCountry() {
    return country;
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public Element createXMLChild (Element parent) throws LBSException
  {
      logger.finest ("Creating new Unformatted XML child from XML Element");
      Element inputLocation = XMLUtil.addChild (parent, "input_location", null);
      XMLUtil.addAttribute (inputLocation, "id", id);
      Element inputAddress = XMLUtil.addChild(inputLocation,"input_address", null);
      XMLUtil.addAttribute(inputAddress, "match_mode", "relax_postal_code");
      Element unformatted = XMLUtil.addChild (inputAddress, "unformatted", null);
      
      
      if (street != null){
          Element addressItem = XMLUtil.addChild (unformatted, "address_line", null);
          XMLUtil.addAttribute(addressItem, "value", street);
      }
      if (city != null){
          Element addressItem = XMLUtil.addChild (unformatted, "address_line", null);
          XMLUtil.addAttribute(addressItem, "value", city);
      }
      if (state != null){
          Element addressItem = XMLUtil.addChild (unformatted, "address_line", null);
          XMLUtil.addAttribute(addressItem, "value", state);
      }
      if (zip != null){
          Element addressItem = XMLUtil.addChild (unformatted, "address_line", null);
          XMLUtil.addAttribute(addressItem, "value", zip);
      }
      if (country != null){
          Element addressItem = XMLUtil.addChild (unformatted, "address_line", null);
          XMLUtil.addAttribute(addressItem, "value", country);
      }
      // When all five fields are null nothing was added. The exception then leaves this method,
      // and the web service turns it into an error result for this id.
      if (unformatted.getChildNodes ().getLength () == 0)
          throw new LBSException ("Error processing location information with id: " + id);
      return inputLocation;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getCity() {
    return city;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getState() {
    return state;
  }

  public void setZip(String zip) {
    this.zip = zip;
  }

  public String getZip() {
    return zip;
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
