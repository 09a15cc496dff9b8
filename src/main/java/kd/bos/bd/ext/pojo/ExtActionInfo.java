/*
 * Result of an extension hook: whether the operation may proceed, plus messages grouped first by
 * target organization and then by id.
 */
package kd.bos.bd.ext.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 扩展操作结果信息封装类
 *
 */
public class ExtActionInfo implements Serializable {

    private boolean execute;
    private Map<Long/*targetOrg*/, Map<Long,String>> data = new HashMap<>(16);

    public ExtActionInfo(boolean execute){
        this.execute = execute;
    }
    public boolean isExecute() {
        return execute;
    }

    /**
     * Returns the live map, so callers fill it in place.
     */
    public Map<Long, Map<Long, String>> getData() {
        return data;
    }
}
