/*
 * Decides which tree-shaped base data records selected for deletion may be deleted, adding error
 * messages and clearing rejected entries from dataEntities. validate reads the use org, sorts
 * records deepest first and gathers those needing an assignment check. It then fills the custom,
 * assigned and referenced sets through validateAssign and the reference checker before
 * deleteValidate walks the sorted array. failNumberSet is shared state: each rejection adds its
 * own and its parent's long number, so when an ancestor is reached later, unableDelete finds a
 * failed descendant and blocks it. The sort must therefore run before deleteValidate.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 树形基础资料删除校验器
 */
public class TreeBaseDataDeleteValidator extends AbstractValidator {

	/** 日志对象 */
	private static final Log LOGGER = LogFactory.getLog(TreeBaseDataDeleteValidator.class);

	private static final String SYSTEM_TYPE = "bos-bd-business";

	private static final String LONG_NUMBER = "longnumber";

	private static final String IS_MULTI_USEORG = "isMultiUseOrg";

	/** 装载删除失败数据的长编码 */
	private Set<String> failNumberSet = new HashSet<>(16);

	/** 装载具有个性化数据的基础资料IDSet */
	private Set<Long> customDataIds = new HashSet<>(16);

	/** 装载已被分配的基础资料 ID */
	private Set<Long> assignedDataIds = Collections.emptySet();

	/** 装载已经被其他表引用的基础资料 LongNumber */
	private Set<String> existReferenceDataSet = new HashSet<>(16);

	@Override
	public void validate() {
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}

		Long useOrgId = 0L;
		// When the multi-use-org flag is present, the create org is not read and useOrgId stays 0;
		// otherwise a missing or unparsable create org ends validation with nothing rejected.
		boolean isMultiUseOrg = getOption().containsVariable(IS_MULTI_USEORG);
		try {
			String orgId = getOption().getVariableValue("createOrg");
			if (!isMultiUseOrg) {
				if (StringUtils.isEmpty(orgId)) {
					return;
				}
				useOrgId = Long.parseLong(orgId);
			}
		} catch (Exception e) {
			LOGGER.error("获取使用组织异常...", e);
			return;
		}

		boolean isIncludeFreeAssignData = false;
		Set<Long> needJudgeAssignedDataIds = new HashSet<>(16);
		// The delimiter is escaped because String.split takes a regex, so a delimiter such as "."
		// would otherwise match any character.
		String regex = "\\" + TreeBaseDataCommonService.getLongNumberDLM(getEntityKey());
		this.quickSortInternally(regex);
		BaseDataCheckRefrence check = new BaseDataCheckRefrence();
		this.addIgnoreRefEntityIds(check);
		IDataEntityType type = dataEntities[0].getDataEntity().getDataEntityType();
		BasedataEntityType entityType = (BasedataEntityType) type;
		String primaryKey = entityType.getPrimaryKey().getName();
		List<Object> dataIds = new ArrayList<>(dataEntities.length);
		Map<Object, String> pkNumberMap = new HashMap<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject baseData = dataEntity.getDataEntity();
			Object pk = baseData.get(primaryKey);
			dataIds.add(pk);
			pkNumberMap.put(pk, baseData.getString(LONG_NUMBER));
			String ctrlStrategy = baseData.getString("ctrlstrategy");
			// Strategy codes "2" and "4" also switch validateAssign to the full assignment query,
			// while "1" and "3" only need the record's assignment checked.
			boolean isFreeAssign = "4".equals(ctrlStrategy) || "2".equals(ctrlStrategy);
			boolean isCuAssign = "1".equals(ctrlStrategy) || "3".equals(ctrlStrategy);
			if (isFreeAssign || isCuAssign) {
				needJudgeAssignedDataIds.add((Long) dataEntity.getBillPkId());
			}
			if (isFreeAssign) {
				isIncludeFreeAssignData = true;
			}
		}

		this.validateAssign(needJudgeAssignedDataIds, isIncludeFreeAssignData, useOrgId, isMultiUseOrg);

		Map<Object, BaseDataCheckRefrenceResult> referenceResultMap =
                check.checkRef(entityType, dataIds.toArray());
		// Each key in the result is a referenced record; its long number goes into both sets so
		// deleteValidate can skip it and unableDelete can block its ancestors.
		for (Object pk : referenceResultMap.keySet()) {
			String longNum = pkNumberMap.get(pk);
			this.existReferenceDataSet.add(longNum);
			this.failNumberSet.add(longNum);
		}

		this.deleteValidate(entityType, useOrgId, isMultiUseOrg);
	}

	private void deleteValidate(BasedataEntityType entityType, Long useOrgId, Boolean isMultiUseOrg) {
		String dlm = BaseDataCommonService.getLongNumberDLM(entityType.getName());
		boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entityKey);
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject dynamicObject = dataEntities[i].getDataEntity();
			String currLongNumber = dynamicObject.getString(LONG_NUMBER);
			String parentLongNumber = dynamicObject.getString("parent." + LONG_NUMBER);
			DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
			// Only the create org may delete in single-org mode; the parent is also marked failed
			// because the parent cannot be removed while this child stays.
			if (!isMultiUseOrg && (createOrg != null && !useOrgId.equals(createOrg.getPkValue()))) {
				failNumberSet.add(currLongNumber);
				failNumberSet.add(parentLongNumber);
				// 当前业务组织不是基础数据的创建组织，不允许删除。
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。", "TreeBaseDataDeleteValidator_1", SYSTEM_TYPE));
				dataEntities[i] = null;
				continue;
			}
			Long dataId = (Long) dynamicObject.getPkValue();
			// 已存在个性化数据，不允许删除。
			if (customDataIds.contains(dataId) && !enableVersion) {
				failNumberSet.add(currLongNumber);
				failNumberSet.add(parentLongNumber);
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("当前数据存在个性化数据，不允许删除。", "TreeBaseDataDeleteValidator_5", SYSTEM_TYPE));
				dataEntities[i] = null;
			} else if (assignedDataIds.contains(dataId) && !enableVersion) {
				// 数据已被分配，不允许删除。
				failNumberSet.add(currLongNumber);
				failNumberSet.add(parentLongNumber);
				addErrorMessage(dataEntities[i],
						ResManager.loadKDString("数据已被分配，不允许删除。", "TreeBaseDataDeleteValidator_4", SYSTEM_TYPE));
				dataEntities[i] = null;
			} else if (existReferenceDataSet.contains(currLongNumber)) {
				// 存在被其他实体使用的基础资料
				failNumberSet.add(parentLongNumber);
				dataEntities[i] = null;
			} else if (unableDelete(currLongNumber, dlm)) {
				failNumberSet.add(currLongNumber);
				failNumberSet.add(parentLongNumber);
				addErrorMessage(dataEntities[i], ResManager.loadKDString("子节点未能删除。", "TreeBaseDataDeleteValidator_0", SYSTEM_TYPE));
				dataEntities[i] = null;
			} else {
				boolean enable = dynamicObject.getBoolean("enable");
				// A disabled record is dropped without a message, but it still blocks its
				// ancestors through failNumberSet.
				if (!enable) {
					failNumberSet.add(currLongNumber);
					failNumberSet.add(parentLongNumber);
					dataEntities[i] = null;
				}
			}
		}
	}

	/**
	 * Returns true when a failed long number is this node or one of its descendants, found by
	 * cutting trailing segments off the failed number. Example with dlm ".": failed "01.02.03" and
	 * current "01.02" give "01.02" after one cut, so the result is true. Current "01.0" also
	 * passes startsWith, but the cuts give "01.02" and then "01", never "01.0", so the result is
	 * false.
	 */
	private boolean unableDelete(String currLongNumber, String dlm) {
		for (String longNumber : failNumberSet) {
			if (StringUtils.isBlank(longNumber) || !longNumber.startsWith(currLongNumber)) {
				continue;
			}
			if (longNumber.equals(currLongNumber)) {
				return true;
			}
			while (longNumber.contains(dlm)) {
				longNumber = StringUtils.substringBeforeLast(longNumber, dlm);
				if (longNumber.equals(currLongNumber)) {
					return true;
				}
			}
		}
		return false;
	}

	private void validateAssign(Set<Long> needJudgeAssignedDataIds, boolean isIncludeFreeAssignData, Long useOrgId, boolean isMultiUseOrg) {
		// Records that already have custom data are handled by deleteValidate through
		// customDataIds and are removed from the assignment query.
		Set<Long> cusDataIds = new BaseDataCustomService().selectCustomDataIds(entityKey, needJudgeAssignedDataIds);
		customDataIds.addAll(cusDataIds);
		needJudgeAssignedDataIds.removeAll(cusDataIds);
		if (needJudgeAssignedDataIds.isEmpty()) {
			return;
		}
		try {
			BaseDataAssignService service = new BaseDataAssignService(entityKey);
			// Multi-org checks assignments across all orgs, free-assign data checks all
			// assignments for the use org, and other data checks only direct sub-assignments.
			if (isMultiUseOrg) {
				// 校验删除，需要判断全量分配信息。
				assignedDataIds = service.getAllAssignDataIds(needJudgeAssignedDataIds);
			} else if (isIncludeFreeAssignData) {
				assignedDataIds = service.getAllAssignDataIds(needJudgeAssignedDataIds, useOrgId);
			} else {
				assignedDataIds = service.getDirectSubAssignData(needJudgeAssignedDataIds, useOrgId);
			}
		} catch (Exception e) {
			LOGGER.error("获取已分配情况异常。", e);
			// If the query fails, every remaining candidate is treated as assigned, so it is
			// rejected rather than deleted.
			assignedDataIds = new HashSet<>(needJudgeAssignedDataIds);
		}
	}

	private void quickSortInternally(String regex) {
		// The comparator orders by segment count, descending. Example: "01.02.03" (3 segments)
		// sorts before "01.02" (2), so children are judged before their parents.
		Arrays.parallelSort(dataEntities, (src, pivot) -> {
			DynamicObject dynamicObject = src.getDataEntity();
			DynamicObject dest = pivot.getDataEntity();
			int srcLength = dynamicObject.getString(LONG_NUMBER).split(regex).length;
			int destLength = dest.getString(LONG_NUMBER).split(regex).length;
			return Integer.compare(destLength, srcLength);
		});
	}

	/**
	 * Reads two optional comma-separated option variables and adds their entity ids to the
	 * checker's ignore list and check list.
	 */
	private void addIgnoreRefEntityIds(BaseDataCheckRefrence checker) {
		String ignoreEntityId = "ignorerefentityids";
		String checkEntityId = "checkrefentityids";
		this.refChecker(checker, ignoreEntityId);
		this.refChecker(checker, checkEntityId);
	}

	private void refChecker(BaseDataCheckRefrence checker, String operateFlag) {
		RefObject<String> opValue = new RefObject<>();
		boolean success = getOption().tryGetVariableValue(operateFlag, opValue);
		if (!success) {
			return;
		}
		if (StringUtils.isBlank(opValue.getValue())) {
			return;
		}
		// Blank pieces such as the one in "a,,b" are skipped, and each id is added to the list
		// that matches operateFlag.
		String[] entityIds = StringUtils.split(opValue.getValue(), String.valueOf(','));
		for (String entityId : entityIds) {
			if (StringUtils.isBlank(entityId)) {
				continue;
			}
			if ("ignorerefentityids".equals(operateFlag)) {
				checker.getIgnoreRefEntityIds().add(entityId);
			} else if ("checkrefentityids".equals(operateFlag)) {
				checker.getCheckRefEntityIds().add(entityId);
			}
		}
	}
}
