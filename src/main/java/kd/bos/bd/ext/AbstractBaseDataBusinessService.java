/*
 * Base contract for base-data control extension services, ordered by the order value of the
 * BaseDataCtrlBusinessSPIParam annotation on each implementing class.
 */
package kd.bos.bd.ext;

import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 业务控制抽象接口
 **/
@BaseDataCtrlBusinessSPIParam(order = 0, isTemplate = true, entityIds = {}, templateNumbers = {})
public interface AbstractBaseDataBusinessService extends Comparable<AbstractBaseDataBusinessService> {

    @Override
    default int compareTo(@NotNull AbstractBaseDataBusinessService o) {
        // The implementing class itself must carry the annotation, or this value is null.
        BaseDataCtrlBusinessSPIParam thisParam = this.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);
        BaseDataCtrlBusinessSPIParam otherParam = o.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);
        int thisOrder = thisParam.order();
        int order = otherParam.order();
        // Higher order sorts first: this order 1 against other order 5 returns 4, so this comes
        // after the other.
        return order - thisOrder;
    }
}
