/*
 * Drives the HTTP receive singleton directly. Two threads add 20,000 requests each, and every
 * returned id must be distinct. Then one request is taken off the queue and answered, and its
 * reply is read back by id.
 */
package com.dorrizo.core;

import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.*;

class ReceiveQueueTest {
    @Test
    void concurrentRequestsGetTheirOwnIdsAndAreTakenInArrivalOrder() throws Exception {
        JtmHttpReceiveSingleton receiver = JtmHttpReceiveSingleton.getInst();
        receiver.startupLatch.countDown();  // as startThread does once the server is up
        Set<Long> ids = ConcurrentHashMap.newKeySet();
        Runnable adds = () -> { for (int i = 0; i < 20000; i++) ids.add(receiver.httpAddWork(new CountDownLatch(1), "{}")); };
        Thread other = new Thread(adds);
        other.start();
        adds.run();
        other.join();
        // 2 × 20,000 = 40,000; any repeated id would leave the set smaller.
        assertEquals(40000, ids.size());
        // Drops the 40,000 queued requests so receiveRequest below takes "first" instead of one of
        // them.
        receiver.work_Q.clear();

        CountDownLatch answered = new CountDownLatch(1);
        Long first = receiver.httpAddWork(answered, "first");
        receiver.httpAddWork(new CountDownLatch(1), "second");
        assertEquals("first", receiver.receiveRequest());
        // sendReply takes no id; here it reaches the request just returned by receiveRequest,
        // whose latch drops to zero and whose reply is then found under its id.
        receiver.sendReply("reply");
        assertEquals(0, answered.getCount());
        assertEquals("reply", receiver.httpGetReply(first));
    }
}
