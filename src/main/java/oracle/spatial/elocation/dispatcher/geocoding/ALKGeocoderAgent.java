/*
 * Answers an XML geocode request by sending one GET request per waypoint to the configured ALK
 * service URL and rebuilding the replies in the caller's format. process parses the request into
 * GeocodeRequestOptions, asks ALKGeocodeRequestGenerator for each waypoint's parameters, checks
 * them, adds the token and sends them. Each reply is then converted either into a geocode element
 * of an XML geocode_response or into a JSON fragment, chosen by the "format" HTTP property. The
 * test helpers build a fixed sample address and accept a reply that mentions its city.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.FileNotFoundException;
import java.util.Properties;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.util.JSONUtil;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ALKGeocoderAgent extends GeocoderAgent
{

	public ALKGeocoderAgent(String url, String supportedCountries, String appId, String token,
			ProxyInformation proxyInformationToUse)
	{
		super(url, supportedCountries, appId, token, proxyInformationToUse);
	}

	/**
	 * Used by process for every sendRequest call, so all waypoint queries go out as GET with the
	 * Properties as parameters.
	 */
	public int getSendMode()
	{
		return GET_REQUEST;
	}

	/**
	 * Returns null; the test query here is expressed only through generateTestProperties.
	 */
	public String generateTestRequest()
	{
		return null;
	}

	public Properties generateTestProperties()
	{
		return generateTestProperties(token);
	}

	/**
	 * Static and takes the token as an argument; the token is added only when non-null, the same
	 * rule process follows.
	 */
	public static Properties generateTestProperties(String token)
	{
		Properties testProperties = new Properties();
		testProperties.put("street", "1 market st");
		testProperties.put("city", "san francisco");
		testProperties.put("state", "ca");
		if (token != null)
			testProperties.put("AUTHTOKEN", token);
		return testProperties;
	}

	/**
	 * Plain substring check: the reply is valid when it contains the sample city name with that
	 * exact capitalization; a null reply is invalid.
	 */
	public boolean testResponseIsValid(String response)
	{
		if (response == null)
			return false;
		return response.indexOf("San Francisco") >= 0;
	}

	public String process(String request, Properties httpProperties) throws LBSException
	{
		// The request body is the XML that GeocodeRequestOptions reads its location elements from;
		// httpProperties only selects the output format here.
		XMLElement geocodeOptionsNode = XMLUtil.parseXMLStr(request);
		GeocodeRequestOptions geocodeOptions = new GeocodeRequestOptions(geocodeOptionsNode);
		ALKGeocodeRequestGenerator requestGenerator = new ALKGeocodeRequestGenerator(geocodeOptions);
		Element geocodeResponseRootNode = null;
		StringBuffer jsonBuffer = null;
		// Output mode is fixed here: "JSON" appends to a buffer, anything else, including null
		// httpProperties, builds a geocode_response document. The two later format checks must
		// stay identical to this one, because only one of jsonBuffer and geocodeResponseRootNode
		// is created.
		if (httpProperties != null && "JSON".equals(httpProperties.getProperty("format"))) {
			jsonBuffer = new StringBuffer();
		} else {
			Document geocodeResponse = XMLUtil.createNewDocument("geocode_response");
			geocodeResponseRootNode = geocodeResponse.getDocumentElement();
		}
		// One service call per waypoint, in the order GeocodeRequestOptions found them; the
		// waypoint id tags each converted result.
		for (int i = 0; i < requestGenerator.getGeocodeLength(); i++) {
			Properties props = null; // props needed in catch block
			String alkUrl = null;
			String responseStr = null;
			try {
				props = requestGenerator.getGeocodeRequestProperties(i);
				// Throws LBSException unless there are coords or all of street, city and state;
				// that is caught below and replaced by the canned reply, so a waypoint with too
				// little data yields a zero-match result instead of failing the whole request.
				checkEnoughParametersAreSentInRequest(props);
				alkUrl = url;
				if (token != null)
					props.put("AUTHTOKEN", token);
				// An LBSException thrown by sendRequest itself lands in the same canned-reply
				// branch as a failed parameter check.
				responseStr = sendRequest(alkUrl, getProxyInformation(), null, props, getSendMode());
			} catch (FileNotFoundException notFound) {
				// A FileNotFoundException from the first send leads to exactly one more attempt
				// with the same URL and parameters; any failure of that attempt aborts the whole
				// request.
				try {
					responseStr = sendRequest(alkUrl, getProxyInformation(), null, props, getSendMode());
				} catch (Exception error) {
					throw new LBSException("Error handling geocode request in ALKGeocoderAgent", error);
				}
			} catch (LBSException error) {
				// Canned service-style error reply whose Address is the text "null", which both
				// converters read as zero matches for this waypoint.
				responseStr = "[{\"Address\":\"null\",\"Coords\":null,\"Region\":4,\"Label\":null,\"PlaceName\":null,\"Errors\":[{\"Type\":1,\"Code\":25,\"LegacyErrorCode\":400,\"Description\":\"GeocodeLocation.Address object at index 0 requires (City and State) or Zip or Place Name or SPLC\"}]}]\"";
			} catch (Exception error) {
				// Any other failure aborts the whole request rather than only this waypoint.
				throw new LBSException("Error handling geocode request in ALKGeocoderAgent", error);
			}
			if (httpProperties != null && "JSON".equals(httpProperties.getProperty("format"))) {
				// Each waypoint's matches get their own brackets and a trailing comma, e.g. two
				// waypoints build "[m1],[m2]," before the cleanup below.
				jsonBuffer.append("[");
				convertALKToOracleJSONResponse(jsonBuffer, responseStr, requestGenerator.getId(i));
				jsonBuffer.append("],");
			} else {
				convertALKToOracleXMLResponse(geocodeResponseRootNode, responseStr, requestGenerator.getId(i));
			}
		}
		if (httpProperties != null && "JSON".equals(httpProperties.getProperty("format"))) {
			// With zero waypoints the buffer is empty and stays so.
			if (jsonBuffer.length() > 0)
				jsonBuffer.deleteCharAt(jsonBuffer.length() - 1);
			// Worked example: one waypoint yields "[m1,m2]", two yield "[[m1],[m2]]", so a
			// single-waypoint reply is a flat array and a multi-waypoint reply an array of arrays.
			if (requestGenerator.getGeocodeLength() > 1) {
				jsonBuffer.insert(0, "[");
				jsonBuffer.append("]");
			}
			return jsonBuffer.toString();
		}
		// XML output is the serialized geocode_response element with one geocode child per
		// waypoint.
		return XMLUtil.getStringFromElement(geocodeResponseRootNode);
	}

	/**
	 * Accepts coords or the full street, city and state triple; zip alone, or city and state
	 * without street, is not enough here.
	 */
	private void checkEnoughParametersAreSentInRequest(Properties requestProperties) throws LBSException
	{
		boolean hasLonLat = requestProperties.getProperty("coords") != null;
		boolean hascityStreet = (requestProperties.getProperty("street") != null)
				&& (requestProperties.getProperty("city") != null) && (requestProperties.getProperty("state") != null);
		if ((!hasLonLat) && (!hascityStreet))
			throw new LBSException("Not enough parameters found in request.");
	}

	/**
	 * Parses the reply as a JSON array, first passed through JSONUtil.sanitizeJSON and read with
	 * unquoted field names allowed, then appends one geocode element carrying the waypoint id and
	 * one match element per result. A reply whose root is not an array fails the cast and becomes
	 * an LBSException.
	 */
	@SuppressWarnings("deprecation")
	private void convertALKToOracleXMLResponse(Element geocodeRootNode, String alkResponse, String id)
			throws LBSException
	{
		ArrayNode jsonArray = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
			JsonNode rootNode = mapper.readTree(JSONUtil.sanitizeJSON(alkResponse));
			jsonArray = (ArrayNode) rootNode;
		} catch (Exception e) {
			throw new LBSException("Error handling geocode request in ALKGeocoderAgent", e);
		}
		Element geocodeElement = XMLUtil.addChild(geocodeRootNode, "geocode", null);
		XMLUtil.addAttribute(geocodeElement, "id", id);
		int matchCount = 0;
		// Only the first element's Address decides; if it is neither the text "null" nor null,
		// every element in the array counts as a match.
		if (!"null".equals(jsonArray.get(0).get("Address").asText()))
			matchCount = jsonArray.size();
		XMLUtil.addAttribute(geocodeElement, "match_count", String.valueOf(matchCount));
		for (int l = 0; l < matchCount; l++) {
			JsonNode jsonObject = jsonArray.get(l);
			Element geocodeMatchElement = XMLUtil.addChild(geocodeElement, "match", null);
			// sequence is the zero-based position of the match in the reply array.
			XMLUtil.addAttribute(geocodeMatchElement, "sequence", String.valueOf(l));
			XMLUtil.addAttribute(geocodeMatchElement, "longitude", jsonObject.get("Coords").get("Lon").textValue());
			XMLUtil.addAttribute(geocodeMatchElement, "latitude", jsonObject.get("Coords").get("Lat").textValue());
			// 3 marks an ambiguous result with several candidates, 1 a single candidate.
			if (jsonArray.size() > 1)
				XMLUtil.addAttribute(geocodeMatchElement, "match_code", "3");
			else
				XMLUtil.addAttribute(geocodeMatchElement, "match_code", "1");
			XMLUtil.addAttribute(geocodeMatchElement, "match_vector", "?????????????????");
			// Address parts are upper-cased and City fills both settlement and builtup_area;
			// order8_area, postal_addon_code and side are written empty, percent is 0.0 and
			// edge_id is 0.
			Element outputAddressElement = XMLUtil.addChild(geocodeMatchElement, "output_address", null);
			XMLUtil.addAttribute(outputAddressElement, "name", jsonObject.get("PlaceName").textValue());
			XMLUtil.addAttribute(outputAddressElement, "street", jsonObject.get("Address").get("StreetAddress")
					.textValue().toUpperCase());
			XMLUtil.addAttribute(outputAddressElement, "settlement", jsonObject.get("Address").get("City")
					.textValue().toUpperCase());
			XMLUtil.addAttribute(outputAddressElement, "builtup_area", jsonObject.get("Address").get("City")
					.textValue().toUpperCase());
			XMLUtil.addAttribute(outputAddressElement, "municipality", jsonObject.get("Address").get("County")
					.textValue().toUpperCase());
			XMLUtil.addAttribute(outputAddressElement, "order1_area", jsonObject.get("Address").get("State")
					.textValue().toUpperCase());
			XMLUtil.addAttribute(outputAddressElement, "order8_area", "");
			// Country passes through getCountryName, so the upper-cased text NULL becomes US.
			XMLUtil.addAttribute(outputAddressElement, "country", getCountryName(jsonObject.get("Address")
					.get("Country").textValue().toUpperCase()));
			XMLUtil.addAttribute(outputAddressElement, "postal_code", jsonObject.get("Address").get("Zip")
					.textValue());
			XMLUtil.addAttribute(outputAddressElement, "postal_addon_code", "");
			XMLUtil.addAttribute(outputAddressElement, "side", "");
			XMLUtil.addAttribute(outputAddressElement, "percent", "0.0");
			XMLUtil.addAttribute(outputAddressElement, "edge_id", "0");
		}
	}

	/**
	 * Appends each match as an object literal with unquoted keys, e.g.
	 * {x:..,y:..,name:"..",street:"..",...,matchCode:1}, separated by commas and without enclosing
	 * brackets, which process adds. Parsing and the array cast work as in the XML converter.
	 */
	@SuppressWarnings("deprecation")
	private void convertALKToOracleJSONResponse(StringBuffer oracleJSONResponse, String alkResponse, String id)
			throws LBSException
	{
		int matchCount = 0;
		ArrayNode jsonArray = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
			JsonNode rootNode = mapper.readTree(JSONUtil.sanitizeJSON(alkResponse));
			jsonArray = (ArrayNode) rootNode;
		} catch (Exception parseError) {
			throw new LBSException("Error handling geocode request in ALKGeocoderAgent", parseError);
		}
		// An empty array writes nothing, leaving "[]" for this waypoint in the caller.
		if (jsonArray != null && jsonArray.size() > 0) {
			for (int l = 0; l < jsonArray.size(); l++) {
				JsonNode jsonObject = jsonArray.get(l);
				// Each element is checked on its own, so non-matching elements (Address the text
				// "null" or null) are skipped and do not count.
				if (!"null".equals(jsonObject.get("Address").asText())) {
					matchCount++;
					oracleJSONResponse.append("{x:");
					oracleJSONResponse.append(jsonObject.get("Coords").get("Lon").textValue());
					oracleJSONResponse.append(",y:");
					oracleJSONResponse.append(jsonObject.get("Coords").get("Lat").textValue());
					oracleJSONResponse.append(",name:\"");
					oracleJSONResponse.append(jsonObject.get("PlaceName").textValue());
					oracleJSONResponse.append("\"");
					// Unlike the XML converter, each optional address part is written only when
					// its key exists in the reply.
					if (jsonObject.get("Address").get("StreetAddress") != null) {
						oracleJSONResponse.append(",street:\"");
						oracleJSONResponse.append(jsonObject.get("Address").get("StreetAddress").textValue()
								.toUpperCase());
						oracleJSONResponse.append("\"");
					}
					if (jsonObject.get("Address").get("City") != null) {
						oracleJSONResponse.append(",settlement:\"");
						oracleJSONResponse.append(jsonObject.get("Address").get("City").textValue().toUpperCase());
						oracleJSONResponse.append("\"");
					}
					if (jsonObject.get("Address").get("County") != null) {
						oracleJSONResponse.append(",municipality:\"");
						oracleJSONResponse.append(jsonObject.get("Address").get("County").textValue().toUpperCase());
						oracleJSONResponse.append("\"");
					}
					if (jsonObject.get("Address").get("State") != null) {
						oracleJSONResponse.append(",region:\"");
						oracleJSONResponse.append(jsonObject.get("Address").get("State").textValue().toUpperCase());
						oracleJSONResponse.append("\"");
					}
					if (jsonObject.get("Address").get("Zip") != null) {
						oracleJSONResponse.append(",postalCode:\"");
						oracleJSONResponse.append(jsonObject.get("Address").get("Zip").textValue());
						oracleJSONResponse.append("\"");
					}
					// country is always written, after the same NULL-to-US mapping.
					oracleJSONResponse.append(",country:\"");
					oracleJSONResponse.append(getCountryName(jsonObject.get("Address").get("Country").textValue()
							.toUpperCase()));
					oracleJSONResponse.append("\"");
					oracleJSONResponse.append(",edgeId:");
                    oracleJSONResponse.append("0");
                    oracleJSONResponse.append(",percent:");
                    oracleJSONResponse.append("0.0");
                    oracleJSONResponse.append(",side:\"");
                    oracleJSONResponse.append("");
                    oracleJSONResponse.append("\"");
                    oracleJSONResponse.append(",matchVector:\"");
                    oracleJSONResponse.append("?????????????????");
                    oracleJSONResponse.append("\"");
                    oracleJSONResponse.append(",accuracy:");
                    oracleJSONResponse.append(1);
					// matchCode looks at the size of the whole reply array, including elements
					// skipped as non-matches, so it can be 3 even when only one match is written.
					oracleJSONResponse.append(",matchCode:");
					if (jsonArray.size() > 1)
						oracleJSONResponse.append("3");
					else
						oracleJSONResponse.append("1");
					oracleJSONResponse.append("},");
				}
			}
			// drop the trailing comma only if a match was written
			if (matchCount !=0)
			oracleJSONResponse.deleteCharAt(oracleJSONResponse.length() - 1);
	
		}
	}

	/**
	 * Maps the upper-cased text NULL to US; every other value is returned unchanged.
	 */
	private String getCountryName(String alkCountryName)
	{
		if ("NULL".equals(alkCountryName)) {
			return "US";
		} else {
			return alkCountryName;
		}
	}

}
