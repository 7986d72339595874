package com.dorrizo.core;

public class JtmUtil {
	private String	protocol;
	private String	address;
	private String	hostname;
	private String	port;
	
	public void parseSimpleURI( String value) {

		int pos = value.indexOf("://");
		if (pos < 0) {
			throw new IllegalArgumentException("Invalid URI: " + value);
		}
		protocol = value.substring(0, pos);	// protocol
		address = value.substring(pos + 3);

		// Address can't be empty
		if (protocol.isEmpty() || address.isEmpty()) {
			throw new IllegalArgumentException("Invalid URI: " + value);
		}
		
		// Validate address format
		pos = address.indexOf(":");
		if (pos < 0) {
			throw new IllegalArgumentException("Invalid address: " + address);
		}
		hostname = address.substring(0, pos);
		port = address.substring(pos+1);
	}

	public String getProtocol() {return protocol;}
	public String getAddress() {return address;}
	public String getHostname() {return hostname;}
	/**
	 * The port is parsed on every call and throws NumberFormatException when it is not numeric or
	 * was never set.
	 */
	public int getPort() {return Integer.parseInt(port);}
	
	/**
	 * A non-static inner class, so creating one needs a JtmUtil instance; it applies the same
	 * rules as parseSimpleURI.
	 */
	public class SimpleURI {
		private final String	protocol;
		private final String	address;
		private final String	hostname;
		private final String	port;
		
		public SimpleURI(String value) {

			int pos = value.indexOf("://");
			if (pos < 0) {
				throw new IllegalArgumentException("Invalid URI: " + value);
			}
			protocol = value.substring(0, pos);
			address = value.substring(pos + 3);

			// Address can't be empty
			if (protocol.isEmpty() || address.isEmpty()) {
				throw new IllegalArgumentException("Invalid URI: " + value);
			}
			
			// Validate address format
			pos = address.indexOf(":");
			if (pos < 0) {
				throw new IllegalArgumentException("Invalid address: " + address);
			}
			hostname = address.substring(0, pos);
			port = address.substring(pos+1);
		}
		
		public String getProtocol() {return protocol;}
		public String getAddress() {return address;}
		public String getHostname() {return hostname;}
		public int getPort() {return Integer.parseInt(port);}
	}
	
	// Useable versions
	public SimpleURI  uri = null;
	
	
	// -------------------------------------------------------------------
	private JtmUtil() {}
	
    public static JtmUtil getInst() { return JtmUtilSingletonHelper.INSTANCE; }
    private static class JtmUtilSingletonHelper {
        private static final JtmUtil INSTANCE = new JtmUtil();
    }
	
}
