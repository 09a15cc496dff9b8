package kd.bos.bd.ext;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface IBaseDataSubExtService {

    /**
     * 实体是否开启版本用于外部继承扩展此处定义
     * @param entityId 实体标识
     */
    default boolean isEnableVersion(String entityId){
        return false;
    }


    /**
     * 数据所属组织取消分配前置操作
     * @param entityId 实体标识
     * @param cancelDataMap K-所属组织 V- 取消分配数据
     * @return 拓展操作结果
     */
    default ExtActionInfo beforeUnAssign(String entityId, Map<Long, Set<Long>> cancelDataMap){
        return new ExtActionInfo(true);
    }

    /**
     * 分配前置调用
     * @param entityId 实体标识
     * @param assignOrgId 当前组织(组织分配树操作组织上下文)
     * @param dataIds 分配数据ids
     * @param orgIds 分配组织ids
     * @return 扩展操作结果
     */
    default ExtActionInfo handleBeforeAssign(String entityId, Long assignOrgId,
                                             List<Long> dataIds, List<Long> orgIds){
        return new ExtActionInfo(true);
    }

    /**
     * 分配后置调用
     * @param entityId 实体标识
     * @param assignOrgId 当前组织(组织分配树操作组织上下文)
     * @param dataIds 分配数据ids
     * @param orgIds 分配组织ids
     * @return 扩展操作结果
     */
    default ExtActionInfo handleAfterAssign(String entityId, Long assignOrgId,
                                             List<Long> dataIds, List<Long> orgIds){
        return new ExtActionInfo(true);
    }

    /**
     * 数据修改时操作
     *
     * @param srcData     原始数据
     * @param currData    当前数据
     * @return 操作结果 K-组织id V-错误信息
     */
    default ExtActionInfo handleModify(DynamicObject srcData, DynamicObject currData){
        return new ExtActionInfo(true);
    }

    /**
     * 分组树形结构基础资料
     *
     * @param entityId            实体标识
     * @param orgId               组织id
     * @param dataId              数据ids
     * @param original2CurrPkMap  源数据对应当前id
     */
    default void correctTreeDataHierarchy(String entityId, Long orgId, List<Long> dataId, Map<Long, Long> original2CurrPkMap){}

    /**
     * 管理权转让前置处理
     *
     * @param entityId      实体标识
     * @param currOrgId     当前组织(组织分配树操作组织上下文)
     * @param targetOrgId   目标组织(管理转给的组织)
     * @param dataIds       转让数据
     * @return 扩展操作结果
     */
    default ExtActionInfo beforePermChange(String entityId, Long currOrgId, Long targetOrgId, Set<Long> dataIds){
        return new ExtActionInfo(true);
    }

    /**
     * 变更管控策略前置处理<br>
     * 判断是否可以修改
     *
     * @param entity         实体标识
     * @param dataIds        操作策略ids
     * @param orgId          组织id
     * @param targetStrategy 变更后的策略
     * @return 扩展操作结果
     */
    default ExtActionInfo beforeChangeCtrlStrategy(String entity, List<Long> dataIds, Long orgId, String targetStrategy){
        return new ExtActionInfo(true);
    }

    /**
     * 获取基础资料指向父级ids的树节点
     *
     * @param entity 实体标识
     * @param pIds 父级ids
     * @param filter 过滤条件
     * @param selectFields 取值字段, name, number
     * @return 树节点结构集合
     */
    default List<TreeNode> getNodesByParentIds(String entity, List<Long> pIds, QFilter filter, String selectFields){
        return Collections.emptyList();
    };

    /**
     * 构建完整树节点
     *
     * @param nodes 树节点
     * @return 树节点集合
     */
    default List<TreeNode> buildIntegrityNodes(Collection<TreeNode> nodes){
        return Collections.emptyList();
    }
}
