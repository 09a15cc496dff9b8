package kd.bos.bd.ext;

/**
 * 基础资料数据同步模型扩展
 *
 */
public interface IBaseDataModelExtService {

    /**
     * 是否支持最新的模型
     * @param entity 实体标识
     *
     * @return true为支持走基础资料最新的模型
     */
    default boolean isSupportNewModel(String entity){
        return true;
    }
}
