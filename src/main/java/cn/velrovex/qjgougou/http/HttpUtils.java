/*
 * Runs request tasks on a shared fixed thread pool of five threads per available processor, e.g.
 * 20 threads on 4 cores. stopAllTask interrupts running tasks, drops queued ones and swaps in a
 * new pool.
 */
package cn.velrovex.qjgougou.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
	private static final int THREADPOOL_SIZE = 5;// 每个CPU核心对应的线程数
	/**
	 * 根据CPU的核心数和每个核心对应的线程数,设置最大并发线程数
	 */
	private static final int MAXIMUM_POOL_SIZE = Runtime.getRuntime()
			.availableProcessors() * THREADPOOL_SIZE;
	/**
	 * 线程池管理
	 */
	private static ExecutorService threadPool = Executors
			.newFixedThreadPool(MAXIMUM_POOL_SIZE);

	/**
	 * 添加一个请求数据任务到线程池。
	 */
	public static void addRequestTask(Runnable requestTask) {
		if (requestTask != null) {
			// Null tasks are ignored; submit keeps any exception from run inside the returned
			// Future, which is discarded.
			threadPool.submit(requestTask);
		}
	}

	/**
	 * 停止所有正在执行的和队列中的任务。 stop
	 */
	public static void stopAllTask() {
		// A fresh pool takes the requests added later.
		threadPool.shutdownNow();
		threadPool = Executors.newFixedThreadPool(MAXIMUM_POOL_SIZE);
	}
}
