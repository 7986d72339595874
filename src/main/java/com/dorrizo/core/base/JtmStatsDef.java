/*
 * Statistics report record: report time, service name, pid and start time as strings, plus a map
 * of named counters that starts empty.
 */
package com.dorrizo.core.base;

import java.util.HashMap;
import java.util.Map;

public class JtmStatsDef {
    public String reportTime;
    public String serviceName;
    public String pid;
    public String startedAt;
    public Map<String, Long> KVPair; 

    public JtmStatsDef( ) {
        this.reportTime = "";
        this.serviceName = "";
        this.pid = "";
        this.startedAt = "";
        this.KVPair = new HashMap<>( );
    }

}
