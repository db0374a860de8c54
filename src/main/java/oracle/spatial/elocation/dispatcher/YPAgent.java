/*
 * Adds the yellow-pages request format to Agent. It supplies a fixed test request for one city and
 * a response check that looks only for the yp_response text. Its process method serialises the
 * request document and posts it through sendRequest with the agent's proxy and send mode.
 */
package oracle.spatial.elocation.dispatcher;

import java.io.FileNotFoundException;
import java.io.StringWriter;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.util.Logger;
import oracle.xml.parser.v2.XMLDocument;

/**
 * The YPAgent represents a yellow-pages (business listing) server of the yp_cluster: it sends
 * yp_request documents to it and returns its yp_response.
 */
public class YPAgent extends Agent {
    private static Logger log = Logger.getLogger(YPAgent.class.getName());

    public YPAgent(String url, String supportedCountries, String appId, String token, ProxyInformation proxyInfo) {
        super(url, supportedCountries, appId, token, proxyInfo);
    }

    public String generateTestRequest() {
        return "<?xml version=\"1.0\" standalone=\"yes\"?><yp_request id=\"0\"><city>Nashua</city></yp_request>";
    }

    public boolean testResponseIsValid(String response) {
        // A substring test: any non-null response containing yp_response anywhere is accepted.
        return response != null && response.indexOf("yp_response") >= 0;
    }

    public String getAgentType() {
        return "YP";
    }

    /** Sends the request document; a FileNotFoundException is retried once. */
    public String process(XMLDocument requestDoc) throws LBSException {
        String request;
        try {
            // The document is printed to text first because sendRequest takes the request as a
            // string. A printing failure becomes a YP error before anything is sent.
            StringWriter sw = new StringWriter(1000);
            requestDoc.print(sw);
            request = sw.toString();
        } catch (Exception e) {
            throw new LBSException(LBSException.YP, "Cannot print the yp request", e);
        }
        try {
            return sendRequest(this.url, getProxyInformation(), request, null, getSendMode());
        } catch (FileNotFoundException fe) {
            // The failure is logged before the single retry; a failure of the retry is wrapped
            // without a further log entry.
            logError(this.url, request, null, getProxyInformation(), "Error sending request. Attempting again...");
            try {
                return sendRequest(this.url, getProxyInformation(), request, null, getSendMode());
            } catch (Exception e) {
                throw new LBSException(LBSException.YP, "Error handling yp request in YPAgent", e);
            }
        } catch (Exception e) {
            // Any other failure of the first attempt is logged and not retried.
            log.error("Error handling yp request: " + e.getMessage());
            throw new LBSException(LBSException.YP, "Error handling yp request in YPAgent", e);
        }
    }
}
