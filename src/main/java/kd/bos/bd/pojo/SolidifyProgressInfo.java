package kd.bos.bd.pojo;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 位图固化还原的进度：总组织数、已处理组织数、是否成功及最后的错误信息。
 * 以JSON存于缓存，故保留无参构造与getter/setter。
 */
@SdkInternal
public class SolidifyProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 待固化的管控单元组织数
     */
    private int total;

    /**
     * 已固化的组织数
     */
    private int count;

    /**
     * 是否成功，出现异常时为false
     */
    private boolean success = true;

    /**
     * 最后一次异常的信息
     */
    private String message;

    public SolidifyProgressInfo() {
    }

    public SolidifyProgressInfo(int total) {
        this.total = total;
    }

    /**
     * 增加已处理的组织数
     *
     * @param n 本次处理的组织数
     */
    public void incr(int n) {
        this.count += n;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
