/*
 * Holds a shared fixed pool of two daemon threads for batch certificate requests.
 */
package kd.imc.bdm.common.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 */
public class ThreadPoolsHelper {

    // 批量申请证书
    public static final ExecutorService batchApplyCaThreadPool = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "batch-apply-ca");
        // Daemon threads let the JVM exit even while queued tasks are still waiting.
        thread.setDaemon(true);
        return thread;
    });
}
