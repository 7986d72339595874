/*
 * Sends standard output into a buffer for the whole class and polls it, because reports show up
 * there later than the call that makes them. Checks the printed format of info and error reports.
 * Also checks that stats go to a per-process stats topic seen through dumpit, not printed as
 * report lines.
 */
package com.dorrizo.core;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

class ReportingTest {
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll
    static void captureStdout() {
        // Autoflush puts each line in the buffer at once; it is set once, so output from both
        // tests builds up in one buffer.
        System.setOut(new PrintStream(out, true));
    }

    static String waitFor(Predicate<String> done) throws InterruptedException {
        // Polls at most 50 times at 100 ms, about five seconds, then returns what was captured so
        // a failed assertion shows it.
        for (int i = 0; i < 50 && !done.test(out.toString()); i++) Thread.sleep(100);
        return out.toString();
    }

    @Test
    void reportByMessageNumberIsPrintedWithTopicPidAndTime() throws Exception {
        JtmCentralReporting reporting = JtmCentralReporting.getInst();
        reporting.reportInfo("svc/comp", 1000);
        reporting.reportError("svc/comp", 4242);
        String pid = reporting.getPID();
        String text = waitFor(s -> s.contains("4242"));
        // The expected line is type, number, topic, pid, then three word characters, a dash, two
        // digits and an hh:mm:ss time, then the number and its text.
        assertTrue(text.matches("(?s).*/info/1000/svc/comp/" + pid + "/\\w{3}-\\d\\d/\\d\\d:\\d\\d:\\d\\d,1000 Service Starting Up\n.*"), text);
        assertTrue(text.contains("/error/4242/svc/comp/" + pid + "/"), text);
        // A number with no message text is printed as "No entry for msg" followed by the number.
        assertTrue(text.contains(",No entry for msg 4242"), text);
    }

    @Test
    void statsArePublishedOnTheStatsTopicButNotPrinted() throws Exception {
        JtmStatsReporter stats = JtmStatsReporter.getInst();
        stats.setServiceName("svc");
        stats.increment("hits");
        stats.increment("hits");
        String topic = "/stats/svc/" + JtmCentralReporting.getInst().getPID();
        String text = waitFor(s -> {
            // dumpit runs on every poll so the stats topic values reach the buffer.
            JtmCentralReporting.getInst().dumpit();
            return s.contains("\"hits\":2") && s.contains(topic + " value2 : 0");  // taken by the printer
        });
        assertTrue(text.contains(topic + " value : {"), text);
        // No line starts with "/stats", so stats never appear as printed reports.
        assertFalse(text.contains("\n/stats") || text.startsWith("/stats"), text);
        // Exactly one thread runs a "$StatsReporter" frame, so repeated increments do not start
        // extra reporter threads.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
                .anyMatch(f -> f.getClassName().endsWith("$StatsReporter"))).count(), "stats threads");
    }
}
