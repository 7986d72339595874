/*
 * Bridges the HTTP server threads to one consumer that pulls requests and posts replies. For each
 * POST, JtmHttpThreadHandler calls httpAddWork, which gives the request an increasing id, stores
 * its details in a concurrent map and appends the id to a blocking queue; the handler then blocks
 * on its latch. The consumer calls receiveRequest, which waits once for server start-up, takes the
 * next id and keeps it in msgId. The consumer then calls sendReply, which stores the reply and
 * releases the latch, after which the handler collects the reply with httpGetReply, which removes
 * the entry. setBindEndpoint must run before startThread to replace the default port 3000.
 */
package com.dorrizo.core;

import java.io.IOException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;

import net.freeutils.httpserver.HTTPServer;

public class JtmHttpReceiveSingleton {

	private int port = 3000;
	
	public void setBindEndpoint( String endPoint) {
		JtmUtil.getInst().parseSimpleURI(endPoint);
		port = JtmUtil.getInst().getPort();
	}

	/**
	 * Holds the id that the one-argument sendReply answers, so receiveRequest and that sendReply
	 * must alternate on a single consumer.
	 */
	public Long		msgId=0L;
	public String	receiveRequest() {
		// first time through - wait for latch to be released
		if ( startupLatch != null) {
			try {
				startupLatch.await();
				// Nulling the latch makes every later call skip the start-up wait.
				startupLatch = null;
			} catch (InterruptedException e1) {}
		}

		try {
			msgId = work_Q.take();
		} catch (InterruptedException e) {
			return null;
		}
		
		// There is no entry when the id's reply was already collected by httpGetReply; an
		// interrupted take also yields null.
		if ( httpChannels.get(msgId) == null) return null;
		return httpChannels.get(msgId).reqBuf;
	}

	/**
	 * Answers the request last returned by receiveRequest. Resetting msgId to 0 makes a repeat
	 * call find nothing, since ids start at 1.
	 */
	public void sendReply( String reply) {
		HttpDetails hd;
		hd = httpChannels.get(msgId);
		if ( hd != null) {
			hd.resBuf = reply;
			hd.latch.countDown();
		}
		msgId=0L;
	}

	/**
	 * Answers any queued request by its id without touching msgId, so replies can be sent out of
	 * arrival order.
	 */
	public void sendReply(Long specificConnectId, String reply) {
		HttpDetails hd;
		hd = httpChannels.get(specificConnectId);
		if ( hd != null) {
			hd.resBuf = reply;
			hd.latch.countDown();
		}
	}


	// -------------------------------------------------------------------
	public class HttpDetails {
		Long			msgId;
		CountDownLatch	latch;
		String			reqBuf;
		String			resBuf;
		
		public HttpDetails(CountDownLatch httpLatch, Long msgId) {
			this.msgId = msgId;
			latch = httpLatch;
		}	// constructor
	}	// HttpDetails

	// -------------------------------------------------------------------
	private Long		seqMsgId = 0L;
	/**
	 * Synchronized so that the id increment, the map insert and the queue append happen as one
	 * step, and the queue order matches id order. The first call returns 1, the next returns 2.
	 */
	public synchronized Long httpAddWork(CountDownLatch httpLatch, String buf ) {
		this.seqMsgId++;
		HttpDetails hd = new HttpDetails(httpLatch, this.seqMsgId);
		hd.reqBuf = buf;
		hd.resBuf = null;
		
		// Save connection details
		httpChannels.put(this.seqMsgId, hd);
		
		// Add to the tail of work Q so receiveRequest receives the msgIds in arrival order
		work_Q.add(this.seqMsgId);
		return this.seqMsgId;	// return the ID we assigned. Will use it later
	}	// httpAddWork

	// -------------------------------------------------------------------
	public String httpGetReply( Long msgId ) {
		HttpDetails hd;
		hd = httpChannels.get(msgId);
		if ( hd != null) {
			httpChannels.remove(msgId);
			return hd.resBuf;
		}
		return null;
	}	// httpGetReply

	// -------------------------------------------------------------------
	private ConcurrentMap<Long, HttpDetails> httpChannels = new ConcurrentHashMap<>();
	public final BlockingDeque<Long> work_Q = new LinkedBlockingDeque<Long>();


	public void shutdown() {
		if ( server != null) server.stop();
	}

	// Non blocking
	CountDownLatch startupLatch = new CountDownLatch(1);
	HTTPServer server = null;
	/**
	 * Each POST to any path under "/" runs on a server thread through a new JtmHttpThreadHandler.
	 * Only a successful start releases startupLatch for receiveRequest. A bind failure ends the
	 * process with status 1.
	 */
	public void startThread() {
		server = new HTTPServer( port);
		HTTPServer.VirtualHost host = server.getVirtualHost(null); // default host
		host.addContext("/", new HTTPServer.ContextHandler() {
			@Override
			public int serve(HTTPServer.Request req, HTTPServer.Response resp) throws IOException {
				JtmHttpThreadHandler serve = new JtmHttpThreadHandler();
				serve.jtmHttpThreadServr(req, resp);
				return 0;
	            }
	        }, "POST");

		try {
			server.start();
			startupLatch.countDown();
			System.out.println( "Server started - bind to 0.0.0.0:"+port);
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println( "Shutting down - HTTP bind server failed");
			System.exit(1);
		}
  	}

	// -------------------------------------------------------------------
	private JtmHttpReceiveSingleton() {}
    
    /**
     * Holder idiom: JVM class initialisation creates the single instance on the first getInst
     * call.
     */
    public static JtmHttpReceiveSingleton getInst() { return JtmHttpReceiveSingletonHelper.INSTANCE; }
    private static class JtmHttpReceiveSingletonHelper {
        private static final JtmHttpReceiveSingleton INSTANCE = new JtmHttpReceiveSingleton();
    }
    
}
