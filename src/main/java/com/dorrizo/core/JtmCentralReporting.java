/*
 * Formats info, error and stats reports under topics and prints them to standard output from one
 * background thread, conflating repeated reports. report stores the newest content per key, queues
 * the key only if it is not already waiting, and pushes a token onto a blocking queue. The
 * reporter thread takes a token, polls a key and prints that key's latest content. The thread
 * starts on the first report and is started again by a later report once it has exited. The
 * instance is a singleton created on first use.
 */
package com.dorrizo.core;

import com.dorrizo.core.base.JtmReportMessage;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class JtmCentralReporting {
    private static final String REPORTING_SOCKET = "reporting_socket";
    private JtmStartupParams params = JtmStartupParams.getInstance();

    public void setConnectionEndPoint(String connectionEndpoint)
    {
        connectionEndPoint = connectionEndpoint;
    }
    
    /**
     * Interrupts the reporter thread and waits one second. The thread clears threadStarted as it
     * exits, so the next report starts a fresh one.
     */
    public void reset() {
        if (threadStarted != null) {
            threadStarted.interrupt();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
        }
    }
    
    public void reportStats(String topic, String content) {
        report("/stats/"+topic, content);
    }    
    
    public void reportInfo(String content) {
        reportInfo(params.serviceName + "/" + this.params.serviceComponent, content);
    }
    
    /**
     * Numbered messages go under "/info/<number>/<service>/<component>", with their text looked up
     * from JtmReportMessage by number.
     */
    public void reportInfo(Integer msgNumber) {
        reportInfo(params.serviceName + "/" + params.serviceComponent, msgNumber);
    }

    public void reportInfo(String topic, String content) {
        report("/info/"+topic, content);
    }
    
    public void reportInfo(String topic, Integer msgNumber) {

        report("/info/"+ msgNumber +"/"+topic, JtmReportMessage.getInst().get(msgNumber));
    }

    public void reportError(Integer msgNumber) {
        reportError(params.serviceName + "/" + params.serviceComponent, msgNumber);
    }

    public void reportError(String content) {
        reportError(params.serviceName + "/" + params.serviceComponent, content);
    }

    public void reportError(String topic, String content) {
        report("/error/"+topic, content);
    }

    public void reportError(String topic, Integer msgNumber) {
        report("/error/"+ msgNumber +"/"+topic, JtmReportMessage.getInst().get(msgNumber));
    }

    // should be only reporting activities
    public synchronized void report(String topic, String content) {
        // The process id is appended to the topic and the first four characters of the content are
        // prefixed to form the key, so reports on one topic conflate only when their content
        // starts alike. For example, content "Bind: x" on topic "/info/svc/comp/42" gets the key
        // "Bind/info/svc/comp/42"; content of four or fewer characters uses the fixed prefix
        // "1234".
        topic+="/" + getPID();
        String key;
        if (content.length()>4) {
            key = content.substring(0,4) + topic;
        } else {
            key = "1234" + topic;
        }
        conflatedData.put(key, content);
        singleThreadGateway(key, 0);        
        // One token is pushed per report, even when the key was conflated. Spare tokens make the
        // reporter poll an empty key queue and skip.
        work_Q.push(cnt = cnt + 1);
        
        
        // Every branch starts the same console reporter. The first report then waits one second
        // while still holding this object's lock.
        if (threadStarted == null) {
            if ("".equals(connectionEndPoint)) {
                connectionEndPoint = JtmStartupParams.getInstance().getParam(REPORTING_SOCKET);
                if ("".equals(connectionEndPoint) ) {
                    // do stdout
                    (threadStarted = new Thread(new ConsoleReporter())).start();
                } else {
                    // connectionEndPoint is not used for the time being!!!
                    (threadStarted = new Thread(new ConsoleReporter())).start();
                }
            } else {
                (threadStarted = new Thread(new ConsoleReporter())).start();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
        }
    }
    
    /**
     * Keeps the queue bookkeeping under one lock. Task 0 adds the key to conflationQ only when its
     * pending count is absent or 0, then increments the count. Task 1 resets the count to 0 and
     * returns the stored content. For example, two reports with one key before the reporter runs
     * give a count of 2 and one queued key, and the reporter prints only the second content.
     */
    public String singleThreadGateway(String key, int task) {
        synchronized (this) {
            switch (task) {
                case 0:
                    if (conflationQ_count.containsKey(key)) {
                        Integer count = conflationQ_count.get(key);
                        if (count == 0) {
                            conflationQ.add(key);
                        }
                        count++;
                        conflationQ_count.replace(key, count);
                    } 
                    else {
                        conflationQ_count.put(key, 1);
                        conflationQ.add(key);
                    }
                    break;
                case 1:
                    conflationQ_count.put(key, 0);
                    return(conflatedData.get(key));
            }
        }
        return "";
    }
            
    
    /**
     * Caches, on the first call, the part of the runtime name before '@'.
     */
    public String getPID() {
        if ("".equals(pid)) {
            String processName = ManagementFactory.getRuntimeMXBean().getName();
            pid = processName.split("@")[0];
        }
        return pid;
    }
    
    private String pid = "";
    private final Map<String, String> conflatedData = new ConcurrentHashMap<>();
    private final Map<String, Integer> conflationQ_count = new ConcurrentHashMap<>();
    private final ConcurrentLinkedDeque<String> conflationQ = new ConcurrentLinkedDeque<>() ;    
    
    
    private String connectionEndPoint = "";
    private volatile Thread threadStarted = null;    
    private final SimpleDateFormat format = new SimpleDateFormat("MMM-dd/HH:mm:ss");

    private Integer cnt = 0;
    private final BlockingDeque<Integer> work_Q = new LinkedBlockingDeque<>();
    private class ConsoleReporter implements Runnable {
        @Override
        public void run() {
            // Runs until interrupted, then clears threadStarted so that report can start a new
            // thread.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    work_Q.take();  // just use to determine if something is in the queue
                    String key = conflationQ.poll();                    
                    if (key != null) {
                        String content = singleThreadGateway(key,1);
                        // The four-character key prefix is dropped, so each line is the topic, a
                        // MMM-dd/HH:mm:ss timestamp and the content. Lines whose text contains
                        // "/stats" are not printed.
                        String topicWithTimestamp = key.substring(4) +"/" + format.format(new Date()) +","+ content;
                        if (!(topicWithTimestamp.contains("/stats")) ) {
                            System.out.println(topicWithTimestamp);
                        }
                    }
                } catch (InterruptedException ex) {
                    break;
                }
            }
            threadStarted = null;
        }
    }
    
    /**
     * Debug output of the sizes and entries of the conflation maps and queues.
     */
    public void dumpit() {
        System.out.println("conflatedData.size() ="+conflatedData.size());
        System.out.println("conflationQ_count.size() ="+conflationQ_count.size());
        System.out.println("conflationQ.size() ="+conflationQ.size());
        System.out.println("work_Q.size() ="+work_Q.size());

        for (Map.Entry<String, String> entry : conflatedData.entrySet()) {
            System.out.println("Key : " + entry.getKey() + " value : " + entry.getValue());
        }
        for (Map.Entry<String, Integer> entry : conflationQ_count.entrySet()) {
            System.out.println("Key2 : " + entry.getKey() + " value2 : " + entry.getValue());
        }
    }
    

    private JtmCentralReporting() {
    }
    
    /**
     * The holder class is initialized on the first call, which creates the single instance.
     */
    public static JtmCentralReporting getInst() {
        return JtmCentralReportingSingletonHelper.INSTANCE;
    }
    
    private static class JtmCentralReportingSingletonHelper {
        private static final JtmCentralReporting INSTANCE = new JtmCentralReporting();
    }
    
}
