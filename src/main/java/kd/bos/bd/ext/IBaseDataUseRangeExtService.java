package kd.bos.bd.ext;

import kd.bos.orm.query.QFilter;

/**
 * DataService使用范围基础资料扩展处理
 *
 */
public interface IBaseDataUseRangeExtService {

    /**
     * 自定义过滤条件
     * @param entity 实体标识
     * @param orgId 组织标识
     * @return QFilter
     */
    default QFilter getBaseDataFilter(String entity, Long orgId){
        return null;
    };
}
