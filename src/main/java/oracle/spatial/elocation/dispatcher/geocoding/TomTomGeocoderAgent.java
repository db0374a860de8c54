/*
 * Translates geocode requests in an XML request format into calls to the TomTom geocoding service.
 * It rebuilds the service's XML replies either into a geocode_response XML document or into a
 * bracketed JSON-like text. process parses the request and lets TomTomGeocodeRequestGenerator
 * split it into per-geocode property sets. Each set goes out through the inherited sendRequest,
 * and each reply goes to one of two converters. Both converters strip the first xmlns attribute,
 * wrap every geoResult or reverseGeoResponse element in MatchQualityValues, and rewrite country
 * codes through the per-instance countryMappings table built in the constructor.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Agent for the TomTom service; the connection settings are handed to GeocoderAgent, and only the
 * country table is kept in this class.
 */
public class TomTomGeocoderAgent extends GeocoderAgent {

  /**
   * Three-letter to two-letter ISO 3166 country codes, filled once in the constructor and read
   * only by getISO2FromISO3CountryCode; each agent instance builds and holds its own table.
   */
  private Map<String, String> countryMappings = new HashMap<>();

  public TomTomGeocoderAgent(String url, String supportedCountries, String appId, String reverseGeocodeURL,
      ProxyInformation proxyInformation) {
    // The superclass is set up first, since process later reads url, appId and the proxy
    // information through it.
    super(url, supportedCountries, appId, reverseGeocodeURL, proxyInformation);
    // Keys are uppercase three-letter codes and lookups are exact, so a reply code in any other
    // case or form is not found here and passes through unchanged.
    countryMappings.put("ABW", "AW");
    countryMappings.put("AFG", "AF");
    countryMappings.put("AGO", "AO");
    countryMappings.put("AIA", "AI");
    countryMappings.put("ALA", "AX");
    countryMappings.put("ALB", "AL");
    countryMappings.put("AND", "AD");
    countryMappings.put("ANT", "AN");
    countryMappings.put("ARE", "AE");
    countryMappings.put("ARG", "AR");
    countryMappings.put("ARM", "AM");
    countryMappings.put("ASM", "AS");
    countryMappings.put("ATA", "AQ");
    countryMappings.put("ATF", "TF");
    countryMappings.put("ATG", "AG");
    countryMappings.put("AUS", "AU");
    countryMappings.put("AUT", "AT");
    countryMappings.put("AZE", "AZ");
    countryMappings.put("BDI", "BI");
    countryMappings.put("BEL", "BE");
    countryMappings.put("BEN", "BJ");
    countryMappings.put("BFA", "BF");
    countryMappings.put("BGD", "BD");
    countryMappings.put("BGR", "BG");
    countryMappings.put("BHR", "BH");
    countryMappings.put("BHS", "BS");
    countryMappings.put("BIH", "BA");
    countryMappings.put("BLM", "BL");
    countryMappings.put("BLR", "BY");
    countryMappings.put("BLZ", "BZ");
    countryMappings.put("BMU", "BM");
    countryMappings.put("BOL", "BO");
    countryMappings.put("BRA", "BR");
    countryMappings.put("BRB", "BB");
    countryMappings.put("BRN", "BN");
    countryMappings.put("BTN", "BT");
    countryMappings.put("BVT", "BV");
    countryMappings.put("BWA", "BW");
    countryMappings.put("CAF", "CF");
    countryMappings.put("CAN", "CA");
    countryMappings.put("CCK", "CC");
    countryMappings.put("CHE", "CH");
    countryMappings.put("CHL", "CL");
    countryMappings.put("CHN", "CN");
    countryMappings.put("CIV", "CI");
    countryMappings.put("CMR", "CM");
    countryMappings.put("COD", "CD");
    countryMappings.put("COG", "CG");
    countryMappings.put("COK", "CK");
    countryMappings.put("COL", "CO");
    countryMappings.put("COM", "KM");
    countryMappings.put("CPV", "CV");
    countryMappings.put("CRI", "CR");
    countryMappings.put("CUB", "CU");
    countryMappings.put("CUW", "CW");
    countryMappings.put("CXR", "CX");
    countryMappings.put("CYM", "KY");
    countryMappings.put("CYP", "CY");
    countryMappings.put("CZE", "CZ");
    countryMappings.put("DEU", "DE");
    countryMappings.put("DJI", "DJ");
    countryMappings.put("DMA", "DM");
    countryMappings.put("DNK", "DK");
    countryMappings.put("DOM", "DO");
    countryMappings.put("DZA", "DZ");
    countryMappings.put("ECU", "EC");
    countryMappings.put("EGY", "EG");
    countryMappings.put("ERI", "ER");
    countryMappings.put("ESH", "EH");
    countryMappings.put("ESP", "ES");
    countryMappings.put("EST", "EE");
    countryMappings.put("ETH", "ET");
    countryMappings.put("FIN", "FI");
    countryMappings.put("FJI", "FJ");
    countryMappings.put("FLK", "FK");
    countryMappings.put("FRA", "FR");
    countryMappings.put("FRO", "FO");
    countryMappings.put("FSM", "FM");
    countryMappings.put("FXX", "FX");
    countryMappings.put("GAB", "GA");
    countryMappings.put("GBR", "GB");
    countryMappings.put("GEO", "GE");
    countryMappings.put("GGY", "GG");
    countryMappings.put("GHA", "GH");
    countryMappings.put("GIB", "GI");
    countryMappings.put("GIN", "GN");
    countryMappings.put("GLP", "GP");
    countryMappings.put("GMB", "GM");
    countryMappings.put("GNB", "GW");
    countryMappings.put("GNQ", "GQ");
    countryMappings.put("GRC", "GR");
    countryMappings.put("GRD", "GD");
    countryMappings.put("GRL", "GL");
    countryMappings.put("GTM", "GT");
    countryMappings.put("GUF", "GF");
    countryMappings.put("GUM", "GU");
    countryMappings.put("GUY", "GY");
    countryMappings.put("HKG", "HK");
    countryMappings.put("HMD", "HM");
    countryMappings.put("HND", "HN");
    countryMappings.put("HRV", "HR");
    countryMappings.put("HTI", "HT");
    countryMappings.put("HUN", "HU");
    countryMappings.put("IDN", "ID");
    countryMappings.put("IND", "IN");
    countryMappings.put("IMN", "IM");
    countryMappings.put("IOT", "IO");
    countryMappings.put("IRL", "IE");
    countryMappings.put("IRN", "IR");
    countryMappings.put("IRQ", "IQ");
    countryMappings.put("ISL", "IS");
    countryMappings.put("ISR", "IL");
    countryMappings.put("ITA", "IT");
    countryMappings.put("JAM", "JM");
    countryMappings.put("JEY", "JE");
    countryMappings.put("JOR", "JO");
    countryMappings.put("JPN", "JP");
    countryMappings.put("KAZ", "KZ");
    countryMappings.put("KEN", "KE");
    countryMappings.put("KGZ", "KG");
    countryMappings.put("KHM", "KH");
    countryMappings.put("KIR", "KI");
    countryMappings.put("KNA", "KN");
    countryMappings.put("KOR", "KR");
    countryMappings.put("KWT", "KW");
    countryMappings.put("LAO", "LA");
    countryMappings.put("LBN", "LB");
    countryMappings.put("LBR", "LR");
    countryMappings.put("LBY", "LY");
    countryMappings.put("LCA", "LC");
    countryMappings.put("LIE", "LI");
    countryMappings.put("LKA", "LK");
    countryMappings.put("LSO", "LS");
    countryMappings.put("LTU", "LT");
    countryMappings.put("LUX", "LU");
    countryMappings.put("LVA", "LV");
    countryMappings.put("MAC", "MO");
    countryMappings.put("MAF", "MF");
    countryMappings.put("MAR", "MA");
    countryMappings.put("MCO", "MC");
    countryMappings.put("MDA", "MD");
    countryMappings.put("MDG", "MG");
    countryMappings.put("MDV", "MV");
    countryMappings.put("MEX", "MX");
    countryMappings.put("MHL", "MH");
    countryMappings.put("MKD", "MK");
    countryMappings.put("MLI", "ML");
    countryMappings.put("MLT", "MT");
    countryMappings.put("MMR", "MM");
    countryMappings.put("MNE", "ME");
    countryMappings.put("MNG", "MN");
    countryMappings.put("MNP", "MP");
    countryMappings.put("MOZ", "MZ");
    countryMappings.put("MRT", "MR");
    countryMappings.put("MSR", "MS");
    countryMappings.put("MTQ", "MQ");
    countryMappings.put("MUS", "MU");
    countryMappings.put("MWI", "MW");
    countryMappings.put("MYS", "MY");
    countryMappings.put("MYT", "YT");
    countryMappings.put("NAM", "NA");
    countryMappings.put("NCL", "NC");
    countryMappings.put("NER", "NE");
    countryMappings.put("NFK", "NF");
    countryMappings.put("NGA", "NG");
    countryMappings.put("NIC", "NI");
    countryMappings.put("NIU", "NU");
    countryMappings.put("NLD", "NL");
    countryMappings.put("NOR", "NO");
    countryMappings.put("NPL", "NP");
    countryMappings.put("NRU", "NR");
    countryMappings.put("NZL", "NZ");
    countryMappings.put("OMN", "OM");
    countryMappings.put("PAK", "PK");
    countryMappings.put("PAN", "PA");
    countryMappings.put("PCN", "PN");
    countryMappings.put("PER", "PE");
    countryMappings.put("PHL", "PH");
    countryMappings.put("PLW", "PW");
    countryMappings.put("PNG", "PG");
    countryMappings.put("POL", "PL");
    countryMappings.put("PRI", "PR");
    countryMappings.put("PRK", "KP");
    countryMappings.put("PRT", "PT");
    countryMappings.put("PRY", "PY");
    countryMappings.put("PSE", "PS");
    countryMappings.put("PYF", "PF");
    countryMappings.put("QAT", "QA");
    countryMappings.put("REU", "RE");
    countryMappings.put("ROU", "RO");
    countryMappings.put("RUS", "RU");
    countryMappings.put("RWA", "RW");
    countryMappings.put("SAU", "SA");
    countryMappings.put("SCG", "CS");
    countryMappings.put("SDN", "SD");
    countryMappings.put("SEN", "SN");
    countryMappings.put("SGP", "SG");
    countryMappings.put("SGS", "GS");
    countryMappings.put("SHN", "SH");
    countryMappings.put("SJM", "SJ");
    countryMappings.put("SLB", "SB");
    countryMappings.put("SLE", "SL");
    countryMappings.put("SLV", "SV");
    countryMappings.put("SMR", "SM");
    countryMappings.put("SOM", "SO");
    countryMappings.put("SPM", "PM");
    countryMappings.put("SRB", "RS");
    countryMappings.put("SSD", "SS");
    countryMappings.put("STP", "ST");
    countryMappings.put("SUR", "SR");
    countryMappings.put("SVK", "SK");
    countryMappings.put("SVN", "SI");
    countryMappings.put("SWE", "SE");
    countryMappings.put("SWZ", "SZ");
    countryMappings.put("SYC", "SC");
    countryMappings.put("SYR", "SY");
    countryMappings.put("TCA", "TC");
    countryMappings.put("TCD", "TD");
    countryMappings.put("TGO", "TG");
    countryMappings.put("THA", "TH");
    countryMappings.put("TJK", "TJ");
    countryMappings.put("TKL", "TK");
    countryMappings.put("TKM", "TM");
    countryMappings.put("TLS", "TL");
    countryMappings.put("TON", "TO");
    countryMappings.put("TTO", "TT");
    countryMappings.put("TUN", "TN");
    countryMappings.put("TUR", "TR");
    countryMappings.put("TUV", "TV");
    countryMappings.put("TWN", "TW");
    countryMappings.put("TZA", "TZ");
    countryMappings.put("UGA", "UG");
    countryMappings.put("UKR", "UA");
    countryMappings.put("UMI", "UM");
    countryMappings.put("URY", "UY");
    countryMappings.put("USA", "US");
    countryMappings.put("UZB", "UZ");
    countryMappings.put("VAT", "VA");
    countryMappings.put("VCT", "VC");
    countryMappings.put("VEN", "VE");
    countryMappings.put("VGB", "VG");
    countryMappings.put("VIR", "VI");
    countryMappings.put("VNM", "VN");
    countryMappings.put("VUT", "VU");
    countryMappings.put("WLF", "WF");
    countryMappings.put("WSM", "WS");
    countryMappings.put("YEM", "YE");
    countryMappings.put("YUG", "YU");
    countryMappings.put("ZAF", "ZA");
    countryMappings.put("ZMB", "ZM");
    countryMappings.put("ZWE", "ZW");
  }

  @Override
  public int getSendMode() {
    return GET_REQUEST;
  }

  @Override
  public String generateTestRequest() {
    // No test request body is produced by this agent; the test input comes from
    // generateTestProperties instead.
    return null;
  }

  @Override
  public Properties generateTestProperties() {
    // Delegates to the static form with this agent's key, so the test query is sent under the same
    // key as real requests.
    return generateTestProperties(appId);
  }

  /**
   * Builds a fixed query that asks for results in Spanish; testResponseIsValid depends on that
   * language value, since it looks for the Spanish name of the city. A null appId leaves the key
   * out entirely, because Properties, being a Hashtable, rejects null values.
   */
  public static Properties generateTestProperties(String appId) {
    Properties props = new Properties();
    props.put("query", "new york city");
    props.put("language", "es");
    if (appId != null) {
      props.put("key", appId);
    }
    return props;
  }

  @Override
  public boolean testResponseIsValid(String response) {
    // A null reply fails; otherwise the reply passes if the Spanish place name appears anywhere in
    // its text, without the reply being parsed.
    if (response == null)
      return false;
    return response.indexOf("Nueva York") >= 0;
  }

  @Override
  public String process(String request, Properties props) throws LBSException {
    
    XMLElement geocodeXMLRequest = XMLUtil.parseXMLStr(request);
    GeocodeRequestOptions requestOptions = new GeocodeRequestOptions(geocodeXMLRequest);

    TomTomGeocodeRequestGenerator requestGen = new TomTomGeocodeRequestGenerator(requestOptions);
    StringBuffer jsonResponse = null;
    Element xmlResponse = null;

    // Only one of the two outputs is created here. The same format test is repeated twice below
    // and must stay identical, or the code would reach for the output that was left null.
    if (props != null && "JSON".equals(props.getProperty("format"))) {
      jsonResponse = new StringBuffer();
    } else {
      xmlResponse = XMLUtil.createNewDocument("geocode_response").getDocumentElement();
    }

    // getGeocodeRequestProperties and getId take the same index, so the id written to the output
    // belongs to the property set sent in the same pass.
    for (int i = 0; i < requestGen.getGeocodeLength(); i++) {
      Properties geocodeRequestProperties = null;
      String requestURL = null;
      String response;
      try {
        geocodeRequestProperties = requestGen.getGeocodeRequestProperties(i);
        // The _URLPARAMS_ property picks the target: when it is present the request goes to token,
        // otherwise to url. The same property later decides whether the empty-result resend is
        // tried.
        if (geocodeRequestProperties.getProperty("_URLPARAMS_") != null) {
          requestURL = token;
        } else {
          requestURL = url;
        }
        // The key is added to each per-geocode property set after the generator has built it, and
        // it is left out when appId is null.
        if (appId != null) {
          geocodeRequestProperties.put("key", appId);
        }

        response =
            sendRequest(requestURL, getProxyInformation(), null, geocodeRequestProperties, getSendMode());

      } catch (FileNotFoundException fnfe) {
        // A FileNotFoundException from the first send earns exactly one identical second attempt;
        // if that attempt fails for any reason, the failure is wrapped and no further retry is
        // made.
        try {
          // retry the request once
          response =
              sendRequest(requestURL, getProxyInformation(), null, geocodeRequestProperties, getSendMode());
        } catch (Exception e) {
          throw new LBSException("Error handling geocode request in TomTomGeocoderAgent", e);
        }
      } catch (Exception e) {
        // Any other failure, including one thrown while building the properties, stops the loop at
        // once.
        throw new LBSException("error handling geocode request in TomTomGeocoderAgent", e);
      }

      // Check there is a match, if not get the top 3 results
      if (geocodeRequestProperties.getProperty("_URLPARAMS_") == null) {
        // The match check runs only on the url path. The reply is parsed here only to count
        // geoResult elements, and the namespace has to be stripped first so that the unprefixed
        // XPath can find them.
        response = removeNamespace(response);
        XMLElement responseElem = XMLUtil.parseXMLStr(response);
        NodeList geoResults = XMLUtil.getAllNodes(responseElem, "//geoResult");
        // With no geoResult, the same request is sent again with maxResults set to 3. Because the
        // property set is reused, the new value stays on it. The second reply is converted as it
        // is, even if it is empty too.
        if (geoResults.getLength() == 0) {
          geocodeRequestProperties.setProperty("maxResults", "3");
          try {
            response =
                sendRequest(requestURL, getProxyInformation(), null, geocodeRequestProperties, getSendMode());
          } catch (Exception e) {
            throw new LBSException("Error handling geocode request in TomTomGeocoderAgent", e);
          }
        }
      }

      // Extract information form response
      if (props != null && "JSON".equals(props.getProperty("format"))) {
        // Each geocode's matches get their own bracket pair followed by a comma. A geocode with no
        // matches still yields an empty pair, so every request geocode is represented.
        jsonResponse.append("[");
        convertTomTomToOracleJSONResponse(jsonResponse, response, requestGen.getId(i));
        jsonResponse.append("],"); // The trailing comma is removed before it is returned.
      } else {
        // Appends one geocode element per request geocode under the shared geocode_response root,
        // in loop order.
        convertTomTomToOracleXMLResponse(xmlResponse, response, requestGen.getId(i));
      }
    }
    // Format and return the response
    String response = null;
    if (props != null && "JSON".equals(props.getProperty("format"))) {
      // With zero geocodes the buffer is empty and stays so.
      if (jsonResponse.length() > 0)
        jsonResponse.deleteCharAt(jsonResponse.length() - 1); // remove trailing ","
      // Outer brackets are added only when there is more than one geocode. For example, one
      // geocode with one match gives [{...}], two give [[{...}],[{...}]], and zero geocodes give
      // an empty string.
      if (requestGen.getGeocodeLength() > 1) {
        jsonResponse.insert(0, "["); // all responses within a single set of []
        jsonResponse.append("]"); 
      }
      response = jsonResponse.toString();
    } else {
      // In XML mode the whole geocode_response element is serialised, even when it has no geocode
      // children.
      response = XMLUtil.getStringFromElement(xmlResponse);
    }

    return response;  

  }

  /**
   * Converts a TomTom response into a geocode element appended to the given XML response.
   * 
   * @param xmlResponse
   * @param response
   * @param id
   */
  private void convertTomTomToOracleXMLResponse(Element xmlResponse, String response, String id) {

    // Replies from the token path and replies from the maxResults resend reach this method
    // unstripped, so the first xmlns is removed here before parsing.
    response = removeNamespace(response);
    XMLElement tomtomResponse = XMLUtil.parseXMLStr(response);
    Element geocodeElem = XMLUtil.addChild(xmlResponse, "geocode", null);
    XMLUtil.addAttribute(geocodeElem, "id", id);
    // Forward results (geoResult) and reverseGeoResponse elements both count as matches, and
    // match_count is their total. A reply with none still produces a geocode element, with
    // match_count 0 and no match children.
    NodeList geoResultsNodes = XMLUtil.getAllNodes(tomtomResponse, "//geoResult | //reverseGeoResponse");
    XMLUtil.addAttribute(geocodeElem, "match_count", String.valueOf(geoResultsNodes.getLength()));

    for (int i = 0; i < geoResultsNodes.getLength(); i++) {
      // Each node is cast to XMLElement, so the relative descendant:: queries below search only
      // inside that match.
      XMLElement geoResult = (XMLElement) geoResultsNodes.item(i);
      MatchQualityValues matchQualityVals = new MatchQualityValues(geoResult);
      Element matchElem = XMLUtil.addChild(geocodeElem, "match", null);
      // Sequence numbers start at 0 and follow document order.
      XMLUtil.addAttribute(matchElem, "sequence", String.valueOf(i));
      XMLUtil.addAttribute(matchElem, "longitude", XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::longitude"));
      XMLUtil.addAttribute(matchElem, "latitude", XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::latitude"));
      // A lone match always gets match code 1; with several matches, getMatchCode grades each one
      // by which address parts it carries.
      if (geoResultsNodes.getLength() > 1) {
        XMLUtil.addAttribute(matchElem, "match_code", getMatchCode(matchQualityVals));
      } else {
        XMLUtil.addAttribute(matchElem, "match_code", "1"); // default for a single match
      }
      // The match vector is the same fixed string for every match.
      XMLUtil.addAttribute(matchElem, "match_vector", "?????????????????");
      Element oaddressElem = XMLUtil.addChild(matchElem, "output_address", null);
      XMLUtil.addAttribute(oaddressElem, "name",
          XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::formattedAddress"));
      XMLUtil.addAttribute(oaddressElem, "house_number",
          XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::houseNumber"));
      XMLUtil.addAttribute(oaddressElem, "street",
          XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::street"));
      XMLUtil.addAttribute(oaddressElem, "settlement",
          XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::district"));
      XMLUtil.addAttribute(oaddressElem, "builtup_area",
          XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::city"));
      XMLUtil.addAttribute(oaddressElem, "municipality",
          XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::county"));
      XMLUtil.addAttribute(oaddressElem, "order1_area",
          XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::state"));
      // order8_area, postal_addon_code and side are always empty, and percent and edge_id always
      // hold fixed values, for every match alike.
      XMLUtil.addAttribute(oaddressElem, "order8_area", "");
      // The three-letter country code read from the reply is converted to two letters; a code
      // missing from the table is kept as it was read.
      XMLUtil.addAttribute(oaddressElem, "country",
          getISO2FromISO3CountryCode(XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::countryISO3")));
      XMLUtil.addAttribute(oaddressElem, "postal_code",
          XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::postcode"));
      XMLUtil.addAttribute(oaddressElem, "postal_addon_code", "");
      XMLUtil.addAttribute(oaddressElem, "side", "");
      XMLUtil.addAttribute(oaddressElem, "percent", "0.0");
      XMLUtil.addAttribute(oaddressElem, "edge_id", "0");
    }
  }

  /**
   * removes xmlns attribute
   * 
   * @param response
   * @return response
   */
  private String removeNamespace(String response) {

    // strip the first xmlns attribute so XPath queries need no namespace prefix
    if (response != null && response.indexOf("xmlns") > 0) {
      // idx1 is the start of the first xmlns, idx2 is the quote that opens its value, and idx3 is
      // the closing quote. For example, in <r xmlns="u"> the span xmlns="u" is deleted, leaving <r
      // >. Only the first declaration is removed, and the > 0 test above leaves an xmlns at
      // position 0 untouched.
      int idx1 = response.indexOf("xmlns");
      int idx2 = response.indexOf("\"", idx1);
      int idx3 = response.indexOf("\"", idx2 + 1);
      StringBuffer sb = new StringBuffer(response);
      // delete excludes its end index, hence idx3 + 1, so the closing quote is removed as well.
      sb.delete(idx1, idx3 + 1);
      return sb.toString();
    } else {
      return response;
    }
  }

  /**
   * Appends the matches of a TomTom response to the given JSON buffer.
   * 
   * @param jsonResponse
   * @param response
   * @param id
   */
  private void convertTomTomToOracleJSONResponse(StringBuffer jsonResponse, String response, String id) {
    
    // As in the XML converter, this reply may arrive unstripped, so the namespace is removed
    // before parsing.
    response = removeNamespace(response);
    XMLElement tomtomResponse = XMLUtil.parseXMLStr(response);
    NodeList geoResultsNodes = XMLUtil.getAllNodes(tomtomResponse, "//geoResult | //reverseGeoResponse");
    // When there are no matches, nothing is appended, so process ends up with [] for this geocode.
    // Returning early also stops the trailing-comma removal below from deleting the opening
    // bracket that the caller has just written.
    if (geoResultsNodes == null || geoResultsNodes.getLength() <= 0) {
      return;
    }

    for (int i = 0; i < geoResultsNodes.getLength(); i++) {
      XMLElement geoResult = (XMLElement) geoResultsNodes.item(i);
      MatchQualityValues matchQualityVals = new MatchQualityValues(geoResult);
      // Each match becomes an object literal with unquoted keys. x and y carry longitude and
      // latitude, and name is written for every match.
      jsonResponse.append("{x:");
      jsonResponse.append(XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::longitude"));
      jsonResponse.append(",y:");
      jsonResponse.append(XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::latitude"));
      jsonResponse.append(",name:\"");
      jsonResponse.append(XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::formattedAddress"));
      jsonResponse.append("\"");
      // Optional parts are written only when their element exists in the match, unlike the XML
      // converter, which writes every attribute.
      if (null != XMLUtil.getFirstNode(geoResult, "descendant::houseNumber")) {
        jsonResponse.append(",houseNumber:\"");
        jsonResponse.append(XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::houseNumber"));
        jsonResponse.append("\"");
      }
      if (null != XMLUtil.getFirstNode(geoResult, "descendant::street")) {
        jsonResponse.append(",street:\"");
        jsonResponse.append(XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::street"));
        jsonResponse.append("\"");
      }
      // Settlement is taken from city and region from state; district is not written in this
      // format.
      if (null != XMLUtil.getFirstNode(geoResult, "descendant::city")) {
        jsonResponse.append(",settlement:\"");
        jsonResponse.append(XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::city"));
        jsonResponse.append("\"");
      }
      if (null != XMLUtil.getFirstNode(geoResult, "descendant::county")) {
        jsonResponse.append(",municipality:\"");
        jsonResponse.append(XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::county"));
        jsonResponse.append("\"");
      }
      if (null != XMLUtil.getFirstNode(geoResult, "descendant::state")) {
        jsonResponse.append(",region:\"");
        jsonResponse.append(XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::state"));
        jsonResponse.append("\"");
      }
      if (null != XMLUtil.getFirstNode(geoResult, "descendant::postcode")) {
        jsonResponse.append(",postalCode:\"");
        jsonResponse.append(XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::postcode"));
        jsonResponse.append("\"");
      }
      jsonResponse.append(",country:\"");
      jsonResponse.append(
          getISO2FromISO3CountryCode(XMLUtil.getUppercasedNotNullValue(geoResult, "descendant::countryISO3")));
      jsonResponse.append("\"");
      jsonResponse.append(",edgeId:");
      jsonResponse.append("0");
      jsonResponse.append(",percent:");
      jsonResponse.append("0.0");
      jsonResponse.append(",side:\"");
      jsonResponse.append("");
      jsonResponse.append("\"");
      jsonResponse.append(",matchVector:\"");
      jsonResponse.append("?????????????????");
      jsonResponse.append("\"");
      // Accuracy comes from the match type. For example, type city gives 3, a missing type gives
      // 1, and a type not listed in getAccuracy gives -1.
      jsonResponse.append(",accuracy:");
      jsonResponse.append(matchQualityVals.getAccuracy());
      jsonResponse.append(",matchCode:");
      // Same rule as the XML converter: a single match is code 1, and otherwise getMatchCode
      // decides.
      if (geoResultsNodes.getLength() > 1) {
        jsonResponse.append(getMatchCode(matchQualityVals));
      } else {
        jsonResponse.append("1");
      }
      jsonResponse.append("},");
    }
    // Every match ends with "},", so dropping the last character leaves comma-separated objects,
    // for example {..},{..}. The early return above guarantees that at least one match was written
    // before this deletion.
    jsonResponse.deleteCharAt(jsonResponse.length() - 1); // remove trailing comma
  }

	/**
	 * Looks up a three-letter code; any value absent from the table, including null or a code that
	 * already has two letters, is returned unchanged.
	 */
	private String getISO2FromISO3CountryCode(String country) {
		if (countryMappings.containsKey(country)) {
			return countryMappings.get(country);
		}
		return country;
	}

  /**
   * The checks run from the finest part to the coarsest, and each later failing check overwrites
   * the earlier code, so the coarsest missing part decides. The result is 0 when house number,
   * street, postcode and city are all present. Example: with house number and postcode missing but
   * street and city present, the code goes to 3, then to 10, and the result is 10. A missing city
   * always gives 11.
   */
  private String getMatchCode(MatchQualityValues geoMatchQuality) {
    String matchCode = "0";
    if (!geoMatchQuality.isAddressHouseNumberReturned())
      matchCode = "3";
    if (!geoMatchQuality.isAddressStreetReturned())
      matchCode = "4";
    if (!geoMatchQuality.isAddressPostalCodeReturned())
      matchCode = "10";
    if (!geoMatchQuality.isAddressCityReturned())
      matchCode = "11";
    return matchCode;
  }

  /**
   * extracts the match type and the returned address components from a TomTom match
   */
  private class MatchQualityValues {

    /**
     * Text of the first descendant type element, or null when the match has none.
     */
    private String matchType;
    private boolean addressHouseNumberReturned = false;
    private boolean addressStreetReturned = false;
    private boolean addressPostalCodeReturned = false;
    private boolean addressCityReturned = false;
    /**
     * Stays -1 when the type is not in any list that getAccuracy knows.
     */
    private int accuracy = -1;

    /**
     * All values are read once, at construction, so later changes to the element are not seen.
     */
    public MatchQualityValues(XMLElement match) {
      getValues(match);
    }

    private void getValues(XMLElement match) {
      if (null != XMLUtil.getFirstNode(match, "descendant::type")) {
        this.matchType = XMLUtil.getFirstNode(match, "descendant::type").getTextContent();
      }
      // record which address level components were returned
      if (null != XMLUtil.getFirstNode(match, "descendant::houseNumber")) {
        // Only the presence of an element is recorded; an element with empty text still counts as
        // returned.
        addressHouseNumberReturned = true;
      }
      if (null != XMLUtil.getFirstNode(match, "descendant::street")) {
        addressStreetReturned = true;
      }
      if (null != XMLUtil.getFirstNode(match, "descendant::postcode")) {
        addressPostalCodeReturned = true;
      }
      if (null != XMLUtil.getFirstNode(match, "descendant::city")) {
        addressCityReturned = true;
      }
    }

    /**
     * Maps the match type onto a scale from 1 to 6, where 1 is the finest (address point, poi,
     * house or postal code) and 6 is a country. A null type returns 1 without touching the field.
     * Comparisons are case-sensitive, so an uppercase type matches nothing and keeps -1. The
     * listed types are all distinct, so at most one of the assignments runs, and repeated calls
     * give the same result.
     */
    public int getAccuracy() {
      if (this.matchType == null) {
        return 1;
      }
      if ("country".equals(this.matchType)) {
        this.accuracy = 6;
      }
      if ("state".equals(this.matchType)) {
        this.accuracy = 5;
      }
      if ("district".equals(this.matchType)) {
        this.accuracy = 4;
      }
      if ("city".equals(this.matchType)) {
        this.accuracy = 3;
      }
      if ("street".equals(this.matchType) || "intersection".equals(this.matchType)) {
        this.accuracy = 2;
      }
      if ("addresspoint".equals(this.matchType) || "poi".equals(this.matchType) || "house".equals(this.matchType)
          || "postalcode-sub".equals(this.matchType) || "postalcode-partialsub".equals(this.matchType)
          || "postalcode-main".equals(this.matchType)) {
        this.accuracy = 1;
      }
      return accuracy;
    }

    /**
     * getMatchCode reads these four flags to choose the match code.
     */
    public boolean isAddressHouseNumberReturned() {
      return addressHouseNumberReturned;
    }


    public boolean isAddressStreetReturned() {
      return addressStreetReturned;
    }


    public boolean isAddressPostalCodeReturned() {
      return addressPostalCodeReturned;
    }


    public boolean isAddressCityReturned() {
      return addressCityReturned;
    }


  }

}
