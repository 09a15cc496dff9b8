/*
 * Checks whether a set of base data rows may have their management right moved from a given
 * organization, and shows the first problem found as a notification on the form view. validate
 * first checks the current user's permission on the org dimension. For tree-type entities it then
 * widens the id list with related nodes, queries the rows and passes them to basicsValidate. The
 * first queried row's ctrlstrategy and createorg are the reference that every other row is
 * compared against. The constructor sets view before calling the inherited getEntityNumber and
 * init, which fill entity and the other inherited fields used here.
 */
package kd.bos.bd.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataChangeOrgValidator extends AbstractBaseDataValidator {

	private final static String ORG_PERM_CHANGE = "4730fc9f000000ac"; // 管理权转让

	private final static String ORG_ENTITY = "bos_org";

	public BaseDataChangeOrgValidator(IFormView view) {
		this.view = view;
		this.entity = getEntityNumber();
		init();
	}

	/**
	 * Returns true only when the permission check passes, the query returns at least one row and
	 * every row passes basicsValidate. For tree types the ids are appended to dataIds itself, so
	 * the caller must pass a mutable list and will see it grow.
	 */
	public boolean validate(List<Long> dataIds, long useOrgId) {

		long userId = RequestContext.get().getCurrUserId();
		// A result of 0 from checkPermission counts as denied, and the error text is filled with
		// the entity's form caption.
		if (PermissionServiceHelper.checkPermission(userId, "DIM_ORG", useOrgId, getAppId(), entity, ORG_PERM_CHANGE)
				== 0) {
			String caption = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
			view.showErrorNotification(String.format(
					ResManager.loadKDString("\u60a8\u6ca1\u6709\u201c%s\u201d\u7684\u201c\u7ba1\u7406\u6743\u8f6c\u8ba9\u201d\u64cd\u4f5c\u7684\u529f\u80fd\u6743\u9650\u3002", "BaseDataChangeOrgValidator_5",
							"bos-bd-business", new Object[0]),
					caption));
			return false;
		}

		boolean isTreeType = BaseDataCommonService.isTreeType(entity);

		// Unless isAllGlobalShare holds for every id, the nodes that getAllNodes returns for the
		// selected ids and useOrgId are appended, so they are checked together with the selection.
		if (BaseDataCommonService.isTreeType(entity) && !isAllGlobalShare(dataIds)) {
			ChangeManageRightValidator validator = new ChangeManageRightValidator(entity);
			List<DynamicObject> allNodes = validator.getAllNodes(new HashSet<>(dataIds), useOrgId);
			allNodes.forEach(node -> dataIds.add(node.getLong("id")));
		}
		// Tree types also load longNumber, level and isLeaf; selectFields is the inherited helper
		// that builds the field list.
		String selectFields = isTreeType ? selectFields(Arrays.asList("id", "ctrlstrategy", "createorg", "longNumber", "level", "isLeaf"))
				: selectFields(Arrays.asList("id", "ctrlstrategy", "createorg"));
		QFilter[] filters = {new QFilter("id", "in", dataIds)};
		DynamicObjectCollection collection = QueryServiceHelper.query(entity, selectFields, filters);
		// No matching rows gives false without any notification.
		if(collection.isEmpty()) {
			return false;
		}
		
		Map<Long, String> idNumberMap = new HashMap<>(collection.size());

		// The first row's strategy and creating org are the reference values for the whole batch.
		String ctrlStrategy = collection.get(0).getString("ctrlstrategy");
		long createOrgId = collection.get(0).getLong("createorg");

		return basicsValidate(collection, useOrgId, createOrgId, ctrlStrategy, idNumberMap);
	}

	/**
	 * Compares the number of rows among dataIds whose ctrlstrategy is "5" with the list size; for
	 * example 3 ids that all match give 3 == 3 and true, and an empty list gives 0 == 0.
	 */
	private boolean isAllGlobalShare(List<Long> dataIds) {
		QFilter[] filters = {new QFilter("ctrlstrategy", "=", "5"),
				new QFilter("id", "in", dataIds)};
		DynamicObjectCollection col = QueryServiceHelper.query(entity, "id,number,ctrlStrategy", filters);
		return col.size() == dataIds.size();
	}

	private boolean basicsValidate(DynamicObjectCollection collection, long useOrgId, long createOrgId,
			String ctrlStrategy, Map<Long, String> idNumberMap) {

		// The org name is only used in the message, and it falls back to an empty string when no
		// org row is found.
		QFilter[] qFilters = {new QFilter("id", "=", useOrgId)};
		DynamicObject useOrg = QueryServiceHelper.queryOne(ORG_ENTITY, "id,name", qFilters);
		String useOrgName = null == useOrg ? "" : useOrg.getString("name");

		// Checks run in this order for each row, and the first failure shows a tip and returns
		// false, so the order decides which message the user sees.
		for (DynamicObject data : collection) {
			String number = data.getString(numberField);

			// 校验选中组织是否为数据的创建组织
			long orgId = data.getLong("createorg");
			if (orgId != useOrgId) {
				view.showTipNotification(String.format(
						ResManager.loadKDString(
								"\u9009\u4e2d\u7684\u7ec4\u7ec7\uff1a\u201d%s\u201c\u4e0e\u57fa\u7840\u6570\u636e\u7684\u201c\u521b\u5efa\u7ec4\u7ec7\u201d\u76f8\u540c\u65f6\uff0c\u624d\u80fd\u8fdb\u884c\u7ba1\u7406\u6743\u8f6c\u8ba9\u3002\u8bf7\u901a\u8fc7\u201c\u521b\u5efa\u7ec4\u7ec7\u201d\u5b57\u6bb5\u8fdb\u884c\u8fc7\u6ee4\u3002",
								"BaseDataChangeOrgValidator_1", "bos-bd-business", new Object[0]),
						useOrgName));
				return false;
			}
			if (createOrgId != orgId) {
				view.showTipNotification(
						String.format(ResManager.loadKDString("%1$s\uff1a\u521b\u5efa\u7ec4\u7ec7\u76f8\u540c\u7684\u6570\u636e\u624d\u80fd\u8fdb\u884c\u7ba1\u7406\u6743\u8f6c\u8ba9\u3002",
								"BaseDataChangeOrgValidator_0", "bos-bd-business", new Object[0]), number));
				return false;
			}
			// The master id comes from the inherited masterIdPropName field, and a row whose own
			// id differs from its master id is rejected.
			Long masterId = getMasterId(data.get(masterIdPropName));
			Long dataId = data.getLong("id");
			if (!dataId.equals(masterId)) {
				view.showTipNotification(
						String.format(ResManager.loadKDString("%s\uff1a\u4e2a\u6027\u5316\u6570\u636e\u4e0d\u5141\u8bb8\u8f6c\u8ba9\u7ba1\u7406\u6743\u3002",
								"BaseDataChangeOrgValidator_3", "bos-bd-business", new Object[0]), number));
				return false;
			}

			String currentStrategy = data.getString("ctrlstrategy");
			if (!ctrlStrategy.equals(currentStrategy)) {
				view.showTipNotification(ResManager.loadKDString("\u201c\u63a7\u5236\u7b56\u7565\u201d\u76f8\u540c\u7684\u6570\u636e\u624d\u80fd\u8f6c\u8ba9\u7ba1\u7406\u6743\u3002",
						"BaseDataChangeOrgValidator_4", "bos-bd-business", new Object[0]));
				return false;
			}
			// Rows with strategy "7" are rejected even when every row shares that strategy.
			if ("7".equals(currentStrategy)) {
				view.showTipNotification(
						String.format(ResManager.loadKDString("%s\uff1a\u79c1\u6709\u578b\u6570\u636e\u4e0d\u5141\u8bb8\u8f6c\u8ba9\u7ba1\u7406\u6743\u3002",
								"BaseDataChangeOrgValidator_10", "bos-bd-business", new Object[0]), number));
				return false;
			}

			// Only rows that passed every check reach this map, keyed by id with the row's number.
			idNumberMap.put(data.getLong("id"), number);
		}
		return true;
	}

	/**
	 * Accepts a DynamicObject, whose primary key is used, a Long, or any other value parsed from
	 * its text, so "42" gives 42L.
	 */
	private Long getMasterId(Object data) {
		if (data instanceof DynamicObject) {
			return (Long) ((DynamicObject) data).getPkValue();
		} else if (data instanceof Long) {
			return (Long) data;
		} else {
			return Long.valueOf(data.toString());
		}
	}

}
