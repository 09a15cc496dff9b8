package kd.bos.bd.ext;

import java.util.Map;

public interface IBaseDataFieldRuleExtService {

    /**
     * 基础资料字段规则处理。开启个性化，会影响到数据所属，数据被不同组织使用和被多组织管理的范围
     * @param entity 实体标识
     * @param orgId 当前组织
     * @param mapShare K-字段INFIELD V-是否多组织共
     * @param mapUpdate K-字段INFIELD V-多组织共享下，可由本组织修改的字段
     */
    default void  handleFieldRule(String entity, Long orgId, Map<String, Boolean> mapShare, Map<String, Boolean> mapUpdate){}
}
