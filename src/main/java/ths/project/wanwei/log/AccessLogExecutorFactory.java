/*
 * Provides one shared static pool of 50 threads, created when the class loads.
 */
package ths.project.wanwei.log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccessLogExecutorFactory {

    public static ExecutorService logExecutors = Executors.newFixedThreadPool(50);
}
