/*
 * Carries one request's state between the worker and the application handlers. The worker fills in
 * the user, screen, request code and payload, a handler reads and updates them, and the worker
 * copies the results back into the reply. Screen objects are converted to and from the inherited
 * message payload. Linkage values are read or written through the inherited linkage store, either
 * by key alone or by screen name and key.
 */
package com.dorrizo.core;

import com.dorrizo.core.base.JtmApplMsgDef;

public class JtmApplDomain extends JtmApplMsgDef {

    public String userId = "";
    public enum RequestCode {InitialEntry, SubsequentRequest, ReturningFromPrevious};
    /**
     * Stays InitialEntry until the worker sets it from the INITIAL, CONTINUE or RETURN code of the
     * incoming request.
     */
    public RequestCode requestCode = RequestCode.InitialEntry;
    public String replyCode = "";
    public String errorMsg = ""; // a populated errorMsg field signal the GUI that it is an error is occurring
    public String screenName = "";
    public String nextScreenName = "";

    public <T> T getScreenDef(Class<T> yourScreenClass) {
        return msgPayload2Screen(yourScreenClass);
    }
    public <T> void setScreenDef(Class<T> yourScreenClass, T yourObjInstance ) {
        screen2MsgPayload(yourScreenClass, yourObjInstance);
    }

    public String getLinkageData(String key) {
        return(jtmLinkageData.get(key));
    }
    public String getLinkageData(String screenName, String key) {
        return(jtmLinkageData.get(screenName, key));
    }
    public void setLinkageData(String key, String value) {
        jtmLinkageData.set(key, value);
    }
    public void setLinkageData(String screenName, String key, String value) {
        jtmLinkageData.set(screenName, key, value);
    }

}
