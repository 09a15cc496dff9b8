package kd.bos.bd.ext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 强控基础资料权限转让的扩展接口<br>
 * 目前提供 编码校验和引用校验 与 数据所属管理控制策略转让的读写接口
 *
 */
public interface ChangeManageRightBusinessService extends AbstractBaseDataBusinessService {
    /**
     * 管理控制策略转让<br>
     * 此处进行数据编码的校验
     * <ol>
     *     <li>目标组织是否允许编码相同</li>
     *     <li>编码是否有相同</li>
     * </ol>
     *
     * @param entityId 实体编码
     * @param targetOrgId 目标组织
     * @param dataIdList 被转让数据
     * @return 返回编码相同的数据id
     */
    default List<Long> numberSameValidate(String entityId, Long targetOrgId,List<Long> dataIdList){
        return Collections.emptyList();
    }

    /**
     * 管理控制策略转让<br>
     * 转让前的校验
     *
     * @param entityId 实体编码
     * @param targetOrgId 目标组织
     * @param dataIdList 被转让数据
     * @return map<dataid,msg>
     */
    default Map<Long, String> validateBeforeChange(String entityId, Long targetOrgId, List<Long> dataIdList){
        return Collections.emptyMap();
    }
}
