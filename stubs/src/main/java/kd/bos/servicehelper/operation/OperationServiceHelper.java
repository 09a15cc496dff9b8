// Stand-in for the host platform: runs an entity operation; "save" and "delete" do the data work, other operation keys save the given objects. No form validators or operation plug-ins are run.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.OrmStore;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            List<Object> pks = new ArrayList<>();
            if ("delete".equalsIgnoreCase(operationKey)) {
                for (DynamicObject o : dataEntities) {
                    pks.add(o.getPkValue());
                }
                OrmStore.delete(EntityMetadataCache.getDataEntityType(entityNumber), pks);
            } else {
                OrmStore.save(dataEntities);
                for (DynamicObject o : dataEntities) {
                    pks.add(o.getPkValue());
                }
            }
            result.setSuccess(true);
            result.setSuccessPkIds(pks);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        if ("delete".equalsIgnoreCase(operationKey)) {
            OperationResult result = new OperationResult();
            try {
                OrmStore.delete(EntityMetadataCache.getDataEntityType(entityNumber), Arrays.asList(pks));
                result.setSuccess(true);
                result.setSuccessPkIds(new ArrayList<>(Arrays.asList(pks)));
            } catch (RuntimeException e) {
                result.setSuccess(false);
                result.setMessage(e.getMessage());
            }
            return result;
        }
        DynamicObject[] objs = OrmStore.load(EntityMetadataCache.getDataEntityType(entityNumber), Arrays.asList(pks));
        return executeOperate(operationKey, entityNumber, objs, option);
    }
}
