package oracle.spatial.elocation.client;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.Agent;
import oracle.spatial.elocation.dispatcher.Dispatcher;
import oracle.spatial.elocation.dispatcher.mapping.MapperAgent;
import oracle.spatial.elocation.dispatcher.routing.RouterAgent;
import oracle.spatial.elocation.dispatcher.server;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebServiceURLs
{
        
  /**
   * Relative fallback locations, used when the configuration gives no usable service URL.
   */
  private final String DEFAULT_MAPPER = "../../mapviewer";
  private final String DEFAULT_ROUTER = "../../routeserver/"; 
  private final String DEFAULT_GEOCODER = "../../geocoder/";
  private final String DEFAULT_MAP_DATASOURCE = "ELOCATION_MERCATOR";
  private final String DEFAULT_POI_DATASOURCE = "GCUS";
  private final String DEFAULT_BASEMAP_LAYER = "WORLD_MAP";
  private final String DEFAULT_COPYRIGHT_MSG = "\u00a9 2016 Example Corp.";
  private final int DEFAULT_BATCH_REQUEST_SIZE = 20;
  private final int DEFAULT_SERVER_POOL_SIZE = 2;
  private final String DEFAULT_AVAILABLE_LANGUAGES = "English";

  /**
   * Created on the first getInstance call and kept for the life of the class.
   */
  private static WebServiceURLs singleton = null;

  private String mapper = DEFAULT_MAPPER;
  private String router = DEFAULT_ROUTER;
  private String geocoder = DEFAULT_GEOCODER;
  private String baseMapDatasource = DEFAULT_MAP_DATASOURCE;
  private String poiDatasource = DEFAULT_POI_DATASOURCE;
  private String baseMapLayer = DEFAULT_BASEMAP_LAYER;
  /**
   * Starts as the base map layer name and changes only when the mapper returns a non-empty layer
   * list.
   */
  private String mapLayerList = DEFAULT_BASEMAP_LAYER;
  private String copyrightMsg = DEFAULT_COPYRIGHT_MSG;
  private int batchRequestSize = DEFAULT_BATCH_REQUEST_SIZE;
  private int serverPoolSize = DEFAULT_SERVER_POOL_SIZE;
  private String availableLanguagesList = DEFAULT_AVAILABLE_LANGUAGES;

  private static Logger logger = oracle.spatial.elocation.util.Logger.getLogger( WebServiceURLs.class.getName() );
  
  private WebServiceURLs()
  {
  }
  
  /**
   * Lazy creation is synchronized, so all callers share one instance.
   */
  public static synchronized WebServiceURLs getInstance()
  {
    if ( singleton == null )
    {
      singleton = new WebServiceURLs();
    }
    return singleton;
  }
  /**
   * Synchronized on the instance so two setup runs do not interleave; the layer query runs first
   * and the language query second, each regardless of whether the other succeeds.
   */
  public synchronized void setUpClientInformation()
  {
    // Get information about layers and tile layers.
    setUpAvailableLayers();

    // Get the languages offered by the router.
    setUpAvailableLanguages();
  }

  /**
   * When no mapper is available or the request fails, the response is non-XML text or null;
   * parseAndGetLayerList rejects both, so the current layer list stays in place.
   */
  private void setUpAvailableLayers()
  {
    String mapViewerResponse = null;
    MapperAgent mapperAgent = null;
    try
    {
      mapperAgent = Dispatcher.getMapper();
    }
    catch (LBSException lbsEx)
    {
      logger.error( "Could not get a valid mapper");
    }
    if (mapperAgent != null)
    {
      String mapViewerUrl = mapperAgent.getURL();
      try
      {
       // The body asks for the tile layers of the current baseMapDatasource.
       mapViewerResponse = Agent.sendRequest(mapViewerUrl,
                             mapperAgent.getProxyInformation(),
                             getListLayersRequest(this.baseMapDatasource),
                             null,
                             0,
                             true);
      }
      catch (Exception ex)
      {
       logger.error( "Error while sending request to MapViewer: " + ex.getMessage());
      }
    }
    else
    {
      mapViewerResponse = "Could not get a valid mapper!";
    }
    logger.finest( "Mapviewer response for List Tile Layers: " + mapViewerResponse);
    setMapLayerList(parseAndGetLayerList(mapViewerResponse));
  }

  private String getListLayersRequest(String baseMapDatasource)
  {
    return "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
            "<non_map_request>\n" +
            "    <list_tile_layers data_source=\"" + baseMapDatasource + "\" />\n" +
            "</non_map_request>";
  }

  /**
   * Joins the name attributes of all tile_layer elements with commas and drops the final comma, so
   * layers a and b give "a,b"; returns null on a parse error or when no layer is found.
   */
  private String parseAndGetLayerList(String xmlStr)
  {
    StringBuilder layerList = null;
    XMLDocument xmlDoc;
    try 
    {
      xmlDoc = server.parse( xmlStr );
      NodeList nl = xmlDoc.selectNodes("/non_map_response/tile_layer_list/tile_layer");
      layerList = new StringBuilder();
      for (int i = 0; i < nl.getLength(); i++)
      {
        layerList.append(((XMLElement)nl.item(i)).getAttribute("name"));
        layerList.append(",");
      }
    } 
    catch (Exception e)
    {
        logger.info("Error parsing tile layer response!");
    }

    if (layerList != null && layerList.length() != 0)
    {
      return layerList.substring(0, layerList.length() - 1);
    }
    return null;
  }
  
  /**
   * Follows the same pattern as the layer setup, for the router's language options;
   * Dispatcher.getRouter is called with null.
   */
  private void setUpAvailableLanguages()
  {
    String routerResponse = null;
    RouterAgent routerAgent = null;
    try
    {
      routerAgent = Dispatcher.getRouter(null);
    }
    catch (LBSException lbsEx)
    {
      logger.error( "Could not get a valid router");
    }
    if (routerAgent != null)
    {
      String routerUrl = routerAgent.getURL();
      try
      {
       routerResponse = Agent.sendRequest(routerUrl,
                             routerAgent.getProxyInformation(),
                             getListLanguagesRequest(),
                             null,
                             0,
                             true);
      }
      catch (Exception ex)
      {
       logger.error( "Error while sending request to Route Server: " + ex.getMessage());
      }
    }
    else
    {
      routerResponse = "Could not get a valid router!";
    }
    logger.finest( "Route Server response for List Languages: " + routerResponse);
    setAvailableLanguages(parseAndGetLanguageList(routerResponse));
  }
  
  private String getListLanguagesRequest()
  {
    return "<?xml version=\"1.0\" standalone=\"yes\"?>\n" +
           "<route_request id=\"1\" language_options=\"true\" />";
  }

  /**
   * Mirrors parseAndGetLayerList for language elements, but setAvailableLanguages keeps the names
   * in their original case, unlike map layers.
   */
  private String parseAndGetLanguageList(String xmlStr)
  {
    StringBuilder languageList = null;
    XMLDocument xmlDoc;
    try 
    {
      xmlDoc = server.parse( xmlStr );
      NodeList nl = xmlDoc.selectNodes("/route_response/Languages/language");
      languageList = new StringBuilder();
      for (int i = 0; i < nl.getLength(); i++)
      {
        languageList.append(((XMLElement)nl.item(i)).getAttribute("name"));
        languageList.append(",");
      }
    } 
    catch (Exception e)
    {
        logger.info("Error parsing languages response!");
    }

    if (languageList != null && languageList.length() != 0)
    {
      return languageList.substring(0, languageList.length() - 1);
    }
    return null;
  }

  public void reloadConfigFile( String fileName )
  {
    File xmlFile = null;
    XMLElement rootElement = null;

    readCopyrightMsg(fileName);    
    xmlFile = new File( fileName );
    rootElement = XMLUtil.parseXMLFile(xmlFile);
    if ( rootElement != null )
    {
      String serviceURL = getServiceURL( rootElement, "descendant::mapper" );
      if ( serviceURL == null )
      {
        this.mapper = DEFAULT_MAPPER;
      }
      else
      {
        // getServiceURL yields only protocol, host and port, so the fixed application path is
        // appended here.
        this.mapper = serviceURL + "/mapviewer";
      }
      serviceURL = getServiceURL( rootElement, "descendant::router" );
      if ( serviceURL == null )
      {
        this.router = DEFAULT_ROUTER;
      }
      else
      {
        this.router = serviceURL + "/routeserver/";
      }
      serviceURL = getServiceURL( rootElement, "descendant::geocoder" );
      if ( serviceURL == null )
      {
        this.geocoder = DEFAULT_GEOCODER;
      }
      else
      {
        this.geocoder = serviceURL + "/geocoder/";
      }
      XMLElement dsElement = getFirstNode(rootElement, "base_map_datasource");
      if (dsElement == null)
      {
        baseMapDatasource = DEFAULT_MAP_DATASOURCE;
      }
      else
      {
        // The value is the text of the element's first child node.
        baseMapDatasource = dsElement.getFirstChild().getNodeValue();
      }
      dsElement = getFirstNode(rootElement, "poi_datasource");
      if (dsElement == null)
      {
        poiDatasource = DEFAULT_POI_DATASOURCE;
      }
      else
      {
        poiDatasource = dsElement.getFirstChild().getNodeValue();
      }
      dsElement = getFirstNode(rootElement, "map_layer");
      if (dsElement == null)
      {
        baseMapLayer = DEFAULT_BASEMAP_LAYER;
      }
      else
      {
        // Layer names are upper-cased, matching the case that setMapLayerList stores.
        baseMapLayer = dsElement.getFirstChild().getNodeValue().toUpperCase();
      }
      // Matches the attribute on any router_cluster element; a non-numeric value logs a warning
      // and falls back to the default of 20.
      Node batchSizeNode = XMLUtil.getFirstNode(rootElement, "//router_cluster/@maxRoutesPerRequest");
      if (batchSizeNode == null)
      {
        batchRequestSize = DEFAULT_BATCH_REQUEST_SIZE;
      }
      else
      {
        try
        {
          batchRequestSize = Integer.parseInt(batchSizeNode.getTextContent());
        }
        catch(NumberFormatException ne)
        {
          logger.warn("Error parsing batch request size element.");
          batchRequestSize = DEFAULT_BATCH_REQUEST_SIZE;
        }
      }
      
      // Same lookup and fallback as the batch size, with a default of 2.
      Node serverPoolNode = XMLUtil.getFirstNode(rootElement, "//router_cluster/@serverPoolSize");
      if (serverPoolNode == null)
      {
        serverPoolSize = DEFAULT_SERVER_POOL_SIZE;
      }
      else
      {
        try
        {
          serverPoolSize = Integer.parseInt(serverPoolNode.getTextContent());
        }
        catch(NumberFormatException ne)
        {
          logger.warn("Error parsing server pool size element.");
          serverPoolSize = DEFAULT_SERVER_POOL_SIZE;
        }
      }
    }
    else
    {
      // unable to read the file, setting default urls
      this.mapper = DEFAULT_MAPPER;
      this.router = DEFAULT_ROUTER;
      this.geocoder = DEFAULT_GEOCODER;
      baseMapDatasource = DEFAULT_MAP_DATASOURCE;
      poiDatasource = DEFAULT_POI_DATASOURCE;
      baseMapLayer = DEFAULT_BASEMAP_LAYER;
      batchRequestSize = DEFAULT_BATCH_REQUEST_SIZE;
      serverPoolSize = DEFAULT_SERVER_POOL_SIZE;
    }
    return;
  }
  
  private void readCopyrightMsg(String fileName)
  {
    File file = null;
    RandomAccessFile raf = null;
    String copyrightFile = fileName.replaceAll("dispatchercfg\\.xml", "copyright\\.txt");
    try
    {
      file = new File(copyrightFile);
      raf = new RandomAccessFile(file,"r");
      byte[] b = new byte[(int)raf.length()];
      raf.read(b);
      copyrightMsg = new String(b, "UTF-8");
      raf.close();
    }
    catch (IOException ioex)
    {
      logger.error( "Error reading file: " + copyrightFile);
    }
  }
  
  private String getServiceURL( XMLElement rootElement, String xpath )
  {
    XMLElement serviceElement = null;
    String serviceURL = null;
    final String EXT_URL = "ext_url";
    final String URL = "url";

    serviceElement = getFirstNode(rootElement, xpath);
    if ( serviceElement != null )
    {
      try
      {
        serviceURL = serviceElement.getAttribute(EXT_URL);
        if ((serviceURL == null) || (serviceURL.trim().isEmpty()))
        {
          serviceURL = serviceElement.getAttribute(URL);
        }
        URL parsedURL = new URL(serviceURL);
        serviceURL = parsedURL.getProtocol() + "://" + parsedURL.getHost();
        if (parsedURL.getPort() > -1)
        {
          serviceURL = serviceURL + ":" + parsedURL.getPort();
        }
      }
      catch (MalformedURLException mue)
      {
        // A blank or malformed URL gives null, so the caller uses its default.
        logger.error( "Error getting service URL for "+ xpath);
        serviceURL = null;
      }
    }
    return serviceURL;
  }
  
  /**
   * Returns the first element the XPath selects, or null when nothing matches or the expression
   * fails to evaluate.
   */
  private XMLElement getFirstNode(XMLElement rootElement, String xpath)
  {
    XMLElement node = null;
    NodeList nl;
    try
    {
      nl = rootElement.selectNodes(xpath);
      if (nl != null && nl.getLength() > 0)
      {
        node = (XMLElement)nl.item(0);
      }
    }
    catch (XSLException xslex)
    {
      logger.error( "Error getting service URL for "+ xpath);
    }
    return node;
  }
  
  public String getMapperURL()
  {
    return this.mapper;
  }
  
  public String getRouterURL()
  {
    return this.router;
  }
  
  public String getGeocoderURL()
  {
    return this.geocoder;
  }
  
  /**
   * Loads a fixed configuration path through the shared instance.
   */
  public static void main( String[] args )
  {
    String filename = "\\working\\101210\\elocation\\web\\WEB-INF\\config\\dispatchercfg.xml";
    WebServiceURLs ws = WebServiceURLs.getInstance();
    ws.reloadConfigFile(filename);
  }

  public String getBaseMapDatasource()
  {
    return this.baseMapDatasource;
  }

  public String getPoiDatasource()
  {
    return this.poiDatasource;
  }

  public String getBaseMapLayer()
  {
    return this.baseMapLayer;
  }
  
  /**
   * Null leaves the current list unchanged; other values are stored upper-cased, so "a,b" is kept
   * as "A,B".
   */
  public void setMapLayerList(String mapLayerList)
  {
    if (mapLayerList != null)
    {
      this.mapLayerList = mapLayerList.toUpperCase();
    }
  }

  public String getMapLayerList()
  {
    // Falls back to the base map default if the list holds null.
    if (mapLayerList == null)
    {
      return DEFAULT_BASEMAP_LAYER;
    }

    return this.mapLayerList;
  }
  
  public int getBatchRequestSize()
  {
    return this.batchRequestSize;
  }

  public int getServerPoolSize()
  {
    return this.serverPoolSize;
  }

  public String getCopyrightMsg()
  {
    return this.copyrightMsg;
  }  
  
  /**
   * Null leaves the current language list unchanged.
   */
  public void setAvailableLanguages(String languageList)
  {
    if (languageList != null)
    {
      this.availableLanguagesList = languageList;
    }
  }

  public String getAvailableLanguages()
  {
    return this.availableLanguagesList;
  }
}
