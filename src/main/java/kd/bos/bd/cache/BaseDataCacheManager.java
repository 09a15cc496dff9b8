package kd.bos.bd.cache;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BaseDataCacheManager {

    /**
     * 不进行缓存，空实现
     * @param entity
     * @param index2IdMap
     */
    public static void put(String entity, Map<Integer, Long> index2IdMap) {
    }

    public static Map<Integer, Long> get(String entity, List<Integer> keys) {
        return Collections.emptyMap();
    }

    /**
     * 获取使用范围，当前恒返回空列表
     * @param entity 实体标识
     * @param indexes 当前用户、当前组织下的索引列表
     * @return
     */
    public static List<Long> getBaseDataIdByIndexes(String entity, List<Integer> indexes) {
        return Collections.emptyList();
    }
}
