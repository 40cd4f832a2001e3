/*
 * Calls MessageDealManager.dealMessage directly to check routing by topic. Topics order-7-a and
 * order go to RecordingMessageDeal. invoice-1 and a message with no topic go to a default handler
 * that collects into a local list; it is set for this test and reset to null afterwards. The test
 * also reads the isflush setting of two actions.
 */
package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.message.IMessageDeal;
import com.ai.ipu.collect.server.message.MessageActionConfig;
import com.ai.ipu.collect.server.message.MessageDealManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ai.ipu.collect.server.IntakeTestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessageRoutingTest {

    @Test
    public void partBeforeTheDashPicksTheRouteAndTheRestGoesToTheDefaultHandler() throws Exception {
        RecordingMessageDeal.DEALT.clear();
        final List<String> defaults = new ArrayList<>();
        MessageDealManager.setDefaultMessageDeal(new IMessageDeal() {
            @Override
            public void dealMessage(String key, String message) {
                defaults.add(key + " " + message);
            }

            @Override
            public void dealLog(String key, String message) {
            }
        });
        try {
            MessageDealManager.dealMessage(message("order-7-a"));
            MessageDealManager.dealMessage(message("order"));
            MessageDealManager.dealMessage(message("invoice-1"));
            // A message with no topic reaches the default handler with a null key, which string
            // concatenation records as "null".
            MessageDealManager.dealMessage("{\"value\":1}");
        } finally {
            // Resetting in finally keeps this default handler from receiving messages of later
            // tests, even when dealMessage throws.
            MessageDealManager.setDefaultMessageDeal(null);
        }
        // The key handed on is the whole topic, order-7-a, not only the part that chose the route.
        assertEquals("order-7-a " + message("order-7-a"), RecordingMessageDeal.DEALT.poll());
        assertEquals("order " + message("order"), RecordingMessageDeal.DEALT.poll());
        assertNull(RecordingMessageDeal.DEALT.poll());
        // CREATED counts constructions across the JVM and is never reset here. A value of 1 means
        // both routed messages, and any routed earlier in the run, went to one shared instance.
        assertEquals(1, RecordingMessageDeal.CREATED.get());
        assertEquals(Arrays.asList("invoice-1 " + message("invoice-1"), "null {\"value\":1}"), defaults);
        // isflush="false" is read as false; an action without the attribute, or no action, as true.
        assertFalse(MessageActionConfig.isFlush("order"));
        assertTrue(MessageActionConfig.isFlush("invoice"));
    }
}
