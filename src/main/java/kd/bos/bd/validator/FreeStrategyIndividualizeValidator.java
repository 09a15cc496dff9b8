/*
 * Checks whether free-assignment detail base data can be personalized for a use org. Each hook
 * removes failing ids from the caller's dataIds set in place and records one localized reason per
 * id in individualizeFailMap. The hooks return empty StringBuilders, so all failures are reported
 * through the map, which builds up across calls for the life of the instance. The checks cover the
 * control strategy, the creating org, missing rows, earlier personalization, use rights and tree
 * position.
 */
package kd.bos.bd.validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.BaseDataResponse;

/**
 * 自由分配策略&明细型基础资料个性化校验器
 * 
 *
 */
public class FreeStrategyIndividualizeValidator extends BaseDataIndividualizeValidator {
	/**
	 * Maps a data id to the reason it cannot be personalized. A later check for the same id
	 * overwrites the earlier reason.
	 */
	private Map<Long, String> individualizeFailMap = new HashMap<>(16);

	public FreeStrategyIndividualizeValidator(String entityId, String masterIdPropName) {
		super(entityId, masterIdPropName);
	}

	/**
	 * 1）控制策略=自由分配策略 2）不个性化本组织创建的数据
	 */
	@Override
	protected void strategyAndCreateOrgValidate(DynamicObject[] doc, Long useOrgId, BaseDataResponse response,
			Set<Long> dataIds) {
		// The copy starts with every requested id, and each loaded row removes its own id, so the
		// ids left over have no row. For example, if dataIds is {10,11} and doc holds only 10,
		// then 11 is recorded as not existing and removed.
		Set<Long> copy = new HashSet<>(dataIds);
		for (DynamicObject obj : doc) {
			Long dataId = obj.getLong("id");
			copy.remove(dataId);
			// 非自由分配数据不能个性化
			if (!"2".equals(obj.getString("ctrlstrategy"))) {
				dataIds.remove(dataId);
				String msg = ResManager.loadKDString("该接口只支持控制策略为自由分配的数据进行个性化。",
						"FreeStrategyIndividualizeValidator_0", "bos-bd-business", new Object[0]);
				individualizeFailMap.put(dataId, msg);
			}
			// 自己创建的数据不能个性化
			else if (useOrgId.equals(obj.getLong("createOrg.id"))) {
				dataIds.remove(dataId);
				String msg = ResManager.loadKDString("组织不允许个性化自己创建的数据。",
						"FreeStrategyIndividualizeValidator_4", "bos-bd-business", new Object[0]);
				individualizeFailMap.put(dataId, msg);
			}
		}
		if (!copy.isEmpty()) {
			copy.forEach(v -> {
				String s = individualizeFailMap.put(v,
						ResManager.loadKDString("数据不存在。", "FreeStrategyIndividualizeValidator_2",
								"bos-bd-business", new Object[0]));
			});
			dataIds.removeAll(copy);
		}
	}

	/**
	 * 当前组织已个性化过的数据不能重复个性化
	 */
	@Override
	protected StringBuilder alreadyIndividualized(Long useOrgId, Set<Long> dataIds, Map<Long, Long> mstId2IdMap,
			DynamicObject[] masterObjects) {
		for (DynamicObject masterObj : masterObjects) {
			long masterId = masterObj.getLong(masterIdPropName);
			// 当前单据是当前组织创建的个性化数据
			if (!masterObj.getPkValue().equals(masterId) && useOrgId.equals(masterObj.getLong("createOrg.id"))) {
				Long dataId = mstId2IdMap.get(masterId);
				dataIds.remove(dataId);
				String msg = ResManager.loadKDString("已经个性化，不用重复个性化。",
						"FreeStrategyIndividualizeValidator_1", "bos-bd-business", new Object[0]);
				individualizeFailMap.put(dataId, msg);
			}
		}
		// An empty builder means any reasons are carried in individualizeFailMap instead.
		return new StringBuilder();
	}

	/**
	 * useDataIds内的数据才可以进行个性化
	 */
	@Override
	protected StringBuilder isHasRightToUseBaseData(Set<Long> dataIds, Map<Long, String> idToNumberMap,
			Set<Long> useDataIds) {

		// Removing through the iterator is required, because calling remove on the set while
		// looping over it with for-each would throw ConcurrentModificationException.
		Iterator<Long> iterator = dataIds.iterator();
		while (iterator.hasNext()) {
			Long dataId = iterator.next();
			if (!useDataIds.contains(dataId)) {
				iterator.remove();
				individualizeFailMap.put(dataId, ResManager.loadKDString("当前组织无权使用该基础资料，请先分配。",
						"FreeStrategyIndividualizeValidator_3", "bos-bd-business", new Object[0]));
			}
		}
		return new StringBuilder();
	}

	/**
	 * 明细型基础资料 
	 * 1）存在下级资料不能个性化
	 * 2）末级勾选已分配控制策略可见范围时只有末级资料才可个性化。
	 */
	@Override
	protected StringBuilder treeTypeValidate(DynamicObject[] doc, Set<Long> dataIds, Long useOrgId) {
		// When non-terminal nodes may be assigned, whether a node is the last level depends on
		// what the org can see, so the service computes that. Otherwise the stored isleaf flag
		// decides.
		if (TreeBaseDataCommonService.isAssignUnDetail(entityId)) {
			TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);
			Collection<DynamicObject> unLastVisibleNodes = service.getUnLastVisibleNodeByIds(useOrgId, dataIds,
					numberField);
			if (!unLastVisibleNodes.isEmpty()) {
				final String msg = ResManager.loadKDString("不是组织可见范围的末级资料，不能个性化。",
						"FreeStrategyIndividualizeValidator_6", "bos-bd-business", new Object[0]);
				for (DynamicObject node : unLastVisibleNodes) {
					long dataId = node.getLong("id");
					// The primitive id is boxed so that remove and put use the same Long key as
					// dataIds.
					dataIds.remove(dataId);
					individualizeFailMap.put(dataId, msg);
				}
			}
		} else {
			for (DynamicObject obj : doc) {
				if (!obj.getBoolean("isleaf")) {
					Long dataId = obj.getLong("id");
					dataIds.remove(dataId);
					individualizeFailMap.put(dataId,
							ResManager.loadKDString("存在下级资料，不允许个性化。",
									"FreeStrategyIndividualizeValidator_5", "bos-bd-business", new Object[0]));
				}
			}
		}
		return new StringBuilder();
	}

	/**
	 * Returns the live map, including reasons from every hook called so far.
	 */
	public Map<Long, String> getIndividualizeFailMap() {
		return individualizeFailMap;
	}

}
