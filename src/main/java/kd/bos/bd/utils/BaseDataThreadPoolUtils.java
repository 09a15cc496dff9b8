package kd.bos.bd.utils;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 基础资料公共线程池
 */
public class BaseDataThreadPoolUtils {

    /**
     * 公共线程池，线程数可由系统参数 bd_common_thread_pool_size 调整。
     * 池内任务会等待池内其他任务(如自动升级的各实体任务、固化消费)，线程数不宜过小。
     */
    private static final ThreadPool BD_COMMON_THREAD_POOL = ThreadPools.newFixedThreadPool("BD_COMMON_THREAD_POOL",
            Integer.getInteger("bd_common_thread_pool_size", 20));

    /**
     * 获取基础资料公共线程池
     *
     * @return 线程池
     */
    public static ThreadPool getBdCommonThreadPool() {
        return BD_COMMON_THREAD_POOL;
    }
}
