/*
 * Counts named events in a JtmStatsDef and publishes them as JSON through JtmCentralReporting from
 * a background thread. Both setServiceName and increment start that thread when it is not already
 * running. The thread first sleeps 500 ms, then waits reportInterval between publishes. Counter
 * updates and setServiceName synchronize on the instance; publishStats runs on the reporter
 * thread.
 */
package com.dorrizo.core;

import com.google.gson.Gson;
import com.dorrizo.core.base.JtmStatsDef;

import java.util.Date;

public class JtmStatsReporter {
    private static final String		STATS_INTERVAL = "stats_interval";

    /**
     * Default of one minute in milliseconds, replaced when setServiceName runs.
     */
    public  int		reportInterval = 1*60*1000;
    private int		sleepInterval = 500;
    
    public synchronized void setServiceName(String serviceName) {
    	stats.serviceName = serviceName;
    	stats.startedAt = new Date().toString();
    	stats.KVPair.put( "startedAt", System.currentTimeMillis());
    	// Number of seconds, from parameter. Convert to millis
        reportInterval = JtmStartupParams.getInstance().getParam(STATS_INTERVAL,60)*1000;
        if ( threadStarted == null) (threadStarted = new Thread(new StatsReporter())).start();	// Start stats thread running
    }

    public synchronized void increment( String key) {
    	Long		counter;
    	counter = stats.KVPair.get(key);
    	// A key seen for the first time starts from 0, so its first increment stores 1.
    	if ( counter == null) counter = Long.valueOf(0);
    	counter = counter+1;
    	stats.KVPair.put(key, counter);
        if ( threadStarted == null) (threadStarted = new Thread(new StatsReporter())).start();	// Start stats thread running
    }


    // ---------------------------------------------------------------------------
	private final JtmStatsDef		stats = new JtmStatsDef(); 
	private final Gson				gson = new Gson();
	
	private void publishStats() {
    	// Stamps the process id and the report time into the stats just before serialising them.
    	stats.pid = JtmCentralReporting.getInst().getPID();
    	stats.reportTime = new Date().toString();
    	stats.KVPair.put( "reportTime", System.currentTimeMillis());
    	
    	JtmCentralReporting.getInst().reportStats(stats.serviceName, gson.toJson( stats));
	}
	
	// ----------------------------------------------------------------------------------
    private	volatile Thread threadStarted = null;
	private class StatsReporter implements Runnable {
		@Override
		public void run() {
        	while (!Thread.currentThread().isInterrupted()) {
        		// Sleep until first interval, then just report
        		try { Thread.sleep(sleepInterval); 
        			// After the first short sleep, each later sleep uses reportInterval, re-read
        			// on every pass.
        			sleepInterval = reportInterval;
        		} catch (InterruptedException e) {	} 
        		
        		// Do the work now
        		publishStats();

        	}
        	// Clearing the field lets the next setServiceName or increment start a new reporter
        	// thread.
        	threadStarted = null;	// thread interrupted, so enable it spawning again
		}
	}
	
	// ----------------------------------------------------------------------------------
	private JtmStatsReporter() {}
	
    public static JtmStatsReporter getInst() { return JtmStatsReporterSingletonHelper.INSTANCE; }
    private static class JtmStatsReporterSingletonHelper {
        private static final JtmStatsReporter INSTANCE = new JtmStatsReporter();
    }
}
