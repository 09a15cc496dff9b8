package kd.bos.bd.ext;

import java.util.Collections;
import java.util.List;

/**
 * 强控基础资料个性化维护的扩展接口
 *
 */
public interface IndividualizeBusinessService extends AbstractBaseDataBusinessService {

    /**
     * 个性化前 : 判断是否存在编码编码相同<br>
     *
     *
     * @param entityId 实体标识
     * @param targetOrgId 目标组织
     * @param dataIdList 基础资料ids
     * @return 编码相同的基础资料ids
     */
    default List<Long> numberSameValidate(String entityId, Long targetOrgId,List<Long> dataIdList){
        return Collections.emptyList();
    }
}
