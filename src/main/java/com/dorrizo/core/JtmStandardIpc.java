/*
 * Holds one message envelope, ipc, and converts it to and from JSON with Gson. init resets the
 * fields for an outgoing message and stamps an absolute expiry time. fromJson copies a parsed
 * message into ipc, turning null fields into "". isMsgExpired compares the stored expiry with the
 * current clock.
 */
package com.dorrizo.core;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class JtmStandardIpc {
    private Gson		gson = new Gson();
    public GeneralIpc_def		ipc = new GeneralIpc_def();		// Current IPC message
    GeneralIpc_def		incoming;
	
    // --------------------------------------------------------------------
	public void init( int msgExpiryInSec) {
		// For example, 30 seconds at clock time T stores T+30000 as a decimal string; the 1000L
		// multiplier keeps the arithmetic in long so large second counts do not overflow int.
		ipc.msgExpiry = ""+(System.currentTimeMillis()+(msgExpiryInSec*1000L));
		ipc.errMsg = "";
		ipc.reqCode = "";
		ipc.responseCode = "";
		ipc.msgPayloadJSON = "";
	}

    // --------------------------------------------------------------------
	public boolean  isMsgExpired() {
		if ( ipc != null) {
			// An empty or non-numeric expiry converts to 0 and so counts as expired.
			if ( toLong(ipc.msgExpiry) < System.currentTimeMillis()) return true;
		}
		return false;
	}

	private long toLong( String data) {
		if ( data == null) return 0;
		try {
			return Long.parseLong(data);
		} catch ( Exception e) {
			return 0;
		}
	}
    // --------------------------------------------------------------------
	public boolean fromJson(String incommingMsg) {
		try {
			incoming = gson.fromJson( incommingMsg, GeneralIpc_def.class);
			// Gson returns null for empty input, which is treated here like a syntax error.
			if ( incoming == null) throw new JsonSyntaxException("empty message");
			ipc.msgExpiry = (incoming.msgExpiry==null)?"":incoming.msgExpiry;
			ipc.reqCode = (incoming.reqCode==null)?"":incoming.reqCode;
			ipc.msgPayloadJSON = (incoming.msgPayloadJSON==null)?"":incoming.msgPayloadJSON;
			ipc.errMsg = (incoming.errMsg==null)?"":incoming.errMsg;
			ipc.responseCode = (incoming.responseCode==null)?"":incoming.responseCode;
		} catch ( JsonSyntaxException e) {
			// On failure only errMsg and responseCode change; the other ipc fields keep their
			// earlier values.
			ipc.errMsg = "Cannot Parse the incomming JSON message";
			ipc.responseCode = "bad";
			return false;
		}
		return true;
	}   // fromJson
	public String toJson( ) {
		return gson.toJson( ipc);
	}   // toJson

	// --------------------------------------------------------------------
}
