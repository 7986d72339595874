/*
 * Plain holder for the fields of an IPC request and response, with no behavior.
 */
package com.dorrizo.core;

public class GeneralIpc_def {
    public String reqCode;
    public String responseCode;
    public String   errMsg;
    public String msgPayloadJSON;
    public String msgExpiry;
}
