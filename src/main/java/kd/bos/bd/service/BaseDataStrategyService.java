/*
 * Changes the control-strategy code of selected base-data rows of one entity and keeps each
 * organization's use-relation bitmap in step; each bit in that bitmap is a row's bitindex.
 * changeStrategyOnNewModel loads the rows and splits their bit indexes into audited and unaudited
 * sets. It records rows whose id differs from their master id in the instance maps. Then, under a
 * distributed reentrant lock and a new transaction, it picks a helper from the current strategy
 * code. Helpers add or remove indexes through BaseDataUseRelUpdateEngine and, when asyncRecord()
 * is true, publish per-organization add/delete solidify messages. The maps are filled before the
 * helpers run, and the helpers read and change them, so that order must hold.
 */
package kd.bos.bd.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgTreeOrder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * Instance state is built during one changeStrategyOnNewModel call and read by the private
 * helpers, so each helper assumes that call has already filled the maps below.
 */
class BaseDataStrategyService extends AbstractBaseDataService {

	private static final Log LOGGER = LogFactory.getLog(BaseDataStrategyService.class);

	/**
	 * Primary key of the entity's control view; every org-tree lookup and solidify-message build
	 * below is scoped to it.
	 */
	private Long ctrlViewId;
	/**
	 * Filled only when the new strategy is "6", from selected rows whose id differs from their
	 * master id; its values are the bit indexes that are left out of indexArr.
	 */
	private Map<Long, Integer> cusId2IndexMap = new HashMap<>(16);// 自定义数据ID和bit_index的对应关系
	private Map<Long, Long> cusMstId2IdMap = new HashMap<>(16); // 自定义数据Master ID和ID的对应关系
	private Map<Integer, Integer> indexSrcMap = new HashMap<>(16); // 自定义数据bit_index和源数据bit_index的对应关系

	/**
	 * Maps the bit index of another organization's custom row, found by selectCustomDataColl, to
	 * its master id; the set-based custom-data path uses it to trace that index back to the
	 * selected row with the same master.
	 */
	private Map<Integer, Long> cusIndex2mstIdMap = new HashMap<>(16);

	/**
	 * init(entity) runs before the control view is read, and the view's primary key is cached once
	 * for every later call on this instance.
	 */
	BaseDataStrategyService(String entity) {
		init(entity);

		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		this.ctrlViewId = (Long) ctrlView.getPkValue();
	}

	/**
	 * dataIds are expected to share one current strategy and one create org, because both are read
	 * from the first loaded row only; an empty load returns without locking or saving.
	 */
	void changeStrategyOnNewModel(String newStrategy, List<Long> dataIds) {

		BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);

		String billStatusKey = dt.getBillStatus();
		// With no bill-status field, or one that is not persisted, every row counts as audited;
		// otherwise only rows whose status equals BillStatus.C do.
		boolean isIgnoreStatus =
				StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();

		List<String> selectFields = new ArrayList<>(
				Arrays.asList("ctrlstrategy", "createorg", "bitindex", this.masterIdPropName, "srcindex"));

		if (!isIgnoreStatus) {
			selectFields.add(billStatusKey);
		}

		QFilter[] filters = new QFilter[] { new QFilter("id", "in", dataIds) };

		// The query reads only the fields needed to sort rows into index sets and to save the new
		// strategy.
		DynamicObject[] collection = BusinessDataServiceHelper.load(entity, String.join(",", selectFields), filters);
		if (null == collection || collection.length == 0) {
			return;
		}
		// Strategy and create org are taken from collection[0] and applied to the whole batch, for
		// example all rows at "1" owned by org 100.
		String currentStrategy = collection[0].getString("ctrlstrategy");
		Long createOrgId = getLongPropertyFromDynamicObject(collection[0], "createorg");

		List<Integer> indexList = new ArrayList<>(collection.length);
		Set<Integer> auditDataIndexes = new HashSet<>(collection.length);
		Set<Integer> unAuditDataIndexes = new HashSet<>(collection.length);

		for (DynamicObject data : collection) {
			// The new code is set on the loaded objects here, but it is written only by the save
			// inside the transaction, after the bitmaps are changed.
			data.set("ctrlstrategy", newStrategy);
			int index = data.getInt("bitindex");
			// Every row, custom or not, lands in exactly one of the audited or unaudited sets, so
			// those sets can contain custom-row indexes as well.
			if (isIgnoreStatus || BillStatus.C.name().equals(data.getString(billStatusKey))) {
				auditDataIndexes.add(index);
			} else {
				unAuditDataIndexes.add(index);
			}

			// A row whose id differs from its master id is treated as a custom copy when moving to
			// "6"; for example, id 11 with master 10 and bitindex 7 is mapped 11→7 and 10→11 and
			// kept out of indexArr.
			Long dataId = data.getLong("id");
			Long masterId = getLongDataFromDynamicObject(data.get(this.masterIdPropName));

			/*
			 * 找到变更为客户共享之前就是客户共享的数据，是客户的自定义数据
			 */
			if ("6".equals(newStrategy) && !dataId.equals(masterId)) {
				cusId2IndexMap.put(dataId, index);
				cusMstId2IdMap.put(masterId, dataId);
				/*
				 * 记录每条自定义数据的源数据的bit_index
				 */
				indexSrcMap.put(index, data.getInt("srcindex"));
			} else {
				indexList.add(index);
			}
		}

		// indexArr holds the bit indexes of non-custom rows (or of every row when the new strategy
		// is not "6") and is what most helpers add or remove.
		int[] indexArr = covertIntegerList2IntArr(indexList);

		/*
		 * 为了保证数据的一致性，引入重入锁，更新bit读写关系时需加锁保证数据的一致性
		 */
		String lockKey = getBaseDataUnifiedLockKey(entity);
		// The lock is taken before the transaction opens and released in finally after tx.close(),
		// so bitmap updates and the save finish while other changers of this entity wait.
		DLock lock = DLock.createReentrant(lockKey);
		lock.lock();

		TXHandle tx = TX.requiresNew("base_data_change_strategy");
		try {

			// Codes "1", "2" and "7" share one helper; any other current code changes no bitmaps,
			// but the rows are still saved with the new strategy.
			switch (currentStrategy) {
			case "2":
			case "7":
			case "1":
				changeAssignOrPrivateToOtherType(newStrategy, createOrgId, indexArr, auditDataIndexes,
						unAuditDataIndexes);
				break;

			case "5":
				changeGlobalShareToOtherType(newStrategy, createOrgId, unAuditDataIndexes, auditDataIndexes);
				break;

			case "6":
				changeCuShareToOtherType(newStrategy, createOrgId, indexArr, auditDataIndexes);
				break;
			default:
				break;
			}

			// 更新
			SaveServiceHelper.save(collection);

		} catch (Exception e) {
			// Any failure rolls back bitmap changes and the save together and is rethrown as a
			// KDBizException that carries a localized message.
			tx.markRollback();
			LOGGER.error("变更控制策略时发生异常", e);
			String msg = ResManager.loadKDString("变更控制策略时发生异常。", "BaseDataCommonService_2", "bos-bd-business");
			throw new KDBizException(e, new ErrorCode("", msg));
		} finally {
			tx.close();
			lock.unlock();
		}

	}

	/**
	 * Moving to "5" clears the indexes from the create org's bitmap and tells every CU org of the
	 * view to add the audited ones. Moving to "6" takes the tree or the non-tree path. Any other
	 * target leaves the bitmaps untouched.
	 */
	private void changeAssignOrPrivateToOtherType(String newStrategy, Long createOrgId, int[] indexArr,
			Collection<Integer> auditDataIndexes, Collection<Integer> unAuditDataIndexes) throws Exception {

		if ("5".equals(newStrategy)) {

			List<BaseDataUseRelBit> updates = new ArrayList<>(10);
			// deleteBitFromOrgUseRel only collects changed relations into updates; nothing is
			// written until the update engine call.
			deleteBitFromOrgUseRel(entity, indexArr, Collections.singletonList(createOrgId), updates);

			BaseDataUseRelUpdateEngine.update(updates, entity);

			// Messages go out only for audited rows, so unaudited indexes are never announced to
			// other organizations.
			if (!auditDataIndexes.isEmpty() && asyncRecord()) {
				Set<Long> allCuOrgIds = getAllCuOrgByViewId(this.ctrlViewId, createOrgId);

				RoaringBitmap bit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(auditDataIndexes));

				BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(allCuOrgIds.size());

				for (Long orgId : allCuOrgIds) {
					BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
					message.add(createAddSolidifyMessage(bit));
					messageDto.add(message);
				}
				publish(messageDto);
			}

		} else if ("6".equals(newStrategy)) {

			if (isTreeTypeBaseData(entity)) {
				// The tree path receives only the audited indexes, and unaudited rows are not
				// added to any subordinate bitmap.
				changeAssignOrPrivateToCuShareType(createOrgId, covertIntegerList2IntArr(auditDataIndexes));
			} else {
				changeAssignOrPrivateToCuShareType(createOrgId, auditDataIndexes, unAuditDataIndexes);
			}
		}
	}

	/**
	 * Non-tree move to "6": both audited and unaudited indexes are first removed from the create
	 * org's bitmap. Subordinate bitmaps are not written here, and other organizations learn about
	 * the change only through solidify messages.
	 */
	private void changeAssignOrPrivateToCuShareType(Long createOrgId, Collection<Integer> auditDataIndexes,
			Collection<Integer> unAuditDataIndexes) throws Exception {

		List<Integer> indexes = new ArrayList<>(auditDataIndexes);
		indexes.addAll(unAuditDataIndexes);
		int[] indexArr = covertIntegerList2IntArr(indexes);

		List<BaseDataUseRelBit> updates = new ArrayList<>(10);
		deleteBitFromOrgUseRel(entity, indexArr, Collections.singletonList(createOrgId), updates);

		BaseDataUseRelUpdateEngine.update(updates, entity);

		final boolean asyncRecord = asyncRecord();
		/*
		 * 变更为客户共享，需发出消息
		 */
		if (asyncRecord && !auditDataIndexes.isEmpty()) {
			Set<Long> orgIds = getAllCuSubordinateOrgIds(this.ctrlViewId, createOrgId);

			// Finds other organizations' copies of the selected custom rows' masters; when no
			// custom rows were selected the master-id filter holds an empty set.
			DynamicObjectCollection collection = selectCustomDataColl(createOrgId);
			if (collection.isEmpty()) {
				if (CollectionUtils.isEmpty(this.cusMstId2IdMap)) {
					recordSolidifyMsg(orgIds, covertIntegerList2IntArr(auditDataIndexes));
				} else {
					// Custom rows were selected but no other organization holds a copy, so the
					// audited indexes are added and the source rows' indexes (the indexSrcMap
					// values) are deleted.
					recordSolidifyMsg(auditDataIndexes, orgIds, covertIntegerList2IntArr(this.indexSrcMap.values()));
				}
				return;
			}

			Map<Long, List<Integer>> otherOrgCustomDataMap = new HashMap<>(collection.size());
			for (DynamicObject data : collection) {
				Long customOrgId = data.getLong("createorg");
				int bitIndex = data.getInt("bitindex");
				otherOrgCustomDataMap.computeIfAbsent(customOrgId, k -> new ArrayList<>(10)).add(bitIndex);

				// Other organizations' custom rows are merged into indexSrcMap and
				// cusIndex2mstIdMap, so indexSrcMap then holds both the selected custom rows and
				// the other organizations' copies.
				indexSrcMap.put(bitIndex, data.getInt("srcindex"));
				cusIndex2mstIdMap.put(bitIndex, data.getLong(this.masterIdPropName));
			}
			Set<Long> customOrgIds = new HashSet<>(otherOrgCustomDataMap.keySet());
			// Only custom-data owners that are also CU subordinates of the create org need
			// per-organization handling.
			customOrgIds.retainAll(orgIds);

			if (customOrgIds.isEmpty()) {
				// indexSrcMap keys are changed in place. Example: {12→3, 20→5} with own custom
				// index 12 gives deletes {3,5} plus key 20, which is {3,5,20}: source indexes plus
				// other organizations' copies.
				Set<Integer> deletes = new HashSet<>(this.indexSrcMap.values());
				indexSrcMap.keySet().removeAll(this.cusId2IndexMap.values());
				deletes.addAll(indexSrcMap.keySet());
				recordSolidifyMsg(auditDataIndexes, orgIds, covertIntegerList2IntArr(deletes));
				return;
			}
			changeStrategyToCuShareTypeIncludeCustomData(orgIds, otherOrgCustomDataMap, auditDataIndexes, customOrgIds);
		}

	}

	/**
	 * Set-based variant. Each custom-data owner, and the sub-CU orgs below it, keep their own
	 * copies out of the delete set and skip the add for audited indexes whose masters they already
	 * hold. Every other organization in orgIds gets the plain add of the audited indexes and the
	 * delete of delBit.
	 */
	private void changeStrategyToCuShareTypeIncludeCustomData(Set<Long> orgIds,
			Map<Long, List<Integer>> otherOrgCustomDataMap, Collection<Integer> auditDataIndexes,
			Set<Long> customOrgIds) {

		Set<Long> unnecessaryChangeCustomIndexOrgIds = new HashSet<>(
				OrgUnitServiceHelper.getAllSubordinateOrgs(this.ctrlViewId, new ArrayList(customOrgIds), true));

		// Same delete set as the empty-owner branch: source indexes plus other organizations'
		// custom indexes. This also strips the selected custom indexes from indexSrcMap keys.
		Set<Integer> deletes = new HashSet<>(this.indexSrcMap.values());
		indexSrcMap.keySet().removeAll(this.cusId2IndexMap.values());
		deletes.addAll(indexSrcMap.keySet());
		RoaringBitmap delBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(deletes));

		Map<Long, List<Long>> subCuOrgMap = getAllSubCuOrgMapping(this.ctrlViewId, new ArrayList<>(customOrgIds));
		/*
		 * key是组织ID，value是该组织需要删除的bit_index。
		 */
		Map<Long, RoaringBitmap> deleteBit = new HashMap<>(16);
		Map<Long, List<Integer>> excludes = new HashMap<>(16);
		for (Long customOrgId : customOrgIds) {

			List<Integer> customIndexes = otherOrgCustomDataMap.get(customOrgId);

			RoaringBitmap bit = deleteBit.get(customOrgId);
			if (null == bit) {
				// Each organization gets its own clone of delBit, so narrowing one organization's
				// delete set never changes the shared delBit used for others.
				bit = delBit.clone();
				deleteBit.put(customOrgId, bit);
			}
			bit.andNot(RoaringBitmap.bitmapOf(covertIntegerList2IntArr(customIndexes)));

			List<Integer> indexes = new ArrayList<>(10);

			// Follows the chain from custom index to master id to selected row id to that row's
			// bit index. A missing link yields null, which the audited-set check rejects, so the
			// index is skipped.
			for (Integer customIndex : customIndexes) {
				Long masterId = this.cusIndex2mstIdMap.get(customIndex);
				Long id = this.cusMstId2IdMap.get(masterId);
				Integer index = this.cusId2IndexMap.get(id);
				if (auditDataIndexes.contains(index)) {
					excludes.computeIfAbsent(customOrgId, k -> new ArrayList<>(10)).add(index);
					indexes.add(index);
				}
			}
			List<Long> childrenList = subCuOrgMap.get(customOrgId);

			// Only owners that both have sub-CU orgs and matched at least one audited index pass
			// their exclusions down the tree.
			if (CollectionUtils.isEmpty(childrenList) || CollectionUtils.isEmpty(indexes)) {
				continue;
			}
			RoaringBitmap remove = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexes));
			for (Long orgId : childrenList) {
				// Children inherit the owner's exclusions and get the same indexes removed from
				// their own clone of delBit.
				excludes.computeIfAbsent(orgId, k -> new ArrayList<>(10)).addAll(indexes);

				RoaringBitmap bitmap = deleteBit.get(orgId);
				if (null == bitmap) {
					bitmap = delBit.clone();
					deleteBit.put(orgId, bitmap);
				}
				bitmap.andNot(remove);
			}

		}

		int[] auditIndexArr = covertIntegerList2IntArr(auditDataIndexes);
		RoaringBitmap addBit = RoaringBitmap.bitmapOf(auditIndexArr);
		addBit.runOptimize();

		BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
		for (Long orgId : orgIds) {
			BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, orgId);

			List<Integer> excludeIndexes = excludes.get(orgId);
			// An organization with no exclusions receives the full add and the shared delete set;
			// otherwise its add set has the exclusions removed and it uses its own delete bitmap.
			if (CollectionUtils.isEmpty(excludeIndexes)) {
				message.add(createAddSolidifyMessage(addBit));
				message.add(createDelSolidifyMessage(delBit));
			} else {
				RoaringBitmap clone = addBit.clone();
				RoaringBitmap excludeBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(excludeIndexes));
				excludeBit.runOptimize();
				clone.andNot(excludeBit);
				message.add(createAddSolidifyMessage(clone));

				RoaringBitmap bit = deleteBit.get(orgId);
				if (null != bit) {
					message.add(createDelSolidifyMessage(bit));
				}
			}

			messageDto.add(message);
		}

		// Custom rows are re-pointed to the selected rows before the messages are published.
		updateCustomDataSrcIdAndSrcIndex(unnecessaryChangeCustomIndexOrgIds);

		publish(messageDto);
	}

	/**
	 * Sends the same add bitmap and the same delete bitmap to every organization. Unlike the
	 * two-argument overload, it does not check asyncRecord() itself, so callers must do that.
	 */
	private void recordSolidifyMsg(Collection<Integer> auditDataIndexes, Set<Long> orgIds, int[] delIndexes) {
		RoaringBitmap bit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(auditDataIndexes));
		RoaringBitmap delBit = RoaringBitmap.bitmapOf(delIndexes);

		BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
		for (Long orgId : orgIds) {
			BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, orgId);
			message.add(createAddSolidifyMessage(bit));
			message.add(createDelSolidifyMessage(delBit));
			messageDto.add(message);
		}
		publish(messageDto);
	}

	/**
	 * Returns early when asynchronous recording is off or there is nothing to add, so callers may
	 * invoke it unconditionally.
	 */
	private void recordSolidifyMsg(Set<Long> orgIds, int[] indexArr) {

		boolean asyncRecord = asyncRecord();

		/*
		 * 异步记录时发出新增消息
		 */
		if (!asyncRecord || indexArr.length <= 0) {
			return;
		}

		RoaringBitmap bit = RoaringBitmap.bitmapOf(indexArr);

		BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(indexArr.length);
		for (Long orgId : orgIds) {
			BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, orgId);
			message.add(createAddSolidifyMessage(bit));
			messageDto.add(message);
		}
		publish(messageDto);

	}

	/**
	 * Tree variant: writes the bitmaps of all CU subordinates directly instead of only sending
	 * messages. Custom copies held by other organizations decide whether their indexes are also
	 * deleted.
	 */
	private void changeAssignOrPrivateToCuShareType(Long createOrgId, int[] auditIndexArr) throws Exception {

		Set<Long> orgIds = getAllCuSubordinateOrgIds(this.ctrlViewId, createOrgId);

		if (CollectionUtils.isEmpty(cusMstId2IdMap)) {
			// No custom rows were selected, so the audited indexes are simply added to every
			// subordinate bitmap and announced.
			addBitIndex(auditIndexArr, orgIds);
			recordSolidifyMsg(orgIds, auditIndexArr);
			return;
		}

		DynamicObjectCollection collection = selectCustomDataColl(createOrgId);
		if (collection.isEmpty()) {
			List<Integer> indexList = Arrays.stream(auditIndexArr).boxed().collect(Collectors.toList());
			// Appends the selected custom rows' indexes, including unaudited ones, to the audited
			// indexes; any index already present is harmless because a bitmap keeps each bit once.
			indexList.addAll(cusId2IndexMap.values());
			auditIndexArr = covertIntegerList2IntArr(indexList);

			addBitIndex(auditIndexArr, orgIds);
			recordSolidifyMsg(orgIds, auditIndexArr);

			return;
		}

		/*
		 * key是自定义数据的bit_index，value是自定义数据的创建组织ID。
		 */
		Set<Long> customOrgIds = new HashSet<>(collection.size());
		Map<Integer, Long> otherCusIndex2OrgIdMap = new HashMap<>(collection.size());
		for (DynamicObject data : collection) {
			Long customOrgId = data.getLong("createorg");
			otherCusIndex2OrgIdMap.put(data.getInt("bitindex"), customOrgId);
			customOrgIds.add(customOrgId);
		}
		customOrgIds.retainAll(orgIds);

		// When none of the owners of other copies is a subordinate, every one of those copies'
		// indexes is deleted from all subordinate bitmaps.
		if (customOrgIds.isEmpty()) {
			int[] deleteArr = covertIntegerList2IntArr(otherCusIndex2OrgIdMap.keySet());
			changeStrategyToCuShareTypeWithNoneCustomData(orgIds, deleteArr, auditIndexArr);

		} else {
			changeStrategyToCuShareTypeIncludeCustomData(auditIndexArr, orgIds, customOrgIds, otherCusIndex2OrgIdMap);
		}

	}

	/**
	 * Selects rows that share a master with a selected custom row, belong to another create org
	 * and are themselves not master rows. The last filter compares the id column with the
	 * master-id column in SQL.
	 */
	private DynamicObjectCollection selectCustomDataColl(Long createOrgId) {
		QFilter[] filters = new QFilter[] { new QFilter(this.masterIdPropName, "in", cusMstId2IdMap.keySet()),
				new QFilter("createorg", "!=", createOrgId), QFilter.sqlExpress("id", "!=", this.masterIdFieldName) };
		return QueryServiceHelper.query(entity, "id, createorg, bitindex, srcindex, " + this.masterIdPropName, filters);
	}

	/**
	 * Array-based variant. Organizations inside an owner's subtree keep the other copies and do
	 * not get the selected custom indexes. All other organizations get those indexes and lose the
	 * indexes of copies owned outside those subtrees.
	 */
	private void changeStrategyToCuShareTypeIncludeCustomData(int[] indexArr, Set<Long> orgIds, Set<Long> customOrgIds,
			Map<Integer, Long> otherCusIndex2OrgIdMap) throws Exception {

		Set<Long> unnecessaryChangeCustomIndexOrgIds = new HashSet<>(
				OrgUnitServiceHelper.getAllSubordinateOrgs(this.ctrlViewId, new ArrayList(customOrgIds), true));
		// values().removeAll drops every map entry whose owner lies in a custom-data owner's
		// subtree, so deleteArr keeps only copies owned elsewhere.
		otherCusIndex2OrgIdMap.values().removeAll(unnecessaryChangeCustomIndexOrgIds);
		int[] deleteArr = covertIntegerList2IntArr(otherCusIndex2OrgIdMap.keySet());

		boolean needDeleteIndex = (deleteArr != null && deleteArr.length > 0);

		RoaringBitmap delBit = RoaringBitmap.bitmapOf(deleteArr);
		delBit.runOptimize();

		int[] customDataIndexArr = covertIntegerList2IntArr(this.cusId2IndexMap.values());

		List<BaseDataUseRelBit> inserts = new ArrayList<>(10);
		List<BaseDataUseRelBit> updates = new ArrayList<>(10);

		BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
		boolean asyncRecord = asyncRecord();
		Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, this.entity);

		for (Long orgId : orgIds) {
			BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);

			BaseDataUseRelBit relBit = useRelBitMap.remove(orgId);
			// A new relation is built from scratch and never has delBit applied, so no delete
			// message is sent for it.
			if (null == relBit) {

				RoaringBitmap bit = RoaringBitmap.bitmapOf(indexArr);
				
				if (!unnecessaryChangeCustomIndexOrgIds.contains(orgId)) {
					bit.add(customDataIndexArr);
				}
				bit.runOptimize();

				relBit = new BaseDataUseRelBit();
				relBit.setOrgId(orgId);
				relBit.setBit(bit);
				inserts.add(relBit);

				if (asyncRecord) {
					message.add(createAddSolidifyMessage(bit));
					messageDto.add(message);
				}

				continue;
			}

			RoaringBitmap addBit = RoaringBitmap.bitmapOf(indexArr);
			// 不属于自定义数据创建组织及其下级的组织，加入自定义数据的bit_index
			if (!unnecessaryChangeCustomIndexOrgIds.contains(orgId)) {
				addBit.add(customDataIndexArr);
			}
			addBit.runOptimize();

			RoaringBitmap bit = relBit.getBit();
			// Existing bits are ORed with the add set first and then have delBit removed, so an
			// index in both sets ends up cleared.
			bit.or(addBit);
			bit.runOptimize();

			if (needDeleteIndex) {
				bit.andNot(delBit);
			}

			bit.runOptimize();
			updates.add(relBit);

			if (asyncRecord) {
				message.add(createAddSolidifyMessage(addBit));
				if (needDeleteIndex) {
					message.add(createDelSolidifyMessage(delBit));
				}
				messageDto.add(message);
			}

		}

		// Inserts and updates are written only after every organization has been processed, and
		// messages only after both writes.
		BaseDataUseRelUpdateEngine.insert(inserts, this.entity);
		BaseDataUseRelUpdateEngine.update(updates, this.entity);

		updateCustomDataSrcIdAndSrcIndex(unnecessaryChangeCustomIndexOrgIds);
		if (asyncRecord) {
			publish(messageDto);
		}
	}

	/**
	 * Re-points custom rows that belong to the given organizations and share a master with a
	 * selected custom row, so that their sourcedata and srcindex name that selected row instead.
	 */
	private void updateCustomDataSrcIdAndSrcIndex(Set<Long> orgIds) {

		SqlBuilder builder = new SqlBuilder();
		// Reads the parent links of the given organizations within the control view so that
		// OrgTreeOrder can build its ordering.
		builder.append("select forgid, fparentid from t_org_structure where ").append("fviewid = ?", this.ctrlViewId)
				.append(" and ").appendIn("forgid", new ArrayList(orgIds));

		List<Map<String, Object>> orgInfos =
				DB.query(DBRoute.basedata, builder, (ResultSet rs) -> {
					List<Map<String, Object>> result = new ArrayList<>(10);
					while (rs.next()) {
						Map<String, Object> map = new HashMap<>(2);
						map.put("id", rs.getLong("forgid"));
						map.put("parentId", rs.getLong("fparentid"));
						result.add(map);
					}
					return result;
				});

		// 通过OrgTreeOrder对组织排序
		Map<Object, Map<String, Object>> order = new OrgTreeOrder(orgInfos).order();
		// The keys of the ordered map become the set of create orgs whose custom rows are
		// re-pointed.
		Set<Object> updateSrcInfoOrgIds = order.keySet();

		QFilter[] filters = new QFilter[] {
				new QFilter("createorg", "in", updateSrcInfoOrgIds), new QFilter(masterIdPropName, "in", cusMstId2IdMap.keySet()),
				QFilter.sqlExpress("id", "!=", this.masterIdFieldName) };
		DynamicObject[] collection = BusinessDataServiceHelper.load(this.entity, "id, " + this.masterIdPropName + ", srcindex, sourcedata", filters);

		for (DynamicObject data : collection) {
			Long masterId = getLongDataFromDynamicObject(data.get(this.masterIdPropName));
			Long newSrcId = cusMstId2IdMap.get(masterId);
			Integer newSrcIndex = cusId2IndexMap.get(newSrcId);
			// Rows whose master has no selected custom row are left as they are but are still
			// passed to save.
			if (null != newSrcId && null != newSrcIndex) {
				data.set("sourcedata", newSrcId);
				data.set("srcindex", newSrcIndex);
			}
		}

		SaveServiceHelper.save(collection);
	}

	/**
	 * Used when no owner of another copy lies under the create org. Every organization gets the
	 * audited indexes plus all selected custom indexes, and organizations with an existing
	 * relation also lose the deleted indexes.
	 */
	private void changeStrategyToCuShareTypeWithNoneCustomData(Set<Long> orgIds, int[] deleteArr, int[] indexArr)
			throws Exception {

		Map<Long, BaseDataUseRelBit> useRelBitMap =
				BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, this.entity);

		boolean needDeleteIndex = (deleteArr != null && deleteArr.length > 0);

		// newBit is shared as the stored bitmap of every inserted relation, so it must not be
		// changed after this setup.
		RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
		newBit.add(covertIntegerList2IntArr(this.cusId2IndexMap.values()));
		newBit.runOptimize();

		RoaringBitmap delBit = RoaringBitmap.bitmapOf(deleteArr);
		delBit.runOptimize();

		List<BaseDataUseRelBit> inserts = new ArrayList<>(10);
		List<BaseDataUseRelBit> updates = new ArrayList<>(10);

		BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
		boolean asyncRecord = asyncRecord();
		for (Long orgId : orgIds) {

			BaseDataUseRelBit relBit = useRelBitMap.remove(orgId);

			if (asyncRecord) {
				BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, orgId);
				message.add(createAddSolidifyMessage(newBit));
				// A delete message is sent only for organizations that already had a relation,
				// matching the bitmap changes below.
				if (needDeleteIndex && null != relBit) {
					message.add(createDelSolidifyMessage(delBit));
				}
				messageDto.add(message);
			}

			if (null == relBit) {
				relBit = new BaseDataUseRelBit();
				relBit.setOrgId(orgId);
				relBit.setBit(newBit);
				inserts.add(relBit);
				continue;
			}

			RoaringBitmap bit = relBit.getBit();
			bit.or(newBit);

			if (needDeleteIndex) {
				bit.andNot(delBit);
			}
			bit.runOptimize();

			updates.add(relBit);
		}
		BaseDataUseRelUpdateEngine.insert(inserts, this.entity);
		BaseDataUseRelUpdateEngine.update(updates, this.entity);

		if (asyncRecord) {
			publish(messageDto);
		}
	}

	/**
	 * The caller's unaudited set is enlarged in place with the audited indexes, and all of them
	 * are added to the create org's bitmap. A delete message for the audited indexes is built from
	 * a context whose shareTypeMap maps the create org to them.
	 */
	private void changeGlobalShare2AssignOrPrivate(Long createOrgId, Set<Integer> unAuditDataIndexes,
			Set<Integer> auditDataIndexes) throws Exception {

		List<Long> orgIds = Collections.singletonList(createOrgId);
		unAuditDataIndexes.addAll(auditDataIndexes);
		addBitIndex(covertIntegerList2IntArr(unAuditDataIndexes), orgIds);

		if (!auditDataIndexes.isEmpty() && asyncRecord()) {
			OpDataContext context = new OpDataContext();
			context.shareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).addAll(auditDataIndexes);
			BaseDataSolidifyMessageDTO messageDto = createDelMessageDto(context, this.ctrlViewId);
			publish(messageDto);
		}
	}

	private void changeGlobalShareToOtherType(String newStrategy, Long createOrgId, Set<Integer> unAuditDataIndexes,
			Set<Integer> auditDataIndexes) throws Exception {
		// Any target other than "6" goes back to the create org alone.
		if (!"6".equals(newStrategy)) {
			changeGlobalShare2AssignOrPrivate(createOrgId, unAuditDataIndexes, auditDataIndexes);
			return;
		}

		// With no audited rows, only the create org's bitmap gets the unaudited indexes; otherwise
		// both the create org and its CU subordinates are written.
		if (needWriteBitRel(newStrategy)) {
			if (CollectionUtils.isEmpty(auditDataIndexes)) {// 没有已审核的数据
				addBitIndex(covertIntegerList2IntArr(unAuditDataIndexes), Collections.singletonList(createOrgId));
			} else {
				changeGlobalShare2CuShare(createOrgId, unAuditDataIndexes, auditDataIndexes);
			}
		}

		if (!auditDataIndexes.isEmpty() && asyncRecord()) {
			// Organizations outside the create org's CU subtree get a delete message for the
			// audited indexes; if that difference is empty nothing is published.
			Set<Long> orgIds = getAllCuOrgByViewId(this.ctrlViewId, createOrgId);
			Set<Long> subOrgIds = getAllCuSubordinateOrgIds(this.ctrlViewId, createOrgId);
			orgIds.removeAll(subOrgIds);

			if (orgIds.isEmpty()) {
				return;
			}
			RoaringBitmap bit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(auditDataIndexes));

			BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
			for (Long orgId : orgIds) {
				BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, orgId);
				message.add(createDelSolidifyMessage(bit));
				messageDto.add(message);
			}
			publish(messageDto);
		}

	}

	/**
	 * The create org ends with every index, audited and unaudited; each CU subordinate gets only
	 * the audited ones. For example, audited {4} and unaudited {9} give {4,9} for the create org
	 * and {4} for each subordinate.
	 */
	private void changeGlobalShare2CuShare(Long createOrgId, Set<Integer> unAuditDataIndexes,
			Set<Integer> auditDataIndexes) throws Exception {

		// After this merge unAuditDataIndexes holds every index, while auditDataIndexes still
		// holds only audited ones.
		unAuditDataIndexes.addAll(auditDataIndexes);
		Set<Long> orgIds = getAllCuSubordinateOrgIds(this.ctrlViewId, createOrgId);
		orgIds.add(createOrgId);
		Map<Long, BaseDataUseRelBit> useRelBitMap =
				BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, this.entity);

		int[] indexArr = covertIntegerList2IntArr(auditDataIndexes);
		RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
		newBit.runOptimize();

		List<BaseDataUseRelBit> inserts = new ArrayList<>(10);

		for (Long orgId : orgIds) {
			BaseDataUseRelBit relBit = useRelBitMap.get(orgId);
			if (createOrgId.equals(orgId)) {
				if (null == relBit) {
					relBit = new BaseDataUseRelBit();
					relBit.setOrgId(orgId);
					// A new create-org bitmap starts with the audited indexes and then receives
					// the merged set below, so it also holds the unaudited indexes.
					relBit.setBit(RoaringBitmap.bitmapOf(indexArr));
					inserts.add(relBit);
				}
				RoaringBitmap bit = relBit.getBit();
				bit.add(covertIntegerList2IntArr(unAuditDataIndexes));
				bit.runOptimize();
			} else {
				if (null != relBit) {
					RoaringBitmap bit = relBit.getBit();
					bit.add(indexArr);
					bit.runOptimize();
				} else {
					relBit = new BaseDataUseRelBit();
					relBit.setOrgId(orgId);
					// Subordinates without a relation all share newBit as their stored bitmap.
					relBit.setBit(newBit);
					inserts.add(relBit);
				}
			}
		}

		BaseDataUseRelUpdateEngine.insert(inserts, this.entity);
		// Every fetched relation belongs to an organization in orgIds and was changed in the loop,
		// so all of them are written back.
		BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), this.entity);

	}

	/**
	 * Tree data loses the indexes from all CU subordinates, and also from the create org when the
	 * target is "5". Non-tree data moving to a target other than "5" gets them added to the create
	 * org when needWriteBitRel allows.
	 */
	private void changeCuShareToOtherType(String newStrategy, Long createOrgId, int[] indexArr,
			Set<Integer> auditDataIndexes) throws Exception {

		if (isTreeTypeBaseData(entity)) {

			List<Long> orgIds = new ArrayList<>(getAllCuSubordinateOrgIds(this.ctrlViewId, createOrgId));
			if ("5".equals(newStrategy)) {
				orgIds.add(createOrgId);
			}
			List<BaseDataUseRelBit> updates = new ArrayList<>(10);
			deleteBitFromOrgUseRel(entity, indexArr, orgIds, updates);

			BaseDataUseRelUpdateEngine.update(updates, entity);

		} else if (!"5".equals(newStrategy) && needWriteBitRel(newStrategy)) {
			List<Long> orgIds = Collections.singletonList(createOrgId);
			addBitIndex(indexArr, orgIds);
		}

		/*
		 * 有已审核数据时发出固化消息
		 */
		if (!auditDataIndexes.isEmpty() && asyncRecord()) {
			BaseDataSolidifyMessageDTO messageDto;

			// Moving to "5" tells organizations outside the create org's CU subtree to add the
			// audited indexes. Other targets send a delete message built from cuShareTypeMap for
			// the create org.
			if ("5".equals(newStrategy)) {
				Set<Long> currOrgIds = getAllCuSubordinateOrgIds(this.ctrlViewId, createOrgId);// 排除CU管控组织的下级组织
				Set<Long> orgIds = getAllCuOrgByViewId(this.ctrlViewId, createOrgId);
				orgIds.removeAll(currOrgIds);

				messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
				RoaringBitmap bit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(auditDataIndexes));
				for (Long orgId : orgIds) {
					BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, orgId);
					message.add(createAddSolidifyMessage(bit));
					messageDto.add(message);
				}

			} else {
				OpDataContext context = new OpDataContext();
				context.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).addAll(auditDataIndexes);
				messageDto = createDelMessageDto(context, this.ctrlViewId);
			}

			publish(messageDto);
		}
	}

	/**
	 * Collects inserts for organizations without a relation and updates for those with one, then
	 * writes inserts first and updates second.
	 */
	private void addBitIndex(int[] indexArr, Collection<Long> orgIds) throws Exception {
		List<BaseDataUseRelBit> inserts = new ArrayList<>(10);
		List<BaseDataUseRelBit> updates = new ArrayList<>(10);
		addNewBitToOrgUseRel(entity, indexArr, updates, inserts, orgIds);
		BaseDataUseRelUpdateEngine.insert(inserts, entity);
		BaseDataUseRelUpdateEngine.update(updates, entity);
	}
}
