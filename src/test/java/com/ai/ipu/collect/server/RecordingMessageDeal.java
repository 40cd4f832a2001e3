package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.message.IMessageDeal;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The caller's own handler, routed to by the test message-action.xml for topics "order" and
 * "order-…"; it records every message it is given as "key message".
 */
public class RecordingMessageDeal implements IMessageDeal {
    static final BlockingQueue<String> DEALT = new LinkedBlockingQueue<>();
    static final AtomicInteger CREATED = new AtomicInteger();

    public RecordingMessageDeal() {
        CREATED.incrementAndGet();
    }

    @Override
    public void dealMessage(String key, String message) {
        DEALT.add(key + " " + message);
    }

    @Override
    public void dealLog(String key, String message) {
    }

    /** The next dealt message, or null when none comes within five seconds. */
    static String next() throws InterruptedException {
        return DEALT.poll(5, TimeUnit.SECONDS);
    }

    /** A message dealt within half a second, or null: for checks that nothing more is dealt. */
    static String nothingMore() throws InterruptedException {
        return DEALT.poll(500, TimeUnit.MILLISECONDS);
    }
}
