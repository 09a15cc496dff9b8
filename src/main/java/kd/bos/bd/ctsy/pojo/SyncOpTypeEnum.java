/*
 * Codes stored in a sync record's optype field: assign is 0 and individualization is 1.
 */
package kd.bos.bd.ctsy.pojo;

/**
 * 跨租户操作类型
 */
public enum SyncOpTypeEnum {
    /**
     * 跨租户操作类型
     */
    OP_ASSIGN("0"),
    OP_INDIVIDUALIZATION("1");

    private final String opType;

    SyncOpTypeEnum(String opType) {
        this.opType = opType;
    }

    public String getOpType() {
        return opType;
    }
}
