/*
 * IPC message record of sixteen String fields covering user, session, timestamp, screen, timeout,
 * form data, socket and send counts, error and advisory text, layout, shadow bytes and help page.
 * copy duplicates it field by field, and toJSON serialises it with Gson.
 */
package com.dorrizo.nodejs.def;

import com.google.gson.Gson;

public class JtmNodeIpcMsgDef {
    public String userId;
    public String sessionId;
    public String msgGMTTimestamp;
    public String screenName;
    public String msgTimeoutInSeconds;
    public String jtmFormSendCnt;
    public String formData;
    public String socketId;
    public String zmqId;
    public String zmqSendCnt;
    public String infrastructureErrorMsg;
    public String jtmAdvisoryMsg;
    public String screenLayoutHtml;
    public String jtmShadowBytes;
    public String jtmTableShadowBytes;
    public String screenHelpPage;

    public JtmNodeIpcMsgDef( ) {
        this.userId = "";
        this.sessionId = "";
        this.msgGMTTimestamp = "";
        this.screenName = "";
        this.msgTimeoutInSeconds = "";
        this.jtmFormSendCnt = "";
        this.formData = "";
        this.socketId = "";
        this.zmqId = "";
        this.zmqSendCnt = "";
        this.infrastructureErrorMsg = "";
        this.jtmAdvisoryMsg = "";
        this.screenLayoutHtml = "";
        // The two shadow-byte fields default to "[]", an empty JSON array string, while every
        // other field starts as an empty string.
        this.jtmShadowBytes = "[]";
        this.jtmTableShadowBytes = "[]";
        this.screenHelpPage = "";
    }

    /**
     * Every field is an immutable String, so copying the references gives a copy whose later field
     * changes do not affect the original.
     */
    public JtmNodeIpcMsgDef copy( ) {
        JtmNodeIpcMsgDef other = new JtmNodeIpcMsgDef();
        other.userId = this.userId;
        other.sessionId = this.sessionId;
        other.msgGMTTimestamp = this.msgGMTTimestamp;
        other.screenName = this.screenName;
        other.msgTimeoutInSeconds = this.msgTimeoutInSeconds;
        other.jtmFormSendCnt = this.jtmFormSendCnt;
        other.formData = this.formData;
        other.socketId = this.socketId;
        other.zmqId = this.zmqId;
        other.zmqSendCnt = this.zmqSendCnt;
        other.infrastructureErrorMsg = this.infrastructureErrorMsg;
        other.jtmAdvisoryMsg = this.jtmAdvisoryMsg;
        other.screenLayoutHtml = this.screenLayoutHtml;
        other.jtmShadowBytes = this.jtmShadowBytes;
        other.jtmTableShadowBytes = this.jtmTableShadowBytes;
        other.screenHelpPage = this.screenHelpPage;
        return other;
    }

    /**
     * Gson omits null fields by default, so a field set to null is missing from the output, while
     * empty strings still appear as "".
     */
    public String toJSON() {
        return new Gson().toJson( this );
    }
    
}
