package oracle.spatial.elocation.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

/**
 * This class carries a route or subroute failure as an id, a message and a numeric code.
 */
@XmlRootElement(name = "RouteError", 
                namespace="http://elocation.oracle.com/elocation/wsdl")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "errorType",
         propOrder={"id", "errorMessage", "errorCode"})
public class RouteError {
    
    /* private field declarations */
    private String        id;
    private String        errorMessage;
    // Stays 0 when the object is built with the default constructor.
    private int           errorCode;    
    
    // Logger
    private static Logger logger     = Logger.getLogger(RouteError.class.getName());
    
    /**
     * Default constructor for an empty route error object
     */
    public RouteError() {
        
    }
    
    /**
     * Parameterized constructor for a route error object
     *
     * @param id Id of the associated route or subroute.
     * @param errorCode Error code returned
     * @param errorMessage Error message.
     */    
    public RouteError(String id, int errorCode, String errorMessage) {
        this.id = id;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
    
    /**
     * Builds a route error from the id, error_msg and error_code
     * attributes of the given element.
     *
     * @param errorElem Element containing the error information.
     */
    public RouteError(XMLElement errorElem) {
        logger.finest("Creating RouteError node from input XML element");
        this.id = XMLUtil.getFirstNode(errorElem, "@id").getTextContent();
        this.errorMessage = XMLUtil.getFirstNode(errorElem, 
                                                 "@error_msg").getTextContent();
        this.errorCode= Integer.parseInt(XMLUtil.getFirstNode(errorElem,
                                                "@error_code").getTextContent());
    }

    /**
     * Sets the identifier associated with this route.
     * 
     * @param id The id to be associated with this route.
     */    
    public void setId(String id) 
    { 
        this.id = id; 
    }
    
    /**
     * Gets the identifier associated with this route.
     * 
     * @return The id associated with this route
     */
    public String getId() 
    {
        return this.id;
    }
    
    /**
     * Sets the error message. 
     * 
     * @param errorMessage The error message to be associated with this route.
     */    
    public void setErrorMessage(String errorMessage) 
    { 
        this.errorMessage = errorMessage; 
    }
    
    /**
     * Gets the error message associated with this route.
     * 
     * @return The error message associated with this route
     */
    public String getErrorMessage() 
    {
        return this.errorMessage;
    }    
    
    /**
     * Sets the error code. 
     * 
     * @param errorCode The error code to be associated with this route.
     */    
    public void setErrorCode(int errorCode) 
    { 
        this.errorCode = errorCode; 
    }
    
    /**
     * Gets the error code associated with this route.
     * 
     * @return The error code associated with this route
     */
    public int getErrorCode() 
    {
        return this.errorCode;
    }        
}
