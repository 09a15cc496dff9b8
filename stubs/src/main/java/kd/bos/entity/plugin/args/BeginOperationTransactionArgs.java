// Stand-in for the host platform: argument of the hook called when an operation's transaction begins.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities == null ? new DynamicObject[0] : dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
