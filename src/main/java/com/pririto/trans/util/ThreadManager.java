/*
 * Keeps one lazily built pool of three daemon threads that all background callers share, creating
 * it on the first getProxy call.
 */
package com.pririto.trans.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small shared pool for background work. Idle threads end after 30 s.
 */
public class ThreadManager {
    /**
     * This pool is created once and never replaced; the synchronized getter guards its creation.
     */
    private static ThreadPoolExecutor sProxy;

    public static synchronized ThreadPoolExecutor getProxy() {
        if (sProxy == null) {
            final AtomicInteger count = new AtomicInteger();
            // Core size and maximum size are both 3 and the queue is unbounded, so a fourth task
            // waits in the queue and the pool never runs more than three threads.
            sProxy = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), r -> {
                        Thread t = new Thread(r, "ThreadManager-" + count.incrementAndGet());
                        // Daemon threads do not keep the JVM alive on their own.
                        t.setDaemon(true);
                        return t;
                    });
            // Without this, the three core threads would stay alive forever; with it, an idle pool
            // ends up with no threads.
            sProxy.allowCoreThreadTimeOut(true);
        }
        return sProxy;
    }
}
