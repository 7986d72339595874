/*
 * Singleton that gathers start-up settings from JCommander options, an optional properties file,
 * environment variables and system properties. parseParams must run first. It binds the named and
 * -D options and loads the file named by -properties. It then fills env, serviceName and
 * serviceComponent from getParam when the command line left them empty, exiting after a ten-second
 * pause if any is still missing. getParam checks the environment variable, then the -D option,
 * then the properties file, then the JVM system property, and returns "" when none has the key.
 */
package com.dorrizo.core;

import com.beust.jcommander.DynamicParameter;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.dorrizo.core.base.JtmCustomException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class JtmStartupParams {
	
	@Parameter( names = "-env", description = "environment i.e. PROD or DEV")
	public	String		env;
	@Parameter( names = { "-serviceName", "-SN" }, description = "Service name this program is running under")
	public	String		serviceName;
	@Parameter( names = { "-serviceComponent", "-SC" }, description = "Service Component name this program is running under")
	public	String		serviceComponent;
	@Parameter( names = "-properties", description = "Optional, properties file")
	public	String		properties = "";

	@Parameter(names = { "-log", "-verbose" }, description = "Level of verbosity")
    public Integer 	verbose = 0;

	@Parameter(names = {"-debug"}, description = "Debug mode")
	public boolean debug = false;
	
	// Dynamic params - beginning with -D
	@DynamicParameter(names = "-D", description = "Dynamic parameters")
	private Map<String, String> dynamicParams = new HashMap<String, String>();
	
	private Properties 	prop = new Properties();
	
	// ---------------------------------------------------------------------
	public void parseParams(String[] args) throws JtmCustomException {
		boolean error = false;
	    try {
	    	// A parse error is only printed; fields keep their defaults and the error flag stays
	    	// false.
	    	JCommander.newBuilder().addObject(this).build().parse(args);
	    }
	    catch (ParameterException ex) {
	        System.out.println(ex.getMessage());
	        error = false;
	    }


	    // Process optional properties file
		if ( !"".equals(properties)) {
			FileInputStream reader = null;
			try {
		        reader = new FileInputStream(properties);
		        prop.load(reader);
			} catch ( FileNotFoundException ex) {
				// Load failures become JtmCustomException, and the finally block closes the reader
				// on every path.
				throw new JtmCustomException( "-properties file [" + properties + "] not found");
			} catch ( IOException ex) {
				throw new JtmCustomException( "-properties file [" + properties + "] IO error encountered");
			} finally {
				if(null != reader) {
					try {
						reader.close();
					} catch(IOException e) {}
				}
			}
		}
		
		if ( env==null || "".equals(env)) {
			if ( "".equals(getParam("env"))) {
				System.out.println("Environment variable 'env' MUST be set");
				error = true;
			} else {
				env = getParam("env");
			}
		}
		if ( serviceName==null || "".equals(serviceName)) {
			// Example: with no -SN option, SN unset everywhere and a property serviceName=svc, the
			// check passes; getParam("SN") gives "", so the second lookup sets "svc".
			if ( "".equals(getParam("SN")) && "".equals(getParam("serviceName"))) {
				System.out.println("Environment variable 'serviceName | SN' MUST be set");
				error = true;
			} else {
				serviceName = getParam("SN");
				if ( "".equals(serviceName)) serviceName = getParam("serviceName");
			}
		}
		if ( serviceComponent==null || "".equals(serviceComponent)) {
			if ( "".equals(getParam("SC")) && "".equals(getParam("serviceComponent"))) {
				System.out.println("Environment variable 'serviceComponent | SC' MUST be set");
				error = true;
			} else {
				serviceComponent = getParam("SC");
				if ( "".equals(serviceComponent)) serviceComponent = getParam("serviceComponent");
			}
		}
		if ( error) {
			// Pause before exiting
			try { Thread.sleep(10000);} catch (InterruptedException e) {	}
			System.exit(1);
		}
	}

    // ---------------------------------------------------------------------
	public int getParam( String key, int defaulted) {
		String result = getParam( key);
		if ( "".equals(result)) return defaulted;
		try {
			return Integer.parseInt( result);
		} catch ( NumberFormatException e) {
			return defaulted;
		}
	}
    // ---------------------------------------------------------------------
	public String getParam( String key, String defaulted) {
		String result = getParam( key);
		if ( "".equals(result)) return defaulted;
		return result;
	}
		
	
    // ---------------------------------------------------------------------
	public String getParam( String key) {
		// Check environment variables
		if ( System.getenv(key) != null) {
			return System.getenv(key);
		}

		if ( !dynamicParams.isEmpty()) {
			if ( dynamicParams.containsKey(key)) {
				return dynamicParams.get(key);
			}
		}

		// Look in properties file
		if ( !"".equals(properties)) {
			// Checked only when a properties file was named, so values added by setParam are found
			// here only in that case.
			if ( prop.containsKey(key)) {
				return prop.getProperty(key);
			}
		}

		// Check start-up parms - (-D) style
		return System.getProperty(key,"");
	}

    // ---------------------------------------------------------------------
    // Only change the local in-memory properties
	public void setParam( String key, String val) {
		// Changes only the in-memory Properties, never the file on disk.
		prop.put( key, val);
	}

    // ---------------------------------------------------------------------
	private JtmStartupParams() {}
	
    public static JtmStartupParams getInstance() { return JtmStartupParamsHolder.INSTANCE; }
    private static class JtmStartupParamsHolder {
        private static final JtmStartupParams INSTANCE = new JtmStartupParams();
    }
	
}
