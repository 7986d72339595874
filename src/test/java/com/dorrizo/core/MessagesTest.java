/*
 * Exercises the message helpers. Linkage and batch maps flatten JSON, the IPC envelope round-trips
 * and expires, and POJO conversion escapes non-ASCII. URIs are split into parts, highlight colours
 * get names, and the node IPC definition is copied and written as JSON. Each test builds its own
 * objects except the URI test, which uses the JtmUtil singleton.
 */
package com.dorrizo.core;

import com.dorrizo.core.base.JtmBatchParamMsg;
import com.dorrizo.core.base.JtmLinkageData;
import com.dorrizo.core.base.JtmMsgTransformation;
import com.dorrizo.core.base.JtmShadowByte;
import com.dorrizo.nodejs.def.JtmNodeIpcMsgDef;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MessagesTest {
    /**
     * The nested object S1 should become dotted keys one level deep, the array "list" should be
     * dropped, and "top" should stay as it is.
     */
    static final String NESTED = "{\"S1\":{\"qty\":\"2\"},\"list\":[1,2],\"top\":\"v\"}";
    /**
     * Nulls at the top level and one level down, expected to read back as empty strings.
     */
    static final String WITH_NULLS = "{\"top\":null,\"S1\":{\"b\":null,\"c\":\"x\"}}";

    @Test
    void linkageAndBatchMapsFlattenOneLevelAndSkipArrays() {
        JtmLinkageData linkage = new JtmLinkageData();
        linkage.populate(NESTED);
        assertEquals("2", linkage.get("S1", "qty"));
        assertEquals("v", linkage.get("top"));
        assertEquals("", linkage.get("list"));
        linkage.set("S2", "id", "9");
        // Compared as parsed JSON so key order does not matter; the set() entry is flattened to
        // "S2.id" like the parsed ones, and "list" is absent.
        assertEquals(JsonParser.parseString("{\"S1.qty\":\"2\",\"S2.id\":\"9\",\"top\":\"v\"}"),
                JsonParser.parseString(linkage.toJson()));
        // Malformed input empties the map instead of keeping the earlier entries.
        linkage.populate("{bad");
        assertEquals("{}", linkage.toJson());
        linkage.populate(WITH_NULLS);
        assertEquals("x", linkage.get("S1", "c"));
        assertEquals("", linkage.get("top"));

        JtmBatchParamMsg batch = new JtmBatchParamMsg();
        assertTrue(batch.populateFromString(NESTED));
        assertEquals("2", batch.get("S1.qty"));
        assertEquals("", batch.get("list"));
        assertTrue(batch.populateFromString(WITH_NULLS));
        assertEquals("x", batch.get("S1.c"));
        assertEquals("", batch.get("S1.b"));
        // Batch parsing reports failure through its return value, and after a failed parse the map
        // is empty.
        assertFalse(batch.populateFromString("{bad"));
        assertEquals("{}", batch.toJson());
        assertFalse(batch.populateFromString(""));
    }

    @Test
    void standardIpcRoundTripsAndExpires() {
        JtmStandardIpc sender = new JtmStandardIpc();
        // The argument is a lifetime in seconds; 60 keeps the copy valid for the expiry check
        // below.
        sender.init(60);
        sender.ipc.reqCode = "GET";
        sender.ipc.msgPayloadJSON = "{\"a\":1}";
        JtmStandardIpc receiver = new JtmStandardIpc();
        assertTrue(receiver.fromJson(sender.toJson()));
        assertEquals(sender.toJson(), receiver.toJson());
        assertFalse(receiver.isMsgExpired());

        sender.init(-1);
        assertTrue(sender.isMsgExpired());
        // 30 * 24 * 3600 = 2,592,000 seconds; as milliseconds that is 2,592,000,000, above the int
        // maximum of 2,147,483,647, and the expiry must still lie in the future.
        sender.init(30 * 24 * 3600);  // a month does not overflow into the past
        assertFalse(sender.isMsgExpired());

        assertFalse(receiver.fromJson("{bad"));
        // A failed parse leaves "bad" in responseCode.
        assertEquals("bad", receiver.ipc.responseCode);
    }

    public static class Pojo {
        public String text;
    }

    static class Transformation extends JtmMsgTransformation {
        /**
         * Thin wrappers so the test can call the inherited conversion helpers directly.
         */
        Pojo read(String json) { return jsonMsgString2ObjectClass(json, Pojo.class); }
        String write(Pojo pojo) { return screen2MsgPayload(Pojo.class, pojo); }
    }

    @Test
    void transformationConvertsBothWaysAndEscapesNonAscii() {
        Transformation t = new Transformation();
        assertEquals("Grüße", t.read("{\"text\":\"Grüße\"}").text);
        Pojo p = new Pojo();
        p.text = "é€";
        // Non-ASCII characters are written as percent escapes, and the exact escaped text is
        // compared.
        assertEquals("{\"text\":\"%E9%20AC\"}", t.write(p));
        // Empty and malformed input both return null instead of throwing.
        assertNull(t.read(""));
        assertNull(t.read("{bad"));
    }

    @Test
    void uriIsSplitIntoProtocolHostAndPort() {
        JtmUtil util = JtmUtil.getInst();
        util.parseSimpleURI("tcp://example.host:5555");
        assertEquals("tcp", util.getProtocol());
        assertEquals("example.host", util.getHostname());
        assertEquals(5555, util.getPort());
        // SimpleURI is an inner class, so it is built through a JtmUtil instance; getAddress joins
        // host and port.
        JtmUtil.SimpleURI uri = util.new SimpleURI("http://localhost:3000");
        assertEquals("localhost:3000", uri.getAddress());
        assertEquals(3000, uri.getPort());
        // Input with no scheme, no port or nothing after the scheme is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> util.parseSimpleURI("localhost:3000"));
        assertThrows(IllegalArgumentException.class, () -> util.parseSimpleURI("http://localhost"));
        assertThrows(IllegalArgumentException.class, () -> util.new SimpleURI("http://"));
    }

    @Test
    void shadowByteHighlightUsesColourNames() {
        JtmShadowByte b = new JtmShadowByte();
        b.setHighlight(JtmShadowByte.HighlightColor.RED);
        assertEquals("red", b.highlightColor);
        b.setHighlight(JtmShadowByte.HighlightColor.YELLOW);
        assertEquals("yellow", b.highlightColor);
        b.setHighlight(JtmShadowByte.HighlightColor.GREEN);
        assertEquals("green", b.highlightColor);
        b.setHighlight(JtmShadowByte.HighlightColor.NONE);
        assertEquals("", b.highlightColor);
    }

    @Test
    void nodeIpcCopyIsIndependentAndJsonCarriesEveryKey() {
        JtmNodeIpcMsgDef original = new JtmNodeIpcMsgDef();
        original.screenName = "s1";
        // Changing the copy's screenName must leave the original unchanged.
        JtmNodeIpcMsgDef copy = original.copy();
        copy.screenName = "s2";
        assertEquals("s1", original.screenName);
        assertEquals(original.copy().toJSON(), original.toJSON());
        JsonObject json = new Gson().fromJson(original.toJSON(), JsonObject.class);
        // The JSON has 16 top-level keys, and the two shadow byte lists appear as the string "[]",
        // not as JSON arrays.
        assertEquals(16, json.size());
        assertEquals("[]", json.get("jtmShadowBytes").getAsString());
        assertEquals("[]", json.get("jtmTableShadowBytes").getAsString());
    }
}
