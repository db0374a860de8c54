/*
 * Pool of agents kept in a growable array, handed out round-robin or by country, with an optional
 * daemon that inspects them periodically. Every public method is synchronized on the pool, and
 * several call isAlive, which waits for a network probe, so other callers block meanwhile,
 * including while the daemon's inspectAllAgents runs. destroy stops the daemon and empties the
 * pool, after which spawnDaemon can start a new daemon.
 */
package oracle.spatial.elocation.dispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.util.Logger;

public class AgentPool {

	   private static Logger log = oracle.spatial.elocation.util.Logger.getLogger(AgentPool.class.getName());
	   
	  /**
	   * Number of daemons started since the last destroy; it keeps spawnDaemon from starting a
	   * second one.
	   */
	  private int count = 0;
	  /**
	   * Index of the agent last handed out round-robin; starting at -1 makes the first call pick
	   * index 0.
	   */
	  private int next = -1;
      private Agent[] agents = null; 
      private int capacity = 0;
      private int size = 0; 
      private DaemonThread t = null;
      
	  public AgentPool() {
	      capacity = 128; 
	      agents = new Agent[capacity];
	      size = 0;
	   }
	   
	   public synchronized int size() {
		   return size; 
	   }
	   
	   public synchronized void spawnDaemon() {
		  if (count == 0) {
	         count++;
	         t = new DaemonThread(this, Dispatcher.pollInterval);
	         t.setDaemon(true);
	     	 t.setPriority(Thread.MIN_PRIORITY);
	    	 t.start();
		     log.info("Daemon thread started.");
		  }
	   }
	   
	   /**
	    * Null is ignored. A full array doubles, so adding the 129th agent grows capacity from 128
	    * to 256. Duplicates are not checked here; agentExists does the URL check.
	    */
	   public synchronized int addAgent(Agent m) {
		if (m == null) return size;
		if (size >= capacity) {
			Agent[] ms = new Agent[capacity*2];
			capacity *= 2;
			System.arraycopy(agents, 0, ms, 0, size);
			agents = ms;
		}
		agents[size++] = m;
		return size;
	   }
	   
	   public synchronized void removeAgent(Agent m) {
		  int idx = -1; 
		 
		  // From the first match on, each later element moves left by one; only the first
		  // occurrence is removed, and the old last slot keeps its reference.
		  for (int i = 0; i < size; i++) {
			  if (idx < 0 && agents[i] == m) 
				  idx = i;
			  if (idx >= 0) {
				  if (i >= idx && i < (size-1)) 
					  agents[i] = agents[i+1];
			  }
		  }
		  if (idx >= 0) size--;
	   }
	   
	   public synchronized boolean agentExists(String url) {
		   for (int i = 0; i < size; i++) {
			   if (agents[i].getURL().equalsIgnoreCase(url))
				   return true; 
		   }
		   return false; 
	   }
	   
	   public synchronized Agent getAgent() throws LBSException {
		  if (size == 0) {
			  throw new LBSException(LBSException.DISPATCHER, "No agent in pool.");
		  }
		  // Example: with size 3 and next 2, ++next is 3 and 3 % 3 gives 0; the modulo also brings
		  // next back into range after removals shrink size.
		  next = ++next % size;
		  Agent m = agents[next];
		  
		  // A non-dead agent is returned without a probe. For a dead one, the others and finally
		  // itself are probed in turn, and the first that answers is returned without its status
		  // being updated.
		  if (m.getStatus() != Agent.STATUS_DEAD) return m;
		  else {
		     for (int i = 0; i < size; i++) {
			    next = ++next % size;
			    if (agents[next].isAlive()) {
				    return agents[next];
			    }
		      }
		  }
		  throw new LBSException(LBSException.DISPATCHER, "could not find an active agent.");
	  }
	   
	  public synchronized Agent getAgent(int pos) {
		  return agents[pos];
	  }
	  
	   public synchronized Agent getAgent(String country) throws LBSException {
		   String[] countries = {country}; 
		   return getAgent(countries);
	   }
	   
	   /**
	    * Scans from index 0 on every call, probing each agent until one answers and supports every
	    * country, so the earliest suitable agent is always preferred.
	    */
	   public synchronized Agent getAgent(String[] countries) throws LBSException {
		   if (size == 0) throw new LBSException(LBSException.DISPATCHER, 	"No agent in pool.");
		
		   Agent m = null; 
		   for (int i = 0; i < size; i++) {
			  m = agents[i];
			  if (isAliveAndCountrySupported(m, countries)) 
				  return m;
		   }
		  throw new LBSException("No suitable agent was found for country: " + Arrays.toString(countries)); 
	  } 

	   private synchronized boolean isAliveAndCountrySupported(Agent m, String[] countries) {
		  if (m.isAlive()) {
			  m.markAlive();
			  boolean supported = true;
			  // Null or empty countries lets any agent that answers qualify; the non-short-circuit
			  // & still calls isCountrySupported for every country.
			  if (countries != null && countries.length > 0) { 
				   for (int i = 0; i < countries.length; i++) {
					   supported = supported & m.isCountrySupported(countries[i]);
				   }	  		  	
			  }
			  return supported;
		  } else {
			  m.markDead();
			  return false;
		   }
	   }

	   public synchronized void destroy() {
		   // run is set false and the sleep interrupted, so the daemon's loop ends at its next
		   // check; join then waits for it to finish.
		   if (t != null) {
			   t.markDead();
			   t.interrupt();
			   try {
				 t.join();
			   } catch (InterruptedException ie) { 
				   log.debug(ie);
			   } finally {
				   t = null;
			   }
		   }

		   Agent m = null; 
		   // Slots are nulled so the pool keeps no references to agents after destroy.
		   for (int i = 0; i < size; i++) {
			  m = agents[i];
			  agents[i] = null;
		   }
		   size = 0;
		   count = 0;
	   }
	   
	   public synchronized void inspectAllAgents() {
		   Agent m = null; 
		   for (int i = 0; i < size; i++) {
			  m = agents[i];
	          // A dead agent is only logged and, when Dispatcher.mailer is set, reported by mail;
	          // its status is not changed here.
	          if (!m.isAlive()) {
	        	     StringBuilder sb = new StringBuilder();
                     sb.append("****[");
                     sb.append(new Date());
                     sb.append("] detected a dead component [");   		   
                     sb.append(m.getURL());
                     sb.append("]***");
                     String msg = sb.toString();
                    log.error(msg);
                    if (Dispatcher.mailer != null) {
                    	Dispatcher.mailer.send("[ELOCATION ERROR] component(s) down", msg);		
                    }
           	  }
		   }
	   }
	   
       public synchronized String[] reportAgentStatus() {
    	  ArrayList<String> arr = new ArrayList<String>(size); 
    	  for (int i = 0; i < size; i++) {
    		  arr.add(agents[i].getServerStatus());
    	  }
    	  // An empty pool yields null rather than an empty array.
    	  if (arr.size() == 0) return null;
    	  else                 return arr.toArray(new String[arr.size()]);
       }
}
