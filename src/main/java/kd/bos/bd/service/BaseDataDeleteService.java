/*
 * Removes deleted base-data bit indexes from each organization's usage bitmap and, for non-raw
 * data, puts back the index of the data it was derived from. deleteData first runs
 * prepareDeleteDataInfo, which sorts each record into four index sets held in instance fields and,
 * when async recording is on, into per-organization maps of a DeleteOpDataContext. It then loads
 * the bitmaps of the creating organization and, when needed, its subordinates, applies the
 * removals and restorations, writes them back and publishes solidify messages, all under one
 * per-entity distributed lock and a required transaction. deleteBitFromOrgUseRel does the same
 * removal for an explicit organization-to-index map, with no restoration. Because the four sets
 * are per-call state on the instance, they are only valid after prepareDeleteDataInfo has reset
 * and filled them.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * 删除数据逻辑: 
 * 	  1:将删除数据的索引从使用组织的使用关系位图中去掉。
 * 	  2:如果删除的是非原始数据，需在使用组织的使用关系位图中恢复其来源数据的索引
 */
class BaseDataDeleteService extends AbstractBaseDataService {

	private static final Log LOGGER = LogFactory.getLog(BaseDataDeleteService.class);

	/**
	 * Indexes to clear from the creating organization and every subordinate organization; filled
	 * only for records whose ctrlstrategy is "6".
	 */
	private Set<Integer> allOrgNeedDelIndexes;

	/**
	 * Source indexes to restore in the same organizations as allOrgNeedDelIndexes; only filled in
	 * the ctrlstrategy "6" branch, which always adds to the delete set too, so it is non-empty
	 * only when that set is.
	 */
	private Set<Integer> allOrgNeedAddIndexes;

	/**
	 * Indexes cleared from the creating organization only.
	 */
	private Set<Integer> currOrgNeedDelIndexes;

	/**
	 * Source indexes restored in the creating organization only.
	 */
	private Set<Integer> currOrgNeedAddIndexes;

	/**
	 * Rejects an empty entity before init, so later lock keys and queries always have an entity.
	 */
	BaseDataDeleteService(String entity) {
		if (StringUtils.isEmpty(entity)) {
			throw new KDBizException("the parameters [entity] should not be empty.");
		}
		super.init(entity);
	}

	/**
	 * Clears the given indexes from each listed organization's bitmap, for example {3,5,7} with
	 * [5] becomes {3,7}. Organizations whose usage record or bitmap is null are skipped, and
	 * nothing is restored.
	 */
	void deleteBitFromOrgUseRel(Map<Long,List<Integer>> rel){
		boolean asyncRecord = asyncRecord();
		BaseDataSolidifyMessageDTO messageDto = null;
		// Messages are built before the lock is taken, each carrying a delete bitmap of that
		// organization's indexes.
		if (asyncRecord) {
			messageDto = new BaseDataSolidifyMessageDTO(rel.size());
			for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
				BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, entry.getKey());
				message.add(createDelSolidifyMessage(RoaringBitmap.bitmapOf(covertIntegerList2IntArr(entry.getValue()))));
				messageDto.add(message);
			}
		}

		// The lock key is per entity, so every writer of this entity's usage bitmaps is
		// serialized; the lock is taken before the transaction opens and released only after it
		// closes.
		String lockKey = getBaseDataUnifiedLockKey(entity);
		DLock lock = DLock.createReentrant(lockKey);
		lock.lock();
		TXHandle tx = TX.required("delete_base_data");
		try {
			Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(rel.keySet(), entity);
			for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
				BaseDataUseRelBit useRelBit = entry.getValue();
				if (null == useRelBit) {
					continue;
				}
				RoaringBitmap bit = useRelBit.getBit();
				if(null == bit){
					continue;
				}

				// 使用bitmap进行位运算
				List<Integer> bitIndexes = rel.get(entry.getKey());
				int[] indexArr = covertIntegerList2IntArr(bitIndexes);
				RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(indexArr);
				deleteBit.runOptimize();
				// andNot clears just the listed bits and leaves all other set bits in place.
				bit.andNot(deleteBit);
				bit.runOptimize();
			}
			// 统一更新使用关系
			BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);

			// Publishing happens inside the transaction, so a publish failure also rolls back the
			// bitmap update.
			if(asyncRecord){
				publish(messageDto);
			}
		} catch (Exception e) {
			// 异常时回滚事务
			tx.markRollback();
			LOGGER.error("删除数据异常", e);
			String msg = ResManager.loadKDString("删除数据异常，请联系管理员。", "BaseDataDeleteService_0", "bos-bd-business");
			throw new KDBizException(e, new ErrorCode("", msg));
		} finally {
			tx.close();
			lock.unlock();
		}
	}

	/**
	 *	使用事务锁的方式- 粗粒度锁
	 */
	void deleteData(DynamicObject[] dataArr,Long createOrgId){
		// A null or empty array returns at once, without taking the lock or opening a transaction.
		if (null == dataArr || dataArr.length == 0) {
			return;
		}
		boolean asyncRecord = asyncRecord();
		DeleteOpDataContext context = prepareDeleteDataInfo(dataArr,createOrgId,asyncRecord);

		// 只有全局共享数据，此时不需要持有分布式锁
		if (context.onlyGlobalShareData) {
			// No bitmap changes are needed here, so only the solidify messages are recorded.
			recordSolidifyOnTx(context, asyncRecord);
			return;
		}
		DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		Long viewId = (Long) ctrlView.getPkValue();
		Set<Long> allOrgIds = new HashSet<>(Collections.singleton(createOrgId));
		// Subordinate organizations are fetched only when some index must be cleared across all
		// organizations; otherwise only the creating organization's bitmap is loaded.
		if (!allOrgNeedDelIndexes.isEmpty()) {
			allOrgIds.addAll(getAllCuSubordinateOrgIds(viewId,createOrgId));
		}

		// Index arrays are built before locking to keep the locked section short.
		int[] allOrgDelBitArr = covertIntegerList2IntArr(allOrgNeedDelIndexes);
		int[] allOrgAddBitArr = covertIntegerList2IntArr(allOrgNeedAddIndexes);
		int[] currOrgDelBitArr = covertIntegerList2IntArr(currOrgNeedDelIndexes);
		int[] currOrgAddBitArr = covertIntegerList2IntArr(currOrgNeedAddIndexes);

		BaseDataSolidifyMessageDTO messageDto = null;
		if (asyncRecord) {
		    messageDto = createSolidifyMessageDTO(context);
        }

		String lockKey = getBaseDataUnifiedLockKey(entity);
		DLock lock = DLock.createReentrant(lockKey);
		lock.lock();
		TXHandle tx = TX.required("delete_base_data");
		try {
		    Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(allOrgIds, entity);
			RoaringBitmap allOrgDelBit = RoaringBitmap.bitmapOf(allOrgDelBitArr);
			allOrgDelBit.runOptimize();

			for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
				RoaringBitmap bit = entry.getValue().getBit();
				if (null == bit) {
					continue;
				}
				// 如果是创建组织，需要在所有数据删除后重新添加当前组织下需求添加的索引
				if (createOrgId.equals(entry.getKey())) {
					RoaringBitmap delBit = RoaringBitmap.bitmapOf(allOrgDelBitArr);
					delBit.add(currOrgDelBitArr);
					delBit.runOptimize();
					bit.andNot(delBit);
					bit.add(currOrgAddBitArr);
					bit.add(allOrgAddBitArr);
				} else {
					// Subordinate organizations only receive the all-organization removals and
					// restorations.
					bit.andNot(allOrgDelBit);
					bit.add(allOrgAddBitArr);
				}
				bit.runOptimize();
			}
			// 统一更新使用关系
			BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);
			if(asyncRecord){
			    publish(messageDto);
            }
		} catch (Exception e) {
			// 异常时回滚事务
			tx.markRollback();
			LOGGER.error("删除数据异常", e);
			String msg = ResManager.loadKDString("删除数据异常，请联系管理员。", "BaseDataDeleteService_0", "bos-bd-business");
			throw new KDBizException(e, new ErrorCode("", msg));
		} finally {
			tx.close();
			lock.unlock();
		}

	}

	/**
	 * Publishes the solidify messages in a transaction without the distributed lock; with
	 * asyncRecord false it only opens and closes an empty transaction.
	 */
	private void recordSolidifyOnTx(DeleteOpDataContext context, boolean asyncRecord) {
		TXHandle tx = TX.required("delete_base_data");
		try {
			if (asyncRecord) {
				BaseDataSolidifyMessageDTO messageDto = createSolidifyMessageDTO(context);
				publish(messageDto);
			}
		} catch (Exception e) {
			// 异常时回滚事务
			tx.markRollback();
			LOGGER.error("删除数据异常", e);
			String msg = ResManager.loadKDString("删除数据异常，请联系管理员", "BaseDataDeleteService_0", "bos-bd-business");
			throw new KDBizException(e, new ErrorCode("", msg));
		} finally {
			tx.close();
		}
	}

	/**
	 * Builds one message per organization: an organization with both deletes and adds gets both
	 * parts in one message, and it is removed from the add map so the remaining add-only
	 * organizations each get their own message afterwards.
	 */
	private BaseDataSolidifyMessageDTO createSolidifyMessageDTO(DeleteOpDataContext context) {
	    DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
		Long viewId = (Long) ctrlView.getPkValue();
		Map<Long, RoaringBitmap> delUseOrgBitmap = context.buildDelUseOrgBitmap(viewId);
		Map<Long, RoaringBitmap> addUseOrgBitmap = context.buildAddUseOrgBitmap(viewId);
		BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(delUseOrgBitmap.size());
		if (!delUseOrgBitmap.isEmpty()) {
			for (Map.Entry<Long, RoaringBitmap> entry : delUseOrgBitmap.entrySet()) {
				Long orgId = entry.getKey();
				BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity,orgId);
				message.add(createDelSolidifyMessage(entry.getValue()));
				RoaringBitmap bit = addUseOrgBitmap.remove(orgId);
				if (null != bit) {
					message.add(createAddSolidifyMessage(bit));
				}
				messageDto.add(message);
			}
		}
		if(!addUseOrgBitmap.isEmpty()){
			for (Map.Entry<Long, RoaringBitmap> entry : addUseOrgBitmap.entrySet()) {
				BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity,entry.getKey());
				message.add(createAddSolidifyMessage(entry.getValue()));
				messageDto.add(message);
			}
		}
		return messageDto;
	}


	/**
	 * 预处理删除的数据，得到当前组织需要删除和保留的索引，
	 * 所有使用组织需要删除和保留的索引，
	 * 以及如果是版本数据的话，从版本到当前依然存在的数据相关信息
	 * @param dataArr 删除的数据
	 * @param createOrgId	创建组织ID
	 */
	private DeleteOpDataContext prepareDeleteDataInfo(DynamicObject[] dataArr, Long createOrgId, boolean asyncRecord) {
		// Resets the shared sets on every call so indexes from an earlier call cannot leak into
		// this one.
		allOrgNeedDelIndexes = new HashSet<>(16);
		allOrgNeedAddIndexes = new HashSet<>(16);
		currOrgNeedDelIndexes = new HashSet<>(16);
		currOrgNeedAddIndexes = new HashSet<>(16);
		DeleteOpDataContext context = new DeleteOpDataContext();
		// For entities where isNoneCustomEntity is true, every record counts as raw, so no source
		// index is ever restored.
		boolean noneCustomEntity = BaseDataServiceHelper.isNoneCustomEntity(entity);
		Set<Long> existsVersionData = existsVersionData(dataArr,createOrgId,context);
		for (DynamicObject data : dataArr) {
			String ctrlStrategy = data.getString("ctrlstrategy");
			Integer index = data.getInt("bitindex");
			// Records with ctrlstrategy "5" only go into shareTypeMap and never change bitmaps;
			// any other record sets onlyGlobalShareData to false.
			if ("5".equals(ctrlStrategy)) {
				if (asyncRecord) {
					context.shareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
				}
			} else {
				context.onlyGlobalShareData = false;
				Long dataId = (Long) data.getPkValue();
				Long masterId = getLongDataFromDynamicObject(data.get(masterIdPropName));
				Integer customDataSrcBitIndex = data.getInt("srcindex");
				// A record is raw when its primary key equals its master id. Example: id 20,
				// master 10, srcindex 7 is non-raw, so index 7 is restored unless versioning is on
				// and master 10 still has data in the creating organization.
				boolean isRawData = noneCustomEntity || dataId.equals(masterId);
				boolean isCuShareData = "6".equals(ctrlStrategy);
				// When needWriteBitRel is false, the deleted index is cleared only from the
				// creating organization, even for ctrlstrategy "6".
				if (!needWriteBitRel(ctrlStrategy)) {
					if (asyncRecord) {
						context.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
					}
					if (!isRawData) {
						currOrgNeedDelIndexes.add(index);
						if (!context.isEnableVersion() || !existsVersionData.contains(masterId)) {
							currOrgNeedAddIndexes.add(customDataSrcBitIndex);
							if(asyncRecord){
								context.currOrgAddIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(customDataSrcBitIndex);
							}
						}
					}
				} else {
					if (isCuShareData) {
						allOrgNeedDelIndexes.add(index);
						if (asyncRecord) {
							context.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
						}
						// Restoration is skipped while a version of the same master still exists,
						// so the source index stays hidden.
						boolean needRestore = !isRawData && (!context.isEnableVersion() || !existsVersionData.contains(masterId));
						if(needRestore){
							allOrgNeedAddIndexes.add(customDataSrcBitIndex);
							if (asyncRecord) {
								context.cuShareAddIndexes.computeIfAbsent(createOrgId,k -> new ArrayList<>(10)).add(customDataSrcBitIndex);
							}
						}
					} else {
						currOrgNeedDelIndexes.add(index);
						if (asyncRecord) {
							context.currentOrgIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
						}
						boolean needRestore = !isRawData && (!context.isEnableVersion() || !existsVersionData.contains(masterId));
						if (needRestore) {
							currOrgNeedAddIndexes.add(customDataSrcBitIndex);
							if (asyncRecord) {
								context.currOrgAddIndexes.computeIfAbsent(createOrgId,k -> new ArrayList<>(10)).add(customDataSrcBitIndex);
							}
						}
					}
				}
			}
		}
		return context;
	}


	/**
	 * 查询创建组织下依然存在的版本数据的主数据ID
	 * @param dataArr	删除的数据
	 * @param createOrgId 创建组织
	 * @param context 上下文
	 * @return 依然存在的主数据ID，未启用版本时为空集合
	 */
	private Set<Long> existsVersionData(DynamicObject[] dataArr,Long createOrgId,DeleteOpDataContext context) {
		if (!context.isEnableVersion()) {
			return Collections.emptySet();
		}

		// Master ids come from getLong on each record, and the query keeps rows of this entity in
		// the creating organization whose master id is among them.
		Set<Long> masterIds = Arrays.stream(dataArr).mapToLong(data -> data.getLong(masterIdPropName)).boxed().collect(Collectors.toSet());
		QFilter[] filters = new QFilter[]{
				new QFilter("createorg","=",createOrgId),
				new QFilter(masterIdPropName,"in",masterIds)
		};

		// 版本主数据
		Set<Long> result = new HashSet<>(dataArr.length);
		// try-with-resources closes the DataSet even if reading a row throws.
		try(DataSet ds = ORM.create().queryDataSet(this.getClass().getName(),entity,masterIdPropName,filters)) {
			for (Row row : ds) {
				result.add(row.getLong(masterIdPropName));
			}
		}
		return result;
	}

	/**
	 * Adds restore maps keyed by the creating organization to the parent context;
	 * onlyGlobalShareData starts true and stays true only if every record has ctrlstrategy "5".
	 */
	class DeleteOpDataContext extends OpDataContext {

		Map<Long, List<Integer>> currOrgAddIndexes = new HashMap<>(0);
		Map<Long, List<Integer>> cuShareAddIndexes = new HashMap<>(0);
		boolean onlyGlobalShareData = true;

		@Override
		boolean isEnableVersion() {
			// Versioning is read from the utility on each call, so existsVersionData and the
			// restore checks use the current setting.
			return BaseDataBusinessServiceUtils.isEnableVersion(entity);
		}

		private void clear(){
			currOrgAddIndexes.clear();
			cuShareAddIndexes.clear();
		}

		Map<Long, RoaringBitmap> buildDelUseOrgBitmap(Long viewId) {
			return super.buildUseOrgBitmap(viewId,false);
		}

		/**
		 * Indexes in cuShareAddIndexes go to the organization and to each subordinate returned by
		 * getAllSubCuOrgMapping; currOrgAddIndexes go only to their own organization, merging into
		 * the same bitmap when the key repeats.
		 */
		Map<Long,RoaringBitmap> buildAddUseOrgBitmap(Long viewId){
			Map<Long,RoaringBitmap> useRelBit = new HashMap<>(16);
			if (!cuShareAddIndexes.isEmpty()) {
				Map<Long, List<Long>> subCuOrgMapping = getAllSubCuOrgMapping(viewId, new ArrayList<>(cuShareAddIndexes.keySet()));
				for (Map.Entry<Long, List<Integer>> entry : cuShareAddIndexes.entrySet()) {
					int[] indexArr = covertIntegerList2IntArr(entry.getValue());
					Long orgId = entry.getKey();
					useRelBit.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(indexArr);
					List<Long> subOrgIds = subCuOrgMapping.get(orgId);
					if (!CollectionUtils.isEmpty(subOrgIds)) {
						subOrgIds.forEach(e -> useRelBit.computeIfAbsent(e, k -> new RoaringBitmap()).add(indexArr));
					}
				}
			}
			for (Map.Entry<Long, List<Integer>> entry : currOrgAddIndexes.entrySet()) {
				Long orgId = entry.getKey();
				useRelBit.computeIfAbsent(orgId,k -> new RoaringBitmap()).add(covertIntegerList2IntArr(entry.getValue()));
			}
			// Both maps are cleared after building, so a second call on the same context returns
			// an empty map; createSolidifyMessageDTO calls it once.
			this.clear();
			return useRelBit;
		}

	}



}
