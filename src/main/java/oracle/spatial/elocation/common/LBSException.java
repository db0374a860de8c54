/*
 * Checked exception that records the failing component, the time it was raised, the local host
 * name and an optional nested cause, and formats them into a multi-line report. Every constructor
 * stamps currentTime, so toString always has a date to print. The printStackTrace overloads print
 * that report followed by the cause's own trace when a cause is set, and fall back to the standard
 * trace otherwise.
 */
package oracle.spatial.elocation.common;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class LBSException extends Exception {

	public static final int UNKNOWN = 0;
	public static final int GEOCODER = 1;
	public static final int MAPPER = 2;
	public static final int ROUTER = 3;
	public static final int YP = 4;
	public static final int DISPATCHER    = 10;
	
    private int componentId = UNKNOWN;
	private String subComponent = "";
	private boolean isServer = true;
	private int severityLevel = 0;
	private Date currentTime = null;
	private String description = "";
	/**
	 * Nested cause kept apart from Throwable's own cause; only toString and the printStackTrace
	 * overloads read it.
	 */
	private Throwable detail = null;
	
	/**
	 * Resolved once when the class loads and shared by all instances; an UnknownHostException
	 * leaves it empty instead of failing class initialisation.
	 */
	private static String nodeName = "";
	static {
		if (nodeName == null || nodeName.equals("")) {
			try {
				nodeName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException uhe) {}
		}
	}
	
	public LBSException() {
	   currentTime = new Date();         
	}
	
	public LBSException(String msg) {
		super(msg);
		currentTime = new Date();
	}
	
	public LBSException(String msg, Throwable detail) {
		super(msg);
		currentTime = new Date();
		this.detail = detail;
	}
	
	/**
	 * componentId is stored as given; only GEOCODER, MAPPER, ROUTER and DISPATCHER get a name
	 * in toString.
	 */
	public LBSException(int componentId, String msg) {
		super(msg);
		this.componentId = componentId;
		currentTime = new Date();
	}
	
	public LBSException(int componentId, String msg, Throwable detail) {
		super(msg);
		this.componentId = componentId;
		currentTime = new Date();
		this.detail = detail;
	}
	
	/**
	 * No message is passed to super, so getMessage() returns null and toString prints
	 * "Message:null".
	 */
	public LBSException(int componentId, Throwable detail) {
		this.componentId = componentId;
		this.detail = detail;
		currentTime = new Date();
	}
	
	public String toString() {
	  String nl = "\n";
      String str = "Message:" + getMessage() + nl;
	  str += currentTime.toString() + nl;
	  str += "Machine Node Name: " + nodeName + nl;
	  str += "Component: ";
	  // UNKNOWN, YP and any other code add no name and no newline, so the report reads "Component:
	  // Sub-Component: ..." on one line.
	  if (componentId == GEOCODER)
		  str += "Geocoder" + nl;
	  else if (componentId == MAPPER)
		  str += "Mapper" + nl;
	  else if (componentId == ROUTER)
		  str += "Router" + nl;
	  else if (componentId == DISPATCHER)
		  str += "Dispatcher" + nl;
	  // These four fields are only set by their initialisers in this class, so they always print
	  // as "", Server Side, 0 and "".
	  str += "Sub-Component: " + subComponent + nl;
	  if (isServer) str += "Server Side" + nl;
	  else          str += "Client Side" + nl;
	  str += "Severity: " + severityLevel + nl;
	  str += "Description: " + description;
	  if (detail != null) {
        str += "Nested exception is:" + nl;
        str += detail.toString();		  
	  } 
	  return str;
	}
	
	public void printStackTrace(PrintStream ps) {
		   if (detail == null) {
			   super.printStackTrace(ps);
		   } else {
	           // Locking the stream keeps the report and the cause's trace together when other
	           // threads print to the same stream.
	           synchronized (ps) {
	               ps.println(this);
	     	       detail.printStackTrace(ps);
	           }
		   }
	}

	public void printStackTrace() {
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintWriter pw) {
        if (detail == null) {
        	super.printStackTrace(pw);
        } else {
		    synchronized(pw) {
			    pw.println(this);
			    detail.printStackTrace(pw);
		    }
        }
	}
	
}
