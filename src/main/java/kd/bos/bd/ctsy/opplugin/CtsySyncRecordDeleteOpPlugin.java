/*
 * Deletes the child rows of the entities an operation is processing, inside that operation's
 * transaction. At the start of the transaction it removes rows whose fid is one of the entities'
 * ids, first from t_ctsy_ctrl_sync_data and then from t_ctsy_ctrl_sync_org.
 */
package kd.bos.bd.ctsy.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class CtsySyncRecordDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataArr = e.getDataEntities();
        // An empty batch returns before any SQL is built, so no delete runs.
        if (dataArr.length == 0 ) {
            return;
        }
        // Both deletes use the route of the first entity's type, so every entity in the batch is
        // expected to share that type.
        String dBRouteKey = e.getDataEntities()[0].getDataEntityType().getDBRouteKey();
        List<Object> idList = Arrays.stream(dataArr)
                .map(dataObj -> dataObj.getLong("id"))
                .collect(Collectors.toList());
        SqlBuilder deleteDataEntry = new SqlBuilder();
        deleteDataEntry.append("delete from t_ctsy_ctrl_sync_data where ");
        deleteDataEntry.appendIn("fid", idList);
        DB.execute(DBRoute.of(dBRouteKey), deleteDataEntry);

        SqlBuilder deleteOrgEntry = new SqlBuilder();
        deleteOrgEntry.append("delete from t_ctsy_ctrl_sync_org where ");
        deleteOrgEntry.appendIn("fid", idList);
        DB.execute(DBRoute.of(dBRouteKey), deleteOrgEntry);
    }
}
