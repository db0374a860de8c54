/*
 * Sends each incoming location-service request to a worker agent drawn from static pools: map,
 * route, speed-limit, traffic-speed, batch-route, geocode and yellow-page requests, plus image,
 * theme-id, FOI and FIG helpers. It also builds those pools from an XML configuration file.
 * Construction runs loadConfiguration, which creates empty pools, fills them through
 * updateFromConfigFile, starts their daemons and the route cache server, and then sets
 * validStatus; process rejects work until that flag is set. The router pool is chosen from a
 * country read from the request, geocoding a location if needed, and a separate pool holds routers
 * configured with region EU. The pools and the cache server are static, so every instance shares
 * them, and reload tears them down before building them again.
 */
package oracle.spatial.elocation.dispatcher;

import java.awt.Shape;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.elocation.cache.CachedRoute;
import oracle.spatial.elocation.cache.RouteCacheServer;
import oracle.spatial.elocation.client.WebServiceURLs;
import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.dispatcher.geocoding.ALKGeocoderAgent;
import oracle.spatial.elocation.dispatcher.geocoding.GeocoderAgent;
import oracle.spatial.elocation.dispatcher.geocoding.NokiaGeocoderAgent;
import oracle.spatial.elocation.dispatcher.geocoding.TomTomGeocoderAgent;
import oracle.spatial.elocation.dispatcher.geocoding.Waypoint;
import oracle.spatial.elocation.dispatcher.mapping.MapperAgent;
import oracle.spatial.elocation.dispatcher.routing.ALKRouterAgent;
import oracle.spatial.elocation.dispatcher.routing.LocationRouterAgent;
import oracle.spatial.elocation.dispatcher.routing.NokiaRouterAgent;
import oracle.spatial.elocation.dispatcher.routing.RouterAgent;
import oracle.spatial.elocation.dispatcher.routing.TomTomRouterAgent;
import oracle.spatial.elocation.util.IPMonitor;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GML;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class the center of the LBS server at the DataProvider tier. It dispatches
 * requests to workers such as map, routing, etc. . It also manages configuration
 * of the entire server itself.
 */
public class Dispatcher 
{
  /**
   * Static so that the static getters and the country-lookup helpers below can log too.
   */
  private static Logger log = Logger.getLogger (Dispatcher.class.getName());
  
  /**
   * Path of the XML configuration file. getConfig reads it, setConfig and updateProxyPassword
   * overwrite it, and it is passed to WebServiceURLs on every load.
   */
  private String configFile;
  /**
   * Appended to log file names, so instances created with different ids write to different files.
   */
  private int logID;

  /**
   * The pools are static fields: every Dispatcher instance and the static getters share them, and
   * each loadConfiguration replaces them with new, empty pools.
   */
  private static AgentPool mPool;    /* mapper pool */
  private static AgentPool rPool;    /* router pool */
  private static AgentPool lrPool;    /* location router pool */
  /**
   * Created only in updateFromConfigFile, when a router with region EU is found; otherwise it
   * stays null, and every use checks for null first.
   */
  private static AgentPool rPoolEU;    /* router pool for EMEA */
  private static AgentPool gPool;    /* gocoder pool */
  private static AgentPool yPool;    /* YP locator pool */
  
  /**
   * Set to true at the end of loadConfiguration and to false at the start of destroy; process
   * throws while it is false.
   */
  private boolean validStatus = false;  /* true only if this instance is ready for service */

  //*
  //* configuration for refresh and cleanup
  //*
  static int pollInterval = 60;  /* seconds */
  /**
   * Days. updateFromConfigFile resets it to 1 before reading the map_life attribute, so removing
   * that attribute brings the default back on reload.
   */
  private static int mapLife = 1;  /* days */
  private static String adminEmail = null;
  private static String smtpHost = null;
  /**
   * Created only when DispatcherConfig carries admin_email; it is package-visible, so other
   * classes in this package can reach it.
   */
  static JavaMailer mailer = null;
  
  // *
  // * configuration for reverse geocoding
  // *
  private static ArrayList reverseGCBounds = new ArrayList(); // pairs of bound shape and country code
  
  //* route id cache server
  private static RouteCacheServer cacheServer = null;
  
  /**
   * Web application root; every log file path below is built under its WEB-INF directory.
   */
  String rootPath = null;
  
  /**
   * The country table is initialized first, and the three fields are set before loadConfiguration,
   * because loading reads configFile, rootPath and logID.
   */
  public Dispatcher(String config, String rootPath, int logID) throws LBSException
  {
	// initialize the country name table 
	CountryNameTable.initialize();
	  
    this.configFile = config;
    this.rootPath = rootPath;
    this.logID = logID;
    
    // If the configuration file cannot be parsed, the constructor throws LBSException.
    loadConfiguration();
  }

  /**
   * Getters
   */
  public static MapperAgent getMapper() throws LBSException
  {
    // The static getters need a Dispatcher to have loaded the configuration first, because the
    // pool fields are null until loadConfiguration assigns them.
    return (MapperAgent) mPool.getAgent();
  }

  /**
   * Chooses the router pool by country. With an EU pool present: no country found, or US, CA, MX
   * or PR, goes to rPool; any other code, for example DE, goes to rPoolEU. Without an EU pool
   * every request goes to rPool. The country is also passed on to the pool.
   */
  public static RouterAgent getRouter(String requestXML)
    throws LBSException
  {
	// May parse the request and even send a geocode request to learn the country; it returns null
	// if the request cannot be parsed.
	String country = getCountryFromRequest(requestXML);
	// A value longer than two characters is treated as a full name or longer code and turned into
	// a two-letter code through the country name table.
	if (country != null && country.length() > 2)
		country = CountryNameTable.getCountryCode2(country);
	
	// Without an EU pool there is nothing to choose between, so the country is only passed along
	// to the main pool.
	if(rPoolEU==null)
	    return (RouterAgent) rPool.getAgent(country);

	// rPoolEU != null
	if (country==null ||
			country.equalsIgnoreCase("US") ||
			country.equalsIgnoreCase("CA") ||
			country.equalsIgnoreCase("MX") ||
			country.equalsIgnoreCase("PR"))
		return (RouterAgent) rPool.getAgent(country);
	else
		return (RouterAgent) rPoolEU.getAgent(country);
  }

  /**
   * Like getRouter, but the country comes from reverse geocoding the first location element's
   * coordinates, and there is only one location-router pool.
   */
  public static LocationRouterAgent getLocationRouter(String requestXML)
  throws LBSException
  {
	// A parse failure here propagates as LBSException instead of falling back to null as
	// getCountryFromRequest does.
	String country = getCountryFromLocationRequest(requestXML);
	if (country != null && country.length() > 2)
		country = CountryNameTable.getCountryCode2(country);
	
    return (LocationRouterAgent) lrPool.getAgent(country);
  }


  public static GeocoderAgent getGeocoder() throws LBSException
  {
    return (GeocoderAgent) gPool.getAgent();
  }
  
  public YPAgent getYP() throws LBSException
  {
    return (YPAgent) yPool.getAgent();
  }
  
  /** 
   * Returns true if this instance of dispatcher can receive requests.
   * Refer to setValidStatus().
   */
  public boolean isInValidStatus()
  {
    return validStatus;
  }
   
  /** 
   * Indicates if this instance of dispatcher can receive requests.
   */
  public void setValidStatus(boolean valid)    
  {
    this.validStatus = valid;
  }
  
  /**
   * Asks every agent pool to inspect its agents.
   */
  public void inspectAllAgents()
  {
	// All five fixed pools must exist; only the EU router pool is optional.
	mPool.inspectAllAgents();
	rPool.inspectAllAgents();
	lrPool.inspectAllAgents();
	if(rPoolEU!=null)
		rPoolEU.inspectAllAgents();
	gPool.inspectAllAgents();
	yPool.inspectAllAgents();
  }

  public void process(HttpServletResponse response, String requestXML, XMLDocument requestDoc, String callbackId, String callbackFn, int outFormat)
  throws LBSException, IOException
  {
	  // Convenience overload that always asks for route geometry.
	  process(response, requestXML, requestDoc, callbackId, callbackFn, outFormat, true);
  }
  
  /**
   * The executor that dispatch each request to the appropriate handler
   */
  public void process(HttpServletResponse response, String requestXML, XMLDocument requestDoc, String callbackId, String callbackFn, int outFormat, boolean getGeom)
    throws LBSException, IOException
  {
    // output format 0 is XML, anything else is JSON
    boolean isXML = (outFormat == server.FORMAT_XML);
    
    // Rejects requests during the window between destroy and the end of loadConfiguration, for
    // example while reload runs.
    if (! validStatus)
      throw new LBSException(LBSException.DISPATCHER, "dispatcher is in initialization or shutdown phase.");
        
    // The root element name picks the handler; the first matching test wins. Map, non-map and info
    // requests write their own output, while every other handler returns a string that
    // processResponse sends in the chosen format.
    try {
      // determine which kind of xml request it is
      if (requestDoc.selectSingleNode("/map_request") != null || requestDoc.selectSingleNode("/non_map_request") != null
          || requestDoc.selectSingleNode("/info_request") != null)
        processMapRequest(response, requestXML, requestDoc, callbackId, callbackFn);
      else if (requestDoc.selectSingleNode("/route_request") != null)
        processResponse(response, processRouteRequest(requestXML, requestDoc, isXML, getGeom), callbackId, callbackFn, isXML);
      else if (requestDoc.selectSingleNode("/speedLimitRequest") != null)
          processResponse(response, processSpeedLimitRequest(requestXML, requestDoc, isXML), callbackId, callbackFn, isXML);
      else if (requestDoc.selectSingleNode("/trafficSpeedRequest") != null)
          processResponse(response, processTrafficSpeedRequest(requestXML, requestDoc, isXML), callbackId, callbackFn, isXML);
      else if (requestDoc.selectSingleNode("/batch_route_request") != null)
        processResponse(response, processBatchRouteRequest(requestXML, requestDoc, isXML, getGeom), callbackId, callbackFn, isXML);
      else if (requestDoc.selectSingleNode("/get_batch_route_properties") != null)
        processResponse(response, processBatchRouteProperties(requestXML, isXML), callbackId, callbackFn, isXML);
      else if (requestDoc.selectSingleNode("/geocode_request") != null) {
        // JSON geocoding goes through a separate processJSON call on the agent, rather than
        // converting the XML answer afterwards as the route handlers do.
        if (isXML)
          processResponse(response, processGeocodeRequest(requestXML, requestDoc), callbackId, callbackFn, isXML);
        else
          processResponse(response, processJSONGeocodeRequest(requestXML, requestDoc), callbackId, callbackFn, isXML);
      }
      else if (requestDoc.selectSingleNode("/yp_request") != null)
        processResponse(response, processYPRequest(requestXML, requestDoc), callbackId, callbackFn, true);
      else
        throw new LBSException(LBSException.DISPATCHER, "Unknown XML request type.");
    }
    catch (XSLException excp) {
      // XPath failures while testing the root element are wrapped as a dispatcher error.
      throw new LBSException(LBSException.DISPATCHER, "Cannot traverse XML request document", excp);
    }
  }
  
  /**
   * Destructor
   */
  public void destroy()
  {
	  // stop accepting requests
	  validStatus = false;
	  
	  // kill cache server
	  if (cacheServer != null) {
		  // The cache server runs as a thread: it is marked dead, interrupted and joined, so
		  // destroy returns only after it ends. The finally block clears the field even if the
		  // join is interrupted.
		  cacheServer.markDead();
		  cacheServer.interrupt();
		  try{cacheServer.join();}catch(InterruptedException e){log.debug(e);}
		  finally{cacheServer=null;}
	  }
	  
	  // kill agent pools & management daemons
	  mPool.destroy();
	  // All fixed pools must have been created by loadConfiguration before destroy is called.
	  rPool.destroy();
	  lrPool.destroy();
	  if(rPoolEU!=null)
		  rPoolEU.destroy();
	  // Cleared so that the next load creates an EU pool only if the configuration still lists EU
	  // routers.
	  rPoolEU = null;
	  gPool.destroy();
	  yPool.destroy();
	  
	  // make sure everything has been cleaned
	  System.gc();
  }

  /**
   * Initialize routing, geocoding and mapping agents as a single re-loadable
   * pool from the config.xml.
   */
  public void loadConfiguration() throws LBSException
  {
	// Order matters: new pools, fill from file, start daemons, start cache server, mark valid,
	// then reload client URLs.
	log.info("Loading configuration file...");

    // initialize agent pools 
    mPool = new AgentPool();
    // New empty pools are created before parsing, so updateFromConfigFile never adds agents to
    // pools that destroy has already shut down.
    rPool = new AgentPool();
    lrPool = new AgentPool();
    gPool = new AgentPool();
    yPool = new AgentPool();

    // update from the configuration file
    updateFromConfigFile();

    // start server daemons for pools
    mPool.spawnDaemon();
    // Daemons start only after the pools are filled. The EU pool is missing here because
    // updateFromConfigFile starts its daemon when it creates that pool.
    gPool.spawnDaemon();
    rPool.spawnDaemon();
    lrPool.spawnDaemon();
    yPool.spawnDaemon();
    
    // start route id cache server
    cacheServer = RouteCacheServer.getInstance();
    // The route cache is needed by processFOIRequest, processFIGRequest and
    // buildRequestFromRouteId.
    log.info("Cache Server started.");
    
    // turn on valid status after initialization
    validStatus = true;
    
    // configuration reloaded 
    WebServiceURLs.getInstance().reloadConfigFile(configFile);
    
    // Runs after validStatus is set, so requests can arrive while client information is still
    // being set up.
    WebServiceURLs.getInstance().setUpClientInformation(); 
  }

  /**
   * Reads the whole configuration file in 1024-character chunks into a buffer that starts at 10240
   * characters; an IOException is logged and null is returned.
   */
  public String getConfig()
  {
  	FileReader reader = null;
  	try
  	{
  		final int bufferLen = 1024;
  		reader = new FileReader(configFile);
  		
  		StringBuffer sb = new StringBuffer(bufferLen*10);
  		int ret = 0;
  		char buf[] = new char[bufferLen];
  		while ((ret = reader.read(buf)) != -1)
  			sb.append(buf, 0, ret);
  		if (ret > 0)
  			sb.append(buf, 0, ret);
  		
  		return sb.toString();
  	}
  	catch(IOException ex)
  	{
  		log.error(ex);
  		return null;
  	}
  	finally{try{if(reader!=null) reader.close();}catch(Exception e){log.info("Error closing configuration file!");}}
  }
  
  /**
   * Overwrites the file and closes the writer, then rebuilds everything from the new file. A write
   * failure throws before reload, so the running configuration stays in place.
   */
  public void setConfig(String config)
  throws LBSException
  {
  	FileWriter writer = null;
  	try
  	{
  		writer = new FileWriter(configFile);
  		writer.write(config);
  	}
  	catch(IOException ex)
  	{
  		log.error(ex);
  		throw new LBSException(LBSException.DISPATCHER, "Unable to save configuration file", ex);
  	}
  	finally{try{if(writer!=null) writer.close();}catch(Exception e){log.info("Error setting configuration file!");}}
  	
  	// Reload parses the text just written; if the text is not valid XML, reload throws and
  	// validStatus has already been cleared by destroy.
  	reload();
  }
  
  /**
   * Reloads the configuration file: the agent pools, their daemons and the cache server are
   * built anew.
   */
  void reload() throws LBSException
  {
    // destroy clears validStatus first, so requests that arrive during the reload get the
    // "initialization or shutdown" error.
    destroy();
    rPoolEU = null;
    loadConfiguration();
  }

  /**
   * The key steps in updating configuration information for the dispatcher is shown here.
   */
  public void updateFromConfigFile() throws LBSException
  {
    // Proxy settings start as null; each specific proxy falls back to globalProxy only inside the
    // proxy_settings block below.
    Properties prop = null; 
    ProxyInformation globalProxy = null;
    ProxyInformation mapperProxy = null;
    ProxyInformation geocoderProxy = null;
    ProxyInformation routerProxy = null;
    
    // default 
    mapLife = 1;

  	// parse into a DOM
    Document doc = null;
  	FileReader reader = null;
    // Any parse failure becomes an LBSException, so a malformed file stops the whole load before
    // any pool is filled.
    try{doc = server.parse(reader = new FileReader(configFile));}
    catch(Exception ex) {throw new LBSException(LBSException.DISPATCHER, "Unable to parse configuration file", ex);}
  	finally{try{reader.close();}catch(Exception ex){log.info("Error closing configuration file!");}}

    /* log settings */
    NodeList logSettings = doc.getElementsByTagName("logging");
    // Only the first logging element is used; its log_level, log_thread_name and log_time
    // attributes are copied into Properties for Logger.readGlobalConfig.
    if (logSettings != null && logSettings.getLength() > 0)
    {
      prop = new Properties();
      XMLElement logSet = (XMLElement) logSettings.item(0);
      if (logSet.getAttribute("log_level") != null)
      {
        prop.put("log_level", logSet.getAttribute("log_level"));
        log.info("setting logging level to " + logSet.getAttribute("log_level"));
      }
      if (logSet.getAttribute("log_thread_name") != null)
      {
        prop.put("log_thread_name", logSet.getAttribute("log_thread_name"));
      }
      if (logSet.getAttribute("log_time") != null)
      {
        prop.put("log_time", logSet.getAttribute("log_time"));
      }
      
      /* create output stream for logging */
      NodeList logOutputs = doc.getElementsByTagName("log_output");
      // For each log_output element, System.out and System.err (any case) map to the console
      // streams; any other name becomes a file named WEB-INF/<name><logID> under rootPath, for
      // example name "disp.log" with logID 3 gives WEB-INF/disp.log3.
      if (logOutputs != null && logOutputs.getLength() > 0)
      {
        for (int i = 0; i < logOutputs.getLength(); i++)
        {
          PrintStream err = null;
          
          String path = null;
          String outName = ((XMLElement) logOutputs.item(i)).getAttribute("name");
          if(outName.equalsIgnoreCase("System.out"))
        	  err = System.out;
          else if(outName.equalsIgnoreCase("System.err"))
        	  err = System.err;
          else {
            // The log ID suffix keeps several dispatchers under one root from writing into the
            // same file.
            path = rootPath + File.separator + "WEB-INF" + File.separator + outName + logID;
            
            try{
            	err = new PrintStream(new FileOutputStream(path));
	        }
	        catch(Exception ex){
	          err = null;
	          log.error("could not create log output stream for " + path);
	        }
          }
          
          if (err != null){
            // Only index 0 replaces the global stream and later outputs are added to it. If the
            // first output cannot be opened, the next one is added to whatever stream was already
            // set.
            if (i == 0)
              Logger.setGlobalOutputStream(err);
            else
              Logger.addGlobalOutputStream(err);
          }
        }
      }
      else
      {
        PrintStream err = null;
        String path = null;
        // With no log_output elements the default is rootPath/WEB-INF/log/dispatcher.log<logID>;
        // the log directory must already exist, or an error is logged and output stays as it was.
        path = rootPath + File.separator + "WEB-INF" + File.separator + "log" + File.separator + "dispatcher.log" + logID;
        try{
        	err = new PrintStream(new FileOutputStream(path));
        }
        catch(Exception ex){
          err = null;
          log.error("could not create log output stream for " + path);
        }
  
        
        if (err != null)
          Logger.setGlobalOutputStream(err);
  
      }
      
      log.debug("Setting logging preferences: " + prop);
      
      // Applied after the output streams are set, so the new level and format take effect on the
      // new streams.
      Logger.readGlobalConfig(prop);
    }
    
    //
    // read and assign connection timeout vaule from configuration file
    //
    if (XMLUtil.getFirstNode((XMLElement)doc.getDocumentElement(), "//DispatcherConfig/connection_timeout") != null) {
    	// connection_timeout is given in minutes and converted to milliseconds, for example 2
    	// becomes 120000. A non-integer value is logged and leaves the previous timeout in place.
    	int timeoutValue = 0;
    	try{
    		timeoutValue = Integer.parseInt(XMLUtil.getFirstNode((XMLElement)doc.getDocumentElement(), "//DispatcherConfig/connection_timeout").getTextContent());
	    	// transform into milliseconds
	    	Agent.setTimeout(timeoutValue*60000);
    	} catch (NumberFormatException nfe){
    		log.error("Error reading timeout value from configuration file.");
    	}
    }

    //
    // read and assign proxy information from configuration file
    //
    if (XMLUtil.getFirstNode((XMLElement)doc.getDocumentElement(), "//DispatcherConfig/proxy_settings") != null) {
        // The global proxy is read from proxy_settings/proxy. The mapper, geocoder and router
        // proxies each fall back to it when their own element is missing or fails to parse;
        // without proxy_settings all four stay null.
        Node gProxy = XMLUtil.getFirstNode((XMLElement)doc.getDocumentElement(), "//DispatcherConfig/proxy_settings/proxy");
        if (gProxy != null) {
        	try{
        		globalProxy = new ProxyInformation(ProxyInformation.ProxyType.Global, (XMLElement)gProxy);
        		// When the password is held in plain text, the value from getPassword is written
        		// back as proxyPassword and the whole document is saved over configFile.
        		if (globalProxy.isPasswordInPlainText())
        			updateProxyPassword(globalProxy.getPassword(), (XMLDocument)doc, "//DispatcherConfig/proxy_settings/proxy");
        	} catch (LBSException le){
        		log.error("Error while reading proxy settings from configuration file.");
        	}
        }

        Node mProxy = XMLUtil.getFirstNode((XMLElement)doc.getDocumentElement(), "//DispatcherConfig/proxy_settings/mapper_proxy");
        if (mProxy != null) {
        	try {
        		mapperProxy = new ProxyInformation(ProxyInformation.ProxyType.Mapper, (XMLElement)mProxy);
        		if (mapperProxy.isPasswordInPlainText())
        			updateProxyPassword(mapperProxy.getPassword(), (XMLDocument)doc, "//DispatcherConfig/proxy_settings/mapper_proxy");
        	} catch (LBSException le){
        		log.error("Error while reading mapper proxy settings from configuration file.");
        	}
        }
        // The fallback also runs when a mapper_proxy element was present but threw while being
        // parsed.
        if (mapperProxy == null)
        	mapperProxy = globalProxy;

        Node gcProxy = XMLUtil.getFirstNode((XMLElement)doc.getDocumentElement(), "//DispatcherConfig/proxy_settings/geocoder_proxy");
        if (gcProxy != null) {
        	try {
        		geocoderProxy = new ProxyInformation(ProxyInformation.ProxyType.Geocoder, (XMLElement)gcProxy);
        		if (geocoderProxy.isPasswordInPlainText())
        			updateProxyPassword(geocoderProxy.getPassword(), (XMLDocument)doc, "//DispatcherConfig/proxy_settings/geocoder_proxy");
        	} catch (LBSException le){
        		log.error("Error while reading geocoder proxy settings from configuration file.");
        	}
        }
        if (geocoderProxy == null)
        	geocoderProxy = globalProxy;

        Node rProxy = XMLUtil.getFirstNode((XMLElement)doc.getDocumentElement(), "//DispatcherConfig/proxy_settings/router_proxy");
        if (rProxy != null) {
        	try {
        		routerProxy = new ProxyInformation(ProxyInformation.ProxyType.Router, (XMLElement)rProxy);
        		if (routerProxy.isPasswordInPlainText())
        			updateProxyPassword(routerProxy.getPassword(), (XMLDocument)doc, "//DispatcherConfig/proxy_settings/router_proxy");
        	} catch (LBSException le){
        		log.error("Error while reading router proxy settings from configuration file.");
        	}
        }
        if (routerProxy == null)
        	routerProxy = globalProxy;
    }
    
    /* configuration for black list refresh */
    try{
    	// Any failure while loading the IP monitor settings turns monitoring off instead of
    	// stopping the load.
    	IPMonitor.loadFromConfig((XMLDocument) doc);
    	log.finest(IPMonitor.print());
    }
    catch(Exception ex){
    	IPMonitor.setEnabled(false);
    }
    
    /* configuration for map image output */
    String pathStd = null;
    String urlStd = null;
    String imageFilePrefix = null;
    int imageLife = 0;
    // Only the first save_images_at element is read. path and url get a trailing File.separator,
    // file_prefix defaults to "omsmap", and a life value that is missing or not an integer gives
    // 0.
    NodeList outputImagesSetting = doc.getElementsByTagName("save_images_at");
    if (outputImagesSetting != null && outputImagesSetting.getLength() > 0)
    {
      Node outputImagesConfig = outputImagesSetting.item(0);
      NamedNodeMap attrMap = outputImagesConfig.getAttributes();
      Node n = attrMap.getNamedItem("path");
      if (n != null)
      {
        pathStd = n.getNodeValue();
        if (!pathStd.endsWith(File.separator))
          pathStd += File.separator;
      }
      n = attrMap.getNamedItem("url");
      if (n != null)
      {
        urlStd = n.getNodeValue();
        // File.separator is appended to the URL too, so on a platform whose separator is a
        // backslash the URL would end in a backslash.
        if (!urlStd.endsWith(File.separator))
        	urlStd += File.separator;
      }
      n = attrMap.getNamedItem("file_prefix");
      if (n != null)
      	imageFilePrefix = n.getNodeValue();
      else
      	imageFilePrefix = "omsmap";
      n = attrMap.getNamedItem("life");
      if (n != null)
        try {imageLife = Integer.parseInt(n.getNodeValue());}catch(Exception ex){imageLife = 0;}
    }
    
    /* configuration for mapper and geocoder */
    NodeList mcl = null;
    
    /* Mapper Cluster */
    log.info("Initializing mapper cluster...");
    // Only the first mapper_cluster element is used. Each mapper child whose trimmed url is
    // non-empty and not already pooled becomes a MapperAgent, so a repeated URL is skipped.
    mcl = doc.getElementsByTagName("mapper_cluster");
    if (mcl == null || mcl.getLength() == 0)
    	log.info("Mapper cluster was not found!");
    else {
    	mcl = ((XMLElement)doc.getElementsByTagName("mapper_cluster").item(0)).getChildrenByTagName("mapper");
    	for(int i=0; i<mcl.getLength(); i++){
    		XMLElement mserver = (XMLElement)mcl.item(i);
    		String murl = null;
    		String mcountries = null;
    		String mappid = null;
    		String mtoken = null;
    		/*****************
     	 	 * Add mapper url
    		 *****************/
    		MapperAgent m = null;
    		try{
    			murl = mserver.getAttribute("url").trim();
    			mcountries = mserver.getAttribute("supportedCountries");
    			String provider = mserver.getAttribute("provider");
    			mappid = mserver.getAttribute("appId");
    			mtoken = mserver.getAttribute("token");
    			if(murl!=null && murl.length()>0 && !mPool.agentExists(murl)){
    				m = new MapperAgent(murl, mcountries, mappid, mtoken, mapperProxy);
    				mPool.addAgent(m);
    			}
    		}catch(Exception ex){mPool.removeAgent(m);}
    	}
    }
    
    /* Geocoder Cluster */
    log.info("Initializing geocoder cluster...");
    mcl = doc.getElementsByTagName("geocoder_cluster");
    if (mcl == null || mcl.getLength() == 0)
	  log.info("Geocoder cluster was not found!");
    else {
    	// Only the first geocoder_cluster is used; its geocoder children build agents and its
    	// reverse_geocoder_bounds child fills the static bounds list.
    	XMLElement geocoderCluster = (XMLElement)doc.getElementsByTagName("geocoder_cluster").item(0);
    	mcl = geocoderCluster.getChildrenByTagName("geocoder");
    	for(int i=0; i<mcl.getLength(); i++){
    		XMLElement mserver = (XMLElement)mcl.item(i);
    		GeocoderAgent m = null;
    		String murl = mserver.getAttribute("url").trim();
    		String mcountries = mserver.getAttribute("supportedCountries");
    		String provider = mserver.getAttribute("provider");
    		String mappid = mserver.getAttribute("appId");
    		String mtoken = mserver.getAttribute("token");
    		
    		String url = murl;
    		// For this provider the duplicate check uses the URL produced by that agent class's
    		// getURL, while the constructor still receives the raw URL.
    		if(provider!=null && provider.equalsIgnoreCase("Nokia"))
    			url = NokiaGeocoderAgent.getURL(murl);
    		if(url!=null && url.length()>0 && !gPool.agentExists(url)){
    			try{
    				// The provider attribute, compared without case, picks the agent subclass; a
    				// missing or unrecognized provider gets the base GeocoderAgent. One branch
    				// reads key and reverseGeocodeURL instead of appId and token.
    				if(provider!=null && provider.equalsIgnoreCase("Nokia"))
    					m = new NokiaGeocoderAgent(murl, mcountries, mappid, mtoken, geocoderProxy);
    				else if(provider!=null && provider.equalsIgnoreCase("TomTom")) {
    					String mkey = mserver.getAttribute("key");
    					String geocodeURL = mserver.getAttribute("reverseGeocodeURL");
    					m = new TomTomGeocoderAgent(murl, mcountries, mkey, geocodeURL, geocoderProxy);
    				}else if(provider!=null && provider.equalsIgnoreCase("ALK"))
            			m = new ALKGeocoderAgent(murl, mcountries, mappid, mtoken, geocoderProxy);
    				else
    					m = new GeocoderAgent(murl, mcountries, mappid, mtoken, geocoderProxy);
    				gPool.addAgent(m);
    			}catch(Exception ex){gPool.removeAgent(m);}
    		}
    	}
    
    	// Add reverse geocoder bounds 
    	NodeList rbList = geocoderCluster.getChildrenByTagName("reverse_geocoder_bounds");
    	// Only the first reverse_geocoder_bounds element is read; each bound child adds one shape
    	// and country pair to reverseGCBounds.
    	if(rbList !=null && rbList.getLength()>0) {
    		NodeList boundList = ((XMLElement)rbList.item(0)).getChildrenByTagName("bound");
    		if(boundList!=null && boundList.getLength()>0) {
    			for(int i=0; i<boundList.getLength(); i++)
    				addReverseGeocoderBound((XMLElement)boundList.item(i));
    		}
    	}
    }
    
    /* Router Cluster */
    log.info("Initializing router cluster...");
    // Router URLs are checked against both the main pool and the EU pool, so one URL cannot land
    // in both pools.
    mcl = doc.getElementsByTagName("router_cluster");
    if (mcl == null || mcl.getLength() == 0)
      	log.info("Router cluster was not found!");
    else {
    	mcl = ((XMLElement)doc.getElementsByTagName("router_cluster").item(0)).getChildrenByTagName("router");
    	for(int i=0; i<mcl.getLength(); i++){
    		XMLElement mserver = (XMLElement)mcl.item(i);
    		RouterAgent r = null;
    		String murl = mserver.getAttribute("url").trim();
    		String region = mserver.getAttribute("region");
    		String mcountries = mserver.getAttribute("supportedCountries");
    		String provider = mserver.getAttribute("provider");
    		String mappid = mserver.getAttribute("appId");
    		String mtoken = mserver.getAttribute("token");
    		
    		String url = murl;
    		if(provider!=null && provider.equalsIgnoreCase("Nokia"))
    			url = NokiaRouterAgent.getURL(murl);
    		try{
    			// url is the derived URL for one provider value and the raw URL otherwise, the
    			// same rule as for geocoders.
    			if(url!=null && url.length()>0 && !rPool.agentExists(url) && (rPoolEU==null || !rPoolEU.agentExists(url))){
    				if(provider!=null && provider.equalsIgnoreCase("Nokia"))
    					r = new NokiaRouterAgent(murl, mcountries, mappid, mtoken, routerProxy);
    				else if(provider!=null && provider.equalsIgnoreCase("TomTom")) {
    					String key = mserver.getAttribute("key");
    					r = new TomTomRouterAgent(murl, mcountries, key, mtoken, routerProxy);
    				}else if(provider!=null && provider.equalsIgnoreCase("ALK"))
            			r = new ALKRouterAgent(murl, mcountries, mappid, mtoken, routerProxy);
    				else
    			    	r = new RouterAgent(murl, mcountries, mappid, mtoken, routerProxy);
    				
    				// Region "EU", compared without case, sends the agent to the EU pool. That
    				// pool is created with its daemon on the first such router, because
    				// loadConfiguration does not create it.
    				if ("EU".equalsIgnoreCase(region))
    				{
    					if(rPoolEU==null){
    						rPoolEU = new AgentPool();
    					    rPoolEU.spawnDaemon();
    					}
    					
    					rPoolEU.addAgent(r);
    				}
    				else
    					rPool.addAgent(r);
    			}
    		}catch(Exception ex){
    			log.error(ex);
    			// The removal goes to the main pool even when the failing router was meant for the
    			// EU pool.
    			rPool.removeAgent(r);}
    	}
    }
    
    /* Location Router Cluster */
    log.info("Initializing location router cluster...");
    // Location routers take the router proxy and are built from the first location_router_cluster
    // only; the provider attribute does not change the agent class.
    mcl = doc.getElementsByTagName("location_router_cluster");
    if (mcl == null || mcl.getLength() == 0)
      	log.info("Location Router cluster was not found!");
    else {
    	mcl = ((XMLElement)doc.getElementsByTagName("location_router_cluster").item(0)).getChildrenByTagName("location_router");
    	for(int i=0; i<mcl.getLength(); i++){
    		XMLElement mserver = (XMLElement)mcl.item(i);
    		LocationRouterAgent r = null;
    		String murl = null;
    		String mcountries = null;
    		String mappid = null;
    		String mtoken = null;
    		
        	try{
        		murl = mserver.getAttribute("url").trim();
        		mcountries = mserver.getAttribute("supportedCountries");
        		String provider = mserver.getAttribute("provider");
        		mappid = mserver.getAttribute("appId");
        		mtoken = mserver.getAttribute("token");
        		if(murl!=null && murl.length()>0 && !lrPool.agentExists(murl)){
        			r = new LocationRouterAgent(murl, mcountries, mappid, mtoken, routerProxy);
        			lrPool.addAgent(r);
        		}
        	}catch(Exception ex){lrPool.removeAgent(r);}
    	}
    }

    /* YP clusters */
    log.info("Initializing yp cluster...");
    // A missing yp_cluster is skipped without a log line; yellow-page agents use the global proxy,
    // which is null without proxy_settings.
    mcl = doc.getElementsByTagName("yp_cluster");
    if (mcl != null && mcl.getLength() > 0)
    {
    	mcl = ((XMLElement)doc.getElementsByTagName("yp_cluster").item(0)).getChildrenByTagName("yp");
    	for(int i=0; i<mcl.getLength(); i++){
    		XMLElement mserver = (XMLElement)mcl.item(i);
    		YPAgent m = null;
    		String murl = mserver.getAttribute("url").trim();
    		String mcountries = mserver.getAttribute("supportedCountries");
    		String provider = mserver.getAttribute("provider");
    		String mappid = mserver.getAttribute("appId");
    		String mtoken = mserver.getAttribute("token");
    		if(murl!=null && murl.length()>0 && !yPool.agentExists(murl)){
    			try{
    				m = new YPAgent(murl, mcountries, mappid, mtoken, globalProxy);
    				yPool.addAgent(m);
    			}catch(Exception ex){
    				log.error(ex);
    				yPool.removeAgent(m);}
    		}
    	}
    }
    
    // print all agents being found
    log.info("##mapper:"+mPool.size()+", #geocoder:"+gPool.size()+", #router:"+rPool.size()+", #location router:"+lrPool.size()+", #yp:"+yPool.size());
    
    /* dispatcher settings: polling, map life, emergency mail */
    XMLElement e = (XMLElement)doc.getElementsByTagName("DispatcherConfig").item(0);
    // Reads poll_interval (seconds), map_life (days; zero or less means images are kept) and
    // admin_email with smtp_host. They share one try block, so a bad poll_interval also skips
    // map_life and the mail settings.
    if (e != null)
    {
      try 
      {
        /* polling interval */
        NamedNodeMap attrMap = e.getAttributes();
        Node n = attrMap.getNamedItem("poll_interval");
        if (n != null)
        {
          pollInterval = Integer.parseInt(n.getNodeValue());
          log.info("Dispatcher polls components every " + pollInterval + " seconds.");
        }
        
        /* map life */
        n = attrMap.getNamedItem("map_life");
        if (n != null)
        {
          mapLife = Integer.parseInt(n.getNodeValue());
          if (mapLife > 0)
            log.info("Generated map images will be deleted after " + mapLife + " days.");
          else
            log.info("Generated map images will not be deleted.");
        }
        
        /* administrator email address */
        n = attrMap.getNamedItem("admin_email");
        if (n != null)
        {
          adminEmail = n.getNodeValue();
          // smtp_host is required once admin_email is present; without it the lookup throws, and
          // the catch below logs invalid attributes.
          smtpHost = attrMap.getNamedItem("smtp_host").getNodeValue();
          mailer = new JavaMailer("noreply@dispatcher.example", adminEmail, smtpHost);
          log.info("Dispatcher will send emergency email to " + adminEmail + " through " + smtpHost);
        }
      }
      catch (Exception excp){
        log.info("invalid <DispatcherConfig> attributes");
      }
    }
  }
  
  /**
   * Sets the attribute on the in-memory configuration document and prints the whole document over
   * configFile. Write errors are only logged, so the load goes on either way.
   */
  private void updateProxyPassword(String password, XMLDocument doc, String xPath){
	  XMLElement element = (XMLElement)XMLUtil.getFirstNode((XMLElement)doc.getDocumentElement(), xPath);
	  
	  element.setAttribute("proxyPassword", password);
	  
	  FileWriter writer = null;
	  try{
		  writer = new FileWriter(configFile);
		  PrintWriter p = new PrintWriter(writer);
		  doc.print(p);
	  }catch(IOException ioe){
		  log.error("Error writing configuration file");
	  }finally{
		  try{if(writer!=null) writer.close(); }
		  catch(Exception e){log.finest("Error closing file writer...");}
	  }
  }
  
  /**
   * Returns status information for each component.
   */
  public String getComponentsStatus()
  {
    // The dispatcher line comes first, then each agent's status in pool order: mapper, router, EU
    // router, location router, geocoder, yellow pages.
    StringBuffer sb = new StringBuffer (4096);
    
    sb.append(getDispatcherStatus());
    for(int i=0; i<mPool.size(); i++)
      sb.append(mPool.getAgent(i).getServerStatus());
    for(int i=0; i<rPool.size(); i++)
      sb.append(rPool.getAgent(i).getServerStatus());
    for(int i=0; rPoolEU!=null && i<rPoolEU.size(); i++)
      sb.append(rPoolEU.getAgent(i).getServerStatus());
    for(int i=0; i<lrPool.size(); i++)
      sb.append(lrPool.getAgent(i).getServerStatus());
    for(int i=0; i<gPool.size(); i++)
      sb.append(gPool.getAgent(i).getServerStatus());
    for(int i=0; i<yPool.size(); i++)
        sb.append(yPool.getAgent(i).getServerStatus());

    return sb.toString();
  }
  
  /**
   * Generates the status string for the dispatcher itself
   */
  public String getDispatcherStatus()
  {
    // With pollInterval 60, mapLife 1 and no mail settings the result is: <status
    // name="dispatcher"  poll_interval="60s" map_life="1days" admin_mail="null" smtp_host="null"
    // /> followed by a newline.
    StringBuffer buf = new StringBuffer(512);
    buf.append("<status name=\"dispatcher\" ");
    buf.append(" poll_interval=\"" + pollInterval + "s\" map_life=\"" + mapLife + "days\" admin_mail=\"" + adminEmail + "\" smtp_host=\"" + smtpHost + "\"");
    buf.append(" /> \n");
    return buf.toString();
  }

  public void processMapRequest(HttpServletResponse response, String requestXML, XMLDocument requestDoc, String callbackId, String callbackFn)
    throws LBSException, IOException
  {
    // A mapper is taken from the pool before the request type is checked, so both branches use the
    // same agent.
    MapperAgent mapper = getMapper();      /* one mapper from the cluster */
    
    try {
		//* non-map and info requests get a text response; map requests are answered by the mapper directly
		if(requestDoc.selectSingleNode("/non_map_request")!=null || requestDoc.selectSingleNode("/info_request")!=null)
		{
			// Non-map and info answers come back as a string and are always sent as XML, whatever
			// output format the client asked for.
			String buffer = mapper.process(requestXML);
			
			processResponse(response, buffer.toString(), callbackId, callbackFn, true); // Map/Info request default to XML output
		}
		else
		{
			// For map requests the mapper writes the image straight into the HTTP response.
			mapper.process(response, requestDoc, requestXML); /* ask mapper to create the image */
		}
    }
    catch(XSLException e){throw new LBSException("error processing map request in Dispatcher", e);}
  }

  public String processGeocodeRequest(String requestXML, XMLDocument requestDoc)
  throws LBSException
  {
    GeocoderAgent geocoder = getGeocoder();
    if (geocoder == null)
      throw new LBSException(LBSException.DISPATCHER, "cannot find geocoder");
    
    // Missing country attributes on input locations are first filled in from the configured
    // reverse-geocoder bounds, then the request goes to the agent.
    return geocoder.process(setCountryForReversedGCReq(requestDoc, requestXML));
  }
  
  public String processJSONGeocodeRequest(String requestXML, XMLDocument requestDoc)
  throws LBSException
  {
    GeocoderAgent geocoder = getGeocoder();
    if (geocoder == null)
      throw new LBSException(LBSException.DISPATCHER, "cannot find geocoder");
    
    return geocoder.processJSON(setCountryForReversedGCReq(requestDoc, requestXML));
  }

  public String processRouteRequest(String requestXML, XMLDocument requestDoc, boolean isXML, boolean getGeom)
  throws LBSException
  {
    // The router comes from the country-based choice; the router returns XML, and for JSON output
    // that XML is parsed and converted by the same router.
    RouterAgent router = getRouter(requestXML);
    String response = router.process(requestDoc, getGeom, requestXML);
    if (! isXML) {
      XMLElement responseDoc = XMLUtil.parseXMLStr(response);
      response = router.processJSON(responseDoc);
    }
    return response;
  }

  public String processSpeedLimitRequest(String requestXML, XMLDocument requestDoc, boolean isXML)
  throws LBSException
  {
    LocationRouterAgent router = getLocationRouter(requestXML);
    // The location router answers in XML; the JSON form is produced by parsing that answer and
    // converting it.
    String response = router.process(requestXML);
    if (! isXML) {
      XMLElement responseDoc = XMLUtil.parseXMLStr(response);
      response = router.processSpeedLimitJSON(responseDoc);
    }
    return response;
  }

  public String processTrafficSpeedRequest(String requestXML, XMLDocument requestDoc, boolean isXML)
  throws LBSException
  {
    LocationRouterAgent router = getLocationRouter(requestXML);
    String response = router.process(requestXML);
    if (! isXML) {
      XMLElement responseDoc = XMLUtil.parseXMLStr(response);
      response = router.processTrafficSpeedJSON(responseDoc);
    }
    return response;
  }

  public String processBatchRouteRequest(String requestXML, XMLDocument requestDoc, boolean isXML, boolean getGeom)
  throws LBSException
  {
    // Counts route_request elements anywhere in the batch; for example, with a limit of 50, a
    // batch of 51 throws a ROUTER error before any router is contacted.
    if(XMLUtil.getAllNodes(requestDoc, "//route_request").getLength()>WebServiceURLs.getInstance().getBatchRequestSize())
      throw new LBSException(LBSException.ROUTER, "Batch route requests should not exceed the maximum routes allowed ("+WebServiceURLs.getInstance().getBatchRequestSize()+")");
    // The router is chosen from the whole batch text, so the country comes from the first country
    // attribute or first input_location in the batch.
    RouterAgent router = getRouter(requestXML);
    String response = router.process(requestXML, getGeom);
    if (! isXML) {
      XMLElement responseDoc = XMLUtil.parseXMLStr(response);
      response = router.processJSON(responseDoc);
    }
    log.finest("Response to route: " + response);
    return response;
  }
  
  public String processBatchRouteProperties(String requestXML, boolean isXML) {
	  // The request text is parsed again into an XMLElement, then answered in the requested
	  // format.
	  XMLElement requestDoc = XMLUtil.parseXMLStr(requestXML);
	  String response = "";
	  if (isXML)
		  response = processBatchRouteProperties(requestDoc);
	  else
		  response = processJSONBatchRouteProperties(requestDoc);
	  
	  return response;
	}

  
  /**
   * For each property element, a known name gives a property element with that name as an
   * attribute holding its configured value, for example maxBatchRequestSizeAllowed="50". Any other
   * text becomes the attribute name with the value "Invalid property name!". No property elements
   * gives one errorMessage entry.
   */
  public String processBatchRouteProperties(XMLElement requestDoc) {
	  NodeList nodes = XMLUtil.getAllNodes(requestDoc, "/get_batch_route_properties/property");  
	  Document resDoc = XMLUtil.createNewDocument("batch_route_properties");  
	  Element resDocEle = resDoc.getDocumentElement();
	  if (nodes != null && nodes.getLength()>0) {
		for (int i=0; i<nodes.getLength(); i++){
			Node node = nodes.item(i);
			XMLElement property = (XMLElement)node;
			
			if ("maxBatchRequestSizeAllowed".equals(property.getTextContent())) {
				Element newNode = resDoc.createElement("property");
				XMLUtil.addAttribute(newNode, "maxBatchRequestSizeAllowed", String.valueOf(WebServiceURLs.getInstance().getBatchRequestSize()));
				resDocEle.appendChild(newNode);
			} else if ("serverPoolSize".equals(property.getTextContent())) {
				Element newNode = resDoc.createElement("property");
				XMLUtil.addAttribute(newNode, "serverPoolSize", String.valueOf(WebServiceURLs.getInstance().getServerPoolSize()));
				resDocEle.appendChild(newNode);
			} else {
				Element newNode = resDoc.createElement("property");
				XMLUtil.addAttribute(newNode, property.getTextContent(), "Invalid property name!");
				resDocEle.appendChild(newNode);
			}
		}
	  } else {
		  Element node = resDoc.createElement("property");
		  XMLUtil.addAttribute(node, "errorMessage", "Empty request!");
		  resDocEle.appendChild(node);
	  }
	  
	  return XMLUtil.getStringFromElement(resDocEle);
  }

  /**
   * Builds JSON-like text with unquoted keys, for example
   * {maxBatchRequestSizeAllowed:50,serverPoolSize:4}; a comma goes before every entry after the
   * first.
   */
  private String processJSONBatchRouteProperties(XMLElement requestDoc) {
	  StringBuffer sb = new StringBuffer();
	  sb.append("{");
	  
	  NodeList nodes = XMLUtil.getAllNodes(requestDoc, "/get_batch_route_properties/property");  
	  if (nodes != null && nodes.getLength()>0) {
		  for (int i=0; i<nodes.getLength(); i++){
			  if(i>0)
				  sb.append(",");
			  Node node = nodes.item(i);
			  XMLElement property = (XMLElement)node;
			  if ("maxBatchRequestSizeAllowed".equals(property.getTextContent())) {
				  sb.append("maxBatchRequestSizeAllowed:"+WebServiceURLs.getInstance().getBatchRequestSize());
			  } else if ("serverPoolSize".equals(property.getTextContent())) {
				  sb.append("serverPoolSize:"+WebServiceURLs.getInstance().getServerPoolSize());
			  } else {
				  sb.append(property.getTextContent()+":"+"\"Invalid property name!\"");
			  }
		  }
	  } else {
		  sb.append("errorMessage:\"Empty request!\"");
	  }
	  
	  sb.append("}");
	  return sb.toString();  
  }

  
  /**
   * Generates a map image from a free form search string.
   * <p>
   * Sample input/output<p>
   * Input:  123 sample st, anytown, il, 60000<p>
   * Output: image file
   */
  public void processGeocodeImageRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
	  // q is sanitized before use; a null or empty result is reported as an error to the client
	  // and nothing else runs.
	  String addr = DataValidator.sanitize(request.getParameter("q"), true);//avoid xss
		
		if(addr==null || addr.isEmpty()) {
			server.reportError(response, "Mandatory q parameter is missing.",request.getParameter("callback_id"),request.getParameter("callback"),null);
			return;
		}
		
		String res = null;
		try {
			// Flow: waypoint from the address, geocode it, copy the matched fields into the
			// waypoint, then the mapper writes the image. res is the raw geocode reply used as
			// error detail, and is still null if geocoding itself failed.
			Waypoint w = new Waypoint(addr.trim());
			res = getGeocoder().process(w.getGeocodeRequest());
			
			// get data from geocode request to set data in waypoint
			setWaypointValuesFromGeocodedAddress(w, res);

			// getting map from mapviewer
			getMapper().processImageRequest(w, request, response);
		} catch (LBSException e) {
			server.reportError(response, "Error generating image file!",request.getParameter("callback_id"), request.getParameter("callback"), res);
		}
  }
  
  /**
   * Match codes 1 through 4 are accepted; anything else, including a match_code that is missing or
   * not an integer, ends in the catch below. There it becomes an LBSException whose message is the
   * raw geocode response.
   */
  public void setWaypointValuesFromGeocodedAddress(Waypoint w, String geocodeResponse) throws LBSException 
  {
		Document dom = server.parse(geocodeResponse);
		XMLElement geocodeElement = (XMLElement) dom.getDocumentElement();
		try {
			int matchCode = Integer.parseInt(XMLUtil.getFirstNode(geocodeElement, "//@match_code").getTextContent());
			if(matchCode == 1 || matchCode == 2 || matchCode == 3 || matchCode == 4) {
				Node streetAttribute = XMLUtil.getFirstNode(geocodeElement, "//@street");
				if (streetAttribute != null)
					w.setStreet(streetAttribute.getTextContent());
				
				// City fallback order: municipality, then builtup_area, then settlement. The first
				// two are skipped when empty; settlement is used even if empty.
				Node cityAttribute = XMLUtil.getFirstNode(geocodeElement, "//@municipality");
				if (cityAttribute != null && !cityAttribute.getTextContent().isEmpty())
					w.setCity(cityAttribute.getTextContent());
				else {
					cityAttribute = XMLUtil.getFirstNode(geocodeElement, "//@builtup_area");
					if (cityAttribute != null && !cityAttribute.getTextContent().isEmpty())
						w.setCity(cityAttribute.getTextContent());
					else {
						cityAttribute = XMLUtil.getFirstNode(geocodeElement, "//@settlement");
						if (cityAttribute != null)
							w.setCity(cityAttribute.getTextContent());
					}
				}
				
				Node stateAttribute = XMLUtil.getFirstNode(geocodeElement, "//@order1_area");
				if (stateAttribute != null)
					w.setState(stateAttribute.getTextContent());

				Node zipAttribute = XMLUtil.getFirstNode(geocodeElement, "//@postal_code");
				if (zipAttribute != null)
					w.setZip(zipAttribute.getTextContent());
				
				Node countryAttribute = XMLUtil.getFirstNode(geocodeElement, "//@country");
				if (countryAttribute != null)
					w.setCountry(countryAttribute.getTextContent());
				
				// Latitude and longitude are required; if they are missing the call throws inside
				// the try and is wrapped like a failed match.
				w.setLatitude(XMLUtil.getFirstNode(geocodeElement, "//@latitude").getTextContent());
				w.setLongitude(XMLUtil.getFirstNode(geocodeElement, "//@longitude").getTextContent());
			} else {
				throw new Exception ("Could not find an exact match for input address.");
			}
		} catch(Exception e) {
			log.error("Error while geocoding address: " + w.toString());
			throw new LBSException(geocodeResponse, e);
		}
	}
  
  /**
   * This function generate a theme JSON id for a theme that will be used as an input in subsequent requests.
   * @param request
   * @param response
   * @throws IOException
   */
  public void processThemeIdRequest(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
	  String cbid = request.getParameter("callback_id");
	  String fn = request.getParameter("callback");
	  
	  // Sends only request=getthemeid. SSL is used when the ssl_image parameter is true or the
	  // incoming request is secure, and the reply is sent as JSON.
	  String response2send = sendRequestToMapViewer("&request=getthemeid", 
			  Boolean.parseBoolean(request.getParameter("ssl_image")) || request.isSecure());
	  processResponse(response, response2send, cbid, fn, false);
  }
  
  /**
   * This function implements the Feature on Image feature.
   * @param request
   * @param response
   * @throws IOException
   */
  public void processFOIRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
	  String inputTheme = request.getParameter("theme");
	  String bbox = request.getParameter("bbox");
	  String width = request.getParameter("width");
	  String theme = "";
	  // A theme containing "|" is treated as XML whose coordinates elements hold route geometry
	  // ids (fields joined by "|"). Each id is replaced by simplified coordinates for the bbox and
	  // width; any other theme is passed on unchanged.
	  if (inputTheme.indexOf("|") > -1) { 
		  try {
			  XMLDocument dom = server.parse(inputTheme);
			  NodeList nl = dom.selectNodes("descendant::coordinates");
			  // foi can send in a theme with coordinates taken from multiple geometries
			  for (int i = 0; i < nl.getLength(); i++) { 
				  XMLElement geoFile = (XMLElement)nl.item(i);
				  String id = geoFile.getFirstChild().getNodeValue();
				  //retrieve geometry from cache based on id sent in
				  log.finest("Retrieving route URL for geometryId:" + id);
				  // A cache miss rebuilds the route from the fields inside the id itself. If the
				  // cache still has no entry, the call below throws and the error is reported to
				  // the client.
				  CachedRoute cr = cacheServer.getRouteGeometry(id);
				  if (cr == null) {
					  cr = buildRequestFromRouteId(id);
				  }
				  String routeGeometry = cr.getCoordinatesAsString();
				  // generate simplified geometry along with the width to be applied when filtering
				  String geometry = RouterAgent.getSimplifiedCoords(routeGeometry, bbox, width);
				  geoFile.getFirstChild().setNodeValue(geometry);
			  }
			  theme = RouterAgent.toXMLString(dom);
		  } catch(Exception e) {
			  server.reportError(response, "Error retrieving route geometry",request.getParameter("callback_id"),request.getParameter("callback"),inputTheme);
			  return;
		  }
	  } else {
		  theme = inputTheme;
	  }
	  
	  String response2send = sendFOIRequest(request, theme);
	  processResponse(response, response2send, request.getParameter("callback_id"), request.getParameter("callback"), false);	  
  }
  
  /**
   * This function handles a FIG request for a cached route geometry.
   * @param request
   * @param response
   * @throws IOException
   */
  public void processFIGRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
	  // The geometry id is the text between the first '{' and the next '}'. Text before the '{' is
	  // kept as the style, and anything after the '}' is dropped.
	  String figStyle = request.getParameter("figstyle");
	  int start = figStyle.indexOf("{");
	  String end = "}";
	  String id = figStyle.substring(start+1, figStyle.indexOf(end,start+1));
	  
	  // A trailing ssl_image flag plus one separator character, 10 characters in all, is stripped;
	  // for example "R1_ssl_image" becomes "R1".
	  boolean sslImage = id.indexOf("ssl_image") > -1;
	  if (sslImage) {
		  // strip the trailing ssl_image flag from the id
		  id = id.substring(0,id.length()-10);
	  }
	  
	  String restOfFig = figStyle.substring(0,start);
	  
	  String points = null;
	  try {
		  //retrieve geom from cache
		  CachedRoute cr = cacheServer.getRouteGeometry(id);
		  if (cr == null) {
			  cr = buildRequestFromRouteId(id);
		  }
		  points = cr.getCoordinatesAsString();
	  } catch (Exception e) {
		  server.reportError(response, "Error retrieving route geometry",request.getParameter("callback_id"),request.getParameter("callback"),id);
		  return;
	  }
	  
	  String response2send = sendFIGRequest(request, restOfFig, points, sslImage);
	  processResponse(response, response2send, request.getParameter("callback_id"), request.getParameter("callback"), false);	  
  }
  
  /**
   * Rebuilds a route request from a "|"-separated id: [0] route preference, [1] road preference,
   * then location fields. If field 4 is L or R, each location takes three fields (edge id,
   * percent, side); otherwise it takes two (latitude, longitude).
   */
  private CachedRoute buildRequestFromRouteId(String id) throws LBSException {
			  
	    log.finest("No cache information for route has been found. Building route request for geometryId: " + id);
	    String[] objects = id.split("\\|");
	    // count skips the two preference fields; countN numbers the locations from 1.
	    int count = 2;
	    int countN = 1;
    	StringBuffer sb = new StringBuffer();
	    if("L".equals(objects[4]) || "R".equals(objects[4])) {
	    	// pre-geocoded locations: edge id, percent and side per location
	    	int geoCount = (objects.length-2)/3;
	      sb.append(
  	  "<?xml version=\"1.0\" standalone=\"yes\"?>"+
  	  "<route_request id=\"65536\" "+
  	  " route_preference=\""+objects[0]+"\" "+
  	  " road_preference=\""+objects[1]+"\" "+
  	  " return_driving_directions=\"false\" "+
  	  " distance_unit=\""+"mile"+"\" "+
  	  " time_unit=\""+"minute"+"\" "+
  	  " return_route_geometry=\"true\" "+
  	  " return_subroute_geometry=\"true\" "+
  	  " pre_geocoded_locations=\"true\"> ");
	      sb.append("<start_location><pre_geocoded_location id=\""+countN++ +"\"><edge_id>"+objects[count++]+"</edge_id><percent>"+objects[count++]+"</percent><side>"+objects[count++]+"</side></pre_geocoded_location></start_location>");
	      // With geoCount 3 the start takes id 1, the loop adds one middle location with id 2, and
	      // the end takes id 3; geoCount below 2 still emits both start and end.
	      while (countN < geoCount) { 
	    	  sb.append("<location><pre_geocoded_location id=\""+countN++ +"\"><edge_id>"+objects[count++]+"</edge_id><percent>"+objects[count++]+"</percent><side>"+objects[count++]+"</side></pre_geocoded_location></location>");
	      }
	      sb.append("<end_location><pre_geocoded_location id=\""+countN++ +"\"><edge_id>"+objects[count++]+"</edge_id><percent>"+objects[count++]+"</percent><side>"+objects[count++]+"</side></pre_geocoded_location></end_location>");
	      sb.append("</route_request>");
	    } else {
	    	// input locations: latitude and longitude per location
	    	int geoCount = (objects.length - 2)/2;
		    sb.append(
	    	  "<?xml version=\"1.0\" standalone=\"yes\"?>"+
	    	  "<route_request id=\"43046721\" "+
	    	  " route_preference=\""+objects[0]+"\" "+
	    	  " road_preference=\""+objects[1]+"\" "+
	    	  " return_driving_directions=\"false\" "+
	    	  " distance_unit=\""+"mile"+"\" "+
	    	  " time_unit=\""+"minute"+"\" "+
	    	  " return_route_geometry=\"true\" "+
	    	  " return_subroute_geometry=\"true\"> "
	    	  );
	        sb.append("<start_location><input_location id=\""+countN++ +"\" latitude=\""+objects[count++]+"\" longitude=\""+objects[count++]+"\" /></start_location>");
	        while (countN < geoCount) {
	        	sb.append("<location><input_location id=\""+countN++ +"\" latitude=\""+objects[count++]+"\" longitude=\""+objects[count++]+"\" /></location>");
	        }
	        sb.append("<end_location><input_location id=\""+countN++ +"\" latitude=\""+objects[count++]+"\" longitude=\""+objects[count++]+"\" /></end_location>");
	        sb.append("</route_request>");
	    }
	    XMLDocument doc = server.parse(sb.toString());
	    // The routing response is discarded; the method relies on routing to fill the cache and
	    // returns what the cache holds for the id afterwards, which may be null.
	    this.processRouteRequest(sb.toString(), doc, true, false);
	    
	    return cacheServer.getRouteGeometry(id);
  }
  
  /**
   * This function performs the GET request with an updated parameter on the FOI feature.
   * @param request
   * @param theme
   * @return
   */
  private synchronized String sendFOIRequest(HttpServletRequest request, String theme) {
	  // Forwards every request parameter except theme, URL-encoded as UTF-8, and then adds the
	  // substituted theme. An encoding failure is logged and whatever was built so far is sent.
	  boolean sslImage = Boolean.parseBoolean(request.getParameter("ssl_image")) || request.isSecure();
	  StringBuffer vParams = new StringBuffer();
	  Enumeration en = request.getParameterNames();
	  String id;
	  try {
		while(en.hasMoreElements()) {
			  id = (String) en.nextElement();
			  if (!id.equals("theme")) {
				  vParams.append("&").append(id).append("=").append(URLEncoder.encode(request.getParameter(id), "UTF-8"));
			  }
		  }
		  vParams.append("&").append("theme").append("=").append(URLEncoder.encode(theme, "UTF-8"));
	} catch (UnsupportedEncodingException e) {
		log.error("Error while encoding FOI request: " + e.getMessage());
	}
	
    return sendRequestToMapViewer(vParams.toString(), sslImage);
  }
  
  
  /**
   * This function performs the GET request with an updated parameter on the FIG feature.
   * @param request
   * @param figStyle
   * @param points
   * @param sslImage
   * @return
   */
  private synchronized String sendFIGRequest(HttpServletRequest request, String figStyle, String points, boolean sslImage) {
	  // Forwards every parameter except figstyle, figord, callback_id and callback, then adds
	  // ssCoords=yes, the style prefix and a rebuilt figord. It is synchronized on this
	  // dispatcher, as is sendFOIRequest.
	  StringBuffer vParams = new StringBuffer();
	  if (points == null) {
		  // Without a cached geometry a single placeholder point is sent, so the figord can still
		  // be rebuilt.
		  points = "0 0";
	  }
	  
	  Enumeration en = request.getParameterNames();
	  String id;
	  try {
		while(en.hasMoreElements()) {
			id = (String) en.nextElement();
			if (id.equals("figstyle") || id.equals("figord") || id.equals("callback_id") || id.equals("callback"))
				continue;
			vParams.append("&").append(id)
				.append("=").append(URLEncoder.encode(request.getParameter(id), "UTF-8"));
		}
		vParams.append("&ssCoords=yes");
		
		vParams.append("&figstyle=").append(URLEncoder.encode(figStyle, "UTF-8"));
		
		String figord = request.getParameter("figord");
		String bbox = request.getParameter("bbox");
		// The coordinate system named in figord decides the conversion: 54004 uses a Mercator
		// transform, 3785 and 3857 use the sphere Mercator transform, and any other value is
		// simplified as geodetic 8307. Each is simplified against bbox with a fixed "4800"
		// argument. The match must not be at index 0.
		if (figord.indexOf("(2002,54004") > 0) {
			points = RouterAgent.geodeticToMercator(points);
			points = RouterAgent.getSimplifiedCoords(points, 54004, bbox, "4800");
		} else if (figord.indexOf("(2002,3785") > 0) {
			points = RouterAgent.geodeticToSphereMercator(points);
			points = RouterAgent.getSimplifiedCoords(points, 3785, bbox, "4800");
		} else if (figord.indexOf("(2002,3857") > 0) {
			points = RouterAgent.geodeticToSphereMercator(points);
			points = RouterAgent.getSimplifiedCoords(points, 3857, bbox, "4800");
		} else {
			points = RouterAgent.getSimplifiedCoords(points, 8307, bbox, "4800");
		}
		
		// figord keeps everything before this marker; the points follow it and "))" closes it.
		final String startChars = "(1,2,1),(";
		
		int startPos = figord.indexOf(startChars);
		points = points.trim();
		points = points.replace(' ', ',');
		// Example: points "1 2 3 4" become "1,2,3,4", and figord "X(1,2,1),(old))" becomes
		// "X(1,2,1),(1,2,3,4))".
		figord = figord.substring(0, startPos) + startChars + points + "))";
		vParams.append("&figord=").append(URLEncoder.encode(figord, "UTF-8"));
	} catch (UnsupportedEncodingException e) {
		log.error("Error while encoding FIG request: " + e.getMessage());
	}
    return sendRequestToMapViewer(vParams.toString(), sslImage || request.isSecure());
  }
  
  /**
   * This function post a get request to the mapviewer instance via servlet and returns a JSON (string)
   * response received from the MapViewer instance.
   * @param vParams
   * @return
   */
  private String sendRequestToMapViewer(String vParams, boolean sslImage) {
	  String response = null;
	  MapperAgent mapper = null;
      try {
    	  mapper = getMapper();
      } catch(LBSException e) {
    	  log.error("Could not get a valid mapper");
      }
      if (mapper != null) {
		  // The endpoint is the mapper URL with its first "omserver" replaced by "foi"; the
		  // parameters are sent as a POST body.
		  String foiURL = mapper.getURL().replaceFirst("omserver", "foi");
    	  try {
			response = Agent.sendRequest(foiURL, mapper.getProxyInformation(), vParams, null, Agent.POST_REQUEST, false);
			// When SSL is wanted and the reply has no https image URL, the first "http" anywhere
			// in the reply is turned into "https".
			if (sslImage && response.indexOf("imgurl:\"https") == -1) {
				response = response.replaceFirst("http", "https");
			}
		  } catch (Exception e) {
			// On a send failure the error is logged and null is returned; without a mapper the
			// caller gets a plain message instead.
			log.error("Error while sending request to MapViewer: " + e.getMessage());
		  }
      } else {
    	  response = "Could not get a valid mapper!";
      }
      log.finest("Mapviewer response: " + response);
      return response;
  }

  /**
   * Yellow-page requests take any agent from the pool, with no country lookup.
   */
  public String processYPRequest(String requestXML, XMLDocument requestDoc) throws LBSException
  {
    /* one YP server from the pool */
    YPAgent yp = (YPAgent) yPool.getAgent();
    
    return yp.process(requestDoc); 
  }
  
  public void processResponse(HttpServletResponse response, String text, String callbackId, String callbackFn, boolean isXML) throws IOException {
	 // The content type is set before server.sendResponse writes the body; callbackId and
	 // callbackFn are passed through so that method can use them.
	 if (isXML)
		 response.setContentType("text/xml; charset=UTF-8");
	 else
		 response.setContentType("application/json; charset=UTF-8");
	 
	 server.sendResponse(response, text, callbackId, callbackFn, isXML);
	 
  }
  
  /**
   * Uses the first country attribute anywhere in the request. Failing that, it geocodes the first
   * input_location; with neither it returns null. A parse failure is only logged at debug level
   * and gives null.
   */
  private static String getCountryFromRequest(String requestXML) throws LBSException
  {
	  Document doc = null;
	  String res = null;
	  try{
		  doc = server.parse(requestXML);
	  }catch(Exception e){
		  // fail, but log it!
		  log.debug("Error retrieving country from request.");
		  return res;
	  }
	  
	  XMLElement element = (XMLElement)doc.getDocumentElement();
	  NodeList nlNodes = null;

	  try {
		  nlNodes = element.selectNodes("//@country");
	  } catch (XSLException xe) {
			log.error("Error selecting country attributes");
	  }
	  
	  if(nlNodes!=null && nlNodes.getLength()>0)
		  res = nlNodes.item(0).getNodeValue();
	  else{
		  nlNodes = null; 
		  try { 
			  // Falling back to geocoding costs one extra geocoder call for each routed request
			  // that carries no country.
			  nlNodes = element.selectNodes("//input_location"); // route selection by country depends on the location, so geocode it
		  } catch (XSLException xe) {
				log.error("Error selecting input_location nodes");
		  }
		  
		  if (nlNodes!=null && nlNodes.getLength()>0)
			  res = geocodeAddressToGetCountryCode((XMLElement)nlNodes.item(0));
	  }
	  
	  return res;
  }
  
  private static String getCountryFromLocationRequest(String requestXML) throws LBSException
  {
	  // Unlike getCountryFromRequest, a parse failure here throws instead of returning null.
	  Document doc = server.parse(requestXML);
	  
	  XMLElement element = (XMLElement)doc.getDocumentElement();
	  NodeList nlNodes = null;

	  try {
		  nlNodes = element.selectNodes("//location");
	  } catch (XSLException xe) {
			log.error("Error retrieving location nodes.");
			return null;
	  }
	  
	  if(nlNodes!=null && nlNodes.getLength()>0){
		  XMLElement loc = (XMLElement)nlNodes.item(0);
		  // The first location's longitude and latitude are reverse geocoded, and the country is
		  // read from the reply.
		  String req = getGeocoder().geocodeLonLat(
				  XMLUtil.getFirstNode(loc, "//@longitude").getTextContent(), 
				  XMLUtil.getFirstNode(loc, "//@latitude").getTextContent());
		  return getCountryFromGeocodeResponse(req);
	  }
	  
	  return null;
  }
  
  /**
   * Wraps the serialized input_location element in a geocode_request with an address_list and
   * sends it to a pooled geocoder; the result is the first country attribute of the reply, or
   * null.
   */
  private static String geocodeAddressToGetCountryCode(Element elem) throws LBSException
  {
	  String res = null;
	  String address =  XMLUtil.getStringFromElement(elem);
	  if(address!=null){
		  StringBuffer geocodeRequestBuffer = new StringBuffer();
		  geocodeRequestBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
				  "  <geocode_request>") ;
		  geocodeRequestBuffer.append("  <address_list>");
		  geocodeRequestBuffer.append(address);
		  geocodeRequestBuffer.append("  </address_list>");
		  geocodeRequestBuffer.append("  </geocode_request>");
		  
		  address = geocodeRequestBuffer.toString();
		  
		  res = getGeocoder().process(address);
		  
		  return getCountryFromGeocodeResponse(res);		  
	  }
	  
	  return res;
  }
  
  /**
   * Parses the geocoder reply and returns the first country attribute anywhere in it, or null when
   * there is none or the XPath fails.
   */
  private static String getCountryFromGeocodeResponse(String geocodeResponse) throws LBSException{
	  Document dom = server.parse(geocodeResponse);
	  XMLElement geocodeResponseElement = (XMLElement) dom.getDocumentElement();
	  NodeList nlNodes = null;

	  try {
		  nlNodes = geocodeResponseElement.selectNodes("//@country");
	  } catch (XSLException xe) {
			log.error("Error selecting country attributes");
	  }
	  
	  if(nlNodes!=null && nlNodes.getLength()>0) {
		  Node node = nlNodes.item(0);
		  log.finest("Country from geocode request: " + node.getNodeValue());
		  return node.getNodeValue();
	  }
	  
	  return null;
  }
	
  
  /****************************************************************************************
   * Utility method
   ****************************************************************************************/
  public static void geocode(Waypoint waypoint) throws LBSException
  {
	// create geocode request based on pre-determined, fixed format
	String geocodeResponse = getGeocoder().process(waypoint.getGeocodeRequest());
	
	// get data from geocode request to set data in waypoint
	Document dom = server.parse(geocodeResponse);
	// The first latitude and longitude attributes of the reply set the waypoint. If either is
	// missing, the failure is wrapped in an LBSException whose message is the raw reply.
	XMLElement geocodeResponseElement = (XMLElement) dom.getDocumentElement();
	try {
		waypoint.setLatitude(XMLUtil.getFirstNode(geocodeResponseElement, "//@latitude").getTextContent()); // lat
		waypoint.setLongitude(XMLUtil.getFirstNode(geocodeResponseElement, "//@longitude").getTextContent()); // lon
	} catch(Exception e) {
		log.error("Error while geocoding address: " + waypoint.toString());
		throw new LBSException(geocodeResponse, e);
	}
  }
  
  /**************************************************************
   * Reverse Geocoder Bounds
   **************************************************************/
  private void addReverseGeocoderBound(XMLElement bound) {
	  // Only the first element child of a bound is converted from GML; the loop breaks after it
	  // even if conversion failed. The shape and the bound's country are appended to
	  // reverseGCBounds as a pair.
	  String country = bound.getAttribute("country");
	  NodeList nlChild = bound.getChildNodes();
	  for(int n=0; n<nlChild.getLength(); n++) {
		  Node child = nlChild.item(n);
		  if(child instanceof XMLElement) {
			  try {
				  JGeometry geom = GML.fromNodeToGeometry((XMLElement)child);
				  reverseGCBounds.add(new Object[]{geom.createShape(), country});
			  } catch(Exception e) {
				  log.error("Invalid reverse geocoder bound geoemtry for " + country);
			  }
			  break;
		  }
	  }
  }
  /**
   * Linear scan in insertion order with x as longitude and y as latitude; the first shape that
   * contains the point wins, so the earlier of two overlapping bounds takes priority.
   */
  private String getReverseGCCountry(double lon, double lat) {
	  for(int n=0; n<reverseGCBounds.size(); n++) {
		  Object[] bd = (Object[])reverseGCBounds.get(n);
		  if(((Shape)bd[0]).contains(lon, lat))
			  return (String)bd[1];
	  }
	  
	  return null;
  }
  /**
   * Changes xmlDoc in place: an input_location with a blank country and a non-blank longitude gets
   * a country from the bounds, if one contains it. The document is printed back out even when
   * nothing changed; any exception, such as a non-numeric latitude, returns the original request
   * text.
   */
  private String setCountryForReversedGCReq(XMLDocument xmlDoc, String requestXML) {
	  try {
		  NodeList nodes = xmlDoc.selectNodes("/geocode_request/address_list/input_location");
		  if(nodes!=null) {
			  for(int n=0; n<nodes.getLength(); n++) {
				  XMLElement xmlElem = (XMLElement)nodes.item(n);
				  String country = xmlElem.getAttribute("country");
				  if(isNull(country)) {
					  String strLon = xmlElem.getAttribute("longitude");
					  if(!isNull(strLon)) {
						  String ctry = getReverseGCCountry(Double.parseDouble(strLon), Double.parseDouble(xmlElem.getAttribute("latitude")));
						  if(ctry!=null)
							  xmlElem.setAttribute("country", ctry);
					  }
				  }
			  }
		  }
		  
		  StringWriter writer = new StringWriter(256);
		  xmlDoc.print(writer);
		  return writer.toString();
	  } catch(Exception e) {
		  return requestXML;
	  }
  }
  /**
   * Treats null, empty and whitespace-only strings alike, so a country of "  " still triggers the
   * bounds lookup.
   */
  private static boolean isNull(String arg) {
	  if((arg==null || arg.trim().length()==0))
		  return true;
	  return false;
  }
}
