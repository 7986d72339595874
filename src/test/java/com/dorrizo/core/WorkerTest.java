/*
 * Starts a real worker on a free local port with a temporary scene folder and sends it JSON
 * messages over HTTP. Each request code reaches one handler of the test Worker. Replies carry the
 * next screen, dotted linkage data, the scene layout with line breaks removed, and the help page
 * with non-ASCII characters as HTML entities. The tests also cover error replies for stale,
 * unknown, throwing and screen-less requests, and the HTTP-level refusals.
 */
package com.dorrizo.core;

import com.dorrizo.core.base.JtmApplIpcMsgDef;
import com.google.gson.Gson;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class WorkerTest {
    public static class Screen {
        public String name;
        public String greeting;
    }

    /**
     * INITIAL reaches handleInitialEntry, CONTINUE handleGuiRequest and RETURN
     * handleReturnFromPrevious, as the first test shows.
     */
    static class Worker extends JtmBaseApplicationWorker {
        public void handleInitialEntry(JtmApplDomain d) {
            d.setLinkageData("S1", "step", "one");
            d.nextScreenName = "next";
        }
        public void handleGuiRequest(JtmApplDomain d) {
            Screen s = d.getScreenDef(Screen.class);
            // Throws on purpose so the worker's reply to an uncaught exception can be checked.
            if ("boom".equals(s.name)) throw new IllegalStateException("boom");
            s.greeting = "Hi " + s.name;
            d.setScreenDef(Screen.class, s);
            // Appends to the value that came in with the request, so the reply shows whether
            // incoming linkage was parsed.
            d.setLinkageData("S1", "step", d.getLinkageData("S1", "step") + "+two");
        }
        public void handleReturnFromPrevious(JtmApplDomain d) {
            d.replyCode = "BACK";
        }
    }

    @TempDir static Path scenes;
    static int port;
    static final HttpClient http = HttpClient.newHttpClient();
    static final Gson gson = new Gson();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 gets a free port; the socket is closed at once so the worker can bind that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // The layout spans lines and the help page has a non-ASCII character, so joining and
        // entity encoding can both be checked.
        Files.writeString(scenes.resolve("s1.ejs"), "<p>\nlayout</p>\n");
        Files.writeString(scenes.resolve("s1.help"), "café");
        JtmMainStartupParam.getInst().checkStartParams(new String[] {"-env", "TEST", "-SN", "svc", "-SC", "comp",
                "-Dbind_socket=http://localhost:" + port, "-Dscene.folder=" + scenes + "/"});
        // Daemon, so the blocking processing loop does not keep the JVM running after the tests.
        Thread t = new Thread(new Worker()::processing);
        t.setDaemon(true);
        t.start();
    }

    static HttpResponse<String> post(String body, String cookie, String type) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/"))
                .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) b.header("Cookie", cookie);
        // Retries every 100 ms, for about five seconds at most, while the worker thread is not yet
        // listening.
        for (int i = 0; ; i++) {
            try {
                return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            } catch (ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(100);  // the worker is still starting
            }
        }
    }

    static JtmApplIpcMsgDef call(String requestCode, String screen, String payload, String linkage, String expiry) throws Exception {
        JtmApplIpcMsgDef req = new JtmApplIpcMsgDef();
        req.messageId = "m-" + requestCode;
        req.requestCode = requestCode;
        req.screenName = screen;
        req.msgPayload = payload;
        req.linkageData = linkage;
        req.msgExpiryTS = expiry;
        // Each call carries the cookie and the JSON content type; without them the worker answers
        // 400.
        HttpResponse<String> res = post(gson.toJson(req), "sid=1", "application/json");
        assertEquals(200, res.statusCode());
        return gson.fromJson(res.body(), JtmApplIpcMsgDef.class);
    }

    @Test
    void requestCodesReachTheirHandlersAndTheReplyCarriesScreenAndLinkage() throws Exception {
        JtmApplIpcMsgDef initial = call("INITIAL", "s1", "", "", "");
        assertEquals("next", initial.nextScreenName);
        assertEquals("{\"S1.step\":\"one\"}", initial.linkageData);
        // "<p>\nlayout</p>\n" comes back as "<p>layout</p>", and é in the help file comes back as
        // "&#233;".
        assertEquals("<p>layout</p>", initial.screenLayoutHtml);
        assertEquals("caf&#233;", initial.screenHelpPage);

        // Incoming linkage uses nested JSON, while the reply uses the dotted flat form.
        JtmApplIpcMsgDef gui = call("CONTINUE", "s1", "{\"name\":\"Ann\"}", "{\"S1\":{\"step\":\"one\"}}", "");
        assertEquals("Hi Ann", gson.fromJson(gui.msgPayload, Screen.class).greeting);
        assertEquals("{\"S1.step\":\"one+two\"}", gui.linkageData);
        assertEquals("", gui.errorMsg);

        // Expiry is an epoch time in milliseconds: one minute ahead passes, "1" below is long
        // past, and an empty value is accepted.
        String future = "" + (System.currentTimeMillis() + 60000);
        assertEquals("BACK", call("RETURN", "s1", "", "", future).replyCode);
    }

    @Test
    void badRequestsGetAnErrorReply() throws Exception {
        // A "ping" body is answered with plain text holding the service name, not a JSON reply.
        assertEquals("pong: svc", post("ping", "sid=1", "application/json").body());

        JtmApplIpcMsgDef stale = call("INITIAL", "s1", "", "", "1");
        assertEquals("BAD", stale.replyCode);
        assertEquals("Message is staled", stale.errorMsg);
        assertEquals("m-INITIAL", stale.messageId);

        // An unknown request code gets the same error text as JSON that cannot be converted.
        JtmApplIpcMsgDef unknown = call("JUMP", "s1", "", "", "");
        assertEquals("BAD", unknown.replyCode);
        assertEquals("Cannot convert the message layout from Json", unknown.errorMsg);

        JtmApplIpcMsgDef thrown = call("CONTINUE", "s1", "{\"name\":\"boom\"}", "", "");
        assertEquals("Error", thrown.replyCode);
        // An exception gives replyCode "Error", not "BAD", and its message ends the error text.
        assertTrue(thrown.errorMsg.endsWith("Uncaught exception occurred: boom"), thrown.errorMsg);

        JtmApplIpcMsgDef missing = call("INITIAL", "nosuch", "", "", "");
        // A missing scene does not fail the request: the fetch error goes into screenLayoutHtml
        // and the help page is empty.
        assertEquals("Screen Name: nosuch error encountered, Error: 11 File not found", missing.screenLayoutHtml);
        assertEquals("", missing.screenHelpPage);
    }

    @Test
    void httpRequestsWithoutCookieJsonTypeOrBodyAreRefused() throws Exception {
        HttpResponse<String> noCookie = post("ping", null, "application/json");
        assertEquals(400, noCookie.statusCode());
        assertEquals("Missing cookie info", noCookie.body());
        // A non-JSON content type is refused, and so is a one-character body even with cookie and
        // JSON type.
        assertEquals(400, post("ping", "sid=1", "text/plain").statusCode());
        HttpResponse<String> tiny = post("x", "sid=1", "application/json");
        assertEquals(400, tiny.statusCode());
        assertEquals("Body of message is bad", tiny.body());
    }
}
