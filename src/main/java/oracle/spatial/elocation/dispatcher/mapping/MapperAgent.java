package oracle.spatial.elocation.dispatcher.mapping;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.elocation.client.WebServiceURLs;
import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.Agent;
import oracle.spatial.elocation.dispatcher.Dispatcher;
import oracle.spatial.elocation.dispatcher.ProxyInformation;
import oracle.spatial.elocation.dispatcher.geocoding.GeocoderAgent;
import oracle.spatial.elocation.dispatcher.geocoding.Waypoint;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geocoder.client.GeocoderAddress;
import oracle.xml.parser.v2.XMLComment;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;

/**
 * Class MapperAgent. Forwards map requests to the map server.
 */
public class MapperAgent extends Agent
{


	public static String getAdminPageURL(String url){
		int idx=url.lastIndexOf("omserver");
		if(idx<0)
			idx=url.lastIndexOf("/");
		return url.substring(0,idx)+"faces/admin/admin.jspx";
	}

	/**value of format parameter for raw (Java buffered image) map output format .
	 */
	public static final int FORMAT_RAW = 0;
	/**value of format parameter for GIF map output format .
	 */
	public static final int FORMAT_GIF = 1;
	/**value of format parameter for BMP map output format .
	 */
	public static final int FORMAT_BMP = 2;
	/**value of format parameter for GIF map output format, returned as a URL .
	 */
	public static final int FORMAT_GIF_URL = 3;
	/**value of format parameter for BMP map output format, returned as a URL .
	 */
	public static final int FORMAT_BMP_URL = 4;
	/**value of format parameter for GIF map output format, returned as a stream .
	 */
	public static final int FORMAT_GIF_STREAM = 7;
	/**value of format parameter for compressed raw (Java image) map output format .
	 */
	public static final int FORMAT_RAW_COMPRESSED = 9;
	/**value of format parameter for PNG map output format, returned as a URL .
	 */
	public static final int FORMAT_PNG_URL = 13;
	/**value of format parameter for PNG map output format, returned as a stream .
	 */
	public static final int FORMAT_PNG_STREAM = 14;
	/**value of format parameter for SVG map output format, returned as a URL .
	 */
	public static final int FORMAT_SVG_URL = 15;
	/**value of format parameter for SVG map output format, returned as a stream .
	 */
	public static final int FORMAT_SVG_STREAM = 16;
	/**value of format parameter for SVG Tiny map output format, returned as a URL .
	 */
	public static final int FORMAT_SVGTINY_URL = 17;
	/**value of format parameter for SVG Tiny map output format, returned as a stream .
	 */
	public static final int FORMAT_SVGTINY_STREAM = 18;

	public static final int FORMAT_FLASH_XML = 10;

	/**value of format parameter for JPEG map output format, returned as a URL .
	 */
	public static final int FORMAT_JPEG_URL = 21;
	/**value of format parameter for JPEG map output format, returned as a stream .
	 */
	public static final int FORMAT_JPEG_STREAM = 22;

	/**value of format parameter for 8-bit PNG map output format, returned as a URL .
	 */
	public static final int FORMAT_PNG8_URL = 25;
	/**value of format parameter for 8-bit PNG map output format, returned as a stream .
	 */
	public static final int FORMAT_PNG8_STREAM = 26;

	/**value of format parameter for compressed SVG map output format, returned as a URL .
	 */
	public static final int FORMAT_SVGZ_URL = 27;
	/**value of format parameter for compressed SVG map output format, returned as a stream .
	 */
	public static final int FORMAT_SVGZ_STREAM = 28;

	private static Logger log = Logger.getLogger(MapperAgent.class.getName());

	/**
	 * Object level buffer. Not thread-safe.
	 */
	private transient byte[] buf = new byte[4096];


	/**
	 * Constructor for MapperAgent.
	 *
	 * @param url
	 * @param supportedCountries
	 * @param appId
	 * @param token
	 * @param proxyInformation
	 */
	public MapperAgent(String url, String supportedCountries, String appId, String token, ProxyInformation proxyInformation) {
		super(url, supportedCountries, appId, token, proxyInformation);
	}

	// agent specific test...
	/**
     * Test response from agent. It must contain "map_data_source_list" substring
     * @param res test case response from Mapper agent
     * @return true if agent is in good status
     */
	@Override
	public boolean testResponseIsValid(String res){
		// A null response counts as a failed test, not an error.
		if (res == null)
			return false;
		return(res.indexOf("map_data_source_list") >= 0);
	}

	/**
     * Generates a valid request for agent test
     * @return XML request to be used for agent test
     */
	@Override
	public String generateTestRequest(){
		// This minimal non-map request lists data sources. A healthy server's reply contains
		// map_data_source_list, which is what testResponseIsValid looks for.
		return "<?xml version=\"1.0\" standalone=\"yes\"?><non_map_request><list_data_sources /></non_map_request>";
	}

	/**returns agent type, it should always return Mapper.
	 *  no matter what agent name is.
	 * @return string representation of agent type
	 */
	@Override
	public String getAgentType(){
		// The type is always "Mapper", whatever name the agent was given.
		return("Mapper");
	}

	/**This is internal API used by other dispatcher methods.
	 *  It accepts low level XML request and sends back result as a string representing
	 *  result XML document.
	 * @param mapReq mapping XML request.
	 * @return returns result XML in String format.
	 * @throws LBSException if underlying HTTP infrastructure has any problem.
	 */
	public String process(String mapReq)throws LBSException
    {
         try
         {
        	 // On FileNotFoundException the same request is sent exactly once more. Any failure on
        	 // that second try, and any other exception on the first, is wrapped in LBSException.
        	 return(sendRequest(this.getURL(), this.getProxyInformation(), mapReq, null,POST_REQUEST));

        }
         catch (FileNotFoundException e){
        	//in case of file not found, just try one more time.
        	//if it still can't find web page, abandon
        	 try{
        		 return(sendRequest(this.getURL(), this.getProxyInformation(), mapReq, null,POST_REQUEST));
        	 }
        	 catch(Exception ex){
  		        throw new LBSException("error handling map request in MapAgent", ex);
        	 }
         }
         catch (Exception e)
         {
 	        throw new LBSException("error handling map request in MapAgent", e);
         }
     }


	/**This is internal API used by other dispatcher methods to access map service.
	 *  Input addresses in geoFeature elements are geocoded first, then the request
	 *  is sent to the map server. Depending on the requested format, the result is
	 *  piped back to the HttpServlet response either as XML or as a binary stream.
	 *
	 * @param resp HttpServlet response object. It should not have any components
	 * in body of the HTML page for the response.
	 * @param document mapping XML request.
	 * @param reqStr low level String based request.
	 * @throws LBSException if underlying HTTP infrastructure has any problem.
	 */
	public void process(HttpServletResponse resp, XMLDocument document, String reqStr)throws LBSException, IOException
    {
		XMLElement xml_root;
		int map_format;

         try
         {
				 // selectNodes can throw XSLException, which the outer catch turns into an
				 // LBSException. Only the first map_request node is used.
				 xml_root = (XMLElement)document.selectNodes("map_request").item(0);
				 if (xml_root == null)
	              	throw new LBSException("map_request node not found in xml request");

				 // get the format from user to response passively without any use of any
				 // map/image manipulation
				 map_format=getFormat(xml_root.getAttribute("format"));

	              // get child nodes
	              NodeList childNodes = xml_root.getChildNodes();

	              if (childNodes == null || childNodes.getLength() == 0)
	              	throw new LBSException("map_request is empty");

	              for (int i = 0; i < childNodes.getLength(); i++)
	              {
	              	// Whitespace text and comments are skipped. Every other child node is cast to
	              	// XMLElement.
	              	if (childNodes.item(i) instanceof XMLText ||
      	              childNodes.item(i) instanceof XMLComment)
	              		continue;

	              	XMLElement childNode = (XMLElement)childNodes.item(i);
	              	// Element names are compared without regard to case here. geoFeature elements
	              	// are geocoded when they sit directly under map_request or one level down
	              	// inside center. Deeper ones are left as they are.
	              	if (childNode.getNodeName().equalsIgnoreCase("geofeature"))
	              		geocodeAddressInGeoFeature(document, childNode);
	              	else if (childNode.getNodeName().equalsIgnoreCase("center"))
	              	{
	              		NodeList childNodes1 = childNode.getChildNodes();
	              		for (int j = 0; j < childNodes1.getLength(); j++)
	              		{
	              			if (childNodes1.item(j) instanceof XMLText ||
	              					childNodes1.item(j) instanceof XMLComment)
	              				continue;

	              			XMLElement childNode1 = (XMLElement)childNodes1.item(j);
		              		if (childNode1.getNodeName().equalsIgnoreCase("geofeature"))
		              			geocodeAddressInGeoFeature(document, childNode1);
	              		}
	              	}
	              }

	              StringWriter writer=new StringWriter(1000);
	              // The document is serialized only after geocoding, so the map server receives
	              // the geometricProperty elements that replaced input_address.
	              document.print(new PrintWriter(writer));

	              HttpURLConnection huc=null;
	              try{
	            	  huc=getStreamFromRequestResponse(this.getURL(), this.getProxyInformation(), writer.toString(), null,POST_REQUEST,true);
	              }catch(Exception e){
	            	  throw new LBSException("error handling map request in MapAgent", e);
	              }
        	      // If getStreamFromRequestResponse returns null rather than throwing, this line
        	      // throws NullPointerException, which is not wrapped in LBSException.
        	      InputStream is=huc.getInputStream();
	              // Stream formats are copied to the response as raw bytes. URL formats and
	              // FLASH_XML are returned as XML. FORMAT_RAW, FORMAT_RAW_COMPRESSED, FORMAT_GIF
	              // and FORMAT_BMP fall to the default case. By then the request has already been
	              // sent to the map server.
	              switch(map_format){
	                  case FORMAT_GIF_STREAM:
	                  case FORMAT_PNG_STREAM:
	                  case FORMAT_JPEG_STREAM:
	                  case FORMAT_PNG8_STREAM:
	                  case FORMAT_SVG_STREAM:
	                  case FORMAT_SVGZ_STREAM:
	                  case FORMAT_SVGTINY_STREAM:
	                	  processAsBinaryStream(resp, is);
	                	  break;
	                  case FORMAT_GIF_URL:
	                  case FORMAT_BMP_URL:
	                  case FORMAT_PNG_URL:
	                  case FORMAT_JPEG_URL:
	                  case FORMAT_PNG8_URL:
	                  case FORMAT_SVG_URL:
	                  case FORMAT_SVGZ_URL:
	                  case FORMAT_SVGTINY_URL:
	                  case FORMAT_FLASH_XML:
	                	  processAsXML(resp, is);
	                	  break;
	              default:
	            	  throw new LBSException("image format not supported!");
	              }

        }
         catch (XSLException e1)
         {
	        throw new LBSException("error in parsing map request in MapperAgent", e1);
         }

     }

    /**
     * Builds a readable form of the address for error messages. Unformatted lines are joined with
     * no separator. When a non-empty last line exists, it is used instead of city, region and
     * postal code.
     */
    private String addressToString(GeocoderAddress gca)
    {
      String ret_str;

      ret_str = "country:" + gca.getCountry() + ";";
      if (gca.getUnformattedAddressLines() != null)
      {
        ret_str += "address lines:";
        for (int i=0; i<gca.getUnformattedAddressLines().length; i++)
          ret_str += gca.getUnformattedAddressLines()[i];
        ret_str += ";";
      }
      else
      {
        ret_str += "name:" + gca.getName() + ";street:" + gca.getStreet() + ";";
        if (gca.getLastLine() != null && gca.getLastLine().length() > 0)
          ret_str += "lastline:" + gca.getLastLine();
        else
          ret_str += "city:" + gca.getBuiltUpArea() + ";region:" + gca.getOrder1() +
                     ";postal code:" + gca.getPostalCode();
      }
      ret_str += "\n";

      return ret_str;
    }

	    //pipe binary stream(e.g. GIF stream) to output stream
		private void processAsBinaryStream(HttpServletResponse resp,
	    		InputStream is)throws IOException{
	      OutputStream os;
	      byte [] byte_array;

	      os = resp.getOutputStream();
	      // The whole response is buffered in memory and sanitized before anything is written. The
	      // content type is left to the caller.
	      byte_array=toByteArray(is);
	      os.write(DataValidator.sanitize(byte_array));
	      os.close();
		}


		//pipe string (e.g. MapMetaInfo) to output stream
		private void processAsXML(HttpServletResponse resp,
	    		InputStream is)throws IOException{
			int c;
			// The content type must be set before getOutputStream is used, or it may not reach the
			// client.
			resp.setContentType("text/xml; charset=UTF-8");
			OutputStream os = resp.getOutputStream();
			// The bytes are copied one at a time without decoding. The UTF-8 in the header assumes
			// the map server already replies in UTF-8.
			while ((c = is.read()) != EOF)
				os.write(c);

			os.close();
		}
		//raw xml element only, no doc-level support
		public static void fillGCAddrFromAddrElement(GeocoderAddress gcAddr,
                                                     long occurrence,
                                                     int nMatches,
                                                     XMLElement xe_address)
		{
		  XMLElement xe_form=null;
		  NodeList nl_address_lines;
		  NodeList nl=null;

		  // Only the first matching form is used, checked in this order: us_form1, us_form2,
		  // gdf_form, us_unformatted, unformatted, gen_form. Within a form, only its first element
		  // is read. The us_* forms always set the country to "UNITED STATES".
		  gcAddr.setId(occurrence);
		  gcAddr.setNMultiMatch(nMatches);
		  gcAddr.setMatchMode(xe_address.getAttribute("match_mode"));
		  if ((nl = xe_address.getChildrenByTagName("us_form1")) != null && nl.getLength() > 0)
		  {
		    xe_form = (XMLElement)nl.item(0);
		    gcAddr.setCountry("UNITED STATES");
		    gcAddr.setName(xe_form.getAttribute("name"));
		    gcAddr.setStreet(xe_form.getAttribute("street"));
		    gcAddr.setIntersectingStreet(xe_form.getAttribute("intersecting_street"));
		    gcAddr.setLastLine(xe_form.getAttribute("lastline"));
		  }
		  else if ((nl = xe_address.getChildrenByTagName("us_form2")) != null && nl.getLength() > 0)
		  {
		    xe_form = (XMLElement)nl.item(0);
		    gcAddr.setCountry("UNITED STATES");
		    gcAddr.setName(xe_form.getAttribute("name"));
		    gcAddr.setStreet(xe_form.getAttribute("street"));
		    gcAddr.setIntersectingStreet(xe_form.getAttribute("intersecting_street"));
		    gcAddr.setBuiltUpArea(xe_form.getAttribute("city"));
		    gcAddr.setOrder1(xe_form.getAttribute("state"));
		    gcAddr.setPostalCode(xe_form.getAttribute("zip_code"));
		  }
		  else if ((nl = xe_address.getChildrenByTagName("gdf_form")) != null && nl.getLength() > 0)
		  {
		    xe_form = (XMLElement)nl.item(0);
		    gcAddr.setName(xe_form.getAttribute("name"));
		    gcAddr.setStreet(xe_form.getAttribute("street"));
		    gcAddr.setIntersectingStreet(xe_form.getAttribute("intersecting_street"));
		    gcAddr.setBuiltUpArea(xe_form.getAttribute("builtup_area"));
		    gcAddr.setOrder8(xe_form.getAttribute("order8_area"));
		    gcAddr.setOrder2(xe_form.getAttribute("order2_area"));
		    gcAddr.setOrder1(xe_form.getAttribute("order1_area"));
		    gcAddr.setPostalCode(xe_form.getAttribute("postal_code"));
		    gcAddr.setPostalAddonCode(xe_form.getAttribute("postal_addon_code"));
		    gcAddr.setCountry(xe_form.getAttribute("country"));
		  }
		  else if ((nl = xe_address.getChildrenByTagName("us_unformatted")) != null && nl.getLength() > 0)
		  {
		    xe_form = (XMLElement)nl.item(0);
		    nl_address_lines = xe_form.getChildrenByTagName("address_line");
		    // Address lines keep document order. An address_line without a value attribute gives
		    // whatever getAttribute returns for a missing attribute.
		    String arr_lines[] = new String[nl_address_lines.getLength()];
		    for (int i=0; i<nl_address_lines.getLength(); i++)
		    {
		      arr_lines[i] = ((XMLElement)nl_address_lines.item(i)).getAttribute("value");
		    }
		    gcAddr.setUnformattedAddressLines(arr_lines);
		    gcAddr.setCountry("UNITED STATES");
		  }
		  else if ((nl = xe_address.getChildrenByTagName("unformatted")) != null && nl.getLength() > 0)
		  {
		    xe_form = (XMLElement)nl.item(0);
		    gcAddr.setCountry(xe_form.getAttribute("country"));
		    gcAddr.setIntersectingStreet(xe_form.getAttribute("intersecting_street"));
		    nl_address_lines = xe_form.getChildrenByTagName("address_line");
		    String arr_lines[] = new String[nl_address_lines.getLength()];
		    for (int i=0; i<nl_address_lines.getLength(); i++)
		    {
		      arr_lines[i] = ((XMLElement)nl_address_lines.item(i)).getAttribute("value");
		    }
		    gcAddr.setUnformattedAddressLines(arr_lines);
		  }
		  else if ((nl = xe_address.getChildrenByTagName("gen_form")) != null && nl.getLength() > 0)
		  {
		    xe_form = (XMLElement)nl.item(0);
		    gcAddr.setName(xe_form.getAttribute("name"));
		    gcAddr.setStreet(xe_form.getAttribute("street"));
		    gcAddr.setIntersectingStreet(xe_form.getAttribute("intersecting_street"));
		    gcAddr.setSubArea(xe_form.getAttribute("sub_area"));
		    gcAddr.setBuiltUpArea(xe_form.getAttribute("city"));
		    gcAddr.setOrder1(xe_form.getAttribute("region"));
		    gcAddr.setPostalCode(xe_form.getAttribute("postal_code"));
		    gcAddr.setPostalAddonCode(xe_form.getAttribute("postal_addon_code"));
		    gcAddr.setCountry(xe_form.getAttribute("country"));
		  }
		  else  // plain address (no wrapping elements)
		  {
		    gcAddr.setName(xe_address.getAttribute("name"));
		    gcAddr.setStreet(xe_address.getAttribute("street"));
		    gcAddr.setIntersectingStreet(xe_address.getAttribute("intersecting_street"));
		    gcAddr.setBuiltUpArea(xe_address.getAttribute("builtup_area"));
		    gcAddr.setOrder8(xe_address.getAttribute("order8_area"));
		    gcAddr.setOrder2(xe_address.getAttribute("order2_area"));
		    gcAddr.setOrder1(xe_address.getAttribute("order1_area"));
		    gcAddr.setPostalCode(xe_address.getAttribute("postal_code"));
		    gcAddr.setPostalAddonCode(xe_address.getAttribute("postal_addon_code"));
		    gcAddr.setCountry(xe_address.getAttribute("country"));
		  }
		}

	///////////////////////////////////////////
	// Find the input address and use geocoder agent
	// to get coordinates
	///////////////////////////////////////////
	void geocodeAddressInGeoFeature(XMLDocument document, XMLElement xe_geofeature) throws LBSException
	{
	  NodeList childNodes = xe_geofeature.getChildNodes();

	  // Finds the first child that is neither text nor a comment. Only that one child is examined.
	  int i = 0;
      while (i < childNodes.getLength())
      {
        if (!(childNodes.item(i) instanceof XMLText ||
        	childNodes.item(i) instanceof XMLComment))
          break;
        i++;
      }

	  if (i < childNodes.getLength())
	  {

	  	XMLElement childNode = (XMLElement)childNodes.item(i);
	    // Unlike geofeature and center, this name is matched case-sensitively.
	    if (childNode.getNodeName().equals("input_address"))
	    {
	      GeocoderAddress gcaddress = new GeocoderAddress();
		  // The id is fixed at 1 and the match count at 4.
		  MapperAgent.fillGCAddrFromAddrElement(gcaddress, 1, 4, childNode);
	      GeocoderAgent geocoder = Dispatcher.getGeocoder();
		  if (geocoder == null)
	        throw new LBSException("Cannot get a free geocoder agent!");
	      ArrayList ret = geocoder.process(gcaddress);
	      // Exactly one matched result is accepted. No result, an unmatched first result, or
	      // several results all abort the whole map request.
	      if (ret == null || ret.size() == 0 || !((GeocoderAddress)ret.get(0)).isMatched())
	        throw new LBSException("Cannot geocode input address:\n" + addressToString(gcaddress));
	      else if (ret.size() > 1)
	        throw new LBSException("Find multiple matches for input address:\n" + addressToString(gcaddress));
	      else
	      {
	        XMLElement coords = (XMLElement)document.createElement("coordinates");
	        GeocoderAddress gca = (GeocoderAddress)ret.get(0);
	        // Coordinates are written as "x,y" using index 0 then index 1, with no spaces, for
	        // example "-122.4,37.8".
	        coords.addText(gca.getCoordinates()[0] + "," + gca.getCoordinates()[1]);

	        XMLElement point = (XMLElement)document.createElement("Point");
	        point.appendChild(coords);
	        XMLElement geometric = (XMLElement)document.createElement("geometricProperty");
	        geometric.appendChild(point);
	        // The input_address element is replaced in place by
	        // geometricProperty/Point/coordinates, so the feature now carries a point.
	        xe_geofeature.replaceChild(geometric, childNode);

	      }

	    }
	  }
	}

    /** translate image format string to format int
     */
    int getFormat(String format_str)
    {
    	// Matching is case-sensitive. "gif_url", null and unknown strings all give FORMAT_GIF_URL.
    	// GIF_IMAGE is an alias of GIF_STREAM, and JPG_* names are aliases of JPEG_*.
    	if(format_str!=null){
          if (format_str.equals("GIF"))
            return FORMAT_GIF;
          else if (format_str.equals("GIF_STREAM"))
            return FORMAT_GIF_STREAM;
          else if (format_str.equals("GIF_IMAGE"))
            return FORMAT_GIF_STREAM;
          else if (format_str.equals("JAVA_IMAGE"))
            return FORMAT_RAW;
          else if (format_str.equals("JAVA_IMAGE_COMPRESSED"))
            return FORMAT_RAW_COMPRESSED;
          else if (format_str.equals("GIF_URL"))
            return FORMAT_GIF_URL;
          else if (format_str.equals("BMP_URL"))
            return FORMAT_BMP_URL;
          else if (format_str.equals("BMP"))
            return FORMAT_BMP;
          else if(format_str.equals("PNG_URL"))
                return(FORMAT_PNG_URL);
          else if(format_str.equals("PNG_STREAM"))
                return(FORMAT_PNG_STREAM);
          else if(format_str.equals("SVG_URL"))
                return(FORMAT_SVG_URL);
          else if(format_str.equals("SVG_STREAM"))
                return(FORMAT_SVG_STREAM);
          else if (format_str.equals("FLASH_XML"))
        	    return(FORMAT_FLASH_XML);
          else if(format_str.equals("PNG8_URL"))
        	  return(FORMAT_PNG8_URL);
          else if(format_str.equals("PNG8_STREAM"))
        	  return(FORMAT_PNG8_STREAM);
          else if(format_str.equals("JPEG_URL")||format_str.equals("JPG_URL"))
        	  return(FORMAT_JPEG_URL);
          else if(format_str.equals("JPEG_STREAM")||format_str.equals("JPG_STREAM"))
        	  return(FORMAT_JPEG_STREAM);
          else if(format_str.equals("SVGZ_URL"))
        	  return(FORMAT_SVGZ_URL);
          else if(format_str.equals("SVGZ_STREAM"))
        	  return(FORMAT_SVGZ_STREAM);
          else if(format_str.equals("SVGTINY_URL"))
              return(FORMAT_SVGTINY_URL);
        else if(format_str.equals("SVGTINY_STREAM"))
              return(FORMAT_SVGTINY_STREAM);
          else
            return FORMAT_GIF_URL;
        }
    	else
            return FORMAT_GIF_URL;
    }

	/**This is internal API used by other dispatcher methods to access map service.
	 *  It builds a map request centered on the given waypoint and sends the
	 *  resulting PNG image directly back to the HttpServlet response.
	 *
	 * @param wp waypoint to center the map on.
	 * @param req HttpServlet request holding the optional map parameters.
	 * @param resp HttpServlet response the image is written to.
	 * @throws LBSException if underlying HTTP infrastructure has any problem.
	 */

	public void processImageRequest(Waypoint wp,
									   HttpServletRequest req,
									   HttpServletResponse resp)throws LBSException, IOException{
		String label=null;
		
		// Every parameter is sanitized before it is put into the XML request. Missing values take
		// the defaults below, and the label falls back to the waypoint's full address.
		String title=DataValidator.sanitize(req.getParameter("title"), true);
		if(title==null)
			title="";
		String basemap=DataValidator.sanitize(req.getParameter("basemap"), true);
		if(basemap==null)
			basemap="world_map";
		// A missing, blank, non-numeric or negative width or height falls back to 320 by 240.
		String width=validateInteger(DataValidator.sanitize(req.getParameter("width"), true), 320);
		String height=validateInteger(DataValidator.sanitize(req.getParameter("height"), true), 240);
		
		String markerstyle=DataValidator.sanitize(req.getParameter("markerstyle"), true);
		if(markerstyle==null)
			markerstyle="m.star";
		label =DataValidator.sanitize(req.getParameter("label"), true);
		if(label==null)
			label=DataValidator.sanitize(wp.getFullAddress(), true);

		String ds=WebServiceURLs.getInstance().getBaseMapDatasource();
		StringBuilder mapReq=new StringBuilder();
mapReq.append("<?xml version=\"1.0\" standalone=\"yes\"?>");
mapReq.append("<map_request");
mapReq.append(" title=\"").append(title).append("\"");
mapReq.append(" basemap=\"").append(basemap).append("\"");
mapReq.append(" datasource = \"").append(ds).append("\"");
mapReq.append(" width=\"").append(width).append("\"");
mapReq.append(" height=\"").append(height).append("\"");
mapReq.append(" bgcolor=\"#a6cae0\"");
mapReq.append(" antialiase=\"false\"");
// The format is fixed to PNG_STREAM, which matches the image/png content type set before
// streaming.
mapReq.append(" format=\"PNG_STREAM\">");
// The center element is read by the geocoding path in process() as well. Here the geoFeature
// already carries coordinates, so no geocoding is needed.
mapReq.append("<center size=\"0.15\">");
mapReq.append("<geoFeature render_style=\"").append(markerstyle).append("\"");
mapReq.append(" radius=\"1600,4800\"");
mapReq.append(" label=\"").append(label).append("\"");
mapReq.append(" text_style=\"t.Street Name\" >");	
mapReq.append("<geometricProperty typeName=\"center\">");				
mapReq.append("<Point srsName=\"SDO:8307\">");
// The waypoint is written in lon,lat order to match srsName SDO:8307.
mapReq.append("<coordinates>").append(wp.getLonLatString()).append("</coordinates>");
mapReq.append("</Point>");
mapReq.append("</geometricProperty>");
mapReq.append("</geoFeature>");
mapReq.append("</center>");
mapReq.append("</map_request>");

        log.finest("Sending request: "+mapReq.toString());

        HttpURLConnection huc=null;
        try{
      	  huc=getStreamFromRequestResponse(this.getURL(), this.getProxyInformation(), mapReq.toString(), null,POST_REQUEST,true);
        }catch(Exception e){
      	  throw new LBSException("error handling map request in MapAgent", e);
        }
        InputStream is=huc.getInputStream();
        // The content type is set before processAsBinaryStream opens the output stream.
        resp.setContentType("image/png");
        processAsBinaryStream(resp, is);
		
	}

	private String validateInteger(String ival, int defval){
		int out=defval;
		// Only the blank check trims the value; parseInt does not. So " 400" throws
		// NumberFormatException and becomes the default, as do "abc" and "-5". "0" is accepted as
		// 0.
		if(ival!=null&&!ival.trim().isEmpty()){
			try{
				out=Integer.parseInt(ival);
				if(out<0)
					out=defval;
			}catch(java.lang.NumberFormatException nfe){
				out=defval;
			}
		}
		return(String.valueOf(out));
	}

}


/*
                <address>
                	<us_form1 name="*" street="Powell Street*" intersecting_street="*" lastline="San Francisco, CA*"/>
                	<us_form2 name="*" street="*" intersecting_street="" city="San Francisco*" state="CA" zip_code="*"/>
                	<us_unformatted country="UNITED STATES">
                		<address_line value="*"/>
                	</us_unformatted>
                	<gen_form name=".." street="*" intersecting_street="" sub_area=".." city=".." region="*" postal_code="" postal_addon_code="" country="*"/>
                	<gdf_form name="" street="*" builtup_area="*" order8_area="" order2_area="" order1_area="" postal_code="" postal_addon_code="" country="*"/>
                </address>
*/
