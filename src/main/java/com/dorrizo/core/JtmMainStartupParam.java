/*
 * Checks start-up arguments for two launch modes and ends the process with status 1 when a
 * required value is missing. Both checks first let JtmStartupParams parse the arguments. The
 * server check requires bind_socket; the batch check requires activemq_connection_string and
 * activemq_qname. A JtmCustomException from parsing is printed and also ends the process.
 */
package com.dorrizo.core;

import com.dorrizo.core.base.JtmCustomException;

public class JtmMainStartupParam {
	
	private static JtmStartupParams params = JtmStartupParams.getInstance();
	
	private static final String BIND_SOCKET = "bind_socket";
	private static final String ACTIVEMQ_SOCKET = "activemq_connection_string";
	private static final String ACTIVEMQ_QNAME = "activemq_qname";

	// --------------------------------------------------------
	public void checkStartParams(String[] args) {
		try {
			params.parseParams(args);
			boolean error = false;
		    // getParam returns "" when a key is found in no source, so an empty string means the
		    // value is missing.
		    if ( "".equals(params.getParam( BIND_SOCKET))) {
		    	System.err.println( "Required "+BIND_SOCKET);
		    	error = true;
		    }
		    
		    // Different set of mandatory params for the 2 scenarios
			if ( error) {
			    System.err.println( "Required param(s) are missing, to start this program");
				System.exit(1);
			}
			
		} catch (JtmCustomException ex) {
		    System.err.println( ex.toString());
		    System.exit(1);
		}
	}

	// --------------------------------------------------------
	public void checkBatchStartParams(String[] args) {
		try {
			params.parseParams(args);
			boolean error = false;
		    // Both parameters are checked before exiting so that every missing one gets reported.
		    if ( checkMandatoryParam(ACTIVEMQ_SOCKET)) error = true;
		    if ( checkMandatoryParam(ACTIVEMQ_QNAME)) error = true;
		    
		    // Different set of mandatory params for the 2 scenarios
			if ( error) {
			    System.err.println( "Required param(s) are missing, to start this Batch program");
				System.exit(1);
			}
			
		} catch (JtmCustomException ex) {
		    System.err.print( ex.toString());
		    System.exit(1);
		}
	}
	
	// --------------------------------------------------------
	public boolean checkMandatoryParam( String paramName) {
	    if ( "".equals(JtmStartupParams.getInstance().getParam(paramName))) {
	    	System.err.println( "Required "+paramName);
		    System.err.println( "Required params are missing, to start this program");
			return true;
	    }
	    return false;
	}
	
	// -------------------------------------------------------------------
	private JtmMainStartupParam() {}
	
    /**
     * Holder idiom: the instance is created on the first getInst call.
     */
    public static JtmMainStartupParam getInst() { return JtmMainStartParamHolder.INSTANCE; }
    private static class JtmMainStartParamHolder {
        private static final JtmMainStartupParam INSTANCE = new JtmMainStartupParam();
    }

}
