/*
 * Base for a client of a remote HTTP service: it holds the service URL, credentials and proxy,
 * sends form-encoded requests by POST or GET, and tracks whether the service answers. Subclasses
 * supply a test request, a check of its response and a type name; isAlive runs that probe on a
 * ConnectThread and waits for it, and the constructor and getServerStatus use the result to set
 * status. sendRequest builds the connection through getStreamFromRequestResponse, reads the whole
 * body with toByteArray and decodes it with the charset from the Content-Type header. The timeout
 * is static, so setTimeout changes it for every agent at once.
 */
package oracle.spatial.elocation.dispatcher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import oracle.spatial.elocation.admin.KeyObfuscation;
import oracle.spatial.elocation.util.Logger;
import oracle.spatial.esapi.DataValidator;

public abstract class Agent {
	
	private static Logger log = oracle.spatial.elocation.util.Logger.getLogger(Agent.class.getName());

	// Valid status values
	public static final int STATUS_INUSE = 0;
	public static final int STATUS_IDLE  = 1;
	public static final int STATUS_DEAD  = 2;
	
	public static final int POST_REQUEST  = 0;
	public static final int GET_REQUEST  = 1;
	
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms; used as both the connect and the read timeout of each
	 * connection.
	 */
	private static int CONNECTION_TIMEOUT = 30 * 60 * 1000; //30 minutes
	private static int timeout = CONNECTION_TIMEOUT;

	/**
	 * Starts IDLE; only markAlive, markDead, the constructor and getServerStatus change it, and
	 * nothing in this class sets STATUS_INUSE.
	 */
	protected int    status = STATUS_IDLE;
	protected String url; 
	protected String appId;
	protected String token;
	protected HashMap supportedCountries;
	protected ProxyInformation proxyInfo;
	
    protected static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
    protected static final int EOF = -1;
	
	
	/**
	 * isAlive runs generateTestRequest, generateTestProperties and testResponseIsValid inside this
	 * constructor, before any subclass field initialisers have run, so those methods must not rely
	 * on subclass fields; the constructor also blocks for the whole probe.
	 */
	public Agent(String url, String supportedCountries, String appId, String token, ProxyInformation proxyInfo) {
		this.url = url;
		this.setSupportedCountries(supportedCountries);
		this.appId = appId;
		this.token = token;
		this.proxyInfo = proxyInfo;
		if (!isAlive()) {
			log.warn("Cannot connect to URL at " + url);
			this.markDead();
		}
	}   
	  
	public abstract String generateTestRequest();
	public abstract boolean testResponseIsValid(String response);
	public abstract String getAgentType();
	
	public void markAlive()          { status = STATUS_IDLE; }
	public void markDead()           { status = STATUS_DEAD; }
	public int getStatus()           { return status; }
	public String getURL()           { return url;    }
	public static void setTimeout(int newTimeOut)  { timeout = newTimeOut; }
    public int getSendMode() { return Agent.POST_REQUEST; }
    public Properties generateTestProperties() { return null; }
	
	public String getServerStatus() {
		boolean alive = this.isAlive();
		if (alive) status = STATUS_IDLE;
		else       status = STATUS_DEAD;
		String strStatus = "<status " +
		                      "component_type=\"" + getAgentType() + "\" " +
		                      "url=\"" + url + "\" " +
		                      "alive=\"" + alive + "\" " +
		                      "/>";
		return strStatus;                           
	}
	
	/**
	 * Always true, whatever supportedCountries holds; a subclass must override it for the country
	 * filter in AgentPool to exclude anything.
	 */
	public boolean isCountrySupported(String ctry) {
		return true;
	}
	
	/**
	 * Null or empty input leaves the map unchanged, so it stays null after construction. Input
	 * "US, CA" gives keys "US" and "CA", each mapped to itself; repeated codes collapse to one
	 * entry.
	 */
	protected void setSupportedCountries(String countries) {
		if (countries != null && countries.length() > 0) {
			this.supportedCountries = new HashMap();
			String[] cntries = countries.split(",");
			for (String cntry : cntries) {
				String ctry = cntry.trim();
				this.supportedCountries.put(ctry, ctry);
			}
		}
	}
	
	/**
	 * Defaults wrapXmlRequest to true, so the request travels as an encoded xml_request parameter.
	 */
	public static String sendRequest(String url, ProxyInformation proxyInfo, 
                                     String request, Properties properties, int sendMode) throws Exception {
		return sendRequest(url, proxyInfo, request, properties, sendMode, true);
	}
	
	/**
	 * Blocks until the response body is read. An error reading it, such as an HTTP error status, is
	 * logged and thrown.
	 */
	public static String sendRequest(String url, ProxyInformation proxyInfo, 
                                     String request, Properties properties, 
                                     int sendMode, boolean wrapXmlRequest) throws Exception {
		// Calling getResponseMessage and getResponseCode here already sends a GET request and
		// waits for the status line.
		HttpURLConnection conn = getStreamFromRequestResponse(url, proxyInfo, request, properties, sendMode, wrapXmlRequest);
	    log.finest("Reading response: " + conn.getResponseMessage() + ", " + conn.getResponseCode());
		InputStream sinput = null;
		byte[] result = null;
		byte[] inBytes = new byte[1024];
		try {
			// The whole body is buffered in memory and passed through DataValidator.sanitize
			// before it is decoded.
			result = DataValidator.sanitize(toByteArray(conn.getInputStream()));
		} catch (FileNotFoundException fnfe) {
			logError(url, request, properties, proxyInfo, fnfe.getMessage());
			throw fnfe;
		} catch (IOException io) {
			logError(url, request, properties, proxyInfo, io.getMessage());
			throw io;
		} catch (Exception e) {
			logError(url, request, properties, proxyInfo, e.getMessage());
			throw e;
		} 

		//Get the returned encoding
		String encoding = "UTF-8";
		// The charset is parsed, uppercased, from a header such as "text/xml; charset=utf-8"; without
		// a Content-Type or charset the body is decoded as UTF-8.
		String contentType = conn.getContentType() == null ? "" : conn.getContentType().toUpperCase();
		// Example: "text/xml; charset=utf-8" becomes "TEXT/XML; CHARSET=UTF-8", CHARSET= is found
		// at offset 10, and substring(10 + 8) gives "UTF-8". Anything after the charset value
		// stays part of the name.
		int charsetOffset = contentType.indexOf("CHARSET=");
		if (charsetOffset > 0) {
            encoding = contentType.substring(charsetOffset + 8);
		}
		String response = null;
		try {
		   // Decodes the response in the returned encoding
		   response = new String(result, encoding).trim();
		} catch (UnsupportedEncodingException uee) {
			// When the charset name is not supported, this text is returned in place of the body,
			// so callers such as testResponseIsValid see it as an ordinary response.
			response = "Encoding to " + encoding + " failed";
		}
		log.finest("Response received: " + response);
		return response;
      }
	

	/**
	 * Builds the parameter string, opens the connection and, for POST, writes the body; for GET
	 * nothing is sent until the caller reads from the returned connection. Example: request "<a/>"
	 * with wrapXmlRequest and the single property k=v gives "xml_request=%3Ca%2F%3E&k=v".
	 */
	public static HttpURLConnection getStreamFromRequestResponse(String url, ProxyInformation proxyInfo, 
																  String request, 
																  Properties properties, int sendMode, 
																  boolean wrapXmlRequest) throws Exception {
		HttpURLConnection conn = null;
        String extraParams = null;
			try {
                StringBuffer httpRequest = new StringBuffer();
                if(request != null) {
                   if(wrapXmlRequest) {
        			   // A request that already starts with the 12-character prefix "xml_request="
        			   // has it stripped, so the parameter is not wrapped twice.
        			   if(request.startsWith("xml_request=")==true) {
           	        		request=request.substring(12);
			           }
			           httpRequest.append("xml_request=" + URLEncoder.encode(request, "UTF-8"));
						httpRequest.append("&");
		           } else {
		        	   httpRequest.append(request);
		           }
                }

                // Build the complete HTTP request query parameters
                if(properties != null) {
                   Enumeration propNames = properties.propertyNames();
                   while(propNames.hasMoreElements()) {
                      String aPropName = (String)propNames.nextElement();
        			  
        			  // Make sure that if the URL Parameters were sent in the properties that they get appended directly to the URL
        		      if (aPropName.equals("_URLPARAMS_")) {
        		          // The _URLPARAMS_ value is not URL-encoded and is not sent as a
        		          // parameter; it is appended to url below.
        		          extraParams = properties.getProperty(aPropName);
        			  } else {
			              httpRequest.append(aPropName);
                          httpRequest.append("=");
                          httpRequest.append(URLEncoder.encode(properties.getProperty(aPropName), "UTF-8"));
                          httpRequest.append("&");
        			  }
                    }
                }
        		if (extraParams != null) {
        			if (url.endsWith("/")) {
        				url = url + extraParams.substring(1);
        			} else {
        			    url = url + extraParams;
        			}
        		}

                // Removes the trailing "&" left by the last parameter; with no request and no
                // properties the string stays empty.
                if(httpRequest.length() > 0 && httpRequest.charAt(httpRequest.length() - 1) == '&') {
                    httpRequest.deleteCharAt(httpRequest.length() - 1);
                }
				if(sendMode == Agent.POST_REQUEST) {
	      		    if(proxyInfo == null) {
					   conn = (HttpURLConnection) getConnection(url, null);
				    } else {
					   conn = (HttpURLConnection) getConnection(url, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyInfo.getProxyURL(), proxyInfo.getProxyPort())));
					   if(proxyInfo.getUsername() != null && proxyInfo.getUsername().trim().length() > 0) {
					       // Basic proxy credentials are built from the username and the decrypted
					       // stored password, and are sent only when the username is not blank.
					       String encoded = proxyInfo.getUsername() + ":" + KeyObfuscation.decrypt(proxyInfo.getPassword());
					       conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(encoded.getBytes("utf-8")));
    				   } 
				   }
                   // Every request property and timeout is set before getOutputStream opens the
                   // connection, because they cannot be changed once it is open.
                   conn.setDoInput (true);
                   conn.setDoOutput(true);
                   conn.setUseCaches(false);
				   conn.setConnectTimeout(Agent.timeout);
				   conn.setReadTimeout(Agent.timeout);
                   conn.setRequestProperty("Accept-Charset", "UTF-8");
                   conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
   			       // Write output
                   DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                   log.finest("Writing bytes to output stream: " + httpRequest.toString());
                   wr.writeBytes(httpRequest.toString());
                   wr.flush();
                   wr.close();
    			} else {
    			    if(proxyInfo == null) {
    			   	     log.finest("Creating URL and sending GET request: " + url + "?" + httpRequest.toString());
    				     conn = (HttpURLConnection) getConnection(url + "?" + httpRequest.toString(),null);
    				} else {
    					Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyInfo.getProxyURL(), proxyInfo.getProxyPort()));
    					conn = (HttpURLConnection) getConnection(url + "?" + httpRequest.toString(),p);
    					if(proxyInfo.getUsername() != null && proxyInfo.getUsername().trim().length() > 0) {
    					    String encoded = proxyInfo.getUsername() + ":" + KeyObfuscation.decrypt(proxyInfo.getPassword());
						    conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(encoded.getBytes("utf-8")));
  				        }
    				}
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
    				conn.setConnectTimeout(Agent.timeout);
    				conn.setReadTimeout(Agent.timeout);
    			}
			    return conn;
			} catch (IOException e) {
	            logError(url, request, properties, proxyInfo, e.getMessage());
		        throw e;
	        }
	}
	
    /**
     * Throws an IOException on a malformed URL or a failure to open the connection.
     */
    private static URLConnection getConnection(String url, Proxy proxy) throws IOException {
    	// Every failure, including a malformed URL, is wrapped in an IOException, so the caller's
    	// IOException handler logs it and rethrows it.
    	try {
    		if (proxy != null) {
         	    return new URL(url).openConnection(proxy);
    		} else {
         	    return new URL(url).openConnection();
    		}
    	} catch (Exception e) {
            log.error("Error creating a connection to URL " + url);
    		throw new IOException("Error creating a connection to URL " + url, e);
    	}
    }
	
    protected static void logError(String url, String request, Properties properties, ProxyInformation proxyInfo, String message) {
	   StringBuilder sb = new StringBuilder();
	   sb.append("Error while sending request to URL: ");
	   sb.append(url);
	   sb.append(", with the following data: ");
	   sb.append(request);
	   sb.append(", Properties: ");
	   sb.append(properties);
	   sb.append(", Proxy: ");
	   sb.append(proxyInfo);
	   sb.append(", error:");
	   sb.append(message);
	   log.info(sb.toString());
    }
	
	
	public boolean isAlive() {
		// Probes the service with its test request and waits for the answer.
		ConnectThread probe = new ConnectThread(url);
		probe.start();
		try {
			// join makes the caller wait for the whole probe, up to the connect plus read timeout;
			// if the wait is interrupted, the result is false unless the probe has already
			// succeeded.
			probe.join();
		} catch (InterruptedException e) {
			log.debug(e);
		}
		return probe.isSuccessful();
	}
	
	
	public ProxyInformation getProxyInformation() {
		return proxyInfo;
	}
	
	/**
	 * Gets the contents of an <code>InputStream</code> as a <code>byte[]</code>.
	 * <p>
	 * This method buffers the input internally, so there is no need to use a <code>BufferedInputStream</code>.
	 * 
	 * @param input
	 *            the <code>InputStream</code> to read from; a null input yields an empty array
	 * @return the requested byte array
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	protected static byte[] toByteArray(InputStream input) throws IOException {
	    // Closing the ByteArrayOutputStream has no effect on the copied bytes; the input stream is
	    // not closed here.
	    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
	        copyLarge(input, output, new byte[DEFAULT_BUFFER_SIZE]);
	        return output.toByteArray();
	    }
	}
	
	/**
	 * Returns the number of bytes copied, 0 for a null input; each read blocks until data arrives,
	 * the stream ends or the read timeout expires.
	 */
	protected static long copyLarge(InputStream input, OutputStream output, byte[] buffer) throws IOException {
    long count = 0;
    int n = 0;
    if (input != null) {
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
    }
    return count;
}

	/**
	 * Inner class, so run uses the enclosing agent's test request, properties, send mode and
	 * proxy; the starting thread reads success and ex after join returns.
	 */
	public class ConnectThread extends Thread {
		
		boolean success = false;
		Exception ex = null;
		String url = null;
		
		public ConnectThread(String url) {
			this.url = url;
		}
		
		public void run() {
			success = false;
			byte[] result = null;
			try {
                // Any exception, including an HTTP error status raised while the body is read,
                // counts as a failed probe and is kept in ex.
                String response = sendRequest(url, getProxyInformation(), generateTestRequest(), generateTestProperties(), getSendMode());
                if (testResponseIsValid(response)) success = true;
                else {
                   log.error("Invalid response from server: " + url + ", Contents: " + response);
                   success = false;
			    }
			} catch (Exception e) { 
                ex = e;
				log.error(e);
				success = false;
			}
		}
		
		public boolean isSuccessful() { return success; }
		public Exception getException() { return ex; }
	}
	
	
	
}
