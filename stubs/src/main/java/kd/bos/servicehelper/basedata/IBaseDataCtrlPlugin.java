// Stand-in for the host platform: the business plug-in of a controlled base-data entity (class named in its
// default control strategy). Every hook has a neutral default, so a plug-in implements only what it needs.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataCtrlPlugin {

    /** Data id to the org ids it may not be assigned to; empty when all may be assigned. */
    default Map<Long, List<Long>> assignCheck(List<Long> dataIds, List<Long> orgIds) {
        return new HashMap<>(0);
    }

    /** Data id to (org id to reason) of the assignments refused; empty when all may be assigned. */
    default Map<Long, Map<Long, String>> assignCheckWithDetail(List<Long> dataIds, List<Long> orgIds) {
        return new HashMap<>(0);
    }

    /** Of the pairs {dataId, orgId} given, those whose assignment may not be cancelled. */
    default List<Long[]> unAssignCheck(List<Long[]> cancelAssignData) {
        return new ArrayList<>(0);
    }

    /** Of the pairs {dataId, orgId} given, those whose assignment may not be cancelled, as {dataId, orgId, reason}. */
    default List<Object[]> unAssignCheckWitchDetail(List<Long[]> cancelAssignData) {
        return new ArrayList<>(0);
    }

    default void afterChangeCtrlStrategy(String entityId, List<Long> dataIds, String ctrlStrategy) {
    }

    default void afterPermChangeCheck(List<Long> dataIds) {
    }

    default void beforeSaveIndividualizeData(String entityId, Map<Long, Long> dataIdToCreateOrgId, Long useOrgId,
            Map<Long, DynamicObject> individualizeData) {
    }

    default void afterSaveIndividualizeData(String entityId, Map<Long, Long> dataIdToCreateOrgId, Long useOrgId,
            Map<Long, DynamicObject> individualizeData) {
    }

    /** Called with each new individualized copy after it was saved. */
    default void handleModify(DynamicObject individualizedData) {
    }
}
