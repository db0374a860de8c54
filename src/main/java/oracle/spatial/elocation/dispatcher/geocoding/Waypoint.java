/*
 * Holds one location for geocoding, as a coordinate pair, as street, city and state fields, or as
 * comma-separated address text, and renders it as a geocode_request XML string. The lat/lon
 * constructor stores coordinates directly. The single-string constructor turns text into
 * coordinates only when it is exactly two numbers, read longitude first. The Properties
 * constructor gathers coordinates, address fields and edge data, and joins the address-like keys
 * into text. getGeocodeRequest prefers coordinates, then street, city and state, then the split
 * text; static helpers convert between vendor names and the integer provider codes.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import java.util.Properties;

import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Waypoint
{
    /**
     * Provider codes stored in geocodeProvider and translated by getVendorCode and getVendorStr;
     * UNKNOWN is what getVendorCode returns for any unmatched name.
     */
    public static final int UNKNOWN    = -1;
    public static final int ORACLE     = 1;
    public static final int NOKIA      = 2;
    public static final int TOMTOM     = 3;
    public static final int ALK        = 4;

    /**
     * Written as the id attribute of input_location; the Properties constructor replaces it, with
     * null when there is no "id" key.
     */
    private String id             = "1";
    private String latitude;
    private String longitude;
    private String unformattedAddress;
    private String country;
    private int    geocodeProvider;

    private String street, city, state, zip;

    /**
     * Set to true only by the Properties constructor, when an "edge_id" key is present.
     */
    private boolean isPreviouslyGeocoded = false;
    private String edgeId, percent, side;

    private static Logger log = 
        Logger.getLogger(Waypoint.class.getName());

    public Waypoint(String lat, String lon, int geocodeProvider)
    {
        this.latitude  = lat;
        this.longitude = lon;
        this.geocodeProvider = geocodeProvider;
    }

    public Waypoint(String unformattedAddress)
    {
        this.unformattedAddress = unformattedAddress;
        this.geocodeProvider = ORACLE; // default
        if (this.unformattedAddress != null)
        {
            this.unformattedAddress = this.unformattedAddress.trim();
            // Example: "-122.4, 37.8" splits into two numbers, giving longitude -122.4 and
            // latitude 37.8. "12 Main St, Boston" fails to parse and leaves both coordinates null.
            // Three or more items are never tried as numbers.
            String[] itemsArray = this.unformattedAddress.split(",");
            if (itemsArray.length == 2) 
            {
                try
                {
                    // The parsed values are discarded; these calls only check that both items are
                    // numeric, so neither coordinate is assigned unless both parse.
                    Double.parseDouble(itemsArray[0].trim());
                    Double.parseDouble(itemsArray[1].trim());
                    // Assuming lon/lat
                    this.longitude = itemsArray[0].trim();
                    this.latitude = itemsArray[1].trim();
                }
                catch (NumberFormatException e)
                {
                    // Assume address
                    log.info("Error parsing unformatted address as lon/lat numbers." + e);
                }
            }
        }
    }
    public Waypoint(Properties properties)
    {
        // The array order fixes the order of the joined address text. A key and its fallback (city
        // and builtup_area, state and order1_area) are both appended when both are present.
        String[] props = {"name", "street", "intersecting_street", "lastline", "sub_area",
          "builtup_area", "order8_area", "order2_area", "order1_area", "city", "region",
          "state", "country", "postal_code", "postal_addon_code", "zip_code", "address_line" };
                 
        // Properties.getProperty returns null for a missing key, so each absent field stays null.
        this.id        = properties.getProperty("id");
        this.country   = properties.getProperty("country");
        this.latitude  = properties.getProperty("latitude");
        this.longitude = properties.getProperty("longitude");

        // "x" is stored as longitude and "y" as latitude, and either one overrides the matching
        // "longitude" or "latitude" property when present.
        if (properties.getProperty("x") != null)
            this.longitude = properties.getProperty("x");
        if (properties.getProperty("y") != null)
            this.latitude  = properties.getProperty("y");
        this.street    = properties.getProperty("street");

        this.city      = properties.getProperty("city");
        // City falls back to builtup_area and state to order1_area. zip is read only from
        // postal_code, never from zip_code.
        if (this.city == null)
            this.city      = properties.getProperty("builtup_area");

        this.state     = properties.getProperty("state");
        if (this.state == null)
            this.state      = properties.getProperty("order1_area");

        this.zip       = properties.getProperty("postal_code");

        this.edgeId    = properties.getProperty("edge_id");
        this.percent   = properties.getProperty("percent");
        this.side      = properties.getProperty("side");

        if (edgeId != null)
            this.isPreviouslyGeocoded = true;

        // Construct unformatted address from given attributes
        StringBuffer uF = new StringBuffer();
        // Preserve the order of the attributes

        for (int i=0; i<props.length; i++)
        {
            // Example: street "1 Main", city "Boston", state "MA" build "1 Main,Boston,MA,". A
            // value that itself contains commas later splits into several address lines.
            if (properties.getProperty(props[i]) != null)
            {
                uF.append(properties.getProperty(props[i]));
                uF.append(",");
            }
        }
        // This drops the trailing comma. With no matching keys the address stays null, and
        // getGeocodeRequest then sends an unformatted address without lines.
        if (uF.length() > 0)
        {
            uF.deleteCharAt(uF.length()-1);
            this.unformattedAddress = uF.toString();
        }
    }

    //-----------------
    // Getters-setters
    //-----------------
    public void setLatitude(String lat)
    {
        latitude = lat;
    }

    public String getLatitude()
    {
        return latitude;
    }

    public void setLongitude(String lon)
    {
        longitude = lon;
    }
    public String getLongitude()
    {
        return longitude;
    }

    /**
     * Matching ignores case. No name maps to ALK, so "ALK" yields UNKNOWN even though getVendorStr
     * names code 4.
     */
    public static int getVendorCode(String vendor)
    {
        if ("Oracle".equalsIgnoreCase(vendor))
            return ORACLE;
        else if ("Nokia".equalsIgnoreCase(vendor))
            return NOKIA;
        else if ("TomTom".equalsIgnoreCase(vendor))
            return TOMTOM;
        else
            return UNKNOWN;
    }

    public static String getVendorStr(int vendor)
    {
        switch(vendor)
        {
            case ORACLE: 
                return "Oracle";
            case NOKIA: 
                return "Nokia";
            case TOMTOM: 
                return "TomTom";
            case ALK: 
                return "ALK";
            default: 
                return "Unknown";
        }
    }
    public void setUnformattedAddress(String address)
    {
        unformattedAddress  = address;
    }

    public String getUnformattedAddress()
    {
        return unformattedAddress;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getCountry()
    {
        return country;
    }
    //------------------
    // String builder
    //------------------
    @Override
    public String toString()
    {
        // Gives latitude first, while getLonLatString gives longitude first. Both fall back to the
        // unformatted text, which may be null.
        if (latitude != null && longitude != null)
        {
            return latitude + "," + longitude;
        }
        return unformattedAddress;
    }

    public String getLonLatString()
    {
        if (latitude != null && longitude != null)
        {
            return longitude + "," + latitude;
        }
        return unformattedAddress;
    }

    public boolean isPreviouslyGeocoded()
    {
        return isPreviouslyGeocoded;
    }

    public boolean isGeocoded()
    {
        // Only checks that both strings are present, not that they are numeric.
        if (latitude != null && longitude != null)
            return true;
        else
            return false;
    }

    //------------------
    // Create input for geocoding 
    //------------------
    public String getId()
    {
        return id;
    }
    public String getGeocodeRequest()
    {
        
        // Builds geocode_request > address_list > a single input_location, and returns the root
        // element serialized.
        Document doc = XMLUtil.createNewDocument("geocode_request");

        Element root = doc.getDocumentElement();

        // Element containing list of waypoints
        Element addressList = XMLUtil.addChild(root, "address_list", null);

        Element inputLocation = XMLUtil.addChild(addressList, "input_location", null);
        XMLUtil.addAttribute(inputLocation, "id", getId());
        // Coordinates win even when address fields are also set.
        if (longitude != null && latitude != null)
        {
            XMLUtil.addAttribute(inputLocation, "longitude", longitude);
            XMLUtil.addAttribute(inputLocation, "latitude", latitude);
        }
        else
        {
            
            // All three of street, city and state must be non-null. Zip and country are never
            // written into us_form2.
            if (street != null && city != null && state != null)
            {
              Element inputAddress = XMLUtil.addChild(inputLocation, "input_address", null);
              Element usForm       = XMLUtil.addChild(inputAddress, "us_form2", null);

              XMLUtil.addAttribute(usForm, "street",     street);
              XMLUtil.addAttribute(usForm, "city",        city);
              XMLUtil.addAttribute(usForm, "state",      state);
            }
            else
            {
                Element inputAddress = XMLUtil.addChild(inputLocation, "input_address", null);
                Element unformatted  = XMLUtil.addChild(inputAddress, "unformatted", null);
      
                // Example: "1 Main,Boston,MA" gives three address_line elements. Items are not
                // trimmed, so "a, b" sends " b". String.split drops trailing empty items, and a
                // null address yields an empty unformatted element.
                String[] items    = unformattedAddress == null ? new String[0] : unformattedAddress.split(",");
                for (int i=0; i<items.length; i++)
                {
                    Element addressLine = XMLUtil.addChild(unformatted, "address_line", null);
                    XMLUtil.addAttribute(addressLine, "value", items[i]);
                }
                
            }
        }

        return XMLUtil.getStringFromElement(root); 
    }

    //Add Standard Address Properties
    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet() {
        return street;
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
        return  zip;
    }

    public String getFullAddress() {
        // Example: street "1 Main", city "Boston", state "MA", zip "02110", country "US" give "1
        // Main, Boston, MA 02110, US". State is followed by a space, not a comma. With country
        // null the text ends in ", ", and with every field null it is empty.
        StringBuilder address = new StringBuilder();
        if(street != null){
            address.append(street).append(", ");
        }
        if(city != null){
            address.append(city).append(", ");
        }
        if(state != null){
            address.append(state).append(" ");
        }
        if(zip != null){
            address.append(zip).append(", ");
        }
        if(country != null){
            address.append(country);
        }
        return address.toString();
    }

}
