/*
 * Runs a blocking request loop. Each JSON request is parsed into one reused domain object and
 * routed by its request code to one of three abstract handlers. The handler's results are copied
 * back into the parsed message, which is then serialized as the reply and sent at the top of the
 * next loop pass, just before the next request is read. Screen layout and help text are fetched
 * after the handler unless the handler loaded them itself, which is tracked by two flags reset for
 * each request. Expired, unparsable or unknown-code messages get a shared error reply instead.
 */
package com.dorrizo.core;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dorrizo.core.base.JtmApplIpcMsgDef;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base class for application workers.
 * <p>
 *     Receives IPC requests, dispatches them by request code to the abstract
 *     handlers implemented by the application, and sends back the reply
 *     together with the screen layout and help page.
 */
public abstract class JtmBaseApplicationWorker {
    private final JtmStartupParams params = JtmStartupParams.getInstance();
    private static final String BIND_SOCKET = "bind_socket";
    /**
     * Holds the last parsed request. After handling it is filled in and serialized as the reply,
     * so fields the worker never copies are echoed back from the request.
     */
    private JtmApplIpcMsgDef jtmApplIpcMsgDef;
    /**
     * Reused error reply. Only its errorMsg, replyCode and messageId are set here, so its other
     * fields keep their defaults.
     */
    private final JtmApplIpcMsgDef bad_applIpcMsg = new JtmApplIpcMsgDef(); 
    public String serviceName = "";
    public String serviceComponent = "";
    public JtmStatsReporter stats = JtmStatsReporter.getInst();
    private static final String REPORTING_SOCKET = "reporting_socket";

    abstract public void handleInitialEntry(JtmApplDomain jtmApplDomain);
    abstract public void handleGuiRequest(JtmApplDomain jtmApplDomain);
    abstract public void handleReturnFromPrevious(JtmApplDomain jtmApplDomain);

    public void processing() {
        serviceName = params.serviceName;
        String ipAddress = "";
        try {
            ipAddress = InetAddress.getLocalHost().getHostAddress();
            // The local address is appended so the name differs per host: "svc" becomes
            // "svc:@<ip>" and "svc:a" becomes "svc:a@<ip>". If the host lookup fails, the name is
            // left unchanged.
            if (serviceName.contains(":")) {
                serviceName += "@"+ipAddress;
            } else {
                serviceName += ":@"+ipAddress;
            }
        } catch (UnknownHostException e) {
        }

        serviceComponent = params.serviceComponent;
        String bindEndpoint = params.getParam(BIND_SOCKET);
        
        // The stats reporter gets an interval and the decorated service name only when a reporting
        // socket is configured.
        if (!("".equals(JtmStartupParams.getInstance().getParam(REPORTING_SOCKET)))) {
            stats.reportInterval = 60000;
            stats.setServiceName(serviceName);
        }

        // The receiver is bound and its thread started before any request is read.
        receiver.setBindEndpoint(bindEndpoint);
        receiver.startThread();
        JtmCentralReporting.getInst().reportInfo("Bind: " + bindEndpoint);
        JtmCentralReporting.getInst().reportInfo(1000);

        // receive service requests and process them
        String replyMsg = "";
        while (!Thread.currentThread().isInterrupted()) {
            // The reply to the previous request is sent here, before blocking for the next one. On
            // the first pass replyMsg is empty, so nothing is sent.
            if (!replyMsg.equals("")) {
                receiver.sendReply(replyMsg);
            }
            String request = receiver.receiveRequest();
            // A null request means the receiver stopped. Leaving the loop shuts the receiver down
            // and reports message 1001.
            if (request == null) {
                break;  // receiver stopped
            }
            // Pings are answered at once with the configured service name, bypassing JSON parsing
            // and the message counters.
            if (request.startsWith("ping")) {
                receiver.sendReply("pong: " + JtmStartupParams.getInstance().serviceName);
                continue;
            }
            
            replyMsg = "";

            int err;
            // fromJson returns 0 on success, 40 when the message has expired, and -1 for
            // unparsable input or an unknown request code.
            err = fromJson(request);// Initial JtmApplDomain here
            if (err != 0) {
                // Only expired messages are counted as staled here, because parse failures were
                // already counted as bad messages inside fromJson.
                if (err == 40) {
                    bad_applIpcMsg.errorMsg = "Message is staled";
                    stats.increment("staled_msg_count");
                } else {
                    bad_applIpcMsg.errorMsg = "Cannot convert the message layout from Json";
                }
                bad_applIpcMsg.replyCode = "BAD";
                replyMsg = gson.toJson(bad_applIpcMsg);
                continue;
            }
            stats.increment("msg_count");

            // An exception from a handler becomes an error reply rather than ending the loop. The
            // reply still carries whatever else the handler put in the domain before it threw.
            try  {
                switch (jtmApplDomain.requestCode) {
                    case InitialEntry:
                        handleInitialEntry(jtmApplDomain);
                        break;
                    case SubsequentRequest:
                        handleGuiRequest(jtmApplDomain);
                        break;
                    case ReturningFromPrevious:
                        handleReturnFromPrevious(jtmApplDomain);
                        break;
                }
            } catch(Exception e) {
                e.printStackTrace();
                jtmApplDomain.errorMsg = params.serviceName + " Uncaught exception occurred: " + e.getMessage();
                jtmApplDomain.replyCode = "Error";
            }

            // sending back result
            moveMsg2IPC(); // move the result back to IPC field
            replyMsg = gson.toJson(jtmApplIpcMsgDef);
        }
        receiver.shutdown();
        JtmCentralReporting.getInst().reportInfo(1001);
    }

    /**
     * The expiry is read as epoch milliseconds, so a value such as "1000" is long past and counts
     * as expired. Null, empty or non-numeric text never counts as expired.
     */
    private boolean isMsgExpired(String timestamp) {
        try {
            return Long.parseLong(timestamp) < System.currentTimeMillis();
        } catch(Exception e) {
            return false;
        }
    }
    /**
     * Parses the request into jtmApplIpcMsgDef and, unless it is rejected, resets the shared
     * domain object for this request. An expired message returns before the domain is touched.
     */
    private int fromJson(String applMsg) {
        try {
            jtmApplIpcMsgDef = gson.fromJson(applMsg, JtmApplIpcMsgDef.class);
        } catch (JsonSyntaxException ex) {
            System.err.println(ex.toString());
            JtmCentralReporting.getInst().reportError("Cannot parse applMsg");
            stats.increment("bad_msg_count");
            return -1;
        }
        if (jtmApplIpcMsgDef == null) {
            // empty input parses to null
            JtmCentralReporting.getInst().reportError("Cannot parse applMsg");
            stats.increment("bad_msg_count");
            return -1;
        }

        // The message id is copied before the expiry check so that a stale reply can be matched to
        // its request.
        bad_applIpcMsg.messageId = jtmApplIpcMsgDef.messageId;
        if (isMsgExpired( jtmApplIpcMsgDef.msgExpiryTS ) ) {
            JtmCentralReporting.getInst().reportError("Msg found to be staled and is returned with timeout");
            return 40;
        };
    
        jtmApplDomain.screenName = jtmApplIpcMsgDef.screenName;
        jtmApplDomain.userId = jtmApplIpcMsgDef.userId;
        jtmApplDomain.jtmLinkageData.populate(jtmApplIpcMsgDef.linkageData);
        
        // Output fields are cleared so a handler starts from empty values rather than from the
        // previous request's results.
        jtmApplDomain.errorMsg = "";
        jtmApplDomain.nextScreenName = "";
        jtmApplDomain.msgPayload = jtmApplIpcMsgDef.msgPayload;
        jtmApplDomain.replyCode = "";

        // Both flags are reset for each request. A handler that calls loadScreenLayout or
        // loadScreenHelpPage itself flips them, which stops the automatic load in moveMsg2IPC.
        this.loadScreenLayoutRequired = true;
        this.screenHelpAlreadyLoaded = false;
        
        switch (jtmApplIpcMsgDef.requestCode) {
            case "INITIAL":
                jtmApplDomain.requestCode = JtmApplDomain.RequestCode.InitialEntry;
                break;
            case "CONTINUE":
                jtmApplDomain.requestCode = JtmApplDomain.RequestCode.SubsequentRequest;
                break;
            case "RETURN":
                jtmApplDomain.requestCode = JtmApplDomain.RequestCode.ReturningFromPrevious;
                break;
            default:
                JtmCentralReporting.getInst().reportError("unknown requestCode " + jtmApplIpcMsgDef.requestCode);
                stats.increment("bad_msg_count");
                return -1;
        }
        return 0;
    }

    /**
     * Copies the handler's results into the parsed request object so that it doubles as the reply.
     * Linkage data is serialized to JSON text.
     */
    private void moveMsg2IPC() {
        jtmApplIpcMsgDef.errorMsg = jtmApplDomain.errorMsg;
        jtmApplIpcMsgDef.nextScreenName = jtmApplDomain.nextScreenName;
        jtmApplIpcMsgDef.msgPayload = jtmApplDomain.msgPayload;
        jtmApplIpcMsgDef.replyCode = jtmApplDomain.replyCode;

        jtmApplIpcMsgDef.screenName = jtmApplDomain.screenName;
        jtmApplIpcMsgDef.userId = jtmApplDomain.userId;
        jtmApplIpcMsgDef.linkageData = jtmApplDomain.jtmLinkageData.toJson();

        // Uses the screen name as the handler left it, so a handler that changes screenName gets
        // the new screen's layout.
        if (loadScreenLayoutRequired) {
            loadScreenLayout(jtmApplDomain.screenName);       // load the layout for the current screenName
        }
        loadScreenHelpPage();                               // load the help page if one exists
    }

    private JtmFetchFile jtmFetchFile = new JtmFetchFile();
    private boolean loadScreenLayoutRequired = true;
    /**
     * Handlers may call this to choose a layout themselves. On failure the layout field carries
     * readable error text and the bad message count rises; the fetch result is returned.
     */
    protected boolean loadScreenLayout(String screenName) {
        loadScreenLayoutRequired = false;
        if (jtmFetchFile.fetchFile(screenName)) {
            jtmApplIpcMsgDef.screenLayoutHtml = jtmFetchFile.getContent();
        } else {
            jtmApplIpcMsgDef.screenLayoutHtml = "Screen Name: " + screenName + " error encountered, " + jtmFetchFile.getErrMsg();
            stats.increment("bad_msg_count");
        }
        return (jtmFetchFile.isOk());
    }
    /**
     * Works like the single-argument form, but fetches from the given folder instead of the
     * configured scene folder.
     */
    protected boolean loadScreenLayout(String folder, String screenName) {
        loadScreenLayoutRequired = false;
        if (jtmFetchFile.fetchFile(folder, screenName)) {
            jtmApplIpcMsgDef.screenLayoutHtml = jtmFetchFile.getContent();
        } else {
            jtmApplIpcMsgDef.screenLayoutHtml = "Screen Name: " + screenName + " error encountered, " + jtmFetchFile.getErrMsg();
            stats.increment("bad_msg_count");
        }
        return (jtmFetchFile.isOk());
    }

    private boolean screenHelpAlreadyLoaded = false;
    /**
     * Looks for "<screenName>.help" in the scene folder. Because the name contains a dot, no
     * suffix is appended.
     */
    private void loadScreenHelpPage() {
        if (screenHelpAlreadyLoaded) {
            return;
        }
        
        if (jtmFetchFile.fileExist(jtmApplDomain.screenName + ".help") ) {
            loadScreenHelpPage(jtmApplDomain.screenName + ".help");
        }
    }
    /**
     * Marks the help page as loaded even when the fetch fails, so moveMsg2IPC will not try again.
     * A failure writes error text but, unlike a layout failure, is not counted.
     */
    protected boolean loadScreenHelpPage(String helpfileName) {
        screenHelpAlreadyLoaded = true;
        if (jtmFetchFile.fetchFile(helpfileName)) {
            jtmApplIpcMsgDef.screenHelpPage = escapeSpecialHTML(jtmFetchFile.getContent());
        } else {
            jtmApplIpcMsgDef.screenHelpPage = "Screen Help Page: " + helpfileName + " error encountered, " + jtmFetchFile.getErrMsg();
        }
        return (jtmFetchFile.isOk());
    }
    protected boolean loadScreenHelpPage(String folder, String helpfileName) {
        screenHelpAlreadyLoaded = true;
        if (jtmFetchFile.fetchFile(folder, helpfileName)) {
            jtmApplIpcMsgDef.screenHelpPage = escapeSpecialHTML(jtmFetchFile.getContent());
        } else {
            jtmApplIpcMsgDef.screenHelpPage = "Screen Help Page: " + helpfileName + " error encountered, " + jtmFetchFile.getErrMsg();
        }
        return (jtmFetchFile.isOk());
    }

    /**
     * Non-ASCII characters become decimal entities, e.g. 'é' (233) becomes "&#233;". ASCII
     * characters, including <, > and &, are passed through unchanged. A null input throws.
     */
    static protected String escapeSpecialHTML(String s) {
        StringBuilder out = new StringBuilder(Math.max(16, s.length()));
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The test is made per UTF-16 char, so a character outside the Basic Multilingual
            // Plane becomes two entities, one for each surrogate.
            if (c > 127) {
                out.append("&#");
                out.append((int) c);
                out.append(';');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Shared receiver instance, used for binding, reading requests and sending replies.
     */
    JtmHttpReceiveSingleton receiver = JtmHttpReceiveSingleton.getInst();
    private final Gson gson = new Gson();
    /**
     * One domain object is reused for every request, so fromJson has to reset its per-request
     * fields.
     */
    private final JtmApplDomain jtmApplDomain = new JtmApplDomain();

}
