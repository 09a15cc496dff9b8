/*
 * Maps each sync status to the string code stored in a sync record's status field: 0, 1 or 2.
 */
package kd.bos.bd.ctsy.pojo;

/**
 * 同步执行记录-同步状态：
 *  SYNCHRONIZED:-已同步（初始状态）
 *  SUCCESS:-同步成功
 *  FAIL:-同步失败
 */
public enum CtsyRecordSyncStatus {

    /**
     * 同步状态
     */
    SYNCHRONIZED("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String status;

    public String getStatus() {
        return status;
    }

    CtsyRecordSyncStatus(String status) {
        this.status = status;
    }
}
