package oracle.spatial.elocation.dispatcher;

import oracle.spatial.elocation.util.Logger;

/**
 * Background thread that inspects the agents of its pool once per poll interval until marked dead.
 */
public class DaemonThread extends Thread {
	
	 private static Logger log = Logger.getLogger(DaemonThread.class.getName());
	
	 /**
	  * Volatile, so markDead is seen at the next loop check even without an interrupt.
	  */
	 private volatile boolean run; 
	 private int pollInterval; 
	 private AgentPool pool;

	 public DaemonThread(AgentPool pool, int pollInterval) {
		this.pool = pool;
		this.run = true; 
		this.pollInterval = pollInterval;
	 }
	
	 public void run() {
		 // Inspects the pool every pollInterval seconds until marked dead
		 while (run) {
			 try {
				// pollInterval is in seconds; 60 gives 60,000 ms.
				sleep(pollInterval * 1000);
				pool.inspectAllAgents();
			 } catch (InterruptedException ie) {}
         }
	 }
	 
	 public void markDead() {
	     this.run = false;
	 }
}
