package oracle.spatial.elocation.dispatcher;

import oracle.spatial.elocation.util.Logger;

/**
 * Background thread that only sleeps until marked dead; it performs no agent checks itself.
 */
public class DaemonThread extends Thread {
	
	 private static Logger log = Logger.getLogger(DaemonThread.class.getName());
	
	 /**
	  * Not volatile, so markDead may only be seen after the interrupt wakes the thread.
	  */
	 private boolean run; 
	 private int pollInterval; 
	 private AgentPool pool;

	 public DaemonThread(AgentPool pool, int pollInterval) {
		this.pool = pool;
		this.run = true; 
		this.pollInterval = pollInterval;
	 }
	
	 public void run() {
		 // Sleeps in intervals of pollInterval seconds until marked dead
		 while (run) {
			 try {
				// pollInterval is in seconds; 60 gives 60,000 ms.
				sleep(pollInterval * 1000);
			 } catch (InterruptedException ie) {}
         }
	 }
	 
	 public void markDead() {
	     this.run = false;
	 }
}
