/*
 * Serves fixed status texts by numeric code from one shared instance. getInst returns a lazily
 * created singleton held in a nested holder class, and get fills the code table on its first call,
 * then looks up the code.
 */
package com.dorrizo.core.base;

import java.util.HashMap;
import java.util.Map;

public class JtmReportMessage { 
    
    /**
     * Synchronized so the first-call load cannot run twice or be read half-filled; an unknown code
     * such as 5 yields "No entry for msg 5".
     */
    public synchronized String get(int msgNumber ) {
        if ( this.msgMap.isEmpty() ) {
            load();
        }
        
        if ( this.msgMap.containsKey( msgNumber ) ) {
           return this.msgMap.get( msgNumber );
        }
        
        return "No entry for msg " + msgNumber;
    }
    
    /**
     * Each text starts with its own code, so callers can log the returned string as it is.
     */
    private void load() {
        this.msgMap.put( 0, "0 No Error: the operation executed successfully" );
        this.msgMap.put( 1, "1 End of file reached" );
        this.msgMap.put( 2, "2 The operation specified is not allowed" );
        this.msgMap.put( 10, "10 Operation failed because a duplicate key already exists" );
        this.msgMap.put( 11, "11 File or Record is not found" );
        this.msgMap.put( 12, "12 resource is in use" );
        this.msgMap.put( 13, "13 Improper format specified" );
        this.msgMap.put( 16, "16 No file or resource has been opened" );
        this.msgMap.put( 40, "40 The operation timed out" );
        this.msgMap.put( 48, "48 Security violation" );
        this.msgMap.put( 1000, "1000 Service Starting Up" );
        this.msgMap.put( 1001, "1001 Service Shutting Down" );
        this.msgMap.put( 1002, "1002 Service Abending" );
        this.msgMap.put( 1003, "1003 Required params are missing, to start this program" );
        this.msgMap.put( 1004, "1004 Application IPC message - JSON string to object transformation failed" );
        this.msgMap.put( 1005, "1005 ZeroMq socket error" );
    }
    
    private Map<Integer, String> msgMap = new HashMap<>();
    
    /**
     * Private so that getInst is the only way to obtain the instance.
     */
    private JtmReportMessage() { }

    public static JtmReportMessage getInst() {
     return JtmReportMessageHolder.INSTANCE;
    }

    private static class JtmReportMessageHolder {

      private static final JtmReportMessage INSTANCE = new JtmReportMessage();
    }

}
