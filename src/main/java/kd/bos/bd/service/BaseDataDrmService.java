/*
 * Moves the management right of base data records from the current organization to a new one.
 * transferDataManagementRight loads the records, sets their create, source-create and owning
 * organization to the new organization, and splits their bit indexes into audited and unaudited
 * sets. Then, under a distributed lock and a new transaction, it updates the per-organization
 * use-relation bitmaps according to the first record's control strategy, saves the records, and
 * rewrites the source create organization of other rows under the same master. Bitmap changes go
 * through the use-relation query and update engines, and when asynchronous recording is on,
 * matching add and delete solidify messages are published.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础数据管理权转让
 *
 */
class BaseDataDrmService extends AbstractBaseDataService
{

  private static final Log LOGGER = LogFactory.getLog(BaseDataDrmService.class);

  /**
   * Organization giving up the right; it is compared with the new organization's primary key so
   * that a transfer to itself is skipped.
   */
  private Long              currOrgId;
  /**
   * Receiving organization; the whole object is assigned to the three organization fields of each
   * record, while its primary key is cast to Long for all bitmap and message work.
   */
  private DynamicObject     newOrg;
  /**
   * True when the entity has no bill status field or that field is not stored in the database;
   * every loaded record then counts as audited.
   */
  private boolean           isIgnoreStatus;
  /**
   * Name of the bill status field; when it is blank, isIgnoreStatus is true and the loop below
   * never reads it.
   */
  private String            billStatusKey;

  BaseDataDrmService(String entity, Long currOrgId, DynamicObject newOrg)
  {
    this.currOrgId = currOrgId;
    this.newOrg = newOrg;
    init(entity);
    BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
    billStatusKey = dt.getBillStatus();
    // The blank check comes first, so getProperty is never called with a blank key.
    isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
  }

  /**
   * 转让管理权利
   *
   * @param dataIds 要转让的数据id
   */
  void transferDataManagementRight(List<Long> dataIds)
  {
    String selectFields = "id,ctrlstrategy,bitindex,createorg,org,srccreateorg";
    // The status field is selected only when it is stored, since only then does the classification
    // loop read it.
    if (!isIgnoreStatus)
    {
      selectFields = selectFields + ',' + billStatusKey;
    }
    DynamicObject[] collection = BusinessDataServiceHelper
        .load(entity, selectFields, new QFilter[] { new QFilter("id", "in", dataIds) });
    if (null == collection || collection.length == 0)
    {
      return;
    }
    Long newOrgId = (Long) newOrg.getPkValue();
    // This check comes after loading, so a transfer to the same organization still queries the
    // records but changes nothing.
    if (currOrgId.equals(newOrgId))
    {
      return;
    }
    // The first record's strategy selects the branch for every record, whatever each record's own
    // strategy is.
    String currentStrategy = collection[0].getString("ctrlstrategy");
    // The sets collapse duplicate bit indexes, while indexArr keeps one entry per loaded record in
    // load order.
    Set<Integer> auditIndexes = new HashSet(16);
    Set<Integer> unAuditIndexes = new HashSet(16);
    int[] indexArr = new int[collection.length];
    for (int i = 0; i < collection.length; i++)
    {
      DynamicObject data = collection[i];
      data.set("createorg", newOrg);
      data.set("srccreateorg", newOrg);
      data.set("org", newOrg);
      int bitIndex = data.getInt("bitindex");
      indexArr[i] = bitIndex;
      // Status C counts as audited; any other status, including null, goes to the unaudited set.
      // Example: statuses C, A and B give one audited index and two unaudited ones.
      if (isIgnoreStatus || (BillStatus.C.name().equals(data.getString(billStatusKey))))
      {
        auditIndexes.add(bitIndex);
      }
      else
      {
        unAuditIndexes.add(bitIndex);
      }
    }
    DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
    Long viewId = (Long) ctrlView.getPkValue();

    // The lock is taken before the new transaction and released after the transaction closes, so
    // concurrent transfers on the same entity run their bitmap read-modify-write one at a time.
    String lockKey = getBaseDataUnifiedLockKey(entity);
    DLock lock = DLock.createReentrant(lockKey);
    lock.lock();
    TXHandle tx = TX.requiresNew("base_data_change_org");
    try
    {
      // Strategy 6 rewrites bitmaps across both organizations' subordinate scopes. Strategies 1, 2
      // and 7 move all indexes from the current organization to the new one. Strategy 5 only
      // publishes solidify messages for unaudited indexes. Any other value leaves use relations
      // untouched, but the records are still saved.
      switch (currentStrategy)
      {
        case "6":
          changeOrgPermOnCuShareType(newOrgId, viewId, auditIndexes, unAuditIndexes, indexArr);
          break;
        case "2":
        case "7":
        case "1":
          changeOrgPermOnAssignOrPrivateType(newOrgId, indexArr);
          break;
        case "5":
          publishSolidifyRel(newOrgId, covertIntegerList2IntArr(unAuditIndexes));
          break;
        default:
          break;
      }
      // Saving runs after the bitmap work; an exception from either step reaches the catch below,
      // which marks the transaction for rollback.
      SaveServiceHelper.save(collection);

      // 同步更新同一主数据下其他记录的源创建组织
      MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);

      // Targets rows whose master id is among the transferred ids but whose own id differs, so the
      // records just saved are excluded.
      SqlBuilder builder = new SqlBuilder();
      builder.append("update ").append(dt.getAlias())
          .append("set fsrccreateorgid = ?", new Object[] { newOrg.getPkValue() }).append("where ")
          .appendIn(masterIdFieldName, dataIds.toArray()).append("and fid !=" + masterIdFieldName);
      DB.execute(DBRoute.of(dt.getDBRouteKey()), builder);
    }
    catch (Exception e)
    {
      // Any failure is rethrown as a business exception wrapping the cause; the finally block then
      // closes the transaction and releases the lock.
      tx.markRollback();
      LOGGER.error("管理权转让时发生异常", e);
      String msg = ResManager.loadKDString("管理权转让时发生异常。", "BaseDataCommonService_1", "bos-bd-business",
          new Object[0]);
      throw new KDBizException(e, new ErrorCode("", msg), new Object[0]);
    }
    finally
    {
      tx.close();
      lock.unlock();
    }
  }

  /**
   * 管控策略为管控单元共享时的转让，按新旧组织及其下级组织范围的关系分别处理
   *
   * @param newOrgId 新组织id
   * @param viewId 管控视图id
   * @param auditIndexes 已审核的业务数据的索引
   * @param unAuditIndexes 未审核的业务数据的索引
   * @param indexArr 转让的全部业务数据的索引
   * @throws Exception
   */
  private void changeOrgPermOnCuShareType(Long newOrgId, Long viewId, Set<Integer> auditIndexes, Set<Integer>
    unAuditIndexes, int[] indexArr) throws Exception
  {
    // Nothing is done when neither bitmap writing for strategy 6 nor asynchronous recording is on;
    // each branch below checks the two flags again separately.
    if (!needWriteBitRel("6") && !asyncRecord())
    {
      return;
    }
    // Each scope is the organization plus all its subordinates in the control view.
    Set<Long> newOrgIds = getAllCuSubordinateOrgIds(viewId, newOrgId);
    newOrgIds.add(newOrgId);
    Set<Long> currentOrgIds = getAllCuSubordinateOrgIds(viewId, currOrgId);
    currentOrgIds.add(currOrgId);

    // The intersection decides the case. Example: current A with subordinates B and C, and new
    // organization B with subordinate C, give the intersection {B, C}, which equals the new scope,
    // so the subordinate branch runs. Scopes that overlap only partly match no branch and change
    // nothing.
    Set<Long> orgIds = new HashSet<>(newOrgIds);
    orgIds.retainAll(currentOrgIds);
    // 新组织和旧组织没有交集，查旧组织的数据，向新组织添加权限，从旧组织删除权限
    if (orgIds.isEmpty())
    {
      changePermOnCuShareType2Sibling(auditIndexes, unAuditIndexes, indexArr, newOrgIds, currentOrgIds, newOrgId);
    }
    // 新组织是原组织的下级
    else if (orgIds.size() == newOrgIds.size())
    {
      changePermOnCuShareType2Subordinate(auditIndexes, unAuditIndexes, indexArr, newOrgIds, currentOrgIds, newOrgId);
    }
    // 新组织是原组织的上级
    else if (orgIds.size() == currentOrgIds.size())
    {
      changePermOnCuShareType2Super(auditIndexes, unAuditIndexes, indexArr, newOrgIds, currentOrgIds, newOrgId);
    }
  }

  private void changePermOnCuShareType2Super(Set<Integer> auditIndexes, Set<Integer> unAuditIndexes,
      int[] indexArr, Set<Long> newOrgIds, Set<Long> currentOrgIds, Long newOrgId) throws Exception
  {
    // The relation map is fetched before the new scope is trimmed, so it covers every organization
    // in both scopes.
    Map<Long, BaseDataUseRelBit> useRelBitMap = getNeedUpdateRel(newOrgIds, currentOrgIds);
    // 新范围去掉和原范围交集的部分，得到新范围中额外添加的组织
    newOrgIds.removeIf(currentOrgIds::contains);

    int[] unAuditArr = unAuditIndexes.stream().mapToInt(x -> x).toArray();
    int[] auditArr = auditIndexes.stream().mapToInt(x -> x).toArray();
    if (needWriteBitRel("6"))
    {
      // Only unaudited indexes leave the old scope, because the old scope lies inside the new one
      // and keeps sharing the audited data.
      RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(unAuditArr);
      deleteBit.runOptimize();

      // Additions go only to the extra organizations, which include the new organization;
      // deletions apply to the whole old scope.
      changeOrgPermOnCuShareType(newOrgIds, currentOrgIds, useRelBitMap, auditArr, unAuditArr, deleteBit);
    }
    // 未开启异步记录时不发布固化消息
    if (!asyncRecord())
    {
      return;
    }
    BaseDataSolidifyMessageDTO messageDTO = new BaseDataSolidifyMessageDTO(newOrgIds.size());
    // The new organization receives all transferred indexes and other extra organizations only the
    // audited ones; when there are no audited indexes, those other organizations get no message.
    for (Long orgId : newOrgIds)
    {
      BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
      if (orgId.equals(newOrgId))
      {
        message.add(createAddSolidifyMessage(RoaringBitmap.bitmapOf(indexArr)));
        messageDTO.add(message);
        continue;
      }
      if (auditArr.length > 0)
      {
        message.add(createAddSolidifyMessage(RoaringBitmap.bitmapOf(auditArr)));
        messageDTO.add(message);
      }
    }
    // Only the current organization gets a delete message for the unaudited indexes, while the
    // bitmap step removes them from every old-scope organization.
    if (unAuditArr.length > 0)
    {
      // 未审核数据从原组织移除
      BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, currOrgId);
      message.add(createDelSolidifyMessage(RoaringBitmap.bitmapOf(unAuditArr)));
      messageDTO.add(message);
    }
    publish(messageDTO);
  }

  private void changePermOnCuShareType2Subordinate(Set<Integer> auditIndexes, Set<Integer> unAuditIndexes,
      int[] indexArr, Set<Long> newOrgIds, Set<Long> currentOrgIds, Long newOrgId) throws Exception
  {
    // Fetched before trimming; afterwards currentOrgIds holds only the old-scope organizations
    // outside the new scope, and the current organization is among them.
    Map<Long, BaseDataUseRelBit> useRelBitMap = getNeedUpdateRel(newOrgIds, currentOrgIds);
    // 去掉原范围中和交集部分，得到原范围独有部分
    currentOrgIds.removeIf(newOrgIds::contains);

    int[] auditArr = auditIndexes.stream().mapToInt(x -> x).toArray();
    int[] unAuditArr = unAuditIndexes.stream().mapToInt(x -> x).toArray();
    if (needWriteBitRel("6"))
    {
      // Organizations leaving the scope lose every transferred index; the new scope already held
      // the audited ones, so they only need adding there.
      RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(auditArr);
      deleteBit.add(unAuditArr);
      deleteBit.runOptimize();

      changeOrgPermOnCuShareType(newOrgIds, currentOrgIds, useRelBitMap, auditArr, unAuditArr, deleteBit);
    }
    if (!asyncRecord())
    {
      return;
    }
    BaseDataSolidifyMessageDTO messageDTO = new BaseDataSolidifyMessageDTO(newOrgIds.size());
    // 原范围独有的组织移除已审核数据
    RoaringBitmap auditBit = RoaringBitmap.bitmapOf(auditArr);
    for (Long orgId : currentOrgIds)
    {
      BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
      if (orgId.equals(currOrgId))
      {
        message.add(createDelSolidifyMessage(RoaringBitmap.bitmapOf(indexArr)));
        messageDTO.add(message);
        continue;
      }
      if (auditArr.length > 0)
      {
        message.add(createDelSolidifyMessage(auditBit));
        messageDTO.add(message);
      }
    }
    if (unAuditArr.length > 0)
    {
      // 未审核数据只赋给新组织
      BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, newOrgId);
      RoaringBitmap bit = RoaringBitmap.bitmapOf(unAuditArr);
      message.add(createAddSolidifyMessage(bit));
      messageDTO.add(message);
    }
    publish(messageDTO);
  }

  /**
   * 新旧组织范围没有交集时的转让：
   * 1、新范围的组织添加已审核数据，新组织添加全部数据
   * 2、原范围的组织移除已审核数据，原组织移除全部数据
   *
   * @throws Exception
   */
  private void changePermOnCuShareType2Sibling(Set<Integer> auditIndexes, Set<Integer> unAuditIndexes,
      int[] indexArr, Set<Long> newOrgIds, Set<Long> currentOrgIds, Long newOrgId) throws Exception
  {
    int[] auditArr = auditIndexes.stream().mapToInt(x -> x).toArray();
    int[] unAuditArr = unAuditIndexes.stream().mapToInt(x -> x).toArray();
    if (needWriteBitRel("6"))
    {
      // Here the relation map is queried only when bitmaps are written, since the messages below
      // do not need it.
      Map<Long, BaseDataUseRelBit> useRelBitMap = getNeedUpdateRel(newOrgIds, currentOrgIds);

      // The whole old scope loses every transferred index, the new scope gains the audited ones,
      // and the new organization also gains the unaudited ones.
      RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(auditArr);
      deleteBit.add(unAuditArr);
      deleteBit.runOptimize();
      changeOrgPermOnCuShareType(newOrgIds, currentOrgIds, useRelBitMap, auditArr, unAuditArr, deleteBit);
    }
    if (!asyncRecord())
    {
      return;
    }
    // One audited bitmap is shared by the messages for every organization other than the current
    // and new ones.
    RoaringBitmap auditBit = RoaringBitmap.bitmapOf(auditArr);
    BaseDataSolidifyMessageDTO messageDTO = new BaseDataSolidifyMessageDTO(newOrgIds.size());
    for (Long orgId : newOrgIds)
    {
      BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
      if (newOrgId.equals(orgId))
      {
        message.add(createAddSolidifyMessage(RoaringBitmap.bitmapOf(indexArr)));
        messageDTO.add(message);
        continue;
      }
      if (auditArr.length > 0)
      {
        message.add(createAddSolidifyMessage(auditBit));
        messageDTO.add(message);
      }
    }
    for (Long orgId : currentOrgIds)
    {
      BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
      if (currOrgId.equals(orgId))
      {
        // 原组织移除全部数据
        message.add(createDelSolidifyMessage(RoaringBitmap.bitmapOf(indexArr)));
        messageDTO.add(message);
        continue;
      }
      if (auditArr.length > 0)
      {
        message.add(createDelSolidifyMessage(auditBit));
        messageDTO.add(message);
      }
    }
    publish(messageDTO);
  }

  /**
   * 将数据的位索引从原组织移到新组织
   *
   * @throws Exception
   */
  private void changeOrgPermOnAssignOrPrivateType(Long newOrgId, int[] indexArr) throws Exception
  {
    // Both helpers receive the updates list, and addNewBitToOrgUseRel also receives inserts;
    // neither list is written until both helpers have run.
    List<BaseDataUseRelBit> updates = new ArrayList(10);
    deleteBitFromOrgUseRel(entity, indexArr, Collections.singletonList(currOrgId), updates);
    List<Long> addBitOrgIds = Collections.singletonList(newOrgId);
    List<BaseDataUseRelBit> inserts = new ArrayList(10);
    addNewBitToOrgUseRel(entity, indexArr, updates, inserts, addBitOrgIds);

    BaseDataUseRelUpdateEngine.update(updates, entity);
    BaseDataUseRelUpdateEngine.insert(inserts, entity);

    // Publishes a delete for the current organization and an add for the new one, only when
    // asynchronous recording is on.
    publishSolidifyRel(newOrgId, indexArr);
  }

  /**
   * 处理CuShareCtrl的权限转让<br/>
   *
   * @param addOrgIds 要添加权限的组织
   * @param deleteOrgIds 要移除权限的组织
   * @param useRelBitMap 已存在的UseRelBit map
   * @param auditArr 已审核的数据的索引
   * @param unAuditArr 未审核的数据的索引
   * @param deleteBit 应该移除的Bit
   * @throws Exception
   */
  private void changeOrgPermOnCuShareType(Set<Long> addOrgIds, Set<Long> deleteOrgIds,
      Map<Long, BaseDataUseRelBit> useRelBitMap, int[] auditArr, int[] unAuditArr, RoaringBitmap deleteBit)
      throws Exception
  {
    Long newOrgId = (Long) newOrg.getPkValue();
    List<BaseDataUseRelBit> inserts = new ArrayList(10);
    for (Long orgId : addOrgIds)
    {
      // A newly created relation is not put into useRelBitMap, so it is written only by the insert
      // call and never by the update call.
      BaseDataUseRelBit relBit = useRelBitMap.get(orgId);
      if (null == relBit)
      {
        relBit = new BaseDataUseRelBit();
        RoaringBitmap bit = new RoaringBitmap();
        relBit.setOrgId(orgId);
        relBit.setBit(bit);
        inserts.add(relBit);
      }
      RoaringBitmap bit = relBit.getBit();
      bit.add(auditArr);
      // Only the receiving organization also gets the unaudited indexes.
      if (orgId.equals(newOrgId))
      {
        bit.add(unAuditArr);
      }
      bit.runOptimize();
    }
    for (Long orgId : deleteOrgIds)
    {
      BaseDataUseRelBit relBit = useRelBitMap.get(orgId);
      // An organization without a stored relation has nothing to remove.
      if (null == relBit)
      {
        continue;
      }
      RoaringBitmap bit = relBit.getBit();
      // Example: a bitmap {1, 2, 5} with deleteBit {2, 5} becomes {1}.
      bit.andNot(deleteBit);
      bit.runOptimize();
    }
    // Every fetched relation is written back, including ones that neither loop touched.
    BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);
    BaseDataUseRelUpdateEngine.insert(inserts, entity);
  }

  /**
   * 查询出新旧组织范围内所有组织的索引集合
   *
   * @throws Exception
   */
  private Map<Long, BaseDataUseRelBit> getNeedUpdateRel(Set<Long> newOrgIds, Set<Long> currentOrgIds)
      throws Exception
  {
    Set<Long> allOrgIds = new HashSet<>(newOrgIds);
    allOrgIds.addAll(currentOrgIds);
    Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(allOrgIds, entity);
    // Clearing empties only the local union; the caller's sets are separate objects and stay
    // intact.
    allOrgIds.clear();
    return useRelBitMap;
  }

  private void publishSolidifyRel(Long newOrgId, int[] indexArr)
  {
    if (!asyncRecord())
    {
      return;
    }
    BaseDataSolidifyMessageDTO messageDTO = new BaseDataSolidifyMessageDTO(1);
    // The delete message and the add message share one bitmap built from indexArr.
    RoaringBitmap bit = RoaringBitmap.bitmapOf(indexArr);
    BaseDataSolidifyMessage delMsg = new BaseDataSolidifyMessage(entity, currOrgId);
    delMsg.add(createDelSolidifyMessage(bit));
    messageDTO.add(delMsg);
    BaseDataSolidifyMessage addMsg = new BaseDataSolidifyMessage(entity, newOrgId);
    addMsg.add(createAddSolidifyMessage(bit));
    messageDTO.add(addMsg);

    publish(messageDTO);
  }
}
