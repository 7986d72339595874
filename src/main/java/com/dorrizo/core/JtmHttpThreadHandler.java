/*
 * Serves one POST request. It reads the whole body, then answers 400 with a plain-text message if
 * the cookie header is absent or empty, if Content-Type lacks application/json, or if the body is
 * under two bytes. Otherwise it queues the body with JtmHttpReceiveSingleton and blocks until a
 * reply is posted, and echoes the request cookie back as a response header.
 */
package com.dorrizo.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import net.freeutils.httpserver.HTTPServer;

public class JtmHttpThreadHandler {
    // ---------------------------------------------------------
    public int jtmHttpThreadServr( HTTPServer.Request req, HTTPServer.Response resp ) throws IOException {
    	InputStream in;
    	
    	in = req.getBody();

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads in 1024-byte chunks until end of stream, so the body is fully consumed before any
        // check can reject the request.
        for (int length; (length = in.read(buffer)) != -1; ) {
            result.write(buffer, 0, length);
        }

        // Handle cookie
        HTTPServer.Headers hdr;
        hdr = req.getHeaders();
        
        // is a cookie present?
        if ( hdr.get("cookie") == null || "".equals( hdr.get("cookie"))) {
            resp.getHeaders().add("Content-Type", "text/plain");
            resp.send( 400, "Missing cookie info");
            return 0;
        }
        // add cookie
        resp.getHeaders().add("cookie", hdr.get("cookie"));

        if ( hdr.get("Content-Type") == null || !hdr.get("Content-Type").contains("application/json")) {
            resp.getHeaders().add("Content-Type", "text/plain");
            resp.send( 400, "Content-Type must be application/json");
            return 0;
        }
        
        // An empty or one-byte body fails; "{}" is two bytes and passes.
        if ( result.size() < 2) {
            resp.getHeaders().add("Content-Type", "text/plain");
            resp.send( 400, "Body of message is bad");
        	return 0;
        }

        resp.getHeaders().add("Content-Type", "application/json");

        CountDownLatch cdl = new CountDownLatch(1);

        Long seqMsgId = JtmHttpReceiveSingleton.getInst().httpAddWork( cdl, result.toString("UTF-8")); 

        // Wait for reply to be generated
        try {
			// Blocks this server thread with no timeout until sendReply counts the latch down.
			cdl.await();
			
			// Handle the answer
			String buf = JtmHttpReceiveSingleton.getInst().httpGetReply( seqMsgId);
	        // When no reply string comes back, nothing is sent from here.
	        if ( buf != null) resp.send( 200, buf);

		} catch (InterruptedException e) {
			System.out.println( "Thread Interrupted - Shutting down");
			// An interrupt while waiting ends the whole process with status 0.
			System.exit(0);
		}
        
        return 0;
    }
}
