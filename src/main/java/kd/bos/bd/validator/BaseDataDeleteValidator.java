/*
 * Delete validator that attaches an error to each base data entity that must not be deleted, and
 * checks every row instead of stopping at the first. validate reads two options: without the
 * isMultiUseOrg variable it works for the single org named by createOrg and flags rows created by
 * another org. Rows whose ctrlstrategy is one of "1" to "4" are collected by primary key and
 * passed to validateAssign. validateAssign first rejects those that have custom data, then those
 * that BaseDataAssignService reports as assigned. Each id is removed from the map once it is
 * reported, so no row gets both errors.
 */
package kd.bos.bd.validator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataDeleteValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(BaseDataDeleteValidator.class);

    private static final String ORG_ENTITY = "bos_org";

    private static final String IS_MULTI_USEORG = "isMultiUseOrg";

    @Override
    public void validate() {

        // The createOrg option carries the org id as text, and it is only parsed in single-org
        // mode.
        String useOrgIdStr = getOption().getVariableValue("createOrg", null);
        // Only the presence of the variable matters, not its value.
        boolean isMultiUseOrg = getOption().containsVariable(IS_MULTI_USEORG);
        Long useOrgId = 0L;
        DynamicObject useOrg = null;
        // In multi-org mode useOrgId stays 0 and useOrg stays null, and the creating-org check
        // below is skipped.
        if (!isMultiUseOrg) {
            if (StringUtils.isEmpty(useOrgIdStr)) {
                return;
            }
            useOrgId = Long.valueOf(useOrgIdStr);
            useOrg = BusinessDataServiceHelper.loadSingleFromCache(ORG_ENTITY,
                    new QFilter[] {new QFilter("id", "=", useOrgId)});
        }
        Map<Long, ExtendedDataEntity> needJudgeAssignedMap = new HashMap<>(16);
        boolean isIncludeFreeAssignData = false;
        for (ExtendedDataEntity extData : this.dataEntities) {
            DynamicObject baseData = extData.getDataEntity();
            DynamicObject createOrg = baseData.getDynamicObject("createorg");
            // Rows without a createorg get no error and are never checked for custom data or
            // assignment.
            if (createOrg != null) {
                // 不是创建组织,不允许删除
                if (!isMultiUseOrg && !(useOrgId.equals(createOrg.getPkValue()))) {
                    String msgName = "";
                    if (useOrg != null) {
                        msgName = useOrg.getString("name");
                    }
                    this.addErrorMessage(extData,
                            String.format(
                                    ResManager.loadKDString("\u7ec4\u7ec7\u201c%s\u201d\u4e0d\u662f\u57fa\u7840\u6570\u636e\u7684\u521b\u5efa\u7ec4\u7ec7\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "BaseDataDeleteValidator_0",
                                            "bos-bd-business", new Object[0]),
                                    msgName));
                }
                String ctrlStrategy = baseData.getString("ctrlstrategy");
                // 是否为集中分配
                boolean isCuAssign = "1".equals(ctrlStrategy) ||
                        "3".equals(ctrlStrategy);
                // 是否为自由分配
                boolean isFreeAssign = "2".equals(ctrlStrategy) ||
                        "4".equals(ctrlStrategy);
                if (isFreeAssign || isCuAssign) {
                    // The bill primary key is cast to Long to serve as the map key that both
                    // services look up.
                    needJudgeAssignedMap.put((Long) extData.getBillPkId(), extData);
                }
                // A single free-assign row switches the whole batch to the wider
                // getAllAssignDataIds lookup in single-org mode.
                if (isFreeAssign) {
                    isIncludeFreeAssignData = true;
                }
            }
        }
        this.validateAssign(needJudgeAssignedMap, isIncludeFreeAssignData, useOrgId, isMultiUseOrg);
    }

    /**
     * 校验数据是否存在个性化数据或已被分配
     * 
     * @param needJudgeAssignedMap
     *            需要判断是否分配的数据<br>
     * 
     *            key:数据ID <br>
     * 
     *            value:数据实体
     *            
     * @param isIncludeFreeAssignData
     *            是否包含自由分配数据
     *            
     * @param useOrgId
     *            使用组织ID
     *            
     * @param isMultiUseOrg
     *            是否多使用组织
     */
    private void validateAssign(Map<Long, ExtendedDataEntity> needJudgeAssignedMap, boolean isIncludeFreeAssignData,
                                Long useOrgId, boolean isMultiUseOrg) {
        // 校验个性化数据
        Set<Long> customDataIds = new BaseDataCustomService().selectCustomDataIds(this.entityKey, needJudgeAssignedMap.keySet());
        // Removing each reported id keeps it out of the assignment check, so an id that has custom
        // data and is also assigned gets only the custom-data error.
        for (Long dataId : customDataIds) {
            ExtendedDataEntity customData = needJudgeAssignedMap.remove(dataId);
            if (!Objects.isNull(customData)) {
                this.addErrorMessage(customData,
                        ResManager.loadKDString("\u5f53\u524d\u6570\u636e\u5b58\u5728\u4e2a\u6027\u5316\u6570\u636e\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "BaseDataDeleteValidator_1", "bos-bd-business", new Object[0]));
            }
        }
        // Skips the assignment service when every collected row was already rejected for custom
        // data.
        if (needJudgeAssignedMap.isEmpty()) {
            return;
        }
        Set<Long> assignedDataIds = Collections.emptySet();
        try {
            BaseDataAssignService service = new BaseDataAssignService(this.entityKey);
            // Multi-org mode asks for assignments to any org, single-org mode with free-assign
            // rows asks for all assignments under useOrgId, and otherwise only direct
            // sub-assignments of useOrgId are checked.
            if (isMultiUseOrg) {
                assignedDataIds = service.getAllAssignDataIds(needJudgeAssignedMap.keySet());
            } else {
                if (isIncludeFreeAssignData) {
                    assignedDataIds = service.getAllAssignDataIds(needJudgeAssignedMap.keySet(), useOrgId);
                } else {
                    assignedDataIds = service.getDirectSubAssignData(needJudgeAssignedMap.keySet(), useOrgId);
                }
            }
        } catch (Exception e) {
            LOGGER.error("\u83b7\u53d6\u5df2\u5206\u914d\u60c5\u51b5\u5f02\u5e38\u3002", e);
            // On any failure every remaining id is treated as assigned, so with ids 5 and 9 left,
            // both rows are blocked from deletion after the error is logged.
            assignedDataIds = new HashSet<>(needJudgeAssignedMap.keySet());
        }
        for (Long dataId : assignedDataIds) {
            ExtendedDataEntity dataEntity = needJudgeAssignedMap.remove(dataId);
            // Returned ids that are no longer in the map, because they were already reported or
            // never collected, are ignored.
            if (!Objects.isNull(dataEntity)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("\u6570\u636e\u5df2\u88ab\u5206\u914d\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "BaseDataDeleteValidator_2", "bos-bd-business", new Object[0]));
            }
        }
    }
}
