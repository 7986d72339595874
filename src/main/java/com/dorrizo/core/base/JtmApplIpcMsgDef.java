/*
 * Holds an application IPC message as twelve public String fields with no methods. The constructor
 * sets every field to an empty string so none starts as null, and direct field access lets a
 * serialiser such as Gson map it field by field.
 */
package com.dorrizo.core.base;

public class JtmApplIpcMsgDef {
    public String messageId;
    public String userId;
    public String requestCode;
    public String replyCode;
    public String errorMsg;
    public String msgExpiryTS;
    public String screenName;
    public String nextScreenName;
    public String linkageData;
    public String msgPayload;
    public String screenLayoutHtml;
    public String screenHelpPage;

    public JtmApplIpcMsgDef() {
        this.messageId = "";
        this.userId = "";
        this.requestCode = "";
        this.replyCode = "";
        this.errorMsg = "";
        this.msgExpiryTS = "";
        this.screenName = "";
        this.nextScreenName = "";
        this.linkageData = "";
        this.msgPayload = "";
        this.screenLayoutHtml = "";
        this.screenHelpPage = "";
    }

}
