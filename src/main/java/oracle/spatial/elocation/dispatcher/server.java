/*
 * Receives location-service requests over HTTP GET or POST, validates them and hands them to a
 * shared Dispatcher that a background thread builds from an XML configuration file. In doPost,
 * callback parameters are checked first, and calls with no request parameters go to
 * handleSpecialRequest. Next come the dispatcher readiness and caller IP checks. Named request
 * types then go straight to the dispatcher, while xml_request text is parsed into a DOM and routed
 * either to processAdminRequest or to Dispatcher.process. Errors leave through reportError or
 * reportException, which build an XML or JSON error body and write it with sendResponse,
 * optionally wrapped for a JavaScript callback. The dispatcher, its config path and a log id
 * reserved from a counter file are static, so every instance of the servlet shares them.
 */
package oracle.spatial.elocation.dispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.rmi.RemoteException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.util.IPMonitor;
import oracle.spatial.elocation.util.JSONUtil;
import oracle.spatial.elocation.util.JSUtil;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

public class server extends HttpServlet {
    private static final Logger log = Logger.getLogger(server.class.getName());
    /**
     * Values for the nFormat argument; doPost picks FORMAT_JSON only when the format parameter
     * equals JSON in any letter case, and XML otherwise, including when it is absent.
     */
    public static final int FORMAT_XML = 0, FORMAT_JSON = 1;
    /**
     * Config path shared by all servlet instances; init and restart set it, where the lbs_config
     * init parameter wins and the default under WEB-INF/config is used only while nothing was set
     * before.
     */
    private static String configFile = null;
    /**
     * Id from reserveLogID, passed to each Dispatcher that _dispatcherStarter builds, including
     * after a restart, which does not reserve a new one.
     */
    private static int logID;
    /**
     * Volatile so that request threads see a Dispatcher published by the starter thread; null
     * until that thread finishes, after a failed start, and for a while during restart.
     */
    private static volatile Dispatcher dispatcher = null;
    /**
     * Read by reportError and reportException to log the request text; doPost resets it on each
     * request because container threads are reused.
     */
    private final ThreadLocal<String> currentReq = new ThreadLocal<>(); //current request being processed
    /**
     * Real filesystem path of the web application root; reserveLogID reads and writes files below
     * it, so init must set it first.
     */
    private String rootPath = null;
    private ServletConfig config = null;

    /**
     * May return null while the dispatcher is starting, after it failed to start, or during a
     * restart.
     */
    public static Dispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Builds the Dispatcher off the request thread and assigns the field only once the constructor
     * returns; on LBSException the field stays null and doPost keeps answering that the dispatcher
     * is not ready.
     */
    class _dispatcherStarter implements Runnable {
        @Override
        public void run() {
            try {
                log.info("*** Starting LBS dispatcher. ***");
                dispatcher = new Dispatcher(configFile, rootPath, logID);
                log.info("*** Oracle LBS dispatcher ready. ***");
            } catch (LBSException e) {
                log.fatal("!!! Oracle LBS dispatcher FAILED to start. !!!");
            }
        }
    }

    /**
     * Order matters: rootPath must be resolved before reserveLogID, and configFile and logID must
     * be set before the starter thread reads them. The method returns before the dispatcher is
     * ready.
     */
    public void init(ServletConfig config) throws ServletException {
        this.config = config;
        super.init(this.config);
        rootPath = this.config.getServletContext().getRealPath("/");
        String cfgFile = this.config.getInitParameter("lbs_config");
        if (cfgFile == null) {
            if (configFile == null) {
                configFile = rootPath + File.separator + "WEB-INF" + File.separator + "config" + File.separator + "dispatchercfg.xml";
            }
        } else {
            configFile = cfgFile;
        }
        
        logID = reserveLogID();
        new Thread(new _dispatcherStarter()).start(); //start in a separate thread so the servlet is not blocked
    }
    
    //reserve log id (app id)
    private int reserveLogID() {
    	// Returns a counter kept in WEB-INF/config/elocation_proc.id, raised on each call, while
    	// holding elocation_resolve.lk so that concurrent starts take turns. A missing file yields
    	// 0 and writes 0. This random 0 to 99 value survives only when the file content cannot be
    	// used, or when an exception leaves before a later assignment.
    	int id = (int) (Math.random() * 100);
    	
    	File cfgDir = new File(rootPath + File.separator + "WEB-INF" + File.separator + "config" + File.separator);
     	
    	File idFile = new File(cfgDir, "elocation_proc.id");
		File lockFile = new File(cfgDir, "elocation_resolve.lk");
		
		try {
			//used in case of server crash and lock file is not deleted.
			long startTime = System.currentTimeMillis();
			// createNewFile creates the file atomically, so only one caller gets the lock; others
			// poll every 500 ms and give up after 30 s, about 60 tries, by throwing into the catch
			// below, which logs and returns the current id.
			while(!lockFile.createNewFile()) {
				try {
					//waiting until the lock file is deleted by its owner.
					System.out.println("waiting on lock file " + lockFile.toString() + " to disappear.");
					Thread.sleep(500);
				}
				catch (java.lang.InterruptedException e) {
					log.warn("Thread interrupted!");
				}
				if(System.currentTimeMillis()-startTime > 30000) {
					throw new Exception("timed out waiting on lock file mv_resolve.lock.");
				}
			}
			
			// One read of at most 1024 bytes, ample for a decimal int.
			byte[] idBytes = new byte[1024];
			
			if(!idFile.exists()) {
				idFile.createNewFile();
				//app id start from 0 if elocation_proc.id does not exist.
				id = 0;
			} else {
				// On a parse failure or an empty file the random starting value is kept; the id is
				// then raised by one either way, e.g. a file holding 41 gives 42, and unreadable
				// content gives the random value plus one.
				FileInputStream is = new FileInputStream(idFile);					
				
                                int len = is.read(idBytes);
				if(len > 0) {
					try {
						// trim drops a trailing newline or spaces, so text such as 41 followed by
						// a newline still parses to 41.
						id = Integer.parseInt((new String(idBytes, 0, len)).trim());
					}
					catch(Exception e) {
						log.warn("cannot extract id from elocation_proc.id file." + e.getMessage());
					}
				} else {
					log.warn("found empty elocation_proc.id file.");
				}
				//close the file so we can overwrite it.
				++id;
				is.close();
			}
			// Overwrites the whole file with the new id as decimal text, also for the freshly
			// created file.
			FileOutputStream os = new FileOutputStream(idFile);
			os.write(("" + id).getBytes());
			os.close();
		} catch(Exception e){
                        log.error(e.getMessage());
                        
		} finally {
			try {
				// Runs on every path, including the timeout, so the lock file never outlives this
				// call.
				lockFile.delete();
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
                return id;
    }

    /**
     * Stops only a dispatcher that finished starting; a start still running on the starter thread
     * is not waited for.
     */
    public void destroy() {
        if (dispatcher != null) dispatcher.destroy();
        log.error("!!! Oracle LBS Server stopped. !!!");
    }

    /**
     * GET and POST share one path, so every parameter works with either method.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // The encoding must be set before the first parameter read, else parameters are decoded
        // with the container default; a charset that the request declares is kept.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8");
        }

        // check if there's a callback id
        String callback = request.getParameter("callback");
        // Blank or whitespace-only values count as absent, so an empty callback does not trigger
        // wrapping.
        String callbackId = request.getParameter("callback_id");
        if (callbackId != null && callbackId.trim().length() == 0) { //empty string id
            callbackId = null;
        }
        if (callback != null && callback.trim().length() == 0) { //empty string id
            callback = null;
        }

        // Callbacks are echoed into the response, so only letters, digits, _ and $ pass; this
        // error is sent with no callback, before either value is used.
        if (!isValidCallBackId(callbackId) || !isValidCallBackId(callback)) {
            reportError(response, "Invalid callback id. Please verify.", null, null);
            return;
        }

        // With neither parameter the call is a control request (reload, getstatus, update),
        // handled before the readiness and IP checks below.
        if (request.getParameter("xml_request") == null && request.getParameter("request") == null) {
            handleSpecialRequest(request, response, callbackId, callback);
            return;
        }
        
        // Read once, so an admin restart nulling the field does not reach this request.
        Dispatcher dispatcher = server.dispatcher;
        if (dispatcher == null || !dispatcher.isInValidStatus()) {
            reportError(response, "Dispatcher is not ready. Please try again later.", callbackId, callback);
            return;
        }
        // Cleared per request so error reports do not log the text of an earlier request; each
        // thread using this servlet instance keeps its own.
        this.currentReq.set(null);

        // check the requestor's IP address
        boolean bRequestValid = IPMonitor.allow(request.getRemoteAddr());

        // IPMonitor decides from the remote address alone, and only requests that reach the
        // dispatcher are checked.
        if (!bRequestValid) {
            reportError(response, "You are not authorized to access this page." , callbackId, callback);
            return;
        }

        //check if this is an image, theme id, FOI or FIG request
        String requestType = request.getParameter("request");
        // These four types are served wholly by the dispatcher, which writes the response itself;
        // no xml_request is read for them.
        if ("getgeocodeimg".equals(requestType)) {
            dispatcher.processGeocodeImageRequest(request, response);
            return;
        }
        
        if ("getthemeid".equals(requestType)) {
            dispatcher.processThemeIdRequest(request, response);
            return;
        }

        if ("getfoi".equals(requestType)) {
            dispatcher.processFOIRequest(request, response);
            return;
        }

        if ("getfig".equals(requestType)) {
    		dispatcher.processFIGRequest(request, response);
    		return;
        }

        String xmlRequest = request.getParameter("xml_request");

        log.debug("Request received: \n" + xmlRequest);
        
        // Stored before validation so that error reports below log the text that failed.
        this.currentReq.set(xmlRequest);

        if (xmlRequest == null || xmlRequest.length() <= 0) {
            log.info("Dispatcher received null/empty string for xml_request.");
            reportError(response, "Dispatcher received null/empty string for xml_request.", callbackId, callback);
            return;
       } else if (xmlRequest.contains("DOCTYPE")){
            log.info("'DOCTYPE' should not be sent into eLocation.");
            reportError(response, "Invalid XML types found in request.", callbackId, callback);
            return;
        }

        // See what format the client wants the result in
        String format = request.getParameter("format");
        
        int nFormat = FORMAT_XML;
        
        if ("JSON".equalsIgnoreCase(format))
            nFormat = FORMAT_JSON;
        
        // parseBoolean yields true only for true in any letter case; absent or other values give
        // false.
        boolean geocodeCoordIdNeeded = Boolean.parseBoolean(request.getParameter("return_coordinates_id"));
        
        XMLDocument xmlDoc = null;
        boolean bAdmin = false;
        String adminResponse = null;
        //parse the request
        try {
            xmlDoc = parse(xmlRequest);
        } catch (Exception e) {
            //try one more time with possible UTF-8 adjustment
            log.info("XML parsing failed. Trying a second time...");
            // The second attempt parses the text after XMLHelper4Geocoder.UTFEncode, and that
            // converted text is what later steps receive.
            xmlRequest = XMLHelper4Geocoder.UTFEncode(xmlRequest);
            try {
                xmlDoc = parse(xmlRequest);
            } catch (Exception e1) {
                log.info("Cannot parse the following xml string:" + xmlRequest);
                reportException(response, e1, callbackId, callback, nFormat);
                return;
            }
        }
        // A root element named admin_request marks an admin call; its reply is built in full
        // before anything is written.
        try {
            // check if this is an administrative request
            if (xmlDoc.selectSingleNode("/admin_request") != null) {
                bAdmin = true;
                adminResponse = processAdminRequest(request, response, xmlDoc, xmlRequest);
            }
        } catch (Exception e) {
            log.error(e);
            reportException(response, e, callbackId, callback, nFormat);
            return;
        }
        if (!bAdmin) {
            try {
                dispatcher.process(response, xmlRequest, xmlDoc, callbackId, callback, nFormat, geocodeCoordIdNeeded);
            } catch (Exception e) {
                reportException(response, e, callbackId, callback, nFormat);
                return;
            }
        } else {
            // Admin replies go straight to the writer, bypassing sendResponse, so callbacks and
            // the format parameter do not apply to them.
            PrintWriter out = response.getWriter();
            out.println(adminResponse);
            out.close();
        }
    }

    /**
     * Null is accepted because the parameter is optional; an empty string also matches, since the
     * pattern allows zero characters. Example: cb_1$ passes, a.b or cb( fails.
     */
    public static boolean isValidCallBackId(String callbackId) {
        if (callbackId == null) {
            return true;
        }
        return callbackId.matches("^[0-9a-zA-Z_$]*$");
    }

    public static XMLDocument parse(String xml) throws LBSException {
        return parse(new StringReader(xml));
    }

    /**
     * Any parser failure is wrapped in an LBSException of kind DISPATCHER, and the reader is
     * closed on every path, so callers hand over the reader.
     */
    public static XMLDocument parse(Reader xml) throws LBSException {

        XMLDocument xmlDoc = null;

        DOMParser xmlInputParser = new DOMParser();

        // The entity resolver is cleared and the parser attributes and validation mode 0 are set
        // before parse is called, since they govern how this parse reads the text.
        xmlInputParser.setEntityResolver(null);

        // entity references are not expanded
        xmlInputParser.setAttribute("oracle.xml.parser.XMLParser.Standalone", Boolean.TRUE);
        xmlInputParser.setAttribute("oracle.xml.parser.XMLParser.UseDTDForValidation", Boolean.TRUE);
        xmlInputParser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", Boolean.FALSE);
        xmlInputParser.setValidationMode(0);

        try {
            xmlInputParser.parse(xml);
            xmlDoc = xmlInputParser.getDocument();
        } catch (Exception e) {
            throw new LBSException(LBSException.DISPATCHER, "Cannot parse the XML request. ", e);
        } finally {
            try {
                xml.close();
            } catch (IOException e) {
                log.error("Error closing reader.");
            }
        }
        return xmlDoc;
    }
    
    /**
     * Uses the stored request text of the calling thread for the log line.
     */
    public void reportError(HttpServletResponse response, String message, String callbackId, String callback) {
    	reportError(response, message, callbackId, callback, currentReq.get());
    }

    /**
     * Always sends an XML error body, whatever format the caller asked for; the callbacks are
     * sanitized here and again in sendResponse.
     */
    public static void reportError(HttpServletResponse response, String message, String callbackId, String callback, String currentReqMsg) {    	
        callbackId = DataValidator.sanitize(callbackId, true);
        callback = DataValidator.sanitize(callback, true);
        response.setContentType("text/xml; charset=UTF-8");
        log.finest("Sending response for: " + currentReqMsg);
        log.info(message);

        sendResponse(response, XMLUtil.createErrorXMLStr("elocation_error", message), callbackId, callback, true);
    }

    /**
     * nFormat chooses the body format; in XML mode a null exception message is passed on as is,
     * while JSON falls back to a generic text. Failures while sending are only logged, so callers
     * can return right after.
     */
    public void reportException(HttpServletResponse response, Exception e, String callbackId, String callback, int nFormat) {
        callbackId = DataValidator.sanitize(callbackId, true);
        callback = DataValidator.sanitize(callback, true);
        String defaultMsg = "eLocation encountered an error.";
        String errorStr = null;
        if (nFormat == FORMAT_XML) {
            response.setContentType("text/xml; charset=UTF-8");
            errorStr = XMLUtil.createErrorXMLStr("elocation_error", e.getMessage());
        } else {
            response.setContentType("application/json; charset=UTF-8");
            errorStr = getJSONErrorStr("elocation_error", e.getMessage() == null ? defaultMsg : e.getMessage());
        }

        {
            try {
                log.info(currentReq.get());
                log.info(errorStr);
                sendResponse(response, errorStr, callbackId, callback, nFormat == FORMAT_XML);
            } catch (Exception e1) {
                log.error(e1);
            }
        }
    }

    /**
     * Builds a one-member JSON object by hand, escaping only double quotes: for message bad "x"
     * the result is {"elocation_error":"bad \"x\""}.
     */
    private String getJSONErrorStr(String errorNode, String message) {
        StringBuffer sb = new StringBuffer(100);
        sb.append("{");
        sb.append("\"");
        sb.append(errorNode);
        sb.append("\":");
        sb.append("\"");
        sb.append(message.replace("\"", "\\\""));
        
        sb.append("\"");
        sb.append("}");
        return sb.toString();
    }

    /**
     * get_status is open to any caller that passed the IP check; every other type needs the
     * lbs_admin role and a URI ending in lbsadmin. Unauthorized callers get a text reply, not an
     * exception, while an authorized call with an unknown type throws, which doPost turns into an
     * error response. Each branch sets its own content type.
     */
    public String processAdminRequest (HttpServletRequest request, HttpServletResponse response, XMLDocument xmlDoc,
                                    String xmlRequest)
        throws IOException, LBSException, RemoteException, XSLException {

        // obtain the admin request
        String adminRequest = ((XMLElement) xmlDoc.selectSingleNode ("/admin_request")).getAttribute("request_type");
        String adminResponseBegin = "<?xml version=\"1.0\" ?>\n" + "<admin_response>\n";

        String xmlResponse = null;
        // only lbs_admin users calling through the lbsadmin URI may run server admin requests
        boolean bServerAdminRequest = false;
        if (request.isUserInRole ("lbs_admin") && request.getRequestURI().endsWith("lbsadmin")) {
            bServerAdminRequest = true;
        }

        // if this is a status request, allow it
        if (adminRequest.equalsIgnoreCase ("get_status")) {
            response.setContentType("text/xml; charset=UTF-8");
            xmlResponse = adminResponseBegin +
                          dispatcher.getComponentsStatus() +
                          "</admin_response>";
            return xmlResponse;
        }

        // authenticate the user first
        if (!bServerAdminRequest) {
            response.setContentType("text/xml; charset=UTF-8");
            xmlResponse = adminResponseBegin + "You are not authorized to access this page!" +
                          "</admin_response>";
            return xmlResponse;

        } else{
            if (adminRequest.equalsIgnoreCase ("get_config")) {
                response.setContentType("text/xml; charset=UTF-8");
                return adminResponseBegin + stripXMLHeader(dispatcher.getConfig()) + "</admin_response>";
            } else if (adminRequest.equalsIgnoreCase("restart")) {
                response.setContentType("text/html; charset=UTF-8");
                return getHTMLHeader() + restart() + "</body></html>";
            }
        }

        throw new LBSException(LBSException.DISPATCHER, "Unknown admin request type.");
    }

    /**
     * Destroys the current dispatcher and starts a new one in the background, recomputing
     * configFile as init does and reusing logID. It returns before the new dispatcher exists, so
     * requests in the meantime get the not-ready error; doPost copies the field first so that a
     * request already past that check keeps its dispatcher.
     */
    private String restart() {
        dispatcher.destroy();
        dispatcher = null;
        rootPath = this.config.getServletContext().getRealPath("/");
        String cfgFile = this.config.getInitParameter("lbs_config");
        if (cfgFile == null) {
            if (configFile == null) {
                configFile = rootPath + File.separator + "WEB-INF" + File.separator + "config" + File.separator + "dispatchercfg.xml";
            }
        } else {
            configFile = cfgFile;
        }
        new Thread(new _dispatcherStarter()).start(); //start in a separate thread so the servlet is not blocked
        return "<H3>eLocation Dispatcher is restarted!</H3>" +
                        "<hr>" + "<a href=\"admin.jsp\">Use this link to go back to admin page</a>";
    }

    /**
     * Joins the lines of header.html from this class's package without line breaks; on a read
     * error it returns whatever was read so far.
     */
    private String getHTMLHeader() {
        //load the header.html file
        InputStream is = oracle.spatial.elocation.dispatcher.server.class.getResourceAsStream("header.html");
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder(2000);
        try (reader) {
            String line = reader.readLine();
            while(line != null) {
                sb.append(line);
                line = reader.readLine();
            }
            return sb.toString();
        } catch (Exception e) {
            System.out.println("Could not open file head.html!");
            return sb.toString();
        }
    }

    /**
     * Cuts everything up to and including the first ?>, only when it is found past the first
     * character. Example: <?xml version="1.0"?><cfg/> becomes <cfg/>; text with no ?> is returned
     * unchanged.
     */
    String stripXMLHeader(String xmlStr) {
    	int idx = xmlStr.indexOf("?>");
    	if(idx > 0) {
    		return xmlStr.substring(idx+2, xmlStr.length());
    	} else {
    		return xmlStr;
    	}
    }

    /**
     * Replaces <, >, double quote and apostrophe with their XML entity names, one occurrence per
     * pass, rescanning the whole buffer after each replacement.
     */
    private static StringBuffer removeXMLEntities(StringBuffer sb) {
        String tmp = sb.toString();
        int idx = tmp.indexOf("<");
        while (idx > 0) {
            sb = sb.replace(idx, idx + 1, "&lt;");
            tmp = sb.toString();
            idx = tmp.indexOf("<");
        }

        idx = tmp.indexOf(">");
        while (idx > 0) {
            sb = sb.replace(idx, idx + 1, "&gt;");
            tmp = sb.toString();
            idx = tmp.indexOf(">");
        }


        idx = tmp.indexOf("\"");
        while (idx > 0) {
            sb = sb.replace(idx, idx + 1, "&quot;");
            tmp = sb.toString();
            idx = tmp.indexOf("\"");
        }

        idx = tmp.indexOf("'");
        while (idx > 0) {
            sb = sb.replace(idx, idx + 1, "&apos;");
            tmp = sb.toString();
            idx = tmp.indexOf("'");
        }
        
        return sb;
    }

    /**
     * reload=immediately reloads the running dispatcher or, when none exists, starts one in the
     * background, so the reply says issued/completed. A reload parameter with any other value
     * writes no body. update re-reads the config file through the dispatcher, and any other call
     * gets a usage error.
     */
    public void handleSpecialRequest(HttpServletRequest request, HttpServletResponse response, String callbackId, String callback) throws IOException {
        if (request.getParameter("reload") != null) {
            if ((request.getParameter("reload")).equals("immediately")) {
                try {
                    if (dispatcher != null) {
                        dispatcher.reload();
                    } else {
                        //start the dispatcher if it does not exist yet
                        new Thread(new _dispatcherStarter()).start();
                    }
                    PrintWriter out = response.getWriter();
                    out.println("<?xml version=\"1.0\" ?> <reload> issued/completed. </reload>");
                    out.close();
                    return;
                } catch (Exception e) {
                    reportException(response, e, callbackId, callback, FORMAT_XML);
                    return;
                }
            }
        } else if (request.getParameter("getstatus") != null) {
            String strStatus = dispatcher.getComponentsStatus();
            PrintWriter out = response.getWriter();
            out.println(strStatus);
            out.close();
            return;
        } else if (request.getParameter("update") != null) {
            try {
                dispatcher.updateFromConfigFile();
                PrintWriter out = response.getWriter();
                out.println("<?xml version=\"1.0\" ?> <update> completed. </update>");
                out.close();
                return;
            } catch (LBSException e) {
                reportException(response, e, callbackId, callback, FORMAT_XML);
                return;
            }
        } else {
            reportError(response, "request MUST be in the form of xml_request=[...]", callbackId, callback);
            return;
        }
    }
    
    /**
     * Content passes DataValidator.sanitizeXML for XML or JSONUtil.sanitizeJSON for JSON, and only
     * JSON output is wrapped. A callback gives plain JSONP such as cb({...}); otherwise callbackId
     * goes through JSUtil.getJSResponse, and callback wins when both are set. The writer is closed
     * on every path, so nothing may be written after this call.
     */
    public static void sendResponse(HttpServletResponse response, String content, 
                                                                     String callbackId,
                                                                     String callback,
                                                                     boolean xml) {
        PrintWriter out = null;
        String respStr = DataValidator.sanitize(content, false);
        callbackId = DataValidator.sanitize(callbackId, true);
        callback = DataValidator.sanitize(callback, true);
        try {
            if(xml) {
                respStr = DataValidator.sanitizeXML(content); 
            } else {
                respStr = JSONUtil.sanitizeJSON(content);
                if(callback != null) {
                    response.setContentType("application/json; charset=UTF-8");
                    respStr = callback + "(" + respStr + ")"; 
                } else if(callbackId != null) {
                    response.setContentType("application/json; charset=UTF-8");
                    respStr = JSUtil.getJSResponse(respStr, callbackId);
                }
            }
            out = response.getWriter();
            out.println(respStr);
        } catch (IOException e) {
            log.error ("Failed to send response back to client.");
            log.debug(respStr);
            log.error(e);
        } catch (Exception e) {
            // A non-IO failure, such as a sanitizer rejecting the content, is answered with an XML
            // error that logs the original content as the request text.
            log.error("Invalid response: " + e.getMessage());
            reportError(response, "Error in response structure.", callbackId, callback, content);
        } finally
        {
            try
            {
                if (out != null)
                {
                   out.close();
                }
            }
            catch (Exception e)
            {
              log.error ("Error closing stream in servlet response");
            }
        }
    }
}
