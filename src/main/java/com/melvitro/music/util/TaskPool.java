package com.melvitro.music.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** 后台线程池：net 跑网络请求，io 跑磁盘读写；结果由调用方自己切回主线程。 */
public final class TaskPool {
    private static final ExecutorService NET = Executors.newFixedThreadPool(4, factory("net"));
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(factory("io"));

    private TaskPool() {}

    public static void net(Runnable r) { NET.execute(r); }

    public static void io(Runnable r) { IO.execute(r); }

    private static ThreadFactory factory(final String name) {
        return new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "tp-" + name + "-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    /** 请求序号：只有最新一次请求的结果才生效。 */
    public static class Seq {
        private final AtomicInteger cur = new AtomicInteger();
        public int next() { return cur.incrementAndGet(); }
        public boolean isCurrent(int seq) { return cur.get() == seq; }
    }
}
