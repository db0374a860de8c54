/*
 * Geocodes addresses through a remote search service and converts its XML replies into the
 * dispatcher's own result format. process parses the XML request into GeocodeRequestOptions, lets
 * NokiaGeocodeRequestGenerator build GET query properties for each geocode, adds appId and token,
 * sends them to the URL built by getURL, and appends each converted reply in index order to one
 * XML document or one JSON-style text. For every kept result, MatchQualityValues reads the
 * relevance and per-field match qualities once, and getMatchCode and getMatchVector turn them into
 * a numeric code and a 17 character vector. generateTestProperties and testResponseIsValid
 * together form a self-check of the service.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import java.io.FileNotFoundException;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NokiaGeocoderAgent extends GeocoderAgent
{
  /**
   * Appended to the base URL by getURL to form the search endpoint passed to the superclass.
   */
  private static String URL_PATH = "search.xml";

  public NokiaGeocoderAgent(String baseUrl, String supportedCountries, String appId, String token, ProxyInformation proxyInformation)
  {
    super(getURL(baseUrl), supportedCountries, appId, token, proxyInformation);
  }

  public static String getURL(String baseUrl)
  {
    // A base of svc becomes svc/search.xml, while svc/ is followed directly by search.xml, so the
    // path never gets a doubled or missing slash; the null check must come before charAt.
    if ((baseUrl != null) && (baseUrl.charAt(baseUrl.length() - 1) != '/'))
      return baseUrl + "/" + URL_PATH;

    return baseUrl + URL_PATH;
  }

  public int getSendMode()
  {
    // process passes this mode to sendRequest, so request properties travel as query parameters.
    return GET_REQUEST;
  }

  public String generateTestRequest()
  {
    // No request body is used for the self-test; its query comes from generateTestProperties
    // instead.
    return null;
  }

  public Properties generateTestProperties()
  {
    // Asks for "new york city" in Spanish; credentials are added only when configured, so a
    // missing appId or token simply leaves that parameter out.
    Properties properties = new Properties();
    properties.put("searchtext", "new york city");
    properties.put("language", "es");
    if (this.appId != null)
    {
      properties.put("app_id", this.appId);
    }
    if (this.token != null)
    {
      properties.put("token", this.token);
    }return properties;
  }

  public boolean testResponseIsValid(String response)
  {
    if (response == null) {
      return false;
    }
    // The check looks for the Spanish form of the city name, so it depends on the language
    // property set in generateTestProperties; a null response is invalid.
    return response.indexOf("Nueva York") >= 0;
  }

  public String process(String request, Properties properties)
    throws LBSException
  {
    XMLElement requestElement = XMLUtil.parseXMLStr(request);
    GeocodeRequestOptions options = new GeocodeRequestOptions(requestElement);
    NokiaGeocodeRequestGenerator generator = new NokiaGeocodeRequestGenerator(options);

    String response = null;
    // holds a StringBuffer for JSON output, otherwise the XML response root element
    Object output = null;
    // JSON is chosen only when properties exist and format is exactly "JSON", case included; any
    // other value, or no properties, gives XML.
    boolean json = (properties != null) && ("JSON".equals(properties.getProperty("format")));

    if (json)
    {
      output = new StringBuffer();
    }
    else
    {
      // Each geocode becomes a geocode child of this geocode_response root, which is serialized
      // once all geocodes are done.
      output = XMLUtil.createNewDocument("geocode_response").getDocumentElement();
    }

    for (int i = 0; i < generator.getGeocodeLength(); i++)
    {
      Properties requestProperties = null;
      try
      {
        // Credentials are added to a fresh property set for each geocode, so every request carries
        // them.
        requestProperties = generator.getGeocodeRequestProperties(i);
        if (this.appId != null) {
          requestProperties.put("app_id", this.appId);
        }
        if (this.token != null) {
          requestProperties.put("token", this.token);
        }
        response = sendRequest(this.url, getProxyInformation(), null, requestProperties, getSendMode());
      }
      catch (FileNotFoundException notFound)
      {
        try {
          // A FileNotFoundException gets exactly one retry with the same properties; a second
          // failure of any kind is wrapped in LBSException, aborting all remaining geocodes.
          response = sendRequest(this.url, getProxyInformation(), null, requestProperties, getSendMode());
        } catch (Exception retryException) {
          throw new LBSException("error handling geocode request in NokiaGeocoderAgent", retryException);
        }
      }
      catch (Exception e) {
        // Any other failure is not retried and ends the whole call, so a partial result is never
        // returned.
        throw new LBSException("error handling geocode request in NokiaGeocoderAgent", e);
      }

      if (json) {
        ((StringBuffer)output).append("[");
        // Each geocode's matches are wrapped in brackets, so one geocode with no results still
        // yields "[]" after the trailing comma is removed below.
        convertNokiaToOracleJSONResponse((StringBuffer)output, response, generator.getId(i));
        ((StringBuffer)output).append("],");
      } else {
        convertNokiaToOracleXMLResponse((Element)output, response, generator.getId(i));
      }
    }

    // Removes the trailing comma. With one geocode the result is a single array; with several,
    // e.g. two, "[..],[..]" becomes "[[..],[..]]". With no geocodes the result is empty.
    if (json)
    {
      if (((StringBuffer)output).length() > 0)
        ((StringBuffer)output).deleteCharAt(((StringBuffer)output).length() - 1);
      if (generator.getGeocodeLength() > 1) {
        ((StringBuffer)output).insert(0, "[");
        ((StringBuffer)output).append("]");
      }
      return ((StringBuffer)output).toString();
    }

    return XMLUtil.getStringFromElement((Element)output);
  }

  private void convertNokiaToOracleXMLResponse(Element responseRoot, String response, String id)
  {
    XMLElement responseElement = XMLUtil.parseXMLStr(response);

    Element geocodeElement = XMLUtil.addChild(responseRoot, "geocode", null);
    XMLUtil.addAttribute(geocodeElement, "id", id);

    // Only results that have an address label are counted and emitted; others are dropped from
    // both match_count and the match list.
    NodeList results = XMLUtil.getAllNodes(responseElement, "//Result[Location/Address/Label]");
    XMLUtil.addAttribute(geocodeElement, "match_count", String.valueOf(results.getLength()));

    for (int i = 0; i < results.getLength(); i++)
    {
      XMLElement result = (XMLElement)results.item(i);
      MatchQualityValues values = new MatchQualityValues(result);
      Element matchElement = XMLUtil.addChild(geocodeElement, "match", null);
      // sequence is the zero-based position among the kept results, not among all results in the
      // reply.
      XMLUtil.addAttribute(matchElement, "sequence", String.valueOf(i));
      XMLUtil.addAttribute(matchElement, "longitude", XMLUtil.getUppercasedNotNullValue(result, "descendant::DisplayPosition/Longitude"));
      XMLUtil.addAttribute(matchElement, "latitude", XMLUtil.getUppercasedNotNullValue(result, "descendant::DisplayPosition/Latitude"));

      XMLUtil.addAttribute(matchElement, "match_code", String.valueOf(getMatchCode(values)));
      XMLUtil.addAttribute(matchElement, "match_vector", getMatchVector(result, values));

      Element addressElement = XMLUtil.addChild(matchElement, "output_address", null);
      // name, order8_area and postal_addon_code are always empty and percent is always 0.0, since
      // the reply offers no source for them.
      XMLUtil.addAttribute(addressElement, "name", "");
      XMLUtil.addAttribute(addressElement, "house_number", XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/HouseNumber"));
      XMLUtil.addAttribute(addressElement, "street", XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/Street"));
      XMLUtil.addAttribute(addressElement, "settlement", XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/District"));
      XMLUtil.addAttribute(addressElement, "builtup_area", XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/City"));
      XMLUtil.addAttribute(addressElement, "municipality", XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/County"));
      XMLUtil.addAttribute(addressElement, "order1_area", XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/State"));
      XMLUtil.addAttribute(addressElement, "order8_area", "");
      // The country comes from the AdditionalData entry keyed Country2, not from an
      // Address/Country element.
      XMLUtil.addAttribute(addressElement, "country", XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/AdditionalData[@key=\"Country2\"]"));

      XMLUtil.addAttribute(addressElement, "postal_code", XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/PostalCode"));
      XMLUtil.addAttribute(addressElement, "postal_addon_code", "");
      String sideOfStreet = XMLUtil.getUppercasedNotNullValue(result, "descendant::MapReference/SideOfStreet");
      XMLUtil.addAttribute(addressElement, "side", getSideOfStreet(sideOfStreet));
      XMLUtil.addAttribute(addressElement, "percent", "0.0");
      XMLUtil.addAttribute(addressElement, "edge_id", XMLUtil.getUppercasedNotNullValue(result, "descendant::MapReference/ReferenceId", "0"));
    }
  }

  private String getSideOfStreet(String sideOfStreet)
  {
    // Only "right", in any letter case, gives R; every other value, including an empty one, gives
    // L.
    if ("right".equalsIgnoreCase(sideOfStreet))
      return "R";
    return "L";
  }

  private void convertNokiaToOracleJSONResponse(StringBuffer buffer, String response, String id)
  {
    XMLElement responseElement = XMLUtil.parseXMLStr(response);

    // Uses the same label filter as the XML conversion, so both formats report the same results in
    // the same order.
    NodeList results = XMLUtil.getAllNodes(responseElement, "//Result[Location/Address/Label]");
    if ((results != null) && (results.getLength() > 0))
    {
      for (int i = 0; i < results.getLength(); i++)
      {
        XMLElement result = (XMLElement)results.item(i);
        MatchQualityValues values = new MatchQualityValues(result);
        // Keys are written unquoted; coordinates, edgeId, percent, accuracy and matchCode are
        // unquoted values, while text fields are wrapped in double quotes.
        buffer.append("{x:");
        buffer.append(XMLUtil.getUppercasedNotNullValue(result, "descendant::DisplayPosition/Longitude"));
        buffer.append(",y:");
        buffer.append(XMLUtil.getUppercasedNotNullValue(result, "descendant::DisplayPosition/Latitude"));
        // Unlike the XML form, which always writes every address attribute, optional address
        // fields are emitted only when their element exists in the result.
        if (XMLUtil.getFirstNode(result, "descendant::Address/HouseNumber") != null)
        {
          buffer.append(",houseNumber:\"");
          buffer.append(XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/HouseNumber"));
          buffer.append("\"");
        }
        if (XMLUtil.getFirstNode(result, "descendant::Address/Street") != null)
        {
          buffer.append(",street:\"");
          buffer.append(XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/Street"));
          buffer.append("\"");
        }
        if (XMLUtil.getFirstNode(result, "descendant::Address/City") != null)
        {
          buffer.append(",settlement:\"");
          buffer.append(XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/City"));
          buffer.append("\"");
        }
        if (XMLUtil.getFirstNode(result, "descendant::Address/County") != null)
        {
          buffer.append(",municipality:\"");
          buffer.append(XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/County"));
          buffer.append("\"");
        }
        if (XMLUtil.getFirstNode(result, "descendant::Address/State") != null)
        {
          buffer.append(",region:\"");
          buffer.append(XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/State"));
          buffer.append("\"");
        }
        if (XMLUtil.getFirstNode(result, "descendant::Address/PostalCode") != null)
        {
          buffer.append(",postalCode:\"");
          buffer.append(XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/PostalCode"));
          buffer.append("\"");
        }

        buffer.append(",country:\"");
        buffer.append(XMLUtil.getUppercasedNotNullValue(result, "descendant::Address/AdditionalData[@key=\"Country2\"]"));
        buffer.append("\"");

        buffer.append(",edgeId:");
        buffer.append(XMLUtil.getUppercasedNotNullValue(result, "descendant::MapReference/ReferenceId", "0"));

        buffer.append(",percent:");
        buffer.append("0.0");

        String sideOfStreet = XMLUtil.getUppercasedNotNullValue(result, "descendant::MapReference/SideOfStreet");

        buffer.append(",side:\"");
        buffer.append(getSideOfStreet(sideOfStreet));
        buffer.append("\"");

        buffer.append(",matchVector:\"");
        buffer.append(getMatchVector(result, values));
        buffer.append("\"");

        buffer.append(",accuracy:");
        // accuracy is -1 when no match-quality element for country, city, street, house number or
        // postal code was present.
        buffer.append(values.getAccuracy());

        buffer.append(",matchCode:");
        buffer.append(getMatchCode(values));

        buffer.append("},");
      }

      // Drops the comma after the last object; it runs only when at least one object was written,
      // so it never removes the caller's opening bracket.
      buffer.deleteCharAt(buffer.length() - 1);
    }
  }

  // Derives the match code from the match quality values of a result.
  private int getMatchCode(MatchQualityValues values)
  {
    // Relevance of exactly 1.0 selects the codes 1, 2, 4 and 11, and any other relevance selects
    // 3, 4, 10 and 11; a result matching no rule gets 0. A product test such as stateMatch *
    // cityMatch == 1.0F holds when both factors are 1.0.
    float relevance = values.getRelevance();
    values.getCountryMatch();
    float stateMatch = values.getStateMatch();
    float cityMatch = values.getCityMatch();
    float streetMatch = values.getStreetMatch();
    float houseNumberMatch = values.getHouseNumberMatch();
    float postalCodeMatch = values.getPostalCodeMatch();

    if (relevance == 1.0F)
    {
      // For example, relevance 1.0 with state, city and street at 1.0 and house number and postal
      // code at 0.0 meets the last clause and returns 1.
      if ((stateMatch * cityMatch * streetMatch * houseNumberMatch * postalCodeMatch == 1.0F) || ((stateMatch * cityMatch * streetMatch * houseNumberMatch == 1.0F) && (postalCodeMatch == 0.0F)) || ((stateMatch * cityMatch * streetMatch * postalCodeMatch == 1.0F) && (houseNumberMatch == 0.0F)) || ((stateMatch * cityMatch * streetMatch == 1.0F) && (houseNumberMatch == 0.0F) && (postalCodeMatch == 0.0F)))
      {
        return 1;
      }
      // Reached only after the code-1 rules failed; with relevance 1.0, matching state and city
      // but a partial street gives 2, and no street match is left to the code-4 rules.
      if (((stateMatch * cityMatch * postalCodeMatch == 1.0F) && (streetMatch > 0.0F) && (streetMatch < 1.0F)) || ((stateMatch * cityMatch == 1.0F) && (streetMatch > 0.0F) && (streetMatch < 1.0F)))
      {
        return 2;
      }
      // For example, state and city at 1.0 with street, house number and postal code at 0.0
      // returns 4, as does a postal code of 1.0 with every other field at 0.0.
      if (((stateMatch * cityMatch == 1.0F) && (streetMatch == 0.0F) && (houseNumberMatch == 0.0F) && (postalCodeMatch == 0.0F)) || ((stateMatch * cityMatch * postalCodeMatch == 1.0F) && (streetMatch == 0.0F) && (houseNumberMatch == 0.0F)) || ((postalCodeMatch == 1.0F) && (stateMatch == 0.0F) && (cityMatch == 0.0F) && (streetMatch == 0.0F) && (houseNumberMatch == 0.0F)))
      {
        return 4;
      }

      // State alone matching, with city, street and house number at 0.0, gives 11 whether the
      // postal code is 0.0 or 1.0.
      if (((stateMatch == 1.0F) && (cityMatch == 0.0F) && (streetMatch == 0.0F) && (houseNumberMatch == 0.0F) && (postalCodeMatch == 0.0F)) || ((stateMatch == 1.0F) && (cityMatch == 0.0F) && (streetMatch == 0.0F) && (houseNumberMatch == 0.0F) && (postalCodeMatch == 1.0F)))
      {
        return 11;
      }
    }
    else
    {
      // For example, relevance 0.9 with state, city and street at 1.0, house number 0.5 and postal
      // code 0.0 meets the third clause and returns 3.
      if (((stateMatch * cityMatch * streetMatch == 1.0F) && (houseNumberMatch == 0.0F) && (postalCodeMatch == 0.0F)) || ((stateMatch * cityMatch * streetMatch * postalCodeMatch == 1.0F) && (houseNumberMatch == 0.0F)) || ((stateMatch * cityMatch * streetMatch == 1.0F) && (houseNumberMatch < 1.0F) && (postalCodeMatch == 0.0F)) || ((stateMatch * cityMatch * streetMatch * postalCodeMatch == 1.0F) && (houseNumberMatch < 1.0F)))
      {
        return 3;
      }
      // For example, relevance 0.8 with state and city at 1.0, street 0.6 and house number and
      // postal code at 0.0 meets the second clause and returns 4.
      if (((stateMatch * cityMatch * houseNumberMatch == 1.0F) && (streetMatch < 1.0F) && (postalCodeMatch == 0.0F)) || ((stateMatch * cityMatch == 1.0F) && (streetMatch < 1.0F) && (houseNumberMatch == 0.0F) && (postalCodeMatch == 0.0F)) || ((stateMatch * cityMatch * houseNumberMatch * postalCodeMatch == 1.0F) && (streetMatch < 1.0F)) || ((stateMatch * cityMatch * postalCodeMatch == 1.0F) && (streetMatch < 1.0F) && (houseNumberMatch == 0.0F)))
      {
        return 4;
      }

      // Reached only when the rules above failed: state and city at 1.0 with street 0.5, house
      // number 0.5 and postal code 0.0 fails every code-4 clause and returns 10.
      if ((stateMatch * cityMatch == 1.0F) && (postalCodeMatch < 1.0F))
      {
        return 10;
      }

      if (((stateMatch * postalCodeMatch == 1.0F) && (cityMatch < 1.0F)) || ((stateMatch == 1.0F) && (cityMatch < 1.0F) && (postalCodeMatch == 0.0F)) || ((stateMatch == 1.0F) && (cityMatch < 1.0F) && (postalCodeMatch < 1.0F)))
      {
        // Any result whose state matches fully but whose city does not, having missed all earlier
        // rules, gives 11; a state below 1.0 falls through to 0.
        return 11;
      }
    }

    return 0;
  }

  // Builds the 17 character match vector; positions that cannot be derived stay '?'.
  private String getMatchVector(XMLElement result, MatchQualityValues values)
  {
    // Only indexes 2, 3, 4, 6, 8, 9, 10, 13, 14 and 15 are ever written, so indexes 0, 1, 5, 7,
    // 11, 12 and 16 always remain '?'.
    StringBuffer buffer = new StringBuffer("?????????????????");
    XMLElement matchTypeElement = (XMLElement)XMLUtil.getFirstNode(result, "descendant::MatchType");
    if ((matchTypeElement != null) && ("pointAddress".equals(matchTypeElement.getTextContent())))
    {
      buffer.setCharAt(2, '0');
    }
    // Index 3 is set to '1' for every result.
    buffer.setCharAt(3, '1');
    // Index 4 is '0' for a full house number match, '1' for a street-level result with relevance
    // 1.0 whose house number did not match or was not returned, and '3' for a street-level result
    // with lower relevance whose state, city, street and postal code are each exactly 0 or 1;
    // otherwise it stays '?'.
    if (values.getHouseNumberMatch() == 1.0F)
    {
      buffer.setCharAt(4, '0');
    }
    else if ((values.getRelevance() == 1.0F) && ("street".equals(values.getMatchLevel())) && ((values.getHouseNumberMatch() == 0.0F) || (!values.isAddressHouseNumberReturned())))
    {
      buffer.setCharAt(4, '1');
    }
    else if ((values.getRelevance() < 1.0F) && ("street".equals(values.getMatchLevel())) && (values.getHouseNumberMatch() == 0.0F) && ((values.getStateMatch() == 1.0F) || (values.getStateMatch() == 0.0F)) && ((values.getCityMatch() == 1.0F) || (values.getCityMatch() == 0.0F)) && ((values.getStreetMatch() == 1.0F) || (values.getStreetMatch() == 0.0F)) && ((values.getPostalCodeMatch() == 1.0F) || (values.getPostalCodeMatch() == 0.0F)))
    {
      buffer.setCharAt(4, '3');
    }
    if (values.getStreetMatch() == 1.0F)
    {
      // A full street match also sets index 8; with a partial or absent street match, index 8
      // stays '?'.
      buffer.setCharAt(6, '0');
      buffer.setCharAt(8, '0');
    }
    else if (values.getStreetMatch() == 0.0F)
    {
      buffer.setCharAt(6, '1');
    }
    else if (values.getStreetMatch() < 1.0F)
    {
      buffer.setCharAt(6, '2');
    }

    // Index 9 is '3' whenever the parsed request carries AdditionalData, else '1'.
    if (values.isSecondUnitParsed())
      buffer.setCharAt(9, '3');
    else {
      buffer.setCharAt(9, '1');
    }
    // Indexes 10, 13, 14 and 15 use one scheme for city, state, country and postal code: '0' for
    // 1.0, '2' for a value above 0, '4' for 0.0 when the address element was returned. A city
    // match of 0.0 with no Address/City leaves '?'.
    if (values.getCityMatch() == 1.0F)
    {
      buffer.setCharAt(10, '0');
    }
    else if (values.getCityMatch() > 0.0F)
    {
      buffer.setCharAt(10, '2');
    }
    else if ((values.getCityMatch() == 0.0F) && (values.isAddressCityReturned()))
    {
      buffer.setCharAt(10, '4');
    }

    if (values.getStateMatch() == 1.0F)
    {
      buffer.setCharAt(13, '0');
    }
    else if (values.getStateMatch() > 0.0F)
    {
      buffer.setCharAt(13, '2');
    }
    else if ((values.getStateMatch() == 0.0F) && (values.isAddressStateReturned()))
    {
      buffer.setCharAt(13, '4');
    }

    if (values.getCountryMatch() == 1.0F)
    {
      buffer.setCharAt(14, '0');
    }
    else if (values.getCountryMatch() > 0.0F)
    {
      buffer.setCharAt(14, '2');
    }
    else if ((values.getCountryMatch() == 0.0F) && (values.isAddressCountryReturned()))
    {
      buffer.setCharAt(14, '4');
    }

    if (values.getPostalCodeMatch() == 1.0F)
    {
      buffer.setCharAt(15, '0');
    }
    else if (values.getPostalCodeMatch() > 0.0F)
    {
      buffer.setCharAt(15, '2');
    }
    else if ((values.getPostalCodeMatch() == 0.0F) && (values.isAddressPostalCodeReturned()))
    {
      buffer.setCharAt(15, '4');
    }

    return buffer.toString();
  }

  public static String getAdminPageURL(String url)
  {
    // No administration page is offered, so callers always receive null.
    return null;
  }

  /**
   * Holds the match values of one Result, read once in the constructor; each score stays 0.0 when
   * its element is absent, so a missing score counts as no match in getMatchCode and
   * getMatchVector.
   */
  private class MatchQualityValues
  {
    private float relevance = 0.0F;
    private float countryMatch = 0.0F;
    private float stateMatch = 0.0F;
    private float cityMatch = 0.0F;
    private float streetMatch = 0.0F;
    private float houseNumberMatch = 0.0F;
    private float postalCodeMatch = 0.0F;
    private String matchLevel;
    private String matchType;
    private boolean addressHouseNumberReturned = false;
    private boolean addressCityReturned = false;
    private boolean addressStateReturned = false;
    private boolean addressCountryReturned = false;
    private boolean addressPostalCodeReturned = false;

    private boolean secondUnitParsed = false;

    /**
     * Later assignments in getValues override earlier ones, so the finest element present wins:
     * country and city present but street absent gives 3. State quality does not affect accuracy.
     */
    private int accuracy = -1;

    public MatchQualityValues(XMLElement result)
    {
      getValues(result);
    }

    private void getValues(XMLElement result)
    {
      // descendant:: searches the whole subtree of the result and takes the first hit. Non-numeric
      // text makes Float.parseFloat throw NumberFormatException, which neither this class nor the
      // conversion calls in process catch.
      if (XMLUtil.getFirstNode(result, "descendant::Relevance") != null)
        this.relevance = Float.parseFloat(XMLUtil.getFirstNode(result, "descendant::Relevance").getTextContent());
      if (XMLUtil.getFirstNode(result, "descendant::MatchQuality/Country") != null)
      {
        this.countryMatch = Float.parseFloat(XMLUtil.getFirstNode(result, "descendant::MatchQuality/Country").getTextContent());

        this.accuracy = 6;
      }
      if (XMLUtil.getFirstNode(result, "descendant::MatchQuality/State") != null) {
        this.stateMatch = Float.parseFloat(XMLUtil.getFirstNode(result, "descendant::MatchQuality/State").getTextContent());
      }
      if (XMLUtil.getFirstNode(result, "descendant::MatchQuality/City") != null)
      {
        this.cityMatch = Float.parseFloat(XMLUtil.getFirstNode(result, "descendant::MatchQuality/City").getTextContent());

        this.accuracy = 3;
      }
      if (XMLUtil.getFirstNode(result, "descendant::MatchQuality/Street") != null)
      {
        this.streetMatch = Float.parseFloat(XMLUtil.getFirstNode(result, "descendant::MatchQuality/Street").getTextContent());

        this.accuracy = 2;
      }

      if (XMLUtil.getFirstNode(result, "descendant::MatchQuality/HouseNumber") != null)
      {
        this.houseNumberMatch = Float.parseFloat(XMLUtil.getFirstNode(result, "descendant::MatchQuality/HouseNumber").getTextContent());

        this.accuracy = 1;
      }
      if (XMLUtil.getFirstNode(result, "descendant::MatchQuality/PostalCode") != null)
      {
        this.postalCodeMatch = Float.parseFloat(XMLUtil.getFirstNode(result, "descendant::MatchQuality/PostalCode").getTextContent());

        this.accuracy = 1;
      }
      if (XMLUtil.getFirstNode(result, "descendant::MatchLevel") != null) {
        this.matchLevel = XMLUtil.getFirstNode(result, "descendant::MatchLevel").getTextContent();
      }
      if (XMLUtil.getFirstNode(result, "descendant::MatchType") != null) {
        this.matchType = XMLUtil.getFirstNode(result, "descendant::MatchType").getTextContent();
      }
      // These flags record only whether an address part is present, regardless of its match score;
      // getMatchVector uses them to choose between '4' and '?'.
      if (XMLUtil.getFirstNode(result, "descendant::Address/HouseNumber") != null) {
        this.addressHouseNumberReturned = true;
      }
      if (XMLUtil.getFirstNode(result, "descendant::Address/City") != null) {
        this.addressCityReturned = true;
      }
      if (XMLUtil.getFirstNode(result, "descendant::Address/State") != null) {
        this.addressStateReturned = true;
      }
      if (XMLUtil.getFirstNode(result, "descendant::Address/Country") != null) {
        this.addressCountryReturned = true;
      }
      if (XMLUtil.getFirstNode(result, "descendant::Address/PostalCode") != null) {
        this.addressPostalCodeReturned = true;
      }
      // Any AdditionalData element under ParsedRequest sets this flag, which fixes index 9 of the
      // match vector.
      if (XMLUtil.getFirstNode(result, "descendant::ParsedRequest/AdditionalData") != null)
        this.secondUnitParsed = true;
    }

    public float getRelevance()
    {
      return this.relevance;
    }
    public float getCountryMatch() {
      return this.countryMatch;
    }

    public float getStateMatch() {
      return this.stateMatch;
    }

    public float getCityMatch() {
      return this.cityMatch;
    }

    public float getStreetMatch() {
      return this.streetMatch;
    }

    public float getHouseNumberMatch() {
      return this.houseNumberMatch;
    }

    public float getPostalCodeMatch() {
      return this.postalCodeMatch;
    }

    public String getMatchLevel() {
      return this.matchLevel;
    }

    public String getMatchType() {
      return this.matchType;
    }

    public boolean isAddressHouseNumberReturned() {
      return this.addressHouseNumberReturned;
    }

    public boolean isAddressCityReturned() {
      return this.addressCityReturned;
    }

    public boolean isAddressStateReturned() {
      return this.addressStateReturned;
    }

    public boolean isAddressPostalCodeReturned() {
      return this.addressPostalCodeReturned;
    }

    public boolean isAddressCountryReturned() {
      return this.addressCountryReturned;
    }

    public int getAccuracy() {
      return this.accuracy;
    }

    public boolean isSecondUnitParsed() {
      return this.secondUnitParsed;
    }
  }
}
