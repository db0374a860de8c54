package oracle.spatial.elocation.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * A List of Geocode Matches.  A single address could match multiple locations.
 * This provides a list for this information.  This object is copied directly
 * to the geocoded XML Schema form.
 * 
 */

@XmlRootElement(name = "GeocodedAddress", namespace = "http://elocation.oracle.com/elocation/wsdl")

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "geocodedAddressType", propOrder = { "id", "matches", "errorMessage" })
public class GeocodedAddress {
    
    @XmlElement(required = true)
    private String id;
    @XmlElement
    private List<GeocodeMatch> matches;
    @XmlElement
    private String errorMessage;
    
    private static Logger logger = Logger.getLogger( GeocodedAddress.class.getName() );
    
    public GeocodedAddress() {
        super();
    }
    
    // Used for failures, so the result has an id and message but no matches.
    public GeocodedAddress(String id, String errorMessage){
        super();
        this.id = id;
        this.errorMessage = errorMessage;
    }
    
     /**
     * Constructor for Geocoded Address.  This object would construct all of the
     * Matches for a give geocode result.  XML Element must be a Geocoded element
     * for the new Schema.
     * @param e The original XML shapshot.  Must be geocode for new schema.
     */

    public GeocodedAddress(XMLElement e) {
      super();
      logger.finest("Creating GeocodedAddress from input XML element");
      NodeList matchesNL = XMLUtil.getAllNodes(e, "descendant::match");
      // The id is left null when the geocode element has no id attribute.
      if (XMLUtil.getFirstNode( e, "@id" ) != null)
          id = XMLUtil.getFirstNode( e, "@id" ).getTextContent();
      if (matchesNL.getLength() > 0) {
          matches = new ArrayList<GeocodeMatch>();
          for(int i=0;i<matchesNL.getLength();i++){
              XMLElement match = (XMLElement)matchesNL.item(i);
              matches.add(new GeocodeMatch( match ));
          }
      }
      else{
          // An empty result is reported through errorMessage, not by throwing, so callers check
          // both fields.
          errorMessage = "No geocode results were found.";
     }    
    
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public String getErrorMessage(){
        return this.errorMessage;
    }
     
    public void setId(String id){
        this.id = id;
    }
    
    public String getId(){
        return this.id;
    }
    
    public void setMatches(List<GeocodeMatch> matches) {
        this.matches = matches;
    }

    public List<GeocodeMatch> getMatches() {
        return matches;
    }
}
