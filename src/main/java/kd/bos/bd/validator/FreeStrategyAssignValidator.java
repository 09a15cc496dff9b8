/*
 * Checks whether detail-type base data under the free-assignment strategy can be assigned from
 * assignOrgId to orgIds, and rejects tree-type entities outright. The overrides share two pieces
 * of state: the inherited dataIds set, which they shrink in place, and unableAssign, which records
 * one reason for each rejected id. dataExistValidate first drops ids that the assigning org cannot
 * see. batchForeachValidate then walks the loaded rows and drops the rest that fail, so the ids
 * left in dataIds are the ones that passed.
 */
package kd.bos.bd.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 自由分配策略&明细型（树型不适用）基础资料分配校验器
 * 
 *
 */
public class FreeStrategyAssignValidator extends BaseDataAssignValidator {

	/**
	 * Maps a rejected data id to its localized reason. A later rejection of the same id overwrites
	 * the earlier reason. getUnEnableAssignFail exposes this map directly.
	 */
	private Map<Long, String> unableAssign = new HashMap<>(16);

	/**
	 * @param entityId
	 *            基础资料实体标识
	 * @param assignOrgId
	 *            分配组织
	 * @param orgIds
	 *            被分配组织Id
	 */
	public FreeStrategyAssignValidator(String entityId, Long assignOrgId, String appId,
			Set<Long> dataIds, Set<Long> orgIds) {
		super(entityId, assignOrgId, appId, dataIds, orgIds);
	}

	@Override
	String businessTreeTypeValidate(BaseDataResponse response) {
		// Marks the response as failed but still returns the parent's result, so callers must
		// check the response itself as well as the returned string.
		if (BaseDataCommonService.isTreeType(entityId)) {
			response.setSuccess(false);
			response.setErrorMsg(ResManager.loadKDString("该接口只能处理非树形基础资料的分配。",
					"FreeStrategyAssignValidator_0", "bos-bd-business", new Object[0]));
		}
		return super.businessTreeTypeValidate(response);
	}

	@Override
	DynamicObjectCollection dataExistValidate(String selectProperties, BaseDataResponse response) {

		// 数据存在性校验，并获取ds
		QFilter[] filters = new QFilter[] {new QFilter("id", "in", dataIds),
				BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId)};

		// The filters limit rows to the requested ids that are also visible to assignOrgId under
		// the base-data filter.
		final DynamicObjectCollection doc = QueryServiceHelper.query(entityId, selectProperties, filters);

		// When the counts match, every requested id was found, so nothing is recorded.
		if (doc.size() == dataIds.size()) {
			return doc;
		}
		// Ids that remain in the copy had no visible row. For example, if dataIds is {1,2,3} and
		// rows 1 and 3 are returned, id 2 is recorded and removed from dataIds.
		Set<Long> copy = new HashSet<>(dataIds);
		doc.forEach(v -> copy.remove(v.getLong("id")));

		final String msg = ResManager.loadKDString("分配组织没有数据的使用权限。", "FreeStrategyAssignValidator_1",
				"bos-bd-business", new Object[0]);
		copy.forEach(v -> unableAssign.put(v, msg));
		dataIds.removeAll(copy);
		return doc;
	}

	/**
	 * 逐条校验数据能否分配，不能分配的数据从 dataIds 中移除并记录原因。
	 * 
	 * @param doc
	 *            数据
	 * @param response
	 */
	@Override
	void batchForeachValidate(DynamicObjectCollection doc, BaseDataResponse response) {

		// If the only target is the assigning org itself, every row is rejected and the other
		// checks are skipped.
		if (orgIds.size() == 1 && assignOrgId.equals(orgIds.iterator().next())) {
			for (DynamicObject obj : doc) {
				Long dataId = obj.getLong("id");
				dataIds.remove(dataId);
				unableAssign.put(dataId, ResManager.loadKDString("不能将自己创建的数据分配给自己。",
						"FreeStrategyAssignValidator_2", "bos-bd-business", new Object[0]));
			}
			return;
		}

		for (DynamicObject obj : doc) {
			Long dataId = obj.getLong("id");
			long masterId = obj.getLong(masterIdProName);

			// 异常数据，未进行主数据关联
			if (masterId == 0L) {
				dataIds.remove(dataId);
				unableAssign.put(dataId,
						ResManager.loadKDString("存在masterId为0的异常数据，请联系管理员修复数据。",
								"FreeStrategyAssignValidator_3", "bos-bd-business", new Object[0]));
			}
			// 非自由分配数据不能分配
			else if (!"2".equals(obj.getString("ctrlstrategy"))) {
				dataIds.remove(dataId);
				unableAssign.put(dataId,
						ResManager.loadKDString("该接口只能分配“控制策略”为“自由分配”类型的数据。",
								"FreeStrategyAssignValidator_4", "bos-bd-business", new Object[0]));
			}
			// 个性化资料不能分配
			else if (!dataId.equals(masterId)) {
				dataIds.remove(dataId);
				unableAssign.put(dataId,
						ResManager.loadKDString("个性化的“自由分配”类型数据不能分配。",
								"FreeStrategyAssignValidator_5", "bos-bd-business", new Object[0]));
			}
			// 非本组织创建不能分配
			else if (!this.assignOrgId.equals(obj.getLong("createOrg.id"))) {
				dataIds.remove(dataId);
				unableAssign.put(dataId,
						ResManager.loadKDString("当前执行分配的组织不是数据的创建组织，不能分配。",
								"FreeStrategyAssignValidator_7", "bos-bd-business", new Object[0]));
			}
			// 非审核数据不能分配
			else if (!isIgnoreStatus && !"C".equals(obj.getString(billStatusKey))) {
				dataIds.remove(dataId);
				unableAssign.put(dataId,
						ResManager.loadKDString("未审核的数据不能分配。",
								"FreeStrategyAssignValidator_6", "bos-bd-business", new Object[0]));
			}
		}
	}

	/**
	 * 不能分配的数据及原因
	 */
	public Map<Long, String> getUnEnableAssignFail() {
		return unableAssign;
	}
}
