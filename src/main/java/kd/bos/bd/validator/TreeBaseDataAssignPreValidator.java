/*
 * Pre-checks a tree-type base data assignment from currentOrgId. It loads the selected rows with
 * longNumber and isLeaf, expands each long number into all its ancestor prefixes, and asks
 * TreeBaseDataCommonService for the complete node trees. It then walks those trees recursively and
 * requires every descendant to carry the root's control strategy, taken from TreeNode's type. In
 * the default mode, every selected record must also appear in a tree built from the selected
 * leaves, and any record that does not is reported by its number. The remaining overrides plug the
 * "assign" operation into the parent's field-selection, permission and message hooks.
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
import java.util.StringJoiner;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.util.CollectionUtils;

/**
 * 树型资料分配前预校验器
 */
public class TreeBaseDataAssignPreValidator extends AbstractBaseDataPreValidator {

    /**
     * This is a field key that getSelectFields adds, so the loaded rows carry it.
     */
    private static final String KEY_IS_LEAF = "isLeaf";

    private static final String KEY_LONG_NUMBER = "longNumber";

    /**
     * This is the org performing the assignment; it is passed to each tree lookup.
     */
    private final Long currentOrgId;

    private final String entityId;

    public TreeBaseDataAssignPreValidator(String entityId, Long currentOrgId) {
        this.currentOrgId = currentOrgId;
        this.entityId = entityId;
        // Initializes the parent for the "assign" operation after both fields are set.
        super.init(null, entityId, "assign");
    }

    /**
     * 树型资料分配预校验
     * 分配时不能只勾选个别节点，分配时要检索树的完整性
     *
     * @param dataIds 待分配的数据
     */
    public BaseDataResponse treeValidate(List<Long> dataIds) {
        // The rows use the fields from getSelectFields, so they include longNumber and isLeaf.
        DynamicObjectCollection collection = getDataCollectionByDataIds(dataIds, Collections.emptyList());
        // Maps each selected id to its number. Ids are removed as they are found in the trees, and
        // any left over are reported as missing detail data.
        Map<Long, String> selectNodeMap = new HashMap<>(dataIds.size());
        List<String> longNumberList = new ArrayList<>(10);
        String dlm = BaseDataCommonService.getLongNumberDLM(entityId);

        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);
        // When non-terminal data may be assigned, the long numbers of all selected records (not
        // only leaves) build trees from their roots, and only strategy consistency is checked.
        if (TreeBaseDataCommonService.isAssignUnDetail(entityId)) {
            // 可分配未末级，获取所有资料的完整节点树，从根节点开始向下校验
            collection.forEach(e -> this.collectLongNumber(e.getString(KEY_LONG_NUMBER), longNumberList, dlm));
            List<TreeNode> nodes = service.getIntegrityRootNodes(new HashSet<>(dataIds), longNumberList, currentOrgId);
            return checkCtrlStrategy(nodes);
        }
        Set<Long> leafNodeIds = new HashSet<>(collection.size());
        for (DynamicObject data : collection) {
            Long id = data.getLong("id");
            selectNodeMap.put(id, data.getString("number"));
            // In the default mode, only leaves contribute paths. Non-leaf selections must then be
            // reached as ancestors within the returned trees.
            if (data.getBoolean(KEY_IS_LEAF)) {
                leafNodeIds.add(id);
                this.collectLongNumber(data.getString(KEY_LONG_NUMBER), longNumberList, dlm);
            }
        }

        List<TreeNode> nodes = service.getIntegrityNodes(longNumberList, leafNodeIds, currentOrgId);
        // If no trees are found, every selected record is reported. When nothing was loaded, the
        // map is empty and the result is success.
        if (CollectionUtils.isEmpty(nodes)) {
            return this.excludeDetailResp(selectNodeMap);
        }

        BaseDataResponse response = new BaseDataResponse(true, "");
        for (TreeNode node: nodes) {
            // The root is ticked off the selection; inconsistentStrategy ticks off the descendants
            // it visits.
            selectNodeMap.remove(Long.valueOf(node.getId()));
            // inconsistentStrategy writes only the message, so the failure flag is set here, and
            // the first mismatch ends the check.
            if (this.inconsistentStrategy(node.getChildren(), node.getType(), selectNodeMap, response)) {
                response.setSuccess(false);
                return response;
            }
        }

        // The entries left are selected records that did not appear in any returned tree.
        if (!CollectionUtils.isEmpty(selectNodeMap)) {
            // 存在未包含在完整节点树中的选中资料
            return this.excludeDetailResp(selectNodeMap);
        }

        return response;
    }

    /**
     * 检查控制策略一致性
     *
     * @param nodes          子节点
     * @param strategy       待分配资料的控制策略
     * @param response       返回结果
     * @return true:不一致
     */
    private boolean inconsistentStrategy(List<TreeNode> nodes, String strategy, Map<Long, String> selectNodeMap,
                                         BaseDataResponse response) {
        // A node with null or empty children is a leaf, so it is consistent.
        if (CollectionUtils.isEmpty(nodes)) {
            return false;
        }

        for (TreeNode node : nodes) {
            // Each visited descendant is removed from the selection, so it is not later reported
            // as missing.
            selectNodeMap.remove(Long.valueOf(node.getId()));
            String childStrategy = node.getType();

            // A child with an empty type always counts as a mismatch, even if the root's type is
            // also empty. For example, with root "2", child "2" and grandchild "", the check fails
            // at the grandchild.
            boolean inconsistent = StringUtils.isEmpty(childStrategy) || !childStrategy.equals(strategy);

            if (inconsistent) {
                response.setErrorMsg(
                        ResManager.loadKDString(
                                "上下级资料控制策略不一致，不允许分配。",
                                "TreeBaseDataAssignPreValidator_1",
                                "bos-bd-business",
                                new Object[0]
                        ));
                return true;
            }
            // The root's strategy is passed down unchanged, so every level is compared against the
            // root, not against its immediate parent.
            if (inconsistentStrategy(node.getChildren(), strategy, selectNodeMap, response)) {
                // 存在下级节点控制策略不一致
                return true;
            }
        }
        return false;
    }

    /**
     * 存在非明细或者不满足分配时的可见范围的资料
     *
     * @param selectNodeMap : 选中的节点
     */
    private BaseDataResponse excludeDetailResp(Map<Long, String> selectNodeMap) {
        // An empty selection map yields success with a null message.
        if (!CollectionUtils.isEmpty(selectNodeMap)) {
            StringJoiner joiner = new StringJoiner("\r\n");
            selectNodeMap.forEach((k, v) -> {
                // Adds one line per remaining record, formatted with its number, and joins the
                // lines with CRLF.
                joiner.add(String.format(ResManager.loadKDString("%1$s：分配时必须包含明细资料才能分配。",
                        "TreeBaseDataAssignPreValidator_0", "bos-bd-business", new Object[0]), v));
            });
            return new BaseDataResponse(false, joiner.toString());
        }
        return new BaseDataResponse(true, null);
    }

    /**
     * Adds the long number and every ancestor prefix, and adds nothing for a blank value. For
     * example, with delimiter "." and "01.02.03", it adds "01.02.03", "01.02" and "01". Shared
     * ancestors of sibling records are added again each time, since the list is not deduplicated.
     */
    private void collectLongNumber(String longNumber, List<String> longNumberList, String dlm) {
        if (StringUtils.isNotBlank(longNumber)) {
            longNumberList.add(longNumber);
            if (longNumber.contains(dlm)) {
                this.getLongNumbers(longNumberList, longNumber, dlm);
            }
        }
    }

    private void getLongNumbers(List<String> numberList, String longNumber, String dlm) {
        // Each recursion cuts off the part after the last delimiter and stops once no delimiter
        // remains.
        int lastIndex = longNumber.lastIndexOf(dlm);
        String number = longNumber.substring(0, lastIndex);
        numberList.add(number);
        if (number.contains(dlm)) {
            this.getLongNumbers(numberList, number, dlm);
        }
    }

    /**
     * Unlike inconsistentStrategy, this path sets the failure flag itself and does not track the
     * selection.
     */
    private BaseDataResponse checkCtrlStrategy(List<TreeNode> nodes) {
        BaseDataResponse response = new BaseDataResponse(true, "");
        if (CollectionUtils.isEmpty(nodes)) {
            return response;
        }
        for (TreeNode node : nodes) {
            // The loop stops at the first root with a mismatching descendant; by then the response
            // already holds the failure and message.
            if (!this.validateChildrenStrategy(node.getChildren(), node.getType(), response)) {
                // 存在下级节点控制策略不一致
                break;
            }
        }
        return response;
    }

    private boolean validateChildrenStrategy(List<TreeNode> children, String strategy, BaseDataResponse response) {
        if (CollectionUtils.isEmpty(children)) {
            return true;
        }

        for (TreeNode node : children) {
            String childStrategy = node.getType();
            if (StringUtils.isEmpty(childStrategy) || !childStrategy.equals(strategy)) {
                response.setSuccess(false);
                response.setErrorMsg(
                        ResManager.loadKDString(
                                "上下级资料控制策略不一致，不允许分配。",
                                "TreeBaseDataAssignPreValidator_1",
                                "bos-bd-business",
                                new Object[0]
                        ));
                return false;
            }
            boolean sameStrategy = this.validateChildrenStrategy(node.getChildren(), strategy, response);
            if (!sameStrategy) {
                // 存在下级节点控制策略不一致
                return false;
            }
        }
        return true;
    }

    @Override
    protected Set<String> getSelectFields() {
        // Adds to the set the parent returns, so the default selection fields are kept.
        Set<String> selectFields = super.getSelectFields();
        selectFields.addAll(Arrays.asList(KEY_LONG_NUMBER, KEY_IS_LEAF));
        return selectFields;
    }

    @Override
    protected boolean permValidate(String appId, Long orgId) {

        // Uses the parent's assign-specific permission check for this operation.
        return assignPermValidate(appId, orgId);
    }

    @Override
    protected String generateOpMsg() {
        // Returns the localized operation name used by the parent when it builds messages.
        return ResManager.loadKDString("分配", "TreeBaseDataAssignPreValidator_2", "bos-bd-business", new Object[0]);
    }

    @Override
    protected String getPermItemId() {
        return "80513208000000ac";
    }
}
