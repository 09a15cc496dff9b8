/*
 * Validates the unaudit operation on base data records. A record is rejected when the operation's
 * createorg option names an organization other than the record's creation org. Records unaudited
 * by their own creation org under strategies 1 to 4 are collected in one pass. validateAssign then
 * checks them in one batch and rejects each one that has already been assigned.
 */
package kd.bos.bd.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataUnAuditValidator extends AbstractValidator {
	private static final Log LOGGER = LogFactory.getLog(BaseDataUnAuditValidator.class);

	private static final String BOS_ORG = "bos_org";

	@Override
	public void validate() {
		// The option defaults to "0", and "0" skips the creation-org mismatch check. The org row
		// is loaded only to show its name in the message.
		String useOrg = this.getOption().getVariableValue("createorg", "0");
		DynamicObject view = null;
		if (null != useOrg) {
			view = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG,
					new QFilter[] { new QFilter("id", "=", Long.parseLong(useOrg)) });
		}

		Map<Long, ExtendedDataEntity> needJudgeAssignedMap = new HashMap<>();
		String entityNumber = null;
		boolean isIncludeFreeAssignData = false;
		for (ExtendedDataEntity dynamicObject : this.dataEntities) {
			DynamicObject baseData = dynamicObject.getDataEntity();
			if (baseData != null) {
				String entity = baseData.getDataEntityType().getName();
				DynamicObject createOrg = baseData.getDynamicObject("createorg");
				if (entity != null && createOrg != null) {
					// 反审核检验：不允许非创建组织反审核基础资料
					String creatOrgId = createOrg.getPkValue().toString();
					if (null != useOrg && !"0".equals(useOrg) && !creatOrgId.equals(useOrg)) {
						String msgName = "";
						if (view != null) {
							msgName = view.getString("name");
						}

						addErrorMessage(dynamicObject, ResManager.loadKDString("组织“%s”不是基础数据的创建组织，不允许反审核。",
								"BaseDataUnAuditValidator_1", "bos-bd-business",
								new Object[] { msgName }));
					} else if (creatOrgId.equals(useOrg) && baseData.getPkValue() != null) {
						String ctrlStrategy = baseData.getString("ctrlstrategy");
						// Strategies "2" and "4" count as free assignment. If any candidate is
						// free, the whole batch uses getAllAssignTypeData; otherwise it uses the
						// direct sub-child query.
						boolean isFreeAssign = "2".equals(ctrlStrategy) || "4".equals(ctrlStrategy);
						if (isFreeAssign || "1".equals(ctrlStrategy) || "3".equals(ctrlStrategy)) {
							// The batch is queried under the entity name of the last candidate
							// collected.
							entityNumber = entity;
							needJudgeAssignedMap.put(Long.valueOf(baseData.getPkValue().toString()), dynamicObject);
							isIncludeFreeAssignData |= isFreeAssign;
						}
					}
				}
			}
		}
		validateAssign(needJudgeAssignedMap, isIncludeFreeAssignData, entityNumber, useOrg);
	}


	private void validateAssign(Map<Long, ExtendedDataEntity> needJudgeAssignedMap,
			boolean isIncludeFreeAssignData, String entityNumber, String useOrg) {
		if (needJudgeAssignedMap.isEmpty() || StringUtils.isBlank(entityNumber)) {
			return;
		}

		BaseDataAssignService service = new BaseDataAssignService(entityNumber);
		Set<Long> dataIds = new HashSet<>(needJudgeAssignedMap.keySet());
		Set<Long> assignedDataIds;
		if (isIncludeFreeAssignData) {
			try {
				// If the lookup throws, every candidate is treated as assigned, so each one is
				// rejected rather than allowed through.
				assignedDataIds = service.getAllAssignTypeData(dataIds, Long.valueOf(useOrg));
			} catch (Exception e) {// 如果捕获到异常，把所有的数据都认为是已经分配。
				assignedDataIds = new HashSet<>(dataIds);
				LOGGER.error("反审核时，被反审核数据是否存在已经分配情况异常...", e);
			}
		} else {
			try {
				assignedDataIds = service.getAssignToDirectSubChildData(dataIds, Long.valueOf(useOrg));

			} catch (Exception e) {// 如果捕获到异常，把所有的数据都认为是已经分配。
				assignedDataIds = new HashSet<>(dataIds);
				LOGGER.error("反审核时，被反审核数据是否存在已经分配情况异常...", e);
			}
		}

		if (CollectionUtils.isEmpty(assignedDataIds)) {
			return;
		}
		for (Long dataId : assignedDataIds) {
			// Removing from the map gives each record at most one error, even if the returned set
			// names an ID that is not a candidate.
			ExtendedDataEntity dataEntity = needJudgeAssignedMap.remove(dataId);
			if (null != dataEntity) {
				addErrorMessage(dataEntity, ResManager.loadKDString("数据已经分配，请先取消分配再反审核。",
						"BaseDataUnAuditValidator_0", "bos-bd-business"));
			}
		}
	}
}
