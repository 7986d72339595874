/*
 * Runs two startup paths in a fixed order against the shared JtmStartupParams instance. The batch
 * start takes everything from -D options. The worker start adds flags, -D options and a properties
 * file, and replaces the env, service name and component set by the first run.
 */
package com.dorrizo.core;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartupParamsTest {
    /**
     * The tests read back the values each start leaves on this instance.
     */
    final JtmStartupParams params = JtmStartupParams.getInstance();

    @Test
    @Order(1)
    void batchStartTakesNamesFromDynamicParams() {
        // Batch start takes env, serviceName and SC as -D options instead of separate flags.
        JtmMainStartupParam.getInst().checkBatchStartParams(new String[] {"-Denv=QA", "-DserviceName=batch",
                "-DSC=load", "-Dactivemq_connection_string=tcp://localhost:61616", "-Dactivemq_qname=jobs"});
        assertEquals("QA", params.env);
        assertEquals("batch", params.serviceName);
        assertEquals("load", params.serviceComponent);
        assertEquals("jobs", params.getParam("activemq_qname"));
    }

    @Test
    @Order(2)
    void workerStartReadsCommandLineDynamicParamsAndPropertiesFile(@TempDir Path dir) throws Exception {
        Path props = dir.resolve("app.properties");
        // "port=abc" is not a number, used for the int default below; "shared" also comes on the
        // command line.
        Files.writeString(props, "fromFile=yes\nshared=file\nport=abc\n");
        JtmMainStartupParam.getInst().checkStartParams(new String[] {"-env", "DEV", "-SN", "svc", "-SC", "comp",
                "-properties", props.toString(), "-Dbind_socket=http://localhost:3000", "-Dshared=cmd"});
        assertEquals("DEV", params.env);
        assertEquals("svc", params.serviceName);
        assertEquals("comp", params.serviceComponent);
        assertEquals("http://localhost:3000", params.getParam("bind_socket"));
        assertEquals("yes", params.getParam("fromFile"));
        assertEquals("cmd", params.getParam("shared"));  // -D comes before the properties file
        // A missing key gives the supplied default, both for strings and for ints.
        assertEquals("dflt", params.getParam("absent", "dflt"));
        assertEquals(7, params.getParam("absent", 7));
        // A value that cannot be read as an int falls back to the default, just like a missing
        // key: "abc" gives 7.
        assertEquals(7, params.getParam("port", 7));
    }
}
